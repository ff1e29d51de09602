/*
 * Checks the storage screen under Robolectric. It seeds four 1000-byte tile files in the map
 * cache, opens the screen and checks the first free-space row. Each request the screen sends to
 * the service is taken from the shadow application and run by runService, which then waits until
 * the size label is shown again. The size request comes first. Then comes the erase click, and the
 * watcher on the button captures its progress texts.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage screen: free space rows, the tile cache size from the service, and erasing the cache
 * with percent progress.
 */
@RunWith(RobolectricTestRunner.class)
public class DiskSpaceInfoActTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the request the screen sent to the service and waits until the size label shows again. */
    private void runService(DiskSpaceInfoAct act, String action) throws Exception {
        // Pops the intent the activity started. Robolectric does not run services on its own, so
        // the test builds ClearMapCacheService from this intent and calls startCommand by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(action, sent.getAction());
        Robolectric.buildService(ClearMapCacheService.class, sent).create().startCommand(0, 1);
        View size = act.findViewById(R.id.tempBufferSize_tv);
        // Each round sleeps and then idles the main looper so that anything posted to it runs. The
        // loop gives up after 1000 rounds of 10 ms, about 10 s, and the assert below then fails.
        for (int i = 0; i < 1000 && size.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, size.getVisibility());
    }

    @Test
    public void showsCacheSizeAndErasesTilesWithProgress() throws Exception {
        new app.config.AppDbInitializer(app).createSchema();
        // Each file gets its own folder under tiles.
        File tiles = new File(MapCacheUtil.getMapCacheDir(app) + "/tiles");
        for (int i = 0; i < 4; i++) {
            File f = new File(tiles, "Mapnik/12/" + i + "/1.png.tile");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[1000]);
        }

        DiskSpaceInfoAct act = Robolectric.buildActivity(DiskSpaceInfoAct.class).setup().get();
        TableLayout table = act.findViewById(R.id.freememTbl_tl);
        assertTrue(table.getChildCount() > 0);
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals(app.getString(R.string.text_DeviceStorageC), ((TextView) row.getChildAt(0)).getText().toString());
        assertTrue(((TextView) row.getChildAt(1)).getText().toString().contains(" / "));

        runService(act, "AGS");
        TextView size = act.findViewById(R.id.tempBufferSize_tv);
        // Four files of 1000 bytes make 4000 bytes, and 4000 / 1024 = 3.906, shown as "3.9 KB".
        // The comma is replaced because some locales use it as the decimal mark.
        assertEquals("3.9 KB", size.getText().toString().replace(',', '.'));

        Button erase = act.findViewById(R.id.eraseBuffer_btn);
        assertTrue(erase.isEnabled());
        final List<String> texts = new ArrayList<>();
        // The button text changes several times while erasing, so a watcher records every value
        // and the percent steps can be checked afterwards.
        erase.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        erase.performClick();
        // The size label is hidden as soon as the erase click is handled, before the service has
        // run.
        assertEquals(View.GONE, size.getVisibility());
        runService(act, "AER");

        assertEquals(0, tiles.list().length);
        assertTrue(texts.toString(), texts.contains("0 %"));
        assertTrue(texts.toString(), texts.contains("50 %"));
        assertTrue(texts.toString(), texts.contains("100 %"));
        // Once the tiles folder is empty, the reloaded size reads "0 B" and the button can be used
        // again.
        assertEquals("0 B", size.getText().toString());
        assertTrue(erase.isEnabled());
    }
}
