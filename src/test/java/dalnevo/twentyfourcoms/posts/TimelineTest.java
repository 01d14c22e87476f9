package dalnevo.twentyfourcoms.posts;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import dalnevo.iris.IrisController;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post timeline, paged, refreshed, filtered by group, with the news banner as row 0.
 */
public class TimelineTest extends PostsTestBase {

    @Test
    public void browseTimelineFilteredByGroup() throws Exception {
        JSONObject seed = seed();
        for (int i = 1; i <= 12; i++)
            addPost(seed, 1, "Notice " + i, "Notice number " + i).put("siteID", i == 12 ? 3 : 1);
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = openPosts(main);

        // The newest page first, under the banner
        waitForRow(list, "Notice 12");
        assertEquals(1, list.getChildAdapterPosition(row(list, "Notice 12")));
        assertEquals(11, list.getAdapter().getItemCount());
        IrisController banner = (IrisController) list.getChildAt(0);
        waitFor("the news", () -> linked(banner) != null);
        click(linked(banner));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news/1", browser.getDataString());

        // Scrolling down loads the next page, down to the oldest post
        waitFor("the oldest post", () -> {
            list.scrollBy(0, list.canScrollVertically(1) ? 1000 : -300);
            return row(list, "Streetlight broken") != null;
        });
        waitFor("13 posts", () -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(0);

        // Only the groups ticked in the filter
        click(main.findViewById(R.id.floatingActionButtonFilter));
        ListView groups = dialog().getListView();
        assertEquals("Neighbourhood Watch North", groups.getItemAtPosition(0));
        assertEquals(true, groups.isItemChecked(0));
        groups.performItemClick(groups, 0, 0);
        waitFor("the board's posts only", () -> list.getAdapter().getItemCount() == 2 && row(list, "Notice 12") != null);
        groups.performItemClick(groups, 0, 0);
        waitFor("all posts again", () -> list.getAdapter().getItemCount() == 11);
        dialog().dismiss();

        // A post another member sent shows after a refresh
        JSONObject post = new JSONObject().put("siteIDs", new JSONArray().put(1)).put("title", "Bike found")
                .put("message", "A blue bike stands at the church.").put("public", true);
        assertEquals(true, asUser(ANNA, ANNA_PASSWORD, "createReport", post).getBoolean("success"));
        list.scrollToPosition(0);
        idle();
        assertNull(row(list, "Bike found"));
        pullToRefresh((SwipeRefreshLayout) main.findViewById(R.id.swipe_container));
        findRow(list, "Bike found");
    }

    /** The banner's news item that has a link. */
    private static View linked(ViewGroup banner) {
        for (int i = 0; i < banner.getChildCount(); i++)
            if (banner.getChildAt(i).hasOnClickListeners())
                return banner.getChildAt(i);
        return null;
    }

    /**
     * The end of the pull-down gesture: the layout's own refresh listener (the view animation that
     * would call it is not drawn here).
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
