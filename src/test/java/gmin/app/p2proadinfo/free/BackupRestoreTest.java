/*
 * Covers both ways the settings screen reaches backups. The first test goes through the system
 * pickers. With no folder granted, the backup button opens a tree picker, and the granted result
 * starts a backup that writes a zip into the configured backup path; the restore button's document
 * picker then loads that zip back, which finishes the screen and starts it anew. The second test
 * uses long presses, which open the app's own FileManagerActivity with checked request codes and
 * extras, and answers them with a zip path to restore and a folder to use for backups.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import config.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Local backup and restore from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds (the file task works on a background thread). */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Each of up to 200 rounds sleeps 50 ms of real time and advances the main looper's clock
        // by 100 ms so delayed messages run; the condition is asserted once more at the end, so a
        // timeout fails here.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void backupZipHoldsTheDatabaseAndRestoreBringsItBack() throws Exception {
        new AppDbInitializer(ctx).createSchema();
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        // no folder granted yet: the tree picker opens, the user grants one, the backup runs
        settings.findViewById(R.id.bcp_btn).performClick();
        ShadowActivity.IntentForResult grant = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
        shadowOf(settings).receiveResult(grant.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // The zip is looked for in the path stored under the backup-path config key, not in the
        // granted tree Uri.
        final File bcpDir = new File(AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)));
        final String suffix = ctx.getString(R.string.text_bcp_zipFileSuffix);
        waitFor(() -> bcpDir.list((d, n) -> n.endsWith(suffix)).length == 1);
        File zip = bcpDir.listFiles((d, n) -> n.endsWith(suffix))[0];
        // Waiting as well for the progress overlay to stop being visible means the zip is opened
        // only once the screen shows the task as ended.
        waitFor(() -> settings.findViewById(R.id.running_circle_progress_rl).getVisibility() != android.view.View.VISIBLE);
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry(DatabaseHelper.DB_NAME));
            assertNotNull(z.getEntry("info.dat"));
        }

        DatabaseHelper db = new DatabaseHelper(ctx);
        // Deleting events of types 1 and 3 empties the event list, as the next assertion requires,
        // so the restore has something to bring back.
        EventCounter.deleteEvents(1, ctx, db);
        EventCounter.deleteEvents(3, ctx, db);
        assertEquals(0, EventCounter.getAllEvents(ctx, db).size());

        // restore: pick the zip in the document picker
        settings.findViewById(R.id.rst_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        waitFor(() -> settings.isFinishing());
        // The restored database holds 2 events again, and the screen has started a new
        // ScanListAct.
        assertEquals(2, EventCounter.getAllEvents(ctx, new DatabaseHelper(ctx)).size());
        assertEquals(ScanListAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressesOpenTheFileManagerWhoseAnswersRestoreAZipAndSetTheBackupFolder() throws Exception {
        new AppDbInitializer(ctx).createSchema();
        final String key = ctx.getString(R.string.app_cfg_param_bcp_path);
        final String bcpPath = AppDbInitializer.readConfigValue(ctx, key);
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        // createBackup returns the zip's file name, which is joined to the backup path.
        File zip = new File(bcpPath, BackupManager.createBackup(bcpPath, settings, new DatabaseHelper(ctx), false));
        // The distance unit is changed to "1" only after the backup, so reading "0" after the
        // restore shows the config came from the zip.
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_distanceUnit), "1");

        settings.findViewById(R.id.rst_btn).performLongClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileManagerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The long press on restore starts the file manager with request code 83927, the current
        // backup path under the config key, filterMode under "md" and the zip suffix under "sf".
        assertEquals(83927, pick.requestCode);
        assertEquals(bcpPath, pick.intent.getStringExtra(key));
        assertEquals(FileManagerActivity.filterMode, pick.intent.getIntExtra("md", -1));
        assertEquals(ctx.getString(R.string.text_bcp_zipFileSuffix), pick.intent.getStringExtra("sf"));
        // The file manager answers with the chosen path under the same config key that the request
        // used.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(key, zip.getPath()));
        waitFor(() -> settings.isFinishing());
        assertEquals("0", AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_distanceUnit)));

        // A fresh settings screen is needed because the restore finished the first one.
        ScanListAct again = Robolectric.buildActivity(ScanListAct.class).setup().get();
        again.findViewById(R.id.files_path).performLongClick();
        pick = shadowOf(again).getNextStartedActivityForResult();
        // The folder long press uses request code 83923 and starts from the current backup path.
        assertEquals(83923, pick.requestCode);
        assertEquals(bcpPath, pick.intent.getStringExtra(key));
        File folder = new File(bcpPath, "chosen");
        folder.mkdirs();
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(key, folder.getPath()));
        // The chosen folder is in the config once OK is pressed.
        again.findViewById(R.id.ok_btn).performClick();
        assertEquals(folder.getPath(), AppDbInitializer.readConfigValue(ctx, key));
    }
}
