package dalnevo.twentyfourcoms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dalnevo.twentyfourcoms.library.KeyManager;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.fragments.NavigationFragment;
import dalnevo.twentyfourcoms.library.model.AppProfile;
import replacement.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does: LauncherActivity in the Robolectric host, against the
 * replacement server started on its own (see README). With -Dhost.email and -Dhost.password the
 * user is stored as an earlier login leaves it. Each screen and message is printed as it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        String email = System.getProperty("host.email");
        if (email != null) {
            KeyManager.createNewKeyPair(app);
            AppProfile.setSelectedAppProfile(app, 1);
            SessionManager.setEmail(app, email);
            SessionManager.setPassword(app, System.getProperty("host.password", ""));
        }
        Activity current = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("screen: " + current.getClass().getSimpleName());
        String shown = "", toast = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen: " + type.getSimpleName());
            }
            if (current instanceof FragmentActivity) {
                StringBuilder pages = new StringBuilder();
                for (Fragment f : ((FragmentActivity) current).getSupportFragmentManager().getFragments())
                    if (f.isVisible()) {
                        pages.append(' ').append(f.getClass().getSimpleName());
                        if (f instanceof NavigationFragment && ((NavigationFragment) f).getActiveFragment() != null)
                            pages.append('/').append(((NavigationFragment) f).getActiveFragment().getClass().getSimpleName());
                    }
                if (!pages.toString().equals(shown))
                    System.out.println("page:" + (shown = pages.toString()));
            }
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("message: " + (toast = ShadowToast.getTextOfLatestToast()));
            Thread.sleep(50);
        }
    }
}
