// Stand-in for the Google Maps Android API's Circle: keeps its state, renders nothing.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike the library's Circle, stroke, fill, clickability and visibility are fixed here: there is
 * no setStrokeColor, setFillColor, setStrokeWidth, setClickable or setVisible.
 */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private final boolean clickable;
    private boolean visible = true;
    private Object tag;

    /**
     * Made by GoogleMap.addCircle; owner is the map's list of circles, which remove() leaves.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        if (options.radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + options.radius);
        }
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.clickable = options.clickable;
    }

    /**
     * A removed circle is no longer shown.
     */
    public void remove() {
        visible = false;
        owner.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new NullPointerException("center must not be null.");
        }
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative: " + radius);
        }
        this.radius = radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
