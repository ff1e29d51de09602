package app.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * Road events: type, position, time and the earliest time the event may alert again.
 */
public class EventCounter {

    /**
     * Inserts the values as given, an explicit _id included, and returns the new row id or -1.
     */
    public static long insertEvent(ContentValues cv, Context ctx, DatabaseHelper db) {
        return db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_event), null, cv);
    }

    /**
     * Stores a new event at the given position (longitude first) and time; returns its id or -1.
     */
    public static long addEvent(Context ctx, DatabaseHelper db, int type, double lon, double lat, long ts) {
        final ContentValues cv = new ContentValues();
        cv.put(ctx.getString(R.string.tc_event_type), type);
        cv.put(ctx.getString(R.string.tc_event_gpsLon), lon);
        cv.put(ctx.getString(R.string.tc_event_gpsLat), lat);
        cv.put(ctx.getString(R.string.tc_event_ts), ts);
        return insertEvent(cv, ctx, db);
    }

    public static void update(long id, ContentValues cv, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_event), cv, "_id = ?", new String[]{"" + id});
    }

    public static long countEvents(int type, Context ctx, DatabaseHelper db) {
        return DatabaseUtils.queryNumEntries(db.getWritableDatabase(), ctx.getString(R.string.db_tbl_event),
                ctx.getString(R.string.tc_event_type) + " = ?", new String[]{"" + type});
    }

    public static void deleteEvents(int type, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_event),
                ctx.getString(R.string.tc_event_type) + " = ?", new String[]{"" + type});
    }

    /**
     * Every event for the map: "ei" id, "la" latitude, "lo" longitude, "et" type.
     */
    public static ArrayList<ContentValues> getAllEvents(Context ctx, DatabaseHelper db) {
        final ArrayList<ContentValues> events = new ArrayList<ContentValues>();
        for (ContentValues row : db.queryRows(ctx.getString(R.string.db_tbl_event), null, null)) {
            final ContentValues event = new ContentValues();
            event.put("ei", row.getAsLong("_id"));
            event.put("la", row.getAsDouble(ctx.getString(R.string.tc_event_gpsLat)));
            event.put("lo", row.getAsDouble(ctx.getString(R.string.tc_event_gpsLon)));
            event.put("et", row.getAsInteger(ctx.getString(R.string.tc_event_type)));
            events.add(event);
        }
        return events;
    }

    /**
     * The event row by column name, or null when the id is null or no row has it.
     */
    public static ContentValues getEvent(Long id, Context ctx, DatabaseHelper db) {
        return id == null ? null : db.queryRow(ctx.getString(R.string.db_tbl_event), id);
    }

    public static void deleteEvent(long id, Context ctx, DatabaseHelper db) {
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_event), "_id = ?", new String[]{"" + id});
    }
}
