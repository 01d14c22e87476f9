/*
 * Keeps one WebSocket open to the follow-me server and turns incoming frames into
 * FollowMeSocketListener callbacks: location updates, cached batches and removed trackers. The
 * connection state is a static flag shared by every instance. connectClient builds and opens the
 * socket; on connect the socket sends the session key and starts a watchdog thread. The watchdog,
 * a socket error or a failed identification all lead to webSocketDisconnected, which closes the
 * client. Unless disconnectClient has set mTerminatingService, it then starts a thread that
 * retries every five seconds while the app is marked active.
 */
package dalnevo.twentyfourcoms.library.followme;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import dalnevo.httphelper.WebSocketClient;
import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.DateFormats;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.URLManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowMeSocket {
	
	private static final String TAG = "FollowMeSocket";
	
	/**
	 * This flag, mFirstRun and mAppActive are static, so they are shared by every FollowMeSocket
	 * instance, not held per object.
	 */
	private static boolean mServiceActive = false;
	private static boolean mFirstRun = true;
	private static boolean mAppActive;
	private Context mContext;
	private WebSocketClient mClient;
	private static boolean mWebSocketConnected = false;
	private FollowMeSocketListener mListener;

	//thread used when trying to reconnect webSocket
	private WebSocketReconnectThread mReconnectThread = null;
	//thread checking for web socket time out
	private TimeOutThread mTimOutThread = null;
	
	
	private boolean mTerminatingService = false;
	/**
	 * Set by every incoming text frame and cleared by the watchdog at the start of each wait; this
	 * is the watchdog's only sign of life.
	 */
	private boolean mMessageReceived;
	
	
	//time out in ms without any received message
	private final long TIMEOUT = 70000; 
	
	//rate in ms to try and reconnect TCP socket webSocket
	private final long RECONNECTINTERVAL = 5000;
	
	public FollowMeSocket(Context context){
		mContext = context;


		initWebSocket();
		
	}

	public interface FollowMeSocketListener {
		abstract void locationUpdate(FollowMeUser followMeUser);
		abstract void onConnected();
		abstract void onDisconnected();
		abstract void trackerRemoved(int trackerID, int userID);
	}
	
	public boolean isConnected(){
		return mWebSocketConnected;
	}

	/**
	 * Only builds the client; it does not connect. It does nothing while the shared flag says
	 * connected. Any exception, for example from URI.create on a bad URL, leaves mClient null,
	 * which connectClient and the reconnect thread both check.
	 */
	private void initWebSocket(){
		try {
			if(!mWebSocketConnected){
				String uri = URLManager.getFollowMeWebSocketURL();

				List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();

				mClient = new WebSocketClient(URI.create(uri), new WebSocketClient.Listener() {
					@Override
					public void onConnect() {
						Log.d(TAG, "WebSocket Connected!");
						connected();
					}

					@Override
					public void onMessage(String message) {
						Log.d(TAG, String.format("Got message on webSocket: %s", message));
						// This is set before parsing, so any frame counts as activity for the
						// watchdog, even one with an unknown header or bad JSON.
						mMessageReceived = true; 
						
						try {
						
							JSONObject receivedMessage = new JSONObject(message);
								
							String header = receivedMessage.getString("header");
								
							JSONObject data = null;
							
							if(header.equals("identificationResponse")){
							
								// A null or missing "data", or "success" set to false, counts as a
								// rejected session. The app is told by local broadcast and the
								// socket is torn down, which starts a reconnect unless the service
								// is terminating.
								if(!receivedMessage.isNull("data")) {
									data = receivedMessage.getJSONObject("data");
								}
								
								if(data != null && data.getBoolean("success") == true) {
									
									//app opened for first time
									if (mFirstRun){
										mFirstRun = false;
									}
								} else {
									reportSessionTimeout();
									webSocketDisconnected();
								}
							} else if (header.equals("locationUpdate")){

								data = receivedMessage.getJSONObject("data");
								FollowMeUser user = parseLocationUpdate(data);

								if(user != null && mListener != null){
									mListener.locationUpdate(user);
								}

							} else if (header.equals("cache")) {
								// A cache frame carries an array of the same entries as a single
								// locationUpdate. Each entry is parsed and passed on one at a
								// time, and entries that fail to parse are skipped.
								JSONArray data2 = null;
								data2 = receivedMessage.getJSONArray("data");
								
								for(int i = 0; i < data2.length(); i++) {
									
									FollowMeUser user = parseLocationUpdate(data2.getJSONObject(i));
									
									if(user != null && mListener != null){
										mListener.locationUpdate(user);
									}
								}
								
								
								
							} else if (header.equals("disconnectUpdate")){


								data = receivedMessage.getJSONObject("data");
								// These keys end in "Id", unlike the "tracker" key read in
								// location updates.
								int trackerID = data.getInt("trackerId");
								int userID = data.getInt("userId");
								if(mListener != null) {
									mListener.trackerRemoved(trackerID, userID);
								}
							} else if (header.equals("ping")){
								//keep web socket alive
							} else {
								Log.d(TAG, String.format("unknown header: %s", header));
							}
						} catch (Exception e){
							Log.e(TAG, e.toString());
						}
					}
					
					public void onMessage(byte[] data) {
					}

					@Override
					public void onPong(String arg0) {
						Log.d(TAG, "received pong");
					}

					@Override
					public void onPing() {
						Log.d(TAG, "received ping");
					}

					@Override
					public void onDisconnect(int code, String reason) {
						Log.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
						webSocketDisconnected();
					}

					@Override
					public void onError(Exception error) {
						Log.e(TAG, "Error!", error);
						webSocketDisconnected();
					}
				}, extraHeaders);

			}

		} catch (Exception e) {
			mClient = null;
		}
	}

	private synchronized static void setWebSocketConnected(boolean isConnected){
		mWebSocketConnected = isConnected;
	}

	private void webSocketDisconnected(){
		// mClient is cleared before the old client is closed, so that initWebSocket and
		// connectClient, when they next run, build a fresh client instead of reusing the closing
		// one.
		setWebSocketConnected(false);
		WebSocketClient oldClient = mClient;
		mClient = null;
		if (oldClient != null) {
			try {
				oldClient.disconnect();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}

		if(mTimOutThread != null) {
			// This clears mTimOutThread, so the running watchdog exits at its next check instead
			// of tearing down a later connection.
			mTimOutThread.stopThread();
		}
		
		// Only the check and start are locked: the socket library calls back while holding its
		// own lock, which the disconnect above needs.
		synchronized (this) {
			if(!mTerminatingService && mReconnectThread == null){
				startWebSocketReconnectThread();
			}
		}

	}
	
	private void reportSessionTimeout(){
		BroadCastHelper.sendLocalBroadCast(mContext, new Intent ("dalnevo.24coms.sessiontimeout"));
	}

	/**
	 * mTerminatingService is set before disconnecting, so the resulting onDisconnect does not
	 * start a reconnect thread. Apart from setting that flag, the method does nothing unless the
	 * socket is marked connected.
	 */
	public void disconnectClient (){

		mTerminatingService = true;
		if (mWebSocketConnected == true) {
			try {
				if (mClient != null) {
					mClient.disconnect();


				}

				setWebSocketConnected(false);
				
				if(mListener != null){
					mListener.onDisconnected();
				}
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * This clears the terminating flag so that later drops reconnect again. It reuses an existing
	 * client and builds one only when there is none.
	 */
	public void connectClient(){
		mTerminatingService = false;
		
		if (mWebSocketConnected == false) {
		
			if(mClient == null) {
				initWebSocket();
			}
			
			if(mClient != null) {
				mClient.connect();
			}
		}
	}
	
	private void connected () {
		// The flag must be set first, because sendMessage refuses to send unless it is true. The
		// session key is therefore sent before the listener hears onConnected.
		setWebSocketConnected(true);
		
		try{
			sendMessage(createAuthMessage());
		} catch(Exception e){
			Log.e(TAG, e.toString());
		}
		
		if(mTimOutThread == null) {
			mTimOutThread = new TimeOutThread();
			mTimOutThread.start();
		}
		
		if(mListener != null){
			mListener.onConnected();
		}
	}
	
	private JSONObject createAuthMessage() {
		JSONObject object = null;
		
		try {
			object = new JSONObject();
			object.put("sessionKey", SessionManager.getAuthKey(mContext));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	    
		return object;
		
	}
	
	/**
	 * The "location" object, latitude, longitude, "timestamp" and "tracker" are required; a
	 * missing one returns null. Speed, battery level, heading and altitude fall back to 0 when
	 * they are null or absent, and the name falls back to "smartphone". getInt truncates decimals,
	 * so a speed of 12.7 becomes 12.
	 */
	private FollowMeUser parseLocationUpdate(JSONObject responseBody) {
		FollowMeUser user = null;
		

		try {
			user = new FollowMeUser();
			
			Location loc = new Location("");
			JSONObject location = responseBody.getJSONObject("location");
			
			loc.setLatitude(location.getDouble("latitude"));
			loc.setLongitude(location.getDouble("longitude"));
				
			loc.setTime(DateFormats.getStandardDateFormat().parse(responseBody.getString("timestamp")).getTime());
				
			user.mLocation = loc;
			
			user.mDisplay = true;
			user.mTrackerID = responseBody.getInt("tracker");
			
			
			if(!responseBody.isNull("speed")) {
				user.mSpeed = responseBody.getInt("speed");
			} else {
				user.mSpeed = 0;
			}
			
			if(!responseBody.isNull("batteryLevel")){
				user.mBatteryLevel = responseBody.getInt("batteryLevel");
			} else {
				user.mBatteryLevel = 0;
			}
			
			// When "charging" is null or absent, mCharging keeps the FollowMeUser default.
			if(!responseBody.isNull("charging")){
				user.mCharging = responseBody.getBoolean("charging");
			}
			
			if(!responseBody.isNull("heading")){
				user.mHeading = responseBody.getInt("heading");
			} else {
				user.mHeading = 0;
			}
			
			if(location.isNull("altitude")){
				user.mAltitude = 0;
			} else {
				user.mAltitude = location.getInt("altitude");
			}
			
			if (responseBody.isNull("name")){
				user.mDisplayName = "smartphone";
			} else {
				user.mDisplayName = responseBody.getString("name");
			}
				
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			user = null;
		}
		
		return user;
	}

	public void setFollowMeListener(FollowMeSocketListener listener){
		mListener = listener;
	}
	
	/**
	 * Static method to check if the service is currently active.
	 * @return <code>true</code> if service active
	 */
	public static boolean isActive() {
		return mServiceActive;
	}

	private void startWebSocketReconnectThread(){
		mReconnectThread = new WebSocketReconnectThread();
		mReconnectThread.start();
	}
	
	private class WebSocketReconnectThread extends Thread {
		public void run() {
			Log.d(TAG, "Entering thread");

			// The first attempt comes one interval (5 s) after the drop. The loop keeps trying
			// only while setAppActive(true) is in effect; once the app is inactive, the thread
			// ends and nothing retries until the next disconnect starts a new one.
			while (mWebSocketConnected == false && 
					      mTerminatingService == false &&
					        mAppActive == true) {
				try {
					sleep(RECONNECTINTERVAL);

					Log.d("WebSocket reconnect", "WebSocket not connected try to reconnect");

					// initWebSocket builds a new client only while the socket is not marked
					// connected, so each pass replaces the client that failed to connect.
					initWebSocket();
					
					if(mClient != null){
						Log.d("WebSocket reconnect", "Client null, unable to connect");
						mClient.connect();
					}

				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}

			try {
				Log.d("WebSocket reconnect", "WebSocket connected stopping thread");
				// Clearing the field lets the next webSocketDisconnected start a new reconnect
				// thread.
				mReconnectThread = null;
			}
			catch(Throwable t){
				Log.e(TAG, t.toString());
			}
		}
	}

	private class TimeOutThread extends Thread {
		public void run() {
			Log.d(TAG, "Entering time out thread");

			while (mWebSocketConnected == true && 
				      mTerminatingService == false &&
				        mTimOutThread == this) {
				try {
					// Each window is TIMEOUT (70 s) long, and the flag is cleared when it starts.
					// If a message arrives right after the clear and nothing follows, the silence
					// is caught only at the end of the next window, about 140 s after that
					// message.
					mMessageReceived = false;
					sleep(TIMEOUT);

					// Another thread may have replaced or stopped this watchdog while it slept; in
					// that case it must not tear down the connection.
					if(mTimOutThread != this){
						break;
					}

					if(mMessageReceived == false){
						Log.d(TAG, "No message received. Time out!");;
						webSocketDisconnected();
					} else {
						Log.d(TAG, "message received no time out");
					}
					

				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			Log.d(TAG, "stopping time out thread");

			try {
				Log.d("WebSocket timout thread", "WebSocket no longer connected stopping thread");
				// The field is cleared only if it still points to this thread, so a watchdog that
				// exits late never removes its replacement.
				if(mTimOutThread == this) {
					mTimOutThread = null;
				}
			}
			catch(Throwable t){
				Log.e(TAG, t.toString());
			}
		}

		void stopThread(){
			try {
				Log.d("WebSocket reconnect", "WebSocket connected stopping thread");
				mTimOutThread = null;
			}
			catch(Throwable t){
				Log.e(TAG, t.toString());
			}
		}
	}

	public static synchronized void setAppActive(boolean active){
		mAppActive = active;
	}

	/**
	 * Throws when the socket is not marked connected or no client exists, so the caller decides
	 * whether to log or drop the message.
	 */
	private void sendMessage(JSONObject message) throws Exception  {
		if(mWebSocketConnected && mClient != null){
			mClient.send(message.toString());
		} else {
			Log.d(TAG, "not sending message, connection not active");
			throw new Exception("web socket not connected");

			
		}
	}
}
