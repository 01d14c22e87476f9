package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push message from the push service and hands its extras to GcmIntentService, holding
 * a wake lock until the service has handled it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, new Intent(context, GcmIntentService.class).putExtras(intent));
    }
}
