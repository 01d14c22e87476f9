/*
 * Defines the schema of the app's local SQLCipher database and opens it through SQLCipher's
 * SQLiteOpenHelper. Each table has a name constant and one constant per column. Most tables also
 * have a String array of columns for query projections. The private CREATE strings are built from
 * those same constants, so a name changes in one place only. onCreate runs every CREATE statement
 * and then sets a flag in the default shared preferences; onUpgrade drops every table and calls
 * onCreate, so any version change empties the database and sets the flag again, which
 * getDatabaseReloadRequired reads back.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Package-private, so only code in this package can construct the helper or use these names. It
 * extends SQLCipher's helper rather than Android's, so the database file is encrypted and a
 * passphrase has to be given whenever a database is requested from this helper; no passphrase
 * appears in this class.
 */
class TwentyFourSqlLiteHelper extends SQLiteOpenHelper {

    /**
     * File name handed to the superclass. The file is created in the app's database directory on
     * first open, and a different name here would start a new, empty database while leaving the
     * old file on disk.
     */
    static final String DATABASE_NAME = "twentyfourcoms.global";
    /**
     * Raising this number makes the next open call onUpgrade, which drops every table and rebuilds
     * the schema, so all locally stored rows are lost and the reload flag is set. A change to any
     * CREATE statement below reaches an existing database only through such a bump, because
     * onCreate runs only for a newly created file.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Report table. Its key column is named _id, the row id name that Android's cursor adapters
     * expect, and every table in this class except userprofile uses the same key name. Constants
     * such as message and username share their strings with columns of other tables, so a join
     * must qualify them with the table name.
     */
    static final String TABLE_REPORTS = "reports";
    static final String REPORT_COLUMN_ID = "_id";
    static final String REPORT_COLUMN_USER_ID = "user_ID";
    static final String REPORT_COLUMN_USERNAME = "username";
    static final String REPORT_COLUMN_FACEBOOK_ID = "facebookID";
    static final String REPORT_COLUMN_GROUP_ID = "group_ID";
    static final String REPORT_COLUMN_GROUPNAME = "groupname";
    static final String REPORT_COLUMN_FORM_ID = "form_ID";
    static final String REPORT_COLUMN_PUBLIC = "public";
    static final String REPORT_COLUMN_TITLE = "title";
    static final String REPORT_COLUMN_MESSAGE = "message";
    static final String REPORT_COLUMN_RATING = "rating";
    static final String REPORT_COLUMN_YOUR_RATING = "yourrating";
    static final String REPORT_COLUMN_VOTECOUNT = "votecount";
    static final String REPORT_COLUMN_COMMENT_COUNT = "commentcount";
    static final String REPORT_COLUMN_FOLLOWER_COUNT = "followercount";
    static final String REPORT_COLUMN_LIKECOUNT = "likecount";
    static final String REPORT_COLUMN_STATUS_ID = "status_ID";
    static final String REPORT_COLUMN_STATUS = "status";
    static final String REPORT_COLUMN_RATEABLE = "rateable";
    static final String REPORT_COLUMN_COMMENT_ALLOWED = "commentallowed";
    static final String REPORT_COLUMN_LIKE_ALLOWED = "likeallowed";
    static final String REPORT_COLUMN_MULTIPLE_CHOICE_SELECTION = "multiplechoiceselection";
    static final String REPORT_COLUMN_FAVORITE = "favorite";
    static final String REPORT_COLUMN_LIKED = "liked";
    static final String REPORT_COLUMN_READ = "read";
    static final String REPORT_COLUMN_GROUP_TIMELINE = "grouptimeline";
    static final String REPORT_COLUMN_CATEGORY_ID = "categoryID";
    static final String REPORT_COLUMN_CREATE_DATE = "createdate";
    static final String REPORT_COLUMN_LAST_CHANGE_DATE = "lastchangedate";
    static final String REPORT_COLUMN_POSTED = "posted";
    static final String REPORT_COLUMN_RECEIVE_ON_LOCATION = "receiveonlocation";
    static final String REPORT_COLUMN_NEW = "new";
    static final String REPORT_COLUMN_TRIGGERED = "triggered";

    /**
     * Projection for report queries, 33 names covering every column of the report table. The order
     * here, not the order in CREATE_REPORTS, fixes cursor indexes: new comes before categoryID and
     * triggered, and posted, receiveonlocation and the two dates come last. Code that reads a
     * cursor by position must follow this array.
     */
    static final String[] REPORT_COLUMNS = {REPORT_COLUMN_ID, REPORT_COLUMN_USER_ID,
            REPORT_COLUMN_USERNAME, REPORT_COLUMN_FACEBOOK_ID, REPORT_COLUMN_GROUP_ID,
            REPORT_COLUMN_GROUPNAME, REPORT_COLUMN_FORM_ID, REPORT_COLUMN_PUBLIC,
            REPORT_COLUMN_TITLE, REPORT_COLUMN_MESSAGE, REPORT_COLUMN_RATING, REPORT_COLUMN_YOUR_RATING,
            REPORT_COLUMN_VOTECOUNT, REPORT_COLUMN_COMMENT_COUNT, REPORT_COLUMN_FOLLOWER_COUNT,
            REPORT_COLUMN_LIKECOUNT, REPORT_COLUMN_STATUS_ID, REPORT_COLUMN_STATUS, REPORT_COLUMN_RATEABLE,
            REPORT_COLUMN_COMMENT_ALLOWED, REPORT_COLUMN_LIKE_ALLOWED, REPORT_COLUMN_MULTIPLE_CHOICE_SELECTION,
            REPORT_COLUMN_FAVORITE, REPORT_COLUMN_LIKED, REPORT_COLUMN_READ, REPORT_COLUMN_GROUP_TIMELINE,
            REPORT_COLUMN_NEW, REPORT_COLUMN_CATEGORY_ID, REPORT_COLUMN_TRIGGERED, REPORT_COLUMN_POSTED,
            REPORT_COLUMN_RECEIVE_ON_LOCATION, REPORT_COLUMN_CREATE_DATE, REPORT_COLUMN_LAST_CHANGE_DATE
    };

    /**
     * Joins REPORT_COLUMNS into one comma-separated list for a hand-written SELECT. A separator
     * follows every name except the last, so for an array a, b, c the passes give "a, " then "a,
     * b, " then "a, b, c", with no trailing comma to break the SQL. An empty array would give an
     * empty string, and the text is rebuilt on every call.
     */
    static String getReportColumnsAsString()
    {
        String returnStr = "";
        for(int i = 0; i < REPORT_COLUMNS.length; i++)
        {
            // i + 1 equals the length only on the final pass, which is the one place the separator
            // is left off.
            if(i + 1 != REPORT_COLUMNS.length)
                returnStr +=  REPORT_COLUMNS[i] + ", ";
            else
                returnStr +=  REPORT_COLUMNS[i];
        }
        return returnStr;
    }


    /**
     * Comments attached to reports through report_ID. The column named by
     * REPORT_COMMENT_COLUMN_PARENT_COMMENT_ID is not null and has no default, so every insert must
     * give it a value.
     */
    static final String TABLE_REPORT_COMMENTS = "reportcomments";
    static final String REPORT_COMMENT_COLUMN_ID = "_id";
    static final String REPORT_COMMENT_COLUMN_REPORT_ID = "report_ID";
    static final String REPORT_COMMENT_COLUMN_PARENT_COMMENT_ID = "reportcomment_ID";
    static final String REPORT_COMMENT_COLUMN_MESSAGE = "message";
    static final String REPORT_COMMENT_COLUMN_USER_ID = "userID";
    static final String REPORT_COMMENT_COLUMN_USERNAME = "username";
    static final String REPORT_COMMENT_COLUMN_FACEBOOKID = "facebookID";
    static final String REPORT_COMMENT_COLUMN_CREATE_DATE = "createdate";

    /**
     * Projection for comment queries; it holds all eight table columns in table order, so cursor
     * positions match the CREATE statement.
     */
    static final String[] REPORT_COMMENT_COLUMNS = {
            REPORT_COMMENT_COLUMN_ID, REPORT_COMMENT_COLUMN_PARENT_COMMENT_ID,
            REPORT_COMMENT_COLUMN_REPORT_ID, REPORT_COMMENT_COLUMN_MESSAGE,
            REPORT_COMMENT_COLUMN_USER_ID, REPORT_COMMENT_COLUMN_USERNAME,
            REPORT_COMMENT_COLUMN_FACEBOOKID, REPORT_COMMENT_COLUMN_CREATE_DATE
    };

    /**
     * Files attached to report comments, linked through comment_ID.
     */
    static final String TABLE_REPORT_COMMENT_ATTACHMENTS = "reportcommentattachments";
    static final String REPORT_COMMENT_ATTACHMENT_COLUMN_ID = "_id";
    static final String REPORT_COMMENT_ATTACHMENT_COLUMN_COMMENT_ID = "comment_ID";
    static final String REPORT_COMMENT_ATTACHMENT_COLUMN_FILENAME = "filename";
    static final String REPORT_COMMENT_ATTACHMENT_COLUMN_EXTENSION = "extension";
    static final String REPORT_COMMENT_ATTACHMENT_COLUMN_SERVERFILENAME = "serverfilename";

    /**
     * The projection leaves out comment_ID, so a cursor built with it carries the row id and file
     * fields but not the owning comment. A WHERE clause may still filter on comment_ID, since SQL
     * can test columns that are not selected.
     */
    static final String[] REPORT_COMMENT_ATTACHMENT_COLUMNS = {
            REPORT_COMMENT_ATTACHMENT_COLUMN_ID, REPORT_COMMENT_ATTACHMENT_COLUMN_FILENAME,
            REPORT_COMMENT_ATTACHMENT_COLUMN_EXTENSION, REPORT_COMMENT_ATTACHMENT_COLUMN_SERVERFILENAME};

    /**
     * Files attached to reports, linked through report_ID.
     */
    static final String TABLE_REPORT_ATTACHMENTS = "reportattachments";
    static final String REPORT_ATTACHMENT_COLUMN_ID = "_id";
    static final String REPORT_ATTACHMENT_COLUMN_REPORT_ID = "report_ID";
    static final String REPORT_ATTACHMENT_COLUMN_FILENAME = "filename";
    static final String REPORT_ATTACHMENT_COLUMN_EXTENSION = "extension";
    static final String REPORT_ATTACHMENT_COLUMN_SERVERFILENAME = "serverfilename";

    /**
     * Like the comment attachment projection, this one omits the foreign key, here report_ID, and
     * returns only the row id and file fields.
     */
    static final String[] REPORT_ATTACHMENT_COLUMNS = {
            REPORT_ATTACHMENT_COLUMN_ID, REPORT_ATTACHMENT_COLUMN_FILENAME,
            REPORT_ATTACHMENT_COLUMN_EXTENSION, REPORT_ATTACHMENT_COLUMN_SERVERFILENAME};

    /**
     * latitude and longitude are declared integer. Under SQLite's type affinity, an integer column
     * keeps a real value that has a fractional part as a real, so a coordinate such as 52.37 is
     * stored as given, while 52.0 would be stored as the integer 52.
     */
    static final String TABLE_REPORT_LOCATION = "reportlocation";
    static final String REPORT_LOCATION_COLUMN_ID = "_id";
    static final String REPORT_LOCATION_COLUMN_REPORT_ID = "report_ID";
    static final String REPORT_LOCATION_COLUMN_LATITUDE = "latitude";
    static final String REPORT_LOCATION_COLUMN_LONGITUDE = "longitude";

    /**
     * Starts at report_ID and omits _id, so index 0 of a cursor built with it is the report id,
     * not the row id. The temp location table has the same column names, so this projection fits
     * it too.
     */
    static final String[] REPORT_LOCATION_COLUMNS = {REPORT_LOCATION_COLUMN_REPORT_ID,
            REPORT_LOCATION_COLUMN_LATITUDE, REPORT_LOCATION_COLUMN_LONGITUDE};

    /**
     * Answer options of a report. itemindex holds each option's position, and nothing in the
     * schema makes report_ID and itemindex unique together, so duplicate pairs are accepted.
     */
    static final String TABLE_REPORT_MULTIPLE_CHOICE = "reportmultiplechoice";
    static final String REPORT_MULTIPLE_CHOICE_COLUMN_ID = "_id";
    static final String REPORT_MULTIPLE_CHOICE_COLUMN_REPORT_ID = "report_ID";
    static final String REPORT_MULTIPLE_CHOICE_COLUMN_INDEX = "itemindex";
    static final String REPORT_MULTIPLE_CHOICE_COLUMN_DESCRIPTION = "description";

    /**
     * Omits _id; a cursor from it yields report_ID, itemindex and description at positions 0, 1
     * and 2.
     */
    static final String[] REPORT_MULTIPLE_CHOICE_COLUMNS = {REPORT_MULTIPLE_CHOICE_COLUMN_REPORT_ID,
            REPORT_MULTIPLE_CHOICE_COLUMN_INDEX, REPORT_MULTIPLE_CHOICE_COLUMN_DESCRIPTION};

    /**
     * Reuses the report column constants for a smaller table. It has no user, status, count or
     * date-of-change columns, so only the names listed in TEMP_REPORT_COLUMNS exist here.
     */
    static final String TABLE_TEMP_REPORTS = "temp_reports";

    /**
     * Matches CREATE_TEMP_REPORTS column for column and in the same order, eight names in all.
     */
    static final String[] TEMP_REPORT_COLUMNS = {REPORT_COLUMN_ID,
            REPORT_COLUMN_GROUP_ID, REPORT_COLUMN_GROUPNAME,
            REPORT_COLUMN_PUBLIC, REPORT_COLUMN_TITLE,
            REPORT_COLUMN_MESSAGE, REPORT_COLUMN_RATEABLE, REPORT_COLUMN_CREATE_DATE
    };

    /**
     * Shares the report attachment column names, but its CREATE statement defines no
     * serverfilename column.
     */
    static final String TABLE_TEMP_REPORT_ATTACHMENTS = "temp_reportattachments";

    /**
     * Omits report_ID, so the row id, filename and extension are the only values a cursor built
     * with it returns.
     */
    static final String[] TEMP_REPORT_ATTACHMENT_COLUMNS = {REPORT_ATTACHMENT_COLUMN_ID,
            REPORT_ATTACHMENT_COLUMN_FILENAME, REPORT_ATTACHMENT_COLUMN_EXTENSION};

    /**
     * Uses the report location column names and has no projection of its own;
     * REPORT_LOCATION_COLUMNS lists names this table also has.
     */
    static final String TABLE_TEMP_REPORT_LOCATION = "temp_reportlocation";

    /**
     * Group settings. Most flags are integer columns because SQLite has no boolean type, and the
     * defaults in CREATE_GROUPS use 0.
     */
    static final String TABLE_GROUPS = "groups";
    static final String GROUP_COLUMN_ID = "_id";
    static final String GROUP_COLUMN_NAME = "name";
    static final String GROUP_COLUMN_USER_ID = "user_ID";
    static final String GROUP_COLUMN_CODE = "code";
    static final String GROUP_COLUMN_DESCRIPTION = "description";
    static final String GROUP_COLUMN_EMERGENCY_NUMBER = "emergencynumber";
    static final String GROUP_COLUMN_HANDLE_EMERGENCY = "handleemergency";
    static final String GROUP_COLUMN_ALLOW_PUBLIC_POSTS = "allowpublicposts";
    static final String GROUP_COLUMN_ALLOW_PRIVATE_POSTS = "allowprivateposts";
    static final String GROUP_COLUMN_ALLOW_STAR_RATING = "allowstarrating";
    static final String GROUP_COLUMN_ALLOW_LIKE = "allowlike";
    static final String GROUP_COLUMN_ALLOW_ANONYMOUS_POSTS = "allowanonymousposts";
    static final String GROUP_COLUMN_ALLOW_LOCATION_BASED_POSTS = "allowlocationbasedposts";
    static final String GROUP_COLUMN_ALLOW_EMAIL = "allowemail";
    static final String GROUP_COLUMN_AWAITING_AUTHENTICATION = "awaitingauthentication";
    static final String GROUP_COLUMN_RECEIVE_NOTIFICATION = "receivenotification";
    static final String GROUP_COLUMN_RECEIVE_EMAIL = "receiveemail";
    static final String GROUP_COLUMN_UPLOAD_LOCATION = "uploadlocation";
    static final String GROUP_COLUMN_RECEIVE_LOCATION = "receivelocation";
    static final String GROUP_COLUMN_LOCATION_INTERVAL = "locationinterval";
    static final String GROUP_COLUMN_UPLOAD_LOCATION_ENABLED = "uploadlocationenabled";
    static final String GROUP_COLUMN_RECEIVE_LOCATION_ENABLED = "reeivelocationenabled";
    static final String GROUP_COLUMN_SHARE_USERS = "shareusers";
    static final String GROUP_COLUMN_ORGANISATION_CHAT = "organisationchat";
    static final String GROUP_COLUMN_HAS_ICON = "hasicon";
    static final String GROUP_COLUMN_HAS_BACKGROUND_ICON = "hasbackgroundicon";
    static final String GROUP_COLUMN_BACKGROUND_COLOR = "backgroundcolor";
    static final String GROUP_COLUMN_LASTCHANGEDATE = "lastchangedate";

    /**
     * Matches CREATE_GROUPS in content and order, 28 names in all, so cursor position n is the
     * n-th table column.
     */
    static final String[] GROUP_COLUMNS = {GROUP_COLUMN_ID,
            GROUP_COLUMN_USER_ID,
            GROUP_COLUMN_NAME,
            GROUP_COLUMN_CODE,
            GROUP_COLUMN_DESCRIPTION,
            GROUP_COLUMN_EMERGENCY_NUMBER,
            GROUP_COLUMN_HANDLE_EMERGENCY,
            GROUP_COLUMN_ALLOW_PUBLIC_POSTS,
            GROUP_COLUMN_ALLOW_PRIVATE_POSTS,
            GROUP_COLUMN_ALLOW_STAR_RATING,
            GROUP_COLUMN_ALLOW_LIKE,
            GROUP_COLUMN_ALLOW_ANONYMOUS_POSTS,
            GROUP_COLUMN_ALLOW_LOCATION_BASED_POSTS,
            GROUP_COLUMN_ALLOW_EMAIL,
            GROUP_COLUMN_AWAITING_AUTHENTICATION,
            GROUP_COLUMN_RECEIVE_NOTIFICATION,
            GROUP_COLUMN_RECEIVE_EMAIL,
            GROUP_COLUMN_UPLOAD_LOCATION,
            GROUP_COLUMN_RECEIVE_LOCATION,
            GROUP_COLUMN_LOCATION_INTERVAL,
            GROUP_COLUMN_UPLOAD_LOCATION_ENABLED,
            GROUP_COLUMN_RECEIVE_LOCATION_ENABLED,
            GROUP_COLUMN_SHARE_USERS,
            GROUP_COLUMN_ORGANISATION_CHAT,
            GROUP_COLUMN_HAS_ICON,
            GROUP_COLUMN_HAS_BACKGROUND_ICON,
            GROUP_COLUMN_BACKGROUND_COLOR,
            GROUP_COLUMN_LASTCHANGEDATE
    };

    /**
     * Geofences owned by a user through user_ID.
     */
    static final String TABLE_GEOFENCES = "geofences";
    static final String GEOFENCE_COLUMN_ID = "_id";
    static final String GEOFENCE_COLUMN_USERID = "user_ID";
    static final String GEOFENCE_COLUMN_DESCRIPTION = "description";

    /**
     * Holds all three geofence columns in table order.
     */
    static final String[] GEOFENCE_COLUMNS = {GEOFENCE_COLUMN_ID,GEOFENCE_COLUMN_USERID,GEOFENCE_COLUMN_DESCRIPTION};

    /**
     * Points of a geofence. SQLite matches column names without regard to case, so geofence_id
     * here and geofence_ID in the link tables are both valid in SQL, although the two strings
     * differ if compared in Java.
     */
    static final String TABLE_GEOFENCE_LOCATIONS = "geofencelocations";
    static final String GEOFENCE_LOCATION_COLUMN_ID = "_id";
    static final String GEOFENCE_LOCATION_COLUMN_GEOFENCE_ID = "geofence_id";
    static final String GEOFENCE_LOCATION_COLUMN_LATITUDE = "latitude";
    static final String GEOFENCE_LOCATION_COLUMN_LONGITUDE = "longitude";

    /**
     * Holds all four columns. The coordinates use integer affinity, which keeps fractional values
     * as reals, as described for report locations.
     */
    static final String[] GEOFENCE_LOCATION_COLUMNS = {GEOFENCE_LOCATION_COLUMN_ID,
            GEOFENCE_LOCATION_COLUMN_GEOFENCE_ID, GEOFENCE_LOCATION_COLUMN_LATITUDE,
            GEOFENCE_LOCATION_COLUMN_LONGITUDE
    };

    /**
     * Link table between geofences and reports. There is no unique constraint, so the same pair
     * can be stored twice.
     */
    static final String TABLE_GEOFENCE_REPORT = "geofencereport";
    static final String GEOFENCE_REPORT_COLUMN_ID = "_id";
    static final String GEOFENCE_REPORT_COLUMN_GEOFENCE_ID = "geofence_ID";
    static final String GEOFENCE_REPORT_COLUMN_REPORT_ID = "report_ID";

    static final String[] GEOFENCE_REPORT_COLUMNS = {GEOFENCE_REPORT_COLUMN_ID,
            GEOFENCE_REPORT_COLUMN_GEOFENCE_ID, GEOFENCE_REPORT_COLUMN_REPORT_ID};

    /**
     * Link table between geofences and groups; the CREATE_GEOFENCE_SITE statement builds this
     * table.
     */
    static final String TABLE_GEOFENCE_GROUP = "geofencegroup";
    static final String GEOFENCE_GROUP_COLUMN_ID = "_id";
    static final String GEOFENCE_GROUP_COLUMN_GEOFENCE_ID = "geofence_ID";
    static final String GEOFENCE_GROUP_COLUMN_GROUP_ID = "group_ID";

    /**
     * Projection for TABLE_GEOFENCE_GROUP, despite the constant's name; it holds all three columns
     * of geofencegroup.
     */
    static final String[] GEOFENCE_SITE_COLUMNS = {GEOFENCE_GROUP_COLUMN_ID,
            GEOFENCE_GROUP_COLUMN_GEOFENCE_ID, GEOFENCE_GROUP_COLUMN_GROUP_ID};

    /**
     * Agenda items. Every column is not null with no default, so each insert must supply all nine
     * non-key values.
     */
    static final String TABLE_AGENDA = "agenda";
    static final String AGENDA_COLUMN_ID = "_id";
    static final String AGENDA_COLUMN_SITE_ID = "site_ID";
    static final String AGENDA_COLUMN_SITE_NAME = "sitename";
    static final String AGENDA_COLUMN_SUBJECT = "subject";
    static final String AGENDA_COLUMN_BODY = "body";
    static final String AGENDA_COLUMN_STATUS_ID = "status_ID";
    static final String AGENDA_COLUMN_STATUS_DESCRIPTION = "statusdescription";
    static final String AGENDA_COLUMN_DUE_DATE = "duedate";
    static final String AGENDA_COLUMN_CREATE_DATE = "createdate";
    static final String AGENDA_COLUMN_READ = "read";

    /**
     * Holds all ten agenda columns in the order of CREATE_AGENDA.
     */
    static final String[] AGENDA_COLUMNS = {AGENDA_COLUMN_ID,
            AGENDA_COLUMN_SITE_ID,
            AGENDA_COLUMN_SITE_NAME,
            AGENDA_COLUMN_SUBJECT,
            AGENDA_COLUMN_BODY,
            AGENDA_COLUMN_STATUS_ID,
            AGENDA_COLUMN_STATUS_DESCRIPTION,
            AGENDA_COLUMN_DUE_DATE,
            AGENDA_COLUMN_CREATE_DATE,
            AGENDA_COLUMN_READ
    };

    /**
     * Stored notification messages. The group column is named groupID without the underscore that
     * other tables use, so code must use this constant rather than group_ID.
     */
    static final String TABLE_GCM_NOTIFICATIONS = "gcmnotifications";
    static final String GCM_NOTIFICATION_COLUMN_ID = "_id";
    static final String GCM_NOTIFICATION_COLUMN_GROUP_ID = "groupID";
    static final String GCM_NOTIFICATION_MESSAGE = "message";

    /**
     * All three columns, in table order.
     */
    static final String[] GCM_NOTIFICATION_COLUMNS = {GCM_NOTIFICATION_COLUMN_ID, GCM_NOTIFICATION_COLUMN_GROUP_ID,
            GCM_NOTIFICATION_MESSAGE};

    /**
     * Files attached to agenda items, linked through agenda_ID.
     */
    static final String TABLE_AGENDA_ATTACHMENTS = "agendaattachments";
    static final String AGENDA_ATTACHMENT_COLUMN_ID = "_id";
    static final String AGENDA_ATTACHMENT_COLUMN_AGENDA_ID = "agenda_ID";
    static final String AGENDA_ATTACHMENT_COLUMN_FILENAME = "filename";
    static final String AGENDA_ATTACHMENT_COLUMN_EXTENSION = "extension";
    static final String AGENDA_ATTACHMENT_COLUMN_SERVERFILENAME = "serverfilename";

    /**
     * Omits agenda_ID, returning the row id and file fields only.
     */
    static final String[] AGENDA_ATTACHMENT_COLUMNS = {
            AGENDA_ATTACHMENT_COLUMN_ID,
            AGENDA_ATTACHMENT_COLUMN_FILENAME,
            AGENDA_ATTACHMENT_COLUMN_EXTENSION,
            AGENDA_ATTACHMENT_COLUMN_SERVERFILENAME
    };

    /**
     * type is an integer and data is text. All four non-key columns are not null, so each must be
     * given on insert.
     */
    static final String TABLE_NOTIFICATIONS = "notifications";
    static final String NOTIFICATION_COLUMN_ID = "_id";
    static final String NOTIFICATION_COLUMN_TYPE = "type";
    static final String NOTIFICATION_COLUMN_DATA = "data";
    static final String NOTIFICATION_COLUMN_READ = "read";
    static final String NOTIFICATION_COLUMN_CREATEDATE = "createdate";

    /**
     * All five notification columns in table order.
     */
    static final String[] NOTICICATION_COLUMNS = {
            NOTIFICATION_COLUMN_ID,
            NOTIFICATION_COLUMN_TYPE,
            NOTIFICATION_COLUMN_DATA,
            NOTIFICATION_COLUMN_READ,
            NOTIFICATION_COLUMN_CREATEDATE
    };

    /**
     * Known users. hasprofilepicture defaults to 1, so a row inserted without it counts as having
     * a picture.
     */
    static final String TABLE_USERS = "users";
    static final String USER_COLUMN_ID = "_id";
    static final String USER_COLUMN_EMAIL = "email";
    static final String USER_COLUMN_USERNAME = "username";
    static final String USER_COLUMN_FACEBOOK_ID = "facebookID";
    static final String USER_COLUMN_HAS_PROFILE_PICTURE = "hasprofilepicture";

    /**
     * All five user columns in table order.
     */
    static final String[] USER_COLUMNS = {
            USER_COLUMN_ID,
            USER_COLUMN_EMAIL,
            USER_COLUMN_USERNAME,
            USER_COLUMN_FACEBOOK_ID,
            USER_COLUMN_HAS_PROFILE_PICTURE};

    /**
     * Link table between users and groups with lower-case user_id and group_id. It has no
     * projection array, and duplicate pairs are not prevented by the schema.
     */
    static final String TABLE_USER_GROUP = "usergroup";
    static final String USER_GROUP_COLUMN_ID = "_id";
    static final String USER_GROUP_COLUMN_USER_ID = "user_id";
    static final String USER_GROUP_COLUMN_GROUP_ID = "group_id";

    /**
     * Profile data keyed by user_ID.
     */
    static final String TABLE_USER_PROFILE = "userprofile";
    /**
     * user_ID is the integer primary key of userprofile, so the table can hold at most one row per
     * user id. When an insert supplies the id, it is stored as given; when it does not, SQLite
     * assigns the next one.
     */
    static final String USER_PROFILE_COLUMN_ID = "user_ID";
    static final String USER_PROFILE_COLUMN_FIRST_NAME = "firstname";
    static final String USER_PROFILE_COLUMN_INSERTION = "insertion";
    static final String USER_PROFILE_COLUMN_LAST_NAME = "lastname";
    static final String USER_PROFILE_COLUMN_GIVEN_NAME = "givenname";
    static final String USER_PROFILE_COLUMN_STREET_NAME = "streetname";
    static final String USER_PROFILE_COLUMN_HOUSE_NUMBER = "housenumber";
    static final String USER_PROFILE_COLUMN_HOUSE_NUMBER_SUFFIX = "housenumbersuffix";
    static final String USER_PROFILE_COLUMN_ZIPCODE = "zipcode";
    static final String USER_PROFILE_COLUMN_CITY = "city";
    static final String USER_PROFILE_COLUMN_COUNTRY = "country";
    static final String USER_PROFILE_COLUMN_PHONE_NUMBER = "phonenumber";
    static final String USER_PROFILE_COLUMN_MOBILE_NUMBER = "mobilenumber";
    static final String USER_PROFILE_COLUMN_SEX = "sex";
    static final String USER_PROFILE_COLUMN_BIRTHDATE = "birthdate";
    static final String USER_PROFILE_COLUMN_COMPANY_NAME = "companyname";
    static final String USER_PROFILE_COLUMN_FUNCTION = "function";

    /**
     * Lists birthdate before sex, while CREATE_USER_PROFILE has sex before birthdate, so cursor
     * positions 13 and 14 follow this array: birthdate at 13, sex at 14.
     */
    static final String[] USER_PROFILE_COLUMNS = {
            USER_PROFILE_COLUMN_ID,
            USER_PROFILE_COLUMN_FIRST_NAME,
            USER_PROFILE_COLUMN_INSERTION,
            USER_PROFILE_COLUMN_LAST_NAME,
            USER_PROFILE_COLUMN_GIVEN_NAME,
            USER_PROFILE_COLUMN_STREET_NAME,
            USER_PROFILE_COLUMN_HOUSE_NUMBER,
            USER_PROFILE_COLUMN_HOUSE_NUMBER_SUFFIX,
            USER_PROFILE_COLUMN_ZIPCODE,
            USER_PROFILE_COLUMN_CITY,
            USER_PROFILE_COLUMN_COUNTRY,
            USER_PROFILE_COLUMN_PHONE_NUMBER,
            USER_PROFILE_COLUMN_MOBILE_NUMBER,
            USER_PROFILE_COLUMN_BIRTHDATE,
            USER_PROFILE_COLUMN_SEX,
            USER_PROFILE_COLUMN_COMPANY_NAME,
            USER_PROFILE_COLUMN_FUNCTION
    };

    /**
     * Detail sets with a description and an integer required flag.
     */
    static final String TABLE_SUPPLEMENTARY_DETAILS = "supplementarydetails";
    static final String SUPPLEMENTARY_DETAIL_COLUMN_ID = "_id";
    static final String SUPPLEMENTARY_DETAIL_COLUMN_DESCRIPTION = "description";
    static final String SUPPLEMENTARY_DETAIL_COLUMN_REQUIRED = "required";

    /**
     * All three columns in table order.
     */
    static final String[] SUPPLEMENTARY_DETAIL_COLUMNS = {
            SUPPLEMENTARY_DETAIL_COLUMN_ID,
            SUPPLEMENTARY_DETAIL_COLUMN_DESCRIPTION,
            SUPPLEMENTARY_DETAIL_COLUMN_REQUIRED};

    /**
     * Links detail sets to groups. group_id is declared null, so a link row may leave it out.
     */
    static final String TABLE_SUPPLEMENTARY_DETAIL_GROUP = "supplementarydetailgroup";
    static final String SUPPLEMENTARY_DETAIL_GROUP_ID = "_id";
    static final String SUPPLEMENTARY_DETAIL_GROUP_SUPPLEMENTARY_DETAIL_ID = "supplementarydetail_id";
    static final String SUPPLEMENTARY_DETAIL_GROUP_GROUP_ID = "group_id";

    /**
     * Questions of a detail set. datatype and dataextras are not null, so a question without
     * extras still needs a non-null value in that column.
     */
    static final String TABLE_SUPPLEMENTARY_QUESTIONS = "supplementaryquestions";
    static final String SUPPLEMENTARY_QUESTION_ID = "_id";
    static final String SUPPLEMENTARY_QUESTION_SUPPLEMENTARY_DETAIL_ID = "supplementarydetail_id";
    static final String SUPPLEMENTARY_QUESTION_DESCRIPTION = "description";
    static final String SUPPLEMENTARY_QUESTION_DATA_TYPE = "datatype";
    static final String SUPPLEMENTARY_QUESTION_DATA_EXTRAS = "dataextras";

    /**
     * Answers keyed by question_ID and group_ID. answer is not null, so an empty answer must still
     * be stored as some non-null text.
     */
    static final String TABLE_SUPPLEMENTARY_ANSWER = "supplementaryanswers";
    static final String SUPPLEMENTARY_ANSWER_ID = "_id";
    static final String SUPPLEMENTARY_ANSWER_QUESTION_ID = "question_ID";
    static final String SUPPLEMENTARY_ANSWER_GROUP_ID = "group_ID";
    static final String SUPPLEMENTARY_ANSWER_ANSWER = "answer";

    /**
     * All five question columns in table order.
     */
    static final String[] SUPPLEMENTARY_QUESTION_COLUMNS = {
            SUPPLEMENTARY_QUESTION_ID,
            SUPPLEMENTARY_QUESTION_SUPPLEMENTARY_DETAIL_ID,
            SUPPLEMENTARY_QUESTION_DESCRIPTION,
            SUPPLEMENTARY_QUESTION_DATA_TYPE,
            SUPPLEMENTARY_QUESTION_DATA_EXTRAS
    };

    /**
     * All four answer columns in table order.
     */
    static final String[] SUPPLEMENTARY_ANSWER_COLUMNS = {
            SUPPLEMENTARY_ANSWER_ID,
            SUPPLEMENTARY_ANSWER_QUESTION_ID,
            SUPPLEMENTARY_ANSWER_GROUP_ID,
            SUPPLEMENTARY_ANSWER_ANSWER
    };

    /**
     * Forms and their allow and required flags, all integer and not null.
     */
    static final String TABLE_FORMS = "forms";
    static final String FORM_COLUMN_ID = "_id";
    static final String FORM_COLUMN_DESCRIPTION = "description";
    static final String FORM_COLUMN_ALLOW_PUBLIC = "allowpublic";
    static final String FORM_COLUMN_ALLOW_PRIVATE = "allowprivate";
    static final String FORM_COLUMN_PHOTO_REQUIRED = "photorequired";
    static final String FORM_COLUMN_LOCATION_REQUIRED = "locationrequired";

    /**
     * All six form columns in table order.
     */
    static final String[] FORM_COLUMNS = {
            FORM_COLUMN_ID,
            FORM_COLUMN_DESCRIPTION,
            FORM_COLUMN_ALLOW_PUBLIC,
            FORM_COLUMN_ALLOW_PRIVATE,
            FORM_COLUMN_PHOTO_REQUIRED,
            FORM_COLUMN_LOCATION_REQUIRED};

    /**
     * Links forms to groups; group_id is nullable as in the detail group table.
     */
    static final String TABLE_FORM_GROUP = "formgroup";
    static final String FORM_GROUP_ID = "_id";
    /**
     * The stored column name is supplementarydetail_id, the same string the supplementary tables
     * use. Queries on formgroup must use that name, and a join with those tables needs
     * table-qualified columns.
     */
    static final String FORM_GROUP_FORM_ID = "supplementarydetail_id";
    static final String FORMGROUP_GROUP_ID = "group_id";

    /**
     * Table name is formquestion, singular, while the constant is plural.
     */
    static final String TABLE_FORM_QUESTIONS = "formquestion";
    static final String FORM_QUESTION_ID = "_id";
    /**
     * Also stored as supplementarydetail_id, so a form question's form id lives in a column with
     * that name.
     */
    static final String FORM_QUESTION_FORM_ID = "supplementarydetail_id";
    static final String FORM_QUESTION_DESCRIPTION = "description";
    static final String FORM_QUESTION_DATA_TYPE = "datatype";
    static final String FORM_QUESTION_DATA_EXTRAS = "dataextras";

    /**
     * All five form question columns in table order.
     */
    static final String[] FORM_QUESTION_COLUMNS = {
            FORM_QUESTION_ID,
            FORM_QUESTION_FORM_ID,
            FORM_QUESTION_DESCRIPTION,
            FORM_QUESTION_DATA_TYPE,
            FORM_QUESTION_DATA_EXTRAS
    };

    /**
     * App profiles. imagename is the only nullable column.
     */
    static final String TABLE_APP_PROFILE = "appprofiles";
    static final String APP_PROFILE_ID = "_id";
    static final String APP_PROFILE_DESCRIPTION = "description";
    static final String APP_PROFILE_IMAGENAME = "imagename";

    /**
     * All three columns in table order.
     */
    static final String[] APP_PROFILE_COLUMNS = {
            APP_PROFILE_ID,
            APP_PROFILE_DESCRIPTION,
            APP_PROFILE_IMAGENAME
    };

    /**
     * Categories. hasicon defaults to 0, and backgroundcolor may be null.
     */
    static final String TABLE_CATEGORIES = "categories";
    static final String CATEGORY_COLUMN_ID = "_id";
    static final String CATEGORY_COLUMN_DESCRIPTION = "description";
    static final String CATEGORY_COLUMN_HAS_ICON = "hasicon";
    static final String CATEGORY_COLUMN_BACKGROUND_COLOR = "backgroundcolor";

    /**
     * All four category columns in table order.
     */
    static final String[] CATEGORY_COLUMNS = {
            CATEGORY_COLUMN_ID,
            CATEGORY_COLUMN_DESCRIPTION,
            CATEGORY_COLUMN_HAS_ICON,
            CATEGORY_COLUMN_BACKGROUND_COLOR
    };

    /**
     * Points of interest with a category_ID and coordinates under integer affinity, which keeps
     * fractional values as reals.
     */
    static final String TABLE_POI = "poi";
    static final String POI_COLUMN_ID = "_id";
    static final String POI_COLUMN_CATEGORY_ID = "category_ID";
    static final String POI_COLUMN_TITLE = "title";
    static final String POI_COLUMN_DESCRIPTION = "description";
    static final String POI_COLUMN_LATITUDE = "latitude";
    static final String POI_COLUMN_LONGITUDE = "longitude";

    /**
     * All six columns in table order.
     */
    static final String[] POI_COLUMNS = {
            POI_COLUMN_ID,
            POI_COLUMN_CATEGORY_ID,
            POI_COLUMN_TITLE,
            POI_COLUMN_DESCRIPTION,
            POI_COLUMN_LATITUDE,
            POI_COLUMN_LONGITUDE
    };

    /**
     * Point of interest categories, each with an id and a description.
     */
    static final String TABLE_POI_CATEGORY = "poicategory";
    static final String POI_CATEGORY_COLUMN_ID = "_id";
    static final String POI_CATEGORY_COLUMN_DESCRIPTION = "description";

    static final String[] POI_CATEGORY_COLUMNS = {
            POI_CATEGORY_COLUMN_ID,
            POI_CATEGORY_COLUMN_DESCRIPTION
    };

    /**
     * Files attached to points of interest through poi_ID.
     */
    static final String TABLE_POI_ATTACHMENTS = "poiattachment";
    static final String POI_ATTACHMENT_COLUMN_ID = "_id";
    static final String POI_ATTACHMENT_COLUMN_POI_ID = "poi_ID";
    static final String POI_ATTACHMENT_COLUMN_FILENAME = "filename";
    static final String POI_ATTACHMENT_COLUMN_EXTENSION = "extension";
    static final String POI_ATTACHMENT_COLUMN_SERVERFILENAME = "serverfilename";

    /**
     * Omits poi_ID, returning the row id and file fields only.
     */
    static final String[] POI_ATTACHMENT_COLUMNS = {
            POI_ATTACHMENT_COLUMN_ID,
            POI_ATTACHMENT_COLUMN_FILENAME,
            POI_ATTACHMENT_COLUMN_EXTENSION,
            POI_ATTACHMENT_COLUMN_SERVERFILENAME
    };

    /**
     * Link table between points of interest and groups, with no projection array and no unique
     * constraint.
     */
    static final String TABLE_POI_GROUP = "poigroup";
    static final String POI_GROUP_COLUMN_ID = "_id";
    static final String POI_GROUP_COLUMN_POI_ID = "poi_ID";
    static final String POI_GROUP_COLUMN_GROUP_ID = "group_ID";

    /**
     * Ordered categories per group. category_id may be null, while itemindex is required and
     * carries the order.
     */
    static final String TABLE_GROUP_CATEGORIES = "group_categories";
    static final String GROUP_CATEGORY_COLUMN_ID = "_id";
    static final String GROUP_CATEGORY_COLUMN_GROUP_ID = "group_id";
    static final String GROUP_CATEGORY_COLUMN_CATEGORY_ID = "category_id";
    static final String GROUP_CATEGORY_COLUMN_INDEX = "itemindex";

    /**
     * Ordered posts per group and category. post_id may be null, while category_ID and itemindex
     * are required.
     */
    static final String TABLE_GROUP_CATEGORY_POSTS = "group_category_posts";
    static final String GROUP_CATEGORY_POST_COLUMN_ID = "_id";
    static final String GROUP_CATEGORY_POST_COLUMN_GROUP_ID = "group_id";
    static final String GROUP_CATEGORY_POST_COLUMN_CATEGORY_ID = "category_ID";
    static final String GROUP_CATEGORY_POST_COLUMN_POST_ID = "post_id";
    static final String GROUP_CATEGORY_POST_COLUMN_INDEX = "itemindex";

    /**
     * Ordered posts per group, with a nullable post_id and a required itemindex.
     */
    static final String TABLE_GROUP_POSTS = "group_posts";
    static final String GROUP_POST_COLUMN_ID = "_id";
    static final String GROUP_POST_COLUMN_GROUP_ID = "group_id";
    static final String GROUP_POST_COLUMN_POST_ID = "post_id";
    static final String GROUP_POST_COLUMN_INDEX = "itemindex";

    /**
     * Columns with DEFAULT may be left out of an insert: rating and the counts start at 0,
     * multiplechoiceselection at -1, and posted and new at 1. Every other not-null column,
     * including lastchangedate, has no default, so an insert that omits one fails with a NOT NULL
     * constraint error.
     */
    private static final String CREATE_REPORTS = "create table "
            + TABLE_REPORTS
            + " ("
            + REPORT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_COLUMN_USER_ID
            + " integer not null, "
            + REPORT_COLUMN_USERNAME
            + " text not null ,"
            + REPORT_COLUMN_FACEBOOK_ID
            + " text not null, "
            + REPORT_COLUMN_GROUP_ID
            + " integer not null, "
            + REPORT_COLUMN_GROUPNAME
            + " text not null, "
            + REPORT_COLUMN_FORM_ID
            + " integer not null, "
            + REPORT_COLUMN_PUBLIC
            + " integer not null, "
            + REPORT_COLUMN_TITLE
            + " text not null, "
            + REPORT_COLUMN_MESSAGE
            + " text not null, "
            + REPORT_COLUMN_RATING
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_YOUR_RATING
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_VOTECOUNT
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_COMMENT_COUNT
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_FOLLOWER_COUNT
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_LIKECOUNT
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_STATUS_ID
            + " integer not null, "
            + REPORT_COLUMN_STATUS
            + " text not null,"
            + REPORT_COLUMN_RATEABLE
            + " integer not null, "
            + REPORT_COLUMN_COMMENT_ALLOWED
            + " integer not null, "
            + REPORT_COLUMN_LIKE_ALLOWED
            + " integer not null, "
            + REPORT_COLUMN_MULTIPLE_CHOICE_SELECTION
            + " integer not null DEFAULT -1, "
            + REPORT_COLUMN_FAVORITE
            + " integer not null, "
            + REPORT_COLUMN_LIKED
            + " integer not null, "
            + REPORT_COLUMN_READ
            + " integer not null, "
            + REPORT_COLUMN_GROUP_TIMELINE
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_CATEGORY_ID
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_CREATE_DATE
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_POSTED
            + " integer not null DEFAULT 1, "
            + REPORT_COLUMN_RECEIVE_ON_LOCATION
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_NEW
            + " integer not null DEFAULT 1, "
            + REPORT_COLUMN_TRIGGERED
            + " integer not null DEFAULT 0, "
            + REPORT_COLUMN_LAST_CHANGE_DATE
            + " integer not null"
            + ");";

    /**
     * emergencynumber and backgroundcolor are the only nullable columns. Unlike the report table,
     * lastchangedate defaults to 0 here, so an insert may leave it out.
     */
    private static final String CREATE_GROUPS = "create table "
            + TABLE_GROUPS
            + " ("
            + GROUP_COLUMN_ID
            + " integer primary key autoincrement, "
            + GROUP_COLUMN_USER_ID
            + " integer not null, "
            + GROUP_COLUMN_NAME
            + " text not null ,"
            + GROUP_COLUMN_CODE
            + " text not null, "
            + GROUP_COLUMN_DESCRIPTION
            + " text not null ,"
            + GROUP_COLUMN_EMERGENCY_NUMBER
            + " text, "
            + GROUP_COLUMN_HANDLE_EMERGENCY
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_PUBLIC_POSTS
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_PRIVATE_POSTS
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_STAR_RATING
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_LIKE
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_ANONYMOUS_POSTS
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_LOCATION_BASED_POSTS
            + " integer not null, "
            + GROUP_COLUMN_ALLOW_EMAIL
            + " integer not null, "
            + GROUP_COLUMN_AWAITING_AUTHENTICATION
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_RECEIVE_NOTIFICATION
            + " integer not null, "
            + GROUP_COLUMN_RECEIVE_EMAIL
            + " integer not null, "
            + GROUP_COLUMN_UPLOAD_LOCATION
            + " integer not null, "
            + GROUP_COLUMN_RECEIVE_LOCATION
            + " integer not null, "
            + GROUP_COLUMN_LOCATION_INTERVAL
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_UPLOAD_LOCATION_ENABLED
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_RECEIVE_LOCATION_ENABLED
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_SHARE_USERS
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_ORGANISATION_CHAT
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_HAS_ICON
            + " integer not null DEFAULT 0, "
            + GROUP_COLUMN_HAS_BACKGROUND_ICON
            + " integer not null DEFAULT 0,  "
            + GROUP_COLUMN_BACKGROUND_COLOR
            + " integer, "
            + GROUP_COLUMN_LASTCHANGEDATE
            + " integer not null DEFAULT 0"
            + ");";

    /**
     * No column has a default, so every agenda insert must carry all values.
     */
    private static final String CREATE_AGENDA = "create table "
            + TABLE_AGENDA
            + " ( "
            + AGENDA_COLUMN_ID
            + " integer primary key autoincrement, "
            + AGENDA_COLUMN_SITE_ID
            + " integer not null, "
            + AGENDA_COLUMN_SITE_NAME
            + " text not null, "
            + AGENDA_COLUMN_SUBJECT
            + " text not null, "
            + AGENDA_COLUMN_BODY
            + " text not null, "
            + AGENDA_COLUMN_STATUS_ID
            + " integer not null, "
            + AGENDA_COLUMN_STATUS_DESCRIPTION
            + " text not null, "
            + AGENDA_COLUMN_DUE_DATE
            + " integer not null, "
            + AGENDA_COLUMN_CREATE_DATE
            + " integer not null, "
            + AGENDA_COLUMN_READ
            + " integer not null"
            + ");";

    /**
     * The parent comment column is listed before report_ID, the same order as
     * REPORT_COMMENT_COLUMNS.
     */
    private static final String CREATE_REPORT_COMMENTS = "create table "
            + TABLE_REPORT_COMMENTS
            + " ( "
            + REPORT_COMMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_COMMENT_COLUMN_PARENT_COMMENT_ID
            + " integer not null, "
            + REPORT_COMMENT_COLUMN_REPORT_ID
            + " integer not null, "
            + REPORT_COMMENT_COLUMN_MESSAGE
            + " text not null, "
            + REPORT_COMMENT_COLUMN_USER_ID
            + " integer not null, "
            + REPORT_COMMENT_COLUMN_USERNAME
            + " text not null, "
            + REPORT_COMMENT_COLUMN_FACEBOOKID
            + " text not null, "
            + REPORT_COMMENT_COLUMN_CREATE_DATE
            + " integer not null);";

    /**
     * serverfilename is not null, so a comment attachment row cannot be written without it.
     */
    private static final String CREATE_REPORT_COMMENT_ATTACHMENTS = "create table "
            + TABLE_REPORT_COMMENT_ATTACHMENTS + " ("
            + REPORT_COMMENT_ATTACHMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_COMMENT_ATTACHMENT_COLUMN_COMMENT_ID
            + " integer not null ,"
            + REPORT_COMMENT_ATTACHMENT_COLUMN_FILENAME
            + " text not null, "
            + REPORT_COMMENT_ATTACHMENT_COLUMN_EXTENSION
            + " text not null, "
            + REPORT_COMMENT_ATTACHMENT_COLUMN_SERVERFILENAME
            + " text not null);";

    /**
     * Same shape as the comment attachment table, keyed to a report instead of a comment.
     */
    private static final String CREATE_REPORT_ATTACHMENTS = "create table "
            + TABLE_REPORT_ATTACHMENTS
            + " ("
            + REPORT_ATTACHMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_ATTACHMENT_COLUMN_REPORT_ID
            + " integer not null ,"
            + REPORT_ATTACHMENT_COLUMN_FILENAME
            + " text not null, "
            + REPORT_ATTACHMENT_COLUMN_EXTENSION
            + " text not null, "
            + REPORT_ATTACHMENT_COLUMN_SERVERFILENAME + " text not null);";

    /**
     * Coordinates use integer affinity, which keeps fractional values as reals.
     */
    private static final String CREATE_REPORT_LOCATION = "create table "
            + TABLE_REPORT_LOCATION
            + " ("
            + REPORT_LOCATION_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_LOCATION_COLUMN_REPORT_ID
            + " integer not null ,"
            + REPORT_LOCATION_COLUMN_LATITUDE
            + " integer not null, "
            + REPORT_LOCATION_COLUMN_LONGITUDE
            + " integer not null);";

    /**
     * No unique constraint on report_ID and itemindex, so the schema accepts repeated positions.
     */
    private static final String CREATE_REPORT_MULTIPLE_CHOICE = "create table "
            + TABLE_REPORT_MULTIPLE_CHOICE
            + " ("
            + REPORT_MULTIPLE_CHOICE_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_MULTIPLE_CHOICE_COLUMN_REPORT_ID
            + " integer not null,"
            + REPORT_MULTIPLE_CHOICE_COLUMN_INDEX
            + " integer not null ,"
            + REPORT_MULTIPLE_CHOICE_COLUMN_DESCRIPTION
            + " text not null" + ");";

    /**
     * createdate, defaulting to 0, is the only column that may be left out of an insert.
     */
    private static final String CREATE_TEMP_REPORTS = "create table "
            + TABLE_TEMP_REPORTS
            + " ("
            + REPORT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_COLUMN_GROUP_ID
            + " integer not null, "
            + REPORT_COLUMN_GROUPNAME
            + " text not null, "
            + REPORT_COLUMN_PUBLIC
            + " integer not null, "
            + REPORT_COLUMN_TITLE
            + " text not null, "
            + REPORT_COLUMN_MESSAGE
            + " text not null, "
            + REPORT_COLUMN_RATEABLE
            + " integer not null, "
            + REPORT_COLUMN_CREATE_DATE
            + " integer not null DEFAULT 0);";

    /**
     * This table has no serverfilename column. Copying one of its rows into reportattachments
     * needs that value supplied, because the permanent table requires it.
     */
    private static final String CREATE_TEMP_REPORT_ATTACHMENTS = "create table "
            + TABLE_TEMP_REPORT_ATTACHMENTS
            + " ("
            + REPORT_ATTACHMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_ATTACHMENT_COLUMN_REPORT_ID
            + " integer not null ,"
            + REPORT_ATTACHMENT_COLUMN_FILENAME
            + " text not null, "
            + REPORT_ATTACHMENT_COLUMN_EXTENSION + " text not null);";

    /**
     * Same columns as the report location table, under a separate table name.
     */
    private static final String CREATE_TEMP_REPORT_LOCATION = "create table "
            + TABLE_TEMP_REPORT_LOCATION
            + " ("
            + REPORT_LOCATION_COLUMN_ID
            + " integer primary key autoincrement, "
            + REPORT_LOCATION_COLUMN_REPORT_ID
            + " integer not null ,"
            + REPORT_LOCATION_COLUMN_LATITUDE
            + " integer not null, "
            + REPORT_LOCATION_COLUMN_LONGITUDE + " integer not null);";

    /**
     * Geofence rows need both user_ID and description.
     */
    private static final String CREATE_GEOFENCE = "create table "
            + TABLE_GEOFENCES
            + " ("
            + GEOFENCE_COLUMN_ID
            + " integer primary key autoincrement, "
            + GEOFENCE_COLUMN_USERID
            + " integer not null, "
            + GEOFENCE_COLUMN_DESCRIPTION + " text not null);";

    /**
     * Each point row must carry its geofence id and both coordinates.
     */
    private static final String CREATE_GEOFENCE_LOCATION = "create table "
            + TABLE_GEOFENCE_LOCATIONS
            + " ("
            + GEOFENCE_LOCATION_COLUMN_ID
            + " integer primary key autoincrement, "
            + GEOFENCE_LOCATION_COLUMN_GEOFENCE_ID
            + " integer not null, "
            + GEOFENCE_LOCATION_COLUMN_LATITUDE
            + " integer not null, "
            + GEOFENCE_LOCATION_COLUMN_LONGITUDE + " integer not null);";

    /**
     * Builds geofencegroup, the table named by TABLE_GEOFENCE_GROUP.
     */
    private static final String CREATE_GEOFENCE_SITE = "create table "
            + TABLE_GEOFENCE_GROUP
            + " ("
            + GEOFENCE_GROUP_COLUMN_ID
            + " integer primary key autoincrement, "
            + GEOFENCE_GROUP_COLUMN_GEOFENCE_ID
            + " integer not null, "
            + GEOFENCE_GROUP_COLUMN_GROUP_ID + " integer not null);";

    /**
     * Link rows need both ids; there is no unique constraint on the pair.
     */
    private static final String CREATE_GEOFENCE_REPORT = "create table "
            + TABLE_GEOFENCE_REPORT
            + " ("
            + GEOFENCE_REPORT_COLUMN_ID
            + " integer primary key autoincrement, "
            + GEOFENCE_REPORT_COLUMN_GEOFENCE_ID
            + " integer not null, "
            + GEOFENCE_REPORT_COLUMN_REPORT_ID + " integer not null);";

    /**
     * Both groupID and message are required.
     */
    private static final String CREATE_GCM_NOTIFICATION = "create table "
            + TABLE_GCM_NOTIFICATIONS
            + " ("
            + GCM_NOTIFICATION_COLUMN_ID
            + " integer primary key autoincrement, "
            + GCM_NOTIFICATION_COLUMN_GROUP_ID
            + " integer not null, "
            + GCM_NOTIFICATION_MESSAGE + " text not null)";

    /**
     * Agenda attachment rows need every column, including serverfilename.
     */
    private static final String CREATE_AGENDA_ATTACHMENTS = "create table "
            + TABLE_AGENDA_ATTACHMENTS + " ( "
            + AGENDA_ATTACHMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + AGENDA_ATTACHMENT_COLUMN_AGENDA_ID
            + " integer not null, "
            + AGENDA_ATTACHMENT_COLUMN_FILENAME
            + " text not null, "
            + AGENDA_ATTACHMENT_COLUMN_EXTENSION
            + " text not null, "
            + AGENDA_ATTACHMENT_COLUMN_SERVERFILENAME + " text not null);";

    /**
     * All four non-key notification columns are required.
     */
    private static final String CREATE_NOTIFICATIONS = "create table "
            + TABLE_NOTIFICATIONS + " ( "
            + NOTIFICATION_COLUMN_ID
            + " integer primary key autoincrement, "
            + NOTIFICATION_COLUMN_TYPE
            + " integer not null, "
            + NOTIFICATION_COLUMN_DATA
            + " text not null, "
            + NOTIFICATION_COLUMN_READ
            + " integer not null, "
            + NOTIFICATION_COLUMN_CREATEDATE + " integer not null);";

    /**
     * hasprofilepicture defaults to 1; email, username and facebookID must be given.
     */
    private static final String CREATE_USERS = "create table "
            + TABLE_USERS
            + " ("
            + USER_COLUMN_ID
            + " integer primary key autoincrement, "
            + USER_COLUMN_EMAIL
            + " text not null, "
            + USER_COLUMN_USERNAME
            + " text not null, "
            + USER_COLUMN_FACEBOOK_ID
            + " text not null, "
            + USER_COLUMN_HAS_PROFILE_PICTURE
            + " integer not null DEFAULT 1);";

    /**
     * Both link columns are required.
     */
    private static final String CREATE_USER_GROUP = "create table "
            + TABLE_USER_GROUP
            + " ( "
            + USER_GROUP_COLUMN_ID
            + " integer primary key autoincrement, "
            + USER_GROUP_COLUMN_USER_ID
            + " integer not null, "
            + USER_GROUP_COLUMN_GROUP_ID + " integer not null);";

    /**
     * Every column except the key is nullable, so a profile row can hold just the user id.
     * housenumber and birthdate are integers; the other fields are text.
     */
    private static final String CREATE_USER_PROFILE = "create table "
            + TABLE_USER_PROFILE
            + " ( "
            + USER_PROFILE_COLUMN_ID
            + " integer primary key autoincrement, "
            + USER_PROFILE_COLUMN_FIRST_NAME
            + " text, "
            + USER_PROFILE_COLUMN_INSERTION
            + " text, "
            + USER_PROFILE_COLUMN_LAST_NAME
            + " text, "
            + USER_PROFILE_COLUMN_GIVEN_NAME
            + " text, "
            + USER_PROFILE_COLUMN_STREET_NAME
            + " text, "
            + USER_PROFILE_COLUMN_HOUSE_NUMBER
            + " integer, "
            + USER_PROFILE_COLUMN_HOUSE_NUMBER_SUFFIX
            + " text, "
            + USER_PROFILE_COLUMN_ZIPCODE
            + " text, "
            + USER_PROFILE_COLUMN_CITY
            + " text, "
            + USER_PROFILE_COLUMN_COUNTRY
            + " text, "
            + USER_PROFILE_COLUMN_PHONE_NUMBER
            + " text, "
            + USER_PROFILE_COLUMN_MOBILE_NUMBER
            + " text, "
            + USER_PROFILE_COLUMN_SEX
            + " text, "
            + USER_PROFILE_COLUMN_BIRTHDATE
            + " integer, "
            + USER_PROFILE_COLUMN_COMPANY_NAME
            + " text, "
            + USER_PROFILE_COLUMN_FUNCTION + " text);";

    /**
     * required is an integer flag and must be given.
     */
    private static final String CREATE_SUPPLEMENTARY_DETAIL = "create table "
            + TABLE_SUPPLEMENTARY_DETAILS
            + " ("
            + SUPPLEMENTARY_DETAIL_COLUMN_ID
            + " integer primary key autoincrement, "
            + SUPPLEMENTARY_DETAIL_COLUMN_DESCRIPTION
            + " text not null, "
            + SUPPLEMENTARY_DETAIL_COLUMN_REQUIRED + " integer not null);";

    /**
     * group_id is declared null and may be left out.
     */
    private static final String CREATE_SUPPLEMENTARY_DETAIL_GROUP = "create table "
            + TABLE_SUPPLEMENTARY_DETAIL_GROUP
            + " ("
            + SUPPLEMENTARY_DETAIL_GROUP_ID
            + " integer primary key autoincrement, "
            + SUPPLEMENTARY_DETAIL_GROUP_SUPPLEMENTARY_DETAIL_ID
            + " integer not null, "
            + SUPPLEMENTARY_DETAIL_GROUP_GROUP_ID + " integer null);";

    /**
     * All question columns, including dataextras, are required.
     */
    private static final String CREATE_SUPPLEMENTARY_QUESTION = "create table "
            + TABLE_SUPPLEMENTARY_QUESTIONS
            + " ("
            + SUPPLEMENTARY_QUESTION_ID
            + " integer primary key autoincrement, "
            + SUPPLEMENTARY_QUESTION_SUPPLEMENTARY_DETAIL_ID
            + " integer not null, "
            + SUPPLEMENTARY_QUESTION_DESCRIPTION
            + " text not null, "
            + SUPPLEMENTARY_QUESTION_DATA_TYPE
            + " text not null, "
            + SUPPLEMENTARY_QUESTION_DATA_EXTRAS + " text not null);";

    /**
     * Answer rows need the question, group and answer text.
     */
    private static final String CREATE_SUPPLEMENTARY_ANSWER = "create table "
            + TABLE_SUPPLEMENTARY_ANSWER
            + " ("
            + SUPPLEMENTARY_ANSWER_ID
            + " integer primary key autoincrement, "
            + SUPPLEMENTARY_ANSWER_QUESTION_ID
            + " integer not null, "
            + SUPPLEMENTARY_ANSWER_GROUP_ID
            + " integer not null, "
            + SUPPLEMENTARY_ANSWER_ANSWER + " text not null);";

    /**
     * Every form flag is required; none has a default.
     */
    private static final String CREATE_FORM = "create table "
            + TABLE_FORMS
            + " ("
            + FORM_COLUMN_ID
            + " integer primary key autoincrement, "
            + FORM_COLUMN_DESCRIPTION
            + " text not null, "
            + FORM_COLUMN_ALLOW_PUBLIC
            + " integer not null, "
            + FORM_COLUMN_ALLOW_PRIVATE
            + " integer not null, "
            + FORM_COLUMN_PHOTO_REQUIRED
            + " integer not null, "
            + FORM_COLUMN_LOCATION_REQUIRED + " integer not null);";

    /**
     * Uses the supplementarydetail_id column name for the form id, with a nullable group_id.
     */
    private static final String CREATE_FORM_GROUP = "create table "
            + TABLE_FORM_GROUP
            + " ("
            + FORM_GROUP_ID
            + " integer primary key autoincrement, "
            + FORM_GROUP_FORM_ID
            + " integer not null, "
            + FORMGROUP_GROUP_ID + " integer null);";

    /**
     * Same column layout as the supplementary question table, under the formquestion name.
     */
    private static final String CREATE_FORM_QUESTION = "create table "
            + TABLE_FORM_QUESTIONS
            + " ("
            + FORM_QUESTION_ID
            + " integer primary key autoincrement, "
            + FORM_QUESTION_FORM_ID
            + " integer not null, "
            + FORM_QUESTION_DESCRIPTION
            + " text not null, "
            + FORM_QUESTION_DATA_TYPE
            + " text not null, "
            + FORM_QUESTION_DATA_EXTRAS + " text not null);";

    /**
     * Only description is required; imagename may be null.
     */
    private static final String CREATE_APP_PROFILE = "create table "
            + TABLE_APP_PROFILE
            + " ("
            + APP_PROFILE_ID
            + " integer primary key autoincrement, "
            + APP_PROFILE_DESCRIPTION
            + " text not null, "
            + APP_PROFILE_IMAGENAME + " text)";

    /**
     * hasicon defaults to 0; backgroundcolor may be null.
     */
    private static final String CREATE_CATEGORY = "create table "
            + TABLE_CATEGORIES
            + " ("
            + CATEGORY_COLUMN_ID
            + " integer primary key autoincrement, "
            + CATEGORY_COLUMN_DESCRIPTION
            + " text not null, "
            + CATEGORY_COLUMN_HAS_ICON
            + " integer not null DEFAULT 0, "
            + CATEGORY_COLUMN_BACKGROUND_COLOR + " integer)";

    /**
     * Every column is required, including both coordinates.
     */
    private static final String CREATE_POI = "create table "
            + TABLE_POI
            + " ("
            + POI_COLUMN_ID
            + " integer primary key autoincrement, "
            + POI_COLUMN_CATEGORY_ID
            + " integer not null, "
            + POI_COLUMN_TITLE
            + " text not null, "
            + POI_COLUMN_DESCRIPTION
            + " text not null, "
            + POI_COLUMN_LATITUDE
            + " integer not null, "
            + POI_COLUMN_LONGITUDE
            + " integer not null)";

    /**
     * Only a description is stored beside the key.
     */
    private static final String CREATE_POI_CATEGORY = "create table "
            + TABLE_POI_CATEGORY
            + " ("
            + POI_CATEGORY_COLUMN_ID
            + " integer primary key autoincrement, "
            + POI_CATEGORY_COLUMN_DESCRIPTION + " text not null)";

    /**
     * All file fields, including serverfilename, are required.
     */
    private static final String CREATE_POI_ATTACHMENTS = "create table "
            + TABLE_POI_ATTACHMENTS + " ( "
            + POI_ATTACHMENT_COLUMN_ID
            + " integer primary key autoincrement, "
            + POI_ATTACHMENT_COLUMN_POI_ID
            + " integer not null, "
            + POI_ATTACHMENT_COLUMN_FILENAME
            + " text not null, "
            + POI_ATTACHMENT_COLUMN_EXTENSION
            + " text not null, "
            + POI_ATTACHMENT_COLUMN_SERVERFILENAME + " text not null);";

    /**
     * Both link columns are required.
     */
    private static final String CREATE_POI_GROUP = "create table "
            + TABLE_POI_GROUP
            + " ("
            + POI_GROUP_COLUMN_ID
            + " integer primary key autoincrement, "
            + POI_GROUP_COLUMN_POI_ID
            + " integer not null, "
            + POI_GROUP_COLUMN_GROUP_ID + " integer not null)";

    /**
     * category_id is nullable, while group_id and itemindex are required.
     */
    private static final String CREATE_GROUP_CATEGORY = "create table "
            + TABLE_GROUP_CATEGORIES + " ("
            + GROUP_CATEGORY_COLUMN_ID
            + " integer primary key autoincrement, "
            + GROUP_CATEGORY_COLUMN_GROUP_ID
            + " integer not null, "
            + GROUP_CATEGORY_COLUMN_CATEGORY_ID
            + " integer null, "
            + GROUP_CATEGORY_COLUMN_INDEX + " integer not null);";

    /**
     * post_id is nullable; group_id, category_ID and itemindex are required.
     */
    private static final String CREATE_GROUP_CATEGORY_POST = "create table "
            + TABLE_GROUP_CATEGORY_POSTS + " ("
            + GROUP_CATEGORY_POST_COLUMN_ID
            + " integer primary key autoincrement, "
            + GROUP_CATEGORY_POST_COLUMN_GROUP_ID
            + " integer not null, "
            + GROUP_CATEGORY_POST_COLUMN_CATEGORY_ID
            + " integer not null, "
            + GROUP_CATEGORY_POST_COLUMN_POST_ID
            + " integer null, "
            + GROUP_CATEGORY_POST_COLUMN_INDEX + " integer not null);";

    /**
     * post_id is nullable; group_id and itemindex are required.
     */
    private static final String CREATE_GROUP_POST = "create table "
            + TABLE_GROUP_POSTS + " ("
            + GROUP_POST_COLUMN_ID
            + " integer primary key autoincrement, "
            + GROUP_POST_COLUMN_GROUP_ID
            + " integer not null, "
            + GROUP_POST_COLUMN_POST_ID
            + " integer null, "
            + GROUP_POST_COLUMN_INDEX + " integer not null);";

    /**
     * Kept because onCreate receives only the database, yet it needs a Context to reach the shared
     * preferences that hold the reload flag.
     */
    private Context mContext;

    /**
     * The superclass only records the name and version here. The file is created or upgraded, and
     * onCreate or onUpgrade runs, the first time a database is requested from this helper.
     */
    TwentyFourSqlLiteHelper(Context context) {
        // A null cursor factory makes queries return the library's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs for a newly created database file. No statement declares a foreign key, so the creation
     * order does not matter; all 37 tables named in this class are created here.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_REPORTS);
        database.execSQL(CREATE_REPORT_ATTACHMENTS);
        database.execSQL(CREATE_REPORT_LOCATION);
        database.execSQL(CREATE_REPORT_COMMENTS);
        database.execSQL(CREATE_REPORT_COMMENT_ATTACHMENTS);
        database.execSQL(CREATE_REPORT_MULTIPLE_CHOICE);
        database.execSQL(CREATE_TEMP_REPORTS);
        database.execSQL(CREATE_TEMP_REPORT_ATTACHMENTS);
        database.execSQL(CREATE_TEMP_REPORT_LOCATION);
        database.execSQL(CREATE_GROUPS);
        database.execSQL(CREATE_AGENDA);
        database.execSQL(CREATE_AGENDA_ATTACHMENTS);
        database.execSQL(CREATE_NOTIFICATIONS);
        database.execSQL(CREATE_USERS);
        database.execSQL(CREATE_USER_GROUP);
        database.execSQL(CREATE_USER_PROFILE);
        database.execSQL(CREATE_SUPPLEMENTARY_DETAIL);
        database.execSQL(CREATE_SUPPLEMENTARY_DETAIL_GROUP);
        database.execSQL(CREATE_SUPPLEMENTARY_QUESTION);
        database.execSQL(CREATE_SUPPLEMENTARY_ANSWER);
        database.execSQL(CREATE_FORM);
        database.execSQL(CREATE_FORM_GROUP);
        database.execSQL(CREATE_FORM_QUESTION);
        database.execSQL(CREATE_APP_PROFILE);
        database.execSQL(CREATE_CATEGORY);
        database.execSQL(CREATE_POI);
        database.execSQL(CREATE_POI_CATEGORY);
        database.execSQL(CREATE_POI_ATTACHMENTS);
        database.execSQL(CREATE_POI_GROUP);
        database.execSQL(CREATE_GCM_NOTIFICATION);
        database.execSQL(CREATE_GEOFENCE);
        database.execSQL(CREATE_GEOFENCE_LOCATION);
        database.execSQL(CREATE_GEOFENCE_REPORT);
        database.execSQL(CREATE_GEOFENCE_SITE);
        database.execSQL(CREATE_GROUP_CATEGORY);
        database.execSQL(CREATE_GROUP_CATEGORY_POST);
        database.execSQL(CREATE_GROUP_POST);
        // Runs only after every CREATE statement has succeeded, so if one throws, the flag stays
        // unchanged. Each newly built, empty database therefore ends with the flag set to true.
        setDatabaseReloadRequired(mContext, true);
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade, from any older version, drops all 37
     * tables and rebuilds them, so every stored row is gone afterwards. IF EXISTS keeps a drop
     * from failing when the existing file lacks one of these tables; without it, that statement
     * would throw and end the upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT_COMMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT_ATTACHMENTS);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_REPORT_COMMENT_ATTACHMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORT_LOCATION);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_REPORT_MULTIPLE_CHOICE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_REPORTS);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_TEMP_REPORT_ATTACHMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMP_REPORT_LOCATION);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE_LOCATIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE_REPORT);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCE_GROUP);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GCM_NOTIFICATIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AGENDA_ATTACHMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_GROUP);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_PROFILE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPLEMENTARY_DETAILS);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_SUPPLEMENTARY_DETAIL_GROUP);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_SUPPLEMENTARY_QUESTIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUPPLEMENTARY_ANSWER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FORMS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FORM_GROUP);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FORM_QUESTIONS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_PROFILE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_POI);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_POI_CATEGORY);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_POI_ATTACHMENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_POI_GROUP);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_CATEGORIES);
        database.execSQL("DROP TABLE IF EXISTS "
                + TABLE_GROUP_CATEGORY_POSTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP_POSTS);
        // onCreate both recreates the tables and sets the reload flag, so the upgrade path ends in
        // the same state as a fresh install.
        onCreate(database);
    }

    /**
     * Stored in the app's default preferences file alongside any other settings there, so another
     * setting that used this key would overwrite the flag.
     */
    private static final String RELOAD_REQUIRED_KEY = "reloadrequired_key";

    /**
     * Static and package-visible, so code holding only a Context can set or clear the flag without
     * opening the database.
     */
    static void setDatabaseReloadRequired(Context context, boolean reloadRequired) {
        SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        mPrefsEditor.putBoolean(RELOAD_REQUIRED_KEY, reloadRequired);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read in the same process therefore sees the new value immediately, even before the
        // write has finished.
        mPrefsEditor.apply();
    }

    /**
     * Returns false when the key was never written, for example before onCreate has ever run.
     * After onCreate or onUpgrade it stays true until a caller sets it back to false.
     */
    static boolean getDatabaseReloadRequired(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(RELOAD_REQUIRED_KEY, false);
    }

}
