/*
 * Tests the profile page in MainActivity: the prompt to complete a new account's profile, local
 * and server refusals on save, keeping the stored function, uploading a picture from the album or
 * the camera, logging out and exiting. Most tests log in with startLoggedIn and open the page from
 * the More tab. Saved values are read back from the server through ask and its getProfile request.
 * Picture tests answer the activities the app starts with receiveResult, and MediaStoreProvider
 * supplies the album's file path and records where the camera's file should go. The logout tests
 * check that the session, the selected app profile and both local database files are gone.
 */
package dalnevo.twentyfourcoms.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Completing and editing the profile, its picture, logging out and exiting. */
public class ProfileTest extends AccountTestBase {

    @Test
    public void completeProfileWhenAsked() throws Exception {
        MainActivity main = register(openLogin(R.id.buttonRegister), "new@example.org", "secret1");
        // A newly registered account has no names, so the app prompts the user to complete the
        // profile.
        waitFor("the prompt", () -> dialog(R.string.dialog_profilenotcomplete_title) != null);
        AlertDialog prompt = dialog(R.string.dialog_profilenotcomplete_title);
        // Each missing field's hint, followed by a newline, is formatted into the prompt's body.
        assertEquals(String.format(string(R.string.dialog_profilenotcomplete_body),
                string(R.string.hint_firstname) + "\n" + string(R.string.hint_lastname) + "\n"), message(prompt));
        // Confirming the prompt leaves the profile form on screen, ready for the fields typed
        // below.
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        type(main.findViewById(R.id.editTextFirstname), "Nora");
        type(main.findViewById(R.id.editTextLastname), "Novak");
        click(main.findViewById(R.id.buttonSave));
        waitFor("the save", () -> string(R.string.message_profile_updatesuccessful).equals(lastToast()));
        waitFor("the navigation", () -> navigation(main) != null);
        // Reads the stored profile back from the server with the app's session key.
        JSONObject saved = ask(SessionManager.getAuthKey(main), "getProfile").getJSONObject("data");
        assertEquals("Nora", saved.getString("firstname"));
        assertEquals("Novak", saved.getString("lastname"));
    }

    @Test
    public void profileEditListsMissingFieldsAndShowsRefusedMobileNumber() throws Exception {
        MainActivity main = openProfile();
        // Clearing the last name stops the save locally, and the dialog lists only that field.
        type(main.findViewById(R.id.editTextLastname), "");
        click(main.findViewById(R.id.buttonSave));
        AlertDialog missing = dialog(R.string.dialog_profilenotcomplete_title);
        assertEquals(String.format(string(R.string.dialog_profilenotcomplete_body), string(R.string.hint_lastname) + "\n"), message(missing));
        click(missing.getButton(AlertDialog.BUTTON_POSITIVE));
        type(main.findViewById(R.id.editTextLastname), "Visser");
        // A two-digit mobile number gets its own refusal dialog.
        type(main.findViewById(R.id.editTextMobilePhoneNumber), "12");
        click(main.findViewById(R.id.buttonSave));
        waitFor("the refusal", () -> dialog(R.string.dialog_mobilenumberinvalid_title) != null);
        // The server still has the seeded last name, so the refused save did not send the new last
        // name typed above.
        assertEquals("Vries", ask(SessionManager.getAuthKey(main), "getProfile").getJSONObject("data").getString("lastname"));
    }

    @Test
    public void savingTheProfileKeepsTheStoredFunction() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        openMore(main, R.string.navigation_profile);
        // Waits until the function loaded from the server fills its field, so the save below sends
        // that value back.
        waitFor("the profile", () -> "Coordinator".equals(((TextView) main.findViewById(R.id.editTextFunction)).getText().toString()));
        click(main.findViewById(R.id.buttonSave));
        waitFor("the save", () -> string(R.string.message_profile_updatesuccessful).equals(lastToast()));
        assertEquals("Coordinator", ask(SessionManager.getAuthKey(main), "getProfile").getJSONObject("data").getString("function"));
    }

    @Test
    public void changeProfilePictureFromAlbumAndCamera() throws Exception {
        MainActivity main = openProfile();
        // Item 0 of the attach media dialog starts the album pick.
        ShadowActivity.IntentForResult album = choosePicture(main, 0);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The album's answer points at a small JPEG written to the cache directory, whose path
        // MediaStoreProvider returns.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, pickedInAlbum(image(new File(main.getCacheDir(), "picked.jpg"))));
        waitFor("the upload", () -> string(R.string.message_profile_updatesuccessful).equals(lastToast()));
        // The uploaded picture is fetched back from the server as 2.jpeg, matching user id 2.
        assertNotNull(HttpWrapper.fetchImage(URLManager.getProfilePictureURL(), MessageBuilder.getFile(SessionManager.getAuthKey(main), "2.jpeg")).getResponseBitmap());
        // The app also keeps a local copy in its files directory.
        assertTrue(new File(main.getFilesDir(), "profileimage.png").exists());

        ShadowActivity.IntentForResult camera = choosePicture(main, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes the image to the path the app last passed to the media store call, which is where
        // it expects the camera's output.
        image(new File(MediaStoreProvider.sScanned));
        // The album upload already showed the same success toast, so this count is what tells a
        // new toast from the old one.
        int toasts = ShadowToast.shownToastCount();
        // The camera returns no data intent, so the app has to use the file it asked for.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the upload", () -> ShadowToast.shownToastCount() > toasts && string(R.string.message_profile_updatesuccessful).equals(lastToast()));
    }

    @Test
    public void logOutFromProfile() throws Exception {
        MainActivity main = openProfile();
        String key = SessionManager.getAuthKey(main);
        // Logs out through the profile page's options menu.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        follow(main, LoginActivity.class);
        // The old session key now gets error 401, so logging out also ended the session on the
        // server.
        assertEquals(401, ask(key, "getProfile").getInt("error"));
        assertLoggedOut();
    }

    @Test
    public void logOutFromProfileFailsWithoutServerButMoreLogsOutLocally() throws Exception {
        MainActivity main = openProfile();
        // With the server down, the menu logout fails with a toast and MainActivity stays open.
        ReplacementServer.stop();
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        waitFor("the failure", () -> string(R.string.message_logout_failed).equals(lastToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Back leaves the profile page so the More tab can be reached, and its logout entry works
        // without the server.
        main.onBackPressed();
        openMore(main, R.string.navigation_logout);
        follow(main, LoginActivity.class);
        assertLoggedOut();
    }

    @Test
    public void exitStopsLocationServiceAndCloses() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openMore(main, R.string.navigation_exit);
        assertTrue(main.isFinishing());
        // Exit stops TwentyFourLocationService, which shows up as the next stopped service intent.
        assertEquals(TwentyFourLocationService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }

    /** Anna's profile page, opened from More once its fields are filled. */
    private MainActivity openProfile() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        openMore(main, R.string.navigation_profile);
        // Waits for the seeded last name so each test starts from a loaded form.
        waitFor("the profile", () -> "Vries".equals(((TextView) main.findViewById(R.id.editTextLastname)).getText().toString()));
        return main;
    }

    private void assertLoggedOut() {
        assertEquals(0, SessionManager.getUserID(mApp));
        assertFalse(SessionManager.hasUser(mApp));
        assertEquals(0, AppProfile.getSelectedAppProfileID(mApp));
        // Both local database files are deleted on logout, not just closed.
        assertFalse(mApp.getDatabasePath("twentyfourcoms.global").exists());
        assertFalse(mApp.getDatabasePath("twentyfourcoms.chat").exists());
    }

    /** Taps the profile picture and the picker's entry (0 album, 1 camera); returns what it started. */
    private static ShadowActivity.IntentForResult choosePicture(MainActivity main, int item) {
        click(main.findViewById(R.id.imageViewProfilePicture));
        shadowOf(dialog(R.string.dialog_attachmedia_title)).clickOnItem(item);
        // Idling runs the pick, so the intent it starts is recorded before it is read.
        idle();
        // getNextStartedActivityForResult removes the intent it returns, so each call sees only
        // what this pick started.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static File image(File file) throws Exception {
        // A 40 by 30 solid blue bitmap, compressed as JPEG at quality 90, makes a small valid
        // image file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // try-with-resources closes the stream, so the file is complete before the app reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A profile that cannot be loaded says so. */
    @Test
    public void profileThatCannotBeLoadedSaysSo() throws Exception {
        MainActivity main = startLoggedIn(ADMIN, ADMIN_PASSWORD);
        // Waits for the profile load the app does at start-up, so that load cannot finish after
        // the flag is cleared.
        waitFor("the start-up profile load", () -> ProfileManager.getProfileLoaded(main));
        // Clearing the flag makes the profile page load the profile again, and with the server
        // stopped that load fails with the toast awaited below.
        ProfileManager.setProfileLoaded(main, false);
        ReplacementServer.stop();
        openMore(main, R.string.navigation_profile);
        waitFor("the message", () -> string(R.string.message_getprofile_fail).equals(lastToast()));
    }
}
