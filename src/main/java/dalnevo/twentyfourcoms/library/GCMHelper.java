/*
 * Maps numeric notification group ids to localized titles, to summary lines with a count formatted
 * in, and to fixed group name strings. It also makes ids from the clock. The three lookup methods
 * switch on the same int constants in parallel. Any id without a case, including
 * NOTIFICATIONGROUPID_NOTIFICATION, keeps the initial empty string. The string constants and the
 * int ids pair up by their shared suffix.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;

import java.util.Date;

public class GCMHelper {

    /**
     * Plain group names returned by getNotificationGroupDescription, one for each id constant
     * below.
     */
    public static final String NOTIFICATIONGROUP_CHATMESSAGE = "chatmessage";
    public static final String NOTIFICATIONGROUP_POST = "post";
    public static final String NOTIFICATIONGROUP_POSTCOMMENT = "postcomment";
    public static final String NOTIFICATIONGROUP_GEOFENCE = "geofence";
    public static final String NOTIFICATIONGROUP_ALARM = "alarm";
    public static final String NOTIFICATIONGROUP_AGENDA = "agenda";
    public static final String NOTIFICATIONGROUP_GROUPUPDATE = "groupupdate";
    public static final String NOTIFICATIONGROUP_NOTIFCATION = "notification";

    /**
     * Group ids taken by getTitle, getSummaryText and getNotificationGroupDescription; each method
     * chooses its branch by these values alone.
     */
    public static final int NOTIFICATIONGROUPID_CHATMESSAGE = 1;
    public static final int NOTIFICATIONGROUPID_POST = 2;
    public static final int NOTIFICATIONGROUPID_POSTCOMMENT = 3;
    public static final int NOTIFICATIONGROUPID_GEOFENCE = 4;
    public static final int NOTIFICATIONGROUPID_ALARM = 5;
    public static final int NOTIFICATIONGROUPID_AGENDA = 6;
    public static final int NOTIFICATIONGROUPID_GROUPUPDATE = 7;
    public static final int NOTIFICATIONGROUPID_NOTIFICATION = 8;

    /**
     * Returns the localized title for a group id, read from string resources through the given
     * context. For example, id 1 gives the gcm_title_messages string, while 8 or any unknown id
     * returns the empty string.
     */
    public static String getTitle(Context applicationContext, int notificationGroupID) {
        String title = "";

        switch (notificationGroupID) {
            case GCMHelper.NOTIFICATIONGROUPID_CHATMESSAGE: {
                title = applicationContext.getString(R.string.gcm_title_messages);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_AGENDA: {
                title = applicationContext.getString(R.string.gcm_title_agenda);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_ALARM: {
                title = applicationContext.getString(R.string.gcm_title_trackeralarms);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POST: {
                title = applicationContext.getString(R.string.gcm_title_posts);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT: {
                title = applicationContext.getString(R.string.gcm_title_postcomments);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE: {
                title = applicationContext.getString(R.string.gcm_title_groupupdates);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GEOFENCE: {
                title = applicationContext.getString(R.string.gcm_title_geofenceupdates);
                break;
            }
        }

        return title;
    }

    /**
     * Works like getTitle but passes count as the format argument of the group's summary resource;
     * for example, id 2 with count 3 formats 3 into gcm_summary_post. Unmatched ids return an
     * empty string and ignore the count.
     */
    public static String getSummaryText(Context applicationContext, int notificationGroupID, int count) {
        String title = "";

        switch (notificationGroupID) {
            case GCMHelper.NOTIFICATIONGROUPID_CHATMESSAGE: {
                title = applicationContext.getString(R.string.gcm_summary_messages, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_AGENDA: {
                title = applicationContext.getString(R.string.gcm_summary_agenda, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_ALARM: {
                title = applicationContext.getString(R.string.gcm_summary_trackeralarms, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POST: {
                title = applicationContext.getString(R.string.gcm_summary_post, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT: {
                title = applicationContext.getString(R.string.gcm_summary_postcomment, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE: {
                title = applicationContext.getString(R.string.gcm_summary_group, count);
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GEOFENCE: {
                title = applicationContext.getString(R.string.gcm_summary_geofenceudpates, count);
                break;
            }
        }

        return title;
    }

    /**
     * Converts the wall-clock milliseconds to whole seconds, then reduces them modulo
     * Integer.MAX_VALUE so the result fits an int. For example, 1,700,000,000,123 ms becomes
     * 1,700,000,000, which is below 2,147,483,647 and passes unchanged. Calls within the same
     * second return the same value.
     */
    public static long createUniqueID(){
        return new Date().getTime() / 1000L % Integer.MAX_VALUE;
    }

    /**
     * Returns the fixed, non-localized group name for an id, such as "post" for 2, so no context
     * is needed; unmatched ids give an empty string.
     */
    public static String getNotificationGroupDescription(int notificationGroupID){
        String description = "";

        switch (notificationGroupID) {
            case GCMHelper.NOTIFICATIONGROUPID_CHATMESSAGE: {
                description = GCMHelper.NOTIFICATIONGROUP_CHATMESSAGE;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_AGENDA: {
                description = GCMHelper.NOTIFICATIONGROUP_AGENDA;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_ALARM: {
                description = GCMHelper.NOTIFICATIONGROUP_ALARM;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POST: {
                description = GCMHelper.NOTIFICATIONGROUP_POST;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT: {
                description = GCMHelper.NOTIFICATIONGROUP_POSTCOMMENT;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE: {
                description = GCMHelper.NOTIFICATIONGROUP_GROUPUPDATE;
                break;
            }
            case GCMHelper.NOTIFICATIONGROUPID_GEOFENCE: {
                description = GCMHelper.NOTIFICATIONGROUP_GEOFENCE;
                break;
            }
        }

        return description;
    }
}
