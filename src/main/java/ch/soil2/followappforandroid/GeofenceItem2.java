/*
 * Plain mutable holder for one geofence: text fields, centre coordinates, radius and a context,
 * with accessors that store and return values without checks or conversion.
 */
package ch.soil2.followappforandroid;

import android.content.Context;

public class GeofenceItem2 {
    /**
     * The reference fields start as null, and each getter returns null until its matching setter
     * runs.
     */
    private String title;
    private String address;
    private String description;
    private String target;
    /**
     * No method assigns extra, so getExtra returns null for every instance.
     */
    private String extra;
    private String tag;
    /**
     * Latitude and longitude stay 0.0 until set, so an unset item reads as the point 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Radius is 0 until setRadius is called.
     */
    private int radius;
    private Context context;

    public String getTitle() {
        return title;
    }

    public void setLatitude (double lat){
        latitude = lat;
    }

    public void setRadius (int radi){
        radius = radi;
    }

    public void setContext (Context con){
        context = con;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setLongitude (double longitud){
        longitude = longitud;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude (){
        return latitude;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLongitude (){
        return longitude;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getDescription() {
        return description;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTarget() {
        return target;
    }

    public String getExtra() {
        return extra;
    }

    public int getRadius() {
        return radius;
    }

    public String getTag() {
        return tag;
    }
}
