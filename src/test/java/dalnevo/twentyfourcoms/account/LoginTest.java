/*
 * Drives LoginActivity through choosing the app profile, logging in, errors for missing or wrong
 * input, a mailed temporary password followed by a forced new one, registering, and logging in
 * through a Facebook test account set on LoginManager. Most tests start from openLogin with
 * profile 1 already selected and a button tapped. They then wait for toasts or error dialogs,
 * because the server's answers arrive asynchronously and are shown on the main looper. Some
 * outcomes are checked against the server directly, either by posting a login message built with
 * the app's own MessageBuilder and HttpWrapper or by reading the mails the server recorded.
 */
package dalnevo.twentyfourcoms.account;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import dalnevo.twentyfourcoms.library.AppProfileActivity;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the organisation, logging in, a forgotten password, registering, Facebook. */
public class LoginTest extends AccountTestBase {

    @After
    public void noFacebookAccount() {
        LoginManager.setTestAccount(null, null, null);
    }

    @Test
    public void appProfileIsChosenBeforeLogin() throws Exception {
        LoginActivity login = openLogin();
        // Waits for the profiles to load so that the tap below meets the missing selection instead
        // of a list still loading.
        waitFor("the app profiles", () -> AppProfile.getAppProfilesLoaded(login));
        click(login.findViewById(R.id.buttonLogin));
        // With no profile selected, the tap shows this toast and opens AppProfileActivity, which
        // follow checks next.
        assertEquals(string(R.string.message_noappprofileselected), lastToast());
        AppProfileActivity picker = follow(login, AppProfileActivity.class);
        // The picker's first row is profile 1; tapping it selects that profile and finishes the
        // picker.
        ViewGroup row = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.layoutProfiles)).getChildAt(0);
        assertEquals("Example Organisation", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        click(row);
        assertTrue(picker.isFinishing());
        assertEquals(1, AppProfile.getSelectedAppProfileID(mApp));
        // Once a profile is chosen, the same tap shows the login form, and its forgot password
        // link becomes visible.
        click(login.findViewById(R.id.buttonLogin));
        assertTrue(login.findViewById(R.id.textViewForgotPassword).isShown());
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        LoginActivity login = openLogin(R.id.buttonLogin);
        MainActivity main = logIn(login, ANNA, ANNA_PASSWORD);
        // The password is kept in SessionManager, which is what the launcher's automatic login
        // uses later.
        assertEquals(2, SessionManager.getUserID(main));
        assertEquals(ANNA_PASSWORD, SessionManager.getPassword(main));
    }

    @Test
    public void loginRefusesMissingAndWrongCredentials() throws Exception {
        LoginActivity login = openLogin(R.id.buttonLogin);
        // The checks run in order: an empty e-mail is refused first, then an empty password, and
        // only with both filled does the request reach the server.
        click(login.findViewById(R.id.buttonLogin));
        assertEquals(string(R.string.message_login_nousername), lastToast());
        type(login.findViewById(R.id.editTextEmail), ANNA);
        click(login.findViewById(R.id.buttonLogin));
        assertEquals(string(R.string.message_login_nopassword), lastToast());
        type(login.findViewById(R.id.editTextPassword), "wrong-password");
        click(login.findViewById(R.id.buttonLogin));
        // dialog returns null until the error dialog shows, so message throws and waitFor counts
        // that as not yet.
        waitFor("the refusal", () -> string(R.string.message_login_invalidcredentials).equals(message(dialog(R.string.label_error))));
        // No activity was started, so a refused login stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsMailed() throws Exception {
        LoginActivity login = openLogin(R.id.buttonLogin);
        // An empty address is refused with a toast before any request is made.
        forgotPassword(login, "");
        assertEquals(string(R.string.message_forgotpassword_noemail), lastToast());
        // An unknown address reaches the server, and the app then shows a failure toast.
        forgotPassword(login, "nobody@example.org");
        waitFor("the failure", () -> string(R.string.message_forgotpassword_fail).equals(lastToast()));
        mailedPassword(login);
        // Index 0 is the mail to the ANNA account, which shows that the unknown address produced
        // no mail.
        assertEquals("Your new password", mServer.mails().get(0).getString("subject"));
    }

    @Test
    public void newPasswordIsSetAfterLoggingInWithTheMailedOne() throws Exception {
        LoginActivity login = openLogin(R.id.buttonLogin);
        // Logging in with the mailed temporary password is what makes the app ask for a new one.
        MainActivity main = logIn(login, ANNA, mailedPassword(login));
        waitFor("the new password dialog", () -> dialog(R.string.dialog_resetpassword_title) != null);
        AlertDialog dialog = dialog(R.string.dialog_resetpassword_title);
        // The same dialog is used for all three attempts, so a refused entry leaves it open for
        // the next try.
        newPassword(dialog, "short", "short");
        assertEquals(string(R.string.message_register_passwordtoshort), lastToast());
        newPassword(dialog, "newpass1", "newpass2");
        assertEquals(string(R.string.message_register_passwordsdonotmatch), lastToast());
        newPassword(dialog, "newpass1", "newpass1");
        waitFor("the change", () -> string(R.string.message_updatepassword_success).equals(lastToast()));
        assertEquals("newpass1", SessionManager.getPassword(main));
        // Logs in straight against the server with the new password; resetPassword being false
        // shows the temporary-password state has ended.
        JSONObject again = HttpWrapper.doJSONPost(URLManager.getLoginURL(), MessageBuilder.createLoginMessage("", 1, ANNA, "newpass1", false)).getResponseJSON();
        assertTrue(again.getBoolean("success"));
        assertFalse(again.getBoolean("resetPassword"));
    }

    @Test
    public void registerNewAccount() throws Exception {
        LoginActivity login = openLogin(R.id.buttonRegister);
        // Registering logs the new account straight in and opens MainActivity.
        MainActivity main = register(login, "new@example.org", "secret1");
        waitFor("the navigation", () -> navigation(main) != null);
        assertEquals("new@example.org", SessionManager.getEmail(main));
        JSONObject again = HttpWrapper.doJSONPost(URLManager.getLoginURL(), MessageBuilder.createLoginMessage("", 1, "new@example.org", "secret1", false)).getResponseJSON();
        // A fresh server login with the same credentials returns the id the app stored, which
        // shows the account exists on the server.
        assertEquals(SessionManager.getUserID(main), again.getInt("userid"));
    }

    @Test
    public void registrationRefusesUsedEmailShortPasswordAndBadEmail() throws Exception {
        LoginActivity login = openLogin(R.id.buttonRegister);
        type(login.findViewById(R.id.editTextEmail), "not-an-address");
        type(login.findViewById(R.id.editTextPassword), "secret1");
        // A malformed address is refused with a toast before any request is made.
        click(login.findViewById(R.id.buttonRegister));
        assertEquals(string(R.string.message_register_nousername), lastToast());
        type(login.findViewById(R.id.editTextEmail), ANNA);
        click(login.findViewById(R.id.buttonRegister));
        // An address that is already in use passes the local checks and is refused in an error
        // dialog.
        waitFor("e-mail in use", () -> string(R.string.message_register_useralreadyinuse).equals(message(dialog(R.string.label_error))));
        // Dismissed so that the next dialog lookup finds only the new error dialog, since dialog
        // returns the first showing match.
        dialog(R.string.label_error).dismiss();
        type(login.findViewById(R.id.editTextEmail), "new@example.org");
        type(login.findViewById(R.id.editTextPassword), "abc");
        click(login.findViewById(R.id.buttonRegister));
        // A three-letter password ends in an error dialog here, whereas the new-password dialog
        // refuses a short password with a toast.
        waitFor("short password", () -> string(R.string.message_register_passwordtoshort).equals(message(dialog(R.string.label_error))));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInWithFacebook() throws Exception {
        // Facebook id 10002 with the ANNA e-mail resolves to the ANNA account, user id 2.
        LoginManager.setTestAccount("fb-token", "10002", ANNA);
        LoginActivity login = openLogin(R.id.buttonLoginFaceBook);
        MainActivity main = follow(login, MainActivity.class);
        waitFor("the navigation", () -> navigation(main) != null);
        assertTrue(SessionManager.isFaceBookUser(main));
        assertEquals(2, SessionManager.getUserID(main));
        assertEquals("10002", SessionManager.getFacebookID(main));
    }

    @Test
    public void facebookAccountWithoutEmailIsRefused() throws Exception {
        // A test account with no e-mail gets the failure toast and starts no activity.
        LoginManager.setTestAccount("fb-token", "10003", null);
        LoginActivity login = openLogin(R.id.buttonLoginFaceBook);
        waitFor("the refusal", () -> string(R.string.message_facebooklogin_fail).equals(lastToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static void forgotPassword(LoginActivity login, String email) {
        // Opens the forgot password dialog, fills its e-mail field and taps the positive button;
        // the caller awaits any server answer.
        click(login.findViewById(R.id.textViewForgotPassword));
        AlertDialog dialog = dialog(R.string.dialog_forgotpassword_title);
        type(dialog.findViewById(R.id.editTextEmail), email);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Asks for a new password for Anna and reads the temporary one from the mail. */
    private String mailedPassword(LoginActivity login) throws Exception {
        forgotPassword(login, ANNA);
        // The confirmation appears as the message of the same dialog, and once it shows, the
        // server has recorded the mail read below.
        waitFor("the confirmation", () -> string(R.string.message_forgotpassword_success).equals(message(dialog(R.string.dialog_forgotpassword_title))));
        String body = mServer.mails().get(0).getString("body");
        assertEquals(ANNA, mServer.mails().get(0).getString("to"));
        // Takes the text after the first ": " up to the first newline, e.g. a body "Password:
        // abc123" followed by a newline yields "abc123"; the ": " must come before the first
        // newline.
        return body.substring(body.indexOf(": ") + 2, body.indexOf('\n'));
    }

    private static void newPassword(AlertDialog dialog, String password, String repeat) {
        // Fills both fields and taps the positive button; click idles, so any local refusal toast
        // is already shown when this returns.
        type(dialog.findViewById(R.id.editTextPassword), password);
        type(dialog.findViewById(R.id.editTextPasswordRepeat), repeat);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
