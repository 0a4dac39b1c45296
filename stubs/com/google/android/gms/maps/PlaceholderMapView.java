// Part of the stand-in for the Google Maps Android API: the plain view that SupportMapFragment
// shows in place of the map. It draws only a background and hands taps and long presses to the
// GoogleMap. Not a library class.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class PlaceholderMapView extends View {
    private final GoogleMap map;
    private final GestureDetector gestures;

    PlaceholderMapView(Context context, GoogleMap googleMap) {
        super(context);
        this.map = googleMap;
        setBackgroundColor(0xFFE5E3DF);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress(e.getX(), e.getY());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onViewLaidOut();
    }
}
