// Stand-in for the Google Maps Android API's Marker: keeps its state, renders nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike the library's Marker, this stub has no setPosition, setTitle, setSnippet or setTag; those
 * values are fixed.
 */
public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean flat;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker; owner is the map's list of markers, which remove() leaves.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.flat = options.flat;
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Only one info window is open on a map: opening this one closes the others. A marker
     * without a title shows none.
     */
    public void showInfoWindow() {
        if (title == null || !owner.contains(this)) {
            return;
        }
        for (Marker other : owner) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
