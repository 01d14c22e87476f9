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

abstract class SocketServer extends WebSocketServer {

    final State mState;
    final CountDownLatch mStarted = new CountDownLatch(1);

    SocketServer(ReplacementServer server, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        mState = server.mState;
        setReuseAddr(true);
        setDaemon(true);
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
