/*
 * Shows the locally stored notifications in a swipeable list and keeps that store in step with the
 * server. Each display builds a NotificationAdapter from TwentyFourDataSource. Pull-to-refresh
 * runs the host listener's load and this fragment's own background fetch, which stores the results
 * and then rebuilds the list. Tapping an item marks it read on the server and locally and
 * broadcasts that the unread count changed; the menu can mark all of them read. The last fetched
 * ID is kept in default SharedPreferences, and the time of the last successful fetch in a static
 * field.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.httphelper.HttpResponse;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.NotificationAdapter;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Notification;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    /**
     * Preference key for the ID of the last notification in the most recent successful fetch;
     * getLastNotificationID reads it and saveLastNotificationID writes it.
     */
    private static final String NOTIFICATION_LAST_ID_KEY = "notificationID_key";

    private NotificationAdapter mNotificationAdapter;

    private RecyclerView mRecyclerViewNotifications;
    private SwipeRefreshLayout mSwipeLayout;
    private Toolbar mToolbar;

    private TwentyFourDataSource mDataSource;

    private NotificationListener mListener;
    private boolean mUseToolBar;

    /**
     * Milliseconds of the last fetch the server answered with success. It is static and public, so
     * it is shared by all instances, and only getNotifications.doInBackground writes it, on a
     * background thread.
     */
    public static long mLastCheckTimeStamp;

    /**
     * Listener and toolbar flag are set straight on the fields rather than in an arguments bundle,
     * so an instance made by the framework's no-argument constructor has a null listener and the
     * toolbar hidden.
     */
    public static NotificationFragment newInstance(NotificationListener listener, boolean useToolBar)
    {
        NotificationFragment notificationFragment = new NotificationFragment();
        notificationFragment.mListener = listener;
        notificationFragment.mUseToolBar = useToolBar;

        return notificationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Fetched here, before any view or task exists, because the swipe callback and all three
        // tasks read mDataSource.
        mDataSource = TwentyFourDataSource.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);

        mRecyclerViewNotifications = (RecyclerView) view.findViewById(R.id.recyclerViewNotifications);
        mRecyclerViewNotifications.setLayoutManager(new LinearLayoutManager(getContext()));

        // Swipe-to-dismiss only: drag flags are declared, but long-press drag is off and onMove
        // refuses every move, so only start and end swipes take effect.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {

                return true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            // The notification is deleted from the local store before the adapter removes the row;
            // if getItem returns null the row is still removed but nothing is deleted.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                if (mNotificationAdapter != null) {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    Notification notification = mNotificationAdapter.getItem(adapterPosition);

                    if (notification != null) {
                        mDataSource.deleteNotification(notification.mNotificationID);
                    }

                    mNotificationAdapter.onItemRemove(viewHolder, mRecyclerViewNotifications);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(mRecyclerViewNotifications);

        // A refresh starts two loads, the listener's (only if one was supplied) and
        // loadNotifications (always). Each can end in displayNotifications, so the list may be
        // rebuilt twice per pull.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mSwipeLayout.setRefreshing(true);
                    mListener.loadNotification(new ServerRequestCallback() {
                        @Override
                        public void finished(int errorCode) {
                            if (mSwipeLayout != null)
                            {
                                // Posting queues the spinner change on the view's UI thread,
                                // whatever thread calls finished.
                                mSwipeLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeLayout.setRefreshing(false);
                                    }
                                });
                            }

                            // Only error code 0 rebuilds the list; any other code just stops the
                            // spinner.
                            if (errorCode == 0)
                            {
                                displayNotifications();
                            }
                        }
                    });
                }

                // Runs even when there is no listener, so a refresh always reaches the server
                // through this fragment.
                loadNotifications();
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs mRecyclerViewNotifications from onCreateView, so the first display happens here,
        // once the view exists.
        displayNotifications();
        initToolBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("TAG", "resuming");
    }

    /**
     * With the flag set, the toolbar becomes the activity's support action bar with an Up arrow;
     * otherwise it is hidden. The cast requires an AppCompatActivity, and a failure is only
     * printed.
     */
    private void initToolBar()
    {
        try
        {
            if (mUseToolBar) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                appCompatActivity.setSupportActionBar(mToolbar);

                ActionBar actionBar = appCompatActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            else
            {
                mToolbar.setVisibility(View.GONE);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Anything thrown while reading the auth key or starting the task is printed and the menu
     * action does nothing.
     */
    private void setAllToRead()
    {
        try {
            new setAllNotificationsToRead(SessionManager.getAuthKey(getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notification, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both branches still return the superclass result, so the item is not reported as
        // consumed here.
        if (item.getItemId() == R.id.menu_setalltoread)
        {
            setAllToRead();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receivers match on the action alone; the intent carries no extras, not the count itself.
     */
    private void notifyNotificationCountUnreadChanged()
    {
        Intent intent = new Intent();

        //Action is the really important part of the intent
        intent.setAction("dalnevo.24coms.notificationunreadcount");
        BroadCastHelper.sendLocalBroadCast(getActivity(), intent);
    }

    /**
     * Each call throws away the old adapter and builds a new one from the full stored list. It
     * does nothing while getActivity is null, which covers tasks that finish after the fragment
     * has detached.
     */
    private void displayNotifications()
    {
        if (getActivity() != null) {

            mNotificationAdapter = new NotificationAdapter(mRecyclerViewNotifications, new NotificationAdapter.NotificationAdapterListener() {
                @Override
                public void onNotificationClick(Notification notification) {

                    // The broadcast goes out as soon as the read request starts, before the server
                    // answers, and the host is told last.
                    setNotificationToRead(notification);
                    notifyNotificationCountUnreadChanged();
                    if (mListener != null) {
                        mListener.onNotificationClick(notification);
                    }
                }
            }, mDataSource.getNotifications(), getActivity());

            mRecyclerViewNotifications.setAdapter(mNotificationAdapter);
        }
    }

    private void setNotificationToRead(Notification notification)
    {
        new setNotificationToRead(SessionManager.getAuthKey(getContext()), notification).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The stored last ID goes into the request, so a fresh install or cleared preferences sends 0.
     */
    private void loadNotifications()
    {
        new getNotifications(SessionManager.getAuthKey(getActivity()), getLastNotificationID(getActivity()), mSwipeLayout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns 0 when the key is absent or reading the preferences throws.
     */
    public static long getLastNotificationID(Context context)
    {
        long lastNotificationID = 0;

        try
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            lastNotificationID = sharedPreferences.getLong(NOTIFICATION_LAST_ID_KEY, 0);
        }
        catch (Exception ex)
        {

        }

        return lastNotificationID;
    }

    /**
     * apply returns at once and writes to disk in the background.
     */
    public static void saveLastNotificationID(Context context, long ID)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(NOTIFICATION_LAST_ID_KEY, ID);
        editor.apply();
    }

    /**
     * Posts the last ID to the server, stores what comes back, saves the new last ID, and on the
     * UI thread stops the spinner and rebuilds the list.
     */
    private class getNotifications extends AsyncTask<JSONObject, String, Integer>
    {
        private String mSessionKey;
        private SwipeRefreshLayout mSwipeRefreshLayout;
        private long mLastNotificationID;
        private Context mContext;

        getNotifications(String sessionKey, long lastNotificationID, SwipeRefreshLayout swipeRefreshLayout)
        {
            mSessionKey = sessionKey;
            mSwipeRefreshLayout = swipeRefreshLayout;
            mLastNotificationID = lastNotificationID;
            // The application context lets doInBackground read the user ID and save preferences
            // after the fragment detaches. This requires the fragment to be attached when the task
            // is built, since getActivity is dereferenced here.
            mContext = getActivity().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try
            {
                if (mSwipeRefreshLayout != null)
                {
                    // The spinner start is posted to the view's queue; the inner null check
                    // repeats the outer one at the time the runnable actually runs.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSwipeRefreshLayout != null)
                            {
                                mSwipeRefreshLayout.setRefreshing(true);
                            }
                        }
                    });
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            // Stays null if the request or JSON parsing throws, for example when "success" is
            // missing.
            Integer errorCode = null;

            try {
                HttpResponse request = HttpWrapper.doJSONPost(URLManager.getNotificationURL(), MessageBuilder.getNotifications(mSessionKey, mLastNotificationID));
                org.json.JSONObject responseObject = request.getResponseJSON();

                if (responseObject == null)
                {
                    errorCode = 1;
                }
                else if (responseObject.getBoolean("success"))
                {
                    mLastCheckTimeStamp = Calendar.getInstance().getTimeInMillis();

                    List<Notification> notifications = JSONMessageParser.parseNotifications(responseObject);

                    if (notifications != null)
                    {
                        for (Notification notification : notifications) {
                            if (notification != null) {
                                // Drops USER_PROFILE notifications whose "userID" equals the
                                // signed-in user's ID; all other notifications are stored.
                                if (notification.getType() != Notification.USER_PROFILE || notification.getIntValue("userID") != SessionManager.getUserID(mContext))
                                {
                                    mDataSource.createNotification(notification);
                                }
                            }
                        }

                        // Saves the ID of the list's final element, not the largest ID: IDs 12,
                        // 15, 13 save 13. Dropped profile notifications still count, and an empty
                        // list leaves the saved ID unchanged.
                        if (notifications.size() > 0)
                        {
                            saveLastNotificationID(mContext, notifications.get(notifications.size() - 1).mNotificationID);
                        }
                    }

                    errorCode = 0;
                }
                else
                {
                    // On failure the server's "error" value becomes the code.
                    errorCode = responseObject.getInt("error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            try
            {
                if (mSwipeRefreshLayout != null)
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                // The list is rebuilt and the session timestamp refreshed whatever the result,
                // including a null code.
                displayNotifications();
                SessionManager.setSessionTimestamp(getActivity());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks one notification read on the server, then locally, and asks the adapter to redraw that
     * row.
     */
    private class setNotificationToRead extends AsyncTask<JSONObject, String, Integer>
    {
        private String mSessionKey;
        private Notification mNotification;

        setNotificationToRead(String sessionKey, Notification notification)
        {
            mSessionKey = sessionKey;
            mNotification = notification;
        }

        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            Integer errorCode = null;

            try {
                HttpResponse request = HttpWrapper.doJSONPost(URLManager.getNotificationURL(), MessageBuilder.setNotificationToRead(mSessionKey, mNotification.mNotificationID));
                org.json.JSONObject responseObject = request.getResponseJSON();

                if (responseObject == null)
                {
                    errorCode = 1;
                }
                else if (responseObject.getBoolean("success"))
                {
                    // The local store and the in-memory object change only when the server reports
                    // success.
                    mDataSource.setNotificationToRead(mNotification.mNotificationID);
                    mNotification.mRead = true;

                    errorCode = 0;
                }
                else
                {
                    errorCode = responseObject.getInt("error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            // Runs on every outcome, so after a failed request the row is redrawn unchanged.
            super.onPostExecute(errorCode);

            if (mNotificationAdapter != null)
            {
                mNotificationAdapter.notifyItemUpdated(mNotification);
            }
        }
    }

    /**
     * Marks every notification read on the server and in the local store, then sends a second,
     * clearing request.
     */
    private class setAllNotificationsToRead extends AsyncTask<JSONObject, String, Integer>
    {
        private String mSessionKey;

        setAllNotificationsToRead(String sessionKey)
        {
            mSessionKey = sessionKey;
        }

        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            Integer errorCode = null;

            try {
                HttpResponse request = HttpWrapper.doJSONPost(URLManager.getNotificationURL(), MessageBuilder.createMessage(mSessionKey, "setAllNotificationToRead", null));
                org.json.JSONObject responseObject = request.getResponseJSON();

                if (responseObject == null)
                {
                    errorCode = 1;
                }
                else if (responseObject.getBoolean("success"))
                {
                    // The local store is updated before the second request "clearAllNotification",
                    // whose response is ignored; if that request throws, the code stays null even
                    // though the reads were applied.
                    mDataSource.setNotificationsToRead();

                    HttpWrapper.doJSONPost(URLManager.getNotificationURL(), MessageBuilder.createMessage(mSessionKey, "clearAllNotification", null));

                    errorCode = 0;
                }
                else
                {
                    errorCode = responseObject.getInt("error");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            try
            {
                // The list is rebuilt and the broadcast sent whatever the result.
                displayNotifications();
                notifyNotificationCountUnreadChanged();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * loadNotification must call finished on its callback, and 0 there means success and a rebuilt
     * list. onNotificationClick comes after the read request has started.
     */
    public interface NotificationListener
    {
        void loadNotification(ServerRequestCallback callback);

        void onNotificationClick(Notification notification);
    }
}
