package dalnevo.twentyfourcoms.library.chat;

import android.graphics.Bitmap;

import dalnevo.twentyfourcoms.library.ProfilePicture;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.List;

/**
 * A chat between users. mChatGroupID is the chat group's own ID, mGroupID the ID of the group
 * (site) it belongs to, 0 when none.
 */
public class ChatGroup implements ProfilePicture {
    public int mChatGroupID;
    public int mGroupID;
    public int mOwnerUserID;
    public String mDescription;

    public boolean mPrivate;
    public boolean mOrganisationChat;
    public boolean mHasIcon;
    public boolean mNotificationEnabled;
    public boolean mHistoryLoaded;

    /**
     * In seconds.
     */
    public long mLastChangeDate;

    /**
     * Null when the server sent no users, which keeps the stored member links.
     */
    public List<User> mUsers;

    public int mUnreadMessageCount;

    public Bitmap mBitmapIcon;

    private ChatMessage mLastChatMessage;

    /**
     * Keeps the newest message, so the order of the calls does not matter. Null clears it, as for
     * a group without messages.
     */
    public void setLastChatMessage(ChatMessage chatMessage) {
        if (chatMessage == null || mLastChatMessage == null
                || chatMessage.mMessageDate > mLastChatMessage.mMessageDate
                || (chatMessage.mMessageDate == mLastChatMessage.mMessageDate && chatMessage.mMessageID >= mLastChatMessage.mMessageID)) {
            mLastChatMessage = chatMessage;
        }
    }

    public ChatMessage getLastChatMessage() {
        return mLastChatMessage;
    }

    /**
     * A group without messages counts as read.
     */
    public boolean isLastChatMessageRead() {
        return mLastChatMessage == null || mLastChatMessage.mRead;
    }

    public void setLastChatMessageIsRead() {
        if (mLastChatMessage != null) {
            mLastChatMessage.mRead = true;
        }
    }

    public void increaseUnreadCount() {
        mUnreadMessageCount++;
    }

    public void resetUnreadCount() {
        mUnreadMessageCount = 0;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        mUnreadMessageCount = unreadMessageCount;
    }

    public int getUnReadMessageCount() {
        return mUnreadMessageCount;
    }

    @Override
    public int getType() {
        return CHAT_GROUP_PICTURE;
    }

    @Override
    public int getIdentifier() {
        return mChatGroupID;
    }

    @Override
    public Bitmap getProfilePicture() {
        return mBitmapIcon;
    }

    @Override
    public void setProfilePicture(Bitmap profilePicture) {
        mBitmapIcon = profilePicture;
    }
}
