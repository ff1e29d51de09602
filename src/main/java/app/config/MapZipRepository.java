/*
 * Reads and writes the rows of the map archive table through DatabaseHelper, wrapping each row
 * with its _id in a GroupRecord. The default archive is no column of the table: it is the file
 * name kept in config, which getDefaultId matches against the file name column and which
 * setDefault and clearDefault write.
 */
package app.config;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * The offline map archives found in the maps folder. The default archive, the download target,
 * is the one whose file name config appCfg_currZipPath4download holds.
 */
public class MapZipRepository {

    /**
     * Records come in _id order, as queryRows sorts by _id.
     */
    public static ArrayList<GroupRecord> getAll(Context ctx, DatabaseHelper db) {
        final ArrayList<GroupRecord> maps = new ArrayList<GroupRecord>();
        for (ContentValues row : db.queryRows(ctx.getString(R.string.db_tbl_mapzip), null, null)) {
            maps.add(new GroupRecord(row.getAsLong("_id"), row));
        }
        return maps;
    }

    public static ContentValues getById(long id, Context ctx, DatabaseHelper db) {
        return db.queryRow(ctx.getString(R.string.db_tbl_mapzip), id);
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row.
     */
    public static long insert(ContentValues cv, Context ctx, DatabaseHelper db) {
        return db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_mapzip), null, cv);
    }

    public static void update(long id, ContentValues cv, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_mapzip), cv, "_id = ?", new String[]{"" + id});
    }

    /**
     * Only rows go; the default name in config stays, so getDefaultId answers -1 until a row with
     * that name is inserted again.
     */
    public static void clearAll(Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_mapzip), null, null);
    }

    /**
     * The id of the archive named in config appCfg_currZipPath4download, or -1.
     */
    public static long getDefaultId(Context ctx, DatabaseHelper db) {
        final String name = AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_currZipPath4download));
        // The stored name is trimmed before matching: " a.zip " finds the row named "a.zip"; with
        // several matches the lowest _id wins.
        final ArrayList<ContentValues> rows = db.queryRows(ctx.getString(R.string.db_tbl_mapzip),
                ctx.getString(R.string.tc_fname) + " = ?", new String[]{name == null ? "" : name.trim()});
        return rows.isEmpty() ? -1 : rows.get(0).getAsLong("_id");
    }

    public static void setDefault(long id, Context ctx, DatabaseHelper db) {
        // An unknown id leaves the config as it was.
        final ContentValues row = getById(id, ctx, db);
        if (row != null) {
            AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_currZipPath4download),
                    row.getAsString(ctx.getString(R.string.tc_fname)));
        }
    }

    public static void clearDefault(Context ctx, DatabaseHelper db) {
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_currZipPath4download), "");
    }
}
