/*
 * Drives the app's chat screens end to end under Robolectric while second sessions, made through
 * OtherPhone, act on the same server and check its data as JSON. Each test logs a user into
 * MainActivity, then moves through tabs, list rows, menu items and dialogs using the private
 * helpers at the bottom. The helpers find views by their shown text or id and tap them, then call
 * idle so queued UI work runs before the next step. Changes that arrive asynchronously, such as
 * server writes, live messages and list refreshes, are awaited with waitFor polling rather than
 * asserted at once.
 */
package dalnevo.twentyfourcoms.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.R;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.UserActivity;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.fragments.ChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.CreateChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat tests, run from the launcher against the replacement server, with a second user's
 * phone as the other party.
 */
public class ChatTest extends AppTestBase {

    @Test
    public void conversationsNewestFirstWithUnreadCounts() throws Exception {
        // Admin's messages are sent before the app starts, so they arrive through the start-up
        // sync and not live.
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        admin.send(50, "Patrol tonight?");
        // Chat 50's message and the new chat's messages fall in different server seconds, so the
        // list can order the chats by time.
        nextSecond();
        int team = admin.createChat("Patrol team", false, 2);
        admin.send(team, "Bring torches");
        admin.send(team, "Meet at eight");

        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View list = openChatTab(main);
        waitFor("both chats", () -> rows(list).size() == 2);
        // Newest first: Patrol team holds two unread messages and its last one is newer, so it is
        // the top row. Chat 50 holds one unread message.
        assertEquals(Arrays.asList("Patrol team: Meet at eight (2)", "Neighbourhood Watch North: Patrol tonight? (1)"), rows(list));

        nextSecond();
        admin.send(50, "Still on?");
        // A live message moves chat 50 back to the top, and its count rises from 1 to 2.
        waitFor("the live message on top", () -> rows(list).get(0).equals("Neighbourhood Watch North: Still on? (2)"));

        // Reading a chat clears its count.
        clickRow(list, "Patrol team");
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        main.onBackPressed();
        // The list is fetched again after going back, because the earlier view may no longer be
        // the one on screen.
        View shownAgain = openChatTab(main);
        waitFor("the count cleared", () -> rows(shownAgain).contains("Patrol team: Meet at eight"));
    }

    @Test
    public void startPrivateChatFromUserList() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        int[] chatIDs = new int[2];
        // The same path runs twice, so the second round shows whether an existing private chat is
        // reused instead of a new one being made.
        for (int round = 0; round < 2; round++) {
            click(openChatTab(main).getRootView().findViewById(R.id.floatingActionButtonNewChat));
            waitFor("the user list", () -> findText(shown(main).getView(), "Admin") != null);
            clickRow(shown(main).getView(), "Admin");
            menu(main, R.id.menu_createchat);
            waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
            assertEquals("Admin", text(shown(main).getView(), R.id.textViewGroupName));
            chatIDs[round] = ((ChatGroupFragment) shown(main)).getChatGroupID();
            main.onBackPressed();
            idle();
        }
        // The second time the same private chat opens.
        assertEquals(chatIDs[0], chatIDs[1]);
        JSONObject chat = admin.chatGroup(chatIDs[0]);
        assertTrue(chat.getBoolean("private"));
        assertEquals(2, chat.getJSONArray("users").length());
        // A second private chat with the same pair would add an extra header to the admin's list,
        // so a count of 2 backs up the equal IDs above.
        assertEquals(2, admin.chat("GET", "/chatgroupheaders", null).getJSONArray("items").length());
    }

    @Test
    public void startPrivateChatFromMemberProfile() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        selectTab(navigation(main).getView(), main.getString(R.string.navigation_groups));
        waitFor("the groups", () -> findText(navigation(main).getActiveFragment().getView(), "Neighbourhood Watch North") != null);
        clickRow(navigation(main).getActiveFragment().getView(), "Neighbourhood Watch North");
        waitFor("the group", () -> shown(main) instanceof GroupFragment);
        selectTab(shown(main).getView(), main.getString(R.string.title_users));
        waitFor("the members", () -> findText(shown(main).getView(), "Admin") != null);
        clickRow(shown(main).getView(), "Admin");
        // The profile is started for a result, so the chat can only open after that result reaches
        // MainActivity.
        UserActivity profile = follow(main, UserActivity.class);
        click(profile.findViewById(R.id.floatingActionButtonSendMessage));
        assertTrue(profile.isFinishing());
        // Robolectric does not hand a finished activity's result back on its own, so the request
        // intent, result code and result intent are passed to main by hand.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        assertEquals("Admin", text(shown(main).getView(), R.id.textViewGroupName));
        JSONObject chat = admin.chatGroup(((ChatGroupFragment) shown(main)).getChatGroupID());
        assertTrue(chat.getBoolean("private"));
        // The open chat shows the other party's message without a notification.
        admin.send(chat.getInt("groupID"), "See you there");
        waitFor("the message", () -> findText(shown(main).getView(), "See you there") != null);
        // With the chat in front, the message must appear in it but must not raise a system
        // notification.
        assertFalse(notified("See you there"));
    }

    @Test
    public void startPrivateChatFromMessageCentreOfChatNotification() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        admin.send(50, "Patrol tonight?");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        selectTab(navigation(main).getView(), main.getString(R.string.navigation_notifications));
        // The chat message waiting from before start-up shows up as an entry on the notifications
        // tab, and that entry leads to the message centre.
        waitFor("the chat notification", () -> findText(navigation(main).getActiveFragment().getView(), "Admin sent you a message") != null);
        clickRow(navigation(main).getActiveFragment().getView(), "Admin sent you a message");
        waitFor("the message centre", () -> shown(main) instanceof MessageCenterFragment);
        click(shown(main).getView().findViewById(R.id.floatingActionButtonNewChat));
        waitFor("the user list", () -> findText(shown(main).getView(), "Admin") != null);
        clickRow(shown(main).getView(), "Admin");
        menu(main, R.id.menu_createchat);
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        assertEquals("Admin", text(shown(main).getView(), R.id.textViewGroupName));
    }

    /** Turning the phone while a group chat is being made starts the main screen again from its navigation. */
    @Test
    public void turningThePhoneWhileMakingAGroupChat() throws Exception {
        // A second member is registered so the selection holds two users. That makes it a group
        // chat, which goes to CreateChatGroupFragment and not straight into a chat.
        OtherPhone.register("ben@example.org", "NORTH1");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(openChatTab(main).getRootView().findViewById(R.id.floatingActionButtonNewChat));
        waitFor("the user list", () -> findText(shown(main).getView(), "ben") != null);
        clickRow(shown(main).getView(), "ben");
        clickRow(shown(main).getView(), "Admin");
        menu(main, R.id.menu_createchat);
        assertTrue(shown(main) instanceof CreateChatGroupFragment);
        // recreate() rebuilds the activity the way a rotation does. The new instance must show the
        // navigation with only one back-stack entry, so the creation screens are not brought back.
        MainActivity turned = controller(main).recreate().get();
        waitFor("the navigation", () -> navigation(turned) != null);
        assertEquals(1, turned.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void createGroupChatWithSeveralUsers() throws Exception {
        OtherPhone ben = OtherPhone.register("ben@example.org", "NORTH1");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(openChatTab(main).getRootView().findViewById(R.id.floatingActionButtonNewChat));
        waitFor("the user list", () -> findText(shown(main).getView(), "ben") != null);
        // A search narrows the list, one without matches shows no one, and the choices made in
        // between are kept.
        RecyclerView users = shown(main).getView().findViewById(R.id.recyclerViewUsers);
        SearchView search = searchView(main);
        search.setQuery("ben", false);
        // Only the selection made while filtered is checked later. The assertions rely on that
        // choice outliving the "zzz" and empty queries.
        waitFor("ben alone", () -> users.getAdapter().getItemCount() == 1);
        clickRow(shown(main).getView(), "ben");
        search.setQuery("zzz", false);
        waitFor("no one", () -> users.getAdapter().getItemCount() == 0);
        search.setQuery("", false);
        waitFor("everyone again", () -> findText(shown(main).getView(), "Admin") != null);
        clickRow(shown(main).getView(), "Admin");
        menu(main, R.id.menu_createchat);
        assertTrue(shown(main) instanceof CreateChatGroupFragment);
        click(shown(main).getView().findViewById(R.id.buttonCreatGroup));
        // Creating without a name stays on the screen and shows the no-name toast.
        assertEquals(main.getString(R.string.message_creategroup_noname), lastToast());

        type(shown(main).getView().findViewById(R.id.editTextGroupName), "Patrol team");
        click(shown(main).getView().findViewById(R.id.buttonCreatGroup));
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        assertEquals("Patrol team", text(shown(main).getView(), R.id.textViewGroupName));
        JSONObject chat = ben.chatGroup(((ChatGroupFragment) shown(main)).getChatGroupID());
        assertEquals("Patrol team", chat.getString("description"));
        // The creator plus the two chosen users gives three members.
        assertEquals(2, chat.getInt("ownerUserID"));
        assertEquals(3, chat.getJSONArray("users").length());
        // Back leads past the creation screens.
        main.onBackPressed();
        idle();
        // After back, navigation must be present again, so neither the creation fragment nor the
        // user list is left between the chat and the main screen.
        assertNotNull(navigation(main));
    }

    @Test
    public void chatInConversation() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        // A second session of the same user reads the read flags as that user sees them. The
        // admin's session would report its own state instead.
        OtherPhone annasTablet = OtherPhone.login(ANNA, ANNA_PASSWORD);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View chat = openChat(main, "Neighbourhood Watch North");

        type(chat.findViewById(R.id.editTextMessage), "Hello everyone");
        click(chat.findViewById(R.id.imageViewSendIcon));
        waitFor("the message on the server", () -> newest(admin, 50).optString("message").equals("Hello everyone"));
        waitFor("the message shown", () -> findText(chat, "Hello everyone") != null);
        // A successful send empties the input field.
        assertEquals("", text(chat, R.id.editTextMessage));

        long welcome = admin.send(50, "Welcome Anna");
        waitFor("the live message", () -> findText(chat, "Welcome Anna") != null);
        // The read mark is checked on the newest message, and only once that message is the
        // admin's, so an older read flag cannot pass the wait by mistake.
        waitFor("the read mark", () -> newest(annasTablet, 50).optLong("messageID") == welcome
                && newest(annasTablet, 50).optBoolean("read"));

        clickRow(chat, "Hello everyone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the message removed", () -> findText(chat, "Hello everyone") == null);
        // Two messages were on the server, "Hello everyone" and "Welcome Anna". Deleting one
        // leaves 1, which shows the delete reached the server and not only the list.
        assertEquals(1, admin.messages(50).length());
    }

    @Test
    public void sendPhotoButNoEmptyMessage() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View chat = openChat(main, "Neighbourhood Watch North");

        // With no text the send button opens the album (this device has no camera) instead of sending.
        click(chat.findViewById(R.id.imageViewSendIcon));
        // Nothing is sent for empty text. Chat 50 starts with no messages here, so the count stays
        // 0.
        assertEquals(0, admin.messages(50).length());
        pickPhoto(main);
        click(chat.findViewById(R.id.buttonSend));
        waitFor("the photo on the server", () -> admin.messages(50).length() == 1);
        JSONObject photo = admin.messages(50).getJSONObject(0);
        // The photo goes as a message with empty text plus an attachment stored as a JPEG file.
        assertEquals("", photo.getString("message"));
        assertTrue(photo.getJSONObject("attachment").getString("serverFileName").endsWith(".jpg"));
    }

    @Test
    public void loadOlderMessages() throws Exception {
        OtherPhone annasTablet = OtherPhone.login(ANNA, ANNA_PASSWORD);
        // 45 messages are posted from another session of the same user, so none of them is unread.
        for (int i = 1; i <= 45; i++)
            annasTablet.send(50, "Message " + i);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        ListView list = openChat(main, "Neighbourhood Watch North").findViewById(R.id.listViewMessages);
        // The newest page and a row to load more
        waitFor("the newest messages", () -> list.getCount() == 41);
        assertEquals(null, list.getItemAtPosition(0));
        // Position 0 is scrolled into view first, so getChildAt(0) is the load-more row.
        list.setSelection(0);
        idle();
        click(list.getChildAt(0));
        // After loading, all 45 messages are present and the load-more row is gone, so the count
        // is exactly 45.
        waitFor("the older messages", () -> list.getCount() == 45);
        // Messages sent within one second keep the order they were sent in.
        for (int i = 0; i < list.getCount(); i++)
            assertEquals("Message " + (i + 1), ((ChatMessage) list.getItemAtPosition(i)).mMessage);
    }

    @Test
    public void sendFailureKeepsTheText() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View chat = openChat(main, "Neighbourhood Watch North");
        // Anna left the chat on another device meanwhile.
        OtherPhone.login(ANNA, ANNA_PASSWORD).chat("POST", "/chatgroups/50/leave", null);
        type(chat.findViewById(R.id.editTextMessage), "Anyone there?");
        click(chat.findViewById(R.id.imageViewSendIcon));
        waitFor("the failure", () -> main.getString(R.string.message_sendmessage_fail).equals(lastToast()));
        assertEquals("Anyone there?", text(chat, R.id.editTextMessage));
        // A failed send keeps the typed text in the field and adds no row to the message list.
        assertNull(findText(chat.findViewById(R.id.listViewMessages), "Anyone there?"));
    }

    @Test
    public void addAndRemoveChatMembers() throws Exception {
        OtherPhone ben = OtherPhone.register("ben@example.org", "NORTH1");
        int team = OtherPhone.login(ANNA, ANNA_PASSWORD).createChat("Patrol team", false, 1);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openChat(main, "Patrol team");
        menu(main, R.id.menu_groupinfo);
        click(shown(main).getView().findViewById(R.id.buttonAddUser));
        waitFor("the user list", () -> findText(shown(main).getView(), "ben") != null);
        clickRow(shown(main).getView(), "ben");
        // The add-user screen confirms with the same create-chat menu item as the new-chat flow,
        // but here it adds members to the existing chat.
        menu(main, R.id.menu_createchat);
        assertEquals(main.getString(R.string.message_addusertochatgroup_success), lastToast());
        // The new member's own session can read the chat only once the server has added them.
        waitFor("ben in the chat", () -> ben.chatGroup(team) != null);

        assertTrue(shown(main) instanceof ChatGroupFragment);
        menu(main, R.id.menu_groupinfo);
        View info = shown(main).getView();
        View row = findText(info, "ben");
        // Climbs from the name's text view to the nearest ancestor that holds the remove control,
        // which is that member's row.
        while (row.findViewById(R.id.viewRemoveUser) == null)
            row = (View) row.getParent();
        click(row.findViewById(R.id.viewRemoveUser));
        waitFor("ben off the list", () -> findText(info, "ben") == null);
        // After removal the member's own session can no longer read the chat. Admin, the other
        // member, stays on the list.
        assertNull(ben.chatGroup(team));
        assertNotNull(findText(info, "Admin"));
    }

    @Test
    public void chatInfoAndPicture() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        int team = OtherPhone.login(ANNA, ANNA_PASSWORD).createChat("Patrol team", false, 1);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(openChat(main, "Patrol team").findViewById(R.id.textViewGroupName));
        View info = shown(main).getView();
        assertEquals("Patrol team", text(info, R.id.textViewGroupName));
        assertNotNull(findText(info, "Admin"));

        click(info.findViewById(R.id.imageViewGroupPicture));
        // Item 0 of the picture dialog is the album choice, which starts the pick intent that
        // pickPhoto answers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickPhoto(main);
        waitFor("the picture saved", () -> main.getString(R.string.message_profile_updatesuccessful).equals(lastToast()));
        assertTrue(admin.chatGroup(team).getBoolean("hasIcon"));
    }

    @Test
    public void leaveOrDeleteChats() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        // Two chats are owned by the admin and two by this user. Leaving someone else's chat and
        // removing one's own chat are each tried once through the chat menu and once through the
        // info screen.
        int team = admin.createChat("Patrol team", false, 2);
        int walkers = admin.createChat("Walkers", false, 2);
        OtherPhone annasTablet = OtherPhone.login(ANNA, ANNA_PASSWORD);
        int club = annasTablet.createChat("Book club", false, 1);
        int choir = annasTablet.createChat("Choir", false, 1);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);

        openChat(main, "Patrol team");
        menu(main, R.id.menu_leavegroup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", () -> navigation(main) != null);
        // Leaving drops this user and keeps the chat, so the admin is the one member left.
        assertEquals(1, admin.chatGroup(team).getJSONArray("users").length());

        openChat(main, "Book club");
        menu(main, R.id.menu_removegroup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the main screen", () -> navigation(main) != null);
        // Removing an owned chat deletes it, so the admin can no longer read it.
        assertNull(admin.chatGroup(club));

        click(openChat(main, "Walkers").findViewById(R.id.textViewGroupName));
        click(shown(main).getView().findViewById(R.id.buttonLeaveGroup));
        waitFor("the main screen", () -> navigation(main) != null);
        // For a chat this user does not own, the info-screen button only leaves, like the menu
        // item.
        assertEquals(1, admin.chatGroup(walkers).getJSONArray("users").length());

        // The owner's info-screen button removes the chat for its other members too.
        click(openChat(main, "Choir").findViewById(R.id.textViewGroupName));
        click(shown(main).getView().findViewById(R.id.buttonLeaveGroup));
        waitFor("the main screen", () -> navigation(main) != null);
        assertNull(admin.chatGroup(choir));
        View list = openChatTab(main);
        // Chat 50 is the only chat not left or removed, so the list ends with one row.
        waitFor("the chats left", () -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).startsWith("Neighbourhood Watch North"));
    }

    @Test
    public void muteAndUnmuteChat() throws Exception {
        OtherPhone annasTablet = OtherPhone.login(ANNA, ANNA_PASSWORD);
        int team = OtherPhone.login(ADMIN, ADMIN_PASSWORD).createChat("Patrol team", false, 2);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openChat(main, "Patrol team");
        menu(main, R.id.menu_disablenotification);
        waitFor("muted", () -> !annasTablet.chatGroup(team).getBoolean("notificationEnabled"));
        menu(main, R.id.menu_enablenotification);
        waitFor("unmuted", () -> annasTablet.chatGroup(team).getBoolean("notificationEnabled"));
        // After unmuting, the toolbar offers muting again, so the two menu items swap as the state
        // changes.
        assertNotNull(findMenu(main.getWindow().getDecorView(), R.id.menu_disablenotification));
    }

    private static JSONObject newest(OtherPhone phone, int chatGroupID) throws Exception {
        // Index 0 is read as the newest message. When there is none, an empty object is returned,
        // so optString gives "" and optLong gives 0 and the waits above keep polling instead of
        // failing with an exception.
        JSONObject message = phone.messages(chatGroupID).optJSONObject(0);
        return message == null ? new JSONObject() : message;
    }

    /** Opens the chat from the Chat tab and waits until it can send. */
    private static View openChat(MainActivity main, String name) throws Exception {
        View list = openChatTab(main);
        waitFor("the chat " + name, () -> findText(list, name) != null);
        clickRow(list, name);
        // The chat counts as ready only when the send icon is visible, so a test does not type
        // into a chat that cannot send yet.
        waitFor("the chat ready", () -> shown(main) instanceof ChatGroupFragment
                && shown(main).getView().findViewById(R.id.imageViewSendIcon).getVisibility() == View.VISIBLE);
        return shown(main).getView();
    }

    /** The album app and the media store: the user picks a photo. */
    private static void pickPhoto(Activity activity) throws Exception {
        // The album must already have been asked for with ACTION_PICK. Otherwise this fails before
        // any file is written.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 64×48 JPEG with a filled rectangle is written to the cache directory, so the app
        // decodes and uploads an actual image file.
        File file = new File(activity.getCacheDir(), "photo.jpg");
        BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        photo.getGraphics().fillRect(8, 8, 32, 24);
        ImageIO.write(photo, "jpg", file);
        // The pick is answered with RESULT_OK and an intent from pickedInAlbum that points at the
        // file. idle then lets the app act on it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, pickedInAlbum(file));
        idle();
    }


    /** Waits until the server's clock (seconds) moves on, so later messages sort after earlier ones. */
    private static void nextSecond() throws Exception {
        // Whole seconds of the local wall clock; the wait ends once the next second has begun.
        long now = System.currentTimeMillis() / 1000;
        waitFor("the next second", () -> System.currentTimeMillis() / 1000 > now);
    }

    private static Fragment shown(MainActivity main) {
        // The fragment currently in the main container. It is read again on each call, because
        // navigating replaces it.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void selectTab(View page, String title) {
        TabLayout tabs = page.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (tabs.getTabAt(i).getText().toString().startsWith(title))
                tabs.getTabAt(i).select();
        idle();
    }

    /** Taps the Chat tab of the main screen and returns the list of conversations. */
    private static View openChatTab(MainActivity main) throws Exception {
        // The list counts what the start-up sync brings only once that sync is done.
        waitFor("the chat sync", () -> main.getChatWebSocket().isReady());
        selectTab(navigation(main).getView(), main.getString(R.string.navigation_chat));
        // The active fragment's view can be null right after selection, so the list is looked up
        // only once it exists.
        waitFor("the chat list", () -> navigation(main).getActiveFragment().getView() != null);
        return navigation(main).getActiveFragment().getView().findViewById(R.id.listViewMessages);
    }

    /** The conversations as shown: "name: last message (unread)". */
    private static List<String> rows(View list) {
        RecyclerView recycler = (RecyclerView) list;
        List<String> rows = new ArrayList<>();
        // Only the rows currently attached to the RecyclerView are read, not every adapter item,
        // so a long list yields just its visible part.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView unread = row.findViewById(R.id.textViewChatGroupUnreadCount);
            rows.add(text(row, R.id.textViewChatGroupName) + ": " + text(row, R.id.textViewChatGroupLastMessage)
                    + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
        }
        return rows;
    }

    private boolean notified(String text) {
        // Looks through every notification the shadow manager has recorded. String.valueOf turns
        // missing content text into the string "null" rather than throwing.
        for (Notification notification : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(shadowOf(notification).getContentText()).contains(text))
                return true;
        return false;
    }

    /** The shown text view with this text under root, or null. */
    private static TextView findText(View root, String text) {
        // Only exact text on views that are actually shown counts, so hidden duplicates elsewhere
        // in the tree are skipped.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the list row that shows this text. */
    private static void clickRow(View root, String text) {
        View row = findText(root, text);
        // Fails with the searched text as the message when no shown view carries it.
        assertNotNull(text, row);
        // Climbs to the direct child of the list, because that row view is the one item clicks are
        // dispatched for.
        while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof ListView))
            row = (View) row.getParent();
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            // A ListView reports taps through its item-click listener, so the click goes through
            // performItemClick with the row's position and id. A RecyclerView row handles its own
            // click.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else
            row.performClick();
        idle();
    }

    /** Taps the item of a shown menu bar (toolbar or action mode), as far as it holds it. */
    private static void menu(Activity activity, int id) {
        // Runs pending UI work first, so a menu just rebuilt by the last step is already on
        // screen.
        idle();
        ActionMenuView bar = findMenu(activity.getWindow().getDecorView(), id);
        assertNotNull("menu item " + activity.getResources().getResourceEntryName(id), bar);
        // Triggers the item through the menu rather than by tapping a view, so it also works for
        // items folded into the overflow.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static SearchView searchView(Activity activity) {
        idle();
        ActionMenuView bar = findMenu(activity.getWindow().getDecorView(), R.id.menu_search);
        // The search item's action view is the SearchView whose query the tests set.
        return (SearchView) bar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    private static ActionMenuView findMenu(View view, int id) {
        // Only a bar that is shown and holds a visible item with this id counts. This skips hidden
        // toolbars and menus that have the item switched off.
        if (view instanceof ActionMenuView && view.isShown()) {
            MenuItem item = ((ActionMenuView) view).getMenu().findItem(id);
            if (item != null && item.isVisible())
                return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = findMenu(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String text(View parent, int id) {
        // Assumes the view with this id exists under parent and is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
