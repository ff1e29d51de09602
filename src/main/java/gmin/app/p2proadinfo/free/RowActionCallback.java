/*
 * Receives the button chosen in the download options menu for a way line. Delete shows a
 * confirmation dialog whose callback wraps this object, so DeleteConfirmCallback can read the
 * row's data back through the listener field. Edit name, use on map, reload and download start a
 * MapActionTask on the owning activity with the row's record id, provider, way path and archive
 * name, plus the track file name from resources. Ids outside those five are ignored.
 */
package gmin.app.p2proadinfo.free;

import android.os.Handler;
import android.os.Message;

import app.config.DeleteConfirmDialog;

class RowActionCallback
        implements Handler.Callback {

    RowActionCallback(RowNameClickListener aRowNameClickListener) {
        listener = aRowNameClickListener;
    }

    @Override
    public boolean handleMessage(Message aMessage) {

        // Only these five menu ids lead to an action; everything else falls through to return
        // false.
        if (aMessage.arg1 == R.id.edit_name_btn ||
                aMessage.arg1 == R.id.use_on_map_btn ||
                aMessage.arg1 == R.id.reload_btn ||
                aMessage.arg1 == R.id.download_btn ||
                aMessage.arg1 == R.id.delete_btn) {

            if (aMessage.arg1 == R.id.delete_btn) {
                DeleteConfirmDialog.showDeleteDialog(listener.owner.activity.findViewById(R.id.ok_btn),"?",
                        new DeleteConfirmCallback(this), false);

            } else {
                SelZipArchiveAct owner = listener.owner;
                // MapActionTask is an inner class, so it is created against the owning activity
                // instance, which its background work uses for config writes and for finishing the
                // screen.
                owner.new MapActionTask(
                        aMessage.arg1,
                        listener.recordId,
                        listener.provider,
                        listener.provId,
                        listener.wayPath,
                        listener.dbName,
                        owner.activity.getString(R.string.serKML1_fileName)).execute();
            }
        }

        return false;
    }


    /**
     * The row this menu was opened for; its fields are read both here and by the delete
     * confirmation.
     */
    final RowNameClickListener listener;
}
