/*
 * Builds the REST endpoint URLs for chat groups, chat messages and group headers. Each one appends
 * a path and, where needed, query parameters to the base address from URLManager.getServerURL().
 */
package dalnevo.twentyfourcoms.library.chat;

import dalnevo.twentyfourcoms.library.URLManager;

import java.util.List;
import java.util.Locale;

class ChatURLGenerator {

    static String createLeaveChatGroupURL(int chatGroupID) {
        // Locale.US makes %d produce ASCII digits whatever the device locale is, so IDs appear in
        // the path as plain numbers.
        return String.format(Locale.US, "%s/chatgroups/%d/leave",
                URLManager.getServerURL(), chatGroupID);
    }

    static String createChatGroupURL(int chatGroupID) {
        return String.format(Locale.US, "%s/chatgroups/%d",
                URLManager.getServerURL(), chatGroupID);
    }

    static String createMakeChatGroupURL() {
        return String.format("%s/chatgroups",
                URLManager.getServerURL());
    }

    /**
     * The IDs are joined with commas into a single path segment. For example, {5, 12, 40} gives
     * ".../chatmessages/5,12,40/setread". An empty array leaves the segment empty:
     * ".../chatmessages//setread".
     */
    static String createSetChatMessageToReadURL(long[] messageIDs) {
        String messageIDString = "";
        for (int i = 0; i < messageIDs.length; i++) {
            if (i == 0) {
                messageIDString = String.format(Locale.US, "%d", messageIDs[i]);
            } else {
                messageIDString = String.format(Locale.US, "%s,%d", messageIDString, messageIDs[i]);
            }
        }
        return String.format("%s/chatmessages/%s/setread",
                URLManager.getServerURL(), messageIDString);
    }

    static String createGetChatMessagesURL() {
        return String.format("%s/chatmessages?expansions=user",
                URLManager.getServerURL());
    }

    /**
     * The IDs are joined the same way, for example [3, 7] gives
     * ".../chatgroups/3,7?expansions=notificationEnabled,users". Each ID is turned into text with
     * String.valueOf before formatting, so the default locale used in the join cannot change its
     * digits.
     */
    static String createGetChatGroupsURL(List<Integer> chatGroupIDList) {
        String chatGroupIDSTring = "";
        for (int i = 0; i < chatGroupIDList.size(); i++) {
            if (i == 0) {
                chatGroupIDSTring = String.format("%s", String.valueOf(chatGroupIDList.get(i)));
            } else {
                chatGroupIDSTring = String.format(Locale.getDefault(), "%s,%s", chatGroupIDSTring, String.valueOf(chatGroupIDList.get(i)));
            }
        }
        return String.format("%s/chatgroups/%s?expansions=notificationEnabled,users",
                URLManager.getServerURL(), chatGroupIDSTring);
    }

    static String createChatGroupMessageURL(int chatGroupID) {
        return String.format(Locale.US, "%s/chatgroups/%d/messages",
                URLManager.getServerURL(), chatGroupID);
    }

    /**
     * fromID and limit page through a group's history. The expansions request the author and the
     * read state, which parseChatMessageExtended expects in each item.
     */
    static String createChatGroupGetMessagesURL(int chatGroupID, long fromID, int limit) {
        return String.format(Locale.US, "%s/chatgroups/%d/messages?expansions=user,read&fromID=%d&limit=%d",
                URLManager.getServerURL(), chatGroupID, fromID, limit);
    }

    static String createGetChatGroupHeadersURL() {
        return URLManager.getServerURL() + "/chatgroupheaders";
    }

}
