/*
 * Lets the user create, rename, describe or erase one .sqlite map file in the maps directory given
 * by MapCacheUtil.getMapsDir. The intent extra "fn" picks the mode. When it is absent or empty, a
 * new file is made, and the delete button and erase row are hidden. Otherwise onStart fills the
 * name and description from that file. OK passes the final name to FileTransfer to rename or
 * create the file and to store a non-empty description, then returns RESULT_OK. Delete and erase
 * each go through DeleteConfirmDialog: delete removes the file and closes the screen, while erase
 * clears the file's MapCacheDatabase on an AsyncTask behind a progress dialog and keeps the screen
 * open.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.DeleteConfirmDialog;
import app.config.FileTransfer;

import app.map.ui.FourUMapsSource;
import app.map.ui.MapCacheDatabase;
import app.map.ui.MapnikSource;
import app.map.ui.MapquestOsmSource;
import app.map.ui.OpenTopoAltSource;
import app.map.ui.OpenTopoSource;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class AddEditMapZip extends Activity
{
    Activity activity = this;
    AppDbInitializer configStore = null;
    DatabaseHelper dbHelper = null;
    Handler handler = null;
    ProgressDialog progressDialog = null;

    /**
     * Name of the map file being edited, read from extra "fn". Empty means create mode, and the
     * OK, delete and erase handlers all branch on it.
     */
    private String fileName = "";
    String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Maps directory from MapCacheUtil. File paths are built as mapDir + fileName, and no
     * separator is added here.
     */
    private String mapDir = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme( activity );
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_edit_mapzip);
        configStore = new AppDbInitializer( getApplicationContext() );
        dbHelper = new DatabaseHelper( getApplicationContext() );
        handler = new Handler();

        mapDir = MapCacheUtil.getMapsDir(activity);
        // ==== INTENT =============================
        if ( getIntent().hasExtra("fn") )
            fileName = getIntent().getStringExtra("fn");
        // Create mode has no file yet to delete or erase, so those controls are hidden.
        if ( fileName.isEmpty()) {
            findViewById(R.id.del_btn).setVisibility(View.GONE);
            findViewById(R.id.erase_rl).setVisibility(View.GONE);
        }

        // User Click
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name ends the click with no result set, so the screen stays open.
                String n = ((EditText) findViewById(R.id.name_et)).getText().toString();
                if (n == null || n.isEmpty())
                    return;
                // New and renamed files always get the extension, e.g. "trip" becomes
                // "trip.sqlite", while "trip.sqlite" stays unchanged.
                if (n.endsWith(".sqlite") == false)
                    n += ".sqlite";
                // In edit mode the file is renamed only when the name changed.
                if (!fileName.isEmpty()) {
                    // With an unchanged name no file call is made, yet the description below is
                    // still written under n.
                    if (!n.equals(fileName)) {
                        FileTransfer.renameMapFile(activity,mapDir,fileName,n);
                    }
                } else {
                    FileTransfer.createMapFile(activity, mapDir, n);
                }
                // An empty description is not written, so clearing the field leaves any stored
                // description as it was.
                if (((EditText) findViewById(R.id.desc_et)).getText().toString() != null
                        && !((EditText) findViewById(R.id.desc_et)).getText().toString().isEmpty()) {
                    FileTransfer.writeDescription(mapDir, n, ((EditText) findViewById(R.id.desc_et)).getText().toString());
                }
                activity.setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // User Click
        findViewById(R.id.del_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion happens only in deleteCallback, once the dialog reports the OK button.
                DeleteConfirmDialog.showDeleteDialog(view, "?", deleteCallback, false);
            }
        });
        // User Click
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        // User Click
        ( (ImageView)findViewById(R.id.fname_ico_dt) ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String n = ((EditText) findViewById(R.id.name_et)).getText().toString();
                String sourceName = "";
                try {
                    // Profile IDs 1 to 5 pick the map source whose name goes into the generated
                    // file name. Any other ID, a missing config value or a parse error leaves
                    // sourceName empty, and the name still gets its date part.
                    int profileID = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID)));
                    if ( profileID == 1 ) {
                        sourceName = new MapnikSource().getName();
                    } else if ( profileID == 2 ) {
                        sourceName = new MapquestOsmSource().getName();
                    } else if ( profileID == 3 ) {
                        sourceName = new FourUMapsSource().getName();
                    } else if ( profileID == 4 ) {
                        sourceName = new OpenTopoSource().getName();
                    } else if ( profileID == 5 ) {
                        sourceName = new OpenTopoAltSource().getName();
                    }
                } catch(Exception err) {};
                // Worked example, with S the source name and D today's date in year-month-day form
                // from %tF. An empty name gives "S_D.sqlite". "trip" gives "trip_S_D.sqlite", and
                // "trip.sqlite" gives the same result, since the extension is swapped for the
                // suffix. With no source name, "trip" gives "trip__D.sqlite".
                if ( n == null || n.isEmpty())
                    n = sourceName + String.format("_%tF.sqlite", new Date());
                else
                {
                    if ( n.endsWith(".sqlite") ) {
                        // replace changes every ".sqlite" in the name, not only the trailing one.
                        n = n.replace(".sqlite", "_" + sourceName + String.format("_%tF.sqlite", new Date()) );
                    } else {
                        n += "_" + sourceName + String.format("_%tF.sqlite", new Date());
                    }
                }
                ((EditText) findViewById(R.id.name_et)).setText(n);
            }
        });
        // User Click
        ( (ImageView)findViewById(R.id.desc_ico_dt) ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the current date and time in the device's locale formats, framed by
                // asterisks, at the end of the description.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                String t = " * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ";
                ((EditText) findViewById(R.id.desc_et)).append( t );
            }
        });
        // User Click
        findViewById(R.id.erase_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is anchored on the OK button view, and the callback compares arg1
                // with that same id.
                DeleteConfirmDialog.showDeleteDialog(activity.findViewById(R.id.ok_btn), "?", new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == R.id.ok_btn) {
                            // Erasing runs off the UI thread. The screen stays open afterwards,
                            // and the file name is unchanged.
                            new ArchiveTask(fileName).execute();
                        }
                        return false;
                    }
                }, false);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Closes the helper opened in onCreate.
        if ( dbHelper != null )
            dbHelper.close();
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

    @Override
    protected void onStart()
    {
        super.onStart();

        // This runs on every start, so the name and description fields are reloaded from the
        // stored file each time the screen becomes visible again, replacing unsaved edits.
        if ( fileName != null && !fileName.isEmpty() )
        {
            ((EditText) findViewById(R.id.name_et)).setText( fileName );
            // When a directory sits at the map's path, the field shows the text_FileNotExistsEx
            // message instead of a description that was read.
            if ( new File( mapDir + fileName ).isDirectory() )
                ((EditText) findViewById(R.id.desc_et)).setText( activity.getString( R.string.text_FileNotExistsEx) );
            else
                ((EditText) findViewById(R.id.desc_et)).setText( FileTransfer.readDescription(mapDir,fileName) );
        }
    }

    //= User Messages =====================================================================================
    Handler.Callback deleteCallback = new Handler.Callback() {
        // Acts only on the dialog's OK choice, and only in edit mode, since create mode has no
        // file name. It always returns false.
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) return false;
            if ( fileName != null && !fileName.isEmpty() ) {
                FileTransfer.deleteMapFile(activity, mapDir, fileName );
                activity.setResult(Activity.RESULT_OK);
                finish();
            }
            return false;
        }
    };

    //= Clear cache ====================================================
    class ArchiveTask extends AsyncTask<Void, Void, Integer>
    {
        String fileName = "";
        public ArchiveTask(String fileName)
        {
            this.fileName = fileName;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Works on the activity's current fileName. It opens that file's MapCacheDatabase,
            // clears all its data and deletes its files. Any exception is swallowed and the result
            // is always null, so onPostExecute cannot tell success from failure.
            if ( AddEditMapZip.this.fileName == null || AddEditMapZip.this.fileName.isEmpty() )
                return null;
            try
            {
                System.currentTimeMillis();
                MapCacheDatabase mcdb = new MapCacheDatabase(activity, AddEditMapZip.this.fileName);
                mcdb.clearAll();
                mcdb.closeAndDeleteFiles();
            }
            catch (Exception err)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Integer retCode)
        {
            // Errors from dismiss are ignored, for example when the activity's window has already
            // gone.
            if ( activity == null )
                return;
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            catch (Exception err) {}
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog cannot be cancelled, so the user waits for doInBackground to end. It is
            // kept in the activity's field so that onPostExecute can dismiss it.
            progressDialog = new ProgressDialog( activity );
            progressDialog.setMessage("...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
