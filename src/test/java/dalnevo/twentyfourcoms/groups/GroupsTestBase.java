package dalnevo.twentyfourcoms.groups;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Opens the groups pages as a user does: the Groups tab, a group's card, a tab of the group's page,
 * a toolbar menu item.
 */
abstract class GroupsTestBase extends AppTestBase {

    interface SeedEdit {
        void apply(JSONObject seed) throws JSONException;
    }

    /** Restarts the server on the seed as changed by edit. */
    void reseed(SeedEdit edit) throws Exception {
        JSONObject seed = new JSONObject(ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED));
        edit.apply(seed);
        mServer.reset(seed.toString());
    }

    /** The seed's user (0 admin, 1 Anna) becomes a member of the group. */
    static void member(JSONObject seed, int user, int groupID) throws JSONException {
        seed.getJSONArray("users").getJSONObject(user).getJSONArray("memberships").put(new JSONObject().put("siteID", groupID));
    }


    /** Taps the tab of the page's TabLayout whose label starts with the text of titleResID; returns the page shown. */
    static Fragment openTab(View root, int titleResID) {
        TabLayout tabs = (TabLayout) root.findViewById(R.id.sliding_tabs);
        String title = root.getContext().getString(titleResID);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith(title)) {
                tabs.getTabAt(i).select();
                idle();
                // The pager's scroll to the page ends over the frames drawn meanwhile.
                ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                pager.computeScroll();
                pager.computeScroll();
                idle();
                return (Fragment) pager.getAdapter().instantiateItem(pager, i);
            }
        fail("no tab " + title);
        return null;
    }

    /** Opens the Groups tab of the navigation and waits until it lists the number of groups. */
    static RecyclerView openGroups(MainActivity main, int count) throws Exception {
        openTab(navigation(main).getView(), R.string.navigation_groups);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerViewGroups);
        waitFor(count + " groups", () -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    /** Taps the card of the group with this name; returns the group's page. */
    static GroupFragment openGroup(MainActivity main, RecyclerView list, String name) {
        click(row(list, R.id.textViewGroupName, name));
        return (GroupFragment) page(main);
    }

    /** The row of a list whose text view shows this text. */
    static View row(RecyclerView list, int textViewID, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(textViewID)).getText().toString().equals(text))
                return list.getChildAt(i);
        fail("no row " + text);
        return null;
    }

    /** Taps an item of the toolbar's menu, as shown. */
    static void menu(MainActivity main, int itemID) {
        idle();
        Toolbar toolbar = (Toolbar) page(main).getView().findViewById(R.id.toolbar);
        assertNotNull("menu item shown", toolbar.getMenu().findItem(itemID));
        toolbar.getMenu().performIdentifierAction(itemID, 0);
        idle();
    }

    /** Pulls the list down to refresh: the spinner shows while pulled, the listener runs on release. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        idle();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
