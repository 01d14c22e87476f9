/*
 * Checks which screen LauncherActivity opens: LoginActivity without a stored user or when the
 * server refuses the stored password, and MainActivity for a stored password or Facebook user, or
 * when the server is down, in which case a connection error toast is shown.
 */
package dalnevo.twentyfourcoms;

import android.content.Intent;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;

import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertEquals;

public class LauncherActivityTest extends AppTestBase {

    @After
    public void noFacebookAccount() {
        // Clears the Facebook test account so no later test logs in with it.
        LoginManager.setTestAccount(null, null, null);
    }

    @Test
    public void withoutStoredUserLoginOpens() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class));
        follow(launcher, LoginActivity.class);
    }

    @Test
    public void storedUserLogsInAutomatically() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        // User id 2 is the ANNA account's id on the seeded server, and the Facebook login below
        // expects the same id.
        assertEquals(2, SessionManager.getUserID(main));
    }

    @Test
    public void storedFacebookUserLogsInAutomatically() throws Exception {
        // The Facebook id goes in the password slot, and the next lines mark the user as a
        // Facebook user whose id and token match the test account given to LoginManager.
        storeUser(ANNA, "10002");
        SessionManager.setIsFacebookUser(mApp, true);
        SessionManager.setFacebookID(mApp, "10002");
        SessionManager.setFacebookAuthToken(mApp, "fb-token");
        LoginManager.setTestAccount("fb-token", "10002", ANNA);
        MainActivity main = follow(start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class)), MainActivity.class);
        waitFor("the navigation", () -> navigation(main) != null);
        assertEquals(2, SessionManager.getUserID(main));
    }

    @Test
    public void refusedLoginOpensLoginAndNoServerStillOpensMain() throws Exception {
        storeUser(ANNA, "wrong-password");
        follow(start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class)), LoginActivity.class);
        // With the server stopped, the same refused credentials no longer keep the user out: the
        // launcher opens MainActivity and shows the connection error toast checked below.
        ReplacementServer.stop();
        MainActivity main = follow(start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class)), MainActivity.class);
        waitFor("the navigation", () -> navigation(main) != null);
        assertEquals(mApp.getString(R.string.message_connectionerror), lastToast());
    }
}
