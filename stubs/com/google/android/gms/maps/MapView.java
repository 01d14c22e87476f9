/*
 * Stand-in for the Google Maps Android API's MapView (com.google.android.gms:play-services-maps):
 * a FrameLayout holding one stand-in GoogleMap. It draws no map; a tap on it reaches the map as a
 * marker or map click at the position under the tap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, new GoogleMap());
    }

    /**
     * Used by the stand-in SupportMapFragment, which keeps its map when its view is made again.
     */
    MapView(Context context, AttributeSet attrs, GoogleMap map) {
        super(context, attrs);
        mMap = map;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * Hands this view's one map to the callback straight away.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) <= mTouchSlop) {
            mMap.tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f,
                    getResources().getDisplayMetrics().density);
        }
        return true;
    }
}
