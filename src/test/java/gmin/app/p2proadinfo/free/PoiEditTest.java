/*
 * Tests two editing paths against the seeded database. The first is EditPOIAct for a POI's name,
 * description and group. The second is the photo viewer together with the screen that edits a
 * photo's title and description. The group is chosen through SelPoiGrpAct, whose result is fed
 * back to the editor by hand. The photo test writes a real PNG and its table row before opening
 * the viewer. Both tests read the stored values back to confirm the save.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.PhotoRepository;
import app.config.PoiDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Editing a POI (name, description, group) and viewing and describing its photo.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiEditTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Used to insert the photo row and to read saved rows back.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        new AppDbInitializer(ctx).createSchema();
        db = new DatabaseHelper(ctx);
    }

    @Test
    public void poiNameDescriptionAndGroupAreSaved() {
        // POI 4 is seeded as "Motel X1" in the default group.
        EditPOIAct edit = Robolectric.buildActivity(EditPOIAct.class, new Intent(ctx, EditPOIAct.class).putExtra("pid", 4L)).setup().get();
        assertEquals("Motel X1", ((EditText) edit.findViewById(R.id.name_et)).getText().toString());
        assertEquals(ctx.getString(R.string.text_DefaultGroup), ((Button) edit.findViewById(R.id.grp_btn)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_et)).setText("Motel X2 ");
        ((EditText) edit.findViewById(R.id.desc_et)).setText("New rooms");

        // The group button starts the group picker for a result. md, md2 and gid, the current
        // group 1, are checked as sent.
        edit.findViewById(R.id.grp_btn).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(SelPoiGrpAct.class.getName(), pick.getComponent().getClassName());
        assertEquals(0, pick.getIntExtra("md", -1));
        assertEquals(2, pick.getIntExtra("md2", -1));
        assertEquals(1L, pick.getLongExtra("gid", -1));
        // The picker's answer goes straight to the editor, and group 2 then shows as the
        // gastronomy group label.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("gid", 2L));
        assertEquals(ctx.getString(R.string.text_GrpDriverGastronomy), ((Button) edit.findViewById(R.id.grp_btn)).getText().toString());

        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        ContentValues poi = PoiDao.getPoi(4, ctx, db);
        // The trailing space typed above is trimmed on save.
        assertEquals("Motel X2", poi.getAsString(ctx.getString(R.string.tc_poi_name)));
        assertEquals("New rooms", poi.getAsString(ctx.getString(R.string.tc_poi_desc)));
        assertEquals(2L, (long) poi.getAsLong(ctx.getString(R.string.tc_poi_grp)));
    }

    @Test
    public void photoIsShownAndItsTitleEditedThroughTheDescriptionScreen() throws Exception {
        File dir = new File(ctx.getFilesDir(), "photos");
        dir.mkdirs();
        // A real 40 × 30 PNG is written so the viewer has an image file to decode.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p1.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put(ctx.getString(R.string.tc_cuphoto_cuId), 1);
        row.put(ctx.getString(R.string.tc_cuphoto_fname), "p1.png");
        row.put(ctx.getString(R.string.tc_cuphoto_title), "Terrace");
        // The photo row is linked to item 1 by cuId and to the file by name. Its id is then looked
        // up through PhotoRepository because the insert assigns it.
        db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_cuphoto), null, row);
        long photoId = PhotoRepository.getPhotos(1, ctx, db).get(0).getId();

        // The viewer gets the photo id, the folder holding the file in "pfd", and an empty "cn".
        ActivityController<PhotoViewAct> view = Robolectric.buildActivity(PhotoViewAct.class, new Intent(ctx, PhotoViewAct.class)
                .putExtra("id", photoId).putExtra("pfd", dir.getPath()).putExtra("cn", "")).setup();
        assertEquals("Terrace", ((TextView) view.get().findViewById(R.id.title_tv)).getText().toString());
        // The image view is the first child of photo_fl, and its drawable must hold a decoded
        // bitmap.
        android.widget.ImageView photo = (android.widget.ImageView) ((FrameLayout) view.get().findViewById(R.id.photo_fl)).getChildAt(0);
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());

        view.get().findViewById(R.id.edit_btn).performClick();
        // The edit button starts the description editor, which is then built from that same
        // intent.
        Intent editIntent = shadowOf(view.get()).getNextStartedActivity();
        EditDescrTextAct edit = Robolectric.buildActivity(EditDescrTextAct.class, editIntent).setup().get();
        assertEquals("Terrace", ((EditText) edit.findViewById(R.id.title_etv)).getText().toString());
        ((EditText) edit.findViewById(R.id.title_etv)).setText("Sunny terrace");
        ((EditText) edit.findViewById(R.id.descr_etv)).setText("South side");
        edit.findViewById(R.id.ok_btn).performClick();

        // The viewer goes through stop and restart, as on returning from the editor, and must then
        // show the saved title and description.
        view.pause().stop().restart().start().resume();
        assertEquals("Sunny terrace", ((TextView) view.get().findViewById(R.id.title_tv)).getText().toString());
        assertEquals("South side", ((TextView) view.get().findViewById(R.id.descr_tv)).getText().toString());
    }
}
