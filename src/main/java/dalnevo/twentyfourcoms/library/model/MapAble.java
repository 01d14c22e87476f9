package dalnevo.twentyfourcoms.library.model;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * A mapable is an object that is of such a character
 * that it can be shown on the map.
 */
public interface MapAble {

    /**
     * Updates the position of the marker on the map.
     */
    public void updatePosition();
    public Marker getMarker();
    public void removeFromMap();
    /**
     * Takes the map and a Context. What the returned String holds is up to each implementer.
     */
    public String addOnMap(GoogleMap googleMap, Context context);
}
