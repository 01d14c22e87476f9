/*
 * Part of the replacement server that stands in for the app's backend (which cannot be had).
 * The chat websocket: {"header", "data"} text frames both ways. A link is bound to a user by
 * identificationRequest; typing, membership, removal and picture changes are relayed to the
 * members of the chat group.
 */
package replacement.server;


import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

class ChatSocket extends SocketServer {


    ChatSocket(ReplacementServer server, int port) {
        super(server, port);
    }

    void sendTo(int userID, String header, JSONObject data) {
        for (WebSocket conn : getConnections())
            if (Integer.valueOf(userID).equals(conn.getAttachment()))
                send(conn, header, data);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            synchronized (mState) {
                JSONObject message = new JSONObject(text);
                String header = message.getString("header");
                JSONObject d = message.optJSONObject("data");
                if (header.equals("identificationRequest")) {
                    State.User user = mState.userBySession(d.optString("sessionKey", null));
                    conn.setAttachment(user == null ? null : user.mID);
                    send(conn, "identificationResponse", new JSONObject().put("success", user != null));
                    return;
                }
                Integer userID = conn.getAttachment();
                if (userID == null || d == null)
                    return;
                handle(userID, header, d);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle(int userID, String header, JSONObject d) throws Exception {
        if (header.equals("setRead") && d.has("messageIDs")) {
            JSONArray ids = d.getJSONArray("messageIDs");
            for (int i = 0; i < ids.length(); i++) {
                State.ChatMessage message = mState.mChatMessages.get(ids.getLong(i));
                if (message != null && mState.mChatGroups.get(message.mGroupID).mUsers.contains(userID))
                    message.mReadBy.add(userID);
            }
            return;
        }
        if (header.equals("removeChatMessage")) {
            State.ChatMessage message = mState.mChatMessages.get(d.getLong("messageID"));
            State.ChatGroup group = message == null ? null : mState.mChatGroups.get(message.mGroupID);
            if (group == null || (message.mUserID != userID && group.mOwnerID != userID))
                return;
            mState.mChatMessages.remove(message.mID);
            mState.mRemovedMessages.add(message.mID);
            for (int id : group.mUsers)
                sendTo(id, "chatMessageRemoved", new JSONObject().put("messageID", message.mID));
            return;
        }
        if (header.equals("messageReceive"))
            return;
        State.ChatGroup group = mState.mChatGroups.get(d.optInt("groupID"));
        if (group == null || !group.mUsers.contains(userID))
            return;
        switch (header) {
            case "typeStart":
            case "typeStop":
                for (int id : group.mUsers)
                    if (id != userID)
                        sendTo(id, header, new JSONObject().put("groupID", group.mID).put("userID", userID));
                break;
            case "setRead":
                for (State.ChatMessage message : mState.mChatMessages.values())
                    if (message.mGroupID == group.mID)
                        message.mReadBy.add(userID);
                break;
            case "setGroupNotification":
                if (d.getBoolean("enabled"))
                    group.mMuted.remove(userID);
                else
                    group.mMuted.add(userID);
                break;
            case "addUserToChatGroup": {
                State.User added = mState.mUsers.get(d.getInt("userID"));
                if (added == null || group.mUsers.contains(added.mID))
                    return;
                JSONObject user = mState.userJson(added, false);
                for (int id : group.mUsers)
                    sendTo(id, "newChatGroupUser", new JSONObject().put("groupID", group.mID).put("user", user));
                group.mUsers.add(added.mID);
                group.mChanged = mState.bump();
                sendTo(added.mID, "newChatGroup", mState.chatGroupJson(group, added.mID));
                break;
            }
            case "removeUserFromChatGroup": {
                int removed = d.getInt("userID");
                if ((group.mOwnerID != userID && removed != userID) || !group.mUsers.contains(removed))
                    return;
                for (int id : group.mUsers)
                    sendTo(id, "removeChatGroupUser", new JSONObject().put("groupID", group.mID).put("userID", removed));
                group.mUsers.remove(removed);
                group.mChanged = mState.bump();
                break;
            }
            case "setChatGroupPicture":
                mState.storeFile("chatgrouppicture", group.mID + ".jpeg", State.decode(d.getString("imageData")));
                group.mHasIcon = true;
                group.mChanged = mState.bump();
                break;
            default:
                break;
        }
    }
}
