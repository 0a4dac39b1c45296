package ch.soil2.followappforandroid;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable data holder for a named, versioned group of geofence items. Serializing it also
 * serializes the entries list, so GeofenceItem must be serializable too.
 */
public class GeofenceGroup implements Serializable
{
    private String message;
    private String status;
    private int id;
    private int version;
    private String name;
    private String description;
    private ArrayList<GeofenceItem> entries;
    private String url;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEntries(ArrayList<GeofenceItem> entries) {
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

    /**
     * Returns the stored list itself, so changes through it change this group.
     */
    public ArrayList<GeofenceItem> getEntries() {
        return this.entries;
    }

    public String getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }
}
