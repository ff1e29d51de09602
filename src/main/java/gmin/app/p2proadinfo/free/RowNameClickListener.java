/*
 * Holds the data of one way line in the archive list and, on tap, shows the download options
 * dialog in area mode, anchored at the tapped view. The RowActionCallback it hands to the dialog
 * reads these fields back to act on that way.
 */
package gmin.app.p2proadinfo.free;

import android.view.View;

import app.map.ui.DownloadOptionsDialog;

class RowNameClickListener implements View.OnClickListener {
    /**
     * Activity that built the row; used for its context, its MapActionTask and refreshMapList.
     */
    final SelZipArchiveAct owner;
    final String dbName;
    final long recordId;
    final String provider;
    final int provId;
    final String wayPath;

    RowNameClickListener(SelZipArchiveAct owner, String dbName, long recordId, String provider, int provId, String wayPath) {
        this.owner = owner;
        this.dbName = dbName;
        this.recordId = recordId;
        this.provider = provider;
        this.provId = provId;
        this.wayPath = wayPath;
    }

    @Override
    public void onClick(View image) {
        DownloadOptionsDialog.showDownloadOptions(
                owner.activity,
                image,
                "?",
                new RowActionCallback(this),
                DownloadOptionsDialog.areaMode);
    }
}
