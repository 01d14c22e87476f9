/*
 * Builds the outgoing chat commands as JSON envelopes of the form {"header": name, "data": {...}}.
 * Each public builder fills a fresh data object with its arguments and hands it to createMessage,
 * which adds the header. Every builder returns null instead of throwing when building fails, so
 * the caller must check for null before sending. None of them send anything; they only produce the
 * object.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class WebSocketMessageBuilder {
	
	/**
	 * Unlike the other builders, a failure here returns null without writing anything to the log.
	 */
	static JSONObject identificationRequest(String sessionKey){

		JSONObject dataObject;
		
		JSONObject object = null;
		try {
			dataObject = new JSONObject();
			dataObject.put("sessionKey", sessionKey);
			object = createMessage("identificationRequest", dataObject);
		} catch (Exception e){}
		return object;
		
	}
	
	/**
	 * The header sent is "messageReceive", not the method name; the server matches on the header
	 * string.
	 */
	static JSONObject setMessageReceived(long sendID) {
		JSONObject object = null;
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("sendID", sendID);
			object = createMessage("messageReceive", data);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;
		
	}
	
	static JSONObject addUserToChatGroup (int groupID, int userID) {
		JSONObject object = null;
		JSONObject dataObject;

		try {
			dataObject = new JSONObject();
			dataObject.put("groupID", groupID);
			dataObject.put("userID", userID);
			object = createMessage("addUserToChatGroup", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	static JSONObject removeUserFromChatGroup (int groupID, int userID) {
		JSONObject object = null;
		JSONObject dataObject;

		try {
			dataObject = new JSONObject();
			dataObject.put("groupID", groupID);
			dataObject.put("userID", userID);
			object = createMessage("removeUserFromChatGroup", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	/**
	 * The IDs are copied in array order, so {4, 9} becomes "messageIDs": [4, 9]. An empty array
	 * still produces a valid message with an empty list. A null array throws inside the try and
	 * the method returns null.
	 */
	static JSONObject setChatMessageRead (int[] messageIDs) {
		JSONObject object = null;
		JSONObject dataObject;
		JSONArray messageArray;
		
		try {
			dataObject = new JSONObject();
			messageArray = new JSONArray();

			for(int i = 0; i < messageIDs.length; i++){
				messageArray.put(messageIDs[i]);
			}
			
			dataObject.put("messageIDs", messageArray);
			object = createMessage("setRead", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	/**
	 * This shares the "setRead" header with setChatMessageRead. The two requests differ only in
	 * their payload: a "groupID" here, a "messageIDs" list there.
	 */
	static JSONObject setChatGroupRead (int groupID) {
		JSONObject object = null;
		JSONObject dataObject;
		
		try {
			dataObject = new JSONObject();
			
			dataObject.put("groupID", groupID);
			object = createMessage("setRead", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	static JSONObject setGroupNotification (int groupID, boolean enabled) {
		JSONObject object = null;
		JSONObject dataObject;

		try {
			dataObject = new JSONObject();
			dataObject.put("groupID", groupID);
			dataObject.put("enabled", enabled);
			object = createMessage("setGroupNotification", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	/**
	 * typeStart and typeStop carry the same payload, a single "groupID"; the header alone tells
	 * the server whether typing began or ended.
	 */
	static JSONObject typeStart (int groupID){
		JSONObject object = null;
		JSONObject dataObject;
		
		try {
			dataObject = new JSONObject();
			
			dataObject.put("groupID", groupID);
			object = createMessage("typeStart", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;
	}
	
	static JSONObject typeStop (int groupID){
		JSONObject object = null;
		JSONObject dataObject;
		
		try {
			dataObject = new JSONObject();
			
			dataObject.put("groupID", groupID);
			object = createMessage("typeStop", dataObject);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;
	}
	
	static JSONObject removeChatMessage (long chatMessageID) {
		JSONObject object = null;
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("messageID", chatMessageID);
			object = createMessage("removeChatMessage", data);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return object;

	}
	
	/**
	 * The image string is stored as given, so it must already be base64 text. Nothing here encodes
	 * it or checks it.
	 */
	static JSONObject setChatGroupPicture (int groupID, String base64ImageData) {
		JSONObject result = null;
		JSONObject data;

		try {
			data = new JSONObject();
			data.put("groupID", groupID);
			data.put("imageData", base64ImageData);
			
			result = createMessage("setChatGroupPicture", data);
		} catch (Exception e) {
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}

		return result;
		
	}

		
	/**
	 * Shared by every builder. The header is the only field the builders vary outside "data", so
	 * the command name passed here must match what the server expects.
	 */
	private static JSONObject createMessage(String header, JSONObject dataObject){
		JSONObject object = null;
		
		try {
			object = new JSONObject();
			object.put("header", header);
			object.put("data", dataObject);
		} catch (Exception e){
			Log.e(WebSocketMessageBuilder.class.getSimpleName(), e.toString());
		}
		
		return object;
	}
}
