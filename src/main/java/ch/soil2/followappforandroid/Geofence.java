/*
 * Plain data record for a geofence: a position, address parts, radius, message, type, date and
 * timestamp text, and the device's androidId. Each field is written and read through its own
 * setter and getter, with no checks or derived values.
 */
package ch.soil2.followappforandroid;

public class Geofence {
    /**
     * Boxed Doubles, so latitude and longitude stay null until their setters run, and getLatitude
     * or getLongitude then return null.
     */
    private Double latitude;
    private Double longitude;
    private int count;
    private String timestamp;
    private String date;
    private String city;
    private String androidId;
    private String address;
    /**
     * The radius is kept as text, not a number, exactly as passed to setRadius.
     */
    private String radius;
    private String message;
    private String type;
    private String postcode;
    private String country;

    public String getAndroidId()
    {
        return androidId;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public void setAndroidId(String androidId)
    {
        this.androidId = androidId;
    }

    public String getAddress() {
        return address;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRadius() {
        return radius;
    }

    public void setRadius(String radius)
    {
        this.radius = radius;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message) {
       this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    /**
     * The profilePicUrl argument is what gets stored as the timestamp and returned by
     * getTimestamp.
     */
    public void setTimestamp(String profilePicUrl) {
        this.timestamp = profilePicUrl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    /**
     * The date set by setDate, as text.
     */
    public String getDate() {
        return date;
    }

    /**
     * The device of this record: the androidId.
     */
    public String getDevice() {
        return androidId;
    }
}
