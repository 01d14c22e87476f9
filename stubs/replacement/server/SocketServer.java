/*
 * Part of the replacement server that stands in for the app's backend (which cannot be had).
 * What its two websockets share: the address on this machine and the server's state.
 */
package replacement.server;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

abstract class SocketServer extends WebSocketServer {

    final State mState;
    final CountDownLatch mStarted = new CountDownLatch(1);

    SocketServer(ReplacementServer server, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        mState = server.mState;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** A {"header", "data"} text frame; a link closed meanwhile reconnects and catches up. */
    static void send(WebSocket conn, String header, Object data) {
        try {
            conn.send(new JSONObject().put("header", header).put("data", data).toString());
        } catch (Exception e) {
            // the link closed meanwhile
        }
    }

    /**
     * The app drops a chat link after 30 s without text, ping or pong, and a follow-me link after
     * 70 s without text.
     */
    void keepAlive() {
        for (WebSocket conn : getConnections())
            send(conn, "ping", new JSONObject());
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
