package dalnevo.twentyfourcoms.library;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;
import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;
import dalnevo.twentyfourcoms.library.model.GCMNotification;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Handles one push message. Its data keys arrive as string extras: "updateType", "message",
 * optional "title", and "reportID", "agendaID" or "groupID" (the chat group ID for newMessage,
 * the group ID for the group updates). Shows it in the stacked notification of its notification
 * group, and flags or broadcasts the reload it asks for.
 */
public class GcmIntentService extends IntentService {

    private static final String BADGECOUNT = "badgecount_key";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * The app was opened, so the unread count shown on the notifications starts again at 0.
     */
    public static void resetBadgeCount(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(BADGECOUNT, 0).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            processMessage(extras);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processMessage(Bundle message) {
        String updateType = message.getString("updateType", "");
        Bundle extras = new Bundle();
        extras.putString("updateType", updateType);
        int notificationGroupID;

        // The SQLCipher libraries may not be loaded yet when the app is not running.
        SQLiteDatabase.loadLibs(this);
        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(this);

        switch (updateType) {
            case "newReport":
            case "newReportComment":
                notificationGroupID = updateType.equals("newReport") ? GCMHelper.NOTIFICATIONGROUPID_POST : GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT;
                extras.putInt("reportID", getID(message, "reportID"));
                ReportOverviewFragment.setReportRefresh(this, true);
                break;
            case "newMessage":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_CHATMESSAGE;
                extras.putInt("groupID", getID(message, "groupID"));
                break;
            case "newAgenda":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_AGENDA;
                extras.putInt("agendaID", getID(message, "agendaID"));
                OrganizerFragment.setOrganizerRefresh(this, true);
                BroadCastHelper.sendLocalBroadCast(this, new Intent(IntentActions.RELOADAGENDAS));
                break;
            case "groupAuthorization":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE;
                int groupID = getID(message, "groupID");
                if (dataSource != null) {
                    dataSource.setGroupAuthenticated(groupID);
                }
                GroupOverviewFragment.setGroupRefresh(this, true);
                BroadCastHelper.sendLocalBroadCast(this, new Intent(IntentActions.GROUPAUTHORIZED).putExtra(IntentActions.GROUP_ID, groupID));
                break;
            case "groupRemoval":
            case "groupJoin":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE;
                GroupOverviewFragment.setGroupRefresh(this, true);
                break;
            case "alarm":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_ALARM;
                break;
            case "geofence":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_GEOFENCE;
                break;
            case "notification":
                notificationGroupID = GCMHelper.NOTIFICATIONGROUPID_NOTIFICATION;
                break;
            default:
                if (dataSource != null && MainActivity.getInstance() == null) {
                    dataSource.close();
                }
                return;
        }

        String title = message.getString("title", GCMHelper.getTitle(getApplicationContext(), notificationGroupID));
        sendNotification(dataSource, notificationGroupID, title, message.getString("message", ""), extras);

        // As in DeleteNotificationBroadcastReceiver, the database stays open only for a running app.
        if (dataSource != null && MainActivity.getInstance() == null) {
            dataSource.close();
        }
    }

    /**
     * Push data values are strings; a missing or unreadable ID gives 0.
     */
    private static int getID(Bundle message, String key) {
        try {
            return Integer.parseInt(String.valueOf(message.get(key)));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private void sendNotification(TwentyFourDataSource dataSource, int notificationGroupID, String contentTitle, String msg, Bundle extras) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        List<GCMNotification> notificationList = new ArrayList<GCMNotification>();

        if (dataSource != null) {
            // The message is stored before the list is read, so the inbox lines include it.
            dataSource.createGCMNotification(notificationGroupID, msg);
            notificationList = dataSource.getGCMNotificationOfGroup(notificationGroupID);
        }

        int badgeCount = PreferenceManager.getDefaultSharedPreferences(this).getInt(BADGECOUNT, 0) + 1;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(BADGECOUNT, badgeCount).apply();

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(GCMHelper.getTitle(this.getApplicationContext(), notificationGroupID));
        inboxStyle.setSummaryText(GCMHelper.getSummaryText(this.getApplicationContext(), notificationGroupID, notificationList.size()));

        for (GCMNotification notification : notificationList) {
            inboxStyle.addLine(notification.mMessage);
        }

        // remove list of notifications when user discards notification
        Intent intentDelete = new Intent(this, DeleteNotificationBroadcastReceiver.class);
        Bundle deleteIntentExtras = new Bundle();
        deleteIntentExtras.putInt("notificationGroupID", notificationGroupID);
        intentDelete.putExtras(deleteIntentExtras);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(this.getApplicationContext(), notificationGroupID, intentDelete, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notificationicon_24c)
                .setContentTitle(contentTitle)
                .setStyle(inboxStyle)
                .setAutoCancel(true)
                .setContentText(msg)
                .setNumber(badgeCount)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(GCMHelper.getNotificationGroupDescription(notificationGroupID))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDeleteIntent(pendingIntentDelete);

        Intent intent = new Intent(this, MainActivity.class);
        extras.putInt("notificationGroupID", notificationGroupID);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // One pending intent per notification group, carrying the latest message's extras: an
        // intent made in the same second for another group must not reuse this one's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this.getBaseContext(),
                notificationGroupID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        mBuilder.setContentIntent(resultPendingIntent);

        // The group id doubles as the notification id, so each message replaces the previous
        // notification of that group with the full stored list.
        notificationManager.notify(notificationGroupID, mBuilder.build());
    }
}
