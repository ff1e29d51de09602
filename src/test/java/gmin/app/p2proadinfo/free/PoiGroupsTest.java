/*
 * Drives the POI group picker SelPoiGrpAct and the group editor EditGroupAct under Robolectric,
 * then checks what they did through GroupDao, the activity result code and the result intent. Each
 * test starts the picker with the extras md, md2 and gid to choose a mode, clicks its widgets, and
 * reads the database or the returned intent. The assertions assume that the freshly created schema
 * holds two groups, ids 1 and 2, and that group 1 is the default.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.GroupDao;

@RunWith(RobolectricTestRunner.class)
public class PoiGroupsTest {
    /**
     * Application context shared by the schema setup, the started activities and every GroupDao
     * call, so all of them see the same database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void seed() {
        // The schema is created again before every test, so each test starts from the same two
        // seeded groups; db is a fresh helper over that schema.
        new AppDbInitializer(ctx).createSchema();
        db = new DatabaseHelper(ctx);
    }

    private Activity start(Class<? extends Activity> cls, Intent extras) {
        // Runs the activity through setup (create, start, resume) with an explicit intent that
        // carries the given extras, and returns the live instance for clicking.
        return Robolectric.buildActivity(cls, new Intent(ctx, cls).putExtras(extras)).setup().get();
    }

    /** The checkbox of the 1-based row i, as SelPoiGrpAct numbers it. */
    private CheckBox row(Activity act, int i) {
        // Row ids follow 1 + i * 10000 + 9999990, so row 1 is 10009991 and row 2 is 10019991; if
        // the activity numbers its checkboxes differently, every lookup here returns null.
        return act.findViewById(1 + i * 10000 + 9999990);
    }

    @Test
    public void modeZeroMakesTheCheckedGroupDefaultOrReturnsItsId() {
        // md2 1 makes the checked group the default and md2 2 returns its id; gid preselects group
        // 1 and then group 2, and ticking the other row (3 - md2) must untick the preselected one,
        // so the rows act as a single choice.
        for (int md2 = 1; md2 <= 2; md2++) {
            Activity act = start(SelPoiGrpAct.class, new Intent().putExtra("md", 0).putExtra("md2", md2).putExtra("gid", md2 == 1 ? 1L : 2L));
            assertTrue(row(act, md2).isChecked());
            row(act, 3 - md2).setChecked(true);
            assertFalse(row(act, md2).isChecked());
            act.findViewById(R.id.ok_btn).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
            // In md2 1, OK stores group 2 as the default in the database; in md2 2 nothing is
            // stored and the chosen id 1 comes back as the gid extra of the result.
            if (md2 == 1)
                assertEquals(2L, (long) GroupDao.findDefaultGroup(ctx, db).getAsLong("_id"));
            else
                assertEquals(1L, shadowOf(act).getResultIntent().getLongExtra("gid", -1));
        }
    }

    @Test
    public void withoutGidNoGroupIsPreselectedEvenAfterAnEarlierPick() {
        // An earlier pick in return-id mode must leave nothing behind that preselects a row on a
        // later start.
        Activity pick = start(SelPoiGrpAct.class, new Intent().putExtra("md", 0).putExtra("md2", 2).putExtra("gid", 2L));
        pick.findViewById(R.id.ok_btn).performClick();
        GroupDao.deleteGroup(1, ctx, db); // the default group is gone, so settings pass no "gid"
        Activity act = start(SelPoiGrpAct.class, new Intent().putExtra("md", 0).putExtra("md2", 1));
        assertFalse(row(act, 1).isChecked()); // group 2 is now the only row
        // With no row ticked, OK neither finishes the screen nor stores a default group.
        act.findViewById(R.id.ok_btn).performClick();
        assertFalse(act.isFinishing());
        assertNull(GroupDao.findDefaultGroup(ctx, db));
    }

    @Test
    public void modeThreeCheckboxesSetWhichGroupsAreShown() {
        // In md 3 every checkbox is written straight to the set of active group ids, and
        // chk_cnt_lbl shows how many are ticked, "2" for the seeded groups.
        Activity act = start(SelPoiGrpAct.class, new Intent().putExtra("md", 3));
        TextView count = act.findViewById(R.id.chk_cnt_lbl);
        assertEquals("2", count.getText().toString());
        row(act, 1).setChecked(false);
        // Unticking row 1 takes effect at once, without OK, leaving only group 2 active.
        assertEquals(Arrays.asList(2L), GroupDao.getActiveGroupIds(ctx, db));
        assertEquals("1", count.getText().toString());
        // Ticking row 1 again and unticking row 2 swaps the active set to group 1, and the count
        // stays at 1.
        row(act, 1).setChecked(true);
        row(act, 2).setChecked(false);
        assertEquals(Arrays.asList(1L), GroupDao.getActiveGroupIds(ctx, db));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void groupIsCreatedRenamedAndDeleted() {
        Activity list = start(SelPoiGrpAct.class, new Intent().putExtra("md", 3));
        ShadowActivity shadowList = shadowOf(list);

        list.findViewById(R.id.create_btn).performClick();
        // Creating starts EditGroupAct for a result without an "id" extra, which is how the editor
        // tells a new group from an existing one.
        Intent create = shadowList.getNextStartedActivityForResult().intent;
        assertFalse(create.hasExtra("id"));
        Activity edit = Robolectric.buildActivity(EditGroupAct.class, create).setup().get();
        ((EditText) edit.findViewById(R.id.grp_name)).setText(" Lakes ");
        ((EditText) edit.findViewById(R.id.grp_desc)).setText("swimming");
        // OK trims the name, so " Lakes " is stored as "Lakes", and returns the new row id in the
        // "id" extra.
        edit.findViewById(R.id.ok_btn).performClick();
        long id = shadowOf(edit).getResultIntent().getLongExtra("id", -1);
        assertEquals("Lakes", GroupDao.getGroup(id, ctx, db).getAsString(ctx.getString(R.string.tc_grp_name)));
        assertEquals("swimming", GroupDao.getGroup(id, ctx, db).getAsString(ctx.getString(R.string.tc_grp_desc)));
        // Handing that result back to the list makes it reload, giving three rows.
        shadowList.receiveResult(create, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(3, ((LinearLayout) list.findViewById(R.id.list_rows_ll)).getChildCount());

        ((View) row(list, 3).getParent()).performClick();
        // Clicking the row's parent view, not its checkbox, opens the editor for that group,
        // prefilled with its stored name.
        Intent rename = shadowList.getNextStartedActivityForResult().intent;
        edit = Robolectric.buildActivity(EditGroupAct.class, rename).setup().get();
        EditText name = edit.findViewById(R.id.grp_name);
        assertEquals("Lakes", name.getText().toString());
        name.setText("Rivers");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals("Rivers", GroupDao.getGroup(id, ctx, db).getAsString(ctx.getString(R.string.tc_grp_name)));

        // The same rename intent opens a second editor on the same group, this time to delete it.
        edit = Robolectric.buildActivity(EditGroupAct.class, rename).setup().get();
        edit.findViewById(R.id.delete_btn).performClick();
        // Delete asks for confirmation in a dialog; idling the main looper lets the work posted
        // after OK finish before the checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertNull(GroupDao.getGroup(id, ctx, db));
        // Only the two seeded groups remain.
        assertEquals(2, GroupDao.getGroups(ctx, db).size());
    }
}
