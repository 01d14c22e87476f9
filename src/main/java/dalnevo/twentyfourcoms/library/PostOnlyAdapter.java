/*
 * Adapts a list of Report posts to a RecyclerView, one row_post row per report, and passes taps on
 * a row or its controls to a PostOnlyAdapterListener. The constructor caches label format strings,
 * fonts, the store-files setting and a DateHelper. onCreateViewHolder inflates a row and attaches
 * one shared row click listener. onBindViewHolder fills the holder from the report at that
 * position, shows or hides the rating, like, comment and photo controls from the report's flags,
 * and starts async loaders for the thumbnail and user icon. Like and favorite taps flip the flag
 * on the Report held in the list before redrawing the icon and calling the listener, so later
 * binds show the new state.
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

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Report;

import java.util.List;

public class PostOnlyAdapter extends RecyclerView.Adapter<PostOnlyAdapter.PostHolder> {

    /**
     * Callbacks for taps; like and favorite receive the state after the toggle, not before.
     */
    public interface PostOnlyAdapterListener {
        void onPostClick(Report model);
        void like(Report model, boolean set);
        void rate(Report model);
        void favorite(Report model, boolean set);
        void comment(Report model);
    }

    /**
     * Character cap for the message preview; a 200-character message is shown as its first 150
     * characters plus five dots, 155 characters in all.
     */
    private final static int MAX_MESSAGE_LENGTH = 150;

    /**
     * Read once from SettingsManager.getStoreFiles and handed to every DisplayImageLoader this
     * adapter starts.
     */
    private boolean mStore;
    /**
     * Used only to turn a tapped row view back into its adapter position.
     */
    private RecyclerView mRecyclerView;
    /**
     * The caller's list itself is kept, so removePost and the like/favorite toggles change the
     * caller's data too.
     */
    private List<Report> mValues;
    private PostOnlyAdapterListener mListener;
    private LayoutInflater mInflater;
    private DateHelper mDateHelper;
    private String mLabelLike;
    /**
     * Format strings, filled by String.format with the like count, comment count or average rating
     * during bind.
     */
    private String mLabelComments;
    private String mLabelRating;
    private String mLabelAnonymous;
    /**
     * Either font may be null; PostHolder applies a font only when it is non-null.
     */
    private Typeface mTypeFaceRegular;
    private Typeface mTypeFaceBold;

    public PostOnlyAdapter(RecyclerView recyclerView, PostOnlyAdapterListener listener, List<Report> values,
                           Context context) {
        mInflater = LayoutInflater.from(context);
        mRecyclerView = recyclerView;
        mListener = listener;
        mValues = values;
        mDateHelper = new DateHelper();
        mLabelAnonymous = context.getString(R.string.label_anonymous);
        mLabelComments = context.getString(R.string.label_commentcount);
        mLabelLike = context.getString(R.string.label_likes);
        mLabelRating = context.getString(R.string.label_averagerating);
        mStore = SettingsManager.getStoreFiles(context);
        mTypeFaceRegular = Fonts.getRegularFont();
        mTypeFaceBold = Fonts.getBoldFont();
    }

    /**
     * One listener serves every row, and the position is looked up at click time rather than
     * captured at bind, so a recycled row reports the item it shows now. NO_POSITION comes back
     * for a row being removed or not yet laid out, and the early return keeps it from reaching
     * mValues.get.
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mListener != null) {
                int itemPosition = mRecyclerView.getChildAdapterPosition(view);
                if(itemPosition == RecyclerView.NO_POSITION) return;
                mListener.onPostClick(mValues.get(itemPosition));
            }
        }
    };

    /**
     * Inner, non-static class so the constructor can read the adapter's typefaces; fonts are set
     * once per holder here rather than on each bind.
     */
    class PostHolder extends RecyclerView.ViewHolder {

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

            if(mTypeFaceBold != null) mTextViewTitle.setTypeface(mTypeFaceBold);
            if(mTypeFaceRegular != null) {
                mTextViewMessage.setTypeface(mTypeFaceRegular);
                mTextViewCreateDate.setTypeface(mTypeFaceRegular);
                mTextViewRating.setTypeface(mTypeFaceRegular);
                mTextViewComments.setTypeface(mTypeFaceRegular);
                mTextViewLikes.setTypeface(mTypeFaceRegular);
            }
        }
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = mInflater.inflate(R.layout.row_post, parent, false);
        view.setOnClickListener(mOnItemClickListener);
        return new PostHolder(view);
    }

    @Override
    public void onBindViewHolder(final PostHolder holder, int position) {
        final Report value = mValues.get(position);

        // A null entry binds nothing, so its recycled row keeps whatever the previous item showed.
        if(value != null) {
            // An empty title falls back to "userName @ groupName"; an anonymous report overrides
            // either choice further down.
            if(value.mTitle.isEmpty()) {
                holder.mTextViewTitle.setText(String.format("%s @ %s", value.mUserName, value.mGroupName));
            }else{
                holder.mTextViewTitle.setText(value.mTitle);
            }
            holder.mTextViewCreateDate.setText(mDateHelper.getDateString(value.mCreateDate));
            updateFavoriteButton(holder.mImageViewFavorite, value.mFavorite);
            if(value.mMessage.length() > MAX_MESSAGE_LENGTH) {
                holder.mTextViewMessage.setText(value.mMessage.substring(0, MAX_MESSAGE_LENGTH)+ ".....");
            }else{
                holder.mTextViewMessage.setText(value.mMessage);
            }

            // Each optional section sets visibility in both branches because holders are recycled
            // and a row hidden for one report must be shown again for the next.
            if(value.mRateable) {
                holder.mTextViewRating.setVisibility(View.VISIBLE);
                holder.mImageViewRatingIcon.setVisibility(View.VISIBLE);
                holder.mTextViewRating.setText(String.format(mLabelRating, value.mAverageRating));
                // Click listeners are rebuilt on every bind and capture the current report, so
                // taps on a recycled row go to the report it now displays.
                View.OnClickListener ratingClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null) mListener.rate(value);
                    }
                };
                holder.mTextViewRating.setOnClickListener(ratingClick);
                holder.mImageViewRatingIcon.setOnClickListener(ratingClick);
                // The star shows as enabled once the user's own rating is above zero.
                updateRatingButton(holder.mImageViewRatingIcon, value.mYourRating > 0.0F);
            }else{
                holder.mTextViewRating.setVisibility(View.GONE);
                holder.mImageViewRatingIcon.setVisibility(View.GONE);
            }

            if(value.mLikeAllowed) {
                holder.mImageViewLike.setVisibility(View.VISIBLE);
                holder.mTextViewLikes.setVisibility(View.VISIBLE);
                View.OnClickListener likeClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tap changes the report, then the icon, then tells the listener; the
                        // like count text is not changed here and only updates on a later bind.
                        value.mLiked = !value.mLiked;
                        updateLikeButton(holder.mImageViewLike, value.mLiked);
                        if (mListener != null) mListener.like(value, value.mLiked);
                    }
                };
                holder.mTextViewLikes.setText(String.format(mLabelLike, value.mLikeCount));
                holder.mTextViewLikes.setOnClickListener(likeClick);
                holder.mImageViewLike.setOnClickListener(likeClick);
                updateLikeButton(holder.mImageViewLike, value.mLiked);
            }else{
                holder.mImageViewLike.setVisibility(View.GONE);
                holder.mTextViewLikes.setVisibility(View.GONE);
            }

            if(value.mCommentAllowed) {
                holder.mTextViewComments.setVisibility(View.VISIBLE);
                holder.mImageViewComments.setVisibility(View.VISIBLE);
                View.OnClickListener commentListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mListener != null) mListener.comment(value);
                    }
                };
                holder.mTextViewComments.setText(String.format(mLabelComments, value.mCommentCount));
                holder.mTextViewComments.setOnClickListener(commentListener);
                holder.mImageViewComments.setOnClickListener(commentListener);
                // The comment icon is highlighted whenever the report has any comments, not only
                // the user's own.
                updateCommentButton(holder.mImageViewComments, value.mCommentCount > 0);
            }else{
                holder.mTextViewComments.setVisibility(View.GONE);
                holder.mImageViewComments.setVisibility(View.GONE);
            }

            holder.mImageViewFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    value.mFavorite = !value.mFavorite;
                    updateFavoriteButton(holder.mImageViewFavorite, value.mFavorite);
                    if (mListener != null) mListener.favorite(value, value.mFavorite);
                }
            });

            // Only the first attachment that is an image or a video is shown; if none qualifies,
            // the photo is hidden and the spacing view takes its place.
            if(value.mAttachments != null && value.mAttachments.size() > 0) {
                holder.mImageViewPhoto.setVisibility(View.VISIBLE);
                Attachment attachment = null;
                for(Attachment item : value.mAttachments) {
                    if(item.isImage() || item.isVideo()) {
                        attachment = item;
                        break;
                    }
                }
                if(attachment == null) {
                    holder.mImageViewPhoto.setVisibility(View.GONE);
                    holder.mViewSpacing.setVisibility(View.VISIBLE);
                }else{
                    holder.mViewSpacing.setVisibility(View.GONE);
                    if(attachment.isImage()) {
                        holder.mImageViewPhoto.setVisibility(View.VISIBLE);
                        // The thumbnail, named "thumb_" plus the server file name, loads on the
                        // thread pool executor, so several rows can load at once while binding
                        // continues.
                        new DisplayImageLoader(
                                value,
                                holder.mImageViewPhoto.getContext(),
                                holder.mImageViewPhoto,
                                String.format("thumb_%s", attachment.mServerFileName),
                                DisplayImageLoader.POST,
                                mStore).
                                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else if(attachment.isVideo()) {
                        // A video attachment shows a fixed drawable and starts no loader.
                        holder.mImageViewPhoto.setVisibility(View.VISIBLE);
                        holder.mImageViewPhoto.setImageResource(R.drawable.video_display);
                    }
                }
            }else{
                holder.mImageViewPhoto.setVisibility(View.GONE);
                holder.mViewSpacing.setVisibility(View.VISIBLE);
            }

            // The user icon is loaded again on every bind, on the same thread pool as the
            // thumbnails.
            new IconLoader(
                    value,
                    holder.mImageViewUserIcon,
                    true,
                    value.mFacebookID).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // This must stay after the title is set above, since an anonymous report replaces that
            // title with the anonymous label.
            if(value.isAnonymous()) {
                holder.mTextViewTitle.setText(mLabelAnonymous);
            }else {
                holder.mTextViewTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans in list order for the first report with this ID and refreshes only that row; if none
     * matches, nothing is redrawn.
     */
    public void notifyItemUpdated(int postID) {
        if(mValues != null) {
            for(int i = 0; i < mValues.size(); i++) {
                if(mValues.get(i).mReportID == postID) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes by equals on the shared list and then redraws every row; any exception is printed
     * and not rethrown.
     */
    public void removePost(Report post) {
        try {
            mValues.remove(post);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * This and the three helpers below pick between an enabled and a plain drawable; bind and the
     * click handlers both call them so the icon always follows the report's current flag.
     */
    private void updateFavoriteButton(ImageView view, boolean favorite) {
        if(favorite) {
            view.setImageResource(R.drawable.icon_follow_enabled);
        }else{
            view.setImageResource(R.drawable.icon_follow_disabled);
        }
    }

    private void updateLikeButton(ImageView view, boolean liked) {
        if(liked) {
            view.setImageResource(R.drawable.icon_like_enabled);
        }else{
            view.setImageResource(R.drawable.icon_like);
        }
    }

    private void updateRatingButton(ImageView view, boolean rated) {
        if(rated) {
            view.setImageResource(R.drawable.icon_ratingstar_enabled);
        }else{
            view.setImageResource(R.drawable.icon_ratingstar);
        }
    }

    private void updateCommentButton(ImageView view, boolean commented) {
        if(commented) {
            view.setImageResource(R.drawable.icon_comment_enabled);
        }else{
            view.setImageResource(R.drawable.icon_comment);
        }
    }
}
