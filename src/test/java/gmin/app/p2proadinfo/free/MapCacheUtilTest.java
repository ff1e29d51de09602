/*
 * Tests the static helpers that measure, format and delete the map tile cache. tilesWith builds
 * the test folder. The tests check the byte total and its text form, the progress broadcasts sent
 * during deletion, and the stop flag that halts deletion. The stop flag is static, so tests reset
 * it before deleting or after stopping.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapCacheUtilTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Each file goes into its own folder under tiles, so the sizes must be summed across
     * subfolders.
     */
    private File tilesWith(int files, int bytesEach) throws Exception {
        File tiles = new File(MapCacheUtil.getMapCacheDir(ctx), "tiles");
        for (int i = 0; i < files; i++) {
            File f = new File(tiles, "Mapnik/12/" + i + "/1.png.tile");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[bytesEach]);
        }
        return tiles;
    }

    @Test
    public void folderSizeCountsAllFilesBelowIt() throws Exception {
        File tiles = tilesWith(3, 1000);
        assertEquals(3000, MapCacheUtil.getDirSize(tiles));
        // 3000 / 1024 = 2.93, shown as "2.9 KB". The comma is replaced for locales that use it as
        // the decimal mark.
        assertEquals("2.9 KB", MapCacheUtil.getDirSizeText(ctx, tiles.getPath()).replace(',', '.'));
        // A folder that does not exist counts as "0 B".
        assertEquals("0 B", MapCacheUtil.getDirSizeText(ctx, new File(tiles, "none").getPath()));
    }

    @Test
    public void deleteDirEmptiesTheFolderAndReportsDeletedBytes() throws Exception {
        File tiles = tilesWith(4, 500);
        final ArrayList<Long> progress = new ArrayList<>();
        // Collects the "dc" value of each local broadcast sent while deleting.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getLongExtra("dc", -1L));
            }
        }, new IntentFilter(ctx.getPackageName() + ".dc"));
        MapCacheUtil.resetStop();
        assertTrue(MapCacheUtil.deleteDir(ctx, tiles));
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The folder itself is kept; only its contents are removed.
        assertTrue(tiles.isDirectory());
        assertEquals(0, tiles.list().length);
        // There is one broadcast per file, and the last one carries 2000, the 4 × 500 bytes
        // deleted.
        assertEquals(4, progress.size());
        assertEquals(2000L, (long) progress.get(3));
    }

    @Test
    public void stoppedDeleteLeavesTheFiles() throws Exception {
        File tiles = tilesWith(2, 10);
        // With the stop flag set, deleteDir returns false and the 2 × 10 = 20 bytes remain.
        MapCacheUtil.stop();
        assertFalse(MapCacheUtil.deleteDir(ctx, tiles));
        assertEquals(20, MapCacheUtil.getDirSize(tiles));
        MapCacheUtil.resetStop();
    }
}
