/*
 * On OK from the delete confirmation for a way line, opens the way's archive database named by the
 * row listener, deletes that way by record id, closes it and rebuilds the owner's list. Any other
 * button id does nothing; both paths return false.
 */
package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;

import app.map.ui.MapCacheDatabase;

class DeleteConfirmCallback
        implements Handler.Callback {


    DeleteConfirmCallback(RowActionCallback aRowActionCallback) {
        callback = aRowActionCallback;
    }

    @Override
    public boolean handleMessage(Message aMessage) {
        if (aMessage.arg1 != R.id.ok_btn) {
            return false;
        }

        RowNameClickListener listener = callback.listener;

        MapCacheDatabase mapCacheDatabase = new MapCacheDatabase(listener.owner.activity, listener.dbName);
        mapCacheDatabase.deleteWay(listener.recordId);
        mapCacheDatabase.closeAndDeleteFiles();
        callback.listener.owner.refreshMapList();
        return false;
    }


    final RowActionCallback callback;
}
