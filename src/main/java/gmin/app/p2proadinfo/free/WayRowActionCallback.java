/*
 * Receives the button chosen in the edit options menu for an area line. Edit name starts
 * EditNameDlg on the owning activity with the area id under "ari" and the archive under "sqn",
 * using request code 18392. On OK that result restarts the list screen through onActivityResult.
 * Reload and download set the current map profile from the area's prov_id and the current download
 * archive. They then return "ari", "sqn" and "sdm" as RESULT_OK and finish the owner. Delete shows
 * a confirmation dialog whose WayDeleteConfirmCallback reads the area back through this object's
 * listener, and edit_area_points_btn does nothing.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import app.config.AppDbInitializer;
import app.config.DeleteConfirmDialog;

import gmin.app.p2proadinfo.free.map.MapOverlayUtil;

import app.map.ui.TileSourceInfo;

class WayRowActionCallback
        implements Handler.Callback {

    WayRowActionCallback(WayRowClickListener aWayRowClickListener) {
        listener = aWayRowClickListener;
    }

    @Override
    public boolean handleMessage(Message aMessage) {

        // This result intent is used only by the reload and download branch.
        Intent intent = new Intent();




        if (aMessage.arg1 == R.id.edit_area_points_btn ||
                aMessage.arg1 == R.id.edit_name_btn ||
                aMessage.arg1 == R.id.reload_btn ||
                aMessage.arg1 == R.id.download_btn ||
                aMessage.arg1 == R.id.delete_btn) {

            if (aMessage.arg1 == R.id.edit_area_points_btn) {
            }
            else if (aMessage.arg1 == R.id.edit_name_btn) {
                Intent intent2 = new Intent(listener.owner.activity, EditNameDlg.class);
                intent2.putExtra("ari", listener.recordId);
                intent2.putExtra("sqn", listener.dbName);

                intent2.setAction(Intent.ACTION_PICK);
                listener.owner.startActivityForResult(intent2, 18392);
            }
            else {
                if (aMessage.arg1 == R.id.reload_btn ||
                        aMessage.arg1 == R.id.download_btn) {

                    // The profile ordinal comes from the area's own provider id in the values the
                    // row was built from.
                    TileSourceInfo tileSource = MapOverlayUtil.createMapProfile(listener.values.getAsInteger("prov_id"));

                    AppDbInitializer.updateConfigValue(listener.owner.activity, listener.owner.activity.getString(R.string.appCfg_currMapProfileID),
                            "" + tileSource.getOrdinal());

                    AppDbInitializer.updateConfigValue(listener.owner.activity, listener.owner.activity.getString(R.string.appCfg_currZipPath4download),
                            listener.dbName);


                    intent.putExtra("ari", listener.recordId);
                    intent.putExtra("sqn", listener.dbName);
                    intent.putExtra("sdm", aMessage.arg1);

                    // The owner's result goes to the screen that started it, with "sdm" telling
                    // reload from download.
                    listener.owner.setResult(Activity.RESULT_OK, intent);
                    listener.owner.finish();
                    return false;
                }
                if (aMessage.arg1 == R.id.delete_btn) {
                    DeleteConfirmDialog.showDeleteDialog(listener.owner.activity.findViewById(R.id.ok_btn), "?", new WayDeleteConfirmCallback(this), false);
                }
            }

        }


        return false;
    }




    /**
     * The area line this menu was opened for; its fields are read here and by the delete
     * confirmation.
     */
    final WayRowClickListener listener;
}
