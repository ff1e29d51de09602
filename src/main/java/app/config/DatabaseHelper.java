package app.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
            // Each value keeps its type: read as text, a REAL would be cut to 6 digits.
            final ContentValues row = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                final String column = cursor.getColumnName(i);
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: row.put(column, cursor.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT: row.put(column, cursor.getDouble(i)); break;
                    case Cursor.FIELD_TYPE_BLOB: row.put(column, cursor.getBlob(i)); break;
                    case Cursor.FIELD_TYPE_NULL: row.putNull(column); break;
                    default: row.put(column, cursor.getString(i));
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
