/*
 * Holds string constants that serve as broadcast action names shared between senders and receivers
 * in the app, plus one key constant. A receiver matches only the exact string value, case
 * included.
 */
package dalnevo.twentyfourcoms.library;

public class IntentActions {
    public static final String TIMEOUT = "dalnevo.24coms.sessiontimeout";
    public static final String OPENQRSCANNER = "dalnevo.24coms.openqrscanner";
    public static final String GROUPSUPDATED = "dalnevo.24coms.groupadded";
    public static final String GROUPREMOVED = "dalnevo.24coms.groupremoved";
    public static final String GROUPAUTHORIZED = "dalnevo.24coms.groupauthorized";
    public static final String REPORTUNREADCOUNTCHANGED = "dalnevo.24coms.reportunreadcount";
    public static final String NEWLOCATION = "dalnevo.24coms.newlocation";

    public static final String AGENDALOADED = "dalnevo.24coms.agendaloaded";
    public static final String RELOADAGENDAS = "dalnevo.24coms.reloadagenda";
    public static final String AGENDAUNREADCOUNTCHANGED = "dalnevo.24coms.agendaunreadcount";

    /**
     * This value and NEW_CHAT_MESSAGE_RECEIVED differ from the rest in prefix and case. Intent
     * action matching is case-sensitive, so copy the exact string when registering.
     */
    public static final String NEW_CHAT_MESSAGE = "24coms.new.chatmessage";
    public static final String NEWREPORTS = "dalnevo.24coms.newreports";
    public static final String CHATMESSAGEUNREADCOUNTCHANGED = "dalnevo.24coms.chatmessageunreadcount";

    public static final String NEW_CHAT_MESSAGE_RECEIVED = "24COMS.new.chat.message.received";
    public static final String NOTIFICATIONSUPDATED = "dalnevo.24coms.notificationsupdated";
    public static final String NOTIFICATIONUNREADCOUNTCHANGED = "dalnevo.24coms.notificationunreadcount";
    /**
     * Unlike the dotted values above, this is a plain key string.
     */
    public static final String GROUP_ID = "group_ID";

}
