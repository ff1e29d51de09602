/*
 * Checks SelEvtsVisibleAct, the screen with one row per map event type, each row holding a
 * checkbox saved as a config flag, a count label and a clear button. The ROWS table ties each
 * row's views and config key to its event type. The single test seeds events, toggles every
 * checkbox, and then clears the rows in turn, checking both EventCounter and the labels after
 * every clear.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.EventCounter;

@RunWith(RobolectricTestRunner.class)
public class SelEvtsVisibleActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    // checkbox, config key, count label, clear button, event type
    private static final int[][] ROWS = {
            {R.id.police_cb, R.string.appCfg_mapEvtPoliceEnabled, R.id.evt_police_cnt, R.id.clear_evt_police, 1},
            {R.id.closed_road_cb, R.string.appCfg_mapEvtClosedRoadEnabled, R.id.evt_croad_cnt, R.id.clear_evt_croad, 6},
            {R.id.lights_cb, R.string.appCfg_mapEvtLightsEnabled, R.id.evt_lights_cnt, R.id.clear_evt_lights, 4},
            {R.id.bullet_g_cb, R.string.appCfg_mapEvtBulletgEnabled, R.id.evt_bullet_g_cnt, R.id.clear_evt_bullet_g, 7},
            {R.id.bullet_r_cb, R.string.appCfg_mapEvtBulletrEnabled, R.id.evt_bullet_r_cnt, R.id.clear_evt_bullet_r, 9},
            {R.id.bullet_b_cb, R.string.appCfg_mapEvtBulletbEnabled, R.id.evt_bullet_b_cnt, R.id.clear_evt_bullet_b, 10},
            {R.id.bullet_y_cb, R.string.appCfg_mapEvtBulletyEnabled, R.id.evt_bullet_y_cnt, R.id.clear_evt_bullet_y, 8}};

    private String text(Activity act, int id) {
        // Reads a label's current text, for comparison with a decimal count.
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void checkboxesSaveFlagsAndEachClearButtonDeletesOnlyItsTypeAfterConfirm() {
        // The schema seeds one type 1 event and one type 3 event; the counts below build on those.
        new AppDbInitializer(ctx).createSchema();
        DatabaseHelper db = new DatabaseHelper(ctx);
        // Row i gets i+1 events of its type; the seeded events are one of type 1 and one of type 3.
        for (int i = 0; i < ROWS.length; i++)
            for (int n = (ROWS[i][4] == 1 ? 1 : 0); n <= i; n++)
                EventCounter.addEvent(ctx, db, ROWS[i][4], 12.8, 51.7, 1000L);

        Activity act = Robolectric.buildActivity(SelEvtsVisibleAct.class).setup().get();
        for (int i = 0; i < ROWS.length; i++) {
            CheckBox cb = act.findViewById(ROWS[i][0]);
            // All event flags start enabled in the default config.
            assertEquals(true, cb.isChecked());
            cb.setChecked(false);
            // Unticking and then re-ticking only the even rows proves that the config follows the
            // last state: "1" for even rows and "0" for odd ones.
            cb.setChecked(i % 2 == 0);
            assertEquals(i % 2 == 0 ? "1" : "0", AppDbInitializer.readConfigValue(ctx, ctx.getString(ROWS[i][1])));
            assertEquals("" + (i + 1), text(act, ROWS[i][2]));
        }

        for (int i = 0; i < ROWS.length; i++) {
            // Each clear button only opens a confirmation; OK deletes, and idling the looper lets
            // the deletion and the label refresh finish.
            act.findViewById(ROWS[i][3]).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.ok_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = 0; j < ROWS.length; j++) {
                // After row i is cleared, rows 0..i read 0 and later rows keep j + 1; for example,
                // after i = 2, row 3 still shows 4.
                long expected = j <= i ? 0 : j + 1;
                assertEquals(expected, EventCounter.countEvents(ROWS[j][4], ctx, db));
                assertEquals("" + expected, text(act, ROWS[j][2]));
            }
        }
        // The seeded type 3 event belongs to no row, so no clear button touches it.
        assertEquals(1, EventCounter.countEvents(3, ctx, db));
        db.close();
    }
}
