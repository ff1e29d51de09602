/*
 * Keeps one SQLite file with three tables: map tiles keyed by a packed zoom/x/y number plus a
 * provider, "ways" holding file contents as Base64, and rectangular "areas" given by their
 * top-right and bottom-left corners. The constructor opens or creates the file and its schema. If
 * that fails, database stays null, and the methods that check it return empty results, false or
 * nothing. addArea and addWay call hasArea and hasWay first, so repeated calls insert one row.
 * clearAll uses the "-1 means every row" rule of the timestamp updaters. Most errors are printed
 * rather than thrown.
 */
package app.map.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.tileprovider.MapTile;

import gmin.app.p2proadinfo.free.MapCacheUtil;
import gmin.app.p2proadinfo.free.map.MapOverlayUtil;

public class MapCacheDatabase {
    static final String[] tileColumns = new String[] { "tile" };
    /**
     * This field is static, so each constructor call overwrites it. With several instances,
     * closeAndDeleteFiles builds its file names from the name passed last.
     */
    public static String dbFileName = "my-map1.sqlite";

    protected File dbFile = null;
    protected SQLiteDatabase database = null;
    protected long sequence = 0;

    public MapCacheDatabase(Context ctx, String dbName) {
        super();
        MapCacheDatabase.dbFileName = dbName;

        // The file sits in the directory from MapCacheUtil.getStoragePath under the given name.
        String dbPath = MapCacheUtil.getStoragePath(ctx) + File.separator + dbFileName;
        dbFile = new File(dbPath);
        try {
            database = SQLiteDatabase
                    .openOrCreateDatabase(dbFile, null);
            // The primary key is the pair (key, provider), so a tile position can be cached once
            // per provider. Inserting the same pair again makes insert return -1, which saveTile
            // reports as -1.
            database.execSQL("CREATE TABLE IF NOT EXISTS tiles (key INTEGER , provider TEXT, tile BLOB, expires INTEGER,  PRIMARY KEY (key, provider));");
            database.execSQL("CREATE TABLE IF NOT EXISTS ways ( _id INTEGER PRIMARY KEY AUTOINCREMENT,way_fname TEXT DEFAULT '',way_data BLOB,provider TEXT,prov_id INTEGER, updt_ts DATE DEFAULT -1);");
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged. So a ways table
            // without prov_id gets the column here, and its existing rows take the value 1.
            if (!hasColumn("ways", "prov_id")) {
                database.execSQL("ALTER TABLE ways ADD COLUMN prov_id INTEGER DEFAULT 1");
            }

            database.execSQL("CREATE TABLE IF NOT EXISTS areas ( _id INTEGER PRIMARY KEY AUTOINCREMENT,artrla REAL DEFAULT -1.0,artrln REAL DEFAULT -1.0,arblla REAL DEFAULT -1.0,arblln REAL DEFAULT -1.0,provider TEXT,prov_id INTEGER, arnme TEXT DEFAULT '',updt_ts DATE DEFAULT -1 );");
            if (!hasColumn("areas", "prov_id")) {
                database.execSQL("ALTER TABLE areas ADD COLUMN prov_id INTEGER DEFAULT 1");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            //database wasn't created, maybe no storage
        }
    }

    /**
     * Looks for an area with the same prov_id whose four corners match after rounding to five
     * decimals. It compares formatted strings instead of doubles. For example, a stored 50.123456
     * and a requested 50.123459 both format to "50.12346", so they count as equal. Both sides use
     * the same default locale, so the decimal separator is the same on both.
     */
    public boolean hasArea(double trla, double trln, double blla, double blln, int providerId) {
        boolean hasArea = false;
        String trlaStrR = "";
        String trlnStrR = "";
        String bllaStrR = "";
        String bllnStrR = "";
        if (this.database != null && this.database.isOpen()) {
            trlaStrR = String.format(Locale.getDefault(), "%.5f", trla);
            trlnStrR = String.format(Locale.getDefault(), "%.5f", trln);
            bllaStrR = String.format(Locale.getDefault(), "%.5f", blla);
            bllnStrR = String.format(Locale.getDefault(), "%.5f", blln);
            try {
                String[] columnsAreas = new String[]{"*"};
                String where = "prov_id = ?";
                String whereArgs[] = new String[]{providerId + ""};
                Cursor currentCursor = this.database.query("areas",
                        columnsAreas, where, whereArgs, null,
                        null, null, null);
                // Scans every area of the provider in turn and stops at the first one whose four
                // corners all match.
                if (currentCursor.moveToFirst()) {
                    do {
                        String trlaStr = String.format(Locale.getDefault(), "%.5f", currentCursor.getDouble(currentCursor.getColumnIndex("artrla")));
                        String trlnStr = String.format(Locale.getDefault(), "%.5f", currentCursor.getDouble(currentCursor.getColumnIndex("artrln")));
                        String bllaStr = String.format(Locale.getDefault(), "%.5f", currentCursor.getDouble(currentCursor.getColumnIndex("arblla")));
                        String bllnStr = String.format(Locale.getDefault(), "%.5f", currentCursor.getDouble(currentCursor.getColumnIndex("arblln")));

                        if (trlaStr.equals(trlaStrR)) {
                            if (trlnStr.equals(trlnStrR)) {
                                if (bllaStr.equals(bllaStrR)) {
                                    if (bllnStr.equals(bllnStrR)) {
                                        hasArea = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } while (currentCursor.moveToNext());
                }
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return hasArea;

    }
    /**
     * Deletes every cached tile but keeps the way and area rows. Only their updt_ts is reset to
     * -1, which is also the column default.
     */
    public void clearAll() {
        if (this.database != null && this.database.isOpen()) {
            try {
                this.database.delete("tiles", null, null);
                updateWayTimestamp(-1, -1);
                updateAreaTimestamp(-1, -1);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteArea(long areaId) {
        if (this.database != null && this.database.isOpen()) {
            try {
                String[] whereValue = { areaId + "" };
                String where = "_id = ?";
                this.database.delete("areas", where, whereValue);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }    // end deleteArea

    public void deleteWay(long wayId) {
        if (this.database != null && this.database.isOpen()) {
            try {
                String[] whereValue = { wayId + "" };
                String where = "_id = ?";
                this.database.delete("ways", where, whereValue);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }    // end deleteWay

    public boolean hasColumn(String tableName, String colName) {
        boolean res = true;
        String checkQuery = "PRAGMA table_info("+tableName+")";
        Cursor checkCursor = this.database.rawQuery(checkQuery, null);
        if (checkCursor == null) {
            res = false;
        } else {
            // The result is reset to false so that only a matching column can return true.
            res = false;
            while (checkCursor.moveToNext()) {
                if (colName.equalsIgnoreCase(checkCursor.getString(checkCursor.getColumnIndex("name")))) {
                    res = true;
                    break;
                }
            }
        }
        if (checkCursor != null) {
            checkCursor.close();
        }
        return res;
    }

    /**
     * Returns the row's columns keyed by their column names. The result is empty when no row has
     * that id or the database is unavailable, so callers must check for keys. Every row writes
     * into the same object, so the last row would win; _id is the primary key, so at most one row
     * matches.
     */
    public ContentValues getArea(long areaId) {
        ContentValues areaInfo = new ContentValues();
        if(this.database != null && this.database.isOpen()) {
            try {
                String[] columnsAreas = new String[]{"*"};
                String where = "_id = ?";
                String whereArgs[] = new String[]{areaId + ""};
                Cursor currentCursor = this.database.query("areas",
                        columnsAreas, where, whereArgs, null,
                        null, null, null);
                if (currentCursor.moveToFirst()) {
                    do {
                        areaInfo.put("_id", new Long(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                        areaInfo.put("artrla", currentCursor.getDouble(currentCursor.getColumnIndex("artrla")));
                        areaInfo.put("artrln", currentCursor.getDouble(currentCursor.getColumnIndex("artrln")));
                        areaInfo.put("arblla", currentCursor.getDouble(currentCursor.getColumnIndex("arblla")));
                        areaInfo.put("arblln", currentCursor.getDouble(currentCursor.getColumnIndex("arblln")));

                        areaInfo.put("provider", currentCursor.getString(currentCursor.getColumnIndex("provider")));
                        areaInfo.put("prov_id", currentCursor.getInt(currentCursor.getColumnIndex("prov_id")));
                        areaInfo.put("arnme", currentCursor.getString(currentCursor.getColumnIndex("arnme")));
                        areaInfo.put("updt_ts", currentCursor.getLong(currentCursor.getColumnIndex("updt_ts")));
                    } while (currentCursor.moveToNext());
                }  // end moveToFirst
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return areaInfo;
    }    // end getArea

    /**
     * Returns all areas sorted by arnme. A new ContentValues is made for each row, because reusing
     * one object would add the same map to the list again and again.
     */
    public ArrayList<ContentValues> getAreas() {
        ArrayList<ContentValues> areas = new ArrayList<ContentValues>();
        ContentValues areaInfo = null;
        if(this.database != null && this.database.isOpen()) {
            try {
                String[] columnsAreas = new String[]{"*"};
                Cursor currentCursor = this.database.query("areas",
                        columnsAreas, null, null, null,
                        null, "arnme", null);
                if (currentCursor.moveToFirst()) {
                    do {
                        areaInfo = new ContentValues();
                        areaInfo.put("_id", new Long(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                        areaInfo.put("artrla", currentCursor.getDouble(currentCursor.getColumnIndex("artrla")));
                        areaInfo.put("artrln", currentCursor.getDouble(currentCursor.getColumnIndex("artrln")));
                        areaInfo.put("arblla", currentCursor.getDouble(currentCursor.getColumnIndex("arblla")));
                        areaInfo.put("arblln", currentCursor.getDouble(currentCursor.getColumnIndex("arblln")));

                        areaInfo.put("provider", currentCursor.getString(currentCursor.getColumnIndex("provider")));
                        areaInfo.put("prov_id", currentCursor.getInt(currentCursor.getColumnIndex("prov_id")));
                        areaInfo.put("arnme", currentCursor.getString(currentCursor.getColumnIndex("arnme")));
                        areaInfo.put("updt_ts", currentCursor.getLong(currentCursor.getColumnIndex("updt_ts")));
                        areas.add(areaInfo);
                    } while (currentCursor.moveToNext());
                }  // end moveToFirst
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return areas;
    }    // end getAreas

    /**
     * Reverses addWay: reads the blob, decodes the Base64, and builds a String with the platform's
     * default charset. It returns "" when the row is missing, the database is unavailable, or
     * decoding throws. The loop stops after the first row because _id is unique.
     */
    public String getWayData(long wayId) {
        String wayDataStr = "";
        if(this.database != null && this.database.isOpen()) {
            try {
                String[] columns = new String[] { "_id", "way_data" };
                String where = "_id = ?";
                String whereArgs[] = new String[] { wayId + "" };
                Cursor currentCursor = this.database.query("ways",
                        columns, where, whereArgs, null,
                        null, null, null);
                if (currentCursor.moveToFirst()) {
                    do {
                        byte[] waydata = currentCursor.getBlob((currentCursor.getColumnIndex("way_data")));
                        byte[] decodedByte = Base64.decode(waydata, Base64.DEFAULT);
                        wayDataStr = new String(decodedByte);
                        break;
                    } while ((currentCursor.moveToNext()));
                }  // end moveToFirst
                currentCursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return wayDataStr;
    }    // end getWayData

    /**
     * Returns nothing without querying when MapOverlayUtil.createMapProfile gives null for the
     * value. Unlike getAreas, each entry holds only _id and the four corners, and the list is not
     * sorted.
     */
    public ArrayList<ContentValues> getAreasByProvider(int providerVal) {
        ArrayList<ContentValues> areas = new ArrayList<ContentValues>();
        ContentValues areaInfo = null;
        if (MapOverlayUtil.createMapProfile(providerVal) == null) {
            return areas;
        }
        if(this.database != null && this.database.isOpen()) {
            try {
                String[] columnsAreas = new String[]{"*"};
                String where = "prov_id = ?";
                String whereArgs[] = new String[]{providerVal + ""};
                Cursor currentCursor = this.database.query("areas",
                        columnsAreas, where, whereArgs, null,
                        null, null, null);
                if (currentCursor.moveToFirst()) {
                    do {
                        areaInfo = new ContentValues();
                        areaInfo.put("_id", new Long(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                        areaInfo.put("artrla", currentCursor.getDouble(currentCursor.getColumnIndex("artrla")));
                        areaInfo.put("artrln", currentCursor.getDouble(currentCursor.getColumnIndex("artrln")));
                        areaInfo.put("arblla", currentCursor.getDouble(currentCursor.getColumnIndex("arblla")));
                        areaInfo.put("arblln", currentCursor.getDouble(currentCursor.getColumnIndex("arblln")));
                        areas.add(areaInfo);
                    } while (currentCursor.moveToNext());
                }  // end moveToFirst
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }     // if(this.database != null && this.database.isOpen())
        return areas;
    }    // end getAreasByProvider
    /**
     * Lists the ways without way_data, so the Base64 blobs are not loaded; use getWayData to fetch
     * one by _id. The list is sorted by way_fname.
     */
    public ArrayList<ContentValues> getWays() {
        ArrayList<ContentValues> ways = new ArrayList<ContentValues>();
        ContentValues wayMap = null;
        if(this.database != null && this.database.isOpen()) {
            try {
                String[] columns = new String[] { "*" };
                Cursor currentCursor = this.database.query("ways",
                        columns, null, null, null,
                        null, "way_fname", null);
                if (currentCursor.moveToFirst()) {
                    do {
                        wayMap = new ContentValues();
                        wayMap.put("_id", new Long(currentCursor.getLong(currentCursor.getColumnIndex("_id"))));
                        wayMap.put("way_fname", currentCursor.getString((currentCursor.getColumnIndex("way_fname"))));
                        wayMap.put("provider", currentCursor.getString(currentCursor.getColumnIndex("provider")));
                        wayMap.put("prov_id", currentCursor.getInt(currentCursor.getColumnIndex("prov_id")));
                        wayMap.put("updt_ts", currentCursor.getLong(currentCursor.getColumnIndex("updt_ts")));
                        ways.add(wayMap);
                    } while ((currentCursor.moveToNext()));
                }  // end moveToFirst
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return ways;
    }    // end getWays

    /**
     * Inserts nothing when hasArea finds an area of providerInt with the same rounded corners. A
     * repeated save therefore keeps the first row, with its name and timestamp. adminProvider goes
     * into the provider text column. providerInt goes into prov_id, which hasArea and
     * getAreasByProvider filter on.
     */
    public void addArea(double trlat, double trlon, double bllat, double bllon, String areaName, String adminProvider, int providerInt) {
        if (!hasArea(trlat, trlon, bllat, bllon, providerInt)) {
            ContentValues cv2db = new ContentValues();
            cv2db.put("artrla", trlat);
            cv2db.put("artrln", trlon);
            cv2db.put("arblla", bllat);
            cv2db.put("arblln", bllon);

            cv2db.put("provider", adminProvider);
            cv2db.put("prov_id", providerInt);

            cv2db.put("arnme", areaName);

            cv2db.put("updt_ts", System.currentTimeMillis());
            // Requires a non-null database. A failed insert returns -1, and that value is ignored
            // here.
            this.database.insert("areas", null, cv2db);

        }

        return;
    }    // end addArea

    /**
     * wayFile is a file path. It is the file that gets read, and it is also stored as way_fname.
     * Duplicates are detected by path and provider, not by content. wayName is stored in the
     * provider column.
     */
    public void addWay(String wayFile, String wayName, int providerInt) {
        if ( wayFile != null && !wayFile.isEmpty() ) {
            if (!hasWay(wayFile, providerInt)) {
                try {

                    InputStream fis = new FileInputStream(wayFile);

                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte []data = new byte[1024];
                    int l = 0;
                    try {
                        // read returns -1 at end of file, which ends the loop. With the 1024-byte
                        // buffer, a 2500-byte file takes three reads: 1024, 1024 and 452 bytes.
                        while((l=fis.read(data)) > 0)
                            b.write(data,0,l);
                    } finally {
                        fis.close();
                    }
                    b.close();

                    byte[] wayData=b.toByteArray();
                    // DEFAULT adds line breaks. getWayData decodes with the same flag.
                    wayData = Base64.encode(wayData, Base64.DEFAULT);

                    ContentValues cv2db = new ContentValues();
                    cv2db.put("way_fname", wayFile);
                    cv2db.put("way_data", wayData);
                    cv2db.put("provider", wayName);
                    cv2db.put("prov_id", providerInt);
                    cv2db.put("updt_ts", System.currentTimeMillis());

                    this.database.insert("ways", null, cv2db);
                } catch (Exception fnfe) {
                    fnfe.printStackTrace();
                }
            }
        }
        return;
    }    // end addWay

    /**
     * hasItem tells the method whether to insert or update, so the caller must know whether the
     * row exists. key must be packed the same way as in hasTile. Returns -1 when the insert fails
     * or anything throws, and 0 otherwise, including an update that matched no row. synchronized
     * serialises this method and hasTile on one instance; a hasTile check followed by a save still
     * takes the lock twice.
     */
    public synchronized int saveTile(byte[] tileData,
                                     String providerId, String provider,
                                     int zoom, int x,
                                     int y, boolean overwrite,
                                     boolean hasItem, long key) {

        ContentValues values = null;
        try {

            values = new ContentValues();
            values.put("provider", provider);

            values.put("tile", tileData);

            if (!hasItem) {
                // insert
                values.put("key", key);
                if (database.insert("tiles", null, values) <= 0) {
                    return -1;
                }
            } else {
                // update
                String[] args = {Long.toString(key), providerId};
                database.update("tiles", values, "key = ? and provider = ?", args);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
            return -1;        }

        return 0;
    }   // public int saveTile()

    /**
     * Closes the database and clears both fields, so the methods that check database afterwards
     * return defaults. It then deletes the "-journal" and ".back" files named after the static
     * dbFileName in the osmdroid folder of external storage. The database file itself is not
     * removed here.
     */
    public void closeAndDeleteFiles() {
        if (this.database != null && this.database.isOpen()) {
            try {
                this.database.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.database = null;
        this.dbFile = null;
        String storPathStr = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        String journalFilePathStr = storPathStr + File.separator
                + "osmdroid" + File.separator + MapCacheDatabase.dbFileName + "-journal";
        File journalFile = new File(journalFilePathStr);
        if (journalFile.exists()) {
            journalFile.delete();
        }
        journalFilePathStr = storPathStr + File.separator
                + "osmdroid" + File.separator + MapCacheDatabase.dbFileName + ".back";
        journalFile = new File(journalFilePathStr);
        if (journalFile.exists()) {
            journalFile.delete();
        }
    }

    /**
     * Matches the exact path string together with prov_id. Returns false when the database is
     * unavailable or the query throws.
     */
    public boolean hasWay(String filename, int providerVal) {
        boolean has = false;
        if ( this.database != null && this.database.isOpen() ) {
            try {
                String tabName = "ways";
                String[] columns = new String[]{ "way_fname" };
                String where = "way_fname = ? and prov_id = ?";
                String whereArgs[] = new String[]{ filename + "", providerVal + "" };

                Cursor currentCursor = this.database.query(tabName,
                        columns, where, whereArgs, null, null,null);
                if (currentCursor.getCount() != 0) {
                    has = true;
                }
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    /**
     * For example, zoom 2, x 1, y 3 gives (2<<2)=8, then 8+1=9, then 9<<2=36, then 36+3=39. The
     * grouping works because + binds tighter than << in Java. The key is written into the SQL as a
     * number, and the provider is bound as an argument.
     */
    public synchronized boolean hasTile(String providerId, MapTile pTile) {
        boolean has = false;
        if ( this.database != null && this.database.isOpen() ) {
            try {
                String[] columns = new String[]{ "tile" };
                long tileX = pTile.getX();
                long tileY = pTile.getY();
                long zoom = pTile.getZoomLevel();
                int shift = (int) zoom;
                // key = ((zoom * 2^zoom + x) * 2^zoom) + y
                String where = "key = " + (((zoom << shift) + tileX << shift) + tileY) + " and provider = ?";
                String whereArgs[] = new String[]{ providerId + "" };
                Cursor currentCursor = this.database.query("tiles",
                        columns, where, whereArgs, null, null,null);
                if (currentCursor.getCount() != 0) {
                    has = true;
                }
                currentCursor.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    /**
     * Uses database directly, so it needs an open database.
     */
    public void renameArea(long id, String name) {
        String[] whereValue = { id + "" };
        String where = "_id = ?";
        ContentValues areaInfo = new ContentValues();
        areaInfo.put("arnme", name);
        this.database.update("areas", areaInfo, where, whereValue);
    }

    /**
     * Needs an open database. Unlike addArea, it does not check whether the new corners duplicate
     * another area.
     */
    public void updateAreaBounds(long id, double trla, double trln, double blla, double blln) {
        String[] whereValue = { id + "" };
        String where = "_id = ?";
        ContentValues areaInfo = new ContentValues();
        areaInfo.put("artrla", trla);
        areaInfo.put("artrln", trln);
        areaInfo.put("arblla", blla);
        areaInfo.put("arblln", blln);
        this.database.update("areas", areaInfo, where, whereValue);
    }

    /**
     * An id of -1 drops the WHERE clause, so every area gets the timestamp; clearAll relies on
     * this by calling with (-1, -1).
     */
    public void updateAreaTimestamp(long id, long timestamp) {
        if (this.database != null && this.database.isOpen()) {
            String[] whereValue = {id + ""};
            String where = "_id = ?";
            if (id == -1) {
                whereValue = null;
                where = null;
            }
            ContentValues areaInfo = new ContentValues();
            areaInfo.put("updt_ts", timestamp);
            try {
                this.database.update("areas", areaInfo, where, whereValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same rule for ways: id -1 updates every row.
     */
    public void updateWayTimestamp(long id, long timestamp) {
        if (this.database != null && this.database.isOpen()) {
            String[] whereValue = {id + ""};
            String where = "_id = ?";
            if (id == -1) {
                whereValue = null;
                where = null;
            }
            ContentValues areaInfo = new ContentValues();
            areaInfo.put("updt_ts", timestamp);
            try {
                this.database.update("ways", areaInfo, where, whereValue);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }
}
