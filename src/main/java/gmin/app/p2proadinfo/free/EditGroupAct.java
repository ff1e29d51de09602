/*
 * Screen for creating, editing or deleting one group row through GroupDao. onCreate reads an
 * optional "id" extra; when it is absent, groupId stays -1, the screen acts as a new-group form
 * and the delete button is hidden. onStart fills the name and description fields from the stored
 * row. The OK, delete and cancel buttons all go to handleButtonClick, which saves, asks for delete
 * confirmation, or cancels, and hands a result back to the caller.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import app.config.AppSettings;
import app.config.DeleteConfirmDialog;
import app.config.DatabaseHelper;
import app.config.GroupDao;

public class EditGroupAct extends Activity {
    private final Activity activity = this;
    private DatabaseHelper dbHelper;
    /**
     * -1 marks a new group that is not yet in the database; any other value is the row id the
     * caller passed in the "id" extra.
     */
    private long groupId = -1;

    /**
     * Copies the stored name and description into the two edit fields, and does nothing for a new
     * group or when GroupDao returns no row. The column keys come from string resources, the same
     * keys handleButtonClick writes when saving.
     */
    private void loadGroup() {
        if (groupId == -1) {
            return;
        }

        ContentValues cv = GroupDao.getGroup(groupId, activity, dbHelper);

        if (cv == null) {
            return;
        }

        ((EditText) activity.findViewById(R.id.grp_name)).setText(cv.getAsString(activity.getString(R.string.tc_grp_name)));
        ((EditText) activity.findViewById(R.id.grp_desc)).setText(cv.getAsString(activity.getString(R.string.tc_grp_desc)));

    }

    /**
     * Runs when the confirmation dialog reports a choice. Only a message whose arg1 equals
     * R.id.ok_btn deletes the row and finishes with RESULT_OK and no extras; the callback returns
     * false in every case.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) {
                return false;
            }

            if (groupId != -1) {
                GroupDao.deleteGroup(groupId, activity, dbHelper);
                setResult(RESULT_OK);
                finish();
            }

            return false;
        }
    };

    /**
     * Dispatches on the view id. Returns false only when OK is pressed with a blank name, which
     * leaves the screen open; otherwise it returns true.
     */
    public boolean handleButtonClick(View v) {
        Intent i = new Intent();

        if (v.getId() == R.id.ok_btn) {

            String _name = ((EditText) activity.findViewById(R.id.grp_name)).getText().toString();

            // A name made only of spaces, such as "   ", trims to length 0 and is rejected.
            if (_name == null || _name.trim().length() == 0) {
                return false;
            }

            ContentValues cv = new ContentValues();
            cv.clear();
            cv.put(getApplicationContext().getResources().getString(R.string.tc_grp_name), _name.trim());
            cv.put(getApplicationContext().getResources().getString(R.string.tc_grp_desc), ((EditText) activity.findViewById(R.id.grp_desc)).getText().toString().trim());

            // An insert yields the new row id and an update reuses groupId, so on save the caller
            // always gets the affected row's id in the "id" extra.
            long _id = -1;
            if (groupId == -1) {
                _id = GroupDao.insertGroup(cv, activity, dbHelper);
            } else {
                GroupDao.updateGroup(groupId, cv, activity, dbHelper);
                _id = groupId;
            }

            i.putExtra("id", _id);
            setResult(RESULT_OK, i);
            finish();
        }

        if (v.getId() == R.id.delete_btn) {
            // This only shows the dialog; the deletion itself waits for deleteCallback.
            DeleteConfirmDialog.showDeleteDialog(v, "?", deleteCallback, false);
        }

        if (v.getId() == R.id.cancel_btn) {
            setResult(RESULT_CANCELED, i);
            finish();
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.applyTheme(activity);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_poi_group);

        // Opened here and closed in onDestroy; every GroupDao call in this class uses it.
        dbHelper = new DatabaseHelper(getApplicationContext());

        if (getIntent().hasExtra("id")) {
            groupId = getIntent().getLongExtra("id", -1L);
        }

        // A new group has nothing to delete, so the button is hidden and never gets a listener.
        if (groupId == -1) {
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleButtonClick(v);
                }
            });
        }

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Refills the fields every time the activity starts; this runs after onCreate has set the
     * layout and groupId.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadGroup();
    }
}
