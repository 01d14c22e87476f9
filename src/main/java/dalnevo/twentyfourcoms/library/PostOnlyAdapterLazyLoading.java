/*
 * Binds a list of Report posts into a RecyclerView, with an optional progress-bar row after the
 * posts that is shown while more posts load. The constructor stores the caller's list as both the
 * shown list and the full list. ReportFilter later swaps the shown list for a filtered one, and
 * addProgress and removeProgress toggle the extra row that getItemCount and getItemViewType
 * account for. Each bound post wires its rating, like, comment, favorite and row clicks to a
 * PostAdapterListener, flipping the report's own flags before notifying it. Binding also starts
 * background loaders for the thumbnail and the user icon.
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

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Report;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PostOnlyAdapterLazyLoading extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final int MAX_MESSAGE_LENGTH = 150;
    private static final int VIEW_TYPE_POST = 1;
    private static final int VIEW_TYPE_LOADING = 3;
    /**
     * True while the progress row is shown; getItemCount adds one row for it.
     */
    private boolean mDisplayLoading;
    /**
     * Index of the progress row, taken as the post count when it was added: with 10 posts it sits
     * at index 10 and getItemCount returns 11.
     */
    private int mProgressPosition;
    private LayoutInflater mInflater;
    private RecyclerView mParentRecyclerView;
    private List<Report> mValues = new ArrayList<>();
    /**
     * The unfiltered list that the filter searches; it starts as the same list object as mValues,
     * and filtering replaces only mValues.
     */
    private List<Report> mAllValues;

    private ReportFilter mFilter;
    /**
     * Setting read once at construction and handed to each thumbnail loader.
     */
    private boolean mStore;
    private PostAdapterListener mListener;
    private DateHelper mDateHelper;
    /**
     * mLabelAnonymous replaces the title of anonymous posts; the other three are format patterns
     * filled with the comment count, like count or average rating in onBindViewHolder.
     */
    private String mLabelAnonymous, mLabelComments, mLabelLike, mLabelRating;
    private Typeface mTypeFaceRegular, mTypeFaceBold;

    public PostOnlyAdapterLazyLoading(Context context, RecyclerView parentRecyclerView, List<Report> values, PostAdapterListener listener) {
        mInflater = LayoutInflater.from(context);
        mParentRecyclerView = parentRecyclerView;
        mFilter = new ReportFilter();
        mStore = SettingsManager.getStoreFiles(context);
        mListener = listener;
        mValues = values;
        mAllValues = values;
        mDateHelper = new DateHelper();

        mLabelAnonymous = context.getString(R.string.label_anonymous);
        mLabelComments =  context.getString(R.string.label_commentcount);
        mLabelLike =  context.getString(R.string.label_likes);
        mLabelRating =  context.getString(R.string.label_averagerating);

        // Either font may be null; PostHolder applies only the ones that are set.
        mTypeFaceRegular = Fonts.getRegularFont();
        mTypeFaceBold = Fonts.getBoldFont();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the two constants leaves the holder null; getItemViewType only
        // produces those two.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case VIEW_TYPE_POST:
                View v = mInflater.inflate(R.layout.row_post, parent, false);
                // One shared listener serves every post row and looks up the row's position at
                // click time instead of capturing it, since holders are recycled.
                v.setOnClickListener(mOnItemClickListener);
                holder = new PostHolder(v);
                break;
            case VIEW_TYPE_LOADING:
                ProgressBar bar = (ProgressBar)mInflater.inflate(R.layout.progressbar_recyclerview, parent, false);
                holder = new ProgressBarHolder(bar);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The row after the last post holds the progress bar
        if (position == mValues.size()) {
            return VIEW_TYPE_LOADING;
        } else {
            return VIEW_TYPE_POST;
        }
    }

    public void addProgress() {
        // The guard keeps repeated calls from announcing a second progress row.
        if (!mDisplayLoading) {
            mDisplayLoading = true;
            mProgressPosition = mValues.size();
            notifyItemInserted(mProgressPosition);
        }
    }

    public void removeProgress() {
        // notifyItemRemoved uses the index recorded by addProgress, not the current list size.
        if (mDisplayLoading) {
            mDisplayLoading = false;
            notifyItemRemoved(mProgressPosition);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, int position) {
        // Progress rows are skipped because their holder has nothing to bind.
        if (getItemViewType(position) == VIEW_TYPE_POST && h instanceof PostHolder) {
            final PostHolder postHolder = (PostHolder) h;
            final Report value = mValues.get(position);

            if (value != null) {
                // An empty title falls back to the user name and group name joined by " @ ".
                if (value.mTitle.isEmpty())
                    postHolder.mTextViewTitle.setText(String.format("%s @ %s", value.mUserName, value.mGroupName));
                else
                    postHolder.mTextViewTitle.setText(value.mTitle);

                postHolder.mTextViewCreateDate.setText(mDateHelper.getDateString(value.mCreateDate));
                updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);

                // Messages over 150 characters are cut: a 200-character message shows its first
                // 150 characters followed by five dots.
                if (value.mMessage.length() > MAX_MESSAGE_LENGTH)
                    postHolder.mTextViewMessage.setText(value.mMessage.substring(0, MAX_MESSAGE_LENGTH) + ".....");
                else
                    postHolder.mTextViewMessage.setText(value.mMessage);

                if (value.mRateable) {
                    postHolder.mTextViewRating.setVisibility(View.VISIBLE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.VISIBLE);
                    postHolder.mTextViewRating.setText(String.format(mLabelRating, value.mAverageRating));

                    // Listeners are rebuilt on every bind because holders are recycled; each one
                    // closes over the report bound now, so a click acts on the current row's
                    // report.
                    View.OnClickListener onRatingClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener != null) {
                                mListener.rate(value);
                            }
                        }
                    };

                    postHolder.mTextViewRating.setOnClickListener(onRatingClick);
                    postHolder.mImageViewRatingIcon.setOnClickListener(onRatingClick);

                    // Any positive mYourRating counts as already rated and shows the enabled star.
                    updateRatingButton(postHolder.mImageViewRatingIcon, value.mYourRating > 0);
                } else {
                    postHolder.mTextViewRating.setVisibility(View.GONE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.GONE);
                }

                if (value.mLikeAllowed) {
                    postHolder.mImageViewLike.setVisibility(View.VISIBLE);
                    postHolder.mTextViewLikes.setVisibility(View.VISIBLE);

                    View.OnClickListener likeClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The report's flag is flipped before the listener is told, so the
                            // listener receives the new state; only the icon is redrawn here, and
                            // the like count text keeps its bound value until the row is bound
                            // again.
                            value.mLiked = !value.mLiked;
                            updateLikeButton( postHolder.mImageViewLike, value.mLiked);
                            mListener.like(value, value.mLiked);
                        }
                    };

                    postHolder.mTextViewLikes.setText(String.format(mLabelLike, value.mLikeCount));
                    postHolder.mTextViewLikes.setOnClickListener(likeClick);
                    postHolder.mImageViewLike.setOnClickListener(likeClick);
                    updateLikeButton( postHolder.mImageViewLike, value.mLiked);
                } else {
                    postHolder.mImageViewLike.setVisibility(View.GONE);
                    postHolder.mTextViewLikes.setVisibility(View.GONE);
                }

                if (value.mCommentAllowed) {
                    postHolder.mTextViewComments.setVisibility(View.VISIBLE);
                    postHolder.mImageViewComments.setVisibility(View.VISIBLE);

                    View.OnClickListener commentListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.comment(value);
                        }
                    };

                    postHolder.mTextViewComments.setText(String.format(mLabelComments, value.mCommentCount));
                    postHolder.mTextViewComments.setOnClickListener(commentListener);
                    postHolder.mImageViewComments.setOnClickListener(commentListener);
                    // The comment icon shows as enabled whenever the report has at least one
                    // comment.
                    updateCommentButton(postHolder.mImageViewComments, value.mCommentCount > 0);
                } else {
                    postHolder.mTextViewComments.setVisibility(View.GONE);
                    postHolder.mImageViewComments.setVisibility(View.GONE);
                }

                postHolder.mImageViewFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same order as likes: flip the report's flag, pass the new value to the
                        // listener, then redraw the icon.
                        value.mFavorite = !value.mFavorite;

                        mListener.favorite(value, value.mFavorite);
                        updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);
                    }
                });

                if (value.mAttachments != null && value.mAttachments.size() > 0) {
                    postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);
                    // Only the first attachment that is an image or a video is shown; other
                    // attachment kinds are passed over.
                    Attachment attachment = null;

                    for (Attachment attachm : value.mAttachments) {
                        if (attachm.isImage() || attachm.isVideo()) {
                            attachment = attachm;
                            break;
                        }
                    }

                    // Attachments exist but none is an image or video, so the row is laid out like
                    // one without attachments.
                    if (attachment == null) {
                        postHolder.mImageViewPhoto.setVisibility(View.GONE);
                        postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.mViewSpacing.setVisibility(View.GONE);

                        if (attachment.isImage()) {
                            postHolder.mViewSpacing.setVisibility(View.GONE);

                            // The thumbnail is requested under the name "thumb_" followed by the
                            // attachment's server file name.
                            DisplayImageLoader displayLoader = new DisplayImageLoader(value, postHolder.mImageViewPhoto.getContext(), postHolder.mImageViewPhoto, String.format("thumb_%s", attachment.mServerFileName), DisplayImageLoader.POST, mStore);
                            // executeOnExecutor with THREAD_POOL_EXECUTOR lets these loads run in
                            // parallel instead of on AsyncTask's default serial executor.
                            displayLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                        } else if (attachment.isVideo()) {
                            postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);
                            // Videos get a fixed placeholder drawable instead of a loaded
                            // thumbnail.
                            postHolder.mImageViewPhoto.setImageResource(R.drawable.video_display);

                        }
                    }
                } else {
                    postHolder.mImageViewPhoto.setVisibility(View.GONE);
                    postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                }

                // A user-icon load is started on every bind of a post row.
                IconLoader loader = new IconLoader(value, postHolder.mImageViewUserIcon, true, "");
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);

                // This runs after the title was set above, so an anonymous post shows the
                // anonymous label whatever its own title is.
                if (value.isAnonymous()) {
                    postHolder.mTextViewTitle.setText(mLabelAnonymous);
                } else {
                    postHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        int count = mValues.size();

        if (mDisplayLoading) {
            count++;
        }

        return count;
    }

    /**
     * Looks up each row's child views once; as an inner class it reads the adapter's typefaces.
     */
    private class PostHolder extends RecyclerView.ViewHolder {
        TextView mTextViewTitle, mTextViewCreateDate, mTextViewMessage, mTextViewRating, mTextViewComments, mTextViewLikes;
        View mViewSpacing;
        ImageView mImageViewComments, mImageViewLike, mImageViewPhoto, mImageViewUserIcon, mImageViewRatingIcon, mImageViewFavorite;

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

            // The title gets the bold font and the other text views the regular one; a null font
            // leaves the layout's typeface in place.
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
     * Holds the inflated progress-bar layout, whose root view is the ProgressBar itself.
     */
    private class ProgressBarHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;

        ProgressBarHolder(View itemView) {
            super(itemView);
            mProgressBar = (ProgressBar)itemView;
        }
    }

    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                // getChildAdapterPosition returns NO_POSITION when the view's adapter position
                // isn't known, for example while adapter changes are pending, and the click is
                // then dropped.
                int itemPosition = mParentRecyclerView.getChildAdapterPosition(view);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // Indexes mValues, so after filtering the click reports the item from the filtered
                // list.
                mListener.onPostClick(mValues.get(itemPosition));
            }
        }
    };

    /**
     * Each update*Button helper picks the enabled or the plain drawable from a single boolean.
     */
    private void updateFavoriteButton(ImageView imageButton, boolean favorite) {
        if (favorite) {
            imageButton.setImageResource(R.drawable.icon_follow_enabled);
        } else {
            imageButton.setImageResource(R.drawable.icon_follow_disabled);
        }
    }

    private void updateLikeButton(ImageView imageButton, boolean liked) {
        if (liked) {
            imageButton.setImageResource(R.drawable.icon_like_enabled);
        } else {
            imageButton.setImageResource(R.drawable.icon_like);
        }
    }

    private void updateRatingButton(ImageView imageButton, boolean rated) {
        if (rated) {
            imageButton.setImageResource(R.drawable.icon_ratingstar_enabled);
        } else {
            imageButton.setImageResource(R.drawable.icon_ratingstar);
        }
    }
    private void updateCommentButton(ImageView imageButton, boolean commented) {
        if (commented) {
            imageButton.setImageResource(R.drawable.icon_comment_enabled);
        } else {
            imageButton.setImageResource(R.drawable.icon_comment);
        }
    }

    /**
     * Callbacks for user actions on a post; like and favorite also receive the report's flag after
     * it has been toggled.
     */
    public interface PostAdapterListener {
        void onPostClick(Report value);
        void rate(Report value);
        void like(Report value, boolean like);
        void comment(Report value);
        void favorite(Report value, boolean favorite);
    }

     private class ReportFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so only publishResults touches mValues.
            final FilterResults oReturn = new FilterResults();
            List<Report> results = new ArrayList<>();
            // A null or empty constraint returns the whole list given to the constructor. Otherwise
            // the match is a case-insensitive substring test on group name, message or user name
            // over that whole list, so "ann" matches "Joanna".
            if (constraint != null && constraint.length() != 0) {

                String compareString = constraint.toString().toLowerCase();

                // Group name, message and user name must be non-null here, since each is
                // lowercased.
                for (final Report value : mAllValues)
                    if (value.mGroupName.toLowerCase().contains(compareString) || value.mMessage.toLowerCase().contains(compareString) || value.mUserName.toLowerCase().contains(compareString))
                        results.add(value);

                oReturn.values = results;
                oReturn.count = results.size();
            } else {
                // This branch hands back mAllValues itself, so mValues and mAllValues become the
                // same list again.
                oReturn.values = mAllValues;
                oReturn.count = mAllValues.size();
            }
            return oReturn;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mValues = (List<Report>) results.values;
            // notifyDataSetChanged rebinds every row; a shown progress row stays counted by
            // getItemCount.
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the ID of the last shown report, or 0 when the list is null or empty.
     */
    private int getLastValueID() {
        if (mValues != null && mValues.size() != 0) {
            return mValues.get(mValues.size() -1).mReportID;
        }

        return 0;
    }

    /**
     * Scans the shown list for the first report with this ID and refreshes only that row; nothing
     * happens when no report matches, for example when filtering has hidden it.
     */
    public void notifyItemUpdated(int postID) {
        if (mValues != null) {
            for (int f = 0; f < mValues.size(); f++) {
                if(mValues.get(f).mReportID == postID) {
                    notifyItemChanged(f);
                    break;
                }
            }
        }
    }

}
