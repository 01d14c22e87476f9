package dalnevo.twentyfourcoms.library.model;

/**
 * A GCM notification will eventually show up in the notification feed
 */
public class GCMNotification {
    /**
     * Only the message text is kept. There is no ID or type.
     */
    public String mMessage;
}
