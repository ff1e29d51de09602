/*
 * Checks three results of RouteGeometry on small hand-built routes, each prepared by analyzeRoute
 * with a Robolectric activity as context. A sharp corner and a gradual bend must each leave tag 2
 * on exactly one point and 0 on all others. The segment length must land in a point's speed field.
 * findRouteIndex must place a position just past the last known point on the segment that starts
 * there.
 */
package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;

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
        // Each step north is 0.003 degrees of latitude, about 334 m, which is the length the speed
        // check expects at index 1.
        route.add(new TrackPoint(52.003, 13.000));
        route.add(new TrackPoint(52.006, 13.000));
        route.add(new TrackPoint(52.009, 13.000));
        // The east legs are 0.005 degrees of longitude; at latitude 52 that is only about 342 m,
        // because a degree of longitude shrinks with the cosine of latitude.
        route.add(new TrackPoint(52.009, 13.005));
        route.add(new TrackPoint(52.009, 13.010));
        new RouteGeometry().analyzeRoute(route, Robolectric.buildActivity(Activity.class).get());
        for (int i = 0; i < route.size(); i++) {
            // Only the corner gets tag 2; both end points and the straight points keep 0.
            assertEquals("point " + i, i == 3 ? 2 : 0, route.get(i).tag);
        }
        // Point 1's speed holds the length of the segment from point 0 to point 1, with a 1 m
        // tolerance.
        assertEquals(333.8, route.get(1).speed, 1.0);
    }

    @Test
    public void threeSmallBendsToOneSideAfterAStraightMakeATurn() {
        ArrayList<TrackPoint> route = new ArrayList<>();
        route.add(new TrackPoint(52.000, 13.000));
        route.add(new TrackPoint(52.001, 13.000));
        route.add(new TrackPoint(52.002, 13.000));
        // The bearings are 350, 340 and 330 degrees, so the heading moves 10 degrees at a time and
        // 30 in all; no single bend is sharp.
        for (int bend = 1; bend <= 3; bend++) { // 10 degrees to the left each, 40 m apart
            TrackPoint last = route.get(route.size() - 1);
            route.add(RouteGeometry.destinationPoint(last.latitude, last.longitude, 40, 360 - 10 * bend));
        }
        new RouteGeometry().analyzeRoute(route, Robolectric.buildActivity(Activity.class).get());
        for (int i = 0; i < route.size(); i++) {
            // The whole bend is reported once, at index 4, the middle of the three bend points.
            assertEquals("point " + i, i == 4 ? 2 : 0, route.get(i).tag);
        }
    }

    @Test
    public void positionJustPastTheLastKnownPointIsOnTheNextSegment() {
        ArrayList<TrackPoint> route = new ArrayList<>();
        // A step of 0.001 degrees of latitude is about 111 m.
        for (int i = 0; i < 6; i++) route.add(new TrackPoint(52.000 + 0.001 * i, 13.000)); // about 111 m apart
        new RouteGeometry().analyzeRoute(route, Robolectric.buildActivity(Activity.class).get());
        Location loc = new Location("gps");
        // An extra 0.000045 degrees of latitude is about 5 m north of point 2, between points 2
        // and 3.
        loc.setLatitude(52.002045); // 5 m past point 2
        loc.setLongitude(13.000);
        // With 2 as the last known index, the expected 2 is the segment that starts at point 2 and
        // runs to point 3.
        assertEquals(2, RouteGeometry.findRouteIndex(null, null, route, 2, loc));
    }
}
