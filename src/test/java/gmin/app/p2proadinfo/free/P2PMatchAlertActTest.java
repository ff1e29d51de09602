/*
 * Tests the alert screen shown for a POI or road event match. A POI alert reads the POI by id and
 * shows its name, its star rating and its distance to the fix in LocationStore. It refreshes the
 * distance when a location update broadcast arrives. Pressing Back opens a postpone dialog. Its
 * buttons store a next-show time on the event or POI row and close the alert with RESULT_OK, and
 * the snooze helper drives that path. The sound test registers a media source for the shadow
 * player, then checks that it plays and stops when the screen is destroyed.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.config.PoiDao;
import app.map.ui.LocationStore;

@RunWith(RobolectricTestRunner.class)
public class P2PMatchAlertActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        new AppDbInitializer(ctx).createSchema();
        db = new DatabaseHelper(ctx);
    }

    @After
    public void tearDown() {
        // Clears the fix so that later tests do not see it.
        LocationStore.setLocation(null);
        db.close();
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on the alert, then the given snooze button of the postpone dialog. */
    private static void snooze(Activity act, int buttonId) {
        // The Back key goes straight to onKeyDown, which shows the postpone dialog checked below.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        dlg.findViewById(buttonId).performClick();
        // The looper is idled so the finish triggered by the button takes effect before the
        // asserts.
        idle();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void poiAlertShowsThePoiFollowsTheFixAndItsFooterOpensTheEditor() {
        // Distance unit "1" shows distances in yards, as the asserts below expect.
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_distanceUnit), "1");
        // Seeded POI 1: "Cafe \"Best Cofe\"", type 101, 1 star, at 52.145026 / 13.485083.
        LocationStore.setLocation(fix(52.155026, 13.485083));
        Intent in = new Intent(ctx, P2PMatchAlertAct.class).putExtra("pi", 1L);
        Activity act = Robolectric.buildActivity(P2PMatchAlertAct.class, in).setup().get();
        idle();
        assertEquals("Cafe \"Best Cofe\"", text(act, R.id.info_lbl_r_tv));
        // One filled star and four gray ones make a scale of five.
        assertEquals("*", text(act, R.id.stars_lbl1_tv));
        assertEquals("****", text(act, R.id.stars_gray_tv));
        // The fix is 0.01 degree of latitude, roughly 1.1 km, north of the POI.
        assertEquals("1210 yd", text(act, R.id.distance_tv));

        LocationStore.setLocation(fix(52.147026, 13.485083));
        // The broadcast makes the alert read LocationStore again. The new fix is 0.002 degree
        // north, about 220 m, shown as "240 yd".
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("gmin.app.p2proadinfo.LOCUPDT"));
        idle();
        assertEquals("240 yd", text(act, R.id.distance_tv));

        View footer = act.findViewById(R.id.fotter_info_btn_ll);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // The footer opens the POI editor with the POI id, and the alert then finishes.
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(EditPOIAct.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("pid", -1));
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void snoozeWritesTheNextShowTimeAndSilencesTheAlert() {
        String uri = "content://media/alarm/1";
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_eventAlertAudioEnabled), "1");
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_eventAlertAudioUriStr), uri);
        // Robolectric's media player needs media info for a data source before it can play it.
        // This registers 60000 ms of audio with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Event 2 (type 1), 5 minutes.
        Intent in = new Intent(ctx, P2PMatchAlertAct.class).putExtra("ei", 2L).putExtra("et", 1)
                .putExtra("la", 52.2).putExtra("lo", 13.4);
        ActivityController<P2PMatchAlertAct> ctl = Robolectric.buildActivity(P2PMatchAlertAct.class, in).setup();
        P2PMatchAlertAct act = ctl.get();
        // player is read directly from the activity's field.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(act.player).getState());
        long before = System.currentTimeMillis();
        snooze(act, R.id.postpone_5_btn);
        long next = EventCounter.getEvent(2L, ctx, db).getAsLong(ctx.getString(R.string.tc_event_nextshow_min_ts));
        // 300000 ms is 5 minutes. The stored time must lie 5 minutes after a moment between the
        // snooze and this assert.
        assertTrue(next >= before + 300000 && next <= System.currentTimeMillis() + 300000);
        // Destroying the screen must leave the player no longer started.
        ctl.pause().stop().destroy();
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(act.player).getState());

        // POI 2, "not today": tomorrow 00:01:01.
        Activity poi = Robolectric.buildActivity(P2PMatchAlertAct.class,
                new Intent(ctx, P2PMatchAlertAct.class).putExtra("pi", 2L)).setup().get();
        snooze(poi, R.id.cancel_btn);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(PoiDao.getPoi(2L, ctx, db).getAsLong(ctx.getString(R.string.tc_poi_nextshow_min_ts)));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only the day of the year and the clock time are compared with tomorrow.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
        assertEquals("0:1:1", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));

        // "npd"=1: Back closes without asking.
        Activity quiet = Robolectric.buildActivity(P2PMatchAlertAct.class, new Intent(in).putExtra("npd", 1)).setup().get();
        // The latest dialog is kept so the check below can show that Back opened no new one.
        Dialog last = ShadowDialog.getLatestDialog();
        quiet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(quiet.isFinishing());
        assertEquals(last, ShadowDialog.getLatestDialog());
    }
}
