package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network connection.
 */
public class NetworkUtil {

    /**
     * 0 when not connected, otherwise 1 + the connection type (ConnectivityManager.TYPE_*).
     */
    public static int getNetworkState(Context ctx) {
        final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 + info.getType() : 0;
    }
}
