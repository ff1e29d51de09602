/*
 * Drives Map4TrackOSM with simulated GPS fixes and reads the activities it starts, to check which
 * proximity alerts fire. The schema, the location permissions and own-location tracking are all
 * set up before the activity is built. The ids in the assertions name road events and POIs present
 * after createSchema.
 */
package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.config.AppDbInitializer;
import gmin.app.p2proadinfo.free.P2PMatchAlertAct;
import gmin.app.p2proadinfo.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Proximity alerts raised by the own position on the map: road events first, then POIs of the
 * alert types, each held back while alerted.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTriggerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Stamps the fix with both the wall clock and the elapsed-realtime clock and hands it to the
     * shadow location manager. One second of main-looper time then lets the screen act on it
     * before started activities are read.
     */
    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) ctx.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void nearEventsAndAlertTypePoisOpenTheAlertScreenOnce() {
        new AppDbInitializer(ctx).createSchema();
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_trackMyLocation), "1");
        Map4TrackOSM map = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();

        fix(51.7060, 12.8134); // about 40 m from road event 2 (type 1)
        Intent alert = shadowOf(map).getNextStartedActivity();
        assertEquals(P2PMatchAlertAct.class.getName(), alert.getComponent().getClassName());
        // The alert screen receives the event id as ei, its type as et and its latitude as la;
        // 51.705684 is event 2's stored latitude.
        assertEquals(2L, alert.getLongExtra("ei", -1));
        assertEquals(1, alert.getIntExtra("et", -1));
        assertEquals(51.705684, alert.getDoubleExtra("la", 0), 1e-9);
        // the event is held now; POI 2 (type 104), 2.1 km away, is within the POI range
        fix(51.7059, 12.8133);
        assertEquals(2L, shadowOf(map).getNextStartedActivity().getLongExtra("pi", -1));
        fix(51.7060, 12.8134);
        // Back at the first point, neither event 2 nor POI 2 starts a second alert, since both are
        // held.
        assertNull(shadowOf(map).getNextStartedActivity());

        fix(51.6975, 12.7789); // at POI 4 (type 105, an alert type), 1.7 km from any event
        assertEquals(4L, shadowOf(map).getNextStartedActivity().getLongExtra("pi", -1));
        // After a minute of looper time, type 105 is dropped from the enabled POI types; a fix
        // beside POI 4 then starts no alert screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_poiTypesEnabled), "101,104");
        fix(51.6976, 12.7788);
        assertNull(shadowOf(map).getNextStartedActivity());
    }
}
