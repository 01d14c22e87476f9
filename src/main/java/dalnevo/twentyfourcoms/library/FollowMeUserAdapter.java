/*
 * Binds a list of FollowMeUser records to RecyclerView rows, each showing a name, a display switch
 * and an info icon. Row clicks, info-icon taps and switch toggles are each resolved to the model
 * at the row's current adapter position. That model is then handed to one optional listener. The
 * adapter keeps the list it is given and changes it in place, both on switch toggles and in
 * setFollowMeUsers.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.followme.FollowMeUser;

import java.util.ArrayList;
import java.util.List;

public class FollowMeUserAdapter extends RecyclerView.Adapter<FollowMeUserAdapter.FollowMeUserHolder> {

    private LayoutInflater mInflater;
    /**
     * Kept only so the shared row click listener can map a clicked row view back to its adapter
     * position.
     */
    private RecyclerView mParentRecyclerView;
    /**
     * The caller's list itself, not a copy, so changes made here are visible to anyone else
     * holding it; may be null, which getItemCount treats as zero rows.
     */
    private List<FollowMeUser> mValues;
    /**
     * May be null, in which case every click and toggle callback is skipped.
     */
    private FollowMeUserAdapterListener mListener;

    public FollowMeUserAdapter(RecyclerView recyclerView, Context context, FollowMeUserAdapterListener followMeUserAdapterListener, List<FollowMeUser> followMeUsers){
        mParentRecyclerView = recyclerView;
        mInflater = LayoutInflater.from(context);
        mValues = followMeUsers;
        mListener = followMeUserAdapterListener;
    }

    @Override
    public FollowMeUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.row_followmeuser, parent, false);
        // The row click listener is attached once per created view rather than per bind, because
        // it looks up the position only at click time.
        v.setOnClickListener(mOnItemClickListener);
        return new FollowMeUserHolder(v);
    }

    @Override
    public void onBindViewHolder(final FollowMeUserHolder holder, int position) {
        FollowMeUser value = mValues.get(position);
        holder.mTextViewName.setText(value.mDisplayName);
        holder.mSwitchNotificationEnabled.setChecked(value.mDisplay);
        // Both listeners are replaced on every bind and read the position from the holder when
        // clicked, since the bound position goes stale once items move or are removed.
        holder.mSwitchNotificationEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch switchNotification = (Switch)v;
                int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed before layout, so
                // there is no item to toggle.
                if (position == RecyclerView.NO_POSITION)
                    return;
                FollowMeUser followMeUser = mValues.get(position);

                // The model flag is flipped first and the switch is then set to match it, keeping
                // the view in step with the model rather than with the switch's own toggle.
                followMeUser.mDisplay = !followMeUser.mDisplay;
                switchNotification.setChecked(followMeUser.mDisplay);

                if (mListener != null)
                    mListener.onDisplayUserChanged(followMeUser);
            }
        });

        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION){
                    FollowMeUser followMeUser = mValues.get(position);
                    mListener.onFollowMeInfoClick(followMeUser);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mValues == null) ? 0 : mValues.size();
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null)
            {
                // Asks the parent for the position of this row view at click time, so recycled
                // views report the item they currently show.
                int itemPosition = mParentRecyclerView.getChildAdapterPosition(v);
                if (itemPosition != RecyclerView.NO_POSITION)
                    mListener.onFollowMeUserClick(mValues.get(itemPosition));
            }
        }
    };

    /**
     * Clears and refills the existing list instead of replacing the reference, so a list passed to
     * the constructor is refilled too; then redraws every row.
     */
    public void setFollowMeUsers(List<FollowMeUser> users){
        if (mValues == null)
            mValues = new ArrayList<>();
        mValues.clear();
        mValues.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * Implemented by the host to react to row clicks, info-icon clicks and display toggles; each
     * call receives the model, already updated in the toggle case.
     */
    public interface FollowMeUserAdapterListener{
        public void onFollowMeUserClick(FollowMeUser followMeUser);
        public void onFollowMeInfoClick(FollowMeUser followMeUser);
        public void onDisplayUserChanged(FollowMeUser user);
    }

    class FollowMeUserHolder extends RecyclerView.ViewHolder{
        TextView mTextViewName;
        Switch mSwitchNotificationEnabled;
        ImageView mImageView;

        FollowMeUserHolder(View itemView){
            super(itemView);

            mTextViewName = itemView.findViewById(R.id.textViewTrackerName);
            mSwitchNotificationEnabled = itemView.findViewById(R.id.switchNotification);
            mImageView = itemView.findViewById(R.id.imageViewInfo);

            // Relies on Fonts.initFonts having run before any row is created, otherwise the
            // regular typeface is still null.
            mTextViewName.setTypeface(Fonts.getRegularFont());
        }
    }

}
