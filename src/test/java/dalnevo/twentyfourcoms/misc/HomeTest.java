/*
 * Robolectric tests of the home page after logging in as ANNA, covering the news banner and the
 * emergency button. home() switches to the home tab and hands back the fragment's view, which both
 * tests search for their widgets. bannerImages() lets the banner test wait until the pictures have
 * really loaded before it clicks anything. The emergency test goes from a denied call permission,
 * through the permission request and its granted result, to the call intent and the alarm on the
 * replacement server.
 */
package dalnevo.twentyfourcoms.misc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page with the news banner and the emergency button.
 */
public class HomeTest extends MiscTestBase {

    /**
     * The instanceof assertion fails fast if the tab shows some other page, so later lookups by id
     * cannot silently search the wrong fragment.
     */
    static View home(MainActivity main) {
        openTab(main, R.string.navigation_home);
        assertTrue(navigation(main).getActiveFragment() instanceof HomeFragment);
        return navigation(main).getActiveFragment().getView();
    }

    /**
     * Counts the children whose drawable is already a bitmap. A child without its picture yet is
     * not counted. Every child is cast to ImageView, so the banner must hold only image views. For
     * example, two children with one picture loaded gives 1.
     */
    static int bannerImages(ViewGroup banner) {
        int images = 0;
        for (int i = 0; i < banner.getChildCount(); i++)
            if (((ImageView) banner.getChildAt(i)).getDrawable() instanceof BitmapDrawable)
                images++;
        return images;
    }

    @Test
    public void bannerShowsTheNewsAndATapOpensItsLink() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        ViewGroup banner = (ViewGroup) home(main).findViewById(R.id.irisController);
        // Waiting for both the child count and the loaded images means the loop below walks the
        // final banner, not one still filling in.
        waitFor("both news images", () -> banner.getChildCount() == 2 && bannerImages(banner) == 2);

        int links = 0;
        for (int i = 0; i < banner.getChildCount(); i++)
            if (banner.getChildAt(i).hasOnClickListeners()) {
                links++;
                click(banner.getChildAt(i));
                // getNextStartedActivity takes the intent the click just started, so each link is
                // checked against its own click.
                Intent browser = shadowOf(main).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("https://example.org/news/1", browser.getDataString());
            }
        // the second item has no link
        assertEquals(1, links);
    }

    @Test
    public void emergencyButtonCallsAndRaisesTheAlarmAfterPermission() throws Exception {
        // Denying CALL_PHONE before start forces the click to go through the permission request.
        shadowOf(mApp).denyPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        settle();
        View button = home(main).findViewById(R.id.viewCall);
        assertEquals(View.VISIBLE, button.getVisibility());

        click(button);
        // The request code is kept so the simulated answer below reaches the same request the
        // activity made.
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog
        // The shadow is granted first, so a permission check made while the result is handled sees
        // it granted.
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0201234567", call.getDataString());
        // The alarm is set over the network in the background, so the test polls the server
        // instead of asserting at once.
        waitFor("the alarm on the server", () -> mServer.isAlarmActive(2));

        // A long click on the same button must clear the alarm that the call raised.
        button.performLongClick();
        waitFor("the alarm stopped on the server", () -> !mServer.isAlarmActive(2));
    }
}
