package app.config;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * Points of interest: type (101..112), name, address, description, stars, position and group.
 */
public class PoiDao {

    /**
     * Inserts the values as given, an explicit _id included, and returns the new row id or -1.
     */
    public static long insertPoi(ContentValues cv, Context ctx, DatabaseHelper db) {
        return db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_poi), null, cv);
    }

    /**
     * The POI row, or null when there is none with this id.
     */
    public static ContentValues getPoi(long poiId, Context ctx, DatabaseHelper db) {
        return db.queryRow(ctx.getString(R.string.db_tbl_poi), poiId);
    }

    public static ArrayList<ContentValues> getPois(Context ctx, DatabaseHelper db) {
        return db.queryRows(ctx.getString(R.string.db_tbl_poi), null, null);
    }

    public static void update(long poiId, ContentValues cv, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_poi), cv, "_id = ?", new String[]{"" + poiId});
    }

    /**
     * Splits a comma list such as "101,105,104" into numbers. Blank and non-numeric items are
     * skipped, and a null list gives an empty one.
     */
    public static ArrayList<Integer> parseIds(String list) {
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        if (list == null) {
            return ids;
        }
        for (String item : list.split(",")) {
            try {
                ids.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException e) {
            }
        }
        return ids;
    }
}
