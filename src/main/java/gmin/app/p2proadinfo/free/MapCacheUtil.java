package gmin.app.p2proadinfo.free;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Folders and sizes of the map data. The offline archives and the tile cache share osmdroid's
 * base folder, <external storage>/osmdroid; osmdroid keeps its tiles under <base>/tiles.
 */
public class MapCacheUtil {

    private static volatile boolean stopRequested = false;

    /**
     * The folder of the offline map archives (*.sqlite), without a trailing separator.
     */
    public static String getStoragePath(Context ctx) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "osmdroid";
    }

    /**
     * The archive folder with a trailing separator, so a file name can be appended directly.
     */
    public static String getMapsDir(Context ctx) {
        return getStoragePath(ctx) + File.separator;
    }

    /**
     * The root of osmdroid's tile file cache; the tiles lie in its "tiles" folder.
     */
    public static String getMapCacheDir(Context ctx) {
        return getStoragePath(ctx);
    }

    public static long getFileSize(Context ctx, String path) {
        return new File(path).length();
    }

    /**
     * Free space per storage volume of the app, "label" to "free / total".
     */
    public static LinkedHashMap<String, String> getFreeSpaceInfo(Context ctx) {
        final LinkedHashMap<String, String> rows = new LinkedHashMap<String, String>();
        final File[] dirs = ContextCompat.getExternalFilesDirs(ctx, null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            final String label = ctx.getString(i == 0 ? R.string.text_DeviceStorageC : R.string.text_SDcardStorageC);
            rows.put(i < 2 ? label : label + " " + i, formatSize(dirs[i].getFreeSpace()) + " / " + formatSize(dirs[i].getTotalSpace()));
        }
        return rows;
    }

    /**
     * Total bytes of the files under the folder.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getDirSize(f) : f.length();
            }
        }
        return size;
    }

    public static String getDirSizeText(Context ctx, String path) {
        return formatSize(getDirSize(new File(path)));
    }

    /**
     * "0 B", "512 B", "1.5 KB", "20.3 MB", "1.2 GB".
     */
    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        final String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /**
     * Makes a running deleteDir return at its next file.
     */
    public static void stop() {
        stopRequested = true;
    }

    public static void resetStop() {
        stopRequested = false;
    }

    /**
     * Deletes everything inside the folder, the folder itself kept. After each deleted file the
     * bytes deleted so far go out as a local broadcast "<package>.dc" with the long extra "dc".
     * Returns false when stopped.
     */
    public static boolean deleteDir(Context ctx, File dir) {
        return deleteContents(ctx, dir, new long[]{0});
    }

    private static boolean deleteContents(Context ctx, File dir, long[] deleted) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        for (File f : files) {
            if (stopRequested) {
                return false;
            }
            if (f.isDirectory()) {
                if (!deleteContents(ctx, f, deleted)) {
                    return false;
                }
                f.delete();
            } else {
                final long length = f.length();
                if (f.delete()) {
                    deleted[0] += length;
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                            new Intent(ctx.getPackageName() + ".dc").putExtra("dc", deleted[0]));
                }
            }
        }
        return true;
    }
}
