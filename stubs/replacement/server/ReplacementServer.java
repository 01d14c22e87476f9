/*
 * Stands in for the app's backend, which cannot be had: a small working server on 127.0.0.1 that
 * does the work from the app's own requests. HTTP on 18080 (flat login requests, the envelope
 * URLs, chat REST, files, IRIS under /iris), chat websocket ws://127.0.0.1:18081/chat, follow-me
 * websocket ws://127.0.0.1:18082/followme, raw TCP location socket 18083. State is in memory and
 * starts from a seed file (seed.json beside this file).
 *
 * Run on its own: java -cp <class path> replacement.server.ReplacementServer [seed.json]
 * In tests: ReplacementServer.start(seedJson) once per JVM, reset(seedJson) between tests.
 */
package replacement.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {

    public static final int HTTP_PORT = 18080;
    public static final int CHAT_PORT = 18081;
    public static final int FOLLOWME_PORT = 18082;
    public static final int LOCATION_PORT = 18083;
    public static final String DEFAULT_SEED = "stubs/replacement/server/seed.json";

    private static ReplacementServer sInstance;

    final State mState = new State();
    ChatSocket mChat;
    FollowMe mFollowMe;
    private HttpServer mHttp;
    private ScheduledExecutorService mTimer;

    private ReplacementServer() {
    }

    /**
     * Starts the server with this seed, or, when it already runs in this JVM (the ports are fixed),
     * resets it to the seed.
     */
    public static synchronized ReplacementServer start(String seedJson) throws Exception {
        if (sInstance != null) {
            sInstance.reset(seedJson);
            return sInstance;
        }
        ReplacementServer server = new ReplacementServer();
        server.mState.load(new JSONObject(seedJson));
        server.open();
        sInstance = server;
        return server;
    }

    /**
     * Starts it with the seed file in the project (the working directory is the project root).
     */
    public static ReplacementServer start() throws Exception {
        return start(readSeed(DEFAULT_SEED));
    }

    public static String readSeed(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static synchronized void stop() throws Exception {
        if (sInstance == null)
            return;
        sInstance.mTimer.shutdownNow();
        sInstance.mHttp.stop(0);
        sInstance.mChat.stop(1000);
        sInstance.mFollowMe.stop(1000);
        sInstance.mFollowMe.stopLocationServer();
        sInstance = null;
    }

    /**
     * Replaces all state with the seed. Open socket links are closed, so the app reconnects and
     * identifies again (its old session is gone).
     */
    public void reset(String seedJson) throws JSONException {
        synchronized (mState) {
            mState.load(new JSONObject(seedJson));
        }
        for (WebSocket conn : mChat.getConnections())
            conn.close();
        for (WebSocket conn : mFollowMe.getConnections())
            conn.close();
    }

    private void open() throws Exception {
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replacement-server");
                thread.setDaemon(true);
                return thread;
            }
        };
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        mHttp.createContext("/", new HttpApi(this));
        mHttp.setExecutor(Executors.newCachedThreadPool(daemons));
        mHttp.start();
        mChat = new ChatSocket(this, CHAT_PORT);
        mFollowMe = new FollowMe(this, FOLLOWME_PORT);
        mChat.start();
        mFollowMe.start();
        mChat.mStarted.await(10, TimeUnit.SECONDS);
        mFollowMe.mStarted.await(10, TimeUnit.SECONDS);
        mFollowMe.startLocationServer(LOCATION_PORT);
        mTimer = Executors.newSingleThreadScheduledExecutor(daemons);
        mTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                mChat.keepAlive();
                mFollowMe.keepAlive();
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * The e-mails the server would have sent ({to, subject, body}): forgotten-password temporary
     * passwords, group invitations, posts sent by e-mail.
     */
    public List<JSONObject> mails() {
        synchronized (mState) {
            return new ArrayList<>(mState.mMails);
        }
    }

    public boolean isAlarmActive(int userID) {
        synchronized (mState) {
            State.User user = mState.mUsers.get(userID);
            return user != null && user.mAlarmActive;
        }
    }

    /**
     * The push token the app uploaded with setDevice, or null.
     */
    public String deviceToken(int userID) {
        synchronized (mState) {
            State.User user = mState.mUsers.get(userID);
            return user == null ? null : user.mDeviceToken;
        }
    }

    /**
     * How many location socket links are open.
     */
    public int locationLinks() {
        return mFollowMe.mLocationClients.size();
    }

    /**
     * The last position the server holds for a tracker ({latitude, longitude}), or null.
     */
    public double[] trackerPosition(int trackerID) {
        synchronized (mState) {
            State.Tracker tracker = mState.mTrackers.get(trackerID);
            return tracker == null || !tracker.mHasFix ? null : new double[]{tracker.mLatitude, tracker.mLongitude};
        }
    }

    /**
     * A group's geofences as the server holds them ({id, userID, name, points}).
     */
    public List<JSONObject> geoFences(int groupID) throws JSONException {
        synchronized (mState) {
            State.Group group = mState.mGroups.get(groupID);
            return State.list(group == null ? null : group.mJson.optJSONArray("geofences"));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        start(readSeed(args.length > 0 ? args[0] : DEFAULT_SEED));
        System.out.println("Replacement server: http://127.0.0.1:" + HTTP_PORT + ", ws://127.0.0.1:" + CHAT_PORT
                + "/chat, ws://127.0.0.1:" + FOLLOWME_PORT + "/followme, tcp 127.0.0.1:" + LOCATION_PORT);
        Thread.currentThread().join();
    }
}
