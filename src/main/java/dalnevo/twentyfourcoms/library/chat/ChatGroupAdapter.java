/*
 * Binds each ChatGroup in mValues to a RecyclerView row by position. A private chat is shown as
 * its first member whose ID differs from mUserID, and any other chat uses its description. The
 * picture starts as a placeholder and IconLoader is then run on the thread pool. Every row shares
 * one click listener, which finds the row's position through mParentView at click time. setValues
 * swaps the list without notifying, so the caller has to notify afterwards.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.DateHelperChat;
import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.List;

/**
 * Binds chat groups to RecyclerView rows: name, picture, last message with its date and the
 * unread count. A click reports the chat group at the clicked row through
 * ChatGroupAdapterListener.
 */
public class ChatGroupAdapter extends RecyclerView.Adapter<ChatGroupAdapter.ChatGroupHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private ChatGroupAdapterListener mListener;
    private RecyclerView mParentView;
    private List<ChatGroup> mValues;
    private DateHelperChat mDateHelper;
    private Typeface mTypeFaceBold;
    private int mUserID;

    /**
     * mParentView is only used to turn a clicked view into a position; when it is null, clicks are
     * ignored.
     */
    public ChatGroupAdapter(List<ChatGroup> values, Context context, int userID, RecyclerView parentView, ChatGroupAdapterListener listener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mValues = values;
        mUserID = userID;
        mParentView = parentView;
        mListener = listener;
        mDateHelper = new DateHelperChat();
        mTypeFaceBold = Fonts.getBoldFont();
    }

    /**
     * Does not notify: callers on socket threads notify on the UI thread themselves.
     */
    public void setValues(List<ChatGroup> values) {
        mValues = values;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public void onBindViewHolder(ChatGroupHolder viewHolder, int position) {
        ChatGroup chatGroup = mValues.get(position);

        // A private chat is shown as the other member, like the chat screen's toolbar.
        User otherUser = null;
        // Example: with mUserID 5 and members 5 and 9, the row shows user 9's name and picture. If
        // mUsers is null or holds only user 5, the row falls back to the description and the
        // default profile picture.
        if (chatGroup.mPrivate && chatGroup.mUsers != null) {
            for (User user : chatGroup.mUsers) {
                if (user != null && user.mUserID != mUserID) {
                    otherUser = user;
                    break;
                }
            }
        }

        viewHolder.mTextViewName.setText(otherUser != null ? otherUser.mUsername : chatGroup.mDescription);
        if (mTypeFaceBold != null) {
            viewHolder.mTextViewName.setTypeface(mTypeFaceBold);
        }

        // Every branch sets the picture, because holders are reused.
        if (otherUser != null) {
            viewHolder.mImageViewIcon.setImageResource(R.drawable.defaultprofilepicture);
            // The placeholder is set before the loader starts, so a reused row never shows the
            // previous group's picture while loading.
            new IconLoader(otherUser, viewHolder.mImageViewIcon, true, otherUser.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!chatGroup.mPrivate && chatGroup.mHasIcon) {
            viewHolder.mImageViewIcon.setImageResource(R.drawable.icon_groups);
            // A group icon is loaded for the chat group itself, with an empty string in place of a
            // Facebook ID.
            new IconLoader(chatGroup, viewHolder.mImageViewIcon, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Covers group chats without an icon and private chats where no other member was
            // found.
            viewHolder.mImageViewIcon.setImageResource(chatGroup.mPrivate ? R.drawable.defaultprofilepicture : R.drawable.icon_groups);
        }

        ChatMessage lastMessage = chatGroup.getLastChatMessage();
        if (lastMessage == null) {
            // Both fields are cleared so a reused row does not keep the previous group's message
            // and date.
            viewHolder.mTextViewLastMessage.setText("");
            viewHolder.mTextViewDate.setText("");
        } else {
            // A message that has an attachment but no text shows the image label; a message with
            // text shows its text, whether or not it has an attachment.
            viewHolder.mTextViewLastMessage.setText(hasAttachment(lastMessage) && TextUtils.isEmpty(lastMessage.mMessage) ?
                    mContext.getString(R.string.label_chatimage) : lastMessage.mMessage);
            viewHolder.mTextViewDate.setText(mDateHelper.getDateString(lastMessage.mMessageDate));
        }

        int unreadCount = chatGroup.getUnReadMessageCount();
        // Zero or a negative count hides the badge.
        if (unreadCount > 0) {
            viewHolder.mTextViewUnreadCount.setText(String.valueOf(unreadCount));
            viewHolder.mTextViewUnreadCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTextViewUnreadCount.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the chat screen: a message has an attachment when its list holds at least one
     * non-null entry.
     */
    private boolean hasAttachment(ChatMessage chatMessage) {
        if (chatMessage.mAttachments != null) {
            for (Attachment attachment : chatMessage.mAttachments) {
                if (attachment != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ChatGroupHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = mInflater.inflate(R.layout.row_chatgroup, viewGroup, false);

        // One listener serves every row; the position is looked up at click time.
        itemView.setOnClickListener(mOnItemClickListener);

        return new ChatGroupHolder(itemView);
    }

    class ChatGroupHolder extends RecyclerView.ViewHolder {
        ImageView mImageViewIcon;
        TextView mTextViewName;
        TextView mTextViewDate;
        TextView mTextViewLastMessage;
        TextView mTextViewUnreadCount;

        ChatGroupHolder(View itemView) {
            super(itemView);
            mImageViewIcon = (ImageView) itemView.findViewById(R.id.imageViewChatGroupIcon);
            mTextViewName = (TextView) itemView.findViewById(R.id.textViewChatGroupName);
            mTextViewDate = (TextView) itemView.findViewById(R.id.textViewChatGroupDate);
            mTextViewLastMessage = (TextView) itemView.findViewById(R.id.textViewChatGroupLastMessage);
            mTextViewUnreadCount = (TextView) itemView.findViewById(R.id.textViewChatGroupUnreadCount);
        }
    }

    /**
     * Created with the adapter and shared by every row, so binding does not add a listener per
     * row.
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a listener or parent view, clicks are ignored.
            if (mListener == null || mParentView == null)
                return;

            // NO_POSITION comes back when the view no longer maps to an adapter position, such as
            // a row that is being removed; such clicks are dropped.
            int itemPosition = mParentView.getChildAdapterPosition(v);
            if (itemPosition != RecyclerView.NO_POSITION) {
                mListener.onChatGroupClick(mValues.get(itemPosition));
            }
        }
    };

    public interface ChatGroupAdapterListener {
        void onChatGroupClick(ChatGroup chatGroup);
    }
}
