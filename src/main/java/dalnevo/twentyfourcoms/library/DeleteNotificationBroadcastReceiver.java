package dalnevo.twentyfourcoms.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Deletes the stored GCM notifications of the group named in the intent extras.
 */
public class DeleteNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getExtras() != null) {

            // A missing key yields 0, which is skipped before the database is opened, so no
            // open database is left behind.
            int groupID = intent.getExtras().getInt("notificationGroupID");
            if (groupID <= 0) {
                return;
            }

            // The SQLCipher native libraries must be loaded before the encrypted database opens.
            // The receiver may run when nothing else in the app has loaded them.
            SQLiteDatabase.loadLibs(context);

            TwentyFourDataSource twentyFourDataSource = TwentyFourDataSource.getInstance(context);

            //   Check for null, may throw a Nulpointer when the application
            //   is closed
            if (twentyFourDataSource != null && groupID > 0) {
                twentyFourDataSource.deleteGCMNotificationsOfGroup(groupID);

                // Closes the database only when the main activity is not running, so an open app
                // keeps using the shared instance.
                if (MainActivity.getInstance() == null) {
                    twentyFourDataSource.close();
                }
            }
        }
    }
}
