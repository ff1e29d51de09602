/*
 * Runs a settings screen: onCreate makes the database helpers and the ad and attaches the button
 * and box listeners, and onStart fills the widgets from the stored config rows each time the
 * screen becomes visible. Most widgets write their config value as soon as they change, but the
 * two alert boxes, the POI types and the backup path are written only by the OK button, which then
 * closes the screen. Backup, restore, cloud sign-in and track import leave through other screens
 * and come back in onActivityResult. That method sets bcpPath, restoreUri or kmlUri and starts
 * FileTask or KmlLoadTask in the background, with kmlPickMode telling the two uses of the file
 * picker apart.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import android.app.Dialog;
import common.NetworkUtil;
import common.AppVersionInfo;

import gmin.app.p2proadinfo.free.map.Map4TrackOSM;
import gmin.app.p2proadinfo.free.map.RouteGeometry;

import app.config.AppSettings;
import app.config.ConsentChecker;
import app.config.AppDbInitializer;
import app.config.GroupDao;
import config.BackupManager;
import app.config.PermissionHelper;
import config.PurchaseChecker;
import app.config.DatabaseHelper;
import app.config.FileTransfer;
import app.config.PoiDao;

import storage.StorageAccessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.map.ui.TrackPoint;
import app.map.ui.ObjectListStore;
import app.map.ui.TrackLoader;
import track.MapHelper;

public class ScanListAct extends Activity {

    static MapHelper helper = new MapHelper();

    /**
     * Set to this in the instance initializer, so the anonymous listeners and the inner task
     * classes can pass it wherever a Context or an Activity is needed.
     */
    private Activity activity;
    /**
     * Modes handed to FileTask; its background step and its post step both branch on them, and any
     * other value makes both steps do nothing.
     */
    private static int MODE_BACKUP = 1, MODE_RESTORE = 2;
    AppDbInitializer settings;
    LinearLayout.LayoutParams rowParams;
    LinearLayout.LayoutParams rowParamsFill;
    LinearLayout.LayoutParams iconParams;
    LinearLayout.LayoutParams labelParams;

    /**
     * Loaded in onCreate, then paused, resumed and destroyed along with the activity in onPause,
     * onResume and onDestroy.
     */
    private AdView adView;

    private final boolean enabled = false;

    /**
     * Made in the instance initializer, so it binds to the looper of the thread that constructs
     * the activity; the color pickers and both tasks post their UI updates and delayed overlay
     * hiding through it.
     */
    Handler uiHandler;
    {
        activity = this;
        uiHandler = new Handler();
    }

    int widgetId;
    /**
     * Opened in onCreate and closed in onDestroy; onStart, saveSettings, the default group button
     * and FileTask all use it, so it has to exist before onStart runs.
     */
    DatabaseHelper dbHelper;

    //-------------------------------------------------------------------------
    private String bcpPath = null, selectedFileName = null;
    /**
     * Document a restore reads from; set by the picker result or the file manager result, and read
     * by FileTask on its background thread, so it must be set before a restore task is started.
     */
    private Uri restoreUri = null;

    /**
     * Uri of the last picked track document, handed to KmlLoadTask together with the layer name.
     */
    private Uri kmlUri = null;
    /**
     * True when the file picker was opened by the track button and false when it was opened by the
     * restore button; onActivityResult reads it to decide whether a picked file is a track or a
     * backup zip.
     */
    private boolean kmlPickMode = false;

    /**
     * A signed-in account goes on to startDriveBackup, which is the only place that stores ntbcp
     * as true; a failure goes to onSignInError, which unchecks the box.
     */
    private void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(account -> startDriveBackup(account)).addOnFailureListener(e -> onSignInError(e));
    }

    /**
     * On the first call the box is set from the ntbcp preference before any listener is attached,
     * so loading the state does not run the turn-on checks. Turning the box on runs the checks in
     * order (purchase, notification permission on Android 13 and later, enabled notifications,
     * network) and starts the sign-in only when each passes; turning it off clears ntbcp at once.
     */
    private void setupCloudBackupUi() {
        // load default:
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(sharedPref.getBoolean("ntbcp", false));

        ((CheckBox) findViewById(R.id.cloud_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean turnOn) {
                if (true == turnOn) {
                    // Unchecking here calls this listener again with turnOn false, which writes
                    // ntbcp=false, so the stored flag follows the box.
                    if (false == PurchaseChecker.hasValidPurchase(activity)) {
                        ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
                        // The dialog is only a notice: its callback returns false and does nothing
                        // else.
                        AppSettings.showDialog( activity, getString(R.string.text_PurchaseRenewalRquiredEx), null, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        return false;
                                    }
                                }
                        );
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // When the helper returns true this handler stops here, leaving the box
                        // checked while ntbcp keeps whatever value it had stored.
                        if (true == PermissionHelper.requestPermissions(activity, uiHandler, 6)) {
                            return;
                        }
                    }
                    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                    // With notifications off, the app's notification settings page opens and the
                    // box also stays checked without ntbcp being written.
                    if (!notificationManager.areNotificationsEnabled()) {
                        // Open notification settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivityForResult(intent, 9999);
                        return;
                    } else {
                        // A network state of 0 counts as no connection; unchecking the box then
                        // stores ntbcp=false through this same listener.
                        if (NetworkUtil.getNetworkState(activity) == 0) {
                            AppSettings.showToast( activity, getString( R.string.text_NoNetworkConn) );
                            ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
                            return;
                        }
                        requestDriveSignIn();
                    }
                } else {
                    // commit writes the flag before the handler returns; turning the box off needs
                    // no sign-in step.
                    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("ntbcp", false);
                    editor.commit();
                    return;
                }
            }
        });

        // The info icon only shows the two hint texts; its dialog callback does nothing.
        findViewById(R.id.cloud_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showDialog(activity, getString( R.string.text_NtBcpHint_2), getString( R.string.text_NtBcpHint_2_red), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message m) {
                        return false;
                    }

                });
                return;
            }
        });
    }


    /**
     * A failed account lookup unchecks the box, which also stores ntbcp=false, and says so.
     */
    private void onSignInError(Exception e) {
        ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
        AppSettings.showToast( activity, getString( R.string.text_SignInFailedX) );
    }

    /**
     * Reached only after a sign-in has succeeded; storing ntbcp=true here is what makes the box
     * come back checked on the next onStart.
     */
    private void startDriveBackup(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());
        new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(), credential
                ).setApplicationName(getString(R.string.app_name))
                .build();

        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("ntbcp", true);
        editor.commit();
        return;
    }

    /**
     * Backup needs directory access first: with access a FileTask backup starts at once, and
     * without it the helper is asked to request access instead. Restore always opens the file
     * picker, starting in the stored directory when access exists and with no start point
     * otherwise, and clears kmlPickMode so the picked file is read as a backup zip.
     */
    private boolean onBackupRestoreClick(View view) {
        if (view.getId() == R.id.bcp_btn) {
            StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
            if (true == storageAccessHelper.hasDirAccess(activity)) {
                new FileTask(MODE_BACKUP, "...").execute();
            } else {
                storageAccessHelper.requestDirAccess(activity);
            }

        } else if (view.getId() == R.id.rst_btn) {
            StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
            kmlPickMode = false;
            storageAccessHelper.pickFile(activity,  true == storageAccessHelper.hasDirAccess(activity) ? storageAccessHelper.getDirUri(activity) : null);
        }

        // Always returns true; the click listeners that call this ignore the value.
        return true;
    }


    /**
     * Opens the file manager in the backup folder: 83923 picks a folder, 83927 a backup zip.
     */
    private boolean openFileManager(int requestCode) {
        // The current backup path goes along as the start folder under the app_cfg_param_bcp_path
        // key, the same key the result is read from in onActivityResult.
        Intent intent = new Intent(activity, FileManagerActivity.class)
                .putExtra(getString(R.string.app_cfg_param_bcp_path), bcpPath);
        // Only the zip pick passes the filter mode and the backup zip suffix; the folder pick
        // under 83923 gets just the start path.
        if (requestCode == 83927) {
            intent.putExtra("md", FileManagerActivity.filterMode).putExtra("sf", getString(R.string.text_bcp_zipFileSuffix));
        }
        startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * Writes the values that have no change listener of their own (event alert audio, POI alert
     * audio, backup path and enabled POI types), each as an update of the config row whose name
     * column equals the key, then returns RESULT_OK and closes. Rows are only updated here, never
     * inserted, so a key missing from the table changes nothing.
     */
    private void saveSettings() {

        ContentValues cv = new ContentValues();
        String where;
        String whereArgs[] = new String[1];

        cv.clear();
        cv.clear();
        // boolVal stays 0 unless the box is checked, so the value column gets 1 or 0.
        Integer boolVal = 0;
        if (((CheckBox) activity.findViewById(R.id.eventAlert_cb)).isChecked()) {
            boolVal = 1;
            cv.put(getResources().getString(R.string.tc_cfg_param_value), boolVal);
        } else {
            cv.put(getResources().getString(R.string.tc_cfg_param_value), boolVal);
        }
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        whereArgs[0] = getResources().getString(R.string.appCfg_eventAlertAudioEnabled);
        dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, where, whereArgs);

        ///////////////////////////////////////////////////////////////////////////
        cv.clear();
        if (((CheckBox) activity.findViewById(R.id.poiAlertAudioEnabled_cb)).isChecked()) {
            boolVal = 1;
            cv.put(getResources().getString(R.string.tc_cfg_param_value), boolVal);
        } else {
            // Reset here because boolVal may still hold 1 from the event alert box above.
            boolVal = 0;
            cv.put(getResources().getString(R.string.tc_cfg_param_value), boolVal);
        }
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        whereArgs[0] = getResources().getString(R.string.appCfg_poiAlertAudioEnabled);
        dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, where, whereArgs);

        // The enabled types are joined in checkbox order as comma-separated ids; with only
        // poiAlertPetrol_cb and poiAlertViewpoint_cb checked the string is "104,103", and with
        // none checked it stays empty.
        String poiTypesStr = "";

        ///////////////////////////////////////////////////////////////////////////
        if (((CheckBox) activity.findViewById(R.id.poiAlertCofe_cb)).isChecked()) {
            poiTypesStr = "" + 101;
        }
        if (((CheckBox) activity.findViewById(R.id.poiAlertPetrol_cb)).isChecked()) {
            // A comma goes in only when an id is already present, so the string never starts or
            // ends with a comma.
            if (false == poiTypesStr.isEmpty())
                poiTypesStr += ",";
            poiTypesStr += "104";
        }
        if (((CheckBox) activity.findViewById(R.id.poiAlertSleep_cb)).isChecked()) {
            if (false == poiTypesStr.isEmpty())
                poiTypesStr += ",";
            poiTypesStr += "105";
        }
        if (((CheckBox) activity.findViewById(R.id.poiAlertTreeSit_cb)).isChecked()) {
            if (false == poiTypesStr.isEmpty())
                poiTypesStr += ",";
            poiTypesStr += "102";
        }
        if (((CheckBox) activity.findViewById(R.id.poiAlertViewpoint_cb)).isChecked()) {
            if (false == poiTypesStr.isEmpty())
                poiTypesStr += ",";
            poiTypesStr += "103";
        }
        if (((CheckBox) activity.findViewById(R.id.poiAlertMisc_cb)).isChecked()) {
            if (false == poiTypesStr.isEmpty())
                poiTypesStr += ",";
            poiTypesStr += "106";
        }

        cv.clear();
        // A null or empty path leaves the stored backup path as it is.
        if (null != this.bcpPath && this.bcpPath.length() > 0) {
            cv.put(getResources().getString(R.string.tc_cfg_param_value), this.bcpPath);
            where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
            whereArgs[0] = getResources().getString(R.string.app_cfg_param_bcp_path);
            dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, where, whereArgs);
        }

        ///////////////////////////////////////////////////////////////////////////
        cv.clear();
        // The types row is written even when the string is empty, so unchecking every type is
        // saved too.
        cv.put(getResources().getString(R.string.tc_cfg_param_value), poiTypesStr);
        where = getApplicationContext().getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        whereArgs[0] = getResources().getString(R.string.appCfg_poiTypesEnabled);
        dbHelper.getReadableDatabase().update(activity.getString(R.string.db_tbl_config), cv, where, whereArgs);

        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK);
        this.finish();
    }

    //-------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // The ad view is released first, then the database helper is closed, and the superclass
        // call comes last.
        if( adView != null ) {
            adView.destroy();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * For request 3894 on Android 13 and later, the app's notification settings page opens
     * whatever grantResults hold; any other code or an older version does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3894) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * One step of the POI alert range: the distance in metres that is stored and compared, and the
     * text shown for it on the screen.
     */
    class RangeOption {
        int meters;
        String label;

        public RangeOption(int meters, String label) {
            this.meters = meters;
            this.label = label;
        }
    }

    //-------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // onStart runs every time the screen becomes visible, so a value changed in a child
        // screen, such as the default group, shows when the user comes back.
        super.onStart();

        // Called on every start; setting the listener again replaces the earlier one rather than
        // adding a second.
        setupCloudBackupUi();

        ContentValues configRow;
        // configRow maps config names to their values; it is read once here and used by the path,
        // alert and range steps below.
        configRow = AppDbInitializer.readConfigMap(activity);

        //-------------------------------------------------------------------------
        ContentValues grpMap = GroupDao.findDefaultGroup(activity, dbHelper);
        // With no default group the button keeps the text it already had.
        if (null != grpMap) {
            ((Button) findViewById(R.id.default_grp_btn)).setText(
                          grpMap.getAsString(activity.getString(R.string.tc_grp_name))
            );
        }

        //-------------------------------------------------------------------------
        if (1 == Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_AllRoadMarkersEnabled)))) {
            ((CheckBox) findViewById(R.id.AllRoadMarkersEnable_cb)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.AllRoadMarkersEnable_cb)).setChecked(false);
        }

        // When setting this box or the road marker box above changes its state, the listener
        // attached in onCreate fires and writes the same 1 or 0 back to the config.
        if (1 == Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_AllPoiGrpMarkersEnabled)))) {
            ((CheckBox) findViewById(R.id.AllPoiGrpMarkersEnable_cb)).setChecked(true);
        } else {
            ((CheckBox) findViewById(R.id.AllPoiGrpMarkersEnable_cb)).setChecked(false);
        }

        //-------------------------------------------------------------------------
        ((TextView) findViewById(R.id.path1_name_tv)).setText(TrackLoader.baseName(configRow.getAsString(getString(R.string.appCfg_kmlFilePath1))));
        ((TextView) findViewById(R.id.path2_name_tv)).setText(TrackLoader.baseName(configRow.getAsString(getString(R.string.appCfg_kmlFilePath2))));
        ((TextView) findViewById(R.id.path3_name_tv)).setText(TrackLoader.baseName(configRow.getAsString(getString(R.string.appCfg_kmlFilePath3))));

        ///////////////////////////////////////////////////////////////////////////
        if (configRow.getAsInteger(activity.getString(R.string.appCfg_eventAlertAudioEnabled)) == 1) {
            ((CheckBox) activity.findViewById(R.id.eventAlert_cb)).setChecked(true);
        } else {
            ((CheckBox) activity.findViewById(R.id.eventAlert_cb)).setChecked(false);
        }

        // An entry other than 1 leaves the box unchecked, the same as for the event alert box
        // above.
        if (configRow.getAsInteger(activity.getString(R.string.appCfg_poiAlertAudioEnabled)) == 1) {
            ((CheckBox) activity.findViewById(R.id.poiAlertAudioEnabled_cb)).setChecked(true);
        } else {
            ((CheckBox) activity.findViewById(R.id.poiAlertAudioEnabled_cb)).setChecked(false);
        }

        // All six type boxes are cleared first, so a type missing from the stored list ends
        // unchecked; each parsed id then checks its box.
        ArrayList<Integer> poiTypes = PoiDao.parseIds(
                configRow.getAsString(activity.getString(R.string.appCfg_poiTypesEnabled)) );
        ((CheckBox) activity.findViewById(R.id.poiAlertCofe_cb)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.poiAlertPetrol_cb)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.poiAlertSleep_cb)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.poiAlertTreeSit_cb)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.poiAlertViewpoint_cb)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.poiAlertMisc_cb)).setChecked(false);

        // Ids outside the six cases match nothing and are ignored, and a repeated id just checks
        // the same box again.
        for (Integer poiType : poiTypes) {
            switch (poiType) {
                case 101:
                    ((CheckBox) activity.findViewById(R.id.poiAlertCofe_cb)).setChecked(true);
                    break;
                case 104:
                    ((CheckBox) activity.findViewById(R.id.poiAlertPetrol_cb)).setChecked(true);
                    break;
                case 105:
                    ((CheckBox) activity.findViewById(R.id.poiAlertSleep_cb)).setChecked(true);
                    break;
                case 102:
                    ((CheckBox) activity.findViewById(R.id.poiAlertTreeSit_cb)).setChecked(true);
                    break;
                case 103:
                    ((CheckBox) activity.findViewById(R.id.poiAlertViewpoint_cb)).setChecked(true);
                    break;
                case 106:
                    ((CheckBox) activity.findViewById(R.id.poiAlertMisc_cb)).setChecked(true);
                    break;
            }
        }

        ///////////////////////////////////////////////////////////////////////////
        distanceUnit = configRow.getAsInteger(activity.getString(R.string.appCfg_distanceUnit));
        // rangeIndex is the position of the largest step not above the stored range in the table
        // for the current unit. For example metric 2000 and 2500 give index 5 and imperial 1610
        // gives index 4. Below the smallest step rangeIndex keeps its previous value, 0 at first.
        poiAlertRange = configRow.getAsInteger(activity.getString(R.string.appCfg_currPOIalertRange));
        // The loop walks every step and keeps the last one whose metres are not above the stored
        // range, which works because both tables rise strictly; any unit other than 0 scans the
        // imperial table.
        for (int i = 0; i < (distanceUnit == 0 ? metricRanges.length : imperialRanges.length); i++) {
            if (poiAlertRange >= (distanceUnit == 0 ? metricRanges[i].meters : imperialRanges[i].meters)) {
                rangeIndex = i;
            }
        }
        // updateUnitsLabel reads distanceUnit, rangeIndex and poiAlertRange, so it runs only after
        // all three are set.
        updateUnitsLabel();

        ///////////////////////////////////////////////////////////////////////////
        int lineWidth = 5;
        try {
            // Any read or parse failure keeps the default width of 5; the setProgress call after
            // this calls the seekbar listener when the progress changes, writing the width back.
            lineWidth = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_routeLineWidth)));
        } catch (Exception exc) {
        }
        ((SeekBar) findViewById(R.id.route_width_seekBar)).setProgress(lineWidth);

        try {
            // On failure routeColor keeps its previous value, which is Color.RED before any pick.
            routeColor = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_routeLineColor)));
        } catch (Exception exc) {
        }
        ((Button) findViewById(R.id.route_color_btn)).setBackgroundColor(routeColor);

        try {
            // Same handling for the dark theme color, again falling back to Color.RED.
            routeColorDark = Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_routeLineColorThDark)));
        } catch (Exception exc) {
        }
        ((Button) findViewById(R.id.route_color_thdark_btn)).setBackgroundColor(routeColorDark);

        ///////////////////////////////////////////////////////////////////////////
        if (null == this.bcpPath) {
            // Only a null path is loaded from config, so a folder picked earlier in this
            // activity's life survives later onStart calls until OK writes it.
            this.bcpPath = configRow.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));
        }
        // A folder that cannot be read is created with mkdirs, together with any missing parent
        // folders.
        File bcpDir = new File(bcpPath);
        if (false == bcpDir.canRead()) {
            bcpDir.mkdirs();
        }
        this.bcpPath.trim().replace("/mnt", "").length();
        // Checked again as a directory; an exception while creating it is caught and the screen
        // still opens.
        bcpDir = new File(bcpPath);
        if (false == bcpDir.isDirectory()) {
            try {
                bcpDir.mkdirs();
            } catch (Exception exc2) {
            }
        }

    }

    //-------------------------------------------------------------------------

    String lastPath1 = "", lastPath2 = "", lastPath3 = "",
            lastTitle1 = "", lastTitle2 = "", lastTitle3 = "";

    private final int initialRange = 100;
    private final int minScanRange = 500, maxScanRange = 500, maxRangeMeters = 15000;

    /**
     * -1 until onStart reads it; saveRange and updateUnitsLabel pick the imperial table only for 1
     * and the metric table for any other value, while the onStart scan takes the metric table only
     * for 0.
     */
    private int distanceUnit = -1;
    /**
     * Ten metric steps in rising order; the plus button stops at the last index of this table.
     */
    final RangeOption[] metricRanges = new RangeOption[]{
            new RangeOption(50, "50 m"), new RangeOption(200, "200 m"), new RangeOption(500, "500 m"),
            new RangeOption(1000, "1 km"), new RangeOption(1500, "1,5 km"), new RangeOption(2000, "2 km"), new RangeOption(3000, "3 km"), new RangeOption(5000, "5 km"),
            new RangeOption(10000, "10 km"), new RangeOption(15000, "15 km")
    };
    /**
     * Ten imperial steps holding metres behind each yard or mile label, for example 1610 for "1
     * mi"; the same index points into either table, so switching units keeps the step position.
     */
    final RangeOption[] imperialRanges = new RangeOption[]{
            new RangeOption(55, "50 yd"), new RangeOption(219, "200 yd"), new RangeOption(547, "500 yd"),
            new RangeOption(1094, "1000 yd"), new RangeOption(1610,"1 mi"), new RangeOption(2414,"1.5 mi"),
            new RangeOption(3219, "2 mi"), new RangeOption(8047,"5 mi"), new RangeOption(16094,"10 mi"),
            new RangeOption(24140,"15 mi")
    };
    /**
     * Index into whichever table the unit selects; the plus and minus buttons keep it between 0
     * and 9.
     */
    private int rangeIndex = 0;

    /**
     * Stored range in metres; it can differ from the step at rangeIndex, as after a unit switch,
     * and then its metres are shown instead of a label.
     */
    private int poiAlertRange = -1;
    double lastDistance = -1;
    /**
     * Red is the fallback when a stored color cannot be parsed, and the starting color for each
     * picker until a value is read.
     */
    int routeColor = Color.RED, routeColorDark = Color.RED;

    Handler backgroundHandler = new Handler();

    //-------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied and the title feature requested before setContentView, because
        // window features cannot be requested once content has been set.
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme( activity );
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.scan_list_act );

        adView = (AdView) findViewById(R.id.adView);

        // The completion callback is empty; the ad request below is sent without waiting for it.
        MobileAds.initialize(
                activity,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });

        ConsentChecker consentChecker = new ConsentChecker();

        adView = (AdView) findViewById(R.id.adView);
        // The request is built by ConsentChecker for this activity before the ad view is made
        // visible.
        adView.loadAd(consentChecker.buildAdRequest( activity ));
        findViewById( R.id.adView).setVisibility( View.VISIBLE);

        //-------------------------------------------------------------------------

        settings = new AppDbInitializer( this.getApplicationContext() );
        // createSchema runs before dbHelper is made and before any config value is read in
        // onStart.
        settings.createSchema();
        dbHelper = new DatabaseHelper(getApplicationContext());

        //-------------------------------------------------------------------------
        AppSettings.setupThemeButton( activity, (Button) findViewById(R.id.uiThemeSel_btn) );
        findViewById(R.id.uiThemeSel_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openThemePicker( activity);
            }
        });

        //-------------------------------------------------------------------------
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            // Without extras widgetId keeps its default of 0; with extras but no widget id it
            // becomes INVALID_APPWIDGET_ID.
            widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        ((Button) findViewById(R.id.default_grp_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current default group id is sent as gid only when one exists; the picker
                // starts without a result, and onStart refreshes the button label on return.
                ContentValues grpMap = GroupDao.findDefaultGroup(activity, dbHelper);
                Intent intent = new Intent(activity, SelPoiGrpAct.class);

                // entries setup
                intent.putExtra("md", 0);
                intent.putExtra("md2", 1);
                if (null != grpMap)
                    intent.putExtra("gid", grpMap.getAsLong("_id"));

                intent.setAction(Intent.ACTION_PICK);
                ScanListAct.this.startActivity(intent);
            }
        });

        ((CheckBox) findViewById(R.id.AllRoadMarkersEnable_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each marker box writes "1" or "0" to its config entry as soon as it changes,
                // independent of the OK button.
                if( isChecked)
                    AppDbInitializer.updateConfigValue( activity, activity.getString( R.string.appCfg_AllRoadMarkersEnabled), "1");
                else
                    AppDbInitializer.updateConfigValue( activity, activity.getString( R.string.appCfg_AllRoadMarkersEnabled), "0");
            }
        });

        ((CheckBox) findViewById(R.id.AllPoiGrpMarkersEnable_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if( isChecked)
                    AppDbInitializer.updateConfigValue( activity, activity.getString( R.string.appCfg_AllPoiGrpMarkersEnabled), "1");
                else
                    AppDbInitializer.updateConfigValue( activity, activity.getString( R.string.appCfg_AllPoiGrpMarkersEnabled), "0");
            }
        });

        ((ImageView) findViewById(R.id.cfgRoadMarkers_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the road marker visibility screen; nothing is read back when it closes.
                Intent intent = new Intent(activity, SelEvtsVisibleAct.class);
                intent.setAction(Intent.ACTION_PICK);
                ScanListAct.this.startActivity(intent);
            }
        });

        ((ImageView) findViewById(R.id.cfgPoiGrpMarkers_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 3 of the same group picker the default group button opens with mode 0 and
                // md2 1.
                Intent intent = new Intent(activity, SelPoiGrpAct.class);
                intent.putExtra( "md", 3);
                intent.setAction(Intent.ACTION_PICK);
                ScanListAct.this.startActivity(intent);
            }
        });

        ((ImageView) findViewById(R.id.mem_mgr_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DiskSpaceInfoAct.class);
                intent.setAction(Intent.ACTION_PICK);
                ScanListAct.this.startActivity(intent);
                // This screen closes with RESULT_OK as soon as the disk space screen opens.
                setResult(RESULT_OK);
                finish();
            }
        });

        ///////////////////////////////////////////////////////////////////////////
        findViewById( R.id.files_path).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
                // A short press opens the directory settings of the storage helper.
                storageAccessHelper.showDirSettings(activity );
            }
        });
        findViewById( R.id.files_path).setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the in-app file manager to pick a folder; the result sets
                // bcpPath, which reaches the config only when OK is pressed.
                return openFileManager(83923);
            }
        });

        ///////////////////////////////////////////////////////////////////////////
        findViewById( R.id.ok_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK is the only control in this screen that runs saveSettings.
                saveSettings();
            }
        });

        //-------------------------------------------------------------------------
        findViewById(R.id.path1_btn_iv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
                // Marks the next picker result as a track, so onActivityResult does not read it as
                // a backup zip.
                kmlPickMode = true;
                storageAccessHelper.pickFile( activity, true == storageAccessHelper.hasDirAccess(activity) ? storageAccessHelper.getDirUri(activity) : null);
            }
        });


        findViewById(R.id.map4path_btn_iv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDbInitializer.readConfigValue( activity, getString( R.string.appCfg_kmlFilePath1));
                Intent intent = new Intent(ScanListAct.this, Map4TrackOSM.class);
                intent.putExtra( "am", new Integer( 2) );
                // Both map buttons use request 18239, with "am" set to 2 here and 3 for the screen
                // button; a result carrying "cla" closes this screen as well.
                ScanListAct.this.startActivityForResult(intent, 18239);
            }
        });

        findViewById(R.id.map4screen_btn_iv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ScanListAct.this, Map4TrackOSM.class);
                intent.putExtra( "am", new Integer( 3) );
                ScanListAct.this.startActivityForResult(intent, 18239);
            }
        });

        ///////////////////////////////////////////////////////////////////////////
        findViewById( R.id.evtAlert_vol_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( activity, ConfigAct.class);
                // ConfigAct gets cn=1 from this button and cn=101 from the POI alert button.
                intent.putExtra( "cn", 1 );
                startActivity( intent);
            }
        });

        findViewById( R.id.poiAlert_vol_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( activity, ConfigAct.class);
                intent.putExtra( "cn", 101 );
                startActivity( intent);
            }
        });

        findViewById( R.id.units_btn_iv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1, and any other value, including -1, becomes 0. The range
                // index is kept, so after metric 2000 at index 5 the imperial step there is 2414,
                // which differs from 2000, and the label shows "2000 m" until plus or minus is
                // pressed.
                distanceUnit = distanceUnit == 0 ? 1 : 0;
                AppDbInitializer.updateConfigValue(
                        activity, activity.getString( R.string.appCfg_distanceUnit), "" + distanceUnit );
                updateUnitsLabel();
            }
        });

        ((Button) findViewById(R.id.rangePlus_btn)).setTextSize(
               ((Button) findViewById(R.id.rangePlus_btn)).getTextSize() * 1.1f );
        ((Button) findViewById( R.id.rangeMinus_btn)).setTextSize(
               ((Button) findViewById(R.id.rangeMinus_btn)).getTextSize() * 1.2f );
        findViewById( R.id.rangePlus_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound uses the metric table length; both tables hold ten entries, so index 9
                // is the top in either unit.
                if ( rangeIndex < metricRanges.length - 1) {
                    rangeIndex++;
                }
                // Pressing at the top still saves, which stores the top step and also replaces a
                // stored range that matched no step.
                saveRange();
                updateUnitsLabel();
            }
        });



        findViewById( R.id.rangeMinus_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 the step stays put but saveRange still stores the first step, for
                // example 50 m in metric.
                if (rangeIndex > 0) {
                    rangeIndex--;
                }
                saveRange();
                updateUnitsLabel();
            }
        });

        // entries setup
        ((SeekBar) findViewById(R.id.route_width_seekBar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each progress change writes the width to config at once, including a
                        // change caused by setProgress in onStart.
                        AppDbInitializer.updateConfigValue( activity,
                                               activity.getString( R.string.appCfg_routeLineWidth),
                                               "" + progress );
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

        findViewById(R.id.route_color_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(activity
                        , new ColorPickerDialog.OnColorPickedListener() {
                    @Override
                    public void onColorPicked(String key, int color) {
                        // The field is updated so the next picker opens with this color; the
                        // button repaint is posted through uiHandler.
                        routeColor = color;
                        AppDbInitializer.updateConfigValue( activity,
                                               activity.getString( R.string.appCfg_routeLineColor),
                                               "" + color );
                        uiHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                ((Button) findViewById(R.id.route_color_btn)).setBackgroundColor(color);
                            }});
                    }
                }, "key", routeColor, Color.RED).show();
            }
        });


        findViewById(R.id.route_color_thdark_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorPickerDialog(activity
                        , new ColorPickerDialog.OnColorPickedListener() {
                    @Override
                    public void onColorPicked(String key, int color) {
                        // Same flow as the route color button, writing the dark theme color entry
                        // and repainting its own button.
                        routeColorDark = color;
                        AppDbInitializer.updateConfigValue( activity,
                                               activity.getString( R.string.appCfg_routeLineColorThDark),
                                               "" + color );
                        uiHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                ((Button) findViewById(R.id.route_color_thdark_btn)).setBackgroundColor(color);
                            }});
                    }
                }, "key", routeColorDark, Color.RED).show();
            }
        });


        // Row parameters use the horizontal form margin on both sides and 1 px above and below.
        rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH) , 1
                , activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH) , 1 );

        rowParamsFill = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rowParamsFill.setMargins( 0, 0, 0, 0);
        rowParamsFill.gravity = Gravity.CENTER_VERTICAL;

        // Icons are square, 0.8 of plusIcon_size on each side, cast down to whole pixels.
        iconParams = new LinearLayout.LayoutParams( (int) (0.8 * activity.getResources().getDimensionPixelSize( R.dimen.plusIcon_size))
                , (int) (0.8 * activity.getResources().getDimensionPixelSize( R.dimen.plusIcon_size)) );
        iconParams.setMargins( 0, 0, 0, 0);
        iconParams.gravity = Gravity.CENTER_VERTICAL;

        labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        labelParams.setMargins( activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH)
                , activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)
                , activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH)
                , activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)
        );
        labelParams.gravity = Gravity.CENTER_VERTICAL;


        //-------------------------------------------------------------------------
        findViewById( R.id.bcp_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backup and restore share one handler that branches on the view id.
                onBackupRestoreClick(v);
            }
        });
        //-------------------------------------------------------------------------
        findViewById( R.id.rst_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackupRestoreClick(v);
            }
        });
        findViewById( R.id.rst_btn).setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the in-app file manager filtered to backup zips instead of
                // the system picker; its result is handled under 83927.
                return openFileManager(83927);
            }
        });

        //-------------------------------------------------------------------------
        try {
            // An exception while showing the version or attaching the store listener is caught,
            // and the store button then has no listener.
            final AppVersionInfo avf = new AppVersionInfo();
            avf.showVersion( getApplicationContext(),
                    ((TextView) findViewById( R.id.appVersion_tv) ) );
            findViewById( R.id.appStore_btn).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    avf.openStore(activity, "", false);
                }
            });

        } catch (Exception exc) { }

        //-------------------------------------------------------------------------
        // more than ten quick taps on the label unlock the hidden offline options
        if( 0 == this.getSharedPreferences(
                          this.getPackageName(), Context.MODE_PRIVATE ).getInt(
                          this.getString( R.string.shPref_saf_kp1), 0
        ) ) {
            // While the shPref_saf_kp1 flag is 0 the three offline rows stay hidden and the tap
            // counter below is attached to the label.
            findViewById( R.id.offline_lbl_1).setVisibility( View.GONE);
            findViewById( R.id.offline_lbl_2_rl).setVisibility( View.GONE);
            findViewById( R.id.offline_lbl_3_rl).setVisibility( View.GONE);

            findViewById( R.id.mem_mgr_lbl).setOnClickListener( new View.OnClickListener() {
                // Kept in the listener, so it restarts at 0 when the activity is made again, while
                // the last tap time lives in the preferences.
                private int tapCount = 0;
                @Override
                public void onClick( View v) {
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    long ts = prefs.getLong(getString(R.string.shPref_saf_kp1_ts), 0);
                    // A tap within 600 ms of the stored time adds one and a slower tap resets the
                    // count to 0; the first tap of a run resets, so twelve quick taps in a row
                    // bring it to 11 and set the flag.
                    if (System.currentTimeMillis() - ts < 600) {
                        tapCount++;
                        if (tapCount > 10) {
                            editor.putInt(getString(R.string.shPref_saf_kp1), 1);
                        }
                    } else {
                        tapCount = 0;
                    }

                    // The time is stored on every tap, so each interval is measured from the tap
                    // just before it.
                    editor.putLong( getString(R.string.shPref_saf_kp1_ts), System.currentTimeMillis());
                    editor.commit();

                    // Once the flag is set the activity starts a new copy of itself and finishes,
                    // so onCreate runs again with the flag set and the offline rows stay visible.
                    if (tapCount > 10) {
                        Intent intent = new Intent( activity, activity.getClass() );
                        activity.startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }

                }
            });
            // While the offline rows are hidden the units label gets a click handler that does
            // nothing.
            findViewById( R.id.units_lbl).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v) {}
            });
        }

        //-------------------------------------------------------------------------
        findViewById( R.id.paid_info_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PurchaseProdAct.class );
                startActivity( intent );
            }
        });
    }

    /**
     * Stores the POI alert range chosen with the plus and minus buttons.
     */
    private void saveRange() {
        // Turns the current step into metres: metric index 3 stores 1000 and imperial index 3
        // stores 1094.
        poiAlertRange = (distanceUnit == 1 ? imperialRanges : metricRanges)[rangeIndex].meters;
        AppDbInitializer.updateConfigValue(activity, getString(R.string.appCfg_currPOIalertRange), "" + poiAlertRange);
    }

    /**
     * Only values of 1 show "mi"; 0 and any other value show "km". The POI alert range shows its
     * label, or its metres when it is none of the table's.
     */
    private void updateUnitsLabel() {
        // For example imperial index 4 with a stored 1610 shows "1 mi", while a stored 1600 at the
        // same index shows "1600 m".
        RangeOption range = (distanceUnit == 1 ? imperialRanges : metricRanges)[rangeIndex];
        ((TextView) findViewById(R.id.poiAlertRange_tv)).setText(range.meters == poiAlertRange ? range.label : poiAlertRange + " m");
        if (distanceUnit == 1) {
            ((Button) findViewById( R.id.units_btn_iv)).setText( "mi");
        }
        else {
            ((Button) findViewById( R.id.units_btn_iv)).setText( "km");
        }
    }

    //-------------------------------------------------------------------------
    private void requestDriveSignIn() {
        // Requests the email and the drive.file scope; the result returns to onActivityResult
        // under 31047, which hands it to handleSignInResult.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
        startActivityForResult(client.getSignInIntent(), 31047);
    }

    /**
     * Shows a cancelable dialog holding at most four lines of text; FileTask uses it to report
     * where a backup was written.
     */
    public void showFileMessage(String mssg) {
        final Dialog dialog = new Dialog( activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.tmessage);
        dialog.setTitle( getString( R.string.text_File) );
        AppSettings.styleDialog(dialog);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.alert_text1)).setMaxLines(4);
        ((TextView) dialog.findViewById(R.id.alert_text1)).setText(mssg);
        dialog.show();
    }
    //-------------------------------------------------------------------------
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results are handled before the RESULT_OK check because a cancelled sign-in must
        // also uncheck the cloud box, which stores ntbcp=false through its listener.
        if (requestCode == 31047) {
            if (resultCode == RESULT_OK && data != null) {
                handleSignInResult(data);
            } else {
                ((CheckBox) findViewById(R.id.cloud_cb)).setChecked(false);
                AppSettings.showToast( activity, getString( R.string.text_SignInFailedX) );
            }
            return;
        }

        // Each branch below needs RESULT_OK; any other result code ends here and leaves the fields
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
        } else {
            return;
        }

		if (requestCode == 17032) {
	        StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
	        // The directory from the result is stored, and AppDbInitializer.migrateBcpPath runs
	        // only when the helper then reports access.
	        storageAccessHelper.storeDirUri(activity, data);
	        if (true == storageAccessHelper.hasDirAccess(activity)) {
	            AppDbInitializer.migrateBcpPath( activity );
	        }

		} else
        if (requestCode == 17033) {
	        StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
	        storageAccessHelper.storeDirUri(activity, data);
	        if (true == storageAccessHelper.hasDirAccess(activity)) {
	            AppDbInitializer.migrateBcpPath( activity );
	            // Same steps as 17032, and once access exists a backup starts at once with the
	            // wait message.
	            new FileTask(MODE_BACKUP, getResources().getString(R.string.text_backup_waitMsg)).execute();
	        }

        } else
        if (requestCode == 17034 && false == this.kmlPickMode) {
            StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
            // restoreUri is set before the task starts; a file whose name lacks the backup zip
            // suffix is dropped with no message.
            this.restoreUri = storageAccessHelper.getPickedFileUri(activity, data);
            String uriFileName = storageAccessHelper.getFileName(getApplicationContext(), this.restoreUri);
            if (true == uriFileName.endsWith(getString(R.string.text_bcp_zipFileSuffix))) {
                new FileTask(MODE_RESTORE, getResources().getString(R.string.text_restore_waitMsg)).execute();
            }

        } else
        if (requestCode == 1224) {
            // nothing to do
        } else
        if (requestCode == 18239) {
            // A "cla" extra makes this screen finish too, with RESULT_CANCELED; without it nothing
            // happens.
            if (data != null && data.hasExtra("cla")) {
                setResult( RESULT_CANCELED);
                finish();
                return;
            }

        } else
        if (requestCode == 83923) {
            // The picked folder replaces bcpPath only in memory; saveSettings writes it and the
            // next backup uses it.
            this.bcpPath = data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));

        } else
        if (requestCode == 83927) {
            // A result without a path is ignored; otherwise the chosen file becomes a file Uri in
            // restoreUri and a restore starts.
            if (false == data.hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path))) {
                return;
            }
            this.selectedFileName = data.getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));
            this.restoreUri = Uri.fromFile(new File(this.selectedFileName));
            new FileTask( MODE_RESTORE, "...").execute();

        } else
        if (requestCode == 17034 && true == kmlPickMode) {
            StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
            kmlUri = storageAccessHelper.getPickedFileUri(activity, data);
            String uriFileName = storageAccessHelper.getFileName(activity, kmlUri);
            ((TextView) findViewById(R.id.path1_name_tv)).setText( uriFileName);
            // The name shown comes from the picked Uri; the path stored is a copy of the document
            // under that name in the app's files folder. The track is parsed in the background
            // into the serKML1 layer.
            File kmlCopy = new File(getFilesDir(), uriFileName);
            try {
                // An IOException during the copy is caught; the parse below reads the picked Uri,
                // not the copy.
                FileTransfer.copy(getContentResolver().openInputStream(kmlUri), new FileOutputStream(kmlCopy));
            } catch (IOException e) {
            }
            new KmlLoadTask( kmlUri, activity.getString( R.string.serKML1_fileName)).execute();
            // Path 1 is set to the copy in the app's files folder, whose name is the one the label
            // shows.
            AppDbInitializer.updateConfigValue(activity
                    , getString(R.string.appCfg_kmlFilePath1), kmlCopy.getPath());

        }
    }

    /**
     * Runs a backup or a restore off the main thread and reports the outcome; it reads bcpPath,
     * restoreUri and dbHelper from the activity when doInBackground runs, not when the task is
     * made.
     */
    class FileTask extends AsyncTask<Void, Void, Integer> {

        public FileTask( int mode, String mssg) {
            this.message = mssg;
            this.mode = mode;
        }

        /**
         * Name returned by createBackup; onPostExecute looks for a file with this name in the
         * stored directory.
         */
        String result = "";
        String message;
        int mode;

        @Override
        protected Integer doInBackground(Void... arg0) {
            if (this.mode == MODE_BACKUP) {
                result = BackupManager.createBackup( bcpPath, activity, dbHelper, true);
            } else
            if (this.mode == MODE_RESTORE) {
                BackupManager.restoreBackup(false, BackupManager.defaultFlags, restoreUri, activity, dbHelper);
            }
            // The return value is 1 in both modes and only signals the end; the outcome travels
            // through the result field.
            return 1;
        }

        @Override
        protected void onPreExecute() {
            // The progress overlay covers the screen while the task runs; each mode hides it in
            // its own way afterwards.
            findViewById( R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute( Integer nExp) {
            // After a restore the overlay shows the OK text for 1.6 s, then the activity starts a
            // new copy of itself and finishes, so onCreate and onStart read the restored data
            // afresh.
            if (this.mode == MODE_RESTORE) {
                ((TextView) findViewById(R.id.progress_spinner_tv)).setText(
                        getResources().getString(R.string.text_ok));
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                uiHandler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

                        Intent intent = new Intent( activity, activity.getClass() );
                        activity.startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 1600);
            } else
            if (this.mode == MODE_BACKUP) {
                // The overlay is hidden first, so the early returns below leave no spinner behind.
                findViewById( R.id.running_circle_progress_rl).setVisibility(View.GONE);

                // pathStub is the name of the backup zip just made; it stays empty when none was
                // made.
                String pathStub = "", storageType = "";
                if (result != null) {
                        pathStub = result;
                }
                StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
                Uri bcpFileRootUri = storageAccessHelper.getDirUri(activity);
                // Without a stored directory, or without a file of that name in it, no message is
                // shown.
                if( null == bcpFileRootUri) {
                    return;
                }
                DocumentFile fBcp = DocumentFile.fromTreeUri(activity, bcpFileRootUri).findFile(pathStub);
                if( null == fBcp ) {
                    return;
                }
                bcpFileRootUri = fBcp.getUri();
                // A document path with a colon is split: the text after the last colon, with a
                // separator in front, becomes the shown path, so "x:Backup/b.zip" gives
                // "/Backup/b.zip", and the text before the first colon picks the device label when
                // it contains dirUriStrPattern_primary and the card label otherwise.
                if (bcpFileRootUri.getPath().contains(":")) {
                    pathStub = (File.separator + bcpFileRootUri.getPath().substring(
                                 bcpFileRootUri.getPath().lastIndexOf(":") + 1)) ;
                    if( bcpFileRootUri.getPath().substring( 0, bcpFileRootUri.getPath().indexOf( ":")).contains(
                                  getString( R.string.dirUriStrPattern_primary))) {
                        storageType = getString(R.string.text_DeviceStorageC);
                    } else {
                        storageType = getString(R.string.text_SDcardStorageC);
                    }
                } else {
                    // A path with no colon is reported as device storage and shows the bare file
                    // name returned by the backup.
                    storageType = getString(R.string.text_DeviceStorageC);
                }
                ScanListAct.this.showFileMessage(storageType + "\n" + pathStub);
            }
        }

    }


    /**
     * Parses a picked track off the main thread, stores its points under the given layer name,
     * then shows OK or failed on the overlay for a moment.
     */
    class KmlLoadTask extends AsyncTask<Void, Void, Integer> {
        
        Uri kmlUri;
        String layerName;
        public KmlLoadTask( Uri kmlUri, String layerName) {
            this.kmlUri = kmlUri;
            this.layerName = layerName;
        }

        boolean success = false;

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                ObjectListStore objectListStore = new ObjectListStore();
                long timeStamp = System.currentTimeMillis();
                ArrayList<TrackPoint> points = TrackLoader.loadTrackFromUri(getApplicationContext(), kmlUri);
                timeStamp = System.currentTimeMillis();
                // A track needs at least two points; the route is analysed before saving, and with
                // fewer points an empty list is saved under the layer name.
                if (points.size() > 1) {
                    RouteGeometry geom = new RouteGeometry();
                    geom.analyzeRoute(points, activity);
                    success = true;
                    objectListStore.saveItems(activity, points, layerName);
                } else {
                    success = false;
                    objectListStore.saveItems(activity, new ArrayList<TrackPoint>(), layerName);
                }
            } catch( Exception exc ) {
                // Any exception, from loading, analysing or saving, ends as a failed import on the
                // overlay.
                success = false;
            }
            return 1;
        }

        @Override
        protected void onPreExecute() {
            findViewById( R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute( Integer nExp) {
            if( activity == null ) return;
            // success is written by the background step and read here, after it has finished.
            if( success ) {
                ((TextView) findViewById(R.id.progress_spinner_tv)).setText(
                        getResources().getString(R.string.text_ok));
            } else {
                ((TextView) findViewById(R.id.progress_spinner_tv)).setText(
                        getResources().getString(R.string.text_failed));
            }
            // The result text stays for 1.8 s, then the text is cleared and the overlay hidden.
            uiHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.progress_spinner_tv)).setText( "" );
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                }
            }, 1800);
        }

    }
}
