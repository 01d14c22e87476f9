package dalnevo.twentyfourcoms;

import android.content.Intent;

import org.junit.Test;

import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;

import static org.junit.Assert.assertEquals;

public class LauncherActivityTest extends AppTestBase {

    @Test
    public void withoutStoredUserLoginOpens() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class));
        follow(launcher, LoginActivity.class);
    }

    @Test
    public void storedUserLogsInAutomatically() throws Exception {
        MainActivity main = startLoggedIn(ANNA, ANNA_PASSWORD);
        assertEquals(2, dalnevo.twentyfourcoms.library.SessionManager.getUserID(main));
    }
}
