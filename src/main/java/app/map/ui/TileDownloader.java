/*
 * Runs on its own thread to fill a tile database with map tiles for a list of rectangular areas,
 * across the tile source's zoom range. run first counts tiles with a dry pass of downloadZoom,
 * then makes one download pass in which each tile goes to a worker thread calling downloadTile.
 * downloadTile broadcasts the tile's zoom and centre and waits for a matching .png.tile file in
 * the map cache directory, which storeTile copies into the database. The volatile state, changed
 * through setState, pauses or stops both passes.
 */
package app.map.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.AppDbInitializer;
import gmin.app.p2proadinfo.free.MapCacheUtil;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.map.MapOverlayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;

public class TileDownloader extends Thread {
    /**
     * Opened on the path read from app config. run closes it and deletes its files as its last
     * step, so nothing may use it after run ends.
     */
    MapCacheDatabase tileStore;

    Context context;
    /**
     * Created on the constructing thread, so the constructor needs a thread with a Looper. The
     * MapView is built through this handler.
     */
    Handler handler;
    MapView mapView;

    TileSourceInfo tileSource = null;
    long areaId = -1;
    int rounds = 0;
    int batchSize = 150;

    /**
     * Written by worker threads and read on the run thread. doneCount counts tiles stored or
     * already present, and failCount counts tiles that failed all three attempts.
     */
    int doneCount = 0;
    int pendingCount = 0;
    int failCount = 0;

    /**
     * How long downloadTile polls for a tile file. It stays at 800 ms unless the constructor picks
     * a longer wait for the provider.
     */
    private int timeoutMs = 800;


    int tileCount = 0;
    int totalCount = 0;
    private final boolean active = true;
    private ArrayList<AreaBounds> areas = new ArrayList<>();
    private ArrayList<TileCoord> tiles = new ArrayList<>();
    private long lastProgressTime = System.currentTimeMillis();
    private boolean forceRedownload = false;

    /**
     * The array has a single slot, so at most one tile downloads at a time. The placeholder thread
     * is never started, so the slot reads as free at once.
     */
    Thread[] workers = new Thread[]{new Thread()};

    /**
     * prov selects the tile profile and the wait per tile: 1 gives 4 s, 4 gives 12 s, 8 gives 5 s,
     * and any other value keeps 800 ms. A forceRedownload value of 1 replaces tiles already
     * stored; any other value keeps them.
     */
    public TileDownloader(final Context context, int prov, long updateObjectOid, ArrayList<AreaBounds> areaBounds, int forceRedownload) {

        tileStore = new MapCacheDatabase(context, AppDbInitializer.readConfigValue(context, context.getString(R.string.appCfg_currZipPath4download)));

        this.context = context;

        handler = new Handler();

        areaId = updateObjectOid;

        tileSource = MapOverlayUtil.createMapProfile(prov);
        if (prov == 1) {
            timeoutMs = 4000;
        } else if (prov == 4) {
            timeoutMs = 12000;
        } else if (prov == 8
                || prov == 8
                || prov == 8
        ) {
            timeoutMs = 5000;
        }

        if (forceRedownload == 1) {
            this.forceRedownload = true;
        } else {
            this.forceRedownload = false;
        }

        // mapView is assigned later, on the handler's thread, not before the constructor returns.
        handler.post(new Runnable() {
            public void run() {
                mapView = new MapView(context);
                mapView.setTileSource(tileSource.getTileSource());
            }
        });

        this.areas = areaBounds;

        // The thread starts paused. After its counting pass, run waits until setState switches it
        // to running or stopped.
        state = STATE_PAUSED;
    }


    /**
     * In counting mode this adds every tile of every area at this zoom to totalCount. Otherwise it
     * waits out pauses and hands each tile to the worker slot. The zoom broadcast goes out in both
     * modes, and only the download pass then waits 1.3 s.
     */
    private void downloadZoom(MapView mapView, int zoom, boolean calculatesSizeOnly) {
        Intent mapMoveNotifierZoom = new Intent(context.getPackageName() + ".dl.zoom");
        mapMoveNotifierZoom.putExtra("zoom", new Integer(zoom));
        LocalBroadcastManager.getInstance(context).sendBroadcast(mapMoveNotifierZoom);
        
        if (!calculatesSizeOnly) {
            try {
                Thread.sleep(1300);
            } catch (Exception e) {

            }
        }

        for (AreaBounds area : areas) {
            int areaLati = 0;

            TileCoord start = latLonToTile(area.lat1, area.lon1, zoom);
            TileCoord end = latLonToTile(area.lat2, area.lon2, zoom);

            int maxYTile = end.y + areaLati;
            int minYTile = start.y - areaLati;
            int maxXTile = end.x - 0;
            int minXTile = start.x - 0;

            if (minYTile < 0) minYTile = 0;
            if (minXTile < 0) minXTile = 0;

            // Columns run from corner 2's x up to corner 1's x, and rows from corner 1's y down to
            // corner 2's y, with y growing southward. An area therefore yields tiles only when
            // corner 2 is at or west of corner 1 by column and at or south of it by row; otherwise
            // it adds nothing.
            for (int tileX = maxXTile; tileX <= minXTile && state != STATE_STOPPED; tileX++)
                for (int tileY = minYTile; tileY <= maxYTile; tileY++) {


                    if (!calculatesSizeOnly) {
                        // Polls every 250 ms while paused. A stop breaks this wait and the row
                        // loop, and the column loop's own condition ends the rest.
                        while (state == STATE_PAUSED) {
                            try {
                                Thread.sleep(250);
                            } catch (Exception e) {
                            }
                            if (state == STATE_STOPPED) break;
                        }
                        if (state == STATE_STOPPED) break;
                    }

                    if (calculatesSizeOnly) {
                        totalCount++;
                    } else {

                        boolean assigned = false;

                        // Spins until the worker slot is free, then starts a thread for this tile.
                        // The loops therefore move to the next tile only after the previous worker
                        // has finished.
                        while (!assigned && state != STATE_STOPPED) {
                            int batchSize = 300;
                            if (tileSource.getOrdinal() == 1) batchSize = 500;

                            // When pendingCount is a positive multiple of the batch size (300, or
                            // 500 for ordinal 1), the loop pauses 1.2 s and resets pendingCount.
                            if (pendingCount > 0 && pendingCount % batchSize == 0) {
                                try {
                                    Thread.sleep(1200);
                                    pendingCount = 0;
                                } catch (Exception e) {
                                    // ignore
                                }
                            }

                            for (int i = 0; i < workers.length; i++) {
                                if (workers[i] == null || !workers[i].isAlive()) {
                                    final int workerX = tileX, workerY = tileY;
                                    workers[i] = new Thread(new Runnable() {
                                        public void run() {
                                            boolean failed = false;
                                            // Makes up to three attempts, 20 ms apart. For
                                            // example, failure, failure, success counts as done,
                                            // while three failures or an interrupted sleep count
                                            // as failed.
                                            for (int retry = 0; retry < 3; retry++) {
                                                if (downloadTile(zoom, workerX, workerY)) break;
                                                try {
                                                    Thread.sleep(20);
                                                } catch (Exception e) {
                                                    failed = true;
                                                    break;
                                                }
                                                if (retry == 2) {
                                                    failed = true;
                                                }
                                            }
                                            if (failed) failCount++; else doneCount++;
                                        }
                                    });
                                    workers[i].start();
                                    assigned = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Called once per tile in both passes. In the counting pass totalCount is
                    // already at least 1 here, so the percentage never divides by zero.
                    reportProgress();
                }
        }
    }

    /**
     * Uses Web Mercator tile numbering with 2^zoom tiles per side, clamped to the valid range. At
     * zoom 1, latitude 0 and longitude 0 give (1, 1); longitude 180 would give x 2 and is clamped
     * to 1.
     */
    private TileCoord latLonToTile(double lat, double lon, int zoom) {
        double n = Math.pow(2.0, zoom);
        int z2 = 1 << zoom;
        int x = (int) Math.floor((lon + 180) / 360.0 * z2);
        int y = (int) Math.floor(
                (1.0 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2.0 * z2
        );

        if (x < 0) x = 0;
        if (x >= z2) x = z2 - 1;
        if (y < 0) y = 0;
        if (y >= z2) y = z2 - 1;
        return new TileCoord(x, y);
    }

    /**
     * Accepts a file only when it exists, FileInputStream.available() equals its length, and its
     * last ten bytes match the end of a PNG IEND chunk for the current source. A file shorter than
     * ten bytes makes the seek throw, which the outer catch turns into false.
     */
    private boolean isCompleteTileFile(String path, int zoom, int x, int y) {
        long tm1 = System.currentTimeMillis();
        byte[] buff = new byte[10];
        try {
            File file = new File(path);
            if (!file.exists()) return false;
            try {
                FileInputStream fis1 = new FileInputStream(path);
                int availableSize;
                long fileSize;
                try {
                    availableSize = fis1.available();
                    fis1.close();

                    fileSize = file.length();
                } catch (Throwable t1) {
                    try {
                        fis1.close();
                    } catch (Throwable t2) {
                        t1.addSuppressed(t2);
                    }
                    throw t1;
                }

                if (fileSize != availableSize) {
                    fis1.close();
                    return false;
                }
                fis1.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }

            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(file.length() - 10);
                raf.read(buff, 0, 10);
            }

            // For ordinal 1, the two zero length bytes before IEND must also match. The other
            // listed ordinals accept 'D' or 'E' at index 3 and skip the length bytes, and unlisted
            // ordinals fall through to false.
            if (tileSource.getOrdinal() == 1) {
                return buff[0] == 0
                        && buff[1] == 0
                        && buff[2] == 'I'
                        && buff[3] == 'E'
                        && buff[4] == 'N'
                        && buff[5] == 'D'
                        && buff[7] == 'B';
            } else if (tileSource.getOrdinal() == 4) {
                if ((buff[3] == 'E' || buff[3] == 'D')
                        && buff[4] == 'N'
                        && buff[5] == 'D'
                        && buff[7] == 'B') {
                    return true;
                }
            } else if (tileSource.getOrdinal() == 8) {
                if ((buff[3] == 'E' || buff[3] == 'D')
                        && buff[4] == 'N'
                        && buff[5] == 'D'
                        && buff[7] == 'B') {
                    return true;
                }
            } else if (tileSource.getOrdinal() == 8
                    || tileSource.getOrdinal() == 8) {
                if ((buff[3] == 'E' || buff[3] == 'D')
                        && buff[4] == 'N'
                        && buff[5] == 'D'
                        && buff[7] == 'B') {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private void sendStatus(Context context, String title, String message) {
        DownloadNotifier.buildDownloadNotification(this, context, title, message, false);
    }

    /**
     * Returns true at once, without reading the file, when the tile is already in the database and
     * no forced redownload is set. Otherwise it needs a complete file, reads it whole and saves
     * it, passing the force flag and whether the tile was already stored.
     */
    private boolean storeTile(String path, int z, int x, int y) {


        // Packs z, x and y into one key as ((z << z) + x) << z, plus y. For z 2, x 1, y 3 this
        // gives 8, then 9, then 36, then 39.
        long tileKey = (long) z << z;
        tileKey += x;
        tileKey = tileKey << z;
        tileKey += y;
        
        boolean tileStoredInLocalDb = false;
        
        tileStoredInLocalDb = tileStore.hasTile(tileSource.getName(), new MapTile(z, x, y));

        if (tileStoredInLocalDb && this.forceRedownload) {
        } else if (!tileStoredInLocalDb) {
        } else {
            return true;
        }

        if (!isCompleteTileFile(path, z, x, y)) {
            return false;
        }

        byte[] buff;
        try (FileInputStream fis = new FileInputStream(path)) {
            // Reads the whole file in one call sized by available(), which isCompleteTileFile has
            // just checked against the file length.
            buff = new byte[fis.available()];
            fis.read(buff);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        tileStore.saveTile(buff,
                this.tileSource.getName(),
                this.tileSource.getName(),
                z, x, y, this.forceRedownload, tileStoredInLocalDb, tileKey);
        return true;
    }


    /**
     * Returns true when the tile is stored, either before or by this call. It broadcasts the zoom
     * and the tile's centre, waits 250 ms, then polls for "<y>.png.tile" until the file is stored,
     * timeoutMs passes or the thread is interrupted. A stored file is then deleted.
     */
    boolean downloadTile(final int zoom, final int x, final int y) {
        if (!forceRedownload && tileStore.hasTile(tileSource.getName(), new MapTile(zoom, x, y))) return true;

        File osmfCacheDir = new File(MapCacheUtil.getMapCacheDir(context));
        double n = Math.pow(2, zoom);

        // Converts the tile row to latitude with atan(sinh(π(1 − 2y/n))). At zoom 1 (n 2), row 0
        // spans about 85.05° down to 0°, giving a centre near 42.5°; column 0 spans −180° to 0°,
        // giving a centre of −90°.
        double twiceY = (double) (y) * 2;
        double latRad1 = Math.atan(Math.sinh(Math.PI - (Math.PI * twiceY / n)));
        double lat1 = latRad1 * 180.0 / Math.PI;

        double twiceNextY = (double) (y + 1) * 2;
        double latRad2 = Math.atan(Math.sinh(Math.PI - (Math.PI * twiceNextY / n)));
        double lat2 = latRad2 * 180.0 / Math.PI;

        Intent mapMoveNotifierZoom = new Intent(context.getPackageName() + ".dl.zoom");
        mapMoveNotifierZoom.putExtra("zoom", new Integer(zoom));
        LocalBroadcastManager.getInstance(context).sendBroadcast(mapMoveNotifierZoom);

        Intent mapMoveNotifierCenter = new Intent(context.getPackageName() + ".dl.center");
        mapMoveNotifierCenter.putExtra("lat", new Double((lat1 + lat2) / 2));
        mapMoveNotifierCenter.putExtra("lon", new Double((((double) x / n) * 360.0 - 180.0 + (((double) (x + 1) / n) * 360.0 - 180.0)) / 2));
        LocalBroadcastManager.getInstance(context).sendBroadcast(mapMoveNotifierCenter);



        // An interrupt during this wait or the polling restores the interrupt flag and reports the
        // tile as not stored.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        long start = System.currentTimeMillis();

        boolean contains = false;

        while (!contains && System.currentTimeMillis() - start < timeoutMs && !Thread.currentThread().isInterrupted()) {
            File dlDirectory = null;

            // The cache subfolder depends on the source ordinal. For any ordinal without a folder,
            // dlDirectory stays null, so the loop only sleeps in 50 ms steps until the timeout and
            // returns false.
            if (tileSource.getOrdinal() == 1) {
                dlDirectory = new File(osmfCacheDir + "/tiles/Mapnik/" + zoom + "/" + x);
            } else if (tileSource.getOrdinal() == 4) {
                dlDirectory = new File(osmfCacheDir + "/tiles/OpenTopo/" + zoom + "/" + x);
            } else if (tileSource.getOrdinal() == 8) {
                dlDirectory = new File(osmfCacheDir + "/tiles/MapaTurPL/" + zoom + "/" + x);
            } else if (tileSource.getOrdinal() == 8) {
                dlDirectory = new File(osmfCacheDir + "/tiles/MapyCZ/" + zoom + "/" + x);
            }

            if (dlDirectory == null || !dlDirectory.exists()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                continue;
            }
            try {
                String strFile = "" + y + ".png.tile";
                // If list() returns null or throws, the empty catch leaves contains false and the
                // loop tries again.
                for (String f : dlDirectory.list()) {
                    if (f.equals(strFile)) {
                        contains = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            // When storeTile rejects a found file, for example because its trailing bytes do not
            // match yet, contains goes back to false and polling continues without a pause.
            if (contains) {
                contains = storeTile(dlDirectory.getPath() + "/" + y + ".png.tile", zoom, x, y);
                if (contains)
                    new File(dlDirectory.getPath() + "/" + y + ".png.tile").delete();
            }
        }
        return contains;
    }

    /**
     * These are the values for state. state is volatile so that writes through setState are seen
     * by run and the workers.
     */
    final int STATE_RUNNING = 1;
    final int STATE_PAUSED = 2;
    final int STATE_STOPPED = 3;
    volatile int state = STATE_PAUSED;
    int idle = 0;

    public void setState(int state) {
        this.state = state;
    }

    class TileCoord {
        public int index = -1;
        public int x;
        public int y;

        public TileCoord(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

	/**
	 * Sends at most one update per 500 ms: a broadcast with done ("pi" and "di"), failed and total
	 * counts, plus a notification with an integer percentage. For example, 37 of 150 gives 3700 /
	 * 150 = 24%.
	 */
	synchronized void reportProgress() {
        if (System.currentTimeMillis() - lastProgressTime > 500) {
            lastProgressTime = System.currentTimeMillis();

            Intent downloadProgressNotifier = new Intent(context.getPackageName() + ".dl.si");
            downloadProgressNotifier.putExtra("pi", new Integer(doneCount));
            downloadProgressNotifier.putExtra("di", new Integer(doneCount));
            downloadProgressNotifier.putExtra("fi", new Integer(failCount));
            downloadProgressNotifier.putExtra("mx", new Integer(totalCount));
            LocalBroadcastManager.getInstance(context).sendBroadcast(downloadProgressNotifier);


            int percent = doneCount * 100 / totalCount;
            sendStatus(context,
                            context.getString(R.string.text_mapDownload4area),
                            doneCount + " : " + percent + "%");
        }
    }

    @Override
    public void run() {

        long start = System.currentTimeMillis();
        long globalStart = start;
        long fullStart = start;

        // In the counting pass, totalCount is summed over every zoom from the source's minimum to
        // its maximum before any download starts.
        totalCount = 0;
        failCount = 0;
        tiles.clear();
        for (int zoom = tileSource.getMinZoom(); zoom <= tileSource.getMaxZoom(); zoom++) {
            downloadZoom(mapView, zoom, true);
        }
        doneCount = 0;
        pendingCount = 0;

        Intent downloadProgressNotifier = new Intent(context.getPackageName() + ".dl.si");

        downloadProgressNotifier.putExtra("pi", new Integer(0));
        downloadProgressNotifier.putExtra("di", new Integer(0));
        downloadProgressNotifier.putExtra("fi", new Integer(0));
        downloadProgressNotifier.putExtra("mx", new Integer(totalCount));
        LocalBroadcastManager.getInstance(context).sendBroadcast(downloadProgressNotifier);


        // With nothing to download it returns here, before any percentage is computed, so
        // totalCount is never zero in the divisions below.
        if (totalCount == 0) {
            return;
        }
        start = System.currentTimeMillis();
        boolean completed = false;

        while (state == STATE_RUNNING || state == STATE_PAUSED) {
            if (completed) {
                break;
            }
            // While paused, refreshes the notification every 250 ms with the total, done count and
            // percentage.
            while (state == STATE_PAUSED) {
                int percent = doneCount * 100 / totalCount;
                sendStatus(context,
                            context.getString(R.string.text_mapDownload4area),
                            totalCount + "/" + doneCount + " : " + percent + "% ... ");
                try {
                    Thread.sleep(250);
                } catch (Exception e) {

                }
                if (state == STATE_STOPPED) {
                    break;
                }
            }
            // On stop, each worker is interrupted and joined before leaving the loop.
            if (state == STATE_STOPPED) {
                for (int i = 0; i < workers.length; i++) {
                    if (workers[i] != null) {
                        workers[i].interrupt();
                        try {
                            workers[i].join();
                        } catch (Exception e) {
                        }
                        workers[i] = null;
                    }
                }
                break;
            }
            globalStart = System.currentTimeMillis();
            start = System.currentTimeMillis();
            // completed is set before the pass, so the outer loop ends after one full pass over
            // the zooms. Failed tiles are not retried.
            completed = true;
            for (int zoom = tileSource.getMinZoom(); zoom <= tileSource.getMaxZoom(); zoom++) {
                if (state == STATE_STOPPED) {
                    break;
                }
                start = System.currentTimeMillis();
                downloadZoom(mapView, zoom, false);
            }

            // Waits in 50 ms steps for the last worker to finish, unless a stop arrives.
            for (int i = 0; i < workers.length; i++) {
                while (workers[i] != null && workers[i].isAlive() && state != STATE_STOPPED) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // A stop skips the wait above; the worker is interrupted and ends before the database is
        // closed below.
        for (int i = 0; i < workers.length; i++) {
            while (workers[i] != null && workers[i].isAlive()) {
                workers[i].interrupt();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }

        int percent = doneCount * 100 / totalCount;
        sendStatus(context,
                    context.getString(R.string.text_mapDownload4area),
                    doneCount + " : " + percent + "%  " + context.getString(R.string.text_Done));

        downloadProgressNotifier.putExtra("pi", new Integer(doneCount));
        downloadProgressNotifier.putExtra("di", new Integer(doneCount));
        downloadProgressNotifier.putExtra("fi", new Integer(failCount));
        downloadProgressNotifier.putExtra("mx", new Integer(totalCount));

        // The final report carries st 3, the same value as STATE_STOPPED, on the intent that
        // earlier carried the zero counts.
        downloadProgressNotifier.putExtra("st", new Integer(3));
        LocalBroadcastManager.getInstance(context).sendBroadcast(downloadProgressNotifier);

        // Each area is recorded with the source's name and ordinal, whether or not all its tiles
        // were stored.
        for (AreaBounds area : areas) {
            tileStore.addArea(area.lat1, area.lon1, area.lat2, area.lon2, "", tileSource.getName(), tileSource.getOrdinal());
        }

        // An areaId of -1 means there is no existing area record. Otherwise the record's timestamp
        // is set to the finish time.
        if (areaId != -1) {
            long endTime = System.currentTimeMillis();
            tileStore.updateAreaTimestamp(areaId, endTime);
        }

        tileStore.closeAndDeleteFiles();
    }
}
