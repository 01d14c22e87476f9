/*
 * Part of the replacement server that stands in for the app's backend (which cannot be had).
 * The HTTP side: the flat pre-session requests, the {header, sessionKey, data} envelope on the
 * app-user, notification, web-user and alarm URLs, the chat REST routes (raw session token in
 * Authorization), the files behind the picture and attachment URLs, and the IRIS news banner.
 * Business errors are HTTP 200 with {"success":false,"error":N}.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpApi implements HttpHandler {

    private static final List<String> FILE_AREAS = Arrays.asList("profilepictures", "grouppicture", "chatgrouppicture",
            "categorypicture", "reportattachmetns", "chatmessageattachments", "agendaattachments", "poisattachments");
    private static final List<String> ENVELOPE_PATHS = Arrays.asList("appuser", "notification", "webuser", "alarm", "registertracker");

    /**
     * A business error, answered as HTTP 200 with success false and the error code.
     */
    private static class Failure extends Exception {
        final int mCode;
        final Object mData;

        Failure(int code) {
            this(code, null);
        }

        Failure(int code, Object data) {
            super("error " + code);
            mCode = code;
            mData = data;
        }
    }

    private final ReplacementServer mServer;
    private final State mState;

    HttpApi(ReplacementServer server) {
        mServer = server;
        mState = server.mState;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; )
                buffer.write(chunk, 0, n);
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            Object result;
            synchronized (mState) {
                result = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Authorization"), text);
            }
            if (result instanceof byte[]) {
                body = (byte[]) result;
                type = "application/octet-stream";
            } else if (result instanceof Integer) {
                status = (Integer) result;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object route(String method, String path, String query, String authorization, String text) throws Exception {
        String[] parts = path.substring(1).split("/", -1);
        String first = parts[0];
        if (first.equals("chatgroupheaders") || first.equals("chatgroups") || first.equals("chatmessages"))
            return chat(method, parts, query, authorization, text.isEmpty() ? new JSONObject() : new JSONObject(text));
        if (first.equals("iris") && path.equals("/iris/api/news"))
            return new JSONObject().put("news", array(mState.mSeed.optJSONArray("news")));
        if (first.equals("iris") && parts.length == 4 && parts[2].equals("images"))
            return file("iris", parts[3]);
        if (first.equals("approfilepictures") && parts.length == 2)
            return file("approfilepictures", parts[1]);
        JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (FILE_AREAS.contains(first) && parts.length == 1) {
            if (mState.userBySession(request.optString("sessionKey", null)) == null)
                return 403;
            return file(first, request.getJSONObject("data").getString("filename"));
        }
        if (ENVELOPE_PATHS.contains(first) && parts.length == 1)
            return envelope(request);
        switch (path) {
            case "/login":
                State.User user = mState.userByEmail(request.getString("email"));
                if (user == null || user.mPassword == null || !user.mPassword.equals(request.getString("password")))
                    return error(403);
                return session(user);
            case "/facebooklogin":
                return facebookLogin(request);
            case "/registration":
                if (mState.userByEmail(request.getString("email")) != null)
                    return error(407);
                if (request.getString("password").length() < 6)
                    return error(408);
                return session(newUser(request.getString("email"), request.getString("password")));
            case "/forgotpassword":
                return forgotPassword(request.getString("email"));
            case "/approfiles":
                return new JSONObject().put("success", true).put("data", array(mState.mSeed.optJSONArray("appProfiles")));
            default:
                return 404;
        }
    }

    private Object file(String area, String name) {
        byte[] data = mState.file(area, name);
        return data == null ? (Object) 404 : data;
    }

    private static JSONArray array(JSONArray array) {
        return array == null ? new JSONArray() : array;
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("success", false).put("error", code);
    }

    private State.User newUser(String email, String password) {
        State.User user = new State.User();
        user.mID = mState.nextID();
        user.mEmail = email.trim();
        user.mPassword = password;
        user.mUsername = user.mEmail.contains("@") ? user.mEmail.substring(0, user.mEmail.indexOf('@')) : user.mEmail;
        mState.mUsers.put(user.mID, user);
        return user;
    }

    private JSONObject session(State.User user) throws JSONException {
        String token = UUID.randomUUID().toString();
        mState.mSessions.put(token, user.mID);
        return new JSONObject().put("success", true).put("userid", user.mID).put("sessionToken", token)
                .put("resetPassword", user.mResetPassword).put("profileSettings", mState.mSeed.optJSONObject("profileSettings"));
    }

    /**
     * Finds the user by Facebook id, else by e-mail (and links the id), else creates them.
     */
    private JSONObject facebookLogin(JSONObject request) throws JSONException {
        String facebookID = request.getString("facebookID");
        String email = request.optString("email");
        if (facebookID.isEmpty())
            return error(403);
        State.User user = null;
        for (State.User candidate : mState.mUsers.values())
            if (facebookID.equals(candidate.mFacebookID))
                user = candidate;
        if (user == null && !email.isEmpty())
            user = mState.userByEmail(email);
        if (user == null)
            user = newUser(email.isEmpty() ? facebookID + "@facebook" : email, null);
        user.mFacebookID = facebookID;
        return session(user);
    }

    /**
     * Mails a temporary password; the next login then asks for a new one.
     */
    private JSONObject forgotPassword(String email) throws JSONException {
        State.User user = mState.userByEmail(email);
        if (user == null || user.mPassword == null)
            return error(404);
        user.mPassword = UUID.randomUUID().toString().substring(0, 8);
        user.mResetPassword = true;
        mState.mail(user.mEmail, "Your new password", "Your temporary password is: " + user.mPassword
                + "\nAfter logging in you will be asked to choose a new one.");
        return new JSONObject().put("success", true);
    }

    private JSONObject envelope(JSONObject request) throws Exception {
        String token = request.optString("sessionKey", null);
        State.User user = mState.userBySession(token);
        if (user == null)
            return error(401);
        JSONObject data = request.optJSONObject("data");
        try {
            Object result = handle(request.getString("header"), token, user, data == null ? new JSONObject() : data);
            JSONObject reply = new JSONObject().put("success", true);
            return result == null ? reply : reply.put("data", result);
        } catch (Failure f) {
            return f.mData == null ? error(f.mCode) : error(f.mCode).put("data", f.mData);
        } catch (JSONException e) {
            return error(400);
        }
    }

    private Object handle(String header, String token, State.User u, JSONObject d) throws Exception {
        switch (header) {
            case "getProfile":
                return profileJson(u);
            case "getAppUserProfile": {
                State.User other = mState.mUsers.get(d.getInt("userID"));
                if (other == null)
                    throw new Failure(404);
                return profileJson(other);
            }
            case "createProfile": {
                String mobile = d.optString("mobilenumber");
                if (!mobile.isEmpty() && !mobile.replaceAll("[\\s-]", "").matches("\\+?[0-9]{10,15}"))
                    throw new Failure(1101, mobile);
                if (!d.optString("username").isEmpty())
                    u.mUsername = d.getString("username");
                u.mProfile = profileFrom(d);
                return null;
            }
            case "updateProfilePicture":
                mState.storeFile("profilepictures", u.mID + ".jpeg", State.decode(d.getString("profilePicture")));
                u.mHasPicture = true;
                return null;
            case "updatePassword":
                if (d.getString("newPassword").length() < 6)
                    throw new Failure(408);
                u.mPassword = d.getString("newPassword");
                u.mResetPassword = false;
                return null;
            case "logout":
                mState.mSessions.remove(token);
                return null;
            case "setDevice":
                u.mDeviceToken = d.optString("deviceToken");
                return null;
            case "getAppSettings":
                return new JSONObject().put("lbsInterval", mState.mSeed.optInt("lbsInterval", 30));
            case "getUsers": {
                JSONArray users = new JSONArray();
                Set<Integer> seen = new HashSet<>();
                for (State.Member own : new ArrayList<>(mState.mMembers))
                    if (own.mUserID == u.mID && !own.mAwaiting && group(own.mGroupID).mJson.optBoolean("shareUsers"))
                        for (State.Member other : mState.membersOf(own.mGroupID))
                            if (other.mUserID != u.mID && seen.add(other.mUserID))
                                users.put(mState.userJson(mState.mUsers.get(other.mUserID), true));
                return users;
            }
            case "getTrackerProfile": {
                JSONObject profile = mState.mTrackerProfiles.get(d.getInt("trackerID"));
                if (profile == null)
                    throw new Failure(404);
                return profile;
            }
            case "createTrackerProfile": {
                State.Tracker tracker = mState.mTrackers.get(d.getInt("trackerID"));
                if (tracker == null)
                    throw new Failure(404);
                if (tracker.mJson.getInt("userID") != u.mID)
                    throw new Failure(403);
                mState.mTrackerProfiles.put(d.getInt("trackerID"), profileFrom(d).put("userID", d.getInt("trackerID")));
                return null;
            }

            case "getGroupHeaders": {
                JSONArray headers = new JSONArray();
                for (State.Member m : mState.mMembers)
                    if (m.mUserID == u.mID)
                        headers.put(new JSONObject().put("groupID", m.mGroupID).put("awaitingAuthentication", m.mAwaiting)
                                .put("lastChangeDate", mState.groupChanged(group(m.mGroupID), m)));
                return headers;
            }
            case "getGroupsV2": {
                JSONArray groups = new JSONArray();
                for (int id : State.ints(d.optJSONArray("groupIDs"))) {
                    State.Member m = mState.member(u.mID, id);
                    if (m != null)
                        groups.put(mState.groupJson(group(id), m));
                }
                return groups;
            }
            case "registerSite":
                return register(u, d.getString("siteCode").trim());
            case "leaveSite":
                mState.mMembers.remove(member(u, d.getInt("siteID")));
                mServer.mFollowMe.refresh();
                return null;
            case "setSiteSettings": {
                State.Member m = member(u, d.getInt("siteID"));
                m.mNotify = d.getBoolean("receiveNotification");
                m.mEmail = d.getBoolean("receiveEmail");
                m.mChanged = mState.bump();
                return null;
            }
            case "getFollowMeSettings": {
                JSONArray settings = new JSONArray();
                for (State.Member m : mState.mMembers)
                    if (m.mUserID == u.mID)
                        settings.put(new JSONObject().put("trackerID", u.mTrackerID).put("siteID", m.mGroupID)
                                .put("shareLocation", m.mShare).put("receiveLocation", m.mReceive));
                return new JSONObject().put("settings", settings);
            }
            case "setFollowMeSettings":
                for (JSONObject setting : State.list(d.getJSONArray("settings"))) {
                    State.Member m = member(u, setting.getInt("siteID"));
                    m.mShare = setting.getBoolean("shareLocation");
                    m.mReceive = setting.getBoolean("receiveLocation");
                    m.mChanged = mState.bump();
                }
                if (u.mTrackerID == 0)
                    addPhoneTracker(u);
                mServer.mFollowMe.refresh();
                return u.mTrackerID;
            case "shareGroup": {
                State.Group g = group(requireMember(u, d.getInt("groupID")).mGroupID);
                String name = g.mJson.optString("name");
                mState.mail(d.getString("email"), "Invitation to " + name, u.mUsername + " invites you to join the group " + name
                        + ".\nOpen the app and join it with the group code: " + g.mJson.optString("siteCode"));
                return null;
            }
            case "getUsersOfGroup": {
                JSONArray users = new JSONArray();
                for (State.Member m : mState.membersOf(requireMember(u, d.getInt("siteID")).mGroupID))
                    users.put(mState.userJson(mState.mUsers.get(m.mUserID), true));
                return users;
            }
            case "getTrackers": {
                State.Group g = group(requireMember(u, d.getInt("siteID")).mGroupID);
                JSONArray trackers = new JSONArray();
                for (State.Tracker tracker : mState.mTrackers.values())
                    if (mState.shares(tracker, g))
                        trackers.put(tracker.mJson);
                return trackers;
            }
            case "answerSupplementaryQuestions":
                for (JSONObject answer : State.list(d.getJSONArray("answers")))
                    answer(u, answer);
                return null;
            case "answerSupplementaryQuestion":
                answer(u, d);
                return null;

            case "getPostHeaders":
                return postHeaders(u, d.optInt("postID"), d.optInt("limit"), new HashSet<>(State.ints(d.optJSONArray("groupIDs"))), false);
            case "getLocationBasedHeaders":
                return postHeaders(u, 0, 0, new HashSet<>(State.ints(d.optJSONArray("groupIDs"))), true);
            case "getGroupPostHeaders":
                return groupPostHeaders(u, d);
            case "getPosts": {
                JSONArray posts = new JSONArray();
                for (int id : State.ints(d.getJSONArray("postIDs"))) {
                    State.Post p = mState.mPosts.get(id);
                    if (p != null && mState.canSee(u, p))
                        posts.put(mState.postJson(p, u));
                }
                return posts;
            }
            case "getReport":
                return mState.postJson(post(u, d.getInt("reportID")), u);
            case "createReport":
                for (int groupID : State.ints(d.getJSONArray("siteIDs"))) {
                    requireMember(u, groupID);
                    announce(mState.addPost(u, groupID, d), u);
                }
                return null;
            case "updateForm":
                updateForm(u, d);
                return null;
            case "getFormAnswers": {
                JSONArray answers = new JSONArray();
                for (Map.Entry<Integer, String> answer : post(u, d.getInt("reportID")).mAnswers.entrySet())
                    answers.put(new JSONObject().put("questionID", answer.getKey()).put("answer", answer.getValue()));
                return answers;
            }
            case "getComments": {
                State.Post p = post(u, d.getInt("reportID"));
                JSONArray comments = new JSONArray();
                JSONArray removed = new JSONArray();
                for (State.Comment c : mState.mComments.values())
                    if (c.mPostID == p.mID && c.mRemoved)
                        removed.put(c.mID);
                    else if (c.mPostID == p.mID && c.mID > d.optInt("lastCommentID"))
                        comments.put(mState.commentJson(c));
                return new JSONObject().put("comments", comments).put("commentsRemoved", removed);
            }
            case "createReportComment":
                comment(u, d);
                return null;
            case "rateReport": {
                State.Post p = post(u, d.getInt("reportID"));
                if (!p.mData.optBoolean("rateable"))
                    throw new Failure(403);
                p.mRatings.put(u.mID, d.getDouble("rating"));
                p.mChanged = mState.bump();
                JSONObject statistic = mState.postJson(p, u).getJSONObject("rateStatistic");
                return new JSONObject().put("reportID", p.mID).put("voteCount", statistic.getInt("voteCount"))
                        .put("averageRating", statistic.getDouble("averageRating"));
            }
            case "likeReport": {
                State.Post p = post(u, d.getInt("reportID"));
                if (!group(p.mGroupID).mJson.optBoolean("allowLike"))
                    throw new Failure(403);
                if (d.getBoolean("like"))
                    p.mLiked.add(u.mID);
                else
                    p.mLiked.remove(u.mID);
                p.mChanged = mState.bump();
                return new JSONObject().put("likeCount", p.mLiked.size());
            }
            case "subscribeToReport":
            case "unsubscribeToReport": {
                State.Post p = post(u, d.getInt("reportID"));
                if (header.equals("subscribeToReport"))
                    p.mSubscribed.add(u.mID);
                else
                    p.mSubscribed.remove(u.mID);
                p.mChanged = mState.bump();
                return null;
            }
            case "setReportRead":
                post(u, d.getInt("reportID")).mRead.add(u.mID);
                return null;
            case "setReportMultipleChoice":
                post(u, d.getInt("reportID")).mSelections.put(u.mID, d.getInt("selection"));
                return null;
            case "setReportInvalid":
                if (!post(u, d.getInt("reportID")).mReported.add(u.mID))
                    throw new Failure(803);
                return null;
            case "setCommentInvalid":
                return reportComment(u, d.getInt("commentID"));

            case "getAgendasV2": {
                JSONArray agendas = new JSONArray();
                JSONArray removed = new JSONArray();
                for (JSONObject agenda : mState.mAgendas)
                    if (mState.isMember(u.mID, agenda.getInt("siteID")))
                        agendas.put(new JSONObject(agenda.toString()).put("siteName", mState.groupName(agenda.getInt("siteID"))));
                    else
                        removed.put(agenda.getInt("agendaID"));
                return new JSONObject().put("agendas", agendas).put("agendasRemoved", removed);
            }

            case "getNotifications": {
                JSONArray notes = new JSONArray();
                for (State.Note note : mState.mNotes)
                    if (note.mUserID == u.mID && note.mID > d.optLong("notificationFromID"))
                        notes.put(mState.noteJson(note));
                return notes;
            }
            case "setNotificationToRead":
                for (State.Note note : mState.mNotes)
                    if (note.mUserID == u.mID && note.mID == d.getLong("notificationID")) {
                        note.mRead = State.now();
                        return null;
                    }
                throw new Failure(404);
            case "setAllNotificationToRead":
                for (State.Note note : mState.mNotes)
                    if (note.mUserID == u.mID && note.mRead == 0)
                        note.mRead = State.now();
                return null;
            case "clearAllNotification":
                // Follows setAllNotificationToRead; there is no badge or push queue here to clear.
                return null;

            case "insertGeofence": {
                State.Group g = group(requireMember(u, d.getInt("siteID")).mGroupID);
                if (!g.mJson.has("geofences"))
                    g.mJson.put("geofences", new JSONArray());
                g.mJson.getJSONArray("geofences").put(new JSONObject().put("id", mState.nextID()).put("userID", u.mID)
                        .put("name", d.getString("name")).put("points", d.getJSONArray("points")));
                g.mChanged = mState.bump();
                return null;
            }
            case "getGeofenceLinks":
            case "getGeofenceLinksOfTracker": {
                JSONArray links = new JSONArray();
                for (JSONObject link : mState.mGeoFenceLinks)
                    if (header.equals("getGeofenceLinks") ? link.getInt("siteID") == d.getInt("siteID")
                            && link.getInt("geofenceID") == d.getInt("geofenceID") : link.getInt("trackerID") == d.getInt("trackerID"))
                        links.put(link);
                return links;
            }
            case "createGeofenceLink":
            case "deleteGeofenceLink": {
                if (group(d.getInt("siteID")).mJson.optInt("userID") != u.mID)
                    throw new Failure(403);
                if (mState.geoFence(d.getInt("siteID"), d.getInt("geofenceID")) == null || !mState.mTrackers.containsKey(d.getInt("trackerID")))
                    throw new Failure(404);
                for (JSONObject link : new ArrayList<>(mState.mGeoFenceLinks))
                    if (link.getInt("trackerID") == d.getInt("trackerID") && link.getInt("siteID") == d.getInt("siteID")
                            && link.getInt("geofenceID") == d.getInt("geofenceID"))
                        mState.mGeoFenceLinks.remove(link);
                if (header.equals("createGeofenceLink"))
                    mState.mGeoFenceLinks.add(new JSONObject().put("trackerID", d.getInt("trackerID"))
                            .put("siteID", d.getInt("siteID")).put("geofenceID", d.getInt("geofenceID")));
                return null;
            }

            case "startAlarm":
                u.mAlarmActive = true;
                return null;
            case "stopAlarm":
                u.mAlarmActive = false;
                mServer.mChat.sendTo(u.mID, "alarm", new JSONObject());
                return null;
            case "checkAlarm":
                return new JSONObject().put("active", u.mAlarmActive);
            default:
                throw new Failure(400);
        }
    }

    private State.Group group(int groupID) throws Failure {
        State.Group group = mState.mGroups.get(groupID);
        if (group == null)
            throw new Failure(404);
        return group;
    }

    /**
     * Any membership of the user, awaiting authorization or not.
     */
    private State.Member member(State.User user, int groupID) throws Failure {
        State.Member member = mState.member(user.mID, groupID);
        if (member == null)
            throw new Failure(404);
        return member;
    }

    private State.Member requireMember(State.User user, int groupID) throws Failure {
        State.Member member = member(user, groupID);
        if (member.mAwaiting)
            throw new Failure(403);
        return member;
    }

    private State.Post post(State.User user, int postID) throws Failure {
        State.Post post = mState.mPosts.get(postID);
        if (post == null)
            throw new Failure(404);
        if (!mState.canSee(user, post))
            throw new Failure(403);
        return post;
    }

    private JSONObject profileJson(State.User user) throws Exception {
        if (user.mProfile == null)
            throw new Failure(404);
        return new JSONObject(user.mProfile.toString()).put("userID", user.mID).put("username", user.mUsername);
    }

    /**
     * The profile as it is read back: birthday as ISO text ("" when unset).
     */
    private static JSONObject profileFrom(JSONObject d) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"firstname", "insertion", "lastname", "givenname", "streetname", "housenumbersuffix",
                "zipcode", "city", "country", "companyname", "function", "phonenumber", "mobilenumber"})
            profile.put(key, d.optString(key));
        long birthday = d.optLong("birthday", Long.MAX_VALUE / 1000);
        return profile.put("housenumber", d.optInt("housenumber")).put("birthday", birthday >= Long.MAX_VALUE / 1000 ? "" : State.iso(birthday));
    }

    private void addPhoneTracker(State.User user) throws JSONException {
        user.mTrackerID = mState.nextID();
        State.Tracker tracker = new State.Tracker();
        tracker.mJson = new JSONObject().put("trackerID", user.mTrackerID).put("userID", user.mID)
                .put("companyID", mState.mSeed.optInt("companyID")).put("deviceID", 0).put("type", "smartphone")
                .put("imei", "").put("imsi", "").put("state", "active").put("displayname", user.mUsername)
                .put("phonenumber", user.mProfile == null ? "" : user.mProfile.optString("mobilenumber"));
        mState.mTrackers.put(user.mTrackerID, tracker);
    }

    private JSONObject register(State.User user, String code) throws Exception {
        State.Group group = null;
        for (State.Group candidate : mState.mGroups.values())
            if (candidate.mJson.optString("siteCode").equalsIgnoreCase(code))
                group = candidate;
        if (group == null)
            throw new Failure(404);
        State.Member member = mState.member(user.mID, group.mID);
        if (member == null) {
            member = mState.addMember(user.mID, group.mID, group.mAuthorizationRequired);
            if (!member.mAwaiting)
                mState.notify(user.mID, 5, new JSONObject().put("authorized", true)
                        .put("siteName", group.mJson.optString("name")).put("siteID", group.mID));
            mServer.mFollowMe.refresh();
        }
        return mState.groupJson(group, member);
    }

    private void answer(State.User user, JSONObject answer) throws Exception {
        State.Member member = member(user, answer.getInt("siteID"));
        member.mAnswers.put(answer.getInt("questionID"), answer.optString("answer"));
        member.mChanged = mState.bump();
    }

    private JSONArray postHeaders(State.User user, int fromID, int limit, Set<Integer> groupIDs, boolean onLocation) throws JSONException {
        JSONArray headers = new JSONArray();
        for (State.Post p : mState.mPosts.descendingMap().values()) {
            if (limit > 0 && headers.length() >= limit)
                break;
            if (!p.mGroupTimeline && p.mData.optBoolean("receiveOnLocation") == onLocation && (fromID <= 0 || p.mID <= fromID)
                    && (groupIDs.isEmpty() || groupIDs.contains(p.mGroupID)) && mState.canSee(user, p))
                headers.put(new JSONObject().put("postID", p.mID).put("lastChangeDate", p.mChanged));
        }
        return headers;
    }

    /**
     * A group's own timeline: with a categoryID the posts of that category, without one the posts
     * that have none; index is the position in that list, newest first.
     */
    private JSONArray groupPostHeaders(State.User user, JSONObject d) throws JSONException {
        int category = d.has("categoryID") ? d.getInt("categoryID") : 0;
        List<State.Post> posts = new ArrayList<>();
        for (State.Post p : mState.mPosts.descendingMap().values())
            if (p.mGroupID == d.getInt("groupID") && p.mGroupTimeline && p.mCategoryID == category && mState.canSee(user, p))
                posts.add(p);
        JSONArray headers = new JSONArray();
        int index = d.optInt("index");
        int limit = d.optInt("limit");
        for (int i = index; i < posts.size() && (limit <= 0 || i < index + limit); i++)
            headers.put(new JSONObject().put("postID", posts.get(i).mID).put("index", i).put("lastChangeDate", posts.get(i).mChanged));
        return headers;
    }

    /**
     * Type-1 notifications (and e-mails when asked for) to the other members who can see the post.
     */
    private void announce(State.Post post, State.User author) throws JSONException {
        boolean anonymous = post.mData.optBoolean("anonymous");
        String name = mState.groupName(post.mGroupID);
        JSONObject data = new JSONObject().put("siteName", name).put("message", post.mData.optString("message"))
                .put("username", anonymous ? "" : author.mUsername).put("facebookID", anonymous ? "" : author.mFacebookID)
                .put("userID", anonymous ? 0 : author.mID).put("reportID", post.mID);
        for (State.Member m : mState.membersOf(post.mGroupID)) {
            State.User other = mState.mUsers.get(m.mUserID);
            if (other.mID == author.mID || !mState.canSee(other, post))
                continue;
            if (m.mNotify && !post.mData.optBoolean("receiveOnLocation"))
                mState.notify(other.mID, 1, data);
            if (m.mEmail && post.mData.optBoolean("emailPost"))
                mState.mail(other.mEmail, "New post in " + name, post.mData.optString("title") + "\n\n" + post.mData.optString("message"));
        }
    }

    private void updateForm(State.User user, JSONObject d) throws Exception {
        State.Post post = post(user, d.getInt("reportID"));
        if (post.mUserID != user.mID)
            throw new Failure(403);
        for (JSONObject answer : State.list(d.optJSONArray("formAnswers")))
            post.mAnswers.put(answer.getInt("questionID"), answer.optString("answer"));
        for (JSONObject attachment : State.list(d.optJSONArray("attachments")))
            post.mAttachments.add(mState.storeAttachment("reportattachmetns", attachment));
        JSONArray remove = d.optJSONArray("attachmentsToRemove");
        for (int i = 0; remove != null && i < remove.length(); i++)
            for (JSONObject attachment : new ArrayList<>(post.mAttachments))
                if (attachment.getString("serverFileName").equals(remove.getString(i)))
                    post.mAttachments.remove(attachment);
        if (d.has("location"))
            post.mData.put("location", d.get("location"));
        post.mChanged = mState.bump();
    }

    /**
     * Type-2 notifications go to the post's author, its followers and the author of the comment
     * replied to.
     */
    private void comment(State.User user, JSONObject d) throws Exception {
        State.Post post = post(user, d.getInt("reportID"));
        if (!post.mData.optBoolean("commentallowed", true))
            throw new Failure(403);
        State.Comment comment = new State.Comment();
        comment.mID = mState.nextID();
        comment.mPostID = post.mID;
        comment.mParentID = d.optInt("parentCommentID");
        comment.mUserID = user.mID;
        comment.mText = d.getString("comment");
        comment.mCreated = State.now();
        mState.mComments.put(comment.mID, comment);
        post.mChanged = mState.bump();
        Set<Integer> recipients = new LinkedHashSet<>();
        recipients.add(post.mUserID);
        recipients.addAll(post.mSubscribed);
        State.Comment parent = mState.mComments.get(comment.mParentID);
        if (parent != null)
            recipients.add(parent.mUserID);
        recipients.remove(user.mID);
        JSONObject data = new JSONObject().put("username", user.mUsername).put("comment", comment.mText)
                .put("facebookID", user.mFacebookID).put("userID", user.mID).put("reportID", post.mID);
        for (int id : recipients) {
            State.Member member = mState.member(id, post.mGroupID);
            if (member != null && member.mNotify && mState.canSee(mState.mUsers.get(id), post))
                mState.notify(id, 2, data);
        }
    }

    /**
     * A comment reported by the post's author or the group's administrator is removed.
     */
    private JSONObject reportComment(State.User user, int commentID) throws Exception {
        State.Comment comment = mState.mComments.get(commentID);
        if (comment == null || comment.mRemoved)
            throw new Failure(404);
        State.Post post = post(user, comment.mPostID);
        if (!comment.mReported.add(user.mID))
            throw new Failure(803);
        boolean removed = user.mID == post.mUserID || user.mID == group(post.mGroupID).mJson.optInt("userID");
        if (removed) {
            comment.mRemoved = true;
            post.mChanged = mState.bump();
        }
        return new JSONObject().put("removed", removed);
    }

    private Object chat(String method, String[] parts, String query, String authorization, JSONObject body) throws Exception {
        State.User user = mState.userBySession(authorization);
        if (user == null)
            return 401;
        String ids = parts.length > 1 ? parts[1] : "";
        String action = parts.length > 2 ? parts[2] : "";
        if (parts[0].equals("chatgroupheaders")) {
            JSONArray items = new JSONArray();
            for (State.ChatGroup group : mState.mChatGroups.values())
                if (group.mUsers.contains(user.mID))
                    items.put(new JSONObject().put("chatGroupID", group.mID).put("lastChangeDate", group.mChanged));
            return new JSONObject().put("items", items);
        }
        if (parts[0].equals("chatmessages")) {
            if (method.equals("PUT")) {
                for (String id : ids.split(",")) {
                    State.ChatMessage message = id.isEmpty() ? null : mState.mChatMessages.get(Long.parseLong(id));
                    if (message != null && mState.mChatGroups.get(message.mGroupID).mUsers.contains(user.mID))
                        message.mReadBy.add(user.mID);
                }
                return 200;
            }
            JSONArray messages = new JSONArray();
            for (State.ChatMessage message : mState.mChatMessages.values())
                if (!message.mReadBy.contains(user.mID) && mState.mChatGroups.get(message.mGroupID).mUsers.contains(user.mID))
                    messages.put(mState.chatMessageJson(message, false));
            return new JSONObject().put("messages", messages).put("messageIDsRemoved", new JSONArray(mState.mRemovedMessages));
        }
        if (method.equals("POST") && parts.length == 1)
            return createChatGroup(user, body);
        if (method.equals("GET") && action.isEmpty()) {
            JSONArray items = new JSONArray();
            for (String id : ids.split(",")) {
                State.ChatGroup group = id.isEmpty() ? null : mState.mChatGroups.get(Integer.parseInt(id));
                if (group != null && group.mUsers.contains(user.mID))
                    items.put(mState.chatGroupJson(group, user.mID));
            }
            return new JSONObject().put("items", items);
        }
        State.ChatGroup group = mState.mChatGroups.get(Integer.parseInt(ids));
        if (group == null || !group.mUsers.contains(user.mID))
            return 404;
        boolean ownerLeaves = method.equals("POST") && action.equals("leave") && group.mOwnerID == user.mID;
        if (method.equals("DELETE") && action.isEmpty() || ownerLeaves) {
            if (group.mOwnerID != user.mID)
                return 403;
            mState.mChatGroups.remove(group.mID);
            mState.mChatMessages.values().removeIf(m -> m.mGroupID == group.mID);
            for (int id : group.mUsers)
                if (id != user.mID)
                    mServer.mChat.sendTo(id, "chatGroupRemoved", new JSONObject().put("groupID", group.mID));
            return 200;
        }
        if (method.equals("POST") && action.equals("leave")) {
            group.mUsers.remove(user.mID);
            group.mChanged = mState.bump();
            for (int id : group.mUsers)
                mServer.mChat.sendTo(id, "removeChatGroupUser", new JSONObject().put("groupID", group.mID).put("userID", user.mID));
            return 200;
        }
        if (method.equals("POST") && action.equals("messages"))
            return sendChatMessage(user, group, body);
        if (method.equals("GET") && action.equals("messages")) {
            Map<String, String> params = new HashMap<>();
            for (String pair : (query == null ? "" : query).split("&"))
                if (pair.contains("="))
                    params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            long fromID = Long.parseLong(params.containsKey("fromID") ? params.get("fromID") : "0");
            int limit = Integer.parseInt(params.containsKey("limit") ? params.get("limit") : "40");
            JSONArray items = new JSONArray();
            for (State.ChatMessage message : mState.mChatMessages.descendingMap().values())
                if (message.mGroupID == group.mID && (fromID <= 0 || message.mID <= fromID) && items.length() < limit)
                    items.put(mState.chatMessageJson(message, false).put("read", message.mReadBy.contains(user.mID)));
            return new JSONObject().put("items", items);
        }
        return 404;
    }

    private JSONObject createChatGroup(State.User user, JSONObject body) throws JSONException {
        State.ChatGroup group = new State.ChatGroup();
        group.mID = mState.nextID();
        group.mSiteID = body.optInt("groupID");
        group.mOwnerID = user.mID;
        group.mDescription = body.optString("description");
        group.mPrivate = body.optBoolean("private");
        group.mChanged = mState.bump();
        group.mUsers.add(user.mID);
        for (int id : State.ints(body.optJSONArray("userIDs")))
            if (mState.mUsers.containsKey(id))
                group.mUsers.add(id);
        mState.mChatGroups.put(group.mID, group);
        for (int id : group.mUsers)
            if (id != user.mID)
                mServer.mChat.sendTo(id, "newChatGroup", mState.chatGroupJson(group, id));
        return mState.chatGroupJson(group, user.mID);
    }

    /**
     * Stores the message, relays it over the chat socket to every member (the sender's own socket
     * takes it as the server's receipt) and notifies the members who have not muted the chat.
     */
    private JSONObject sendChatMessage(State.User user, State.ChatGroup group, JSONObject body) throws JSONException {
        State.ChatMessage message = new State.ChatMessage();
        message.mID = mState.nextID();
        message.mSendID = body.optLong("sendID");
        message.mGroupID = group.mID;
        message.mUserID = user.mID;
        message.mText = body.optString("message");
        message.mDate = State.now();
        JSONArray attachments = body.optJSONArray("attachments");
        if (attachments != null && attachments.length() > 0)
            message.mAttachment = mState.storeAttachment("chatmessageattachments", attachments.getJSONObject(0));
        message.mReadBy.add(user.mID);
        mState.mChatMessages.put(message.mID, message);
        JSONObject relay = new JSONObject().put("sendID", message.mSendID).put("chatMessage", mState.chatMessageJson(message, true));
        JSONObject note = new JSONObject().put("username", user.mUsername).put("facebookID", user.mFacebookID)
                .put("userID", user.mID).put("groupID", group.mID);
        for (int id : group.mUsers) {
            mServer.mChat.sendTo(id, "newChatMessage", relay);
            if (id != user.mID && !group.mMuted.contains(id))
                mState.notify(id, 4, note);
        }
        return mState.chatMessageJson(message, false);
    }
}
