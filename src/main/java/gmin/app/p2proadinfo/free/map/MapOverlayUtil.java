/*
 * Builds the map screen's marker overlays from stored POIs and road events, fills the on-screen
 * distance, speed and track-progress text views, picks tile sources by profile id, and finds where
 * a location fix lies along a track. updateMapOverlays reads config flags and database rows and
 * builds one scaled-icon OverlayItem for each row it shows. It also fills the caller's index-to-id
 * maps, which PoiTapListener and RoadTapListener use to turn a tapped item index back into a
 * record id. updateSpeedDisplay relies on distanceToTarget and formatDistance, and
 * updateProgressPercent relies on findNearestIndex before summing track segment lengths.
 */
package gmin.app.p2proadinfo.free.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.TextView;

import gmin.app.p2proadinfo.free.R;

import app.config.AppDbInitializer;
import app.config.AppSettings;
import app.config.DatabaseHelper;
import app.config.EventCounter;
import app.config.GroupDao;
import app.config.PoiDao;

import app.map.ui.Custom1Source;
import app.map.ui.FourUMapsSource;
import app.map.ui.FreemapSkSource;
import app.map.ui.MapaTurPlSource;
import app.map.ui.MapnikSource;
import app.map.ui.OpenMapSurferSource;
import app.map.ui.OpenTopoAltSource;
import app.map.ui.OpenTopoSource;
import app.map.ui.TileSourceInfo;
import app.map.ui.TrackPoint;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Has only static methods and no fields, so all working state is passed in as arguments, such as
 * the item lists and id maps.
 */
public class MapOverlayUtil {

    /** Rebuilds POI and road/event marker overlays from the database. */
    public static void updateMapOverlays(
            final Activity activity,
            final DatabaseHelper db,
            final Handler handler,
            final MapView mapView,
            final DefaultResourceProxyImpl resourceProxy,
            ArrayList<OverlayItem> poiOverlayItems,
            ItemizedIconOverlay<OverlayItem> poiOverlay,
            final HashMap<Integer, Long> poiIdMap,
            ArrayList<OverlayItem> roadOverlayItems,
            ItemizedIconOverlay<OverlayItem> roadOverlay,
            final HashMap<Integer, Long> roadIdMap,
            final Overlay gestureOverlay,
            final float densityLocal,
            final ArrayList<TrackPoint> Route) {

        final long startMs = System.currentTimeMillis();

        if (poiOverlayItems == null) poiOverlayItems = new ArrayList<OverlayItem>();
        if (roadOverlayItems == null) roadOverlayItems = new ArrayList<OverlayItem>();
        // Lists and maps are emptied before refilling, so item positions and the keys of poiIdMap
        // and roadIdMap both restart at 0 and stay aligned with each other after every rebuild.
        poiOverlayItems.clear();
        roadOverlayItems.clear();
        poiIdMap.clear();
        roadIdMap.clear();
        // Overlays passed in are only emptied; the overlays added to mapView further down are new
        // objects built over the item lists.
        if (poiOverlay != null) poiOverlay.removeAllItems();
        if (roadOverlay != null) roadOverlay.removeAllItems();

        // Read once per rebuild for the POI group filter below.
        final ArrayList<Long> allActiveGrops = GroupDao.getActiveGroupIds(activity, db);

        int poiCounter = 0;
        // Shared by both loops and never reset per record, so a POI type with no case in the
        // switch keeps the icon of the previous POI, or this default for the first one.
        int markerIcon = R.drawable.pinez_ico_map;

        // POI markers are built only when this flag parses to exactly 1; Integer.parseInt throws
        // on a non-numeric stored value.
        if (Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_AllPoiGrpMarkersEnabled))) == 1) {
            final ArrayList<ContentValues> recs = PoiDao.getPois(activity, db);

            for (ContentValues rec : recs) {
                rec.getAsLong(BaseColumns._ID);
                // A POI with no group is always shown; a POI with a group is shown only when that
                // group id is among the active ones.
                if (rec.getAsLong(activity.getString(R.string.tc_poi_grp)) == null ||
                        allActiveGrops.contains(rec.getAsLong(activity.getString(R.string.tc_poi_grp)))) {
                    GeoPoint p1 = new GeoPoint(rec.getAsDouble(activity.getString(R.string.tc_poi_gpsLat)), rec.getAsDouble(activity.getString(R.string.tc_poi_gpsLon)));

                    // Values 101 to 112 each select their own drawable; the unboxed type column
                    // must be non-null.
                    switch (rec.getAsInteger(activity.getString(R.string.tc_poi_type))) {
                        case 106: markerIcon = R.drawable.map_ic_pinez; break;
                        case 101: markerIcon = R.drawable.map_ic_coffee; break;
                        case 102: markerIcon = R.drawable.map_ic_tree_sit; break;
                        case 103: markerIcon = R.drawable.map_ic_viewpoint; break;
                        case 104: markerIcon = R.drawable.map_ic_petrol1; break;
                        case 105: markerIcon = R.drawable.map_ic_sleep; break;
                        case 107: markerIcon = R.drawable.map_ic_camping; break;
                        case 108: markerIcon = R.drawable.map_ic_sunbeach; break;
                        case 109: markerIcon = R.drawable.map_ic_muschrooms; break;
                        case 110: markerIcon = R.drawable.map_ic_fruits; break;
                        case 111: markerIcon = R.drawable.map_ic_fish; break;
                        case 112: markerIcon = R.drawable.map_ic_castle; break;
                    }

                    // densityLocal 1 uses poiMarker_width, 2 uses the _m size, and any other value
                    // the _l size; the height is 75% of the same dimension, e.g. a 40 px width
                    // gives a 30 px height.
                    final int poiWidth = densityLocal == 1 ?
                            activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width)
                            : (densityLocal == 2 ?
                            activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m)
                            : activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l));
                    final int poiHeight = (int) (0.75 * activity.getResources().getDimensionPixelSize(densityLocal == 1 ?
                            R.dimen.poiMarker_width
                            : (densityLocal == 2 ? R.dimen.poiMarker_width_m : R.dimen.poiMarker_width_l)));
                    Bitmap bmp = AppSettings.loadBitmap(activity, markerIcon);
                    // A POI whose bitmap fails to load is left out and poiCounter does not
                    // advance, so poiIdMap keys stay dense from 0 and match item positions.
                    if (bmp != null) {
                        bmp = Bitmap.createScaledBitmap(bmp, poiWidth, poiHeight, true);
                        BitmapDrawable poiDrawable = new BitmapDrawable(activity.getResources(), bmp);

                        final OverlayItem poiItem = new OverlayItem("a", "n", p1);
                        poiItem.setMarker(poiDrawable);
                        // The list was cleared above, so adding at poiCounter is an append.
                        poiOverlayItems.add(poiCounter, poiItem);

                        poiIdMap.put(poiCounter, rec.getAsLong(BaseColumns._ID));
                        poiCounter++;
                    }
                }
            }

            // Taps report the item's position, which PoiTapListener looks up in poiIdMap to get
            // the POI's _ID.
            final ItemizedIconOverlay<OverlayItem> poiClickOverlay = new ItemizedIconOverlay<OverlayItem>(
                    poiOverlayItems,
                    new PoiTapListener(poiIdMap, activity, db),
                    resourceProxy);
            // Each call appends a new overlay to mapView's overlay list.
            mapView.getOverlays().add(poiClickOverlay);
        }

        // Each event-category flag is on only when its stored value is exactly the string 1.
        final boolean mapEvtPoliceOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtPoliceEnabled)).equals("1")) ? true : false;
        // This flag only narrows type-1 events to those near the route, in the first switch below.
        final boolean kmlRouteOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_showKmlRoute1)).equals("1")) ? true : false;
        final boolean mapEvtClosedOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtClosedRoadEnabled)).equals("1")) ? true : false;
        final boolean mapEvtLightsOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtLightsEnabled)).equals("1")) ? true : false;
        final boolean mapEvtBulletRedOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletrEnabled)).equals("1")) ? true : false;
        final boolean mapEvtBulletGreenOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletgEnabled)).equals("1")) ? true : false;
        final boolean mapEvtBulletBlueOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletbEnabled)).equals("1")) ? true : false;
        final boolean mapEvtBulletYellowOn = (AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_mapEvtBulletyEnabled)).equals("1")) ? true : false;

        int markerCounter = 0;

        // Road event markers are built only when this flag parses to exactly 1.
        if (Integer.parseInt(AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_AllRoadMarkersEnabled))) == 1) {
            final ArrayList<ContentValues> recs = EventCounter.getAllEvents(activity, db);

            for (ContentValues rec : recs) {
                rec.getAsLong("ei");
                // la and lo become the marker's latitude and longitude, et picks the filter and
                // icon, and ei is the id stored in roadIdMap.
                GeoPoint p1 = new GeoPoint(rec.getAsDouble("la"), rec.getAsDouble("lo"));
                final int evnType = rec.getAsInteger("et");

                // Skipped markers keep the previously chosen icon untouched
                switch (evnType) {
                    // Type 1 needs its own flag. When the route flag is also on, it additionally
                    // needs a route point within 400 m (distanceTo works in meters); a null route
                    // or one with fewer than two points leaves nearRoute false, so the marker is
                    // dropped.
                    case 1:
                        if (!mapEvtPoliceOn) { continue; }
                        if (kmlRouteOn) {
                            boolean nearRoute = false;
                            if (Route != null && Route.size() > 1) {
                                for (final TrackPoint routePoint : Route) {
                                    GeoPoint p2 = new GeoPoint(routePoint.latitude, routePoint.longitude);
                                    // The first point within range ends the scan; otherwise every
                                    // route point is checked.
                                    if (p1.distanceTo(p2) < 400) {
                                        nearRoute = true;
                                        break;
                                    }
                                }
                            }
                            // continue moves to the next record and skips the icon, size and
                            // bitmap steps.
                            if (!nearRoute) { continue; }
                        }
                        break;
                    case 6:
                        if (!mapEvtClosedOn) { continue; }
                        break;
                    case 4:
                        if (!mapEvtLightsOn) { continue; }
                        break;
                    case 9:
                        if (!mapEvtBulletRedOn) { continue; }
                        break;
                    case 7:
                        if (!mapEvtBulletGreenOn) { continue; }
                        break;
                    case 10:
                        if (!mapEvtBulletBlueOn) { continue; }
                        break;
                    case 8:
                        if (!mapEvtBulletYellowOn) { continue; }
                        break;
                    // Types with no case here, such as 2 and 3, are never filtered out; types 21
                    // to 44 follow the yellow-bullet flag.
                    default:
                        if (evnType >= 21 && evnType <= 44) {
                            if (!mapEvtBulletYellowOn) { continue; }
                        }
                }

                // Icon choice comes after filtering, so only records that pass change markerIcon.
                switch (evnType) {
                    case 1: markerIcon = R.drawable.map_ic_police; break;
                    case 2: markerIcon = R.drawable.map_ic_tjam; break;
                    case 3: markerIcon = R.drawable.map_ic_accident; break;
                    case 4: markerIcon = R.drawable.ic_map_ic_roadworks; break;
                    case 7: markerIcon = R.drawable.map_ic_bullet_g; break;
                    case 8: markerIcon = R.drawable.map_ic_bullet_y; break;
                    case 9: markerIcon = R.drawable.map_ic_bullet_r; break;
                    case 10: markerIcon = R.drawable.ic_map_ic_road_slope; break;
                    case 21: markerIcon = R.drawable.map_ic_direction_45_1; break;
                    case 22: markerIcon = R.drawable.map_ic_direction_45_2; break;
                    case 23: markerIcon = R.drawable.map_ic_direction_45_3; break;
                    case 24: markerIcon = R.drawable.map_ic_direction_45_4; break;
                    case 25: markerIcon = R.drawable.map_ic_direction_45_5; break;
                    case 26: markerIcon = R.drawable.map_ic_direction_45_6; break;
                    case 27: markerIcon = R.drawable.map_ic_direction_45_7; break;
                    case 28: markerIcon = R.drawable.map_ic_direction_45_8; break;
                    case 29: markerIcon = R.drawable.map_ic_direction_90_1; break;
                    case 30: markerIcon = R.drawable.map_ic_direction_90_2; break;
                    case 31: markerIcon = R.drawable.map_ic_direction_90_3; break;
                    case 32: markerIcon = R.drawable.map_ic_direction_90_4; break;
                    case 33: markerIcon = R.drawable.map_ic_direction_90_5; break;
                    case 34: markerIcon = R.drawable.map_ic_direction_90_6; break;
                    case 35: markerIcon = R.drawable.map_ic_direction_90_7; break;
                    case 36: markerIcon = R.drawable.map_ic_direction_90_8; break;
                    case 37: markerIcon = R.drawable.map_ic_direction_0_1; break;
                    case 38: markerIcon = R.drawable.map_ic_direction_0_2; break;
                    case 39: markerIcon = R.drawable.map_ic_direction_0_3; break;
                    case 40: markerIcon = R.drawable.map_ic_direction_0_4; break;
                    case 41: markerIcon = R.drawable.map_ic_direction_0_5; break;
                    case 42: markerIcon = R.drawable.map_ic_direction_0_6; break;
                    case 43: markerIcon = R.drawable.map_ic_direction_0_7; break;
                    case 44: markerIcon = R.drawable.map_ic_direction_0_8; break;
                    case 6: markerIcon = R.drawable.map_ic_closed_road; break;
                }

                int poiWidth, poiHeight;
                // Types 9, 7 and 8 get a square icon at 40% of the POI width for the density, e.g.
                // 40 px gives 16 px by 16 px.
                if (rec.getAsInteger("et") == 9 || rec.getAsInteger("et") == 7 || rec.getAsInteger("et") == 8) {
                    if (densityLocal == 1) {
                        poiWidth = (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width));
                        poiHeight = poiWidth;
                    } else if (densityLocal == 2) {
                        poiWidth = (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m));
                        poiHeight = poiWidth;
                    } else {
                        poiWidth = (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l));
                        poiHeight = poiWidth;
                    }
                } else if (rec.getAsInteger("et") >= 21 && rec.getAsInteger("et") <= 44) {
                    poiWidth = densityLocal == 1 ?
                            (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.dirMarker_width))
                            : (densityLocal == 2 ?
                            (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.dirMarker_width_m))
                            : (int) (0.4 * activity.getResources().getDimensionPixelSize(R.dimen.dirMarker_width_l)));
                    poiHeight = poiWidth;
                } else {
                    poiWidth = densityLocal == 1 ?
                            activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width)
                            : (densityLocal == 2 ?
                            activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_m)
                            : activity.getResources().getDimensionPixelSize(R.dimen.poiMarker_width_l));
                    poiHeight = (int) (0.75 * activity.getResources().getDimensionPixelSize(densityLocal == 1 ?
                            R.dimen.poiMarker_width
                            : (densityLocal == 2 ? R.dimen.poiMarker_width_m : R.dimen.poiMarker_width_l)));
                }

                Bitmap bmp = AppSettings.loadBitmap(activity, markerIcon);
                // Same rule as for POIs: an event whose bitmap fails to load gets no item and no
                // roadIdMap key, so keys stay aligned with item positions.
                if (bmp != null) {
                    bmp = Bitmap.createScaledBitmap(bmp, poiWidth, poiHeight, true);
                    BitmapDrawable roadDrawable = new BitmapDrawable(activity.getResources(), bmp);

                    final OverlayItem roadItem = new OverlayItem("a", "n", p1);
                    roadItem.setMarker(roadDrawable);
                    // Centers the icon on the event's point instead of using the overlay's default
                    // hotspot.
                    roadItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    roadOverlayItems.add(markerCounter, roadItem);

                    roadIdMap.put(markerCounter, rec.getAsLong("ei"));
                    markerCounter++;
                }
            }

            final ItemizedIconOverlay<OverlayItem> roadMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(
                    roadOverlayItems,
                    new RoadTapListener(roadIdMap, activity, db),
                    resourceProxy);
            mapView.getOverlays().add(roadMarkerOverlay);
        }

        // The redraw is posted through the handler, not called inline, so it runs on that
        // handler's thread after the overlays have been added.
        handler.post(new Runnable() {
            public void run() {
                mapView.invalidate();
            }
        });
    }

    /**
     * Returns {value, unit}. measureUnit 0 is metric and anything else is imperial. String.format
     * uses the default locale, so the decimal mark may be a comma. A negative distance (no target)
     * gives two empty strings.
     */
    public static String[] formatDistance(double distance, int measureUnit) {
        if (distance < 0) {
            return new String[]{"", ""};
        }
        String distanceValue;

        String distanceUnit;

        if (measureUnit == 0) {
            if (distance < 1000.0f) {
                // Truncates down to 10 m steps: 987 becomes 98.7, then 98, then 980 m.
                distanceValue = String.format("%d", (int) (distance / 10) * 10);
                distanceUnit = "m";
            } else {
                double distDouble = distance / 1000.0f;
                // Whole kilometres print without a decimal: 3000 gives 3.0 and prints 3, while
                // 2500 prints 2.5.
                distanceValue = distDouble % 1 > 0 ? String.format("%.1f", distDouble) : String.format("%d", (int) distDouble);
                distanceUnit = "k" + "m";
            }
        }
        else {
            // The switch to miles happens at 1610 m but the divisor is 1609, so 1610 m gives
            // 1.0006 and prints as 1.0 mi.
            if (distance < 1610.0f) {
                // Uses 0.9144 m per yard, then truncates to 10 yd steps: 1000 m is 1093.6 yd,
                // which prints as 1090.
                distanceValue = String.format("%d", (int) (distance / 0.9144 / 10) * 10);

                distanceUnit = "yd";
            } else {
                double distDouble = distance / 1609.0f;
                distanceValue = distDouble % 1 > 0 ? String.format("%.1f", distDouble) : String.format("%d", (int) distDouble);
                distanceUnit = "mi";
            }
        }
        return new String[]{distanceValue, distanceUnit};
    }

    /** Distance (meters) from current fix to the configured target location, -1 without a target. */
    static int distanceToTarget(Activity activity, Location fix) {
        // Returns 0 here, which is distinct from the -1 for a missing target.
        if (activity == null || fix == null) {
            return 0;
        }

        // The provider name only labels this Location; only its coordinates are used.
        final Location currTarget = new Location(LocationManager.GPS_PROVIDER);
        final String storedTarget = AppDbInitializer.readConfigValue(activity, activity.getString(R.string.appCfg_targetLocation));
        // A stored target must be "lat,lon". Any other shape means no target. Non-numeric parts
        // make parseDouble throw.
        if (storedTarget != null && storedTarget.split(",").length == 2) {
            currTarget.setLatitude(Double.parseDouble(storedTarget.split(",")[0]));
            currTarget.setLongitude(Double.parseDouble(storedTarget.split(",")[1]));
        } else {
            return -1;
        }

        // Location.distanceTo gives meters as a float, truncated here to int.
        return (int) fix.distanceTo(currTarget);
    }

    /**
     * Maps a profile id to a tile source: 1 Mapnik, 3 FourUMaps, 4 OpenTopo, 5 OpenTopoAlt, 6
     * Custom1, 7 FreemapSk, 8 MapaTurPl. Any other id yields null.
     */
    public static TileSourceInfo createMapProfile(int profileId) {
        return profileId == 1 ? new MapnikSource() :
                profileId == 4 ? new OpenTopoSource() :
                        (profileId == 5 ? new OpenTopoAltSource() :
                                (profileId == 8 ? new MapaTurPlSource() :
                                        (profileId == 3 ? new FourUMapsSource() :
                                                (profileId == 6 ? new Custom1Source() :
                                                        (profileId == 7 ? new FreemapSkSource() :
                                                                (profileId == 5 ? new OpenMapSurferSource() : null))))));


    }

    /**
     * Only profiles 1, 4 and 8 give a source, and the rest yield null. Profile 4 depends on the
     * saf_kp1 preference: 1 gives MapaTurPl, and anything else or an unset value gives Mapnik.
     */
    public static TileSourceInfo nextMapProfile(final Context context, int profileId) {
        // Preferences are read from a private file named after the package.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), android.content.Context.MODE_PRIVATE);
        final int saf_kp1 = sharedPreferences.getInt(context.getString(R.string.shPref_saf_kp1), 0);
        // Profile 1 gives OpenTopo and profile 8 gives Mapnik.
        return profileId == 1 ? new OpenTopoSource() :
                profileId == 4 ? (saf_kp1 == 1 ? new MapaTurPlSource() : new MapnikSource()) :
                        (profileId == 8 ? new MapnikSource() :
                                null);
    }

    /**
     * Scans route from index off for the first point within 200 m of curr. Returns one less than
     * that index when the index is above 1, and -1 when route is null, off is past the end, or no
     * point is close enough.
     */
    public static int findNearestIndex(final Location curr, ArrayList<TrackPoint> route, int off) {
        int trkIdx = -1;
        final Location nextPointLocation = new Location(LocationManager.GPS_PROVIDER);

        if (route != null && off < route.size()) {
            for (int i = off; i < route.size(); i++) {
                final TrackPoint currTP1 = route.get(i);

                nextPointLocation.setLatitude(currTP1.latitude);
                nextPointLocation.setLongitude(currTP1.longitude);
                // More than 5 km away with at least 20 points left from i, i jumps by 19 and the
                // loop's i++ adds one more. For example, at i = 0 the next point checked is 20, so
                // points 1 to 19 are never tested.
                if (nextPointLocation.distanceTo(curr) > 5000.0f && i + 20 <= route.size()) { i += 19; }

                if ((int) nextPointLocation.distanceTo(curr) <= 200) {
                    trkIdx = i;
                    break;
                }
            }

            // A hit at index 5 returns 4; a hit at 0 or 1 is returned unchanged.
            if (trkIdx > 1) { trkIdx--; }
        }

        return trkIdx;
    }

    /**
     * Target distance is updated only when hasTarget > 0. A null fix then shows 0, no stored
     * target shows nothing.
     */
    public static void updateSpeedDisplay(Activity activity, Location fix, int hasTarget, int unitSystem) {
        if (activity == null) {
            return;
        }

        if (hasTarget > 0) {
            final String[] ds = formatDistance(distanceToTarget(activity, fix), unitSystem);
            if (ds != null && ds.length == 2) {
                ((TextView) activity.findViewById(R.id.targetDistance_tv)).setText(ds[0]);
                ((TextView) activity.findViewById(R.id.distanceUnit_tv)).setText(ds[1]);
            }
        }

        int curSpeed = 0;
        if (fix != null && fix.hasSpeed()) {
            // Converts m/s to km/h (×3.6) or mph (×2.23694): 10 m/s shows 36 km/h or 22 mph.
            curSpeed = (int) Math.round(fix.getSpeed() * (unitSystem == 0 ? 3.6 : 2.23694));
        }

        ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText("" + curSpeed);
        ((TextView) activity.findViewById(R.id.currSpeedKmh_tv)).setText(unitSystem == 0 ? "km/h" : "mph");
        // Shows the unit view again, since updateProgressPercent sets it to GONE.
        activity.findViewById(R.id.currSpeedKmh_tv).setVisibility(View.VISIBLE);
    }

    /** Shows track progress percent in the speed field. */
    public static void updateProgressPercent(Activity activity, Handler h, Location fix, ArrayList<TrackPoint> trackLog) {
        // Two Location objects are reused for every segment, with tP as the current point and nP
        // as the previous one.
        final Location tP = new Location(LocationManager.GPS_PROVIDER);
        final Location nP = new Location(LocationManager.GPS_PROVIDER);

        ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText("? %");

        int totalDistance = 0;
        // A null trackLog also gives -1, so the return below comes before trackLog.get(0).
        final int closestPointIdx = findNearestIndex(fix, trackLog, 0);
        if (closestPointIdx == -1) { return; }
        int progressFromStart = 0;
        nP.setLatitude(trackLog.get(0).latitude);
        nP.setLongitude(trackLog.get(0).longitude);

        // Sums each segment's length into the total, and adds segments ending at or before the
        // nearest index into progress. For points A, B, C with AB = 100 m, BC = 300 m and nearest
        // index 1, progress is 100 and the total is 400.
        for (int j = 1; j < trackLog.size(); j++) {
            final TrackPoint currTP = trackLog.get(j);

            tP.setLatitude(currTP.latitude);
            tP.setLongitude(currTP.longitude);

            totalDistance += (int) tP.distanceTo(nP);
            if (j <= closestPointIdx) {
                progressFromStart += (int) tP.distanceTo(nP);
            }
            nP.setLatitude(trackLog.get(j).latitude);
            nP.setLongitude(trackLog.get(j).longitude);
        }

        if (totalDistance > 0) {
            // Integer division truncates: 100 × 100 / 400 gives 25 %.
            final int percentage = (progressFromStart * 100) / totalDistance;
            ((TextView) activity.findViewById(R.id.currSpeed_tv)).setText("" + percentage + " %");
            ((TextView) activity.findViewById(R.id.currSpeedKmh_tv)).setVisibility(View.GONE);
        }
    }
}
