/*
 * Tests the screen that records a road event at the current position. Each button press stores an
 * event row, finishes the screen and starts P2PMatchAlertAct as a confirmation carrying the new
 * row id and event type. The position comes from LocationStore unless the starting intent supplies
 * one. The tests check the stored type, coordinates and time stamp, the saved last known location,
 * the confirmation that closes itself, and the warning shown when no position exists.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.map.ui.LocationStore;

@RunWith(RobolectricTestRunner.class)
public class FireEventActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp and closed in tearDown; used to read the stored events back.
     */
    private DatabaseHelper db;

    /**
     * BUTTONS and TYPES run in parallel: the button at index i must store the type at index i, and
     * both arrays hold 31 entries in matching order.
     */
    private static final int[] BUTTONS = {R.id.police_btn, R.id.roadworks_btn, R.id.closed_road_btn,
            R.id.bullet_green_btn, R.id.bullet_yellow_btn, R.id.bullet_red_btn, R.id.road_slope_btn,
            R.id.dir_45_1, R.id.dir_45_2, R.id.dir_45_3, R.id.dir_45_4, R.id.dir_45_5, R.id.dir_45_6, R.id.dir_45_7, R.id.dir_45_8,
            R.id.dir_90_1, R.id.dir_90_2, R.id.dir_90_3, R.id.dir_90_4, R.id.dir_90_5, R.id.dir_90_6, R.id.dir_90_7, R.id.dir_90_8,
            R.id.dir_0_1, R.id.dir_0_2, R.id.dir_0_3, R.id.dir_0_4, R.id.dir_0_5, R.id.dir_0_6, R.id.dir_0_7, R.id.dir_0_8};
    private static final int[] TYPES = {1, 4, 6, 7, 8, 9, 10,
            21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};

    @Before
    public void setUp() {
        new AppDbInitializer(ctx).createSchema();
        db = new DatabaseHelper(ctx);
        LocationStore.setLocation(null); // a map test run earlier may have left a fix
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void eachButtonStoresItsEventAtTheFixAndTheConfirmationClosesItself() {
        LocationStore.setLocation(fix(52.25, 13.75));
        // Every button gets a fresh activity because each press finishes the screen.
        for (int i = 0; i < BUTTONS.length; i++) {
            // before and after bracket the press, so the stored time stamp must fall between them.
            long before = System.currentTimeMillis();
            Activity act = Robolectric.buildActivity(FireEventAct.class).setup().get();
            act.findViewById(BUTTONS[i]).performClick();
            long after = System.currentTimeMillis();

            assertTrue(act.isFinishing());
            Intent confirm = shadowOf(act).getNextStartedActivity();
            assertEquals(P2PMatchAlertAct.class.getName(), confirm.getComponent().getClassName());
            long rowId = confirm.getLongExtra("fec", -1);
            // Both "fec" and "ei" carry the id of the row just stored.
            assertEquals(rowId, confirm.getLongExtra("ei", -2));
            assertEquals(TYPES[i], confirm.getIntExtra("et", -1));
            ContentValues row = EventCounter.getEvent(rowId, ctx, db);
            assertEquals(TYPES[i], (int) row.getAsInteger(ctx.getString(R.string.tc_event_type)));
            assertEquals(52.25, row.getAsDouble(ctx.getString(R.string.tc_event_gpsLat)), 1e-9);
            assertEquals(13.75, row.getAsDouble(ctx.getString(R.string.tc_event_gpsLon)), 1e-9);
            long ts = row.getAsLong(ctx.getString(R.string.tc_event_ts));
            assertTrue(ts >= before && ts <= after);

            // Only the first button's confirmation is opened and checked. For the other buttons,
            // only the stored rows are checked.
            if (i == 0) {
                Activity alert = Robolectric.buildActivity(P2PMatchAlertAct.class, confirm).setup().get();
                assertEquals(ctx.getString(R.string.text_Saved),
                        ((TextView) alert.findViewById(R.id.distance_tv)).getText().toString());
                assertEquals(R.drawable.checked_ico, shadowOf(((ImageView) alert.findViewById(R.id.topleft_ico_iv))
                        .getDrawable()).getCreatedFromResId());
                assertEquals(R.drawable.police_ico, shadowOf(((ImageView) alert.findViewById(R.id.alert_main_ico_iv))
                        .getDrawable()).getCreatedFromResId());
                assertTrue(!alert.isFinishing());
                // Advancing the looper clock by 2600 ms lets the confirmation close itself without
                // a click, with RESULT_CANCELED.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
                assertTrue(alert.isFinishing());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
            }
        }
    }

    @Test
    public void positionFromTheMapPopupWinsAndIsKeptAsLastKnownLocation() {
        LocationStore.setLocation(fix(1.0, 2.0));
        // The position in "npla" and "nplo" takes precedence over the fix at 1.0 / 2.0 held in
        // LocationStore.
        Intent in = new Intent(ctx, FireEventAct.class).putExtra("npla", 48.5).putExtra("nplo", 9.25);
        Activity act = Robolectric.buildActivity(FireEventAct.class, in).setup().get();
        // dir_90_2 is index 16 of BUTTONS, so the expected type is TYPES[16] = 30.
        act.findViewById(R.id.dir_90_2).performClick();

        ContentValues row = EventCounter.getEvent(shadowOf(act).getNextStartedActivity().getLongExtra("fec", -1), ctx, db);
        assertEquals(30, (int) row.getAsInteger(ctx.getString(R.string.tc_event_type)));
        assertEquals(48.5, row.getAsDouble(ctx.getString(R.string.tc_event_gpsLat)), 1e-9);
        assertEquals(9.25, row.getAsDouble(ctx.getString(R.string.tc_event_gpsLon)), 1e-9);
        // The position used is also written to the config as "lat,lon".
        assertEquals("48.5,9.25", AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_lastKnownLocation)));
    }

    @Test
    public void withoutAnyPositionTheUserIsToldSoAndCanLeave() {
        // setUp cleared the location, so no position is known. The event count taken here must not
        // change.
        long events = EventCounter.getAllEvents(ctx, db).size();
        Activity act = Robolectric.buildActivity(FireEventAct.class).setup().get();
        act.findViewById(R.id.police_btn).performClick();

        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.text_NoGpsPositionYet), shadowOf(dlg).getMessage().toString());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(events, EventCounter.getAllEvents(ctx, db).size());
        // exit_btn closes the screen after the warning.
        act.findViewById(R.id.exit_btn).performClick();
        assertTrue(act.isFinishing());
    }
}
