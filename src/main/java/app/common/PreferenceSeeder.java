package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * First-run state and the choice of storage for the app's files.
 */
public class PreferenceSeeder {

    /**
     * Whether the first-run setup was already done on this device. The first call answers false
     * and records that the setup is now done, so later calls answer true.
     */
    public boolean isSeeded(Context ctx) {
        final SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        final boolean seeded = pref.getBoolean("seeded", false);
        if (!seeded) {
            pref.edit().putBoolean("seeded", true).commit();
        }
        return seeded;
    }

    /**
     * Whether the app's files go to shared external storage: it must be mounted and writable.
     */
    public boolean useExternalStorage(Context ctx) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canWrite();
    }
}
