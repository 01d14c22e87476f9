/*
 * Represents a point of interest that places itself on a Google map as a marker with an icon drawn
 * at runtime: a base drawable with the title above it and, once a distance is known, the distance
 * below it. The icon is built once and cached. calculateDistanceTo and setTextColor therefore only
 * show up on the map if they run before addOnMap, or after removeFromMap has cleared the marker
 * and the cached icon. Attachments are split into an image list and a non-image list.
 */
package dalnevo.twentyfourcoms.library.model;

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
import dalnevo.twentyfourcoms.library.R;

import java.util.ArrayList;
import java.util.List;

public class POI implements MapAble{
    /**
     * Anchor fraction on both axes, so the centre of the composed icon, not its bottom edge, sits
     * on mLocation.
     */
    private static final float MARKERPOSITION = 0.5f;
    /**
     * Distances in metres above this value are shown in whole kilometres, truncated: 2500 shows as
     * 2km, while 2000 still shows as 2000m.
     */
    private static final int ROUNDINGDISTANCE = 2000;
    public List<Attachment> mAttachments;
    public POICategory mPOICategory;
    public int mPOIID;
    public LatLng mLocation;
    public String mTitle;
    public String mDescription;
    private Marker mMapMarker;
    private Bitmap mMarkerIcon;
    private int mTextColor = Color.BLACK;
    private int mMarkerResourceID = R.drawable.marker_orange;
    /**
     * Distance in metres from calculateDistanceTo; while it stays 0 the icon shows only the title.
     */
    private int mDistance = 0;

    /**
     * Returns the marker's ID, or an empty string when map is null. The marker is added only once;
     * later calls return the existing ID without redrawing, and the icon is built only when none
     * is cached.
     */
    @Override
    public String addOnMap(GoogleMap map, Context appContext)
    {
        String markerID = "";
        if(map != null)
        {
            if(mMapMarker == null)
            {
                if(mMarkerIcon == null)
                {
                    createMarkerIcon(appContext, mMarkerResourceID);
                }

                MarkerOptions markOptions = new MarkerOptions();
                markOptions.icon(BitmapDescriptorFactory.fromBitmap(mMarkerIcon));
                markOptions.position(mLocation);
                markOptions.anchor(MARKERPOSITION, MARKERPOSITION);
                mMapMarker = map.addMarker(markOptions);
                markerID = mMapMarker.getId();
            }
            else
            {
                markerID = mMapMarker.getId();
            }
        }
        return markerID;
    }

    /**
     * Dropping the cached icon as well means the next addOnMap rebuilds it with the current title,
     * distance and text colour.
     */
    @Override
    public void removeFromMap()
    {
        if(mMapMarker != null)
        {
            mMapMarker.remove();
            mMapMarker = null;
        }
        mMarkerIcon = null;
    }

    @Override
    public void updatePosition()
    {
        if(mMapMarker != null)
        {
            mMapMarker.setPosition(mLocation);
        }
    }

    @Override
    public Marker getMarker()
    {
        return mMapMarker;
    }

    /**
     * Affects only icons built after this call; a cached icon keeps its colour until
     * removeFromMap.
     */
    public void setTextColor(int color)
    {
        mTextColor = color;
    }

    /**
     * Requires a non-null mTitle. The decoded resource is copied into a mutable ARGB_8888 bitmap,
     * then drawn into a larger transparent bitmap that leaves room for the text lines above and
     * below it.
     */
    public void createMarkerIcon(Context appContext, int resourceID)
    {
        Bitmap bm = BitmapFactory.decodeResource(appContext.getResources(), resourceID).copy(Bitmap.Config.ARGB_8888, true);
        Paint textPaint = new Paint();
        textPaint.setColor(mTextColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeWidth(2);
        textPaint.setTypeface(Fonts.getRegularFont());
        textPaint.setTextSize(convertToPixels(appContext, 14));

        String distance = "";

        if(mDistance > ROUNDINGDISTANCE)
        {
            distance = String.valueOf(mDistance / 1000) + "km";
        }
        else
        {
            distance = String.valueOf(mDistance) + "m";
        }
        Rect textRectDisplayName = new Rect();
        textPaint.getTextBounds(mTitle, 0, mTitle.length(), textRectDisplayName);
        Rect textRectDistance = new Rect();
        textPaint.getTextBounds(distance, 0, distance.length(), textRectDistance);

        int widthIncrease = 0;
        // Adds room for both text lines plus a 10dp gap; the base image is drawn half this amount
        // down, which leaves a strip above for the title and one below for the distance.
        int heightIncrease = textRectDisplayName.height() + textRectDistance.height() + convertToPixels(appContext, 10);

        // Widens only when the widest label exceeds the base image, plus a 5px margin. Example: a
        // base 60px wide, a title 100px wide and a distance 30px wide give a widthIncrease of 45
        // and a 105px bitmap.
        if (textRectDisplayName.width() > bm.getWidth() && textRectDisplayName.width() > textRectDistance.width())
        {
            widthIncrease = (textRectDisplayName.width() - bm.getWidth()) + 5;
        }
        else if(textRectDistance.width() > bm.getWidth() && textRectDistance.width() > textRectDisplayName.width())
        {
            widthIncrease = (textRectDistance.width() - bm.getWidth()) + 5;
        }

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(bm.getWidth() + widthIncrease, bm.getHeight() + heightIncrease, conf);
        int positionYSecondLine = (bmp.getHeight()) - 5;

        Canvas canvas = new Canvas(bmp);
        // Centres the base image horizontally in the widened bitmap; in the example it is drawn at
        // x 22.5.
        if(widthIncrease > 1)
        {
            canvas.drawBitmap(bm, widthIncrease / 2.0f, heightIncrease / 2.0f, null);
        }
        else
        {
            canvas.drawBitmap(bm, 0, heightIncrease / 2.0f, null);
        }

        int positionXDistance;
        int positionXTitle;

        // The widest label starts at x 0 and the other is centred; in the example the title is at
        // 0 and the distance at 52 - 15 = 37. If neither label is the wider one, both are centred.
        if (textRectDisplayName.width() > bm.getWidth() && textRectDisplayName.width() > textRectDistance.width())
        {
            positionXDistance = (bmp.getWidth() / 2) - (textRectDistance.width() / 2);
            positionXTitle = 0;
        }
        else if(textRectDistance.width() > bm.getWidth() && textRectDistance.width() > textRectDisplayName.width())
        {
            positionXDistance = 0;
            positionXTitle = (bmp.getWidth() / 2) - (textRectDisplayName.width() / 2);
        }
        else
        {
            positionXDistance = (bmp.getWidth() / 2) - (textRectDistance.width() / 2);
            positionXTitle = (bmp.getWidth() / 2) - (textRectDisplayName.width() / 2);
        }

        if(mDistance > 0)
        {
            canvas.drawText(mTitle, positionXTitle, textRectDisplayName.height() + 5, textPaint);
            canvas.drawText(distance, positionXDistance, positionYSecondLine, textPaint);
        }
        else
        {
            canvas.drawText(mTitle, positionXTitle, textRectDisplayName.height() + 5, textPaint);
        }
        mMarkerIcon = bmp;
    }

    public int getDistance()
    {
        return mDistance;
    }

    /**
     * Stores the straight-line distance in metres from loc, truncated to an int; if either
     * location is null, mDistance keeps its old value.
     */
    public void calculateDistanceTo(Location loc)
    {
        if(loc != null)
        {
            if(mLocation != null)
            {
                Location location = new Location("GPS");
                location.setLatitude(mLocation.latitude);
                location.setLongitude(mLocation.longitude);
                mDistance = (int) loc.distanceTo(location);
            }
        }
    }

    /**
     * Returns a new list of the image attachments in their original order. Elements are used
     * without a null check, unlike in Report.
     */
    public List<Attachment> getMediaAttachments()
    {
        List<Attachment> attachments = new ArrayList<Attachment>();
        if (this.mAttachments != null) {
            for (Attachment attachment : this.mAttachments) {
                if (attachment.isImage()) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    /**
     * Keeps attachments that are not images; a video is listed here as a file.
     */
    public List<Attachment> getMiscAttachments()
    {
        List<Attachment> attachments = new ArrayList<Attachment>();
        if (this.mAttachments != null) {
            for (Attachment attachment : this.mAttachments) {
                if (!attachment.isImage()) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 14dp at density 2.625 is 36.75,
     * which gives 37.
     */
    public static int convertToPixels(Context context, int nDP)
    {
        final float conversionScale = context.getResources().getDisplayMetrics().density;
        return (int) ((nDP * conversionScale) + 0.5f) ;
    }
}
