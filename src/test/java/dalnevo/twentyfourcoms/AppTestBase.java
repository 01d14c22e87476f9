/*
 * Provides the shared Robolectric setup and helpers for the app's tests. Before each test it
 * installs the keystore provider, starts the replacement server from a seed that is read once per
 * JVM, registers a media store content provider and grants runtime permissions. After each test it
 * waits for AsyncTask work to end and tears down every activity it started, newest first. It then
 * closes both data sources and resets the app's static fields by reflection. Tests must start
 * activities through start or follow so their controllers are tracked for that teardown, and they
 * drive the UI with click, type, openTab and openMore, which idle the main looper so posted work
 * has run before assertions.
 */
package dalnevo.twentyfourcoms;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import dalnevo.twentyfourcoms.library.KeyManager;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.chat.ChatDataSource;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.fragments.NavigationFragment;
import dalnevo.twentyfourcoms.library.model.AppProfile;
import replacement.keystore.AndroidKeyStoreProvider;
import replacement.server.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric host of the app's tests: the device keystore stand-in, the replacement
 * server on its seed, and the app started from LauncherActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These credentials are the pairs the tests expect the seeded server to accept.
     */
    public static final String ADMIN = "admin@example.org", ADMIN_PASSWORD = "admin123";
    public static final String ANNA = "anna@example.org", ANNA_PASSWORD = "anna1234";

    /**
     * The seed text is read only once per JVM and kept here, but a server is started from it again
     * for every test.
     */
    private static String sSeed;
    protected ReplacementServer mServer;
    protected Application mApp;
    /**
     * Holds every controller created by start, in creation order; stopHost walks it backwards.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Installed at the start of each test, before any activity exists.
        AndroidKeyStoreProvider.install();
        if (sSeed == null)
            sSeed = ReplacementServer.readSeed(ReplacementServer.DEFAULT_SEED);
        mServer = ReplacementServer.start(sSeed);
        mApp = RuntimeEnvironment.getApplication();
        // Cleared so an album pick from an earlier test cannot answer this test's media store
        // query; query then returns an empty cursor.
        MediaStoreProvider.sPicked = null;
        // Registering under MediaStore's authority makes the app's media store queries and calls
        // reach MediaStoreProvider instead of the framework.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Granted up front so the app's checks for these permissions succeed.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopHost() throws Exception {
        // Background tasks are awaited first, while the activities still live, so whatever they
        // post back lands on living activities; waitFor fails the test after 20 seconds.
        waitFor("the test's background tasks to end", () -> !backgroundWorkRunning());
        // Runs what the finished tasks posted before any activity is torn down.
        idle();
        // Going backwards tears down the newest activity first, e.g. MainActivity before the
        // LauncherActivity that led to it; an exception from one controller is swallowed so the
        // rest are still destroyed.
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            try {
                mControllers.get(i).pause().stop().destroy();
            } catch (Exception ignored) {
            }
        }
        // Runs work posted by the lifecycle callbacks before the data sources close.
        idle();
        // Both data sources are closed before resetStatics clears their instance fields.
        TwentyFourDataSource.getInstance(mApp).close();
        ChatDataSource.getInstance(mApp).close();
        resetStatics();
    }

    /**
     * Whether a background task is still working; the host lets them end while the test's
     * activities still live, so none of them reaches the next test's app or server.
     */
    protected static boolean backgroundWorkRunning() {
        // AsyncTask's default pool is a ThreadPoolExecutor, so its active count and queue show
        // tasks that are running or waiting.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
            return true;
        // Also scans each live thread's stack for a doInBackground frame, which catches background
        // work that the pool's counts miss, for example a task run on another executor.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getMethodName().equals("doInBackground"))
                    return true;
        return false;
    }

    /** The app's static state lives as long as the test JVM: each test starts from the first value. */
    private static void resetStatics() throws Exception {
        // Each named static field is set to an empty, zero or null value so nothing carries into
        // the next test; the instance fields are cleared along with them.
        setStatic("dalnevo.twentyfourcoms.library.MainActivity", "mJoinGroupCode", "");
        setStatic("dalnevo.twentyfourcoms.library.MainActivity", "mLastCheckTimeStamp", 0L);
        setStatic("dalnevo.twentyfourcoms.library.MainActivity", "mLoadReportID", 0);
        setStatic("dalnevo.twentyfourcoms.library.MainActivity", "mInstance", null);
        setStatic("dalnevo.twentyfourcoms.library.TwentyFourDataSource", "mInstance", null);
        setStatic("dalnevo.twentyfourcoms.library.chat.ChatDataSource", "mInstance", null);
        setStatic("dalnevo.twentyfourcoms.library.TwentyFourLocationService", "mInstance", null);
        setStatic("dalnevo.twentyfourcoms.library.fragments.NotificationFragment", "mLastCheckTimeStamp", 0L);
        setStatic("dalnevo.twentyfourcoms.library.fragments.OrganizerFragment", "mLastCheckTimeStamp", 0L);
        setStatic("dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment", "mChatGroups", null);
        setStatic("dalnevo.twentyfourcoms.library.fragments.TrackerOverviewFragment", "mLastCheckTimes", null);
        setStatic("dalnevo.twentyfourcoms.library.fragments.GroupUsersOverviewFragment", "mLastCheckTimes", null);
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        // Class.forName and getDeclaredField throw for a name that does not exist, so a renamed
        // class or field fails the teardown instead of being skipped.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        // Final fields are left as they are, since Field.set on a static final field throws
        // IllegalAccessException even after setAccessible.
        if ((f.getModifiers() & Modifier.FINAL) == 0)
            f.set(null, value);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        // Runs only the tasks already due on the main looper; it does not wait for background
        // threads, which is why waitFor loops with sleeps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work and the server answer meanwhile). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds of wall-clock time from now.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idles before each check so results posted by background tasks are delivered before
            // the condition reads the UI.
            idle();
            Boolean ok;
            try {
                // A RuntimeException, such as a NullPointerException while a dialog or view is not
                // there yet, counts as not yet true rather than failing.
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            // Boolean.TRUE.equals treats a null result as false.
            if (Boolean.TRUE.equals(ok))
                return;
            // The 20 ms pause gives background threads and the server time to work, so about 1000
            // checks fit before the deadline.
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the caller's next line runs only when the condition
        // held.
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // Recorded before setup so stopHost tears it down even if setup throws; setup runs create,
        // start, postCreate, resume and visible, so the returned activity is on screen.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        mControllers.add(controller);
        controller.setup();
        return controller.get();
    }

    /** The controller of an activity started here, to pause and resume it as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T activity) {
        // Matches by identity, so only activities started through start or follow are found.
        for (ActivityController<?> controller : mControllers)
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Starts the activity that {@code from} asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        // The one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName() + " to be started", () -> {
            // getNextStartedActivity removes the intent it returns, so each started intent is
            // consumed once and a later call sees the next one.
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        });
        // A start of any other activity fails the test here instead of being launched.
        if (!expected.getName().equals(next[0].getComponent().getClassName()))
            fail("started " + next[0].getComponent().getClassName() + " instead of " + expected.getName());
        // Launches the intent exactly as sent, so any extras the source put on it reach the new
        // activity.
        return start(expected, next[0]);
    }

    /** The stored user of an earlier session, as LoginFragment leaves it. */
    protected void storeUser(String email, String password) {
        // App profile 1 is the one that appProfileIsChosenBeforeLogin selects in the profile
        // picker.
        KeyManager.createNewKeyPair(mApp);
        AppProfile.setSelectedAppProfile(mApp, 1);
        SessionManager.setEmail(mApp, email);
        SessionManager.setPassword(mApp, password);
    }

    /** Starts the app with a stored user and waits for the main screen's navigation. */
    protected MainActivity startLoggedIn(String email, String password) throws Exception {
        storeUser(email, password);
        // With a stored user the launcher is expected to open MainActivity; follow fails if it
        // opens anything else.
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class));
        MainActivity main = follow(launcher, MainActivity.class);
        // The activity is returned only once a visible NavigationFragment exists, so callers can
        // use openTab straight away.
        waitFor("the navigation", () -> navigation(main) != null);
        return main;
    }

    protected static NavigationFragment navigation(FragmentActivity activity) {
        // Only a visible NavigationFragment counts; otherwise the result is null, which waitFor
        // treats as not yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof NavigationFragment && f.isVisible())
                return (NavigationFragment) f;
        return null;
    }

    /** The page in the main screen's container. */
    protected static Fragment page(FragmentActivity main) {
        // findFragmentById gives null while no page is in the container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the navigation tab whose label starts with the text of titleResID. */
    protected static void openTab(FragmentActivity main, int titleResID) {
        // navigation returns null while the navigation is not showing, and this line then throws a
        // NullPointerException.
        TabLayout tabs = (TabLayout) navigation(main).getView().findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (String.valueOf(tabs.getTabAt(i).getText()).startsWith(main.getString(titleResID))) {
                tabs.getTabAt(i).select();
                // Idles so the tab switch and the page it brings up take effect before the caller
                // looks.
                idle();
                return;
            }
        fail("no tab " + main.getString(titleResID));
    }

    /** Opens the More tab and taps its entry whose label starts with the text of titleResID. */
    protected static void openMore(FragmentActivity main, int titleResID) {
        openTab(main, R.string.navigation_more);
        // The rows are read from the More page that the tab switch just made active; each child is
        // cast to TextView, so every row must be one.
        ViewGroup rows = (ViewGroup) navigation(main).getActiveFragment().getView().findViewById(R.id.layoutMenuItems);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().startsWith(main.getString(titleResID))) {
                // click idles after the tap, so the chosen page or action has already run when
                // openMore returns.
                click(rows.getChildAt(i));
                return;
            }
        fail("no More entry " + main.getString(titleResID));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(View view) {
        // A failed findViewById lookup fails here as an assertion rather than as a
        // NullPointerException in performClick.
        assertNotNull(view);
        // performClick runs the click listener synchronously, and the idle after it runs whatever
        // the listener posted.
        view.performClick();
        idle();
    }

    /**
     * Only the text is set, with no focus or key events.
     */
    protected static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    /**
     * The device's media store as the app meets it: the photo picked in the album gives its file
     * path, and a camera's output file is scanned into it as the system does for this target SDK.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * sPicked is the file path the next query answers with; sScanned is the last path given to
         * call, which tests read to find where the camera's output is expected.
         */
        public static String sPicked, sScanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is taken as a file path whatever method name is asked for: it is
            // recorded and returned as a file URI under Intent.EXTRA_STREAM.
            sScanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // There is nothing to prepare, because all state lives in the static fields.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the single DATA column and one row holding the picked path, or no
            // rows when nothing was picked.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (sPicked != null)
                cursor.addRow(new Object[]{sPicked});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports a JPEG type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing: insert gives a null URI and the others
            // report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The album's answer when the user picks this file. */
    protected static Intent pickedInAlbum(File file) {
        // Sets the path that the provider's next query returns, so resolving the URI below through
        // the media store yields this file.
        MediaStoreProvider.sPicked = file.getPath();
        // The URI only needs the media store authority to reach MediaStoreProvider; its row id is
        // never read, because query ignores its arguments.
        return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
    }
}
