/*
 * Exercises SelZipArchiveAct under Robolectric with two archives in the maps directory, a.sqlite
 * with two ways and one area and an empty b.sqlite, next to a text file that must not be listed.
 * Helpers find an archive row by file name and its text lines (label first, then ways, then
 * areas), and click through the popup or menu that a line opens. Results are read from the result
 * intent, the started intents and the config table. AsyncTask work runs inline, and the main
 * looper is idled after clicks so that posted work has finished before each assertion.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.map.ui.MapCacheDatabase;
import app.map.ui.ObjectListStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The offline map archive selector: list, name filter and default archive, way and area menus, archive and add menus.
 */
@RunWith(RobolectricTestRunner.class)
public class SelZipArchiveActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The two track points are 0.009° of latitude apart, about 1 km due north.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<trk><trkseg><trkpt lat=\"52.000\" lon=\"13.000\"/><trkpt lat=\"52.009\" lon=\"13.000\"/></trkseg></trk></gpx>\n";

    @Before
    public void setUp() throws Exception {
        new AppDbInitializer(ctx).createSchema();
        new File(MapCacheUtil.getStoragePath(ctx)).mkdirs();
        // AsyncTasks run synchronously on the calling thread, so loading and copying finish inside
        // the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File gpx = write(new File(ctx.getCacheDir(), "trip.gpx"), GPX.getBytes("UTF-8"));
        MapCacheDatabase a = new MapCacheDatabase(ctx, "a.sqlite");
        // The GPX way is added first, so it gets way id 1 and the one-byte Route2.kml way gets id
        // 2.
        a.addWay(gpx.getPath(), "Mapnik", 1);
        a.addWay(write(new File(ctx.getCacheDir(), "Route2.kml"), new byte[]{1}).getPath(), "Mapnik", 1);
        a.addArea(52.1, 13.2, 52.0, 13.0, "Harz", "Mapnik", 1);
        // After seeding, each archive is released with closeAndDeleteFiles; later tests reopen
        // a.sqlite and read its bytes, so its file stays in the maps directory.
        a.closeAndDeleteFiles();
        new MapCacheDatabase(ctx, "b.sqlite").closeAndDeleteFiles();
        // The list later shows only two rows, so this non-archive file must be skipped.
        write(new File(MapCacheUtil.getMapsDir(ctx), "notes.txt"), new byte[]{1});
    }

    private static File write(File f, byte[] bytes) throws Exception {
        Files.write(f.toPath(), bytes);
        return f;
    }

    private String cfg(int key) {
        return AppDbInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    private SelZipArchiveAct start(boolean pick) {
        // md is always 0; "d4s" switches on pick mode, which the tests use to open the screen on
        // behalf of the map.
        Intent intent = new Intent(ctx, SelZipArchiveAct.class).putExtra("md", 0);
        if (pick) intent.putExtra("d4s", true);
        return Robolectric.buildActivity(SelZipArchiveAct.class, intent).setup().get();
    }

    private SelZipArchiveAct.MapRowLayout row(Activity act, String name) {
        LinearLayout list = act.findViewById(R.id.list_rows_ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by exact file name; null means no such row, and the helpers below
            // then fail with a NullPointerException.
            if (((SelZipArchiveAct.MapRowLayout) list.getChildAt(i)).fileName.equals(name)) return (SelZipArchiveAct.MapRowLayout) list.getChildAt(i);
        }
        return null;
    }

    /** The lines of an archive's row: its label, then its ways and areas. */
    private LinearLayout lines(Activity act, String name) {
        // Child 0 of a row is its checkbox, and child 1 is a horizontal scroller whose single
        // child holds the lines.
        return (LinearLayout) ((HorizontalScrollView) row(act, name).getChildAt(1)).getChildAt(0);
    }

    private TextView line(Activity act, String name, int i) {
        return (TextView) lines(act, name).getChildAt(i);
    }

    /** Clicks a way/area line and a button of the option popup it opens. */
    private void popupChoice(Activity act, int line, int button) {
        line(act, "a.sqlite", line).performClick();
        // The popup is not a dialog, so it is found as the application's latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Download of way/area 1 of a.sqlite with the Mapnik profile (ordinal 1). */
    private void assertDownloadResult(Activity act, String idKey) {
        Intent result = shadowOf(act).getResultIntent();
        // "sdm" carries the id of the clicked button, the id extra is way or area 1, "sqn" names
        // the archive, and the config records the profile ordinal and the archive used.
        assertEquals(R.id.download_btn, result.getIntExtra("sdm", -1));
        assertEquals(1L, result.getLongExtra(idKey, -1));
        assertEquals("a.sqlite", result.getStringExtra("sqn"));
        assertEquals("1", cfg(R.string.appCfg_currMapProfileID));
        assertEquals("a.sqlite", cfg(R.string.appCfg_currZipPath4download));
    }

    /** Confirms the delete prompt. */
    private void confirmDelete() {
        // Confirms with the dialog's OK button and lets the deletion posted after it run.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFiltersAndOkStoresTheCheckedDefault() {
        SelZipArchiveAct act = start(false);
        // Only the two .sqlite archives become rows.
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.list_rows_ll)).getChildCount());
        assertTrue(line(act, "a.sqlite", 0).getText().toString().startsWith("  a.sqlite    "));
        assertTrue(line(act, "a.sqlite", 1).getText().toString().startsWith("Route2.kml\t\tMapnik\t\t"));
        assertTrue(line(act, "a.sqlite", 3).getText().toString().startsWith("\"Harz\"\t\tMapnik\t\t"));
        ((EditText) act.findViewById(R.id.name_filter_et)).setText("ROUTE");
        // The name filter ignores case and keeps the label line, so "ROUTE" and "harz" each leave
        // the label plus one match.
        assertEquals(2, lines(act, "a.sqlite").getChildCount());
        assertTrue(line(act, "a.sqlite", 1).getText().toString().startsWith("Route2.kml"));
        ((EditText) act.findViewById(R.id.name_filter_et)).setText("harz");
        assertEquals(2, lines(act, "a.sqlite").getChildCount());
        assertTrue(line(act, "a.sqlite", 1).getText().toString().startsWith("\"Harz\""));
        CheckBox cbA = (CheckBox) row(act, "a.sqlite").getChildAt(0), cbB = (CheckBox) row(act, "b.sqlite").getChildAt(0);
        // The checkboxes form a single choice, and each change is stored at once as the default
        // archive name; unticking the checked one stores an empty string.
        cbB.setChecked(true);
        assertEquals("b.sqlite", cfg(R.string.appCfg_currZipPath4download));
        cbA.setChecked(true);
        assertFalse(cbB.isChecked());
        assertEquals("a.sqlite", cfg(R.string.appCfg_currZipPath4download));
        cbA.setChecked(false);
        assertEquals("", cfg(R.string.appCfg_currZipPath4download));
        cbA.setChecked(true);

        // With no route path in the config, OK shows the route-not-selected alert and keeps the
        // screen open.
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_kmlFilePath1), "");
        act.findViewById(R.id.ok_btn).performClick();
        assertEquals(ctx.getString(R.string.text_RouteNotSelected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(act.isFinishing());
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_kmlFilePath1), "trip.gpx");
        act.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());

        SelZipArchiveAct pick = start(true);
        // Pick mode preselects the stored default a.sqlite, and OK there returns add_extend_btn in
        // "sdm".
        assertTrue(((CheckBox) row(pick, "a.sqlite").getChildAt(0)).isChecked());
        pick.findViewById(R.id.ok_btn).performClick();
        assertEquals(R.id.add_extend_btn, shadowOf(pick).getResultIntent().getIntExtra("sdm", -1));
    }

    @Test
    public void wayRowUsesDownloadsAndDeletesTheTrack() {
        SelZipArchiveAct act = start(false);
        popupChoice(act, 2, R.id.use_on_map_btn);
        assertEquals(1, shadowOf(act).getResultIntent().getIntExtra("cla", 0));
        // The two GPX points about 1 km apart come back as 6 stored points.
        assertEquals(6, new ObjectListStore().loadItems(ctx, ctx.getString(R.string.serKML1_fileName)).size());
        assertEquals("trip.gpx ( a.sqlite )", cfg(R.string.appCfg_kmlFilePath1));

        act = start(false);
        popupChoice(act, 2, R.id.download_btn);
        assertDownloadResult(act, "wai");

        act = start(false);
        popupChoice(act, 2, R.id.delete_btn);
        confirmDelete();
        MapCacheDatabase db = new MapCacheDatabase(ctx, "a.sqlite");
        assertEquals(1, db.getWays().size());
        db.closeAndDeleteFiles();
        assertTrue(line(act, "a.sqlite", 2).getText().toString().startsWith("\"Harz\""));
    }

    @Test
    public void areaRowIsRenamedDownloadedAndDeleted() {
        SelZipArchiveAct act = start(true);
        popupChoice(act, 3, R.id.edit_name_btn);
        ShadowActivity.IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(18392, edit.requestCode);
        assertEquals("a.sqlite", edit.intent.getStringExtra("sqn"));
        EditNameDlg dlg = Robolectric.buildActivity(EditNameDlg.class, edit.intent).setup().get();
        assertEquals("Harz", ((EditText) dlg.findViewById(R.id.name_et)).getText().toString());
        int[] fields = {R.id.name_et, R.id.topRight_lat_et, R.id.topRight_lon_et, R.id.bottomLeft_lat_et, R.id.bottomLeft_lon_et};
        // The name is trimmed to "Brocken", and "51,9" with a comma is read as 51.9.
        String[] texts = {" Brocken ", "51,9", "10.7", "51.7", "10.5"};
        for (int i = 0; i < 5; i++) ((EditText) dlg.findViewById(fields[i])).setText(texts[i]);
        dlg.findViewById(R.id.dlg_ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dlg).getResultCode());
        MapCacheDatabase db = new MapCacheDatabase(ctx, "a.sqlite");
        ContentValues area = db.getArea(edit.intent.getLongExtra("ari", -1));
        db.closeAndDeleteFiles();
        assertEquals("Brocken", area.getAsString("arnme"));
        // The corners are stored as top-right lat/lon in artrla/artrln and bottom-left lat/lon in
        // arblla/arblln, compared within 1e-9.
        assertArrayEquals(new double[]{51.9, 10.7, 51.7, 10.5}, new double[]{area.getAsDouble("artrla"),
                area.getAsDouble("artrln"), area.getAsDouble("arblla"), area.getAsDouble("arblln")}, 1e-9);

        // the screen restarts itself, still in pick mode, and the new one answers the map
        shadowOf(act).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // The restart is posted with a delay, so the looper is advanced by 200 ms before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent restart = shadowOf(act).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("d4s", false));
        // FLAG_ACTIVITY_FORWARD_RESULT lets the new screen answer the caller of the old one, which
        // itself ends with RESULT_CANCELED.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        act = Robolectric.buildActivity(SelZipArchiveAct.class, restart).setup().get();
        popupChoice(act, 3, R.id.download_btn);
        assertDownloadResult(act, "ari");

        act = start(true);
        popupChoice(act, 3, R.id.delete_btn);
        confirmDelete();
        db = new MapCacheDatabase(ctx, "a.sqlite");
        assertTrue(db.getAreas().isEmpty());
        db.closeAndDeleteFiles();
        // Once the area is deleted, only the label and the two ways remain.
        assertEquals(3, lines(act, "a.sqlite").getChildCount());
    }

    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri("test.tree", "root");
    /**
     * The created-document URI under TREE that every copy and move in this test writes to.
     */
    private static final Uri DOC = DocumentsContract.buildDocumentUriUsingTree(TREE, "root/a.sqlite");

    /** A folder tree that is empty and creates every new document as DOC. */
    private static class TreeProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every call, whatever its method, answers with DOC in EXTRA_URI, which is where
         * DocumentsContract.createDocument reads the new document's URI.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DOC);
            return out;
        }
        /**
         * An empty cursor with the requested columns makes the chosen folder look empty.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(p); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Clicks an archive label or add_btn and an item of the menu it opens. */
    private void menuChoice(Activity act, View view, int item) {
        view.performClick();
        // Robolectric alert dialogs accept item clicks through the shadow; idling afterwards runs
        // what the item posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void archiveMenuEditsCopiesAndMovesTheArchive() throws Exception {
        // Registers the tree provider under "test.tree", the authority of TREE and DOC.
        Robolectric.buildContentProvider(TreeProvider.class).create("test.tree");
        File archive = new File(MapCacheUtil.getMapsDir(ctx), "a.sqlite");
        // The archive's bytes are read before any operation so that each copy can be compared with
        // the original.
        byte[] bytes = Files.readAllBytes(archive.toPath());
        SelZipArchiveAct act = start(false);
        // Item 2 of the label's menu opens the archive editor for a result with request code
        // 826462783, passing the name in "fn".
        menuChoice(act, line(act, "a.sqlite", 0), 2);
        ShadowActivity.IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(826462783, edit.requestCode);
        assertEquals("a.sqlite", edit.intent.getStringExtra("fn"));

        // Item 0 copies the archive and item 1 moves it; both first ask for a folder through
        // ACTION_OPEN_DOCUMENT_TREE with request code 30921.
        for (int item = 0; item < 2; item++) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // The shadow resolver sends whatever is written to DOC into this buffer, so the
            // written bytes can be compared.
            shadowOf(ctx.getContentResolver()).registerOutputStream(DOC, copy);
            menuChoice(act, line(act, "a.sqlite", 0), item);
            ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
            assertEquals(30921, pick.requestCode);
            // The folder pick is cleared so that the only started activity left afterwards is the
            // screen's own restart.
            shadowOf(act).clearNextStartedActivities();
            shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(TREE));
            assertArrayEquals(bytes, copy.toByteArray());
            // A copy keeps the source archive, and a move removes it.
            assertEquals(item == 0, archive.exists());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // After 200 ms the screen restarts itself exactly once.
            assertEquals(SelZipArchiveAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(act).getNextStartedActivity());
        }
    }

    @Test
    public void addMenuCreatesAndImportsArchives() throws Exception {
        SelZipArchiveAct act = start(false);
        menuChoice(act, act.findViewById(R.id.add_btn), 0);
        ShadowActivity.IntentForResult create = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AddEditMapZip.class.getName(), create.intent.getComponent().getClassName());
        // Creating a new archive starts AddEditMapZip with the same request code used for editing
        // one.
        assertEquals(826462783, create.requestCode);

        File src = write(new File(ctx.getCacheDir(), "imp.sqlite"), new byte[]{7, 8, 9});
        new File(ctx.getCacheDir(), "sub").mkdirs();
        // The second pick is a file URI inside "sub" whose last segment encodes "../imp.sqlite";
        // the same bytes are expected in imp.sqlite in the maps directory.
        Uri[] picks = {Uri.fromFile(src), Uri.parse(Uri.fromFile(new File(ctx.getCacheDir(), "sub")) + "/..%2Fimp.sqlite")};
        for (Uri picked : picks) {
            menuChoice(act, act.findViewById(R.id.add_btn), 1);
            ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
            // Importing asks for a single document with request code 17034.
            assertEquals(17034, pick.requestCode);
            shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(new File(MapCacheUtil.getMapsDir(ctx), "imp.sqlite").toPath()));
        // Nothing named imp.sqlite may appear in the parent of the storage path, so the encoded
        // ".." does not take the import outside the maps directory.
        assertFalse(new File(new File(MapCacheUtil.getStoragePath(ctx)).getParentFile(), "imp.sqlite").exists());
    }
}
