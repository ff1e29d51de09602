/*
 * On OK from the delete confirmation for an area line, opens the area's archive database named by
 * the row listener, deletes the area by record id, closes it and rebuilds the owner's list. Any
 * other button id does nothing; both paths return false.
 */
package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;

import app.map.ui.MapCacheDatabase;

class WayDeleteConfirmCallback
        implements Handler.Callback {


    WayDeleteConfirmCallback(WayRowActionCallback aWayRowActionCallback) {
        callback = aWayRowActionCallback;
    }

    @Override
    public boolean handleMessage(Message aMessage) {
        if (aMessage.arg1 != R.id.ok_btn) {
            return false;
        }

        WayRowClickListener listener = callback.listener;

        MapCacheDatabase mapCacheDatabase = new MapCacheDatabase(listener.owner.activity, listener.dbName);
        mapCacheDatabase.deleteArea(listener.recordId);
        mapCacheDatabase.closeAndDeleteFiles();

        callback.listener.owner.refreshMapList();

        return false;
    }


    final WayRowActionCallback callback;
}
