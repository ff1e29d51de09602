package app.config;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Runtime permissions. At start the app asks for location, and on SDK 33+ for notifications;
 * request 6 asks for notifications alone, and its answer comes back as request 3894.
 */
public class PermissionHelper {

    /**
     * Asks for what is still missing. Returns true when the system dialog was launched, so the
     * caller waits for onRequestPermissionsResult; false when nothing had to be asked.
     */
    public static boolean requestPermissions(Activity activity, Handler uiHandler, int requestCode) {
        final ArrayList<String> missing = new ArrayList<String>();
        if (requestCode != 6) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (int i = missing.size() - 1; i >= 0; i--) {
            if (activity.checkSelfPermission(missing.get(i)) == PackageManager.PERMISSION_GRANTED) {
                missing.remove(i);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        activity.requestPermissions(missing.toArray(new String[0]), requestCode == 6 ? 3894 : requestCode);
        return true;
    }

    /**
     * The answer needs no further request: 0 lets the caller go on, granted or not.
     */
    public static int onPermissionsResult(Activity activity, Handler uiHandler, int requestCode,
                                          String[] permissions, int[] grantResults) {
        return 0;
    }
}
