/*
 * Lists the map archive files in the maps directory, each with the ways and areas stored in its
 * cache database. It lets the user mark one default archive (mode 0) or switch archives on and off
 * (other modes), and open action menus for archives, ways and areas. onCreate rescans the
 * directory into MapZipRepository and reads the mode and pick mode from the extras "md" and "d4s".
 * onStart fills the free-space table and calls refreshMapList, which rebuilds every row and also
 * runs on each filter edit and after deletes. The row listener classes keep this activity as owner
 * and call back into refreshMapList and MapActionTask, while results of started screens come back
 * through onActivityResult.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.FileTransfer;
import app.config.GroupRecord;
import app.config.MapZipRepository;
import app.config.TimeFormatter;

import gmin.app.p2proadinfo.free.map.MapOverlayUtil;
import gmin.app.p2proadinfo.free.map.RouteGeometry;

import storage.StorageAccessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.map.ui.MapCacheDatabase;
import app.map.ui.ObjectListStore;
import app.map.ui.TileSourceInfo;
import app.map.ui.TrackLoader;
import app.map.ui.TrackPoint;

public class SelZipArchiveAct
        extends Activity {

    /**
     * A mode of -1 means no "md" extra was given, and onCreate then cancels and finishes. The
     * activity field points at this instance so inner and row listener classes can reach it.
     */
    public SelZipArchiveAct() {
        logTag = "XXX_SelZipArchAct";
        activity = this;
        appConfig = null;
        dbHelper = null;
        handler = null;
        mapsDirPath = "";
        mode = -1;
        pendingRequest = -1;
        lastSelectedId = -1;
        pickMode = false;
        pendingFileName = "";
        pendingAction = -1;
    }

    /**
     * Rebuilds the whole list from scratch: it empties list_rows_ll, then adds one MapRowLayout
     * for each repository record that is not a directory, holding a checkbox, a file label and the
     * filtered way and area lines of that archive. It needs dbHelper and mode, so it must not run
     * before onCreate has set them.
     */
    final void refreshMapList() {
        TextView tv = null;
        String tmpStr = null;
        String tstampstr = "";

        LinearLayout.LayoutParams layoutParamsTxt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTxt.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);

        ((LinearLayout)activity.findViewById(R.id.list_rows_ll)).removeAllViews();


        // The filter is matched case-insensitively against way short names and area labels; an
        // empty filter shows every line.
        String workNameFilter = ((EditText)activity.findViewById(R.id.name_filter_et)).getText().toString();

        // -1 here means no archive is marked as default yet.
        long workSelectedId = MapZipRepository.getDefaultId(activity, dbHelper);

        String workZipPath4download = AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download));

        StorageAccessHelper storageAccessHelper = new StorageAccessHelper();
        StorageAccessHelper.DirectoryInfo dirInfo = storageAccessHelper.getDirectoryInfo(activity,
                MapCacheUtil.getMapsDir(activity));

        // Header shows the volume name in parentheses, then on a new line the display path of the
        // maps directory.
        tv = (TextView) activity.findViewById(R.id.map_data_dir_tv);


        tv.setText("( " + dirInfo.getVolumeName() +
                " )\n" + dirInfo.getDisplayPath());


        int fileRowCount = 0;
        int idBase = 0;

        // Directory entries are skipped before fileRowCount is counted, so view ids stay consecutive
        // for the file rows only.
        for (GroupRecord rec : MapZipRepository.getAll(activity, dbHelper)) {
            // Full path from the stored directory and file name; its length later feeds the size
            // shown in the label.
            File mapCacheDbFile = new File(rec.getValues().getAsString(activity.getString(R.string.tc_directory)) +
                    "/" +
                    rec.getValues().getAsString(activity.getString(R.string.tc_fname)));
            if (mapCacheDbFile.isDirectory()) {
                continue;
            }

            fileRowCount++;

            long rowId = rec.getId();

            if (mode == 0 && workSelectedId == -1) {
                // select default ZIP files for GPX download
                // workZipPath4download is loaded from app configuration


                File file = new File(MapCacheUtil.getMapsDir(activity) +
                        File.separator +
                        workZipPath4download);

                // When the saved download archive can't be read from the maps directory, the saved
                // path is cleared in the configuration. Otherwise the record whose trimmed file
                // name equals it becomes the default, and its checkbox is checked below.
                if (!file.canRead()) {
                    AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download),
                            "");
                }
                else {
                    tmpStr = rec.getValues().getAsString(activity.getString(R.string.tc_fname));
                    if (tmpStr.trim().equals(workZipPath4download)) {
                        MapZipRepository.setDefault(rowId, activity, dbHelper);
                        workSelectedId = rowId;
                    }
                }

            }

            // Rows are built as MapRowLayout because uncheckOtherRows finds rows by that type.
            MapRowLayout rowLayout = new MapRowLayout(activity, rec.getValues().getAsString(activity.getString(R.string.tc_fname)));
            rowLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));

            // view ids of a row: base + 1 checkbox, + 2 edit button, + 3 label
            CheckBox cb = new CheckBox(activity);
            // Each row gets a block of ids 10000 wide. The first file row (fileRowCount = 1) has
            // base 10009990, so its checkbox is 10009991, edit button 10009992 and label 10009993.
            // uncheckOtherRows relies on checkbox ids being unique.
            idBase = 9999990 + 10000 * fileRowCount;
            cb.setId(idBase+1);

            RelativeLayout.LayoutParams rlpStart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlpStart.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlpStart.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rowLayout.addView(cb, rlpStart);

            // In mode 0 only the default record is checked; in other modes the box mirrors
            // tc_is_enabled, where 1 means checked.
            if (mode == 0) {
                if (rowId == workSelectedId) {
                    cb.setChecked(true);
                }
                else {
                    cb.setChecked(false);
                }
            }
            else {
                if (rec.getValues().getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1) {
                    cb.setChecked(true);
                }
                else {
                    cb.setChecked(false);
                }

            }

            ImageView imgBt = new ImageView(activity);
            imgBt.setClickable(true);
            imgBt.setId(idBase+2);
            imgBt.setBackgroundResource(R.drawable.btn_ok_cancel_selector);
            imgBt.setImageResource(R.drawable.ic_edit_white);
            imgBt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH));


            RelativeLayout.LayoutParams rlpEnd = new RelativeLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height));
            rlpEnd.addRule(RelativeLayout.CENTER_VERTICAL);
            rlpEnd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlpEnd.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
            rlpEnd.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

            TextView fileLabel = new TextView(activity);
            fileLabel.setId(idBase+3);

            // Layout for the scrolling content column, placed right of the checkbox by its id,
            // which is why the checkbox id is set first.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            rlp.addRule(RelativeLayout.RIGHT_OF, cb.getId());


            long fileLen = mapCacheDbFile.length();
            // Label is the file name followed by the size from formatShortFileSize, with spaces
            // between them.
            fileLabel.setText("  " + rec.getValues().getAsString(activity.getString(R.string.tc_fname)) +
                    "    " +
                    Formatter.formatShortFileSize(activity, fileLen));



            AppSettings.applyTextStyle(activity, fileLabel, R.style.dataForm_labelStyle);
            fileLabel.setTextColor(AppSettings.getAttrColor(activity, R.attr.textWhiteColor));
            // Tapping the file label opens the map menu for this archive. Copy and move only store
            // what to do and then ask for a target folder; the transfer itself runs in
            // onActivityResult once the folder arrives. Edit starts AddEditMapZip with the file
            // name under "fn" and request code 826462783, which triggers a rescan on return.
            fileLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aV) {

            AppSettings.showMapMenu(SelZipArchiveAct.this.activity, "?", new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message message) {

                            // rec is the loop variable of this iteration, so each row's menu acts
                            // on its own record.
                            String zipFName = rec.getValues().getAsString(activity.getString(R.string.tc_fname));

                            if (message.arg1 == R.id.copy_map ||
                                    message.arg1 == R.id.move_map) {

                                // These pending fields must survive until the folder picker
                                // answers with request code 30921.
                                pendingAction = message.arg1;
                                pendingFileName = zipFName;

                                SelZipArchiveAct.this.openDirectoryPicker(activity);
                                return false;
                            }


                            if (message.arg1 == R.id.move_map ||
                                    message.arg1 == R.id.copy_map) {
                                transferMap( zipFName ,message.arg1);
                                return  false;
                            }


                            if (message.arg1 == R.id.edit_map) {
                                Intent intent = new Intent(SelZipArchiveAct.this.activity, AddEditMapZip.class);
                                intent.putExtra("fn", zipFName);

                                intent.setAction(Intent.ACTION_PICK);
                                activity.startActivityForResult(intent, 826462783);
                                return  false;
                            }



                            return false;
                        }
                    });

                }
            });

            // List all map cache

            LinearLayout vgMapsCache = new LinearLayout(activity);
            vgMapsCache.setOrientation(LinearLayout.VERTICAL);

            vgMapsCache.addView(fileLabel, layoutParamsTxt);

            String archiveName = rec.getValues().getAsString(activity.getString(R.string.tc_fname));
            // The archive's database is opened only to read its ways and areas, and
            // closeAndDeleteFiles is called after both loops.
            MapCacheDatabase mapCacheDatabase =
                    new MapCacheDatabase(activity, archiveName);

            Calendar calendar = Calendar.getInstance();
            // Each way becomes one blue line: short name, two tabs, provider, two tabs, then the
            // update time, or "?" when updt_ts is -1.
            for (ContentValues way : mapCacheDatabase.getWays()) {
                calendar.setTimeInMillis(way.getAsLong("updt_ts"));
                String wayPath = way.getAsString("way_fname");
                // The short name is the text after the last separator, e.g. "/maps/r/route.gpx"
                // gives "route.gpx". With no separator, lastIndexOf gives -1 and the whole string
                // is kept.
                String shFname = wayPath.substring(wayPath.lastIndexOf(File.separator)+1, wayPath.length());

                if (workNameFilter != null &&
                        workNameFilter.length() > 0) {
                    // The filter is tested only against the short name, not the provider or time.
                    if (!shFname.toLowerCase().contains(workNameFilter.toLowerCase())) {
                        continue;
                    }
                }

                tstampstr =  shFname +
                        "\t\t" +
                        way.getAsString("provider") +
                        "\t\t";
                if (way.getAsLong("updt_ts").equals(-1L)) {
                    tstampstr += "?";
                }
                else {
                    tstampstr += TimeFormatter.format(activity, calendar);
                }

                tv = new TextView(activity);
                AppSettings.applyTextStyle(activity, tv, R.style.dataForm_labelStyle);
                tv.setTextColor(AppSettings.getAttrColor(activity, R.attr.textBlueColor));
                tv.setText(tstampstr);
                tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        0);
                vgMapsCache.addView(tv, layoutParamsTxt);

                // Final copies of the way's data are handed to the row listener that acts on this
                // line.
                final long wayId = way.getAsLong("_id");
                final String provider = way.getAsString("provider").trim();
                final int provId = way.getAsInteger("prov_id");

                // Way lines take taps only outside pick mode; in pick mode they are grayed and get
                // no listener.
                if (!pickMode) {
                    tv.setOnClickListener(new RowNameClickListener(this, archiveName, wayId, provider, provId, wayPath));
                }
                else {
                    tv.setTextColor(AppSettings.getAttrColor(activity, R.attr.textGrayColor));
                }

            }

            // Each area becomes a line with its quoted name, or, when the name is blank, its
            // latitude and longitude ranges with five decimals in the default locale.
            for (ContentValues area : mapCacheDatabase.getAreas()) {
                String regionName = "";
                // For example, with artrla 52.1 and arblla 52.0 in a dot-decimal locale the text
                // begins "LAT: 52.10000 - 52.00000".
                regionName += "LAT: " + String.format(Locale.getDefault(), "%.5f", area.getAsDouble("artrla")) +
                        " - " +
                        String.format(Locale.getDefault(), "%.5f", area.getAsDouble("arblla"));
                regionName += "\t\t";
                regionName += "LON: " + String.format(Locale.getDefault(), "%.5f", area.getAsDouble("artrln")) +
                        " - " + String.format(Locale.getDefault(), "%.5f", area.getAsDouble("arblln"));

                calendar.setTimeInMillis(area.getAsLong("updt_ts"));
                tstampstr = "";
                if (!area.getAsString("arnme").trim().isEmpty()) {
                    tstampstr = "\"" + area.getAsString("arnme").trim() + "\"";

                }
                else {
                    tstampstr = regionName;
                }

                // The filter is checked before the provider and time are appended, so it can match
                // only the name or the coordinate text.
                if (workNameFilter != null &&
                        workNameFilter.length() > 0) {
                    if (!tstampstr.toLowerCase().contains(workNameFilter.toLowerCase())) {
                        continue;
                    }
                }
                tstampstr =  tstampstr +
                        "\t\t" +
                        area.getAsString("provider") +
                        "\t\t";

                if (area.getAsLong("updt_ts").equals(-1L)) {
                    tstampstr += "?";
                }
                else {
                    tstampstr += TimeFormatter.format(activity, calendar);
                }
                // A named area also gets its coordinate ranges appended in parentheses at the end
                // of the line.
                if (!area.getAsString("arnme").trim().isEmpty()) {
                    tstampstr += "\t\t" +
                            "( " + regionName + " )";

                }

                tv = new TextView(activity);
                AppSettings.applyTextStyle(activity, tv, R.style.dataForm_labelStyle);
                tv.setTextColor(AppSettings.getAttrColor(activity, R.attr.textBlueColor));
                tv.setText(tstampstr);
                tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                        0);
                vgMapsCache.addView(tv, layoutParamsTxt);

                final long regionId = area.getAsLong("_id");



                // Areas are the reverse of ways: they take taps only in pick mode and are grayed
                // otherwise.
                if (pickMode) {
                    tv.setOnClickListener(new WayRowClickListener(this, regionId, archiveName, area));
                }
                else {
                    tv.setTextColor(AppSettings.getAttrColor(activity, R.attr.textGrayColor));
                }
            }

            mapCacheDatabase.closeAndDeleteFiles();

           // Wrapping the column in a horizontal scroll lets long tab-separated lines scroll
           // sideways instead of wrapping.
           HorizontalScrollView hsv = new HorizontalScrollView(activity);
            hsv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
           hsv.addView(vgMapsCache);

            rowLayout.addView(hsv, rlp);


            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {

                }
            });

            ((LinearLayout)activity.findViewById(R.id.list_rows_ll)).addView(rowLayout);



            // The listener is attached after the initial setChecked calls, so building the list
            // does not write anything to the repository.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton aButtonView, boolean isChecked) {

                    // uncheckOtherRows runs first because each box it unchecks fires this listener
                    // with false, which calls clearDefault. Setting this row as default afterwards
                    // keeps those clears from wiping the new default.
                    if (mode == 0) {
                        // only one default archive may be checked
                        if (isChecked) {

                            uncheckOtherRows(aButtonView.getId());

                            MapZipRepository.setDefault(rowId, activity, dbHelper);

                        }
                        else {
                            MapZipRepository.clearDefault(activity, dbHelper);

                        }
                    }
                    else {
                        // Outside mode 0 each box independently stores 1 or 0 in tc_is_enabled for
                        // its record, then the counter is refreshed.
                        ContentValues cv = new ContentValues();
                        cv.clear();
                        if (isChecked) {
                            cv.put(activity.getString(R.string.tc_is_enabled), 1);
                        }
                        else {
                            cv.put(activity.getString(R.string.tc_is_enabled), 0);
                        }


                        MapZipRepository.update(rowId, cv, activity, dbHelper);
                        updateCheckedCount();
                    }

                }
            });
        }




        ((LinearLayout)activity.findViewById(R.id.list_rows_ll)).invalidate();

        // Outside mode 0 the counter is refreshed once the rows are built.
        if (mode != 0) {
            updateCheckedCount();
        }

    }

//----------------------------------------------------------------------------------------------------
    class MapActionTask
            extends AsyncTask<Void, Void, Integer> {

        /**
         * Both flags are written in doInBackground; only failed is read later, by onPostExecute.
         */
        boolean hasMultiplePoints = false;
        boolean failed = false;


        public MapActionTask(int anActionId, long aRowId, String aProvider, int aProvId,
                                 String aWayPath, String aDatabasePath, String aKmlPath) {
            actionId = anActionId;
            rowId = aRowId;
            provider = aProvider;
            provId = aProvId;
            wayPath = aWayPath;
            databasePath = aDatabasePath;
            kmlPath = aKmlPath;
        }


        @Override
        protected void onPreExecute() {
            // The progress overlay stays visible until onPostExecute hides it.
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        /**
         * Loads the way's points from its archive, runs RouteGeometry on them, writes them to
         * kmlPath and records the way and archive names in the configuration. Then, depending on
         * the action, it sets a result and finishes the activity. Any exception stops the steps
         * and sets failed.
         */
        @Override
        protected Integer doInBackground(Void... aVoid) {

            try {
                ObjectListStore objectListStore = new ObjectListStore();

                long st0, st1;

                st0 = System.currentTimeMillis();
                ArrayList<TrackPoint> gpxArrayList =
                        TrackLoader
                                .loadTrackFromDb(rowId,
                                        wayPath, databasePath, activity);



                st1 = System.currentTimeMillis();

                RouteGeometry rg = new RouteGeometry();
                rg.analyzeRoute(gpxArrayList, activity);

                // Fewer than two points are not written as a track; an empty list is written to
                // kmlPath instead.
                if (gpxArrayList.size() > 1) {
                    hasMultiplePoints = true;

                    objectListStore.saveItems(activity, gpxArrayList, kmlPath);
                }
                else {
                    hasMultiplePoints = false;

                    objectListStore.saveItems(activity, new ArrayList<TrackPoint>(), kmlPath);
                }

                // For example, way path "/w/route.gpx" and archive "/m/area.sqlite" store
                // "route.gpx ( area.sqlite )". The OK button in mode 0 outside pick mode refuses
                // to finish while this value is empty.
                AppDbInitializer.updateConfigValue(activity, getString(R.string.appCfg_kmlFilePath1),
                        wayPath.substring(wayPath.lastIndexOf(File.separator) + 1) +
                                " ( " +
                                databasePath.substring(databasePath.lastIndexOf(File.separator)+1) +
                                " )");


                // Use on map returns RESULT_OK with extra "cla" set to 1.
                if (actionId == R.id.use_on_map_btn) {
                    Intent intent = new Intent();
                    intent.putExtra("cla", 1);
                    setResult(RESULT_OK, intent);
                    activity.finish();
                }


                // Reload and download store the provider's map profile ordinal and the archive as
                // the current download archive, then return "sdm" (the action), "wai" (the way id)
                // and "sqn" (the archive). Edit name sets no result and leaves the screen open.
                if (actionId == R.id.reload_btn ||
                        actionId == R.id.download_btn) {

                    TileSourceInfo tileSource = MapOverlayUtil.createMapProfile(provId);

                    AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_currMapProfileID),
                            "" + tileSource.getOrdinal());

                    AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download),
                            databasePath);

                    Intent intent = new Intent();
                    intent.putExtra("sdm", actionId);
                    intent.putExtra("wai", rowId);
                    intent.putExtra("sqn", databasePath);

                    setResult(RESULT_OK, intent);
                    activity.finish();

                }

            }
            catch (Exception aE) {
                // Any exception in the steps above ends up here.
                failed = true;
            }
            // Every path returns null; the result value is not used. A failure is shown in
            // onPostExecute.
            return null;
        }


        @Override
        protected void onPostExecute(Integer o) {
            if (activity == null)
                return;

            // Hides the overlay shown in onPreExecute and reports a failure with a message.
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
            if (failed)
                AppSettings.showMessage(activity, getString(R.string.text_failed));
        }




        final int actionId;
        final long rowId;
        final String wayPath;
        final String provider;
        final int provId;
        final String databasePath;
        final String kmlPath;
    }

///////////////////////////////////////////////////////////////////////////////////
    class MapRowLayout
            extends RelativeLayout {

        /**
         * Row container that remembers which archive file it shows.
         */
        public MapRowLayout(Context aContext, String anmapFileName) {
            super(aContext);

            fileName = anmapFileName;
        }

        final String fileName;
    }
///////////////////////////////////////////////////////////////////////////////////

    private void transferMap(String zipFileName, int actionId) {
        // Copies (move flag false) or moves (true) the named archive from the maps directory to
        // the folder saved from the picker. It runs synchronously on the calling thread, with the
        // overlay shown around the call.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);


        if(actionId==R.id.copy_map) {
            FileTransfer.transfer(activity, MapCacheUtil.getMapsDir(activity), zipFileName,  getSavedMapsDirUri(activity), false);
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

        } else if(actionId==R.id.move_map) {
            FileTransfer.transfer(activity, MapCacheUtil.getMapsDir(activity), zipFileName,  getSavedMapsDirUri(activity), true);
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

        }

    }

    private void scanMapFiles() {
        // Rebuilds the repository from disk: it clears all records, then inserts one per ".sqlite"
        // file in mapsDirPath, compared case-insensitively so "Roads.SQLITE" counts, with its
        // name, directory and size. A missing directory leaves the repository empty.
        MapZipRepository.clearAll(activity,dbHelper);

        File dir = new File(mapsDirPath);
        if (!dir.isDirectory()) return;

        String[] fileList = dir.list();
        ContentValues cv=new ContentValues();

        for (String f : fileList) {
            if (f.toLowerCase().endsWith(".sqlite")) {
                if (!new File(mapsDirPath+f).isDirectory()) {
                    // The same ContentValues object is reused, so it is cleared before each insert
                    // to drop the previous file's values.
                    cv.clear();
                    cv.put(activity.getString(R.string.tc_fname), f);
                    cv.put(activity.getString(R.string.tc_directory), mapsDirPath);
                    cv.put(activity.getString(R.string.tc_fsize_bytes),
                            new Long(MapCacheUtil.getFileSize(activity, mapsDirPath+f)));

                    MapZipRepository.insert(cv,  activity, dbHelper);
                }
            }
        }
    }

    /**
     * Copies a picked document into destFolderPath under its display name, in 16 KiB chunks. Any
     * exception, including the name check below, is printed and swallowed, and both streams are
     * closed in finally.
     */
    private void copyDocumentToDir(Context context, Uri documentUri, String destFolderPath) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            int bytesRead = 0;
            byte[] buffer = new byte[16384];

            File directory = new File(destFolderPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(documentUri);

            StorageAccessHelper saf = new StorageAccessHelper();

            String fileName = saf.getFileName(context,documentUri);
            saf.queryDocument(context,documentUri);

            final String dstPath = destFolderPath + File.separator + fileName;
            // The canonical target must lie under the canonical folder plus a separator; a name
            // like "../x.sqlite" resolves outside it and throws before anything is written.
            String destinationPath = new File(dstPath).getCanonicalPath();
            String basePath = directory.getCanonicalPath();
            if (!destinationPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }

            // The canonical path is split at its last "/" into folder and file name, so a name
            // with subfolders, e.g. "sub/a.sqlite", gets those folders created first.
            String destinationFname = destinationPath.substring(destinationPath.lastIndexOf("/") + 1);
            destinationPath = destinationPath.substring(0, destinationPath.lastIndexOf("/"));

            File fileDir = new File(destinationPath);
            fileDir.mkdirs();

            File newFile = new File(destinationPath, destinationFname);
            newFile.createNewFile();
            fileOutputStream = new FileOutputStream(newFile);

            // Copies until read returns -1 at end of stream; a read of 0 also ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            fileOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
            }
        }
    }

    private void takeUriPermission(Context context, Uri uri, String logTag) {
        try {
            // Asks to keep read and write access to the picked URI; a SecurityException is ignored
            // and the URI is still saved.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Set by the map menu before the folder picker opens and read when its result arrives.
     */
    private int pendingAction;
    private String pendingFileName;

    /**
     * Saves the picked folder URI as a string in shared preferences named after the package. A
     * null intent leaves any earlier value in place.
     */
    private void saveMapsDirUri(Activity context, Intent data) {
        if (data != null) {
            Uri selectedUri = data.getData();
            takeUriPermission(context, selectedUri, logTag);
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(context.getString(R.string.shPref_saf_MapsDirUri), selectedUri.toString());
            editor.commit();
        }
    }

    /**
     * An empty stored string means no folder has been picked yet, and null is returned.
     */
    public Uri getSavedMapsDirUri(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String uriString = sharedPreferences.getString(context.getString(R.string.shPref_saf_MapsDirUri), "");

        if (uriString.isEmpty()) {
            return null;
        } else
            return Uri.parse(uriString);
    }

    final private String logTag;

    /**
     * Opens the system folder picker with request code 30921, asking for read, write and
     * persistable access; onActivityResult handles the answer.
     */
    public void openDirectoryPicker(Activity aActivity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        aActivity.startActivityForResult(intent, 30921);
    }



    /**
     * Cancelled results return without a restart. Every OK result, including codes not handled
     * here such as 18392, restarts this activity after 100 ms with the same mode and pick mode so
     * the list is rebuilt.
     */
    @Override
    protected void onActivityResult(int aRequestCode,
                                    int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        if (aResultCode != RESULT_OK) {
            return;
        }

        // Request 17034: copies the picked file into the maps directory. The restart below then
        // runs onCreate, whose scan picks up the new file.
        if (aRequestCode == 17034) {
            // IMPORT

            StorageAccessHelper saf = new StorageAccessHelper();
            Uri uri = saf.getPickedFileUri(activity, aData);

            String destinationPath = MapCacheUtil.getMapsDir(activity);

            copyDocumentToDir(activity, uri, destinationPath);

        }
        else if (aRequestCode == 30921) {
            // The folder is saved before transferMap because transferMap reads it back through
            // getSavedMapsDirUri.
            saveMapsDirUri(activity,aData);
            transferMap(pendingFileName,pendingAction);
        }
        else if(aRequestCode==826462783){
            // After AddEditMapZip returns, the repository is rebuilt from the files on disk.
            scanMapFiles();
        }

        // restart the activity to show the updated list
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();

                Intent intent = new Intent(activity, activity.getClass());
                intent.putExtra("md", mode);
                intent.putExtra("d4s", pickMode);
                // the new screen answers the caller in place of this one
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }

        }, 100);

    }

    private long lastSelectedId;
    /**
     * Taken from the "md" extra. 0 selects a single default archive, and -1 cancels the screen.
     */
    private int mode;
    /**
     * Taken from the "d4s" extra; it decides whether ways or areas take taps and what the OK
     * button returns.
     */
    private boolean pickMode;
    private int pendingRequest;

    Activity activity;
    AppDbInitializer appConfig;
    DatabaseHelper dbHelper;
    Handler handler;

    /**
     * Set in onCreate from MapCacheUtil; scanMapFiles appends file names directly to it.
     */
    String mapsDirPath;


    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        AppSettings.applyTheme(activity);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);



        setContentView(R.layout.sel_zip_archive_act);


        appConfig = new AppDbInitializer(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());

        handler = new Handler();


        mapsDirPath = MapCacheUtil.getMapsDir(activity);
        // The directory is rescanned before the mode check, so even a screen that cancels right
        // away refreshes the repository.
        scanMapFiles();

        if (getIntent().hasExtra("md")) {
            mode = getIntent().getIntExtra("md", -1);
        }


        if (mode == -1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }


        TextView tv = (TextView)findViewById(R.id.chk_cnt_lbl);
        // The checked count label starts hidden; updateCheckedCount only changes its text.
        tv.setVisibility(View.GONE);


        if (getIntent().hasExtra("d4s")) {
            pickMode = getIntent().getBooleanExtra("d4s", false);
        }


        // The add menu offers two actions. Create starts AddEditMapZip with request code
        // 826462783. Import opens a file picker, starting in the saved folder when the helper
        // reports access to it.
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {

                AppSettings.showAddMapMenu(SelZipArchiveAct.this.activity, "?", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message aMessage) {

                        if (aMessage.arg1 == R.id.create_map) {

                            Intent intent = new Intent(SelZipArchiveAct.this.activity, AddEditMapZip.class);

                            intent.setAction(Intent.ACTION_PICK);
                            SelZipArchiveAct.this.activity.startActivityForResult(intent, 826462783);

                        }
                        else if (aMessage.arg1 == R.id.import_map) {
                            StorageAccessHelper saf = new StorageAccessHelper();
                            if (!saf.hasDirAccess(activity)) {
                                saf.pickFile(activity, null);
                            } else {
                                saf.pickFile(activity,
                                        saf.getDirUri(activity));
                            }
                        }

                        return false;
                    }
                });


            }
        });


        // OK acts only in mode 0, and it needs a default record that still exists, whose trimmed
        // name it saves as the current download archive. In pick mode it returns "sdm" set to
        // add_extend_btn; otherwise it requires a selected route and shows a message when there is
        // none.
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                Intent intent = null;

                if (mode == 0) {

                    long selId = MapZipRepository.getDefaultId(activity, dbHelper);
                    if (selId == -1) {
                        return;
                    }
                    ContentValues zipInitialRecord = MapZipRepository.getById(selId, activity,
                           dbHelper);
                    if (zipInitialRecord == null) {
                        return;
                    }
                    AppDbInitializer.updateConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download),
                            zipInitialRecord.getAsString(
                                    activity.getString(R.string.tc_fname)).trim());

                    if (pickMode) {
                        intent = new Intent();
                        intent.putExtra("sdm", R.id.add_extend_btn);
                        setResult(RESULT_OK, intent);
                        activity.finish();
                    } else {
                        if (AppDbInitializer.readConfigValue(activity, getString(R.string.appCfg_kmlFilePath1)).isEmpty()) {
                            AppSettings.showMessage(activity, getString(R.string.text_RouteNotSelected));
                            return;
                        }
                        setResult(RESULT_OK);
                        activity.finish();
                    }
                }
            }
        });


        EditText et = (EditText)findViewById(R.id.name_filter_et);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence aCharSequence, int aI, int aI1, int aI2) {

            }

            @Override
            public void onTextChanged(CharSequence aCharSequence, int aI, int aI1, int aI2) {

            }

            // Every edit of the filter rebuilds the full list.
            @Override
            public void afterTextChanged(Editable aEditable) {
                refreshMapList();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();



        ((TableLayout)findViewById(R.id.freememTbl_tl)).removeAllViews();

        // Fills the free-space table with one row per map entry, key and value as two white
        // labels. The cast to String assumes every key and value is a String.
        Set set = MapCacheUtil.getFreeSpaceInfo(activity).entrySet();

        Iterator it = set.iterator();
        while(it.hasNext()){
            Map.Entry me = (Map.Entry)it.next();
            TableRow tableRow = new TableRow(activity);
            TextView label = new TextView(activity);    // key label
            AppSettings.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
            label.setTextColor(AppSettings.getAttrColor(activity, R.attr.textWhiteColor));
            label.setText(((String) me.getKey()));
            tableRow.addView(label);
            label = new TextView(activity);    // value label
            AppSettings.applyTextStyle(activity, label, R.style.dataForm_labelStyle);
            label.setTextColor(AppSettings.getAttrColor(activity, R.attr.textWhiteColor));
            label.setText(((String) me.getValue()));
            tableRow.addView(label);
            ((TableLayout)findViewById(R.id.freememTbl_tl)).addView(tableRow);
        }


        ((TableLayout)findViewById(R.id.freememTbl_tl)).invalidate();


        // Running here rebuilds the list each time the screen becomes visible again.
        refreshMapList();


    }

//-------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

    }

//-------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();

    }

//-------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // The helper exists only after onCreate has run, hence the null check.
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();


    }

////////////////////////////////////////////////////////////////////////////////////////////////

    private void uncheckOtherRows(int idToSkip) {
        // Walks the direct children of list_rows_ll and, for each MapRowLayout, unchecks every
        // direct CheckBox child whose id differs from idToSkip. Each uncheck fires that box's
        // change listener.
        for (int i = 0; i < ((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildCount(); i++) {
            if (!(((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildAt(i) instanceof MapRowLayout)) {
                continue;
            }

            MapRowLayout rowLayout = (MapRowLayout)((LinearLayout)activity.findViewById(R.id.list_rows_ll)).getChildAt(i);
            for (int j = 0; j < rowLayout.getChildCount(); j++) {

                if (rowLayout.getChildAt(j) instanceof CheckBox) {
                    if (((CheckBox)rowLayout.getChildAt(j)).getId() != idToSkip)
                        ((CheckBox)rowLayout.getChildAt(j)).setChecked(false);
                }
            }
        }
    }

    private void updateCheckedCount() {
        ContentValues zipInitialRecord = null;

        int checkedCount = 0;

        // Mode 3 counts records with tc_is_enabled 1, and mode 0 counts records with tc_is_default
        // 1; any other mode shows 0. For example, three records with two enabled show "2" in mode
        // 3.
        for (GroupRecord rec : MapZipRepository.getAll(activity, dbHelper)) {
            zipInitialRecord = rec.getValues();
            if (mode == 3) {
                if (zipInitialRecord.getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1) {
                    checkedCount++;
                }

            }
            else if (mode == 0) {
                if (zipInitialRecord.getAsInteger(activity.getString(R.string.tc_is_default)) == 1) {
                    checkedCount++;
                }
            }
        }
        ((TextView)activity.findViewById(R.id.chk_cnt_lbl)).setText("" + checkedCount);


    }



}
