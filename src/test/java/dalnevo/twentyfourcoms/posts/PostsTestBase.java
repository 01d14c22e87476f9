/*
 * Shared helpers for Robolectric tests of posts, forms and the timeline. Tests build seed data
 * with seed, addPost, jpeg and attachment and hand it to the server. They can act as a second
 * member over HTTP with asUser, then drive the app's views: open the posts list, find rows by
 * title, pick popup items, read the latest dialog and feed a camera photo back. The waiting
 * helpers poll through the base class's waitFor, and the actions end with idle so that posted work
 * runs before the next assertion.
 */
package dalnevo.twentyfourcoms.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.library.Base64;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.URLManager;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the post, form and timeline tests.
 */
abstract class PostsTestBase extends AppTestBase {

    /**
     * Runs before each test, so any check of the package manager for a camera finds one.
     */
    @Before
    public void installCamera() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** The project's seed, to add the posts a test needs before it is used. */
    protected static JSONObject seed() throws Exception {
        // A fresh parse on every call, so a test can change the returned object without touching
        // the stored seed.
        return new JSONObject(ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED));
    }

    /**
     * Appends to the seed's existing "posts" array; getJSONArray throws if the seed has none. The
     * post is returned so a caller can override defaults, e.g. put("siteID", 3) to move it to
     * another group.
     */
    protected static JSONObject addPost(JSONObject seed, int userID, String title, String message) throws Exception {
        JSONObject post = new JSONObject().put("userID", userID).put("siteID", 1).put("title", title)
                .put("message", message).put("public", true).put("commentallowed", true);
        seed.getJSONArray("posts").put(post);
        return post;
    }

    /** A JPEG of this size and colour. */
    protected static byte[] jpeg(int width, int height, int color) {
        // One solid colour, encoded at quality 90, so the byte count depends on the size and
        // colour and is not fixed.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    protected static JSONArray attachment(String filename, byte[] data) throws Exception {
        // A one-element array of filename and Base64 data.
        return new JSONArray().put(new JSONObject().put("filename", filename).put("filedata", Base64.encode(data)));
    }

    /** What another member's device sends: logs in and sends one request; returns the answer. */
    protected static JSONObject asUser(String email, String password, String header, JSONObject data) throws Exception {
        // getString below throws JSONException when the login answer has no sessionToken, for
        // example after a wrong password, so a failed login stops the test here.
        JSONObject login = HttpWrapper.doJSONPost(URLManager.getLoginURL(),
                MessageBuilder.createLoginMessage("test", 1, email, password, false)).getResponseJSON();
        JSONObject request = new JSONObject().put("header", header).put("sessionKey", login.getString("sessionToken")).put("data", data);
        return HttpWrapper.doJSONPost(URLManager.getAppUserURL(), request).getResponseJSON();
    }


    protected static RecyclerView openPosts(MainActivity main) {
        openTab(main, R.string.navigation_posts);
        return (RecyclerView) navigation(main).getView().findViewById(R.id.recyclerViewPosts);
    }


    /** The shown row of the list whose title reads so, or null. */
    protected static View row(ViewGroup list, String title) {
        // Only children currently laid out are searched, so rows scrolled out of view are not
        // found. Children without a title view, such as the banner, are skipped by the null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.textViewTitle);
            if (t != null && t.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        return null;
    }

    protected static View waitForRow(ViewGroup list, String title) throws Exception {
        waitFor("row " + title, () -> row(list, title) != null);
        return row(list, title);
    }

    /** Scrolls through the list, as a user looks for a post, until the row with this title shows. */
    protected static View findRow(RecyclerView list, String title) throws Exception {
        // Each poll scrolls 300 px down. Once the list cannot scroll further, it jumps back to the
        // top (-100000), so the search wraps around until waitFor gives up.
        waitFor("row " + title, () -> {
            if (row(list, title) == null)
                list.scrollBy(0, list.canScrollVertically(1) ? 300 : -100000);
            return row(list, title) != null;
        });
        return row(list, title);
    }

    protected static void waitForToast(int resID) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(resID);
        // Compared on every poll, so an earlier toast with other text does not end the wait.
        waitFor("message " + text, () -> text.equals(lastToast()));
    }

    protected static String text(View parent, int id) {
        // Throws NullPointerException when the id is missing and ClassCastException when the view
        // is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Picks an item of the popup menu shown last, as a tap on it would. */
    @SuppressWarnings("deprecation")
    protected static void popupItem(int titleResID) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first ListView found depth-first in the popup's content. Items are matched by their
        // toString, and every item whose text matches is clicked.
        ListView items = findList(popup.getContentView());
        String title = RuntimeEnvironment.getApplication().getString(titleResID);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title))
                items.performItemClick(null, i, 0);
        // Lets the click's posted work finish before the caller asserts.
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // The instanceof test in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test when no alert dialog has been shown.
        assertNotNull(dialog);
        return dialog;
    }

    /** Takes a photo with the camera the activity starts, as the camera app would, into a file of about this size. */
    protected static void takePhoto(Activity activity, int color, int paddingBytes) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_addphoto);
        // Taps the dialog's second entry, which must start the capture intent asserted next.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Creates the output folder when it is missing, since the FileOutputStream below cannot
        // create it.
        assertTrue(file.getParentFile().exists() || file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(64, 48, color));
            // Zero bytes after the JPEG, so the file size is the JPEG's length plus paddingBytes.
            out.write(new byte[paddingBytes]);
        }
        // The result Intent is empty because the photo is already at the EXTRA_OUTPUT path the app
        // chose.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle();
    }
}
