/*
 * Runs a path tile download as a started service whose commands are handled in order on a private
 * HandlerThread. onStartCommand copies each intent that has an action into a message, and
 * Path2Handler switches on that action. init replaces any download thread with a new
 * TileDownloadThread built from the mpi, wai and mddm extras; run and pause set its state to 1 and
 * 2; stop ends the service. run and pause do nothing until an init has created the thread.
 * onDestroy sets state 3 on a live thread, quits the looper and removes notification 8 and its
 * channel.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationManagerCompat;

import gmin.app.p2proadinfo.free.R;

import app.map.ui.DownloadNotifier;
import app.map.ui.TileDownloadThread;

public class TileDownloaderService4Path2 extends Service {
    private static boolean stopRequested = false;
    private String action;
    private Path2Handler handler;
    private Looper looper;
    private TileDownloadThread downloader;
    Notification notification = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Commands run on this thread rather than the main one, so handleMessage can block without
        // freezing the UI; messages are handled one at a time in arrival order.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new Path2Handler(looper);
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
            mNotificationManager.deleteNotificationChannel("Map4Trip download4path");
        } catch (Exception nre){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && intent.getAction()!=null) {
            notification = DownloadNotifier.buildDownloadNotification(this, getApplicationContext(), getString(R.string.text_mapDownload4path), " ... ", true);
            action = intent.getAction();
            Message message = handler.obtainMessage();
            // The message carries a copy of the intent, and the optional stp extra goes in arg1.
            message.obj = intent.clone();
            if (intent.hasExtra("stp")) message.arg1 = intent.getIntExtra("stp", -1);
            handler.sendMessage(message);
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private final class Path2Handler extends Handler {
        public Path2Handler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Object objTileDownloadRequest = msg.obj;

            if (objTileDownloadRequest instanceof Intent) {
                Intent request = (Intent) objTileDownloadRequest;
                String action = request.getAction();
                if (action == null) return;

                if (action.equals("Tdl4Path2:gst")) {
                    // nothing to do for this action

                } else if (action.equals("Tdl4Path2:init")) {

                    // The old thread gets state 3, the same value onDestroy sends, before a new
                    // one replaces it in the field.
                    if (downloader != null) downloader.setState(3);
                    downloader = new TileDownloadThread(getApplicationContext(),
                            request.getIntExtra("mpi", -1),
                            request.getLongExtra("wai", -1),
                            request.getIntExtra("mddm", -1)
                    );
                    downloader.setDaemon(false);
                    downloader.start();

                } else if (action.equals("Tdl4Path2:run")) {

                    {
                        stopRequested = false;
                        if (downloader != null) {
                            downloader.setState(1);
                        }
                    }

                } else if (action.equals("Tdl4Path2:pause")) {

                    if (downloader != null) downloader.setState(2);
                } else if (action.equals("Tdl4Path2:stop")) {
                    stopRequested = true;

                    // Stopping leads to onDestroy, which sets state 3 on the download thread.
                    stopService(request);
                    stopSelf();
                }
            }
        }
    }
}
