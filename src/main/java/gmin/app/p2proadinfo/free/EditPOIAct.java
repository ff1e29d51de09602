/*
 * Loads the POI row named by the "pid" extra, fills the name and description fields and shows the
 * group name. It closes with RESULT_CANCELED when no such row exists. The chosen group lives in
 * groupId: it starts from the row and is replaced by the group screen's result. OK writes the
 * trimmed texts and groupId back to the same row and returns RESULT_OK, while Cancel changes
 * nothing. The DatabaseHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.GroupDao;
import app.config.PoiDao;

/**
 * Edits a POI (extra "pid"): its name, description and group. The group is chosen on the group
 * screen (SelPoiGrpAct, md 0 / md2 2), which returns it as "gid".
 */
public class EditPOIAct extends Activity {
    /**
     * Matched in onActivityResult, so only the group screen's result changes the group.
     */
    static final int REQUEST_GROUP = 20131;

    private DatabaseHelper db;
    private long poiId = -1;
    /**
     * Null means no group. The boxed Long keeps a NULL column value as it is and writes it back
     * unchanged.
     */
    private Long groupId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_poi_act);
        db = new DatabaseHelper(getApplicationContext());
        poiId = getIntent().getLongExtra("pid", -1);
        final ContentValues poi = PoiDao.getPoi(poiId, this, db);
        // finish() does not end onCreate, so the return below is what stops the rest of setup for
        // a missing row.
        if (poi == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((EditText) findViewById(R.id.name_et)).setText(poi.getAsString(getString(R.string.tc_poi_name)));
        ((EditText) findViewById(R.id.desc_et)).setText(poi.getAsString(getString(R.string.tc_poi_desc)));
        groupId = poi.getAsLong(getString(R.string.tc_poi_grp));
        showGroup();

        findViewById(R.id.grp_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(EditPOIAct.this, SelPoiGrpAct.class);
                intent.putExtra("md", 0);
                intent.putExtra("md2", 2);
                // The current group is passed as a long "gid" only when one is set.
                if (groupId != null) {
                    intent.putExtra("gid", groupId.longValue());
                }
                startActivityForResult(intent, REQUEST_GROUP);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ContentValues cv = new ContentValues();
                // Both texts are trimmed, so a name made only of spaces is saved as an empty
                // string.
                cv.put(getString(R.string.tc_poi_name), ((EditText) findViewById(R.id.name_et)).getText().toString().trim());
                cv.put(getString(R.string.tc_poi_desc), ((EditText) findViewById(R.id.desc_et)).getText().toString().trim());
                // A null groupId stores NULL in the POI's group column.
                cv.put(getString(R.string.tc_poi_grp), groupId);
                // Only the three columns in cv change; the row's other columns keep their values.
                PoiDao.update(poiId, cv, EditPOIAct.this, db);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * The group's name on the group button, "-" without a group.
     */
    private void showGroup() {
        // A null lookup result also shows "-".
        final ContentValues group = groupId == null ? null : GroupDao.getGroup(groupId, this, db);
        ((Button) findViewById(R.id.grp_btn)).setText(group == null ? "-" : group.getAsString(getString(R.string.tc_grp_name)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without "gid", keeps the current group.
        if (requestCode == REQUEST_GROUP && resultCode == RESULT_OK && data != null && data.hasExtra("gid")) {
            // The -1 default never applies, since hasExtra was checked just before.
            groupId = data.getLongExtra("gid", -1);
            showGroup();
        }
    }

    @Override
    protected void onDestroy() {
        // This also runs when onCreate finished early for a missing POI, since db is created
        // before that check.
        if (db != null) db.close();
        super.onDestroy();
    }
}
