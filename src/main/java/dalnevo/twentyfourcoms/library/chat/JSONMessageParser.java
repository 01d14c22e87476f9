/*
 * Turns the server's JSON responses into ChatGroup, User, ItemHeader, ChatMessage and Attachment
 * objects. The list parsers walk a JSON array and hand each element to a single-object parser. A
 * single-object parser catches any failure, logs it and returns null, so lists can contain null
 * entries. Most list parsers fall back to an empty list when the container itself cannot be read.
 * parseChatGroupHeaders and parseChatMessageIDsRemoved return null instead. Message dates end up
 * as epoch milliseconds, while chat group change dates are stored in seconds.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.Log;

import dalnevo.twentyfourcoms.library.DateFormats;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.ItemHeader;
import dalnevo.twentyfourcoms.library.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONMessageParser {

    static List<ChatGroup> parseChatGroups(JSONObject jsonObj) {
        List<ChatGroup> chatGroups;

        try {
            // A missing or non-array "items" key throws here and lands in the catch. The method
            // then returns an empty, mutable ArrayList.
            JSONArray jsonArray = jsonObj.getJSONArray("items");
            if (jsonArray == null) {
                chatGroups = Collections.emptyList();
            } else {
                chatGroups = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A group that fails to parse is stored as null. The result keeps one entry
                    // per array element, in the same order.
                    chatGroups.add(i, parseChatGroup(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            chatGroups = new ArrayList<>();
        }
        return chatGroups;
    }

    static ChatGroup parseChatGroup(JSONObject jsonObj) {
        ChatGroup chatGroup = null;
        try {
            chatGroup = new ChatGroup();
            // The server's "groupID" goes into mChatGroupID and its "siteID" goes into mGroupID.
            // Keep this mapping when changing either the model or the server fields.
            chatGroup.mChatGroupID = jsonObj.getInt("groupID");
            chatGroup.mGroupID = jsonObj.getInt("siteID");
            chatGroup.mDescription = jsonObj.getString("description");
            chatGroup.mOwnerUserID = jsonObj.getInt("ownerUserID");
            chatGroup.mPrivate = jsonObj.getBoolean("private");
            chatGroup.mOrganisationChat = jsonObj.getBoolean("organisationChat");
            chatGroup.mHasIcon = jsonObj.getBoolean("hasIcon");
            chatGroup.mNotificationEnabled = jsonObj.getBoolean("notificationEnabled");
            // The date text is parsed with the shared standard format, and the milliseconds are
            // divided by 1000 to get seconds. For example, 1,500,000,000,123 ms is stored as
            // 1,500,000,000. A parse failure makes the whole group null.
            chatGroup.mLastChangeDate = DateFormats.getStandardDateFormat().parse(jsonObj.getString("lastChangeDate")).getTime() / 1000;

            // "users" is optional. When it is absent, mUsers is not assigned here.
            if (jsonObj.has("users")) {
                JSONArray jsonArray = jsonObj.getJSONArray("users");
                chatGroup.mUsers = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A user that fails to parse is stored as a null element in mUsers.
                    chatGroup.mUsers.add(i, parseUser(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            chatGroup = null;
        }
        return chatGroup;
    }

    /**
     * All four keys are required. If any one is missing or has the wrong type, the result is null
     * rather than a partly filled user.
     */
    static User parseUser(JSONObject jsonObj) {
        User user = null;
        try {
            user = new User();
            user.mEmail = jsonObj.getString("email");
            user.mUsername = jsonObj.getString("username");
            user.mUserID = jsonObj.getInt("userID");
            user.mFacebookID = jsonObj.getString("facebookID");
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            user = null;
        }
        return user;
    }

    /**
     * Unlike the other list parsers, this one returns null when "items" cannot be read, so callers
     * must check for null. Elements that fail to parse become null entries in the list.
     */
    public static List<ItemHeader> parseChatGroupHeaders(JSONObject jsonObj) {
        List<ItemHeader> headers = null;
        try {
            JSONArray headersArray = jsonObj.getJSONArray("items");
            headers = new ArrayList<>(headersArray.length());
            for (int i = 0; i < headersArray.length(); i++) {
                headers.add(i, parseChatGroupHeader(headersArray.getJSONObject(i)));
            }
        } catch (Exception ex) {
            Log.e(dalnevo.twentyfourcoms.library.JSONMessageParser.class.getSimpleName(), ex.getMessage());
            headers = null;
        }

        return headers;
    }

    private static ItemHeader parseChatGroupHeader(JSONObject jsonObj) {
        ItemHeader header = null;
        try {
            header = new ItemHeader();
            header.mItemID = jsonObj.getInt("chatGroupID");
            // Here lastChangeDate is read as a JSON number. parseChatGroup, by contrast, parses a
            // date string for the same field.
            header.mLastChangeDate = jsonObj.getLong("lastChangeDate");
        } catch (Exception ex) {
            Log.e(dalnevo.twentyfourcoms.library.JSONMessageParser.class.getSimpleName(), ex.getMessage());
            header = null;
        }
        return header;
    }

    /**
     * This version reads the "messages" key and uses the basic parser, so read state is not filled
     * in.
     */
    static List<ChatMessage> parseChatMessages(JSONObject jsonObj) {
        List<ChatMessage> messages;
        try {
            JSONArray jsonArray = jsonObj.getJSONArray("messages");

            messages = parseChatMessages(jsonArray);
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            messages = new ArrayList<>();
        }
        return messages;
    }

    /**
     * This version reads the "items" key and uses the extended parser, which also requires and
     * records the "read" flag.
     */
    static List<ChatMessage> parseChatMessagesItems(JSONObject jsonObj) {
        List<ChatMessage> messages;
        try {
            JSONArray jsonArray = jsonObj.getJSONArray("items");

            messages = parseChatMessagesExtended(jsonArray);
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            messages = new ArrayList<>();
        }
        return messages;
    }

    /**
     * A null array gives an empty list. An exception partway through throws away the messages
     * already parsed and also returns an empty list.
     */
    static List<ChatMessage> parseChatMessages(JSONArray jsonArray) {
        List<ChatMessage> messages;
        try {
            if (jsonArray == null) {
                messages = new ArrayList<>();
            } else {
                messages = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    messages.add(i, parseChatMessage(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            messages = new ArrayList<>();
        }
        return messages;
    }

    static List<ChatMessage> parseChatMessagesExtended(JSONArray jsonArray) {
        List<ChatMessage> messages;
        try {
            if (jsonArray == null) {
                messages = new ArrayList<>();
            } else {
                messages = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    messages.add(i, parseChatMessageExtended(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            messages = new ArrayList<>();
        }
        return messages;
    }

    /**
     * A missing key returns null, while an empty array returns int[0]. This lets callers tell "no
     * field" apart from "nothing removed". Failures here are not logged.
     */
    static int[] parseChatMessageIDsRemoved(JSONObject jsonObj) {
        int[] data = null;
        try {
            JSONArray ids = jsonObj.getJSONArray("messageIDsRemoved");
            data = new int[ids.length()];

            for (int i = 0; i < ids.length(); i++) {
                data[i] = ids.getInt(i);
            }
        } catch (Exception ex) {
            data = null;
        }
        return data;
    }

    /**
     * The base fields plus a boolean "read" are required; if "read" is missing, the whole message
     * becomes null. A read value of true also marks the read state as already known to the server.
     * A value of false leaves mReadReceivedByServer at whatever ChatMessage sets by default.
     */
    public static ChatMessage parseChatMessageExtended(JSONObject jsonObj) {
        ChatMessage message;
        try {
            message = parseChatMessage(jsonObj);
            if (message == null) {
                message = null;
            } else {
                message.mRead = jsonObj.getBoolean("read");
                if (message.mRead) {
                    message.mReadReceivedByServer = true;
                }
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            message = null;
        }
        return message;
    }

    public static ChatMessage parseChatMessage(JSONObject jsonObj) {
        ChatMessage message = null;
        try {
            message = new ChatMessage();
            // sendID, messageID, groupID, message and messageDate are all required. If any one is
            // missing or malformed, the method returns null.
            message.mSendID = jsonObj.getLong("sendID");
            message.mMessageID = jsonObj.getLong("messageID");
            message.mGroupID = jsonObj.getInt("groupID");
            // Every message built from server JSON is counted as received by the server, because
            // the server produced it.
            message.mReceivedByServer = true;
            message.mMessage = jsonObj.getString("message");
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads. The zone-less text is read as UTC and stored as epoch milliseconds.
            // Because parse(String) does not need to consume the whole string, anything after the
            // seconds is ignored.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            message.mMessageDate = simpleDateFormat.parse(jsonObj.getString("messageDate")).getTime();

            // isNull is true both for a missing key and for JSON null, so the attachment is
            // optional. A single "attachment" object becomes a one-element list, and that element
            // is null if parsing it fails.
            if (!jsonObj.isNull("attachment")) {
                message.mAttachments = new ArrayList<>(1);
                message.mAttachments.add(0, parseAttachment(jsonObj.getJSONObject("attachment")));
            }

            // "user" is optional. When it is present, all three of its fields are required, and a
            // failure in any of them makes the whole message null.
            if (jsonObj.has("user")) {
                JSONObject userObj = jsonObj.getJSONObject("user");
                message.mUserID = userObj.getInt("userID");
                message.mUsername = userObj.getString("username");
                message.mFacebookID = userObj.getString("facebookID");
            }
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            message = null;
        }
        return message;
    }

    /**
     * This parser reads the older "attachments" array form instead of a single "attachment"
     * object. The other fields follow the same rules as parseChatMessage.
     */
    public static ChatMessage parseChatMessageDeprecated(JSONObject jsonObj) {
        ChatMessage message;
        try {
            message = new ChatMessage();
            message.mSendID = jsonObj.getLong("sendID");
            message.mMessageID = jsonObj.getLong("messageID");
            message.mGroupID = jsonObj.getInt("groupID");
            message.mReceivedByServer = true;
            message.mMessage = jsonObj.getString("message");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            message.mMessageDate = simpleDateFormat.parse(jsonObj.getString("messageDate")).getTime();

            if (!jsonObj.isNull("attachments")) {
                JSONArray attachments = jsonObj.getJSONArray("attachments");
                for (int i = 0; i < attachments.length(); i++) {
                    message.mAttachments = new ArrayList<>(1);
                    message.mAttachments.add(0, parseAttachment(attachments.getJSONObject(0)));
                }
            }

            if (jsonObj.has("user")) {
                JSONObject userObj = jsonObj.getJSONObject("user");
                message.mUserID = userObj.getInt("userID");
                message.mUsername = userObj.getString("username");
                message.mFacebookID = userObj.getString("facebookID");
            }
        } catch (Exception ex) {
            message = null;
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
        }
        return message;
    }

    /**
     * All three keys are required; any one missing gives null. The incoming object uses
     * "serverFileName" and carries no file data, unlike the outgoing object built by
     * JSONMessageBuilder.
     */
    private static Attachment parseAttachment(JSONObject jsonObj) {
        Attachment attachment = null;
        try {
            attachment = new Attachment();
            attachment.mFileName = jsonObj.getString("filename");
            attachment.mExtension = jsonObj.getString("extension");
            attachment.mServerFileName = jsonObj.getString("serverFileName");
        } catch (Exception ex) {
            Log.e(WebSocketMessageParser.class.getSimpleName(), ex.toString());
            attachment = null;
        }
        return attachment;
    }
}
