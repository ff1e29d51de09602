/*
 * Loads a route from KML or GPX text, chosen by file name extension, and densifies the parsed
 * points so that consecutive points lie at most about 200 m apart. The text comes either from a
 * way record in a map cache database or from a content URI. A parse or I/O error, or any other
 * extension, yields an empty list.
 */
package app.map.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import storage.StorageAccessHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class TrackLoader {

    /**
     * Copies input in order and inserts evenly spaced points, flagged interpolated with speed −1,
     * between consecutive points more than step metres apart. For two points 500 m apart with step
     * 200, distance/step is 2.5, so one point is inserted at 0.4 of the latitude and longitude
     * difference. The offsets are linear in degrees.
     */
    public static ArrayList<TrackPoint> densify(int step, ArrayList<TrackPoint> input){
        ArrayList<TrackPoint> result=new ArrayList<>();
        int index=0;

        Location last=new Location(LocationManager.GPS_PROVIDER);
        Location loc=new Location(LocationManager.GPS_PROVIDER);

        // First densify the GPS trace by interpolating points
        for(TrackPoint l : input) {
            loc.setLatitude(l.latitude);
            loc.setLongitude(l.longitude);
            // not first time
            if ((last.getLatitude() != 0) && (last.getLongitude() != 0)) {
                int b = (int) last.bearingTo(loc);
                double dLat = (last.getLatitude() - loc.getLatitude()) * -1;
                double dLon = (last.getLongitude() - loc.getLongitude()) * -1;

                if (last.distanceTo(loc) > (float)(step)){
                    double dLatStep = dLat / (loc.distanceTo(last) / step);
                    double dLonStep = dLon / (loc.distanceTo(last) / step);
                    for (int i=1; i<(int)(loc.distanceTo(last) / (float)step);i++) {
                        TrackPoint nl = new TrackPoint(last.getLatitude() + dLatStep * i, last.getLongitude() + dLonStep * i, true, -1);
                        // index always equals result's size, so this and the later add both
                        // append.
                        result.add(index, nl);
                        index++;
                    }
                }
            }
            result.add(index, l);
            last.setLatitude(l.latitude);
            last.setLongitude(l.longitude);
            index++;
        }

        return result;
    }

    /**
     * Returns the part after the last File.separator, so "/a/b.gpx" gives "b.gpx". It returns the
     * whole path when there is no separator, and an empty string if path is null.
     */
    public static String baseName(String path){
        String result="";
        try {
            int i = path.lastIndexOf(File.separator);
            result = path.substring(i + 1, path.length());
        }catch(Exception e){

        }
        return result;
    }

    public static ArrayList<TrackPoint> loadTrackFromDb(long wayOid,String fileName,String dbPath,Context context) {
    	ArrayList<TrackPoint> result=new ArrayList<>();
        SAXParserFactory spf=SAXParserFactory.newInstance();
        // The handlers match on localName, which only a namespace-aware parser fills in.
        spf.setNamespaceAware(true);

        MapCacheDatabase tileStore = new MapCacheDatabase(context, dbPath);

        try{
            // The string from getWayData becomes bytes in the platform default charset before
            // parsing.
            InputStream inputStream = new ByteArrayInputStream(tileStore.getWayData(wayOid).getBytes());
            SAXParser sp=spf.newSAXParser();

            KmlHandler kmlHandler=new KmlHandler();
            GpxHandler gpxHandler=new GpxHandler();

            if (fileName.toLowerCase().endsWith(".kml")){
                sp.parse(inputStream,kmlHandler);
                result=densify(200,kmlHandler.getPoints());
            }else if (fileName.toLowerCase().endsWith(".gpx")){
                sp.parse(inputStream,gpxHandler);
                result=densify(200,gpxHandler.getPoints());
            }
        }catch (Exception e){
            System.err.println(e.getMessage());
        }
        // The database is closed whether or not parsing succeeded.
        tileStore.closeAndDeleteFiles();

        return result;
    }

    public static ArrayList<TrackPoint> loadTrackFromUri(Context context,Uri path) {
        ArrayList<TrackPoint> result=new ArrayList<>();
        SAXParserFactory spf=SAXParserFactory.newInstance();
        // The handlers match on localName, which only a namespace-aware parser fills in.
        spf.setNamespaceAware(true);
        
        try{
            SAXParser sp=spf.newSAXParser();

            KmlHandler kmlHandler=new KmlHandler();
            GpxHandler gpxHandler=new GpxHandler();

            String fileName = new StorageAccessHelper().getFileName(context, path);
            // If getFileName gives null, toLowerCase throws, and the catch below returns an empty
            // list.
            if (fileName.toLowerCase().endsWith(".kml")){
                // Each branch opens its own stream and closes it after parsing.
                try (InputStream in = context.getContentResolver().openInputStream(path)) {
                    sp.parse(in, kmlHandler);
                }
                return densify(200,kmlHandler.getPoints());
            }
            if (fileName.toLowerCase().endsWith(".gpx")){
                try (InputStream in = context.getContentResolver().openInputStream(path)) {
                    sp.parse(in, gpxHandler);
                }
                return densify(200,gpxHandler.getPoints());
            }
        }catch (Exception e){
            System.err.println(e.getMessage());
        }
        return result;   
    }
}
