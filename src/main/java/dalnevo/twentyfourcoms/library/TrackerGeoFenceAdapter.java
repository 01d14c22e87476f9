/*
 * Lists trackers, each row with a switch showing whether a geofence link exists between that
 * tracker and the adapter's group. The switch state is computed from the link list on every bind.
 * A tap reports the requested state to the listener, while the row keeps its shown state until
 * setTrackers or setGeoFenceLinks replaces the data and rebinds all rows.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.GeoFenceLink;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.Tracker;

import java.util.List;

public class TrackerGeoFenceAdapter extends RecyclerView.Adapter<TrackerGeoFenceAdapter.TrackerHolder> {

    private List<Tracker> mValues;
    private List<GeoFenceLink> mLinks;
    private LayoutInflater mInflater;
    private TrackerGeoFenceLinkAdapterListener mListener;
    private Group mGroup;

    /**
     * The lists are kept by reference, and setTrackers and setGeoFenceLinks clear and refill these
     * same objects, so the caller's lists change as well.
     */
    public TrackerGeoFenceAdapter(Context context, TrackerGeoFenceLinkAdapterListener listener, Group group, List<Tracker> items, List<GeoFenceLink> links) {
        this.mValues = items;
        this.mLinks = links;
        this.mGroup = group;
        this.mListener = listener;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public TrackerHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View v = mInflater.inflate(R.layout.row_trackergeofence, parent, false);
        return new TrackerHolder(v);
    }

    @Override
    public void onBindViewHolder(final TrackerHolder holder, int position) {
        Tracker value = mValues.get(position);
        holder.mTextViewName.setText(value.mDisplayName);
        // Runs a linear scan of the links on each bind.
        holder.mSwitchNotificationEnabled.setChecked(hasLink(value));
        holder.mSwitchNotificationEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap is ignored when the holder has no valid position, for example after
                // notifyDataSetChanged and before the next layout.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                final Tracker tracker = mValues.get(holder.getAdapterPosition());
                // The Switch has already toggled itself on the click, so this flips it back, and
                // the listener gets the negation of the restored state. Example: a linked row
                // shows on; the tap turns it off, this line restores on, and onEnableTracker
                // receives false.
                holder.mSwitchNotificationEnabled.setChecked(!holder.mSwitchNotificationEnabled.isChecked());
                if(mListener!=null) {
                    mListener.onEnableTracker(tracker, !holder.mSwitchNotificationEnabled.isChecked());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues==null?0:mValues.size();
    }

    /**
     * The argument must be a different list object from mValues, because clear() runs before
     * addAll.
     */
    public void setTrackers(List<Tracker> trackers) {
        mValues.clear();
        mValues.addAll(trackers);
        notifyDataSetChanged();
    }

    /**
     * The same rule applies here: passing the held link list itself would leave it empty.
     */
    public void setGeoFenceLinks(List<GeoFenceLink> links) {
        mLinks.clear();
        mLinks.addAll(links);
        notifyDataSetChanged();
    }

    /**
     * A link counts only when its group ID matches this adapter's group and its tracker ID matches
     * the row's tracker. An empty link list gives false.
     */
    private boolean hasLink(Tracker tracker) {
        for (GeoFenceLink link : mLinks) {
            if (link.mGroupID == mGroup.mGroupID && link.mTrackerID == tracker.mTrackerID) {
                return true;
            }
        }
        return false;
    }

    class TrackerHolder extends RecyclerView.ViewHolder {

        TextView mTextViewName;
        Switch mSwitchNotificationEnabled;

        TrackerHolder(View itemView) {
            super(itemView);
            mTextViewName = (TextView) itemView.findViewById(R.id.textViewTrackerName);
            mSwitchNotificationEnabled = (Switch) itemView.findViewById(R.id.switchNotification);
        }
    }

    /**
     * enable is true when the tap asks to turn the row's switch on.
     */
    public interface TrackerGeoFenceLinkAdapterListener {
        void onEnableTracker(Tracker tracker, boolean enable);
    }
}
