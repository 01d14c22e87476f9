/*
 * Builds and posts system notifications for chat. notifyNewChatMessage turns a message into a
 * short line of text plus extras naming the group, and sendNotification posts it under a fixed ID
 * with an intent that opens MainActivity. notifyAlarmSoundOnly posts a bare notification that
 * carries only the default sound, under a separate ID. Because the IDs are fixed, each new message
 * notification replaces the previous one rather than adding another.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;

public class ChatNotificationManager {

    public static final int NOTIFICATION_ID = 1;

    public static void notifyNewChatMessage(Context context, int groupID, String message, String username, boolean hasAttachment) {
        String notifyText = username + ": ";
        if (hasAttachment) {
            // With an attachment, the text is replaced by the formatted image-sent string, so the
            // "username: " prefix and the message body are both dropped.
            notifyText = context.getString(R.string.message_imagesend, username);
        } else {
            // Messages over 50 characters are cut to their first 49 plus "....": for example, a
            // 60-character message from "ann" becomes "ann: " followed by 49 characters and
            // "....".
            if (message.length() > 50) {
                notifyText += message.substring(0, 49) + "....";
            } else {
                notifyText += message;
            }
        }

        Bundle extras = new Bundle();
        // MainActivity receives these extras through the notification's intent; groupID identifies
        // the chat the message belongs to.
        extras.putString("updateType", "newMessage");
        extras.putInt("groupID", groupID);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        ChatNotificationManager.sendNotification(context, R.drawable.notificationicon_24c
                , String.format(context.getString(R.string.gcm_newmessage_title), username)
                , notifyText, extras, notification);
    }

    public static void notifyAlarmSoundOnly(Context context) {
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
        notifyBuilder.setSmallIcon(R.drawable.notificationicon_24c);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notifyBuilder.setSound(notification);

        //build the notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ID 2 differs from NOTIFICATION_ID (1), so this sound-only notification does not replace
        // a pending message notification.
        mNotificationManager.notify(2, notifyBuilder.build());
    }

    private static void sendNotification(Context context, int iconID, String contentTitle, String msg, Bundle extras, Uri alarmSound) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(iconID)
                        .setContentTitle(contentTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setAutoCancel(true)
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH);

        Intent resultIntent = new Intent(context, MainActivity.class);
        if (extras != null) {
            resultIntent.putExtras(extras);
        }

        // REORDER_TO_FRONT brings an existing MainActivity forward instead of starting another
        // copy, and addParentStack builds its declared parents into the back stack.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 is reused for every message, so FLAG_CANCEL_CURRENT replaces the earlier
        // PendingIntent and the tap carries the latest groupID.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        if (alarmSound != null) {
            mBuilder.setSound(alarmSound);
        }

        //build the notification
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
