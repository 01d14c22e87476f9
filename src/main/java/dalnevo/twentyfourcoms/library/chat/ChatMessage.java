package dalnevo.twentyfourcoms.library.chat;

import dalnevo.twentyfourcoms.library.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message. mGroupID is the chat group ID, mMessageDate is in milliseconds and
 * mMessageID is 0 for a local copy the server has not stored yet.
 */
public class ChatMessage {
    public long mSendID;
    public long mMessageID;
    public int mGroupID;

    /**
     * Text columns are not null in the database, so the text and sender fields start empty. The
     * parsers leave the sender fields as they are when a message carries no "user".
     */
    public String mMessage = "";
    public long mMessageDate;

    public boolean mRead;
    public boolean mReceived;
    public boolean mReceivedByServer;
    public boolean mReadReceivedByServer;

    /**
     * Never null: the parsers only set a list when a message has an attachment.
     */
    public List<Attachment> mAttachments = new ArrayList<>();

    public int mUserID;
    public String mUsername = "";
    public String mFacebookID = "";
}
