/*
 * Keeps its own list of chat messages. addMessages fills it, skipping nulls and server IDs that
 * are already present, and every later add re-sorts it by date and then ID. Adapter positions are
 * shifted by getHeaderCount: while mMoreMessagesAvailable is true, position 0 is the null "load
 * more" item and position p is mMessages[p - 1]. getView chooses one of three row layouts by type,
 * fills in the name, text, date and status, and moves a cached attachment view into the row.
 * Clicks on the load-more row and on attachments go to ChatAdapterListener.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.DateHelperChat;
import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.ImageLoad;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages of one chat, oldest first. Own messages show on the right, other users' on the left
 * with the sender's name in group chats. While older messages can be fetched, row 0 is a "load
 * more" row whose item is null.
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * These values are also the view type indices that getViewTypeCount covers with 3, so they
     * must stay within 0 to 2.
     */
    private static final int TYPE_LOAD_MORE = 0;
    private static final int TYPE_OWN = 1;
    private static final int TYPE_OTHER = 2;

    private Context mContext;
    private LayoutInflater mInflater;
    private ChatAdapterListener mListener;
    private DateHelperChat mDateHelper;
    private List<ChatMessage> mMessages;
    /**
     * One view per attachment, built once, so a thumbnail is fetched once however often its row
     * is redrawn.
     */
    private Map<Attachment, View> mAttachmentViews;
    private boolean mPrivateGroup;
    private boolean mMoreMessagesAvailable;
    private boolean mStoreImages;
    /**
     * Compared with each message's mUserID to decide whether the message is shown as the user's
     * own.
     */
    private int mUserID;

    public ChatAdapter(Context context, boolean privateGroup, int userID, ChatAdapterListener listener, List<ChatMessage> messages, boolean moreMessagesAvailable) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPrivateGroup = privateGroup;
        mUserID = userID;
        mListener = listener;
        mMoreMessagesAvailable = moreMessagesAvailable;
        // Read once here, so a changed setting only applies to a newly created adapter.
        mStoreImages = SettingsManager.getStoreFiles(context);
        mDateHelper = new DateHelperChat();
        mAttachmentViews = new HashMap<>();
        // A copy, as the data source can hand over an unmodifiable list.
        mMessages = new ArrayList<>();
        // Duplicate server IDs in the initial list collapse here too. The list keeps the order it
        // was given until sortOnDate or one of the add methods sorts it.
        addMessages(messages);
    }

    public void sortOnDate() {
        Collections.sort(mMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage first, ChatMessage second) {
                // Long.compare is used instead of subtraction, so large values cannot overflow.
                // Equal dates fall back to the ID: two messages dated 100 with IDs 7 and 0 sort as
                // 0, then 7, which puts a local copy with the same date ahead of the server one.
                return first.mMessageDate != second.mMessageDate ? Long.compare(first.mMessageDate, second.mMessageDate) : Long.compare(first.mMessageID, second.mMessageID);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * The smallest server ID shown, the bound for loading older messages; 0 when there is none.
     * Local copies that are still being sent have ID 0 and are skipped.
     */
    public long getLastMessageID() {
        long lastMessageID = 0;
        for (ChatMessage chatMessage : mMessages) {
            // Example: IDs 0, 52 and 48 give 48; a list that holds only unsent copies gives 0.
            if (chatMessage.mMessageID > 0 && (lastMessageID == 0 || chatMessage.mMessageID < lastMessageID)) {
                lastMessageID = chatMessage.mMessageID;
            }
        }
        return lastMessageID;
    }

    public void addItems(List<ChatMessage> messages) {
        addMessages(messages);
        sortOnDate();
    }

    public void addItem(ChatMessage message) {
        // Goes through addMessages, so a message whose server ID is already shown is dropped
        // before the sort.
        addMessages(Collections.singletonList(message));
        sortOnDate();
    }

    /**
     * Removes this very object: a local copy has no server ID to look for.
     */
    public void removeItem(ChatMessage message) {
        for (int i = 0; i < mMessages.size(); i++) {
            // Compares references, not IDs, so only this instance is removed even when several
            // local copies share ID 0.
            if (mMessages.get(i) == message) {
                mMessages.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * List position of the message, counting the "load more" row; 0 when it is not shown.
     */
    public int getItemPosition(long messageID) {
        int index = getIndexOfMessage(messageID);
        // Example: with the load-more row shown, the message at index 4 is at position 5. An
        // unknown ID maps to 0, the top of the list.
        return index == -1 ? 0 : index + getHeaderCount();
    }

    public void setMoreMessagesAvailable(boolean moreMessagesAvailable) {
        mMoreMessagesAvailable = moreMessagesAvailable;
        notifyDataSetChanged();
    }

    /**
     * Null entries are skipped, and a stored message already shown is not added twice, since
     * pages from the database and the server can overlap.
     */
    private void addMessages(List<ChatMessage> messages) {
        for (ChatMessage chatMessage : messages) {
            // Messages with ID 0 are always added, since several local copies can share ID 0 and
            // all of them must stay.
            if (chatMessage != null && (chatMessage.mMessageID == 0 || getIndexOfMessage(chatMessage.mMessageID) == -1)) {
                mMessages.add(chatMessage);
            }
        }
    }

    private int getIndexOfMessage(long messageID) {
        for (int i = 0; i < mMessages.size(); i++) {
            // Returns the first match; for ID 0 that is the first local copy in the current order.
            if (mMessages.get(i).mMessageID == messageID) {
                return i;
            }
        }
        return -1;
    }

    private int getHeaderCount() {
        return mMoreMessagesAvailable ? 1 : 0;
    }

    @Override
    public int getCount() {
        return mMessages.size() + getHeaderCount();
    }

    @Override
    public ChatMessage getItem(int position) {
        // Positions below the header count give null, which getItemViewType and getView treat as
        // the load-more row.
        return position < getHeaderCount() ? null : mMessages.get(position - getHeaderCount());
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so an ID names a row slot and not a particular message.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage chatMessage = getItem(position);
        if (chatMessage == null) {
            return TYPE_LOAD_MORE;
        }
        // A message counts as the user's own only when its sender ID equals mUserID; everything
        // else uses the left-hand layout.
        return chatMessage.mUserID == mUserID ? TYPE_OWN : TYPE_OTHER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (type == TYPE_LOAD_MORE) {
            // The listener is attached only when the row is inflated; a recycled load-more view
            // already has it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_chatmessage_loadmore, parent, false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onLoadMoreMessagesClick();
                        }
                    }
                });
            }
            return convertView;
        }

        ChatMessageHolder holder;
        if (convertView == null) {
            // ListView only passes back a convertView of the same view type, so a recycled view's
            // tag always holds a holder for the matching layout.
            convertView = mInflater.inflate(type == TYPE_OWN ? R.layout.row_chatmessage_own : R.layout.row_chatmessage_other, parent, false);
            holder = new ChatMessageHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChatMessageHolder) convertView.getTag();
        }

        ChatMessage chatMessage = getItem(position);

        // The sender's name is shown only for other users in group chats.
        if (type == TYPE_OTHER && !mPrivateGroup) {
            holder.mTextViewUsername.setText(chatMessage.mUsername);
            holder.mTextViewUsername.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewUsername.setVisibility(View.GONE);
        }

        holder.mTextViewMessage.setText(chatMessage.mMessage);
        // A message with no text, such as one that is only an attachment, hides the text view so
        // no empty bubble is drawn.
        holder.mTextViewMessage.setVisibility(TextUtils.isEmpty(chatMessage.mMessage) ? View.GONE : View.VISIBLE);

        // Own messages show whether the server has them; others' whether they are new.
        String state;
        if (type == TYPE_OWN) {
            state = mContext.getString(chatMessage.mReceivedByServer ? R.string.label_chatsent : R.string.label_chatsending);
        } else {
            state = chatMessage.mRead ? "" : mContext.getString(R.string.label_chatunread);
        }
        String date = mDateHelper.getDateString(chatMessage.mMessageDate);
        // Example: an own message the server has not confirmed shows the date followed by " · "
        // and the sending label. A read message from another user shows the date alone.
        holder.mTextViewDate.setText(state.isEmpty() ? date : date + " · " + state);

        // Cleared first so a recycled row cannot keep the previous message's attachment.
        holder.mLayoutAttachment.removeAllViews();
        Attachment attachment = getAttachment(chatMessage);
        if (attachment == null) {
            holder.mLayoutAttachment.setVisibility(View.GONE);
        } else {
            // Each attachment's view is built once and reused. If it still sits in another row it
            // is detached first, because a view can have only one parent.
            View attachmentView = mAttachmentViews.get(attachment);
            if (attachmentView == null) {
                attachmentView = attachmentToView(attachment);
                mAttachmentViews.put(attachment, attachmentView);
            } else if (attachmentView.getParent() != null) {
                ((ViewGroup) attachmentView.getParent()).removeView(attachmentView);
            }
            holder.mLayoutAttachment.addView(attachmentView);
            holder.mLayoutAttachment.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * A message carries at most one attachment; lists can hold null entries.
     */
    private Attachment getAttachment(ChatMessage chatMessage) {
        // The first non-null entry is used, and any later ones are never shown.
        if (chatMessage.mAttachments != null) {
            for (Attachment attachment : chatMessage.mAttachments) {
                if (attachment != null) {
                    return attachment;
                }
            }
        }
        return null;
    }

    /**
     * Image thumbnails come from the cache ("thumb_" plus the server name) or the server; other
     * files show their type icon. A local copy being sent has no server name yet and shows a
     * spinner.
     */
    private View attachmentToView(final Attachment attachment) {
        FrameLayout layout = new FrameLayout(mContext);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams centered = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // A copy without a server name gets only a spinner and no click listener, since it returns
        // before the listener is set.
        if (attachment.mServerFileName == null) {
            layout.addView(new ProgressBar(mContext), centered);
            return layout;
        }

        ImageView imageView = new ImageView(mContext);
        layout.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (attachment.isImage()) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The thumbnail is cached under this name, which is also the name requested from the
            // server.
            String fileName = "thumb_" + attachment.mServerFileName;
            Bitmap bitmap = FileCacher.getMessagePicture(mContext, fileName);

            // On a cache miss a spinner is laid over the image while ImageLoad fetches the file
            // with a request built from the session's auth key.
            if (bitmap == null) {
                ProgressBar progressBar = new ProgressBar(mContext);
                layout.addView(progressBar, centered);
                ImageLoad imageLoad = new ImageLoad(URLManager.getChatMessageAttachmentURL(), imageView, progressBar, fileName, ImageLoad.MESSAGE, mStoreImages, false, false);
                imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(mContext), fileName));
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Non-image files show their type icon at its own size inside the frame.
            imageView.setImageResource(attachment.getFileTypeIcon());
        }

        // Only the image view takes clicks, so a tap anywhere in the frame outside it does
        // nothing.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAttachmentClick(attachment);
                }
            }
        });

        return layout;
    }

    private static class ChatMessageHolder {
        TextView mTextViewUsername;
        TextView mTextViewMessage;
        TextView mTextViewDate;
        FrameLayout mLayoutAttachment;

        ChatMessageHolder(View itemView) {
            mTextViewUsername = (TextView) itemView.findViewById(R.id.textViewChatUsername);
            mTextViewMessage = (TextView) itemView.findViewById(R.id.textViewChatMessage);
            mTextViewDate = (TextView) itemView.findViewById(R.id.textViewChatDate);
            mLayoutAttachment = (FrameLayout) itemView.findViewById(R.id.layoutChatAttachment);
        }
    }

    /**
     * Both callbacks run only when a listener was passed in; with null, clicks are ignored.
     */
    public interface ChatAdapterListener {
        void onAttachmentClick(Attachment attachment);

        void onLoadMoreMessagesClick();
    }
}
