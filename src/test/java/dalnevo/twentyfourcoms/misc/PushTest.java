/*
 * Tests notifications as ANNA. push() delivers a push message the way the platform would: it
 * broadcasts a receive intent, finds the service start that intent causes, and runs
 * GcmIntentService with it. shown() waits for a posted notification by id, and tap() pulls out the
 * intent a tap would send. deliver() hands that intent to a running main screen. leave() and
 * openedBy() instead destroy the screen and start a new one from the tap, as when the app is
 * closed. The tests cover the screen each update type opens, the registered push token, a chat
 * notification raised locally, and a swiped-away notification starting a new stack of lines.
 */
package dalnevo.twentyfourcoms.misc;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import dalnevo.twentyfourcoms.library.GCMController;
import dalnevo.twentyfourcoms.library.GCMHelper;
import dalnevo.twentyfourcoms.library.GcmIntentService;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.fragments.ChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.ChatNotificationManager;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Open the app from a push notification or a local one; the push token the app registers.
 */
public class PushTest extends MiscTestBase {

    /** A push message as the push service delivers it: to the receiver the manifest registers. */
    void push(String... keysAndValues) {
        // The receiver listens for this action and category, so both must match or nothing handles
        // the message.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("dalnevo.twentyfourcoms");
        // Arguments alternate key and value, each becoming a string extra. An odd count throws on
        // the missing value. For example ("updateType", "newAgenda", "agendaID", "1") gives two
        // extras.
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        mApp.sendBroadcast(message);
        // Idling runs the receiver, which starts the service whose intent is fetched below.
        idle();
        Intent handOver;
        // Other services started before this one are skipped until the GcmIntentService start is
        // found. The loop relies on the receiver having started it.
        do
            handOver = shadowOf(mApp).getNextStartedService();
        while (!GcmIntentService.class.getName().equals(handOver.getComponent().getClassName()));
        // Robolectric does not run a started service by itself. Creating it and calling
        // startCommand with the captured intent runs the handling that posts the notification.
        Robolectric.buildService(GcmIntentService.class, handOver).create().startCommand(0, 1);
    }

    Notification shown(int id) throws Exception {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting happens in the background, so the wait polls the notification manager by id
        // before the notification is returned.
        waitFor("notification " + id, () -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /** The intent a tap on the notification sends. */
    static Intent tap(Notification notification) {
        // A pending intent may carry a back stack of intents. The last one is the screen the tap
        // brings to the front.
        PendingIntent content = notification.contentIntent;
        Intent[] intents = shadowOf(content).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The running app's main screen receives the tapped notification (it is single-top). */
    static void deliver(MainActivity main, Intent intent) {
        // Because the main screen is single-top, a tap reaches the existing instance through
        // onNewIntent instead of creating a new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        idle();
    }

    /** The user leaves the app; the system reclaims its main screen, the process lives on. */
    static void leave(MainActivity main) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in lifecycle order, leaving no main screen for the
        // tap to reach.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        idle();
    }

    /** With the app closed, a push arrives and its notification is tapped: the app starts on its screen. */
    MainActivity openedBy(MainActivity running, int notificationGroupID, String... keysAndValues) throws Exception {
        // The old screen is torn down before the push, so the tap intent must start a new
        // MainActivity.
        leave(running);
        push(keysAndValues);
        return start(MainActivity.class, tap(shown(notificationGroupID)));
    }

    @Test
    public void eachUpdateTypeOpensItsScreen() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        // The chat group must be loaded before group 50 can be opened from a notification.
        waitFor("the chat", () -> main.getChatWebSocket().getChatGroup(50) != null);
        // The ID of ANNA's first post header is fetched so the push names a post that exists.
        int postID = appUser(session(ANNA, ANNA_PASSWORD), "getPostHeaders", new JSONObject()).getJSONArray("data").getJSONObject(0).getInt("postID");

        // Each openedBy call takes the screen from the step before, so the chain always has
        // exactly one main screen alive.
        MainActivity fromPost = openedBy(main, GCMHelper.NOTIFICATIONGROUPID_POST, "updateType", "newReport", "reportID", String.valueOf(postID), "message", "New post");
        // A post notification makes the new main screen start PostActivity with the post ID as an
        // extra.
        Intent post = shadowOf(fromPost).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(postID, post.getIntExtra(PostActivity.FLAG_POST_ID, 0));

        MainActivity fromChat = openedBy(fromPost, GCMHelper.NOTIFICATIONGROUPID_CHATMESSAGE, "updateType", "newMessage", "groupID", "50", "message", "Hello");
        // A chat message notification opens the chat page of the named group.
        assertEquals(50, ((ChatGroupFragment) page(fromChat)).getChatGroupID());

        MainActivity fromGroup = openedBy(fromChat, GCMHelper.NOTIFICATIONGROUPID_GROUPUPDATE, "updateType", "groupAuthorization", "groupID", "1", "message", "Accepted");
        // A group authorization update shows the groups tab, which may appear only after loading,
        // hence the wait.
        waitFor("the groups tab", () -> navigation(fromGroup).getActiveFragment() instanceof GroupOverviewFragment);

        MainActivity fromAgenda = openedBy(fromGroup, GCMHelper.NOTIFICATIONGROUPID_AGENDA, "updateType", "newAgenda", "agendaID", "7", "message", "New item");
        // An agenda notification opens the organizer page.
        assertTrue(page(fromAgenda) instanceof OrganizerFragment);
    }

    @Test
    public void pushShowsAndOpensItsAgendaItem() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        // The app registers its push token with the server in the background. The token stored
        // there must equal the app's own.
        waitFor("the push token on the server", () -> mServer.deviceToken(2) != null);
        assertEquals(GCMController.getGCMRegistrationId(main), mServer.deviceToken(2));

        push("updateType", "newAgenda", "agendaID", "1", "message", "Residents' evening");
        Notification notification = shown(GCMHelper.NOTIFICATIONGROUPID_AGENDA);
        // The notification shows the message extra as its text.
        assertEquals("Residents' evening", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        // The data source keeps one entry for the agenda group while the notification is shown,
        // and opening it clears that entry, as the last assertion checks.
        assertEquals(1, TwentyFourDataSource.getInstance(main).getGCMNotificationOfGroup(GCMHelper.NOTIFICATIONGROUPID_AGENDA).size());

        deliver(main, tap(notification));
        OrganizerItemActivity item = follow(main, OrganizerItemActivity.class);
        assertEquals("Residents' evening", text(item.getWindow().getDecorView(), R.id.textViewSubject));
        assertEquals(0, TwentyFourDataSource.getInstance(main).getGCMNotificationOfGroup(GCMHelper.NOTIFICATIONGROUPID_AGENDA).size());
    }

    @Test
    public void localChatNotificationOpensTheChat() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        waitFor("the chat", () -> main.getChatWebSocket().getChatGroup(50) != null);
        String admin = session(ADMIN, ADMIN_PASSWORD);
        // The admin posts to chat group 50 over HTTP, with the session as Authorization. The app
        // shows the message as a local notification, not a push.
        request("chatgroups/50/messages", admin, new JSONObject().put("message", "Meeting at eight").put("sendID", 1));

        Notification notification = shown(ChatNotificationManager.NOTIFICATION_ID);
        assertEquals("Admin: Meeting at eight", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        deliver(main, tap(notification));
        assertEquals(50, ((ChatGroupFragment) page(main)).getChatGroupID());
    }

    @Test
    public void swipedAwayNotificationStartsAFreshStack() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        TwentyFourDataSource data = TwentyFourDataSource.getInstance(main);
        push("updateType", "newReportComment", "reportID", "1", "message", "First");
        // The second push is sent only after the first is stored, so the two lines arrive in
        // order.
        waitFor("the first line", () -> data.getGCMNotificationOfGroup(GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT).size() == 1);
        push("updateType", "newReportComment", "reportID", "1", "message", "Second");
        // Two comments on the same report stack into one notification with one line per message.
        waitFor("two lines", () -> shown(GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT).extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES).length == 2);

        // Sending the delete intent stands in for the user swiping the notification away, which
        // must empty the stored group.
        shown(GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT).deleteIntent.send();
        idle();
        assertEquals(0, data.getGCMNotificationOfGroup(GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT).size());
        push("updateType", "newReportComment", "reportID", "1", "message", "Third");
        // After the reset, a new comment starts the stack again at one line instead of three.
        waitFor("a fresh stack", () -> data.getGCMNotificationOfGroup(GCMHelper.NOTIFICATIONGROUPID_POSTCOMMENT).size() == 1);
    }
}
