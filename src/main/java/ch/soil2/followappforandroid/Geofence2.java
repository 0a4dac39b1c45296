package ch.soil2.followappforandroid;

/**
 * One geofence of a device as GeofenceActivity lists it, with its counts, last times and message.
 */
public class Geofence2 {
    /**
     * The fields stay 0 or null until their setters run.
     */
    private int id;
    private String address;
    private double latitude;
    private double longitude;
    private String androidId;
    private String targetAndroidId;
    private int inEnabled;
    private int outEnabled;
    private int radius;
    private int duration;
    private int inCount;
    private int outCount;
    private String lastIn;
    private String lastOut;
    private String messageState;
    private String message;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * setLat and setLng fill the values that getLatitude and getLongitude return.
     */
    public void setLat(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLng(double longitude) {
        this.longitude = longitude;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getTargetAndroidId() {
        return targetAndroidId;
    }

    /**
     * setAndroidIdTarget fills the value that getTargetAndroidId returns.
     */
    public void setAndroidIdTarget(String targetAndroidId) {
        this.targetAndroidId = targetAndroidId;
    }

    public int getInEnabled() {
        return inEnabled;
    }

    /**
     * setNotificationIn and setNotificationOut fill getInEnabled and getOutEnabled.
     */
    public void setNotificationIn(int inEnabled) {
        this.inEnabled = inEnabled;
    }

    public int getOutEnabled() {
        return outEnabled;
    }

    public void setNotificationOut(int outEnabled) {
        this.outEnabled = outEnabled;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getInCount() {
        return inCount;
    }

    /**
     * setCountIn and setCountOut fill getInCount and getOutCount.
     */
    public void setCountIn(int inCount) {
        this.inCount = inCount;
    }

    public int getOutCount() {
        return outCount;
    }

    public void setCountOut(int outCount) {
        this.outCount = outCount;
    }

    public String getLastIn() {
        return lastIn;
    }

    public void setLastIn(String lastIn) {
        this.lastIn = lastIn;
    }

    public String getLastOut() {
        return lastOut;
    }

    public void setLastOut(String lastOut) {
        this.lastOut = lastOut;
    }

    public String getMessageState() {
        return messageState;
    }

    /**
     * setTargetAlert fills getMessageState, and setTargetAlertText fills getMessage.
     */
    public void setTargetAlert(String messageState) {
        this.messageState = messageState;
    }

    public String getMessage() {
        return message;
    }

    public void setTargetAlertText(String message) {
        this.message = message;
    }
}
