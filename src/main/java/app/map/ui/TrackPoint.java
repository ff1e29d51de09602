/*
 * A serializable value for one point of a route: latitude and longitude in degrees, a speed, an
 * integer tag, and whether densify inserted the point.
 */
package app.map.ui;

import java.io.Serializable;

public class TrackPoint implements Serializable {

    public boolean interpolated;
    public double latitude;
    public double longitude;
    public float speed;
    public int tag;

    /**
     * This form sets speed −1, tag 0 and not interpolated. densify uses the other form with speed
     * −1 for the points it inserts.
     */
    public TrackPoint(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = -1;
        this.tag=0;
        this.interpolated=false;
    }

    public TrackPoint(double latitude, double longitude, boolean interpolated, float speed){
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.tag=0;
        this.interpolated=interpolated;
    }

    public void setTag(int value){
        this.tag=value;
    }
}
