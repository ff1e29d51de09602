package app.config;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * POI groups. A group is shown on the map while its enabled flag is 1; one group is the default
 * for new POIs; the temp-selected flag holds the single choice made on the group screen.
 */
public class GroupDao {

    public static ArrayList<GroupRecord> getGroups(Context ctx, DatabaseHelper db) {
        final ArrayList<GroupRecord> groups = new ArrayList<GroupRecord>();
        for (ContentValues row : db.queryRows(ctx.getString(R.string.db_tbl_poigrp), null, null)) {
            groups.add(new GroupRecord(row.getAsLong("_id"), row));
        }
        return groups;
    }

    /**
     * Inserts the values as given, an explicit _id included, and returns the new row id or -1.
     */
    public static long insertGroup(ContentValues cv, Context ctx, DatabaseHelper db) {
        return db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_poigrp), null, cv);
    }

    public static void updateGroup(long id, ContentValues cv, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_poigrp), cv, "_id = ?", new String[]{"" + id});
    }

    public static ContentValues getGroup(long id, Context ctx, DatabaseHelper db) {
        return db.queryRow(ctx.getString(R.string.db_tbl_poigrp), id);
    }

    /**
     * Deletes the group row only; its POIs keep their group id.
     */
    public static void deleteGroup(long id, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_poigrp), "_id = ?", new String[]{"" + id});
    }

    /**
     * The first group flagged default, with its _id, or null when none is.
     */
    public static ContentValues findDefaultGroup(Context ctx, DatabaseHelper db) {
        final ArrayList<ContentValues> rows = db.queryRows(ctx.getString(R.string.db_tbl_poigrp),
                ctx.getString(R.string.tc_is_default) + " = 1", null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Makes this group the only default one.
     */
    public static void setDefaultGroup(long id, Context ctx, DatabaseHelper db) {
        setFlag(R.string.tc_is_default, id, ctx, db);
    }

    public static ArrayList<Long> getActiveGroupIds(Context ctx, DatabaseHelper db) {
        final ArrayList<Long> ids = new ArrayList<Long>();
        for (ContentValues row : db.queryRows(ctx.getString(R.string.db_tbl_poigrp),
                ctx.getString(R.string.tc_is_enabled) + " = 1", null)) {
            ids.add(row.getAsLong("_id"));
        }
        return ids;
    }

    public static void clearRuntimeSelection(Context ctx, DatabaseHelper db) {
        setFlag(R.string.tc_tmp_selected, -1, ctx, db);
    }

    /**
     * Marks this group as the one chosen on screen, clearing any other choice.
     */
    public static void setRuntimeSelectedId(long id, Context ctx, DatabaseHelper db) {
        setFlag(R.string.tc_tmp_selected, id, ctx, db);
    }

    /**
     * The _id of the group chosen on screen, or -1.
     */
    public static long getRuntimeSelectedId(Context ctx, DatabaseHelper db) {
        final ArrayList<ContentValues> rows = db.queryRows(ctx.getString(R.string.db_tbl_poigrp),
                ctx.getString(R.string.tc_tmp_selected) + " = 1", null);
        return rows.isEmpty() ? -1 : rows.get(0).getAsLong("_id");
    }

    /**
     * Sets the flag column to 1 on the row id and to 0 on every other row.
     */
    private static void setFlag(int columnRes, long id, Context ctx, DatabaseHelper db) {
        final String column = ctx.getString(columnRes);
        db.getWritableDatabase().execSQL("UPDATE " + ctx.getString(R.string.db_tbl_poigrp) + " SET " + column
                + " = (CASE WHEN _id = ? THEN 1 ELSE 0 END)", new Object[]{id});
    }
}
