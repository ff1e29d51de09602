/*
 * Downloads the map tiles along a stored track into a tile database on a background thread. run
 * loads the track points and walks them once per zoom level, from the source's minimum to its
 * maximum. It groups each run of points that lie close together and queues a square of tiles
 * around the first point of each group. Each tile goes to a worker thread that broadcasts a centre
 * request, polls the cache folder for the tile file, checks the file's tail and saves its bytes
 * through tileDb. The volatile state, changed through setState, pauses (2), resumes (1) or stops
 * (3) the walk. Progress goes out by notification and local broadcast, and the database is closed
 * when run ends.
 */
package app.map.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.Log;

import app.config.AppDbInitializer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

public class TileDownloadThread extends Thread
{

    Context context;
    Handler handler;

    MapView mapView;

    int distanceUnit=0;
    /**
     * Volatile so that a value set by setState from another thread is seen by the polling loops in
     * run.
     */
    volatile int state=2; // 1: downloading, 2: waiting, 3: finish / abort
    /**
     * Grows by every tile addTilesAround adds, across all zoom passes, including tiles that are
     * later skipped as duplicates.
     */
    int tilesQueued = 0;
    int count = 0;

    /**
     * Replaced in run by the loaded list and indexed by trackPosition.
     */
    ArrayList<TrackPoint> trackPoints = new ArrayList<>();
    private ArrayList<TileIndex> tileIndexes = new ArrayList<>();

    /**
     * Incremented by worker threads when all three attempts for a tile fail, and reported as "fi"
     * in the progress broadcasts.
     */
    int failedCount = 0;

    TileSourceInfo tileSource = null;

    /**
     * When -1, run skips the timestamp update at the end.
     */
    long routeId = -1;
    /**
     * Index of the next track point; only checkDistanceLimit advances it, and run resets it to 0
     * for each zoom pass.
     */
    int trackPosition = 0;

    /**
     * checkDistanceLimit keeps consuming points while each one lies closer than this to the
     * group's anchor point.
     */
    int proximityMeters = 150;
    /**
     * Sum of the distances between consecutive points, reset for each zoom; each float distance is
     * truncated when added by the compound assignment.
     */
    int distanceTotal = 0;

    /**
     * Polling window for one waitForTile attempt; the constructor sets it from the tile source id.
     */
    private int tileTimeoutMs = 5000;
    private int fetchTimeoutMs = 20000;


    int skipCount = 0;
    /**
     * run sets this to 999000 before each zoom pass, before checkDistanceLimit reads it.
     */
    int maxTotalDistance = 20000;
    private final boolean zipEnabled = true;
    /**
     * When true, tiles already stored in tileDb are fetched again and saved over.
     */
    private boolean overwrite = false;

    /**
     * One slot. A new worker starts only when the slot is null or its thread is not alive, so
     * tiles are fetched one at a time. The initial thread is never started, so it counts as not
     * alive and the first tile takes the slot.
     */
    Thread[] workers = new Thread[]{new Thread()};

    /**
     * Downloads the tiles along the loaded track points into the tile database.
     * @param context application context
     * @param tileSrc tile source id
     * @param routeId id of the route whose timestamp gets updated, or -1
     * @param overwrite 1 to overwrite tiles that are already stored
     */
    public TileDownloadThread(Context context, int tileSrc, long routeId, int overwrite) {
        try {
            // If parsing fails, distanceUnit stays 0.
            distanceUnit = Integer.parseInt(AppDbInitializer.readConfigValue(context, context.getString(R.string.appCfg_distanceUnit)));
        } catch (Exception e) {
        }

        // Opened with the configured zip path; run uses it to the end and then closes it.
        tileDb = new MapCacheDatabase(context,AppDbInitializer.readConfigValue(context,context.getString(R.string.appCfg_currZipPath4download)));

        this.context = context;
        this.handler = new Handler();
        this.routeId = routeId;
        this.tileSource = MapOverlayUtil.createMapProfile(tileSrc);

        // Any other source id keeps the 5000 ms default.
        if (tileSrc==4) tileTimeoutMs = 15000;          // OpenTopo
        else if (tileSrc==1) tileTimeoutMs = 4000;      // Mapnik
        else if (tileSrc==8) tileTimeoutMs = 5000;

        // Only the value 1 enables overwriting; any other value disables it.
        if (overwrite==1) {
            this.overwrite = true;
        } else {
            this.overwrite = false;
        }

        // The MapView is created through the Handler on the constructing thread's looper, not
        // here, so mapView is null until that Runnable has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mapView = new MapView(context);
                mapView.setTileSource(tileSource.getTileSource());
            }
        });
        // The thread starts paused: run only shows progress until setState(1) or setState(3) is
        // called.
        this.state = 2;
    }

    /**
     * Adds a (2r+1) by (2r+1) square of tiles centred on the location's tile. For zoom above 10, r
     * is 2 and 25 tiles are added; otherwise 9 tiles are added.
     */
    private void addTilesAround(ArrayList<MapTile> tiles, int zoom,  Location location) {
        TileIndex indexes = tileIndexFor(location.getLatitude(), location.getLongitude(), zoom);

        long boxStart = System.currentTimeMillis();
        int boxRadius = (zoom > 10 ? +2 : +1);

        for (int x = indexes.tileX - boxRadius; x <= indexes.tileX + boxRadius; ++x) {
            for (int y = indexes.tileY - boxRadius; y <= indexes.tileY + boxRadius; ++y) {
                tiles.add(new MapTile(zoom, x, y));
                ++tilesQueued;
            }
        }
    }

    /**
     * Uses the standard Web Mercator tile formula. At zoom 1, lat 0, lon 0: scale is 2, x =
     * floor(180/360·2) = 1, and tan(0)+1/cos(0) = 1, so log gives 0 and y = (1−0)/2·2 = 1. Results
     * are clamped to 0..2^zoom−1, so lon 180 or latitudes beyond the Mercator limit land on the
     * edge tile.
     */
    private TileIndex tileIndexFor(double latitude, double longitude, int zoom) {
        double scale = Math.pow(2, zoom);

        int tileX = (int) Math.floor((longitude + 180) / 360 * scale);
        int tileY = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * scale);


        if (tileX < 0) {
            tileX = 0;
        }

        if (tileX >= (1<<zoom)) {
            tileX = (1<<zoom) - 1;
        }

        if (tileY < 0) {
            tileY = 0;
        }

        if (tileY >= (1<<zoom)) {
            tileY = (1<<zoom) - 1;
        }

        return new TileIndex(tileX, tileY);
    }

    class TileIndex {
        public int index = -1;
        public int tileX = 0;
        public int tileY = 0;

        public TileIndex(int tileX, int tileY) {
            this.tileX = tileX;
            this.tileY = tileY;
        }
    }

    /**
     * Returns false if the file is missing, if the stream's available count differs from the file
     * length, or if any read fails. Otherwise it reads the last 10 bytes and compares fixed
     * positions with constants chosen by the source ordinal. Ordinals other than 1, 4 and 8 always
     * give false.
     */
    private boolean isTileFileComplete(final String tilePath, final int zoom, final int x, final int y) {
        long checkStart = System.currentTimeMillis();

        byte[] b = new byte[10];

        try {
            final File file = new File(tilePath);
            if (!file.exists()) {
                return false;
            }

            int len = 0;
            try {
                FileInputStream fis = new FileInputStream(tilePath);

                try {
                    // A mismatch between the available count and the file length counts as an
                    // incomplete file.
                    len = fis.available();
                    fis.close();
                } catch(Throwable t) {
                    try {
                        fis.close();
                    } catch(Throwable t2) {
                        t.addSuppressed(t2);
                    }
                    throw t;
                }
                if (file.length() != len) {
                    fis.close();
                    return false;
                }
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // For a file shorter than 10 bytes, the seek offset is negative and throws; the outer
            // catch then returns false.
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(file.length() - 10);
                raf.read(b, 0, 10);
            }

            // a complete PNG file ends with the IEND chunk
            if ( this.tileSource.getOrdinal()==1) {          // Mapnik
                // Ordinal 1 also requires the first two tail bytes to be zero. The ordinal 4 and 8
                // checks accept either of two values at position 3 and ignore positions 0 to 2.
                if (b[0] == 0x00 && b[1] == 0x00 && b[2] == (byte) 0x49 && b[3] == (byte) 0x45 &&
                        b[4] == (byte) 0x4E && b[5] == (byte) 0x44 && b[7] == (byte) 0x42) {

                    return true;
                }
            } else if (this.tileSource.getOrdinal()==4) {    // OpenTopo
                if (((b[3] == (byte) 0x45) || (b[3] == (byte) 0x44)) &&
                        b[4] == (byte) 0x4E && b[5] == (byte) 0x44 && b[7] == (byte) 0x42) {

                    return true ;
                }
            } else if (this.tileSource.getOrdinal()==8) {    // MapaTurPL
                if (((b[3] == (byte) 0x45) || (b[3] == (byte) 0x44)) &&
                        b[4] == (byte) 0x4E && b[5] == (byte) 0x44 && b[7] == (byte) 0x42) {

                    return true;
                }
            } else if (this.tileSource.getOrdinal()==8) {    // MapyCZ
                if (((b[3] == (byte) 0x45) || (b[3] == (byte) 0x44)) &&
                        b[4] == (byte) 0x4E && b[5] == (byte) 0x44 && b[7] == (byte) 0x42) {

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Starting at trackPosition, which must be below the list size, consumes points until one lies
     * at least proximityMeters from the anchor (the previous point, or the first point at position
     * 0), adding each step's distance. Points at 0, 50, 120 and 200 m with trackPosition 0:
     * distances added are 0, 50, 70 and 80, for a total of 200. The fourth point is 200 m from the
     * anchor, so the loop exits with trackPosition 4. Returns true only after setting state 3 once
     * the total exceeds maxTotalDistance.
     */
    private boolean checkDistanceLimit() {
        Location a = new Location("gps");
        Location b = new Location("gps");
        Location prevLoc = new Location("gps");
        if (trackPosition >0) {
            a.setLatitude( trackPoints.get(trackPosition-1).latitude );
            a.setLongitude(trackPoints.get(trackPosition-1).longitude );
        }
        else {
            a.setLatitude(trackPoints.get(trackPosition).latitude);
            a.setLongitude(trackPoints.get(trackPosition).longitude);
        }

        do {
            b.setLatitude(trackPoints.get(trackPosition).latitude );
            b.setLongitude(trackPoints.get(trackPosition).longitude );

            if (trackPosition>0) {
                prevLoc.setLatitude(trackPoints.get(trackPosition-1).latitude );
                prevLoc.setLongitude(trackPoints.get(trackPosition -1).longitude );
                distanceTotal += b.distanceTo(prevLoc);
            }

            if ( distanceTotal>maxTotalDistance ) {
                state = 3;
                // Plays a 30 ms alarm tone at volume 60 and sleeps 100 ms before releasing the
                // generator, so the tone can play.
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
                tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,30);
                try{Thread.sleep(100);} catch(Exception e) {}
                tg.release();
                return true;
            }
            trackPosition++;

        } while ( (b.distanceTo(a)<proximityMeters) && (trackPosition<trackPoints.size()) );
        return false;
    }

    private void updateStatus(Context context, String title, String message) {
        DownloadNotifier.buildDownloadNotification(this,context,title,message,true);
    }

    private boolean downloadTile(final String filepath, final int zoom, final int x, final int y) {

        // Packs zoom, x and y by shifting zoom bits at each step. For zoom 2, x 1, y 3: 2, then
        // (2<<2)+1 = 9, then (9<<2)+3 = 39. The result is passed to saveTile.
        long index = zoom;
        index = (index << zoom) + x ;
        index = (index << zoom) + y ;

        boolean tileExists = tileDb.hasTile(tileSource.getName(), new MapTile(zoom, x,y));

        // A tile already stored without overwrite counts as done (true) without reading the file.
        // Otherwise the file must pass isTileFileComplete, and its whole content is read into a
        // buffer sized by available().
        if ( !(tileExists) || (tileExists && overwrite) ) {
            if( isTileFileComplete(filepath, zoom, x, y)) {

                byte[] imageBuffer = null;
                try (FileInputStream fis2 = new FileInputStream(filepath)){
                    imageBuffer = new byte[fis2.available()];
                    fis2.read(imageBuffer);
                } catch (IOException ex){
                    ex.printStackTrace();
                    return false;
                }

                tileDb.saveTile(imageBuffer, tileSource.getName(), tileSource.getName(), zoom, x, y, overwrite, tileExists, index);
            }
            else {
                // didn't find complete tile
                // or was not able to validate
                return false;
            }
        }
        return true;
    }

    /**
     * If the tile is already in the database and not to be overwritten, this returns at once.
     * Otherwise it requests the map to centre on the middle of the tile and polls the cache folder
     * for up to tileTimeoutMs. For example, zoom 1, x 0, y 0 spans lon -180..0 and lat about
     * 85.05..0, so the centre is about (42.5, -90).
     */
    boolean waitForTile(final int zoom, final int xInt, final int yInt) {
        if (!overwrite && tileDb.hasTile(tileSource.getName(), new MapTile(zoom, xInt,yInt))) {
            return true;
        }

        // The cache files appear under tiles/<source>/<zoom>/<x>/<y>.png.tile inside this folder.
        File baseFolder = new File(MapCacheUtil.getMapCacheDir(context));
        // Computes the tile's north-west corner here and its south-east corner from x+1 and y+1
        // below; the broadcast centre is their midpoint.
        double n = Math.pow( 2.0, zoom );
        double lon_deg = xInt / n * 360.0 - 180.0;
        double lat_rad = Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * yInt / n)));
        double lat_deg = 180 * (lat_rad  / Math.PI);

        double _lon_deg = ( xInt + 1 ) / n * 360.0 - 180.0;
        double _lat_rad = Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * (yInt+1) / n)));
        double _lat_deg = 180 * (_lat_rad  / Math.PI);

        // center the map on the tile so that it gets fetched
        Intent locIntent = new Intent(context.getPackageName() + ".dl.center");
        locIntent.putExtra("lat",new Double((lat_deg + _lat_deg)/2));
        locIntent.putExtra("lon",new Double((lon_deg + _lon_deg)/2));
        LocalBroadcastManager.getInstance(context).sendBroadcast(locIntent);

        // Gives the centre request time to take effect before polling starts. An interrupt ends
        // the wait and stays set for the worker.
        try{Thread.sleep(300);} catch(InterruptedException e) { Thread.currentThread().interrupt(); return false; }

        long waitStart = System.currentTimeMillis();
        boolean waitForTile = false;
        // Polls until the tile is stored, tileTimeoutMs passes or the thread is interrupted.
        while ((waitForTile == false) && (System.currentTimeMillis() - waitStart < tileTimeoutMs) && !Thread.currentThread().isInterrupted()) {
            File tileFolder = null;
            if (this.tileSource.getOrdinal()==1)
                tileFolder = new File(baseFolder + "/tiles/Mapnik/" + zoom + "/" + xInt);
            else if (this.tileSource.getOrdinal()==4)
                tileFolder = new File(baseFolder + "/tiles/OpenTopo/" + zoom + "/" + xInt);
            else if (this.tileSource.getOrdinal()==8)
                tileFolder = new File(baseFolder + "/tiles/MapaTurPL/" + zoom + "/" + xInt);
            else if (this.tileSource.getOrdinal()==8)
                tileFolder = new File(baseFolder + "/tiles/MapyCZ/" + zoom + "/" + xInt);

            // For an ordinal with no known folder, the loop ends only on timeout or interrupt, and
            // the method returns false.
            if (tileFolder == null) {
                continue;
            }

            if (tileFolder.exists()) {
                try {
                    // If list() returns null, the exception is swallowed and the tile counts as
                    // not yet present.
                    String[] fileArr = tileFolder.list();
                    for (String s : fileArr) {
                        if (s.equals(yInt + ".png.tile")) {
                            waitForTile = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                try{Thread.sleep(50);} catch(InterruptedException e) { Thread.currentThread().interrupt(); return false; }

                if ( waitForTile ) {
                    // If the file is found but not yet complete, waitForTile becomes false again
                    // and polling continues.
                    waitForTile = downloadTile( tileFolder.getPath() + "/" + yInt + ".png.tile", zoom, xInt, yInt );
                    if (waitForTile) {
                        // The cache file is deleted only after a successful store; after a failed
                        // store it stays and is checked again on the next poll.
                        new File(tileFolder.getPath() + "/" + yInt + ".png.tile").delete();
                    }
                }
            }
        }
        return waitForTile;
    }

    /**
     * run checks state between steps, so a change takes effect at the next check, not at once.
     */
    public void setState(int currentState)
    {
        this.state = currentState;
    }


    @Override
    public void run()
    {
        Log.d("XXX","TileDownloaderThread4PathIntoZip run() start " + tileSource.getName());

        ArrayList<MapTile> tiles = new ArrayList<>();
        ArrayList<MapTile> last_tiles = new ArrayList<>();

        long trackPrevTS = System.currentTimeMillis();  // track previous ts

        long measurementTS = System.currentTimeMillis();

        // LOAD DATA FROM FILE + ALLOCATE MEMORY (start)
        ObjectListStore trackPoints2DownloadTiles = new ObjectListStore();

        // The loaded list replaces trackPoints; the loop below reads trackPoints.get(0), so it
        // expects at least one point.
        if (trackPoints == null) {
            trackPoints = new ArrayList<>();
        }
        trackPoints.clear();

        trackPoints = trackPoints2DownloadTiles.loadItems(this.context, context.getString(R.string.serKML1_fileName));
        // LOAD DATA FROM FILE + ALLOCATE MEMORY (end)


        for(int zoom=tileSource.getMinZoom(); zoom<=tileSource.getMaxZoom(); zoom++) {

            Intent locIntent = new Intent(context.getPackageName() + ".dl.center");

            locIntent.putExtra("lat",new Double(trackPoints.get(0).latitude));
            locIntent.putExtra("lon",new Double(trackPoints.get(0).longitude));
            LocalBroadcastManager.getInstance(context).sendBroadcast(locIntent);

            Intent zoomIntent = new Intent(context.getPackageName() + ".dl.zoom");
            zoomIntent.putExtra("zoom",new Integer(zoom));
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(zoomIntent);
            // Gives the map time to apply the new centre and zoom before tiles are requested.
            try{Thread.sleep(300);} catch(Exception e) {}

            trackPosition = 0;
            skipCount = 0;
            distanceTotal = 0;
            maxTotalDistance = 999000;  // 999 KM
            trackPrevTS = System.currentTimeMillis();

            while ( ((state == 1) || (state == 2)) && (trackPosition < trackPoints.size()) ) {

                // While paused, shows progress every 200 ms. For trackPosition 30 of 120 points,
                // the integer division gives 25%.
                while (state == 2) {
                    // waiting: keep reporting the progress until the state changes
                    int percentage = (trackPosition * 100/ trackPoints.size() );
                    String[] out = MapOverlayUtil.formatDistance(distanceTotal, distanceUnit);
                    if (out != null && out.length==2) {
                        updateStatus(context, context.getString(R.string.text_mapDownload4path), out[0] + out[1] + " : " + percentage + "% ... ");
                    }
                    try{Thread.sleep(200);} catch(Exception e) {}
                    if (state == 3) {
                        break;
                    }
                }

                if (state == 3) { break; } // finishing / aborting instruction from UI

                // Captured before checkDistanceLimit advances trackPosition, so the tiles are
                // queued around the first point of each group.
                Location l = new Location("gps");

                l.setLatitude( trackPoints.get(trackPosition).latitude );
                l.setLongitude( trackPoints.get(trackPosition).longitude );

                if (checkDistanceLimit()) {
                    break; // distance limit reached
                }

                long ts = System.currentTimeMillis();

                tiles.clear();

                // checkDistanceLimit sets state 3 only when it returns true, so this check catches
                // a stop set from outside during the check. The worker is interrupted and joined
                // before leaving.
                if (state == 3) {
                    for(int ididx=0; ididx<workers.length; ididx++) {
                        if(workers[ididx]!=null) {
                            workers[ididx].interrupt();
                            try{workers[ididx].join();} catch(Exception e) {}
                            workers[ididx]=null;
                        }
                    }

                    break; // finishing / aborting instruction from UI
                }
                ts = System.currentTimeMillis();

                Intent locIntent2 = new Intent(context.getPackageName() + ".dl.center");

                locIntent2.putExtra("lat",new Double(l.getLatitude()));
                locIntent2.putExtra("lon",new Double(l.getLongitude()));
                addTilesAround(tiles, zoom, l);

                for (final MapTile tile : tiles) {

                    // Only tiles from the immediately preceding group are skipped; overlaps with
                    // older groups are fetched again.
                    if ( last_tiles.contains(tile)) {
                        continue;
                    }

                    final int tileX = tile.getX();
                    final int tileY = tile.getY();

                    boolean referenced = false;
                    // Busy-waits until the single worker slot is free. A stop (state 3) ends the
                    // wait and leaves this tile unfetched.
                    while (!(referenced) && (state != 3) ) {
                        for(int wkridx=0; wkridx<workers.length; wkridx++) {
                            if ( (workers[wkridx] == null) || (!(workers[wkridx].isAlive())) ) {
                                workers[wkridx] = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long ctr = 0;
                                        final int attempts = 3;


                                        boolean error = false;
                                        // Up to 3 attempts, 20 ms apart. ctr ends at 4 only when
                                        // all three attempts returned false. An interrupt ends them.
                                        while(ctr++<attempts) {
                                            if (waitForTile(tile.getZoomLevel(), tileX, tileY))
                                                break;
                                            try{Thread.sleep(20);} catch(Exception e) { break; }
                                        }

                                        if(ctr>attempts)
                                            error=true;


                                        if(error)
                                        {
                                            // Runs on the worker thread; run reads the count for
                                            // its broadcasts.
                                            failedCount++;
                                        }
                                    }
                                });

                                workers[wkridx].start();
                                referenced = true;
                                break;
                            }
                        }
                    }
                }

                // Remembers this group's square for the duplicate check of the next group.
                last_tiles.clear();
                last_tiles.addAll(tiles);
                tiles.clear();

                // Progress notifications are limited to one every 3 seconds while running.
                if ( (System.currentTimeMillis() - trackPrevTS) > 3000) {
                    // update only in every X seconds
                    trackPrevTS = System.currentTimeMillis();

                    int percentage = (trackPosition * 100/ trackPoints.size() );

                    String[] out = MapOverlayUtil.formatDistance(distanceTotal, distanceUnit);
                    if (out != null && out.length==2) {
                        updateStatus(context, context.getString(R.string.text_mapDownload4path), out[0] + out[1] + " : " + percentage + "%");
                    }
                }

                // Sent after each group: "pi" is the point index, "di" the distance and "fi" the
                // number of failed tiles.
                Intent intent = new Intent(this.context.getPackageName()+".dl.pi");
                intent.putExtra("pi",new Integer(trackPosition));
                intent.putExtra("di",new Integer(distanceTotal));
                intent.putExtra("fi",new Integer(failedCount));
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

            }
        }

        Log.d("XXX", "DownloaderThreadintoZip -> Loop END");
        // The last tile's worker may still be storing it; the database is closed below. After an
        // abort or the distance limit it is interrupted first.
        for (Thread w : workers) { if (w != null && state == 3) w.interrupt(); while (w != null && w.isAlive()) try{Thread.sleep(50);} catch(Exception e) {} }

        // After a complete walk, trackPosition equals the list size, so this shows 100%.
        int percentage = (trackPosition * 100/ trackPoints.size() );
        String[] out = MapOverlayUtil.formatDistance(distanceTotal, distanceUnit);
        if (out != null && out.length==2) {
            updateStatus(context, context.getString(R.string.text_mapDownload4path), out[0] + out[1] + " : " + percentage + "%  " + context.getString(R.string.text_Done));
        }

        Intent intent = new Intent(this.context.getPackageName()+".dl.pi");
        // "st" 3 marks the end, and "pi" is set to the last index whatever point was reached.
        intent.putExtra("st",new Integer(3));
        intent.putExtra("pi",new Integer(trackPoints.size()-1));
        intent.putExtra("di",new Integer(distanceTotal));
        intent.putExtra("fi",new Integer(failedCount));
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        try{Thread.sleep(50);} catch(Exception e) {}

        Log.d("XXX", "DownloaderThreadintoZip -> T_STATE_FINISH sent");
        Log.d("XXX","DownloaderThreadintoZip -> GL_trackPoints_arr_idx: " + trackPosition + "  kml1_trackPoints_arr.size(): " + trackPoints.size());
        // trackPosition is reset at the start of every zoom pass, so this reflects only the last
        // pass. After a stop in an earlier pass, the later passes leave it at 0.
        if (trackPosition>= trackPoints.size()-1) {
            Log.d("XXX", "DownloaderThreadintoZip -> IF -in");
            String kmlName = AppDbInitializer.readConfigValue(context, context.getString(R.string.appCfg_kmlFilePath1));
            tileDb.addWay(kmlName, tileSource.getName(), tileSource.getOrdinal());
            Log.d("XXX", "DownloaderThreadintoZip -> IF -in mMapSqlUtils.insertRouteInfoIfNotExists CALLED");
        }
        if (routeId!=-1) {
            tileDb.updateWayTimestamp(routeId, System.currentTimeMillis());
        }
        // Must stay last, because addWay, updateWayTimestamp and the workers all use tileDb.
        tileDb.closeAndDeleteFiles();

    }

    /**
     * Opened in the constructor, shared by run and the worker threads, and closed when run ends,
     * so an instance runs only once.
     */
    MapCacheDatabase tileDb;

} // public class TileDownloadThread extends Thread (DownloaderThreadintoZip)
