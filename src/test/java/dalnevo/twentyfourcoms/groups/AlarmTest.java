/*
 * Covers the emergency alarm under Robolectric: choosing an emergency group, calling its number,
 * and raising and stopping the alarm. Several tests change the seed through reseed before logging
 * in. Alarm state is checked on two sides: mServer.isAlarmActive(2) on the server, and a fresh
 * AlarmManager for the app's stored state. Stops that come from outside the app are sent through
 * HttpWrapper with the logged-in session's key, as another device using the same account would
 * send them.
 */
package dalnevo.twentyfourcoms.groups;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dalnevo.twentyfourcoms.library.AlarmManager;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses GroupsTestBase for seeding, login, navigation and the replacement server.
 */
public class AlarmTest extends GroupsTestBase {

    /**
     * Throws ClassCastException if the button's background is not a plain colour drawable.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** With two emergency groups the user is asked to choose; the alarm then calls the chosen group's number. */
    @Test
    public void chooseEmergencyGroup() throws Exception {
        // The seed is changed before login so the admin's data holds two emergency groups, the
        // second with the number 0301234567.
        reseed(seed -> {
            seed.getJSONArray("groups").getJSONObject(1).put("emergencyNumber", "0301234567");
            member(seed, 0, 2);
        });
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        openGroups(main, 3);
        assertEquals(main.getString(R.string.dialog_selectemergencygroup_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Spinner spinner = (Spinner) main.findViewById(R.id.spinnerAlarmGroup);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The search starts at position 1, so position 0 is never selected.
        for (int i = 1; i < spinner.getCount(); i++)
            if (((Group) spinner.getItemAtPosition(i)).mName.equals("Sports Club"))
                spinner.setSelection(i);
        idle();
        // The chosen Sports Club is stored as alarm group 2.
        assertEquals(2, new AlarmManager(main).getAlarmGroupID());
        // The call button is on the Home tab, so the test returns there before clicking it.
        openTab(navigation(main).getView(), R.string.navigation_home);
        click(main.findViewById(R.id.viewCall));
        assertEquals("tel:0301234567", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    /** The alarm calls the number and tells the server; a long press or the chat socket's alarm stops it. */
    @Test
    public void raiseAndStopAlarm() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View call = main.findViewById(R.id.viewCall);
        // The button becomes visible only after login completes, so it is polled rather than
        // clicked at once.
        waitFor("the emergency button", () -> call.getVisibility() == View.VISIBLE);
        click(call);
        Intent dial = shadowOf(main).getNextStartedActivity();
        // ACTION_CALL places the call directly, with no dialer step in between.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0201234567", dial.getData().toString());
        waitFor("the server's alarm", () -> mServer.isAlarmActive(2));
        // The button shows the active colour only once the server has recorded the alarm.
        assertEquals(main.getResources().getColor(R.color.callEmergencyNumberButtonActive), colour(call));
        // A long press is the local way to stop the alarm, and the colour returns to not active
        // afterwards.
        call.performLongClick();
        waitFor("the stop", () -> !mServer.isAlarmActive(2));
        assertEquals(main.getResources().getColor(R.color.callEmergencyNumberButtonNotActive), colour(call));
        click(call);
        waitFor("the second alarm", () -> mServer.isAlarmActive(2));
        // Stopped elsewhere with the same account: the server says so over the chat socket.
        HttpWrapper.doJSONPost(URLManager.getAlarmURL(), MessageBuilder.createMessage(SessionManager.getAuthKey(main), "stopAlarm",
                new JSONObject().put("siteID", 1)));
        // This stop reaches the app over the chat socket, not as a reply to anything it sent, so
        // the local state is polled.
        waitFor("the socket's stop", () -> !new AlarmManager(main).isAlarmActive());
        assertFalse(mServer.isAlarmActive(2));
    }

    /** Without an alarm group the number is not called. */
    @Test
    public void alarmWithoutGroupRefused() throws Exception {
        // The emergency number of group index 0 is blanked. A number is still stored locally at
        // 679, so the refusal comes from the missing group, not a missing number.
        reseed(seed -> seed.getJSONArray("groups").getJSONObject(0).put("emergencyNumber", ""));
        new AlarmManager(mApp).setAlarmNumber("0201234567");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(main.findViewById(R.id.viewCall));
        assertEquals(main.getString(R.string.message_noemergencygroup), lastToast());
        // A null here means no activity was started, so no call was placed.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** An alarm stopped while the app was closed is cleared at the next start. */
    @Test
    public void alarmCheckedAtStart() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View call = main.findViewById(R.id.viewCall);
        waitFor("the emergency button", () -> call.getVisibility() == View.VISIBLE);
        click(call);
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
        waitFor("the server's alarm", () -> mServer.isAlarmActive(2));
        // The activity is torn down first, so the stop cannot reach it while it runs.
        controller(main).pause().stop().destroy();
        HttpWrapper.doJSONPost(URLManager.getAlarmURL(), MessageBuilder.createMessage(SessionManager.getAuthKey(main), "stopAlarm",
                new JSONObject().put("siteID", 1)));
        // Locally the alarm still counts as active after the server-side stop, which is the state
        // the next start has to correct.
        assertTrue(new AlarmManager(mApp).isAlarmActive());
        MainActivity again = startLoggedIn(ANNA, ANNA_PASSWORD);
        // Only the new start's check against the server can clear the stored alarm.
        waitFor("the check", () -> !new AlarmManager(again).isAlarmActive());
    }
}
