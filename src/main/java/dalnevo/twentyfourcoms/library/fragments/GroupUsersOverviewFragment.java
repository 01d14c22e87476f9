/*
 * Shows the members of one group in a searchable, pull-to-refresh list, and opens a user detail
 * screen when a row is tapped. displayUsers always reads the list from the local data source. The
 * getUsers task posts to the server, rewrites the stored users and the group's membership records,
 * and then calls displayUsers again on the main thread. A static map from group ID to the time of
 * the last successful fetch is shared by every instance and limits the automatic fetch in
 * onViewCreated to once per two minutes per group. When the detail screen returns with a
 * start-chat request, the user ID goes to the listener passed to newInstance.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Activity;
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.UserActivity;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Must be created through newInstance, because onViewCreated reads mGroup, mUseActionBar and the
 * static map, which only newInstance sets.
 */
public class GroupUsersOverviewFragment extends Fragment{

    /**
     * Receives a user ID only from parseUserActivityResult, and only when that ID is greater than
     * zero.
     */
    public interface GroupUserOverViewFragmentListener{
        void openChat(int theUserID);
    }

    /**
     * Request code passed to startActivityForResult in startUserActivity and matched again in
     * onActivityResult.
     */
    private final int OPEN_USER = 124;

    private TwentyFourDataSource mDataSource;
    /**
     * Passed together with the group ID to getUsersOfGroup each time the list is rebuilt.
     */
    private int mYourUserID;

    private boolean mUseActionBar;
    private Toolbar mToolBar;
    private Group mGroup;
    private RecyclerView mRecyclerViewUsers;
    private UserAdapter mUserAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Written by displayUsers on the main thread and by getUsers in the background; displayUsers
     * reloads it from the data source, so the parsed server list lasts only until the next
     * display.
     */
    private List<User> mUsers;

    private GroupUserOverViewFragmentListener mListener;

    /**
     * Static, so it outlives single fragments and is shared by all of them; it maps a group ID to
     * the epoch milliseconds of that group's last successful fetch, and newInstance creates it on
     * first use.
     */
    private static HashMap<Integer, Long> mLastCheckTimes;

    public GroupUsersOverviewFragment(){

    }

    /**
     * The listener, group and action-bar flag are stored only in fields, not in an arguments
     * bundle, so an instance built with the no-arg constructor has none of them.
     */
    public static GroupUsersOverviewFragment newInstance(GroupUserOverViewFragmentListener theListener, Group theGroup, boolean useActionBar){
        GroupUsersOverviewFragment fragment = new GroupUsersOverviewFragment();
        fragment.mUseActionBar = useActionBar;
        fragment.mGroup = theGroup;
        fragment.mListener = theListener;

        if(mLastCheckTimes == null){
            mLastCheckTimes = new HashMap<Integer, Long>();
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the search field does not
        // appear.
        setHasOptionsMenu(true);
        mDataSource = TwentyFourDataSource.getInstance(getContext());
        mYourUserID = SessionManager.getUserID(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
         View v =  inflater.inflate(R.layout.fragment_useroverview, container, false);

        mRecyclerViewUsers = (RecyclerView)v.findViewById(R.id.recyclerViewUsers);
        mRecyclerViewUsers.setLayoutManager(new LinearLayoutManager(getContext()));

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual refresh always fetches and skips the two-minute check used in
                // onViewCreated.
                new getUsers(SessionManager.getAuthKey(getContext()), mGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        mToolBar = (Toolbar)v.findViewById(R.id.toolbar);

        return  v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mUseActionBar){
            initToolBar();
        }
        else{
            mToolBar.setVisibility(View.GONE);
        }

        // Fetch from the server if this group was never fetched or the last fetch is older than two minutes
        if(!mLastCheckTimes.containsKey(mGroup.mGroupID) || Calendar.getInstance().getTimeInMillis() - mLastCheckTimes.get(mGroup.mGroupID) > 2 * 60 * 1000){
            // Example: with a stored time of 1,000,000 and a current time of 1,090,000, the gap is
            // 90,000 ms, which is not above 120,000, so no fetch runs; at 1,120,001 the fetch
            // starts.
            new getUsers(SessionManager.getAuthKey(getContext()), mGroup).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Shows the stored users at once; when a fetch was started, its onPostExecute calls
        // displayUsers again with the new data.
        displayUsers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_useroverview, menu);

        final SearchView searchView = (SearchView)menu.findItem(R.id.menu_search).getActionView();

        // Filters on submit and on every keystroke; returning false leaves SearchView's default
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The adapter is null until displayUsers has run.
                if(mUserAdapter != null) {
                    mUserAdapter.getFilter().filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(mUserAdapter != null) {
                    mUserAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){
            // The up arrow enabled in initToolBar acts as back; the item is still passed on to
            // super.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == OPEN_USER && resultCode == Activity.RESULT_OK){
            parseUserActivityResult(data);
        }
    }

    private void parseUserActivityResult(Intent theIntent){
        if(theIntent != null) {
            // A missing start_chat extra counts as false; a missing user_ID extra yields 0, which
            // the check below discards.
            boolean startChat = theIntent.getBooleanExtra("start_chat", false);

            if(startChat){
                int userID = theIntent.getIntExtra("user_ID", 0);

                if (userID > 0 && mListener != null) {
                    mListener.openChat(userID);
                }
            }
        }
    }

    private void startUserActivity(User user) {
        if(user != null) {
            // The user is handed to UserActivity through its static setter rather than through
            // intent extras.
            UserActivity.setUser(user);
            Intent userActivityIntent = new Intent(getActivity(), UserActivity.class);
            startActivityForResult(userActivityIntent, OPEN_USER);
        }
    }

    private void displayUsers(){
        // Each call builds a new adapter, so any active search filter is dropped and the full
        // sorted list is shown again.
        mUsers = mDataSource.getUsersOfGroup(mGroup.mGroupID, mYourUserID);

        mUserAdapter = new UserAdapter(mUsers, getContext());
        mRecyclerViewUsers.setAdapter(mUserAdapter);
    }

    private void initToolBar() {
        try {
            // The cast fails when the host is not an AppCompatActivity; the catch then only prints
            // the stack trace and leaves the toolbar unconfigured.
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            activity.setSupportActionBar(mToolBar);
            ActionBar bar = activity.getSupportActionBar();

            if(bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * mValues holds the full list and mValuesToDisplay holds the sorted, filtered view of it;
     * every adapter position refers to mValuesToDisplay.
     */
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> implements Filterable{

        private LayoutInflater mInflater;
        /**
         * Read by position in onBindViewHolder to set each row's activated state.
         */
        private SparseBooleanArray mSelectedItems;

        private List<User> mValues;
        private List<User> mValuesToDisplay;

        private UserFilter mFilter;

        private UserAdapter(List<User> theValues, Context context){
            mInflater = LayoutInflater.from(context);
            mSelectedItems = new SparseBooleanArray();
            mValues = theValues;
            // A copy is made so that sorting it does not reorder the caller's list;
            // Collections.sort needs User to be Comparable.
            mValuesToDisplay = new ArrayList<User>(mValues.size());

            for (User u : mValues) {
                mValuesToDisplay.add(u);
            }

            Collections.sort(mValuesToDisplay);

            mFilter = new UserFilter();
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.row_user, parent, false);

            // A single listener serves every row; it looks up the row's position only at click
            // time.
            v.setOnClickListener(mOnItemClickListener);

            return new UserHolder(v);
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            User value = mValuesToDisplay.get(position);

            holder.mTextViewUsername.setText(value.mUsername);
            holder.mTextViewEmail.setText(value.mEmail);
            // The default picture is set before loading starts so that a recycled row does not
            // keep the previous user's picture while the new one loads.
            holder.mImageViewProfilePicture.setImageResource(R.drawable.defaultprofilepicture);

            new IconLoader(value, holder.mImageViewProfilePicture, true, value.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            holder.itemView.setActivated(mSelectedItems.get(position, false));
        }

        @Override
        public int getItemCount() {
            return mValuesToDisplay.size();
        }

        View.OnClickListener mOnItemClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // NO_POSITION is returned for a row that is being removed or is not yet laid out,
                // and such clicks are ignored.
                int itemPosition = mRecyclerViewUsers.getChildAdapterPosition(view);
                if(itemPosition != RecyclerView.NO_POSITION) {
                    startUserActivity(mValuesToDisplay.get(itemPosition));
                }
            }
        };

        class UserHolder extends RecyclerView.ViewHolder{
            TextView mTextViewUsername;
            TextView mTextViewEmail;
            ImageView mImageViewProfilePicture;

            UserHolder(View itemView) {
                super(itemView);
                mTextViewUsername = (TextView)itemView.findViewById(R.id.textViewUsername);
                mTextViewEmail = (TextView)itemView.findViewById(R.id.textViewEmail);
                mImageViewProfilePicture = (ImageView)itemView.findViewById(R.id.imageViewProfilePicture);
            }
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * Filter runs performFiltering on a worker thread and publishResults on the main thread.
         * Matching is a case-insensitive username prefix: the query "an" matches "Anna" and
         * "andre" but not "Joan".
         */
        private class UserFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // An empty query returns a copy of mValues, so the sort below reorders only the
                // copy.
                if(constraint == null || constraint.length() == 0){
                    results.values = new ArrayList<User>(mValues);
                    results.count = mValues.size();
                }
                else{
                    List<User> users = new ArrayList<User>();

                    for(User u : mValues) {

                        if(u.mUsername.toLowerCase().startsWith(constraint.toString().toLowerCase())){
                            users.add(u);
                        }
                    }

                    results.values = users;
                    results.count = users.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, a fresh empty list is used instead of results.values.
                if(results.count == 0){
                    mValuesToDisplay = new ArrayList<User>();
                    notifyDataSetChanged();
                }
                else{
                    mValuesToDisplay = (List<User>)results.values;
                    // Sorting here also orders the copy made for an empty query, because the full
                    // list is restored unsorted.
                    Collections.sort(mValuesToDisplay);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns on the refresh spinner, fetches the group's users and stores them in the background,
     * then hides the spinner and rebuilds the list. It returns 0 on success, and 1 when the
     * response is null or an exception is thrown.
     */
    private class getUsers extends AsyncTask<JSONObject, String, Integer> {

        private String mSessionKey;
        /**
         * Captured at construction, so the fetch uses the group that was current when the task was
         * created.
         */
        private Group mGroup;

        getUsers(String theSessionKey, Group theGroup){
            mSessionKey = theSessionKey;
            mGroup = theGroup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                mSwipeLayout.setRefreshing(true);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                int errorCode = 0;
                // A blocking POST on the background thread to the app-user URL, with a message
                // built from the session key and the group ID.
                JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createGetUsersOfGroup(mSessionKey, mGroup.mGroupID)).getResponseJSON();

                if (response != null) {
                    mUsers = JSONMessageParser.parseUsers(response);

                    // If parsing yields null, nothing is written and errorCode stays 0, so the
                    // fetch time is still recorded.
                    if(mUsers != null) {
                        // All links for the group are deleted and then recreated for each returned
                        // user, so users missing from the response lose their membership; existing
                        // user rows are updated rather than duplicated.
                        mDataSource.deleteUserGroupRecords(mGroup.mGroupID);
                        for (User u : mUsers) {
                            if (mDataSource.doesUserExist(u.mUserID)) {
                                mDataSource.updateUser(u);
                            } else {
                                mDataSource.createUser(u);
                            }

                            mDataSource.createUserGroup(u.mUserID, mGroup.mGroupID);
                        }
                    }
                } else {
                    errorCode = 1;
                }

                return errorCode;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // Reached only after an exception in the block above.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);

            try {
                mSwipeLayout.setRefreshing(false);

                // Runs even after a failure, and then shows whatever is stored locally.
                displayUsers();

                // Stored only after a successful fetch, so a failed fetch does not defer the
                // automatic refetch.
                if (errorCode == 0) {
                    mLastCheckTimes.put(mGroup.mGroupID, Calendar.getInstance().getTimeInMillis());
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }
}
