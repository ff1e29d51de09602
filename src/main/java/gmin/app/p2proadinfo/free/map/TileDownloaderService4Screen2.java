/*
 * Downloads map tiles for rectangular areas as a started service whose commands run in order on a
 * private HandlerThread. Screen2Handler switches on the intent action. init loads a map provider's
 * stored areas into the areas list and announces them by local broadcast. run builds a
 * TileDownloader over either one box from the extras or that list, then starts it; pause sets
 * state 2, and stop ends the service. Because init and run share the areas list, a run that relies
 * on it needs an earlier init. onDestroy sets state 3 on a live downloader, quits the looper and
 * removes notification 8 and its channel.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Notification;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationManagerCompat;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import app.map.ui.AreaBounds;
import app.map.ui.MapCacheDatabase;
import app.map.ui.TileDownloader;
import app.map.ui.DownloadNotifier;

public class TileDownloaderService4Screen2 extends Service {
    private static boolean stopRequested = false;
    private String action;
    private Screen2Handler handler;
    private Looper looper;
    private TileDownloader downloader;
    Notification notification = null;
    private void logProgress(String m) {}
    private ArrayList<AreaBounds> areas = new ArrayList<>();

    /**
     * Rebuilds areas from the map cache database for one provider. Selection depends on dssM: 2
     * with areaId -1 takes every area, 2 with an id takes only that _id, and 1 takes only the area
     * whose _id equals areaId; any other mode takes none. Example: dssM 2 with areaId 7 keeps just
     * area 7.
     */
    private void populateAreasFromDb(Context context, int dssM, int mapProviderId, long areaId) {
        areas.clear( );
        // The cache database is opened at the path stored under the current zip download config
        // value.
        MapCacheDatabase cacheDbHelper = new MapCacheDatabase(context, AppDbInitializer.readConfigValue(context, context.getString(R.string.appCfg_currZipPath4download)));
        ArrayList<ContentValues> areaListInfo = cacheDbHelper.getAreasByProvider(mapProviderId);
        for (ContentValues area : areaListInfo) {
            boolean addArea = false;
            if (dssM == 2 && areaId == -1) addArea = true;
            if (dssM == 2 && areaId != -1 && areaId == area.getAsLong("_id")) addArea = true;
            if (dssM == 1 && areaId == area.getAsLong("_id")) addArea = true;

            if (addArea) {
                // The four corner values are given in the same order as the trga, trgo, blga and
                // blgo extras that run reads.
                AreaBounds downloadArea = new AreaBounds(
                        area.getAsDouble("artrla"), area.getAsDouble("artrln"),
                        area.getAsDouble("arblla"), area.getAsDouble("arblln")
                );
                areas.add(downloadArea);
            }
        }

        logProgress("initPopulateMapAreasFromDb() P7");

        // Areas are broadcast under the dar extra only when at least one matched.
        if (areas.size() > 0) {
            Intent toEventList = new Intent(getApplicationContext().getPackageName() + ".dl.dar");
            toEventList.putParcelableArrayListExtra("dar", areas);
            LocalBroadcastManager.getInstance(context).sendBroadcast(toEventList);
        }

        // This broadcast is sent after every init, even when no area matched.
        Intent toParent = new Intent(getApplicationContext().getPackageName() + ".cwd");
        LocalBroadcastManager.getInstance(context).sendBroadcast(toParent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        // Commands run on this thread rather than the main one, one at a time in arrival order, so
        // database reads and downloader setup do not block the UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new Screen2Handler(looper);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(null);
        } catch (Exception nre) {
        }
        if (downloader != null && downloader.isAlive()) downloader.setState(3);
        // quitSafely lets messages that are already due run before the looper stops.
        looper.quitSafely();

        try {
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getApplicationContext());
            mNotificationManager.cancel(8);
            mNotificationManager.deleteNotificationChannel("Map4Trip download4area");
        } catch (Exception nre){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && intent.getAction()!=null) {
            notification = DownloadNotifier.buildDownloadNotification(this, getApplicationContext(), getString(R.string.text_mapDownload4area), " ... ", false);
            action = intent.getAction();
            Message message = handler.obtainMessage();
            // The message carries a copy of the intent, and the optional stp extra goes in arg1.
            message.obj = intent.clone();
            if (intent.hasExtra("stp")) message.arg1 = intent.getIntExtra("stp", -1);
            handler.sendMessage(message);
        }
        return START_NOT_STICKY;
    }

    private final class Screen2Handler extends Handler {
        public Screen2Handler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Object objTileDownloadRequest = msg.obj;

            if (objTileDownloadRequest instanceof Intent) {
                Intent request = (Intent) objTileDownloadRequest;
                String action = request.getAction();
                int mapProviderId = -1;
                // The provider id stays -1 when the mpi extra is absent.
                if (request.hasExtra("mpi")) mapProviderId = request.getIntExtra("mpi", -1);
                if (action == null) return;

                if (action.equals("Tdl4Scr2:gst")) {
                    // nothing to do for this action

                } else if (action.equals("Tdl4Scr2:init")) {
                    // Without a dssm extra the mode is 1.
                    populateAreasFromDb(getApplicationContext(), request.hasExtra("dssm") ? request.getIntExtra("dssm", 2) : 1, mapProviderId, request.getLongExtra("ari", -1));

                } else if (action.equals("Tdl4Scr2:run")) {
                    {
                        stopRequested = false;
                        // Any previous downloader gets state 3 before a new one is built.
                        if (downloader != null) downloader.setState(3);

                        AreaBounds downloadArea = new AreaBounds(
                                request.getDoubleExtra("trga", -1),
                                request.getDoubleExtra("trgo", -1),
                                request.getDoubleExtra("blga", -1),
                                request.getDoubleExtra("blgo", -1));

                        // A new TileDownloader is built only when a dssm extra is present. Mode 2
                        // without an area id downloads just the box from the extras, as a one-item
                        // list; every other mode passes the areas list that init filled.
                        if (request.hasExtra("dssm")) {
                            if (request.getIntExtra("dssm", -1) == 2 && request.getLongExtra("ari", -1) == -1) {
                                ArrayList<AreaBounds> input = new ArrayList<>();
                                input.add(downloadArea);
                                downloader = new TileDownloader(getApplicationContext(), mapProviderId, request.getLongExtra("ari", -1), input, request.getIntExtra("dssm", -1));
                            } else
                                downloader = new TileDownloader(getApplicationContext(), mapProviderId, request.getLongExtra("ari", -1), areas, request.getIntExtra("dssm", -1));
                        }

                        logProgress("P3");
                        // alreadyListed is set when an area with exactly equal coordinates is
                        // already listed. Only in that case is the box from the extras not
                        // appended, so repeated runs do not duplicate it.
                        if (request.getIntExtra("dssm", -1) == 2 && request.getLongExtra("ari", -1) == -1) {
                            boolean alreadyListed = false;
                            for (AreaBounds area : areas) {
                                if (area.lat1 == request.getDoubleExtra("trga", -1) && area.lon1 == request.getDoubleExtra("trgo", -1) &&
                                        area.lat2 == request.getDoubleExtra("blga", -1) && area.lon2 == request.getDoubleExtra("blgo", -1)
                                ) {
                                    alreadyListed = true;  break;
                                }
                            }
                            // The box stays in areas, so a later run in another mode also gets it,
                            // until the next init clears the list.
                            if (!alreadyListed) { areas.add(downloadArea);
                                logProgress("P4.add");
                            }

                        }

                        // State 1 is set about 100 ms after start; an interrupted sleep is ignored
                        // and the state is still set.
                        downloader.start();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) { }
                        downloader.setState(1);
                    }

                } else if (action.equals("Tdl4Scr2:pause")) {
                    // A pause before any run finds no downloader and does nothing.
                    if (downloader == null) return;
                    downloader.setState(2);

                } else if (action.equals("Tdl4Scr2:stop")) {
                    stopRequested = true;

                    // Stopping leads to onDestroy, which sets state 3 on the downloader.
                    stopService(request);
                    stopSelf();
                }
            }
        }
    }
}
