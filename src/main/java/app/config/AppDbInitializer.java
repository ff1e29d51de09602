/*
 * Creates and upgrades the app's SQLite schema through DatabaseHelper, and keeps a name/value
 * configuration table in it. createSchema runs on an instance after the constructor has stored a
 * context in a static field. It probes each table with a one-row query, creates any table that is
 * missing and seeds it, then calls the DbTriggers steps and insertDefaultConfig.
 * insertDefaultConfig gives older databases any config entries and columns they lack, and it ends
 * by moving the backup directory through migrateBcpPath. The static read and update helpers each
 * open and close their own DatabaseHelper, so they need only a Context and can be called on their
 * own.
 */
package app.config;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import gmin.app.p2proadinfo.free.R;

import app.common.PreferenceSeeder;

import java.io.File;
import java.util.Locale;

/**
 * Every member is static except the constructor and createSchema. An instance exists only to set
 * the shared context and to run createSchema.
 */
public class AppDbInitializer {

    /**
     * Shared by all instances, so the context from the most recent constructor call is the one in
     * use. createSchema and addColumnIfMissing read this field instead of a parameter. The
     * constructor must therefore run before either of them is reached, or they get a null context.
     */
    private static Context appContext;

    /**
     * Stores the context in the static field and does no database work. Schema creation waits
     * until createSchema is called.
     */
    public AppDbInitializer(Context appContext) {
        AppDbInitializer.appContext = appContext;
    }

    // writes configuration if parameter does not exist
    private static boolean putConfigIfAbsent(Context context,
                                             String parName,
                                             String paramValue)
    {
        // Loads the whole config table into a map just to test one key, so each call costs a full
        // table read and a fresh helper. insertDefaultConfig makes seventeen of these calls in a
        // row. If the table cannot be read, the map is empty, the key counts as absent, and the
        // insert below is attempted anyway.
        ContentValues plainConfig = readConfigMap(context);
        if (plainConfig.containsKey(parName)) {
            // parameter name already exist in the DB
            return true;
        }
        // The table and column names come from string resources, so these rows match the layout
        // createSchema builds: the name is a TEXT PRIMARY KEY and the value is TEXT.
        final String DB_TC_CFG_TABLE = context.getResources().getString(R.string.db_tbl_config);
        // no such parameter name -> create new DB entry
        final ContentValues cValues = new ContentValues();
        cValues.clear();
        cValues.put(context.getResources().getString(R.string.tc_cfg_param_name), parName);
        cValues.put(context.getResources().getString(R.string.tc_cfg_param_value), paramValue);
        // Opens a second helper. The one readConfigMap used is already closed by the time it
        // returns.
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        // insertOrThrow raises SQLException instead of returning -1. A missing config table, or a
        // name that some other writer added after the read above, ends the call with an exception
        // rather than false.
        dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);
        dbHelper.close();
        // Both the found path and the inserted path return true, so a caller cannot tell whether a
        // row was added.
        return true;
    }

    /**
     * Adds one column to an existing table on databases that predate it. It uses the static
     * appContext, not a parameter, so the constructor must have run first. Table name, column
     * name, type and default are joined into SQL unquoted, so each must be a plain identifier or
     * literal. For example, ("poi table", "grp column", "INTEGER", "1") becomes "ALTER TABLE <poi
     * table> ADD COLUMN <grp column> INTEGER DEFAULT 1". The method always returns true, whether
     * or not the column was added.
     */
    private static boolean addColumnIfMissing(final String dbTableName, final String newColumnName, final String newColumnType, final String defValue) {
        final DatabaseHelper dbHelper = new DatabaseHelper(appContext);

        // validate for older versions where this column is missing
        Cursor infoCursor = dbHelper.getWritableDatabase().rawQuery("PRAGMA table_info(" + dbTableName + ")", null);
        // Set only when the scan below finds a row whose name equals newColumnName exactly.
        boolean columnExists = false;
        // only tables with known columns are altered
        final boolean hasColumns = infoCursor.moveToFirst();
        if ( hasColumns ) {
            do {
                if ( infoCursor.getString(1).equals(newColumnName) ) {
                    columnExists = true;
                    break;
                }
            } while ( infoCursor.moveToNext() );
        }
        // Three cases: missing table (hasColumns false) does nothing, an existing column does
        // nothing, and an existing table without the column gets the ALTER.
        if (hasColumns && !columnExists) {
            // SQLite fills the DEFAULT value into every row already in the table. For example, POI
            // rows from before the group column existed read group 1 after this runs.
            String sqlAddColumn = "ALTER TABLE " + dbTableName + " ADD COLUMN " + newColumnName + " " + newColumnType + " DEFAULT " + defValue;
            dbHelper.getWritableDatabase().execSQL(sqlAddColumn);
        }
        // The cursor closes on every path, since no branch above returns early.
        infoCursor.close();
        dbHelper.close();
        return true;
    }

    /**
     * Returns true only when a one-row query on the config table yields exactly one row. That
     * means the table must exist and hold at least one row. A missing table makes the query throw,
     * the exception is swallowed, and the result is false; an existing but empty table also gives
     * false. The caller owns dbHelper and must close it.
     */
    private static boolean configTableExists(final Context context, final DatabaseHelper dbHelper) {
        final String tblConfigTableName = context.getResources().getString(R.string.db_tbl_config);
        int configTableExists = 0;
        try {
            // The limit of "1" caps the cursor at one row, so getCount is either 0 or 1. The empty
            // selection and clause strings add no filter.
            Cursor cursor = dbHelper.getWritableDatabase().query(
                    tblConfigTableName,
                    new String[]{context.getString(R.string.tc_cfg_param_name)},
                    "",
                    new String[0],
                    "",
                    "",
                    "",
                    "1"
            );
            // A count of 0, meaning the table exists with no rows, leaves the flag at 0 and is
            // reported as absent.
            if (cursor.getCount() == 1) {
                configTableExists = 1;
            }
            // Closed only on the success path. When query throws, no cursor was returned, so there
            // is nothing to close.
            cursor.close();
        } catch (Exception sqlEx) {
        }
        return (configTableExists == 1);
    }

    /**
     * Returns every config row as a name-to-value map of strings. The map is empty when the table
     * is missing, unreadable or has no rows, and callers cannot tell these cases apart.
     * putConfigIfAbsent uses the map's keys to decide whether to insert.
     */
    public static ContentValues readConfigMap(final Context context) {
        final ContentValues configEntries = new ContentValues();

        final String DB_TC_CFG_TABLE = context.getResources().getString(R.string.db_tbl_config);
        // Each call opens and closes its own helper, so the result is a snapshot and later writes
        // do not change it.
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        // retrieve all config entries
        final String[] selectFields = {
                context.getString(R.string.tc_cfg_param_name),
                context.getString(R.string.tc_cfg_param_value)
        };
        Cursor cursor = null;
        // Guards the cursor loop. When query throws, cursor stays null, and the short-circuit &&
        // keeps moveToFirst from being called on it.
        boolean cfgFetched = true;
        try {
            // Null selection, grouping, ordering and limit fetch all rows in no set order. Order
            // does not matter because entries are stored by name.
            cursor = dbHelper.getWritableDatabase().query(
                    DB_TC_CFG_TABLE,
                    selectFields,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );
        } catch (Exception ee) {
            cfgFetched = false;
        }
        // moveToFirst returns false on an empty result, which skips the loop and yields an empty
        // map.
        if ((cfgFetched == true) && (cursor.moveToFirst())) {
            do {
                // Column positions are looked up by name on each row. The names are the same
                // resource strings used in selectFields, so getColumnIndex finds both columns.
                final String paName = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_name)));
                final String paVal = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                // A repeated name would overwrite the earlier value. The PRIMARY KEY on the name
                // column in the table createSchema builds keeps names unique.
                configEntries.put(paName, paVal);
            } while (cursor.moveToNext());
        }
        // Null only when query threw. Otherwise the cursor is closed whether or not any row was
        // read.
        if (cursor != null) {
            cursor.close();
        }
        dbHelper.close();
        return configEntries;
    }

    /**
     * Fetches one config value by name with a bound query. It returns null when no row matches,
     * when the stored value is SQL NULL, or when the query throws; callers cannot tell these
     * apart. For example, migrateBcpPath passes the backup path name and gets back the stored
     * directory string.
     */
    public static String readConfigValue(final Context context, final String parName) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues configEntries = new ContentValues();
        final String[] selectFields = {
                context.getString(R.string.tc_cfg_param_name),
                context.getString(R.string.tc_cfg_param_value)
        };
        // The "?" placeholder binds parName through selectionArgs, so names containing quotes need
        // no escaping.
        String selection = context.getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selectionArgs = {parName};
        // pass values to obtain selected rows from DB
        Cursor cursor = null;
        String outValue = null;
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    context.getResources().getString(R.string.db_tbl_config),
                    selectFields,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null
            );
            // Only the first row is read. The primary key on the name column allows at most one
            // match.
            if (cursor.moveToFirst()) {
                outValue = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
            }
        } catch (Exception sqlEx) {
            // Any exception, including a missing table, is turned into a null result and not
            // passed to the caller.
            outValue = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        // The helper is closed after the cursor on every path, including the exception path.
        dbHelper.close();
        return outValue;
    }

    // recursive function to move files and directories from one location to another
    private static void moveFilesRecursive(File src, File dst) {
        // A directory has its children moved one by one, and the emptied source directory is then
        // deleted. A file is renamed into place. An empty source directory is deleted without the
        // destination ever being created. Any failure throws a RuntimeException without a message,
        // leaving the entries already moved at dst and the rest at src; migrateBcpPath catches it.
        if (src.isDirectory()) {
            // If the source is a directory, recursively move its contents to the destination
            for (File child : src.listFiles()) {
                // Mirrors the tree under dst. A file at src/a/b.txt is moved to dst/a/b.txt, and
                // dst/a is created when that file's parent check runs.
                moveFilesRecursive(child, new File(dst, child.getName()));
            }
            // delete the source directory after moving its contents
            if (!src.delete()) {
                // delete fails on a directory that still has entries, so a child that could not be
                // moved fails here if it has not already thrown.
                throw new RuntimeException();
            }
        } else {
            // create the destination directory if it doesn't exist
            if (!dst.getParentFile().exists() && !dst.getParentFile().mkdirs()) {
                // mkdirs returns false when the directory already exists, so exists is checked
                // first. That way only a real creation failure throws.
                throw new RuntimeException();
            }
            // move the source file to the destination
            if (!src.renameTo(dst)) {
                // File.renameTo reports failure by returning false, not by throwing. It may fail
                // when source and destination are on different file systems.
                throw new RuntimeException();
            }
        }
    }

    /**
     * Changes the value of a config row that already exists. When no row has paramName, update
     * changes nothing and no row is inserted, unlike putConfigIfAbsent. The number of changed rows
     * is ignored, so callers cannot tell whether the write happened.
     */
    public static void updateConfigValue(final Context context, final String paramName, final String paramValue) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        final ContentValues itemValues = new ContentValues(); // insert values
        final String whereClause = context.getString(R.string.tc_cfg_param_name) + " = ?";
        final String[] queryArgs = {paramName};
        final String tblConfigName = context.getResources().getString(R.string.db_tbl_config);
        itemValues.clear();
        // defines fields and new values to be updated
        itemValues.put(context.getString(R.string.tc_cfg_param_value), "" + paramValue);
        // Getting the writable database can throw, and that exception goes to the caller; only
        // this method's own update is not checked.
        SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
        sqlDb.update(tblConfigName, itemValues, whereClause, queryArgs);
        dbHelper.close();
    }

    /**
     * Points the backup path setting at the first external files directory and moves the old
     * directory's contents there. It returns without touching the database when that directory is
     * unavailable, the config table has no rows or the move fails.
     */
    public static void migrateBcpPath(final Context context) {
        // Moves the configured backup directory to the external files path
        final File[] initialStorageDirs = ContextCompat.getExternalFilesDirs(context, null);

        // check availability of external storage before proceeding
        final File extSdCardPath = initialStorageDirs[0];
        // ContextCompat.getExternalFilesDirs can give null entries for storage that is not
        // currently available. Index 0 is the primary external files directory.
        if (extSdCardPath == null) {
            return; // no external storage available
        }

        // Opened only after the storage check, so the early return above leaves no helper to
        // close.
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        final ContentValues itemValues = new ContentValues(); // insert values
        final String whereClause = context.getString(R.string.tc_cfg_param_name) + " = ?";
        final String[] queryArgs = {context.getString(R.string.app_cfg_param_bcp_path)};
        final String tblConfigName = context.getResources().getString(R.string.db_tbl_config);

        // The helper is closed before each return, because configTableExists leaves closing it to
        // the caller.
        if (!configTableExists(context, dbHelper)) {
            dbHelper.close();
            return;
        }

        // read old configured backup safDirectory
        final String oldBcpSafPath = readConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
        // A File concatenates as its path, so the result is "<primary external files
        // dir><separator><prefix>". insertDefaultConfig and createSchema build the path with the
        // same formula, so a database seeded on this device compares equal and skips the move.
        final String newBcpSafPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);

        // check if new and old path differ
        if (!oldBcpSafPath.equals(newBcpSafPath)) {

            // files from the old to a new backup safDirectory
            try {
                // The stored value is treated as a plain file path. Directories and files below it
                // are moved to the same relative places under the new path.
                File src_dir = new File(oldBcpSafPath);
                File dst_dir = new File(newBcpSafPath);
                // A failed move is logged and the setting keeps the old path, so the files left
                // there are moved on the next run.
                moveFilesRecursive(src_dir, dst_dir);
            } catch (Exception sqlEx) {
                // Logs the failure and returns with the database unchanged, so the setting still
                // names the old path.
                sqlEx.printStackTrace();
                dbHelper.close();
                return;
            }
        }

        // defines fields and new values to be updated
        itemValues.clear();
        // The name written here equals the where-clause value, so the key column stays unchanged
        // and only the value changes.
        itemValues.put(context.getString(R.string.tc_cfg_param_name), context.getString(R.string.app_cfg_param_bcp_path));
        // Written even when old and new paths were equal and nothing moved; in that case the row
        // gets the same text again.
        itemValues.put(context.getString(R.string.tc_cfg_param_value), newBcpSafPath);
        try {
            SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
            // Update failures are swallowed, and the stored path stays whatever it was before.
            sqlDb.update(tblConfigName, itemValues, whereClause, queryArgs);
        } catch (Exception sqlEx) {
        }
        dbHelper.close();
    }

    /**
     * Upgrade step for databases made before some settings and columns existed; createSchema calls
     * it last on every run. Config entries are added only when their name is absent. Three
     * defaults here differ from the ones createSchema seeds: device name, target location and zip
     * download path are "" here. On a new database createSchema's values come first, so these only
     * take effect where an older table lacks the key.
     */
    private static void insertDefaultConfig(final Context context) {
        // add default config entries that may be missing
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_thisDevName),
                "");
        // Each of these calls reads the full config table and opens its own helper, as
        // putConfigIfAbsent does. Failures throw and stop the remaining steps, including the
        // backup migration.
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_useGPS),
                "0");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_GpsTrueNortFix),
                "0.0");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_distanceUnitMult),
                "1.0");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_currRdrRange),
                "150");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_drawPeerNames),
                "1");
        // Two comma-separated numbers with no space. This is the same text createSchema builds
        // from two double literals.
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_lastKnownLocation),
                "52.516449,13.420381");
        // Empty here, while createSchema seeds a coordinate pair. Readers of this key can meet
        // either form.
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_targetLocation),
                "");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_showKmlRoute1),
                "0");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_targetOnMapEnabled),
                "1");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_trackMyLocation),
                "0");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_targetDistanceBeep),
                "1");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_AllRoadMarkersEnabled),
                "1");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_AllPoiGrpMarkersEnabled),
                "1");
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_currZipPath4download),
                "");
        // Stored as signed integer text, the same value createSchema seeds for this key.
        putConfigIfAbsent(
                context,
                context.getString(R.string.appCfg_routeLineColorThDark),
                "-256");

        // add table columns that may be missing
        addColumnIfMissing(
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsLon),
                "REAL",
                "-1.0");
        // Each addColumnIfMissing call opens a helper from appContext, not from the context
        // parameter. On a database createSchema just built, all six columns already appear in the
        // CREATE statements, so each call only scans and finds them.
        addColumnIfMissing(
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsLat),
                "REAL",
                "-1.0");
        // The stored value is -1; the column type here is INTEGER.
        addColumnIfMissing(
                context.getString(R.string.db_tbl_peer),
                context.getString(R.string.tc_peer_gpsUpdtTs),
                "INTEGER",
                "-1");
        // Default 1 assigns existing POIs to the group with _id 1, which is the default group
        // createSchema seeds.
        addColumnIfMissing(
                context.getString(R.string.db_tbl_poi),
                context.getString(R.string.tc_poi_grp),
                "INTEGER",
                "1");
        // Applies to the POI group table: existing groups become enabled (1). The next call adds
        // the temporary selection flag cleared to 0.
        addColumnIfMissing(
                context.getString(R.string.db_tbl_poigrp),
                context.getString(R.string.tc_is_enabled),
                "INTEGER",
                "1");
        addColumnIfMissing(
                context.getString(R.string.db_tbl_poigrp),
                context.getString(R.string.tc_tmp_selected),
                "INTEGER",
                "0");

        // The backup path entry is added before migrateBcpPath so that it has a stored path to
        // read. When the entry is new, its value equals the computed target, so migrateBcpPath
        // moves nothing and rewrites the same value.
        putConfigIfAbsent(
                context,
                context.getString(R.string.app_cfg_param_bcp_path),
                ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix));

        // move the backup directory to the current storage path
        migrateBcpPath(context);
    }

    /**
     * Probes each table with a one-row query and creates it when the probe throws; a table that is
     * found is left as it is. Tables are checked in order: config, event, POI group, POI, photo,
     * peer group, peer, map zip, wait list. Seed rows are written only into tables this call
     * created. DbTriggers and insertDefaultConfig then run, so the method upgrades existing
     * databases as well as building new ones. It returns true once all steps finish; insertOrThrow
     * failures end it with an exception instead.
     */
    public boolean createSchema() {

        // Resources come from the application context. Table names for the config table are read
        // from appContext, and both give the same strings.
        final Resources res = (appContext.getApplicationContext()).getResources();
        final DatabaseHelper dbHelper = new DatabaseHelper(appContext);

        android.database.Cursor cursor;
        // Each probe selects only _id with limit 1, so it throws when the table is missing or has
        // no _id column. An existing table without _id therefore reaches CREATE TABLE, which fails
        // and is ignored.
        final String[] testColumns = {"_id"};
        final String[] testSelectionArgs = {};
        final String DB_TC_CFG_TABLE = appContext.getResources().getString(R.string.db_tbl_config);
        // Uses the stricter check that also needs at least one row. If the table exists but is
        // empty, the CREATE below throws, the flag stays 0, and none of the seed rows are written
        // here.
        if (!configTableExists(appContext, dbHelper)) {
            int configTableCreated = 0;
            // The name is the PRIMARY KEY, so a second row with the same name makes insertOrThrow
            // throw. The value column defaults to an empty string.
            String sqlConfigTableCreate =
                    "CREATE TABLE " + DB_TC_CFG_TABLE + "(" +
                            res.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," +
                            res.getString(R.string.tc_cfg_param_value) + " TEXT DEFAULT ''" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlConfigTableCreate);
                // Set only after execSQL succeeds, so seeding runs only when this call created the
                // table.
                configTableCreated = 1;
            } catch (Exception sqlEx) {
                configTableCreated = 0;
            }
            // Seeding only a table created in this call means values in an existing configuration
            // are never overwritten.
            if (configTableCreated == 1) {
                // initialize database table entries
                dbHelper.getWritableDatabase().setVersion(1);
                // Sets the database locale to the device default. This runs together with the
                // version write on the line before, and only in the branch that created the config
                // table.
                dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                // One ContentValues is refilled for each row. Each block sets both the name and
                // value keys, so every insert writes exactly one name/value pair.
                final ContentValues cValues = new ContentValues();
                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_heartAudioEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                // No transaction wraps these inserts. If one throws, createSchema stops and the
                // rows inserted so far stay.
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_heartAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_heartAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_heartAudioVolume));
                // Volume settings are stored as text, like every value in this table, and are "8"
                // for each audio type seeded below.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_eventAlertAudioEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_eventAlertAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_eventAlertAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_eventAlertAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_currZipPath4download));
                // Seeded as "1" here. insertDefaultConfig uses "" for the same key, but only when
                // it is missing.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_AllRoadMarkersEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_AllPoiGrpMarkersEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_poiAlertAudioEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_poiTypesEnabled));
                // A comma-separated list with no spaces. The POI types seeded later in this
                // method, 101, 104, 102 and 105, all appear in it.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "101,105,104,103,102,106");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_poiAlertAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_poiAlertAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_poiAlertAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PoliceAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PoliceAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PoliceAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_AccidentAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_AccidentAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_AccidentAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_TrafficJamAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_TrafficJamAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_TrafficJamAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_HumanAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_HumanAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_HumanAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PmotionAudioName));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PmotionAudioUriStr));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_PmotionAudioVolume));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "8");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_driveMode));
                // "" + 0 produces the text "0"; other values in this method are written as
                // literals.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "" + 0);
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_autoZoomEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_showSpeedInfo));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_lastKnownLocation));
                // Concatenating the doubles gives "52.516449,13.420381", the same text
                // insertDefaultConfig uses for this key.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "" + 52.516449 + "," + 13.420381);
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_targetLocation));
                // The separator here is ", " with a space, unlike the location value above.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "" + 52.515703 + ", " + 13.423432);
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_targetOnMapEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_targetDistanceBeep));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_showKmlRoute1));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_trackMyLocation));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_currMapProfileID));
                // "" + 1 produces the text "1".
                cValues.put(res.getString(R.string.tc_cfg_param_value), "" + 1);
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_routeLineWidth));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "12");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_routeLineColor));
                // Stored as signed integer text. The dark-theme value follows in the next block.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "-16776961");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_routeLineColorThDark));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "-256");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_kmlFilePath1));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_kmlFilePath2));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_kmlFilePath3));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertInRange));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_alertOutOfRange));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_thisDevName));
                // The seeded device name. insertDefaultConfig would add "" for this key only if it
                // were missing.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "d2dvc");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_useGPS));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_GpsTrueNortFix));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0.0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_distanceUnitMult));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1.0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_distanceUnit));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_currRdrRange));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "150");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_currPOIalertRange));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "2500");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_drawPeerNames));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                // map preparation default time factor
                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapPrepStepTimeFactor));
                // Stored as decimal text, like the other numeric settings.
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1.5");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                // The instance is not kept, so any effect comes from the PreferenceSeeder
                // constructor alone.
                new PreferenceSeeder();

                // default backup path in the external files directory
                final String safDirPath = ContextCompat.getExternalFilesDirs(appContext, null)[0] + File.separator + appContext.getString(R.string.appSafSubDirName_prefix);

                // The backup path row uses the same formula migrateBcpPath compares against, so
                // the next migration finds the paths equal and moves nothing.
                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.app_cfg_param_bcp_path));
                cValues.put(res.getString(R.string.tc_cfg_param_value), safDirPath);
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                // create the backup directory
                File intSdPathFile = new File(safDirPath);
                // Creating the directory is best effort: the result of mkdirs and any exception
                // are ignored. The path is stored whether or not the directory exists.
                if (!intSdPathFile.isDirectory()) {
                    try {
                        intSdPathFile.mkdirs();
                    } catch (Exception ef) {
                    }
                }

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_displayNightMode));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "0");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtPoliceEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtClosedRoadEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtLightsEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtBulletgEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtBulletrEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtBulletbEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                cValues.clear();
                cValues.put(res.getString(R.string.tc_cfg_param_name), res.getString(R.string.appCfg_mapEvtBulletyEnabled));
                cValues.put(res.getString(R.string.tc_cfg_param_value), "1");
                dbHelper.getWritableDatabase().insertOrThrow(DB_TC_CFG_TABLE, null, cValues);

                // initialize last known map coordinates
                final SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
                // The keys "lkmca" and "lkmco" are stored as floats. A float keeps about seven
                // significant digits, so these doubles may lose their last digit. commit writes at
                // once and returns a success flag, which is ignored here.
                final SharedPreferences.Editor editor = sharedPref.edit();
                editor.putFloat("lkmca", (float) 52.114044);
                editor.putFloat("lkmco", (float) 13.487142);
                editor.commit();
            }
        }

        // event table
        cursor = null;
        // Unlike configTableExists, this probe succeeds on an empty table, so an existing table
        // with no rows counts as present and is not recreated.
        int eventTableCreated = 0;
        final String DB_EVENT_TABLE = res.getString(R.string.db_tbl_event);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_EVENT_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            // Reached only when query did not throw; the table exists with an _id column.
            eventTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            eventTableCreated = 0;
        }
        if (eventTableCreated == 0) {
            // Timestamp columns use type DATE and default to -1.
            String sqlEventTableCreate =
                    "CREATE TABLE " + DB_EVENT_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_event_persistance) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_event_type) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_event_gpsLon) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_event_gpsLat) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_event_ts) + " DATE DEFAULT -1," +
                            res.getString(R.string.tc_event_nextshow_min_ts) + " DATE DEFAULT -1 " +
                            ");";
            // CREATE failures are ignored, and the seed inserts below are still attempted through
            // EventCounter.insertEvent.
            try {
                dbHelper.getWritableDatabase().execSQL(sqlEventTableCreate);
            } catch (Exception sqlEx) {
            }
            // The two seed events set _id explicitly to 1 and 2 instead of leaving it to
            // AUTOINCREMENT.
            final ContentValues cValues = new ContentValues();
            // insert initial test event
            cValues.put("_id", 1);
            cValues.put(res.getString(R.string.tc_event_persistance), 1);
            cValues.put(res.getString(R.string.tc_event_type), 3);
            cValues.put(res.getString(R.string.tc_event_gpsLat), 51.713342);
            cValues.put(res.getString(R.string.tc_event_gpsLon), 12.806481);
            // The timestamp is set 5 ms before the current time. The second event uses the current
            // time read later, so it is at least 5 ms newer than the first.
            cValues.put(res.getString(R.string.tc_event_ts), (System.currentTimeMillis() - 5L));
            cValues.put(res.getString(R.string.tc_event_nextshow_min_ts), -1);
            // The open dbHelper is passed in and stays open afterwards for the next table checks.
            EventCounter.insertEvent(cValues, appContext, dbHelper);

            // insert predefined 2. test event
            cValues.clear();
            // Same persistence and next-show values as the first event, but a different type and
            // position.
            cValues.put("_id", 2);
            cValues.put(res.getString(R.string.tc_event_persistance), 1);
            cValues.put(res.getString(R.string.tc_event_type), 1);
            cValues.put(res.getString(R.string.tc_event_gpsLat), 51.705684);
            cValues.put(res.getString(R.string.tc_event_gpsLon), 12.813347);
            cValues.put(res.getString(R.string.tc_event_ts), System.currentTimeMillis());
            cValues.put(res.getString(R.string.tc_event_nextshow_min_ts), -1);
            EventCounter.insertEvent(cValues, appContext, dbHelper);
        }

        // POI group table
        int groupsTableCreated = 0;
        // Created before the POI table, so POIs seeded later can refer to the group ids 1 and 2
        // inserted here.
        final String DB_TC_GROUP_TABLE = res.getString(R.string.db_tbl_poigrp);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_TC_GROUP_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            groupsTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            groupsTableCreated = 0;
        }
        if (groupsTableCreated == 0) {
            // The enabled flag defaults to 1 and the temporary selection flag to 0.
            // addColumnIfMissing uses the same defaults when it adds these columns to older
            // tables.
            String sqlGroupsTableCreate =
                    "CREATE TABLE " + DB_TC_GROUP_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_grp_name) + " STRING DEFAULT ''," +
                            res.getString(R.string.tc_grp_desc) + " STRING DEFAULT ''," +
                            res.getString(R.string.tc_is_enabled) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_is_default) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_tmp_selected) + " INTEGER DEFAULT 0" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlGroupsTableCreate);
            } catch (Exception sqlEx) {
            }

            // insert default groups in the new group table
            final ContentValues cValues = new ContentValues();
            // Group _id 1 is marked as the default group. Seeded POIs 1, 3 and 4 refer to it, as
            // does the group column default of 1 in insertDefaultConfig.
            cValues.put("_id", 1);
            cValues.put(res.getString(R.string.tc_grp_name), res.getString(R.string.text_DefaultGroup));
            cValues.put(res.getString(R.string.tc_grp_desc), res.getString(R.string.text_DefaultGroup));
            cValues.put(res.getString(R.string.tc_is_default), 1);
            // Uses the same open helper as the event inserts above.
            GroupDao.insertGroup(cValues, appContext, dbHelper);

            // insert predefined second group
            final ContentValues secondGroupValues = new ContentValues();
            // Group _id 2 is not the default group. Seeded POI 2 refers to it.
            secondGroupValues.put("_id", 2);
            secondGroupValues.put(res.getString(R.string.tc_grp_name), res.getString(R.string.text_GrpDriverGastronomy));
            secondGroupValues.put(res.getString(R.string.tc_grp_desc), res.getString(R.string.text_GrpDriverGastronomy));
            secondGroupValues.put(res.getString(R.string.tc_is_default), 0);
            // Inserted through GroupDao like the first group, using its own ContentValues.
            GroupDao.insertGroup(secondGroupValues, appContext, dbHelper);
        }

        // POI table
        int poiTableCreated = 0;
        // Checked after the group table so the group ids referenced below already exist when this
        // table is new.
        final String DB_TC_POI_TABLE = res.getString(R.string.db_tbl_poi);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_TC_POI_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            poiTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            poiTableCreated = 0;
        }
        if (poiTableCreated == 0) {
            // The group column has no DEFAULT in this CREATE, so a row inserted without it gets
            // NULL. Each seed below sets it explicitly.
            String sqlPoiTableCreate =
                    "CREATE TABLE " + DB_TC_POI_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_poi_type) + " INTEGER DEFAULT -1," +
                            res.getString(R.string.tc_poi_is_private) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_poi_name) + " STRING DEFAULT ''," +
                            res.getString(R.string.tc_poi_address) + " STRING DEFAULT ''," +
                            res.getString(R.string.tc_poi_desc) + " STRING DEFAULT ''," +
                            res.getString(R.string.tc_poi_stars) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_poi_gpsLon) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_poi_gpsLat) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_poi_nextshow_min_ts) + " DATE DEFAULT -1," +
                            res.getString(R.string.tc_poi_grp) + " INTEGER" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlPoiTableCreate);
            } catch (Exception sqlEx) {
            }
            final ContentValues cValues = new ContentValues();
            // insert predefined test 1. POI
            cValues.put("_id", 1);
            // Type 101 is one of the values in the enabled POI types list seeded with the config.
            cValues.put(res.getString(R.string.tc_poi_type), 101);
            cValues.put(res.getString(R.string.tc_poi_is_private), 1);
            cValues.put(res.getString(R.string.tc_poi_name), "Cafe \"Best Cofe\"");
            cValues.put(res.getString(R.string.tc_poi_address), "Baker Str. 16");
            cValues.put(res.getString(R.string.tc_poi_desc), "Open: 8am - 7pm\nsuper icecream !");
            cValues.put(res.getString(R.string.tc_poi_stars), 1);
            cValues.put(res.getString(R.string.tc_poi_gpsLat), 52.145026);
            cValues.put(res.getString(R.string.tc_poi_gpsLon), 13.485083);
            // Refers to group _id 1 seeded above.
            cValues.put(res.getString(R.string.tc_poi_grp), 1);
            PoiDao.insertPoi(cValues, appContext, dbHelper);

            // insert predefined test 2. POI
            cValues.clear();
            cValues.put("_id", 2);
            cValues.put(res.getString(R.string.tc_poi_type), 104);
            cValues.put(res.getString(R.string.tc_poi_is_private), 1);
            cValues.put(res.getString(R.string.tc_poi_name), "BP");
            cValues.put(res.getString(R.string.tc_poi_address), "Street 17a");
            cValues.put(res.getString(R.string.tc_poi_desc), "Verified oil quality.");
            cValues.put(res.getString(R.string.tc_poi_stars), 2);
            cValues.put(res.getString(R.string.tc_poi_gpsLat), 51.720787);
            cValues.put(res.getString(R.string.tc_poi_gpsLon), 12.794121);
            // Refers to group _id 2, the second seeded group.
            cValues.put(res.getString(R.string.tc_poi_grp), 2);
            PoiDao.insertPoi(cValues, appContext, dbHelper);

            // insert predefined test 3. POI
            cValues.clear();
            cValues.put("_id", 3);
            cValues.put(res.getString(R.string.tc_poi_type), 102);
            cValues.put(res.getString(R.string.tc_poi_is_private), 1);
            // Left empty on purpose, so this seed has no name but keeps an address and
            // description.
            cValues.put(res.getString(R.string.tc_poi_name), "");
            cValues.put(res.getString(R.string.tc_poi_address), "In forest );");
            cValues.put(res.getString(R.string.tc_poi_desc), "Open: all-day );");
            cValues.put(res.getString(R.string.tc_poi_stars), 3);
            cValues.put(res.getString(R.string.tc_poi_gpsLat), 51.669181);
            cValues.put(res.getString(R.string.tc_poi_gpsLon), 12.812832);
            cValues.put(res.getString(R.string.tc_poi_grp), 1);
            PoiDao.insertPoi(cValues, appContext, dbHelper);

            // insert predefined test 4. POI
            cValues.clear();
            cValues.put("_id", 4);
            cValues.put(res.getString(R.string.tc_poi_type), 105);
            cValues.put(res.getString(R.string.tc_poi_is_private), 1);
            cValues.put(res.getString(R.string.tc_poi_name), "Motel X1");
            cValues.put(res.getString(R.string.tc_poi_address), "AaaCity 11");
            cValues.put(res.getString(R.string.tc_poi_desc), "Upstars rooms are renewed.");
            cValues.put(res.getString(R.string.tc_poi_stars), 5);
            cValues.put(res.getString(R.string.tc_poi_gpsLat), 51.697492);
            cValues.put(res.getString(R.string.tc_poi_gpsLon), 12.778843);
            cValues.put(res.getString(R.string.tc_poi_grp), 1);
            PoiDao.insertPoi(cValues, appContext, dbHelper);
        }

        // photo table
        int cuPhotoTableCreated = 0;
        final String DB_TC_CUPHOTO_TABLE = res.getString(R.string.db_tbl_cuphoto);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_TC_CUPHOTO_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            cuPhotoTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            cuPhotoTableCreated = 0;
        }
        // The photo table is created empty, with no seed rows.
        if (cuPhotoTableCreated == 0) {
            String sqlPhotoTableCreate =
                    "CREATE TABLE " + DB_TC_CUPHOTO_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1," +
                            res.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlPhotoTableCreate);
            } catch (Exception sqlEx) {
            }
        }

        // peer groups table
        int peerGrpTableCreated = 0;
        final String DB_PEER_GRP_TABLE = res.getString(R.string.db_tbl_peer_group);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_PEER_GRP_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            peerGrpTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            peerGrpTableCreated = 0;
        }
        // The peer group table is created empty. The seeded peers below use group id -1 instead of
        // a row here.
        if (peerGrpTableCreated == 0) {
            String sqlPeerGrpTableCreate =
                    "CREATE TABLE " + DB_PEER_GRP_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_grp_name) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_grp_desc) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_is_default) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_grp_const_id) + " INTEGER DEFAULT -1," +
                            res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlPeerGrpTableCreate);
            } catch (Exception sqlEx) {
            }
        }

        // peer list table
        int peerTableCreated = 0;
        final String DB_PEER_TABLE = res.getString(R.string.db_tbl_peer);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_PEER_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            peerTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            peerTableCreated = 0;
        }
        // Includes the three position columns that addColumnIfMissing adds to older peer tables,
        // so on a table created here those calls find the columns already present.
        if (peerTableCreated == 0) {
            String sqlPeerTableCreate =
                    "CREATE TABLE " + DB_PEER_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_peer_devid) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_peer_pass) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_peer_grp_id) + " INTEGER," +
                            res.getString(R.string.tc_peer_name) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_peer_tel_no) + " TEXT DEFAULT '', " +
                            res.getString(R.string.tc_peer_email) + " TEXT DEFAULT '', " +
                            res.getString(R.string.tc_peer_desc) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_peer_selected_flag) + " INTEGER DEFAULT 1," +
                            res.getString(R.string.tc_peer_found_flag) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_peer_notfound_cnt) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1," +
                            res.getString(R.string.tc_peer_gpsLon) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_peer_gpsLat) + " REAL DEFAULT -1.0," +
                            res.getString(R.string.tc_peer_gpsUpdtTs) + " DATE DEFAULT -1" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlPeerTableCreate);
            } catch (Exception sqlEx) {
            }

            // initialize database values
            dbHelper.getWritableDatabase().setVersion(1);
            // Runs whenever the peer table is created here, separately from the config branch. A
            // database whose config table already existed still gets the version and locale set
            // when the peer table is new.
            dbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            // insert predefined test (dummy) peers
            final ContentValues peerUSerValues = new ContentValues();
            peerUSerValues.clear();
            peerUSerValues.put(res.getString(R.string.tc_peer_devid), res.getString(R.string.test_peer1_mac));
            peerUSerValues.put(res.getString(R.string.tc_peer_pass), res.getString(R.string.test_peer1_pass));
            // A group id of -1 points at no row, because AUTOINCREMENT ids start at 1 and the peer
            // group table is empty.
            peerUSerValues.put(res.getString(R.string.tc_peer_grp_id), -1);
            peerUSerValues.put(res.getString(R.string.tc_peer_name), res.getString(R.string.test_peer1_name));
            peerUSerValues.put(res.getString(R.string.tc_peer_tel_no), "+15550100001");
            peerUSerValues.put(res.getString(R.string.tc_peer_email), "peer1@mail.example");
            peerUSerValues.put(res.getString(R.string.tc_peer_desc), res.getString(R.string.test_peer1_desc));
            // No _id is given, so on a freshly created table AUTOINCREMENT assigns 1, 2 and 3 to
            // the three peers in insert order.
            dbHelper.getWritableDatabase().insertOrThrow(DB_PEER_TABLE, null, peerUSerValues);

            // insert predefined test peer 2
            peerUSerValues.clear();
            peerUSerValues.put(res.getString(R.string.tc_peer_devid), res.getString(R.string.test_peer2_mac));
            peerUSerValues.put(res.getString(R.string.tc_peer_pass), res.getString(R.string.test_peer2_pass));
            peerUSerValues.put(res.getString(R.string.tc_peer_grp_id), -1);
            peerUSerValues.put(res.getString(R.string.tc_peer_name), res.getString(R.string.test_peer2_name));
            peerUSerValues.put(res.getString(R.string.tc_peer_tel_no), "+15550100002");
            peerUSerValues.put(res.getString(R.string.tc_peer_email), "peer2@mail.example");
            peerUSerValues.put(res.getString(R.string.tc_peer_desc), res.getString(R.string.test_peer2_desc));
            dbHelper.getWritableDatabase().insertOrThrow(DB_PEER_TABLE, null, peerUSerValues);

            // insert predefined test peer 3
            peerUSerValues.clear();
            peerUSerValues.put(res.getString(R.string.tc_peer_devid), res.getString(R.string.test_peer3_mac));
            peerUSerValues.put(res.getString(R.string.tc_peer_pass), res.getString(R.string.test_peer3_pass));
            peerUSerValues.put(res.getString(R.string.tc_peer_grp_id), -1);
            peerUSerValues.put(res.getString(R.string.tc_peer_name), res.getString(R.string.test_peer3_name));
            peerUSerValues.put(res.getString(R.string.tc_peer_tel_no), "+15550100003");
            peerUSerValues.put(res.getString(R.string.tc_peer_email), "peer3@mail.example");
            peerUSerValues.put(res.getString(R.string.tc_peer_desc), res.getString(R.string.test_peer3_desc));
            dbHelper.getWritableDatabase().insertOrThrow(DB_PEER_TABLE, null, peerUSerValues);
        }

        // map zip table
        int mapzipTableCreated = 0;
        final String DB_TC_MAPZIP_TABLE = res.getString(R.string.db_tbl_mapzip);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_TC_MAPZIP_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            mapzipTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            mapzipTableCreated = 0;
        }
        // Created empty. The enabled flag defaults to 0 here, while for POI groups it defaults to
        // 1.
        if (mapzipTableCreated == 0) {
            String sqlMapZipTableCreate =
                    "CREATE TABLE " + DB_TC_MAPZIP_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_fname) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_directory) + " TEXT DEFAULT ''," +
                            res.getString(R.string.tc_fsize_bytes) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_is_enabled) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_tmp_selected) + " INTEGER DEFAULT 0" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlMapZipTableCreate);
            } catch (Exception sqlEx) {
            }
        }

        // wait list table
        int waitListTableCreated = 0;
        final String DB_WAITLIST_TABLE = res.getString(R.string.db_tbl_waitlist);
        try {
            cursor = dbHelper.getWritableDatabase().query(
                    DB_WAITLIST_TABLE,
                    testColumns,
                    "",
                    testSelectionArgs,
                    "",
                    "",
                    "",
                    "1"
            );
            waitListTableCreated = 1;
            cursor.close();
        } catch (Exception sqlEx) {
            waitListTableCreated = 0;
        }
        // Created empty. The peer reference defaults to -1 and the found flag to 0.
        if (waitListTableCreated == 0) {
            String sqlWaitListTableCreate =
                    "CREATE TABLE " + DB_WAITLIST_TABLE + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            res.getString(R.string.tc_wlist_peer_id) + " INTEGER DEFAULT -1," +
                            res.getString(R.string.tc_wlist_found_flag) + " INTEGER DEFAULT 0," +
                            res.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1" +
                            ")";
            try {
                dbHelper.getWritableDatabase().execSQL(sqlWaitListTableCreate);
            } catch (Exception sqlEx) {
            }
        }

        // close the last opened cursor
        if (cursor != null) {
            // The cursor holds the last successful probe, which its own try block already closed.
            cursor.close();
        }
        // Closed before the DbTriggers and insertDefaultConfig steps, which receive only the
        // context and not this helper.
        dbHelper.close();

        // Runs on every call, after all tables above exist, whether they were found or created in
        // this call.
        DbTriggers.createTimestampTable(appContext);

        DbTriggers.createTriggers(appContext);

        // add missing default config entries and table columns
        insertDefaultConfig(appContext);

        // Reached only when no insertOrThrow or other unguarded call threw. Failed CREATE
        // statements are ignored, so true does not prove every table was created.
        return true;
    }
}
// EOF
