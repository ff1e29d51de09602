package app.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Opens the app database. onCreate creates nothing: AppDbInitializer.createSchema probes every
 * table and creates and seeds the missing ones.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "app_data.db";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every matching row of the table, its columns by name, ordered by _id. The helper stays open.
     */
    ArrayList<ContentValues> queryRows(String table, String where, String[] whereArgs) {
        final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        final Cursor cursor = getWritableDatabase().query(table, null, where, whereArgs, null, null, "_id");
        while (cursor.moveToNext()) {
            final ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            // Numbers keep their type; as text a REAL would be cut to 6 digits.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                    row.put(cursor.getColumnName(i), cursor.getDouble(i));
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    row.put(cursor.getColumnName(i), cursor.getLong(i));
                }
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * The row with this _id, or null.
     */
    ContentValues queryRow(String table, long id) {
        final ArrayList<ContentValues> rows = queryRows(table, "_id = ?", new String[]{"" + id});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
