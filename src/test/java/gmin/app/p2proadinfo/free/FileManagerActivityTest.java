/*
 * Drives the file browser activity through Robolectric. The start folder is passed in the extra
 * named by app_cfg_param_bcp_path, and the same extra carries the chosen path back in the result.
 * row finds rows by their title text, and shownPath reads the current folder from the content
 * description of fm_path. The tests cover moving in and out with "..", creating a folder through
 * the input dialog, deleting a file from the long-click menu, the filesystem root, and the filter
 * mode that returns a clicked file.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The file browser: folder rows and "..", creating a folder, deleting a file, returning the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The row of data_rows whose title is the given text, or null. */
    private View row(Activity act, String title) {
        // Only LinearLayout children count as rows, and each row's child at index 1 holds its
        // title. The first match is returned, so with duplicate titles the first row wins.
        LinearLayout rows = act.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            if (v instanceof LinearLayout && title.equals(((TextView) ((LinearLayout) v).getChildAt(1)).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private String shownPath(Activity act) {
        // The path is read from the content description, which holds the full folder path, not
        // from any shown text.
        return act.findViewById(R.id.fm_path).getContentDescription().toString();
    }

    @Test
    public void browsesCreatesFolderDeletesFileAndReturnsFolder() throws Exception {
        new app.config.AppDbInitializer(app).createSchema();
        // Marks external storage as mounted so the browser can list folders below it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File base = new File(Environment.getExternalStorageDirectory(), "fmtest");
        new File(base, "maps").mkdirs();
        Files.write(new File(base, "maps/a.kml").toPath(), new byte[1]);
        File notes = new File(base, "notes.txt");
        Files.write(notes.toPath(), new byte[1]);

        Intent start = new Intent(app, FileManagerActivity.class)
                .putExtra(app.getString(R.string.app_cfg_param_bcp_path), base.getPath());
        Activity act = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
        assertEquals(base.getPath(), shownPath(act));
        assertNotNull(row(act, "notes.txt"));

        // Clicking a folder row opens it. Afterwards a.kml is listed and notes.txt, which lies one
        // level up, is not.
        row(act, "maps").performClick();
        assertEquals(new File(base, "maps").getPath(), shownPath(act));
        assertNotNull(row(act, "a.kml"));
        assertNull(row(act, "notes.txt"));
        row(act, "..").performClick();
        assertEquals(base.getPath(), shownPath(act));

        // add_btn opens a dialog with input_et. After OK, the looper is idled so the folder is
        // made and the list rebuilt before the asserts.
        act.findViewById(R.id.add_btn).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_et)).setText("trips");
        input.findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(base, "trips").isDirectory());
        assertNotNull(row(act, "trips"));

        // A long click opens a menu, and item 0 is the delete choice. The positive button of the
        // alert that follows confirms it.
        row(act, "notes.txt").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notes.exists());
        assertNull(row(act, "notes.txt"));

        // After "..", the browser is back at base, so OK ends it with RESULT_OK and base as the
        // chosen path.
        act.findViewById(R.id.ok_btn).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(base.getPath(), shadowOf(act).getResultIntent()
                .getStringExtra(app.getString(R.string.app_cfg_param_bcp_path)));
    }

    @Test
    public void theFilesystemRootHasNoParentRow() {
        new app.config.AppDbInitializer(app).createSchema();
        Intent start = new Intent(app, FileManagerActivity.class)
                .putExtra(app.getString(R.string.app_cfg_param_bcp_path), "/tmp");
        Activity act = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
        // Starting at /tmp, ".." leads to "/", and that listing has no ".." row of its own.
        row(act, "..").performClick();
        assertEquals("/", shownPath(act));
        assertNull(row(act, ".."));
    }

    @Test
    public void filterModeListsMatchingFilesAndReturnsTheClickedOne() throws Exception {
        new app.config.AppDbInitializer(app).createSchema();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "fmfilter");
        dir.mkdirs();
        for (String name : new String[]{"a.kml", "B.GPX", "c.txt"}) {
            Files.write(new File(dir, name).toPath(), new byte[1]);
        }
        // Filter mode gets ".kml|.gpx". B.GPX is listed and c.txt is not, so upper-case extensions
        // match too.
        Intent start = new Intent(app, FileManagerActivity.class)
                .putExtra(app.getString(R.string.app_cfg_param_bcp_path), dir.getPath())
                .putExtra("md", FileManagerActivity.filterMode).putExtra("sf", ".kml|.gpx");
        Activity act = Robolectric.buildActivity(FileManagerActivity.class, start).setup().get();
        // Filter mode does not offer folder creation.
        assertEquals(View.GONE, act.findViewById(R.id.add_btn).getVisibility());
        assertNull(row(act, "c.txt"));
        assertNotNull(row(act, "a.kml"));

        // Clicking a file in filter mode ends the activity with that file's full path as the
        // result.
        row(act, "B.GPX").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(new File(dir, "B.GPX").getPath(), shadowOf(act).getResultIntent()
                .getStringExtra(app.getString(R.string.app_cfg_param_bcp_path)));
    }
}
