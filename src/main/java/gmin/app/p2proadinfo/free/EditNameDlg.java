/*
 * Dialog for renaming one area stored in a MapCacheDatabase and changing its corner coordinates.
 * onCreate takes the row id from the "ari" extra and the database name from the "sqn" extra.
 * onStart finds the row and fills the name field, a bounds summary and four coordinate fields.
 * Pressing OK runs saveAndClose, which writes the name and bounds back and finishes with
 * RESULT_OK. loadRecord and saveAndClose each open their own MapCacheDatabase and call
 * closeAndDeleteFiles on it before returning.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppSettings;

import java.util.List;
import java.util.Locale;

import app.map.ui.MapCacheDatabase;

public class EditNameDlg extends Activity {
    private final Activity activity = this;

    /**
     * These default to "" and -1 when the extras are absent, and both are passed straight to
     * MapCacheDatabase.
     */
    String dbName = "";
    long recordId = -1;

    /**
     * Scans every area returned by getAreas and fills the views from the row whose "_id" equals
     * recordId. If no row matches, the fields keep their current text.
     */
    private void loadRecord() {

        MapCacheDatabase mcd = new MapCacheDatabase(activity, dbName);

        List<ContentValues> records = mcd.getAreas();

        for (ContentValues record : records) {
            if (record.getAsLong("_id").longValue() == recordId) {
                ((EditText) activity.findViewById(R.id.name_et)).setText(record.getAsString("arnme"));

                // The summary lists the top-right value first and the bottom-left value second,
                // for example "LAT: 52.12345 - 52.00000", with the LON line below it. Values are
                // shown with five decimals in the default locale.
                String detailBounds = "LAT: "
                        + String.format(Locale.getDefault(), "%.5f", record.getAsDouble("artrla")) + " - "
                        + String.format(Locale.getDefault(), "%.5f", record.getAsDouble("arblla")) + "\n"
                        + "LON: "
                        + String.format(Locale.getDefault(), "%.5f", record.getAsDouble("artrln")) + " - "
                        + String.format(Locale.getDefault(), "%.5f", record.getAsDouble("arblln"));
                ((TextView) activity.findViewById(R.id.desc_tv)).setText(detailBounds);

                ((EditText) activity.findViewById(R.id.topRight_lat_et)).setText(String.format(Locale.getDefault(), "%.5f", record.getAsDouble("artrla")));
                ((EditText) activity.findViewById(R.id.topRight_lon_et)).setText(String.format(Locale.getDefault(), "%.5f", record.getAsDouble("artrln")));
                ((EditText) activity.findViewById(R.id.bottomLeft_lat_et)).setText(String.format(Locale.getDefault(), "%.5f", record.getAsDouble("arblla")));
                ((EditText) activity.findViewById(R.id.bottomLeft_lon_et)).setText(String.format(Locale.getDefault(), "%.5f", record.getAsDouble("arblln")));
            }
        }

        mcd.closeAndDeleteFiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyDialogTheme(activity);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_name_dlg);

        // Without "ari" the dialog finishes as cancelled. The rest of onCreate still runs, because
        // finish only requests that the activity close.
        if (getIntent().hasExtra("ari")) {
            recordId = getIntent().getLongExtra("ari", -1);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

        if (getIntent().hasExtra("sqn")) {
            dbName = getIntent().getStringExtra("sqn");
        }

        findViewById(R.id.dlg_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose(v);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadRecord();

    }

    /**
     * Saves the edited name and boundaries of the area, then closes the dialog.
     *
     * @param view View
     */
    public void saveAndClose(View view) {
        // get new name
        String newName = ((EditText) activity.findViewById(R.id.name_et)).getText().toString() != null
                ? ((EditText) activity.findViewById(R.id.name_et)).getText().toString().trim()
                : "";

        // rename
        MapCacheDatabase mcd = new MapCacheDatabase(activity, dbName);
        // The rename happens before the bounds are parsed, so it is kept even when parsing below
        // fails.
        mcd.renameArea(recordId, newName);

        // update the boundaries; empty fields count as 0
        try {
            double newToLa = 0.0;
            String newToLaStrs = ((EditText) activity.findViewById(R.id.topRight_lat_et)).getText().toString();
            if (newToLaStrs != null && newToLaStrs.isEmpty() == false) {
                // The fields were filled using the default locale, which may use a decimal comma.
                // Replacing the comma lets "52,12345" parse as 52.12345.
                newToLa = Double.parseDouble(newToLaStrs.replace(",", "."));
            }

            double newToLn = 0.0;
            String newToLnStrs = ((EditText) activity.findViewById(R.id.topRight_lon_et)).getText().toString();
            if (newToLnStrs != null && newToLnStrs.isEmpty() == false) {
                newToLn = Double.parseDouble(newToLnStrs.replace(",", "."));
            }

            double newBoLa = 0.0;
            String newBoLaStrs = ((EditText) activity.findViewById(R.id.bottomLeft_lat_et)).getText().toString();
            if (newBoLaStrs != null && newBoLaStrs.isEmpty() == false) {
                newBoLa = Double.parseDouble(newBoLaStrs.replace(",", "."));
            }

            double newBoLn = 0.0;
            String newBoLnStrs = ((EditText) activity.findViewById(R.id.bottomLeft_lon_et)).getText().toString();
            if (newBoLnStrs != null && newBoLnStrs.isEmpty() == false) {
                newBoLn = Double.parseDouble(newBoLnStrs.replace(",", "."));
            }

            // Reached only if all four fields parse. Any text that Double.parseDouble rejects,
            // such as "abc", is caught below; the bounds update is skipped, yet the dialog still
            // closes with RESULT_OK.
            mcd.updateAreaBounds(recordId, newToLa, newToLn, newBoLa, newBoLn);
        } catch (Exception ignore) {
        }

        mcd.closeAndDeleteFiles();

        // end task
        setResult(RESULT_OK);
        finish();
    }


}
