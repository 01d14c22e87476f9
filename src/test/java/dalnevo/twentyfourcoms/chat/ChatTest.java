package dalnevo.twentyfourcoms.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.R;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.UserActivity;
import dalnevo.twentyfourcoms.library.fragments.ChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.CreateChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs, run from the launcher against the replacement server, with a second user's
 * phone as the other party.
 */
public class ChatTest extends AppTestBase {

    @Test
    public void conversationsNewestFirstWithUnreadCounts() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        admin.send(50, "Patrol tonight?");
        nextSecond();
        int team = admin.createChat("Patrol team", false, 2);
        admin.send(team, "Bring torches");
        admin.send(team, "Meet at eight");

        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        View list = openChatTab(main);
        waitFor("both chats", () -> rows(list).size() == 2);
        assertEquals(Arrays.asList("Patrol team: Meet at eight (2)", "Neighbourhood Watch North: Patrol tonight? (1)"), rows(list));

        nextSecond();
        admin.send(50, "Still on?");
        waitFor("the live message on top", () -> rows(list).get(0).equals("Neighbourhood Watch North: Still on? (2)"));
    }

    @Test
    public void startPrivateChatFromUserList() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        int[] chatIDs = new int[2];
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
        UserActivity profile = follow(main, UserActivity.class);
        click(profile.findViewById(R.id.floatingActionButtonSendMessage));
        assertTrue(profile.isFinishing());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        assertEquals("Admin", text(shown(main).getView(), R.id.textViewGroupName));
        JSONObject chat = admin.chatGroup(((ChatGroupFragment) shown(main)).getChatGroupID());
        assertTrue(chat.getBoolean("private"));
        // The open chat shows the other party's message without a notification.
        admin.send(chat.getInt("groupID"), "See you there");
        waitFor("the message", () -> findText(shown(main).getView(), "See you there") != null);
        assertFalse(notified("See you there"));
    }

    @Test
    public void startPrivateChatFromMessageCentreOfChatNotification() throws Exception {
        OtherPhone admin = OtherPhone.login(ADMIN, ADMIN_PASSWORD);
        admin.send(50, "Patrol tonight?");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        selectTab(navigation(main).getView(), main.getString(R.string.navigation_notifications));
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

    @Test
    public void createGroupChatWithSeveralUsers() throws Exception {
        OtherPhone ben = OtherPhone.register("ben@example.org", "NORTH1");
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        click(openChatTab(main).getRootView().findViewById(R.id.floatingActionButtonNewChat));
        waitFor("the user list", () -> findText(shown(main).getView(), "ben") != null);
        clickRow(shown(main).getView(), "Admin");
        clickRow(shown(main).getView(), "ben");
        menu(main, R.id.menu_createchat);
        assertTrue(shown(main) instanceof CreateChatGroupFragment);
        click(shown(main).getView().findViewById(R.id.buttonCreatGroup));
        assertEquals(main.getString(R.string.message_creategroup_noname), lastToast());

        type(shown(main).getView().findViewById(R.id.editTextGroupName), "Patrol team");
        click(shown(main).getView().findViewById(R.id.buttonCreatGroup));
        waitFor("the chat", () -> shown(main) instanceof ChatGroupFragment);
        assertEquals("Patrol team", text(shown(main).getView(), R.id.textViewGroupName));
        JSONObject chat = ben.chatGroup(((ChatGroupFragment) shown(main)).getChatGroupID());
        assertEquals("Patrol team", chat.getString("description"));
        assertEquals(2, chat.getInt("ownerUserID"));
        assertEquals(3, chat.getJSONArray("users").length());
        // Back leads past the creation screens.
        main.onBackPressed();
        idle();
        assertNotNull(navigation(main));
    }

    /** Waits until the server's clock (seconds) moves on, so later messages sort after earlier ones. */
    private static void nextSecond() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        waitFor("the next second", () -> System.currentTimeMillis() / 1000 > now);
    }

    private static Fragment shown(MainActivity main) {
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
        selectTab(navigation(main).getView(), main.getString(R.string.navigation_chat));
        waitFor("the chat list", () -> navigation(main).getActiveFragment().getView() != null);
        return navigation(main).getActiveFragment().getView().findViewById(R.id.listViewMessages);
    }

    /** The conversations as shown: "name: last message (unread)". */
    private static List<String> rows(View list) {
        RecyclerView recycler = (RecyclerView) list;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView unread = row.findViewById(R.id.textViewChatGroupUnreadCount);
            rows.add(text(row, R.id.textViewChatGroupName) + ": " + text(row, R.id.textViewChatGroupLastMessage)
                    + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
        }
        return rows;
    }

    private boolean notified(String text) {
        for (Notification notification : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (String.valueOf(shadowOf(notification).getContentText()).contains(text))
                return true;
        return false;
    }

    /** The shown text view with this text under root, or null. */
    private static TextView findText(View root, String text) {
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
        assertNotNull(text, row);
        while (!(row.getParent() instanceof RecyclerView || row.getParent() instanceof ListView))
            row = (View) row.getParent();
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else
            row.performClick();
        idle();
    }

    /** Taps the item of a shown menu bar (toolbar or action mode), as far as it holds it. */
    private static void menu(Activity activity, int id) {
        idle();
        ActionMenuView bar = findMenu(activity.getWindow().getDecorView(), id);
        assertNotNull("menu item " + activity.getResources().getResourceEntryName(id), bar);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static ActionMenuView findMenu(View view, int id) {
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
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
