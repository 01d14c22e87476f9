/*
 * Builds the JSON request bodies for creating a chat group and for sending a chat message, which
 * may carry one attachment. Each builder catches any exception, logs it under the
 * WebSocketMessageBuilder tag, and returns null instead of a partly filled object. Callers
 * therefore have to check for null before sending.
 */
package dalnevo.twentyfourcoms.library.chat;

import android.util.Log;

import dalnevo.twentyfourcoms.library.model.Attachment;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONMessageBuilder {
    /**
     * A null userIDs array produces an empty "userIDs" array rather than leaving the key out. For
     * example, ("Team", 4, true, {1, 2}) gives
     * {"description":"Team","private":true,"groupID":4,"userIDs":[1,2]}.
     */
    static JSONObject createChatGroupJSON(String description, int chatgrpID, boolean isPrivate, int[] userIDs) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("description", description);
            jsonObj.put("private", isPrivate);
            jsonObj.put("groupID", chatgrpID);

            JSONArray usersArray = new JSONArray();
            if (userIDs != null) {
                for (int i = 0; i < userIDs.length; i++) {
                    usersArray.put(userIDs[i]);
                }
            }
            jsonObj.put("userIDs", usersArray);
        } catch (Exception ex) {
            Log.e(WebSocketMessageBuilder.class.getSimpleName(), ex.toString());
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * "attachments" is always present. It holds either no element or exactly one element, built
     * from the single attachment argument.
     */
    static JSONObject createChatMessageJSONObject(long sendID, String message, Attachment attachment) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("sendID", sendID);
            jsonObj.put("message", message);
            JSONArray attachmentArray = new JSONArray();
            if (attachment != null) {
                attachmentArray.put(createAttachment(attachment));
            }
            jsonObj.put("attachments", attachmentArray);
        } catch (Exception ex) {
            Log.e(WebSocketMessageBuilder.class.getSimpleName(), ex.toString());
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * Only the file name and the file data are sent. The extension and the server file name, which
     * parseAttachment reads back, are not part of the outgoing object.
     */
    private static JSONObject createAttachment(Attachment attachment) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("filename", attachment.mFileName);
            jsonObj.put("filedata", attachment.mFileData);
        } catch (Exception ex) {
            Log.e(WebSocketMessageBuilder.class.getSimpleName(), ex.toString());
            jsonObj = null;
        }
        return jsonObj;
    }
}
