/*
 * Exercises the groups list and what a user reaches from it: refreshing, a group's tabs, joining
 * by a typed or scanned code, leaving, and the dialogs shown to a user with no groups or with a
 * group awaiting authorisation. Several tests change the server outside the app with HttpWrapper
 * and MessageBuilder, using the session's auth key. They then pull to refresh and wait until the
 * list matches. Activities started from the main screen are reached by pausing main's controller,
 * taking the new activity with follow, and resuming main afterwards. In joinWithCode the result is
 * handed back through the shadow.
 */
package dalnevo.twentyfourcoms.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dalnevo.twentyfourcoms.library.AddGroupActivity;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ScannerActivity;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupInfoFragment;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailFragment;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In the default seed ADMIN has two groups and ANNA one, as the counts passed to openGroups show.
 */
public class GroupsTest extends GroupsTestBase {

    /** The groups are listed; one left on another device disappears on refresh. */
    @Test
    public void groupsListAndRefresh() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = openGroups(main, 2);
        // row fails the test unless the board is listed before it is left.
        row(list, R.id.textViewGroupName, "Residents Board");
        // The same user leaves the board elsewhere.
        assertTrue(HttpWrapper.doJSONPost(URLManager.getAppUserURL(),
                MessageBuilder.createLeaveSite(SessionManager.getAuthKey(main), 3)).getResponseJSON().getBoolean("success"));
        // The list dropping to one row shows the refreshed data has arrived.
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        waitFor("the board to go", () -> list.getChildCount() == 1);
        row(list, R.id.textViewGroupName, "Neighbourhood Watch North");
        // Group 3 is the board; the refresh also removes it from the local store.
        assertNull(TwentyFourDataSource.getInstance(main).getGroupOnID(3));
    }

    /** A group's page shows the tabs its data calls for, its info last. */
    @Test
    public void groupPageTabs() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        RecyclerView list = openGroups(main, 2);
        GroupFragment group = openGroup(main, list, "Neighbourhood Watch North");
        TabLayout tabs = (TabLayout) group.getView().findViewById(R.id.sliding_tabs);
        // A bar follows every title, so the whole order, with info last, is compared in one
        // assert.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(tabs.getTabAt(i).getText()).append('|');
        assertEquals(main.getString(R.string.title_categories) + "|" + main.getString(R.string.title_pois) + "|"
                + main.getString(R.string.title_users) + "|" + main.getString(R.string.title_trackers) + "|"
                + main.getString(R.string.title_geofences) + "|" + main.getString(R.string.title_info) + "|", titles.toString());
        GroupInfoFragment info = (GroupInfoFragment) openTab(group.getView(), R.string.title_info);
        // This code is the one the invitation test expects in the mail body.
        assertEquals("NORTH1", ((TextView) info.getView().findViewById(R.id.textViewGroupCode)).getText().toString());
    }

    /** A group joined with its code shows in the list; empty and wrong codes are refused. */
    @Test
    public void joinWithCode() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openGroups(main, 1);
        // The add button starts AddGroupActivity. The request intent is kept so the result can be
        // handed back to main later.
        click(main.findViewById(R.id.floatingActionButtonAddGroup));
        Intent request = shadowOf(main).peekNextStartedActivity();
        // Main is paused first, as it would be when another activity comes to the front.
        controller(main).pause();
        AddGroupActivity add = follow(main, AddGroupActivity.class);
        // An empty code is refused at once with a toast.
        click(add.findViewById(R.id.buttonJoin));
        assertEquals(add.getString(R.string.message_addgroup_nocode), lastToast());
        type(add.findViewById(R.id.editTextGroupCode), "WRONG9");
        click(add.findViewById(R.id.buttonJoin));
        // The server refuses the wrong code, and the activity stays open for another try.
        waitFor("the refusal", () -> add.getString(R.string.message_addgroup_fail).equals(lastToast()));
        assertFalse(add.isFinishing());
        type(add.findViewById(R.id.editTextGroupCode), "SPORT2");
        click(add.findViewById(R.id.buttonJoin));
        waitFor("the join", add::isFinishing);
        // The finished activity's result code and intent are passed to main with receiveResult.
        shadowOf(main).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        controller(main).resume();
        // Two groups are now expected: the first one plus the club.
        RecyclerView list = openGroups(main, 2);
        row(list, R.id.textViewGroupName, "Sports Club");
        // The club's required details are asked for at once.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The club has a required detail, so a dialog asks for it. Confirming it must open the
        // detail form.
        assertEquals(main.getString(R.string.dialog_supplementarydetailrequired_title), shadowOf(ask).getTitle().toString());
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(page(main) instanceof SupplementaryDetailFragment);
    }

    /** A scanned group code joins the group, a scanned post ID opens the post; other text keeps scanning. */
    @Test
    public void scanQrCode() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // The scan button is on the posts page, so that tab is opened before each scan.
        openTab(navigation(main).getView(), R.string.navigation_posts);
        // Plain text leaves the scanner open.
        ScannerActivity scanner = scan(main, "not a code");
        assertFalse(scanner.isFinishing());
        // The same scanner view is fed a groupCode object, which closes the scanner.
        scanner(scanner).scan("{\"groupCode\":\"SPORT2\"}");
        assertTrue(scanner.isFinishing());
        // Main resumes after the scanner closes; the join's success toast on main then shows
        // SPORT2 was used.
        controller(main).resume();
        waitFor("the join", () -> main.getString(R.string.message_addgroup_success).equals(lastToast()));
        assertNotNull(TwentyFourDataSource.getInstance(main).getGroupOnID(2));
        // The posts tab is opened again, because scan looks up its button there.
        openTab(navigation(main).getView(), R.string.navigation_posts);
        // A reportID object also closes the scanner at once.
        assertTrue(scan(main, "{\"reportID\":1002}").isFinishing());
        controller(main).resume();
        PostActivity post = follow(main, PostActivity.class);
        // The ID must arrive as the FLAG_POST_ID extra; the default 0 would mean it was missing.
        assertEquals(1002, post.getIntent().getIntExtra(PostActivity.FLAG_POST_ID, 0));
    }

    /** Taps the scan button of the posts page, pauses the main screen for the scanner and scans the text. */
    private ScannerActivity scan(MainActivity main, String text) throws Exception {
        click(main.findViewById(R.id.floatingActionButtonScanQR));
        controller(main).pause();
        ScannerActivity scanner = follow(main, ScannerActivity.class);
        scanner(scanner).scan(text);
        return scanner;
    }

    /**
     * Takes the first child of the content frame, so the scanner view must be the activity's whole
     * content.
     */
    private static ZBarScannerView scanner(ScannerActivity scanner) {
        return (ZBarScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Leaving a group removes it from the list and the local data. */
    @Test
    public void leaveGroup() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        GroupFragment group = openGroup(main, openGroups(main, 2), "Residents Board");
        // menu asserts the leave item is in the toolbar of the shown page, which here is reached
        // with the info tab open.
        openTab(group.getView(), R.string.title_info);
        menu(main, R.id.menu_leavegroup);
        waitFor("the leave", () -> main.getString(R.string.message_leavegroup_success).equals(lastToast()));
        // One group is left, and the board's row is gone.
        RecyclerView list = openGroups(main, 1);
        row(list, R.id.textViewGroupName, "Neighbourhood Watch North");
        assertNull(TwentyFourDataSource.getInstance(main).getGroupOnID(3));
    }

    /** A user without groups is offered to join one. */
    @Test
    public void noGroupsOffersJoin() throws Exception {
        // Removes the second seed user's memberships array, so that user logs in with no groups.
        // member() on that user would then throw, because it reads this array.
        reseed(seed -> seed.getJSONArray("users").getJSONObject(1).remove("memberships"));
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // The offer dialog appears after login without a fixed delay, so the test waits until any
        // dialog exists.
        waitFor("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_groupinfo_title), shadowOf(dialog).getTitle().toString());
        // Confirming must start AddGroupActivity, which follow then takes.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        follow(main, AddGroupActivity.class);
    }

    /** A group awaiting authorisation shows only its info, marked as awaiting. */
    @Test
    public void awaitingGroupShowsOnlyInfo() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openGroups(main, 1);
        // Registers the board's code from outside the app. The response is not checked; the
        // refresh below shows its effect.
        HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createRegisterGroup(SessionManager.getAuthKey(main), "BOARD3"));
        pullToRefresh((SwipeRefreshLayout) list.getParent());
        // Two rows are expected: the existing group plus the board.
        waitFor("the board", () -> list.getChildCount() == 2);
        GroupFragment group = openGroup(main, list, "Residents Board");
        // A group awaiting authorisation keeps a single tab.
        assertEquals(1, ((TabLayout) group.getView().findViewById(R.id.sliding_tabs)).getTabCount());
        assertEquals(main.getString(R.string.label_awaitingauthentication),
                ((TextView) group.getView().findViewById(R.id.textViewDescription)).getText().toString());
    }
}
