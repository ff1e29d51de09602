package backup;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.DbTriggers;
import config.BackupManager;
import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.util.Collections;

/**
 * Cloud backup: makes a backup zip and uploads it to the Google Drive of the account signed in on
 * the settings screen, off the UI thread. A successful upload is recorded, so needsUpload stays
 * false until the next change. The Drive address is the SharedPreferences setting
 * "drive_root_url", Google's by default.
 */
public class BackupTrigger {

    /**
     * Starts the backup and returns at once; without a signed-in account nothing happens.
     */
    public void runBackup(final Activity activity) {
        final Context ctx = activity.getApplicationContext();
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ctx);
        if (account == null) {
            return;
        }
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final DatabaseHelper db = new DatabaseHelper(ctx);
                final long started = System.currentTimeMillis();
                final String bcpPath = AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
                final String zipName = bcpPath == null ? null : BackupManager.createBackup(bcpPath, activity, db, false);
                if (zipName != null) {
                    final File zip = new File(bcpPath, zipName);
                    try {
                        final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ctx,
                                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                        credential.setSelectedAccount(account.getAccount());
                        final Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                                .setApplicationName(ctx.getString(R.string.app_name))
                                .setRootUrl(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE)
                                        .getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                                .build();
                        drive.files().create(new com.google.api.services.drive.model.File().setName(zipName),
                                new FileContent("application/zip", zip)).execute();
                        DbTriggers.setUploadedTimestamp(ctx, db, started);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    zip.delete();
                }
                db.close();
            }
        });
        worker.start();
    }
}
