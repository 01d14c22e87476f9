/*
 * Part of the replacement server that stands in for the app's backend (which cannot be had).
 * Follow-me: the raw TCP location socket takes the app's binary location messages (one per fix,
 * each answered with a one-byte acknowledgement), and the follow-me websocket hands each tracker's
 * position to the users who receive locations from it. A linked tracker crossing a geofence makes
 * a type-8 notification.
 */
package replacement.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FollowMe extends SocketServer {

    /**
     * One identified follow-me link: its user and the trackers it has been shown.
     */
    private static class Viewer {
        int mUserID;
        Set<Integer> mShown = new HashSet<>();
    }

    private ServerSocket mLocationServer;
    final Set<Socket> mLocationClients = Collections.synchronizedSet(new HashSet<Socket>());

    FollowMe(ReplacementServer server, int port) {
        super(server, port);
    }

    /**
     * The only message a client sends: {"sessionKey": ...}. Answered with the identification and
     * the last known position of every tracker the user receives.
     */
    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            synchronized (mState) {
                if (conn.getAttachment() != null)
                    return;
                State.User user = mState.userBySession(new JSONObject(text).optString("sessionKey", null));
                send(conn, "identificationResponse", new JSONObject().put("success", user != null));
                if (user == null)
                    return;
                Viewer viewer = new Viewer();
                viewer.mUserID = user.mID;
                JSONArray cache = new JSONArray();
                for (State.Tracker tracker : mState.mTrackers.values())
                    if (mState.receives(user, tracker)) {
                        viewer.mShown.add(tracker.mJson.getInt("trackerID"));
                        if (tracker.mHasFix)
                            cache.put(mState.locationUpdate(tracker));
                    }
                conn.setAttachment(viewer);
                send(conn, "cache", cache);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After sharing or receiving settings or memberships changed: shows the trackers a link may
     * now see and takes away the ones it may no longer see.
     */
    void refresh() throws JSONException {
        for (WebSocket conn : getConnections()) {
            Viewer viewer = conn.getAttachment();
            if (viewer == null)
                continue;
            State.User user = mState.mUsers.get(viewer.mUserID);
            for (State.Tracker tracker : mState.mTrackers.values()) {
                int id = tracker.mJson.getInt("trackerID");
                boolean visible = user != null && mState.receives(user, tracker);
                if (visible && viewer.mShown.add(id) && tracker.mHasFix)
                    send(conn, "locationUpdate", mState.locationUpdate(tracker));
                else if (!visible && viewer.mShown.remove(id))
                    send(conn, "disconnectUpdate", new JSONObject().put("trackerId", id).put("userId", tracker.mJson.getInt("userID")));
            }
        }
    }

    private void fix(int trackerID, double lat, double lng, int battery, boolean charging) throws JSONException {
        State.Tracker tracker = mState.mTrackers.get(trackerID);
        if (tracker == null)
            return;
        tracker.mHasFix = true;
        tracker.mLatitude = lat;
        tracker.mLongitude = lng;
        tracker.mBattery = battery;
        tracker.mCharging = charging;
        tracker.mTime = State.now();
        for (WebSocket conn : getConnections()) {
            Viewer viewer = conn.getAttachment();
            State.User user = viewer == null ? null : mState.mUsers.get(viewer.mUserID);
            if (user != null && mState.receives(user, tracker)) {
                viewer.mShown.add(trackerID);
                send(conn, "locationUpdate", mState.locationUpdate(tracker));
            }
        }
        for (JSONObject link : mState.mGeoFenceLinks) {
            JSONObject fence = link.getInt("trackerID") == trackerID ? mState.geoFence(link.getInt("siteID"), link.getInt("geofenceID")) : null;
            if (fence == null)
                continue;
            boolean inside = State.inside(fence, lat, lng);
            Boolean before = tracker.mInside.put(fence.getInt("id"), inside);
            if (inside != (before != null && before))
                crossed(tracker, link.getInt("siteID"), fence, inside);
        }
    }

    /**
     * Goes to the fence's and the group's administrators and to the members who receive locations
     * there.
     */
    private void crossed(State.Tracker tracker, int siteID, JSONObject fence, boolean inside) throws JSONException {
        JSONObject data = new JSONObject().put("trackerName", tracker.mJson.getString("displayname"))
                .put("siteName", mState.groupName(siteID)).put("geofenceName", fence.getString("name"))
                .put("state", inside ? "inside" : "outside").put("siteID", siteID).put("geofenceID", fence.getInt("id"))
                .put("trackerID", tracker.mJson.getInt("trackerID")).put("latitude", tracker.mLatitude).put("longitude", tracker.mLongitude);
        for (State.Member member : mState.membersOf(siteID))
            if (member.mReceive || member.mUserID == fence.getInt("userID") || member.mUserID == mState.mGroups.get(siteID).mJson.optInt("userID"))
                mState.notify(member.mUserID, 8, data);
    }

    void startLocationServer(int port) throws IOException {
        mLocationServer = new ServerSocket();
        mLocationServer.setReuseAddress(true);
        mLocationServer.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = mLocationServer.accept();
                        mLocationClients.add(socket);
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                readLocations(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // closed by stopLocationServer
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "replacement-location");
        thread.setDaemon(true);
        thread.start();
    }

    void stopLocationServer() throws IOException {
        mLocationServer.close();
        synchronized (mLocationClients) {
            for (Socket socket : mLocationClients)
                socket.close();
        }
    }

    /**
     * Messages as the app's MessageFactory writes them: a length byte (17), version 2, type 1, the
     * tracker id (int32), a password checksum (int32), a 6-byte binary geohash and a byte with the
     * charging bit (msb) and the battery percentage.
     */
    private void readLocations(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (int length; (length = in.read()) >= 0; ) {
                byte[] message = new byte[length];
                in.readFully(message);
                if (length >= 17 && message[0] == 2 && message[1] == 1) {
                    double[] position = geohash(message, 10);
                    synchronized (mState) {
                        fix(ByteBuffer.wrap(message, 2, 4).getInt(), position[0], position[1], message[16] & 0x7f, (message[16] & 0x80) != 0);
                    }
                }
                out.write(1);
                out.flush();
            }
        } catch (Exception e) {
            // the app closed or dropped the link; it reconnects by itself
        } finally {
            mLocationClients.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Each byte holds four latitude bits (7, 5, 3, 1) and four longitude bits (6, 4, 2, 0), each the
     * upper or lower half of the remaining range; the position is the middle of the last range.
     */
    static double[] geohash(byte[] message, int offset) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        for (int i = 0; i < 6; i++)
            for (int bit = 7; bit > 0; bit -= 2) {
                halve(lat, (message[offset + i] >> bit & 1) == 1);
                halve(lng, (message[offset + i] >> (bit - 1) & 1) == 1);
            }
        return new double[]{(lat[0] + lat[1]) / 2, (lng[0] + lng[1]) / 2};
    }

    private static void halve(double[] range, boolean upper) {
        double middle = (range[0] + range[1]) / 2;
        if (upper)
            range[0] = middle;
        else
            range[1] = middle;
    }
}
