/*
 * Stand-in for the Google Maps Android API's SupportMapFragment (com.google.android.gms:play-services-maps):
 * a support Fragment whose view is a stand-in MapView showing the fragment's one map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(getActivity(), null, mMap);
    }

    /**
     * Hands the fragment's one map to the callback straight away, also before the view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }
}
