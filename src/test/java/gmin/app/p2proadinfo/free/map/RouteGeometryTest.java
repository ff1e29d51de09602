package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.map.ui.TrackPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RouteGeometryTest {

    @Test
    public void turnVertexIsTaggedAndSegmentLengthsStored() {
        ArrayList<TrackPoint> route = new ArrayList<>();
        // north for about 1 km, then east: a right angle at index 3
        route.add(new TrackPoint(52.000, 13.000));
        route.add(new TrackPoint(52.003, 13.000));
        route.add(new TrackPoint(52.006, 13.000));
        route.add(new TrackPoint(52.009, 13.000));
        route.add(new TrackPoint(52.009, 13.005));
        route.add(new TrackPoint(52.009, 13.010));
        new RouteGeometry().analyzeRoute(route, Robolectric.buildActivity(Activity.class).get());
        for (int i = 0; i < route.size(); i++) {
            assertEquals("point " + i, i == 3 ? 2 : 0, route.get(i).tag);
        }
        assertEquals(333.8, route.get(1).speed, 1.0);
    }
}
