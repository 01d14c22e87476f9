/*
 * Turns chat payload objects received from the server into ChatGroup, ChatMessage, Attachment and
 * User instances by writing their fields directly. Each parser is all-or-nothing: any required key
 * that is missing or has the wrong type makes it log the error and return null. parseChatGroup and
 * parseChatMessageSend call the smaller parsers for nested users and attachments.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.Log;

import dalnevo.twentyfourcoms.library.DateFormats;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

class WebSocketMessageParser {
	
	
	/**
	 * The server's "groupID" goes into mChatGroupID and "siteID" into mGroupID. mUsers stays unset
	 * when "users" is absent. Because parseUser returns null on failure, the list can hold null
	 * entries.
	 */
	static ChatGroup parseChatGroup(JSONObject groupData) {
		ChatGroup chatGroup = null;
		
		try {
			chatGroup = new ChatGroup();
			
			chatGroup.mChatGroupID = groupData.getInt("groupID");
			chatGroup.mGroupID = groupData.getInt("siteID");
			chatGroup.mDescription = groupData.getString("description");
			chatGroup.mOwnerUserID = groupData.getInt("ownerUserID");
			chatGroup.mPrivate = groupData.getBoolean("private");
			chatGroup.mOrganisationChat = groupData.getBoolean("organisationChat");
			chatGroup.mHasIcon = groupData.getBoolean("hasIcon");
			chatGroup.mNotificationEnabled = groupData.getBoolean("notificationEnabled");
			// The parsed date is stored in seconds, not milliseconds. For example,
			// 1,500,000,000,000 ms becomes 1,500,000,000.
			chatGroup.mLastChangeDate = DateFormats.getStandardDateFormat().parse(groupData.getString("lastChangeDate")).getTime()/1000;
			
			if(groupData.has("users")) {
				JSONArray usersArray = groupData.getJSONArray("users");
				
				chatGroup.mUsers = new ArrayList<User>(usersArray.length());
				
				for(int i = 0; i < usersArray.length(); i++){
					chatGroup.mUsers.add(i, parseUser(usersArray.getJSONObject(i)));
				}
			}
		} catch(Exception e){
			Log.e(WebSocketMessageParser.class.getSimpleName(), e.toString());
			chatGroup = null;
		}
		
		return chatGroup;
	}
	
	/**
	 * A message that arrives this way is marked read, received and received-by-server at once. Its
	 * date is kept in milliseconds, unlike the seconds used for group change dates.
	 */
	static ChatMessage parseChatMessageSend (JSONObject messageData) {
		ChatMessage chatMessage = null;
		
		try {
			chatMessage = new ChatMessage();
			
			chatMessage.mSendID = messageData.getLong("sendID");
			chatMessage.mMessageID = messageData.getLong("messageID");
			chatMessage.mGroupID = messageData.getInt("groupID");
			chatMessage.mMessage = messageData.getString("message");
			
			chatMessage.mRead = true;
			chatMessage.mReceived = true;
			chatMessage.mReceivedByServer = true;

			// The timestamp has no zone, so it is read as UTC. Without setTimeZone it would be
			// read in the device's default zone and shift by that zone's offset.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    		chatMessage.mMessageDate = dateFormat.parse(messageData.getString("messageDate")).getTime();
    			
    		// An attachment key that is present but JSON null is skipped. A failed parse still
    		// adds one null entry to the list.
    		if(messageData.has("attachment") && !messageData.isNull("attachment")){
    			chatMessage.mAttachments = new ArrayList<Attachment>(1);
    			chatMessage.mAttachments.add(0, parseAttachment(messageData.getJSONObject("attachment")));
    		}
			
			// "user" is optional. When it is absent, mUserID, mUsername and mFacebookID keep their
			// defaults.
			if(messageData.has("user")){
				
				JSONObject user = messageData.getJSONObject("user");
				chatMessage.mUserID = user.getInt("userID");
				chatMessage.mUsername = user.getString("username");
				chatMessage.mFacebookID = user.getString("facebookID");
			}
			
		} catch(Exception e){
			Log.e(WebSocketMessageParser.class.getSimpleName(), e.toString());
			chatMessage = null;
		}
		return chatMessage;
	}
	
	private static Attachment parseAttachment(JSONObject attachmentData){
		
		Attachment attachment = null;
		
		try {
			attachment = new Attachment();
			
			attachment.mFileName = attachmentData.getString("filename");
			attachment.mExtension = attachmentData.getString("extension");
			attachment.mServerFileName = attachmentData.getString("serverFileName");
			
		} catch (Exception e){
			Log.e(WebSocketMessageParser.class.getSimpleName(), e.toString());
			attachment = null;
		}
		
		return attachment;
	}
	
	/**
	 * All four keys are required. A missing "email" fails the whole user, even if the ID and name
	 * are present.
	 */
	static User parseUser(JSONObject jsonUser) {
		User user = null;
		
		try {
			user = new User();
			user.mEmail = jsonUser.getString("email");
			user.mUsername = jsonUser.getString("username");
			user.mUserID = jsonUser.getInt("userID");
			user.mFacebookID = jsonUser.getString("facebookID");
			
		} catch(Exception e){
			Log.e(WebSocketMessageParser.class.getSimpleName(), e.toString());
			user = null;
		}

		return user;
	}
}
