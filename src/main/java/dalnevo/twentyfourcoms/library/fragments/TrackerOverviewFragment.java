/*
 * Shows one group's trackers in a swipe-to-refresh list and opens the tracker profile screen when
 * a row is tapped. A getTrackers task posts the session key and group ID to the server on a
 * thread-pool worker. It keeps only parsed trackers whose device ID is 0, and on success hands the
 * new list to the fragment, which rebuilds its TrackerAdapter. A static map from group ID to the
 * time of the last successful fetch is shared by every instance, so a fragment recreated for the
 * same group can skip the request. The toolbar is either installed as the activity's action bar
 * with an up arrow or hidden.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TrackerProfileActivity;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the trackers of one group and opens a tracker's profile on tap. It fetches from the server
 * on swipe. It also fetches when the view is created, unless this fragment already holds trackers
 * and this group was fetched in the last two minutes.
 */
public class TrackerOverviewFragment extends Fragment
{
    /**
     * Set in newInstance; true makes onViewCreated install the layout's toolbar as the activity's
     * action bar, and false hides that toolbar.
     */
    private boolean mUseActionBar;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerViewUsers;
    private Toolbar mToolBar;

    private TrackerOverViewListener mListener;

    /**
     * Null until the first successful fetch, and the adapter treats null as an empty list. Each
     * successful fetch replaces the whole reference rather than changing the list in place.
     */
    private List<Tracker> mTrackers;
    private Group mGroup;
    private TrackerAdapter mTrackerAdapter;

    /**
     * Static, so it outlives each fragment. Maps a group ID to the clock time, in milliseconds, of
     * that group's last successful fetch. It is created on the first newInstance call and read in
     * onViewCreated.
     */
    private static HashMap<Integer,Long> mLastCheckTimes;

    /**
     * Sets fields directly on the new object, with no arguments Bundle, so the group, listener and
     * toolbar choice live only on this instance.
     */
    public static TrackerOverviewFragment newInstance(Group group, TrackerOverViewListener listener,boolean useActionBar)
    {
        TrackerOverviewFragment fragment = new TrackerOverviewFragment();
        fragment.mUseActionBar = useActionBar;
        fragment.mGroup = group;
        fragment.mListener = listener;
        if(mLastCheckTimes == null)
        {
            mLastCheckTimes = new HashMap<>();
        }
        return fragment;
    }

    public TrackerOverviewFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home (up) button.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_useroverview,container,false);
        mRecyclerViewUsers = (RecyclerView) v.findViewById(R.id.recyclerViewUsers);
        mRecyclerViewUsers.setLayoutManager(new LinearLayoutManager(getContext()));
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // A swipe always starts a new fetch, whatever the last fetch time.
                new getTrackers(SessionManager.getAuthKey(getContext()), mGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new JSONObject[] {});
            }
        });

        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        return v;
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(mUseActionBar)
        {
            initToolBar();
        }
        else
        {
            // Without the action bar, the layout's own toolbar is taken out of the view.
            mToolBar.setVisibility(View.GONE);
        }

        // Reload when this fragment holds no trackers, this group was never fetched or the last fetch is older than two minutes
        if(mTrackers == null || !mLastCheckTimes.containsKey(mGroup.mGroupID) || Calendar.getInstance().getTimeInMillis() - mLastCheckTimes.get(mGroup.mGroupID) > 120000)
        {
            // Example: trackers are held and the last fetch was at 10 000 ms. Viewed again at 100
            // 000 ms, the gap of 90 000 is not over 120 000, so no request is made. At 140 000 ms
            // the gap is 130 000 and a fetch starts.
            new getTrackers(SessionManager.getAuthKey(getContext()), mGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new JSONObject[] {});
        }
        // Runs at once, before any fetch ends, so held trackers (or an empty list) show straight
        // away. A successful fetch calls it again with the new list.
        displayTrackers();
    }
    
    public interface TrackerOverViewListener
    {
        void onTrackerClick(Tracker tracker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow acts as the back button. The item is still passed to super, and super's
        // result is returned.
        if(item.getItemId() == android.R.id.home)
        {
                    getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    private void displayTrackers()
    {
        // Builds a new adapter on each call, bound to whatever list mTrackers refers to at that
        // moment.
        mTrackerAdapter = new TrackerAdapter(getContext(),mRecyclerViewUsers, mTrackers);
        mRecyclerViewUsers.setAdapter(mTrackerAdapter);
    }

    private void startTrackerProfileActivity(Tracker tracker)
    {
        Intent intent = new Intent(getActivity(), TrackerProfileActivity.class);
        // The tracker is handed over through a static setter on the activity class, not as an
        // Intent extra, and it has to be set before startActivity.
        TrackerProfileActivity.setTracker(tracker);
        startActivity(intent);
    }

    /******************************************************
     *                     ASYNC TASKS                    *
     ******************************************************/
    private class getTrackers extends AsyncTask<JSONObject,String,Integer>
    {
        /**
         * These fields shadow the fragment's fields of the same names. The task builds its own
         * list and copies it out only in onPostExecute, and only on success.
         */
        private String mSessionKey;
        private List<Tracker> mTrackers;
        private Group mGroup;

        getTrackers(String sessionKey, Group group)
        {
            mSessionKey = sessionKey;
            mGroup = group;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
            // Runs on the UI thread. Any exception is printed and the fetch still goes ahead.
            mSwipeLayout.setRefreshing(true);
            }catch(Exception ex){ex.printStackTrace();}
        }

        /**
         * Returns 0 on success and 1 when there is no response or anything throws, such as a
         * network or JSON error. Otherwise it returns the server's own error value.
         */
        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            try
            {
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createGetTrackers(mSessionKey,mGroup.mGroupID)).getResponseJSON();
                if(responseJSON != null)
                {
                    boolean success = responseJSON.getBoolean("success");
                    if(success)
                    {
                        JSONArray JSONTrackersArray = responseJSON.getJSONArray("data");
                        mTrackers = new ArrayList<>();
                        for(int i = 0; i < JSONTrackersArray.length(); i++)
                        {
                            Tracker currentTracker = JSONMessageParser.parseTracker(JSONTrackersArray.getJSONObject(i));
                            // Entries that parse to null or have a nonzero device ID are dropped.
                            // A reply of five entries, two with nonzero device IDs, gives three
                            // rows.
                            if(currentTracker != null && currentTracker.mDeviceID == 0)
                            {
                                mTrackers.add(currentTracker);
                            }
                        }
                    }
                    else
                    {
                        return responseJSON.getInt("error");
                    }
                }
                else
                {
                    return 1;
                }
            }
            catch(Exception ex)
            {
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorCode)
        {
            super.onPostExecute(errorCode);
            try{
            mSwipeLayout.setRefreshing(false);
            // Only a successful fetch replaces the list and records the time, so a failed fetch
            // keeps the current rows and does not hold off the automatic reload.
            if(errorCode == 0)
            {
            // Replaces the fragment's list with the task's list. This happens on the UI thread, so
            // the adapter swap that follows is safe to do here.
            TrackerOverviewFragment.this.mTrackers = this.mTrackers;
            displayTrackers();

            // This runs last, so if an earlier step throws, no time is stored.
            mLastCheckTimes.put(mGroup.mGroupID, Calendar.getInstance().getTimeInMillis());
            }
            }catch(Exception ex){ex.printStackTrace();}
        }
    }

    private void initToolBar()
    {
        try
        {
            // The cast requires the host to be an AppCompatActivity. Any exception, including a
            // failed cast, is printed and the action bar is left as it was.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolBar);
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    /******************************************************
     *           TRACKER ADAPTER                          *
     ******************************************************/
    public class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.TrackerHolder>
    {

        /**
         * One listener is shared by every row. It finds the tapped row's position from the view
         * and opens that tracker's profile.
         */
        View.OnClickListener trackerOnClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int ItemPosition = mParentRecyclerView.getChildAdapterPosition(v);
                // The view has no adapter position, for example while it is being removed, so the
                // tap is ignored.
                if (ItemPosition == RecyclerView.NO_POSITION)
                {
                    return;
                }
                startTrackerProfileActivity(mValues.get(ItemPosition));
            }
        };

        private LayoutInflater mInflater;
        private List<Tracker> mValues;
        private RecyclerView mParentRecyclerView;

        TrackerAdapter(Context context,RecyclerView parent,List<Tracker> trackers)
        {
            // The same list object that the fragment held when the adapter was built, and it may
            // be null.
            mValues = trackers;
            mParentRecyclerView = parent;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public TrackerHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = mInflater.inflate(R.layout.row_tracker,parent,false);
            return new TrackerHolder(v);
        }

        @Override
        public void onBindViewHolder(TrackerHolder holder, int position)
        {
            Tracker value = mValues.get(position);
            holder.mTextViewName.setText(value.mDisplayName);
        }

        @Override
        public int getItemCount()
        {
            // A null list, as before any fetch, counts as zero rows, so the list shows empty
            // instead of failing.
            return mValues == null ? 0 : mValues.size();
        }

        public void setTrackers(List<Tracker> trackers)
        {
            mValues.clear();
            mValues.addAll(trackers);
            notifyDataSetChanged();
        }

        class TrackerHolder extends RecyclerView.ViewHolder
        {
            TextView mTextViewName;

            TrackerHolder(View itemView)
            {
                super(itemView);
                mTextViewName = (TextView) itemView.findViewById(R.id.textViewTrackerName);
                // Each holder puts the adapter's shared click listener on its whole row.
                itemView.setOnClickListener(trackerOnClickListener);
            }
        }
    }
    /******************************************************
     *                END TRACKER ADAPTER                 *
     ******************************************************/
}
