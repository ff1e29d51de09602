package config;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.config.AppDbInitializer;
import app.config.BackupZip;
import app.config.DatabaseHelper;
import app.config.FileTransfer;
import gmin.app.p2proadinfo.free.R;
import storage.StorageAccessHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Local backups: a zip, "<yyyyMMdd-HHmmss><suffix>", of the app database and the photo folder,
 * made in the backup folder (config app_cfg_param_bcp_path) and copied into the folder the user
 * granted.
 */
public class BackupManager {

    /**
     * The unzip mode used by restoreBackup (see BackupZip).
     */
    public static int defaultFlags = BackupZip.skipDirsMode;

    /**
     * Makes the backup zip in bcpPath; with toUserDir it is also copied into the granted folder.
     * Returns the zip's file name, or null when the backup could not be made.
     */
    public static String createBackup(String bcpPath, Activity activity, DatabaseHelper db, boolean toUserDir) {
        final File dir = new File(bcpPath);
        dir.mkdirs();
        final String dbName = DatabaseHelper.DB_NAME;
        final String zipName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                + activity.getString(R.string.text_bcp_zipFileSuffix);
        final File dbCopy = new File(dir, dbName);
        try {
            // Moves every committed change into the database file before it is copied.
            final Cursor checkpoint = db.getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            checkpoint.moveToFirst();
            checkpoint.close();
            FileTransfer.copy(new FileInputStream(activity.getDatabasePath(dbName)), new FileOutputStream(dbCopy));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BackupZip.createBackup(bcpPath, zipName, new String[]{dbName, activity.getString(R.string.photo_dir)});
        dbCopy.delete();
        final File zip = new File(dir, zipName);
        if (!zip.isFile()) {
            return null;
        }
        if (toUserDir) {
            final Uri dirUri = new StorageAccessHelper().getDirUri(activity);
            final DocumentFile userDir = dirUri == null ? null : DocumentFile.fromTreeUri(activity, dirUri);
            final DocumentFile dest = userDir == null ? null : userDir.createFile("application/zip", zipName);
            if (dest != null) {
                try {
                    FileTransfer.copy(new FileInputStream(zip), activity.getContentResolver().openOutputStream(dest.getUri()));
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return zipName;
    }

    /**
     * Restores a backup zip: the app database is replaced by the one in the zip (unless
     * keepCurrentDb) and its photos are put back into the photo folder. Returns false when the
     * zip cannot be read or holds no database.
     */
    public static boolean restoreBackup(boolean keepCurrentDb, int flags, Uri zipUri, Activity activity, DatabaseHelper db) {
        final File tmp = new File(activity.getCacheDir(), "restore");
        FileTransfer.deleteTree(tmp);
        if (!BackupZip.unzipBackup(activity, zipUri, tmp.getPath(), flags)) {
            return false;
        }
        final File restoredDb = new File(tmp, DatabaseHelper.DB_NAME);
        if (!restoredDb.isFile()) {
            FileTransfer.deleteTree(tmp);
            return false;
        }
        final String bcpPath = AppDbInitializer.readConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path));
        try {
            if (!keepCurrentDb) {
                db.close();
                final File dbFile = activity.getDatabasePath(DatabaseHelper.DB_NAME);
                new File(dbFile.getPath() + "-wal").delete();
                new File(dbFile.getPath() + "-shm").delete();
                FileTransfer.copy(new FileInputStream(restoredDb), new FileOutputStream(dbFile));
            }
            final File photos = new File(tmp, activity.getString(R.string.photo_dir));
            final File[] files = photos.listFiles();
            if (bcpPath != null && files != null) {
                final File photoDir = new File(bcpPath, activity.getString(R.string.photo_dir));
                photoDir.mkdirs();
                for (File f : files) {
                    FileTransfer.copy(new FileInputStream(f), new FileOutputStream(new File(photoDir, f.getName())));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            FileTransfer.deleteTree(tmp);
        }
        return true;
    }
}
