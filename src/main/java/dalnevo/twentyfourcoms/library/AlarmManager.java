package dalnevo.twentyfourcoms.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import dalnevo.httphelper.HttpResponse;

/**
 * The emergency alarm of the user's alarm group (not android.app.AlarmManager). The alarm group,
 * its emergency number, whether the group handles emergencies and the group of a running alarm
 * are kept in the default SharedPreferences, so they survive a restart. An alarm group ID of -1
 * means none.
 */
public class AlarmManager {

    private static final String ALARMGROUPID = "alarmgroupid_key";

    private static final String ALARMNUMBER = "alarmnumber_key";

    private static final String HANDLEEMERGENCY = "handleemergency_key";

    /**
     * Group ID of the running alarm, -1 when no alarm runs.
     */
    private static final String ACTIVEALARMGROUPID = "activealarmgroupid_key";

    private Context mContext;

    public AlarmManager(Context context) {
        mContext = context;
    }

    public int getAlarmGroupID() {
        return getPreferences().getInt(ALARMGROUPID, -1);
    }

    public void setAlarmGroupID(int groupID, boolean handleEmergency) {
        getPreferences().edit().putInt(ALARMGROUPID, groupID).putBoolean(HANDLEEMERGENCY, handleEmergency).apply();
    }

    public String getAlarmNumber() {
        return getPreferences().getString(ALARMNUMBER, "");
    }

    public void setAlarmNumber(String number) {
        getPreferences().edit().putString(ALARMNUMBER, number).apply();
    }

    public boolean hasAlarmNumber() {
        return !getAlarmNumber().isEmpty();
    }

    /**
     * True when the alarm group handles emergencies, so the server is told of the alarm.
     */
    public boolean handlesAlarm() {
        return getPreferences().getBoolean(HANDLEEMERGENCY, false);
    }

    public boolean isAlarmActive() {
        return getPreferences().getInt(ACTIVEALARMGROUPID, -1) != -1;
    }

    /**
     * Calls the emergency number; the caller holds the CALL_PHONE permission. For a group that
     * handles emergencies the alarm becomes active and the server is told.
     */
    public void startAlarm() {
        mContext.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", getAlarmNumber(), null)));

        if (handlesAlarm()) {
            int groupID = getAlarmGroupID();
            setActiveAlarmGroupID(groupID);
            new sendAlarmRequest().execute(createAlarmMessage("startAlarm", groupID));
        }
    }

    /**
     * Ends the running alarm here and on the server.
     */
    public void sendStopAlarmRequest() {
        int groupID = getPreferences().getInt(ACTIVEALARMGROUPID, -1);
        if (groupID != -1) {
            setActiveAlarmGroupID(-1);
            new sendAlarmRequest().execute(createAlarmMessage("stopAlarm", groupID));
        }
    }

    /**
     * The server stopped the alarm (chat socket header "alarm"). Runs on the socket thread, so it
     * only clears the stored state.
     */
    public void stopAlarm() {
        setActiveAlarmGroupID(-1);
    }

    /**
     * Asks the server whether a stored running alarm still runs, and clears it when it does not.
     */
    public void checkAlarmActive() {
        int groupID = getPreferences().getInt(ACTIVEALARMGROUPID, -1);
        if (groupID != -1) {
            new checkAlarm().execute(createAlarmMessage("checkAlarm", groupID));
        }
    }

    private void setActiveAlarmGroupID(int groupID) {
        getPreferences().edit().putInt(ACTIVEALARMGROUPID, groupID).apply();
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private JSONObject createAlarmMessage(String header, int groupID) {
        JSONObject data = new JSONObject();
        try {
            data.put("siteID", groupID);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return MessageBuilder.createMessage(SessionManager.getAuthKey(mContext), header, data);
    }

    /**
     * Posts a start or stop request to the alarm URL.
     */
    private class sendAlarmRequest extends AsyncTask<JSONObject, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAlarmURL(), params[0]);
            return response.getResponseJSON();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result == null || !result.optBoolean("success")) {
                Log.e(AlarmManager.class.getSimpleName(), "alarm request failed");
            }
        }
    }

    /**
     * Reads {"success":true,"data":{"active":bool}}; any other answer keeps the stored state.
     */
    private class checkAlarm extends AsyncTask<JSONObject, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAlarmURL(), params[0]);
            return response.getResponseJSON();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if (result.getBoolean("success") && !result.getJSONObject("data").getBoolean("active")) {
                    setActiveAlarmGroupID(-1);
                }
            } catch (Exception ex) {
                Log.e(AlarmManager.class.getSimpleName(), ex.toString());
            }
        }
    }
}
