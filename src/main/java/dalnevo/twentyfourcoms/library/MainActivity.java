/*
 * Runs the app's main screen. It opens the local databases, logs in again when the stored session
 * is no longer valid, and then shows full-screen fragments one after another in a single
 * container, passing each fragment a listener that calls back into methods here. Server data such
 * as groups, agenda items, notifications, location based posts, reports, profile and settings is
 * fetched by AsyncTask subclasses. Their background step writes the local database, and their UI
 * step runs callbacks, shows dialogs or sends local broadcasts that fragments react to. The
 * in-memory group list and the filtered group IDs are handed to the navigation fragment and are
 * changed in place by addGroup and removeGroup. onResume connects the chat and follow-me sockets,
 * decides what to reload and registers receivers, onPause undoes this, and the static instance
 * field is set while the activity is created or resumed.
 */
package dalnevo.twentyfourcoms.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.maps.model.LatLng;

import dalnevo.httphelper.HttpResponse;
import dalnevo.twentyfourcoms.library.chat.ChatDataSource;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.followme.FollowMeUser;
import dalnevo.twentyfourcoms.library.fragments.CategoryPostOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.ChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.ChatGroupInfoFragment;
import dalnevo.twentyfourcoms.library.fragments.ChatNotificationManager;
import dalnevo.twentyfourcoms.library.fragments.CreateChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.CreateGeoFenceFragment;
import dalnevo.twentyfourcoms.library.fragments.CreatingChatGroupFragment;
import dalnevo.twentyfourcoms.library.fragments.FavoriteFragment;
import dalnevo.twentyfourcoms.library.fragments.FollowMeMapFragment;
import dalnevo.twentyfourcoms.library.fragments.GeoFenceFragment;
import dalnevo.twentyfourcoms.library.fragments.GeoFenceOwnerFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupFragment;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.LoadingFragment;
import dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment;
import dalnevo.twentyfourcoms.library.fragments.NavigationFragment;
import dalnevo.twentyfourcoms.library.fragments.NotificationFragment;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;
import dalnevo.twentyfourcoms.library.fragments.ProfileFragment;
import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.SettingsFragment;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailFragment;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailsFragment;
import dalnevo.twentyfourcoms.library.fragments.UserOverviewFragment;
import dalnevo.twentyfourcoms.library.model.AppProfile;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.GroupHeader;
import dalnevo.twentyfourcoms.library.model.MenuItem;
import dalnevo.twentyfourcoms.library.model.Notification;
import dalnevo.twentyfourcoms.library.model.OrganizerItem;
import dalnevo.twentyfourcoms.library.model.PostHeader;
import dalnevo.twentyfourcoms.library.model.Profile;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several fields below are static, so they outlive a single activity object and are shared by
 * every instance and by the static setters other classes call.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * Preference key read by isPasswordResetRequired during initAppState; a successful
     * UpdatePassword writes false under it, and while it reads true the reset dialog is shown on
     * every startup.
     */
    public static final String PREF_RESET_PASSWORD = "resetpasswordkey";
    /**
     * Preference key for the location settings prompt; getShowGPSMessage treats a missing key as
     * true, and the dialog's checkbox stores the inverse of its checked state.
     */
    public static final String PREF_SHOW_GPS = "showgps";
    /**
     * Group code waiting to be joined; empty means nothing to do. onResume starts an addGroup task
     * when it is non-empty, and that task empties it again before its request runs.
     */
    private static String mJoinGroupCode = "";
    /**
     * Time in milliseconds of the last successful notification or agenda load, written from those
     * tasks' background steps. onResume compares it with CHECK_INTERVAL, and logout sets it to
     * zero so the next resume does a full reload.
     */
    private static long mLastCheckTimeStamp = 0;
    /**
     * Preference key that reads true when absent, so a fresh install or a state after logout
     * counts as a first launch.
     */
    private static final String PREF_FIRST_LAUNCH = "firstlaunchkey";
    /**
     * Preference key for a requested group reload; it reads false when absent and a successful
     * getGroups writes false again.
     */
    private static final String PREF_GROUP_RELOAD_REQUIRED = "groupreloadrequired";
    /**
     * The list object is final and is changed in place (clear, add, set, remove) rather than
     * replaced, because the same object is passed into every NavigationFragment.newInstance call.
     */
    private final List<Group> mGroups = new ArrayList<>();
    /**
     * IDs of the groups included in the filter; starts with every stored group, holds no zero and
     * no duplicates, and a copy is sent with the location based post request.
     */
    private final List<Integer> mGroupIDsFiltered = new ArrayList<>();
    /**
     * Set by initGlobalDataBase; when getInstance returns null or the database object was not
     * created, dataBaseCorrupt runs and the user is logged out.
     */
    private TwentyFourDataSource mDataSource;
    // Runs the group and agenda loads one after another, apart from the app's other tasks.
    private final Executor mLoadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Chat data source, used for private chat group lookups and for removing the chat groups of a
     * deleted group.
     */
    private ChatDataSource mChatDataSource;
    /**
     * Supplementary details dialog currently shown, or null; checkSupplementaryDetailsRequired
     * opens a new one only while this is null.
     */
    private Dialog mDialog;
    /**
     * No-groups dialog currently shown, or null; getGroups.onPostExecute only opens a new one
     * while this is null.
     */
    private Dialog mDialogNoGroups;
    /**
     * Set in onCreate and onResume and cleared in onPause, so getInstance returns null while the
     * activity is paused.
     */
    private static MainActivity mInstance;
    /**
     * Two minutes in milliseconds (120000 ms); a resume within this time after the last successful
     * load only reloads what is flagged for refresh.
     */
    private static final long CHECK_INTERVAL = 120000;
    /**
     * Guard for doLogin: true from the moment a DoLogin task is started until its onPostExecute
     * finishes, so at most one login is in flight.
     */
    private boolean mIsLoggingIn = false;
    private FragmentManager mFragmentManager;
    /**
     * Profile-not-complete dialog currently shown, or null; displayProfileNotCompleteDialog does
     * nothing while it is non-null.
     */
    private Dialog mDialogProfileNotComplete;
    /**
     * Created in initAlarmManager and passed to each NavigationFragment; the group emergency
     * number logic below keeps its stored group ID and number up to date.
     */
    private AlarmManager mAlarmManager;
    /**
     * One chat socket for the activity's lifetime; it is created once in onCreate, connected in
     * onResume and disconnected in onPause.
     */
    private ChatWebSocket mChatWebSocket;
    /**
     * Fragment last placed in the container, set by changeFragment and by the back stack listener.
     * Push intents and chat notifications check it, and a null value means nothing has been shown
     * yet.
     */
    private Fragment mActiveFragment;

    /**
     * Startup order matters: native database libraries are loaded first, then the databases are
     * opened, then the chat socket and alarm manager are set up (both need the databases), and
     * only then is the login or app state started. When initLocalDatabases fails, dataBaseCorrupt
     * has already logged out, so the fragment manager stays unset and mInstance is not assigned
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The saved fragments are not restored: they get their groups, users, socket and listeners
        // from their newInstance methods only, so the screen starts again from the navigation.
        super.onCreate(null);
        // SQLCipher needs its native libraries loaded before any of its databases is opened, so
        // this runs before initLocalDatabases.
        SQLiteDatabase.loadLibs(this);
        // Marks the window as secure, so the system blocks screenshots and hides the screen's
        // content in the recent apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_main);
        // Done before the startup login and loads below, which all post to addresses taken from
        // URLManager.
        URLManager.init(MainActivity.this);
        // The four receivers are only created here; registerReceivers attaches them in onResume
        // and removeReceivers detaches them in onPause.
        mReloadAgendaReceiver = new ReloadAgendaReceiver();
        mGroupAddedReceiver = new GroupAddedReceiver();
        mOpenQRScannerBroadCastReceiver = new OpenQRScannerBroadCastReceiver();
        mTimeOutBroadCastReceiver = new TimeOutBroadcastReceiver();

        //init formatter
        DateFormats.init();

        //initialize local sqlite database
        if(initLocalDatabases())
        {
            //set fragment manager
            mFragmentManager = getSupportFragmentManager();
            // changeFragment sets mActiveFragment only when a fragment is pushed, so this listener
            // keeps it in step after pops and back presses as well.
            mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
            {
                @Override
                public void onBackStackChanged()
                {
                    Fragment fr = mFragmentManager.findFragmentById(R.id.container);
                    // When the back stack becomes empty the container holds no fragment, and
                    // mActiveFragment keeps pointing at the fragment that was shown before.
                    if (fr != null)
                    {
                        mActiveFragment = fr;
                    }
                }
            });


            // Created before any navigation fragment is opened, since openNavigationFragment
            // passes this socket into the fragment.
            initChatWebSocket();

            //init alarm manager
            initAlarmManager();

            // Without a valid session, startup continues in DoLogin.onPostExecute, which runs
            // initAppState. GCM registration is not run on this path.
            if(!SessionManager.isSessionValid(this))
            {
                // DoLogin.onPostExecute hides this progress bar again, but only after a successful
                // startup login.
                displayProgressBar();
                //session not valid, login before continuing the start up flow
                doLogin(false,true);
            }
            else
            {
                //request gcm registration and upload device info when a token is received
                detectGCM();

                initAppState();
            }

            // Set only when the databases opened; onResume sets it again in every case.
            mInstance = this;
        }
    }

    /**
     * Handles an intent delivered to the running activity, for example a tapped notification;
     * activityStartUp is false, so an unknown update type does not push another navigation
     * fragment.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        processStartUpIntent(intent,false);
    }

    /**
     * Each resume resets the badge, reopens the sockets, picks between a partial and a full
     * reload, checks the session and supplementary details, registers the receivers, and then
     * handles a pending report or group code set through the static setters. Everything after the
     * database check is skipped when the global database could not be created.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs even when the database cannot be used, before any of the checks below.
        GcmIntentService.resetBadgeCount(this);

        // mDataSource is null only when getInstance returned null before; a failed retry here
        // calls dataBaseCorrupt, which logs out.
        if(mDataSource==null)
        {
            initGlobalDataBase();
        }
        // databaseObjectCreated guards every step below, since they all read or write the local
        // database.
        if(mDataSource!=null && mDataSource.databaseObjectCreated())
        {
            //start location service if enabled and not started
            mLocationServiceEnabled = getResources().getBoolean(R.bool.locationserviceenabled);
            // The resource flag is read again on each resume; updateFollowMeFunctionality also
            // uses it when it decides whether to start the service.
            if (mLocationServiceEnabled)
            {
                // The service is started only when no instance exists; a running service is left
                // alone here.
                if (TwentyFourLocationService.getInstance() == null)
                {
                    startFollowMeService();
                }
            }

            // The listener is added on each resume because onPause clears all listeners of the
            // socket; without this the chat notification logic would stop after the first pause.
            if(isChatEnabled())
            {
                //set chat active
                ChatWebSocket.setAppActive(true);
                Log.d("MainActivity","On resume called opening chatWebsocket");
                //connect chat web socket
                mChatWebSocket.connectClient();
                // After this, chat messages reach mChatWebSocketListener, which decides whether to
                // show a notification.
                mChatWebSocket.addChatWebSocketListener(mChatWebSocketListener);
            }

            // Follow-me needs at least one group that uploads or receives locations; the socket is
            // only connected when the service is running.
            if(isFollowMeEnabled())
            {
                TwentyFourLocationService locationService = TwentyFourLocationService.getInstance();
                if(locationService!=null)
                {
                    //connect follow me socket
                    locationService.connectFollowMeSocket();
                }
            }

            // && binds tighter than ||, so the partial branch runs when (the last load is under
            // two minutes old and no group reload is flagged) or when a database reload is
            // flagged. Example: last load 60000 ms ago and no flag gives partial; 180000 ms ago
            // gives the full reload in the else branch.
            if((Calendar.getInstance().getTimeInMillis() - mLastCheckTimeStamp) < CHECK_INTERVAL && !getReloadGroupsRequired(this) || TwentyFourSqlLiteHelper.getDatabaseReloadRequired(this))
            {
                //only reload what is marked for refresh
                if(GroupOverviewFragment.getGroupRefresh(this))
                {
                    //load groups
                    loadGroups(null);
                    loadNotifications(null);
                }

                // A report refresh flag only triggers a notification load here; location based
                // posts are loaded further down in every case.
                if(ReportOverviewFragment.getReportRefresh(this))
                {
                    loadNotifications(null);
                }

                // Agenda refreshes are queued on mLoadExecutor behind any group load started just
                // above.
                if(OrganizerFragment.getOrganizerRefresh(this))
                {
                    loadAgenda(null);
                    loadNotifications(null);
                }
            }
            else
            {
                //load notifications, groups and agenda
                loadNotifications(null);
                loadGroups(null);
                loadAgenda(null);
            }

            //validate session still valid
            checkSessionStillActive();

            //check if supplementary information is required
            checkSupplementaryDetailsRequired();

            //register broadcast receivers
            registerReceivers();

            // A report ID set through setReportIDToLoad stays pending until loadReport resolves
            // it, so a failed server fetch is tried again on the next resume.
            if(mLoadReportID > 0)
            {
                loadReport(mLoadReportID);
            }

            // The code is checked for null as well as empty, since setJoinGroupCode accepts any
            // value.
            if(mJoinGroupCode!=null && !mJoinGroupCode.isEmpty())
            {
                // Runs on the shared thread pool, apart from the single-thread load executor.
                new addGroup(SessionManager.getAuthKey(MainActivity.this),mJoinGroupCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            //load location based posts
            loadLocationBasedPost();
        }
        // Set even when the database could not be opened, so getInstance returns this activity
        // until onPause.
        mInstance = this;
    }

    /**
     * If the layout has no progressBar view, findViewById returns null and the resulting exception
     * is printed rather than thrown.
     */
    private void displayProgressBar()
    {
        try
        {
            View view = findViewById(R.id.progressBar);
            view.setVisibility(View.VISIBLE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Counterpart of displayProgressBar, called once a startup login has succeeded; a missing view
     * is handled the same way.
     */
    private void hideProgressBar()
    {
        try
        {
            View view = findViewById(R.id.progressBar);
            view.setVisibility(View.GONE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Receiver to reload agendas
     */
    private ReloadAgendaReceiver mReloadAgendaReceiver;

    /**
     * Registered only between onResume and onPause, so agenda reload requests sent while paused
     * are not received.
     */
    private class ReloadAgendaReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null callback means no fragment waits for the result; the agenda broadcasts from
            // getAgenda still tell fragments that the load finished.
            loadAgenda(null);
        }
    }

    /**
     * Receiver for added groups, reloads groups, agenda and location based posts
     */
    private GroupAddedReceiver mGroupAddedReceiver;

    /**
     * Also receives the broadcast sent by notifyGroupsUpdated in this class, so each groups update
     * from getGroups or a joined group refreshes the list, the agenda and the location based posts
     * while the activity is resumed.
     */
    private class GroupAddedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Rebuilds mGroups from the database in place; mGroupIDsFiltered is left unchanged.
            reloadGroups();
            loadAgenda(null);
            loadLocationBasedPost();
        }
    }

    /**
     * Receiver open QR scanner
     */
    private OpenQRScannerBroadCastReceiver mOpenQRScannerBroadCastReceiver;

    /**
     * Lets other screens ask this activity to open the scanner, including the camera permission
     * step in launchScanner.
     */
    private class OpenQRScannerBroadCastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the UI thread because local broadcasts are delivered there.
            launchScanner();
        }
    }

    /**
     * Receiver session time out, login again
     */
    private TimeOutBroadcastReceiver mTimeOutBroadCastReceiver;

    /**
     * Starts a new background login without the startup flag, so initAppState is not run again
     * after it.
     */
    private class TimeOutBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getInstance is null while paused; registration only happens between onResume and
            // onPause as well.
            if (MainActivity.getInstance()!=null)
            {
                doLogin(false,false);
            }
        }
    }

    /**
     * Local broadcasts are only delivered inside this app process; each action string must match
     * the one the sender uses, for example the groupadded action sent by notifyGroupsUpdated.
     */
    private void registerReceivers()
    {
        IntentFilter intentFilterReloadAgenda = new IntentFilter("dalnevo.24coms.reloadagenda");
        IntentFilter intentFilterGroupAdded = new IntentFilter("dalnevo.24coms.groupadded");
        IntentFilter intentFilterQRScanner = new IntentFilter("dalnevo.24coms.openqrscanner");
        IntentFilter intentFilterTimeOut = new IntentFilter("dalnevo.24coms.sessiontimeout");
        // Each register call here has a matching unregister call in removeReceivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReloadAgendaReceiver, intentFilterReloadAgenda);
        LocalBroadcastManager.getInstance(this).registerReceiver(mGroupAddedReceiver, intentFilterGroupAdded);
        LocalBroadcastManager.getInstance(this).registerReceiver(mOpenQRScannerBroadCastReceiver, intentFilterQRScanner);
        LocalBroadcastManager.getInstance(this).registerReceiver(mTimeOutBroadCastReceiver, intentFilterTimeOut);
    }

    /**
     * Called from onPause so no receiver runs while another screen is in front.
     */
    private void removeReceivers()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReloadAgendaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupAddedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOpenQRScannerBroadCastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTimeOutBroadCastReceiver);
    }

    /**
     * Mirrors onResume: receivers are removed, the follow-me socket is closed, and the chat socket
     * is marked inactive, stripped of its listeners and disconnected.
     */
    @Override
    protected void onPause()
    {
        // The base class is called first, as the platform requires for onPause.
        super.onPause();
        //remove broadcast receivers
        removeReceivers();

        //disconnect follow me socket service if enabled
        if(isFollowMeEnabled())
        {
            // The location service may not be running even when follow-me is enabled, hence the
            // null check.
            TwentyFourLocationService locationService = TwentyFourLocationService.getInstance();
            if (locationService != null)
            {
                locationService.disconnectFollowMeSocket();
            }
        }

        if(isChatEnabled())
        {
            //disconnect chat web socket
            Log.d("MainActivity","on pause called closing chatWebsocket");
            // Marked inactive before the disconnect, in the same order that onResume reverses.
            ChatWebSocket.setAppActive(false);
            // Removes mChatWebSocketListener as well, so no chat notifications are raised from
            // here while paused.
            mChatWebSocket.clearListeners();
            mChatWebSocket.disconnectClient();
        }
        // From here until the next resume, getInstance returns null and the timeout receiver is no
        // longer registered.
        mInstance = null;
    }



    /**
     * Opens the post view activity that diplays the post details and comments of the post
     *
     * @param postID post id or report id to open
     */
    private void startPostActivity(int postID)
    {
        // IDs of zero or less are ignored; this covers intents and notifications where the report
        // ID was missing and read as 0.
        if (postID > 0)
        {
            Intent intent = new Intent(MainActivity.this, PostActivity.class);
            intent.putExtra(PostActivity.FLAG_POST_ID, postID);
            startActivity(intent);
        }
    }

    /**
     * Opens the organizer item activity that displays the organizer item
     *
     * @param organizerItem organizer item to display
     */
    private void startOrganizerActivity(OrganizerItem organizerItem)
    {
        // The item is handed over through a static setter on the target activity rather than as an
        // intent extra, so it must be set before startActivity.
        if (organizerItem != null)
        {
            Intent intent = new Intent(MainActivity.this, OrganizerItemActivity.class);
            OrganizerItemActivity.setOrganizerItem(organizerItem);
            startActivity(intent);
        }
    }

    /**
     * Initializes the local databases
     *
     * @return true if initialized, else false
     */
    private boolean initLocalDatabases()
    {
        // Both data sources must open; && stops at the first failure, so the chat database is not
        // opened when the global one fails, and dataBaseCorrupt has already run.
        boolean initialized = false;
        // Groups already stored from earlier sessions are shown at once, before any server load
        // finishes.
        if(initGlobalDataBase() && initChatDataBase())
        {
            //fill group list with initial data
            for (Group group : mDataSource.getGroups())
            {
                mGroups.add(group);
                // Every stored group starts in the filter, so the first location based post
                // request covers all groups.
                mGroupIDsFiltered.add(group.mGroupID);
            }

            initialized = true;
        }
        return initialized;
    }

    /**
     * Initialize the global database
     */
    private boolean initGlobalDataBase()
    {
        //initialize data source
        mDataSource = TwentyFourDataSource.getInstance(this);
        // Runs from onCreate and again from onResume when the source was null; each successful
        // call empties the stored notifications.
        if(mDataSource!=null && mDataSource.databaseObjectCreated())
        {
            //clean notifications from local database, so reloading goes as expected
            mDataSource.cleanNotifications();
            return true;
        }
        else
        {
            this.dataBaseCorrupt();
            return false;
        }
    }

    /**
     * Initialize the chat database
     */
    private boolean initChatDataBase()
    {
        //initialize chat data source
        mChatDataSource = ChatDataSource.getInstance(this);
        //if the database object is not created this is a critical fail
        if(mChatDataSource!=null && mChatDataSource.databaseObjectCreated())
        {
            // True only when the chat data source exists and reports its database object as
            // created.
            return true;
        }
        else
        {
            // Shared failure path with the global database: a message is shown and the user is
            // logged out.
            this.dataBaseCorrupt();
            return false;
        }
    }

    /**
     * Returns available groups within twentyfour
     * @return list of groups
     */
    public List<Group> getGroups()
    {
        // Returns the live list, not a copy, so callers see later changes made by addGroup,
        // removeGroup and reloadGroups.
        return mGroups;
    }

    /**
     * notify if groups are reloaded!
     */
    public void reloadGroups()
    {
        // Cleared and refilled in place so every holder of this list object sees the new contents.
        mGroups.clear();
        List<Group> groups = mDataSource.getGroups();
        for (Group group : groups)
        {
            mGroups.add(group);
        }
    }

    /**
     * delete local databases
     */
    private void deleteDataBases()
    {
        // deleteDatabase returns true only when the file existed and was removed, so the log lines
        // show which databases were actually deleted.
        if(deleteDatabase(getDatabasePath("twentyfourcoms.global").getPath()))
        {
            Log.d(MainActivity.class.getSimpleName(),"deleted general twentyfourcoms database");
        }
        if(deleteDatabase(getDatabasePath("twentyfourcoms.chat").getPath()))
        {
            Log.d(MainActivity.class.getSimpleName(),"deleted twentyfourcoms chat database");
        }
    }

    /**
     * if database is corrupt, display message and logout.
     */
    public void dataBaseCorrupt()
    {
        // A failure during logout is caught and logged, so this method itself never throws.
        try
        {
            ToastWrapper.displayMessage(MainActivity.this,R.string.message_databasecorrupt_logout, Toast.LENGTH_LONG);
            // logout ends by starting the login screen and finishing this activity.
            logout();
        }
        catch(Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(),"error logout database corrupt" + ex.toString());
        }

    }

    /**
     * Called once from onCreate; the null check keeps one socket per activity.
     */
    private void initChatWebSocket()
    {
        //connect chat ws
        if(mChatWebSocket==null)
        {
            // Built with the application context, so the socket does not hold on to this activity.
            mChatWebSocket = new ChatWebSocket(getApplicationContext());
        }
    }

    /**
     * Returns null before onCreate has reached initChatWebSocket.
     */
    public ChatWebSocket getChatWebSocket()
    {
        return mChatWebSocket;
    }

    /**
     * Report waiting to be opened, written through setReportIDToLoad. 0 means none; loadReport and
     * getReport set it back to 0 once the report is opened or the server answers that it is
     * forbidden or unknown.
     */
    private static int mLoadReportID = 0;

    /**
     * Static, so it can be called while no activity exists; the value is read on the next
     * onResume.
     */
    public static synchronized void setReportIDToLoad(int reportID)
    {
        mLoadReportID = reportID;
    }

    /**
     * Static like setReportIDToLoad; the code is joined on the next onResume.
     */
    public static synchronized void setJoinGroupCode(String groupCode)
    {
        mJoinGroupCode = groupCode;
    }

    /**
     * Read from resources in onResume; false until the first resume.
     */
    private boolean mLocationServiceEnabled;

    /**
     * Detect if is is gcm ready, Start registration if required
     */
    private void detectGCM()
    {
        // Called from onCreate only when the session is already valid; the startup login path does
        // not call it.
        requestGCM();
    }

    /**
     * Request gcm token
     */
    private void requestGCM()
    {
        //register gcm token
        new GCMController(getApplicationContext(), new GCMController.GCMControllerListener()
        {
            // Called with the token once the controller has one; an empty string means no token,
            // and nothing is uploaded.
            @Override
            public void onGCMIDSet(GCMController controller, String gcm)
            {
                if (!gcm.isEmpty())
                {
                    // The message carries the session key, app identifier, device manufacturer, OS
                    // release, token and locale; uploadDeviceInfo runs on the serial AsyncTask
                    // executor and marks the token as uploaded on success.
                    new uploadDeviceInfo().execute(MessageBuilder.createDeviceMessage(SessionManager.getAuthKey(getApplicationContext()), getString(R.string.appidentifier), android.os.Build.MANUFACTURER, android.os.Build.VERSION.RELEASE, gcm, Locale.getDefault().toString()));
                }
            }
        });
    }

    /**
     * Init app depending on launch restore etc.
     */
    private void initAppState()
    {
        //enable follow me functionality if enabled
        updateFollowMeFunctionality();

        //load app settings
        loadAppSettings();

        //if first launch set fragment to navigation fragment and load groups, agenda and notifications
        boolean reloadingDatabase = false;
        // initAppState runs once per startup, either from onCreate with a valid session or from
        // DoLogin.onPostExecute after a startup login. It sets up follow-me and settings, picks
        // the first screen (first launch, database reload or intent), then handles the password
        // reset, GPS prompt, profile check and flagged refreshes.
        if (isFirstLaunch())
        {
            // On a first launch the navigation fragment is always the first back stack entry,
            // which onBackPressed relies on.
            openNavigationFragment(0);
            // logout writes true here, so the first start after a new login also takes this
            // branch.
            setFirstLaunch(false);
            // The loads below fill the tables just created, so the next start needs no reload.
            TwentyFourSqlLiteHelper.setDatabaseReloadRequired(this, false);
            // Groups and agenda run one after another on mLoadExecutor, while notifications go to
            // the thread pool.
            loadGroups(null);
            loadAgenda(null);
            loadNotifications(null);
        }
        else
        {
            //check if reload of database is required, if yes set navigation fragment and login again
            if (TwentyFourSqlLiteHelper.getDatabaseReloadRequired(this))
            {
                // Blocks the refresh checks at the end of this method, because DoLogin reloads the
                // groups itself once the login succeeds.
                reloadingDatabase = true;
                // Navigation is pushed first so that the loading fragment above it can be popped
                // after the login.
                openNavigationFragment(0);
                // DoLogin.onPostExecute pops this loading fragment with
                // removeLastFragmentFromBackStack when the reload flag is still set.
                changeFragment(LoadingFragment.newInstance(), null);
                // Resets the last notification ID to zero, so the next notification load starts
                // again from the beginning.
                NotificationFragment.saveLastNotificationID(this,0);
                // firstLogin true is passed to the login message; isStartUpLogin false keeps
                // DoLogin from running initAppState again.
                doLogin(true, false);
            }
            else
            {
                //process intent if available
                if (getIntent().getExtras() != null)
                {
                    // activityStartUp true lets an unknown update type still open the navigation
                    // fragment when nothing is shown.
                    processStartUpIntent(getIntent(), true);
                }
                else
                {
                    //set navigation fragment
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    {
                        // Only on an empty back stack, so a stack the fragment manager already
                        // holds does not get a second navigation fragment.
                        openNavigationFragment(0);
                    }
                }
            }
        }

        //if required display reset password dialog
        if (isPasswordResetRequired())
        {
            // Repeats on every startup until UpdatePassword succeeds and stores false.
            displayResetPasswordDialog();
        }

        //if gps is not enabled, request to open location settings of device
        if (!isGpsEnabled() && getShowGPSMessage())
        {
            // Shown only while the GPS provider is off and the user has not ticked the do-not-show
            // checkbox.
            displayActivateLocationSettingsDialog();
        }

        //check if profile is loaded, if not do trigger retrieve profile
        if (!ProfileManager.getProfileLoaded(this))
        {
            // On success or on a 404, getProfile marks the profile as loaded and runs
            // checkIsProfileComplete.
            new getProfile(SessionManager.getAuthKey(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // The profile is already stored, so the required fields are checked at once.
            checkIsProfileComplete();
        }

        // During a database reload these refreshes would repeat work that DoLogin starts after the
        // login.
        if(!reloadingDatabase)
        {
            //if group refresh is required in system, execute refresh
            if (GroupOverviewFragment.getGroupRefresh(this))
            {
                // The group refresh flag is cleared by a successful getGroups, so this does not
                // repeat on every start.
                loadGroups(null);
            }

            //if organizer refresh is required in system, execute refresh
            if (OrganizerFragment.getOrganizerRefresh(this))
            {
                loadAgenda(null);
            }
        }
    }


    /**
     * Process startup intent
     * @param intent startup intent was launch intent of app
     * @param activityStartUp true when initial activity launch intent otherwise false;
     */
    private void processStartUpIntent(Intent intent,boolean activityStartUp)
    {
        // Reads the notification fields updateType, notificationGroupID and the IDs that match
        // each type; a bundle without updateType reads as an empty string and falls to the last
        // branch.
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            //process start up intent to either open agenda, report
            String updateType = bundle.getString("updateType", "");
            // Bundle.getInt returns 0 for a missing key, and 0 skips the cleanup below.
            int notificationGroupID = bundle.getInt("notificationGroupID");
            // Looks up the data source through getInstance because this can run from onNewIntent,
            // separately from mDataSource.
            if(notificationGroupID > 0 && TwentyFourDataSource.getInstance(this)!=null)
            {
                //delete notifications of the notification group ID within local database.
                TwentyFourDataSource.getInstance(this).deleteGCMNotificationsOfGroup(notificationGroupID);
            }
            // Report and comment updates both open the same post screen with reportID.
            if (updateType.equals("newReport"))
            {
                //new report(post) was received
                if(mActiveFragment == null)
                {
                    // A null mActiveFragment means this is a fresh start, so navigation is placed
                    // first and the back button from the post screen lands on it.
                    openNavigationFragment(0);
                }
                // A missing reportID reads as 0, and startPostActivity then does nothing.
                int reportID = bundle.getInt("reportID", 0);
                startPostActivity(reportID);
            }
            else if (updateType.equals("newReportComment"))
            {
                //new reportcomment was received
                if(mActiveFragment == null)
                {
                    openNavigationFragment(0);
                }
                int reportID = bundle.getInt("reportID", 0);
                startPostActivity(reportID);
            }
            else if (updateType.equals("newMessage"))
            {
                //new chat was received
                boolean openChatView = false;
                // Decision: the same chat group already shown means no change; another chat group
                // shown means pop it and open the new one; any other fragment means open on top;
                // nothing shown means navigation on the chat tab, then the chat group. Example:
                // showing group 7, message for group 9 gives a pop, then group 9.
                int groupID = bundle.getInt("groupID",0);
                // When groupID is 0 and a chat group is shown, openChatView stays false and
                // nothing changes.
                if(mActiveFragment != null)
                {
                    if(mActiveFragment instanceof ChatGroupFragment)
                    {
                        // getChatGroupID is compared with the intent's groupID so the chat already
                        // on screen is not pushed a second time.
                        if(groupID > 0 && groupID != ((ChatGroupFragment)mActiveFragment).getChatGroupID())
                        {
                            openChatView = true;
                            // On the UI thread the pop runs at once, so the new chat fragment
                            // below replaces the old one instead of stacking over it.
                            removeLastFragmentFromBackStack();
                        }
                    }
                    else
                    {
                        // Any other fragment stays on the back stack under the chat group opened
                        // below.
                        openChatView = true;
                    }
                }
                else
                {
                    openChatView = true;
                    // The navigation opens on its chat tab so that back from the chat group
                    // returns to the chat overview.
                    openNavigationFragment(MenuItem.CHAT);
                }

                // No fragment is pushed when the socket has no chat group with this ID.
                if(openChatView && mChatWebSocket!=null)
                {
                    ChatGroup chatGroup = mChatWebSocket.getChatGroup(groupID);
                    if(chatGroup!=null)
                    {
                        changeFragment(ChatGroupFragment.newInstance(mChatWebSocket, chatGroup, mGroupChatListener), null);
                    }
                }
            }
            else if (updateType.equals("newAgenda"))
            {
                //new agenda was received
                if(mActiveFragment == null)
                {
                    openNavigationFragment(0);
                }
                int agendaID = bundle.getInt("agendaID", 0);
                // A missing agendaID reads as 0 and normally finds no stored item, which leads to
                // the reload branch.
                OrganizerItem organizerItem = mDataSource.getAgenda(agendaID);
                if (organizerItem != null)
                {
                    //load agenda item
                    startOrganizerActivity(organizerItem);
                }
                else
                {
                    //organizer was not in local database, load agendas and set organizer fragment
                    loadAgenda(null);
                    // Avoids pushing a second OrganizerFragment on top of one that is already
                    // shown.
                    if (!(mActiveFragment instanceof OrganizerFragment))
                    {
                        changeFragment(OrganizerFragment.newInstance(mDataSource, mAgendaOverviewListener), null);
                    }
                }
            }
            else if (updateType.equals("groupAuthorization"))
            {
                //user should be authorized by admin, set group section and reload groups
                if(mActiveFragment == null)
                {
                    // The group tab is opened only on a fresh start; otherwise the reload below
                    // updates what is already shown.
                    openNavigationFragment(MenuItem.GROUPS);
                }
                loadGroups(null);
            }
            else if (updateType.equals("groupRemoval"))
            {
                //user should be unauthorized or user was removed set group section and reload groups
                if(mActiveFragment == null)
                {
                    openNavigationFragment(MenuItem.GROUPS);
                }
                loadGroups(null);
            }
            else if (updateType.equals("groupJoin"))
            {
                if(mActiveFragment == null)
                {
                    openNavigationFragment(MenuItem.GROUPS);
                }
                //notification that new group was added, reload groups
                loadGroups(null);
            }
            else
            {
                //set navigation fragment undetermined update type
                if(activityStartUp && getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    // Only on a fresh start with an empty back stack; from onNewIntent
                    // (activityStartUp false) an unknown type changes nothing.
                    openNavigationFragment(0);
                }
            }
        }
    }

    /**
     * Open navigation fragment
     * @param menuItemIDToOpen MenuItem ID of the tab to open upon creation; 0 starts with the first tab
     */
    private void openNavigationFragment(int menuItemIDToOpen)
    {
        // Each call pushes a new NavigationFragment through changeFragment, so repeated calls add
        // back stack entries; menuItemIDToOpen 0 selects the first tab.
        changeFragment(NavigationFragment.newInstance(mNavigationFragmentListener, mAlarmManager, mChatWebSocket, mGroups, mGroupIDsFiltered, menuItemIDToOpen), null);
    }

    /**
     * Open chat group fragment
     * @param chatGroup chat group to open
     */
    private void openChatGroupFragment(ChatGroup chatGroup)
    {
        // Always reuses mGroupChatListener, so leaving or removing the group closes this fragment
        // and shows navigation.
        changeFragment(ChatGroupFragment.newInstance(mChatWebSocket,chatGroup,mGroupChatListener),null);
    }

    /**
     * Handles the result of AddGroupActivity started by startAddGroupActivity; the requestCode
     * argument itself is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data, for example after backing out of the add screen, is ignored.
        if (data != null)
        {
            // The code is read from the result data, not from the requestCode argument. It
            // matches the extra set in startAddGroupActivity.
            int requestCodeData = data.getIntExtra("requestCode", 0);
            // The value read is the extra that startAddGroupActivity puts on the intent it
            // launches, so it arrives here only if that screen returns it.
            if (requestCodeData == GroupOverviewFragment.JOIN_GROUP)
            {
                //group was added, add it from the local database to the group list
                int groupID = data.getIntExtra("groupID", 0);
                // A missing groupID reads as 0; the group must already be in the local database,
                // otherwise nothing changes.
                Group groupOnID = mDataSource.getGroupOnID(groupID);
                if (groupOnID != null  )
                {
                    // addGroup replaces a group with the same ID in place, so joining a group
                    // already listed does not duplicate it.
                    addGroup(groupOnID);
                    notifyGroupsUpdated();
                }
            }
        }
    }

    /**
     * Settings fragment listener
     */
    private SettingsFragment.SettingsFragmentListener mSettingsFragmentListener = new SettingsFragment.SettingsFragmentListener()
    {
        // Changes only the running location service; when no instance exists the new interval is
        // picked up when the service is started.
        @Override
        public void locationIntervalSet(int seconds)
        {
            if (TwentyFourLocationService.getInstance() != null)
            {
                TwentyFourLocationService.getInstance().updateInterval();
            }
        }

        // The location based services switch can turn follow-me on, so the start conditions are
        // checked again.
        @Override
        public void LBSSettingChanged()
        {
            // Starts or reconfigures the service when needed; it does not stop it.
            updateFollowMeFunctionality();
        }
    };

    /**
     * Profile fragment listener
     */
    private ProfileFragment.ProfileFragmentListener mProfileListener = new ProfileFragment.ProfileFragmentListener()
    {
        // After saving, a new navigation fragment is pushed on top of the profile screen instead
        // of popping back.
        @Override
        public void onProfileUpdated(Profile profile)
        {
            // Tab 0 is the first tab.
            openNavigationFragment(0);
        }

        // Runs the full logout, which ends in the login screen.
        @Override
        public void onLogout()
        {
            logout();
        }

        // New profile pictures need no action in this activity.
        @Override
        public void newProfilePicture()
        {

        }
    };

    /**
     * Listener passed to every ChatGroupFragment opened here; the leave and remove callbacks post
     * their fragment changes to the UI thread.
     */
    private ChatGroupFragment.GroupChatListener mGroupChatListener= new ChatGroupFragment.GroupChatListener()
    {
        // Called when the chat group is removed while it is shown.
        @Override
        public void onRemovedGroup()
        {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise, so
            // this callback may come from any thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Pops the chat fragment, then a new navigation fragment is pushed.
                    removeLastFragmentFromBackStack();
                    openNavigationFragment(0);
                }
            });
        }

        @Override
        public void onLeftGroup()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    removeLastFragmentFromBackStack();
                    openNavigationFragment(0);
                }
            });
        }

        // Opens a user picker for the group; the selected users are added through the socket and
        // the chat group is pushed again over the picker.
        @Override
        public void onAddUser(final ChatGroup chatGroup)
        {
            // All users in the data source are offered; the picker does not filter out users
            // already in the group here.
            changeFragment(UserOverviewFragment.newInstance(mDataSource,mDataSource.getUsers(), new UserOverviewFragment.UserOverviewListener()
            {
                @Override
                public void onUserSelected(List<User> users)
                {
                    try
                    {
                        // One toast per added user; an exception stops the loop, and users added
                        // before it stay added on the server.
                        for(User user: users)
                        {
                            // Sends one add request per user; unlike the info screen listener, the
                            // local chatGroup.mUsers list is not changed here.
                            mChatWebSocket.addUserToChatGroup(chatGroup.mChatGroupID, user.mUserID);
                            ToastWrapper.displayMessage(MainActivity.this,R.string.message_addusertochatgroup_success, Toast.LENGTH_SHORT);
                        }
                        // Also runs for an empty selection, reopening the chat group without any
                        // change.
                        openChatGroupFragment(chatGroup);
                    }
                    catch (Exception ex)
                    {
                        ToastWrapper.displayMessage(MainActivity.this,R.string.message_addusertochatgroup_failed, Toast.LENGTH_SHORT);
                    }
                }
            }),null);
        }

        // Removing users needs no action in this activity.
        @Override
        public void onRemoveUser(ChatGroup chatGroup)
        {

        }

        // The info fragment gets mChatGroupInfoListener, whose leave handler pops two fragments.
        @Override
        public void onOpenGroupInfoClick(ChatGroup chatgroup)
        {
            changeFragment(ChatGroupInfoFragment.newInstance(mChatWebSocket,chatgroup, mChatGroupInfoListener),null);
        }
    };

    /**
     * Listener for ChatGroupInfoFragment, which is always opened on top of a ChatGroupFragment.
     */
    private ChatGroupInfoFragment.ChatGroupInfoListener mChatGroupInfoListener = new ChatGroupInfoFragment.ChatGroupInfoListener()
    {
        @Override
        public void onLeftGroup(ChatGroup chatgroup)
        {
            // Pops twice because the info screen sits on top of the chat group screen: the first
            // pop removes the info screen, the second the chat, and then navigation is pushed.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On the UI thread each call pops immediately, so the two calls remove two
                    // different entries.
                    removeLastFragmentFromBackStack();
                    removeLastFragmentFromBackStack();
                    openNavigationFragment(0);
                }
            });
        }

        // Same flow as the chat group listener's onAddUser, but each user is also added to the
        // local group object.
        @Override
        public void onAddUser(final ChatGroup chatGroup)
        {
            changeFragment(UserOverviewFragment.newInstance(mDataSource,mDataSource.getUsers(), new UserOverviewFragment.UserOverviewListener()
            {
                @Override
                public void onUserSelected(List<User> users)
                {
                    try
                    {
                        for(User user: users)
                        {
                            mChatWebSocket.addUserToChatGroup(chatGroup.mChatGroupID, user.mUserID);
                            ToastWrapper.displayMessage(MainActivity.this,R.string.message_addusertochatgroup_success, Toast.LENGTH_SHORT);
                            // Keeps the in-memory member list in step with the server request, so
                            // the reopened chat fragment shows the new members.
                            chatGroup.mUsers.add(user);
                        }
                        // Pushed over the picker; the earlier chat and info fragments remain below
                        // on the back stack.
                        openChatGroupFragment(chatGroup);
                    }
                    catch (Exception ex)
                    {
                        ToastWrapper.displayMessage(MainActivity.this,R.string.message_addusertochatgroup_failed, Toast.LENGTH_SHORT);
                    }
                }
            }),null);
        }
    };
    /**
     * Group fragment listener
     */
    private GroupFragmentListener mGroupListener = new GroupFragmentListener()
    {
        // Listener passed to each GroupFragment; these callbacks run their fragment changes
        // directly, without posting.
        @Override
        public void onLeftGroup(Group group)
        {
            if (group!=null)
            {
                // The order is database first, then the in-memory lists, then the chat groups of
                // that group, and then the screens.
                mDataSource.deleteGroup(group.mGroupID);
                removeGroup(group.mGroupID);
                // Removed through the socket, whereas the server-side removal in getGroups uses
                // the chat data source directly.
                mChatWebSocket.removeChatGroupsOfGroup(group.mGroupID);
                //remove group fragment from backstack
                removeLastFragmentFromBackStack();
                //load default fragment
                openNavigationFragment(0);
                // Leaving a group can remove the last group that shares or receives locations, so
                // the service conditions are checked again.
                updateFollowMeFunctionality();
            }
        }

        // The detail fragment's save callback calls onBackPressed, which pops back to the group
        // screen.
        @Override
        public void onSupplementaryDetailClick(SupplementaryDetail detail)
        {
            changeFragment(SupplementaryDetailFragment.newInstance(new SupplementaryDetailFragment.SupplementaryDetailListener()
                    {
                        @Override
                        public void onSupplementaryDetailSaved()
                        {
                            // onBackPressed finishes the activity instead when this is the only
                            // back stack entry.
                            onBackPressed();
                        }
                    },
                    detail), null);
        }

        @Override
        public void onGroupSettingChanged()
        {
            updateFollowMeFunctionality();
        }

        @Override
        public void onCategoryClick(int groupID, int categoryID)
        {
            changeFragment(CategoryPostOverviewFragment.newInstance(groupID, categoryID), null);
        }

        // Opens an existing private chat with the user, or shows a loading screen while a new
        // private chat group is created on a separate thread.
        @Override
        public void onOpenChat(final int userID)
        {
            // Private groups are looked up in the local chat database by the other user's ID; null
            // means none exists yet.
            ChatGroup chatGroup = mChatDataSource.getPrivateChatGroup(userID);
            //private chat group, do check
            if(chatGroup!=null)
            {
                changeFragment(ChatGroupFragment.newInstance(mChatWebSocket, chatGroup, mGroupChatListener), null);
            }
            else
            {
                // The loading fragment is popped again by the background thread on success or
                // failure.
                changeFragment(LoadingFragment.newInstance(), null);
                // A plain thread is used because createChatGroup returns its result directly and
                // is not run on the UI thread.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        try
                        {
                            // The same arguments as the CreatingChatGroupFragment in
                            // createNewChat: empty name, 0, true and an array with the one user
                            // ID.
                            final ChatGroup chatGroup = mChatWebSocket.createChatGroup("", 0, true, new int[]{userID});
                            //remove loading
                            removeLastFragmentFromBackStack();

                            // A null group after a normal return means creation failed, so only a
                            // toast is shown and the loading screen is already gone.
                            if(chatGroup!=null)
                            {
                                // Fragment transactions run on the UI thread, after the pop queued above.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        openChatGroupFragment(chatGroup);
                                    }
                                });
                            }
                            else
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ToastWrapper.displayMessage(MainActivity.this, R.string.message_createchatgroup_failed, Toast.LENGTH_LONG);
                                    }
                                });
                            }

                        }
                        catch (Exception ex)
                        {
                            Log.e(MainActivity.class.getSimpleName(), ex.toString());
                            // After a failure, onBackPressed pops the loading screen on the UI thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The pop above is skipped when createChatGroup throws, so
                                    // going back here removes the loading screen.
                                    onBackPressed();
                                }
                            });
                        }
                    }
                };
                // The thread is not kept or cancelled; it finishes on its own.
                thread.start();
            }
        }

        @Override
        public void onGeoFenceClick(Group group, GeoFence geoFence)
        {
            // The session's user ID is compared with the group's owner ID to choose between the
            // editable and the read-only geofence screen.
            int userID = SessionManager.getUserID(MainActivity.this);
            // Example: session user 15 and group.mUserID 15 opens the owner screen; any other
            // value opens GeoFenceFragment.
            if (userID == group.mUserID)
            {
                //user is group admin, display geofence view where user is able to alter geofence
                changeFragment(GeoFenceOwnerFragment.newInstance(geoFence, group), null);
            }
            else
            {
                // No position is passed for a plain geofence view; the notification handlers pass
                // one.
                changeFragment(GeoFenceFragment.newInstance(geoFence, null), null);
            }
        }

        @Override
        public void onCreateGeoFenceClick(final int groupID)
        {
            // The group ID is kept final so the creation callback can use the group it was made
            // for.
            changeFragment(CreateGeoFenceFragment.newInstance(groupID, new CreateGeoFenceFragment.CreateGeoFenceListener()
            {
                @Override
                public void onGeoFenceCreated()
                {
                    // After creation a new navigation fragment on the group tab is pushed on top
                    // of the creation screen.
                    openNavigationFragment(MenuItem.GROUPS);
                }
            }),null);
        }
    };

    /**
     * Listener for the message centre opened from notifications; both callbacks reuse flows
     * defined elsewhere in this class.
     */
    private MessageCenterFragment.MessageCenterListener mMessageCenterListener = new MessageCenterFragment.MessageCenterListener()
    {
        @Override
        public void createNewChat()
        {
            // The same user picker as the navigation's message centre
            mNavigationFragmentListener.createNewChat();
        }

        // Opens the chat group with mGroupChatListener through openChatGroupFragment.
        @Override
        public void onChatGroupClick(ChatGroup chatgroup)
        {
            //open chat group
            openChatGroupFragment(chatgroup);
        }
    };

    /**
     * Create chat group listener
     */
    private CreateChatGroupFragment.CreateChatGroupListener mCreateChatGroupListener = new CreateChatGroupFragment.CreateChatGroupListener()
    {
        // Called once a group is created from CreateChatGroupFragment, which sits above the user
        // picker.
        @Override
        public void onChatGroupCreated(final ChatGroup chatgroup)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Two pops remove the create screen and the user picker below it, then the new
                    // chat group is pushed.
                    removeLastFragmentFromBackStack();
                    removeLastFragmentFromBackStack();
                    openChatGroupFragment(chatgroup);
                }
            });
        }
    };

    /**
     * get organizer listener
     */
    private OrganizerFragment.AgendaOverviewListener mAgendaOverviewListener = new OrganizerFragment.AgendaOverviewListener()
    {
        // Lets OrganizerFragment trigger a reload and receive the result code through its own
        // callback.
        @Override
        public void loadAgendas(ServerRequestCallback callBack)
        {
            loadAgenda(callBack);
        }
    };

    /**
     * Chat web socket listener, displays a notification for received chat messages
     */
    private ChatWebSocket.ChatWebSocketListener mChatWebSocketListener = new ChatWebSocket.ChatWebSocketListener()
    {
        // Added in onResume and removed in onPause; only new chat messages and the alarm stop
        // event are acted on, and the other events are handled elsewhere.
        @Override
        public void onChatSocketReady()
        {

        }

        // groupID from the socket is used to compare with the shown chat, while the notification
        // itself uses the group ID stored in the message.
        @Override
        public void onChatMessageReceived(int groupID, ChatMessage message)
        {
            //no notification when message center or the chat group of the message is displayed
            boolean displayNotification = true;
            // Example: the navigation showing its message centre tab suppresses every
            // notification; ChatGroupFragment of group 5 suppresses only messages for group 5, so
            // a message for group 6 still notifies.
            if (mActiveFragment instanceof NavigationFragment)
            {
                NavigationFragment navigationFragment = (NavigationFragment) mActiveFragment;
                // getActiveFragment returns the navigation's inner fragment, not the one in this
                // activity's container.
                if (navigationFragment.getActiveFragment() instanceof MessageCenterFragment)
                {
                    displayNotification = false;
                }
            }
            else if (mActiveFragment instanceof ChatGroupFragment && ((ChatGroupFragment) mActiveFragment).getChatGroupID() == groupID)
            {
                // The user is already looking at this conversation.
                displayNotification = false;
            }

            //no notification for own messages
            if (displayNotification && message.mUserID != SessionManager.getUserID(MainActivity.this))
            {
                // The last argument tells whether the message has at least one attachment; a null
                // attachment list counts as none.
                ChatNotificationManager.notifyNewChatMessage(MainActivity.this, message.mGroupID, message.mMessage, message.mUsername, message.mAttachments != null && message.mAttachments.size() > 0);
            }
        }

        @Override
        public void onChatMessagesReceived(List<ChatMessage> messages)
        {

        }

        @Override
        public void onChatMessageRemoved(int groupID, int messageID)
        {

        }

        @Override
        public void onTypingStart(int groupID, int userID)
        {

        }

        @Override
        public void onTypingStop(int groupID, int userID)
        {

        }

        @Override
        public void onChatGroupAdded(ChatGroup chatgroup)
        {

        }

        @Override
        public void onChatGroupRemoved(int chatGroupID)
        {

        }

        @Override
        public void onChatGroupUserAdded(int groupID, int userID)
        {

        }

        @Override
        public void onChatGroupUserRemoved(int groupID, int userID)
        {

        }

        @Override
        public void onConnected()
        {

        }

        @Override
        public void onDisconnected()
        {

        }

        // The socket can report that the alarm was stopped, and the alarm manager stops its alarm
        // here.
        @Override
        public void onAlarmStop()
        {
            mAlarmManager.stopAlarm();
        }
    };

    /**
     * Navigation listener
     */
    private NavigationFragment.NavigationFragmentListener mNavigationFragmentListener = new NavigationFragment.NavigationFragmentListener()
    {
        // Navigation listener passed to every NavigationFragment; it opens screens, forwards loads
        // to this activity and handles notification taps.
        @Override
        public void createNewChat()
        {
            //create chat with multiple users, or one user --> single chatgroup
            //use user overview fragment to decide
            changeFragment(UserOverviewFragment.newInstance(mDataSource,mDataSource.getUsers(), new UserOverviewFragment.UserOverviewListener()
            {
                @Override
                public void onUserSelected(List<User> users)
                {
                    // One user selected: the picker is popped and an existing private chat is
                    // opened, or a new one is created. Several users: the group creation screen
                    // goes on top of the picker. An empty or null selection does nothing and
                    // leaves the picker shown.
                    if(users!=null && users.size()==1)
                    {
                        User user = users.get(0);
                        int userID = user.mUserID;
                        // Looked up in the local chat database, as in the group listener's
                        // onOpenChat.
                        ChatGroup chatGroup = mChatDataSource.getPrivateChatGroup(userID);
                        //private chat group, do check
                        if(chatGroup!=null)
                        {
                            // The picker is removed before the chat is pushed, so back returns to
                            // the screen that opened the picker.
                            removeLastFragmentFromBackStack();
                            changeFragment(ChatGroupFragment.newInstance(mChatWebSocket, chatGroup, mGroupChatListener),null);
                        }
                        //create new private chat group
                        else
                        {
                            // Here too the picker is popped first; the creating fragment takes its
                            // place.
                            removeLastFragmentFromBackStack();
                            // CreatingChatGroupFragment does the creation itself and reports the
                            // result, with null meaning failure.
                            changeFragment(CreatingChatGroupFragment.newInstance(mChatWebSocket, "", 0, true, new int[]{user.mUserID}, new CreatingChatGroupFragment.CreatingChatGroupFragmentListener()
                            {
                                @Override
                                public void onChatGroupCreated(ChatGroup chatgroup)
                                {
                                    // Removes the creating fragment whether or not creation
                                    // worked.
                                    removeLastFragmentFromBackStack();
                                    if(chatgroup!=null)
                                    {
                                        changeFragment(ChatGroupFragment.newInstance(mChatWebSocket, chatgroup, mGroupChatListener), null);
                                    }
                                    else
                                    {
                                        ToastWrapper.displayMessage(MainActivity.this, R.string.message_createchatgroup_failed, Toast.LENGTH_LONG);
                                        // On failure a new navigation fragment on the posts tab is
                                        // pushed.
                                        openNavigationFragment(MenuItem.POSTS);
                                    }
                                }
                            }), null);
                        }
                    }
                    else if(users!=null && users.size() > 1)
                    {
                        //user overview
                        changeFragment(CreateChatGroupFragment.newInstance(mChatWebSocket,mCreateChatGroupListener, users), null);
                    }
                }
            }),null);
        }

        // A null chat group is ignored.
        @Override
        public void onChatGroupClick(ChatGroup chatgroup)
        {
            //open chat group
            if(chatgroup!=null)
            {
                changeFragment(ChatGroupFragment.newInstance(mChatWebSocket, chatgroup, mGroupChatListener), null);
            }
        }

        @Override
        public void onFragmentChanged()
        {

        }

        // Opens the list of details; picking one pushes its detail screen, and saving it pops back
        // to the list.
        @Override
        public void onSupplementaryDetailsClick()
        {
            // The list screen stays below the detail screen, so onBackPressed after a save returns
            // to it.
            changeFragment(SupplementaryDetailsFragment.newInstance(new SupplementaryDetailsFragment.SupplementaryDetailsListener()
                    {
                        @Override
                        public void onSupplementaryDetailClick(SupplementaryDetail detail)
                        {
                            changeFragment(SupplementaryDetailFragment.newInstance(new SupplementaryDetailFragment.SupplementaryDetailListener()
                                    {
                                        @Override
                                        public void onSupplementaryDetailSaved()
                                        {
                                            onBackPressed();
                                        }
                                    },detail),null);
                        }
                    }), null);
        }

        // Same as the group listener's detail flow: saving calls onBackPressed.
        @Override
        public void onSupplementaryDetailClick(SupplementaryDetail detail)
        {
            changeFragment(SupplementaryDetailFragment.newInstance(new SupplementaryDetailFragment.SupplementaryDetailListener()
            {
                @Override
                public void onSupplementaryDetailSaved()
                {
                    onBackPressed();
                }
            },detail),null);
        }

        @Override
        public void onNotificationClick(Notification notification)
        {
            // Opens the screen that matches the notification type; types not listed here are
            // ignored. The notification fragment's listener further down does the same except for
            // geofence updates.
            switch (notification.mType)
            {
                // reportID is read from the notification's values; 0 or less makes
                // startPostActivity do nothing.
                case Notification.TYPENEWREPORT:
                {
                    int reportID = notification.getIntValue("reportID");
                    startPostActivity(reportID);
                    break;
                }

                case Notification.TYPENEWCOMMENT:
                {
                    int reportID = notification.getIntValue("reportID");
                    startPostActivity(reportID);
                    break;
                }

                // Opens the item when it is stored locally, otherwise the agenda overview.
                case Notification.TYPENEWAGENDA:
                {
                    //organizer notification
                    int agendaID = notification.getIntValue("agendaID");

                    // Looked up only locally; no agenda load is started from this tap.
                    OrganizerItem organizerItem = mDataSource.getAgenda(agendaID);
                    if (organizerItem != null)
                    {
                        //load organizer item
                        startOrganizerActivity(organizerItem);
                    }
                    else
                    {
                        //open agenda view
                        changeFragment(OrganizerFragment.newInstance(mDataSource, mAgendaOverviewListener), null);
                    }
                    break;
                }

                // Opens the message centre with mMessageCenterListener.
                case Notification.TYPENEWMESSAGE:
                {
                    changeFragment(MessageCenterFragment.newInstance(mChatWebSocket, mMessageCenterListener), null);
                    break;
                }

                case Notification.TYPENEWGROUPAUTHRESPONSE:
                {
                    openNavigationFragment(0);
                    break;
                }

                // The tracker ID from the notification selects whose position the map shows.
                case Notification.TYPETRACKERALARM:
                {
                    //read tracker ID and show tracking of person on pin.
                    int trackerID = notification.getIntValue("trackerID");
                    changeFragment(FollowMeMapFragment.newInstance(trackerID), null);
                    break;
                }

                // Opens the geofence with the position from the notification when the fence is
                // stored locally; otherwise the follow-me map for the tracker.
                case Notification.TYPEGEOFENCEUPDATE:
                {
                    //try to load geofence, if failed open followme tracker
                    int geoFenceID = notification.getIntValue("geofenceID");
                    // The fence must be in the local database; getGeoFence returning null leads to
                    // the map branch.
                    GeoFence geoFence = mDataSource.getGeoFence(geoFenceID);
                    if(geoFence!=null)
                    {
                        // The latitude and longitude values of the notification become the marker
                        // position passed to the geofence screen.
                        changeFragment(GeoFenceFragment.newInstance(geoFence, new LatLng(notification.getDoubleValue("latitude"), notification.getDoubleValue("longitude"))), null);
                    }
                    else
                    {
                        //open follow me map with tracker
                        int trackerID = notification.getIntValue("trackerID");
                        // Same fallback as a tracker alarm.
                        changeFragment(FollowMeMapFragment.newInstance(trackerID), null);
                    }
                    break;
                }
            }
        }

        // Delegates to the activity's loader, which reports the result code to the given callback.
        @Override
        public void loadNotifications(ServerRequestCallback callBack)
        {
            MainActivity.this.loadNotifications(callBack);
        }

        @Override
        public void onFollowMeUserInfoClick(FollowMeUser followMeUser)
        {
            startFollowMeUserActivity(followMeUser);
        }

        // Loading reports by post needs no action in this activity.
        @Override
        public void loadReports(int postID, ServerRequestCallback callBack)
        {

        }

        // Queued on mLoadExecutor like every other group load.
        @Override
        public void loadGroups(ServerRequestCallback callBack)
        {
            MainActivity.this.loadGroups(callBack);
        }

        // Each group screen gets mGroupListener for leave, geofence, chat and category actions.
        @Override
        public void onGroupClick(Group group)
        {
            changeFragment(GroupFragment.newInstance(group,mGroupListener),null);
        }

        // Runs the full logout, ending in the login screen.
        @Override
        public void onLogoutClick()
        {
            logout();
        }

        // The flag passed tells the settings screen whether any group shares or receives
        // locations, the same test as isFollowMeEnabled.
        @Override
        public void onSettingsClick()
        {
            // mSettingsFragmentListener updates the running service when the interval or LBS
            // setting changes.
            changeFragment(SettingsFragment.newInstance(mSettingsFragmentListener, mDataSource.hasGroupWithLocationUploadEnabled() || mDataSource.hasGroupWithLocationReceiveEnabled()), null);
        }

        @Override
        public void onFollowMeClick()
        {
            changeFragment(FollowMeMapFragment.newInstance(0), null);
        }

        @Override
        public void onOrganizerClick()
        {
            changeFragment(OrganizerFragment.newInstance(mDataSource,mAgendaOverviewListener),null);
        }

        @Override
        public void onProfileClick()
        {
            openProfile();
        }

        // Exits the app completely, stopping the location service as well as this activity.
        @Override
        public void onExitClick()
        {
            // Stopped before finish so the service does not keep running after the exit.
            stopFollowMeService();
            finish();
        }

        // true is the second argument NotificationFragment.newInstance expects here; taps go to
        // mNotificationListener.
        @Override
        public void onNotificationsClick()
        {
            // Pushed on top of the navigation fragment like every other screen.
            changeFragment(NotificationFragment.newInstance(mNotificationListener, true), null);
        }

        @Override
        public void onFavoritesClick()
        {
            changeFragment(FavoriteFragment.newInstance(),null);
        }
    };

    /**
     * Make app functionality follow me ready or disabled if not groups are available to share
     */
    private void updateFollowMeFunctionality()
    {
        // The three static flags are set on the service class before the service is started or
        // reconfigured. The service starts when follow-me is enabled, or when LBS is on and the
        // location service resource is true. Example: no group shares or receives, LBS on,
        // resource true gives a start; LBS off in the same case gives nothing. The service is
        // never stopped here.
        boolean followMeEnabled = isFollowMeEnabled();
        //update values for service
        TwentyFourLocationService.mUploadEnabled = mDataSource.hasGroupWithLocationUploadEnabled();
        // Both flags come from the group settings in the local database, so they change after
        // getGroupFollowMeSettings writes new values.
        TwentyFourLocationService.mReceiveEnabled = mDataSource.hasGroupWithLocationReceiveEnabled();
        // The LBS switch comes from the stored settings, which SettingsFragment changes.
        TwentyFourLocationService.mLBSEnabled = SettingsManager.getLBS(this);

        //start service
        if (followMeEnabled || (TwentyFourLocationService.mLBSEnabled && mLocationServiceEnabled))
        {
            // When the service is already running, startFollowMeService reconfigures it instead of
            // starting it again.
            startFollowMeService();
        }
    }

    /**
     * Returns if follow me can be enabled.
     * this means that either upload location is set to true or receiving locations
     *
     * @return true when enabled otherwise false
     */
    public boolean isFollowMeEnabled()
    {
        // True when at least one stored group uploads or receives locations; requires mDataSource
        // to be set.
        return mDataSource.hasGroupWithLocationUploadEnabled() || mDataSource.hasGroupWithLocationReceiveEnabled();
    }

    /**
     * Checks if chat is enabled
     *
     * @return true if enabled otherwise false
     */
    private boolean isChatEnabled()
    {
        // A build-time resource flag, so the chat parts of onResume and onPause are skipped
        // together when it is false.
        return getResources().getBoolean(R.bool.chatenabled);
    }

    /**
     * Start follow me service
     */
    private void startFollowMeService()
    {
        // One service instance: a first call starts it, later calls reconfigure it through its
        // static instance.
        if (TwentyFourLocationService.getInstance() == null)
        {
            startService(new Intent(this, TwentyFourLocationService.class));
        }
        else
        {
            // configure reads the static flags set just before in updateFollowMeFunctionality.
            TwentyFourLocationService.getInstance().configure();
        }
    }

    /**
     * Stop follow me service
     */
    private void stopFollowMeService()
    {
        // Stopping a service that is not running has no effect.
        stopService(new Intent(this, TwentyFourLocationService.class));
    }

    /**
     * Remove last fragment from backstack, normally the loading fragment.
     */
    private void removeLastFragmentFromBackStack()
    {
        // Exceptions while posting are logged; the pop itself happens inside the runnable.
        try
        {
            // On the UI thread runOnUiThread runs the pop at once, so a changeFragment right after
            // it lands on the reduced stack; from another thread the pop is queued for later.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // popBackStackImmediate returns false and changes nothing when the back stack
                    // is empty.
                    getSupportFragmentManager().popBackStackImmediate();
                }
            });

        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Change displayed fragment
     *
     * @param fragment the fragment to show
     * @param extras   the extra parameters to pass
     */
    private void changeFragment(Fragment fragment, Bundle extras)
    {
        // Every change replaces the container and adds a back stack entry, so each call adds one
        // entry. The transaction is run at once so mActiveFragment and any later pop see it, and
        // exceptions are logged without showing the fragment.
        try
        {
            // Most callers pass null because the fragments receive their data through newInstance.
            if (extras != null)
            {
                fragment.setArguments(extras);
            }
            // The fade animations apply to this transaction and to popping it again.
            FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
            fs.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            // replace removes the fragment that is shown from the container, but it stays on the
            // back stack and comes back on a pop.
            fs.replace(R.id.container, fragment);
            // The null name means entries are only popped one at a time or by back press.
            fs.addToBackStack(null);
            fs.commit();
            // Runs the commit now instead of later on the UI thread, so the fragment is attached
            // before mActiveFragment is set.
            getSupportFragmentManager().executePendingTransactions();
            // Set here as well as in the back stack listener, because listeners and intents read
            // it right after a push.
            mActiveFragment = fragment;
        }
        catch (Exception ex)
        {
            // A commit after the activity state was saved throws IllegalStateException; it ends up
            // here and the fragment is not shown.
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Load app settings from server
     */
    private void loadAppSettings()
    {
        // Runs in parallel with other tasks; on success getAppSettings stores the LBS interval and
        // updates follow-me.
        new getAppSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Get the first launch of the application
     *
     * @return result
     */
    private boolean isFirstLaunch()
    {
        // Default preferences shared with every other flag in this class.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // true when the key is absent, meaning a new install or a state after logout.
        boolean result = settings.getBoolean(PREF_FIRST_LAUNCH, true);
        return result;
    }

    /**
     * Store first launch
     *
     * @param result value to store
     */
    private void setFirstLaunch(boolean result)
    {
        // apply updates the in-memory value at once and writes to disk in the background.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_FIRST_LAUNCH, result);
        // The next isFirstLaunch call sees the new value immediately, even before the disk write
        // ends.
        editor.apply();
    }

    /**
     * Gets if GPS is enabled
     *
     * @return true if enabled otherwise false
     */
    private boolean isGpsEnabled()
    {
        // Checks only the GPS provider; network location being on does not count.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns if a password reset is required
     *
     * @return true reset required, otherwise false
     */
    private boolean isPasswordResetRequired()
    {
        // false when absent, so no reset dialog unless a true value was stored under the key.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean result = settings.getBoolean(PREF_RESET_PASSWORD, false);
        return result;
    }

    /**
     * Set reset password required
     *
     * @param result value to set
     */
    private void setPasswordResetRequired(boolean result)
    {
        // Called with false after a successful password update.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_RESET_PASSWORD, result);
        editor.apply();
    }

    /**
     * Set whether to show gps message
     *
     * @param show true to show otherwise false
     */
    private void setShowGPSMessage(boolean show)
    {
        // Written by the GPS dialog's checkbox as the inverse of its checked state.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_SHOW_GPS, show);
        editor.apply();
    }

    /**
     * @return returns whether to show gps message
     */
    private boolean getShowGPSMessage()
    {
        // Defaults to true, so the prompt shows until the user opts out.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A checked do-not-show box stores false, which keeps the prompt away on later starts.
        return settings.getBoolean(PREF_SHOW_GPS, true);
    }

    /**
     * Sets the group reloads required
     */
    public static void setReloadGroupRequired(Context context, boolean result)
    {
        // Public and static so other screens can request a full group reload before the next
        // resume.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_GROUP_RELOAD_REQUIRED, result);
        editor.apply();
    }

    /**
     * @return returns groups reloads required
     */
    public static boolean getReloadGroupsRequired(Context context)
    {
        // Read in onResume; true forces the full reload branch even within the two-minute
        // interval.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_GROUP_RELOAD_REQUIRED, false);
    }

    /**
     * Show a dialog to activate GPS settings in the android OS
     */
    public void displayActivateLocationSettingsDialog()
    {
        // The builder is filled on the calling thread and shown on the UI thread; the custom view
        // holds the message and the do-not-show checkbox.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Setting Dialog Title
        alertDialog.setTitle(R.string.dialog_locationsettings_title);

        // Inflated without a parent because the dialog attaches the view itself.
        View v = getLayoutInflater().inflate(R.layout.view_locationsettings, null);


        // The checkbox is found in the inflated view, not in the activity layout.
        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkboxDoNotShow);
        Typeface font = Fonts.getRegularFont();
        TextView textViewMessage = (TextView) v.findViewById(R.id.textViewMessage);

        checkBox.setText(getString(R.string.label_dontshowagain));
        textViewMessage.setText(R.string.dialog_locationsettings_body);

        // Each toggle is stored at once, so the choice counts even if the dialog is dismissed
        // without a button.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Checked means do not show again, so the inverse is stored: checked gives false.
                setShowGPSMessage(!b);
            }
        });

        alertDialog.setView(v);

        // A null font leaves the default typeface.
        if (font != null)
        {
            checkBox.setTypeface(font);
            textViewMessage.setTypeface(font);
        }

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {

            // Opens the system location settings; nothing here checks the result afterwards.
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);

            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(R.string.button_no, null);

        // Showing Alert Message
        alertDialog.create();
        // Posting lets this method be called from any thread; the dialog must be shown on the UI
        // thread.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {


                alertDialog.show();
            }
        });

    }

    /**
     * Closes both data sources when the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // Either source may be null when its database could not be opened.
        if (mDataSource != null)
        {
            mDataSource.close();
        }
        if (mChatDataSource != null)
        {
            mChatDataSource.close();
        }
        super.onDestroy();
    }

    /**
     * Display dialog that the user has no groups, offers to add a group
     */
    private void displayNoGroupDialog()
    {
        // Asks the user to add a group; yes starts AddGroupActivity, whose result is handled in
        // onActivityResult.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_groupinfo_title);
        builder.setMessage(R.string.dialog_groupinfo_body);
        // The result comes back through onActivityResult using the JOIN_GROUP code.
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startAddGroupActivity();
            }
        });

        builder.setNegativeButton(R.string.button_no, null);

        // The field is assigned on the UI thread when the dialog is created, not when this method
        // is called.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Non-null until the dialog is dismissed, which keeps getGroups from opening a
                // second one.
                mDialogNoGroups = builder.create();
                mDialogNoGroups.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Cleared on any dismiss, whichever button closed the dialog.
                        mDialogNoGroups = null;
                    }
                });
                mDialogNoGroups.show();
            }
        });
    }

    /**
     * Login the app user with the server
     */
    private class DoLogin extends AsyncTask<JSONObject, String, JSONObject>
    {
        /**
         * Background login with the stored credentials. A password login and a Facebook login use
         * different constructors, and the presence of a Facebook ID picks the request.
         */
        private String mAppIdentifier;
        private String mEmail;
        private String mPassword;
        private String mAuthToken;
        /**
         * Set only by the Facebook constructor; null for a password login.
         */
        private String mFaceBookID;
        /**
         * Passed to the login message as the first-login flag, true during a database reload.
         */
        private boolean mFirstLogin;
        /**
         * True only for the login started from onCreate without a valid session; it decides
         * whether initAppState runs afterwards.
         */
        private boolean mIsStartUpLogin;

        /**
         * Password login; mAuthToken and mFaceBookID stay null.
         */
        private DoLogin(String appIdentifier, String email, String password, boolean firstLogin, boolean isStartUpLogin)
        {
            this.mAppIdentifier = appIdentifier;
            this.mEmail = email;
            this.mPassword = password;
            this.mFirstLogin = firstLogin;
            this.mIsStartUpLogin = isStartUpLogin;
        }

        /**
         * Facebook login; mPassword stays null.
         */
        private DoLogin(String appIdentifier, String email, String facebookAuthToken, String facebookID, boolean firstLogin, boolean isStartUpLogin)
        {
            this.mAppIdentifier = appIdentifier;
            this.mEmail = email;
            this.mAuthToken = facebookAuthToken;
            this.mFaceBookID = facebookID;
            this.mFirstLogin = firstLogin;
            this.mIsStartUpLogin = isStartUpLogin;
        }

        /**
         * Runs on the thread pool; the result can be null when the response has no JSON, which
         * onPostExecute handles in its catch block.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            // isFaceBookLogin picks the overload, so a non-empty Facebook ID always means the
            // Facebook login address.
            return (this.isFaceBookLogin() ? doHttpLogin(this.mAppIdentifier, this.mEmail, this.mAuthToken, this.mFaceBookID, this.mFirstLogin).getResponseJSON() : doHttpLogin(this.mAppIdentifier, this.mEmail, this.mPassword, this.mFirstLogin).getResponseJSON());
        }

        /**
         * Runs on the UI thread. success false opens the login screen; success stores the user ID,
         * session token and time, handles a pending database reload, and runs initAppState for a
         * startup login.
         */
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                // A null result or missing field throws here and ends in the catch block with a
                // connection error toast.
                boolean loginSuccess = result.getBoolean("success");
                // The server rejected the stored credentials, so the user must log in by hand;
                // startLoginActivity also finishes this activity.
                if (!loginSuccess)
                {
                    //server says credential error
                    startLoginActivity();
                }
                else
                {
                    // userid and sessionToken are stored before anything else, because the loads
                    // below use the new session key.
                    SessionManager.setUserID(getApplicationContext(), result.getInt("userid"));
                    SessionManager.setAuthKey(getApplicationContext(), result.getString("sessionToken"));
                    SessionManager.setSessionTimestamp(getApplicationContext());
                    // Set by initAppState's reload path, which pushed a loading fragment before
                    // starting this login.
                    if (TwentyFourSqlLiteHelper.getDatabaseReloadRequired(getApplicationContext()))
                    {
                        //reset state database off, reload groups as well
                        TwentyFourSqlLiteHelper.setDatabaseReloadRequired(getApplicationContext(), false);
                        // Removes that loading fragment, and a new navigation fragment is pushed
                        // in its place.
                        removeLastFragmentFromBackStack();
                        openNavigationFragment(0);
                        // Groups are reloaded after the login so the request carries the new
                        // session key.
                        loadGroups(null);
                        //reconnect chat sockets
                        mChatWebSocket.disconnectClient();
                        mChatWebSocket.connectClient();
                    }
                    // Only the startup login hides the progress bar and runs initAppState,
                    // because onCreate skipped it on that path.
                    if(mIsStartUpLogin)
                    {
                        hideProgressBar();
                        initAppState();
                    }
                    // Profile settings in the login response are read after the other steps, also
                    // for logins started by a timeout or the resume check.
                    AppProfile.parseProfileSettings(MainActivity.this, result);
                }
            }
            catch (Exception ex)
            {
                // Also reached when the response was null, for example without a network
                // connection.
                ToastWrapper.displayMessage(MainActivity.this, R.string.message_connectionerror, Toast.LENGTH_LONG);
                openNavigationFragment(0);
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
            finally
            {
                // Cleared in every outcome, so a later doLogin call can start a new task.
                mIsLoggingIn = false;
            }
        }

        /**
         * A password login has a null ID, and an empty ID also counts as no Facebook login.
         */
        private boolean isFaceBookLogin()
        {
            // length() > 0 is the non-empty test.
            return this.mFaceBookID != null && this.mFaceBookID.length() > 0;
        }
    }

    /**
     * Validate if the session is still valid
     */
    private void checkSessionStillActive()
    {
        // Called on each resume; SessionManager decides whether the stored session is still valid.
        if (!SessionManager.isSessionValid(getApplicationContext()))
        {
            // No startup flag, so initAppState does not run again after this login.
            doLogin(false, false);
        }
    }

    /**
     * Do login with server, authenticate app user
     *
     * @param firstLogin true if first login
     * @param isStartUpLogin true if login is initieted on app start
     */
    private void doLogin(boolean firstLogin, boolean isStartUpLogin)
    {
        // At most one login at a time; a call while one runs is dropped without queuing.
        if (!mIsLoggingIn)
        {
            // Set before the task starts, so no further login begins while this is true.
            mIsLoggingIn = true;
            // The stored user type picks the credentials: email and password, or email, Facebook
            // token and Facebook ID.
            if (!SessionManager.isFaceBookUser(getApplicationContext()))
            {
                new DoLogin(getString(R.string.appidentifier), SessionManager.getEmail(getApplicationContext()), SessionManager.getPassword(getApplicationContext()), firstLogin,isStartUpLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                new DoLogin(getString(R.string.appidentifier), SessionManager.getEmail(getApplicationContext()), SessionManager.getFacebookAuthToken(getApplicationContext()), SessionManager.getFacebookID(getApplicationContext()), firstLogin,isStartUpLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Check if supplementary details are required on a specific group to use functionalities on the group
     */
    private void checkSupplementaryDetailsRequired()
    {
        // Looks for required details that are unanswered in groups where the user is already
        // admitted, then shows a single-detail dialog, a group dialog or a general dialog; errors
        // are only logged.
        try
        {
            // Required details come from the local database, so this reflects the last group load.
            List<SupplementaryDetail> details = mDataSource.getSupplementaryDetailsRequired();
            List<SupplementaryDetail> detailsNotAnswered = new ArrayList<>();
            for (SupplementaryDetail supplementaryDetail : details)
            {
                // Null entries are skipped.
                if(supplementaryDetail!=null)
                {
                    if(!supplementaryDetail.isAnswered())
                    {
                        // A detail whose group is not stored locally is dropped, as are details of
                        // groups still waiting for authentication.
                        Group group = mDataSource.getGroupOnID(supplementaryDetail.mGroupID);
                        //do not add supplementary details from groups where user is not yet authorized
                        //Add if group is available and user is authenticated
                        if(group!=null && !group.mAwaitingAuthentication)
                        {
                            detailsNotAnswered.add(supplementaryDetail);
                        }
                    }
                }
            }

            // mDialog non-null means a details dialog is already showing, so nothing new opens.
            if (detailsNotAnswered.size() == 1 && mDialog == null)
            {
                //only one supplementary question should be answered
                SupplementaryDetail supplementaryDetail = detailsNotAnswered.get(0);
                displaySupplementaryDetailRequiredDialog(supplementaryDetail);
            }
            else if (detailsNotAnswered.size() > 1 && mDialog == null)
            {
                //more then one unanswered question
                int groupID = detailsNotAnswered.get(0).mGroupID;
                // Example: unanswered details for groups 3 and 3 open that group's screen; for
                // groups 3 and 4 the general dialog opens the group tab.
                boolean sameGroup = true;
                for (SupplementaryDetail detail : detailsNotAnswered)
                {
                    if (detail.mGroupID != groupID)
                    {
                        sameGroup = false;
                        break;
                    }
                }
                // All details belong to one group, so its group screen can be offered directly.
                if (sameGroup)
                {
                    // getGroupOnID may return null; the dialog then falls back to the group tab.
                    Group group = mDataSource.getGroupOnID(groupID);
                    displaySupplementaryDetailsRequiredDialog(group);
                }
                else
                {
                    // null makes the dialog's yes button open the group tab in the navigation.
                    displaySupplementaryDetailsRequiredDialog(null);
                }
            }
        }
        catch (Exception ex)
        {
            // Errors from the data source are logged and no dialog is shown.
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }

    }

    /**
     * Display supplementary detail required dialog
     *
     * @param detail the supplementary detail required
     */
    private void displaySupplementaryDetailRequiredDialog(final SupplementaryDetail detail)
    {
        // Shows one unanswered detail; yes opens its fragment, and saving it goes back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_supplementarydetailrequired_title);
        // The body format gets the detail description first and the group name second.
        builder.setMessage(String.format(getString(R.string.dialog_supplementarydetailrequired_body), detail.mDescription, detail.mGroupName));
        // The listener runs on the UI thread when the button is pressed.
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The save callback pops this fragment with onBackPressed.
                changeFragment(SupplementaryDetailFragment.newInstance(new SupplementaryDetailFragment.SupplementaryDetailListener()
                        {
                            @Override
                            public void onSupplementaryDetailSaved()
                            {
                                //back to previous fragment
                                onBackPressed();
                            }
                        },
                        detail), null);
            }
        });

        // No does nothing; the dialog can come back on the next resume while the detail is still
        // unanswered.
        builder.setNegativeButton(R.string.button_no, null);
        displayDialog(builder);
    }

    /**
     * display supplementary details required dialoge
     *
     * @param group the specific requested group to display
     */
    private void displaySupplementaryDetailsRequiredDialog(final Group group)
    {
        // Used for several unanswered details; yes opens the group or, for a null group, the group
        // tab.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_supplementarydetailsrequired_title);
        builder.setMessage(R.string.dialog_supplementarydetailsrequired_body);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // A non-null group means all details belong to it.
                if (group != null)
                {
                    changeFragment(GroupFragment.newInstance(group, mGroupListener), null);
                }
                else
                {
                    // Opens the navigation on the group tab, where the user picks the group.
                    openNavigationFragment(MenuItem.GROUPS);
                }
            }
        });
        builder.setNegativeButton(R.string.button_no, null);
        displayDialog(builder);
    }



    /**
     * Creates and shows the dialog on the UI thread and keeps it in mDialog until it is dismissed.
     */
    private void displayDialog(final AlertDialog.Builder builder)
    {
        try
        {
            // Posted so callers on any thread can use it; the builder is created before the post.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // mDialog is set here, so it changes only when the runnable runs.
                    mDialog = builder.create();
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Only the dialog still stored is cleared, so dismissing an older
                            // dialog does not clear the reference to a newer one.
                            if (dialog.equals(mDialog))
                            {
                                mDialog = null;
                            }
                        }
                    });
                    mDialog.show();
                }
            });


        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Get instance of main application activity
     *
     * @return MainActivity instance or null if not initialized!
     */
    public static MainActivity getInstance()
    {
        // Returns null before onCreate assigns it and while paused.
        return mInstance;
    }

    /**
     * Initializes the alarm manager with the alarm group and its emergency number
     */
    private void initAlarmManager()
    {
        // Loads the stored alarm group and emergency number and checks them against the local
        // groups. Example: stored 12 still present gives its number; stored 12 gone with exactly
        // one group having a number switches to that group; gone with zero or two such groups
        // leaves the stored values. Finally checkAlarmActive runs.
        mAlarmManager = new AlarmManager(this);
        // -1 means no alarm group has been stored.
        int alarmGroupIDStored = mAlarmManager.getAlarmGroupID();
        List<Group> groupsHasEmergencyNumber = mDataSource.getGroupsWithEmergencyNumber();
        // The stored ID is only checked for existence here; checkGroupsWithEmergencyNumber also
        // checks that the group still has a number.
        if (alarmGroupIDStored != -1)
        {
            //check if alarm group is still available
            Group group = mDataSource.getGroupOnID(alarmGroupIDStored);
            // The stored group was deleted, so another group is chosen only when exactly one has
            // an emergency number.
            if (group == null)
            {
                // With zero or several candidates the choice would be unclear, so the stored
                // values stay.
                if (groupsHasEmergencyNumber.size() == 1)
                {
                    //only set group ID if only one emergency number is available
                    Group groupEmergency = groupsHasEmergencyNumber.get(0);
                    mAlarmManager.setAlarmGroupID(groupEmergency.mGroupID, groupEmergency.mHandleEmergency);
                    mAlarmManager.setAlarmNumber(groupEmergency.mEmergencyNumber);
                }
            }
            else
            {
                // The group still exists, so its number and emergency handling flag are refreshed
                // from the database.
                mAlarmManager.setAlarmNumber(group.mEmergencyNumber);
                mAlarmManager.setAlarmGroupID(group.mGroupID, group.mHandleEmergency);
            }

        }
        else
        {
            //no alarm group id set, check if group has emergency number, if only one available store it
            if (groupsHasEmergencyNumber.size() == 1)
            {
                Group groupEmergency = groupsHasEmergencyNumber.get(0);
                // Exactly one group with a number: it becomes the alarm group.
                mAlarmManager.setAlarmGroupID(groupEmergency.mGroupID, groupEmergency.mHandleEmergency);
                mAlarmManager.setAlarmNumber(groupEmergency.mEmergencyNumber);
            }
        }
        //check if alarm is active
        mAlarmManager.checkAlarmActive();
    }

    /**
     * Check if the stored alarm group and its emergency number are still valid
     */
    private void checkGroupsWithEmergencyNumber()
    {
        //check is group with alarm id is available, if not reset alarmgroup ID
        int alarmGroupIDStored = mAlarmManager.getAlarmGroupID();
        // Called from getGroups after groups were added or deleted. A stored group that no longer
        // has a number is replaced by the single group with a number, or reset to -1 and an empty
        // number. Example: stored 12, groups with numbers [7] gives 7; [7, 9] gives -1.
        List<Group> groupsHasEmergencyNumber = mDataSource.getGroupsWithEmergencyNumber();
        // -1 means no alarm group is set yet.
        if (alarmGroupIDStored != -1)
        {
            //check if alarm group id is still valid.
            boolean alarmGroupStillFound = false;
            // The loop goes through every group without stopping at a match; the flag ends true
            // for any match.
            for (Group group : groupsHasEmergencyNumber)
            {
                if (group.mGroupID == alarmGroupIDStored)
                {
                    alarmGroupStillFound = true;
                }
            }

            // The stored group has lost its number or was deleted.
            if (!alarmGroupStillFound)
            {
                //group does not have emergency number, remove group id from alarm manager
                if (groupsHasEmergencyNumber.size() == 1)
                {
                    //only set group ID if only one emergency number is available
                    Group groupEmergency = groupsHasEmergencyNumber.get(0);
                    mAlarmManager.setAlarmGroupID(groupEmergency.mGroupID, groupEmergency.mHandleEmergency);
                    mAlarmManager.setAlarmNumber(groupEmergency.mEmergencyNumber);
                }
                else
                {
                    // -1 and an empty number together mean no alarm group.
                    mAlarmManager.setAlarmGroupID(-1, false);
                    mAlarmManager.setAlarmNumber("");
                }
            }
            else
            {
                //group might have new number refresh alarm number
                String number = mDataSource.getEmergencyNumberOfGroup(alarmGroupIDStored);
                // The group may have changed its number on the server, so the current number is
                // stored again.
                mAlarmManager.setAlarmNumber(number);
            }
        }
        else
        {
            //no alarm group id set, check if group has emergency number, if only one available store it
            if (groupsHasEmergencyNumber.size() == 1)
            {
                Group groupEmergency = groupsHasEmergencyNumber.get(0);
                mAlarmManager.setAlarmGroupID(groupEmergency.mGroupID, groupEmergency.mHandleEmergency);
                mAlarmManager.setAlarmNumber(groupEmergency.mEmergencyNumber);
            }
        }
    }

    /**
     * Login a user to the server
     */
    private HttpResponse doHttpLogin(String appIdentifierRegistrationKey, String email, String password, boolean firstLoginAfterRegister)
    {
        // Posts the password login message with the selected app profile ID.
        return HttpWrapper.doJSONPost(URLManager.getLoginURL(), MessageBuilder.createLoginMessage(appIdentifierRegistrationKey, AppProfile.getSelectedAppProfileID(getApplicationContext()), email, password, firstLoginAfterRegister));
    }

    /**
     * Do login with facebook
     */
    private HttpResponse doHttpLogin(String appIdentifierRegistrationKey, String email, String facebookAuthToken, String facebookID, boolean firstLoginAfterRegister)
    {
        // Same as the password login but to the Facebook login address with the Facebook token and
        // ID.
        return HttpWrapper.doJSONPost(URLManager.getFaceBookLoginURL(), MessageBuilder.createFaceBookLoginMessage(appIdentifierRegistrationKey, AppProfile.getSelectedAppProfileID(getApplicationContext()), email, facebookAuthToken, facebookID, firstLoginAfterRegister));
    }

    /**
     * Gather tracker ID of groups
     */
    private void getFollowMeSettingsOfGroups()
    {
        // Started after each successful group load, so follow-me settings follow the current
        // groups.
        getGroupFollowMeSettings retrieve = new getGroupFollowMeSettings();
        // The request carries the session key and the action name with no data.
        retrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MessageBuilder.createMessage(SessionManager.getAuthKey(this), "getFollowMeSettings", null));
    }

    /**
     * Fetches the tracker ID and each entry's share and receive settings, stores them, and then
     * updates follow-me; any failure returns null and changes nothing.
     */
    private class getGroupFollowMeSettings extends AsyncTask<JSONObject, String, JSONObject>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            try
            {
                // Posted on the thread pool; a missing network makes getResponseJSON null and the
                // task returns null.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]);
                JSONObject result = response.getResponseJSON();
                if (result != null)
                {
                    // A response without success true returns null, so onPostExecute skips the
                    // update.
                    if (result.getBoolean("success"))
                    {
                        //data is of type object, containing trackerID, shareLocation, receiveLocation
                        JSONObject data = result.getJSONObject("data");
                        JSONArray settings = data.getJSONArray("settings");
                        // Example: three entries write the tracker ID three times, so the third
                        // entry's trackerID is what stays stored.
                        for (int i = 0; i < settings.length(); i++)
                        {
                            JSONObject set = settings.getJSONObject(i);
                            // setTrackerID is called on every entry.
                            SessionManager.setTrackerID(MainActivity.this,set.getInt("trackerID"));
                            // Each entry updates the follow-me settings stored for its siteID.
                            mDataSource.updateGroupFollowMeSettings(set.getInt("siteID"),set.getBoolean("shareLocation"), set.getBoolean("receiveLocation"));
                        }
                        // A successful call counts as session activity and refreshes the session
                        // time.
                        SessionManager.setSessionTimestamp(MainActivity.this);
                        return result;
                    }
                }

            }
            catch (Exception ex)
            {
                //do nothing
            }
            // Reached on any exception or failed response; the exception itself is dropped.
            return null;
        }

        /**
         * Runs on the UI thread, so the service can be started from here.
         */
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            //update service with the stored settings and tracker ID
            if (result != null)
            {
                // The new settings may enable or reconfigure the location service.
                updateFollowMeFunctionality();
            }
        }
    }

    /**
     * Launch scanner to scan QRCODES
     */
    private void launchScanner()
    {
        // From Android M on, camera access needs a runtime permission before the scanner can open.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // When the permission is missing, this call only asks for it and does not open the
            // scanner.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.CAMERA;
                // 104 is the request code that comes back with the permission result.
                ActivityCompat.requestPermissions(this,permissions,104);
            }
            else
            {
                Intent intent = new Intent(this, ScannerActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            // Before Android M the permission was granted at install time, so the scanner opens at
            // once.
            Intent intent = new Intent(this, ScannerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Upload device specific information, saves the uploaded gcm registration id on success
     */
    private class uploadDeviceInfo extends AsyncTask<JSONObject, String, JSONObject>
    {

        /**
         * Posts the device info built in requestGCM; on success the current registration ID is
         * saved as uploaded.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on the serial executor because execute was used, not executeOnExecutor.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            // params[0] is the device message from MessageBuilder.createDeviceMessage.
            HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]);
            return response.getResponseJSON();
        }

        /**
         * A null result throws in the try block below and is only logged.
         */
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                //upload device info successful
                if (result.getBoolean("success"))
                {
                    // Saves the registration ID GCMController holds now, not necessarily the one
                    // in the request if it changed in the meantime.
                    GCMController.saveGCMUploaded(getApplicationContext(), GCMController.getGCMRegistrationId(getApplicationContext()));
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Get the user profile from server
     */
    private class getProfile extends AsyncTask<JSONObject, String, JSONObject>
    {
        /**
         * Fetches the profile and then runs the completeness check; other errors leave the profile
         * marked as not loaded, so initAppState asks again on the next start.
         */
        private String mSessionKey;

        /**
         * The session key is taken when the task is created, not when it runs.
         */
        getProfile(String sessionKey)
        {
            mSessionKey = sessionKey;
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            JSONObject result = null;
            try
            {
                // Exceptions leave the result null, and onPostExecute handles that in its catch
                // block.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createMessage(mSessionKey, "getProfile", null));
                result = response.getResponseJSON();
            }
            catch (Exception ex)
            {

            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                // A null result throws here and is logged; nothing is marked as loaded.
                if (result.getBoolean("success"))
                {
                    JSONObject data = result.getJSONObject("data");
                    Profile mProfile = JSONMessageParser.parseProfile(data);
                    ProfileManager.saveProfile(MainActivity.this, mProfile);
                    // Marked loaded only after saving, so a crash between the two steps leaves the
                    // flag false.
                    ProfileManager.setProfileLoaded(MainActivity.this,true);
                    checkIsProfileComplete();
                }
                else if (result.getInt("error") == 404)
                {
                    //profile does not exist
                    ProfileManager.setProfileLoaded(MainActivity.this,true);
                    // A missing profile (error 404) still counts as loaded, and the check then
                    // reports the required fields as empty.
                    checkIsProfileComplete();
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Check if all require profile information us available
     */
    private void checkIsProfileComplete()
    {
        // Computes whether every required field is filled; the requirements and values come from
        // ProfileManager. A house number of 0 counts as missing.
        boolean profileComplete = true;
        boolean nameRequired = ProfileManager.getNameRequired(this);
        boolean addressRequired = ProfileManager.getAddressRequired(this);
        boolean companyNameRequired = ProfileManager.getCompanyNameRequired(this);
        boolean phoneNumberRequired = ProfileManager.getPhoneNumberRequired(this);
        boolean mobileNumberRequired = ProfileManager.getMobilePhoneRequired(this);
        // A requirement flag that is false skips its fields completely.
        if(nameRequired)
        {
            if (ProfileManager.getFirstName(this).isEmpty())
            {
                profileComplete = false;
            }
            if (ProfileManager.getLastName(this).isEmpty())
            {
                profileComplete = false;
            }
        }

        if(addressRequired)
        {
            if (ProfileManager.getStreetName(this).isEmpty())
            {
                profileComplete = false;
            }
            // The house number is numeric, so 0 stands for an unfilled value.
            if (ProfileManager.getHouseNumber(this) == 0)
            {
                profileComplete = false;
            }
            if (ProfileManager.getZipCode(this).isEmpty())
            {
                profileComplete = false;
            }
            if (ProfileManager.getCity(this).isEmpty())
            {
                profileComplete = false;
            }
            if (ProfileManager.getCountry(this).isEmpty())
            {
                profileComplete = false;
            }
        }

        if(companyNameRequired)
        {
            if (ProfileManager.getCompanyName(this).isEmpty())
            {
                profileComplete = false;
            }
        }

        if(phoneNumberRequired)
        {
            if (ProfileManager.getPhoneNumber(this).isEmpty())
            {
                profileComplete = false;
            }
        }

        if(mobileNumberRequired)
        {
            if (ProfileManager.getMobileNumber(this).isEmpty())
            {
                profileComplete = false;
            }
        }

        // The dialog works out the missing fields again itself from the same flags.
        if(!profileComplete)
        {
            displayProfileNotCompleteDialog(nameRequired,addressRequired,companyNameRequired,phoneNumberRequired,mobileNumberRequired);
        }
    }

    /**
     * Removes the group from the group lists
     * @param groupID the group ID to remove
     */
    private void removeGroup(int groupID)
    {
        // ID 0 is ignored; otherwise the group leaves both mGroups and the filter list.
        if (groupID != 0)
        {
            Group groupToRemove = null;
            // The loop does not stop at a match, so with duplicate IDs the last match is the one
            // removed.
            for (Group group : mGroups)
            {
                if (group.mGroupID == groupID)
                {
                    groupToRemove = group;
                }
            }
            if (groupToRemove != null)
            {
                // remove(Object) removes by identity match here, since the object came from this
                // list.
                mGroups.remove(groupToRemove);
            }
            // Runs even when the group was not in mGroups, so a stale filter entry is also
            // removed.
            removeFromGroupFiltered(groupID);
        }
    }

    /**
     * Add a group to the service, check if group is available. If so this group will be replaced in the overview
     * @param group the group to add
     */
    private void addGroup(Group group)
    {
        // Replaces a group with the same ID at its position, or appends a new one and adds its ID
        // to the filter. Example: list [1, 4], adding 4 replaces index 1; adding 6 appends and
        // filters 6. A null group is ignored.
        if(group!=null)
        {
            // The loop stops at the first match, so only one entry is replaced.
            boolean replaceGroup = false;
            int indexToReplace = -1;
            for (int i = 0; i < mGroups.size(); i++)
            {
                if (mGroups.get(i).mGroupID == group.mGroupID)
                {
                    replaceGroup = true;
                    indexToReplace = i;
                    break;
                }
            }
            //replace group
            if (replaceGroup)
            {
                // The filter is left alone on replace, so a group the user filtered out stays
                // filtered out.
                mGroups.set(indexToReplace, group);
            }
            else
            {
                // New groups are added to both lists, the filter included.
                mGroups.add(group);
                // addToGroupFiltered ignores 0 and duplicates.
                addToGroupFiltered(group.mGroupID);
            }
        }
    }

    /**
     * Join the group of a scanned group code (setJoinGroupCode) and add it to the group list
     */
    private class addGroup extends AsyncTask<JSONObject, String, Group>
    {
        /**
         * Joins the group of mGroupCode on the server and adds the result to the list, with a
         * toast for either outcome.
         */
        private String mSessionKey;
        private String mGroupCode;

        addGroup(String sessionKey, String groupCode)
        {
            mSessionKey = sessionKey;
            mGroupCode = groupCode;
        }

        /**
         * Runs on the UI thread before the background step.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Cleared at once, so a later resume does not send the same code again.
            setJoinGroupCode("");
        }

        @Override
        protected Group doInBackground(JSONObject... params)
        {
            // The server request and storage are done by a static method of AddGroupActivity; null
            // means the join failed.
            return AddGroupActivity.registerGroup(getApplicationContext(), mSessionKey, mGroupCode);
        }

        @Override
        protected void onPostExecute(Group group)
        {
            super.onPostExecute(group);
            // A null group shows the failure toast and leaves the lists unchanged.
            if (group == null)
            {
                ToastWrapper.displayMessage(MainActivity.this, R.string.message_addgroup_fail, Toast.LENGTH_LONG);
                return;
            }
            // As onActivityResult does for a group joined in AddGroupActivity.
            addGroup(group);
            // Sends the groups updated broadcast, which refreshes groups, agenda and location
            // posts through GroupAddedReceiver while resumed.
            notifyGroupsUpdated();
            ToastWrapper.displayMessage(MainActivity.this, R.string.message_addgroup_success, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Adds the groupID to the groupIDFiltered list if not already present
     * @param groupID the groupID to add
     */
    private void addToGroupFiltered(int groupID)
    {
        // Adds the ID once; 0 is never added.
        if (groupID != 0)
        {
            boolean groupAlreadyAdded = false;
            for (Integer groupIDAlreadyFiltered : mGroupIDsFiltered)
            {
                // The Integer from the list is unboxed for the comparison, so equal values match.
                if (groupIDAlreadyFiltered == groupID)
                {
                    groupAlreadyAdded = true;
                    break;
                }
            }
            if (!groupAlreadyAdded)
            {
                // Appended at the end, so the order shows when each group was added.
                mGroupIDsFiltered.add(groupID);
            }
        }
    }

    /**
     * Removes a group from groupIDFiltered list
     * @param groupID the groupID to remove
     */
    private void removeFromGroupFiltered(int groupID)
    {
        // Removes an ID from the filter by position; 0 and unknown IDs change nothing.
        if (groupID != 0)
        {
            int indexToRemove = -1;
            // The loop keeps the last matching index; duplicates are not expected because
            // addToGroupFiltered prevents them.
            for (int i = 0; i < mGroupIDsFiltered.size(); i++)
            {
                if (mGroupIDsFiltered.get(i) == groupID)
                {
                    indexToRemove = i;
                }
            }
            if (indexToRemove > -1)
            {
                // indexToRemove is an int, so List.remove(int) removes by position; passing the
                // boxed ID would remove by value instead.
                mGroupIDsFiltered.remove(indexToRemove);
            }
        }
    }
    /**
     * Display profile not complete dialogue listing the missing fields
     *
     * @param nameRequired true if name is required
     * @param addressRequired true if address is required
     * @param companyNameRequired true if company name is required
     * @param phoneNumberRequired true if phonenumber is required
     * @param mobileNumberRequired true if mobilenumber is required
     */
    private void displayProfileNotCompleteDialog(final boolean nameRequired, final boolean addressRequired,final boolean companyNameRequired,final boolean phoneNumberRequired,final boolean mobileNumberRequired)
    {
        // Only one profile dialog at a time; the field stays set until the dialog is dismissed.
        if (mDialogProfileNotComplete == null)
        {
            // Built and shown on the UI thread so checkIsProfileComplete can be called from any
            // task callback.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_profilenotcomplete_title);

                    // Each missing field adds its label and a newline to this text, which goes
                    // into the dialog body.
                    String missingFields = "";
                    if(nameRequired)
                    {
                        if (ProfileManager.getFirstName(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_firstname) + "\n";
                        }
                        if (ProfileManager.getLastName(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_lastname) + "\n";
                        }
                    }

                    if(addressRequired)
                    {
                        if (ProfileManager.getStreetName(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_street) + "\n";
                        }
                        // Same zero-means-missing rule as in checkIsProfileComplete.
                        if (ProfileManager.getHouseNumber(MainActivity.this) == 0)
                        {
                            missingFields += getString(R.string.hint_housenumber) + "\n";
                        }
                        if (ProfileManager.getZipCode(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_zipcode) + "\n";
                        }
                        if (ProfileManager.getCity(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_city) + "\n";
                        }
                        if (ProfileManager.getCountry(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_country) + "\n";
                        }
                    }

                    if(companyNameRequired)
                    {
                        if (ProfileManager.getCompanyName(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_companyname) + "\n";
                        }
                    }

                    if(phoneNumberRequired)
                    {
                        if (ProfileManager.getPhoneNumber(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_phonenumber)+ "\n";
                        }
                    }

                    if(mobileNumberRequired)
                    {
                        if (ProfileManager.getMobileNumber(MainActivity.this).isEmpty())
                        {
                            missingFields += getString(R.string.hint_mobilenumber)+ "\n";
                        }
                    }

                    // The body format takes the list of missing field labels as its only argument.
                    builder.setMessage(String.format(getString(R.string.dialog_profilenotcomplete_body), missingFields));
                    // OK opens the profile screen; there is no negative button.
                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openProfile();
                        }
                    });
                    // Stored before show, so a second call while the dialog is open sees it as
                    // already showing.
                    mDialogProfileNotComplete = builder.create();
                    mDialogProfileNotComplete.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Cleared on dismiss, so the next check may show the dialog again.
                            mDialogProfileNotComplete = null;
                        }
                    });
                    mDialogProfileNotComplete.show();
                }
            });

        }
    }

    /**
     * Loads report and goes to report details.
     *
     * @param reportID the report id to load
     */
    public void loadReport(int reportID)
    {
        // Opens the report at once when it is stored locally, otherwise fetches it from the server
        // and opens it when the task ends.
        Report report = mDataSource.getReport(reportID);
        if(report==null)
        {
            // mLoadReportID is not reset here; getReport decides based on the server answer.
            new getReport(SessionManager.getAuthKey(this), reportID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            // The pending ID is cleared before opening, so the next resume does not open it again.
            mLoadReportID = 0;
            startPostActivity(reportID);
        }
    }

    /**
     * Retrieve whole post from server
     */
    private class getReport extends AsyncTask<JSONObject, String, Report>
    {
        /**
         * Fetches one report, stores or updates it in the database, and opens it when it was
         * parsed; server errors show toasts.
         */
        private String mSessionKey;
        private int mReportID;

        /**
         * The report ID is kept to compare with the pending mLoadReportID once the answer arrives.
         */
        getReport(String sessionKey,int reportID)
        {
            mSessionKey = sessionKey;
            mReportID = reportID;
        }

        /**
         * Runs on the thread pool and writes to the database there; any exception gives a null
         * result, and nothing is opened.
         */
        @Override
        protected Report doInBackground(JSONObject... params)
        {
            Report result = null;
            try
            {
                // The request carries the session key and the report ID.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getReport(mSessionKey, mReportID));
                JSONObject jsonResult = response.getResponseJSON();
                // Stays false for connection problems and for errors other than 403 and 404, so
                // the pending ID is tried again on the next resume.
                boolean resetReportID = false;
                if (jsonResult != null)
                {
                    if (jsonResult.getBoolean("success"))
                    {
                        result = JSONMessageParser.parseReport(jsonResult.getJSONObject("data"));
                        // A successful answer counts as resolved even if parsing returned null.
                        resetReportID = true;
                        if (result != null)
                        {
                            //add report to local database
                            boolean reportInDatabase = mDataSource.isReportInDatabase(result.mReportID);
                            // Updates keep the stored record; only new reports get a creation time
                            // below.
                            if (reportInDatabase)
                            {
                                //report already in database, just uodate it
                                mDataSource.updateReport(MainActivity.this, result);
                            }
                            else
                            {
                                //create report
                                result.mCreateDate = Calendar.getInstance().getTimeInMillis();
                                // New reports flag the overview for refresh so it shows them on
                                // the next resume.
                                mDataSource.createReport(MainActivity.this, result);
                                //report added set refresh!
                                ReportOverviewFragment.setReportRefresh(MainActivity.this, true);
                            }
                        }
                    }
                    else
                    {
                        //do something with error
                        int errorCode = jsonResult.getInt("error");
                        // 403 (not allowed) and 404 (not found) will not change on a retry, so the
                        // pending ID is cleared.
                        if (errorCode == 403)
                        {
                            resetReportID = true;
                            ToastWrapper.displayMessage(MainActivity.this, R.string.message_getreport_notallowed, Toast.LENGTH_LONG);
                        }
                        else if (errorCode == 404)
                        {
                            resetReportID = true;
                            ToastWrapper.displayMessage(MainActivity.this, R.string.message_getreport_doesnotexist, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // Other errors keep the pending ID for another try on the next resume.
                            ToastWrapper.displayMessage(MainActivity.this, R.string.message_getreport_fail, Toast.LENGTH_LONG);
                        }
                    }
                    // Cleared only when this task's report is still the pending one, so a newer ID
                    // set meanwhile is kept.
                    if (resetReportID && mReportID == mLoadReportID)
                    {
                        mLoadReportID = 0;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception gives no result, and the pending ID is left as it was.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Report result)
        {
            super.onPostExecute(result);
            // Opens the post on the UI thread only when a report was parsed.
            if (result != null)
            {
                startPostActivity(result.mReportID);
            }
        }
    }
    /**
     * Logout and reset state, user has to login again.
     */
    private void logout()
    {
        //logout user
        SessionManager.setUserID(getApplicationContext(), 0);
        // Clears the session, profile, app profile, caches and timestamps, marks the next start as
        // a first launch, deletes both databases, logs out of Facebook and opens the login screen,
        // which finishes this activity.
        SessionManager.setAuthKey(getApplicationContext(), "");
        SessionManager.setEmail(getApplicationContext(), "");
        SessionManager.setPassword(getApplicationContext(), "");
        SessionManager.setIsFacebookUser(getApplicationContext(), false);


        // The profile must load again after the next login, since the flag is cleared before the
        // profile data is reset.
        ProfileManager.setProfileLoaded(getApplicationContext(),false);
        // Stored profile fields are emptied, together with the locally stored picture on the next
        // line.
        ProfileManager.resetProfile(getApplicationContext());
        ProfileFragment.removeProfilePictureFromLocalStorage(getApplicationContext());
        AppProfile.setAppProfilesLoaded(getApplicationContext(), false);
        // Selected app profile 0, with the loaded flag cleared just above.
        AppProfile.setSelectedAppProfile(getApplicationContext(), 0);
        //group refresh when reloading or reopening application
        GroupOverviewFragment.setGroupsLoaded(this,false);
        //reset last notification id
        NotificationFragment.saveLastNotificationID(getApplicationContext(),0);

        // File cache is cleared as well, since the pictures belong to the old account.
        FileCacher.clearCache(this);

        //for organizer fragment, reset last sync date
        OrganizerFragment.mLastCheckTimeStamp = 0;

        //reset uploaded gcm registration id
        GCMController.saveGCMUploaded(this,"");

        //reset last sync timestamp
        mLastCheckTimeStamp = 0;

        //next start is first launch
        setFirstLaunch(true);
        // Deletes the database files by path; the data sources are closed later in onDestroy.
        deleteDataBases();
        // Runs even for users who did not log in through Facebook.
        logoutFacebook();
        // Last step, because it finishes the activity.
        startLoginActivity();
    }

    /**
     * Opens users profile
     */
    public void openProfile()
    {
        // Each call pushes a new profile fragment; its listener handles the update, logout and
        // picture callbacks.
        changeFragment(ProfileFragment.newInstance(true, getApplicationContext(), mProfileListener), null);
    }

    /**
     * Loads groups
     *
     * @param callBack callback
     */
    public void loadGroups(ServerRequestCallback callBack)
    {
        // One load at a time: the start-up asks several times, and overlapping loads each found a
        // group missing and stored it (and its fences, categories, ...) twice.
        new getGroups(callBack,SessionManager.getAuthKey(MainActivity.this)).executeOnExecutor(mLoadExecutor);
    }

    /**
     * Load location based posts from server, remove whats is not necessary
     */
    public void loadLocationBasedPost()
    {
        // The filter list is copied, so changes to mGroupIDsFiltered while the task runs do not
        // affect its request.
        getLocationBasedPosts retrieve = new getLocationBasedPosts(SessionManager.getAuthKey(this),new ArrayList<>(mGroupIDsFiltered));
        // Runs on the thread pool, in parallel with group and agenda loads.
        retrieve.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Request to get location based posts of the filtered groups
     */
    private class getLocationBasedPosts extends AsyncTask<JSONObject, String, List<Report>>
    {
        /**
         * The session key is taken when the task is created.
         */
        private String mSessionKey;
        private List<Integer> mGroupIDs;


        /**
         * Receives the copy made in loadLocationBasedPost.
         */
        getLocationBasedPosts(String sessionKey, List<Integer> groupIDsFiltered)
        {
            mSessionKey = sessionKey;
            mGroupIDs = groupIDsFiltered;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Compares server headers with stored posts: changed ones are downloaded in one request,
         * unchanged ones are read locally, and stored location posts the server no longer lists
         * are deleted. Example: server 1, 2, 3 with 2 changed and stored 1, 3, 5 downloads 2,
         * deletes 5 and sends the new reports broadcasts.
         */
        @Override
        protected List<Report> doInBackground(JSONObject... params)
        {
            List<Report> result = null;
            try
            {
                // The header request carries the session key and the group IDs.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getLocationPostHeaders(mSessionKey,mGroupIDs));
                JSONObject jsonResult = response.getResponseJSON();
                // Created before the success checks; failures below set it back to null.
                result = new ArrayList<>();
                if(jsonResult!=null)
                {
                    if(jsonResult.getBoolean("success"))
                    {
                        //get post headers that are in range
                        List<PostHeader> postHeaders = JSONMessageParser.parsePostHeaders(jsonResult);
                        List<Integer> postIDs = new ArrayList<>();
                        List<Integer> postsToLoad = new ArrayList<>();
                        if(postHeaders!=null)
                        {
                            // postIDs ends up holding every post the server listed, whether
                            // downloaded or not.
                            for(PostHeader postHeader: postHeaders)
                            {
                                // The data source compares the stored change date with the
                                // header's last change date.
                                if(mDataSource.isPostDownloadRequired(postHeader.mPostID,postHeader.mLastChangeDate))
                                {
                                    postsToLoad.add(postHeader.mPostID);
                                }
                                else
                                {
                                    // An unchanged post is read from the local database.
                                    result.add(mDataSource.getReport(postHeader.mPostID));
                                }
                                // Added for both branches, so posts that did not change are not
                                // deleted below.
                                postIDs.add(postHeader.mPostID);
                            }
                        }

                        //get post ids in local db that were not received from server
                        List<Integer> loadPostsToRemove = mDataSource.getLocationPostIDsToRemove(postIDs);

                        // Posts needing download are fetched in one request, not one per post.
                        if(postsToLoad.size() > 0)
                        {
                            //get location based posts to view
                            HttpResponse reportResponse = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getPosts(mSessionKey, postsToLoad));
                            // A null or failed answer skips the download, but the deletions below
                            // still run.
                            JSONObject jsonReportResult = reportResponse.getResponseJSON();
                            // success must be true for the posts to be parsed.
                            if(jsonReportResult!=null && jsonReportResult.getBoolean("success"))
                            {
                                List<Report> parsedResults = JSONMessageParser.parseReports(jsonReportResult);
                                if(parsedResults!=null)
                                {
                                    for(Report report: parsedResults)
                                    {
                                        Log.d(MainActivity.class.getSimpleName(),String.format("Received LB post %d ",report.mReportID));
                                        // Updates an existing record or creates a new one.
                                        if(mDataSource.isReportInDatabase(report.mReportID))
                                        {
                                            mDataSource.updateReport(MainActivity.this,report);
                                        }
                                        else
                                        {
                                            mDataSource.createReport(MainActivity.this, report);
                                        }
                                        // Downloaded posts are added to the same result list as
                                        // the locally read ones.
                                        result.add(report);
                                    }
                                }
                            }
                        }

                        //remove post ids that are in local db not received from server
                        for(Integer postID: loadPostsToRemove)
                        {
                            Log.d(MainActivity.class.getSimpleName(),String.format("Received remove LB post %d ",postID));
                            // Deleted from the database first, then dropped by the running
                            // location service.
                            mDataSource.deleteReport(postID);

                            // The service may not be running; then only the database copy is
                            // deleted.
                            if(TwentyFourLocationService.getInstance()!=null )
                            {
                                TwentyFourLocationService.getInstance().removeLBPostID(postID);
                            }
                        }

                        // The two broadcasts are sent only when something was downloaded or
                        // deleted.
                        if(postsToLoad.size() > 0 || loadPostsToRemove.size() > 0)
                        {
                            notifyNewReports();
                        }
                    }
                    else
                    {
                        // A failed server answer means no result, even though nothing was written.
                        result = null;
                    }
                }
                else
                {
                    result = null;
                }

            }
            catch (Exception ex)
            {
                // Any exception also gives no result; writes done before it stay in the database.
                result = null;
            }
            return result;
        }
        /**
         * Runs on the UI thread; the result list is not used further here.
         */
        @Override
        protected void onPostExecute(List<Report> result)
        {
            super.onPostExecute(result);
        }
    }

    /**
     * Load agenda from service
     *
     * @param callback callback
     */
    public void loadAgenda(ServerRequestCallback callback)
    {
        // The request uses action getAgendasV2 with the session key; the callback is passed to the
        // task.
        getAgenda agenda = new getAgenda(callback);
        // One load at a time, as for groups: overlapping loads stored an item's attachments twice.
        agenda.executeOnExecutor(mLoadExecutor,MessageBuilder.createMessage(SessionManager.getAuthKey(MainActivity.this),"getAgendasV2",null));
    }

    /**
     * Load notifications, exchange last notificationID.
     *
     * @param callBack callback
     */
    private void loadNotifications(ServerRequestCallback callBack)
    {
        // The request carries the last stored notification ID; a successful load stores the ID of
        // the last notification received in its place.
        getNotifications notificationsTask = new getNotifications(SessionManager.getAuthKey(this), NotificationFragment.getLastNotificationID(this), callBack);
        // Runs on the thread pool, so notifications load in parallel with the queued group and
        // agenda loads.
        notificationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logout user from facebook
     */
    private void logoutFacebook()
    {
        // The Facebook SDK is initialised before LoginManager is used, as that SDK version
        // requires.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();
    }


    /**
     *
     * Listener for notifications fragment
     */
    private NotificationFragment.NotificationListener mNotificationListener = new NotificationFragment.NotificationListener()
    {
        // Listener for NotificationFragment; it matches the navigation listener's taps, except
        // that geofence updates always open the follow-me map.
        @Override
        public void onNotificationClick(Notification notification)
        {
            //handle notifications
            switch (notification.mType)
            {
                // Report and comment notifications both open the post screen for reportID.
                case Notification.TYPENEWREPORT:
                {
                    int reportID = notification.getIntValue("reportID");
                    startPostActivity(reportID);
                    break;
                }
                case Notification.TYPENEWCOMMENT:
                {
                    int reportID = notification.getIntValue("reportID");
                    startPostActivity(reportID);
                    break;
                }
                case Notification.TYPENEWAGENDA:
                {
                    //organizer notification
                    int agendaID = notification.getIntValue("agendaID");
                    OrganizerItem organizerItem = mDataSource.getAgenda(agendaID);
                    if(organizerItem!=null)
                    {
                        //load organizer item
                        startOrganizerActivity(organizerItem);
                    }
                    else
                    {
                        //no agenda item load agenda overview fragment
                        changeFragment(OrganizerFragment.newInstance(mDataSource,mAgendaOverviewListener), null);
                    }
                    break;
                }
                case Notification.TYPENEWMESSAGE:
                {
                    changeFragment(MessageCenterFragment.newInstance(mChatWebSocket,mMessageCenterListener), null);
                    break;
                }
                case Notification.TYPENEWGROUPAUTHRESPONSE:
                {
                    openNavigationFragment(0);
                    break;
                }
                case Notification.TYPETRACKERALARM:
                {
                    //read tracker ID and show tracking of person on pin.
                    int trackerID = notification.getIntValue("trackerID");
                    changeFragment(FollowMeMapFragment.newInstance(trackerID), null);
                    break;
                }
                // No local geofence lookup here, unlike in the navigation listener.
                case Notification.TYPEGEOFENCEUPDATE:
                {
                    //open follow me map with tracker
                    int trackerID = notification.getIntValue("trackerID");
                    // A missing trackerID reads as whatever getIntValue returns for an absent key.
                    changeFragment(FollowMeMapFragment.newInstance(trackerID), null);
                    break;
                }
            }
        }

        // Lets the notification screen refresh and receive the result code.
        @Override
        public void loadNotification(ServerRequestCallback callBack)
        {
            loadNotifications(callBack);
        }
    };

    /**
     * Get notifications from server
     */
    private class getNotifications extends AsyncTask<JSONObject, String, Integer>
    {
        /**
         * Loads notifications newer than the stored ID, stores them, saves the new last ID and
         * sends broadcasts. The result is 0 on success, the server's error code, or 1 for
         * connection errors and exceptions.
         */
        private String mSessionKey;
        /**
         * The ID the request starts from, read from NotificationFragment when the task is created.
         */
        private long mNotificationID;
        /**
         * May be null; onPostExecute calls it only when set.
         */
        private ServerRequestCallback mServerRequestCallBack;

        getNotifications(String sessionKey, long notificationID, ServerRequestCallback callBack)
        {
            this.mServerRequestCallBack = callBack;
            this.mSessionKey = sessionKey;
            this.mNotificationID = notificationID;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on the thread pool and writes notifications to the database there.
         */
        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            //1 is connection error
            Integer errorCode = 1;

            try
            {
                // Posted to the notification address, not to the app user address used by most
                // tasks here.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getNotificationURL(), MessageBuilder.getNotifications(mSessionKey, this.mNotificationID));
                JSONObject result = response.getResponseJSON();
                if (result != null)
                {
                    // A null response leaves errorCode at 1.
                    boolean success = result.getBoolean("success");
                    if (success)
                    {
                        // Written from this background thread; onResume reads it for the
                        // two-minute check.
                        mLastCheckTimeStamp = Calendar.getInstance().getTimeInMillis();
                        // A null list skips storing but the request still counts as successful.
                        List<Notification> notifications = JSONMessageParser.parseNotifications(result);
                        if (notifications != null)
                        {
                            for (Notification notification : notifications)
                            {
                                // Null entries are skipped.
                                if(notification!=null)
                                {
                                    //skip notifications of type 1 created by the user self
                                    if(notification.getType() != Notification.USER_PROFILE || notification.getIntValue("userID") != SessionManager.getUserID(MainActivity.this))
                                    {
                                        //add notifications to local database
                                        mDataSource.createNotification(notification);
                                    }
                                }
                            }
                            // Only a non-empty batch moves the last ID forward, so an empty answer
                            // keeps the old starting point.
                            if (notifications.size() > 0)
                            {
                                //store the id of the last received notification
                                NotificationFragment.saveLastNotificationID(MainActivity.this, notifications.get(notifications.size() - 1).mNotificationID);
                                // Sent only after new notifications were stored.
                                notifyNotificationsUpdated();
                            }
                        }
                        // Refreshes the session time on every successful answer, even an empty
                        // one.
                        SessionManager.setSessionTimestamp(MainActivity.this);
                        // 0 is the success code passed to the callback.
                        errorCode = 0;
                    }
                    else
                    {
                        // The server's error code is passed to the callback.
                        errorCode = result.getInt("error");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
                // Exceptions count as connection errors.
                errorCode = 1;
            }
            return errorCode;
        }

        /**
         * Runs on the UI thread; the callback gets the code before the unread count broadcast goes
         * out.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // Callers such as a pull-to-refresh pass a callback; internal loads pass null.
            if(mServerRequestCallBack!=null)
            {
                mServerRequestCallBack.finished(result);
            }
            // Sent after every load, successful or not.
            notifyNotificationUnreadCountChanged();
        }
    }

    /**
     * Get all groups the app users belongs to
     */
    private class getGroups extends AsyncTask<JSONObject, String, Integer>
    {

        /**
         * Compares the server's group headers with the stored groups. Stale groups are downloaded
         * and stored, stored groups the server no longer lists are deleted, and the lists are
         * updated on the UI thread. The result is 0, the server's error code, or 1 for connection
         * errors.
         */
        private ServerRequestCallback mServerRequestCallBack;
        private String mSessionKey;

        /**
         * The session key is used for the header request; the group download below reads it from
         * SessionManager again.
         */
        getGroups(ServerRequestCallback callBack, String sessionKey)
        {
            this.mServerRequestCallBack = callBack;
            this.mSessionKey = sessionKey;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on mLoadExecutor, so only one group load runs at a time.
         */
        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            //1 is connection error
            Integer errorCode = 1;
            try
            {
                // First request: headers with ID, last change date and authorization state.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getGroupHeaders(mSessionKey));
                JSONObject result = response.getResponseJSON();
                // No JSON means no connection; the code stays 1.
                if (result == null)
                {
                    //connection error
                    errorCode = 1;
                }
                else
                {
                    // A missing success field throws and ends in the catch block with code 1.
                    boolean success = result.getBoolean("success");
                    if (success)
                    {
                        // IDs whose stored copy is out of date.
                        ArrayList<Integer> groupIDs = new ArrayList<>();
                        // Every ID the server listed, used below to find groups that were deleted
                        // on the server.
                        ArrayList<Integer> groupIDsAvailable = new ArrayList<>();
                        ArrayList<GroupHeader> groupHeaders = JSONMessageParser.parseGroupHeaders(result);
                        if(groupHeaders!=null)
                        {
                            for(GroupHeader groupHeader: groupHeaders)
                            {
                                // A group counts as out of date when it is missing, has an older
                                // change date or a different authorization state.
                                if(!mDataSource.isGroupUpToDate(groupHeader.mGroupID,groupHeader.mLastChangeDate,groupHeader.mWaitingForAuthorization))
                                {
                                    groupIDs.add(groupHeader.mGroupID);
                                }
                                // Added for stale and current groups, so current ones are not
                                // deleted below.
                                groupIDsAvailable.add(groupHeader.mGroupID);
                            }
                        }

                        // Nothing is downloaded when every stored group is current.
                        if(groupIDs.size() > 0)
                        {
                            // Second request for the full data of the stale groups only.
                            HttpResponse checkGroupsResponse = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getGroupsV2(SessionManager.getAuthKey(MainActivity.this), groupIDs));
                            JSONObject resultCheckGroupsResponse = checkGroupsResponse.getResponseJSON();
                            // Returns early without the deletion and flag steps below, so the
                            // refresh flags stay set for the next try.
                            if (resultCheckGroupsResponse == null)
                            {
                                //connection error
                                return 1;
                            }
                            // A server error on the download also returns early with the server's
                            // code.
                            if(!resultCheckGroupsResponse.getBoolean("success"))
                            {
                                return resultCheckGroupsResponse.getInt("error");
                            }
                            // A null parse result skips storing but the deletion step still runs.
                            List<Group> parsedGroups = JSONMessageParser.parseGroups(resultCheckGroupsResponse);
                            if(parsedGroups!=null)
                            {
                                for(Group group: parsedGroups)
                                {
                                    Log.d(MainActivity.class.getSimpleName(),String.format("Received group %d ",group.mGroupID));
                                    // Existing groups are updated and read back from the database,
                                    // so the listed object holds all stored fields.
                                    if(mDataSource.doesGroupExist(group.mGroupID))
                                    {
                                        // Updates the record with the server data.
                                        mDataSource.updateGroup(MainActivity.this,group);
                                        // Reassigned to the stored copy, whose categories are used
                                        // for the cache cleanup below.
                                        group = mDataSource.getGroupOnID(group.mGroupID);
                                    }
                                    else
                                    {
                                        // New groups get a background colour assigned and stored
                                        // in the object.
                                        mDataSource.createGroupRecord(MainActivity.this, group);
                                        //background color of group
                                        group.mBackgroundColor = BackgroundImageManager.setBackgroundImageColorForGroup(getApplicationContext(), group.mGroupID);
                                    }

                                    // Cached category pictures are removed, since the group
                                    // changed on the server.
                                    for(Category category: group.mCategories)
                                    {
                                        // Removed by the image name given by each category.
                                        FileCacher.removeCategoryPicture(MainActivity.this,category.getImageName());
                                    }

                                    //add or replace group in list on the UI thread, where the lists are read
                                    final Group groupToAdd = group;
                                    // The lists are read by the UI, so they are changed only on
                                    // the UI thread.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Replaces a group with the same ID or adds a new one;
                                            // see addGroup.
                                            addGroup(groupToAdd);
                                        }
                                    });

                                    //remove cached pictures of this group
                                    FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "%d.jpeg", group.mGroupID));
                                    // The full, thumbnail and background pictures follow the group
                                    // ID naming with Locale.US digits.
                                    FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "thumb_%d.jpeg", group.mGroupID));
                                    FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "bg_%d.jpeg", group.mGroupID));
                                }
                            }
                        }

                        // Stored groups whose IDs the server no longer listed, for example after
                        // leaving or removal on the server.
                        List<Integer> groupsToRemove = mDataSource.getGroupIDsNotInList(groupIDsAvailable);
                        // Each deleted group also loses its chat groups, its list entries and its
                        // cached pictures.
                        for(Integer groupID: groupsToRemove)
                        {
                            Log.d(MainActivity.class.getSimpleName(),String.format("Received remove group %d ",groupID));
                            // The group record is deleted from the global database.
                            mDataSource.deleteGroup(groupID);
                            // Chat groups are removed from the chat database directly, without the
                            // socket.
                            mChatDataSource.removeChatGroupsOfGroup(groupID);
                            final int groupIDToRemove = groupID;
                            // Posted like the additions above, keeping every list change on the UI
                            // thread in order.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeGroup(groupIDToRemove);
                                }
                            });
                            // Same three picture names as for updated groups.
                            FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "%d.jpeg", groupID));
                            FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "thumb_%d.jpeg", groupID));
                            FileCacher.removeGroupPicture(MainActivity.this, String.format(Locale.US, "bg_%d.jpeg", groupID));
                        }
                        //update which groups have emergency numbers available
                        checkGroupsWithEmergencyNumber();
                        //save session timestamp
                        SessionManager.setSessionTimestamp(MainActivity.this);
                        // Marks that groups have been loaded at least once since the last logout.
                        GroupOverviewFragment.setGroupsLoaded(MainActivity.this, true);
                        //groups retrieved, stop refresh!
                        GroupOverviewFragment.setGroupRefresh(MainActivity.this, false);
                        //reset group reload required flag
                        setReloadGroupRequired(MainActivity.this,false);

                        // The broadcasts are sent only when a group was downloaded or deleted.
                        if(groupIDs.size() > 0 || groupsToRemove.size() > 0)
                        {
                            //notify that groups are updated!
                            notifyGroupsUpdated();
                            notifyChatMessageUnreadCountChanged();
                        }
                        // 0 tells onPostExecute to fetch follow-me settings and check for an empty
                        // group list.
                        errorCode = 0;
                    }
                    else
                    {
                        // The server's error code for a failed header request.
                        errorCode = result.getInt("error");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
                // Any exception counts as a connection error, and the refresh flags stay set.
                errorCode = 1;
            }
            return errorCode;
        }

        /**
         * Runs on the UI thread after the posted list changes from the background step, because
         * both are queued on the main thread in order, so mGroups already reflects this load.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            try
            {
                // Only a successful load fetches follow-me settings and checks for an empty list.
                if (result == 0)
                {
                    //update tracker ID and settings for every group
                    getFollowMeSettingsOfGroups();

                    // Zero groups after a successful load means the user belongs to none, so a
                    // join is offered.
                    if(mGroups.size() == 0)
                    {
                        //user has no group ask to start? If there is no dialog showing!!
                        if(mDialogNoGroups==null)
                        {
                            displayNoGroupDialog();
                        }
                    }
                }

                // The callback receives the code for success and failure alike.
                if(mServerRequestCallBack!=null)
                {
                    mServerRequestCallBack.finished(result);
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }

        }
    }

    /**
     * Open reset password dialog, local change of password as well
     */
    private void displayResetPasswordDialog()
    {
        // Builds the dialog on the UI thread. The OK button's own click listener is replaced once
        // the dialog is shown, so invalid input keeps the dialog open.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                // The activity is used as context so the dialog gets the activity's theme and
                // window.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.dialog_resetpassword_title);
                // The layout is inflated with the application context and attached by the dialog.
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                View v = inflater.inflate(R.layout.dialog_resetpassword, null);
                builder.setView(v);

                final EditText editTextPassword = (EditText) v.findViewById(R.id.editTextPassword);
                final EditText editTextPasswordRepeat = (EditText) v.findViewById(R.id.editTextPasswordRepeat);

                // Add the buttons
                builder.setPositiveButton(MainActivity.this.getString(R.string.button_ok), null);

                // Created before the show listener is set, so the listener can get the dialog's
                // button.
                final AlertDialog dialog = builder.create();
                // The positive button exists only after the dialog is shown, so its click handler
                // is set in onShow.
                dialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialogInterface)
                    {
                        // Replacing the button's handler stops the default handler from closing
                        // the dialog on every click.
                        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // Checks length first, then that both fields match, before sending the
                        // update.
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Fewer than 6 characters is rejected, for example a 5-character
                                // password.
                                if (editTextPassword.getText().length() < 6)
                                {
                                    ToastWrapper.displayMessage(MainActivity.this, R.string.message_register_passwordtoshort, Toast.LENGTH_LONG);
                                }
                                else if (!editTextPassword.getText().toString().equals(editTextPasswordRepeat.getText().toString()))
                                {
                                    // Both fields must match exactly.
                                    ToastWrapper.displayMessage(MainActivity.this, R.string.message_register_passwordsdonotmatch, Toast.LENGTH_LONG);
                                }
                                else
                                {
                                    // The new password is also kept in the task so it can be
                                    // stored locally once the server accepts it.
                                    UpdatePassword updatePassword = new UpdatePassword(editTextPassword.getText().toString());
                                    JSONObject message = MessageBuilder.createUpdatePassword(SessionManager.getAuthKey(getApplicationContext()), editTextPassword.getText().toString());
                                    updatePassword.execute(message);
                                    // Closed before the answer arrives; a failed update opens the
                                    // dialog again from UpdatePassword.
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });

                // The show listener runs during this call and sets up the button.
                dialog.show();

            }
        });
    }

    /**
     * Start login activity java class
     */
    private void startLoginActivity()
    {
        // Opens the login screen and finishes this activity, so back does not return here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Ends this activity after the new one was started.
        finish();
    }

    /**
     * open add group activity java class
     */
    private void startAddGroupActivity()
    {
        // Starts the join screen expecting a result in onActivityResult.
        Intent intent = new Intent(this, AddGroupActivity.class);
        // The code is also put in as an extra, because onActivityResult reads it from the returned
        // data.
        intent.putExtra("requestCode", GroupOverviewFragment.JOIN_GROUP);
        // The same code goes to startActivityForResult as the request code.
        startActivityForResult(intent, GroupOverviewFragment.JOIN_GROUP);
    }

    /**
     * Open followme user activity java class
     */
    private void startFollowMeUserActivity(FollowMeUser followMeUser)
    {
        // Hands over the user through a static setter before starting.
        Intent intent = new Intent(this, FollowMeUserActivity.class);
        FollowMeUserActivity.setFollowMeUser(followMeUser);
        startActivity(intent);
    }

    /**
     * Finish when the last fragment in the backstack is shown, otherwise go back
     */
    @Override
    public void onBackPressed()
    {
        // With one back stack entry left the activity finishes instead of popping to an empty
        // container. Example: navigation alone is 1 entry and back finishes; navigation with a
        // group screen is 2 entries and back pops.
        try
        {
            // Counted before the base class runs, so the last fragment is never popped.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            {
                //last fragment page within backstack, finish app
                finish();
            }
            else
            {
                // Sets the fade animation for the transition, then the base class pops the top
                // entry.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                super.onBackPressed();
            }
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }

    }

    /**
     * Notify that groups have been updated
     * when notification is fired groups local database should be up to date
     */
    private void notifyGroupsUpdated()
    {
        // Stores the change time, then sends the groupadded broadcast, which this activity's
        // GroupAddedReceiver and other listeners receive.
        try
        {
            // The time is stored before the broadcast, so listeners can read the new value.
            setGroupsLastChangeDate();
            Intent startHomeIntent = new Intent();
            // Same action as the intent filter in registerReceivers, so this activity reloads its
            // own list too while resumed.
            startHomeIntent.setAction("dalnevo.24coms.groupadded");
            BroadCastHelper.sendLocalBroadCast(this, startHomeIntent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Set groups last change date
     */
    private void setGroupsLastChangeDate()
    {
        // Stored as milliseconds under a fixed key, for readers elsewhere in the app.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("groupsLastChangeDate", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    /**
     * Notify that reports have been retrieved from server and the unread count changed
     */
    private void notifyNewReports()
    {
        // Two broadcasts: one for the new post data and one for the unread count.
        try
        {
            Intent intentNewReports = new Intent();
            intentNewReports.setAction("dalnevo.24coms.newreports");
            BroadCastHelper.sendLocalBroadCast(this, intentNewReports);

            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.reportunreadcount");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Get the app settings depending on the selected appprofile
     */
    private class getAppSettings extends AsyncTask<String, String, JSONObject>
    {

        /**
         * Runs on the thread pool; a null response throws in onPostExecute and is only logged.
         */
        @Override
        protected JSONObject doInBackground(String... params)
        {
            // The request carries the session key and the app identifier.
            HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createGetAppSettings(SessionManager.getAuthKey(MainActivity.this), getString(R.string.appidentifier)));
            return response.getResponseJSON();
        }

        /**
         * Runs on the UI thread, so updateFollowMeFunctionality may start the service.
         */
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                // A missing success field or a null result throws and is logged.
                boolean success = result.getBoolean("success");
                if (success)
                {
                    JSONObject data = result.getJSONObject("data");
                    // lbsInterval from the server replaces the stored interval for location based
                    // services.
                    SettingsManager.setLBSInterval(MainActivity.this, data.getInt("lbsInterval"));
                    //update service
                    updateFollowMeFunctionality();
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Update notification unread count
     */
    private void notifyNotificationUnreadCountChanged()
    {
        // Sent after every notification load, successful or not.
        try
        {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.notificationunreadcount");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Update chat message unread count
     */
    private void notifyChatMessageUnreadCountChanged()
    {
        // Sent after a group load that changed any group.
        try
        {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.chatmessageunreadcount");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Notify that notifications are updated
     */
    private void notifyNotificationsUpdated()
    {
        // Sent only after new notifications were stored.
        try
        {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.notificationsupdated");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Update agenda unread count
     */
    private void notifyAgendaUnreadCountChanged()
    {
        // Sent after every agenda load, after the agenda loaded broadcast.
        try
        {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.agendaunreadcount");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Changes current user password
     */
    private class UpdatePassword extends AsyncTask<JSONObject, String, JSONObject>
    {
        /**
         * The new password, stored locally only once the server has accepted it, because doLogin
         * reads the stored password.
         */
        private String mPassword;

        UpdatePassword(String password)
        {
            mPassword = password;
        }

        /**
         * Runs on the serial executor because execute was used; params[0] is the update message.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]);
            return response.getResponseJSON();
        }

        /**
         * Runs on the UI thread; a null result throws and is logged without reopening the dialog.
         */
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                // Success stores the password and clears the reset flag; failure shows a toast and
                // opens the dialog again.
                if (result.getBoolean("success"))
                {
                    ToastWrapper.displayMessage(MainActivity.this, R.string.message_updatepassword_success, Toast.LENGTH_SHORT);
                    // Later background logins use this new password.
                    SessionManager.setPassword(MainActivity.this, mPassword);
                    setPasswordResetRequired(false);


                }
                else
                {
                    ToastWrapper.displayMessage(MainActivity.this, R.string.message_updatepassword_fail, Toast.LENGTH_SHORT);
                    // The dialog comes back until the update succeeds.
                    displayResetPasswordDialog();
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Gather updated agenda list
     */
    private class getAgenda extends AsyncTask<JSONObject, String, Integer>
    {
        /**
         * Stores agenda items from the server, replacing existing ones and deleting removed ones
         * together with cached attachment files. The result is 0, the server's error code, or 1
         * for connection errors and exceptions.
         */
        private ServerRequestCallback mServerRequestCallBack;

        /**
         * The callback may be null for loads started inside this class.
         */
        getAgenda(ServerRequestCallback callback)
        {
            mServerRequestCallBack = callback;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        /**
         * Runs on mLoadExecutor, one agenda or group load at a time.
         */
        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            //1 is connection error
            Integer errorCode = 1;
            try
            {
                // params[0] is the getAgendasV2 message built in loadAgenda.
                HttpResponse response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]);
                JSONObject result = response.getResponseJSON();
                if (result != null)
                {
                    // A null response leaves errorCode at 1.
                    if (result.getBoolean("success"))
                    {
                        //received agenda, update timestamp
                        mLastCheckTimeStamp = Calendar.getInstance().getTimeInMillis();

                        // A null list skips storing, but removals below still run.
                        ArrayList<OrganizerItem> agendas = JSONMessageParser.parseAgendas(result);
                        if (agendas != null)
                        {
                            for (OrganizerItem agenda : agendas)
                            {
                                Log.d(MainActivity.class.getSimpleName(),String.format("Received agenda %d ",agenda.mID));
                                //check if agenda is registered, update if so
                                OrganizerItem exists = mDataSource.getAgenda(agenda.mID);
                                // New items are stored as they are; existing ones are replaced.
                                if(exists == null)
                                {
                                    //store agenda is local storage
                                    mDataSource.createAgendaRecord(agenda);
                                }
                                else
                                {
                                    //organizer exists, remove old one and replace with agenda item, first remove attachments
                                    List<Attachment> attachmentList = mDataSource.getAgendaAttachments(exists.mID);
                                    // Cached files and pictures of the old attachments are removed
                                    // before the record, while the attachment list can still be
                                    // read.
                                    for(Attachment attachment: attachmentList)
                                    {
                                        FileCacher.removeAgendaFile(MainActivity.this, attachment.mServerFileName);
                                        FileCacher.removeAgendaPicture(MainActivity.this,attachment.mServerFileName);
                                    }
                                    // Replacing is a delete followed by a create, so the new item
                                    // carries only the server's attachments.
                                    mDataSource.deleteAgenda(exists.mID);
                                    // The new record takes the place of the deleted one with the
                                    // same ID.
                                    mDataSource.createAgendaRecord(agenda);
                                }
                            }
                        }

                        //set organizer does not need to reloead anymore
                        OrganizerFragment.setOrganizerRefresh(MainActivity.this, false);
                        // IDs of items removed on the server; null means none.
                        int[] agendaIDsToRemove = JSONMessageParser.parseAgendasRemoved(result);
                        if(agendaIDsToRemove!=null)
                        {
                            // Each removal first deletes the cached attachment files, then the
                            // record.
                            for(Integer agendaID: agendaIDsToRemove)
                            {
                                Log.d(MainActivity.class.getSimpleName(),String.format("Received remove agenda %d ",agendaID));
                                // Read before deleteAgenda, which would make the attachment list
                                // unavailable.
                                List<Attachment> attachmentList = mDataSource.getAgendaAttachments(agendaID);
                                for(Attachment attachment: attachmentList)
                                {
                                    FileCacher.removeAgendaFile(MainActivity.this, attachment.mServerFileName);
                                    FileCacher.removeAgendaPicture(MainActivity.this,attachment.mServerFileName);
                                }
                                // Deletes the stored item with this ID.
                                mDataSource.deleteAgenda(agendaID);
                            }
                        }
                        //set organizer does not need to reloead anymore
                        OrganizerFragment.setOrganizerRefresh(MainActivity.this, false);
                        // Success even when the list was null.
                        errorCode = 0;
                    }
                    else
                    {
                        // The server's error code for a failed request.
                        errorCode = result.getInt("error");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
                errorCode = 1;
            }
            return errorCode;
        }

        /**
         * Runs on the UI thread: callback first, then the two agenda broadcasts, with any
         * exception shown as a toast.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            try
            {
                // Gets the code for success and failure alike.
                if(mServerRequestCallBack!=null)
                {
                    mServerRequestCallBack.finished(result);
                }
                // Sent after every load, also after a failed one.
                notifyAgendaLoaded();
                notifyAgendaUnreadCountChanged();
            }
            catch (Exception ex)
            {
                // Shown only when the callback or a broadcast throws.
                ToastWrapper.displayMessage(MainActivity.this, R.string.message_getagenda_fail, Toast.LENGTH_LONG);
                Log.e(MainActivity.class.getSimpleName(), ex.toString());
            }
        }
    }

    /**
     * Notify that agendas are loaded
     */
    private void notifyAgendaLoaded()
    {
        // Tells listeners an agenda load has finished; they reread the agenda from the database.
        try
        {
            Intent startHomeIntent = new Intent();
            // The action name must match the listeners' filter, as with the other broadcasts in
            // this class.
            startHomeIntent.setAction("dalnevo.24coms.agendaloaded");
            BroadCastHelper.sendLocalBroadCast(this, startHomeIntent);
        }
        catch (Exception ex)
        {
            Log.e(MainActivity.class.getSimpleName(), ex.toString());
        }
    }
}
