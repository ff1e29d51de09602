package gmin.app.p2proadinfo.free.map;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;
import app.config.EventCounter;

/**
 * Runs the road-event delete after confirmation. It takes the id from the shared map at tap time,
 * so a rebuild of the map while the dialog is open does not change which event is deleted.
 */
class RoadMessageCallback implements Handler.Callback {
    final int index;
    final RoadTapListener outer;
    final Long recId;

    RoadMessageCallback(RoadTapListener listener, int index) {
        outer = listener;
        this.index = index;
        recId = (Long) listener.roadIdMap.get(index);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case R.id.ok_btn:
                final ContentValues event = EventCounter.getEvent(recId, outer.activity, outer.db);
                if (event == null) { return false; }

                // Without a latitude, nothing is stored or deleted.
                if (event.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLat)) == null) { return false; }
                // The event's position becomes the last known location before the event is
                // removed.
                AppDbInitializer.updateConfigValue(outer.activity, outer.activity.getString(R.string.appCfg_lastKnownLocation), event.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLat)) + "," + event.getAsDouble(outer.activity.getString(R.string.tc_event_gpsLon)));

                EventCounter.deleteEvent(recId.longValue(), outer.activity, outer.db);
                ((Map4TrackOSM) outer.activity).refreshMap();
                break;
        }
        return false;
    }
}
