/*
 * Holds the values shown for one tracked device as a plain mutable bean. Each private field has a
 * getter and a setter that store and return the value unchanged, with no validation or conversion.
 * Int fields start at 0 and String fields at null until their setter is called, so readers must
 * handle null text.
 */
package ch.soil2.followappforandroid;

/**
 * The custom object holding the values of a tracked device.
 *
 */
public class CustomGridViewItem {
    /**
     * Elevation is kept twice, as this int and as the text in elevation2display. Neither setter
     * updates the other, so a caller changing one must set both.
     */
    private int elevation;
    private int distance2find;
    private String trackingStatus;
    private String aliasname;
    /**
     * Latitude and longitude are held as text, so any parsing to numbers is left to the code that
     * reads them, and a malformed value is stored as given.
     */
    private String lat;
    private String lng;
    private int timevor;
    private String tows;
    private String altiude;
    private String elevation2display;
    private String strAndroidId;
    /**
     * Held as a String rather than a boolean, so any text, including null, is accepted.
     */
    private String isconnected;
    private int diferenz;
    private String speed;
    /**
     * Stored as text, and no conversion is done on set or get.
     */
    private String countgeofence;
    private String timelaps;

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public String getTimelaps() {
        return timelaps;
    }

    public void setTimelaps(String timelaps) {
        this.timelaps = timelaps;
    }

    public String getTows() {
        return tows;
    }

    public void setTows(String tows) {
        this.tows = tows;
    }

    public String getStrAndroidId() {
        return strAndroidId;
    }

    public void setStrAndroidId(String strAndroidId) {
        this.strAndroidId = strAndroidId;
    }

    public String getIsconnected() {
        return isconnected;
    }

    public void setIsconnected(String isconnected) {
        this.isconnected = isconnected;
    }

    public int getDistance2find() {
        return distance2find;
    }

    public void setDistance2find(int distance2find) {
        this.distance2find = distance2find;
    }

    public int getTimevor() {
        return timevor;
    }

    public void setTimevor(int timevor) {
        this.timevor = timevor;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getElevation2display() {
        return elevation2display;
    }

    public void setElevation2display(String elevation2display) {
        this.elevation2display = elevation2display;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getTrackingStatus() {
        return trackingStatus;
    }

    public void setTrackingStatus(String trackingStatus) {
        this.trackingStatus = trackingStatus;
    }

    public String getAltiude() {
        return altiude;
    }

    public void setAltiude(String altiude) {
        this.altiude = altiude;
    }

    public String getAliasname() {
        return aliasname;
    }

    public void setAliasname(String aliasname) {
        this.aliasname = aliasname;
    }

    public int getDiferenz() {
        return diferenz;
    }

    public void setDiferenz(int diferenz) {
        this.diferenz = diferenz;
    }

    public String getCountgeofence() {
        return countgeofence;
    }

    public void setCountgeofence(String countgeofence) {
        this.countgeofence = countgeofence;
    }

}
