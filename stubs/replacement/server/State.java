/*
 * Part of the replacement server that stands in for the app's backend (which cannot be had).
 * In-memory state: what only an organisation's administrators create comes from the seed file,
 * everything else from the app's own requests. Every access is synchronized on the State object.
 */
package replacement.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class State {

    static class User {
        int mID;
        String mEmail;
        String mPassword;
        String mUsername;
        String mFacebookID = "";
        boolean mHasPicture;
        boolean mResetPassword;
        boolean mAlarmActive;
        JSONObject mProfile;
        String mDeviceToken;
        int mTrackerID;
    }

    static class Group {
        int mID;
        JSONObject mJson;
        long mChanged;
        boolean mAuthorizationRequired;
    }

    static class Member {
        int mUserID;
        int mGroupID;
        boolean mAwaiting;
        boolean mNotify = true;
        boolean mEmail = true;
        boolean mShare;
        boolean mReceive;
        long mChanged;
        Map<Integer, String> mAnswers = new LinkedHashMap<>();
    }

    static class Post {
        int mID;
        int mUserID;
        int mGroupID;
        int mCategoryID;
        boolean mGroupTimeline;
        JSONObject mData;
        long mCreated;
        long mChanged;
        List<JSONObject> mAttachments = new ArrayList<>();
        JSONArray mGeoFences = new JSONArray();
        Map<Integer, String> mAnswers = new LinkedHashMap<>();
        Set<Integer> mRead = new HashSet<>();
        Set<Integer> mSubscribed = new HashSet<>();
        Set<Integer> mLiked = new HashSet<>();
        Set<Integer> mReported = new HashSet<>();
        Map<Integer, Double> mRatings = new HashMap<>();
        Map<Integer, Integer> mSelections = new HashMap<>();
    }

    static class Comment {
        int mID;
        int mPostID;
        int mParentID;
        int mUserID;
        String mText;
        long mCreated;
        boolean mRemoved;
        Set<Integer> mReported = new HashSet<>();
    }

    static class Tracker {
        JSONObject mJson;
        Set<Integer> mSites = new HashSet<>();
        boolean mHasFix;
        double mLatitude;
        double mLongitude;
        int mBattery;
        boolean mCharging;
        long mTime;
        Map<Integer, Boolean> mInside = new HashMap<>();
    }

    static class ChatGroup {
        int mID;
        int mSiteID;
        int mOwnerID;
        String mDescription;
        boolean mPrivate;
        boolean mOrganisation;
        boolean mHasIcon;
        long mChanged;
        Set<Integer> mUsers = new LinkedHashSet<>();
        Set<Integer> mMuted = new HashSet<>();
    }

    static class ChatMessage {
        long mID;
        long mSendID;
        int mGroupID;
        int mUserID;
        String mText;
        long mDate;
        JSONObject mAttachment;
        Set<Integer> mReadBy = new HashSet<>();
    }

    static class Note {
        long mID;
        int mUserID;
        int mType;
        String mData;
        long mCreated;
        long mRead;
    }

    JSONObject mSeed = new JSONObject();
    Map<Integer, User> mUsers = new LinkedHashMap<>();
    Map<String, Integer> mSessions = new HashMap<>();
    Map<Integer, Group> mGroups = new LinkedHashMap<>();
    List<Member> mMembers = new ArrayList<>();
    TreeMap<Integer, Post> mPosts = new TreeMap<>();
    TreeMap<Integer, Comment> mComments = new TreeMap<>();
    Map<Integer, Tracker> mTrackers = new LinkedHashMap<>();
    Map<Integer, JSONObject> mTrackerProfiles = new HashMap<>();
    List<JSONObject> mGeoFenceLinks = new ArrayList<>();
    List<JSONObject> mAgendas = new ArrayList<>();
    TreeMap<Integer, ChatGroup> mChatGroups = new TreeMap<>();
    TreeMap<Long, ChatMessage> mChatMessages = new TreeMap<>();
    List<Long> mRemovedMessages = new ArrayList<>();
    List<Note> mNotes = new ArrayList<>();
    Map<String, byte[]> mFiles = new HashMap<>();
    List<JSONObject> mMails = new ArrayList<>();
    private int mNextID;
    private long mLastStamp;

    /**
     * Replaces all state with the seed. Ids the server hands out start at 1000, so seed ids stay
     * below that.
     */
    void load(JSONObject seed) throws JSONException {
        mSeed = seed;
        mUsers.clear(); mSessions.clear(); mGroups.clear(); mMembers.clear(); mPosts.clear();
        mComments.clear(); mTrackers.clear(); mTrackerProfiles.clear(); mGeoFenceLinks.clear();
        mAgendas.clear(); mChatGroups.clear(); mChatMessages.clear(); mRemovedMessages.clear();
        mNotes.clear(); mFiles.clear(); mMails.clear();
        mNextID = 1000;
        mLastStamp = now();

        for (JSONObject f : list(seed.optJSONArray("files"))) {
            byte[] data;
            if (f.has("base64"))
                data = decode(f.getString("base64"));
            else if (f.has("text"))
                data = f.getString("text").getBytes(StandardCharsets.UTF_8);
            else
                data = solidImage(f.getString("color"), f.getString("name"), f.optInt("width", 96), f.optInt("height", 96));
            storeFile(f.getString("area"), f.getString("name"), data);
        }
        for (JSONObject g : list(seed.optJSONArray("groups"))) {
            Group group = new Group();
            group.mJson = new JSONObject(g.toString());
            group.mID = g.getInt("siteID");
            group.mAuthorizationRequired = g.optBoolean("authorizationRequired");
            group.mJson.remove("authorizationRequired");
            for (JSONObject form : list(group.mJson.optJSONArray("forms")))
                stringifyExtras(form);
            for (JSONObject detail : list(group.mJson.optJSONArray("supplementaryDetails")))
                stringifyExtras(detail);
            group.mChanged = now();
            mGroups.put(group.mID, group);
        }
        for (JSONObject u : list(seed.optJSONArray("users"))) {
            User user = new User();
            user.mID = u.getInt("userID");
            user.mEmail = u.getString("email");
            user.mPassword = u.optString("password", null);
            user.mUsername = u.optString("username", user.mEmail);
            user.mFacebookID = u.optString("facebookID", "");
            user.mProfile = u.optJSONObject("profile");
            user.mHasPicture = u.optBoolean("hasProfilePicture");
            mUsers.put(user.mID, user);
            for (JSONObject m : list(u.optJSONArray("memberships"))) {
                Member member = addMember(user.mID, m.getInt("siteID"), false);
                member.mShare = m.optBoolean("shareLocation");
                member.mReceive = m.optBoolean("receiveLocation");
            }
        }
        for (JSONObject t : list(seed.optJSONArray("trackers"))) {
            Tracker tracker = new Tracker();
            tracker.mJson = new JSONObject(t.toString());
            for (int id : ints(t.optJSONArray("siteIDs")))
                tracker.mSites.add(id);
            JSONObject location = t.optJSONObject("location");
            tracker.mJson.remove("siteIDs");
            tracker.mJson.remove("location");
            if (location != null) {
                tracker.mHasFix = true;
                tracker.mLatitude = location.getDouble("latitude");
                tracker.mLongitude = location.getDouble("longitude");
                tracker.mBattery = location.optInt("batteryLevel", 100);
                tracker.mTime = now();
            }
            mTrackers.put(t.getInt("trackerID"), tracker);
            User owner = mUsers.get(t.getInt("userID"));
            if (owner != null && t.getInt("deviceID") == 0)
                owner.mTrackerID = t.getInt("trackerID");
        }
        mGeoFenceLinks.addAll(list(seed.optJSONArray("geofenceLinks")));
        mAgendas.addAll(list(seed.optJSONArray("agendas")));
        for (JSONObject c : list(seed.optJSONArray("chatGroups"))) {
            ChatGroup chatGroup = new ChatGroup();
            chatGroup.mID = c.getInt("groupID");
            chatGroup.mSiteID = c.optInt("siteID");
            chatGroup.mOwnerID = c.getInt("ownerUserID");
            chatGroup.mDescription = c.getString("description");
            chatGroup.mPrivate = c.optBoolean("private");
            chatGroup.mOrganisation = c.optBoolean("organisationChat");
            chatGroup.mChanged = now();
            for (int id : ints(c.optJSONArray("users")))
                chatGroup.mUsers.add(id);
            mChatGroups.put(chatGroup.mID, chatGroup);
        }
        for (JSONObject p : list(seed.optJSONArray("posts")))
            addPost(mUsers.get(p.getInt("userID")), p.getInt("siteID"), p);
        for (JSONObject n : list(seed.optJSONArray("notifications")))
            notify(n.getInt("userID"), n.getInt("type"), n.getJSONObject("data"));
    }

    private static void stringifyExtras(JSONObject holder) throws JSONException {
        for (JSONObject question : list(holder.optJSONArray("questions"))) {
            Object extras = question.opt("dataExtras");
            question.put("dataExtras", extras == null ? "{}" : extras.toString());
        }
    }

    int nextID() {
        return mNextID++;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A change date later than every one handed out before, so a change is never hidden behind
     * the date a client already holds (they are compared at one-second precision).
     */
    long bump() {
        mLastStamp = Math.max(now(), mLastStamp + 1);
        return mLastStamp;
    }

    static String iso(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            result.add(array.getJSONObject(i));
        return result;
    }

    static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            result.add(array.getInt(i));
        return result;
    }

    static byte[] decode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    User userBySession(String token) {
        Integer id = token == null ? null : mSessions.get(token);
        return id == null ? null : mUsers.get(id);
    }

    User userByEmail(String email) {
        for (User user : mUsers.values())
            if (user.mEmail.equalsIgnoreCase(email.trim()))
                return user;
        return null;
    }

    Member member(int userID, int groupID) {
        for (Member member : mMembers)
            if (member.mUserID == userID && member.mGroupID == groupID)
                return member;
        return null;
    }

    boolean isMember(int userID, int groupID) {
        Member member = member(userID, groupID);
        return member != null && !member.mAwaiting;
    }

    Member addMember(int userID, int groupID, boolean awaiting) {
        Member member = new Member();
        member.mUserID = userID;
        member.mGroupID = groupID;
        member.mAwaiting = awaiting;
        member.mChanged = now();
        mMembers.add(member);
        return member;
    }

    List<Member> membersOf(int groupID) {
        List<Member> result = new ArrayList<>();
        for (Member member : mMembers)
            if (member.mGroupID == groupID && !member.mAwaiting)
                result.add(member);
        return result;
    }

    String groupName(int groupID) {
        Group group = mGroups.get(groupID);
        return group == null ? "" : group.mJson.optString("name");
    }

    JSONObject userJson(User user, boolean withPicture) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", user.mEmail).put("username", user.mUsername).put("userID", user.mID).put("facebookID", user.mFacebookID);
        if (withPicture)
            json.put("hasProfilePicture", user.mHasPicture);
        return json;
    }

    long groupChanged(Group group, Member member) {
        return Math.max(group.mChanged, member.mChanged);
    }

    /**
     * The group as the member sees it: the seed object plus that member's own settings and answers.
     */
    JSONObject groupJson(Group group, Member member) throws JSONException {
        JSONObject json = new JSONObject(group.mJson.toString());
        json.put("awaitingAuthentication", member.mAwaiting).put("shareLocation", member.mShare)
                .put("receiveLocation", member.mReceive)
                .put("userSettings", new JSONObject().put("receiveEmail", member.mEmail).put("receiveNotification", member.mNotify))
                .put("lastChangeDate", iso(groupChanged(group, member)));
        for (JSONObject detail : list(json.optJSONArray("supplementaryDetails"))) {
            JSONArray answers = new JSONArray();
            for (JSONObject question : list(detail.optJSONArray("questions"))) {
                String answer = member.mAnswers.get(question.getInt("questionID"));
                if (answer != null)
                    answers.put(new JSONObject().put("questionID", question.getInt("questionID")).put("answer", answer));
            }
            detail.put("answers", answers);
        }
        return json;
    }

    JSONObject geoFence(int groupID, int geoFenceID) throws JSONException {
        Group group = mGroups.get(groupID);
        for (JSONObject fence : list(group == null ? null : group.mJson.optJSONArray("geofences")))
            if (fence.getInt("id") == geoFenceID)
                return fence;
        return null;
    }

    Post addPost(User author, int groupID, JSONObject data) throws JSONException {
        Post post = new Post();
        post.mID = nextID();
        post.mUserID = author.mID;
        post.mGroupID = groupID;
        post.mGroupTimeline = data.optBoolean("groupTimeline");
        post.mCategoryID = data.optInt("categoryID");
        post.mCreated = now();
        post.mChanged = now();
        post.mData = new JSONObject(data.toString());
        for (JSONObject attachment : list(data.optJSONArray("attachments")))
            post.mAttachments.add(storeAttachment("reportattachmetns", attachment));
        for (JSONObject answer : list(data.optJSONArray("formAnswers")))
            post.mAnswers.put(answer.getInt("questionID"), answer.optString("answer"));
        post.mData.remove("attachments");
        post.mData.remove("formAnswers");
        JSONObject location = data.optJSONObject("location");
        if (data.optBoolean("receiveOnLocation") && location != null) {
            // The post is shown to whoever comes within about 200 m of where it was placed.
            double lat = location.getDouble("latitude");
            double lng = location.getDouble("longitude");
            double d = 0.002;
            JSONArray points = new JSONArray();
            double[][] corners = {{lat - d, lng - d}, {lat - d, lng + d}, {lat + d, lng + d}, {lat + d, lng - d}};
            for (double[] corner : corners)
                points.put(new JSONObject().put("latitude", corner[0]).put("longitude", corner[1]));
            post.mGeoFences.put(new JSONObject().put("id", nextID()).put("userID", author.mID)
                    .put("name", data.optString("title")).put("points", points));
        }
        mPosts.put(post.mID, post);
        return post;
    }

    /**
     * Public posts are seen by the members of their group; private ones only by their author and
     * the group's administrator.
     */
    boolean canSee(User user, Post post) {
        Group group = mGroups.get(post.mGroupID);
        return isMember(user.mID, post.mGroupID) && (post.mData.optBoolean("public") || post.mUserID == user.mID
                || group.mJson.optInt("userID") == user.mID);
    }

    int commentCount(Post post) {
        int count = 0;
        for (Comment comment : mComments.values())
            if (comment.mPostID == post.mID && !comment.mRemoved)
                count++;
        return count;
    }

    JSONObject postJson(Post post, User viewer) throws JSONException {
        JSONObject data = post.mData;
        User author = mUsers.get(post.mUserID);
        Group group = mGroups.get(post.mGroupID);
        boolean anonymous = data.optBoolean("anonymous");
        JSONObject json = new JSONObject();
        json.put("reportID", post.mID).put("anonymous", anonymous);
        if (!anonymous)
            json.put("userID", author.mID).put("username", author.mUsername);
        json.put("public", data.optBoolean("public")).put("siteID", post.mGroupID).put("siteName", groupName(post.mGroupID))
                .put("formID", data.optInt("formID")).put("title", data.optString("title")).put("message", data.optString("message"))
                .put("facebookID", anonymous ? "" : author.mFacebookID).put("rateable", data.optBoolean("rateable"))
                .put("subscribed", post.mSubscribed.contains(viewer.mID))
                .put("read", post.mUserID == viewer.mID || post.mRead.contains(viewer.mID))
                .put("commentallowed", data.optBoolean("commentallowed", true)).put("likeallowed", group.mJson.optBoolean("allowLike"))
                .put("liked", post.mLiked.contains(viewer.mID)).put("receiveOnLocation", data.optBoolean("receiveOnLocation"))
                .put("followers", post.mSubscribed.size()).put("commentCount", commentCount(post)).put("likeCount", post.mLiked.size())
                .put("groupTimeline", post.mGroupTimeline).put("triggered", false)
                .put("createDate", iso(post.mCreated)).put("lastChangeDate", iso(post.mChanged)).put("postDate", iso(post.mCreated))
                .put("attachments", new JSONArray(post.mAttachments))
                .put("multiplechoiceitems", data.has("multiplechoiceitems") ? data.getJSONArray("multiplechoiceitems") : new JSONArray())
                .put("geofences", post.mGeoFences);
        for (JSONObject category : list(group.mJson.optJSONArray("categories")))
            if (category.getInt("categoryID") == post.mCategoryID)
                json.put("category", category);
        if (data.optBoolean("rateable")) {
            double sum = 0;
            for (double rating : post.mRatings.values())
                sum += rating;
            JSONObject statistic = new JSONObject().put("voteCount", post.mRatings.size())
                    .put("averageRating", post.mRatings.isEmpty() ? 0 : sum / post.mRatings.size());
            if (post.mRatings.containsKey(viewer.mID))
                statistic.put("yourRating", post.mRatings.get(viewer.mID));
            json.put("rateStatistic", statistic);
        }
        if (post.mSelections.containsKey(viewer.mID))
            json.put("multipleChoiceSelection", new JSONObject().put("selection", post.mSelections.get(viewer.mID)));
        if (data.has("location"))
            json.put("location", data.get("location"));
        return json;
    }

    JSONObject commentJson(Comment comment) throws JSONException {
        User user = mUsers.get(comment.mUserID);
        return new JSONObject().put("commentID", comment.mID).put("parentCommentID", comment.mParentID)
                .put("userID", user.mID).put("username", user.mUsername).put("facebookID", user.mFacebookID)
                .put("comment", comment.mText).put("createdate", iso(comment.mCreated));
    }

    void notify(int userID, int type, JSONObject data) {
        Note note = new Note();
        note.mID = nextID();
        note.mUserID = userID;
        note.mType = type;
        note.mData = data.toString();
        note.mCreated = now();
        mNotes.add(note);
    }

    JSONObject noteJson(Note note) throws JSONException {
        return new JSONObject().put("ID", note.mID).put("type", note.mType).put("data", note.mData)
                .put("readDate", iso(note.mRead)).put("createDate", iso(note.mCreated));
    }

    void mail(String to, String subject, String body) {
        try {
            mMails.add(new JSONObject().put("to", to).put("subject", subject).put("body", body));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[replacement server] mail to " + to + ": " + subject + "\n" + body);
    }

    /**
     * A phone (deviceID 0) tracker shares in a group where its owner shares; a device tracker in the
     * groups the seed gives it. A user receives it through a group where they receive locations.
     */
    boolean shares(Tracker tracker, Group group) throws JSONException {
        if (!group.mJson.optBoolean("allowLocationUpload"))
            return false;
        if (tracker.mJson.getInt("deviceID") != 0)
            return tracker.mSites.contains(group.mID);
        Member owner = member(tracker.mJson.getInt("userID"), group.mID);
        return owner != null && !owner.mAwaiting && owner.mShare;
    }

    boolean receives(User user, Tracker tracker) throws JSONException {
        if (tracker.mJson.getInt("trackerID") == user.mTrackerID)
            return false;
        for (Group group : mGroups.values()) {
            Member member = member(user.mID, group.mID);
            if (member != null && !member.mAwaiting && member.mReceive && group.mJson.optBoolean("allowLocationReceive")
                    && shares(tracker, group))
                return true;
        }
        return false;
    }

    JSONObject locationUpdate(Tracker tracker) throws JSONException {
        return new JSONObject().put("tracker", tracker.mJson.getInt("trackerID")).put("timestamp", iso(tracker.mTime))
                .put("location", new JSONObject().put("latitude", tracker.mLatitude).put("longitude", tracker.mLongitude))
                .put("batteryLevel", tracker.mBattery).put("charging", tracker.mCharging)
                .put("name", tracker.mJson.getString("displayname"));
    }

    JSONObject chatGroupJson(ChatGroup chatGroup, int viewerID) throws JSONException {
        JSONArray users = new JSONArray();
        for (int id : chatGroup.mUsers)
            users.put(userJson(mUsers.get(id), false));
        return new JSONObject().put("groupID", chatGroup.mID).put("siteID", chatGroup.mSiteID)
                .put("description", chatGroup.mDescription).put("ownerUserID", chatGroup.mOwnerID)
                .put("private", chatGroup.mPrivate).put("organisationChat", chatGroup.mOrganisation)
                .put("hasIcon", chatGroup.mHasIcon).put("notificationEnabled", !chatGroup.mMuted.contains(viewerID))
                .put("lastChangeDate", iso(chatGroup.mChanged)).put("users", users);
    }

    /**
     * The REST shape, with one "attachment" object; the socket's newChatMessage carries the older
     * shape with an "attachments" array instead.
     */
    JSONObject chatMessageJson(ChatMessage message, boolean legacy) throws JSONException {
        User user = mUsers.get(message.mUserID);
        JSONObject json = new JSONObject().put("sendID", message.mSendID).put("messageID", message.mID)
                .put("groupID", message.mGroupID).put("message", message.mText).put("messageDate", iso(message.mDate))
                .put("user", new JSONObject().put("userID", user.mID).put("username", user.mUsername).put("facebookID", user.mFacebookID));
        if (message.mAttachment != null) {
            if (legacy)
                json.put("attachments", new JSONArray().put(message.mAttachment));
            else
                json.put("attachment", message.mAttachment);
        }
        return json;
    }

    void storeFile(String area, String name, byte[] data) {
        mFiles.put(area + "/" + name, data);
        if (!name.startsWith("thumb_"))
            mFiles.put(area + "/thumb_" + name, thumbnail(data));
    }

    byte[] file(String area, String name) {
        return mFiles.get(area + "/" + name);
    }

    /**
     * Keeps an uploaded {filename, filedata} under a new server file name and returns the
     * attachment as the app reads it.
     */
    JSONObject storeAttachment(String area, JSONObject upload) throws JSONException {
        String filename = upload.getString("filename");
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        int dot = filename.lastIndexOf('.');
        String extension = dot < 0 ? "jpg" : filename.substring(dot + 1).toLowerCase(Locale.US);
        String serverFileName = nextID() + "." + extension;
        storeFile(area, serverFileName, decode(upload.getString("filedata")));
        return new JSONObject().put("filename", filename).put("extension", extension).put("serverFileName", serverFileName);
    }

    /**
     * A copy at most 160 px wide or high; bytes that are no image are kept as they are.
     */
    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null)
                return data;
            double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = small.createGraphics();
            graphics.drawImage(image, 0, 0, width, height, Color.WHITE, null);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * A plain image of one colour, PNG or JPEG after the name's extension.
     */
    static byte[] solidImage(String color, String name, int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.decode(color));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, name.toLowerCase(Locale.US).endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean inside(JSONObject fence, double lat, double lng) throws JSONException {
        List<JSONObject> points = list(fence.getJSONArray("points"));
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            double yi = points.get(i).getDouble("latitude"), xi = points.get(i).getDouble("longitude");
            double yj = points.get(j).getDouble("latitude"), xj = points.get(j).getDouble("longitude");
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }
}
