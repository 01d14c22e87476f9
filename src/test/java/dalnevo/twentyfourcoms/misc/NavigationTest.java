/*
 * Walks the main screen's hub as ANNA. Each navigation tab, then each More entry, must bring up
 * its own fragment class. Logout must land on the login screen with the stored user ID back at 0,
 * and exit must finish the activity. Titles and expected page classes sit in parallel arrays that
 * are matched by index.
 */
package dalnevo.twentyfourcoms.misc;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.FavoriteFragment;
import dalnevo.twentyfourcoms.library.fragments.FollowMeMapFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.HomeFragment;
import dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment;
import dalnevo.twentyfourcoms.library.fragments.NotificationFragment;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;
import dalnevo.twentyfourcoms.library.fragments.ProfileFragment;
import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.SettingsFragment;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's hub: each tab and each More entry opens its page.
 */
public class NavigationTest extends MiscTestBase {

    @Test
    public void eachTabAndMoreEntryOpensItsPage() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // tabs[i] must open tabPages[i]. Adding or reordering a tab means changing both arrays in
        // step, or the assertion compares the wrong pair.
        int[] tabs = {R.string.navigation_home, R.string.navigation_posts, R.string.navigation_chat,
                R.string.navigation_groups, R.string.navigation_notifications};
        Class<?>[] tabPages = {HomeFragment.class, ReportOverviewFragment.class, MessageCenterFragment.class,
                GroupOverviewFragment.class, NotificationFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            openTab(main, tabs[i]);
            assertEquals(tabPages[i], navigation(main).getActiveFragment().getClass());
            // isResumed proves the page is running, not just attached behind another fragment.
            assertTrue(navigation(main).getActiveFragment().isResumed());
        }

        // The notifications title is also a tab, and from More it must still open a
        // NotificationFragment.
        int[] entries = {R.string.navigation_settings, R.string.navigation_profile, R.string.navigation_organizer,
                R.string.navigation_followme, R.string.navigation_notifications, R.string.navigation_favorites,
                R.string.navigation_supplementarydetails};
        Class<?>[] pages = {SettingsFragment.class, ProfileFragment.class, OrganizerFragment.class,
                FollowMeMapFragment.class, NotificationFragment.class, FavoriteFragment.class, SupplementaryDetailsFragment.class};
        for (int i = 0; i < entries.length; i++) {
            openMore(main, entries[i]);
            assertEquals(pages[i], page(main).getClass());
            // A More entry replaces the hub. Going back, idling and then waiting for
            // navigation(main) to be non-null again makes sure the next openMore starts from the
            // hub.
            main.onBackPressed();
            idle();
            waitFor("the navigation again", () -> navigation(main) != null);
        }

        // Logout comes last because it ends the session the other pages need.
        openMore(main, R.string.navigation_logout);
        follow(main, LoginActivity.class);
        assertEquals(0, dalnevo.twentyfourcoms.library.SessionManager.getUserID(main));
    }

    @Test
    public void exitFinishesTheApp() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // Exit needs only the finishing flag, with no further screen to follow.
        openMore(main, R.string.navigation_exit);
        assertTrue(main.isFinishing());
    }
}
