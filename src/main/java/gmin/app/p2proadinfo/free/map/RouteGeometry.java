/*
 * Turns a list of track points into turn hints and keeps the map framed on the next turn.
 * analyzeRoute runs over the whole route first: it writes each segment's length into the end
 * point's speed field and tags bend points with 2. findRouteIndex depends on those stored lengths
 * to place a live location on a segment. showTurnAngleOnMap starts after a known index, finds the
 * next tagged point and posts a map recenter and zoom to the UI thread. angularDistance,
 * clockwiseDelta and destinationPoint are the bearing and spherical helpers the three share.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Handler;

import app.config.DatabaseHelper;

import java.util.ArrayList;
import java.util.Locale;

import app.map.ui.TrackPoint;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class RouteGeometry {
    /**
     * Side codes for a bend; analyzeRoute compares sideCurrent with sidePrevious to decide whether
     * turn angles keep adding up.
     */
    final int noneSide = 0;
    final int rightSide = 1;
    final int leftSide = 2;
    public RouteGeometry() { }

    /**
     * Smaller of the two arcs between two bearings in degrees, in 0..180 when both inputs are in
     * 0..360. Example: 350 and 10 give min(340, 20) = 20, and swapping the arguments gives the
     * same result.
     */
    public static double angularDistance(double bearingTo, double bearingFrom) {
        double t = Math.max(bearingTo, bearingFrom);
        double s = Math.min(bearingTo, bearingFrom);
        return Math.min(t - s, s + 360 - t);
    }

    /**
     * Clockwise turn from bearingFrom to bearingTo, in [0, 360) for inputs in that range. Example:
     * from 350 to 10 gives 10 + 360 - 350 = 20, while from 10 to 350 gives 340.
     */
    public static double clockwiseDelta(double bearingTo, double bearingFrom) {
        return (bearingTo >= bearingFrom) ? bearingTo - bearingFrom : bearingTo + 360 - bearingFrom;
    }

    /**
     * Searches forward for the segment the location lies on. A match is a point whose distance to
     * loc, added to the previous point's distance, is within ±20% of the segment length stored in
     * `speed`. A segment that starts behind lastKnownIndexInRoute is passed over. Returns the
     * segment's start index, or -1 when there are fewer than 2 points or the end is reached.
     */
    static int findRouteIndex(Context context, DatabaseHelper dbHelper,
                              ArrayList<TrackPoint> routeChunk, int lastKnownIndexInRoute, Location loc) {
        long procStart = System.currentTimeMillis(); if (routeChunk.size() < 2) return -1;

        // -1 means there is no position yet, so the search starts at the first point.
        int index = (lastKnownIndexInRoute == -1) ? 0 : lastKnownIndexInRoute;
        // Stepping back one point starts the search with the segment that ends at the last known
        // index; a match there lies behind the user and is passed over.
        if (index > 1) index--;
        Location routePoint = new Location("gps");
        float distToRoutePoint;
        // -1 marks that no earlier distance exists, so the first point visited is only measured
        // and never tested as the end of a segment.
        float distToRoutePointLast = -1;

        while (true) {
            if (index >= routeChunk.size()) {
                index = -1; // end of route reached without a match
                break;
            }
            routePoint.setLatitude(routeChunk.get(index).latitude);
            routePoint.setLongitude(routeChunk.get(index).longitude);
            distToRoutePoint = loc.distanceTo(routePoint);

            if (distToRoutePointLast != -1) {
                // The speed field of point index holds the length of the segment from index-1 to
                // index, as written by analyzeRoute. The distances to both ends add up to about
                // that length only when loc is near the segment. Example: on a 100 m segment, 40 m
                // + 65 m = 105 lies inside 80..120 and matches, while 150 m + 250 m does not.
                float twoStepsDist = distToRoutePointLast + distToRoutePoint;
                if (twoStepsDist > 0.800f*routeChunk.get(index).speed &&
                        twoStepsDist < 1.200f*routeChunk.get(index).speed && index > lastKnownIndexInRoute) {
                    // Steps back so that the result is the segment's start point, not its end.
                    if (index > 0) index--;
                    break;
                }
            }
            // Far from the route, points are skipped to shorten the scan. At 6000 m the index
            // moves 10 plus the usual 1, which is 11 points ahead. After a skip, the next test
            // pairs this distance with a point that is not its direct neighbour.
            if (distToRoutePoint > 12500) index += 20;
            else if (distToRoutePoint > 5000) index += 10;
            else if (distToRoutePoint > 2500) index += 5;

            index++;
            distToRoutePointLast = distToRoutePoint;
        }
        // At the end of the route index is -1, which is below any known index, so a fresh search
        // and a resumed one both yield -1.
        if (index < lastKnownIndexInRoute) return -1; else return index;
    }

    /**
     * Frames the map on the next bend ahead of the user and returns that bend's index, or -1 when
     * no tagged point follows. speed acts as a class: 1 and 2 pick tighter zones and any other
     * value picks the widest. Example with the bend 400 m away and speed 2: turnAngle lies 680 m
     * from loc on the bearing to the bend, which is 280 m past it. userLoc lies 400 × 1.5 × 1.2 =
     * 720 m from the bend back toward loc, which is 320 m behind the user.
     */
    static int showTurnAngleOnMap(Context context, Handler uiHandler,
                                  Location loc, int lastKnownIndexInRoute, ArrayList<TrackPoint> routeChunk, MapView map, float speed) {
        Location routePoint = new Location("gps");
        int index = lastKnownIndexInRoute;

        // Starts one past the last known index, unless that index is already the final point.
        if (index < routeChunk.size()-1) index++;
        BoundingBoxE6 areaTagged=null; GeoPoint turnAngle=null; GeoPoint userLoc=null;

        while (true) {
            if (index >= routeChunk.size()) {
                index = -1; // no tagged point left in the route
                break;
            }
            // Only points tagged by analyzeRoute count as bends; untagged points are stepped over.
            if (routeChunk.get(index).tag == 0) { index++; continue; }

            routePoint.setLatitude(routeChunk.get(index).latitude);
            routePoint.setLongitude(routeChunk.get(index).longitude);

            float floatUserZone;

            float bearingToAngle = loc.bearingTo(routePoint);
            float angleZoneFactor;
            if (speed == 1) { angleZoneFactor = 1.15f; floatUserZone = 1.15f; }
            else if (speed == 2) { angleZoneFactor = 1.7f; floatUserZone = 1.5f; }
            else { angleZoneFactor = 2.4f; floatUserZone = 2f; }

            double angleZoneDistance = loc.distanceTo(routePoint)*angleZoneFactor;
            TrackPoint angleLatLon = destinationPoint(loc.getLatitude(), loc.getLongitude(), angleZoneDistance, bearingToAngle);

            turnAngle = new GeoPoint(angleLatLon.latitude, angleLatLon.longitude);

            boolean debug = true;
            if (debug) {
                String sdLat, sdLon;
                sdLat = String.format(Locale.getDefault(), "%.5f", routePoint.getLatitude());
                sdLat = sdLat.replace(",", ".");
                sdLon = String.format(Locale.getDefault(), "%.5f", routePoint.getLongitude());
                sdLon = sdLon.replace(",", ".");
                String d = " ANGLE-loc " + sdLat + " " + sdLon;
                sdLat = String.format(Locale.getDefault(), "%.5f", angleLatLon.latitude);
                sdLat = sdLat.replace(",", ".");
                sdLon = String.format(Locale.getDefault(), "%.5f", angleLatLon.longitude);
                sdLon = sdLon.replace(",", ".");
                d += " ANGLE-loc 15% " + sdLat + " " + sdLon;
                d += "  gps.bearingTo(angle)" + loc.bearingTo(routePoint);
                d += loc.distanceTo(routePoint);

            }

            {
                double speedParsedZoneDistance = routePoint.distanceTo(loc)*floatUserZone*1.2;
                double bearingToUser = routePoint.bearingTo(loc);
                TrackPoint userLatLon = destinationPoint(
                        routePoint.getLatitude(), routePoint.getLongitude(), speedParsedZoneDistance , bearingToUser);

                userLoc = new GeoPoint(userLatLon.latitude, userLatLon.longitude);

                if (debug) {
                    String d2 = "";
                    String e = d2 + " GPS-loc " + String.format(Locale.getDefault(), "%.5f", loc.getLatitude()).replace(",", ".") + " " + String.format(Locale.getDefault(), "%.5f", loc.getLongitude()).replace(",", ".");
                    e += " " + String.format(Locale.getDefault(), "%.5f", userLatLon.latitude).replace(",", ".") + " " + String.format(Locale.getDefault(), "%.5f", userLatLon.longitude).replace(",", ".");
                }

            }

            // The box spans the two projected points: the larger latitude and longitude become the
            // north and east edges, the smaller ones the south and west edges.
            areaTagged = new BoundingBoxE6(
                    Math.max(userLoc.getLatitudeE6(), turnAngle.getLatitudeE6()), Math.max(userLoc.getLongitudeE6(), turnAngle.getLongitudeE6()),
                    Math.min(userLoc.getLatitudeE6(), turnAngle.getLatitudeE6()), Math.min(userLoc.getLongitudeE6(), turnAngle.getLongitudeE6()));

            // Stops at the first tagged point; the loop only scans for it and handles just one
            // bend per call.
            break;
        }

        // Both points stay null when no tagged point was found, and then the map is left as it is.
        if (userLoc != null && turnAngle != null) {
            // The center is the midpoint of the user and the far projected point, not the middle
            // of the box.
            double mapCenterLatitude = (loc.getLatitude() + turnAngle.getLatitude()) / 2D;
            double mapCenterLongitude = (loc.getLongitude() + turnAngle.getLongitude()) / 2D;
            BoundingBoxE6 finalBox4Discovery = areaTagged;
            // Map view calls go through uiHandler because Android views must be changed on the
            // thread that owns them. The center and box are held in effectively final locals so
            // the Runnable can capture them.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    map.getZoomLevel();
                    map.getController().setCenter(new GeoPoint(mapCenterLatitude, mapCenterLongitude));
                    map.zoomToBoundingBox(finalBox4Discovery, false);
                    map.zoomToBoundingBox(finalBox4Discovery, false);
                }
            });
        }

        return index;
    }

    /**
     * Makes one pass over consecutive point pairs, recording segment lengths and tagging bend
     * points. The pass stops after 34 s, which leaves later points without a length or tag. The
     * bend at point i is measured between the segment arriving there and the one leaving it.
     */
    public void analyzeRoute(final ArrayList<TrackPoint> fullRoute, Activity context) {
        long procStart = System.currentTimeMillis(); if (fullRoute == null || fullRoute.size() < 2) return;
        float distanceToTurn = 0;
        double angleToTurn = 0;
        float bearingByCoord=0;
        Location locCurrent = new Location("gps");
        Location locPrevious = new Location("gps");
        SegmentSample segPrevious = null;
        int sideCurrent = 0;
        int sidePrevious = 0;
        double angleDelta = 0.0;
        double angleToGo = 0;
        float distanceToGo = 0;

        String dispLat, dispLon;
        SQLiteOpenHelper dbHelper = new DatabaseHelper(context);

        for (int i = 0; i < fullRoute.size()-1 && (System.currentTimeMillis() - procStart) <= 34000; i++) {
            locCurrent.setLatitude(fullRoute.get(i).latitude);
            locCurrent.setLongitude(fullRoute.get(i).longitude);
            // locPrevious holds the next point, i+1, so each pass measures the segment from i to
            // i+1.
            locPrevious.setLatitude(fullRoute.get(i+1).latitude);
            locPrevious.setLongitude(fullRoute.get(i+1).longitude);
            distanceToTurn = locCurrent.distanceTo(locPrevious);
            // The segment length is stored in the end point's speed field, where findRouteIndex
            // reads it later.
            fullRoute.get(i+1).speed = distanceToTurn;
            bearingByCoord = locCurrent.bearingTo(locPrevious);
            // Location.bearingTo returns -180..180; shifting negatives into 0..360 keeps
            // angularDistance and clockwiseDelta within their expected range.
            if (bearingByCoord<0) bearingByCoord +=360;
            dispLat = String.format(Locale.getDefault(),"%.5f",  locCurrent.getLatitude());
            dispLat = dispLat.replace(",", ".");
            dispLon = String.format(Locale.getDefault(),"%.5f", locCurrent.getLongitude());
            dispLon = dispLon.replace(",", ".");
            if (segPrevious != null) {
                angleToTurn = angularDistance(bearingByCoord, segPrevious.bearing);
                // The arguments are the previous bearing, then the current one, so a right turn
                // gives more than 180. Example: from 90 to 100 gives 90 + 360 - 100 = 350, which
                // is right; from 90 to 80 gives 10, which is left.
                angleDelta = clockwiseDelta(segPrevious.bearing, bearingByCoord);
                String bearDelta = String.format(Locale.getDefault(),"%.2f",  angleToTurn);
                String bearDelta1 = String.format(Locale.getDefault(),"%.2f",  angleDelta);
                String bearBy = String.format(Locale.getDefault(),"%.2f",  bearingByCoord);
                String bearBy1 = String.format(Locale.getDefault(),"%.2f",  segPrevious.bearing);
                if (angleDelta == 180 || angleDelta == -180 || angleToTurn == 0) sideCurrent = noneSide;
                else if (angleDelta < 180) sideCurrent = leftSide;
                else if (angleDelta > 180) sideCurrent = rightSide;

                float MinimumDistance=150f;
                // Successive bends to the same side add up. A change of side starts both totals
                // again from this bend.
                if (sidePrevious == sideCurrent) {
                    angleToGo += angleToTurn;
                    distanceToGo += distanceToTurn;
                    // The cap keeps the counted distance of a long run of gentle same-side bends
                    // at 150 m.
                    if (distanceToGo > MinimumDistance) distanceToGo = MinimumDistance;
                }
                else { angleToGo = angleToTurn; distanceToGo = distanceToTurn; }
                // && binds tighter than ||, so a point is tagged when one bend exceeds 25 degrees,
                // or when same-side bends add up to more than 25. Example: three left bends of 10
                // degrees give totals of 10, 20 and 30, so the third point is tagged and both
                // totals go back to 0. With the cap at 150, the limit of 155 holds on every
                // same-side step.
                if (sidePrevious == sideCurrent && angleToGo > 25 && distanceToGo<(MinimumDistance+5)
                        || angleToTurn>25) {
                    angleToGo = 0; distanceToGo = 0;
                    Location locTag = locCurrent;
                    dispLat = String.format(Locale.getDefault(),"%.5f", locTag.getLatitude());
                    dispLat = dispLat.replace(",", ".");
                    dispLon = String.format(Locale.getDefault(),"%.5f", locTag.getLongitude());
                    dispLon = dispLon.replace(",", ".");

                    // Tag 2 marks the point where the turn happens; showTurnAngleOnMap accepts any
                    // non-zero tag.
                    fullRoute.get(i).setTag(2);
                }
                sidePrevious = sideCurrent;
            }

            // The next pass reads this sample's bearing as the incoming direction.
            segPrevious = new SegmentSample(distanceToTurn, bearingByCoord, locCurrent.getLatitude(), locCurrent.getLongitude()); // for next cycle
        }
        dbHelper.close();
    }
    /**
     * Snapshot of one segment's length and bearing and of its start point, kept so the following
     * pass can compare directions.
     */
    class SegmentSample {
        float distance;
        float bearing;
        double latitude;
        double longitude;

        public SegmentSample(float distance, float bearing, double latitude, double longitude) {
            this.distance = distance;
            this.bearing = bearing;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Returns the point reached from lat1, lon1 after distance_M metres on a sphere of radius 6371
     * km, using the great-circle destination formula. bearing_rad is taken in degrees and
     * converted here, and the result is returned in degrees.
     */
    static TrackPoint destinationPoint(double lat1, double lon1, double distance_M, double bearing_rad) {
        double EARTH_RADIUS_M = 6371 * 1000;

        bearing_rad = (Math.toRadians(bearing_rad)); // bearing in radians
        lat1 = (Math.toRadians(lat1));
        lon1 = (Math.toRadians(lon1));

        // Distance divided by radius is the central angle in radians; 6371 m gives 0.001 rad.
        double angularDistance = distance_M / EARTH_RADIUS_M;

        double lat2 = Math.asin( Math.sin(lat1) * Math.cos(angularDistance) +
                Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(bearing_rad) );
        double lon2 = lon1 + Math.atan2(Math.sin(bearing_rad) * Math.sin(angularDistance) * Math.cos(lat1),
                Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
        // Example: a longitude of 190 degrees becomes (190 + 540) mod 360 - 180 = -170; the same
        // arithmetic is done here in radians.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;  // normalize to -180 + 180 degrees

        return new TrackPoint(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }
}
