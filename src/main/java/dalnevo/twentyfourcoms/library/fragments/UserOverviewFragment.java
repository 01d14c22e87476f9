/*
 * Shows a list of users for the current session user, narrows it by username prefix through the
 * search box, and lets several rows be picked and handed to a listener. onViewCreated reads users
 * from the local data source and fetches from the server only when that list is empty; a swipe
 * always fetches. The getUsers task posts a getUsers message. On success it replaces the
 * fragment's user list with the parsed reply and saves each user to the data source. After any
 * result the list view is rebuilt. Tapping a row toggles it and opens an action mode whose
 * create-chat item sends the selected users to the listener.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import dalnevo.twentyfourcoms.library.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The task, the adapter and the action mode callback all read and replace the shared fields
 * mUsers, mAdapter and mActionMode.
 */
public class UserOverviewFragment extends Fragment
{

    private SwipeRefreshLayout mSwipeLayout;
    public RecyclerView mRecyclerViewUsers;
    private Toolbar mToolBar;

    public UserOverviewListener mListener;

    /**
     * Replaced as a whole: in onViewCreated from the data source, and in getUsers from the server
     * reply. Each displayUsers call builds its adapter from whichever list this field then holds.
     */
    public List<User> mUsers;
    public UserAdapter mAdapter;
    /**
     * Non-null only while the selection action mode is open. onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mActionMode;

    private TwentyFourDataSource mDataSource;

    public static UserOverviewFragment newInstance(TwentyFourDataSource dataSource, List<User> users, UserOverviewListener listener)
    {
        UserOverviewFragment fragment = new UserOverviewFragment();
        // onViewCreated overwrites these users with the data source's list, so they matter only
        // until then.
        fragment.mUsers = users;
        fragment.mListener = listener;
        fragment.mDataSource = dataSource;
        return fragment;
    }

    public UserOverviewFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_useroverview,container,false);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mToolBar = (Toolbar)v.findViewById(R.id.toolbar);
        mRecyclerViewUsers = (RecyclerView) v.findViewById(R.id.recyclerViewUsers);
        mRecyclerViewUsers.setLayoutManager(new LinearLayoutManager(getActivity()));
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                loadUsers();
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Read by the session's user ID. The stored copy shows first, so the list is filled while
        // any network fetch runs.
        mUsers = mDataSource.getUsers(SessionManager.getUserID(getContext()));
        displayUsers();
        initToolBar();
        // Only an empty stored list triggers a fetch here; otherwise a swipe is needed to refresh.
        if(mUsers.size() == 0)
        {
            loadUsers();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen closes any keyboard the search box opened.
        hideKeyboard();
    }

    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initToolBar()
    {
        try
        {
            // The cast requires an AppCompatActivity host. Any exception is printed and the
            // toolbar is not installed.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolBar);
            if(activity.getSupportActionBar() != null)
            {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        catch(Exception ex){ex.printStackTrace();}
    }

    private void loadUsers()
    {
        // Runs on the thread pool instead of AsyncTask's default serial executor, so it does not
        // queue behind other tasks.
        new getUsers(SessionManager.getAuthKey(getContext())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new JSONObject[] {});
    }

    /******************************************************
     *                      INTERFACES                    *
     ******************************************************/
    public interface UserOverviewListener
    {
        /**
         * Called from the action mode's create-chat item, with the selected users in the order of
         * the full list.
         */
        void onUserSelected(List<User> selectedUsers);
    }

    private void displayUsers()
    {
        try
        {
            // Posts to the UI thread so this can be called from the task or the lifecycle. The
            // catch covers only the posting call, such as a null activity after detach.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // A fresh adapter on each call, so the current selection and any search filter
                    // are dropped and the full list shows sorted.
                    mAdapter = new UserAdapter(mUsers, getActivity());
                    mRecyclerViewUsers.setAdapter(mAdapter);
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item's action view is a SearchView. Every keystroke and each submit run the
        // adapter's filter.
        inflater.inflate(R.menu.menu_useroverview, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        SearchView sv = (SearchView) menuItem.getActionView();
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // mAdapter stays null until the first displayUsers runnable has run.
                if(mAdapter != null)
                {
                    mAdapter.getFilter().filter(query);
                }

                // Returning false leaves the SearchView's own submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                if(mAdapter != null)
                {
                    mAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home)
        {
            // Ending the action mode first clears the selection and restores the toolbar through
            // onDestroyActionMode.
            if(mActionMode != null)
            {
                mActionMode.finish();
            }
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    /******************************************************
     *                     ASYNC TASKS                    *
     ******************************************************/
    private class getUsers extends AsyncTask<JSONObject,String,Integer>
    {
        private String mSessionKey;
        getUsers(String sessionKey)
        {
            mSessionKey = sessionKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
            // Posted to the view's message queue rather than set directly, so the change runs
            // after work already queued for the view.
            mSwipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(true);
                }
            });
        }catch(Exception ex){ex.printStackTrace();}
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try
            {
                JSONObject responseJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createMessage(mSessionKey,"getUsers",null)).getResponseJSON();
                if(responseJSON != null)
                {
                    boolean success = responseJSON.getBoolean("success");
                    if(success)
                    {
                        // Assigns the fragment's mUsers from the worker thread. The UI picks up
                        // the new list when onPostExecute calls displayUsers.
                        mUsers = JSONMessageParser.parseUsers(responseJSON);
                        if(mUsers != null)
                        {
                            for(User user: mUsers)
                            {
                                // Each user is saved by ID, so a user already stored is updated
                                // rather than created again.
                                if (mDataSource.doesUserExist(user.mUserID))
                                {
                                    mDataSource.updateUser(user);
                                } else
                                {
                                    mDataSource.createUser(user);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A failed reply returns the server's error value and leaves mUsers as it
                        // was.
                        return responseJSON.getInt("error");
                    }
                }
                else
                {
                    return 1;
                }
            }
            catch (Exception e)
            {
                return 1;
            }
            // Returns 0 on success and 1 when there is no reply or anything throws.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            try{
            mSwipeLayout.setRefreshing(false);
            // Runs whatever the result, so after a failure the list is rebuilt from the unchanged
            // mUsers, and the selection is still dropped.
            displayUsers();
        }catch(Exception ex){ex.printStackTrace();}
        }
    }
    /******************************************************
     *                    END ASYNC TASKS                 *
     ******************************************************/


    /******************************************************
     *                    ACTION MODE                     *
     ******************************************************/
    private ActionMode.Callback mActionModeListener = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Fills the contextual bar with the create-chat menu; returning true lets the mode
            // start.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_createchat,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // False tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Only the create-chat item is handled. Any other item returns false and leaves the
            // mode open.
            boolean consumed = false;
            if(item.getItemId() == R.id.menu_createchat)
            {
                if(mListener != null)
                {
                    mListener.onUserSelected(mAdapter.getSelectedItems());
                }
                // Finishing the mode leads to onDestroyActionMode, which resets the selection and
                // toolbar.
                mActionMode.finish();
                consumed = true;
            }

            return consumed;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Every way the mode ends (create-chat, back or home) lands here, so the reset is done
            // in one place.
            if(mAdapter != null)
            {
                mAdapter.clearSelections();
            }

            if(mToolBar != null)
            {
                mToolBar.setVisibility(View.VISIBLE);
            }
            // Cleared so that the next row tap starts a new mode.
            mActionMode = null;
        }
    };
    /******************************************************
     *                  END ACTIONMODE                    *
     ******************************************************/

    /******************************************************
     *           USER ADAPTER                             *
     ******************************************************/
    public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> implements Filterable
    {
        /**
         * One filter per adapter. It reads mValues and swaps in a new mValuesToDisplay.
         */
        private UserFilter mFilter;
        /**
         * Keys are user IDs, so a selection outlives a search; a present key means selected.
         */
        private SparseBooleanArray mSelectedItems;

        /**
         * Shared by all rows. It toggles the tapped row. On a tap with no mode open, it also
         * starts the action mode and hides the toolbar so the contextual bar takes its place.
         */
        View.OnClickListener mOnItemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int itemPosition = mRecyclerViewUsers.getChildAdapterPosition(view);
                if(itemPosition == RecyclerView.NO_POSITION)
                {
                    return;
                }
                toggleSelection(itemPosition);
                if(mActionMode == null)
                {
                    mActionMode = getActivity().startActionMode(mActionModeListener);
                    mToolBar.setVisibility(View.GONE);
                }
            }
        };

        /**
         * mValues is the full list in the order it was given. mValuesToDisplay is a sorted copy or
         * a filtered subset, and row positions refer to it.
         */
        private List<User> mValues;
        private List<User> mValuesToDisplay;

        private LayoutInflater mInflater;

        private UserAdapter(List<User> values, Context context)
        {
            mInflater = LayoutInflater.from(context);
            mSelectedItems = new SparseBooleanArray();
            mValues = values;
            // A separate list, so sorting and filtering never reorder mValues. The sort uses
            // User's own ordering.
            mValuesToDisplay = new ArrayList<User>(mValues.size());
            for(User u: mValues)
            {
                mValuesToDisplay.add(u);
            }
            Collections.sort(mValuesToDisplay);
            mFilter = new UserFilter();
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = mInflater.inflate(R.layout.row_user,parent,false);
            v.setOnClickListener(mOnItemClickListener);
            return new UserHolder(v);
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position)
        {
            User value = mValuesToDisplay.get(position);
            holder.mTextViewUsername.setText(value.mUsername);
            holder.mTextViewEmail.setText(value.mEmail);
            // Holders are reused, so the default picture is set first and the icon load replaces
            // it when it is done. Without this step, a recycled row shows the previous user's
            // picture in the meantime.
            holder.mImageViewProfilePicture.setImageResource(R.drawable.defaultprofilepicture);
            new IconLoader(value,holder.mImageViewProfilePicture,true,value.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new JSONObject[] {});
            // A row is marked activated when its user ID is in the selection.
            holder.itemView.setActivated(mSelectedItems.get(value.mUserID,false));
        }

        @Override
        public int getItemCount()
        {
            return mValuesToDisplay.size();
        }

        private void toggleSelection(int pos)
        {
            // Example: if position 2 of the shown list holds user 17, key 17 flips and only row 2
            // is redrawn.
            int userID = mValuesToDisplay.get(pos).mUserID;
            if(mSelectedItems.get(userID,false))
            {
                mSelectedItems.delete(userID);
            }
            else
            {
                mSelectedItems.put(userID,true);
            }
            notifyItemChanged(pos);
        }

        private void clearSelections()
        {
            mSelectedItems.clear();
            // Every row is redrawn, since any of them may have been selected.
            notifyDataSetChanged();
        }

        private List<User> getSelectedItems()
        {
            List<User> items = new ArrayList<User>(mSelectedItems.size());
            // Users come back in the order of the full list.
            for(User user : mValues)
            {
                if(mSelectedItems.get(user.mUserID,false))
                {
                    items.add(user);
                }
            }
            return items;
        }


        @Override
        public Filter getFilter() {
            return mFilter;
        }

        class UserHolder extends RecyclerView.ViewHolder
        {
            TextView mTextViewUsername;
            TextView mTextViewEmail;
            ImageView mImageViewProfilePicture;

            UserHolder(View itemView)
            {
                super(itemView);
                mTextViewUsername = (TextView) itemView.findViewById(R.id.textViewUsername);
                mTextViewEmail = (TextView) itemView.findViewById(R.id.textViewEmail);
                mImageViewProfilePicture = (ImageView) itemView.findViewById(R.id.imageViewProfilePicture);
            }
        }

        private  class UserFilter extends Filter
        {

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                if(constraint == null || constraint.length() == 0)
                {
                    // An empty query hands back a copy of mValues, so the sort in publishResults
                    // leaves mValues itself untouched.
                    results.values = new ArrayList<User>(mValues);
                    results.count = mValues.size();
                }
                else
                {
                    List<User> users = new ArrayList<User>();
                    for(User u: mValues)
                    {
                        // A case-insensitive prefix test on the username: "jo" keeps "John" and
                        // "JOANNA" but not "Ben Jones".
                        if(u.mUsername.toLowerCase().startsWith(constraint.toString().toLowerCase()))
                        {
                            users.add(u);
                        }
                    }

                    results.values = users;
                    results.count = users.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // With no matches, the displayed list is emptied and redrawn. An empty query over
                // an empty mValues also takes this path.
                if(results.count == 0)
                {
                    mValuesToDisplay = (List<User>)results.values;
                    notifyDataSetChanged();
                }
                else
                {
                    mValuesToDisplay = (List<User>)results.values;
                    // Sorts the new list built in performFiltering, so mValues keeps its order.
                    Collections.sort(mValuesToDisplay);
                    notifyDataSetChanged();
                }
            }
        }
    }
    /******************************************************
     *                  END USER ADAPTER                  *
     ******************************************************/
}
