package dalnevo.twentyfourcoms.library.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Chat groups with lookup by chat group ID.
 */
public class ChatGroups extends ArrayList<ChatGroup> {

    /**
     * Returns null for an unknown ID.
     */
    public ChatGroup getChatGroup(int chatGroupID) {
        int index = getIndexOfChatGroup(chatGroupID);
        return index == -1 ? null : get(index);
    }

    /**
     * Returns -1 for an unknown ID. A primitive int, so remove(index) removes by position.
     */
    public int getIndexOfChatGroup(int chatGroupID) {
        for (int i = 0; i < size(); i++) {
            ChatGroup chatGroup = get(i);
            if (chatGroup != null && chatGroup.mChatGroupID == chatGroupID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Newest last message first; groups without messages go last.
     */
    public void sortOnLastMessageDate() {
        Collections.sort(this, new Comparator<ChatGroup>() {
            @Override
            public int compare(ChatGroup first, ChatGroup second) {
                return compareLong(getLastMessageDate(second), getLastMessageDate(first));
            }
        });
    }

    private static long getLastMessageDate(ChatGroup chatGroup) {
        ChatMessage chatMessage = chatGroup == null ? null : chatGroup.getLastChatMessage();
        return chatMessage == null ? Long.MIN_VALUE : chatMessage.mMessageDate;
    }

    private static int compareLong(long first, long second) {
        return first < second ? -1 : (first == second ? 0 : 1);
    }
}
