/*
 * Plays a second user's phone against the replacement server's HTTP API, so tests can chat with
 * the app from outside it. A phone comes only from login or register, because both read the user
 * ID and session token out of the server's reply. Every later call in chat goes through request
 * with that token as the Authorization header. request posts the JSON body, if there is one, and
 * treats any status other than exactly 200 as a failure. It then reads the whole reply and parses
 * it as a single JSON object.
 */
package dalnevo.twentyfourcoms.chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import replacement.server.ReplacementServer;

/**
 * The second party of a chat: another user's phone talking to the replacement server's HTTP API.
 */
class OtherPhone {
    /**
     * Paths are appended directly to this base, so every path passed in must start with "/".
     */
    private static final String SERVER = "http://127.0.0.1:" + ReplacementServer.HTTP_PORT;

    final int mUserID;
    private final String mSession;

    /**
     * getInt and getString throw when a key is absent, so a reply without userid or sessionToken
     * fails construction instead of leaving the fields unset.
     */
    private OtherPhone(JSONObject session) throws Exception {
        mUserID = session.getInt("userid");
        mSession = session.getString("sessionToken");
    }

    static OtherPhone login(String email, String password) throws Exception {
        return new OtherPhone(request("POST", "/login", null, new JSONObject().put("email", email).put("password", password)));
    }

    /** A new user who joins a group by its code. */
    static OtherPhone register(String email, String groupCode) throws Exception {
        // The account gets a fixed password. The follow-up appuser call carries the session in the
        // body as sessionKey, not as a header. Its reply is ignored, and only a non-200 status
        // makes register throw.
        OtherPhone phone = new OtherPhone(request("POST", "/registration", null,
                new JSONObject().put("email", email).put("password", "secret99")));
        request("POST", "/appuser", null, new JSONObject().put("header", "registerSite").put("sessionKey", phone.mSession)
                .put("data", new JSONObject().put("siteCode", groupCode)));
        return phone;
    }

    /**
     * With no user IDs the request still carries an empty userIDs array. The new chat's ID is read
     * from the groupID field of the reply.
     */
    int createChat(String name, boolean privateChat, int... userIDs) throws Exception {
        JSONArray ids = new JSONArray();
        for (int id : userIDs)
            ids.put(id);
        return chat("POST", "/chatgroups", new JSONObject().put("description", name).put("private", privateChat)
                .put("userIDs", ids)).getInt("groupID");
    }

    long send(int chatGroupID, String text) throws Exception {
        return chat("POST", "/chatgroups/" + chatGroupID + "/messages", new JSONObject().put("message", text)).getLong("messageID");
    }

    /** The chat group as the server holds it for this user, or null when the user is not in it. */
    JSONObject chatGroup(int chatGroupID) throws Exception {
        // optJSONObject(0) returns null on an empty items array, which is how the "not in it" case
        // reaches the caller.
        return chat("GET", "/chatgroups/" + chatGroupID, null).getJSONArray("items").optJSONObject(0);
    }

    /** The chat's messages, newest first. */
    JSONArray messages(int chatGroupID) throws Exception {
        // Only the first 100 messages come back, so a longer chat is cut off at that count.
        return chat("GET", "/chatgroups/" + chatGroupID + "/messages?limit=100", null).getJSONArray("items");
    }

    JSONObject chat(String method, String path, JSONObject body) throws Exception {
        return request(method, path, mSession, body);
    }

    /**
     * The Authorization header is set only when a token is given, so login and registration go out
     * without one. setDoOutput must come before getOutputStream for the body to be sent.
     */
    private static JSONObject request(String method, String path, String authorization, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null)
            connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // A 201 or 204 throws just like an error status, because only 200 passes.
        if (connection.getResponseCode() != 200)
            throw new IllegalStateException(method + " " + path + ": HTTP " + connection.getResponseCode());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] chunk = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the chunks accumulate in text
            // until then.
            for (int n; (n = in.read(chunk)) > 0; )
                text.write(chunk, 0, n);
        }
        // A reply that is empty or a JSON array makes this constructor throw, since only a
        // top-level object parses.
        return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }
}
