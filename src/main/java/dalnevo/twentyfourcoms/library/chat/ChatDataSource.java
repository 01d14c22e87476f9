package dalnevo.twentyfourcoms.library.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatDataSource {

    private SQLiteDatabase mDatabase;

    private ChatSqlLiteHelper mDbHelper;

    private static ChatDataSource mInstance = null;

    private String mKey;

    //
    // Factory Methods
    //
    public static synchronized ChatDataSource getInstance(Context context) {

        if (mInstance == null) {
            // The key is read from the session only when the singleton is built. It is read again
            // only after close() clears mInstance.
            mInstance = new ChatDataSource(context, SessionManager.getPassword(context));
        } else {
            // as a call to open the database returns instantly if it is already open we make an additional call here
            // to ensure that if the databse has been closed its reopened here.
            mInstance.checkDatabaseOpen();
        }

        return mInstance;
    }


    private ChatDataSource(Context context, String password) {

        // With no key the helper stays null, so open() always throws and mDatabase stays null.
        // Every do* helper then falls back to its default: 0 rows, 0 for an insert, or a null
        // cursor.
        if (password == null || password.isEmpty()) {

            Log.e(ChatDataSource.class.getSimpleName(), "trying to create chat database with empty key");

        } else {

            this.mDbHelper = new ChatSqlLiteHelper(context);
            mKey = password;

            checkDatabaseOpen();
        }

    }

    public void open() throws SQLException {

        if (mDbHelper == null) {

            throw new SQLException("database helper is null");
        }

        // The stored session password is the key for the encrypted database. Without a helper, the
        // SQLException is caught by checkDatabaseOpen.
        mDatabase = mDbHelper.getWritableDatabase(mKey);
    }

    /**
     * Execute an update on the database conditional on the database being open. This is to ensure that the open state only has to be
     * checked once for all use cases.
     *
     * @param tableName   table to update
     * @param values      content values to update the database with for the specified table.
     * @param whereClause The optional WHERE clause to apply when updating. Passing null will update all rows.
     * @param whereArgs   You may include ?s in the where clause, which will be replaced by the values from whereArgs. The values will be bound as
     *                    Strings.
     * @return the number of rows affected
     */
    private int doUpdate(String tableName, ContentValues values, String whereClause, String[] whereArgs) {

        // Reopens a closed database first, so a singleton whose database was closed elsewhere
        // still works.
        checkDatabaseOpen();

        int rowCount = 0;

        if (mDatabase != null && mDatabase.isOpen()) {

            rowCount = mDatabase.update(tableName, values, whereClause, whereArgs);

        }

        return rowCount;
    }

    /**
     * Execute an insert on the database conditional on the database being open. This is to ensure that the open state only has to be checked
     * once for all use cases.
     *
     * @param tableName for the insert statement
     * @param values    content values to insert into the database for the specified table.
     * @return the row ID of the newly inserted row, -1 if an error occurred, or 0 if the database is closed
     */
    private long doInsert(String tableName, ContentValues values) {

        checkDatabaseOpen();

        long id = 0;

        if (mDatabase != null && mDatabase.isOpen()) {

            // The insert result is -1 on a constraint or other insert error. 0 here means only
            // that the database was not open.
            id = mDatabase.insert(tableName, null, values);
        }

        return id;
    }

    /**
     * Execute an raw query on the database conditional on the database being open. This is to ensure that the open state only has to be checked
     * once for all use cases.
     *
     * @param sql           the SQL query. The SQL string must not be ; terminated.
     * @param selectionArgs You may include ?s in the SQL query, which will be replaced by the values from selectionArgs. The values will be bound
     *                      as Strings.
     * @return c the database cursor or null if the database is closed,
     */
    private Cursor doRawQuery(String sql, String[] selectionArgs) {

        checkDatabaseOpen();

        Cursor c = null;

        if (mDatabase != null && mDatabase.isOpen()) {

            c = mDatabase.rawQuery(sql, selectionArgs);
            // Positioning on the first row lets callers loop on isAfterLast() straight away. An
            // empty result is already after last.
            c.moveToFirst();

        }

        return c;
    }

    /**
     * Execute an delete on the database conditional on the database being open. This is to ensure that the open state only has to be checked
     * once for all use cases.
     *
     * @param selectionArgs You may include ?s in the SQL query, which will be replaced by the values from selectionArgs. The values will be bound
     *                      as Strings.
     * @param tabelName     table to execute the statement on
     * @param selection     The optional WHERE clause to apply when deleting. Passing null will delete all rows.
     * @return an int of the number of rows affected
     */
    private int doDelete(String tabelName, String selection, String[] selectionArgs) {

        checkDatabaseOpen();

        int result = 0;

        if (mDatabase != null && mDatabase.isOpen()) {

            result = mDatabase.delete(tabelName, selection, selectionArgs);
        }

        return result;
    }

    /**
     * Execute a select on the database conditional on the database being open. This is to ensure that the open state only has checked once for
     * all use cases.
     *
     * @param tableName     table to execute the statement on
     * @param columns       A list of which columns to return. Passing null will return all columns, which is discouraged
     * @param selection     A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in
     *                      the selection. The values will be bound as Strings.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @return c the database cursor or null if the database is closed
     */
    private Cursor doSelect(String tableName, String[] columns, String selection, String[] selectionArgs, String orderBy) {

        checkDatabaseOpen();

        Cursor c = null;

        if (mDatabase != null && mDatabase.isOpen()) {

            c = mDatabase.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
            // Callers read the current row directly and loop on isAfterLast(), so the cursor must
            // start on row 0.
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Execute a select on the database conditional on the database being open. This is to ensure that the open state only has checked once for
     * all use cases.
     *
     * @param tableName     table to execute the statement on
     * @param columns       A list of which columns to return. Passing null will return all columns, which is discouraged
     * @param selection     A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null
     *                      will return all rows for the given table.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in
     *                      the selection. The values will be bound as Strings.
     * @param orderBy       How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the
     *                      default sort order, which may be unordered.
     * @param limit         A LIMIT clause. Passing null denotes no LIMIT clause.
     * @return c the database cursor or null if the database is closed
     */
    private Cursor doSelectLimit(String tableName, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {

        checkDatabaseOpen();

        Cursor c = null;

        if (mDatabase != null && mDatabase.isOpen()) {

            c = mDatabase.query(tableName, columns, selection,
                    selectionArgs, null, null, orderBy, limit);
            // Same first-row rule as doSelect. The limit is passed as text, for example "20".
            c.moveToFirst();
        }

        return c;
    }

    /**
     * delete the database file from the file system
     */
    public void deleteDataBase(Context context) {

        if (context != null) {
            context.deleteDatabase(getDataBaseName());
        }

    }

    public boolean databaseObjectCreated() {
        return mDatabase != null;
    }

    private String getDataBaseName() {

        // The path comes from the open database object. A file can be located only after the
        // database has been opened at least once.
        String name = mDatabase == null ? "" : mDatabase.getPath();

        return name;
    }

    /**
     * Closes the database helper and clears the singleton instance.
     */
    public void close() {

        if (mDbHelper != null) {
            mDbHelper.close();
        }

        // Clearing the singleton makes the next getInstance build a new instance and read the
        // session password again.
        mInstance = null;
    }

    /**
     * Ensure that the database is open. If the database is closed it is reopened.
     */
    private void checkDatabaseOpen() {

        if (mDatabase == null || !mDatabase.isOpen()) {
            try {
                open();
            } catch (SQLException e1) {
                // problem with database ensure it is null
                mDatabase = null;
                Log.d(ChatDataSource.class.getSimpleName(), "error opening database " + e1.toString());
            }

        }
    }

    public boolean doesChatMessageExits(long messageID) {

        checkDatabaseOpen();

        Cursor cursor = doSelect("chatmessages", new String[]{"_id"},
                "_id = ?",
                new String[]{String.valueOf(messageID)}, null);

        // without a cursor the message is assumed to exist
        boolean exists = true;

        if (cursor != null) {
            exists = cursor.getCount() > 0;

            cursor.close();
        }

        return exists;
    }

    /**
     * Creates a new chat message record in the database.
     *
     * @param chatMessage
     * @return the row ID of the new message, or 0 if it was not inserted
     */
    public long createChatMessage(ChatMessage chatMessage) {

        ContentValues values = new ContentValues();
        values.put("_id", chatMessage.mMessageID);

        values.put("groupID", chatMessage.mGroupID);
        values.put("message", chatMessage.mMessage);
        values.put("facebookID", chatMessage.mFacebookID);
        values.put("userID", chatMessage.mUserID);
        values.put("username", chatMessage.mUsername);
        values.put("read", chatMessage.mRead);
        values.put("readdelivered", chatMessage.mReadReceivedByServer);
        values.put("received", chatMessage.mReceived);
        values.put("createdate", chatMessage.mMessageDate);

        long id = doInsert("chatmessages", values);

        // Only a closed database gives 0 and skips the attachments. Any other result, including
        // -1, goes on to insert them.
        if (id == 0) {
            return 0;
        }

        for (Attachment attachment : chatMessage.mAttachments) {
            // Attachments are keyed by the message's own ID, the same value written to _id above.
            createChatMessageAttachment(chatMessage.mMessageID, attachment);
        }

        return id;
    }

    /**
     * Sets the notification for this chat group. If the notification parameter is set to true notifications will be enabled for this chat group.
     * Otherwise no notifications will be sent.
     *
     * @param chatGroupID
     * @param notification
     */
    public void setChatGroupNotification(int chatGroupID, boolean notification) {

        ContentValues values = new ContentValues();
        values.put("notification", notification);

        doUpdate("chatgroups", values, "_id = ?", new String[]{String.valueOf(chatGroupID)});
    }

    public void removeChatMessagesOfGroup(int chatGroupID) {
        doDelete("chatmessages", "groupID = ?",
                new String[]{String.valueOf(chatGroupID)});
    }

    public void removeChatMessage(int messageID) {
        doDelete("chatmessages", "_id = ?",
                new String[]{String.valueOf(messageID)});
    }

    public void removeChatMessageAttachments(int messageID) {
        doDelete("chatmessageattachments", "message_ID = ?",
                new String[]{String.valueOf(messageID)});
    }

    /**
     * Creates a new chat message attachment in the database.
     *
     * @param messageID
     * @param attachment
     * @return the row ID of the new attachment, or 0 if it already exists
     */
    public long createChatMessageAttachment(long messageID, Attachment attachment) {

        long result = 0;

        // Duplicates are detected by message ID plus server file name. An existing pair returns 0
        // and nothing is inserted.
        if (!doesMessageAttachmentExits(messageID, attachment)) {

            ContentValues values = new ContentValues();
            values.put("message_ID", messageID);
            values.put("filename", attachment.mFileName);
            values.put("extension", attachment.mExtension);
            values.put("serverfilename", attachment.mServerFileName);

            long id = doInsert("chatmessageattachments", values);

            result = id;
        }

        return result;
    }

    public boolean doesMessageAttachmentExits(long messageID, Attachment attachment) {

        checkDatabaseOpen();

        Cursor cursor = doSelect("chatmessageattachments",
                new String[]{"_id"},
                "message_ID = ? AND serverfilename = ? ",
                new String[]{String.valueOf(messageID), attachment.mServerFileName},
                null);

        // without a cursor the attachment is assumed to exist
        boolean exists = true;

        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }

        return exists;
    }

    /**
     * Creates a new user in the database.
     *
     * @param user
     */
    public void createUser(User user) {

        ContentValues values = new ContentValues();
        values.put("_id", user.mUserID);
        values.put("email", user.mEmail);
        values.put("username", user.mUsername);
        values.put("facebookID", user.mFacebookID);

        doInsert("users", values);
    }

    /**
     * Updates a user in the database.
     *
     * @param user
     */
    public void updateUser(User user) {

        ContentValues values = new ContentValues();
        values.put("email", user.mEmail);
        values.put("username", user.mUsername);
        values.put("facebookID", user.mFacebookID);

        doUpdate("users", values, "_id = ? ", new String[]{String.valueOf(user.mUserID)});
    }

    /**
     *
     * @param userID
     * @return true if the user already exist in the database
     */
    public boolean doesUserExist(int userID) {

        Cursor cursor = doSelect("users",
                new String[]{"_id"},
                "_id = ?",
                new String[]{String.valueOf(userID)},
                null);

        // Unlike the message and attachment checks, a closed database reports false here.
        boolean exist = false;

        if (cursor != null) {
            exist = cursor.getCount() > 0;
            cursor.close();
        }

        return exist;
    }

    public void setUserHasProfilePicture(int userID, boolean hasProfilePicture) {

        ContentValues values = new ContentValues();
        values.put("hasprofilepicture", hasProfilePicture);

        doUpdate("users", values, "_id = ?",
                new String[]{String.valueOf(userID)});

    }

    /**
     * Returns all of the users from the database.
     *
     * @return the users, or an empty list if the database is closed
     */
    public List<User> getUsers() {

        Cursor cursor = doSelect("users", ChatSqlLiteHelper.USER_COLUMNS, null, null, null);

        // A closed database yields an immutable empty list. Otherwise the list is presized to the
        // row count.
        List<User> users = cursor == null ? Collections.<User>emptyList() : new ArrayList<User>(cursor.getCount());

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                User user = cursorToUser(cursor);

                users.add(user);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return users;
    }

    public User getUser(int userID) {

        Cursor cursor = doSelect("users", ChatSqlLiteHelper.USER_COLUMNS, "_id = ?",
                new String[]{String.valueOf(userID)}, null);

        User user = null;

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                // If several rows match, the last one read wins. No match or a closed database
                // returns null.
                user = cursorToUser(cursor);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return user;
    }

    public void setChatMessagesOfGroupToRead(int chatGroupID) {

        checkDatabaseOpen();

        ContentValues values = new ContentValues();
        // Read flags are stored as 1, the only value the cursor mappers treat as true.
        values.put("read", 1);

        doUpdate("chatmessages", values,
                "groupID = ?",
                new String[]{String.valueOf(chatGroupID)});
    }

    public void setChatMessageToRead(long chatMessageID) {

        checkDatabaseOpen();

        ContentValues values = new ContentValues();
        values.put("read", 1);

        doUpdate("chatmessages", values,
                "_id = ?",
                new String[]{String.valueOf(chatMessageID)});
    }

    public void setChatMessageToReadReceivedByServer(long chatMessageID) {

        checkDatabaseOpen();

        ContentValues values = new ContentValues();
        // readdelivered is the column written from mReadReceivedByServer in createChatMessage.
        values.put("readdelivered", 1);

        doUpdate("chatmessages", values,
                "_id = ?",
                new String[]{String.valueOf(chatMessageID)});
    }

    public void setChatMessagesToRead(long[] chatMessageIDs) {

        checkDatabaseOpen();

        // build the list of message ids for the IN clause
        String messageIDs = "";

        for (int i = 0; i < chatMessageIDs.length; i++) {

            if (i == 0) {
                messageIDs = String.format(Locale.US, "'%d'", chatMessageIDs[i]);
            } else {
                messageIDs = String.format(Locale.US, "%s, '%d'", messageIDs, chatMessageIDs[i]);
            }
        }

        ContentValues values = new ContentValues();
        values.put("read", 1);

        // For IDs {5, 7} the IN list built above is "'5', '7'", each ID quoted and joined with ",
        // ".
        doUpdate("chatmessages", values, "_id IN ("
                + messageIDs + ")", null);
    }

    /**
     * Creates a new chat group in the database.
     *
     * @param chatGroup
     */
    public void createChatGroup(ChatGroup chatGroup) {

        ContentValues values = new ContentValues();
        values.put("_id", chatGroup.mChatGroupID);

        values.put("groupID", chatGroup.mGroupID);
        values.put("userID", chatGroup.mOwnerUserID);
        values.put("description", chatGroup.mDescription);
        values.put("private", chatGroup.mPrivate);
        values.put("organisationchat", chatGroup.mOrganisationChat);
        values.put("notification", chatGroup.mNotificationEnabled);
        values.put("hasicon", chatGroup.mHasIcon);
        values.put("lastchangedate", chatGroup.mLastChangeDate);
        values.put("historyloaded", chatGroup.mHistoryLoaded);

        doInsert("chatgroups", values);
    }

    public boolean isChatGroupDownloadRequired(int chatGroupID, long lastChangeDate) {

        Cursor cursor = doSelect("chatgroups",
                new String[]{"_id"},
                "_id = ? AND lastchangedate = ?",
                new String[]{String.valueOf(chatGroupID), String.valueOf(lastChangeDate)},
                null);

        // A download is needed when no row matches both the ID and the stored change date, meaning
        // the group is missing or has changed. A closed database reports false.
        boolean isDownloadRequired = false;

        if (cursor != null) {
            isDownloadRequired = cursor.getCount() <= 0;
            cursor.close();
        }

        return isDownloadRequired;
    }

    public boolean getChatGroupHistoryLoad(int chatGroupID) {

        Cursor cursor = doSelect("chatgroups",
                new String[]{"historyloaded"},
                "_id = ? ",
                new String[]{String.valueOf(chatGroupID)},
                null);

        boolean historyLoaded = false;

        if (cursor != null && cursor.getCount() != 0) {
            // Only a stored 1 counts as loaded. No row or a closed database gives false.
            historyLoaded = cursor.getInt(0) == 1;
        }

        if (cursor != null) {
            cursor.close();
        }

        return historyLoaded;
    }

    public List<ChatGroup> getChatGroups(int userID) {

        Cursor cursor = doSelect("chatgroups", ChatSqlLiteHelper.CHAT_GROUP_COLUMNS, null, null, null);

        List<ChatGroup> chatGroups = cursor == null ?
                Collections.<ChatGroup>emptyList() : new ArrayList<ChatGroup>(cursor.getCount());

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                ChatGroup chatGroup = cursorToChatGroup(cursor);

                chatGroups.add(chatGroup);

                // Each group costs several extra queries: members, each member's user row, the
                // last message with its attachments, and the unread count.
                int[] idArray = getUserIDsOfChatGroup(chatGroup.mChatGroupID);

                chatGroup.mUsers = new ArrayList<>(idArray.length);

                for (int i = 0; i < idArray.length; i++) {
                    // getUser returns null for an ID with no users row, so mUsers may hold null
                    // entries.
                    chatGroup.mUsers.add(getUser(idArray[i]));
                }

                // The last message is the one with the highest _id in the group, or null if the
                // group has none.
                chatGroup.setLastChatMessage(getLastChatMessageOfGroup(chatGroup.mChatGroupID));

                // Counts only messages with read = 0 that were not written by userID.
                chatGroup.mUnreadMessageCount = getChatGroupUnreadCount(chatGroup.mChatGroupID, userID);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return chatGroups;
    }

    public ChatGroup getChatGroup(int chatgroupID) {

        Cursor cursor = doSelect("chatgroups", ChatSqlLiteHelper.CHAT_GROUP_COLUMNS,
                "_id = ?",
                new String[]{String.valueOf(chatgroupID)},
                null);

        ChatGroup chatGroup = null;

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                chatGroup = cursorToChatGroup(cursor);

                int[] idArray = getUserIDsOfChatGroup(chatGroup.mChatGroupID);

                chatGroup.mUsers = new ArrayList<>(idArray.length);

                for (int i = 0; i < idArray.length; i++) {
                    chatGroup.mUsers.add(getUser(idArray[i]));
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        return chatGroup;
    }

    List<Integer> getChatGroupIDsNotInList(List<Integer> idList) {

        String idString = "";

        for (int i = 0; i < idList.size(); i++) {

            if (i == 0) {
                idString = String.format("'%s'", String.valueOf(idList.get(i)));
            } else {
                idString = String.format(Locale.getDefault(), idString + ", '%s'", String.valueOf(idList.get(i)));
            }
        }

        // For idList [3, 8] this runs "SELECT _id FROM chatgroups WHERE _id NOT IN ('3', '8')",
        // returning locally stored chat groups that the list does not name.
        Cursor cursor = doRawQuery(String.format("SELECT _id FROM  chatgroups WHERE _id NOT IN (%s) ", idString), null);

        List<Integer> idsNotInList = cursor == null ?
                new ArrayList<Integer>() : new ArrayList<Integer>();


        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                idsNotInList.add(cursor.getInt(0));

                cursor.moveToNext();
            }

            cursor.close();
        }

        return idsNotInList;
    }

    public ChatGroup getPrivateChatGroup(int friendUserID) {

        // The private = 1 filter applies to chatgroups. Only the first matching group is returned,
        // loaded in full through getChatGroup.
        String selectQuery = "SELECT chatgroups._id" +
                " FROM chatgroupusers " +
                " LEFT JOIN chatgroups ON (chatgroups._id = chatgroupusers.chatgroup_ID)" +
                " WHERE chatgroupusers.userID = ? AND " +
                "private = 1";

        Cursor cursor = doRawQuery(selectQuery, new String[]{String.valueOf(friendUserID)});

        ChatGroup chatgroup = null;

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                chatgroup = getChatGroup(cursor.getInt(0));
            }

            cursor.close();
        }

        return chatgroup;
    }

    public List<User> getUsersOfChatGroup(int chatGroupID) {

        int[] idArray = getUserIDsOfChatGroup(chatGroupID);

        List<User> users = new ArrayList<>(idArray.length);

        for (int i = 0; i < idArray.length; i++) {
            users.add(getUser(idArray[i]));
        }

        return users;
    }

    public int getChatGroupUnreadCount(int chatGroupID, int userID) {

        Cursor cursor = doSelect("chatmessages", new String[]{"_id"},
                "groupID = ? AND " +
                        "read = 0 AND " +
                        "userID != ?",
                new String[]{String.valueOf(chatGroupID), String.valueOf(userID)}, null);

        int unReadCount = 0;

        if (cursor != null) {

            unReadCount = cursor.getCount();

            cursor.close();
        }

        return unReadCount;
    }

    public int getUnreadCount(int userID) {

        String selectQuery = "SELECT count(*) FROM chatmessages" +
                " WHERE read = 0 AND " +
                "userID != ?";

        Cursor cursor = doRawQuery(selectQuery, new String[]{String.valueOf(userID)});

        int unReadCount = 0;

        if (cursor != null) {

            // doRawQuery has already moved to the first row, so the single count(*) value is
            // readable at once.
            unReadCount = cursor.getInt(0);

            cursor.close();
        }

        return unReadCount;
    }

    public List<ChatMessage> getUnReadMessages(int userID) {

        Cursor cursor = doSelect("chatmessages",
                ChatSqlLiteHelper.CHAT_MESSAGE_COLUMNS,
                "read = 0 "
                        + "AND userID != ?",
                new String[]{String.valueOf(userID)}, null);

        List<ChatMessage> messages = cursor == null ?
                Collections.<ChatMessage>emptyList() : new ArrayList<ChatMessage>();

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                ChatMessage chatMessage = cursorToChatMessage(cursor);

                messages.add(chatMessage);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return messages;
    }

    public long[] getChatGroupUnreadMessageIDs(int groupID, int userID) {

        // Filters on readdelivered, the flag set by setChatMessageToReadReceivedByServer, not on
        // read. Messages sent by userID are excluded.
        Cursor cursor = doSelect("chatmessages",
                new String[]{"_id"},
                "groupID = ? AND " +
                        "readdelivered = 0 AND " +
                        "userID != ?",
                new String[]{String.valueOf(groupID), String.valueOf(userID)}, null);

        // The array is sized from the row count so the loop can fill it by index. A closed
        // database gives an empty array.
        long[] ids = cursor == null ? new long[0] : new long[cursor.getCount()];

        if (cursor != null) {

            int index = 0;

            while (!cursor.isAfterLast()) {
                ids[index] = cursor.getLong(0);

                cursor.moveToNext();

                index++;
            }

            cursor.close();
        }

        return ids;
    }

    public int getGroupIDOfMessage(int messageID) {

        Cursor cursor = doSelect("chatmessages",
                new String[]{"groupID"},
                "_id = ? ",
                new String[]{String.valueOf(messageID)},
                null);

        int id = 0;

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                // Returns 0 when the message is unknown or the database is closed.
                id = cursor.getInt(0);
                cursor.moveToNext();
            }

            cursor.close();
        }

        return id;
    }

    public boolean doesChatGroupExist(int chatGroupID) {

        Cursor cursor = doSelect("chatgroups", new String[]{"_id"},
                "_id = ?", new String[]{String.valueOf(chatGroupID)}, null);

        boolean exist = false;

        if (cursor != null) {

            exist = cursor.getCount() > 0;

            cursor.close();
        }

        return exist;
    }

    public boolean isUserRecordStillRequired(int userID) {

        Cursor cursor = doSelect("chatgroupusers", new String[]{"userID"},
                "userID = ?", new String[]{String.valueOf(userID)}, null);

        boolean exist = false;

        if (cursor != null) {

            // A user row is still needed while the user belongs to at least one chat group.
            exist = cursor.getCount() > 0;

            cursor.close();
        }

        return exist;
    }

    public void removeChatGroup(int chatGroupID) {
        doDelete("chatgroups", "_id =  ?",
                new String[]{String.valueOf(chatGroupID)});
    }

    public void removeChatGroupsOfGroup(int groupID) {

        String[] arguments = {String.valueOf(groupID)};

        doDelete("chatmessageattachments",
                "message_ID IN (SELECT "
                        + " _id FROM chatmessages"
                        + " WHERE  "
                        + " groupID"
                        + " IN (SELECT _id"
                        + " FROM chatgroups"
                        + " WHERE groupID = ? ))",
                arguments);

        // chatmessages.groupID holds a chatgroups._id, while chatgroups.groupID is a separate
        // outer group ID. The order matters: attachments and then messages are found through
        // subqueries on chatgroups, so chatgroups must be deleted last or those rows could no
        // longer be reached. chatgroupusers rows are left in place.
        doDelete("chatmessages", "groupID IN ( SELECT "
                        + "_id FROM chatgroups"
                        + " WHERE groupID = ? )",
                arguments);

        doDelete("chatgroups", "groupID = ?",
                arguments);
    }

    public void updateChatGroup(ChatGroup chatGroup) {

        // groupID, organisationchat and historyloaded are not written here, so they keep their
        // stored values across updates.
        ContentValues values = new ContentValues();
        values.put("userID", chatGroup.mOwnerUserID);
        values.put("description", chatGroup.mDescription);
        values.put("private", chatGroup.mPrivate);
        values.put("hasicon", chatGroup.mHasIcon);
        values.put("notification", chatGroup.mNotificationEnabled);
        values.put("lastchangedate", chatGroup.mLastChangeDate);

        doUpdate("chatgroups", values,
                "_id = ?", new String[]{String.valueOf(chatGroup.mChatGroupID)});
    }

    /**
     * Sets the history loaded field of a chat group in the database.
     *
     * @param chatGroupID
     * @return the number of rows affected
     */
    public int setChatGroupHistoryLoaded(int chatGroupID) {

        ContentValues values = new ContentValues();
        values.put("historyloaded", true);

        // Stores true, which getChatGroupHistoryLoad reads back by comparing with 1.
        return doUpdate("chatgroups", values,
                "_id = ? ", new String[]{String.valueOf(chatGroupID)});
    }

    /**
     * Creates a chat group user in the database.
     *
     * @param chatGroupID
     * @param userID
     */
    public void createChatGroupUser(int chatGroupID, int userID) {

        ContentValues values = new ContentValues();
        values.put("userID", userID);
        values.put("chatgroup_ID", chatGroupID);

        doInsert("chatgroupusers", values);
    }

    /**
     * Removes a user from a chat group in the database.
     *
     * @param chatGroupID
     * @param userID
     */
    public void removeUserFromChatGroup(int chatGroupID, int userID) {

        doDelete("chatgroupusers", "chatgroup_ID = ? AND userID = ?",
                new String[]{String.valueOf(chatGroupID), String.valueOf(userID)});
    }

    public void removeUsersOfChatGroup(int chatGroupID) {
        doDelete("chatgroupusers", "chatgroup_ID = ?",
                new String[]{String.valueOf(chatGroupID)});
    }

    public void removeUser(int userID) {

        doDelete("users",
                "_id = ?",
                new String[]{String.valueOf(userID)});
    }

    public int[] getUserIDsOfChatGroup(int chatGroupID) {

        Cursor cursor = doSelect("chatgroupusers", new String[]{"userID"},
                "chatgroup_ID = ? ", new String[]{String.valueOf(chatGroupID)}, null);

        // Sized from the row count. Members come back in cursor order, and a closed database
        // yields an empty array.
        int[] ids = cursor == null ? new int[0] : new int[cursor.getCount()];

        if (cursor != null) {

            int index = 0;

            while (!cursor.isAfterLast()) {
                ids[index] = cursor.getInt(0);

                index++;

                cursor.moveToNext();
            }

            cursor.close();
        }

        return ids;
    }

    /**
     * Returns the chat messages of the specified group from the database starting with the most recent.
     *
     * @param chatGroupID
     * @param limit
     * @return the chat messages, or an empty list if the database is closed
     */
    public List<ChatMessage> getChatMessagesOfGroup(int chatGroupID, int limit) {

        // Newest first by _id. Each message also triggers its own attachment query.
        Cursor cursor = doSelectLimit("chatmessages",
                ChatSqlLiteHelper.CHAT_MESSAGE_COLUMNS,
                "groupID = ?",
                new String[]{String.valueOf(chatGroupID)},
                "_id DESC",
                String.valueOf(limit));

        List<ChatMessage> messages = cursor == null ? Collections.<ChatMessage>emptyList() :
                new ArrayList<ChatMessage>(cursor.getCount());

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                ChatMessage chatMessage = cursorToChatMessage(cursor);

                chatMessage.mAttachments = getChatMessageAttachments(chatMessage.mMessageID);

                messages.add(chatMessage);


                cursor.moveToNext();
            }

            cursor.close();
        }

        return messages;
    }

    public List<ChatMessage> getChatMessagesOfGroupBeforeID(int chatgroupID, long messageID, int limit) {

        // Paging to older messages: pass the smallest _id of the page already shown. With a page
        // of 120 down to 101, passing 101 returns at most limit messages with _id 100 or lower,
        // newest first.
        Cursor cursor = doSelectLimit("chatmessages",
                ChatSqlLiteHelper.CHAT_MESSAGE_COLUMNS,
                "groupID = ? AND _id < ?",
                new String[]{String.valueOf(chatgroupID), String.valueOf(messageID)},
                "_id DESC",
                String.valueOf(limit));

        List<ChatMessage> messages = cursor == null ? Collections.<ChatMessage>emptyList() :
                new ArrayList<ChatMessage>(cursor.getCount());

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                ChatMessage chatMessage = cursorToChatMessage(cursor);

                chatMessage.mAttachments = getChatMessageAttachments(chatMessage.mMessageID);

                messages.add(chatMessage);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return messages;
    }

    public ChatMessage getLastChatMessageOfGroup(int chatGroupID) {

        // Highest _id is taken as most recent. The limit of 1 returns at most one row.
        Cursor cursor = doSelectLimit("chatmessages",
                ChatSqlLiteHelper.CHAT_MESSAGE_COLUMNS,
                "groupID = ?",
                new String[]{String.valueOf(chatGroupID)},
                "_id DESC",
                String.valueOf("1"));

        ChatMessage chatMessage = null;

        if (cursor != null) {

            while (!cursor.isAfterLast()) {

                chatMessage = cursorToChatMessage(cursor);

                chatMessage.mAttachments = getChatMessageAttachments(chatMessage.mMessageID);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return chatMessage;
    }

    public List<Attachment> getChatMessageAttachments(long chatMessageID) {

        Cursor cursor =
                doSelect("chatmessageattachments",
                        ChatSqlLiteHelper.CHAT_MESSAGE_ATTACHMENT_COLUMNS,
                        "message_ID = ?",
                        new String[]{String.valueOf(chatMessageID)},
                        "message_ID DESC");

        if (cursor == null) {
            return new ArrayList<>();
        }

        List<Attachment> attachments = new ArrayList<>(cursor.getCount());

        while (!cursor.isAfterLast()) {

            attachments.add(cursorToAttachment(cursor));

            cursor.moveToNext();
        }

        cursor.close();

        return attachments;
    }

    public Attachment cursorToAttachment(Cursor cursor) {

        Attachment attachment = null;

        // Any read failure returns null instead of throwing, so callers can receive null elements.
        try {
            attachment = new Attachment();

            // Column 0 is skipped. Indexes 1 to 3 must match the order of
            // ChatSqlLiteHelper.CHAT_MESSAGE_ATTACHMENT_COLUMNS.
            attachment.mFileName = cursor.getString(1);
            attachment.mExtension = cursor.getString(2);
            attachment.mServerFileName = cursor.getString(3);

        } catch (Exception e) {
            e.printStackTrace();
            attachment = null;
        }

        return attachment;
    }

    public ChatMessage cursorToChatMessage(Cursor cursor) {

        ChatMessage chatMessage = null;

        try {

            chatMessage = new ChatMessage();

            // Indexes must match the order of ChatSqlLiteHelper.CHAT_MESSAGE_COLUMNS. Boolean
            // columns count as true only when they hold exactly 1.
            chatMessage.mMessageID = cursor.getLong(0);

            chatMessage.mGroupID = cursor.getInt(1);
            chatMessage.mMessage = cursor.getString(2);

            chatMessage.mReceived = cursor.getInt(3) == 1;

            chatMessage.mRead = cursor.getInt(4) == 1;

            chatMessage.mUserID = cursor.getInt(5);
            chatMessage.mFacebookID = cursor.getString(6);
            chatMessage.mUsername = cursor.getString(7);
            chatMessage.mMessageDate = cursor.getLong(8);

            // Every message loaded from the local store is marked as received by the server.
            chatMessage.mReceivedByServer = true;

        } catch (Exception e) {
            e.printStackTrace();
            chatMessage = null;
        }

        return chatMessage;
    }

    public User cursorToUser(Cursor cursor) {

        User user = null;

        try {

            user = new User();

            // Indexes 0 to 4 must follow ChatSqlLiteHelper.USER_COLUMNS. hasprofilepicture is true
            // only when it holds 1.
            user.mUserID = cursor.getInt(0);
            user.mEmail = cursor.getString(1);
            user.mUsername = cursor.getString(2);
            user.mFacebookID = cursor.getString(3);
            user.mHasProfilePicture = cursor.getInt(4) == 1;

        } catch (Exception e) {
            e.printStackTrace();
            user = null;
        }

        return user;
    }

    public ChatGroup cursorToChatGroup(Cursor cursor) {

        ChatGroup chatGroup = null;

        try {

            chatGroup = new ChatGroup();

            // Indexes 0 to 8 must follow ChatSqlLiteHelper.CHAT_GROUP_COLUMNS. A read failure
            // returns null instead of a partial group.
            chatGroup.mChatGroupID = cursor.getInt(0);

            chatGroup.mGroupID = cursor.getInt(1);
            chatGroup.mOwnerUserID = cursor.getInt(2);
            chatGroup.mDescription = cursor.getString(3);
            chatGroup.mPrivate = cursor.getInt(4) == 1;
            chatGroup.mOrganisationChat = cursor.getInt(5) == 1;

            chatGroup.mHasIcon = cursor.getInt(6) == 1;
            chatGroup.mNotificationEnabled = (cursor.getInt(7) == 1);
            chatGroup.mHistoryLoaded = cursor.getInt(8) == 1;

        } catch (Exception e) {
            e.printStackTrace();
            chatGroup = null;
        }

        return chatGroup;
    }

}
