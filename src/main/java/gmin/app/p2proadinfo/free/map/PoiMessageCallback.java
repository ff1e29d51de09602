/*
 * Handles the button message from the POI info dialog, where msg.obj carries the POI id and
 * msg.arg1 the id of the pressed view. The edit button opens EditPOIAct for that POI and expects a
 * result. The photo button joins the stored backup path with the photo folder name and opens
 * PhotoViewAct on the first photo stored for the POI.
 */
package gmin.app.p2proadinfo.free.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import gmin.app.p2proadinfo.free.EditPOIAct;
import gmin.app.p2proadinfo.free.PhotoViewAct;
import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;
import app.config.GroupRecord;
import app.config.PhotoRepository;

import java.util.ArrayList;

class PoiMessageCallback implements Handler.Callback {
    /**
     * Supplies the activity used to start screens and the database helper for the photo lookup.
     */
    final PoiTapListener outer;

    PoiMessageCallback(final PoiTapListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj must be a Long POI id; unboxing fails on any other value.
        final long poiId = (Long) msg.obj;

        switch (msg.arg1) {
            case R.id.edit_btn_iv:
                Intent editPOI = new Intent(outer.activity, EditPOIAct.class);
                editPOI.putExtra("pid", new Long(poiId));
                (outer.activity).startActivityForResult(editPOI, 938920);
                break;

            case R.id.photo_iv:
                final Context c = outer.activity;
                // Without a stored, non-empty backup path, the photo button does nothing.
                final String pfd = AppDbInitializer.readConfigValue(c, c.getResources().getString(R.string.app_cfg_param_bcp_path));

                if (pfd != null && !pfd.isEmpty()) {

                    if (pfd.equals("")) { return false; }


                    String phd = pfd;
                    phd += "/" + outer.activity.getResources().getString(R.string.photo_dir);

                    // Nothing opens when the POI has no stored photos.
                    final ArrayList<GroupRecord> phBlob = PhotoRepository.getPhotos(poiId, outer.activity, outer.db);


                    if (phBlob == null) { return false; }

                    if (phBlob.size() == 0) { return false; }

                    // Only the first photo record is passed on, by its id.
                    final GroupRecord rec = phBlob.get(0);
                    Intent editPhoto = new Intent(outer.activity, PhotoViewAct.class);
                    editPhoto.putExtra("id", rec.getId());
                    editPhoto.putExtra("pfd", phd);
                    editPhoto.putExtra("cn", "");
                    outer.activity.startActivity(editPhoto);
                }
                break;

        }
        // Every branch returns false.
        return false;
    }
}
