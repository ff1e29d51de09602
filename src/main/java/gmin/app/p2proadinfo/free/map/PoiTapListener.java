/*
 * Opens the POI info dialog when a POI marker is tapped, turning the tapped item index into a POI
 * id through the index-to-id map that MapOverlayUtil.updateMapOverlays fills.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;

import app.config.DatabaseHelper;

import java.util.HashMap;

import app.map.ui.PoiInfoDialog;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

class PoiTapListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
    /**
     * The same map instance that updateMapOverlays clears and refills, so lookups see the latest
     * rebuild.
     */
    final HashMap poiIdMap;
    final Activity activity;
    final DatabaseHelper db;

    PoiTapListener(final HashMap poiIdMap, final  Activity activity, final DatabaseHelper db) {
        this.poiIdMap = poiIdMap;
        this.activity = activity;
        this.db = db;
    }

    @Override
    public boolean onItemLongPress(final int i, final OverlayItem item) {
        // Long presses are consumed with no action.
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(final int i, final OverlayItem item) {
        if (poiIdMap == null) return true;

        // An index with no map entry is ignored.
        if (i >= poiIdMap.size()) {
            return true;
        }

        // The callback gets this listener, so the dialog's button messages can reach the same
        // activity and database.
        PoiInfoDialog.showPoiInfo(activity, db, "t", new PoiMessageCallback(this), (Long) poiIdMap.get(i));

        return true;
    }

}
