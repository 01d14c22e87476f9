/*
 * Wraps one incoming text frame of the form {"header": ..., "data": {...}} and offers typed reads
 * of fields inside "data". Every reader catches its own exceptions, logs them and returns false, 0
 * or null, so callers only ever see default values, never errors.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.Log;

import org.json.JSONObject;

class WebSocketMessage {
	private static final String TAG = "WebSocketMessage";	
	
	private String mHeader;
	private JSONObject mDataObject;
	
	/**
	 * Returns null only when the text is not valid JSON. The instance is created before the keys
	 * are read, so a missing "header" still returns an object with both fields null, and a missing
	 * "data" returns one with only mDataObject null.
	 */
	public static WebSocketMessage newInstance(String message){
		WebSocketMessage newInstance = null;
		
		try {
			JSONObject json = new JSONObject(message);
			newInstance = new WebSocketMessage();
			newInstance.mHeader = json.getString("header");
			newInstance.mDataObject = json.getJSONObject("data");
		} catch (Exception e){
			Log.e(TAG, e.toString());
		}
		
		return newInstance;
	}
	
	public String getHeader(){
		return mHeader;
	}
	
	public JSONObject getDataObject(){
		return mDataObject;
	}
	
	/**
	 * A missing key, a value that is not a boolean, or a null mDataObject all give false, so false
	 * and "absent" look the same to the caller.
	 */
	public boolean getBoolean (String valueName) {
		boolean result = false;
		
		try {
			result = mDataObject.getBoolean(valueName);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
		
	}
	
	public JSONObject getJSONObject(String valueName){
		JSONObject object = null;
		
		try {
			object = mDataObject.getJSONObject(valueName);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return object;
	}
	
	/**
	 * Same fallback rule as getBoolean, with 0 as the default.
	 */
	public int getInt(String valueName) {
		int result = 0;
		
		try {
			result = mDataObject.getInt(valueName);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
		
	}
	
	public long getLong(String valueName) {
		long result = 0;
		
		try {
			result = mDataObject.getLong(valueName);
		} catch(Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return result;
		
	}

}
