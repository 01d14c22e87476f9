/*
 * Drives the post-creation screen end to end under Robolectric. Each test logs in through the main
 * screen, opens the create screen with the two floating buttons, fills in fields and presses the
 * send menu item. It then checks the toast and, on success, the post as it reads back in the posts
 * list or from the server. Child screens are driven by hand: follow picks up the activity a screen
 * started, and returnResult feeds its result back as the system would. Some tests reset the fake
 * server with an edited seed before logging in, so the screen loads different data.
 */
package dalnevo.twentyfourcoms.posts;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import dalnevo.twentyfourcoms.library.CreatePostActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SelectLocationActivity;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.model.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a post with photos, options and a location picked on the map, and the rules it
 * rests on (what is refused, the image size limit, the draft sent again on the next open).
 */
public class CreatePostTest extends PostsTestBase {

    /**
     * Clicks the general create button and then the post button, in that order, and returns the
     * CreatePostActivity that the main screen started.
     */
    private CreatePostActivity openCreatePost(MainActivity main) throws Exception {
        click(main.findViewById(R.id.floatingActionButtonCreate));
        click(main.findViewById(R.id.floatingActionButtonCreatePost));
        return follow(main, CreatePostActivity.class);
    }

    /**
     * Starts at position 1 and skips position 0, which refusesPostWithoutGroupMessageOrLocation
     * shows to stand for no group, since sending with it selected gives the no-group toast. If
     * several items carry the ID, the last match wins. If none does, the selection stays as it
     * was. idle is called so the effect of the new selection shows before callers look at the
     * rating toggle.
     */
    private static void selectGroup(Spinner groups, int groupID) {
        for (int i = 1; i < groups.getCount(); i++)
            if (((Group) groups.getItemAtPosition(i)).mGroupID == groupID)
                groups.setSelection(i);
        idle();
    }

    /** Hands the result of a finished activity back to the one that started it, as the system would. */
    private static void returnResult(Activity from, Activity to) {
        // Only a finished activity has a result to hand back, so this fails at once if the screen
        // did not finish. The original start intent goes to receiveResult with the result code and
        // intent, so the receiver matches the result to the request it made.
        assertEquals(true, from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void createPostWithPhotoOptionsAndLocation() throws Exception {
        // The full success path: title, message, two multiple-choice options, one photo and a map
        // location, each checked again on the opened post.
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        CreatePostActivity create = openCreatePost(main);
        type(create.findViewById(R.id.editTextTitle), "Lost cat");
        type(create.findViewById(R.id.editTextMessage), "Grey cat missing since Monday.");
        // Each click adds one option row. The rows are then filled by child index, so the order of
        // the children is the order of the options.
        click(create.findViewById(R.id.buttonAddMultipleChoice));
        click(create.findViewById(R.id.buttonAddMultipleChoice));
        ViewGroup options = (ViewGroup) create.findViewById(R.id.layoutMultipleChoiceItems);
        type(options.getChildAt(0), "Seen it");
        type(options.getChildAt(1), "Not seen");
        takePhoto(create, 0xff2e7d32, 0);
        // The one photo taken must show as exactly one thumbnail in the photo strip.
        assertEquals(1, ((ViewGroup) create.findViewById(R.id.layoutPhotos)).getChildCount());

        shadowOf(create).clickMenuItem(R.id.menu_addlocation);
        SelectLocationActivity select = follow(create, SelectLocationActivity.class);
        MapView map = (MapView) select.findViewById(R.id.mapView);
        // Taps 40 px right of and 30 px above the map centre, so the point is off centre. DOWN and
        // UP at the same spot, with event times 0 and 10 ms, make a tap rather than a drag.
        float x = map.getWidth() / 2f + 40, y = map.getHeight() / 2f - 30;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(select).clickMenuItem(R.id.menu_confirm);
        // The result is read before it is handed back, so the exact coordinates can later be
        // compared with the marker on the post.
        LatLng picked = SelectLocationActivity.parseResult(shadowOf(select).getResultIntent());
        returnResult(select, create);

        shadowOf(create).clickMenuItem(R.id.menu_send);
        // Sending runs in the background, so the screen finishing is what shows that the upload
        // ended.
        waitFor("the post sent", create::isFinishing);
        assertEquals(create.getString(R.string.message_sendreport_success), lastToast());
        returnResult(create, main);

        // The list was opened before the post was created, and the new post is expected to appear
        // in it once the result has been returned.
        click(findRow(list, "Lost cat"));
        PostActivity post = follow(main, PostActivity.class);
        assertEquals("Grey cat missing since Monday.", text(post, R.id.textViewMessage));
        ViewGroup choices = (ViewGroup) post.findViewById(R.id.layoutMultipleChoiceItems);
        assertEquals(2, choices.getChildCount());
        assertEquals("Not seen", text(choices.getChildAt(1), R.id.checkBoxSelection));
        assertEquals(1, ((ViewPager) post.findViewById(R.id.pagerMedia)).getAdapter().getCount());
        // The markers list is filled in the getMapAsync callback and read right after, so these
        // checks rely on the callback having run by then. The marker must sit at the picked point
        // within 1e-9 degrees.
        List<LatLng> markers = new ArrayList<>();
        ((MapView) ((ViewGroup) post.findViewById(R.id.cardviewMapViewHolder)).getChildAt(0))
                .getMapAsync(m -> markers.addAll(m.getMarkerPositions().values()));
        assertEquals(picked.latitude, markers.get(0).latitude, 1e-9);
        assertEquals(picked.longitude, markers.get(0).longitude, 1e-9);
    }

    @Test
    public void refusesPostWithoutGroupMessageOrLocation() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openPosts(main);
        CreatePostActivity create = openCreatePost(main);
        Spinner groups = (Spinner) create.findViewById(R.id.spinnerSite);
        // Position 0 holds no group, so that is the first thing the send refuses.
        groups.setSelection(0);
        idle();
        type(create.findViewById(R.id.editTextMessage), "Anyone?");
        shadowOf(create).clickMenuItem(R.id.menu_send);
        assertEquals(create.getString(R.string.message_sendreport_nogroup), lastToast());

        // A real group is chosen now, but the message is cleared so the message check fires next.
        groups.setSelection(1);
        idle();
        type(create.findViewById(R.id.editTextMessage), "");
        shadowOf(create).clickMenuItem(R.id.menu_send);
        assertEquals(create.getString(R.string.message_sendreport_nomessage), lastToast());

        type(create.findViewById(R.id.editTextMessage), "Watch out here.");
        // With a group and a message in place, receive-on-location turned on with no location is
        // the only thing left to refuse.
        click(create.findViewById(R.id.toggleButtonReceiveOnLocation));
        shadowOf(create).clickMenuItem(R.id.menu_send);
        assertEquals(create.getString(R.string.message_receiveonlocationnolocation), lastToast());
        // idle first, so that any finish queued by the send would already have happened; the
        // screen must still be open.
        idle();
        assertFalse(create.isFinishing());
    }

    @Test
    public void refusesImagesOverTheSizeLimit() throws Exception {
        // Set before the screen opens, so the photo is taken with compression off and keeps a size
        // the send refuses.
        SettingsManager.setCompressImages(mApp, false);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openPosts(main);
        CreatePostActivity create = openCreatePost(main);
        type(create.findViewById(R.id.editTextMessage), "A very large photo.");
        takePhoto(create, 0xffc62828, 4000000);
        shadowOf(create).clickMenuItem(R.id.menu_send);
        // Lets the send handling finish before the toast is read.
        idle();
        assertEquals(create.getString(R.string.message_sendreport_imagestobig), lastToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void unsentPostIsSentOnTheNextOpen() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        RecyclerView list = openPosts(main);
        // Waiting for a seeded row makes sure the first page of posts has loaded before the create
        // screen opens.
        waitForRow(list, "Streetlight broken");
        CreatePostActivity create = openCreatePost(main);
        type(create.findViewById(R.id.editTextMessage), "Street party on Saturday.");
        type(create.findViewById(R.id.editTextTitle), "Street party");
        // The server restarted: the session is gone and the post is refused
        String session = SessionManager.getAuthKey(main);
        // The same seed comes back, so the group and users the post needs still exist after the
        // reset.
        mServer.reset(seed().toString());
        shadowOf(create).clickMenuItem(R.id.menu_send);
        waitForToast(R.string.message_sendreport_fail);
        // Leaving the screen after the failure leaves the typed post unsent; the rest of the test
        // expects it to be sent on the next open.
        create.onBackPressed();
        idle();

        // Back on the main screen the app logs in again (and shows its first page); the next open
        // sends the post
        waitFor("a new session", () -> !session.equals(SessionManager.getAuthKey(main)));
        list = openPosts(main);
        // Nothing is typed here. The post kept from the failed attempt is sent as soon as the
        // screen opens, and the screen finishing shows that it went through.
        CreatePostActivity again = openCreatePost(main);
        waitFor("the post sent", again::isFinishing);
        assertEquals(again.getString(R.string.message_sendreport_success), lastToast());
        returnResult(again, main);
        // The title typed in the first attempt appears in the fresh list, so the kept post held
        // both fields.
        findRow(list, "Street party");
    }

    /** A group that takes private posts only hides and clears the options of a public post. */
    @Test
    public void privateOnlyGroupDropsThePublicOptions() throws Exception {
        // Changes the seed's second group (index 1) to take only private posts with rating, and
        // gives the second seeded user a membership of site 2. The create screen then offers two
        // groups with different rules.
        JSONObject seed = seed();
        seed.getJSONArray("groups").getJSONObject(1).put("allowPublicPosts", false).put("allowPrivatePosts", true).put("allowRating", true);
        seed.getJSONArray("users").getJSONObject(1).getJSONArray("memberships").put(new JSONObject().put("siteID", 2));
        mServer.reset(seed.toString());
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openPosts(main);
        CreatePostActivity create = openCreatePost(main);
        Spinner groups = (Spinner) create.findViewById(R.id.spinnerSite);
        ToggleButton rating = (ToggleButton) create.findViewById(R.id.toggleButtonRating);
        // Group 1 shows the rating toggle. It is turned on before the switch, to check that
        // switching to group 2 clears it and does not only hide it.
        selectGroup(groups, 1);
        assertEquals(View.VISIBLE, rating.getVisibility());
        click(rating);
        selectGroup(groups, 2);
        assertEquals(View.GONE, rating.getVisibility());
        assertFalse(rating.isChecked());
    }

    /** A post whose screen is turned during the upload is sent once, and the turned screen can still cancel. */
    @Test
    public void postSentOnceWhenTurnedDuringTheUpload() throws Exception {
        // The screen is recreated right after send, and the server must still gain exactly one
        // post.
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openPosts(main);
        // Counted on the server beforehand, so a second upload from the recreated screen would
        // show as two new posts.
        int before = timelinePosts();
        CreatePostActivity create = openCreatePost(main);
        type(create.findViewById(R.id.editTextTitle), "Bins");
        type(create.findViewById(R.id.editTextMessage), "Bins collected late.");
        shadowOf(create).clickMenuItem(R.id.menu_send);
        // recreate replaces the screen with a new instance, which turned holds; the upload started
        // by the old instance still ends in success.
        CreatePostActivity turned = controller(create).recreate().get();
        // Polls until no background work runs, then idle runs what the finished upload posted back
        // before the toast and the count are read.
        waitFor("the uploads to end", () -> !backgroundWorkRunning());
        idle();
        assertEquals(create.getString(R.string.message_sendreport_success), lastToast());
        assertEquals(before + 1, timelinePosts());
        // The turned screen still offers to cancel the upload that has ended.
        shadowOf(turned).clickMenuItem(R.id.menu_cancelsend);
        // After cancel is pressed on an upload that has ended, the send item must be back in the
        // menu, so the screen can send again.
        assertNotNull(shadowOf(turned).getOptionsMenu().findItem(R.id.menu_send));
    }

    /**
     * Asks the server directly, as ANNA, for post headers of group 1 with postID 0 and limit 10,
     * and counts the entries in the returned data array.
     */
    private static int timelinePosts() throws Exception {
        return asUser(ANNA, ANNA_PASSWORD, "getPostHeaders", new JSONObject().put("postID", 0).put("limit", 10)
                .put("groupIDs", new JSONArray().put(1))).getJSONArray("data").length();
    }
}
