package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.widget.ImageView;

import gmin.app.p2proadinfo.free.R;

import app.config.DatabaseHelper;
import app.config.DeleteConfirmDialog;

import java.util.HashMap;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Opens a delete confirmation for a tapped road marker. Index semantics match the POI listener.
 */
class RoadTapListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    final HashMap roadIdMap;
    final Activity activity;
    final DatabaseHelper db;

    RoadTapListener(final HashMap roadIdMap, final Activity activity, final DatabaseHelper db) {
        this.roadIdMap = roadIdMap;
        this.activity = activity;
        this.db = db;
    }

    @Override
    public boolean onItemLongPress(final int i, final OverlayItem item) {
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(final int i, final OverlayItem item) {
        if (roadIdMap == null) return true;

        if (i >= roadIdMap.size()) {
            return true;
        }

        // The dialog is anchored at the menu view. The callback takes the event id at the tap
        // index now, so a rebuild of the map before confirmation does not change it.
        DeleteConfirmDialog.showDeleteDialog((ImageView) activity.findViewById(R.id.menu_iv), "?", new RoadMessageCallback(this, i), false);

        return true;
    }

}
