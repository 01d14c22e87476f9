/*
 * A RecyclerView adapter that keeps a reference to the caller's geofence list and inflates one row
 * layout per entry. A single click listener is shared by every row and maps the clicked view back
 * to a list position through the parent RecyclerView, so recycled rows report their current item.
 * Null entries show as blank rows and are never passed to the listener.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.GeoFence;

import java.util.List;

/**
 * Binds geofences to RecyclerView rows showing their description. A click reports the geofence
 * at the clicked row through GeoFenceAdapterListener.
 */
public class GeoFenceAdapter extends RecyclerView.Adapter<GeoFenceAdapter.GeoFenceHolder> {
    private LayoutInflater mInflater;
    private GeoFenceAdapterListener mListener;
    /**
     * Needed only to turn a clicked row view into its adapter position; when it is null, clicks do
     * nothing.
     */
    private RecyclerView mParentView;
    /**
     * Held by reference, not copied; null is allowed and counts as an empty list.
     */
    private List<GeoFence> mValues;

    public GeoFenceAdapter(Context context, RecyclerView parentView, GeoFenceAdapterListener listener, List<GeoFence> values) {
        mInflater = LayoutInflater.from(context);
        mParentView = parentView;
        mListener = listener;
        mValues = values;
    }

    /**
     * Shows the given list instead of the current one.
     */
    public void setValues(List<GeoFence> values) {
        mValues = values;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never asked to read from it.
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public GeoFenceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = mInflater.inflate(R.layout.row_geofence, viewGroup, false);
        // The position is looked up at click time rather than fixed here, because a holder is
        // rebound to other items as rows scroll.
        itemView.setOnClickListener(mOnItemClickListener);
        return new GeoFenceHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GeoFenceHolder viewHolder, int position) {
        GeoFence geoFence = mValues.get(position);
        // Geofences that failed to parse are kept as null entries by the parser.
        viewHolder.mTextViewDescription.setText(geoFence == null ? "" : geoFence.mDescription);
    }

    class GeoFenceHolder extends RecyclerView.ViewHolder {
        TextView mTextViewDescription;

        GeoFenceHolder(View itemView) {
            super(itemView);
            mTextViewDescription = (TextView) itemView.findViewById(R.id.textViewGeoFenceName);
        }
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null || mParentView == null)
                return;

            // NO_POSITION comes back when the view is no longer bound, for example while the rows
            // are being rebuilt after setValues.
            int itemPosition = mParentView.getChildAdapterPosition(v);
            if (itemPosition != RecyclerView.NO_POSITION && mValues.get(itemPosition) != null) {
                mListener.onGeoFenceClick(mValues.get(itemPosition));
            }
        }
    };

    public interface GeoFenceAdapterListener {
        void onGeoFenceClick(GeoFence geoFence);
    }
}
