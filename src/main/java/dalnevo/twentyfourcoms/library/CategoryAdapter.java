/*
 * Feeds a RecyclerView one flat list built from two lists: category rows first, then post rows,
 * then an optional progress row at the very end. Position arithmetic ties the parts together,
 * since getItemViewType, getPostPosition, the shared click listener and notifyItemUpdated all add
 * or subtract the category count to move between adapter positions and post indices. Binding a
 * post fills its row from a Report, starts background image loads and wires per-row click
 * handlers. The like and favorite handlers flip flags on the Report itself before calling the
 * listener. addProgress and removeProgress show and hide the trailing loading row and are meant to
 * be called in pairs.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.Report;

import java.util.List;

import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Post messages longer than this many characters are cut to it and followed by five dots; for
     * example a 200-character message shows its first 150 characters plus ".....".
     */
    private static final int MAX_MESSAGE_LENGTH = 150;

    /**
     * Both lists are stored as given, not copied, and their sizes are read on every count and
     * position lookup, so whoever changes them must notify the adapter.
     */
    private List<Category> mCategoryValues;
    private List<Report> mPostValues;
    private LayoutInflater mInflater;
    private Typeface mTypeFaceBold;
    private String mLabelLike;
    private String mLabelRating;
    private String mLabelComments;
    private String mLabelAnonymous;
    private DateHelper mDateHelper;
    /**
     * Read once at construction from settings and passed to every thumbnail loader, so a later
     * settings change is not seen by rows this adapter binds.
     */
    private boolean mStore;

    /**
     * Values returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int VIEW_TYPE_CATEGORY = 1;
    private static final int VIEW_TYPE_POST     = 2;
    private static final int VIEW_TYPE_LOADING  = 3;

    /**
     * True while the trailing progress row is counted in getItemCount; changed only by addProgress
     * and removeProgress.
     */
    private boolean         mDisplayLoading;
    /**
     * Adapter position at which the progress row was announced, kept so removeProgress reports the
     * removal at the same place.
     */
    private int             mProgressPosition;
    /**
     * Used by the shared row click listener to turn the clicked view back into an adapter
     * position.
     */
    private RecyclerView    mParentRecyclerView;
    private CategoryAdapterListener mListener;

    /**
     * Callbacks for row and button clicks; every call site checks for a null listener, so without
     * one clicks do nothing beyond the local icon and flag changes.
     */
    public interface CategoryAdapterListener {
        void onCategoryClick(Category category);
        void onPostClick(Report post);
        void rate(Report post);
        void like(Report post, boolean set);
        void favorite(Report post, boolean set);
        void comment(Report post);
    }

    /**
     * Label strings are loaded once here and later used as String.format patterns with counts and
     * ratings.
     */
    public CategoryAdapter(RecyclerView parentRecyclerView, List<Category> items, List<Report> posts, Context context, CategoryAdapterListener listener) {
        mInflater = LayoutInflater.from(context);
        mTypeFaceBold = Fonts.getBoldFont();
        mCategoryValues = items;
        mPostValues = posts;
        mDateHelper = new DateHelper();
        mLabelAnonymous = context.getString(R.string.label_anonymous);
        mLabelComments = context.getString(R.string.label_commentcount);
        mLabelLike = context.getString(R.string.label_likes);
        mLabelRating = context.getString(R.string.label_averagerating);
        mStore = SettingsManager.getStoreFiles(context);
        mParentRecyclerView = parentRecyclerView;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Category and post rows share one click listener; the loading row gets none, and an
        // unknown view type yields null.
        switch (viewType) {
            case VIEW_TYPE_CATEGORY:
                View scenarioView = mInflater.inflate(R.layout.row_category, parent, false);
                scenarioView.setOnClickListener(mOnItemClickListener);
                return new CategoryHolder(scenarioView);
            case VIEW_TYPE_POST:
                View postView = mInflater.inflate(R.layout.row_post, parent, false);
                postView.setOnClickListener(mOnItemClickListener);
                return new PostHolder(postView);
            case VIEW_TYPE_LOADING:
                View progress = (ProgressBar)mInflater.inflate(R.layout.progressbar_recyclerview, parent, false);
                return new ProgressBarHolder(progress);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Category rows index mCategoryValues directly by adapter position, because categories
        // occupy the first positions.
        int itemViewType = getItemViewType(position);
        if (itemViewType == VIEW_TYPE_CATEGORY) {
            CategoryHolder categoryHolder = (CategoryHolder)holder;
            final Category value = mCategoryValues.get(position);
            categoryHolder.mTextViewDescription.setText(value.mDescription);
            if (value.mHasIcon) {
                // Runs on the thread pool rather than AsyncTask's default serial executor, so
                // icons for several rows can load at the same time.
                new CategoryImageLoader(value, categoryHolder.mImageViewIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
            } else {
                // Clears any bitmap left from a recycled row and shows the category's background
                // colour in its place.
                categoryHolder.mImageViewIcon.setImageDrawable(null);
                categoryHolder.mImageViewIcon.setBackgroundColor(value.mBackgroundColor);
            }
        } else if (itemViewType == VIEW_TYPE_POST && holder instanceof PostHolder) {
            final PostHolder postHolder = (PostHolder)holder;
            // The post index is the position minus the number of categories; with 3 categories,
            // position 5 maps to post 2.
            final Report value = mPostValues.get(getPostPosition(position));
            if (value != null) {
                // An empty title is replaced by "user @ group" built from the report's user and
                // group names.
                if (value.mTitle.isEmpty()) {
                    postHolder.mTextViewTitle.setText(String.format("%s @ %s", value.mUserName, value.mGroupName));
                } else {
                    postHolder.mTextViewTitle.setText(value.mTitle);
                }
                postHolder.mTextViewCreateDate.setText(mDateHelper.getDateString(value.mCreateDate));

                // Sets the favorite icon from the report's current flag so a recycled row doesn't
                // keep the previous post's state.
                updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);
                if (value.mMessage.length() > MAX_MESSAGE_LENGTH) {
                    postHolder.mTextViewMessage.setText(value.mMessage.substring(0, MAX_MESSAGE_LENGTH) + ".....");
                } else {
                    postHolder.mTextViewMessage.setText(value.mMessage);
                }

                // Rating options
                if (value.mRateable) {
                    postHolder.mTextViewRating.setVisibility(View.VISIBLE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.VISIBLE);
                    postHolder.mTextViewRating.setText(String.format(mLabelRating, value.mYourRating));
                    View.OnClickListener onRatingClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.rate(value);
                            }
                        }
                    };
                    postHolder.mTextViewRating.setOnClickListener(onRatingClick);
                    postHolder.mImageViewRatingIcon.setOnClickListener(onRatingClick);
                    // The star shows as enabled once the user's own rating is above zero.
                    updateRatingButton(postHolder.mImageViewRatingIcon, value.mYourRating > 0.0f);
                } else {
                    postHolder.mTextViewRating.setVisibility(View.GONE);
                    postHolder.mImageViewRatingIcon.setVisibility(View.GONE);
                }

                // Likes
                if (value.mLikeAllowed) {
                    postHolder.mImageViewLike.setVisibility(View.VISIBLE);
                    postHolder.mTextViewLikes.setVisibility(View.VISIBLE);
                    // Flips the Report's mLiked flag and redraws the icon before telling the
                    // listener. The like count text is not changed here.
                    final View.OnClickListener likeClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean liked = !value.mLiked;
                            value.mLiked = liked;
                            updateLikeButton(postHolder.mImageViewLike, value.mLiked);

                            if (mListener != null) {
                                mListener.like(value, liked);
                            }
                        }
                    };
                    // mLabelLike is a format pattern that receives the like count.
                    postHolder.mTextViewLikes.setText(String.format(mLabelLike, value.mLikeCount));
                    postHolder.mTextViewLikes.setOnClickListener(likeClick);
                    postHolder.mImageViewLike.setOnClickListener(likeClick);
                    updateLikeButton(postHolder.mImageViewLike, value.mLiked);
                } else {
                    postHolder.mImageViewLike.setVisibility(View.GONE);
                    postHolder.mTextViewLikes.setVisibility(View.GONE);
                }

                // Commenting
                if (value.mCommentAllowed) {
                    postHolder.mTextViewComments.setVisibility(View.VISIBLE);
                    postHolder.mImageViewComments.setVisibility(View.VISIBLE);
                    View.OnClickListener commentListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.comment(value);
                            }
                        }
                    };
                    postHolder.mTextViewComments.setText(String.format(mLabelComments, value.mCommentCount));
                    postHolder.mTextViewComments.setOnClickListener(commentListener);
                    postHolder.mImageViewComments.setOnClickListener(commentListener);
                    // The comment icon shows as enabled whenever the post has at least one
                    // comment.
                    updateCommentButton(postHolder.mImageViewComments, value.mCommentCount > 0);
                } else {
                    postHolder.mTextViewComments.setVisibility(View.GONE);
                    postHolder.mImageViewComments.setVisibility(View.GONE);
                }

                // Favorite
                postHolder.mImageViewFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean favorite = !value.mFavorite;
                        value.mFavorite = !value.mFavorite;
                        updateFavoriteButton(postHolder.mImageViewFavorite, value.mFavorite);

                        if (mListener != null) {
                            mListener.favorite(value, favorite);
                        }
                    }
                });

                // Load thumbnail
                if (value.mAttachments != null && value.mAttachments.size() > 0) {
                    postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);
                    Attachment imageAttachment = null;
                    for (Attachment attachment : value.mAttachments) {
                        if (attachment.isImage() || attachment.isVideo()) {
                            imageAttachment = attachment;
                            break;
                        }
                    }

                    // When no attachment can be shown, the photo is hidden and the spacing view
                    // takes its place.
                    if (imageAttachment == null) {
                        postHolder.mImageViewPhoto.setVisibility(View.GONE);
                        postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                    } else {
                        postHolder.mViewSpacing.setVisibility(View.GONE);
                        if (imageAttachment.isImage()) {
                            // Images load the server file name prefixed with "thumb_" in the
                            // background, on the thread pool.
                            new DisplayImageLoader(value, postHolder.mImageViewPhoto.getContext(), postHolder.mImageViewPhoto, String.format("thumb_%s", imageAttachment.mServerFileName), DisplayImageLoader.POST, mStore).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                        } else if (imageAttachment.isVideo()) {
                            postHolder.mImageViewPhoto.setVisibility(View.VISIBLE);
                            // Videos get a fixed placeholder drawable instead of a loaded frame.
                            postHolder.mImageViewPhoto.setImageResource(R.drawable.video_display);
                        }
                    }
                } else {
                    postHolder.mImageViewPhoto.setVisibility(View.GONE);
                    postHolder.mViewSpacing.setVisibility(View.VISIBLE);
                }

                // Load icon
                new IconLoader(value, postHolder.mImageViewUserIcon, true, value.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
                // For anonymous posts this overrides the title set earlier with the anonymous
                // label.
                if (value.isAnonymous()) {
                    postHolder.mTextViewTitle.setText(mLabelAnonymous);
                } else {
                    postHolder.mTextViewTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 2 categories, 5 posts and a visible progress row give 8 items.
        return mCategoryValues.size() + mPostValues.size() + (mDisplayLoading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With the same numbers, positions 0 to 1 are categories, 2 to 6 are posts, and 7 equals
        // the summed list sizes, so it is the loading row.
        if (position < (mCategoryValues.size())) {
            return VIEW_TYPE_CATEGORY;
        } else {
            if (position == (mPostValues.size() + mCategoryValues.size())) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_POST;
            }
        }
    }

    /**
     * The guard prevents a second progress row; the row is announced at the current end, just
     * after the last post.
     */
    public void addProgress() {
        if (!mDisplayLoading) {
            mDisplayLoading = true;
            mProgressPosition = mPostValues.size() + mCategoryValues.size();
            notifyItemInserted(mProgressPosition);
        }
    }

    /**
     * Announces removal at the position recorded by addProgress, and does nothing if no progress
     * row is shown.
     */
    public void removeProgress() {
        if (mDisplayLoading) {
            mDisplayLoading = false;
            notifyItemRemoved(mProgressPosition);
        }
    }

    /**
     * Converts an adapter position to an index into mPostValues; the result is only valid for
     * positions at or after the categories.
     */
    private int getPostPosition(int recyclerViewPosition) {
        return recyclerViewPosition - mCategoryValues.size();
    }

    /**
     * Holds a category row's views; the description uses the bold font when one is available.
     */
    private class CategoryHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewIcon;
        public TextView mTextViewDescription;

        CategoryHolder(View view) {
            super(view);
            mTextViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
            mImageViewIcon = (ImageView)view.findViewById(R.id.imageViewIcon);

            if (mTypeFaceBold != null) {
                mTextViewDescription.setTypeface(mTypeFaceBold);
            }
        }
    }

    /**
     * Expects the inflated layout root to be the ProgressBar itself, since the view is cast
     * directly.
     */
    private class ProgressBarHolder extends RecyclerView.ViewHolder {
        ProgressBar mProgressBar;

        ProgressBarHolder(View view) {
            super(view);
            mProgressBar = (ProgressBar)view;
        }
    }

    /**
     * Looks up every post row view once so binding does not search the layout again.
     */
    private class PostHolder extends RecyclerView.ViewHolder {
        TextView mTextViewTitle;
        TextView mTextViewCreateDate;
        TextView mTextViewMessage;
        TextView mTextViewRating;
        TextView mTextViewComments;
        TextView mTextViewLikes;
        View     mViewSpacing;
        ImageView mImageViewComments;
        ImageView mImageViewLike;
        ImageView mImageViewPhoto;
        ImageView mImageViewUserIcon;
        ImageView mImageViewRatingIcon;
        ImageView mImageViewFavorite;

        PostHolder(View view) {
            super(view);

            mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            mTextViewCreateDate = (TextView) view.findViewById(R.id.textViewCreateDate);
            mTextViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
            mTextViewRating = (TextView)view.findViewById(R.id.textViewRating);
            mTextViewComments = (TextView)view.findViewById(R.id.textViewComments);
            mTextViewLikes = (TextView)view.findViewById(R.id.textViewLike);
            mViewSpacing = view.findViewById(R.id.viewSpacing);
            mImageViewComments = (ImageView)view.findViewById(R.id.imageViewComments);
            mImageViewLike = (ImageView)view.findViewById(R.id.imageViewLike);
            mImageViewPhoto = (ImageView)view.findViewById(R.id.imageViewPhoto);
            mImageViewUserIcon = (ImageView)view.findViewById(R.id.imageViewUserIcon);
            mImageViewRatingIcon = (ImageView)view.findViewById(R.id.imageViewRating);
            mImageViewFavorite = (ImageView)view.findViewById(R.id.imageViewFavorite);

            // The title uses the bold font and the other texts the regular font.
            mTextViewTitle.setTypeface(Fonts.getBoldFont());

            Typeface regularFont = Fonts.getRegularFont();
            mTextViewMessage.setTypeface(regularFont);
            mTextViewCreateDate.setTypeface(regularFont);
            mTextViewRating.setTypeface(regularFont);
            mTextViewComments.setTypeface(regularFont);
            mTextViewLikes.setTypeface(regularFont);
        }
    }

    /**
     * Each update helper swaps between an enabled and a plain drawable based on one flag.
     */
    private void updateFavoriteButton(ImageView button, boolean isFavorite) {
        if (isFavorite) {
            button.setImageResource(R.drawable.icon_follow_enabled);
        } else {
            button.setImageResource(R.drawable.icon_follow_disabled);
        }
    }

    private void updateLikeButton(ImageView button, boolean liked) {
        if (liked) {
            button.setImageResource(R.drawable.icon_like_enabled);
        } else {
            button.setImageResource(R.drawable.icon_like);
        }
    }

    private void updateRatingButton(ImageView button, boolean rated) {
        if (rated) {
            button.setImageResource(R.drawable.icon_ratingstar_enabled);
        } else {
            button.setImageResource(R.drawable.icon_ratingstar);
        }
    }

    private void updateCommentButton(ImageView button, boolean commented) {
        if (commented) {
            button.setImageResource(R.drawable.icon_comment_enabled);
        } else {
            button.setImageResource(R.drawable.icon_comment);
        }
    }

    /**
     * Finds the first post with the given report ID by linear search and refreshes only that row;
     * an unknown ID or null list changes nothing.
     */
    public void notifyItemUpdated(int reportID) {
        if (mPostValues != null) {
            for (int i=0; i<mPostValues.size(); i++) {
                if (mPostValues.get(i).mReportID == reportID) {
                    // Adds the category count because posts start after the category rows.
                    notifyItemChanged(mCategoryValues.size() + i);
                    return;
                }
            }
        }
    }

    /**
     * One shared listener serves category and post rows, working out which list to use from the
     * clicked view's adapter position.
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                int position = mParentRecyclerView.getChildAdapterPosition(v);
                // NO_POSITION is returned while the view isn't bound to a current item, for
                // example during removal, so the click is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Positions before the category count are categories; any later position is
                // treated as a post.
                if (position < mCategoryValues.size()) {
                    mListener.onCategoryClick(mCategoryValues.get(position));
                } else {
                    mListener.onPostClick(mPostValues.get(getPostPosition(position)));
                }
            }
        }
    };
}
