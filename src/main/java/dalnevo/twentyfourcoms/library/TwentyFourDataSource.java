/*
 * Keeps the app's local data in one SQLCipher-encrypted SQLite database, behind a single shared
 * instance. It stores posts (reports), groups and their attached records: categories, forms,
 * supplementary details, POIs, geofences, agenda items, comments, users and notifications. Data
 * access runs through the private do* helpers, which reopen the connection lazily and quietly
 * return 0, null or an empty cursor when the database cannot be opened. Writers flatten model
 * objects into ContentValues and spread child lists over link tables. Readers start from a cursor
 * already on its first row, rebuild models through cursorTo* mappers that read columns by
 * position, and fill child lists with further queries. Deletes remove link rows first and then
 * sweep orphaned rows with NOT IN subqueries.
 */
package dalnevo.twentyfourcoms.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.Form;
import dalnevo.twentyfourcoms.library.model.GCMNotification;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.MultipleChoiceItem;
import dalnevo.twentyfourcoms.library.model.Notification;
import dalnevo.twentyfourcoms.library.model.OrganizerItem;
import dalnevo.twentyfourcoms.library.model.POI;
import dalnevo.twentyfourcoms.library.model.POICategory;
import dalnevo.twentyfourcoms.library.model.Profile;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.ReportComment;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class TwentyFourDataSource {
    private static final String TAG = "DataSource";
    /**
     * Upper bound used in two places: cleanNotifications keeps this many of the newest
     * notifications, and getNotifications returns at most this many. Because both order by _id
     * descending, the list shown and the rows that survive cleaning are the same set.
     */
    private static final int CLEANING_LIMIT_NOTIFICATIONS = 50;
    /**
     * Passphrase handed to the helper's getWritableDatabase on every open or reopen. It stays null
     * when the constructor received an empty key, and in that case mDbHelper is null as well.
     */
    private String mKey;
    /**
     * Current connection, or null after a failed open. Each do* helper checks both null and isOpen
     * before using it, so a closed connection is treated like a missing one.
     */
    private SQLiteDatabase mDatabase;
    private TwentyFourSqlLiteHelper mDbHelper;
    /**
     * Shared instance returned by getInstance. close() clears it, so the next getInstance builds a
     * new object and reads the session password again.
     */
    private static TwentyFourDataSource mInstance;

    /**
     * Builds the instance on first use with the password from SessionManager; later calls return
     * the same object after trying to reopen a dropped connection. An instance built while the
     * password was null or empty has no helper, so every data call on it returns empty results
     * until close() resets mInstance.
     */
    public static TwentyFourDataSource getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TwentyFourDataSource(context, SessionManager.getPassword(context));
            return mInstance;
        } else {
            // check if the database connection is still alive
            mInstance.checkDatabaseOpen();
            return mInstance;
        }
    }

    /**
     * With a null or empty key the constructor only logs, leaving mDbHelper, mKey and mDatabase
     * null; every later open() then throws SQLException, which checkDatabaseOpen catches. With a
     * key it keeps the key and opens at once.
     */
    private TwentyFourDataSource(Context context, String key) {
        if (key == null || key.isEmpty()) {
            Log.d(TAG, "trying to create a database with a empty key");
        } else {
            mDbHelper = new TwentyFourSqlLiteHelper(context);
            mKey = key;

            // Opening here rather than on first query means a key that fails to decrypt is caught
            // and logged right away; the failure only leaves mDatabase null, and later calls retry
            // the open.
            this.checkDatabaseOpen();
        }
    }

    /**
     * Makes sure a connection exists, then runs the update and discards the affected-row count. An
     * update that matches no row and an unavailable database both pass without any signal to the
     * caller.
     */
    private void doUpdate(String table, ContentValues values, String whereClause,
            String[] whereArgs) {
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * Returns the rowid from SQLiteDatabase.insert, which reports -1 when the insert fails; when
     * no database could be opened it returns 0 without inserting. Only createTempReport uses the
     * returned id.
     */
    private long doInsert(String table, ContentValues values) {
        long rowID = 0;
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            rowID = mDatabase.insert(table, null, values);
        }
        return rowID;
    }

    /**
     * Returns a cursor already moved to its first row, or null when the database is unavailable.
     * Callers therefore loop with "while (!isAfterLast())" without calling moveToFirst themselves;
     * on an empty result moveToFirst leaves the cursor past the end, so those loops run zero
     * times.
     */
    private Cursor doRawQuery(String sql, String[] selectionArgs) {
        Cursor objCursor = null;
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            objCursor = mDatabase.rawQuery(sql, selectionArgs);
            // Moving to the first row here is what lets single-row readers call getInt(0) directly
            // after checking getCount.
            objCursor.moveToFirst();
        }
        return objCursor;
    }

    /**
     * Returns the number of rows deleted, or 0 when no database is open. The orphan sweeps pass a
     * NOT IN clause with null arguments; a null whereClause would clear the whole table.
     */
    private int doDelete(String table, String whereClause, String[] whereArgs) {
        int numberOfRowsDeleted = 0;
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            numberOfRowsDeleted = mDatabase.delete(table, whereClause, whereArgs);
        }
        return numberOfRowsDeleted;
    }

    /**
     * Plain query wrapper with no GROUP BY or HAVING. Like doRawQuery, it leaves the cursor on the
     * first row or returns null when the database cannot be opened.
     */
    private Cursor doSelect(String table, String[] columns, String selection,
            String[] selectionArgs,
            String orderBy) {
        Cursor objCursor = null;
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            objCursor = mDatabase
                    .query(table, columns, selection, selectionArgs, null, null, orderBy);
            objCursor.moveToFirst();
        }
        return objCursor;
    }

    /**
     * Same as doSelect with an SQL LIMIT string added. It is used for the notification window and
     * for fetching only the newest comment of a post.
     */
    private Cursor doSelectLimit(String table, String[] columns, String selection,
            String[] selectionArgs, String orderBy, String limit) {
        Cursor objCursor = null;
        checkDatabaseOpen();
        if (mDatabase != null && mDatabase.isOpen()) {
            objCursor = mDatabase.query(table, columns, selection, selectionArgs, null, null,
                    orderBy,
                    limit);
            objCursor.moveToFirst();
        }
        return objCursor;
    }

    /**
     * Public so that other code can force a reopen. Throws SQLException when the instance was
     * created without a key. A passphrase that does not decrypt the file surfaces as an exception
     * from getWritableDatabase, which checkDatabaseOpen logs and turns into mDatabase = null.
     */
    public void open() throws SQLException {
        if (mDbHelper != null) {
            mDatabase = mDbHelper.getWritableDatabase(mKey);
        } else {
            throw new SQLException("database helper is null");
        }
    }

    /**
     * Closes the connection through the helper and drops the shared instance. This object keeps
     * its mDatabase reference, but isOpen on it is now false, so any later call through an old
     * reference reopens the database via checkDatabaseOpen.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mInstance = null;
    }

    /**
     * The single reopen path, used by every do* helper and by getInstance. It catches every
     * exception, not only SQLException, so a missing helper or a failed decryption logs and leaves
     * mDatabase null instead of throwing into callers.
     */
    private void checkDatabaseOpen() {
        try {
            if (mDatabase == null || !mDatabase.isOpen()) {
                open();
            }
        } catch (Exception ex) {
            mDatabase = null;
            Log.d(TAG, "error opening database " + ex.toString());
        }
    }

    /**
     * True once a connection object has been assigned; it does not check isOpen, so a connection
     * that has since been closed still counts.
     */
    public boolean databaseObjectCreated() {
        return mDatabase != null;
    }

    /**
     * Path of the open database file, or an empty string when no connection object exists.
     */
    private String getDataBaseName() {
        return mDatabase == null ? "" : mDatabase.getPath();
    }

    /**
     * Stores a post fetched from the server together with its children. Its geofences are replaced
     * and linked to the post, and its category is inserted or updated. Then come the post row
     * itself, its attachments (skipped when the same server file name is already stored for the
     * post), its multiple-choice items and an optional location row. The geofence and category
     * writes happen before the post insert, so they stay even if inserting the post fails.
     * mAttachments and mMultipleChoiceItems are iterated directly and must not be null.
     */
    public void createReport(final Context context, final Report report) {
        ContentValues values = new ContentValues();
        values.put("_id", report.mReportID);
        values.put("user_ID", report.mUserID);
        values.put("username", report.mUserName);
        values.put("facebookID", report.mFacebookID);
        values.put("group_ID", report.mGroupID);
        values.put("groupname", report.mGroupName);
        values.put("form_ID", report.mFormID);
        values.put("public", report.mPublic);
        values.put("title", report.mTitle);
        values.put("message", report.mMessage);
        values.put("rating", report.mAverageRating);
        values.put("yourrating", report.mYourRating);
        values.put("votecount", report.mVoteCount);
        values.put("commentcount", report.mCommentCount);
        values.put("followercount", report.mFollowCount);
        values.put("likecount", report.mLikeCount);
        values.put("status_ID", report.mStatusID);
        values.put("status", report.mStatus);
        values.put("rateable", report.mRateable);
        values.put("commentallowed", report.mCommentAllowed);
        values.put("likeallowed", report.mLikeAllowed);
        values.put("multiplechoiceselection", report.mYourMultipleChoiceSelection);
        values.put("favorite", report.mFavorite);
        values.put("liked", report.mLiked);
        values.put("grouptimeline", report.mGroupTimeLine);
        values.put("receiveonlocation", report.mReceiveOnLocation);
        values.put("read", report.mRead);
        values.put("createdate", report.mCreateDate);
        values.put("lastchangedate", report.mLastChangeDate);
        values.put("new", report.mNew);

        // Each fence is deleted and reinserted so that its vertex list matches the incoming one;
        // deleteGeoFence removes the fence row and its locations but not its link rows. A
        // geofencereport row is then added that ties the fence to this post, and
        // deleteGeoFencesNotUsed relies on those rows later.
        if (report.mGeoFences != null && report.mGeoFences.size() > 0) {
            for (GeoFence geofence : report.mGeoFences) {
                if (doesGeoFenceExist(geofence.mGeoFenceID)) {
                    deleteGeoFence(geofence.mGeoFenceID);
                }
                createGeoFence(geofence);
                createGeoFenceReport(geofence.mGeoFenceID, report.mReportID);
            }
        }

        // A post that was triggered, or is meant to be received on location, is stored with
        // triggered = true and posted = 0. That places it in the pending set read by getLBPostIDs
        // and getReportsNotPostedOfGeoFence until setReportPosted sets posted to 1. Other posts
        // leave both columns at the table's default.
        if (report.mTriggered || report.mReceiveOnLocation) {
            values.put("triggered", true);
            // indicator that the post is not posted.
            values.put("posted", 0);
        }

        // The category id is stored on the post so that cursorToReport can reload the Category
        // later. The category row is inserted or updated first, chosen by hasCategory. When
        // mCategory is null no categoryID is written at all, unlike updateReport, which writes 0.
        if (report.mCategory != null) {
            values.put("categoryID", report.mCategory.mCategoryID);
            if (hasCategory(report.mCategory.mCategoryID)) {
                updateCategory(report.mCategory);
            } else {
                createCategory(context, report.mCategory);
            }
        }

        // The post row is inserted only after its geofences and category are written. Its
        // attachments, choices and location are keyed by the server-assigned mReportID rather than
        // by the returned rowid.
        doInsert("reports", values);
        for (Attachment attachment : report.mAttachments) {
            createReportAttachment(report.mReportID, attachment);
        }

        for (MultipleChoiceItem item : report.mMultipleChoiceItems) {
            createReportMultipleChoice(report.mReportID, item);
        }

        if (report.mLocation != null) {
            createReportLocation(report.mReportID, report.mLocation.latitude,
                    report.mLocation.longitude);
        }
    }

    /**
     * Overwrites the cached comment total of one post; a reportID with no row changes nothing.
     */
    public void updateReportCommentCount(int reportID, int commentCount) {
        ContentValues values = new ContentValues();
        values.put("commentcount", commentCount);
        doUpdate("reports", values, "_id = ?", new String[]{
                String.valueOf(reportID)
        });
    }

    /**
     * Marks one post as read. ContentValues stores the boolean as 1, which is the value
     * cursorToReport compares against.
     */
    public void setReportToRead(int reportID) {
        ContentValues values = new ContentValues();
        values.put("read", true);
        doUpdate("reports", values, "_id = ?", new String[]{
                String.valueOf(reportID)
        });
    }

    /**
     * Records which option the user picked for a post, as a MultipleChoiceItem index rather than a
     * list position.
     */
    public void setReportMultipleChoiceSelection(int reportID, int index) {
        ContentValues values = new ContentValues();
        values.put("multiplechoiceselection", index);
        doUpdate("reports", values, "_id = ?", new String[]{
                String.valueOf(reportID)
        });
    }

    /**
     * Stores a locally drafted post in temp_reports without an _id, so the database assigns one.
     * The generated rowid is written back into report.mReportID before the attachments and
     * location are inserted under it. For example, if the insert returns 7, every temp attachment
     * row gets report_ID 7. A failed insert leaves mReportID at -1, or at 0 when no database was
     * open.
     */
    public void createTempReport(Report report) {
        ContentValues values = new ContentValues();
        values.put("group_ID", report.mGroupID);
        values.put("groupname", report.mGroupName);
        values.put("public", report.mPublic);
        values.put("title", report.mTitle);
        values.put("message", report.mMessage);
        values.put("rateable", report.mRateable);
        values.put("createdate", report.mCreateDate);
        long insertID = doInsert("temp_reports", values);
        // The long rowid is narrowed to int; a rowid above Integer.MAX_VALUE would wrap to a
        // negative id.
        report.mReportID = (int) insertID;

        for (Attachment attachment : report.mAttachments) {
            createTempReportAttachment(report.mReportID, attachment);
        }

        if (report.mLocation != null) {
            createTempReportLocation(report.mReportID, report.mLocation.latitude,
                    report.mLocation.longitude);
        }
    }

    /**
     * One row per option, keyed by the owning post. mIndex is stored as its own column, so the
     * index a user picks does not depend on the order rows come back in.
     */
    private void createReportMultipleChoice(int reportID, MultipleChoiceItem item) {
        ContentValues values = new ContentValues();
        values.put("report_ID", reportID);
        values.put("itemindex", item.mIndex);
        values.put("description", item.mDescription);

        doInsert("reportmultiplechoice", values);
    }

    /**
     * Loads a post's options. cursorToMultipleChoiceItem reads positions 1 and 2 of
     * REPORT_MULTIPLE_CHOICE_COLUMNS and skips position 0. The query has no ORDER BY, so the list
     * follows table order.
     */
    private List<MultipleChoiceItem> getReportMultipleChoiceItems(int reportID) {
        MultipleChoiceItem item = null;

        Cursor cursor = doSelect("reportmultiplechoice",
                TwentyFourSqlLiteHelper.REPORT_MULTIPLE_CHOICE_COLUMNS,
                "report_ID = ?", new String[]{
                        String.valueOf(reportID)
                }, null);
        List<MultipleChoiceItem> items;
        if (cursor == null) {
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                item = cursorToMultipleChoiceItem(cursor);
                items.add(item);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return items;
    }

    /**
     * Adds one coordinate row for a server post. getReportLocation keeps the last matching row, so
     * updateReport deletes the old row before writing a new one.
     */
    private void createReportLocation(int reportID, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put("report_ID", reportID);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        doInsert("reportlocation", values);
    }

    /**
     * Draft counterpart of createReportLocation; it is read back by getTempReportLocation with the
     * same column layout.
     */
    private void createTempReportLocation(int reportID, double latitude, double longitude) {
        ContentValues values = new ContentValues();
        values.put("report_ID", reportID);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        doInsert("temp_reportlocation", values);
    }

    /**
     * Returns true when at least one group shares its member list. Only _id is selected, because
     * only the row count is used.
     */
    public boolean hasGroupsWithSharedUsers() {
        boolean hasRows = false;
        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "shareusers = 1",
                null, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Returns true when at least one group has organisation chat turned on; the same count-only
     * pattern is used as for shared users.
     */
    public boolean hasGroupsWithOrganisationChat() {
        boolean hasRows = false;
        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "organisationchat = 1",
                null, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Returns the groups with organisation chat as flat rows. Unlike getGroups, it does not load
     * their details, forms, POIs, geofences or categories.
     */
    public List<Group> getGroupsWithOrganisationChat() {
        Group group = null;
        Cursor cursor = doSelect("groups", TwentyFourSqlLiteHelper.GROUP_COLUMNS,
                "organisationchat = 1",
                null, null);
        List<Group> groups;

        if (cursor == null) {
            groups = new ArrayList<>();
        } else {
            groups = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
                groups.add(group);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return groups;
    }

    /**
     * Queues a push message for a group. Messages for a group are read together by
     * getGCMNotificationOfGroup and cleared by deleteGCMNotificationsOfGroup.
     */
    public void createGCMNotification(int groupID, String message) {
        ContentValues values = new ContentValues();
        values.put("groupID", groupID);
        values.put("message", message);
        doInsert("gcmnotifications", values);
    }

    public void deleteGCMNotificationsOfGroup(int groupID) {
        doDelete("gcmnotifications", "groupID = ?",
                new String[]{
                        String.valueOf(groupID)
                });
    }

    /**
     * Returns the queued messages of one group in table order. Each GCMNotification carries only
     * the message text, because cursorToGCMNotification skips the id and group columns.
     */
    public List<GCMNotification> getGCMNotificationOfGroup(int groupID) {
        GCMNotification notification = null;
        Cursor cursor = doSelect("gcmnotifications",
                TwentyFourSqlLiteHelper.GCM_NOTIFICATION_COLUMNS,
                "groupID = ?",
                new String[]{String.valueOf(groupID)}, null);
        List<GCMNotification> notifications;

        if (cursor == null) {
            notifications = new ArrayList<>();
        } else {
            notifications = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                notification = cursorToGCMNotification(cursor);
                notifications.add(notification);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return notifications;
    }

    /**
     * Inserts a detail under its server _id without checking for an existing row. updateGroup
     * therefore deletes the old detail and its questions before calling this.
     */
    private void createSupplementaryDetail(SupplementaryDetail supplementaryDetail) {
        ContentValues values = new ContentValues();
        values.put("_id", supplementaryDetail.mID);
        values.put("description", supplementaryDetail.mDescription);
        values.put("required", supplementaryDetail.mRequired);

        doInsert("supplementarydetails", values);
    }

    /**
     * Inserts a question under its server id and ties it to its detail through
     * supplementarydetail_id. deleteSupplementaryDetailsNotUsed relies on that column when it
     * sweeps.
     */
    private void createSupplementaryQuestion(int supplementaryDetailID,
                                             SupplementaryQuestion supplementaryQuestion) {
        ContentValues values = new ContentValues();
        values.put("_id", supplementaryQuestion.mID);
        values.put("supplementarydetail_id", supplementaryDetailID);
        values.put("description", supplementaryQuestion.mDescription);
        values.put("datatype", supplementaryQuestion.mDataType);
        values.put("dataextras", supplementaryQuestion.mDataExtras);

        doInsert("supplementaryquestions", values);
    }

    /**
     * Answers are keyed by the (question, group) pair, so a detail shared by two groups keeps a
     * separate answer for each group.
     */
    public void createSupplementaryQuestionAnswer(int supplementaryQuestionID, int groupID,
                                                  String answer) {
        ContentValues values = new ContentValues();
        values.put("question_ID", supplementaryQuestionID);
        values.put("group_ID", groupID);
        values.put("answer", answer);

        doInsert("supplementaryanswers", values);
    }

    /**
     * Replaces the answer for one (question, group) pair; if no such row exists, nothing is
     * written, so callers check hasSupplementaryQuestionAnswer first.
     */
    public void updateSupplementaryQuestionAnswer(int supplementaryQuestionID, int groupID,
                                                  String answer) {
        ContentValues values = new ContentValues();
        values.put("answer", answer);

        doUpdate("supplementaryanswers",
                values, "question_ID = ? AND group_ID = ?", new String[]{
                        String.valueOf(supplementaryQuestionID),
                        String.valueOf(groupID)
                }
        );
    }

    /**
     * Removes every answer a group gave. deleteGroup and updateGroup call it, and updateGroup then
     * rewrites the answers that are still non-empty.
     */
    private void deleteSupplementaryAnswersOfGroup(int groupID) {
        doDelete("supplementaryanswers", "group_ID = ?",
                new String[]{
                        String.valueOf(groupID)
                });
    }

    /**
     * Decides between updateSupplementaryQuestionAnswer and createSupplementaryQuestionAnswer, so
     * a pair never gets a second answer row through those callers.
     */
    public boolean hasSupplementaryQuestionAnswer(int supplementaryQuestionID, int groupID) {
        boolean hasRows = false;
        Cursor cursor = doSelect("supplementaryanswers", new String[]{"_id"},
                "question_ID = ? AND group_ID = ? ", new String[]{
                        String.valueOf(supplementaryQuestionID),
                        String.valueOf(groupID)
                }, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Returns the stored answer, or an empty string when there is none or the database is
     * unavailable. If several rows match, the loop keeps the last one. A NULL answer column comes
     * back as null from getString.
     */
    private String getSupplementaryQuestionAnswer(int supplementaryQuestionID, int groupID) {
        String answer = "";

        Cursor cursor = doSelect("supplementaryanswers",
                new String[]{"answer"},
                "question_ID = ? AND group_ID = ? ", new String[]{
                        String.valueOf(supplementaryQuestionID),
                        String.valueOf(groupID)
                }, null);

        if (cursor == null) {
            answer = "";
        } else {
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                answer = cursor.getString(0);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }

        return answer;
    }

    /**
     * Rebuilds the details linked to a group through supplementarydetailgroup. Each detail gets
     * the group id, its questions and that group's answer to each question, which costs one query
     * per detail and one per question. cursorToSupplementaryDetail reads positions 0 to 2 of
     * SELECT *, so it depends on the table's column order.
     */
    public List<SupplementaryDetail> getSupplementaryDetails(final int groupID) {
        String[] param = {String.valueOf(groupID)};

        Cursor cursor = doRawQuery("SELECT * FROM supplementarydetails WHERE _id IN ( SELECT "
                + "supplementarydetail_id FROM supplementarydetailgroup WHERE group_id = ? )", param);

        SupplementaryDetail detail = null;
        List<SupplementaryDetail> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                detail = cursorToSupplementaryDetail(cursor);
                if (detail != null) {
                    detail.mGroupID = groupID;
                    detail.mQuestions = getSupplementaryQuestions(detail.mID);

                    if (detail.mQuestions != null) {
                        for (SupplementaryQuestion question : detail.mQuestions) {
                            question.mAnswer = getSupplementaryQuestionAnswer(question.mID, groupID);
                        }
                    }
                    values.add(detail);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Produces one copy of every required detail for each group it is linked to, carrying that
     * group's id, name and answers. For example, required detail 5 linked to groups 1 and 2 yields
     * two objects, one with mGroupID 1 and one with mGroupID 2. A required detail linked to no
     * group yields nothing.
     */
    public List<SupplementaryDetail> getSupplementaryDetailsRequired() {
        SupplementaryDetail detail = null;

        Cursor cursor = doSelect("supplementarydetails",
                TwentyFourSqlLiteHelper.SUPPLEMENTARY_DETAIL_COLUMNS, "required = 1", null, null);
        List<SupplementaryDetail> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            // loop on the cursor list
            while (!cursor.isAfterLast()) {

                // Position 0 of SUPPLEMENTARY_DETAIL_COLUMNS is the detail _id, the same position
                // cursorToSupplementaryDetail reads as mID.
                List<Group> groups = getGroupsAttachtedToSupplementaryDetail(cursor.getInt(0));

                for (Group group : groups) {
                    // The detail is rebuilt from the same cursor row for each group, so every
                    // group gets its own object instead of sharing one instance whose group fields
                    // would be overwritten.
                    detail = cursorToSupplementaryDetail(cursor);

                    if (detail != null) {
                        detail.mGroupID = group.mGroupID;
                        detail.mGroupName = group.mName;
                        detail.mQuestions = getSupplementaryQuestions(detail.mID);

                        if (detail.mQuestions != null) {
                            for (SupplementaryQuestion question : detail.mQuestions) {
                                question.mAnswer = getSupplementaryQuestionAnswer(question
                                        .mID, detail.mGroupID);
                            }
                        }
                        values.add(detail);
                    }

                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Lists the groups linked to a detail as flat Group rows. cursorToGroup maps SELECT * by
     * position, so the groups table must keep the layout that cursorToGroup expects.
     */
    private List<Group> getGroupsAttachtedToSupplementaryDetail(int supplementaryDetailID) {
        String[] param = {String.valueOf(supplementaryDetailID)};

        Cursor cursor = doRawQuery("SELECT * FROM groups WHERE _id IN ( SELECT group_id FROM "
                + "supplementarydetailgroup WHERE supplementarydetail_id = ? )", param);
        List<Group> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);

                values.add(group);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Link row between a detail and a group. getSupplementaryDetails and the orphan sweep for
     * details both read this table.
     */
    private void createSupplementaryDetailGroup(int supplementaryDetailID, int groupID) {
        ContentValues values = new ContentValues();
        values.put("supplementarydetail_id", supplementaryDetailID);
        values.put("group_id", groupID);

        doInsert("supplementarydetailgroup", values);
    }

    /**
     * Removes only the group's links to its details. deleteSupplementaryDetailsNotUsed must run
     * afterwards to remove details that no group uses any more.
     */
    private void deleteSupplementaryDetailGroupOfGroup(int groupID) {
        doDelete("supplementarydetailgroup", "group_id = ?", new String[]{String.valueOf
                (groupID)});
    }

    /**
     * Loads a detail's questions in table order. Answers are not set here; callers fill them in
     * per group.
     */
    private List<SupplementaryQuestion> getSupplementaryQuestions(int supplementaryDetailID) {
        SupplementaryQuestion question;
        Cursor cursor = doSelect("supplementaryquestions",
                TwentyFourSqlLiteHelper.SUPPLEMENTARY_QUESTION_COLUMNS,
                "supplementarydetail_id = ?", new String[]{String.valueOf
                (supplementaryDetailID)},
                null);
        List<SupplementaryQuestion> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                question = cursorToSupplementaryQuestion(cursor);
                values.add(question);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Stores a form under its server id. Forms reuse the SupplementaryQuestion model for their
     * questions, but keep them in their own formquestion table.
     */
    private void createForm(Form form) {
        ContentValues values = new ContentValues();
        values.put("_id", form.mID);
        values.put("description", form.mDescription);
        values.put("allowpublic", form.mAllowPublic);
        values.put("allowprivate", form.mAllowPrivate);
        values.put("photorequired", form.mPhotoRequired);
        values.put("locationrequired", form.mLocationRequired);

        doInsert("forms", values);
    }

    /**
     * Writes a form question into formquestion. The form's id goes into the column named
     * supplementarydetail_id, which getFormQuestions and deleteFormsNotUsed match on.
     */
    private void createFormQuestion(int formID, SupplementaryQuestion supplementaryQuestion) {
        ContentValues values = new ContentValues();
        values.put("_id", supplementaryQuestion.mID);
        values.put("supplementarydetail_id", formID);
        values.put("description", supplementaryQuestion.mDescription);
        values.put("datatype", supplementaryQuestion.mDataType);
        values.put("dataextras", supplementaryQuestion.mDataExtras);

        doInsert("formquestion", values);
    }

    /**
     * Loads the forms linked to a group through formgroup. formgroup also keeps the form id in
     * supplementarydetail_id. Each form gets the group id and its questions; form questions carry
     * no answers.
     */
    private List<Form> getForms(final int groupID) {
        Form form;
        String[] param = {String.valueOf(groupID)};

        Cursor cursor = doRawQuery("SELECT * FROM forms WHERE _id IN ( SELECT "
                + "supplementarydetail_id FROM formgroup WHERE group_id = ? )", param);
        List<Form> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                form = cursorToForm(cursor);
                if (form != null) {
                    form.mGroupID = groupID;
                    form.mQuestions = getFormQuestions(form.mID);
                    values.add(form);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Link row between a form and a group; it is read by getForms and by the orphan sweep for
     * forms.
     */
    private void createFormGroup(int formID, int groupID) {
        ContentValues values = new ContentValues();
        values.put("supplementarydetail_id", formID);
        values.put("group_id", groupID);

        doInsert("formgroup", values);
    }

    /**
     * Removes only the group's form links; deleteFormsNotUsed then drops the forms and questions
     * that are left without a group.
     */
    private void deleteFormsOfGroup(int groupID) {
        doDelete("formgroup", "group_id = ?", new String[]{String.valueOf
                (groupID)});
    }

    /**
     * Returns a form with its questions, or null when the id is unknown. If several rows matched,
     * the last one read would win.
     */
    public Form getForm(int formID) {
        Form form = null;
        Cursor cursor = doSelect("forms", TwentyFourSqlLiteHelper.FORM_COLUMNS, "_id = ?",
                new String[]{
                        String.valueOf(formID)
                },
                null);

        if (cursor != null) {
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                form = cursorToForm(cursor);
                if (form != null) {
                    form.mQuestions = getFormQuestions(form.mID);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return form;
    }

    /**
     * Loads a form's questions from formquestion in table order, mapped by the same
     * cursorToSupplementaryQuestion that detail questions use.
     */
    private List<SupplementaryQuestion> getFormQuestions(int fromID) {
        SupplementaryQuestion question;
        Cursor cursor = doSelect("formquestion",
                TwentyFourSqlLiteHelper.FORM_QUESTION_COLUMNS,
                "supplementarydetail_id = ?", new String[]{String.valueOf
                        (fromID)},
                null);
        List<SupplementaryQuestion> values;

        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                question = cursorToSupplementaryQuestion(cursor);
                values.add(question);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Refreshes an existing post from the server. It rewrites the post's columns but leaves
     * createdate, posted, triggered, receiveonlocation and new as stored, so the delivery state of
     * location posts survives a refresh. The category is inserted or updated, or categoryID is set
     * to 0 when the post has none. Attachments, choices and location are replaced by
     * delete-then-insert; geofence links are not touched.
     */
    public void updateReport(Context context, Report report) {
        ContentValues values = new ContentValues();
        values.put("user_ID", report.mUserID);
        values.put("username", report.mUserName);
        values.put("facebookID", report.mFacebookID);
        values.put("group_ID", report.mGroupID);
        values.put("groupname", report.mGroupName);
        values.put("form_ID", report.mFormID);
        values.put("public", report.mPublic);
        values.put("title", report.mTitle);
        values.put("message", report.mMessage);
        values.put("rating", report.mAverageRating);
        values.put("yourrating", report.mYourRating);
        values.put("votecount", report.mVoteCount);
        values.put("commentcount", report.mCommentCount);
        values.put("followercount", report.mFollowCount);
        values.put("likecount", report.mLikeCount);
        values.put("status_ID", report.mStatusID);
        values.put("status", report.mStatus);
        values.put("rateable", report.mRateable);
        values.put("commentallowed", report.mCommentAllowed);
        values.put("likeallowed", report.mLikeAllowed);
        values.put("multiplechoiceselection", report.mYourMultipleChoiceSelection);
        values.put("favorite", report.mFavorite);
        values.put("liked", report.mLiked);
        values.put("grouptimeline", report.mGroupTimeLine);
        values.put("read", report.mRead);
        values.put("lastchangedate", report.mLastChangeDate);

        if (report.mCategory != null) {
            values.put("categoryID", report.mCategory.mCategoryID);
            if (hasCategory(report.mCategory.mCategoryID)) {
                updateCategory(report.mCategory);
            } else {
                createCategory(context, report.mCategory);
            }
        } else {
            // 0 marks a post without a category. hasPostWithNoCategory searches for this value,
            // and cursorToReport only loads categories with an id above 0.
            values.put("categoryID", 0);
        }

        doUpdate("reports", values, "_id= ?", new String[]{
                String.valueOf(report.mReportID)
        });

        // The old attachments must be removed first. createReportAttachment skips a server file
        // name the post already has, so without this delete the attachments dropped on the server
        // would stay attached locally.
        deleteReportAttachments(report.mReportID);

        for (Attachment attachment : report.mAttachments) {
            createReportAttachment(report.mReportID, attachment);
        }

        deleteReportMultipleChoice(report.mReportID);
        for (MultipleChoiceItem item : report.mMultipleChoiceItems) {
            createReportMultipleChoice(report.mReportID, item);
        }

        deleteReportLocation(report.mReportID);
        if (report.mLocation != null) {
            createReportLocation(report.mReportID, report.mLocation.latitude,
                    report.mLocation.longitude);
        }
    }

    /**
     * Inserts a category under its server id. For a category without an icon it asks
     * BackgroundImageManager for a color keyed by the category id. The returned color is set only
     * on the passed model; this method itself writes no backgroundcolor column.
     */
    private void createCategory(Context context, Category category) {
        ContentValues values = new ContentValues();
        values.put("_id", category.mCategoryID);
        values.put("description", category.mDescription);
        values.put("hasicon", category.mHasIcon);

        doInsert("categories", values);

        if (!category.mHasIcon) {
            category.mBackgroundColor = BackgroundImageManager
                    .setBackgroundImageColorForCategory(context,
                            category
                                    .mCategoryID);
        }

    }

    /**
     * Existence check by id, used to choose between createCategory and updateCategory.
     */
    private boolean hasCategory(int categoryID) {
        boolean hasRows = false;
        Cursor cursor = doSelect("categories", new String[]{"_id"},
                "_id = ?", new String[]{
                        String.valueOf(categoryID)
                }, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Updates the description and icon flag. When the category now has an icon, its stored
     * background color is reset to 0, because an icon takes the place of a color. A category
     * without an icon keeps the color already stored.
     */
    private void updateCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("description", category.mDescription);
        values.put("hasicon", category.mHasIcon);

        doUpdate("categories", values,
                "_id = ?", new String[]{
                        String.valueOf(category.mCategoryID)
                });
        if (category.mHasIcon) {
            setCategoryBackgroundColor(category.mCategoryID, 0);
        }
    }

    /**
     * Returns the category with its stored background color, or null when the id is absent.
     */
    public Category getCategory(int categoryID) {
        Category category = null;
        Cursor cursor = doSelect("categories", TwentyFourSqlLiteHelper.CATEGORY_COLUMNS, "_id = ?",
                new String[]{
                        String.valueOf(categoryID)
                },
                null);

        if (cursor != null) {
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                category = cursorToCategory(cursor);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return category;
    }

    /**
     * True when the group's timeline holds at least one post stored with categoryID 0, the value
     * updateReport writes for posts without a category.
     */
    public boolean hasPostWithNoCategory(int groupID) {
        String[] param = {String.valueOf(groupID)};
        boolean hasRows = false;

        Cursor cursor = doRawQuery("SELECT categoryID FROM reports WHERE group_ID = ? AND "
                + "grouptimeline = 1 AND categoryID = 0", param);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Inserts a user under the server id; callers check doesUserExist and call updateUser for
     * users already present.
     */
    public void createUser(User user) {
        ContentValues values = new ContentValues();
        values.put("_id", user.mUserID);
        values.put("email", user.mEmail);
        values.put("username", user.mUsername);
        values.put("facebookID", user.mFacebookID);
        values.put("hasprofilepicture", user.mHasProfilePicture);
        doInsert("users", values);
    }

    /**
     * Rewrites the stored fields of an existing user; the id itself is never changed.
     */
    public void updateUser(User user) {
        ContentValues values = new ContentValues();
        values.put("email", user.mEmail);
        values.put("username", user.mUsername);
        values.put("facebookID", user.mFacebookID);
        values.put("hasprofilepicture", user.mHasProfilePicture);
        doUpdate("users", values, "_id = ? ", new String[]{
                String.valueOf(user.mUserID)
        });
    }

    public boolean doesUserExist(int userID) {
        boolean exist = false;
        Cursor cursor = doSelect("users",
                new String[]{"_id"},
                "_id = ?", new String[]{String
                        .valueOf(userID)},
                null);

        if (cursor == null) {
            exist = false;
        } else {
            if (cursor.getCount() > 0) {
                exist = true;
            }
            cursor.close();
        }
        return exist;
    }

    /**
     * Returns every stored user, unordered, with the fields cursorToUser maps.
     */
    public List<User> getUsers() {
        User user = null;
        List<User> users;

        Cursor cursor = doSelect("users",
                TwentyFourSqlLiteHelper.USER_COLUMNS, null, null,
                null);

        if (cursor == null) {
            users = new ArrayList<>();
        } else {
            users = new ArrayList<>(cursor.getCount());
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                users.add(user);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return users;
    }

    /**
     * Returns every user except the one whose id is passed in.
     */
    public List<User> getUsers(int userID) {
        User user;
        List<User> users;
        Cursor cursor = doSelect("users",
                TwentyFourSqlLiteHelper.USER_COLUMNS, "_id != ?",
                new String[]{
                        String.valueOf(userID)
                },
                null);

        if (cursor == null) {
            users = new ArrayList<>();
        } else {
            users = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                users.add(user);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return users;
    }

    /**
     * Returns the members of a group (via usergroup) other than the given user, sorted by username
     * case-insensitively. For example, names "bob", "Alice" and "carl" come back as Alice, bob,
     * carl.
     */
    public List<User> getUsersOfGroup(int groupID, int userID) {
        User user;
        String[] param = {String.valueOf(groupID), String.valueOf(userID)};
        List<User> users;

        Cursor cursor = doRawQuery("SELECT * FROM users WHERE _id IN ( SELECT user_id FROM "
                + "usergroup WHERE group_id = ? ) AND  _id != ?  "
                + "ORDER BY username COLLATE NOCASE ASC", param);

        if (cursor == null) {
            users = new ArrayList<>();
        } else {
            users = new ArrayList<>(cursor.getCount());
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                user = cursorToUser(cursor);
                users.add(user);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return users;
    }

    /**
     * Adds one membership row. Memberships are rebuilt by calling deleteUserGroupRecords for the
     * group first, since this does not check for duplicates.
     */
    public void createUserGroup(int userID, int groupID) {
        ContentValues values = new ContentValues();
        values.put("user_id", userID);
        values.put("group_id", groupID);
        doInsert("usergroup", values);
    }

    public void deleteUserGroupRecords(int groupID) {
        doDelete("usergroup", "group_id = ? ", new String[]{String.valueOf(groupID)});
    }

    /**
     * Inserts a profile row. No update path is shown here, so a second call for the same user adds
     * another row.
     */
    public void createUserProfile(Profile profile) {
        ContentValues values = new ContentValues();
        values.put("user_ID", profile.mUserID);
        values.put("firstname", profile.mFirstName);
        values.put("insertion", profile.mInsertion);
        values.put("lastname", profile.mLastName);
        values.put("givenname", profile.mGivenName);
        values.put("streetname", profile.mStreetName);
        values.put("housenumber", profile.mHouseNumber);
        values.put("housenumbersuffix", profile.mHouseNumberSuffix);
        values.put("zipcode", profile.mZipCode);
        values.put("city", profile.mCity);
        values.put("country", profile.mCountry);
        values.put("phonenumber", profile.mPhoneNumber);
        values.put("mobilenumber", profile.mMobilePhoneNumber);
        values.put("birthdate", profile.mBirthDay);
        values.put("sex", profile.mSex);
        values.put("companyname", profile.mCompanyName);
        values.put("function", profile.mFunction);
        doInsert("userprofile", values);

    }

    /**
     * Returns null when the user has no profile. When several rows exist, the first row (where the
     * cursor already stands) is mapped.
     */
    public Profile getUserProfile(int userID) {
        Profile profile = null;

        Cursor cursor = doSelect("userprofile",
                TwentyFourSqlLiteHelper.USER_PROFILE_COLUMNS,
                "user_ID = ?",
                new String[]{String.valueOf(userID)},
                null);

        if (cursor != null) {
            if (cursor.getCount() != 0) {
                profile = cursorToProfile(cursor);
            }
            cursor.close();
        }

        return profile;
    }

    /**
     * Overwrites the cached like total of one post.
     */
    public void updateReportLikeCount(int postID, int likeCount) {
        ContentValues values = new ContentValues();
        values.put("likecount", likeCount);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Stores whether the user favorited a post; getReportsFavorited selects on this flag.
     */
    public void updateReportFavorite(int postID, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Stores whether the current user liked a post; it is independent of likecount.
     */
    public void updateReportLiked(int postID, boolean liked) {
        ContentValues values = new ContentValues();
        values.put("liked", liked);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Overwrites the cached follower total of one post.
     */
    public void updateReportFollowCount(int postID, int followCount) {
        ContentValues values = new ContentValues();
        values.put("followercount", followCount);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Stores only the current user's own star rating; the average and vote count are kept by
     * updateReportRatingStatistics.
     */
    public void updateReportRating(int postID, float yourRating) {
        ContentValues values = new ContentValues();
        values.put("yourrating", yourRating);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Overwrites the vote count and average rating together, so the two always come from the same
     * server answer.
     */
    public void updateReportRatingStatistics(int postID, int votes, float rating) {
        ContentValues values = new ContentValues();
        values.put("votecount", votes);
        values.put("rating", rating);
        doUpdate("reports", values, "_id = ? ", new String[]{
                String.valueOf(postID)
        });
    }

    /**
     * Inserts an attachment only when the post has no attachment with the same server file name,
     * so saving the same post twice does not duplicate its files.
     */
    private void createReportAttachment(int reportID, Attachment attachment) {
        if (!doesReportAttachmentExists(reportID, attachment)) {
            ContentValues values = new ContentValues();
            values.put("report_ID", reportID);
            values.put("filename", attachment.mFileName);
            values.put("extension", attachment.mExtension);
            values.put("serverfilename", attachment.mServerFileName);

            doInsert("reportattachments", values);
        }
    }

    /**
     * Draft attachments have no server file name yet, so only the local name and extension are
     * stored and there is no duplicate check.
     */
    private void createTempReportAttachment(int reportID, Attachment attachment) {
        ContentValues values = new ContentValues();
        values.put("report_ID", reportID);
        values.put("filename", attachment.mFileName);
        values.put("extension", attachment.mExtension);

        doInsert("temp_reportattachments", values);
    }

    /**
     * Stores an agenda item with its group in the site_ID and sitename columns;
     * deleteAgendasOfGroup selects on site_ID. Its attachments get the same server-file-name
     * duplicate check as post attachments.
     */
    public void createAgendaRecord(OrganizerItem agenda) {
        ContentValues values = new ContentValues();
        values.put("_id", agenda.mID);
        values.put("site_ID", agenda.mGroupID);
        values.put("sitename", agenda.mGroupName);
        values.put("subject", agenda.mSubject);
        values.put("body", agenda.mBody);
        values.put("status_ID", agenda.mStatusID);
        values.put("statusdescription", agenda.mStatusDescription);
        values.put("duedate", agenda.mDueDate);
        values.put("createdate", agenda.mCreateDate);
        values.put("read", agenda.mRead);

        doInsert("agenda", values);

        for (Attachment attachment : agenda.mAttachments) {
            createAgendaAttachmentRecord(agenda.mID, attachment);
        }
    }

    /**
     * Inserts an agenda attachment unless this agenda already has one with the same server file
     * name.
     */
    private void createAgendaAttachmentRecord(int agendaID, Attachment attachment) {
        if (!doesAgendaAttachmentExits(agendaID, attachment)) {
            ContentValues values = new ContentValues();
            values.put("agenda_ID", agendaID);
            values.put("filename", attachment.mFileName);
            values.put("extension", attachment.mExtension);
            values.put("serverfilename", attachment.mServerFileName);

            doInsert("agendaattachments", values);
        }
    }

    /**
     * mParentID goes into reportcomment_ID. Top-level comments carry 0, which getReportComments
     * filters on, and replies carry their parent's comment id.
     */
    public void createReportComment(ReportComment comment) {
        ContentValues values = new ContentValues();
        values.put("_id", comment.mCommentID);
        values.put("reportcomment_ID", comment.mParentID);
        values.put("report_ID", comment.mReportID);
        values.put("message", comment.mMessage);
        values.put("userID", comment.mUserID);
        values.put("username", comment.mUsername);
        values.put("facebookID", comment.mFacebookID);
        values.put("createdate", comment.mCreateDate);

        doInsert("reportcomments", values);
    }

    /**
     * Deletes one comment and its rows in reportcommentattachments. Replies whose parent is this
     * comment are not removed here.
     */
    public void deleteReportComment(int commentID) {
        doDelete("reportcomments", "_id = ?", new String[]{String.valueOf(commentID)});

        doDelete("reportcommentattachments", "comment_ID = ?",
                new String[]{String.valueOf(commentID)});
    }

    /**
     * True when any group has location upload turned on; it counts matching rows only.
     */
    public boolean hasGroupWithLocationUploadEnabled() {
        Boolean hasRows = false;

        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "uploadlocationenabled = 1",
                null, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * The column name reeivelocationenabled is the one that createGroupRecord, updateGroupRecord
     * and updateGroupFollowMeSettings write, so all of them must use the same spelling.
     */
    public boolean hasGroupWithLocationReceiveEnabled() {
        Boolean hasRows = false;

        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "reeivelocationenabled = 1",
                null, null);

        if (cursor != null) {
            hasRows = (cursor.getCount() > 0);
            cursor.close();
        }
        return hasRows;
    }

    /**
     * Stores a new group and spreads its children over their tables. Each supplementary detail is
     * linked with its questions and non-empty answers, forms with their questions, POIs (with
     * their category), geofences, and categories with their display index. Details and forms are
     * linked by their own mGroupID, while POIs, geofences and categories use group.mGroupID, so
     * those ids must already match. locationinterval is always written as 0.
     */
    public void createGroupRecord(Context context, Group group) {
        ContentValues values = new ContentValues();
        values.put("_id", group.mGroupID);
        values.put("user_ID", group.mUserID);
        values.put("name", group.mName);
        values.put("description", group.mDescription);
        values.put("code", group.mGroupCode);
        values.put("emergencynumber", group.mEmergencyNumber);
        values.put("handleemergency", group.mHandleEmergency);
        values.put("allowpublicposts", group.mAllowPublicPosts);
        values.put("allowprivateposts", group.mAllowPrivatePosts);
        values.put("allowstarrating", group.mAllowStarRating);
        values.put("allowlike", group.mAllowLike);
        values.put("allowanonymousposts", group.mAllowAnonymousPosts);
        values.put("allowlocationbasedposts", group.mAllowLocationBasedPosts);
        values.put("allowemail", group.mAllowEmail);
        values.put("awaitingauthentication", group.mAwaitingAuthentication);
        values.put("receivenotification", group.mReceiveNotification);
        values.put("receiveemail", group.mReceiveEmail);
        values.put("reeivelocationenabled", group.mLocationReceiveEnabled);
        values.put("uploadlocationenabled", group.mLocationUploadEnabled);
        values.put("uploadlocation", group.mUploadLocation);
        values.put("receivelocation", group.mReceiveLocation);
        values.put("organisationchat", group.mOrganisationChat);
        values.put("shareusers", group.mShareUsers);
        values.put("locationinterval", 0);
        values.put("hasicon", group.mHasGroupIcon);
        values.put("hasbackgroundicon", group.mHasBackgroundIcon);
        values.put("lastchangedate", group.mLastChangeDate);
        doInsert("groups", values);

        for (SupplementaryDetail detail : group.mSupplementaryDetails) {
            createSupplementaryDetail(detail);
            createSupplementaryDetailGroup(detail.mID, detail.mGroupID);
            for (SupplementaryQuestion question : detail.mQuestions) {
                createSupplementaryQuestion(detail.mID, question);
                // Only non-empty answers are stored. An answer already held for this (question,
                // group) pair is overwritten rather than duplicated.
                if (question.mAnswer != null && question.mAnswer.length() > 0) {
                    if (hasSupplementaryQuestionAnswer(question.mID, group.mGroupID)) {
                        updateSupplementaryQuestionAnswer(question.mID,
                                group.mGroupID,
                                question.mAnswer);
                    } else {
                        createSupplementaryQuestionAnswer(question.mID, group
                                        .mGroupID,
                                question.mAnswer);
                    }
                }
            }
        }

        // createForm inserts the form row; the link uses form.mGroupID, which getForms sets and
        // the caller must fill for new groups.
        for (Form form : group.mForms) {
            createForm(form);
            createFormGroup(form.mID, form.mGroupID);
            for (SupplementaryQuestion question : form.mQuestions) {
                createFormQuestion(form.mID, question);
            }
        }

        // createPOI also inserts or updates the POI's category and its attachments before the
        // group link is added.
        for (POI poi : group.mPOIS) {
            createPOI(poi);
            createPOIGroup(poi.mPOIID, group.mGroupID);
        }

        // Unlike createReport, no existence check comes first; a fence id already in the table is
        // inserted again with its vertices.
        for (GeoFence geofence : group.mGeoFences) {
            createGeoFence(geofence);
            createGeoFenceGroup(geofence.mGeoFenceID, group.mGroupID);
        }

        // Each category is inserted or updated and then linked with mIndex, which
        // getGroupCategories uses as the sort order.
        for (Category category : group.mCategories) {
            if (hasCategory(category.mCategoryID)) {
                updateCategory(category);
            } else {
                createCategory(context, category);
            }
            createGroupCategoryRecord(group.mGroupID, category.mCategoryID, category.mIndex);
        }

        // A group without a background image gets a color from BackgroundImageManager keyed by the
        // group id. The color is set on the model only; this method writes no backgroundcolor
        // column.
        if (!group.mHasBackgroundIcon) {
            group.mBackgroundColor = BackgroundImageManager.setBackgroundImageColorForGroup
                    (context,
                            group.mGroupID);

        }
    }

    /**
     * Rewrites a group's server-controlled columns. receivenotification and receiveemail are left
     * out, so the user's choices made through updateGroupSettings survive a refresh. A group that
     * now has a background image gets its stored color reset to 0; one without keeps its color.
     */
    private void updateGroupRecord(Group group) {
        ContentValues values = new ContentValues();
        values.put("description", group.mDescription);
        values.put("code", group.mGroupCode);
        values.put("user_ID", group.mUserID);
        values.put("name", group.mName);
        values.put("emergencynumber", group.mEmergencyNumber);
        values.put("handleemergency", group.mHandleEmergency);
        values.put("allowprivateposts", group.mAllowPrivatePosts);
        values.put("allowpublicposts", group.mAllowPublicPosts);
        values.put("allowstarrating", group.mAllowStarRating);
        values.put("allowlike", group.mAllowLike);
        values.put("awaitingauthentication", group.mAwaitingAuthentication);
        values.put("allowanonymousposts", group.mAllowAnonymousPosts);
        values.put("allowlocationbasedposts", group.mAllowLocationBasedPosts);
        values.put("allowemail", group.mAllowEmail);
        values.put("uploadlocation", group.mUploadLocation);
        values.put("receivelocation", group.mReceiveLocation);
        values.put("uploadlocationenabled", group.mLocationUploadEnabled);
        values.put("reeivelocationenabled", group.mLocationReceiveEnabled);
        values.put("locationinterval", 0);
        values.put("organisationchat", group.mOrganisationChat);
        values.put("shareusers", group.mShareUsers);
        values.put("hasicon", group.mHasGroupIcon);
        values.put("hasbackgroundicon", group.mHasBackgroundIcon);
        values.put("lastchangedate", group.mLastChangeDate);
        doUpdate("groups", values, "_id = ?", new String[]{String.valueOf(group.mGroupID)}
        );

        if (group.mHasBackgroundIcon) {
            setGroupBackgroundColor(group.mGroupID, 0);
        }
    }

    /**
     * Changes only the two location-sharing switches of a group.
     */
    public void updateGroupFollowMeSettings(int groupID,
                                            boolean uploadLocationEnabled, boolean
                                                    receiveLocationEnabled) {
        ContentValues values = new ContentValues();
        values.put("uploadlocationenabled", uploadLocationEnabled);
        values.put("reeivelocationenabled", receiveLocationEnabled);
        doUpdate("groups", values, "_id = ?", new String[]{String.valueOf(groupID)}
        );
    }

    /**
     * Changes only the user's notification and email preferences for a group; updateGroupRecord
     * never overwrites these two columns.
     */
    public void updateGroupSettings(int groupID, boolean receiveNotification, boolean
            receiveEmail) {
        ContentValues values = new ContentValues();

        values.put("receiveemail", receiveEmail);
        values.put("receivenotification", receiveNotification);
        doUpdate("groups", values, "_id = ?", new String[]{String.valueOf(groupID)}
        );
    }

    /**
     * Returns authenticated groups whose emergency number is non-empty. length(NULL) is NULL in
     * SQLite, so groups with no number at all are excluded too.
     */
    public List<Group> getGroupsWithEmergencyNumber() {
        Group group;

        List<Group> groups;

        Cursor cursor = doSelect("groups",
                TwentyFourSqlLiteHelper.GROUP_COLUMNS,
                "length(emergencynumber) > 0 AND awaitingauthentication = 0",
                null, null);

        if (cursor == null) {
            groups = new ArrayList<>();
        } else {
            groups = new ArrayList<>(cursor.getCount());
            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
                groups.add(group);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return groups;
    }

    /**
     * Clears the awaiting-authentication flag, which makes the group count in getGroupIDsApproved
     * and getGroupsWithEmergencyNumber.
     */
    public void setGroupAuthenticated(int groupID) {
        ContentValues values = new ContentValues();
        values.put("awaitingauthentication", false);
        doUpdate("groups", values, "_id = ?", new String[]{String.valueOf(groupID)});
    }

    /**
     * True only when exactly one row matches the id, the change date and the authentication flag.
     * For example, stored lastchangedate 1000 with the flag 0 matches server values 1000 and
     * false; a server date of 1200 matches nothing and returns false. It also returns false when
     * the database is unavailable.
     */
    public boolean isGroupUpToDate(int groupID, long lastChangeDate, boolean
            awaitingAuthentication) {
        boolean upToDate = false;

        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "_id = ? AND lastchangedate = ? AND awaitingauthentication = ?",
                new String[]{
                        String.valueOf(groupID),
                        String.valueOf(lastChangeDate),
                        String.valueOf((awaitingAuthentication) ? "1" : "0")
                }, null);

        if (cursor != null) {
            upToDate = (cursor.getCount() == 1);
            cursor.close();
        }
        return upToDate;
    }

    /**
     * Returns the local group ids that are missing from the given list, for example local {1, 2,
     * 3} against [2] gives [1, 3]. The nested loop costs one pass over the list per local group.
     * Comparing an Integer with an int unboxes it, so values are compared, and a null element in
     * the list throws NullPointerException.
     */
    public List<Integer> getGroupIDsNotInList(List<Integer> groupIDs) {
        int groupID;
        boolean isInList;
        Cursor cursor = doRawQuery("SELECT _id FROM groups", null);
        List<Integer> groupIDsNotInList = new ArrayList<>();

        if (cursor != null) {

            // loop on the cursor list
            while (!cursor.isAfterLast()) {
                groupID = cursor.getInt(0);
                isInList = false;

                for (Integer id : groupIDs) {
                    if (id == groupID) {
                        isInList = true;
                    }
                }

                if (!isInList) {
                    groupIDsNotInList.add(groupID);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return groupIDsNotInList;
    }

    /**
     * Stores the notification payload as JSON text through JSONObject.toString. mData must not be
     * null; cursorToNotification parses the text back.
     */
    public void createNotification(Notification notification) {
        ContentValues values = new ContentValues();
        values.put("_id", notification.mNotificationID);
        values.put("type", notification.mType);
        values.put("data", notification.mData.toString());
        values.put("read", notification.mRead);
        values.put("createdate", notification.mCreateDate);

        doInsert("notifications", values);
    }

    /**
     * Marks one notification as read by id.
     */
    public void setNotificationToRead(long notificationID) {
        ContentValues values = new ContentValues();
        values.put("read", true);
        doUpdate("notifications", values, "_id = ?", new String[]{String
                .valueOf(notificationID)
        });
    }

    /**
     * Marks every unread notification as read in one update.
     */
    public void setNotificationsToRead() {
        ContentValues values = new ContentValues();
        values.put("read", true);
        doUpdate("notifications", values, "read = 0", null);
    }

    /**
     * Counts unread notifications, and returns 0 when the database is unavailable.
     */
    public int getNotificationUnreadCount() {
        int unreadCount = 0;
        Cursor cursor = doSelect("notifications",
                new String[]{"_id"},
                "read = 0", null,
                null);
        if (cursor != null) {
            unreadCount = cursor.getCount();
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Keeps only the newest CLEANING_LIMIT_NOTIFICATIONS rows by _id. For example, with ids 1 to
     * 60 the 50 newest are 60 down to 11; the cleaning id is 11 and ids 1 to 10 are deleted. With
     * 50 or fewer rows the id is -1 and nothing is deleted.
     */
    public void cleanNotifications() {
        int notificationID = getNotificationCleaningID();
        if (notificationID != -1) {
            deleteNotificationsBeforeID(notificationID);
        }
    }

    /**
     * Returns the id of the oldest notification inside the window, or -1 when fewer than
     * CLEANING_LIMIT_NOTIFICATIONS rows exist. With no database it returns 0; cleanNotifications
     * then asks to delete ids below 0, and doDelete does nothing because the database is still
     * unavailable.
     */
    private int getNotificationCleaningID() {
        int value = -1;
        Cursor cursor = doSelectLimit("notifications",
                new String[]{"_id"},
                null, null, "_id DESC"
                , String.valueOf
                        (CLEANING_LIMIT_NOTIFICATIONS));
        if (cursor == null) {
            value = 0;
        } else {
            // move is relative to the current row, and doSelectLimit left the cursor on the first
            // row, so moving one less than the limit lands on the last row of the limit.
            if (cursor.getCount() >= CLEANING_LIMIT_NOTIFICATIONS) {
                cursor.move(CLEANING_LIMIT_NOTIFICATIONS - 1);
                value = cursor.getInt(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * The comparison is strictly "less than", so the boundary notification returned by
     * getNotificationCleaningID is kept.
     */
    public void deleteNotificationsBeforeID(int notificationID) {
        doDelete("notifications", "_id < ?", new String
                []{String.valueOf(notificationID)});
    }

    /**
     * Deletes a single notification by id.
     */
    public void deleteNotification(long notificationID) {
        doDelete("notifications", "_id = ?", new String
                []{String.valueOf(notificationID)});
    }

    /**
     * Returns every stored geofence with its vertices, which costs one extra query per fence.
     */
    public List<GeoFence> getGeoFences() {
        GeoFence geofence;

        Cursor cursor = doSelect("geofences", TwentyFourSqlLiteHelper.GEOFENCE_COLUMNS,
                null, null, null);
        List<GeoFence> geoFences;

        if (cursor == null) {
            geoFences = new ArrayList<>();
        } else {
            geoFences = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                geofence = cursorToGeoFence(cursor);
                if (geofence != null) {
                    geofence.mLocations = getLocationsOfGeoFence(geofence.mGeoFenceID);
                    geoFences.add(geofence);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return geoFences;
    }

    /**
     * Returns the fence with its vertices only when exactly one row matches; otherwise it returns
     * null.
     */
    public GeoFence getGeoFence(int geoFenceID) {
        GeoFence geoFence = null;
        Cursor cursor = doSelect("geofences",
                TwentyFourSqlLiteHelper.GEOFENCE_COLUMNS, "_id= ? ",
                new String[]{String.valueOf(geoFenceID)}, null);

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                geoFence = cursorToGeoFence(cursor);
                if (geoFence != null) {
                    geoFence.mLocations = getLocationsOfGeoFence(geoFence.mGeoFenceID);
                }
            }
            // make sure to close the cursor
            cursor.close();
        }
        return geoFence;
    }

    /**
     * Reads a fence's vertices in table order. cursorToLocationGeoFence takes latitude and
     * longitude from positions 2 and 3, after two leading columns.
     */
    private List<LatLng> getLocationsOfGeoFence(int geoFenceID) {
        LatLng latlng;
        Cursor cursor = doSelect("geofencelocations",
                TwentyFourSqlLiteHelper.GEOFENCE_LOCATION_COLUMNS,
                "geofence_id = ?",
                new String[]{String.valueOf(geoFenceID)},
                null);
        List<LatLng> locations;

        if (cursor == null) {
            locations = new ArrayList<>();
        } else {
            locations = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                latlng = cursorToLocationGeoFence(cursor);
                locations.add(latlng);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return locations;
    }

    /**
     * Inserts a fence row and then one row per vertex. Nothing is checked for duplicates, so
     * callers that replace a fence call deleteGeoFence first.
     */
    private void createGeoFence(GeoFence geofence) {
        ContentValues values = new ContentValues();
        values.put("_id", geofence.mGeoFenceID);
        values.put("user_ID", geofence.mUserID);
        values.put("description", geofence.mDescription);

        doInsert("geofences", values);

        for (LatLng latLng : geofence.mLocations) {
            createGeoFenceLocation(geofence.mGeoFenceID, latLng);
        }
    }

    private void createGeoFenceLocation(int geoFenceID, LatLng latLng) {
        ContentValues values = new ContentValues();
        values.put("geofence_id", geoFenceID);
        values.put("latitude", latLng.latitude);
        values.put("longitude", latLng.longitude);

        doInsert("geofencelocations", values);
    }

    /**
     * Links a fence to a post. deleteGeoFencesNotUsed keeps a fence alive while any row here
     * points at it.
     */
    private void createGeoFenceReport(int geoFenceID, int reportID) {
        ContentValues values = new ContentValues();
        values.put("geofence_ID", geoFenceID);
        values.put("report_ID", reportID);
        doInsert("geofencereport", values);
    }

    /**
     * Links a fence to a group; a row here also keeps the fence from being swept.
     */
    private void createGeoFenceGroup(int geoFenceID, int groupID) {
        ContentValues values = new ContentValues();
        values.put("geofence_ID", geoFenceID);
        values.put("group_ID", groupID);
        doInsert("geofencegroup", values);
    }

    /**
     * Removes only the group's fence links. deleteGeoFencesNotUsed then drops fences that no post
     * or group refers to any more.
     */
    private void deleteGeoFencesOfGroup(int groupID) {
        doDelete("geofencegroup", "group_ID = ? ", new String[]{String
                .valueOf(groupID)
        });
    }

    /**
     * Returns the group's fences sorted by description case-insensitively, each with its vertices.
     * cursorToGeoFence maps SELECT * by position.
     */
    private List<GeoFence> getGeoFencesOfGroup(int groupID) {
        String[] param = {String.valueOf(groupID)};

        Cursor cursor = doRawQuery("SELECT * FROM geofences WHERE _id IN ( SELECT geofence_ID FROM "
                + "geofencegroup WHERE group_ID = ? ) ORDER BY description COLLATE NOCASE ASC", param);

        GeoFence geoFence;
        List<GeoFence> values;
        if (cursor == null) {
            values = new ArrayList<>();

        } else {
            values = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                geoFence = cursorToGeoFence(cursor);
                if (geoFence != null) {
                    geoFence.mLocations = getLocationsOfGeoFence(geoFence.mGeoFenceID);
                    values.add(geoFence);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * Deletes a fence and its vertex rows with the same id argument; its report and group links
     * are left alone.
     */
    private void deleteGeoFence(int geoFenceID) {
        String[] param = {String.valueOf(geoFenceID)};

        doDelete("geofences", "_id = ?", param);

        doDelete("geofencelocations", "geofence_id = ?", param);
    }

    /**
     * Existence check by id, used by createReport to decide whether to delete a fence before
     * reinserting it.
     */
    private boolean doesGeoFenceExist(int geoFenceID) {
        boolean exists = false;
        Cursor cursor = doSelect("geofences", new String[]{"_id"},
                "_id = ?", new String[]
                        {
                                String.valueOf(geoFenceID)},
                null);
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * Finds fences that neither geofencereport nor geofencegroup refers to and deletes each
     * through deleteGeoFence, so that their vertex rows go too.
     */
    private void deleteGeoFencesNotUsed() {
        int _id;
        Cursor cursor = doSelect("geofences",
                new String[]{
                        "_id"
                },
                "_id NOT IN (SELECT geofence_ID FROM geofencereport)"
                        + " AND _id NOT IN (SELECT geofence_ID FROM geofencegroup)"
                , null, null);

        if (cursor != null) {

            while (!cursor.isAfterLast()) {
                _id = cursor.getInt(0);
                deleteGeoFence(_id);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
    }

    /**
     * Returns posted location posts of the given groups with createdate at or after the start.
     * When end is not 0 it also applies createdate at or before the end. Results come newest
     * first, each with attachments, location and choices. The group ids are spliced in as quoted
     * text, e.g. [3, 8] becomes "'3', '8'"; an empty list gives "IN ()", which SQLite treats as
     * matching nothing.
     */
    public List<Report> getLocationBasedPosts(long startTimeStamp, long endTimesStamp,
                                              List<Integer> groupIDs) {
        Report report;
        String groupArgument = "";

        for (int i = 0; i < groupIDs.size(); i++) {
            if (i == 0) {
                groupArgument = String.format("'%s'", String.valueOf(groupIDs.get(i)));
            } else {
                groupArgument = String.format(Locale.getDefault(), groupArgument + ", " +
                        "'%s'", String.valueOf(groupIDs.get(i)));
            }
        }

        String[] param = {String.valueOf(startTimeStamp)};
        Cursor cursor;

        // An end timestamp of 0 means there is no upper bound, so only the start is bound.
        if (endTimesStamp == 0) {
            cursor = doRawQuery(String.format("SELECT " + TwentyFourSqlLiteHelper
                    .getReportColumnsAsString() +
                    " FROM reports WHERE posted = 1 AND receiveonlocation = 1 AND group_ID IN (%s)  AND "
                    + "createdate >= ? ORDER BY createdate DESC ", groupArgument), param);
        } else {
            param = new String[]{String.valueOf(startTimeStamp), String.valueOf(endTimesStamp)};
            cursor = doRawQuery(String.format("SELECT " + TwentyFourSqlLiteHelper
                    .getReportColumnsAsString() +
                    " FROM reports WHERE posted = 1 AND receiveonlocation = 1 AND group_ID IN (%s)  AND "
                    + "createdate >= ? AND createdate <= ? ORDER BY createdate DESC ", groupArgument), param);
        }

        List<Report> posts;

        if (cursor == null) {
            posts = new ArrayList<>();
        } else {
            posts = new ArrayList<>(cursor.getCount());
            int counter = 0;

            // Each post costs three more queries, one each for attachments, location and choices.
            // counter always equals the list size, so the add call simply appends.
            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                report.mAttachments = getReportAttachments(report.mReportID);
                report.mLocation = getReportLocation(report.mReportID);
                report.mMultipleChoiceItems = getReportMultipleChoiceItems(report.mReportID);

                posts.add(counter, report);
                counter++;
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return posts;
    }

    /**
     * Returns the pending (posted = 0) posts linked to a fence through geofencereport. They are
     * flat rows, without attachments, location or choices.
     */
    public List<Report> getReportsNotPostedOfGeoFence(int geoFenceID) {
        Report report;

        Cursor cursor = doRawQuery("SELECT " + TwentyFourSqlLiteHelper.getReportColumnsAsString()
                + " FROM reports WHERE _id IN ( SELECT report_ID FROM geofencereport WHERE "
                + "geofence_ID = ? ) AND posted = 0", new String[]{String.valueOf(geoFenceID)});
        List<Report> reports;
        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                reports.add(report);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Returns the ids of location posts still waiting to be delivered, meaning receiveonlocation =
     * 1 and posted = 0.
     */
    public List<Integer> getLBPostIDs() {
        Cursor cursor = doSelect("reports", new String[]{"_id"},
                "posted = 0 AND receiveonlocation = 1",
                null, null);
        List<Integer> postIDs;
        if (cursor == null) {
            postIDs = new ArrayList<>();
        } else {
            postIDs = new ArrayList<>(cursor.getCount());
            int counter = 0;
            while (!cursor.isAfterLast()) {
                postIDs.add(counter, cursor.getInt(0));
                counter++;
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return postIDs;
    }

    /**
     * Marks a post as delivered and sets its createdate to the current time, so it sorts as the
     * newest entry in queries ordered by createdate.
     */
    public void setReportPosted(int reportID) {
        ContentValues values = new ContentValues();
        values.put("posted", 1);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        values.put("createdate", currentTime);
        doUpdate("reports", values, "_id = ?",
                new String[]{String.valueOf(reportID)});
    }

    /**
     * Same as the one-argument version, but uses the caller's timestamp as the new createdate.
     */
    public void setReportPosted(int reportID, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put("posted", 1);
        values.put("createdate", timeStamp);
        doUpdate("reports", values, "_id = ?",
                new String[]{String.valueOf(reportID)});
    }

    /**
     * Returns one page of general-timeline posts (grouptimeline = 0, posted = 1) from the given
     * groups, newest createdate first and at most maxAmount, each with its children. fromPostID 0
     * asks for the first page. Otherwise only posts with an _id below fromPostID qualify, so the
     * next page is chosen by id while rows are ordered by createdate.
     */
    public List<Report> getReportsOfGroups(int fromPostID, int maxAmount, List<Integer> groupIDs) {
        Report report;
        String groupArgument = "";

        for (int i = 0; i < groupIDs.size(); i++) {
            if (i == 0) {
                // The first id is formatted with %d under Locale.US and later ids with %s, but
                // both give quoted decimal digits, e.g. [4, 12] becomes "'4', '12'".
                groupArgument = String.format(Locale.US, "'%d'", groupIDs.get(i));
            } else {
                groupArgument = String.format(Locale.getDefault(), groupArgument + ", '%s'",
                        String.valueOf(groupIDs.get(i)));
            }
        }

        Cursor cursor;

        if (fromPostID == 0) {
            cursor = doRawQuery(String.format("SELECT " + TwentyFourSqlLiteHelper
                            .getReportColumnsAsString() +
                            " FROM reports WHERE grouptimeline = 0 AND posted = 1 AND group_ID "
                            + "IN (%s) ORDER BY createdate DESC  LIMIT " + String
                            .valueOf(maxAmount)
                    , groupArgument), null);
        } else {

            cursor = doRawQuery(String.format("SELECT " + TwentyFourSqlLiteHelper
                            .getReportColumnsAsString() +
                            " FROM reports WHERE _id < " + String
                            .valueOf(fromPostID) + " AND grouptimeline = 0 AND posted = 1 AND group_ID "
                            + "IN (%s) ORDER BY createdate DESC  LIMIT " + String
                            .valueOf(maxAmount)
                    , groupArgument), null);
        }

        List<Report> reports;

        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                if (report != null) {
                    report.mAttachments = getReportAttachments(report.mReportID);
                    report.mLocation = getReportLocation(report.mReportID);
                    report.mMultipleChoiceItems = getReportMultipleChoiceItems(report
                            .mReportID);
                    reports.add(report);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Returns posts whose ids sit in group_posts for the group at itemindex startIndex or higher,
     * at most maxAmount of them, each with attachments, location and choices.
     */
    public List<Report> getGroupTimeLinePosts(int startIndex, int maxAmount, int groupID) {
        Report report;
        List<Report> reports;
        Cursor cursor;
        cursor = doRawQuery(
                "SELECT " + TwentyFourSqlLiteHelper.getReportColumnsAsString() +
                        " FROM reports WHERE _id IN (SELECT post_id FROM group_posts WHERE "
                        + "group_id = ?  AND itemindex >= ?) LIMIT " +
                        String.valueOf(maxAmount),
                new String[]
                        {
                                String.valueOf(groupID),
                                String.valueOf(startIndex)
                        });
        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                if (report != null) {
                    report.mAttachments = getReportAttachments(report.mReportID);
                    report.mLocation = getReportLocation(report.mReportID);
                    report.mMultipleChoiceItems = getReportMultipleChoiceItems(report
                            .mReportID);
                    reports.add(report);
                    cursor.moveToNext();
                }
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Same as getGroupTimeLinePosts, but reads the slots in group_category_posts, filtered by
     * group, category and itemindex startIndex or higher.
     */
    public List<Report> getGroupCategoryTimeLinePosts(int startIndex, int maxAmount,
                                                      int groupID, int category) {
        Report report;
        List<Report> reports;
        Cursor cursor;
        cursor = doRawQuery(
                "SELECT " + TwentyFourSqlLiteHelper.getReportColumnsAsString() +
                        " FROM reports WHERE _id IN (SELECT post_id FROM group_category_posts WHERE "
                        + "group_id = ?  AND category_ID =  ? AND itemindex >= ?) LIMIT " +
                        String.valueOf(maxAmount),
                new String[]
                        {
                                String.valueOf(groupID),
                                String.valueOf(category),
                                String.valueOf(startIndex)
                        });
        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                if (report != null) {
                    report.mAttachments = getReportAttachments(report.mReportID);
                    report.mLocation = getReportLocation(report.mReportID);
                    report.mMultipleChoiceItems = getReportMultipleChoiceItems(report
                            .mReportID);
                    reports.add(report);
                    cursor.moveToNext();
                }
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Counts posts flagged new that are delivered and on the general timeline. updateReportsNew
     * clears the flag on every post at once.
     */
    public int getReportsNewCount() {
        int count = 0;
        Cursor cursor = doSelect("reports", new String[]{"_id"},
                "new = 1 AND posted = 1 AND grouptimeline = 0", null, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Clears the new flag on every post regardless of timeline, so getReportsNewCount drops to 0.
     */
    public void updateReportsNew() {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        doUpdate("reports", values, "new = 1", null);
    }

    /**
     * Marks every unread agenda item as read in one update.
     */
    public void setAgendasToRead() {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        doUpdate("agenda", values, "read = 0", null);
    }

    /**
     * Returns favorited posts from any timeline, highest _id first, each with attachments,
     * location and choices.
     */
    public List<Report> getReportsFavorited() {
        Report report;

        Cursor cursor = doSelect("reports", TwentyFourSqlLiteHelper.REPORT_COLUMNS,
                "favorite = 1", null,
                "_id DESC");

        List<Report> reports;

        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                report = cursorToReport(cursor);
                if (report != null) {
                    report.mAttachments = getReportAttachments(report.mReportID);
                    report.mLocation = getReportLocation(report.mReportID);
                    report.mMultipleChoiceItems = getReportMultipleChoiceItems(report
                            .mReportID);
                    reports.add(report);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Returns drafts newest first with their attachments and location. Drafts have no choices
     * table, so an empty list is set to spare callers a null check.
     */
    public List<Report> getTempReports() {
        Report report;

        Cursor cursor = doSelect("temp_reports",
                TwentyFourSqlLiteHelper.TEMP_REPORT_COLUMNS, null, null,
                "createdate DESC");

        List<Report> reports;

        if (cursor == null) {
            reports = new ArrayList<>();
        } else {
            reports = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                report = cursorToTempReport(cursor);
                if (report != null) {
                    report.mAttachments = getTempReportAttachments(report.mReportID);
                    report.mLocation = getTempReportLocation(report.mReportID);
                    report.mMultipleChoiceItems = new ArrayList<>();
                    reports.add(report);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return reports;
    }

    /**
     * Returns a post with its attachments, location and choices, or null when the id is unknown.
     */
    public Report getReport(int reportID) {
        Report selectedReport = null;

        Cursor cursor = doSelect("reports", TwentyFourSqlLiteHelper.REPORT_COLUMNS,
                "_id = ?",
                new String[]{String.valueOf(reportID)},
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                selectedReport = cursorToReport(cursor);

                if (selectedReport != null) {
                    selectedReport.mAttachments = getReportAttachments(selectedReport
                            .mReportID);
                    selectedReport.mLocation = getReportLocation(selectedReport.mReportID);
                    selectedReport.mMultipleChoiceItems = getReportMultipleChoiceItems
                            (selectedReport.mReportID);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return selectedReport;
    }

    /**
     * Returns the id of the post's most recent comment by createdate. It returns 0 when the post
     * has no comments or the database is unavailable.
     */
    public int getLastReportCommentID(final int reportID) {
        int value = 0;

        Cursor cursor = doSelectLimit("reportcomments", new String[]{"_id"},
                "report_ID = ?", new String[]{String.valueOf(reportID)
                },
                "createdate DESC", String.valueOf("1"));

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                value = cursor.getInt(0);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return value;
    }

    /**
     * Returns the newest CLEANING_LIMIT_NOTIFICATIONS notifications by _id, the same window that
     * cleanNotifications keeps.
     */
    public List<Notification> getNotifications() {
        Notification notification;
        Cursor cursor = doSelectLimit("notifications",
                TwentyFourSqlLiteHelper.NOTICICATION_COLUMNS, null, null,
                "_id DESC", String.valueOf
                        (CLEANING_LIMIT_NOTIFICATIONS));
        List<Notification> values;
        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                notification = cursorToNotification(cursor);
                values.add(notification);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return values;
    }

    /**
     * True when a post row with this id exists.
     */
    public boolean isReportInDatabase(int reportID) {
        boolean reportFound = false;

        Cursor cursor = doSelect("reports", new String[]{"_id"},
                "_id = ?", new String[]
                {String
                        .valueOf(reportID)},
                null);

        if (cursor != null) {
            reportFound = (cursor.getCount() > 0);
            cursor.close();
        }
        return reportFound;
    }

    /**
     * True when no row has both this id and this change date, meaning the post is missing or was
     * changed on the server. For example, stored 500 and server 600 gives true. When the database
     * is unavailable it returns false.
     */
    public boolean isPostDownloadRequired(int postID, long lastChangeDate) {
        boolean postDownload = false;

        Cursor cursor = doSelect("reports", new String[]{"_id"},
                "_id = ? AND lastchangedate = ?",
                new String[]{String.valueOf(postID), String.valueOf
                        (lastChangeDate)}, null);

        if (cursor != null) {
            postDownload = !(cursor.getCount() > 0);
            cursor.close();
        }
        return postDownload;
    }

    /**
     * Returns the ids of group-timeline, non-location posts of the given groups that lie in the id
     * range covered by the server's list but are not in that list. The first id is bound to "_id
     * <= ?" and the last to "_id >= ?", so the list is expected in descending order. For example,
     * [90, 85, 80] checks ids 80 to 90, and a local post 83 is returned.
     */
    public List<Integer> getGroupPostIDsToRemove(List<Integer> serverPostIDs, List<Integer>
            groupIDs) {
        String postArgument = "";

        for (int i = 0; i < serverPostIDs.size(); i++) {
            if (i == 0) {
                postArgument = String.format("'%s'", String.valueOf(serverPostIDs.get(i)));
            } else {
                postArgument = String.format(Locale.getDefault(), postArgument + ", '%s'",
                        String.valueOf(serverPostIDs.get(i)));
            }
        }

        String groupArgument = "";
        for (int i = 0; i < groupIDs.size(); i++) {
            if (i == 0) {
                groupArgument = String.format("'%s'", String.valueOf(groupIDs.get(i)));
            } else {
                groupArgument = String.format(Locale.getDefault(), groupArgument + ", '%s'",
                        String.valueOf(groupIDs.get(i)));
            }
        }

        int from = 0;
        int to = 0;

        // With one server id the range is that single id and the NOT IN clause excludes it, so the
        // result is empty. With an empty list both bounds stay 0 and "NOT IN ()" excludes nothing,
        // so only a row with id 0 could match.
        if (serverPostIDs.size() == 1) {
            from = serverPostIDs.get(0);
            to = serverPostIDs.get(0);
        } else if (serverPostIDs.size() > 1) {
            from = serverPostIDs.get(0);
            to = serverPostIDs.get(serverPostIDs.size() - 1);
        }

        Cursor cursor = doRawQuery(String.format(
                "SELECT _id FROM  reports WHERE _id <= ? AND _id >= ? AND group_ID IN (%s) AND "
                        + "_id NOT IN (%s) AND grouptimeline = 1 AND receiveonlocation = 0",
                groupArgument, postArgument), new String[]{String.valueOf(from), String.valueOf(to)
        });

        List<Integer> postIDToRemove;

        if (cursor == null) {
            postIDToRemove = new ArrayList<>();
        } else {
            postIDToRemove = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                postIDToRemove.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return postIDToRemove;
    }

    /**
     * Returns local ids of general-timeline, non-location posts of the given groups, used to
     * compare with what the server sent. First page with no server ids: up to maxAmount ids, with
     * an empty NOT IN list that excludes nothing. First page with server ids: every id at or above
     * the last server id, with no limit. Later pages: ids at or below fromPostID, highest first,
     * up to maxAmount.
     */
    public List<Integer> getTimeLinePostIDsFromDataBase(List<Integer> serverPostIDs, int
            fromPostID, int maxAmount, List<Integer> groupIDs) {
        String groupArgument = "";

        for (int i = 0; i < groupIDs.size(); i++) {
            if (i == 0) {
                groupArgument = String.format("'%s'", String.valueOf(groupIDs.get(i)));
            } else {
                groupArgument = String.format(Locale.getDefault(), groupArgument + ", '%s'",
                        String.valueOf(groupIDs.get(i)));
            }
        }
        String postArgument = "";

        Cursor cursor;

        if (fromPostID == 0) {
            if (serverPostIDs.size() == 0) {
                cursor = doRawQuery(String.format(
                        "SELECT _id FROM  reports WHERE group_ID IN (%s) AND _id NOT IN (%s) AND "
                                + "grouptimeline = 0 AND receiveonlocation = 0 LIMIT " +
                                String.valueOf(maxAmount), groupArgument, postArgument), null);
            } else {
                // Both branches of the ternary give the last element of the list, e.g. [90, 85,
                // 80] gives "80", so the query keeps ids of 80 and above. The format string has
                // one %s, and String.format ignores the surplus postArgument.
                postArgument = String.valueOf((serverPostIDs.size() == 1) ? serverPostIDs.get(0)
                        : serverPostIDs.get(serverPostIDs.size() - 1));
                cursor = doRawQuery(String.format(
                        "SELECT _id FROM  reports WHERE _id >= ?  AND group_ID IN (%s) AND "
                                + "grouptimeline = 0 AND receiveonlocation = 0 ",
                        groupArgument, postArgument), new String[]{postArgument});
            }
        } else {
            cursor = doRawQuery(String.format(
                    "SELECT _id FROM  reports WHERE _id <= ? AND group_ID IN (%s) AND "
                            + "grouptimeline = 0 AND receiveonlocation = 0 ORDER BY  _id DESC LIMIT "
                            + String.valueOf
                            (maxAmount), groupArgument, postArgument), new String[]{String.valueOf(fromPostID)});
        }

        List<Integer> postIDsInDataBase;

        if (cursor == null) {
            postIDsInDataBase = new ArrayList<>();
        } else {
            postIDsInDataBase = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                postIDsInDataBase.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return postIDsInDataBase;
    }

    /**
     * Returns general-timeline location posts whose ids the server did not list. Only the first id
     * is quoted, e.g. [5, 9] becomes "'5', 9". An empty list gives "NOT IN ()", so every such post
     * is returned.
     */
    public List<Integer> getLocationPostIDsToRemove(List<Integer> serverPostIDs) {

        String postArgument = "";

        for (int i = 0; i < serverPostIDs.size(); i++) {
            if (i == 0) {
                postArgument = String.format("'%s'", String.valueOf(serverPostIDs.get(i)));
            } else {
                postArgument = String.format(Locale.getDefault(), postArgument + ", %s", String
                        .valueOf(serverPostIDs.get(i)));
            }
        }

        Cursor cursor = doRawQuery(String.format(
                "SELECT _id FROM  reports WHERE _id NOT IN (%s) AND grouptimeline = 0 AND "
                        + "receiveonlocation = 1", postArgument), null);

        List<Integer> postIDToRemove;

        if (cursor == null) {
            postIDToRemove = new ArrayList<>();
        } else {
            postIDToRemove = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                postIDToRemove.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return postIDToRemove;
    }

    /**
     * Returns agenda items due at or after the start, earliest due first, each with its
     * attachments.
     */
    public List<OrganizerItem> getAgendas(long startTimeStamp) {
        OrganizerItem agenda;

        Cursor cursor = doSelect("agenda",
                TwentyFourSqlLiteHelper.AGENDA_COLUMNS, "duedate >= ?",
                new String[]{String.valueOf(startTimeStamp)},
                "duedate ASC");
        List<OrganizerItem> agendas;

        if (cursor == null) {
            agendas = new ArrayList<>();
        } else {
            agendas = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                agenda = cursorToAgenda(cursor);
                if (agenda != null) {
                    agenda.mAttachments = getAgendaAttachments(agenda.mID);
                    agendas.add(agenda);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return agendas;
    }

    /**
     * Counts unread agenda items due at or after the start; it returns 0 when the database is
     * unavailable.
     */
    public int getAgendasUnreadCount(long startTimeStamp) {
        int unreadCount = 0;
        Cursor cursor = doSelect("agenda", new String[]{"_id"},
                "read = 0 AND duedate >= ?",
                new String[]{String.valueOf(startTimeStamp)},
                null);
        if (cursor != null) {
            unreadCount = cursor.getCount();
            cursor.close();
        }
        return unreadCount;
    }

    /**
     * Marks one agenda item as read.
     */
    public void setAgendaToRead(int agendaID) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        doUpdate("agenda", values, "_id = ?", new String[]{String.valueOf(agendaID)});
    }

    /**
     * Returns agenda items due at or before the given time, in table order, each with its
     * attachments.
     */
    public List<OrganizerItem> getAgendasBefore(long timeStamp) {
        OrganizerItem agenda;

        Cursor cursor = doSelect("agenda",
                TwentyFourSqlLiteHelper.AGENDA_COLUMNS, "duedate <= ?",
                new String[]{String.valueOf(timeStamp)},
                null);
        List<OrganizerItem> agendas;
        if (cursor == null) {
            agendas = new ArrayList<>();
        } else {
            agendas = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                agenda = cursorToAgenda(cursor);
                if (agenda != null) {
                    agenda.mAttachments = getAgendaAttachments(agenda.mID);

                    agendas.add(agenda);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return agendas;
    }

    /**
     * Returns one agenda item with its attachments, or null when the id is unknown.
     */
    public OrganizerItem getAgenda(int agendaID) {
        OrganizerItem agenda = null;
        Cursor cursor = doSelect("agenda", TwentyFourSqlLiteHelper.AGENDA_COLUMNS, "_id = ?",
                new String[]{
                        String.valueOf(agendaID)
                },
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                agenda = cursorToAgenda(cursor);
                if (agenda != null) {
                    agenda.mAttachments = getAgendaAttachments(agenda.mID);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return agenda;
    }

    /**
     * cursorToAttachment skips position 0 and reads file name, extension and server file name from
     * positions 1 to 3.
     */
    public List<Attachment> getAgendaAttachments(int agendaID) {
        Cursor cursor = doSelect("agendaattachments",
                TwentyFourSqlLiteHelper.AGENDA_ATTACHMENT_COLUMNS,
                "agenda_ID = ?",
                new String[]{
                        String.valueOf(agendaID)
                },
                null);
        List<Attachment> agendas;
        if (cursor == null) {
            agendas = new ArrayList<>();
        } else {
            agendas = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                agendas.add(cursorToAttachment(cursor));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return agendas;
    }

    /**
     * Returns one group with its details (with answers), forms, POIs, geofences and categories, or
     * null when the id is unknown. Each child list is a separate query.
     */
    public Group getGroupOnID(int groupID) {
        Group group = null;

        Cursor cursor = doSelect("groups", TwentyFourSqlLiteHelper.GROUP_COLUMNS, "_id = ?",
                new String[]{String
                        .valueOf(groupID)},
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
                if (group != null) {
                    group.mSupplementaryDetails = getSupplementaryDetails(group
                            .mGroupID);
                    group.mForms = getForms(group.mGroupID);
                    group.mPOIS = getPOIsOfGroup(group.mGroupID);
                    group.mGeoFences = getGeoFencesOfGroup(group.mGroupID);
                    group.mCategories = getGroupCategories(group.mGroupID);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return group;
    }

    /**
     * Returns an empty string when the group is absent or the database is unavailable. A NULL
     * column comes back as null from getString.
     */
    public String getEmergencyNumberOfGroup(int groupID) {
        String emergencyNumber = "";

        Cursor cursor = doSelect("groups", new String[]{"emergencynumber"},
                "_id = ?", new String[]{
                        String.valueOf(groupID)
                }, null);
        if (cursor == null) {
            emergencyNumber = "";
        } else {
            while (!cursor.isAfterLast()) {
                emergencyNumber = cursor.getString(0);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return emergencyNumber;
    }

    /**
     * Returns every group sorted by name with SQLite's default binary collation, so uppercase
     * names sort before lowercase ones. Each group comes with all its child lists.
     */
    public List<Group> getGroups() {
        Group group;

        Cursor cursor = doSelect("groups",
                TwentyFourSqlLiteHelper.GROUP_COLUMNS, null, null,
                "name ASC");

        List<Group> groups;
        if (cursor == null) {
            groups = new ArrayList<>();
        } else {
            groups = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                group = cursorToGroup(cursor);
                if (group != null) {
                    group.mSupplementaryDetails = getSupplementaryDetails(group
                            .mGroupID);
                    group.mForms = getForms(group.mGroupID);
                    group.mPOIS = getPOIsOfGroup(group.mGroupID);
                    group.mGeoFences = getGeoFencesOfGroup(group.mGroupID);
                    group.mCategories = getGroupCategories(group.mGroupID);
                    groups.add(group);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return groups;
    }

    /**
     * The array is sized from the cursor count before the loop, so it holds exactly the ids of
     * groups no longer awaiting authentication.
     */
    public int[] getGroupIDsApproved() {
        int[] groupIDs;
        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "awaitingauthentication = 0", null, null);

        if (cursor == null) {
            groupIDs = new int[0];
        } else {
            groupIDs = new int[cursor.getCount()];
            int counter = 0;
            while (!cursor.isAfterLast()) {
                groupIDs[counter] = cursor.getInt(0);
                counter++;
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }

        return groupIDs;
    }

    /**
     * True when a group row with this id exists.
     */
    public boolean doesGroupExist(int groupID) {
        boolean groupFound = false;

        Cursor cursor = doSelect("groups", new String[]{"_id"},
                "_id = ?", new String[]{
                        String
                                .valueOf(groupID)
                },
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                groupFound = true;
            }
            cursor.close();
        }
        return groupFound;
    }

    /**
     * Returns a post's top-level comments (parent 0), newest first, each with its direct replies,
     * also newest first. Replies to replies are not loaded, because getReportCommentChildren does
     * not recurse.
     */
    public List<ReportComment> getReportComments(int postID) {
        ReportComment reportComment;
        String[] param = {String.valueOf(postID)};
        Cursor cursor = doSelect("reportcomments",
                TwentyFourSqlLiteHelper.REPORT_COMMENT_COLUMNS,
                "report_ID = ? AND reportcomment_ID = 0",
                param,
                "createdate DESC");
        List<ReportComment> comments;
        if (cursor == null) {
            comments = new ArrayList<>();
        } else {
            comments = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                reportComment = cursorToReportComment(cursor);
                if (reportComment != null) {
                    reportComment.mChildComments = getReportCommentChildren
                            (reportComment.mCommentID);
                    comments.add(reportComment);
                }
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return comments;
    }

    /**
     * Counts every stored comment of the post, replies included, so it can exceed the number of
     * top-level comments that getReportComments returns.
     */
    public int getReportCommentCount(int postID) {
        String[] param = {String.valueOf(postID)};
        int count = 0;

        Cursor cursor = doSelect("reportcomments", new String[]{"_id"},
                "report_ID = ?", param, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Returns the direct replies of a comment, newest first; their own mChildComments are left
     * unset.
     */
    private List<ReportComment> getReportCommentChildren(int commentID) {
        ReportComment reportComment;
        Cursor cursor = doSelect("reportcomments",
                TwentyFourSqlLiteHelper.REPORT_COMMENT_COLUMNS,
                "reportcomment_ID = ? ",
                new String[]{String
                        .valueOf(commentID)},
                "createdate DESC");
        List<ReportComment> comments;
        if (cursor == null) {
            comments = new ArrayList<>();
        } else {
            comments = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                reportComment = cursorToReportComment(cursor);
                comments.add(reportComment);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return comments;
    }

    /**
     * Inserts a POI under its server id with its category id and coordinates. It then inserts or
     * updates the POI's category and adds attachments, skipping server file names the POI already
     * has. mPOICategory and mLocation are dereferenced, so they must not be null.
     */
    private void createPOI(POI poi) {
        ContentValues values = new ContentValues();
        values.put("_id", poi.mPOIID);
        values.put("category_ID", poi.mPOICategory.mPOICategoryID);
        values.put("title", poi.mTitle);
        values.put("description", poi.mDescription);
        values.put("latitude", poi.mLocation.latitude);
        values.put("longitude", poi.mLocation.longitude);

        doInsert("poi", values);

        if (doesPOICategoryExists(poi.mPOICategory.mPOICategoryID)) {
            updatePOICategory(poi.mPOICategory.mPOICategoryID,
                    poi.mPOICategory.mDescription);
        } else {
            createPOICategory(poi.mPOICategory.mPOICategoryID,
                    poi.mPOICategory.mDescription);
        }

        for (Attachment attachment : poi.mAttachments) {
            createPOIAttachment(poi.mPOIID, attachment);
        }
    }

    /**
     * Inserts a POI attachment unless the POI already has one with the same server file name.
     */
    private void createPOIAttachment(int poiID, Attachment attachment) {
        if (!doesPOIAttachmentExists(poiID, attachment)) {
            ContentValues values = new ContentValues();
            values.put("poi_ID", poiID);
            values.put("filename", attachment.mFileName);
            values.put("extension", attachment.mExtension);
            values.put("serverfilename", attachment.mServerFileName);
            doInsert("poiattachment", values);
        }
    }

    /**
     * Loads a POI's attachments through the same position mapping used for post and agenda
     * attachments.
     */
    private List<Attachment> getPOIAttachments(int poiID) {
        Cursor cursor = doSelect("poiattachment",
                TwentyFourSqlLiteHelper.POI_ATTACHMENT_COLUMNS,
                "poi_ID = ?", new String[]{String.valueOf(poiID)},
                null);
        List<Attachment> attachments;
        if (cursor == null) {
            attachments = new ArrayList<>();
        } else {
            attachments = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                attachments.add(cursorToAttachment(cursor));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return attachments;
    }

    /**
     * Returns a group's POIs sorted by title case-insensitively. Position 1 of SELECT * holds the
     * category id, which cursorToPoi skips and which is resolved here through getPOICategory.
     * Attachments are added per POI.
     */
    public List<POI> getPOIsOfGroup(final int groupID) {
        POI poi;

        Cursor cursor = doRawQuery("SELECT * FROM poi WHERE _id IN ( SELECT poi_ID FROM poigroup "
                + "WHERE group_ID = ? ) ORDER BY title COLLATE NOCASE ASC", new String[]{String.valueOf
                (groupID)});
        List<POI> values;
        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                poi = cursorToPoi(cursor);
                if (poi != null) {
                    poi.mPOICategory = getPOICategory(cursor.getInt(1));
                    poi.mAttachments = getPOIAttachments(poi.mPOIID);
                    values.add(poi);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Returns POIs linked to any of the given groups. Ids are joined without quotes, e.g. {2, 5}
     * becomes "2, 5". Because the outer query uses _id IN, a POI shared by several groups appears
     * only once. An empty array gives "IN ()", which matches nothing.
     */
    public List<POI> getPOIs(final int[] groupIDs) {
        POI poi;
        String groupArgument = "";

        for (int i = 0; i < groupIDs.length; i++) {
            if (i == 0) {
                groupArgument = groupArgument + String.valueOf(groupIDs[i]);
            } else {
                groupArgument = String.format(Locale.getDefault(), groupArgument + ", %s",
                        String.valueOf(groupIDs[i]));
            }
        }

        Cursor cursor = doRawQuery(
                "SELECT * FROM poi WHERE _id IN (SELECT poi_ID FROM poigroup WHERE group_ID IN ("
                        + groupArgument + ") GROUP BY poi_ID)", null);

        List<POI> values;
        if (cursor == null) {
            values = new ArrayList<>();
        } else {
            values = new ArrayList<>(cursor.getCount());
            while (!cursor.isAfterLast()) {
                poi = cursorToPoi(cursor);
                if (poi != null) {
                    poi.mPOICategory = getPOICategory(cursor.getInt(1));
                    poi.mAttachments = getPOIAttachments(poi.mPOIID);
                    values.add(poi);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return values;
    }

    /**
     * Inserts a POI category under its server id; createPOI calls doesPOICategoryExists first.
     */
    private void createPOICategory(int poiCategoryID, String description) {
        ContentValues values = new ContentValues();
        values.put("_id", poiCategoryID);
        values.put("description", description);

        doInsert("poicategory", values);
    }

    /**
     * Returns the category, or null when it is absent, which leaves the POI's mPOICategory null.
     */
    private POICategory getPOICategory(int poiCategoryID) {
        POICategory category = null;
        Cursor cursor = doSelect("poicategory",
                TwentyFourSqlLiteHelper.POI_CATEGORY_COLUMNS,
                "_id = ?", new String[]{String.valueOf
                (poiCategoryID)},
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                category = cursorToPoiCategory(cursor);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return category;
    }

    /**
     * Replaces only the description of an existing POI category.
     */
    private void updatePOICategory(int poiCategoryID, String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);

        doUpdate("poicategory", values,
                "_id = ?", new String[]{
                        String.valueOf(poiCategoryID)
                });
    }

    /**
     * Link row between a POI and a group. deletePOIsNotUsed keeps a POI while any link row refers
     * to it.
     */
    private void createPOIGroup(int poiID, int groupID) {
        ContentValues values = new ContentValues();
        values.put("poi_ID", poiID);
        values.put("group_ID", groupID);

        doInsert("poigroup", values);
    }

    /**
     * Deletes a POI with its group links and attachments. Its category row stays, since other POIs
     * may share it.
     */
    private void deletePOI(int poiID) {
        doDelete("poi", "_id =  ?", new String[]{String.valueOf(poiID)});
        doDelete("poigroup", "poi_ID = ?", new String[]{String.valueOf(poiID)});
        doDelete("poiattachment", "poi_ID = ?", new String[]{String.valueOf
                (poiID)});
    }

    /**
     * Removes only the group's POI links; deletePOIsNotUsed then drops POIs that no group refers
     * to.
     */
    private void deletePOIsOfGroup(int groupID) {
        doDelete("poigroup", "group_ID = ?", new String[]{String.valueOf
                (groupID)});
    }

    /**
     * Deletes each POI that no poigroup row refers to, one at a time through deletePOI, so its
     * attachments go with it.
     */
    private void deletePOIsNotUsed() {
        int _id;
        Cursor cursor = doRawQuery(
                "SELECT _id FROM poi WHERE _id NOT IN (SELECT poi_ID FROM poigroup)", null);
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                _id = cursor.getInt(0);

                deletePOI(_id);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Existence check by id, used by createPOI to choose between inserting and updating the
     * category.
     */
    private boolean doesPOICategoryExists(int poiCategoryID) {
        boolean exits = false;

        Cursor cursor = doSelect("poicategory",
                new String[]{"_id"},
                "_id = ? ", new String[]{String.valueOf
                (poiCategoryID)}, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exits = true;
            }
            cursor.close();
        }
        return exits;
    }

    /**
     * Duplicate check on the (POI, server file name) pair for createPOIAttachment.
     */
    private boolean doesPOIAttachmentExists(int poiID, Attachment attachment) {
        boolean exits = false;

        Cursor cursor = doSelect("poiattachment", new String[]
                        {
                                "_id"
                        }, "poi_ID = ? AND serverfilename = ? ",
                new String[]{
                        String.valueOf(poiID), attachment.mServerFileName
                }, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exits = true;
            }
            cursor.close();
        }
        return exits;
    }

    /**
     * Duplicate check on the (post, server file name) pair; updateReport deletes the attachments
     * first, so this check matters for createReport.
     */
    private boolean doesReportAttachmentExists(int reportID, Attachment attachment) {
        boolean result = false;

        Cursor cursor = doSelect("reportattachments", new String[]{
                        "_id"
                },
                "report_ID = ? AND serverfilename = ? ",
                new String[]{
                        String.valueOf(reportID), attachment.mServerFileName
                },
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Duplicate check on the (agenda, server file name) pair for createAgendaAttachmentRecord.
     */
    private boolean doesAgendaAttachmentExits(int agendaID, Attachment attachment) {
        boolean exits = false;
        Cursor cursor = doSelect("agendaattachments", new String[]{"_id"},
                "agenda_ID = ? AND serverfilename = ? ",
                new String[]{
                        String.valueOf(agendaID), attachment.mServerFileName
                },
                null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exits = true;
            }
            cursor.close();
        }
        return exits;
    }

    /**
     * Loads a post's attachments through cursorToAttachment, which takes file name, extension and
     * server file name from positions 1 to 3.
     */
    private List<Attachment> getReportAttachments(int reportID) {
        Cursor cursor = doSelect("reportattachments",
                TwentyFourSqlLiteHelper.REPORT_ATTACHMENT_COLUMNS,
                "report_ID = ?",
                new String[]{String
                        .valueOf(reportID)},
                null);
        List<Attachment> attachments;
        if (cursor == null) {
            attachments = new ArrayList<>();
        } else {
            attachments = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                attachments.add(cursorToAttachment(cursor));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return attachments;
    }

    /**
     * Loads a draft's attachments; cursorToTempAttachment reads only the file name and extension,
     * since drafts have no server file name.
     */
    private List<Attachment> getTempReportAttachments(int reportID) {
        Cursor cursor = doSelect("temp_reportattachments",
                TwentyFourSqlLiteHelper.TEMP_REPORT_ATTACHMENT_COLUMNS,
                "report_ID = ?",
                new String[]{String
                        .valueOf(reportID)},
                null);
        List<Attachment> attachments;
        if (cursor == null) {
            attachments = new ArrayList<>();
        } else {
            attachments = new ArrayList<>(cursor.getCount());

            while (!cursor.isAfterLast()) {
                attachments.add(cursorToTempAttachment(cursor));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return attachments;
    }

    /**
     * Returns null when no location row exists. If several exist, the last one wins.
     * cursorToLocation reads latitude and longitude from positions 1 and 2.
     */
    private LatLng getReportLocation(int reportID) {
        LatLng latLng = null;

        Cursor cursor = doSelect("reportlocation",
                TwentyFourSqlLiteHelper.REPORT_LOCATION_COLUMNS,
                "report_ID = ?", new String[]{String.valueOf(reportID)},
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                latLng = cursorToLocation(cursor);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return latLng;
    }

    /**
     * Stores the background color chosen for an icon-less category; updateCategory writes 0 here
     * when the category gains an icon.
     */
    public void setCategoryBackgroundColor(int categoryID, int color) {
        ContentValues values = new ContentValues();
        values.put("backgroundcolor", color);
        doUpdate("categories", values,
                "_id = ?", new String[]{
                        String.valueOf(categoryID)
                });
    }

    /**
     * Stores the background color of a group; updateGroupRecord writes 0 here when the group gains
     * a background image.
     */
    public void setGroupBackgroundColor(int groupID, int color) {
        ContentValues values = new ContentValues();
        values.put("backgroundcolor", color);
        doUpdate("groups", values,
                "_id = ?", new String[]{
                        String.valueOf(groupID)
                });
    }

    /**
     * True when any category already stores this color. Because categories with icons are reset to
     * 0, asking about 0 returns true whenever such a category exists.
     */
    public boolean isCategoryBackgroundColorInUse(int color) {
        boolean result = false;
        Cursor cursor = doSelect("categories", new String[]{"_id"},
                "backgroundcolor = ?",
                new String[]{String.valueOf(color)}, null);

        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    /**
     * True when any group already stores this color; selecting backgroundcolor instead of _id does
     * not change the count.
     */
    public boolean isGroupBackgroundColorInUse(int color) {
        boolean result = false;
        Cursor cursor = doSelect("groups", new String[]{"backgroundcolor"},
                "backgroundcolor = ?",
                new String[]{String.valueOf(color)}, null);

        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }


    /**
     * Reads the draft location table with REPORT_LOCATION_COLUMNS, so temp_reportlocation must
     * keep the same column order as reportlocation.
     */
    private LatLng getTempReportLocation(int reportID) {
        LatLng latLang = null;
        Cursor cursor = doSelect("temp_reportlocation",
                TwentyFourSqlLiteHelper.REPORT_LOCATION_COLUMNS,
                "report_ID = ?", new String[]{String.valueOf(reportID)},
                null);

        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                latLang = cursorToLocation(cursor);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
        return latLang;
    }

    /**
     * Deletes a post with its attachments, comments, choices, location and geofence links. The
     * fence sweep then removes fences that this post was the last to reference.
     */
    public void deleteReport(int reportID) {
        doDelete("reports", "_id = ?", new String[]{String.valueOf(reportID)});
        doDelete("reportattachments", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
        doDelete("reportcomments", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
        doDelete("reportmultiplechoice", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
        doDelete("reportlocation", "report_ID = ?", new String[]{String.valueOf(reportID)
        });

        doDelete("geofencereport", "report_ID = ?", new String[]{String.valueOf(reportID)
        });

        deleteGeoFencesNotUsed();
    }

    /**
     * Used by updateReport so that the reinserted attachments are not skipped as duplicates.
     */
    private void deleteReportAttachments(int reportID) {
        doDelete("reportattachments", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
    }

    /**
     * Used by updateReport before writing the new location, since getReportLocation keeps only the
     * last row.
     */
    private void deleteReportLocation(int reportID) {
        doDelete("reportlocation", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
    }

    /**
     * Used by updateReport to replace the option list instead of appending to it.
     */
    private void deleteReportMultipleChoice(int reportID) {
        doDelete("reportmultiplechoice", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
    }

    /**
     * Deletes a draft with its attachments and location; all three tables are keyed by the draft's
     * generated id.
     */
    public void deleteTempReport(int reportID) {
        doDelete("temp_reports", "_id = ?", new String[]{String.valueOf(reportID)
        });
        doDelete("temp_reportattachments", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
        doDelete("temp_reportlocation", "report_ID = ?", new String[]{String.valueOf(reportID)
        });
    }

    /**
     * Removes draft attachment rows by local file name, across every draft that uses that name.
     */
    public void deleteTempReportImage(final String filename) {
        doDelete("temp_reportattachments", "filename = ?", new String[]{String.valueOf(filename)
        });
    }

    /**
     * The child tables are cleared first because each selects its rows through a subquery on
     * reports for the group. Deleting the reports first would empty those subqueries and leave the
     * child rows behind. The fence sweep runs last, after the geofencereport links are gone.
     */
    private void deleteReportsOfGroup(int groupID) {
        String[] param = {String.valueOf(groupID)};

        doDelete("reportattachments",
                "report_ID IN (SELECT _id FROM reports WHERE group_ID = ?)",
                param);

        doDelete("geofencereport",
                "report_ID IN (SELECT _id FROM reports WHERE group_ID = ?)",
                param);


        doDelete("reportcomments",
                "report_ID IN (SELECT _id FROM reports WHERE group_ID = ?)",
                param);

        doDelete("reportmultiplechoice",
                "report_ID IN (SELECT _id FROM reports WHERE group_ID = ?)",
                param);

        doDelete("reportlocation",
                "report_ID IN (SELECT _id FROM reports WHERE group_ID = ?)",
                param);

        doDelete("reports", "group_ID = ? ",
                param);

        deleteGeoFencesNotUsed();
    }

    /**
     * Attachments are deleted before their agenda rows, for the same subquery reason as in
     * deleteReportsOfGroup.
     */
    private void deleteAgendasOfGroup(int groupID) {
        doDelete("agendaattachments",
                "agenda_ID IN (SELECT _id FROM agenda WHERE site_ID = ?)",
                new String[]{String.valueOf(groupID)});

        doDelete("agenda", "site_ID = ? ",
                new String[]{String.valueOf(groupID)});
    }

    /**
     * Links a category to a group at a display position; getGroupCategories sorts by itemindex.
     */
    public void createGroupCategoryRecord(int groupID, int categoryID, int index) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupID);
        values.put("category_id", categoryID);
        values.put("itemindex", index);
        doInsert("group_categories", values);
    }

    /**
     * Removes the group's category links. deleteCategoriesNotUsed then drops categories that no
     * group refers to.
     */
    public void deleteGroupCategoryRecords(int groupID) {
        doDelete("group_categories", "group_id = ?", new String[]
                {String.valueOf(groupID)});
    }

    /**
     * Returns the group's categories in itemindex order. The join selects categories.*, so
     * cursorToCategory's positions follow the categories table.
     */
    public List<Category> getGroupCategories(int groupID) {
        Cursor cursor = doRawQuery("SELECT categories.* FROM group_categories JOIN categories ON "
                        + "(categories._id  = group_categories.category_id) WHERE group_id =  ? "
                        + "ORDER BY itemindex ASC",
                new String[]{String.valueOf
                        (groupID)});
        List<Category> categories;
        if (cursor == null) {
            categories = new ArrayList<>();
        } else {
            categories = new ArrayList<>();

            while (!cursor.isAfterLast()) {
                categories.add(cursorToCategory(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return categories;
    }

    /**
     * Deletes categories that no group_categories row refers to; it runs after the group's links
     * have been rebuilt or removed.
     */
    private void deleteCategoriesNotUsed() {
        doDelete("categories", "_id NOT IN (SELECT category_id FROM group_categories)", null);
    }

    /**
     * Places a post at a numbered slot of a group's timeline. getGroupTimeLinePosts and
     * getPostAtIndex read these slots.
     */
    public void createGroupPostRecord(int groupID, int postID, int index) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupID);
        values.put("post_id", postID);
        values.put("itemindex", index);
        doInsert("group_posts", values);
    }

    /**
     * Removes one post from a group's slots, whatever index it held.
     */
    public void removeGroupPostRecord(int groupID, int postID) {
        doDelete("group_posts", "group_id = ? AND post_id = ?",
                new String[]{String.valueOf(groupID), String.valueOf(postID)});
    }

    /**
     * Moves a different post into an existing slot. No row is added when the slot does not exist
     * yet.
     */
    public void updateGroupIndexPost(int groupID, int postID, int index) {
        ContentValues values = new ContentValues();
        values.put("post_id", postID);
        doUpdate("group_posts", values,
                "group_id = ? AND itemindex = ?", new String[]{
                        String.valueOf(groupID),
                        String.valueOf(index)
                }
        );
    }

    /**
     * Category-scoped counterpart of createGroupPostRecord; slots are keyed by group, category and
     * index.
     */
    public void createGroupCategoryPostRecord(int groupID, int categoryID, int postID, int index) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupID);
        values.put("category_ID", categoryID);
        values.put("post_id", postID);
        values.put("itemindex", index);
        doInsert("group_category_posts", values);
    }

    /**
     * Removes one post from a group's category slots.
     */
    public void removeGroupCategoryPostRecord(int groupID, int categoryID, int postID) {
        doDelete("group_category_posts",
                "group_id = ? AND category_ID = ? AND post_id = ?",
                new String[]{String.valueOf(groupID), String.valueOf(categoryID), String.valueOf(postID)});
    }

    /**
     * Replaces the post in an existing category slot; a missing slot is not created.
     */
    public void updateGroupCategoryIndexPost(int groupID, int categoryID, int postID, int index) {
        ContentValues values = new ContentValues();
        values.put("post_id", postID);
        doUpdate("group_category_posts", values,
                "group_id = ? AND category_ID = ? AND itemindex = ?", new String[]{
                        String.valueOf(groupID),
                        String.valueOf(categoryID),
                        String.valueOf(index)});
    }

    /**
     * Returns the post id at a slot, or -1 when the slot is empty, appears more than once, or the
     * database is unavailable.
     */
    public int getPostAtIndex(int groupID, int index) {
        int _id = -1;

        Cursor cursor = doSelect("group_posts", new String[]{
                        "post_id"
                },
                "group_id = ? AND itemindex = ?", new String[]{
                        String.valueOf(groupID), String.valueOf(index)
                }, null);

        if (cursor != null) {
            _id = cursor.getCount() == 1 ? cursor.getInt(0) : -1;
            cursor.close();
        }
        return _id;
    }

    /**
     * Same lookup as the two-argument version, narrowed to one category.
     */
    public int getPostAtIndex(int groupID, int category, int index) {
        int _id = -1;
        Cursor cursor = doSelect("group_category_posts", new String[]
                        {
                                "post_id"
                        }, "group_id = ? AND category_ID = ? AND itemindex = ?", new String[]{
                        String.valueOf(groupID), String.valueOf(category), String.valueOf(index)
                },
                null);

        if (cursor != null) {
            _id = cursor.getCount() == 1 ? cursor.getInt(0) : -1;
            cursor.close();
        }
        return _id;
    }

    /**
     * Removes a group and everything that belongs only to it. Each "NotUsed" sweep has to run
     * after the matching link rows are deleted; in the other order, rows still linked to this
     * group would not look orphaned and would survive. Categories are swept last, after the
     * group's category links are removed.
     */
    public void deleteGroup(int groupID) {
        deleteGroupRecord(groupID);
        deleteReportsOfGroup(groupID);
        deleteGroupCategoryRecords(groupID);
        deleteAgendasOfGroup(groupID);
        deleteSupplementaryDetailGroupOfGroup(groupID);
        deleteSupplementaryAnswersOfGroup(groupID);
        deleteSupplementaryDetailsNotUsed();
        deleteFormsOfGroup(groupID);
        deleteFormsNotUsed();
        deleteGeoFencesOfGroup(groupID);
        deleteGeoFencesNotUsed();
        deletePOIsOfGroup(groupID);
        deletePOIsNotUsed();
        deleteCategoriesNotUsed();
    }

    /**
     * Brings a stored group in line with the server copy by replacing children rather than merging
     * them. Details, forms, POIs, geofences and category links are each cleared, the orphans
     * swept, and the incoming set reinserted. Answers are rewritten only for questions that come
     * back with a non-empty answer. context may be null, which skips the picture cache cleanup.
     */
    public void updateGroup(Context context, Group group) {
        updateGroupRecord(group);
        deleteSupplementaryDetailGroupOfGroup(group.mGroupID);
        deleteSupplementaryAnswersOfGroup(group.mGroupID);

        for (SupplementaryDetail detail : group.mSupplementaryDetails) {
            // The detail and its questions are deleted by id before reinsertion, because
            // createSupplementaryDetail and createSupplementaryQuestion insert without checking
            // for an existing row.
            doDelete("supplementarydetails", "_id = ?",
                    new String[]{String.valueOf(detail.mID)});
            doDelete("supplementaryquestions", "supplementarydetail_id = ?",
                    new String[]{String.valueOf(detail.mID)});
            createSupplementaryDetail(detail);
            createSupplementaryDetailGroup(detail.mID, detail.mGroupID);
            for (SupplementaryQuestion question : detail.mQuestions) {
                createSupplementaryQuestion(detail.mID, question);
                if (question.mAnswer != null && question.mAnswer.length() > 0) {
                    if (hasSupplementaryQuestionAnswer(question.mID, group.mGroupID)) {
                        updateSupplementaryQuestionAnswer(question.mID,
                                group.mGroupID,
                                question.mAnswer);
                    } else {
                        createSupplementaryQuestionAnswer(question.mID, group
                                        .mGroupID,
                                question.mAnswer);
                    }
                }
            }
        }
        // Sweeps details that are no longer linked to any group, together with their questions.
        deleteSupplementaryDetailsNotUsed();

        deleteFormsOfGroup(group.mGroupID);
        deleteFormsNotUsed();

        for (Form form : group.mForms) {
            createForm(form);
            createFormGroup(form.mID, form.mGroupID);
            for (SupplementaryQuestion question : form.mQuestions) {
                createFormQuestion(form.mID, question);
            }
        }


        // The pictures of the group's current POIs are removed from the file cache by server file
        // name before the links are deleted, while getPOIsOfGroup can still find them.
        if (context != null) {
            List<POI> pois = getPOIsOfGroup(group.mGroupID);
            for (POI poi : pois) {
                for (Attachment attachment : poi.mAttachments) {
                    FileCacher.removePOIPicture(context, attachment.mServerFileName);
                }
            }
        }

        // POIs still linked to another group survive the sweep; only POIs left without any group
        // are deleted.
        deletePOIsOfGroup(group.mGroupID);
        deletePOIsNotUsed();

        for (POI poi : group.mPOIS) {
            createPOI(poi);
            createPOIGroup(poi.mPOIID, group.mGroupID);
        }

        deleteGeoFencesOfGroup(group.mGroupID);
        deleteGeoFencesNotUsed();

        for (GeoFence geofence : group.mGeoFences) {
            createGeoFence(geofence);
            createGeoFenceGroup(geofence.mGeoFenceID, group.mGroupID);
        }

        // Only the links are cleared here; each incoming category is inserted or updated and then
        // relinked at its index before unused categories are swept.
        deleteGroupCategoryRecords(group.mGroupID);

        for (Category category : group.mCategories) {
            if (hasCategory(category.mCategoryID)) {
                updateCategory(category);
            } else {
                createCategory(context, category);
            }
            createGroupCategoryRecord(group.mGroupID, category.mCategoryID, category.mIndex);
        }
        deleteCategoriesNotUsed();
    }

    /**
     * Deletes only the group row; deleteGroup removes everything that hangs off it.
     */
    private void deleteGroupRecord(int groupID) {
        doDelete("groups", "_id = ?",
                new String[]{String.valueOf(groupID)}
        );
    }

    /**
     * Deletes details with no group link, then questions whose detail has no group link, so
     * questions are matched against the link table rather than the remaining details.
     */
    private void deleteSupplementaryDetailsNotUsed() {
        doDelete("supplementarydetails",
                "_id NOT IN (SELECT supplementarydetail_id FROM supplementarydetailgroup)", null);

        doDelete("supplementaryquestions",
                "supplementarydetail_id NOT IN (SELECT supplementarydetail_id FROM "
                        + "supplementarydetailgroup)", null);
    }

    /**
     * Same sweep for forms. formgroup keeps form ids in its supplementarydetail_id column, and
     * both conditions match on it.
     */
    private void deleteFormsNotUsed() {
        doDelete("forms", "_id NOT IN (SELECT supplementarydetail_id FROM formgroup)", null);

        doDelete("formquestion",
                "supplementarydetail_id NOT IN (SELECT supplementarydetail_id FROM formgroup)", null);
    }

    /**
     * Package-private single delete of an agenda item and its attachments.
     */
    void deleteAgenda(int agendaID) {
        doDelete("agenda", "_id = ?", new String[]{String.valueOf(agendaID)});

        doDelete("agendaattachments", "agenda_ID = ?", new String[]{String.valueOf(agendaID)});
    }

    /**
     * Maps a reports row by position, so the cursor must use REPORT_COLUMNS or
     * getReportColumnsAsString, not the insert order. Flags are true only when the stored value is
     * exactly 1. A category id above 0 costs one more getCategory query, and that query returns
     * null when the category row is gone.
     */
    private Report cursorToReport(Cursor cursor) {
        Report report = new Report();
        report.mReportID = cursor.getInt(0);
        report.mUserID = cursor.getInt(1);
        report.mUserName = cursor.getString(2);
        report.mFacebookID = cursor.getString(3);
        report.mGroupID = cursor.getInt(4);
        report.mGroupName = cursor.getString(5);
        report.mFormID = cursor.getInt(6);
        report.mPublic = cursor.getInt(7) == 1;
        report.mTitle = cursor.getString(8);
        report.mMessage = cursor.getString(9);
        report.mAverageRating = cursor.getFloat(10);
        report.mYourRating = cursor.getFloat(11);
        report.mVoteCount = cursor.getInt(12);
        report.mCommentCount = cursor.getInt(13);
        report.mFollowCount = cursor.getInt(14);
        report.mLikeCount = cursor.getInt(15);
        report.mStatusID = cursor.getInt(16);
        report.mStatus = cursor.getString(17);
        report.mRateable = cursor.getInt(18) == 1;
        report.mCommentAllowed = cursor.getInt(19) == 1;
        report.mLikeAllowed = cursor.getInt(20) == 1;
        report.mYourMultipleChoiceSelection = cursor.getInt(21);
        report.mFavorite = cursor.getInt(22) == 1;
        report.mLiked = cursor.getInt(23) == 1;
        report.mRead = cursor.getInt(24) == 1;
        report.mGroupTimeLine = cursor.getInt(25) == 1;
        report.mNew = cursor.getInt(26) == 1;

        int categoryID = cursor.getInt(27);
        // Id 0, written by updateReport for posts without a category, leaves mCategory unset, and
        // so does any negative id.
        if (categoryID > 0) {
            report.mCategory = getCategory(categoryID);
        }
        report.mTriggered = cursor.getInt(28) == 1;
        report.mPosted = cursor.getInt(29) == 1;
        report.mReceiveOnLocation = cursor.getInt(30) == 1;
        report.mCreateDate = cursor.getLong(31);
        report.mLastChangeDate = cursor.getLong(32);
        return report;
    }

    /**
     * Maps the eight TEMP_REPORT_COLUMNS positions; server-only fields such as user, counts and
     * flags keep the Report defaults.
     */
    private Report cursorToTempReport(Cursor cursor) {
        Report report = new Report();
        report.mReportID = cursor.getInt(0);
        report.mGroupID = cursor.getInt(1);
        report.mGroupName = cursor.getString(2);
        report.mPublic = cursor.getInt(3) == 1;
        report.mTitle = cursor.getString(4);
        report.mMessage = cursor.getString(5);
        report.mRateable = cursor.getInt(6) == 1;
        report.mCreateDate = cursor.getLong(7);
        return report;
    }

    /**
     * Maps a groups row by position. The child lists are left unset for callers such as getGroups
     * to fill.
     */
    private Group cursorToGroup(Cursor cursor) {
        Group group = new Group();
        group.mGroupID = cursor.getInt(0);
        group.mUserID = cursor.getInt(1);
        group.mName = cursor.getString(2);
        group.mGroupCode = cursor.getString(3);
        group.mDescription = cursor.getString(4);
        group.mEmergencyNumber = cursor.getString(5);
        group.mHandleEmergency = cursor.getInt(6) == 1;
        group.mAllowPublicPosts = cursor.getInt(7) == 1;
        group.mAllowPrivatePosts = cursor.getInt(8) == 1;
        group.mAllowStarRating = cursor.getInt(9) == 1;
        group.mAllowLike = cursor.getInt(10) == 1;
        group.mAllowAnonymousPosts = cursor.getInt(11) == 1;
        group.mAllowLocationBasedPosts = cursor.getInt(12) == 1;
        group.mAllowEmail = cursor.getInt(13) == 1;
        group.mAwaitingAuthentication = cursor.getInt(14) == 1;
        group.mReceiveNotification = cursor.getInt(15) == 1;
        group.mReceiveEmail = cursor.getInt(16) == 1;
        group.mUploadLocation = cursor.getInt(17) == 1;
        group.mReceiveLocation = cursor.getInt(18) == 1;
        //Skip Location Interval
        group.mLocationUploadEnabled = cursor.getInt(20) == 1;
        group.mLocationReceiveEnabled = cursor.getInt(21) == 1;
        group.mShareUsers = cursor.getInt(22) == 1;
        group.mOrganisationChat = cursor.getInt(23) == 1;
        group.mHasGroupIcon = cursor.getInt(24) == 1;
        group.mHasBackgroundIcon = cursor.getInt(25) == 1;
        group.mBackgroundColor = cursor.getInt(26);

        return group;
    }

    private OrganizerItem cursorToAgenda(Cursor cursor) {
        OrganizerItem organizerItem = new OrganizerItem();
        organizerItem.mID = cursor.getInt(0);
        organizerItem.mGroupID = cursor.getInt(1);
        organizerItem.mGroupName = cursor.getString(2);
        organizerItem.mSubject = cursor.getString(3);
        organizerItem.mBody = cursor.getString(4);
        organizerItem.mStatusID = cursor.getInt(5);
        organizerItem.mStatusDescription = cursor.getString(6);
        organizerItem.mDueDate = cursor.getLong(7);
        organizerItem.mCreateDate = cursor.getLong(8);
        organizerItem.mRead = cursor.getInt(9) == 1;

        return organizerItem;
    }

    /**
     * Shared by post, agenda and POI attachments, so each of those tables must list file name,
     * extension and server file name at positions 1 to 3 after a leading column.
     */
    private Attachment cursorToAttachment(Cursor cursor) {
        Attachment attachment = new Attachment();
        attachment.mFileName = cursor.getString(1);
        attachment.mExtension = cursor.getString(2);
        attachment.mServerFileName = cursor.getString(3);
        return attachment;
    }

    /**
     * Draft attachment mapping; it reads the same positions 1 and 2 as cursorToAttachment and
     * leaves mServerFileName unset.
     */
    private Attachment cursorToTempAttachment(Cursor cursor) {
        Attachment attachment = new Attachment();
        attachment.mFileName = cursor.getString(1);
        attachment.mExtension = cursor.getString(2);
        return attachment;
    }


    /**
     * Reads latitude and longitude from positions 1 and 2, after one leading column; it is used
     * for both post and draft locations.
     */
    private LatLng cursorToLocation(Cursor cursor) {
        return new LatLng(cursor.getDouble(1), cursor.getDouble(2));
    }

    /**
     * Vertex rows have two leading columns, so latitude and longitude sit at positions 2 and 3.
     */
    private LatLng cursorToLocationGeoFence(Cursor cursor) {
        return new LatLng(cursor.getDouble(2), cursor.getDouble(3));
    }


    /**
     * Maps REPORT_COMMENT_COLUMNS by position; position 1 is the parent comment id, 0 for
     * top-level comments.
     */
    private ReportComment cursorToReportComment(Cursor cursor) {
        ReportComment comment = new ReportComment();
        comment.mCommentID = cursor.getInt(0);
        comment.mParentID = cursor.getInt(1);
        comment.mReportID = cursor.getInt(2);
        comment.mMessage = cursor.getString(3);
        comment.mUserID = cursor.getInt(4);
        comment.mUsername = cursor.getString(5);
        comment.mFacebookID = cursor.getString(6);
        comment.mCreateDate = cursor.getLong(7);
        return comment;
    }

    /**
     * Invalid JSON text is caught and logged, leaving mData as the Notification constructor set
     * it, while the remaining fields are still filled.
     */
    private Notification cursorToNotification(Cursor cursor) {
        Notification notification = new Notification();
        notification.mNotificationID = cursor.getLong(0);
        notification.mType = cursor.getInt(1);
        try {
            notification.mData = new JSONObject(cursor.getString(2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        notification.mRead = cursor.getInt(3) == 1;
        notification.mCreateDate = cursor.getLong(4);

        return notification;
    }

    /**
     * Maps USER_COLUMNS by position; the profile picture flag is true only for a stored 1.
     */
    private User cursorToUser(Cursor cursor) {
        User user = new User();
        user.mUserID = cursor.getInt(0);
        user.mEmail = cursor.getString(1);
        user.mUsername = cursor.getString(2);
        user.mFacebookID = cursor.getString(3);
        user.mHasProfilePicture = cursor.getInt(4) == 1;
        return user;
    }

    /**
     * Position 0, the row id, is skipped; only the option index and text go into the item.
     */
    private MultipleChoiceItem cursorToMultipleChoiceItem(Cursor cursor) {
        MultipleChoiceItem item = new MultipleChoiceItem();
        item.mIndex = cursor.getInt(1);
        item.mDescription = cursor.getString(2);

        return item;
    }

    /**
     * Maps the three detail columns. The group id, group name and questions are set later by the
     * callers.
     */
    private SupplementaryDetail cursorToSupplementaryDetail(Cursor cursor) {
        SupplementaryDetail item = new SupplementaryDetail();
        item.mID = cursor.getInt(0);
        item.mDescription = cursor.getString(1);
        item.mRequired = cursor.getInt(2) == 1;

        return item;
    }

    private SupplementaryQuestion cursorToSupplementaryQuestion(Cursor cursor) {
        SupplementaryQuestion item = new SupplementaryQuestion();
        item.mID = cursor.getInt(0);
        // skip supplementary detail ID
        item.mDescription = cursor.getString(2);
        item.mDataType = cursor.getString(3);
        item.mDataExtras = cursor.getString(4);

        return item;
    }

    /**
     * Maps the six form columns. The group id and questions are filled in by getForms and getForm.
     */
    private Form cursorToForm(Cursor cursor) {
        Form item = new Form();
        item.mID = cursor.getInt(0);
        item.mDescription = cursor.getString(1);
        item.mAllowPublic = cursor.getInt(2) == 1;
        item.mAllowPrivate = cursor.getInt(3) == 1;
        item.mPhotoRequired = cursor.getInt(4) == 1;
        item.mLocationRequired = cursor.getInt(5) == 1;
        return item;
    }

    /**
     * Maps the four category columns, including the stored background color, which is 0 for
     * categories that have an icon.
     */
    private Category cursorToCategory(Cursor cursor) {
        Category item = new Category();
        item.mCategoryID = cursor.getInt(0);
        item.mDescription = cursor.getString(1);
        item.mHasIcon = cursor.getInt(2) == 1;
        item.mBackgroundColor = cursor.getInt(3);
        return item;
    }

    private POI cursorToPoi(Cursor cursor) {
        POI item = new POI();
        item.mPOIID = cursor.getInt(0);
        // do not use field POI category because relation to POI table description set
        item.mTitle = cursor.getString(2);
        item.mDescription = cursor.getString(3);
        item.mLocation = new LatLng(cursor.getDouble(4),
                cursor.getDouble(5));
        return item;
    }

    /**
     * Builds the category through its two-argument constructor from the id and the description.
     */
    private POICategory cursorToPoiCategory(Cursor cursor) {
        POICategory category;

        category = new POICategory(cursor.getInt(0), cursor.getString(1));
        return category;
    }

    private GCMNotification cursorToGCMNotification(Cursor cursor) {
        GCMNotification item = new GCMNotification();
        // skip _id
        // skip groupID
        item.mMessage = cursor.getString(2);
        return item;
    }

    /**
     * Maps the fence id, owner and description. Callers attach the vertex list with
     * getLocationsOfGeoFence.
     */
    private GeoFence cursorToGeoFence(Cursor cursor) {
        GeoFence item = new GeoFence();
        item.mGeoFenceID = cursor.getInt(0);
        item.mUserID = cursor.getInt(1);
        item.mDescription = cursor.getString(2);
        return item;
    }

    /**
     * Positions follow USER_PROFILE_COLUMNS; birthdate is in milliseconds.
     */
    private Profile cursorToProfile(Cursor cursor) {
        Profile profile = new Profile();
        profile.mUserID = cursor.getInt(0);
        profile.mFirstName = cursor.getString(1);
        profile.mInsertion = cursor.getString(2);
        profile.mLastName = cursor.getString(3);
        profile.mGivenName = cursor.getString(4);
        profile.mStreetName = cursor.getString(5);
        profile.mHouseNumber = cursor.getInt(6);
        profile.mHouseNumberSuffix = cursor.getString(7);
        profile.mZipCode = cursor.getString(8);
        profile.mCity = cursor.getString(9);
        profile.mCountry = cursor.getString(10);
        profile.mPhoneNumber = cursor.getString(11);
        profile.mMobilePhoneNumber = cursor.getString(12);
        profile.mBirthDay = cursor.getLong(13);
        profile.mSex = cursor.getString(14);
        profile.mCompanyName = cursor.getString(15);
        profile.mFunction = cursor.getString(16);
        return profile;
    }

    interface OnDataBaseCreateListener {
        void onInvalidKey();
    }
}
