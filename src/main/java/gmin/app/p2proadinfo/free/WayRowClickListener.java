/*
 * Holds the data of one area line: record id, archive name and the area's stored values. On tap it
 * shows the options dialog in edit mode, anchored at the tapped view, with a WayRowActionCallback
 * that acts on this area.
 */
package gmin.app.p2proadinfo.free;

import android.content.ContentValues;
import android.view.View;

import app.map.ui.DownloadOptionsDialog;

class WayRowClickListener
        implements View.OnClickListener {


    WayRowClickListener(SelZipArchiveAct owner, long recordId, String dbName, ContentValues values) {
        this.owner = owner;
        this.recordId = recordId;
        this.dbName = dbName;
        this.values = values;
    }

    @Override
    public void onClick(View v) {
        DownloadOptionsDialog.showDownloadOptions(owner.activity,
                v,
                "?",
                new WayRowActionCallback(this),
                DownloadOptionsDialog.editMode);
    }

    final SelZipArchiveAct owner;
    final long recordId;
    final String dbName;
    final ContentValues values;
}
