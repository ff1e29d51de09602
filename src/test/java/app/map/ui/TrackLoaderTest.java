/*
 * Checks that track loading turns a GPX file Uri, a KML content Uri and a KML way recorded in a
 * map archive into the same densified list of points. Each test writes the sample text to the app
 * cache directory and hands the loaded list to assertDensifiedTrack. For the content Uri,
 * DocumentProvider must be registered under its authority and the file's bytes registered with the
 * shadow resolver before loading.
 */
package app.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import gmin.app.p2proadinfo.free.MapCacheUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * GPX and KML tracks from a document Uri or from a way stored in a map archive, densified every 200 m.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {
    /**
     * The Robolectric application context; its cache directory holds every sample file written
     * here.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // three points about 1 km apart, northwards
    private static final String GPX = "<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <trk><name>t</name><trkseg>\n  <trkpt lat=\"52.000\" lon=\"13.000\"/>\n  <trkpt lat=\"52.009\" lon=\"13.000\"/>\n"
            + "  <trkpt lat=\"52.018\" lon=\"13.000\"/>\n </trkseg></trk>\n</gpx>\n";
    /**
     * Holds the same three points as GPX, but KML lists longitude first, so each coordinates line
     * reads lon,lat,altitude; the last tuple is indented with tabs rather than spaces.
     */
    private static final String KML = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + " <Placemark><name>r</name><LineString>\n  <coordinates>\n    13.000,52.000,0\n    13.000,52.009,0\n"
            + "\t\t13.000,52.018,0\n  </coordinates>\n </LineString></Placemark>\n</Document></kml>\n";

    /** Names a document "route.kml" though its Uri does not; its content is registered with the resolver. */
    public static class DocumentProvider extends ContentProvider {
        /**
         * Must be set before any query, because query reads its length.
         */
        static File file;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and every selection argument and returns one row, so each Uri under the
         * authority reports the same name and size.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{"route.kml", file.length()});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Overwrites any earlier file of the same name, encoding the text as UTF-8.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** The 3 points with 4 interpolated ones in each ~1 km gap. */
    private void assertDensifiedTrack(ArrayList<TrackPoint> track) {
        // 0.009 degrees of latitude is about 1000 m (0.009 × 111.2 km), which splits into five
        // steps of about 200 m and so adds 4 points per gap: 3 + 2 × 4 = 11.
        assertEquals(11, track.size());
        for (int i = 0; i < 11; i++) {
            // The original points sit at indices 0, 5 and 10, so only indices divisible by 5 must
            // be flagged as not interpolated.
            assertEquals("point " + i, i % 5 != 0, track.get(i).interpolated);
            assertEquals(13.0, track.get(i).longitude, 1e-9);
        }
        assertEquals(52.000, track.get(0).latitude, 1e-9);
        assertEquals(52.009, track.get(5).latitude, 1e-9);
        assertEquals(52.018, track.get(10).latitude, 1e-9);
        // The first inserted point lies one fifth along the first gap, 52.000 + 0.009 / 5 =
        // 52.0018, and the bounds allow 0.0003 either way.
        assertTrue(track.get(1).latitude > 52.0015 && track.get(1).latitude < 52.0021);
    }

    @Test
    public void loadsGpxFileAndKmlDocumentFromUri() throws Exception {
        assertDensifiedTrack(TrackLoader.loadTrackFromUri(ctx, Uri.fromFile(write("trip.gpx", GPX))));

        DocumentProvider.file = write("doc1", KML);
        // The file is set before the provider is registered, so the first query can read its
        // length.
        Robolectric.setupContentProvider(DocumentProvider.class, "hb.docs");
        // The Uri has no file extension, so the provider's display name "route.kml" is the only
        // place the KML type appears.
        Uri doc = Uri.parse("content://hb.docs/document/1");
        // The shadow resolver serves this stream when the Uri is opened for reading; the provider
        // itself only answers the metadata query.
        shadowOf(ctx.getContentResolver()).registerInputStream(doc, new FileInputStream(DocumentProvider.file));
        assertDensifiedTrack(TrackLoader.loadTrackFromUri(ctx, doc));
    }

    @Test
    public void loadsKmlWayStoredInMapArchive() throws Exception {
        new File(MapCacheUtil.getStoragePath(ctx)).mkdirs();
        File kml = write("route.kml", KML);
        MapCacheDatabase archive = new MapCacheDatabase(ctx, "tracks.sqlite");
        // Records the KML file's path as a way in the archive; the id the archive assigns is read
        // back from the first row of getWays, since only one way was added.
        archive.addWay(kml.getPath(), "Mapnik", 1);
        long wayId = archive.getWays().get(0).getAsLong("_id");
        // The archive is closed before loadTrackFromDb, which gets the archive's file name and the
        // way id rather than this open instance.
        archive.closeAndDeleteFiles();

        assertDensifiedTrack(TrackLoader.loadTrackFromDb(wayId, kml.getPath(), "tracks.sqlite", ctx));
    }
}
