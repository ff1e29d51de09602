package app.map.ui;

import android.location.Location;

/**
 * The latest location fix of the map screen, for the screens that need the own position.
 */
public class LocationStore {
    private static Location location = null;

    public static synchronized Location getLocation() {
        return location;
    }

    public static synchronized void setLocation(Location fix) {
        location = fix == null ? null : new Location(fix);
    }
}
