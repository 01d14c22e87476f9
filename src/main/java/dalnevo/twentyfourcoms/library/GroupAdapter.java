/*
 * Binds a list of Group objects into RecyclerView rows and reports row taps to a listener.
 * onCreateViewHolder inflates a row, attaches the single shared click listener and caches the
 * row's child views in a GroupHolder. onBindViewHolder fills those views from the Group at that
 * position, starting GroupBackgroundLoader and IconLoader on the thread-pool executor when
 * pictures are needed. On a tap, the click listener maps the tapped view back to a position
 * through the parent RecyclerView, so it needs both that parent and the same list the adapter
 * displays.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Group;

import java.util.List;

import org.json.JSONObject;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupHolder> {
    private LayoutInflater mInflater;
    private GroupAdapterListener mListener;
    private RecyclerView mParentView;
    /**
     * Stored as given, not copied, so the click listener reads the same list that binding shows.
     */
    private List<Group> mValues;
    /**
     * Checked for null when binding; when it is null, the layout's own typeface stays.
     */
    private Typeface mTypeFaceBold;

    public GroupAdapter(RecyclerView parentView, List<Group> values, Context context, GroupAdapterListener listener) {
        mInflater = LayoutInflater.from(context);
        mParentView = parentView;
        mValues = values;
        mListener = listener;
        mTypeFaceBold = Fonts.getBoldFont();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public void onBindViewHolder(GroupHolder viewHolder, int position) {
        Group grp = mValues.get(position);
        viewHolder.mTextViewGroupName.setText(grp.mName);
        if (mTypeFaceBold != null) {
            viewHolder.mTextViewGroupName.setTypeface(mTypeFaceBold);
        }

        // Each view is set in both branches because rows are recycled; leaving a case unset would
        // keep the previous group's state on screen.
        if (grp.mAwaitingAuthentication)
            viewHolder.mImageViewLockIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.mImageViewLockIcon.setVisibility(View.GONE);

        // The else branch clears the bitmap before painting the solid colour, since a recycled row
        // may still hold another group's picture.
        if (grp.mHasBackgroundIcon) {
            new GroupBackgroundLoader(grp, viewHolder.mImageViewBackgroundImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            viewHolder.mImageViewBackgroundImage.setImageBitmap(null);
            viewHolder.mImageViewBackgroundImage.setBackgroundColor(grp.mBackgroundColor);
        }

        if (grp.mHasGroupIcon) {
            viewHolder.mImageViewGroupIcon.setVisibility(View.VISIBLE);
            // Asks for the thumbnail, and the empty ID keeps IconLoader on its server and cache
            // path rather than the external picture URL.
            new IconLoader(grp, viewHolder.mImageViewGroupIcon, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            viewHolder.mImageViewGroupIcon.setVisibility(View.GONE);
            viewHolder.mImageViewGroupIcon.setImageResource(R.drawable.icon_defaultgroup);
        }

        if (grp.mUploadLocation) {
            viewHolder.mImageViewLocationUpload.setVisibility(View.VISIBLE);
            if (grp.mLocationUploadEnabled)
                viewHolder.mImageViewLocationUpload.setImageResource(R.drawable.icon_upload_location_enabled);
            else
                viewHolder.mImageViewLocationUpload.setImageResource(R.drawable.icon_upload_location_disabled);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift between groups
            // with and without this feature.
            viewHolder.mImageViewLocationUpload.setVisibility(View.INVISIBLE);
        }

        if (grp.mReceiveLocation) {
            viewHolder.mImageViewLocationReceive.setVisibility(View.VISIBLE);
            if (grp.mLocationReceiveEnabled)
                viewHolder.mImageViewLocationReceive.setImageResource(R.drawable.icon_receive_location_enabled);
            else
                viewHolder.mImageViewLocationReceive.setImageResource(R.drawable.icon_receive_location_disabled);
        } else {
            viewHolder.mImageViewLocationReceive.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = mInflater.inflate(R.layout.row_group, viewGroup, false);

        // One listener serves every row; it works out the position at click time because a row
        // view is reused for different positions.
        itemView.setOnClickListener(mOnItemClickListener);

        return new GroupHolder(itemView);
    }

    /**
     * Looks each child view up once per inflated row, so binding only sets values.
     */
    class GroupHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewBackgroundImage;
        ImageView mImageViewGroupIcon;
        ImageView mImageViewLockIcon;
        ImageView mImageViewLocationReceive;
        ImageView mImageViewLocationUpload;
        TextView mTextViewGroupName;

        GroupHolder(View itemView) {
            super(itemView);
            mImageViewBackgroundImage = (ImageView) itemView.findViewById(R.id.imageViewBackgroundImage);
            mImageViewGroupIcon = (ImageView) itemView.findViewById(R.id.imageViewGroupIcon);
            mTextViewGroupName = (TextView) itemView.findViewById(R.id.textViewGroupName);
            // The lock icon is the view with the awaiting-notification id.
            mImageViewLockIcon = (ImageView) itemView.findViewById(R.id.imageViewAwaitingNotification);
            mImageViewLocationReceive = (ImageView) itemView.findViewById(R.id.imageViewReceiveLocation);
            mImageViewLocationUpload = (ImageView) itemView.findViewById(R.id.imageViewUploadLocation);
        }
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null || mParentView == null)
                return;

            // The position is read now rather than stored at bind time, because recycled rows
            // move; NO_POSITION means the view no longer maps to an item, and that click is
            // dropped.
            int itemPosition = mParentView.getChildAdapterPosition(v);
            if (itemPosition == RecyclerView.NO_POSITION)
                return;
            mListener.onGroupClick(mValues.get(itemPosition));
        }
    };

    public interface GroupAdapterListener {
        void onGroupClick(Group grp);
    }
}
