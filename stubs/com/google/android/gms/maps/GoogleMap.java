/*
 * Stand-in for the Google Maps Android API's GoogleMap (com.google.android.gms:play-services-maps).
 * Nothing is drawn: the map keeps what the app puts on it (markers, polygons, camera, map type,
 * listeners) and turns taps on its view into marker or map clicks, with a plain Web-Mercator
 * projection around the camera. Like the real map, it starts at (0, 0) with zoom 2 and reports a
 * camera move to the OnCameraChangeListener later on the main thread, not inside moveCamera.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    /**
     * Width of the whole world at zoom 0, in dp.
     */
    private static final double WORLD_DP = 256.0;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polygon> mPolygons = new ArrayList<Polygon>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = MIN_ZOOM;
    private int mMapType = MAP_TYPE_NORMAL;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, mPolygons);
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(getCameraPosition());
                }
            }
        });
    }

    public void clear() {
        mMarkers.clear();
        mPolygons.clear();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    // What the map holds, for tests.

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    public int getMapType() {
        return mMapType;
    }

    /**
     * Marker id to position, in the order the markers were added.
     */
    public Map<String, LatLng> getMarkerPositions() {
        Map<String, LatLng> positions = new LinkedHashMap<String, LatLng>();
        for (Marker marker : mMarkers) {
            positions.put(marker.getId(), marker.position());
        }
        return positions;
    }

    public List<List<LatLng>> getPolygonPoints() {
        List<List<LatLng>> polygons = new ArrayList<List<LatLng>>();
        for (Polygon polygon : mPolygons) {
            polygons.add(new ArrayList<LatLng>(polygon.points()));
        }
        return polygons;
    }

    /**
     * A tap dx, dy pixels from the centre of the map's view: the topmost marker under it is
     * clicked (when its listener does not handle the click, the camera centres on the marker),
     * else the map is clicked at the position under the tap.
     */
    void tap(float dx, float dy, float density) {
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (marker.position() == null) {
                continue;
            }
            PointF at = toScreen(marker.position(), density);
            if (marker.covers(dx - at.x, dy - at.y, density)) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    moveCamera(CameraUpdateFactory.newLatLng(marker.position()));
                }
                return;
            }
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreen(dx, dy, density));
        }
    }

    private double worldSize(float density) {
        return WORLD_DP * density * Math.pow(2.0, mZoom);
    }

    /**
     * Web-Mercator x of a longitude, 0..1 across the world.
     */
    private static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Web-Mercator y of a latitude, 0 at the top, 0.5 at the equator, 1 at the bottom.
     */
    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    private PointF toScreen(LatLng position, float density) {
        double dx = x(position.longitude) - x(mTarget.longitude);
        // the shorter way round the world
        dx -= Math.floor(dx + 0.5);
        double size = worldSize(density);
        return new PointF((float) (dx * size), (float) ((y(position.latitude) - y(mTarget.latitude)) * size));
    }

    private LatLng fromScreen(float dx, float dy, float density) {
        double size = worldSize(density);
        double x = x(mTarget.longitude) + dx / size;
        double y = y(mTarget.latitude) + dy / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
