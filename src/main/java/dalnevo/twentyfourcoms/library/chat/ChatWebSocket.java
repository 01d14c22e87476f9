/*
 * Keeps one chat WebSocket connection to the server, identifies over it with the session auth key,
 * and keeps the local ChatDataSource in step with the server. It also passes server push events to
 * registered listeners and to local broadcasts. The constructor or connectClient builds the
 * client, and onConnect leads to connected(), which sends the identification request and starts
 * the timeout thread. A successful identificationResponse starts a background sync of chat groups
 * and messages over HTTP, after which isReady turns true. Any disconnect, error or silent timeout
 * goes through webSocketDisconnected, which drops the client and starts a reconnect thread that
 * rebuilds and reconnects the client every few seconds. The threads share the static connected
 * flag, the activity flag mMessageReceived and the terminating flag, and outgoing socket commands
 * throw unless the connected flag is set.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import dalnevo.httphelper.HttpResponse;
import dalnevo.httphelper.WebSocketClient;
import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.ItemHeader;
import dalnevo.twentyfourcoms.library.model.User;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatWebSocket {
    private final static String TAG = "ChatSocket";
    /**
     * Static, so every instance shares one connected state; isConnected, sendMessage and both
     * helper threads all read this flag.
     */
    private static boolean mWebSocketConnected = false;
    /**
     * Milliseconds the timeout thread allows per window before it checks whether any frame
     * arrived.
     */
    private final long TIMEOUT = 30000L;
    /**
     * Milliseconds the reconnect thread waits between connection attempts.
     */
    private final long RECONNECT_INTERVAL = 5000L;
    /**
     * Set only after the background sync in requestChatGroupsAndMessages finishes, and cleared on
     * every disconnect; isReady returns it.
     */
    private boolean mChatSocketInitialized = false;
    private ChatDataSource mChatDataSource;
    private WebSocketClient mClient;
    /**
     * Captured in connected() on each connection; used to recognise echoes of our own messages and
     * groups owned by the current user.
     */
    private int mUserID;
    /**
     * Set by disconnectClient and cleared by connectClient; while true, both helper threads leave
     * their loops and no reconnect thread is started.
     */
    private boolean mTerminatingService = false;
    private WebSocketReconnectThread mReconnectThread = null;
    private TimeOutThread mTimOutThread = null;
    /**
     * Activity flag: set by any text frame, ping or pong, and reset by the timeout thread at the
     * end of each window.
     */
    private boolean mMessageReceived;
    /**
     * Set while requestChatGroups runs, so requestChatGroupsAndMessages does not start a second
     * sync on top of a running one.
     */
    private boolean mIsRequestingChatGroups;
    private boolean mIsRequestingChatMessages;
    /**
     * Read and written only under its own lock; dispatch code iterates over a copy from
     * getListeners.
     */
    private final List<ChatWebSocketListener> mChatListeners = new ArrayList<>();
    private Context mContext;
    /**
     * Static and set through setAppActive; the reconnect thread keeps trying only while this is
     * true.
     */
    private static boolean mAppActive;

    /**
     * onChatSocketReady and the sync callbacks fire on the background thread started in
     * requestChatGroupsAndMessages, and HTTP-driven callbacks fire on the caller's thread, so
     * implementations must not assume the main thread.
     */
    public interface ChatWebSocketListener{
        void onChatSocketReady();
        void onTypingStart(int chatGroupID, int userID);
        void onTypingStop(int chatGroupID, int userID);
        void onChatMessagesReceived(List<ChatMessage> messages);
        void onChatMessageReceived(int groupID, ChatMessage message);
        void onChatMessageRemoved(int chatGroupID, int messageID);
        void onConnected();
        void onDisconnected();
        void onChatGroupAdded(ChatGroup chatGroup);
        void onChatGroupRemoved(int chatGroupID);
        void onChatGroupUserAdded(int chatGroupID, int userID);
        void onChatGroupUserRemoved(int chatGroupID, int userID);
        void onAlarmStop();
    }

    /**
     * The client is built here only when the data source exists and its database object is
     * created; otherwise mClient stays null until connectClient calls initWebSocket.
     */
    public ChatWebSocket(Context context){
        mContext = context;
        mChatDataSource = ChatDataSource.getInstance(context);
        if(mChatDataSource != null && mChatDataSource.databaseObjectCreated())
            initWebSocket();
    }

    public boolean isConnected(){
        return mWebSocketConnected;
    }

    /**
     * Builds a new client and its listener without connecting; connecting is left to connectClient
     * or the reconnect thread. It does nothing while already connected. If building fails, mClient
     * is set to null so callers skip connect.
     */
    private void initWebSocket(){
        try{
            if(!mWebSocketConnected) {
                String url = URLManager.getWebSocketURL();
                List<BasicNameValuePair> extraHeaders = new ArrayList<>();
                mClient = new dalnevo.httphelper.WebSocketClient(URI.create(url), new dalnevo.httphelper.WebSocketClient.Listener() {
                    @Override
                    public void onConnect() {
                        Log.d(TAG, "WebSocket Connected!");
                        connected();
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.d(TAG, String.format("Got message on webSocket: %s", message));
                        // Any text frame counts as activity for the timeout thread, even one that
                        // fails to parse below.
                        mMessageReceived = true;
                        //parse message as a websocket response message
                        WebSocketMessage webSocketMessage = WebSocketMessage.newInstance(message);
                        if (webSocketMessage == null) {
                            Log.d(TAG, "webSocketMessage has invalid structure");
                            return;
                        }

                        String header = webSocketMessage.getHeader();

                        // On a failed identification, a session-timeout broadcast goes out and the
                        // connection is torn down, which also starts the reconnect thread. On
                        // success, groups and messages are synced in the background.
                        if (header.equals("identificationResponse")) {
                            if (!webSocketMessage.getBoolean("success")) {
                                reportSessionTimeout();
                                webSocketDisconnected();
                            } else {
                                requestChatGroupsAndMessages();//get chat messages
                            }
                        } else if (header.equals("newChatMessage")) {
                            ChatMessage chatMessage = JSONMessageParser.parseChatMessageDeprecated(webSocketMessage.getJSONObject("chatMessage"));
                            if (chatMessage == null) {
                                Log.d(TAG, "received a invalid new message");
                                return;
                            }

                            // Read before the branch because every new message, our own or not, is
                            // acknowledged with this ID through setMessageReceived.
                            long sendID = webSocketMessage.getLong("sendID");

                            // For our own echo, only the in-memory object passed to listeners gets
                            // the read flags; storing sent messages is done by sendChatMessage
                            // from the API's reply. Messages from others are stored as received by
                            // the server.
                            if (chatMessage.mUserID == mUserID) {//this is a message we just sent, this means the server received the message set the flag on the message to read, received
                                chatMessage.mRead = true;
                                chatMessage.mReadReceivedByServer = true;
                            } else {
                                chatMessage.mReceivedByServer = true;
                                mChatDataSource.createChatMessage(chatMessage);
                            }

                            //incase we have not downloaded chat groups or don't have the group that this message was posted in. request the group from the server.
                            if (!mChatDataSource.doesChatGroupExist(chatMessage.mGroupID))
                                requestChatGroups();

                            // Listeners are told first, then the receipt is sent, then both local
                            // broadcasts go out.
                            for (ChatWebSocketListener listener : getListeners())
                                listener.onChatMessageReceived(chatMessage.mGroupID, chatMessage);

                            //send receipt that message was received
                            setMessageReceived(sendID);

                            notifyChatMessagesUnreadChanged();
                            notifyNewChatMessageReceived(chatMessage.mGroupID);

                        } else if (header.equals("typeStart")) {
                            int userID = webSocketMessage.getInt("userID");
                            int chatGroupID = webSocketMessage.getInt("groupID");

                            for (ChatWebSocketListener listener : getListeners())
                                listener.onTypingStart(chatGroupID, userID);
                        } else if (header.equals("typeStop")) {
                            int userID = webSocketMessage.getInt("userID");
                            int chatGroupID = webSocketMessage.getInt("groupID");

                            for (ChatWebSocketListener listener : getListeners())
                                listener.onTypingStop(chatGroupID, userID);
                        } else if (header.equals("newChatGroup")) {
                            // Groups that pass the owner check are stored with each member linked
                            // to the group and the member's user record updated or created.
                            ChatGroup chatGroup = WebSocketMessageParser.parseChatGroup(webSocketMessage.getDataObject());

                            //chat groups owned by the current user are skipped
                            if (chatGroup != null && chatGroup.mOwnerUserID != mUserID) {
                                mChatDataSource.createChatGroup(chatGroup);
                                // The link is written before the user record, and both are written
                                // for every member in the group's user list.
                                for (User user : chatGroup.mUsers) {
                                    mChatDataSource.createChatGroupUser(chatGroup.mChatGroupID, user.mUserID);
                                    if (mChatDataSource.doesUserExist(user.mUserID))
                                        mChatDataSource.updateUser(user);
                                    else
                                        mChatDataSource.createUser(user);
                                }

                                for (ChatWebSocketListener listener : getListeners())
                                    listener.onChatGroupAdded(chatGroup);
                            }
                        } else if (header.equals("chatGroupRemoved")) {
                            // Local rows for the group, its messages and its user links are
                            // deleted before listeners hear about it.
                            int chatGroupID = webSocketMessage.getInt("groupID");
                            removeChatGroup(chatGroupID);
                            for (ChatWebSocketListener listener : getListeners())
                                listener.onChatGroupRemoved(chatGroupID);
                        } else if (header.equals("newChatGroupUser")) {
                            int chatGroupID = webSocketMessage.getInt("groupID");
                            // If the user cannot be parsed, nothing is stored and no listener is
                            // called.
                            User user = WebSocketMessageParser.parseUser(webSocketMessage.getJSONObject("user"));
                            if (user != null) {
                                if (mChatDataSource.doesUserExist(user.mUserID))
                                    mChatDataSource.updateUser(user);
                                else
                                    mChatDataSource.createUser(user);

                                mChatDataSource.createChatGroupUser(chatGroupID, user.mUserID);
                                for (ChatWebSocketListener listener : getListeners())
                                    listener.onChatGroupUserAdded(chatGroupID, user.mUserID);
                            }
                        } else if (header.equals("removeChatGroupUser")) {
                            int chatGroupID = webSocketMessage.getInt("groupID");
                            int userID = webSocketMessage.getInt("userID");
                            // Compares against the session's user ID rather than mUserID. When the
                            // removed user is the current user, the whole group is dropped locally
                            // and listeners get onChatGroupRemoved instead of
                            // onChatGroupUserRemoved.
                            if (userID == SessionManager.getUserID(mContext)) {//remove the chat group
                                removeChatGroup(chatGroupID);
                                for (ChatWebSocketListener listener : getListeners())
                                    listener.onChatGroupRemoved(chatGroupID);
                            } else {
                                mChatDataSource.removeUserFromChatGroup(chatGroupID, userID);
                                // The user record is deleted only when no other chat group still
                                // needs it.
                                if (!mChatDataSource.isUserRecordStillRequired(userID))
                                    mChatDataSource.removeUser(userID);

                                for (ChatWebSocketListener listener : getListeners())
                                    listener.onChatGroupUserRemoved(chatGroupID, userID);
                            }
                        } else if (header.equals("chatMessageRemoved")) {
                            int messageID = webSocketMessage.getInt("messageID");
                            // The group ID is read first, while the message row still exists,
                            // because after removal it is needed for the listener call.
                            int chatGroupID = mChatDataSource.getGroupIDOfMessage(messageID);
                            mChatDataSource.removeChatMessage(messageID);
                            List<Attachment> attachments = mChatDataSource.getChatMessageAttachments(messageID);
                            // Each attachment's cached file is deleted by its server file name,
                            // with images and other files held in separate caches.
                            for (Attachment attachment : attachments) {
                                if (attachment.isImage())
                                    FileCacher.removeMessagePicture(mContext, attachment.mServerFileName);
                                else
                                    FileCacher.removeMessageFile(mContext, attachment.mServerFileName);
                            }
                            mChatDataSource.removeChatMessageAttachments(messageID);

                            //trigger event only when chatgroup exists
                            if (chatGroupID > 0)
                                for (ChatWebSocketListener listener : getListeners())
                                    listener.onChatMessageRemoved(chatGroupID, messageID);

                        } else if (header.equals("alarm")) {
                            // The alarm header carries no fields that are read; it only maps to
                            // onAlarmStop on each listener.
                            for (ChatWebSocketListener listener : getListeners())
                                listener.onAlarmStop();
                        } else
                            Log.d(TAG, String.format("unknown header: %s", header));
                    }

                    @Override
                    public void onMessage(byte[] data) {

                    }

                    @Override
                    public void onPong(String message) {
                        Log.d(TAG, "received pong");
                        // Pings and pongs keep the timeout thread from dropping an otherwise idle
                        // connection.
                        mMessageReceived = true;
                    }

                    @Override
                    public void onPing() {
                        Log.d(TAG, "received ping");
                        mMessageReceived = true;
                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                        // Both a server close and a transport error take the same teardown path,
                        // so both lead to a reconnect unless the service is terminating.
                        webSocketDisconnected();
                    }

                    @Override
                    public void onError(Exception error) {
                        Log.e(TAG, "Error!", error);
                        webSocketDisconnected();
                    }
                }, extraHeaders);
            }
        }
        catch (java.lang.Exception ex){
            Log.e(TAG, ex.toString());
            mClient = null;
        }
    }

    /**
     * Sends the unread-count-changed action as a local broadcast with no extras.
     */
    private void notifyChatMessagesUnreadChanged(){
        BroadCastHelper.sendLocalBroadCast(mContext, new Intent("dalnevo.24coms.chatmessageunreadcount"));
    }

    /**
     * Runs on a new thread because the group and message requests are blocking HTTP calls. The
     * whole sync is skipped while a group request is running. If a message request is running, the
     * messages step is skipped, but listeners still get onChatSocketReady and the socket is marked
     * ready.
     */
    private void requestChatGroupsAndMessages(){
        if(!mIsRequestingChatGroups){
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestChatGroups();
                if(!mIsRequestingChatMessages)
                    requestChatMessages();
                for (ChatWebSocketListener listener : getListeners())
                    listener.onChatSocketReady();

                // Set only after listeners were told, so isReady reports false during the
                // callbacks.
                mChatSocketInitialized = true;
            }
        }).start();
}
    }

    private void notifyNewChatMessageReceived(int chatGroupID){
        // The receiving chat group is passed as the integer extra chatGroupID.
        Intent newChatMessageIntent = new Intent("24COMS.new.chat.message.received");
        newChatMessageIntent.putExtra("chatGroupID", chatGroupID);
        BroadCastHelper.sendLocalBroadCast(mContext, newChatMessageIntent);
    }

    public ChatGroups getChatGroups(){
        // Loads the groups visible to the current session user and orders them by their last
        // message date.
        ChatGroups chatGroups = new ChatGroups();
        chatGroups.addAll(mChatDataSource.getChatGroups(SessionManager.getUserID(mContext)));
        chatGroups.sortOnLastMessageDate();
        return chatGroups;
    }

    public boolean isReady(){
        return mChatSocketInitialized;
    }

    /**
     * Teardown order matters here. The flag is cleared first so the timeout loop exits and
     * initWebSocket will build anew. The client is detached into a local so later code sees null.
     * Disconnect errors are only logged. The timeout thread is deregistered. Listeners are told
     * last. It can be reached from socket callbacks and from the timeout thread.
     */
    private void webSocketDisconnected(){
        setWebSocketConnected(false);
        WebSocketClient client = mClient;
        mClient = null;
        try {
            if (client != null && client.isConnected())
                client.disconnect();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        mChatSocketInitialized = false;
        if(mTimOutThread != null) mTimOutThread.stopThread();
        // The lock makes the check and start one step, so concurrent teardowns start at most one
        // reconnect thread.
        synchronized (this) {
            if(!mTerminatingService && mReconnectThread == null) startWebSocketReconnectThread();//start the reconnect thread
        }
        // Listeners get onDisconnected on every call, including repeated teardowns of an already
        // disconnected socket.
        for (ChatWebSocketListener listener : getListeners())
            listener.onDisconnected();
    }

    private void reportSessionTimeout(){
        BroadCastHelper.sendLocalBroadCast(mContext, new Intent("dalnevo.24coms.sessiontimeout"));
    }

    private static void setWebSocketConnected(boolean connected){
        mWebSocketConnected = connected;
    }

    /**
     * mTerminatingService is set before disconnecting, so the teardown that the client's
     * disconnect callback may trigger starts no reconnect thread and both helper loops exit.
     * mClient is not cleared here.
     */
    public void disconnectClient(){
        Log.d(TAG, "explicit call disconnect client");
        try {
            mTerminatingService = true;
            if (mClient != null)
            {
                Log.d(TAG, "client not null doing disconnect");
                Log.d(TAG, String.format("client connection status %b", mClient.isConnected()));
                mClient.disconnect();
            }
            setWebSocketConnected(false);
            for (ChatWebSocketListener listener : getListeners())
                listener.onDisconnected();
        }
        catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Clears the terminating flag, then does nothing if already connected. Otherwise it builds a
     * client when none exists and starts connecting; the rest happens in the onConnect callback.
     */
    public void connectClient(){
        Log.d(TAG, "explicit call connect client");
        mTerminatingService = false;
        if(!mWebSocketConnected){
            if(mClient == null) {
                Log.d(TAG, "explicit call connect client null init socket");
                initWebSocket();
            }
            if(mClient != null){
                Log.d(TAG, "explicit call connect client not null doing connect");
                mClient.connect();
            }

        }
    }

    /**
     * The connected flag is set before sendMessage, because sendMessage throws while it is false.
     * The identification reply is handled by onMessage. The timeout thread is started only if none
     * is registered. Any failure here goes straight to teardown.
     */
    private void connected(){
        setWebSocketConnected(true);
        try {
            sendMessage(WebSocketMessageBuilder.identificationRequest(SessionManager.getAuthKey(mContext)));
            mUserID = SessionManager.getUserID(mContext);

            if(mTimOutThread == null){
                mTimOutThread = new TimeOutThread();
                mTimOutThread.start();
            }

            for (ChatWebSocketListener listener : getListeners())
                listener.onConnected();
        } catch (Exception e) {
            webSocketDisconnected();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Null listeners are ignored, and a listener that equals one already held is not added again.
     * For example, adding the same object twice leaves one entry.
     */
    public void addChatWebSocketListener(ChatWebSocketListener listener) {
        synchronized (mChatListeners) {
            if (listener == null)
                return;

            boolean exists = false;
            for (ChatWebSocketListener listenerToCompare : mChatListeners) {
                if (listenerToCompare.equals(listener)) {
                    exists = true;
                    break;
                }
            }

            if (!exists)
                mChatListeners.add(listener);
        }
    }

    public void removeChatWebSocketListener(ChatWebSocketListener listener) {
        synchronized (mChatListeners) {
            mChatListeners.remove(listener);
        }
    }

    public void clearListeners(){
        synchronized (mChatListeners) {
            mChatListeners.clear();
        }
    }

    /**
     * Returns a copy of the list taken under the lock. Callers iterate it after the lock has been
     * released.
     */
    private List<ChatWebSocketListener> getListeners(){
        // Copying lets a listener add or remove listeners from inside a callback without changing
        // the list being iterated.
        synchronized (mChatListeners) {
            return new ArrayList<>(mChatListeners);
        }
    }

    /**
     * Called only from inside the synchronized block in webSocketDisconnected, which checks that
     * no reconnect thread is registered.
     */
    private void startWebSocketReconnectThread(){
        mReconnectThread = new WebSocketReconnectThread();
        mReconnectThread.start();
    }

    /**
     * Called from outside to report whether the app is active; clearing it ends a running
     * reconnect loop on its next tick.
     */
    public static synchronized void setAppActive(boolean active) {
        mAppActive = active;
    }

    public ChatGroup getChatGroup(int chatGroupID) {
        return mChatDataSource.getChatGroup(chatGroupID);
    }

    public void removeChatGroupsOfGroup(int groupID){
        mChatDataSource.removeChatGroupsOfGroup(groupID);
    }

    /**
     * Deletes the group, its messages and its user links in that order, without notifying
     * listeners; the callers send the notifications.
     */
    public void removeChatGroup(int chatGroupID){
        mChatDataSource.removeChatGroup(chatGroupID);
        mChatDataSource.removeChatMessagesOfGroup(chatGroupID);
        mChatDataSource.removeUsersOfChatGroup(chatGroupID);
    }

    public void setChatGroupHistoryLoaded(int chatGroupID){
        mChatDataSource.setChatGroupHistoryLoaded(chatGroupID);
    }

    public int getUnreadCount(){
        return mChatDataSource.getUnreadCount(SessionManager.getUserID(mContext));
    }

    /**
     * Sends over HTTP, not over the socket. The API's copy is stored only when there is message
     * text and the reply parsed. Attachment-only messages, with null text, are returned but not
     * stored here. The result is null when the request or parse fails.
     */
    public ChatMessage sendChatMessage(int chatGroupID, long uniqueID, String messageText, Attachment attachment){
        ChatMessage chatMessage = sendMessageToApi(chatGroupID, uniqueID, messageText, attachment);
        if(messageText != null && chatMessage != null)
            mChatDataSource.createChatMessage(chatMessage);

        return chatMessage;
    }

    private ChatMessage sendMessageToApi(int chatGroupID, long uniqueID, String messageText, Attachment attachment){
        String url = ChatURLGenerator.createChatGroupMessageURL(chatGroupID);
        HttpResponse response = HttpWrapper.doJSONPostSessionKey(url, JSONMessageBuilder.createChatMessageJSONObject(uniqueID, messageText, attachment), SessionManager.getAuthKey(mContext));
        // The API's reply, not the local input, becomes the returned message, so server-assigned
        // fields come from the response.
        return response.isSuccess() ? WebSocketMessageParser.parseChatMessageSend(response.getResponseJSON()) : null;
    }

    /**
     * This and the other socket commands below throw if the connected flag is false, so callers
     * must handle the not-connected case.
     */
    public void setChatGroupPicture(int chatGroupID, String base64Image) throws Exception {
        sendMessage(WebSocketMessageBuilder.setChatGroupPicture(chatGroupID, base64Image));
    }

    public void sendTypingStart(int chatGroupID) throws Exception {
        sendMessage(WebSocketMessageBuilder.typeStart(chatGroupID));
    }

    public void sendTypingStop(int chatGroupID) throws Exception {
        sendMessage(WebSocketMessageBuilder.typeStop(chatGroupID));
    }

    /**
     * Messages are marked read locally first, so they stay read even if the server call fails. The
     * second, server-acknowledged flag is set only on success, and only then does this return
     * true.
     */
    public boolean setChatMessagesRead(long[] chatMessageIDs){
        boolean result = false;

        String sessionKey = SessionManager.getAuthKey(mContext);

        for(Long chatMessageID : chatMessageIDs)
            mChatDataSource.setChatMessageToRead(chatMessageID);

        HttpResponse response = HttpWrapper.doPut(ChatURLGenerator.createSetChatMessageToReadURL(chatMessageIDs), sessionKey);
        if(response.isSuccess()){
            for(Long chatMessageID : chatMessageIDs)
               mChatDataSource.setChatMessageToReadReceivedByServer(chatMessageID);
            result = true;
        }

        return result;
    }

    public void setGroupNotification(int chatGroupID, boolean enabled) throws Exception {
        sendMessage(WebSocketMessageBuilder.setGroupNotification(chatGroupID, enabled));
    }

    /**
     * Syncs groups by comparing change dates. It fetches headers, downloads only the changed or
     * unknown groups, updates them locally and deletes local groups the server no longer lists. It
     * returns 1 when headers could not be fetched and 0 otherwise. For example, if the server
     * lists 1, 2 and 3, and locally 2 is current and 4 exists, groups 1 and 3 are downloaded and 4
     * is removed.
     */
    public int requestChatGroups(){
        mIsRequestingChatGroups = true;
        String authenticationHeader = SessionManager.getAuthKey(mContext);

        //get headers to verify if local cache is still valid
        List<ItemHeader> headers = getChatGroupHeaders(ChatURLGenerator.createGetChatGroupHeadersURL(), authenticationHeader);
        // A failed header request aborts before anything is removed, so a network error never
        // wipes local groups.
        if(headers == null) {
            mIsRequestingChatGroups = false;
            return 1;
        }

        List<Integer> chatGroupIDsToDownload = new ArrayList<>();
        List<Integer> chatGroupIDsInList = new ArrayList<>();//these are IDs of all the chat groups the api returned in its response
        for(ItemHeader header : headers) {
            chatGroupIDsInList.add(header.mItemID);
            // The data source decides from the header's last change date whether the local copy is
            // stale or missing.
            if(mChatDataSource.isChatGroupDownloadRequired(header.mItemID, header.mLastChangeDate))
                chatGroupIDsToDownload.add(header.mItemID);
        }

        //get chat groups from the API
        List<ChatGroup> chatGroups = getChatGroupsFromAPI(chatGroupIDsToDownload, authenticationHeader);

        //update the chat groups in the database
        for(ChatGroup chatGroup : chatGroups){
            // For an existing group, the database row is updated and then its history-loaded flag
            // is copied back onto the downloaded object, which does not carry it.
            if(mChatDataSource.doesChatGroupExist(chatGroup.mChatGroupID)){
                mChatDataSource.updateChatGroup(chatGroup);
                chatGroup.mHistoryLoaded = mChatDataSource.getChatGroupHistoryLoad(chatGroup.mChatGroupID);//copy the history loaded flag from the local database
            }
            else{
                mChatDataSource.createChatGroup(chatGroup);
            }

            // Member links are replaced only when the download includes a user list; a null list
            // leaves the existing links untouched.
            if(chatGroup.mUsers != null){
                mChatDataSource.removeUsersOfChatGroup(chatGroup.mChatGroupID);
                for (User user : chatGroup.mUsers) {
                    mChatDataSource.createChatGroupUser(chatGroup.mChatGroupID, user.mUserID);//relink every user of the chat group after the old links were removed

                    if (mChatDataSource.doesUserExist(user.mUserID))
                        mChatDataSource.updateUser(user);
                    else
                        mChatDataSource.createUser(user);
                }

            }
        }

        //local chat groups whose ID is not in the set of IDs received from the api are deleted as well
        List<Integer> chatGroupsToRemove = mChatDataSource.getChatGroupIDsNotInList(chatGroupIDsInList);
        for(Integer chatGroupIDToRemove : chatGroupsToRemove) {
            removeChatGroup(chatGroupIDToRemove);// removes the chat group, its chat messages and its chat group users
            // The timestamp is rewritten once per removed group; one write would be enough to mark
            // the change.
            setChatGroupsChangedFlag();//report changed at least once anyway
        }

        //if we did in fact update some chatgroups mark them as changed
        if(chatGroups.size() > 0) {
            try {
                setChatGroupsChangedFlag();
            } catch (Exception e) {
                Log.e(TAG, "requestChatGroups: ", e);
            }
        }

        // Both exit paths clear this flag, so a later sync is not blocked.
        mIsRequestingChatGroups = false;
        return 0;
    }

    /**
     * Returns null when the request fails, which requestChatGroups treats as a reason to stop.
     */
    private List<ItemHeader> getChatGroupHeaders(String url, String authenticationHeader){
        List<ItemHeader> headers = null;
        HttpResponse response = HttpWrapper.doJSONGet(url, authenticationHeader);
        if(response.isSuccess())
            headers = JSONMessageParser.parseChatGroupHeaders(response.getResponseJSON());

        return headers;
    }

    /**
     * A failed request yields an empty list, so requestChatGroups then updates nothing but still
     * runs its removal step.
     */
    private List<ChatGroup> getChatGroupsFromAPI(List<Integer> chatGroupIDs, String sessionKey){
        List<ChatGroup> chatGroups;

        HttpResponse response = HttpWrapper.doJSONGet(ChatURLGenerator.createGetChatGroupsURL(chatGroupIDs), sessionKey);

        //parse response
        if(!response.isSuccess())
            chatGroups = Collections.emptyList();
        else {
            JSONObject json = response.getResponseJSON();
            //parse response
            chatGroups = JSONMessageParser.parseChatGroups(json);
        }

        return chatGroups;
    }

    /**
     * Fetches pending messages from the server, applies the server's list of removed message IDs,
     * stores new messages and updates each group's last message and unread count. It then notifies
     * listeners. It returns null on HTTP failure and the parsed list otherwise.
     */
    private List<ChatMessage> requestChatMessages(){
        mIsRequestingChatMessages = true;
        List<ChatMessage> chatMessages;

        String sessionKey = SessionManager.getAuthKey(mContext);

        HttpResponse response = HttpWrapper.doJSONGet(ChatURLGenerator.createGetChatMessagesURL(), sessionKey);

        //parse response
        if(!response.isSuccess()) {
            chatMessages  = null;
            mIsRequestingChatMessages = false;
        }
        else {
            JSONObject json = response.getResponseJSON();

            //parse response
            chatMessages = JSONMessageParser.parseChatMessages(json);

            // Removals are applied before new messages are stored, deleting the row, cached
            // attachment files and attachment rows for each ID.
            int[] chatMessageIDsRemoved = JSONMessageParser.parseChatMessageIDsRemoved(json);
            if(chatMessageIDsRemoved != null){
                for(int chatMessageIDRemoved : chatMessageIDsRemoved){
                    int chatGroupID = mChatDataSource.getGroupIDOfMessage(chatMessageIDRemoved);
                    mChatDataSource.removeChatMessage(chatMessageIDRemoved);

                    List<Attachment> attachments = mChatDataSource.getChatMessageAttachments(chatMessageIDRemoved);
                    for(Attachment attachment : attachments) {

                        //remove picture cache
                        if (attachment.isImage())
                            FileCacher.removeMessagePicture(mContext, attachment.mServerFileName);
                        else
                            FileCacher.removeMessageFile(mContext, attachment.mServerFileName);
                    }
                    mChatDataSource.removeChatMessageAttachments(chatMessageIDRemoved);

                    //trigger event only when chatgroup exists
                    if (chatGroupID > 0)
                        for (ChatWebSocketListener listener : getListeners())
                            listener.onChatMessageRemoved(chatGroupID, chatMessageIDRemoved);
                }
            }

            //set to true once the chat groups have been requested for an unknown chat group
            boolean requestedGroups = false;

            // Listeners and the unread broadcast are reached only when the message list parsed; a
            // null list skips both.
            if( chatMessages != null) {
                /*
                    loop through messages, group the messages in chat groups check: if it is in the database
                    if it is set last chat message of chat group and if unread notify chat group
                 */
                for(ChatMessage cm : chatMessages) {
                    if (cm != null) {
                        // One existence check drives both the insert and the unread increment, so
                        // a message delivered twice is stored once and counted once.
                        boolean exists = mChatDataSource.doesChatMessageExits(cm.mMessageID);
                        if(!exists)
                            mChatDataSource.createChatMessage(cm);

                        // The group is read before any download. For the message that triggers the
                        // download, currentGroup stays null, so that message updates no group
                        // object; later messages of the same group in the batch find the stored
                        // group.
                        ChatGroup currentGroup = mChatDataSource.getChatGroup(cm.mGroupID);
                        //chat group might not be available we need to download
                        if(currentGroup == null && !requestedGroups){
                            // Groups are downloaded at most once per batch, however many messages
                            // point at unknown groups.
                            requestChatGroups(); //is done blocking call
                            requestedGroups = true;
                        }

                        if (currentGroup != null) {
                            // Updates the group object returned by the data source with this
                            // message and, for new messages, raises its unread count.
                            currentGroup.setLastChatMessage(cm);
                            if(!exists)
                                currentGroup.increaseUnreadCount();
                        }
                    }

                }

            // The unread broadcast goes out whenever the batch is non-empty, even if every message
            // was already stored.
            if(chatMessages.size() > 0)
                notifyChatMessagesUnreadChanged();

            for (ChatWebSocketListener listener : getListeners())
                listener.onChatMessagesReceived(chatMessages);
            }

            // Cleared on both the success and failure paths so the next sync can request messages
            // again.
            mIsRequestingChatMessages = false;
        }

        return chatMessages;
    }

    /**
     * Fetches one page of a group's history, selected by group, last message ID and count, and
     * stores messages not yet present. It returns null on HTTP failure.
     */
    public List<ChatMessage> requestChatMessages(int groupID, long lastMessageID, int count){
        List<ChatMessage> chatMessages;

        String sessionKey = SessionManager.getAuthKey(mContext);

        HttpResponse response = HttpWrapper.doJSONGet(ChatURLGenerator.createChatGroupGetMessagesURL(groupID, lastMessageID, count), sessionKey);

        //parse response
        if(!response.isSuccess())
            chatMessages  = null;
        else {
            JSONObject json = response.getResponseJSON();

            //parse response
            chatMessages = JSONMessageParser.parseChatMessagesItems(json);
            if( chatMessages != null) {
                boolean newMessageReceived = false;

                for(ChatMessage cm : chatMessages) {
                    if (cm != null) {
                        if(!mChatDataSource.doesChatMessageExits(cm.mMessageID)){
                            mChatDataSource.createChatMessage(cm);
                        }
                        // Set for any non-null entry, stored before or not, so any non-empty page
                        // triggers the unread broadcast.
                        newMessageReceived = true;
                    }
                }

                if (newMessageReceived)
                    notifyChatMessagesUnreadChanged();

            }
        }

        return chatMessages;
    }

    /**
     * Receipt errors are only logged, so a lost receipt does not stop handling of the message that
     * caused it.
     */
    private void setMessageReceived(long sendID){
        try {
            sendMessage(WebSocketMessageBuilder.setMessageReceived(sendID));
        }
        catch(Exception ex){
            Log.e(TAG, "error sending message received " + ex.toString());
        }
    }

    public void removeChatMessage(long chatMessageID) throws Exception {
        sendMessage(WebSocketMessageBuilder.removeChatMessage(chatMessageID));
    }

    /**
     * Creates the group over HTTP. On success, it stores the server's copy marked as
     * history-loaded, links and updates its members, and tells listeners. It returns null when the
     * request fails or the reply does not parse.
     */
    public ChatGroup createChatGroup(String description, int groupID, boolean privateGroup, int[] userIDs) {
        String sessionKey = SessionManager.getAuthKey(mContext);

        HttpResponse response = HttpWrapper.doJSONPostSessionKey(ChatURLGenerator.createMakeChatGroupURL(), JSONMessageBuilder.createChatGroupJSON(description, groupID, privateGroup, userIDs), sessionKey);

        ChatGroup chatGroup;
        //parse response
        if (!response.isSuccess()) {
            chatGroup = null;
        }
        else {
            JSONObject json = response.getResponseJSON();
            //parse response
            chatGroup = WebSocketMessageParser.parseChatGroup(json);
            if (chatGroup != null) {
                chatGroup.mHistoryLoaded = true;
                mChatDataSource.createChatGroup(chatGroup);
                if (chatGroup.mUsers != null) {
                    for (User user : chatGroup.mUsers) {
                        mChatDataSource.createChatGroupUser(chatGroup.mChatGroupID, user.mUserID);

                        if (mChatDataSource.doesUserExist(user.mUserID))
                            mChatDataSource.updateUser(user);
                        else
                            mChatDataSource.createUser(user);
                    }
                }

                for (ChatWebSocketListener listener : getListeners())
                    listener.onChatGroupAdded(chatGroup);

            }
        }

        return chatGroup;
    }

    /**
     * Local rows are removed and listeners told only when the server accepted the leave; on
     * failure nothing changes locally.
     */
    public boolean leaveChatGroup(int chatGroupID){
        boolean result = false;

        HttpResponse response = HttpWrapper.doEmptyPost(ChatURLGenerator.createLeaveChatGroupURL(chatGroupID), SessionManager.getAuthKey(mContext));
        if(response.isSuccess()){
            mChatDataSource.removeChatGroup(chatGroupID);
            mChatDataSource.removeChatMessagesOfGroup(chatGroupID);
            mChatDataSource.removeUsersOfChatGroup(chatGroupID);

            for (ChatWebSocketListener listener : getListeners())
                listener.onChatGroupRemoved(chatGroupID);

            result = true;
        }

        return result;
    }

    /**
     * Same local cleanup and notification as leaveChatGroup, but the server call is a delete of
     * the group itself.
     */
    public boolean deleteChatGroup(int chatGroupID){
        boolean result = false;

        HttpResponse response = HttpWrapper.doDelete(ChatURLGenerator.createChatGroupURL(chatGroupID), SessionManager.getAuthKey(mContext));
        if(response.isSuccess()){
            mChatDataSource.removeChatGroup(chatGroupID);
            mChatDataSource.removeChatMessagesOfGroup(chatGroupID);
            mChatDataSource.removeUsersOfChatGroup(chatGroupID);

            for (ChatWebSocketListener listener : getListeners())
                listener.onChatGroupRemoved(chatGroupID);

            result = true;
        }

        return result;
    }

    public void addUserToChatGroup(int chatGroupID, int userID) throws Exception {
        sendMessage(WebSocketMessageBuilder.addUserToChatGroup(chatGroupID, userID));
    }

    public void removeUserFromChatGroup(int chatGroupID, int userID) throws Exception {
        sendMessage(WebSocketMessageBuilder.removeUserFromChatGroup(chatGroupID, userID));
    }

    /**
     * Checks the shared connected flag rather than mClient, and throws instead of queueing, so
     * nothing is sent while disconnected.
     */
    private void sendMessage(JSONObject message) throws Exception {
        if(!mWebSocketConnected){
            Log.d(TAG, "not sending message, connection not active");
            throw new Exception("web socket not connected");
        }
        else
            mClient.send(message.toString());
    }

    /**
     * Stores the current time in milliseconds under the preference key chatGroupsLastChangeDate,
     * written asynchronously through apply().
     */
    private void setChatGroupsChangedFlag(){
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putLong("chatGroupsLastChangeDate", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    /**
     * Polls every 50 ms while disconnected, not terminating and the app is active, and tries a
     * fresh initWebSocket and connect once each interval passes. If the app is inactive when it
     * starts, the loop exits at once.
     */
    private class WebSocketReconnectThread extends Thread {
        private long mLastCheck = 0;

        @Override
        public void run() {
            Log.d(TAG, "Entering reconnect thread");
            while(!mWebSocketConnected && !mTerminatingService && mAppActive)
            {
                try {
                    sleep(50);
                    mLastCheck = mLastCheck + 50;
                    // The check is strictly greater, so an attempt happens after 101 ticks, or
                    // 5050 ms. The counter then restarts for the next attempt.
                    if(mLastCheck > RECONNECT_INTERVAL){//still not connected after the reconnect interval, try to reconnect
                        mLastCheck = 0;
                        Log.d(TAG, "WebSocket not connected try to reconnect");
                        initWebSocket();
                        if(mClient != null) {
                            Log.d(TAG, "calling connect from reconnect thread");
                            mClient.connect();
                        }
                        else
                            Log.d(TAG, "Client null, unable to connect in reconnect thread");
                    }
                } catch (InterruptedException e) {
                    //catch block for when the waiting thread's sleep is interrupted
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            try {
                Log.d(TAG, "WebSocket connected stopping reconnect thread");
                // Clearing the field lets a later teardown in webSocketDisconnected start a new
                // reconnect thread.
                mReconnectThread = null;
            } catch (Throwable ex) {
                Log.e(TAG, ex.toString());
            }
        }

    }

    /**
     * Drops the connection when nothing arrives for TIMEOUT. Runs while connected, not
     * terminating and still the registered thread, checking every CHECK_INTERVAL ms.
     */
    private class TimeOutThread extends Thread {
        /**
         * Milliseconds elapsed in the current window, counted in CHECK_INTERVAL steps.
         */
        private long mLastCheck = 0;
        private final long CHECK_INTERVAL = 50;

        @Override
        public void run() {
            Log.d(TAG, "Starting timeout thread");
            // The identity check ends the loop once stopThread or a newer connection replaces this
            // thread.
            while(mWebSocketConnected && !mTerminatingService && mTimOutThread == this)
            {
                try {
                    sleep(CHECK_INTERVAL);
                    mLastCheck = mLastCheck + CHECK_INTERVAL;
                    // With 50 ms ticks and a strict comparison, a window closes after 601 ticks,
                    // or 30050 ms.
                    if(mLastCheck > TIMEOUT){
                        mLastCheck = 0;
                        // The flag is reset at each window's end, so each window needs at least
                        // one frame. For example, with one frame at 10 s and then silence, the
                        // first window passes and the second, ending near 60 s, disconnects.
                        // Silence is therefore caught after about 30 to 60 seconds.
                        if(!mMessageReceived){
                            Log.d(TAG, "No message received. Time out!");
                            // Teardown calls stopThread, so this loop ends on its next check.
                            webSocketDisconnected();
                        }
                        mMessageReceived = false;//reset message received so we can check on it again
                    }
                } catch (InterruptedException e) {
                    //catch block for when the waiting thread's sleep is interrupted
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }
            try {
                Log.d(TAG, "WebSocket no longer connected stopping time out thread");
                // The field is cleared only if it still points at this thread, so a newer timeout
                // thread started by connected() stays registered.
                if (mTimOutThread == this) mTimOutThread = null;
            } catch (Throwable ex) {
                Log.e(TAG, ex.toString());
            }
        }

        /**
         * This only clears the field so that connected() can start a fresh thread. The running
         * loop ends by itself on its next tick, as it is no longer the registered thread.
         */
        void stopThread(){
            try {
                Log.d(TAG, "Received stop timeout thread request");
                mTimOutThread = null;
            } catch (Throwable ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

}
