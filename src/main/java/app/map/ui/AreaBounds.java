/*
 * Carries a rectangular map area between components as a Parcelable of four doubles, with corner
 * order fixed by the constructor's top-right-then-bottom-left parameters.
 */
package app.map.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map area by its corners: lat1/lon1 the top-right (north-east) corner, lat2/lon2 the
 * bottom-left (south-west) one.
 */
public class AreaBounds implements Parcelable {
    public double lat1, lon1, lat2, lon2;

    public AreaBounds(double trLat, double trLon, double blLat, double blLon) {
        lat1 = trLat;
        lon1 = trLon;
        lat2 = blLat;
        lon2 = blLon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat1);
        dest.writeDouble(lon1);
        dest.writeDouble(lat2);
        dest.writeDouble(lon2);
    }

    public static final Creator<AreaBounds> CREATOR = new Creator<AreaBounds>() {
        @Override
        public AreaBounds createFromParcel(Parcel in) {
            // Reads the doubles in the order writeToParcel wrote them (lat1, lon1, lat2, lon2),
            // which is also the constructor's parameter order; changing either side alone would
            // swap or mix corners.
            return new AreaBounds(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public AreaBounds[] newArray(int size) {
            return new AreaBounds[size];
        }
    };
}
