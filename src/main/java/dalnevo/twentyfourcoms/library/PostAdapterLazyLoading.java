/*
 * Shows a list of Report posts in a RecyclerView, with one ad row driven by an IrisController
 * fixed at adapter position 0, the posts after it, and an optional progress row after the last
 * post. Adapter positions map to list indexes by subtracting one, and every method that reads
 * mValues or notifies a change keeps that offset. Taps on a post (open, favorite, like, rate,
 * comment) go to a PostAdapterListener, and the favorite and like toggles change the Report in
 * place before the callback. The Filter swaps mValues for a subset of mOriginalValues, so binding,
 * progress and the notify methods all work on whichever list is currently shown.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnevo.iris.IrisConfig;
import dalnevo.iris.IrisController;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * With n reports and the loading flag set, the rows are: position 0 the ad, positions 1 to n the
 * posts, and position n + 1 the progress bar, for n + 2 rows in all.
 */
public class PostAdapterLazyLoading extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder to pick the
     * layout and holder.
     */
    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_IRIS = 2;
    private static final int VIEW_TYPE_LOADING = 3;

    private PostAdapterListener mListener;
    private ReportFilter mFilter;
    private LayoutInflater mInflater;
    /**
     * mValues is the list being displayed and mOriginalValues the full list the filter searches;
     * both start as the same empty list, and the constructor and setValues make them one list
     * again.
     */
    private List<Report> mValues = new ArrayList<>();
    private List<Report> mOriginalValues = mValues;
    /**
     * Read once from SettingsManager and handed to every DisplayImageLoader this adapter starts.
     */
    private boolean mStore;
    private String mLabelComments;
    private IrisConfig mIrisConfig;
    private String mLabelLike;
    private String mLabelRating;
    private String mLabelAnonymous;
    private DateHelper mDateHelper;
    /**
     * mDisplayLoading adds one row to getItemCount; mProgressPosition keeps the position used at
     * insertion so removeProgress notifies that same position.
     */
    private boolean mDisplayLoading;
    private int mProgressPosition;
    private Typeface mTypeFaceRegular;
    /**
     * Messages longer than this are cut to their first 150 characters plus five dots, so a
     * 200-character message shows 150 characters followed by ".....".
     */
    private static final int MAX_MESSAGE_LENGTH = 150;
    private Typeface mTypeFaceBold;
    private RecyclerView mParentRecyclerView;

    /**
     * One listener is shared by all post rows; it finds the tapped row's position through the
     * parent RecyclerView rather than storing it per holder.
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                int itemPosition = mParentRecyclerView.getChildAdapterPosition(view);
                // Position 0 is the ad row, and getChildAdapterPosition returns -1 (NO_POSITION)
                // for a view without a current position, so this check skips both.
                if (itemPosition > 0) {
                    mListener.onPostClick(mValues.get(getValuePosition(itemPosition)));
                }
            }
        }
    };

    /**
     * postList becomes both the shown and the full list, so filtering starts unfiltered.
     */
    public PostAdapterLazyLoading(Context context, RecyclerView parentRecyclerView, List<Report> postList, PostAdapterListener postAdapterListener) {
        mInflater = LayoutInflater.from(context);

        mParentRecyclerView = parentRecyclerView;
        mFilter = new ReportFilter();
        mStore = SettingsManager.getStoreFiles(context);
        mListener = postAdapterListener;
        mValues = postList;
        mOriginalValues = postList;
        mIrisConfig = new IrisConfig();
        // These Iris settings are stored here and handed unchanged to initIrisController when the
        // ad row is first bound.
        mIrisConfig.mAdHeight = -1;
        mIrisConfig.mAdWidth = -1;
        mIrisConfig.mLocationRequired = false;
        mIrisConfig.mAppIdentifier = context.getString(R.string.irisID);
        mIrisConfig.mLanguage = "nl";
        mIrisConfig.mDisplayLength = 6000;
        mIrisConfig.mIRISUrl = context.getString(R.string.pref_irisurl);
        mIrisConfig.mDefaultImageResourceID = R.drawable.iris_defaultimage;

        mDateHelper = new DateHelper();
        mLabelAnonymous = context.getString(R.string.label_anonymous);
        mLabelComments = context.getString(R.string.label_commentcount);
        mLabelLike = context.getString(R.string.label_likes);
        mLabelRating = context.getString(R.string.label_averagerating);

        // Either font may be null; PostHolder applies each only when it is present.
        mTypeFaceRegular = Fonts.getRegularFont();
        mTypeFaceBold = Fonts.getBoldFont();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than the three constants leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        View v;

        switch (viewType) {
            case VIEW_TYPE_POST:
                v = mInflater.inflate(R.layout.row_post, parent, false);
                // Only post rows get the click listener; the ad and progress rows do not respond
                // to taps.
                v.setOnClickListener(mOnItemClickListener);
                viewHolder = new PostHolder(v);
                break;

            case VIEW_TYPE_IRIS:
                // The root of row_iris must be an IrisController, and the root of
                // progressbar_recyclerview a ProgressBar, or these casts throw ClassCastException.
                IrisController irisController = (IrisController) mInflater.inflate(R.layout.row_iris, parent, false);
                viewHolder = new IrisHolder(irisController);
                break;

            case VIEW_TYPE_LOADING:
                ProgressBar progressBar = (ProgressBar) mInflater.inflate(R.layout.progressbar_recyclerview, parent, false);
                viewHolder = new ProgressBarHolder(progressBar);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        int result;

        // With 3 reports, position 0 gives the ad type, position 4 the loading type, and positions
        // 1 to 3 the post type; position 4 only exists while getItemCount counts the progress row.
        if (position == 0) {
            result = VIEW_TYPE_IRIS;
        }
        else if ((mValues.size() + 1) == position) {
            result = VIEW_TYPE_LOADING;
        }
        else {
            result = VIEW_TYPE_POST;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_IRIS) {
            IrisController irisController = ((IrisHolder)h).mIrisController;
            // The init check keeps a rebound ad row from being set up again and from starting a
            // second switching thread.
            if (!irisController.isInitComplete()) {
                irisController.initIrisController(mIrisConfig);
                irisController.activateSwitchDisplayThread();
            }
        }
        else if (viewType == VIEW_TYPE_POST && h instanceof PostHolder){
            final PostHolder postHolder = (PostHolder) h;
            // getValuePosition removes the ad row offset, so adapter position 1 reads mValues
            // index 0.
            final Report value = mValues.get(getValuePosition(position));

            if (value != null) {
                // An empty title is replaced by the user name and group name joined with " @ ".
                if (value.mTitle.isEmpty()) {
                    postHolder.mTextViewTitle.setText(String.format("%s @ %s", value.mUserName, value.mGroupName));
                }
                else {
                    postHolder.mTextViewTitle.setText(value.mTitle);
                }

                postHolder.mTextViewCreateDate.setText(mDateHelper.getDateString(value.mCreateDate));

                updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);

                if (value.mMessage.length() > MAX_MESSAGE_LENGTH) {
                    postHolder.mTextViewMessage.setText(value.mMessage.substring(0, MAX_MESSAGE_LENGTH) + ".....");
                }
                else {
                    postHolder.mTextViewMessage.setText(value.mMessage);
                }

                // Every bind creates new listeners that capture this Report, replacing any left on
                // a recycled holder by an earlier binding.
                if (value.mRateable) {
                    View.OnClickListener onRatingClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.rate(value);
                            }
                        }
                    };

                    postHolder.mTextViewRating.setVisibility(View.VISIBLE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.VISIBLE);
                    // mLabelRating is a resource format string filled with the average rating; the
                    // comments and likes labels below are filled the same way with their counts.
                    postHolder.mTextViewRating.setText(String.format(mLabelRating, value.mAverageRating));
                    postHolder.mTextViewRating.setOnClickListener(onRatingClick);
                    postHolder.mImageViewRatingIcon.setOnClickListener(onRatingClick);

                    // The star shows as rated only when the user's own rating is above zero.
                    updateRatingButton(postHolder.mImageViewRatingIcon, value.mYourRating > 0.0F);
                }
                else {
                    postHolder.mTextViewRating.setVisibility(View.GONE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.GONE);
                }

                if (value.mLikeAllowed) {
                    View.OnClickListener likeClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips mLiked on the shared Report and redraws the icon at once, then
                            // reports the new state; the like count text keeps the value shown at
                            // bind time.
                            value.mLiked = !value.mLiked;
                            updateLikeButton(postHolder.mImageViewLike, value.mLiked);

                            mListener.like(value, value.mLiked);
                        }
                    };

                    postHolder.mImageViewLike.setVisibility(View.VISIBLE);
                    postHolder.mTextViewLikes.setVisibility(View.VISIBLE);
                    postHolder.mTextViewLikes.setText(String.format(mLabelLike, value.mLikeCount));
                    postHolder.mTextViewLikes.setOnClickListener(likeClick);
                    postHolder.mImageViewLike.setOnClickListener(likeClick);

                    updateLikeButton(postHolder.mImageViewLike, value.mLiked);
                }
                else {
                    postHolder.mImageViewLike.setVisibility(View.GONE);
                    postHolder.mTextViewLikes.setVisibility(View.GONE);
                }

                if (value.mCommentAllowed) {
                    View.OnClickListener commentListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.comment(value);
                        }
                    };

                    postHolder.mTextViewComments.setVisibility(View.VISIBLE);
                    postHolder.mImageViewComments.setVisibility(View.VISIBLE);
                    postHolder.mTextViewComments.setText(String.format(mLabelComments, value.mCommentCount));
                    postHolder.mTextViewComments.setOnClickListener(commentListener);
                    postHolder.mImageViewComments.setOnClickListener(commentListener);

                    // The comment icon is drawn enabled when the post has at least one comment.
                    updateCommentButton(postHolder.mImageViewComments, value.mCommentCount > 0);
                }
                else {
                    postHolder.mTextViewComments.setVisibility(View.GONE);
                    postHolder.mImageViewComments.setVisibility(View.GONE);
                }

                postHolder.mImageViewFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips mFavorite on the Report itself, so a later rebind of this row
                        // shows the new state.
                        value.mFavorite = !value.mFavorite;
                        mListener.favorite(value, value.mFavorite);
                        updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);
                    }
                });

                // Only the first attachment that is an image or a video is used; attachments of
                // other kinds are skipped, and with none of those the photo is hidden and the
                // spacer shown instead.
                if (value.mAttachments != null && value.mAttachments.size() > 0) {
                    postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);

                    Attachment att = null;
                    for (Attachment attachment : value.mAttachments) {
                        if (attachment.isImage() || attachment.isVideo()) {
                            att = attachment;
                            break;
                        }
                    }

                    if (att == null) {
                        postHolder.mImageViewPhoto.setVisibility(View.GONE);
                        postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                    }
                    else {
                        postHolder.mViewSpacing.setVisibility(View.GONE);

                        if (att.isImage()) {
                            postHolder.mViewSpacing.setVisibility(View.GONE);
                            // The thumbnail is loaded off the main thread on the shared thread
                            // pool, asking for the server file name with a "thumb_" prefix and
                            // passing the store-files setting along.
                            new DisplayImageLoader(value, postHolder.mImageViewPhoto.getContext(), postHolder.mImageViewPhoto,
                                    String.format("thumb_%s", att.mServerFileName), DisplayImageLoader.POST, mStore).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                        }
                        else if (att.isVideo()) {
                            postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);
                            // Videos show a fixed drawable instead of a loaded frame.
                            postHolder.mImageViewPhoto.setImageResource(R.drawable.video_display);
                        }
                    }
                }
                else {
                    // No attachments: the photo is hidden and the spacer takes its place.
                    postHolder.mImageViewPhoto.setVisibility(View.GONE);
                    postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                }

                // The user icon is loaded in the background on every bind of a post row.
                new IconLoader(value, postHolder.mImageViewUserIcon, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);

                // This runs after the title was set above, so anonymous posts always show the
                // anonymous label whatever their title or user name.
                if (value.isAnonymous()) {
                    postHolder.mTextViewTitle.setText(mLabelAnonymous);
                }
                else {
                    postHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        // For example, 10 reports give 11 rows, or 12 while the progress row is shown.
        return mValues.size() + 1 + (mDisplayLoading ? 1 : 0);
    }

    /**
     * A null list is ignored; a new list also clears any filter, and no notify call is made here,
     * so rows update only after a separate notify.
     */
    public void setValues(List<Report> values) {
        if (values != null) {
            mValues = values;
            mOriginalValues = values;
        }
    }

    /**
     * The progress row goes right after the last post; calling this again while it is shown does
     * nothing.
     */
    public void addProgress() {
        if (!mDisplayLoading) {
            mDisplayLoading = true;
            mProgressPosition = mValues.size() + 1;
            notifyItemInserted(mProgressPosition);
        }

    }

    /**
     * Does nothing when no progress row is shown.
     */
    public void removeProgress() {
        // The flag is cleared before the notify so the count already excludes the row removed
        // where it was inserted; the list may have grown meanwhile.
        if (mDisplayLoading) {
            mDisplayLoading = false;
            notifyItemRemoved(mProgressPosition);
        }
    }

    /**
     * Picks the filled or outlined follow icon; the three helpers below do the same for like,
     * rating and comment.
     */
    private void updateFavoriteButton(ImageView imageView, boolean isFavorite) {
        if (isFavorite) {
            imageView.setImageResource(R.drawable.icon_follow_enabled);
        }
        else {
            imageView.setImageResource(R.drawable.icon_follow_disabled);
        }
    }

    private void updateLikeButton(ImageView imageView, boolean liked) {
        if (liked) {
            imageView.setImageResource(R.drawable.icon_like_enabled);
        }
        else {
            imageView.setImageResource(R.drawable.icon_like);
        }
    }

    private void updateRatingButton(ImageView imageView, boolean rated) {
        if (rated) {
            imageView.setImageResource(R.drawable.icon_ratingstar_enabled);
        }
        else {
            imageView.setImageResource(R.drawable.icon_ratingstar);
        }
    }

    private void updateCommentButton(ImageView imageView, boolean commented) {
        if (commented) {
            imageView.setImageResource(R.drawable.icon_comment_enabled);
        }
        else {
            imageView.setImageResource(R.drawable.icon_comment);
        }
    }

    /**
     * Callbacks for user actions on a post; favorite and like receive the new state after the
     * Report has already been changed.
     */
    public interface PostAdapterListener {
        void favorite(Report report, boolean follow);
        void like(Report report, boolean like);
        void rate(Report report);
        void comment(Report report);
        void onPostClick(Report report);
    }

    /**
     * Holds the ad row, whose root view is itself the IrisController.
     */
    private class IrisHolder extends RecyclerView.ViewHolder {
        IrisController mIrisController;

        IrisHolder(View itemView) {
            super(itemView);

            mIrisController = (IrisController) itemView;
        }
    }

    /**
     * Looks up the row's child views once per holder, so binding only sets their content.
     */
    private class PostHolder extends RecyclerView.ViewHolder {

        TextView mTextViewTitle;
        TextView mTextViewCreateDate;
        TextView mTextViewMessage;
        TextView mTextViewRating;
        TextView mTextViewComments;
        TextView mTextViewLikes;
        View mViewSpacing;
        ImageView mImageViewComments;
        ImageView mImageViewLike;
        ImageView mImageViewPhoto;
        ImageView mImageViewUserIcon;
        ImageView mImageViewRatingIcon;
        ImageView mImageViewFavorite;

        PostHolder(View itemView) {
            super(itemView);

            mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            mTextViewCreateDate = (TextView) itemView.findViewById(R.id.textViewCreateDate);
            mTextViewMessage = (TextView) itemView.findViewById(R.id.textViewMessage);
            mTextViewRating = (TextView) itemView.findViewById(R.id.textViewRating);
            mTextViewComments = (TextView) itemView.findViewById(R.id.textViewComments);
            mTextViewLikes = (TextView) itemView.findViewById(R.id.textViewLike);
            mViewSpacing = itemView.findViewById(R.id.viewSpacing);
            mImageViewComments = (ImageView) itemView.findViewById(R.id.imageViewComments);
            mImageViewLike = (ImageView) itemView.findViewById(R.id.imageViewLike);
            mImageViewPhoto = (ImageView) itemView.findViewById(R.id.imageViewPhoto);
            mImageViewUserIcon = (ImageView) itemView.findViewById(R.id.imageViewUserIcon);
            mImageViewRatingIcon = (ImageView) itemView.findViewById(R.id.imageViewRating);
            mImageViewFavorite = (ImageView) itemView.findViewById(R.id.imageViewFavorite);

            // Fonts are set here at holder creation, not on each bind.
            if (mTypeFaceBold != null) {
                mTextViewTitle.setTypeface(mTypeFaceBold);
            }

            if (mTypeFaceRegular != null) {
                mTextViewMessage.setTypeface(mTypeFaceRegular);
                mTextViewCreateDate.setTypeface(mTypeFaceRegular);
                mTextViewRating.setTypeface(mTypeFaceRegular);
                mTextViewComments.setTypeface(mTypeFaceRegular);
                mTextViewLikes.setTypeface(mTypeFaceRegular);
            }
        }
    }

    /**
     * Holds the loading row; onBindViewHolder sets nothing on it.
     */
    private class ProgressBarHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;

        ProgressBarHolder(View itemView) {
            super(itemView);

            mProgressBar = (ProgressBar) itemView;
        }
    }

    /**
     * Converts an adapter position to a list index by skipping the ad row: position 1 gives index
     * 0.
     */
    private int getValuePosition(int position) {
        return position - 1;
    }

    private class ReportFilter extends Filter {
        /**
         * Matches reports whose group name, message or user name contains the query, ignoring
         * case; Filter runs this method on a worker thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = mOriginalValues;
                // Each search starts from the full list, and publishResults replaces mValues.
                // So a query runs over every report, and an empty query restores the full list.
                results.count = mOriginalValues.size();
            }
            else {
                // We perform filtering operation
                String compareString = constraint.toString().toLowerCase();

                // Matches go into a new list, so mOriginalValues itself is never changed by
                // filtering.
                List<Report> values = new ArrayList<>();
                for (Report value : mOriginalValues) {
                    // Both sides are lower-cased, so the query "Park" matches a group named "City
                    // parks".
                    if (value.mGroupName.toLowerCase().contains(compareString) ||
                            value.mMessage.toLowerCase().contains(compareString) ||
                            value.mUserName.toLowerCase().contains(compareString)) {
                        values.add(value);
                    }
                }

                results.values = values;
                results.count = values.size();
            }
            return results;
        }

        /**
         * Filter calls this on the main thread; the whole list may differ, so every row is
         * refreshed rather than individual ones.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Now we have to inform the adapter about the new list filtered
            mValues = (List<Report>)results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Finds the first report in the displayed list with the same id and refreshes only that row; a
     * report outside the current filter causes no update.
     */
    public void notifyItemUpdated(Report updatedItem) {
        if (mValues != null && updatedItem != null) {
            for (int i = 0 ; i < mValues.size() ; i++) {
                if (mValues.get(i).mReportID == updatedItem.mReportID) {
                    notifyItemChanged(i + 1); // + 1 because irisview
                    return;
                }
            }
        }
    }

    /**
     * Same lookup as the overload above, taking the report id directly, with the same one-row
     * offset for the ad row.
     */
    public void notifyItemUpdated(int updatedItemID) {
        if (mValues != null) {
            for (int i = 0 ; i < mValues.size() ; i++) {
                if (mValues.get(i).mReportID == updatedItemID) {
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        }
    }
}
