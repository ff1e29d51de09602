package gmin.app.p2proadinfo.free.map;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;
import app.config.EventCounter;

/**
 * Runs the road-event delete after confirmation. It reads the id from the shared map at confirm
 * time, not at tap time.
 */
class RoadMessageCallback implements Handler.Callback {
    final int index;
    final RoadTapListener outer;

    RoadMessageCallback(RoadTapListener listener, int index) {
        outer = listener;
        this.index = index;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case R.id.ok_btn:
                // If the map was cleared by a rebuild since the tap, recId is null.
                final Long recId = (Long) outer.roadIdMap.get(index);

                final ContentValues delPOI = EventCounter.getEvent(recId, outer.activity, outer.db);
                if (delPOI == null) { return false; }

                // Without a latitude, nothing is stored or deleted.
                if (delPOI.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLat)) == null) { return false; }
                // The event's position becomes the last known location before the event is
                // removed.
                AppDbInitializer.updateConfigValue(outer.activity, outer.activity.getString(R.string.appCfg_lastKnownLocation), delPOI.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLat)) + "," + delPOI.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLon)));

                EventCounter.deleteEvent(((Long) (outer.roadIdMap.get(index))).longValue(), outer.activity, outer.db);
                ((Map4TrackOSM) outer.activity).refreshMap();
                break;
        }
        return false;
    }
}
