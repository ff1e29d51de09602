/*
 * Builds Map4TrackOSM against a freshly created schema and presses its menu entries, colours
 * dialog and on-screen buttons. It then checks the stored config values, shared preferences,
 * system brightness settings and map-view state that result. setUp installs a paused executor, so
 * background tasks only run when start() drains it, after which the main looper is idled. menu()
 * and colours() idle the looper after each click so posted redraws land before the asserts.
 */
package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.map.ui.MapaTurPlSource;
import app.map.ui.MapnikSource;
import app.map.ui.ObjectListStore;
import app.map.ui.OpenTopoSource;
import app.map.ui.TrackPoint;
import gmin.app.p2proadinfo.free.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The map screen's options menu, route line, colour schemes, brightness panel, zoom and back buttons. */
@RunWith(RobolectricTestRunner.class)
public class Map4TrackOSMMenuTest {
    Application ctx;
    PausedExecutorService worker = new PausedExecutorService();
    Map4TrackOSM a;
    MapView mv;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new AppDbInitializer(ctx).createSchema();
        ShadowPausedAsyncTask.overrideExecutor(worker);
    }

    @Test
    public void zoomLevelsScaleAndZoomButtons() {
        start();
        menu(R.id.zoom_h_btn);
        assertEquals(17, mv.getZoomLevel());
        a.findViewById(R.id.zoom_plus_iv).performClick(); // 17 is Mapnik's maximum
        assertEquals(17, mv.getZoomLevel());
        a.findViewById(R.id.zoom_minus_iv).performClick();
        assertEquals(16, mv.getZoomLevel());
        menu(R.id.zoom_m_btn);
        assertEquals(15, mv.getZoomLevel());
        // The low entry sets zoom 13, as one press of plus then reads 14.
        menu(R.id.zoom_l_btn);
        a.findViewById(R.id.zoom_plus_iv).performClick();
        assertEquals(14, mv.getZoomLevel());

        // The x2 entry toggles the view scale between 2, which the screen starts with, and 4.
        menu(R.id.map_x2_btn);
        assertEquals(4f, mv.getScaleX(), 0f);
        menu(R.id.map_x2_btn);
        assertEquals(2f, mv.getScaleX(), 0f);
    }

    @Test
    public void menuTogglesAutoZoomPoisRouteAndTarget() throws Exception {
        // A two-point route is stored under the first KML file name; the route toggle draws it as
        // one path overlay.
        ArrayList<TrackPoint> route = new ArrayList<>();
        route.add(new TrackPoint(52.0, 13.0));
        route.add(new TrackPoint(52.01, 13.0));
        new ObjectListStore().saveItems(ctx, route, ctx.getString(R.string.serKML1_fileName));
        start();
        menu(R.id.auto_zoom_btn);
        assertEquals("0", cfg(R.string.appCfg_autoZoomEnabled));

        assertEquals(7, markers()); // 4 POIs, 2 road events, the seeded target
        // Hiding all POIs and events leaves only the target marker, 7 down to 1; a second press
        // brings them all back.
        menu(R.id.poi_quick_hide_all_btn);
        assertEquals(1, markers());
        menu(R.id.poi_quick_hide_all_btn);
        assertEquals(7, markers());

        assertEquals(0, pathOverlays());
        menu(R.id.show_route1_btn);
        assertEquals("1", cfg(R.string.appCfg_showKmlRoute1));
        assertEquals(1, pathOverlays());
        menu(R.id.show_route1_btn);
        assertEquals("0", cfg(R.string.appCfg_showKmlRoute1));
        assertEquals(0, pathOverlays());

        // Switching the target off removes its marker, 7 to 6, and hides the distance panel.
        menu(R.id.show_target_btn);
        assertEquals("0", cfg(R.string.appCfg_targetOnMapEnabled));
        assertEquals(View.GONE, a.findViewById(R.id.targetDistanceInfo_ll).getVisibility());
        assertEquals(6, markers());
    }

    @Test
    public void routeDrawnWithConfiguredLineAndProgressShown() throws Exception {
        ArrayList<TrackPoint> route = new ArrayList<>();
        for (int i = 0; i < 5; i++) route.add(new TrackPoint(52.0 + i * 0.01, 13.0));
        new ObjectListStore().saveItems(ctx, route, ctx.getString(R.string.serKML1_fileName));
        // The route is switched on and styled through config before start, so the first map build
        // already draws it in magenta at width 8.
        cfg(R.string.appCfg_showKmlRoute1, "1");
        cfg(R.string.appCfg_routeLineColor, "" + Color.MAGENTA);
        cfg(R.string.appCfg_routeLineWidth, "8");
        cfg(R.string.appCfg_lastKnownLocation, "52.03,13.0");
        start();
        assertEquals(1, pathOverlays());
        for (Object o : mv.getOverlays()) {
            if (o instanceof PathOverlay) {
                assertEquals(Color.MAGENTA, ((PathOverlay) o).getPaint().getColor());
                assertEquals(5f, ((PathOverlay) o).getPaint().getStrokeWidth(), 0f); // 8 / 1.6 at scale 2
            }
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.speedInfo_ll).getVisibility());
        // The click on the speed panel turns the speed text into a percentage, here 50 %.
        a.findViewById(R.id.speedInfo_ll).performClick();
        assertEquals("50 %", ((TextView) a.findViewById(R.id.currSpeed_tv)).getText().toString());
        menu(R.id.poi_quick_hide_all_btn); // the map is drawn again and shows the speed
        assertEquals(View.VISIBLE, a.findViewById(R.id.currSpeedKmh_tv).getVisibility());
    }

    @Test
    public void mapSourceCyclesMapnikOpenTopoAndMapaTurWhenUnlocked() {
        start();
        // While locked, the source entry cycles profile 1 (Mapnik) to 4 (OpenTopo) and back to 1.
        // Once the shPref_saf_kp1 preference holds 1, profile 8 (MapaTur) follows 4, so two
        // presses from 1 reach 8 and one more returns to 1.
        menu(R.id.map_src_btn);
        assertSource(4, new OpenTopoSource().getTileSource().name());
        menu(R.id.map_src_btn);
        assertSource(1, new MapnikSource().getTileSource().name());

        prefs().edit().putInt(ctx.getString(R.string.shPref_saf_kp1), 1).commit();
        menu(R.id.map_src_btn);
        menu(R.id.map_src_btn);
        assertSource(8, new MapaTurPlSource().getTileSource().name());
        menu(R.id.map_src_btn);
        assertSource(1, new MapnikSource().getTileSource().name());
    }

    @Test
    public void storedFreemapAndCustom1ProfilesAskTheirServersForEachTile() {
        // A profile id stored before start selects the tile source the view is built with. For
        // tile zoom 9, x 280, y 170, each source forms its URL from its own server, the three
        // numbers as path parts and its own file extension.
        cfg(R.string.appCfg_currMapProfileID, "7");
        start();
        assertEquals("http://outdoor.tiles.fremap.sk/9/280/170.jfif",
                ((OnlineTileSourceBase) mv.getTileProvider().getTileSource()).getTileURLString(new MapTile(9, 280, 170)));
        cfg(R.string.appCfg_currMapProfileID, "6");
        start();
        assertEquals("http://m0.mapa-turystyczna.pl/map/9/280/170.png",
                ((OnlineTileSourceBase) mv.getTileProvider().getTileSource()).getTileURLString(new MapTile(9, 280, 170)));
    }

    @Test
    public void colourSchemesStoredAndDayNightChangeRestartsScreen() {
        start();
        // Day schemes 2 and 1 are stored without a restart. Night scheme 3 turns on night mode, so
        // the screen finishes and starts itself again with am set to 1. After a fresh start
        // already in night mode, scheme 4 is stored without a restart.
        assertScheme(R.id.d2_btn, 2, false);
        assertScheme(R.id.d1_btn, 1, false);
        assertScheme(R.id.n1_btn, 3, true);
        assertEquals("1", cfg(R.string.appCfg_displayNightMode));
        start();
        assertScheme(R.id.n2_btn, 4, false);
    }

    @Test
    public void brightnessPanelStepsAndTogglesAutoMode() {
        // Brightness 100 of 255 is shown as 39%. Each plus or minus press moves the system value
        // by 15, so 100 goes to 115, and two minus presses bring it to 85.
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        start();
        colours(R.id.set_bright_btn);
        assertEquals(View.VISIBLE, a.findViewById(R.id.brightness_dlg).getVisibility());
        assertEquals("39%", ((TextView) a.findViewById(R.id.br_auto_lbl)).getText().toString());

        a.findViewById(R.id.br_plus_btn).performClick();
        assertEquals(115, Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        a.findViewById(R.id.br_minus_btn).performClick();
        a.findViewById(R.id.br_minus_btn).performClick();
        assertEquals(85, Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));

        // Ticking the auto box switches the system brightness mode to automatic and the label from
        // a percentage to Auto.
        a.findViewById(R.id.br_auto_cb).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals("Auto", ((TextView) a.findViewById(R.id.br_auto_lbl)).getText().toString());
    }

    @Test
    public void backButtonFinishesCancelled() {
        prefs().edit().putBoolean("ntbcp", true).commit();
        start();
        a.findViewById(R.id.back_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /**
     * Each call builds a new activity and reassigns a and mv, so the helpers act on the latest
     * screen. Queued background tasks run before the main looper is idled, so work they post back
     * is handled too.
     */
    private void start() {
        a = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        mv = a.findViewById(R.id.map);
        worker.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clearNextStartedActivities(); // the start-up permission request
    }

    /**
     * Opens the options popup, clicks the entry with this id in the latest popup window, then
     * idles so posted map updates are applied.
     */
    private void menu(int id) {
        a.findViewById(R.id.menu_btn_ll).performClick();
        shadowOf(ctx).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the colours dialog from the menu (it comes 200 ms later) and clicks a button in it. */
    private void colours(int id) {
        menu(R.id.day_night_mode_btn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a scheme button and checks the id kept in the mapColorModeID preference. A restart
     * shows as the activity finishing plus a new Map4TrackOSM intent with am 1; no restart shows
     * as no started activity.
     */
    private void assertScheme(int button, int scheme, boolean restarts) {
        colours(button);
        assertEquals(scheme, prefs().getInt(ctx.getString(R.string.appShPref_mapColorModeID), 0));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(restarts, a.isFinishing());
        if (restarts) {
            assertEquals(Map4TrackOSM.class.getName(), restart.getComponent().getClassName());
            assertEquals(1, restart.getIntExtra("am", 0));
        } else {
            assertNull(restart);
        }
    }

    /**
     * Compares the stored profile id, kept as text, and the name of the tile source the map view
     * uses.
     */
    private void assertSource(int profile, String tileSourceName) {
        assertEquals("" + profile, cfg(R.string.appCfg_currMapProfileID));
        assertEquals(tileSourceName, mv.getTileProvider().getTileSource().name());
    }

    /**
     * The app's preferences file, named after the package.
     */
    private android.content.SharedPreferences prefs() {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    private String cfg(int key) {
        return AppDbInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    private void cfg(int key, String value) {
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(key), value);
    }

    /**
     * Counts markers over every itemized overlay, so POIs, road events, the target and the own
     * position all add up.
     */
    private int markers() {
        int n = 0;
        for (Object o : mv.getOverlays()) if (o instanceof ItemizedIconOverlay) n += ((ItemizedIconOverlay<?>) o).size();
        return n;
    }

    /**
     * Counts path overlays, one per drawn route.
     */
    private int pathOverlays() {
        int n = 0;
        for (Object o : mv.getOverlays()) if (o instanceof PathOverlay) n++;
        return n;
    }
}
