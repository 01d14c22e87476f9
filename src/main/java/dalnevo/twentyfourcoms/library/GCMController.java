/*
 * Registers the device for push messages with the sender ID from the app's resources and decides
 * whether the server still needs that ID. The default SharedPreferences hold the latest ID
 * received and the ID last recorded as uploaded, and comparing the two after each registration
 * decides what the listener gets.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Gets the push registration id in the background as soon as it is constructed, stores it, and
 * hands it to the listener on the UI thread when it has not been uploaded yet (else "").
 */
public class GCMController {

    private static final String REGISTRATIONID = "gcmregistrationid_key";

    private static final String REGISTRATIONIDUPLOADED = "gcmregistrationiduploaded_key";

    public interface GCMControllerListener {
        void onGCMIDSet(GCMController controller, String gcm);
    }

    private Context mContext;

    private GCMControllerListener mListener;

    public GCMController(Context context, GCMControllerListener listener) {
        mContext = context;
        mListener = listener;
        // Construction alone starts registration, so each new controller registers again.
        new registerGCM().execute();
    }

    public static String getGCMRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATIONID, "");
    }

    /**
     * Records which registration id the server has; "" means none.
     */
    public static void saveGCMUploaded(Context context, String regId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REGISTRATIONIDUPLOADED, regId).apply();
    }

    private class registerGCM extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // register blocks on the network, which is why it runs in doInBackground.
                String regId = GoogleCloudMessaging.getInstance(mContext).register(mContext.getString(R.string.gcm_senderid));
                PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(REGISTRATIONID, regId).apply();
                return regId;
            } catch (Exception ex) {
                Log.e(GCMController.class.getSimpleName(), ex.toString());
                // A failed registration yields "" and leaves the stored ID unchanged.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String regId) {
            super.onPostExecute(regId);
            String uploaded = PreferenceManager.getDefaultSharedPreferences(mContext).getString(REGISTRATIONIDUPLOADED, "");
            // Example: uploaded "abc" with new "abc" gives "", and new "xyz" gives "xyz"; a failed
            // "" against an empty upload record also gives "", so the listener cannot tell failure
            // from done.
            mListener.onGCMIDSet(GCMController.this, regId.equals(uploaded) ? "" : regId);
        }
    }
}
