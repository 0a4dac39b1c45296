// Stand-in for the Google Maps Android API's SupportMapFragment: a support-v4 r7 Fragment that
// shows a plain placeholder view and hands its GoogleMap to getMapAsync callbacks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    private GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlaceholderMapView view = new PlaceholderMapView(inflater.getContext(), getMap());
        getMap().attachView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.detachView();
        }
        super.onDestroyView();
    }

    /**
     * The callback runs later on the main thread, as with the real map.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        getMap().deliverWhenReady(callback);
    }
}
