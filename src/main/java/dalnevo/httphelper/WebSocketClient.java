package dalnevo.httphelper;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Websocket client of the chat and follow-me sockets. The protocol is handled by Java-WebSocket
 * (org.java_websocket); this class only passes its events on to a Listener.
 * connect, send and disconnect return at once: the connection runs on its own thread and every
 * callback arrives on that thread. A client connects once; after a disconnect or an error its
 * owner builds a new one.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onPong(String message);

        void onPing();

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final Listener mListener;
    private final org.java_websocket.client.WebSocketClient mSocket;
    private boolean mConnectCalled = false;
    private volatile boolean mDisconnectCalled = false;
    /**
     * Set by the first onError or onDisconnect, so a failure is reported once.
     */
    private volatile boolean mEnded = false;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mListener = listener;

        Map<String, String> headers = new HashMap<>();
        for (BasicNameValuePair header : extraHeaders) {
            headers.put(header.getName(), header.getValue());
        }

        mSocket = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // A disconnect asked for while connecting closes the link as soon as it is open.
                if (mDisconnectCalled) {
                    close();
                } else {
                    mListener.onConnect();
                }
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata frame) {
                // The super class answers with a pong.
                super.onWebsocketPing(conn, frame);
                mListener.onPing();
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata frame) {
                super.onWebsocketPong(conn, frame);
                mListener.onPong(Charset.forName("UTF-8").decode(frame.getPayloadData()).toString());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!mEnded) {
                    mEnded = true;
                    mListener.onDisconnect(code, reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                if (!mEnded) {
                    mEnded = true;
                    mListener.onError(ex);
                    // A failed client is not used again, so its link is closed too.
                    close();
                }
            }
        };
    }

    /**
     * Starts connecting on a thread of its own. Later calls do nothing.
     */
    public synchronized void connect() {
        if (!mConnectCalled) {
            mConnectCalled = true;
            mSocket.connect();
        }
    }

    public void disconnect() {
        mDisconnectCalled = true;
        mSocket.close();
    }

    /**
     * Queues a text frame; the connection thread writes it.
     */
    public void send(String message) {
        mSocket.send(message);
    }

    public boolean isConnected() {
        return mSocket.isOpen();
    }
}
