/*
 * Turns JSON replies, given as org.json objects, into the app's model objects and integer ID
 * arrays. Public list parsers read either a top-level "data" array or a named array inside a
 * "data" object, then hand each element to a per-item parser. parseGroup and parseReport go deeper
 * and call nested parsers for forms, questions, geofences, points of interest, categories,
 * attachments and locations. Each parser catches any exception and returns null, most after
 * logging the message, so a failed item becomes a null entry in its list while a failed outer read
 * nulls the whole result. Text timestamps are read as UTC, and numeric ones are taken as seconds
 * and scaled to milliseconds.
 */
package dalnevo.twentyfourcoms.library;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.AppProfile;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.Form;
import dalnevo.twentyfourcoms.library.model.FormAnswer;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.GeoFenceLink;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.GroupHeader;
import dalnevo.twentyfourcoms.library.model.MultipleChoiceItem;
import dalnevo.twentyfourcoms.library.model.Notification;
import dalnevo.twentyfourcoms.library.model.OrganizerItem;
import dalnevo.twentyfourcoms.library.model.POI;
import dalnevo.twentyfourcoms.library.model.POICategory;
import dalnevo.twentyfourcoms.library.model.PostHeader;
import dalnevo.twentyfourcoms.library.model.PostIndexHeader;
import dalnevo.twentyfourcoms.library.model.Profile;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.ReportComment;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;
import dalnevo.twentyfourcoms.library.model.Tracker;
import dalnevo.twentyfourcoms.library.model.TrackerProfile;
import dalnevo.twentyfourcoms.library.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields, so calls share no state; each method
 * builds its own objects and formatter.
 */
@SuppressWarnings("Convert2Diamond")
public class JSONMessageParser {


    /**
     * Builds a fresh formatter on every call for a pattern with a literal T and no zone suffix;
     * since each caller gets its own instance, no SimpleDateFormat is ever shared between threads
     * or calls.
     */
    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // Reading the text as UTC keeps the resulting milliseconds independent of the device's
        // zone setting.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Turns timestamp text into epoch milliseconds and uses Long.MAX_VALUE as the marker for
     * absent or unreadable values, so format problems never reach the caller; a missing JSON key
     * still throws earlier, in the caller's getString, and nulls the whole object being built.
     */
    private static long parseDate(String dateString) {
        long date;
        if (dateString == null || dateString.isEmpty()) {
            // Null or empty text maps straight to the marker without invoking the formatter at
            // all.
            date = Long.MAX_VALUE;
        } else {
            try {
                // parse reads from the start of the string and throws ParseException when no date
                // can be read there, which lands in the catch below and also yields
                // Long.MAX_VALUE.
                date = getDateFormat().parse(dateString).getTime();
            } catch (Exception e) {
                date = Long.MAX_VALUE;
                Log.e(JSONMessageParser.class.getSimpleName(), "error parsing date" + e.toString());
            }
        }
        return date;
    }

    /**
     * Every key but function is required. One missing or mistyped field nulls the whole profile.
     * Only birthday has a fallback: empty or bad text becomes Long.MAX_VALUE through parseDate.
     */
    public static Profile parseProfile(JSONObject jProfile) {
        Profile profile;
        try {
            profile = new Profile();
            profile.mUserID = jProfile.getInt("userID");
            profile.mUsername = jProfile.getString("username");
            profile.mFirstName = jProfile.getString("firstname");
            profile.mInsertion = jProfile.getString("insertion");
            profile.mLastName = jProfile.getString("lastname");
            profile.mGivenName = jProfile.getString("givenname");
            profile.mStreetName = jProfile.getString("streetname");
            profile.mHouseNumber = jProfile.getInt("housenumber");
            profile.mHouseNumberSuffix = jProfile.getString("housenumbersuffix");
            profile.mZipCode = jProfile.getString("zipcode");
            profile.mCity = jProfile.getString("city");
            profile.mCountry = jProfile.getString("country");
            profile.mCompanyName = jProfile.getString("companyname");
            // optString returns an empty string when the key is absent, so mFunction is never left
            // unassigned by a successful parse.
            profile.mFunction = jProfile.optString("function");
            profile.mPhoneNumber = jProfile.getString("phonenumber");
            profile.mMobilePhoneNumber = jProfile.getString("mobilenumber");
            profile.mBirthDay = parseDate(jProfile.getString("birthday"));
        } catch (Exception e) {
            // Only the exception message is logged; the caller just receives null and cannot tell
            // which key failed.
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
            profile = null;
        }
        return profile;
    }

    /**
     * Reads the same keys as parseProfile except username, with function optional and every other
     * key required; any failure returns null after logging.
     */
    public static TrackerProfile parseTrackerProfile(JSONObject jTrackerProfile) {

        TrackerProfile trackerProfile;
        try {
            trackerProfile = new TrackerProfile();
            // The tracker ID is taken from the "userID" key; there is no separate tracker key in
            // this record.
            trackerProfile.mTrackerID = jTrackerProfile.getInt("userID");
            trackerProfile.mFirstName = jTrackerProfile.getString("firstname");
            trackerProfile.mInsertion = jTrackerProfile.getString("insertion");
            trackerProfile.mLastName = jTrackerProfile.getString("lastname");
            trackerProfile.mGivenName = jTrackerProfile.getString("givenname");
            trackerProfile.mStreetName = jTrackerProfile.getString("streetname");
            trackerProfile.mHouseNumber = jTrackerProfile.getInt("housenumber");
            trackerProfile.mHouseNumberSuffix = jTrackerProfile.getString("housenumbersuffix");
            trackerProfile.mZipCode = jTrackerProfile.getString("zipcode");
            trackerProfile.mCity = jTrackerProfile.getString("city");
            trackerProfile.mCountry = jTrackerProfile.getString("country");
            trackerProfile.mCompanyName = jTrackerProfile.getString("companyname");
            trackerProfile.mFunction = jTrackerProfile.optString("function");
            trackerProfile.mPhoneNumber = jTrackerProfile.getString("phonenumber");
            trackerProfile.mMobilePhoneNumber = jTrackerProfile.getString("mobilenumber");
            trackerProfile.mBirthDay = parseDate(jTrackerProfile.getString("birthday"));
        } catch (Exception e) {
            trackerProfile = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return trackerProfile;
    }

    /**
     * Maps a tracker record field by field; all ten keys are required, and the first missing or
     * unreadable one ends the parse.
     */
    public static Tracker parseTracker(JSONObject jTracker) {

        Tracker tracker;
        try {
            tracker = new Tracker();
            tracker.mTrackerID = jTracker.getInt("trackerID");
            tracker.mUserID = jTracker.getInt("userID");
            tracker.mCompanyID = jTracker.getInt("companyID");
            tracker.mDeviceID = jTracker.getInt("deviceID");
            tracker.mType = jTracker.getString("type");
            tracker.mIMEI = jTracker.getString("imei");
            tracker.mIMSI = jTracker.getString("imsi");
            tracker.mState = jTracker.getString("state");
            tracker.mDisplayName = jTracker.getString("displayname");
            tracker.mPhoneNumber = jTracker.getString("phonenumber");
        } catch (Exception e) {
            // This catch does not log, unlike the other parsers here, so a bad tracker record
            // comes back as null with no trace in the log.
            tracker = null;
        }
        return tracker;
    }

    /**
     * Reads three IDs tying a tracker to a geofence and a group; the group ID comes from the
     * "siteID" key, matching how parseGroup reads it.
     */
    public static GeoFenceLink parseGeoFenceLink(JSONObject jGeoFenceLink) {

        GeoFenceLink geoFenceLink;
        try {
            geoFenceLink = new GeoFenceLink();
            geoFenceLink.mTrackerID = jGeoFenceLink.getInt("trackerID");
            geoFenceLink.mGroupID = jGeoFenceLink.getInt("siteID");
            geoFenceLink.mGeoFenceID = jGeoFenceLink.getInt("geofenceID");
        } catch (Exception e) {
            geoFenceLink = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return geoFenceLink;
    }

    /**
     * Expects the items directly under "data" as an array. A group that fails in parseGroup
     * becomes a null entry at its index and the loop continues; only a missing or non-array
     * "data", or an element that is not an object, nulls the whole list.
     */
    public static ArrayList<Group> parseGroups(JSONObject jGroups) {

        ArrayList<Group> groups;
        try {
            JSONArray jGroupsArray = jGroups.getJSONArray("data");
            // The capacity equals the element count and add(i, ...) appends in order, so list
            // index i always matches array index i, null entries included.
            groups = new ArrayList<Group>(jGroupsArray.length());
            for (int i = 0; i < jGroupsArray.length(); i++) {
                groups.add(i, parseGroup(jGroupsArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            groups = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return groups;
    }

    /**
     * Same shape as parseGroups but uses the compact header parser; a header that fails keeps its
     * slot as null.
     */
    public static ArrayList<GroupHeader> parseGroupHeaders(JSONObject jGroupHeaders) {

        ArrayList<GroupHeader> groups;
        try {
            JSONArray jGroupHeaderArray = jGroupHeaders.getJSONArray("data");
            groups = new ArrayList<GroupHeader>(jGroupHeaderArray.length());
            for (int i = 0; i < jGroupHeaderArray.length(); i++) {
                groups.add(i, parseGroupHeader(jGroupHeaderArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            groups = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return groups;
    }

    /**
     * Here "data" is an object, and the IDs sit in its "groupsRemoved" integer array; an empty
     * array yields a zero-length result, not null.
     */
    public static int[] parseGroupsRemoved(JSONObject jGroups) {

        int[] groups;
        try {
            JSONObject data = jGroups.getJSONObject("data");
            JSONArray jGroupsArray = data.getJSONArray("groupsRemoved");
            groups = new int[jGroupsArray.length()];
            for (int i = 0; i < jGroupsArray.length(); i++) {
                // An element that cannot be read as an int throws, which nulls the whole array
                // instead of skipping that one ID.
                groups[i] = jGroupsArray.getInt(i);
            }
        } catch (Exception e) {
            groups = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return groups;
    }

    /**
     * Same pattern as parseGroups, with app profiles read from the top-level "data" array.
     */
    public static ArrayList<AppProfile> parseAppProfiles(JSONObject jAppProfiles) {

        ArrayList<AppProfile> appProfiles;
        try {
            JSONArray groupArray = jAppProfiles.getJSONArray("data");
            appProfiles = new ArrayList<AppProfile>(groupArray.length());
            for (int i = 0; i < groupArray.length(); i++) {
                appProfiles.add(i, parseAppProfile(groupArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            appProfiles = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return appProfiles;
    }

    /**
     * Agendas sit one level deeper than groups: inside the "data" object under "agendas". Entries
     * that fail in parseAgenda are stored as null.
     */
    public static ArrayList<OrganizerItem> parseAgendas(JSONObject jAgendas) {

        ArrayList<OrganizerItem> organizerItems;
        try {
            JSONObject data = jAgendas.getJSONObject("data");
            JSONArray jAgendasArray = data.getJSONArray("agendas");
            organizerItems = new ArrayList<OrganizerItem>(jAgendasArray.length());
            for (int i = 0; i < jAgendasArray.length(); i++) {
                organizerItems.add(i, parseAgenda(jAgendasArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            organizerItems = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return organizerItems;
    }

    /**
     * Same as parseGroupsRemoved, reading the "agendasRemoved" array inside the "data" object.
     */
    public static int[] parseAgendasRemoved(JSONObject jOrgAgenda) {

        int[] agendas;
        try {
            JSONObject data = jOrgAgenda.getJSONObject("data");
            JSONArray jAgendas = data.getJSONArray("agendasRemoved");
            agendas = new int[jAgendas.length()];
            for (int i = 0; i < jAgendas.length(); i++) {
                agendas[i] = jAgendas.getInt(i);
            }
        } catch (Exception e) {
            agendas = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return agendas;
    }

    /**
     * Reports come from a top-level "data" array; each report that fails in parseReport becomes a
     * null entry.
     */
    public static ArrayList<Report> parseReports(JSONObject jReports) {

        ArrayList<Report> reports;
        try {
            JSONArray jReportArray = jReports.getJSONArray("data");
            reports = new ArrayList<Report>(jReportArray.length());
            for (int i = 0; i < jReportArray.length(); i++) {
                reports.add(i, parseReport(jReportArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            reports = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return reports;
    }

    /**
     * Post headers come from a top-level "data" array; each element is passed to parsePostHeader.
     */
    public static ArrayList<PostHeader> parsePostHeaders(JSONObject jPostHeaders) {

        ArrayList<PostHeader> postHeaders;
        try {
            JSONArray jPostHeaderArray = jPostHeaders.getJSONArray("data");
            postHeaders = new ArrayList<PostHeader>(jPostHeaderArray.length());
            for (int i = 0; i < jPostHeaderArray.length(); i++) {
                postHeaders.add(i, parsePostHeader(jPostHeaderArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            postHeaders = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return postHeaders;
    }

    /**
     * Same as parsePostHeaders, but each element also carries a position index read by
     * parsePostIndexHeader.
     */
    public static ArrayList<PostIndexHeader> parsePostIndexHeaders(JSONObject jPostIndexHeaders) {

        ArrayList<PostIndexHeader> postHeaders;
        try {
            JSONArray jPostHeaderArray = jPostIndexHeaders.getJSONArray("data");
            postHeaders = new ArrayList<PostIndexHeader>(jPostHeaderArray.length());
            for (int i = 0; i < jPostHeaderArray.length(); i++) {
                postHeaders.add(i, parsePostIndexHeader(jPostHeaderArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            postHeaders = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return postHeaders;
    }

    /**
     * Reads the "reportsRemoved" integer array inside the "data" object; any unreadable element
     * nulls the whole result.
     */
    public static int[] parseReportsRemoved(JSONObject jReports) {

        int[] reports;
        try {
            JSONObject data = jReports.getJSONObject("data");
            JSONArray jReportsRemovedArray = data.getJSONArray("reportsRemoved");
            reports = new int[jReportsRemovedArray.length()];
            for (int i = 0; i < jReportsRemovedArray.length(); i++) {
                reports[i] = jReportsRemovedArray.getInt(i);
            }
        } catch (Exception e) {
            reports = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return reports;
    }

    /**
     * The comment JSON has no report ID, so the caller's reportID is passed down and stamped on
     * every ReportComment. The comments themselves are read from data.comments.
     */
    public static ArrayList<ReportComment> parseComments(int reportID, JSONObject jComments) {

        ArrayList<ReportComment> comments;
        try {
            JSONObject data = jComments.getJSONObject("data");
            JSONArray jCommentsArray = data.getJSONArray("comments");
            comments = new ArrayList<ReportComment>(jCommentsArray.length());
            for (int i = 0; i < jCommentsArray.length(); i++) {
                comments.add(i, parseReportComment(reportID, jCommentsArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            comments = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return comments;
    }

    /**
     * Reads the "commentsRemoved" integer array inside the "data" object, with the same
     * all-or-nothing rule as the other removed-ID readers.
     */
    public static int[] parseCommentsRemoved(JSONObject jComments) {

        int[] messageIDs;
        try {
            JSONObject data = jComments.getJSONObject("data");
            JSONArray jCommentsRemovedArray = data.getJSONArray("commentsRemoved");
            messageIDs = new int[jCommentsRemovedArray.length()];
            for (int i = 0; i < jCommentsRemovedArray.length(); i++) {
                messageIDs[i] = jCommentsRemovedArray.getInt(i);
            }
        } catch (Exception e) {
            messageIDs = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return messageIDs;
    }

    /**
     * Users come from a top-level "data" array; failed users become null entries.
     */
    public static ArrayList<User> parseUsers(JSONObject jUsers) {

        ArrayList<User> users;
        try {
            JSONArray jUserArray = jUsers.getJSONArray("data");
            users = new ArrayList<User>(jUserArray.length());
            for (int i = 0; i < jUserArray.length(); i++) {
                users.add(i, parseUser(jUserArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            users = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return users;
    }

    /**
     * Answers come from a top-level "data" array; each answer that fails in parseFormAnswer is
     * kept as a null entry.
     */
    public static List<FormAnswer> parseFormAnswers(JSONObject jFormAnswers) {

        List<FormAnswer> formAnswers;
        try {
            JSONArray jFormAnswerArray = jFormAnswers.getJSONArray("data");
            formAnswers = new ArrayList<FormAnswer>(jFormAnswerArray.length());
            for (int i = 0; i < jFormAnswerArray.length(); i++) {
                formAnswers.add(i, parseFormAnswer(jFormAnswerArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            formAnswers = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return formAnswers;
    }

    /**
     * Builds a full group: the flat keys first, all required, then optional nested lists. For each
     * nested list key, absence or JSON null gives an empty list rather than null, so callers can
     * always iterate the lists of a successfully parsed group.
     */
    public static Group parseGroup(JSONObject jGroup) {

        Group group;
        try {
            group = new Group();
            group.mName = jGroup.getString("name");
            group.mUserID = jGroup.getInt("userID");
            // The server's "siteID" becomes the group ID and "siteCode" the group code; nested
            // details and forms below copy this ID into themselves.
            group.mGroupID = jGroup.getInt("siteID");
            group.mGroupCode = jGroup.getString("siteCode");
            group.mDescription = jGroup.getString("description");
            group.mEmergencyNumber = jGroup.getString("emergencyNumber");
            group.mHandleEmergency = jGroup.getBoolean("handleEmergency");
            group.mAllowEmail = jGroup.getBoolean("allowEmail");
            group.mAllowPublicPosts = jGroup.getBoolean("allowPublicPosts");
            group.mAllowPrivatePosts = jGroup.getBoolean("allowPrivatePosts");
            group.mAllowStarRating = jGroup.getBoolean("allowRating");
            group.mAllowLike = jGroup.getBoolean("allowLike");
            group.mAwaitingAuthentication = jGroup.getBoolean("awaitingAuthentication");
            group.mAllowAnonymousPosts = jGroup.getBoolean("allowAnonymousPosts");
            group.mAllowLocationBasedPosts = jGroup.getBoolean("allowLocationBasedPosts");
            group.mUploadLocation = jGroup.getBoolean("allowLocationUpload");
            group.mReceiveLocation = jGroup.getBoolean("allowLocationReceive");
            group.mLocationUploadEnabled = jGroup.getBoolean("shareLocation");
            group.mLocationReceiveEnabled = jGroup.getBoolean("receiveLocation");
            group.mShareUsers = jGroup.getBoolean("shareUsers");
            group.mOrganisationChat = jGroup.getBoolean("organisationChat");
            group.mHasBackgroundIcon = jGroup.getBoolean("hasBackgroundIcon");
            group.mHasGroupIcon = jGroup.getBoolean("hasIcon");
            // Here lastChangeDate is text passed through parseDate, while parseGroupHeader reads
            // the same key as a number of seconds.
            group.mLastChangeDate = parseDate(jGroup.getString("lastChangeDate"));

            // isNull is true both for a missing key and for a JSON null value, so either case
            // takes the else branch and gets an empty list.
            if (!jGroup.isNull("supplementaryDetails")) {
                JSONArray jSupplementaryDetailArray = jGroup.getJSONArray("supplementaryDetails");
                List<SupplementaryDetail> supplementaryDetails = new ArrayList<SupplementaryDetail>(jSupplementaryDetailArray.length());
                for (int i = 0; i < jSupplementaryDetailArray.length(); i++) {
                    SupplementaryDetail supplementaryDetail = parseSupplementaryDetail(jSupplementaryDetailArray.getJSONObject(i));
                    // Details that fail to parse are dropped instead of stored as null, and each
                    // kept detail receives this group's ID, which parseSupplementaryDetail itself
                    // does not set.
                    if (supplementaryDetail != null) {
                        supplementaryDetail.mGroupID = group.mGroupID;
                        supplementaryDetails.add(supplementaryDetail);
                    }
                }
                group.mSupplementaryDetails = supplementaryDetails;
            } else {
                group.mSupplementaryDetails = new ArrayList<SupplementaryDetail>(0);
            }

            if (!jGroup.isNull("geofences")) {
                JSONArray jGeoFenceArray = jGroup.getJSONArray("geofences");
                List<GeoFence> geofences = new ArrayList<GeoFence>(jGeoFenceArray.length());
                for (int i = 0; i < jGeoFenceArray.length(); i++) {
                    GeoFence geofence = parseGeoFence(jGeoFenceArray.getJSONObject(i));
                    // Unlike details and forms, a geofence that fails to parse is still added, as
                    // a null entry.
                    geofences.add(geofence);
                }
                group.mGeoFences = geofences;
            } else {
                group.mGeoFences = new ArrayList<GeoFence>(0);
            }

            if (!jGroup.isNull("forms")) {
                JSONArray jFormsArray = jGroup.getJSONArray("forms");
                List<Form> forms = new ArrayList<Form>(jFormsArray.length());
                for (int i = 0; i < jFormsArray.length(); i++) {
                    Form form = parseForm(jFormsArray.getJSONObject(i));
                    // Same rule as details: failed forms are skipped, and kept forms take the
                    // group ID.
                    if (form != null) {
                        form.mGroupID = group.mGroupID;
                        forms.add(form);
                    }
                }
                group.mForms = forms;
            } else {
                group.mForms = new ArrayList<Form>(0);
            }

            if (!jGroup.isNull("pois")) {
                JSONArray jPOIsArray = jGroup.getJSONArray("pois");
                List<POI> pois = new ArrayList<POI>(jPOIsArray.length());
                for (int i = 0; i < jPOIsArray.length(); i++) {
                    POI poi = parsePOI(jPOIsArray.getJSONObject(i));
                    // A POI that fails to parse is added as a null entry, so the list length
                    // matches the JSON array.
                    pois.add(poi);
                }
                group.mPOIS = pois;
            } else {
                group.mPOIS = new ArrayList<POI>(0);
            }

            // Without userSettings, both receive flags keep whatever values a new Group starts
            // with; when the object is present, both keys are required.
            if (!jGroup.isNull("userSettings")) {
                JSONObject userSettingObject = jGroup.getJSONObject("userSettings");
                group.mReceiveEmail = userSettingObject.getBoolean("receiveEmail");
                group.mReceiveNotification = userSettingObject.getBoolean("receiveNotification");
            }

            if (!jGroup.isNull("categories")) {
                JSONArray jCategoriesArray = jGroup.getJSONArray("categories");
                List<Category> categories = new ArrayList<Category>(jCategoriesArray.length());
                for (int i = 0; i < jCategoriesArray.length(); i++) {
                    // A category that fails to parse is stored as null at its index.
                    categories.add(i, parseCategory(jCategoriesArray.getJSONObject(i)));
                }
                group.mCategories = categories;
            } else {
                group.mCategories = new ArrayList<Category>(0);
            }

        } catch (Exception e) {
            // A non-array value under a nested list key, or a bad userSettings object, also ends
            // here and discards the whole group.
            group = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return group;
    }

    /**
     * Compact header holding the ID, the waiting flag and the change time; the ID key here is
     * "groupID", not "siteID" as in parseGroup.
     */
    public static GroupHeader parseGroupHeader(JSONObject jGroup) {

        GroupHeader group;
        try {
            group = new GroupHeader();
            group.mGroupID = jGroup.getInt("groupID");
            group.mWaitingForAuthorization = jGroup.getBoolean("awaitingAuthentication");
            // lastChangeDate arrives as whole seconds; multiplying by 1000 gives milliseconds, so
            // 1500 becomes 1500000.
            group.mLastChangeDate = jGroup.getLong("lastChangeDate") * 1000;
        } catch (Exception e) {
            group = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return group;
    }

    /**
     * The "questions" array is required; each entry goes through parseSupplementaryQuestion and a
     * failed question is added as null. The group ID is set afterwards by parseGroup.
     */
    private static Form parseForm(JSONObject jForm) {
        Form form;
        try {
            form = new Form();
            form.mID = jForm.getInt("formID");
            form.mDescription = jForm.getString("description");
            form.mAllowPublic = jForm.getBoolean("allowPublic");
            form.mAllowPrivate = jForm.getBoolean("allowPrivate");
            form.mLocationRequired = jForm.getBoolean("locationRequired");
            form.mPhotoRequired = jForm.getBoolean("photoRequired");
            JSONArray jQuestionsArray = jForm.getJSONArray("questions");
            List<SupplementaryQuestion> questions = new ArrayList<SupplementaryQuestion>(jQuestionsArray.length());
            for (int i = 0; i < jQuestionsArray.length(); i++) {
                questions.add(parseSupplementaryQuestion(jQuestionsArray.getJSONObject(i)));
            }
            form.mQuestions = questions;
        } catch (Exception e) {
            form = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return form;
    }

    /**
     * Description, required flag and questions must all be present; answers are optional and are
     * merged into the parsed questions by question ID.
     */
    private static SupplementaryDetail parseSupplementaryDetail(JSONObject jSupplementaryDetail) {
        SupplementaryDetail supplementaryDetail;
        try {
            supplementaryDetail = new SupplementaryDetail();
            supplementaryDetail.mID = jSupplementaryDetail.getInt("supplementaryDetailID");
            supplementaryDetail.mDescription = jSupplementaryDetail.getString("description");
            supplementaryDetail.mRequired = jSupplementaryDetail.getBoolean("required");
            JSONArray jQuestionsArray = jSupplementaryDetail.getJSONArray("questions");
            List<SupplementaryQuestion> questions = new ArrayList<SupplementaryQuestion>(jQuestionsArray.length());
            for (int i = 0; i < jQuestionsArray.length(); i++) {
                questions.add(parseSupplementaryQuestion(jQuestionsArray.getJSONObject(i)));
            }
            supplementaryDetail.mQuestions = questions;
            // The answers key is optional. A missing key or a JSON null value leaves every answer
            // unset.
            if (!jSupplementaryDetail.isNull("answers")) {
                JSONArray jAnswersArray = jSupplementaryDetail.getJSONArray("answers");
                for (int i = 0; i < jAnswersArray.length(); i++) {
                    JSONObject jAnswer = jAnswersArray.getJSONObject(i);
                    int questionID = jAnswer.getInt("questionID");
                    // Matching scans the question list: the first question with that ID takes the
                    // answer, an answer whose ID matches none is dropped, and a later answer for
                    // the same ID overwrites an earlier one.
                    for (SupplementaryQuestion supplementaryQuestion : supplementaryDetail.mQuestions) {
                        if (supplementaryQuestion.mID == questionID) {
                            // The "answer" key is read only after a match, so an answer object
                            // without it throws only when its question ID matches a question.
                            supplementaryQuestion.mAnswer = jAnswer.getString("answer");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            supplementaryDetail = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return supplementaryDetail;
    }

    /**
     * All four keys are required; dataExtras is stored as raw text without further parsing.
     */
    private static SupplementaryQuestion parseSupplementaryQuestion(JSONObject jQuestion) {
        SupplementaryQuestion question;
        try {
            question = new SupplementaryQuestion();
            question.mID = jQuestion.getInt("questionID");
            question.mDescription = jQuestion.getString("description");
            question.mDataType = jQuestion.getString("dataType");
            question.mDataExtras = jQuestion.getString("dataExtras");
        } catch (Exception e) {
            question = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return question;
    }

    /**
     * Reads a point of interest whose location is two doubles and whose category is a nested
     * object with an ID and a description; the "attachments" key is required.
     */
    private static POI parsePOI(JSONObject jPOI) {
        POI poi;
        try {
            poi = new POI();
            poi.mPOIID = jPOI.getInt("poiID");
            poi.mTitle = jPOI.getString("title");
            poi.mDescription = jPOI.getString("description");
            poi.mLocation = new LatLng(jPOI.getDouble("latitude"), jPOI.getDouble("longitude"));
            JSONObject jCategory = jPOI.getJSONObject("category");
            // The category object is turned directly into a POICategory through its two-argument
            // constructor rather than through parseCategory.
            poi.mPOICategory = new POICategory(jCategory.getInt("categoryID"), jCategory.getString("description"));
            JSONArray jAttachments = jPOI.getJSONArray("attachments");
            if (jAttachments != null) {
                poi.mAttachments = new ArrayList<Attachment>(jAttachments.length());
                for (int i = 0; i < jAttachments.length(); i++) {
                    // An attachment that fails to parse is stored as a null entry at its index.
                    poi.mAttachments.add(i, parseAttachment(jAttachments.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            poi = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return poi;
    }


    /**
     * All three keys are required; any one missing returns null.
     */
    private static AppProfile parseAppProfile(JSONObject jAppProfile) {
        AppProfile appProfile;
        try {
            appProfile = new AppProfile();
            appProfile.mProfileID = jAppProfile.getInt("profileID");
            appProfile.mDescription = jAppProfile.getString("description");
            appProfile.mImageName = jAppProfile.getString("imagename");
        } catch (Exception e) {
            appProfile = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return appProfile;
    }

    /**
     * Reads an agenda item; the group ID and group name come from the "siteID" and "siteName"
     * keys.
     */
    private static OrganizerItem parseAgenda(JSONObject jOrgAgenda) {
        OrganizerItem organizerItem;
        try {
            organizerItem = new OrganizerItem();
            organizerItem.mID = jOrgAgenda.getInt("agendaID");
            organizerItem.mGroupID = jOrgAgenda.getInt("siteID");
            organizerItem.mGroupName = jOrgAgenda.getString("siteName");
            organizerItem.mSubject = jOrgAgenda.getString("subject");
            organizerItem.mBody = jOrgAgenda.getString("body");

            // The "status" object is required; when it is present, both statusID and description
            // must be readable.
            JSONObject jOrgAgendaStatus = jOrgAgenda.getJSONObject("status");
            if (jOrgAgendaStatus != null) {
                organizerItem.mStatusID = jOrgAgendaStatus.getInt("statusID");
                organizerItem.mStatusDescription = jOrgAgendaStatus.getString("description");
            }

            // These dates are parsed directly rather than through parseDate, so an empty or
            // unreadable duedate or createdate throws and nulls the whole agenda instead of
            // becoming Long.MAX_VALUE.
            organizerItem.mDueDate = getDateFormat().parse(jOrgAgenda.getString("duedate")).getTime();
            organizerItem.mCreateDate = getDateFormat().parse(jOrgAgenda.getString("createdate")).getTime();

            // The attachments key is required; failed attachments become null entries.
            JSONArray jOrgAttachments = jOrgAgenda.getJSONArray("attachments");
            if (jOrgAttachments != null) {
                organizerItem.mAttachments = new ArrayList<Attachment>(jOrgAttachments.length());
                for (int i = 0; i < jOrgAttachments.length(); i++) {
                    organizerItem.mAttachments.add(i, parseAttachment(jOrgAttachments.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            organizerItem = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return organizerItem;
    }

    /**
     * Package-visible, so other classes in this package can reuse it; the display file name, the
     * extension and the server-side file name are all required.
     */
    static Attachment parseAttachment(JSONObject jOrgAgendaAttachment) {
        Attachment attachment;
        try {
            attachment = new Attachment();
            attachment.mFileName = jOrgAgendaAttachment.getString("filename");
            attachment.mExtension = jOrgAgendaAttachment.getString("extension");
            attachment.mServerFileName = jOrgAgendaAttachment.getString("serverFileName");
        } catch (Exception e) {
            attachment = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return attachment;
    }

    /**
     * Both the index and the description are required.
     */
    private static MultipleChoiceItem parseMultipleChoiceItem(JSONObject jMultipleChoiceItem) {
        MultipleChoiceItem multipleChoiceItem;
        try {
            multipleChoiceItem = new MultipleChoiceItem();
            multipleChoiceItem.mIndex = jMultipleChoiceItem.getInt("index");
            multipleChoiceItem.mDescription = jMultipleChoiceItem.getString("description");
        } catch (Exception e) {
            multipleChoiceItem = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return multipleChoiceItem;
    }

    /**
     * All five keys are required, including facebookID and hasProfilePicture; one missing key
     * nulls the user.
     */
    private static User parseUser(JSONObject jUser) {
        User user;
        try {
            user = new User();
            user.mEmail = jUser.getString("email");
            user.mUsername = jUser.getString("username");
            user.mUserID = jUser.getInt("userID");
            user.mFacebookID = jUser.getString("facebookID");
            user.mHasProfilePicture = jUser.getBoolean("hasProfilePicture");
        } catch (Exception e) {
            user = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return user;
    }


    /**
     * The change time arrives as whole seconds and is scaled to milliseconds, so 1500 becomes
     * 1500000.
     */
    static PostHeader parsePostHeader(JSONObject jPostHeader) {
        PostHeader postHeader;
        try {
            postHeader = new PostHeader();
            postHeader.mPostID = jPostHeader.getInt("postID");
            postHeader.mLastChangeDate = jPostHeader.getLong("lastChangeDate") * 1000;
        } catch (Exception e) {
            postHeader = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return postHeader;
    }

    /**
     * Adds a position index to the post header, with the same scaling: 42 seconds becomes 42000
     * milliseconds.
     */
    static PostIndexHeader parsePostIndexHeader(JSONObject jPostIndexHeader) {
        PostIndexHeader postHeader;
        try {
            postHeader = new PostIndexHeader();
            postHeader.mPostID = jPostIndexHeader.getInt("postID");
            postHeader.mIndex = jPostIndexHeader.getInt("index");
            postHeader.mLastChangeDate = jPostIndexHeader.getLong("lastChangeDate") * 1000;
        } catch (Exception e) {
            postHeader = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return postHeader;
    }

    /**
     * Reads a post with its counters, flags, dates and nested lists; the anonymous flag decides
     * whether the author keys are read at all.
     */
    static Report parseReport(JSONObject jReport) {
        Report report;
        try {

            report = new Report();
            report.mReportID = jReport.getInt("reportID");

            boolean anonymous = jReport.getBoolean("anonymous");
            // For anonymous reports, userID and username are never read, so the server may leave
            // them out; the report then gets user ID 0 and an empty name.
            if (anonymous) {
                report.mUserID = 0;
                report.mUserName = "";
            } else {
                report.mUserID = jReport.getInt("userID");
                report.mUserName = jReport.getString("username");
            }

            report.mPublic = jReport.getBoolean("public");
            report.mGroupID = jReport.getInt("siteID");
            report.mGroupName = jReport.getString("siteName");
            report.mFormID = jReport.getInt("formID");
            report.mTitle = jReport.getString("title");
            report.mMessage = jReport.getString("message");
            report.mFacebookID = jReport.getString("facebookID");
            report.mRateable = jReport.getBoolean("rateable");
            report.mFavorite = jReport.getBoolean("subscribed");
            report.mRead = jReport.getBoolean("read");
            report.mCommentAllowed = jReport.getBoolean("commentallowed");
            report.mLikeAllowed = jReport.getBoolean("likeallowed");
            // The same anonymous value read above is stored here as the report's flag.
            report.mAnonymous = jReport.getBoolean("anonymous");
            report.mLiked = jReport.getBoolean("liked");
            report.mReceiveOnLocation = jReport.getBoolean("receiveOnLocation");
            report.mFollowCount = jReport.getInt("followers");

            // reportStatus is optional; when it is missing or JSON null, the status ID and text
            // keep the defaults of a new Report.
            if (!jReport.isNull("reportStatus")) {
                JSONObject jReportStatus = jReport.getJSONObject("reportStatus");
                report.mStatusID = jReportStatus.getInt("reportStatusID");
                report.mStatus = jReportStatus.getString("description");
            }

            report.mCommentCount = jReport.getInt("commentCount");
            report.mLikeCount = jReport.getInt("likeCount");
            report.mGroupTimeLine = jReport.getBoolean("groupTimeline");
            report.mTriggered = jReport.getBoolean("triggered");
            // All three date keys are required as text, but empty or unreadable text becomes
            // Long.MAX_VALUE through parseDate instead of failing the report.
            report.mCreateDate = parseDate(jReport.getString("createDate"));
            report.mLastChangeDate = parseDate(jReport.getString("lastChangeDate"));
            report.mPostDate = parseDate(jReport.getString("postDate"));

            //parsing attachments
            JSONArray jReportAttachments = jReport.getJSONArray("attachments");
            // The attachments, multiplechoiceitems and geofences keys are all required; entries
            // that fail in their own parsers become nulls in the lists.
            if (jReportAttachments != null) {
                report.mAttachments = new ArrayList<Attachment>(jReportAttachments.length());
                for (int i = 0; i < jReportAttachments.length(); i++) {
                    report.mAttachments.add(i, parseAttachment(jReportAttachments.getJSONObject(i)));
                }
            }

            //parsing multiplechoiceitems
            JSONArray jReportMultipleChoiceItems = jReport.getJSONArray("multiplechoiceitems");
            if (jReportMultipleChoiceItems != null) {
                report.mMultipleChoiceItems = new ArrayList<MultipleChoiceItem>(jReportMultipleChoiceItems.length());
                for (int i = 0; i < jReportMultipleChoiceItems.length(); i++) {
                    report.mMultipleChoiceItems.add(i, parseMultipleChoiceItem(jReportMultipleChoiceItems.getJSONObject(i)));
                }
            }

            //parsing geofences
            JSONArray jReportGeoFences = jReport.getJSONArray("geofences");
            if (jReportGeoFences != null) {
                report.mGeoFences = new ArrayList<GeoFence>(jReportGeoFences.length());
                for (int i = 0; i < jReportGeoFences.length(); i++) {
                    report.mGeoFences.add(i, parseGeoFence(jReportGeoFences.getJSONObject(i)));
                }
            }

            // category is optional, and because parseCategory catches its own errors, a bad
            // category leaves mCategory null without discarding the report.
            if (!jReport.isNull("category")) {
                report.mCategory = parseCategory(jReport.getJSONObject("category"));
            }

            // When rateStatistic is present, voteCount and averageRating are required and
            // yourRating is optional; the doubles are narrowed to float.
            if (!jReport.isNull("rateStatistic")) {
                JSONObject rateStatistic = jReport.getJSONObject("rateStatistic");
                report.mVoteCount = rateStatistic.getInt("voteCount");
                report.mAverageRating = (float) rateStatistic.getDouble("averageRating");
                if (!rateStatistic.isNull("yourRating")) {
                    report.mYourRating = (float) rateStatistic.getDouble("yourRating");
                }
            }

            if (!jReport.isNull("multipleChoiceSelection")) {
                JSONObject multipleChoiceSelection = jReport.getJSONObject("multipleChoiceSelection");
                report.mYourMultipleChoiceSelection = multipleChoiceSelection.getInt("selection");
            } else {
                // -1 marks that the current user has made no multiple-choice selection.
                report.mYourMultipleChoiceSelection = -1;
            }

            if (!jReport.isNull("location")) {
                // parseLocation receives the whole report and reads its "location" member; it
                // catches its own errors, so a malformed location leaves mLocation null and keeps
                // the report.
                report.mLocation = parseLocation(jReport);
            }

        } catch (Exception e) {
            report = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return report;
    }

    /**
     * Expects an object containing a "location" object with latitude and longitude doubles; on any
     * failure it logs and returns null instead of throwing.
     */
    public static LatLng parseLocation(JSONObject jReport) {
        LatLng location;
        try {
            JSONObject jLocation = jReport.getJSONObject("location");
            location = new LatLng(jLocation.getDouble("latitude"), jLocation.getDouble("longitude"));
        } catch (Exception e) {
            location = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return location;
    }

    /**
     * Reads "id", "userID" and "name", with name stored as the description, then copies the points
     * in order; any unreadable point nulls the whole fence.
     */
    public static GeoFence parseGeoFence(JSONObject jGeoFence) {
        GeoFence geoFence;
        try {
            geoFence = new GeoFence();
            geoFence.mGeoFenceID = jGeoFence.getInt("id");
            geoFence.mUserID = jGeoFence.getInt("userID");
            geoFence.mDescription = jGeoFence.getString("name");
            JSONArray jGeofencePoints = jGeoFence.getJSONArray("points");
            geoFence.mLocations = new ArrayList<LatLng>(jGeofencePoints.length());
            for (int i = 0; i < jGeofencePoints.length(); i++) {
                JSONObject jLocation = jGeofencePoints.getJSONObject(i);
                geoFence.mLocations.add(i, new LatLng(jLocation.getDouble("latitude"), jLocation.getDouble("longitude")));
            }
        } catch (Exception e) {
            geoFence = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return geoFence;
    }

    /**
     * parentCommentID is required as an int, and createdate is parsed directly, so an empty or
     * unreadable date nulls the comment rather than falling back to Long.MAX_VALUE.
     */
    public static ReportComment parseReportComment(int reportID, JSONObject jComment){
        ReportComment comment;
        try {
            comment = new ReportComment();
            comment.mReportID = reportID;
            comment.mCommentID = jComment.getInt("commentID");
            comment.mParentID = jComment.getInt("parentCommentID");
            comment.mUserID = jComment.getInt("userID");
            comment.mUsername = jComment.getString("username");
            comment.mFacebookID = jComment.getString("facebookID");
            comment.mMessage = jComment.getString("comment");

            comment.mCreateDate = getDateFormat().parse(jComment.getString("createdate")).getTime();
        } catch (Exception e) {
            comment = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return comment;
    }

    /**
     * Reads one notification; the read flag and the payload each need extra parsing beyond a plain
     * key read.
     */
    public static Notification parseNotification(JSONObject jNotification) {
        Notification notification;
        try {
            notification = new Notification();
            // The notification ID is read as a long, unlike the int IDs used elsewhere in this
            // class.
            notification.mNotificationID = jNotification.getLong("ID");
            notification.mType = jNotification.getInt("type");
            // "data" holds JSON encoded as a string, so it is parsed a second time into its own
            // JSONObject; text that is not valid JSON throws and nulls the notification.
            notification.mData = new JSONObject(jNotification.getString("data"));
            // The notification counts as read only when readDate parses to more than 1 ms past the
            // epoch, so a zero timestamp reads as unread. An empty or unreadable readDate throws
            // here and nulls the notification, unlike createDate below, which falls back through
            // parseDate.
            notification.mRead = (getDateFormat().parse(jNotification.getString("readDate"))).getTime() > 1;
            notification.mCreateDate = parseDate(jNotification.getString("createDate"));
        } catch (Exception e) {
            notification = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return notification;
    }

    /**
     * questionID and answer are passed straight to the FormAnswer constructor; both keys are
     * required.
     */
    public static FormAnswer parseFormAnswer(JSONObject jFormAnswer) {
        FormAnswer formAnswer;
        try {
            formAnswer = new FormAnswer(jFormAnswer.getInt("questionID"), jFormAnswer.getString("answer"));
        } catch (Exception e) {
            formAnswer = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return formAnswer;
    }

    /**
     * Each notification that fails in parseNotification becomes a null entry, while a missing
     * "data" array nulls the whole list.
     */
    public static List<Notification> parseNotifications(JSONObject jNotifications) {
        List<Notification> notifications = null;
        try {
            JSONArray jNotificationArray = jNotifications.getJSONArray("data");
            if (jNotificationArray == null) {
                notifications = new ArrayList<Notification>();
            } else {
                notifications = new ArrayList<Notification>(jNotificationArray.length());
                for (int i = 0; i < jNotificationArray.length(); i++) {
                    notifications.add(i, parseNotification(jNotificationArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            notifications = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return notifications;
    }

    /**
     * Reads the "messagesRead" integer array inside the "data" object; any unreadable element
     * nulls the whole array.
     */
    public static int[] parseMessageIDsRead(JSONObject jMessages) {

        int[] messageIDs;
        try {
            JSONObject data = jMessages.getJSONObject("data");
            JSONArray jMessagesRead = data.getJSONArray("messagesRead");
            messageIDs = new int[jMessagesRead.length()];
            for (int i = 0; i < jMessagesRead.length(); i++) {
                messageIDs[i] = jMessagesRead.getInt(i);
            }
        } catch (Exception e) {
            messageIDs = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return messageIDs;
    }

    /**
     * Same as parseMessageIDsRead but for the "messagesReceived" array.
     */
    public static int[] parseMessageIDsReceived(JSONObject jMessages) {

        int[] messageIDs;
        try {
            JSONObject data = jMessages.getJSONObject("data");
            JSONArray jMessagesReceived = data.getJSONArray("messagesReceived");
            messageIDs = new int[jMessagesReceived.length()];
            for (int i = 0; i < jMessagesReceived.length(); i++) {
                messageIDs[i] = jMessagesReceived.getInt(i);
            }
        } catch (Exception e) {
            messageIDs = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return messageIDs;
    }

    /**
     * The ID, description and icon flag are required; the index is optional.
     */
    private static Category parseCategory(JSONObject jCategory) {
        Category category;
        try {
            category = new Category();
            category.mCategoryID = jCategory.getInt("categoryID");
            category.mDescription = jCategory.getString("description");
            category.mHasIcon = jCategory.getBoolean("hasIcon");
            // has checks only whether the key exists; when it is absent, mIndex keeps the value a
            // new Category starts with.
            if (jCategory.has("index")) {
                category.mIndex = jCategory.getInt("index");
            }
        } catch (Exception e) {
            category = null;
            Log.e(JSONMessageParser.class.getSimpleName(), e.getMessage());
        }
        return category;
    }
}
