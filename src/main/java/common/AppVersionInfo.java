package common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version and its page in the app store.
 */
public class AppVersionInfo {

    public void showVersion(Context ctx, TextView view) {
        try {
            view.setText(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Opens the store page of the package (the app's own when empty): the store app, or its web
     * page when no store app is installed. newTask starts it in a task of its own.
     */
    public void openStore(Activity activity, String pkg, boolean newTask) {
        final String id = pkg == null || pkg.isEmpty() ? activity.getPackageName() : pkg;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
