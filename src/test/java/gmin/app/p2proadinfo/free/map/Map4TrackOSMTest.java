/*
 * Builds Map4TrackOSM over a freshly created schema with fine location granted. It drives the
 * screen with simulated GPS fixes, synthetic map taps, direct calls into the marker overlays' tap
 * listeners and clicks in the dialogs those open. Results are read back from the config table, the
 * map view's overlays, the started activities and the database. Async tasks wait on a paused
 * executor and only run in idle(), which then drains the main looper, so checks normally follow
 * idle().
 */
package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.config.GroupDao;
import app.map.ui.LocationStore;
import gmin.app.p2proadinfo.free.EditPOIAct;
import gmin.app.p2proadinfo.free.FireEventAct;
import gmin.app.p2proadinfo.free.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The map screen in mode 1: own location, target, A-B distance, POI and road markers. */
@RunWith(RobolectricTestRunner.class)
public class Map4TrackOSMTest {
    Application ctx;
    PausedExecutorService worker = new PausedExecutorService();
    Map4TrackOSM a;
    MapView mv;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new AppDbInitializer(ctx).createSchema();
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPausedAsyncTask.overrideExecutor(worker); // LoadMapDataTask runs on a real worker thread
    }

    @Test
    public void trackingToggleAndFixMoveOwnArrowWithoutTarget() {
        cfg(R.string.appCfg_targetLocation, "");
        start();
        // The first click turns tracking on, stored as 1, and swaps the button icon to the theme's
        // on drawable.
        a.findViewById(R.id.my_location_ll).performClick();
        assertEquals("1", cfg(R.string.appCfg_trackMyLocation));
        assertEquals(AppSettings.resolveThemeResource(a, R.attr.ic_map_gps_btn_on), iconRes(R.id.my_location_iv));

        final int[] told = {0};
        // Counts local broadcasts of the location-update action; one fix must send exactly one.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ctx).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, android.content.Intent i) { told[0]++; }
        }, new android.content.IntentFilter("gmin.app.p2proadinfo.LOCUPDT"));
        // The fix moves the own marker and is kept in three places: the config's last known
        // location as lat,lon text, the LocationStore and the broadcast.
        fix(52.2, 13.3, 90f);
        assertTrue(markerAt(52.2, 13.3));
        assertEquals("52.2,13.3", cfg(R.string.appCfg_lastKnownLocation));
        assertEquals(52.2, LocationStore.getLocation().getLatitude(), 1e-9);
        assertEquals(1, told[0]);

        a.findViewById(R.id.my_location_ll).performClick();
        assertEquals("0", cfg(R.string.appCfg_trackMyLocation));
        assertEquals(AppSettings.resolveThemeResource(a, R.attr.ic_map_gps_btn_off), iconRes(R.id.my_location_iv));
        // Turning tracking off also leaves the location manager with no update listeners.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void targetFromTapPopupShowsDistanceAndBeepToggles() {
        cfg(R.string.appCfg_targetLocation, "");
        cfg(R.string.appCfg_trackMyLocation, "1");
        start();
        // The tap is at the view's centre, so item 0 of the tap popup must store a target matching
        // the centre read before the tap, within 0.001 degrees.
        IGeoPoint c = mv.getMapCenter();
        touch(mv.getWidth() / 2, mv.getHeight() / 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        String[] t = cfg(R.string.appCfg_targetLocation).split(",");
        double lat = Double.parseDouble(t[0]), lon = Double.parseDouble(t[1]);
        assertEquals(c.getLatitude(), lat, 0.001);
        assertTrue(markerAt(lat, lon));

        fix(lat + 0.0045, lon, 0f); // about 500 m north of the target
        assertEquals("500", text(R.id.targetDistance_tv));
        assertEquals("m", text(R.id.distanceUnit_tv));

        // Clicking the distance panel turns the beep off, stored as 0, and hides its icon.
        a.findViewById(R.id.targetDistanceInfo_ll).performClick();
        assertEquals("0", cfg(R.string.appCfg_targetDistanceBeep));
        assertEquals(View.GONE, a.findViewById(R.id.distanceBeep_iv).getVisibility());
    }

    @Test
    public void targetMarkerDeletedThenOwnArrowTapOffersReportHere() {
        cfg(R.string.appCfg_targetLocation, "52.15,13.5");
        cfg(R.string.appCfg_trackMyLocation, "1");
        start();
        // The own position is set about 556 m south of the target first, so the own arrow is still
        // on the map after the target is deleted.
        fix(52.145, 13.5, 0f);
        tapMarker(52.15, 13.5);
        // OK in the target's dialog clears the stored target to an empty string and drops its
        // marker.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals("", cfg(R.string.appCfg_targetLocation));
        assertFalse(markerAt(52.15, 13.5));

        tapMarker(52.145, 13.5); // own arrow, now the only marker
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof AlertDialog);
        // Item 1 of the own-arrow popup opens the road-event report screen with the own position
        // as npla and nplo.
        shadowOf((AlertDialog) popup).clickOnItem(1);
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(FireEventAct.class.getName(), report.getComponent().getClassName());
        assertEquals(52.145, report.getDoubleExtra("npla", 0), 1e-9);
        assertEquals(13.5, report.getDoubleExtra("nplo", 0), 1e-9);
    }

    @Test
    public void noStoredTargetShowsNoDistanceAndNoBeep() {
        cfg(R.string.appCfg_targetLocation, "");
        cfg(R.string.appCfg_trackMyLocation, "1");
        cfg(R.string.appCfg_targetDistanceBeep, "1");
        // lastBeepMs is static and outlives a single test, so it is zeroed to keep a value left by
        // an earlier test from deciding the outcome.
        ReflectionHelpers.setStaticField(audio.SpeedAnnouncer.class, "lastBeepMs", 0L);
        start();
        fix(52.2, 13.3, 0f);
        // With beep on but no target, the distance text stays empty and no TONE_PROP_BEEP is
        // played.
        assertEquals("", text(R.id.targetDistance_tv));
        // alert screens left by other tests may sound their own tone on the fix
        assertTrue(org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().stream()
                .noneMatch(t -> t.type() == android.media.ToneGenerator.TONE_PROP_BEEP));
    }

    @Test
    public void abDistanceSumsLegsOfFixesWithBearing() {
        cfg(R.string.appCfg_trackMyLocation, "1");
        start();
        // Picking the A-B entry shows the distance panel, which reads 0 until fixes arrive.
        a.findViewById(R.id.menu_btn_ll).performClick();
        shadowOf(ctx).getLatestPopupWindow().getContentView().findViewById(R.id.ab_distance_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals("0", text(R.id.targetDistance_tv));
        fix(52.0, 13.0, 0f); // the seeded target is shown too; the panel keeps the A-B distance
        assertEquals("0", text(R.id.targetDistance_tv));
        fix(52.0009, 13.0, 0f); // two legs of about 100.1 m
        fix(52.0018, 13.0, 0f);
        // Each 0.0009-degree step north is about 100.1 m, so the two legs sum to about 200.2 m,
        // shown as 200.
        assertEquals("200", text(R.id.targetDistance_tv));
        assertEquals("m", text(R.id.distanceUnit_tv));
    }

    @Test
    public void poiMarkersOfEnabledGroupsOpenInfoAndEdit() {
        // Group 2 is disabled through GroupDao before start, so its POIs are left off the map.
        ContentValues off = new ContentValues();
        off.put(ctx.getString(R.string.tc_is_enabled), 0);
        GroupDao.updateGroup(2, off, ctx, new DatabaseHelper(ctx));
        start();
        assertTrue(markerAt(52.145026, 13.485083));
        assertFalse(markerAt(51.720787, 12.794121)); // POI 2 is in the disabled group 2

        tapMarker(52.145026, 13.485083);
        // The edit button in POI 1's info dialog starts EditPOIAct with the POI id as pid.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_btn_iv).performClick();
        idle();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditPOIAct.class.getName(), edit.getComponent().getClassName());
        assertEquals(1L, edit.getLongExtra("pid", -1));
    }

    @Test
    public void roadEventTapDeletesEventAndKeepsItsPosition() {
        start();
        assertTrue(markerAt(51.713342, 12.806481));
        tapMarker(51.713342, 12.806481);
        // OK in the event dialog deletes event 1 and stores its position as the last known
        // location.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(EventCounter.getEvent(1L, ctx, new DatabaseHelper(ctx)));
        assertEquals("51.713342,12.806481", cfg(R.string.appCfg_lastKnownLocation));
        assertFalse(markerAt(51.713342, 12.806481));
        assertTrue(markerAt(51.7057, 12.8133)); // event 2 stays
    }

    @Test
    public void roadEventDeletedIsTheTappedOneThoughTheMarkersAreRebuilt() {
        start();
        tapMarker(51.705684, 12.813347); // event 2
        // Event 1 is deleted under the open dialog and the markers are rebuilt, so the index the
        // tap used may now point elsewhere; OK must still delete event 2, the one tapped.
        EventCounter.deleteEvent(1L, ctx, new DatabaseHelper(ctx));
        a.refreshMap(); // the markers are rebuilt while the dialog is open
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(EventCounter.getEvent(2L, ctx, new DatabaseHelper(ctx)));
    }

    @Test
    public void savedMapCentreIsRestoredOnTheUiThread() {
        // lkmca and lkmco hold a saved map centre as floats.
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putFloat("lkmca", 52.3f).putFloat("lkmco", 13.6f).commit();
        a = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        mv = a.findViewById(R.id.map);
        worker.runAll();
        // After only the worker has run, the centre is unchanged, since the restore is posted to
        // the main looper; idling the looper then moves it to 52.3, 13.6.
        assertNotEquals(52.3, mv.getMapCenter().getLatitude(), 0.001); // not moved from the worker thread
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.3, mv.getMapCenter().getLatitude(), 0.001);
        assertEquals(13.6, mv.getMapCenter().getLongitude(), 0.001);
    }

    @Test
    public void sampleArchiveIsCopiedIntoTheMapsFolderOnce() throws Exception {
        java.io.File copy = new java.io.File(gmin.app.p2proadinfo.free.MapCacheUtil.getMapsDir(ctx) + "test1.sqlite");
        start();
        // The copy is written outside the paused executor, so the test polls for it up to 100
        // times 50 ms, five seconds in all.
        for (int i = 0; i < 100 && !copy.isFile(); i++) Thread.sleep(50);
        assertEquals(24576, copy.length()); // the size of the shipped asset
        // The copied archive holds no map areas.
        assertTrue(new app.map.ui.MapCacheDatabase(ctx, "test1.sqlite").getAreas().isEmpty());
        // Shrinking the copy to one byte and starting again checks that an existing file is left
        // as it is: after half a second it is still one byte long.
        java.nio.file.Files.write(copy.toPath(), new byte[]{1});
        start();
        Thread.sleep(500);
        assertEquals(1, copy.length());
    }

    private void start() {
        a = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        mv = a.findViewById(R.id.map);
        idle();
    }

    /**
     * Runs queued background tasks first and then the main looper, so results they post back are
     * applied.
     */
    private void idle() {
        worker.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String cfg(int key) {
        return AppDbInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    private void cfg(int key, String value) {
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(key), value);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int iconRes(int id) {
        // Reads the resource id the ImageView's drawable was created from, to compare with the
        // theme attribute's resolved drawable.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private LocationManager locationManager() {
        return (LocationManager) ctx.getSystemService(Application.LOCATION_SERVICE);
    }

    /**
     * The fix carries a bearing and both clock stamps. After the shadow location manager delivers
     * it, one second of main-looper time lets the screen react.
     */
    private void fix(double lat, double lon, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(bearing);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger tap on the map view; the single-tap confirmation comes after the double-tap timeout. */
    private void touch(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * A tap on the marker at this point, handed to its overlay's item listener as osmdroid does
     * after its hit test (which needs the overlay drawn first).
     */
    private void tapMarker(double lat, double lon) {
        ItemizedIconOverlay<OverlayItem> items = overlayWith(lat, lon);
        int i = indexOf(items, lat, lon);
        // The overlay's item listener is read by reflection and called with the matched index and
        // item, in place of the hit test.
        ItemizedIconOverlay.OnItemGestureListener<OverlayItem> l = ReflectionHelpers.getField(items, "mOnItemGestureListener");
        l.onItemSingleTapUp(i, items.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean markerAt(double lat, double lon) {
        return overlayWith(lat, lon) != null;
    }

    @SuppressWarnings("unchecked")
    private ItemizedIconOverlay<OverlayItem> overlayWith(double lat, double lon) {
        for (Object o : mv.getOverlays()) {
            if (o instanceof ItemizedIconOverlay && indexOf((ItemizedIconOverlay<OverlayItem>) o, lat, lon) >= 0) {
                return (ItemizedIconOverlay<OverlayItem>) o;
            }
        }
        return null;
    }

    /** The marker near the position (within 1e-4 degrees, about 10 m), or -1. */
    private static int indexOf(ItemizedIconOverlay<OverlayItem> items, double lat, double lon) {
        for (int i = 0; i < items.size(); i++) {
            IGeoPoint p = items.getItem(i).getPoint();
            // Both coordinates must lie within 1e-4 degrees; a marker at 52.145026 matches a probe
            // at 52.145, a gap of 0.000026.
            if (Math.abs(p.getLatitude() - lat) < 1e-4 && Math.abs(p.getLongitude() - lon) < 1e-4) return i;
        }
        return -1;
    }
}
