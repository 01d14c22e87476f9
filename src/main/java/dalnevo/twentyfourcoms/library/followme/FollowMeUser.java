package dalnevo.twentyfourcoms.library.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.ProfilePicture;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.model.MapAble;

import java.util.Locale;

/**
 * Class with information about a FollowMe user.
 */
public class FollowMeUser implements MapAble, ProfilePicture {
    /**
     * User position.
     */
    public Location mLocation;
    public int mTrackerID;
    public int mSpeed;
    public int mHeading;
    public int mUserID;
    public int mAltitude;
    public String mDisplayName;
    private Bitmap mUserPicture;
    /**
     * Distance between mLocation and the location last passed to calculateDistanceTo.
     */
    private int mDistance;
    public boolean mDisplay;
    private Marker mMapMarker;
    private int mMarkerResourceID = R.drawable.marker_blue;
    private int mTextColor = Color.BLACK;
    private Bitmap mMarkerIcon;
    public int mBatteryLevel;
    public boolean mCharging;
    public String mDistanceString;
    /**
     * Defines when the distance changes from meters to kilometers.
     */
    private static final int ROUNDINGDISTANCE = 2000;
    /**
     * Defines where the icon is placed.
     * Set at 0.5f if it should be centered.
     */
    private static final float MARKERPOSITION = 0.5f;

    public FollowMeUser() {
        mDistance = 0;
    }

    @Override
    public String addOnMap(GoogleMap mapView, Context context) {
        // Create the marker (Do we have a position and map?)
        if (mLocation != null && mapView != null) {
            // Check if we need to make a new marker
            if (mMapMarker == null) {
                // Create the marker icon if it doesn't exist (May dynamicly change with distance text...)
                if (mMarkerIcon == null) {
                    // Try to create new marker icon
                    if (!createMarkerIcon(context, mMarkerResourceID)) {
                        // An empty string means the icon could not be built (no context). null
                        // means there was no location or map.
                        return "";
                    }
                }

                // Create the marker at the location with the icon
                MarkerOptions markOptions = new MarkerOptions();
                markOptions.icon(BitmapDescriptorFactory.fromBitmap(mMarkerIcon));
                markOptions.position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));

                // Determine position of icon
                markOptions.anchor(MARKERPOSITION, MARKERPOSITION);

                // Add the marker to the map
                mMapMarker = mapView.addMarker(markOptions);
            }

            // Return the ID of the marker
            return mMapMarker != null ? mMapMarker.getId() : "";
        } else {
            return null;
        }
    }

    @Override
    public void removeFromMap() {
        if (mMapMarker != null) {
            mMapMarker.remove();
            mMapMarker = null;
        }

        // Remove marker icon
        mMarkerIcon = null;
    }

    @Override
    public Marker getMarker() {
        return mMapMarker;
    }

    public void setMarkerResourceID(int resourceID) {
        mMarkerResourceID = resourceID;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void calculateDistanceTo(Location loc) {
        if (loc != null && mLocation != null) {
            // distanceTo yields meters as a float, and the cast truncates. If either location is
            // null, the previous distance is kept.
            mDistance = (int) loc.distanceTo(mLocation);
        }
    }

    public String getHeadingString() {
        String[] directions = {"N","NE", "E","SE", "S","SW", "W","NW"};
        // Rounds the heading to the nearest of eight 45-degree sectors, and the final % 8 folds
        // the top back onto N. For example, 350 gives 7.78, which rounds to 8 and then to index 0
        // (N). 23 gives 0.51, which rounds to 1 (NE).
        return directions[(int)Math.round(((double)mHeading % 360) / 45) % 8];
    }

    public String getSpeedString() {
        return String.format(Locale.getDefault(), "%d km/u", mSpeed);
    }

    public String getBatteryLevelString() {
        return String.format(Locale.getDefault(), "%d%%", mBatteryLevel);
    }

    public String getAltitudeString() {
        return String.format(Locale.getDefault(), "%d m", mAltitude);
    }

    public int getDistance() {
        return mDistance;
    }

    private boolean createMarkerIcon(Context context, int resourceID) {
        if (context == null) {
            return false;
        }

        // Load the marker icon as bitmap
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resourceID).copy(Bitmap.Config.ARGB_8888, true);

        // Setup paint for text
        Paint textPaint = new Paint();
        textPaint.setColor(mTextColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeWidth(2f);
        textPaint.setTypeface(Fonts.getRegularFont());
        textPaint.setTextSize(convertToPixels(context, 14));

        // Update distance string
        if (mDistance > ROUNDINGDISTANCE) {
            // Integer division truncates, so 2999 m shows as "2km". Distances up to and including
            // 2000 stay in meters.
            mDistanceString = String.valueOf(mDistance / 1000) + "km";
        } else {
            mDistanceString = String.valueOf(mDistance) + "m";
        }

        // Find correct text bounds for display name
        Rect textRectDisplayName = new Rect();
        // Requires mDisplayName to be non-null.
        textPaint.getTextBounds(mDisplayName, 0, mDisplayName.length(), textRectDisplayName);

        // Find correct text bounds for distance
        Rect textRectDistance = new Rect();
        textPaint.getTextBounds(mDistanceString, 0, mDistanceString.length(), textRectDistance);

        // Determine text box so that the text is above and below the icon
        int widthIncrease = 0;
        // Extra height holds one text line above and one below the icon, plus 10dp of spacing. The
        // icon is drawn offset by half of it.
        int heightIncrease = textRectDisplayName.height() + textRectDistance.height() + convertToPixels(context, 10);

        // Check if canvas should be wider
        if (textRectDisplayName.width() > bm.getWidth() && textRectDisplayName.width() > textRectDistance.width()) {
            widthIncrease = (textRectDisplayName.width() - bm.getWidth()) + 5;
        }else if (textRectDistance.width() > bm.getWidth() && textRectDistance.width() > textRectDisplayName.width()) {
            widthIncrease = (textRectDistance.width() - bm.getWidth()) + 5;
        }

        // Create new bitmap for marker
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(bm.getWidth() + widthIncrease, bm.getHeight() + heightIncrease, conf);
        // Baseline of the distance line, 5px above the bottom edge.
        int positionYSecondLine = bmp.getHeight() - 5;

        // Setup default canvas
        Canvas canvas = new Canvas(bmp);

        // Draw the default mMarkerIcon on larger canvas
        if (widthIncrease > 1) {
            canvas.drawBitmap(bm, widthIncrease / 2f, heightIncrease / 2f, null);
        }  else {
            canvas.drawBitmap(bm, 0, heightIncrease / 2f, null);
        }

        // Determine text position for centered string
        int positionXDisplayName;
        int positionXDistance;

        // The widest line starts at x = 0 and fills the canvas. The other line is centered.
        if (textRectDisplayName.width() > bm.getWidth() && textRectDisplayName.width() > textRectDistance.width()) {
            positionXDistance = (bmp.getWidth() / 2) - (textRectDistance.width() / 2);
            positionXDisplayName = 0;
        } else if (textRectDistance.width() > bm.getWidth() && textRectDistance.width() > textRectDisplayName.width()) {
            positionXDisplayName = (bmp.getWidth() / 2) - (textRectDisplayName.width() / 2);
            positionXDistance = 0;
        } else {
            positionXDistance = (bmp.getWidth() / 2) - (textRectDistance.width() / 2);
            positionXDisplayName = (bmp.getWidth() / 2) - (textRectDisplayName.width() / 2);
        }

        // Draw display name above the icon, and distance text below it when known
        if (mDistance > 0) {
            canvas.drawText(mDisplayName, positionXDisplayName, textRectDisplayName.height() + 5, textPaint);
            canvas.drawText(mDistanceString, positionXDistance, positionYSecondLine, textPaint);
        } else {
            canvas.drawText(mDisplayName, positionXDisplayName, textRectDisplayName.height() + 5, textPaint);
        }

        // Save results
        mMarkerIcon = bmp;

        return true;
    }

    @Override
    public void updatePosition() {
        if (mMapMarker != null) {
            // Relies on mLocation being non-null. A marker only exists after addOnMap saw a
            // location.
            mMapMarker.setPosition(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        }
    }

    private static int convertToPixels(Context context, int nDP)
    {
        if (context == null) {
            return 0;
        }

        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds to the nearest pixel. For example, 14dp at density 2.625 gives 36.75 +
        // 0.5, which becomes 37. Returns 0 without a context.
        return (int) ((nDP * conversionScale) + 0.5f) ;
    }

    @Override
    public Bitmap getProfilePicture() {
        return mUserPicture;
    }

    @Override
    public void setProfilePicture(Bitmap bitmap) {
        mUserPicture = bitmap;
    }

    @Override
    public int getType() {
        return USER_PROFILE;
    }

    @Override
    public int getIdentifier() {
        return mUserID;
    }
}
