/*
 * Holds one named group with its id, version, status and message text, its geofence entries and
 * route points, and display data such as an icon URL, address, device and distance. Several
 * setters write a field whose getter has a different name, so callers must pair them by field:
 * setDistance with getDistancemeters, setCityInfo with getAddress, setProfilePic with getIconUrl,
 * and setLocations with getRoutePoints.
 */
package ch.soil2.followappforandroid;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable data holder for a named, versioned group of geofence items. Serializing it also
 * serializes the entries list, so GeofenceItem2 must be serializable too.
 */
public class GeofenceGroup implements Serializable
{
    private String message;
    private String status;
    private int id;
    private int version;
    private String name;
    private String description;
    private ArrayList<GeofenceItem2> entries;
    private String url;
    private int count;
    private String device;
    private String timelaps;
    private int distancemeters;
    private String address;
    private String iconUrl;
    /**
     * routePoints is not transient, so a non-null list is serialized with the group, and its
     * RoutePoint elements must be serializable as well.
     */
    private ArrayList<RoutePoint> routePoints;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The list is stored by reference, not copied, so later changes by the caller show up through
     * getEntries.
     */
    public void setEntries(ArrayList<GeofenceItem2> entries) {
        this.entries = entries;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getName() {
        return this.name;
    }

    public void setUrl(String url) {
       this.url = url;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public ArrayList<GeofenceItem2> getEntries() {
        return this.entries;
    }

    public String getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDevice() {
        return this.device;
    }

    public void setTimelaps(String timelaps) {
        this.timelaps = timelaps;
    }

    public String getTimelaps() {
        return this.timelaps;
    }

    /**
     * The distance argument ends up in distancemeters and is read back by getDistancemeters.
     */
    public void setDistance(int distance) {
        this.distancemeters = distance;
    }

    public int getDistancemeters() {
        return this.distancemeters;
    }

    /**
     * The route's image path is kept in the url field, read back by getUrl.
     */
    public void setImagePath(String imagePath) {
        this.url = imagePath;
    }

    /**
     * The city info is stored in address and comes back from getAddress.
     */
    public void setCityInfo(String cityInfo) {
        this.address = cityInfo;
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * The profile picture value is stored as iconUrl and read through getIconUrl.
     */
    public void setProfilePic(String profilePic) {
        this.iconUrl = profilePic;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * The locations become routePoints, stored by reference and read by getRoutePoints.
     */
    public void setLocations(ArrayList<RoutePoint> locations) {
        this.routePoints = locations;
    }

    public ArrayList<RoutePoint> getRoutePoints() {
        return this.routePoints;
    }
}
