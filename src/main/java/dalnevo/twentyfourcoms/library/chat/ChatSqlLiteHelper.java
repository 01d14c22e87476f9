/*
 * Defines the schema of an on-device SQLCipher chat database with five tables: chat groups, group
 * membership, messages, message attachments and users. It exposes the table names, column names
 * and projection arrays for the rest of the package to use. SQLiteOpenHelper calls onCreate when
 * the database file is new, and onUpgrade when the stored version is below DATABASE_VERSION. The
 * CREATE strings already describe the latest schema, so a fresh install never runs onUpgrade.
 * onUpgrade only has to bring older files up to that same layout.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ChatSqlLiteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "twentyfourcoms.chat";
    /**
     * Raising this value makes the helper call onUpgrade with the stored version. Each new version
     * needs its own branch there, and the CREATE strings must be changed to the same final layout.
     */
    private static final int DATABASE_VERSION = 2;

    static final String TABLE_CHAT_GROUPS = "chatgroups";
    static final String TABLE_CHAT_GROUP_USERS = "chatgroupusers";
    static final String TABLE_CHAT_MESSAGES = "chatmessages";
    static final String TABLE_CHAT_MESSAGE_ATTACHMENTS = "chatmessageattachments";
    static final String TABLE_USERS = "users";

    static final String USER_COLUMN_ID = "_id";
    static final String USER_COLUMN_EMAIL = "email";
    static final String USER_COLUMN_USERNAME = "username";
    static final String USER_COLUMN_FACEBOOK_ID = "facebookID";
    static final String USER_COLUMN_HAS_PROF_PICTURE = "hasprofilepicture";
    static final String USER_COLUMN_LAST_CHANGE_DATE = "lastchangedate";
    /**
     * This projection leaves out lastchangedate, so queries that use it do not read that column.
     * Cursor indices follow the order of this array, not the order of the table.
     */
    static final String[] USER_COLUMNS = {
            USER_COLUMN_ID,
            USER_COLUMN_EMAIL,
            USER_COLUMN_USERNAME,
            USER_COLUMN_FACEBOOK_ID,
            USER_COLUMN_HAS_PROF_PICTURE
    };

    static final String CHAT_GROUP_COLUMN_ID = "_id";
    static final String CHAT_GROUP_COLUMN_GROUP_ID = "groupID";
    static final String CHAT_GROUP_COLUMN_USER_ID = "userID";
    static final String CHAT_GROUP_COLUMN_DESCRIPTION = "description";
    static final String CHAT_GROUP_COLUMN_PRIVATE = "private";
    static final String CHAT_GROUP_COLUMN_ORGANISATION_CHAT = "organisationchat";
    static final String CHAT_GROUP_COLUMN_HAS_ICON = "hasicon";
    static final String CHAT_GROUP_COLUMN_NOTIFICATION_ENABLED = "notification";
    static final String CHAT_GROUP_COLUMN_LAST_CHANGE_DATE = "lastchangedate";
    static final String CHAT_GROUP_COLUMN_HISTORY_LOADED = "historyloaded";
    /**
     * This projection includes historyloaded but leaves out lastchangedate. Code that reads
     * cursors by position depends on this exact order.
     */
    static final String[] CHAT_GROUP_COLUMNS = {
            CHAT_GROUP_COLUMN_ID,
            CHAT_GROUP_COLUMN_GROUP_ID,
            CHAT_GROUP_COLUMN_USER_ID,
            CHAT_GROUP_COLUMN_DESCRIPTION,
            CHAT_GROUP_COLUMN_PRIVATE,
            CHAT_GROUP_COLUMN_ORGANISATION_CHAT,
            CHAT_GROUP_COLUMN_HAS_ICON,
            CHAT_GROUP_COLUMN_NOTIFICATION_ENABLED,
            CHAT_GROUP_COLUMN_HISTORY_LOADED
    };

    static final String CHAT_GROUP_USER_COLUMN_ID = "_id";
    static final String CHAT_GROUP_USER_COLUMN_USER_ID = "userID";
    static final String CHAT_GROUP_USER_COLUMN_CHAT_GROUP_ID = "chatgroup_ID";
    /**
     * The order here is id, chat group ID, then user ID. That differs from the column order in
     * CREATE_CHAT_GROUP_USER, and cursor positions follow this array.
     */
    public static final String[] CHAT_GROUP_USERS_COLUMNS = {
            CHAT_GROUP_USER_COLUMN_ID,
            CHAT_GROUP_USER_COLUMN_CHAT_GROUP_ID,
            CHAT_GROUP_USER_COLUMN_USER_ID
    };

    static final String CHAT_MESSAGE_COLUMN_ID = "_id";
    static final String CHAT_MESSAGE_COLUMN_GROUP_ID = "groupID";
    static final String CHAT_MESSAGE_COLUMN_USER_ID = "userID";
    static final String CHAT_MESSAGE_COLUMN_FACEBOOK_ID = "facebookID";
    static final String CHAT_MESSAGE_COLUMN_USERNAME = "username";
    static final String CHAT_MESSAGE_COLUMN_MESSAGE = "message";
    static final String CHAT_MESSAGE_COLUMN_RECEIVED = "received";
    static final String CHAT_MESSAGE_COLUMN_READ_DELIVERED = "readdelivered";
    static final String CHAT_MESSAGE_COLUMN_READ = "read";
    static final String CHAT_MESSAGE_COLUMN_CREATE_DATE = "createdate";
    /**
     * This projection leaves out readdelivered, so that flag has to be queried separately if it is
     * needed.
     */
    static final String[] CHAT_MESSAGE_COLUMNS = {
            CHAT_MESSAGE_COLUMN_ID,
            CHAT_MESSAGE_COLUMN_GROUP_ID,
            CHAT_MESSAGE_COLUMN_MESSAGE,
            CHAT_MESSAGE_COLUMN_RECEIVED,
            CHAT_MESSAGE_COLUMN_READ,
            CHAT_MESSAGE_COLUMN_USER_ID,
            CHAT_MESSAGE_COLUMN_FACEBOOK_ID,
            CHAT_MESSAGE_COLUMN_USERNAME,
            CHAT_MESSAGE_COLUMN_CREATE_DATE
    };

    static final String CHAT_MESSAGE_ATTACHMENT_COLUMN_ID = "_id";
    static final String CHAT_MESSAGE_ATTACHMENT_COLUMN_MESSAGE_ID = "message_ID";
    static final String CHAT_MESSAGE_ATTACHMENT_COLUMN_FILENAME = "filename";
    static final String CHAT_MESSAGE_ATTACHMENT_COLUMN_EXTENSION = "extension";
    static final String CHAT_MESSAGE_ATTACHMENT_COLUMN_SERVER_FILENAME = "serverfilename";
    /**
     * This projection leaves out message_ID. A cursor built from it cannot tell which message an
     * attachment row belongs to.
     */
    static final String[] CHAT_MESSAGE_ATTACHMENT_COLUMNS = {
            CHAT_MESSAGE_ATTACHMENT_COLUMN_ID,
            CHAT_MESSAGE_ATTACHMENT_COLUMN_FILENAME,
            CHAT_MESSAGE_ATTACHMENT_COLUMN_EXTENSION,
            CHAT_MESSAGE_ATTACHMENT_COLUMN_SERVER_FILENAME
    };

    /**
     * Every "not null" column without a DEFAULT must be supplied on each insert, or the insert
     * fails. Here that covers groupID, userID, description, private, organisationchat and
     * notification.
     */
    private static final String CREATE_CHAT_GROUP = "create table " + TABLE_CHAT_GROUPS + " (" +
            CHAT_GROUP_COLUMN_ID + " integer primary key autoincrement, " +
            CHAT_GROUP_COLUMN_GROUP_ID + " integer not null, " +
            CHAT_GROUP_COLUMN_USER_ID + " integer not null, " +
            CHAT_GROUP_COLUMN_DESCRIPTION + " text not null, " +
            CHAT_GROUP_COLUMN_PRIVATE + " integer not null, " +
            CHAT_GROUP_COLUMN_ORGANISATION_CHAT + " integer not null, " +
            CHAT_GROUP_COLUMN_NOTIFICATION_ENABLED + " integer not null , " +
            CHAT_GROUP_COLUMN_HAS_ICON + " integer not null DEFAULT 0, " +
            CHAT_GROUP_COLUMN_LAST_CHANGE_DATE + " integer not null DEFAULT 0, " +
            CHAT_GROUP_COLUMN_HISTORY_LOADED + " integer not null DEFAULT 0" +
            ");";

    private static final String CREATE_CHAT_GROUP_USER = "create table " + TABLE_CHAT_GROUP_USERS + " (" +
            CHAT_GROUP_USER_COLUMN_ID + " integer primary key autoincrement, " +
            CHAT_GROUP_USER_COLUMN_USER_ID + " intger not null, " +
            CHAT_GROUP_USER_COLUMN_CHAT_GROUP_ID + " integer not null" +
            ");";

    private static final String CREATE_CHAT_MESSAGES = "create table " + TABLE_CHAT_MESSAGES + " (" +
            CHAT_MESSAGE_COLUMN_ID + " integer primary key autoincrement, " +
            CHAT_MESSAGE_COLUMN_GROUP_ID + " intger not null, " +
            CHAT_MESSAGE_COLUMN_MESSAGE + " text not null, " +
            CHAT_MESSAGE_COLUMN_RECEIVED + " integer not null, " +
            CHAT_MESSAGE_COLUMN_READ + " integer not null, " +
            CHAT_MESSAGE_COLUMN_USER_ID + " integer not null, " +
            CHAT_MESSAGE_COLUMN_FACEBOOK_ID + " text not null, " +
            CHAT_MESSAGE_COLUMN_USERNAME + " text not null, " +
            CHAT_MESSAGE_COLUMN_CREATE_DATE + " integer not null, " +
            CHAT_MESSAGE_COLUMN_READ_DELIVERED + " integer not null DEFAULT 0" +
            ");";

    private static final String CREATE_CHAT_MESSAGES_ATTACHMENTS = "create table " + TABLE_CHAT_MESSAGE_ATTACHMENTS + " (" +
            CHAT_MESSAGE_ATTACHMENT_COLUMN_ID + " integer primary key autoincrement, " +
            CHAT_MESSAGE_ATTACHMENT_COLUMN_MESSAGE_ID + " integer not null, " +
            CHAT_MESSAGE_ATTACHMENT_COLUMN_FILENAME + " text not null, " +
            CHAT_MESSAGE_ATTACHMENT_COLUMN_EXTENSION + " text not null, " +
            CHAT_MESSAGE_ATTACHMENT_COLUMN_SERVER_FILENAME + " text not null" +
            ");";

    /**
     * hasprofilepicture defaults to 1, unlike the other flag columns in this schema, which default
     * to 0.
     */
    private static final String CREATE_USERS = "create table " + TABLE_USERS + " (" +
            USER_COLUMN_ID + " integer primary key autoincrement, " +
            USER_COLUMN_EMAIL + " text not null, " +
            USER_COLUMN_USERNAME + " text not null, " +
            USER_COLUMN_FACEBOOK_ID + " text not null, " +
            USER_COLUMN_HAS_PROF_PICTURE + " integer not null DEFAULT 1, " +
            USER_COLUMN_LAST_CHANGE_DATE + " integer not null DEFAULT 0" +
            ");";

    /**
     * The constructor passes a null cursor factory. The file named by DATABASE_NAME is only opened
     * or created when a database is first requested from the helper.
     */
    ChatSqlLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // None of the tables declare foreign keys, so the order of these statements does not
        // matter. Every statement must succeed, or the database is left without the remaining
        // tables.
        sqLiteDatabase.execSQL(CREATE_CHAT_GROUP);
        sqLiteDatabase.execSQL(CREATE_CHAT_GROUP_USER);
        sqLiteDatabase.execSQL(CREATE_CHAT_MESSAGES);
        sqLiteDatabase.execSQL(CREATE_CHAT_MESSAGES_ATTACHMENTS);
        sqLiteDatabase.execSQL(CREATE_USERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only databases created before version 2 get these four columns. Each ALTER adds the
        // column as INTEGER DEFAULT 0 without NOT NULL, so in a migrated file these columns accept
        // null, while in a fresh one they do not.
        if (oldVersion < 2) {
            // Existing group rows receive 0 in the new column, so they read as having no recorded
            // change date.
            sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_CHAT_GROUPS, CHAT_GROUP_COLUMN_LAST_CHANGE_DATE));
            sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_CHAT_GROUPS, CHAT_GROUP_COLUMN_HISTORY_LOADED));

            sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_USERS, USER_COLUMN_LAST_CHANGE_DATE));

            sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_CHAT_MESSAGES, CHAT_MESSAGE_COLUMN_READ_DELIVERED));
        }
    }
}
