package dalnevo.twentyfourcoms.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Helper class for LocalBroadcastManager. Completely static.
 *
 */
public class BroadCastHelper {

	/**
	 * Sends a local broadcast
	 * @param context
	 * @param intent
	 */
	public static void sendLocalBroadCast(Context context, Intent intent) {
		// Null arguments are ignored silently rather than throwing.
		if (context == null || intent == null) {
			return;
		}

		// The intent reaches only receivers registered in this app's process.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

		if (localBroadcastManager != null) {
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Registers a receiver for a local broadcast message
	 * @param context
	 * @param receiver
	 */
	public static void registerLocalBroadCastReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (context == null || receiver == null || intentFilter == null) {
			return;
		}

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

		if (localBroadcastManager != null) {
			// The manager holds the receiver until unregisterLocalBroadCastReceiver is called, so
			// each registration needs a matching unregister.
			localBroadcastManager.registerReceiver(receiver, intentFilter);
		}
	}

	/**
	 * Unregisters a receiver for a local broadcast message
	 * @param context
	 * @param receiver
	 */
	public static void unregisterLocalBroadCastReceiver(Context context, BroadcastReceiver receiver) {
		if (context == null || receiver == null) {
			return;
		}

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

		if (localBroadcastManager != null) {
			// Removes the receiver from every filter it was registered with.
			localBroadcastManager.unregisterReceiver(receiver);
		}
	}

}
