/*
 * Drives offline tile downloads from Map4TrackOSM into the archive named in the config, for a
 * stored route (mode 2) and for the visible screen box (mode 3), and also reloads a stored area.
 * Before each download the tests write osmdroid-style cache files for every tile in range except
 * one at zoom 17, so each run ends with exactly one error. AsyncTask work waits on a paused
 * executor and the main looper is stepped by hand; idle() advances both. Started service intents
 * are read from the shadow application and fed to a ServiceController. The tests then poll the
 * service's "downloader" thread until it ends.
 */
package gmin.app.p2proadinfo.free.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.AppDbInitializer;
import app.map.ui.MapCacheDatabase;
import app.map.ui.ObjectListStore;
import app.map.ui.TrackPoint;
import gmin.app.p2proadinfo.free.MapCacheUtil;
import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Offline tile download from the map screen into the current archive. The test plays osmdroid by
 * writing complete PNGs into its tile file cache beforehand, except for one tile.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDownloadTest {
    /**
     * Every cache file gets these bytes, and the reload test compares the stored blob with them.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    Application ctx;
    /**
     * AsyncTask work queues here and runs only when idle() calls runAll.
     */
    PausedExecutorService worker = new PausedExecutorService();
    ActivityController<Map4TrackOSM> ctl;
    Map4TrackOSM a;
    /**
     * Holds the {zoom, x, y} tile that writeTiles skips; the reload test never sets it, so it
     * stays null and no tile is skipped.
     */
    int[] missing;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The schema must exist before the config value below can be written.
        new AppDbInitializer(ctx).createSchema();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        new File(MapCacheUtil.getMapsDir(ctx)).mkdirs();
        // Runs before each test, ahead of pointing the download config at the same archive name.
        new MapCacheDatabase(ctx, "t.sqlite").closeAndDeleteFiles();
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_currZipPath4download), "t.sqlite");
    }

    @Test
    public void routeDownloadStoresTilesAroundRouteAtEveryZoom() throws Exception {
        // The two points are roughly 70 m apart, so they sit in the same or neighbouring tiles at
        // the zooms used here.
        ArrayList<TrackPoint> route = new ArrayList<>(Arrays.asList(new TrackPoint(52.52, 13.405), new TrackPoint(52.5205, 13.406)));
        new ObjectListStore().saveItems(ctx, route, ctx.getString(R.string.serKML1_fileName));
        File gpx = new File(ctx.getFilesDir(), "r.gpx");
        try (FileOutputStream o = new FileOutputStream(gpx)) { o.write("<gpx/>".getBytes()); }
        // The first KML path config names a file that exists and holds an empty gpx element.
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_kmlFilePath1), gpx.getPath());
        // The skipped tile is the zoom 17 tile of the first route point.
        missing = tile(17, 52.52, 13.405);
        int written = 0;
        for (int z = 7; z <= 17; z++) {
            int[] t = tile(z, 52.52, 13.405);
            // Worked count: zooms 7 to 10 give 4 levels of 9 tiles (36), zooms 11 to 17 give 7
            // levels of 25 (175), and one is skipped, so 210 files.
            int r = z > 10 ? 2 : 1; // 3x3 tiles up to zoom 10, 5x5 above
            written += writeTiles(z, t[1] - r, t[1] + r, t[2] - r, t[2] + r);
        }
        start(2);
        // Mode 2 opens a screen for a result on start; answering RESULT_OK lets setup continue.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        // The click only queues a start intent; nothing runs until deliver hands it to the
        // service.
        a.findViewById(R.id.prepare_progress_ll).performClick(); // tapped while the service is still busy with init
        ServiceController<TileDownloaderService4Path2> svc = Robolectric.buildService(TileDownloaderService4Path2.class).create();
        // The service's own looper is read by reflection and paused, so every queued intent is
        // delivered before its handler runs any of them.
        Looper serviceLooper = ReflectionHelpers.getField(svc.get(), "looper");
        shadowOf(serviceLooper).pause();
        deliver(svc);
        shadowOf(serviceLooper).unPause();
        // Captures the notification text at the first progress broadcast with "pi" above 0 and no
        // "st" extra, so a mid-run text can be checked against the final one.
        final String[] stepNote = {null}; // notification text when the first route step is reported
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // The null check keeps only the first such broadcast.
                if (stepNote[0] == null && i.getIntExtra("pi", 0) > 0 && !i.hasExtra("st")) stepNote[0] = noteText(note());
            }
        }, new IntentFilter(ctx.getPackageName() + ".dl.pi"));
        waitForDownload(svc.get());

        assertEquals(4 * 9 + 7 * 25 - 1, written);
        // Each written file becomes exactly one row; the skipped tile adds none.
        assertEquals(written, countRows("tiles"));
        MapCacheDatabase db = new MapCacheDatabase(ctx, "t.sqlite");
        // The skipped tile must not appear in the archive.
        assertFalse(db.hasTile("Mapnik", new MapTile(17, missing[1], missing[2])));
        assertEquals(1, db.getWays().size());
        // The error counter shows 1, for the skipped tile.
        assertEquals(ctx.getString(R.string.text_Error) + ":  1", text(R.id.errors_text_tv));
        assertTrue(text(R.id.progres_text_tv).startsWith(" 17 / "));
        assertFalse(stepNote[0].contains("Done"));
        assertTrue(noteText(note()).endsWith("Done"));
        assertIdle();

        // After the activity is destroyed, a centre broadcast to lat 10, lon 10 must leave the map
        // centre where it was.
        GeoPoint centre = (GeoPoint) mv().getMapCenter();
        ctl.destroy();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(ctx.getPackageName() + ".dl.center").putExtra("lat", 10.0).putExtra("lon", 10.0));
        idle();
        assertEquals(centre.getLatitude(), mv().getMapCenter().getLatitude(), 1e-6);
    }

    @Test
    public void screenAreaDownloadStoresEveryTileOfTheVisibleBox() throws Exception {
        start(3);
        Intent sel = shadowOf(a).getNextStartedActivityForResult().intent;
        // In mode 3 the activity asks for a selection screen with "d4s" set; the reply names the
        // add-extend button.
        assertTrue(sel.getBooleanExtra("d4s", false));
        shadowOf(a).receiveResult(sel, Activity.RESULT_OK, new Intent().putExtra("sdm", R.id.add_extend_btn));
        idle();
        // A dialog stays open while the service initializes; the loop below idles for up to 10 s
        // until it closes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ServiceController<TileDownloaderService4Screen2> svc = deliver(Robolectric.buildService(TileDownloaderService4Screen2.class).create());
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; ) idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        mv().getController().setZoom(17);
        mv().getController().setCenter(new GeoPoint(52.52, 13.405));
        idle();
        a.findViewById(R.id.prepare_progress_ll).performClick();
        // peek leaves the run intent queued, so deliver can still hand it over after its box
        // extras have been read.
        Intent run = shadowOf(ctx).peekNextStartedService();
        double n = run.getDoubleExtra("trga", 0), e = run.getDoubleExtra("trgo", 0), s = run.getDoubleExtra("blga", 0), w = run.getDoubleExtra("blgo", 0);
        // The skipped tile is the zoom 17 tile at the box's north-east corner.
        missing = tile(17, n, e);
        int written = 0;
        for (int z = 7; z <= 17; z++) {
            // Tile x grows eastward and tile y grows southward, so x runs from the west corner to
            // the east and y from the north corner to the south.
            written += writeTiles(z, tile(z, s, w)[1], tile(z, n, e)[1], tile(z, n, e)[2], tile(z, s, w)[2]);
        }
        deliver(svc);
        waitForDownload(svc.get());

        assertEquals(written, countRows("tiles"));
        MapCacheDatabase db = new MapCacheDatabase(ctx, "t.sqlite");
        assertFalse(db.hasTile("Mapnik", new MapTile(17, missing[1], missing[2])));
        assertEquals(1, db.getAreas().size());
        // The stored area keeps the box's west longitude exactly.
        assertEquals(w, db.getAreas().get(0).getAsDouble("arblln"), 1e-9);
        // The total counts the skipped tile too, so the progress stops one short, at written of
        // written plus one.
        assertEquals(written + " / " + (written + 1), text(R.id.progres_text_tv));
        assertEquals(ctx.getString(R.string.text_Error) + ":  1", text(R.id.errors_text_tv));
        assertEquals(View.VISIBLE, a.findViewById(R.id.errors_text_tv).getVisibility());
        assertEquals("Map4Trip download4area", note().getChannelId());
        assertEquals(ctx.getString(R.string.text_mapDownload4area), note().extras.getString(Notification.EXTRA_TITLE));
        assertIdle();

        // Once idle, a click queues a run action. A second click, while the activity counts as
        // busy, queues a stop, even though the run intent was never delivered.
        a.findViewById(R.id.prepare_progress_ll).performClick();
        assertEquals("Tdl4Scr2:run", shadowOf(ctx).getNextStartedService().getAction());
        a.findViewById(R.id.prepare_progress_ll).performClick();
        assertEquals("Tdl4Scr2:stop", shadowOf(ctx).getNextStartedService().getAction());
    }

    @Test
    public void reloadingAnAreaReplacesItsStoredTiles() throws Exception {
        MapCacheDatabase db = new MapCacheDatabase(ctx, "t.sqlite");
        // Stores an area covering one point, plus a one-byte tile that the reload must overwrite.
        db.addArea(52.52, 13.405, 52.52, 13.405, "", "Mapnik", 1);
        long id = db.getAreas().get(0).getAsLong("_id");
        int[] t = tile(17, 52.52, 13.405);
        // Because + binds tighter than <<, this is ((17 << 17) + x) << 17, plus y: zoom, x and y
        // packed into 17-bit fields.
        long key = ((17L << 17) + t[1] << 17) + t[2];
        db.saveTile(new byte[]{1}, "Mapnik", "Mapnik", 17, t[1], t[2], false, false, key);
        for (int z = 7; z <= 17; z++) {
            int[] c = tile(z, 52.52, 13.405);
            // One tile per zoom, the tile holding the centre, is enough to cover the single-point
            // area.
            writeTiles(z, c[1], c[1], c[2], c[2]);
        }
        ServiceController<TileDownloaderService4Screen2> svc = Robolectric.buildService(TileDownloaderService4Screen2.class).create();
        Intent reload = new Intent(ctx, TileDownloaderService4Screen2.class).putExtra("mpi", 1).putExtra("ari", id).putExtra("dssm", 1);
        // The reload skips the activity: init and run are sent straight to the service with start
        // ids 1 and 2, and the area is picked by its row id.
        svc.withIntent(new Intent(reload).setAction("Tdl4Scr2:init")).startCommand(0, 1);
        svc.withIntent(new Intent(reload).setAction("Tdl4Scr2:run")).startCommand(0, 2);
        waitForDownload(svc.get());

        SQLiteDatabase stored = SQLiteDatabase.openDatabase(MapCacheUtil.getMapsDir(ctx) + "t.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = stored.rawQuery("SELECT tile FROM tiles WHERE key = ?", new String[]{"" + key})) {
            assertTrue(c.moveToFirst());
            // The tile row at the packed key now holds the cached PNG bytes instead of the single
            // byte.
            assertArrayEquals(PNG, c.getBlob(0));
        } finally {
            stored.close();
        }
    }

    /** Writes the tile files of the range as osmdroid would, all but the missing one; returns their number. */
    private int writeTiles(int z, int x0, int x1, int y0, int y1) throws Exception {
        // Both ranges are inclusive, so x 10..12 with y 20..22 writes 9 files, less one if the
        // skipped tile falls inside.
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if (Arrays.equals(new int[]{z, x, y}, missing)) continue;
                File png = new File(MapCacheUtil.getMapCacheDir(ctx) + "/tiles/Mapnik/" + z + "/" + x + "/" + y + ".png.tile");
                // Creates the zoom and x directories of the cache path before writing the file.
                png.getParentFile().mkdirs();
                try (FileOutputStream o = new FileOutputStream(png)) { o.write(PNG); }
                n++;
            }
        }
        return n;
    }

    private void start(int mode) {
        ctl = Robolectric.buildActivity(Map4TrackOSM.class, new Intent(ctx, Map4TrackOSM.class).putExtra("am", mode)).setup();
        a = ctl.get();
        // The map's own network fetching is turned off, so the tiles come only from the files this
        // test writes.
        mv().setUseDataConnection(false); // osmdroid's own downloads stay off; the test provides the tiles
        idle();
    }

    private void idle() {
        worker.runAll();
        // The 20 ms of main looper time runs results posted by the finished tasks, plus any short
        // delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private <S extends Service> ServiceController<S> deliver(ServiceController<S> svc) {
        for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) {
            // Each queued start must target the service under test; all of them are delivered with
            // start id 1.
            assertEquals(svc.get().getClass().getName(), i.getComponent().getClassName());
            svc.withIntent(i).startCommand(0, 1);
        }
        return svc;
    }

    /** Idles the screen until the service's download thread has ended (System time is the looper's clock here). */
    private void waitForDownload(Service svc) throws InterruptedException {
        // This gives a 5-minute limit; the loop ends as soon as the thread has terminated.
        long end = System.currentTimeMillis() + 300000;
        Thread t;
        // The field stays null until the service starts its download thread, so null keeps the
        // loop waiting.
        while (((t = ReflectionHelpers.getField(svc, "downloader")) == null || t.getState() != Thread.State.TERMINATED) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull("no download started", t);
        assertEquals(Thread.State.TERMINATED, t.getState());
        // One more idle runs the messages posted as the thread finished.
        idle();
    }

    private void assertIdle() {
        // After a download, the activity shows the play icon, hides the spinner, is no longer busy
        // and lets the map take clicks again.
        assertEquals(R.drawable.ic_play_white, shadowOf(((ImageView) a.findViewById(R.id.playStop_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.running_circle_progress).getVisibility());
        assertFalse(a.busy);
        assertTrue(mv().isClickable());
    }

    private MapView mv() {
        return a.findViewById(R.id.map);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Notification note() {
        // Reads the notification posted with id 8.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
    }

    private static String noteText(Notification note) {
        return note.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private long countRows(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MapCacheUtil.getMapsDir(ctx) + "t.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        try { return DatabaseUtils.queryNumEntries(db, table); } finally { db.close(); }
    }

    /** {zoom, x, y} of the slippy-map tile holding the point. */
    static int[] tile(int z, double lat, double lon) {
        // The factor n is 2 to the zoom, the number of tiles per side; for example, at zoom 7,
        // longitude 13.405 gives x = floor(193.405 / 360 * 128) = floor(68.77) = 68.
        double n = 1 << Math.max(z, 0);
        return new int[]{z, (int) Math.floor((lon + 180) / 360 * n),
                (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * n)};
    }
}
