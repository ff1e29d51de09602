package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.config.PoiDao;
import gmin.app.p2proadinfo.free.P2PMatchAlertAct;
import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;

/**
 * Proximity alerts for the own position: the nearest road event within the event alert range
 * (config appCfg_currRdrRange) opens the alert screen, else the nearest POI of an alert type
 * (appCfg_poiTypesEnabled) within the POI alert range (appCfg_currPOIalertRange). An item whose
 * next-show time lies ahead (snoozed) is skipped; once alerted it is held back for a minute, and
 * the snooze chosen on the alert screen replaces that.
 */
public class AlertTrigger {
    static final long HOLD_MS = 60000;

    private static int config(Activity activity, int key, int fallback) {
        try {
            return Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(key)).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static float distance(Location fix, double lat, double lon) {
        final float[] result = new float[1];
        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), lat, lon, result);
        return result[0];
    }

    public static void check(Activity activity, Location fix) {
        final DatabaseHelper db = new DatabaseHelper(activity);
        alert(activity, db, fix);
        db.close();
    }

    private static void alert(Activity activity, DatabaseHelper db, Location fix) {
        final long now = System.currentTimeMillis();
        ContentValues nearest = null;
        float nearestDistance = config(activity, R.string.appCfg_currRdrRange, 150);
        for (ContentValues event : EventCounter.getAllEvents(activity, db)) {
            final float d = distance(fix, event.getAsDouble("la"), event.getAsDouble("lo"));
            if (d <= nearestDistance) {
                final ContentValues row = EventCounter.getEvent(event.getAsLong("ei"), activity, db);
                if (row.getAsLong(activity.getString(R.string.tc_event_nextshow_min_ts)) <= now) {
                    nearest = row;
                    nearestDistance = d;
                }
            }
        }
        if (nearest != null) {
            final ContentValues hold = new ContentValues();
            hold.put(activity.getString(R.string.tc_event_nextshow_min_ts), now + HOLD_MS);
            EventCounter.update(nearest.getAsLong("_id"), hold, activity, db);
            activity.startActivity(new Intent(activity, P2PMatchAlertAct.class)
                    .putExtra("et", nearest.getAsInteger(activity.getString(R.string.tc_event_type)))
                    .putExtra("la", nearest.getAsDouble(activity.getString(R.string.tc_event_gpsLat)))
                    .putExtra("lo", nearest.getAsDouble(activity.getString(R.string.tc_event_gpsLon)))
                    .putExtra("ts", nearest.getAsLong(activity.getString(R.string.tc_event_ts)))
                    .putExtra("ei", nearest.getAsLong("_id")));
            return;
        }
        final ArrayList<Integer> types = PoiDao.parseIds(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_poiTypesEnabled)));
        nearestDistance = config(activity, R.string.appCfg_currPOIalertRange, 2500);
        for (ContentValues poi : PoiDao.getPois(activity, db)) {
            final float d = distance(fix, poi.getAsDouble(activity.getString(R.string.tc_poi_gpsLat)), poi.getAsDouble(activity.getString(R.string.tc_poi_gpsLon)));
            if (d <= nearestDistance && types.contains(poi.getAsInteger(activity.getString(R.string.tc_poi_type)))
                    && poi.getAsLong(activity.getString(R.string.tc_poi_nextshow_min_ts)) <= now) {
                nearest = poi;
                nearestDistance = d;
            }
        }
        if (nearest != null) {
            final ContentValues hold = new ContentValues();
            hold.put(activity.getString(R.string.tc_poi_nextshow_min_ts), now + HOLD_MS);
            PoiDao.update(nearest.getAsLong("_id"), hold, activity, db);
            activity.startActivity(new Intent(activity, P2PMatchAlertAct.class).putExtra("pi", nearest.getAsLong("_id")));
        }
    }
}
