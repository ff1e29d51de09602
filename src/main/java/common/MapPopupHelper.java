/*
 * Shows an AlertDialog for a map point, titled with its coordinates and offering two items. The
 * first item stores the point as the target in the app config and refreshes the map when the host
 * is the map activity. The second opens FireEventAct with the coordinates as the double extras
 * "npla" and "nplo". However the dialog is dismissed, message 0 is posted to onClosed when one is
 * given.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import app.config.AppDbInitializer;
import gmin.app.p2proadinfo.free.FireEventAct;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import java.util.Locale;

/**
 * The popup for a point tapped on the map: make it the target, or report a road event there.
 * Closing the popup sends a message to the callback.
 */
public class MapPopupHelper {

    public static void showPopup(final Location where, final Activity host, final Handler.Callback onClosed) {
        // The title uses Locale.US so the decimal separator is always a dot, and five decimals,
        // e.g. latitude 52.123456 shows as 52.12346.
        new AlertDialog.Builder(host)
                .setTitle(String.format(Locale.US, "%.5f, %.5f", where.getLatitude(), where.getLongitude()))
                .setItems(new String[]{host.getString(R.string.text_SetTargetHere), host.getString(R.string.text_ReportEventHere)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the clicked item's index: 0 is the target item, and any
                                // other value is the report item.
                                if (which == 0) {
                                    // The target is saved as "lat,lon" in Java's default double
                                    // text, e.g. 52.1 and 21.0 become "52.1,21.0".
                                    AppDbInitializer.updateConfigValue(host, host.getString(R.string.appCfg_targetLocation),
                                            where.getLatitude() + "," + where.getLongitude());
                                    // Only the map activity is refreshed; any other host only
                                    // stores the new value.
                                    if (host instanceof Map4TrackOSM) {
                                        ((Map4TrackOSM) host).refreshMap();
                                    }
                                } else {
                                    host.startActivity(new Intent(host, FireEventAct.class)
                                            .putExtra("npla", where.getLatitude())
                                            .putExtra("nplo", where.getLongitude()));
                                }
                            }
                        })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onClosed != null) {
                            // A Handler on the current thread delivers the message to onClosed
                            // later through its queue instead of calling it during the dismissal.
                            new Handler(onClosed).sendEmptyMessage(0);
                        }
                    }
                })
                .show();
    }
}
