/*
 * Creates an archive file in the app's maps folder and checks the three kinds of content in it.
 * Tiles are keyed per provider, ways are stored once each, and areas are deduplicated by exact
 * match. closeAndDeleteFiles at the end removes the archive.
 */
package app.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.p2proadinfo.free.MapCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * An offline archive in the maps folder: its tiles, stored ways and named areas.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCacheDatabaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void archiveKeepsTilesWaysAndAreas() throws Exception {
        // The storage folder has to exist before MapCacheDatabase creates its file, which the next
        // assertion checks.
        new File(MapCacheUtil.getStoragePath(ctx)).mkdirs();
        MapCacheDatabase archive = new MapCacheDatabase(ctx, "trip.sqlite");
        assertTrue(new File(MapCacheUtil.getMapsDir(ctx) + "trip.sqlite").isFile());

        MapTile tile = new MapTile(12, 2200, 1343);
        assertFalse(archive.hasTile("Mapnik", tile));
        // The key packs zoom, x and y in 12-bit steps; the shift binds after the addition. For
        // example, ((12<<12)+2200)<<12 = 51352·4096 = 210337792, and adding 1343 gives 210339135.
        long key = (((12L << 12) + 2200 << 12) + 1343);
        assertEquals(0, archive.saveTile(new byte[]{1, 2, 3}, "Mapnik", "Mapnik", 12, 2200, 1343, false, false, key));
        assertTrue(archive.hasTile("Mapnik", tile));
        assertFalse(archive.hasTile("OpenTopo", tile));

        File gpx = new File(ctx.getCacheDir(), "route.gpx");
        Files.write(gpx.toPath(), "<gpx/>".getBytes());
        archive.addWay(gpx.getPath(), "Mapnik", 1);
        // Adding the same GPX file again is expected to store no second way, so the list holds one
        // row.
        archive.addWay(gpx.getPath(), "Mapnik", 1);
        ArrayList<ContentValues> ways = archive.getWays();
        assertEquals(1, ways.size());
        assertEquals("<gpx/>", archive.getWayData(ways.get(0).getAsLong("_id")));

        archive.addArea(52.5, 13.5, 52.4, 13.3, "", "Mapnik", 1);
        // a different area whose numbers contain the first one's must still be added
        archive.addArea(52.5, 113.5, 52.4, 113.3, "", "Mapnik", 1);
        // Repeating the first area exactly is dropped, leaving two areas.
        archive.addArea(52.5, 13.5, 52.4, 13.3, "", "Mapnik", 1);
        assertEquals(2, archive.getAreas().size());
        assertEquals(2, archive.getAreasByProvider(1).size());
        // Closes the archive and deletes its files, so later tests find the maps folder without
        // it.
        archive.closeAndDeleteFiles();
    }
}
