/*
 * Runs map cache directory work on a worker thread started from the service's intent queue, so one
 * request does not hold up the queue. A static cacheThread keeps the single current worker. A
 * starting action interrupts a running worker, waits up to three seconds for it, then starts a new
 * one. "AST" only calls requestStop, which acts through MapCacheUtil's stop state rather than on
 * the thread itself. Each intent first posts a notification through DownloadNotifier, before the
 * null check.
 */
package gmin.app.p2proadinfo.free;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.map.ui.DownloadNotifier;

import java.io.File;

/**
 * "ACF", "AER" and "AGS" start a worker on the path in extra "FD", and "AST" asks a running worker
 * to stop. Results go out as local broadcasts named package + ".dc": "ds" is size text, "ci" is
 * the total byte count and "df" is done.
 */
public class ClearMapCacheService extends IntentService
{
    /**
     * Static, so a later intent, even one handled by a new service instance in the same process,
     * finds the running worker.
     */
    private static CacheClearThread cacheThread = null;

    public ClearMapCacheService() {
        super("ClearMapCacheService");
    }

    //=============================================================================================
    @Override
    protected void onHandleIntent(Intent intent)
    {
        DownloadNotifier.buildDownloadNotification(this,getApplicationContext(),getString(R.string.text_MapCacheC), getString(R.string.text_Active), false);
        if ( intent == null )
            return;
        String act = intent.getAction();
        if ( "ACF".equals(act) || "AER".equals(act) || "AGS".equals(act) )
        {
            String sourcepath = intent.getStringExtra("FD");
            // if already started, stop and restart
            if (cacheThread != null && cacheThread.isAlive() )
            {
                cacheThread.interrupt();
                long t0 = System.currentTimeMillis();
                while (cacheThread != null && cacheThread.isAlive() && System.currentTimeMillis() - t0 < 3000 ) ;
                cacheThread = null;
            }
            cacheThread = new CacheClearThread(sourcepath, act);
            cacheThread.start();
        }
        else if ( "AST".equals(act) )
        {
            if ( cacheThread != null && cacheThread.isAlive() )
                cacheThread.requestStop();
        }
    }

    //======================================================================
    class CacheClearThread extends Thread
    {
        String path = "";
        String action = "";
        boolean cancelled = false;

        public CacheClearThread(String path, String action)
        {
            this.path = path;
            this.action = action;
        }

        public void requestStop()
        {
            try {
                MapCacheUtil.stop();
            } catch (Exception err) {}
        }

        @Override
        public void run()
        {
            super.run();

            File rootPath = new File(path);
            // A missing path reports only "0 B", whatever the action, so an "AER" on it sends
            // neither "ci" nor "df".
            if ( ! rootPath.exists() ) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ds", "0 B")
                );
                return;
            }
            if ( action.equals("AGS") ) {
                String cacheSize = MapCacheUtil.getDirSizeText(getApplicationContext(), path);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ds", cacheSize)
                );
                return;
            }
            // "ACF" does no work past the existence check and sends no broadcast.
            if ( action.equals("ACF") ) {
            }
            if ( action.equals("AER") ) {
                // The total size is broadcast before deletion, while the files still exist; the
                // screen measures the deleted bytes against it.
                long totalBytes = MapCacheUtil.getDirSize(rootPath);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(getApplicationContext().getPackageName() + ".dc")
                                .putExtra("ci", new Long(totalBytes))
                );
                // The stop state is reset right before deleteDir, and "df" is sent once deleteDir
                // returns.
                MapCacheUtil.resetStop();
                MapCacheUtil.deleteDir(getApplicationContext(), rootPath);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(getApplicationContext().getPackageName() + ".dc")
                                .putExtra("df", new Boolean(true))
                );
                return;
            }
        }
    }
}
