package dalnevo.geohash;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;

/**
 * Handles socket connections and makes sure
 * the socket doesn't go into time out
 */
public class LocationSocket {

    private static final String TAG = "locationSocket";

    private final int TIMEOUT = 60000;
    private final int INTERVAL = 70000;
    private final long RECONNECTINTERVAL = 5000;

    private String mServerAddress;
    private int mPort;

    private Socket mSocket;
    private DataOutputStream mOS;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private Calendar mReceivedLastMessage;

    private Thread mThread;

    private TimeOutThread mTimoutThread;
    private boolean mConnected;
    private LocationSocketReconnectThread mReconnectThread = null;
    private boolean mDisconnectingSocket;
    private static boolean mActive;

    /**
     * Initialize socket class
     * @param serverAddress static server address
     * @param port static port
     */
    public LocationSocket(String serverAddress, int port){
        mServerAddress = serverAddress;
        mPort = port;
        mHandlerThread = new HandlerThread("locationsocket-thread");
        mHandlerThread.start();
        mReceivedLastMessage = Calendar.getInstance();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Start a new connection
     */
    public synchronized void connect(){
        if(mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket socket = null;
                    try {
                        socket = new Socket(mServerAddress, mPort);
                        mSocket = socket;
                        mSocket.setKeepAlive(true);
                        mOS = new DataOutputStream(mSocket.getOutputStream());
                        mConnected = true;
                        //start the timeout thread before entering the receiver loop
                        mTimoutThread = new TimeOutThread();
                        mTimoutThread.start();

                        //start the receiver loop
                        start(new DataInputStream(mSocket.getInputStream()));
                    } catch (Exception e) {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException ex) {
                                Log.e(TAG, "Error while closing socket", ex);
                            }
                        }
                        synchronized (LocationSocket.this) {
                            //a time-out reconnect may already have started a newer connection
                            if (mThread == null || mThread == Thread.currentThread()) {
                                socketDisconnected();
                            }
                        }
                        Log.e(TAG, "error connecting to socket " + e.toString());
                    }
                }
            });
            mThread.start();
        }
    }

    /**
     * disconnects the socket connection
     */
    public synchronized void disconnect(){
        if(mSocket != null) {
            final Socket socket = mSocket;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Log.e(TAG, "Error while disconnecting", ex);
                        }
                        if(mSocket == socket) {
                            mSocket = null;
                        }
                    }
                }
            });
        }
        mThread = null;
        mConnected = false;

        Log.d(TAG, "disconnected");
    }

    /**
     * sets the status of the service active
     * @param active whether the service is active
     */
    public void setActive(boolean active){
        mActive = active;
    }

    /**
     * called when the socket is disconnected, starts a reconnect thread
     * to make sure the socket gets connected again
     */
    private void socketDisconnected(){
        mConnected = false;
        mThread = null;
        //only start a reconnect thread if there isn't one running yet
        if(!mDisconnectingSocket && mReconnectThread == null){
            startLocationSocketReconnectThread();
        }
    }

    private void startLocationSocketReconnectThread(){
        mReconnectThread = new LocationSocketReconnectThread();
        mReconnectThread.start();
    }

    /**
     * thread that checks if the socket is connected every interval
     * if it isnt connected it will try to reconnect
     */
    private class LocationSocketReconnectThread extends Thread {

        public void run () {
            Log.d(TAG, "Entering reconnect thread");
           while(!isConnected() && !mDisconnectingSocket && mActive){
               try {
                   sleep (RECONNECTINTERVAL);
                   Log.d(TAG, "LocationSocket not connected try to reconnect");
                   connect();
               } catch (InterruptedException e) {
                   throw new RuntimeException ("waiting thread sleep() has been interrupted");
               }
           }

            try {
                Log.d(TAG, "stopping reconnect thread");
                mReconnectThread = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Thread that checks if the last time a message was
     * received is not older of the timout
     */
    private class TimeOutThread extends Thread {

        public void run () {
            Log.d(TAG, "Entering time out thread");
            while(isConnected()) {
                try {
                    sleep(INTERVAL);
                    if ((Calendar.getInstance().getTimeInMillis() - mReceivedLastMessage.getTimeInMillis()) > TIMEOUT) {
                        Log.d(TAG, "No message received on location socket. Time out!");
                        disconnect();
                        connect();

                        break;
                    } else {
                        Log.d(TAG, "message received on location sockets no time out");
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("waiting thread sleep() has been interrupted");
                }
            }

            try {
                Log.d(TAG, "stopping time out thread");
                mTimoutThread = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Write a message to the output stream
     * @param message the bytes to send
     */
    public void sendMessage(final byte[] message) {
        if (isConnected()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mOS.write(message);
                        mOS.flush();
                        Log.d(TAG, "message send");
                    } catch (Exception e) {
                        Log.e(TAG, "error sending message " + e.toString());
                        disconnect();
                    }
                }
            });
        }
    }

    public boolean isConnected(){
        return mConnected;
    }

    /**
     * Start reading the socket input stream
     * @param is input stream
     * @throws IOException
     */
    private void start(DataInputStream is) throws IOException {
        while(is.available() != -1){
            if(is.readBoolean()) {
                mReceivedLastMessage = Calendar.getInstance();
                Log.d(TAG, "received message");
            }
        }
    }
}
