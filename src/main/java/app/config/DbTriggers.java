/*
 * Keeps a single bookkeeping row with _id 0 in a timestamp table and updates it whenever data
 * changes. Three triggers on each listed table set that row's change time after a delete, update
 * or insert. They fire only while the row's enabled column equals 1. setUploadedTimestamp records
 * when data was last sent, and needsUpload compares the two times. createTimestampTable creates
 * the table and inserts the row. Every other method here updates or reads only _id 0, so it does
 * nothing useful while that row is missing.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.p2proadinfo.free.R;

@SuppressLint("Range")
public class DbTriggers {
    /**
     * nameRes is the string resource holding the table name. tableId is the suffix of its trigger
     * names. includeWebcal also sets the webcal change time.
     */
    static class TableSpec {
        int nameRes;
        int tableId;
        boolean includeWebcal;
        public TableSpec(int nameRes, int tableId, boolean includeWebcal) {
            this.nameRes = nameRes;
            this.tableId = tableId;
            this.includeWebcal = includeWebcal;
        }
    }
    private static TableSpec[] tables = new TableSpec[] {
            new TableSpec(R.string.db_tbl_event,302, false),
            new TableSpec(R.string.db_tbl_mapzip,303, false),
            new TableSpec(R.string.db_tbl_poi,304, false),
            new TableSpec(R.string.db_tbl_poigrp,305, false),
            new TableSpec(R.string.db_tbl_cuphoto,306, false),
    };

    public static void createTriggers(Context ctx)
    {
        SQLiteOpenHelper dbHelper = new DatabaseHelper(ctx);

        // Only these three names are dropped. Triggers built from the table list below keep an
        // existing body, because of IF NOT EXISTS.
        String[] triggerNames = new String[] {"agt_301","agt2_301","agt3_301"};
        for (String triggerName : triggerNames) {
            String removeExistingTrigger = "DROP TRIGGER IF EXISTS " + triggerName + ";";
            dbHelper.getWritableDatabase().execSQL(removeExistingTrigger);
        }

        for (TableSpec tableSpec : tables) {
            String triggerName, createTrigger;

            triggerName = "agt_" + tableSpec.tableId;

            // The WHEN clause reads the enabled column. datetime('now') stores UTC text, which
            // getUpdatedTimestamp later turns into milliseconds.
            createTrigger = "CREATE TRIGGER IF NOT EXISTS " + triggerName + " AFTER DELETE ON " + ctx.getString(tableSpec.nameRes) + " "
                    + "WHEN (SELECT " + ctx.getString(R.string.tc_triggers_enabled) + " FROM " + ctx.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN   UPDATE " + ctx.getString(R.string.tbl_timestamp) + " "
                    + "    SET " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            // Every spec in the table list has this set to false, so only the one column is
            // updated.
            if (tableSpec.includeWebcal)
                createTrigger += (","+ctx.getString(R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')");
            createTrigger += "     WHERE _id = 0; " + " END";

            dbHelper.getWritableDatabase().execSQL(createTrigger);

            triggerName = "agt2_" + tableSpec.tableId;

            createTrigger = "CREATE TRIGGER IF NOT EXISTS " + triggerName + " AFTER UPDATE ON " + ctx.getString(tableSpec.nameRes) + " "
                    + "WHEN (SELECT " + ctx.getString(R.string.tc_triggers_enabled) + " FROM " + ctx.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN   UPDATE " + ctx.getString(R.string.tbl_timestamp) + " "
                    + "    SET " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            if (tableSpec.includeWebcal)
                createTrigger += ("," + ctx.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')");
            createTrigger += "     WHERE _id = 0; " + " END";

            dbHelper.getWritableDatabase().execSQL(createTrigger);

            triggerName = "agt3_" + tableSpec.tableId;

            createTrigger = "CREATE TRIGGER IF NOT EXISTS " + triggerName + " AFTER INSERT ON " + ctx.getString(tableSpec.nameRes) + " "
                    + "WHEN (SELECT " + ctx.getString(R.string.tc_triggers_enabled) + " FROM " + ctx.getString(R.string.tbl_timestamp) + ") = 1 "
                    + " BEGIN   UPDATE " + ctx.getString(R.string.tbl_timestamp) + " "
                    + "    SET " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')";
            if (tableSpec.includeWebcal)
                createTrigger += ("," + ctx.getString(R.string.tc_db_updt_ts_webcal) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')");
            createTrigger += "     WHERE _id = 0; " + " END";

            dbHelper.getWritableDatabase().execSQL(createTrigger);
        }

        // Each getWritableDatabase call above reuses the helper's connection, which is released
        // here.
        dbHelper.close();
    }

    /**
     * Creates the table if it is missing. The column defaults leave triggers enabled and every
     * time at 0.
     */
    public static void createTimestampTable(Context ctx)
    {
        DatabaseHelper dbHelper = new DatabaseHelper(ctx);
        String createTimestampTable = "CREATE TABLE IF NOT EXISTS " + ctx.getString(R.string.tbl_timestamp) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ctx.getString(R.string.tc_triggers_enabled)+ " INTEGER DEFAULT 1," + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + " DATETIME DEFAULT 0,"
                + ctx.getString(R.string.tc_upload_ts_ntbcp) + " DATETIME DEFAULT 0," + ctx.getString(R.string.tc_db_updt_ts_webcal) + " DATETIME DEFAULT 0,"
                + ctx.getString(R.string.tc_upload_ts_webcal) + " DATETIME DEFAULT 0)";
        dbHelper.getWritableDatabase().execSQL(createTimestampTable);
        // Returns -1 when row 0 is absent or the query fails, so the default row is inserted only
        // then.
        if (-1 == getUpdatedTimestamp(ctx, dbHelper))
        {
            String insertDefaults = "INSERT INTO " + ctx.getString(R.string.tbl_timestamp) + " VALUES (  0, 1, 0, 0, 0, 0)";
            dbHelper.getWritableDatabase().execSQL(insertDefaults);
        }

        dbHelper.close();

    }

    /**
     * Sets the change time directly, so it ignores the enabled flag. Errors are silently ignored.
     */
    public static void markUpdated(Context ctx, DatabaseHelper DbHelper) {
        String updateSql = "UPDATE " + ctx.getString(R.string.tbl_timestamp) + " "
                + "SET " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + "=datetime('now')"
                + " WHERE _id = 0;";
        try {
            DbHelper.getWritableDatabase().execSQL(updateSql);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Returns the change time in milliseconds since the Unix epoch. For example, a time one second
     * past the epoch gives 1000. Returns -1 on query failure or when row 0 is missing.
     */
    public static long getUpdatedTimestamp(Context ctx, DatabaseHelper DbHelper) {
        String find = "SELECT _id, 1000*STRFTIME('%s', " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) +") AS ts1"
                + " FROM " + ctx.getString(R.string.tbl_timestamp)
                + " WHERE _id = 0;";
        Cursor c = null;
        try {
            c = DbHelper.getWritableDatabase().rawQuery(find, null);
        }
        catch (Exception ex) {
            return -1;
        }

        if (c != null && c.moveToFirst())
        {
            long _id = c.getLong(c.getColumnIndex("_id"));
            long long_val = c.getLong(c.getColumnIndex("ts1"));
            c.close();
            return long_val;
        }
        if (c != null)
            c.close();
        return -1;
    }

    /**
     * Upload times are stored in milliseconds, so both sides are in the same unit. For example, a
     * change at 5000 ms and an upload at 3000 ms give 2000, which means true. Equal times, a
     * missing row or an error give false.
     */
    public static boolean needsUpload(Context ctx, DatabaseHelper DbHelper) {
        String find = "SELECT ( 1000*STRFTIME('%s', " + ctx.getString(R.string.tc_db_updt_ts_ntbcp) + ") "
                + " - " + ctx.getString(R.string.tc_upload_ts_ntbcp) + ") AS ts1"
                + " FROM " + ctx.getString(R.string.tbl_timestamp)
                + " WHERE _id = 0;";
        Cursor c = null;
        try {
            c = DbHelper.getWritableDatabase().rawQuery(find, null);
        }
        catch (Exception ex) {
            return false;
        }

        boolean needsUpload = false;
        if (c != null && c.moveToFirst())
        {
            needsUpload = c.getLong(c.getColumnIndex("ts1")) > 0;
        }
        if (c != null)
            c.close();
        return needsUpload;
    }

    /**
     * The triggers compare against 1, so any other flag value disables them. Errors are ignored.
     */
    public static void setTriggersEnabled(Context ctx, DatabaseHelper DbHelper, int flag) {
        String updateSql = "UPDATE " + ctx.getString(R.string.tbl_timestamp) + " "
                + "SET " + ctx.getString(R.string.tc_triggers_enabled) + "=" + flag
                + " WHERE _id = 0;";
        try {
            DbHelper.getWritableDatabase().execSQL(updateSql);
        }
        catch (Exception ex) {
        }
    }

    /**
     * ts must be in milliseconds since the epoch for needsUpload to compare correctly. Only row 0
     * is updated.
     */
    public static void setUploadedTimestamp(Context ctx, DatabaseHelper DbHelper, long ts) {
        // now just update, we need to save the timestamp
        String tableName = ctx.getResources().getString(R.string.tbl_timestamp);
        String[] dbWC = new String[] {"0"};
        ContentValues cvals = new ContentValues();
        cvals.put(ctx.getString(R.string.tc_upload_ts_ntbcp), ts);
        try {
            DbHelper.getWritableDatabase().update(tableName, cvals, "_id = ?", dbWC);
        }
        catch (Exception ex) {
        }
    }
}
