// Stand-in for the Google Maps Android API's CircleOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
    LatLng center;
    double radius = 0.0;
    float strokeWidth = 10.0F;
    int strokeColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;
    boolean clickable = false;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /**
     * In metres.
     */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /**
     * In screen pixels.
     */
    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }
}
