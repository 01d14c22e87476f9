/*
 * Tests the notification list as ANNA. Opening one notification lowers the unread count shown in
 * the tab title, and mark-all-read removes it. A swiped-away row stays gone after a refresh, and a
 * refresh picks up a post that an admin creates through the server's app-user API. list() looks
 * the RecyclerView up afresh on each call. swipeAway() stands in for the touch gesture by calling
 * the list's ItemTouchHelper callback directly.
 */
package dalnevo.twentyfourcoms.misc;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.fragments.NotificationFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Read and manage notifications.
 */
public class NotificationTest extends MiscTestBase {

    /**
     * Looked up on every call instead of cached, so callers always get the current view of the
     * fragment.
     */
    static RecyclerView list(NotificationFragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerViewNotifications);
    }

    /** Swipes a row away, as the list's touch helper reports it. */
    static void swipeAway(RecyclerView list, int position) throws Exception {
        // The touch helper keeps its callback in a private field. Reflection reaches it, and
        // onSwiped is called with START as though the row had been swiped.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // This relies on the touch helper being the list's first item decoration. Any other
        // decoration there fails the cast.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.getChildViewHolder(row(list, position)), ItemTouchHelper.START);
        // Idling lets the adapter's removal settle before callers count rows.
        idle();
    }

    @Test
    public void openOneMarkAllReadAndSwipeAway() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        openTab(main, R.string.navigation_notifications);
        NotificationFragment notifications = (NotificationFragment) navigation(main).getActiveFragment();
        waitFor("two notifications", () -> list(notifications).getAdapter().getItemCount() == 2);
        // The tab title carries the unread count in parentheses and drops them at zero, as the
        // later wait shows.
        assertEquals("Notifications (2)", tab(main, R.string.navigation_notifications).getText());

        // newest first: the agenda item, then the welcome
        assertEquals("New agenda item", text(row(list(notifications), 0), R.id.textViewNotificationType));
        // Row 0 is the newest notification, the agenda item. Opening it must mark it read, taking
        // the unread count from 2 to 1.
        click(row(list(notifications), 0));
        OrganizerItemActivity item = follow(main, OrganizerItemActivity.class);
        assertEquals("Residents' evening", text(item.getWindow().getDecorView(), R.id.textViewSubject));
        waitFor("one unread", () -> TwentyFourDataSource.getInstance(main).getNotificationUnreadCount() == 1);

        // The menu action marks every notification read, so the title loses its count.
        shadowOf(main).clickMenuItem(R.id.menu_setalltoread);
        waitFor("none unread", () -> "Notifications".equals(tab(main, R.string.navigation_notifications).getText()));

        // Position 1 is the older welcome notification.
        swipeAway(list(notifications), 1);
        assertEquals(1, list(notifications).getAdapter().getItemCount());
        // gone here only: a refresh does not bring it back
        swipeRefresh(notifications.getView().findViewById(R.id.swipe_container));
        // settle waits for the refresh's background work. The data source count checks that the
        // removal reached local storage, not just the adapter.
        settle();
        assertEquals(1, list(notifications).getAdapter().getItemCount());
        assertEquals(1, TwentyFourDataSource.getInstance(main).getNotifications().size());
    }

    @Test
    public void refreshBringsANewPostThatOpens() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        String admin = session(ADMIN, ADMIN_PASSWORD);
        // The admin session creates a public report on site 1 through the appuser route. The
        // running app learns of it only when it refreshes.
        appUser(admin, "createReport", new JSONObject().put("siteIDs", new JSONArray().put(1))
                .put("title", "Lost cat").put("message", "Has anyone seen a grey cat?").put("public", true));

        openMore(main, R.string.navigation_notifications);
        NotificationFragment notifications = (NotificationFragment) page(main);
        // Still two rows before the refresh, so the new notification comes from the refresh and
        // not from some earlier load.
        assertEquals(2, list(notifications).getAdapter().getItemCount());
        swipeRefresh(notifications.getView().findViewById(R.id.swipe_container));
        waitFor("the new notification", () -> list(notifications).getAdapter().getItemCount() == 3);
        // The new notification sorts first, and its message is prefixed with the author's name.
        assertEquals("Admin: Has anyone seen a grey cat?", text(row(list(notifications), 0), R.id.textViewNotificationMessage));

        click(row(list(notifications), 0));
        PostActivity post = follow(main, PostActivity.class);
        // The post body loads in the background, so the test waits for the text.
        waitFor("the post", () -> text(post.getWindow().getDecorView(), R.id.textViewMessage).contains("grey cat"));
    }
}
