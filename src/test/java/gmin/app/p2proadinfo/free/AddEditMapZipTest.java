/*
 * Walks one map archive through the editor screen's whole life: create it with a name and
 * description, erase its tiles, rename it, then delete it. Each step opens a fresh editor
 * activity, whose "fn" extra names the archive file to edit. Each step then checks the effect on
 * disk by opening the SQLite file read-only. Where the editor confirms through a dialog or
 * finishes its work later, the step runs the main looper before checking.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import app.config.AppDbInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Creating, describing, erasing the tiles of, renaming and deleting a map archive on the archive
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEditMapZipTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Without a file name no "fn" extra is added, which opens the editor for a new archive; with
     * one, it opens that existing file.
     */
    private AddEditMapZip open(String fileName) {
        Intent intent = new Intent(ctx, AddEditMapZip.class);
        if (fileName != null) intent.putExtra("fn", fileName);
        return Robolectric.buildActivity(AddEditMapZip.class, intent).setup().get();
    }

    /**
     * Opens and closes the archive on every call, so each poll reads the file's current committed
     * state.
     */
    private static long count(File archive, String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(archive.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        long n = android.database.DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    @Test
    public void archiveIsCreatedDescribedErasedRenamedAndDeleted() {
        new AppDbInitializer(ctx).createSchema();
        // The storage directory is created before the first archive is saved under the maps
        // directory.
        new File(MapCacheUtil.getStoragePath(ctx)).mkdirs();
        AddEditMapZip create = open(null);
        ((EditText) create.findViewById(R.id.name_et)).setText("trip");
        ((EditText) create.findViewById(R.id.desc_et)).setText("Harz, summer");
        create.findViewById(R.id.ok_btn).performClick();
        // getMapsDir is joined to the name without a separator, so it must end with one; the
        // editor added the ".sqlite" suffix to the typed name "trip".
        File archive = new File(MapCacheUtil.getMapsDir(ctx) + "trip.sqlite");
        assertTrue(archive.isFile());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(archive.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The new file must already hold all three tables, tiles, ways and areas, matched by name
        // in sqlite_master.
        assertEquals(3, android.database.DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('tiles','ways','areas')", null));
        db.close();

        app.map.ui.MapCacheDatabase tiles = new app.map.ui.MapCacheDatabase(ctx, "trip.sqlite");
        // One tile is written so the erase below has something to remove; the writer is closed
        // before the editor opens the file.
        tiles.saveTile(new byte[]{1}, "Mapnik", "Mapnik", 1, 0, 0, false, false, 1L);
        tiles.closeAndDeleteFiles();
        AddEditMapZip erase = open("trip.sqlite");
        erase.findViewById(R.id.erase_iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The erase may finish after the click returns, so the tile count is polled up to 100
        // times about 50 ms apart, idling the main looper between reads.
        for (int i = 0; i < 100 && count(archive, "tiles") > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        assertEquals(0, count(archive, "tiles"));

        AddEditMapZip edit = open("trip.sqlite");
        // The description typed at creation is read back when the existing archive is opened.
        assertEquals("Harz, summer", ((EditText) edit.findViewById(R.id.desc_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_et)).setText("trip2");
        edit.findViewById(R.id.ok_btn).performClick();
        // Renaming moves the file: the old name must be gone and the new name must keep its
        // suffix.
        assertFalse(archive.exists());
        assertTrue(new File(MapCacheUtil.getMapsDir(ctx) + "trip2.sqlite").isFile()); // the suffix is kept
        AddEditMapZip renamed = open("trip2.sqlite");
        assertEquals("Harz, summer", ((EditText) renamed.findViewById(R.id.desc_et)).getText().toString());

        renamed.findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // Idled once so that work posted by the confirmation runs before the file and the activity
        // state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(MapCacheUtil.getMapsDir(ctx) + "trip2.sqlite").exists());
        assertTrue(renamed.isFinishing());
    }
}
