package ch.soil2.followappforandroid;

/**
 * Plain data holder for one in/out event of a geofence. inFlag and outFlag are 1 or 0; the
 * position is kept as the text the server sent.
 */
public class GeofenceHistoryEntry {
    /**
     * Filled from the int "inFlag" and "outFlag" of each history reply entry.
     */
    private int inFlag;
    private int outFlag;
    private String androidId;
    /**
     * The coordinates are not parsed here, so whatever text came is shown as it is.
     */
    private String latitude;
    private String longitude;
    private String city;
    private String date;
    private String distance;

    public void setInFlag(int inFlag) {
        this.inFlag = inFlag;
    }

    public int getInFlag() {
        return inFlag;
    }

    public void setOutFlag(int outFlag) {
        this.outFlag = outFlag;
    }

    public int getOutFlag() {
        return outFlag;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    /**
     * The distance is kept as sent; no unit is added in this class.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }
}
