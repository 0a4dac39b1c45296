// Stand-in for the Google Maps Android API's CameraUpdate: a move of the camera, worked out from
// the current camera and the map view's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Step {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Step step;

    CameraUpdate(Step step) {
        this.step = step;
    }
}
