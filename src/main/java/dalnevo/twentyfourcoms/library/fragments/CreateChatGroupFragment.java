/*
 * Lets the user name a new chat group made up of a list of users that the caller supplies, and
 * asks the chat websocket to create it. The list is shown in a RecyclerView through the inner
 * adapter, which fills each row and loads its profile picture in the background. A click on the
 * button checks the name and copies the user ids. The inner AsyncTask then disables the form,
 * calls the websocket on a pool thread and re-enables the form. It reports the new group to
 * CreateChatGroupListener, or shows a toast when the websocket returns null.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.InputHelper;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.model.User;

import java.util.List;

public class CreateChatGroupFragment extends Fragment {

    //User ID
    private int mUserID;

    //UI
    private EditText mEditTextChatGroupName;
    /**
     * Turned off while a create request runs and turned on again when it finishes, together with
     * the name field.
     */
    private Button mButtonCreateChatGroup;
    private RecyclerView mRecyclerViewUsers;
    private Toolbar mToolBar;

    //Users for the chat group
    private List<User> mUsers;

    //Chat websocket
    private ChatWebSocket mChatWebSocket;

    //Listener
    private CreateChatGroupListener mListener;

    /**
     * Sets the websocket, listener and users straight on the instance rather than through
     * arguments. A copy that the system rebuilds with the default constructor therefore starts
     * with all three fields null.
     */
    public static CreateChatGroupFragment newInstance(ChatWebSocket chatWebSocket, CreateChatGroupListener listener, List<User> users){
        CreateChatGroupFragment createChatGroupFragment = new CreateChatGroupFragment();
        createChatGroupFragment.mListener=listener;
        createChatGroupFragment.mUsers=users;
        createChatGroupFragment.mChatWebSocket=chatWebSocket;

        return createChatGroupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the user id from the session each time the fragment is created. It also turns on
        // the options menu so that the toolbar's up arrow reaches onOptionsItemSelected.
        super.onCreate(savedInstanceState);

        //Get the user id
        mUserID = SessionManager.getUserID(getActivity());

        //We have options
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views and wires the button here; the adapter and toolbar are set up in
        // onViewCreated, once the view has been returned.
        View v = inflater.inflate(R.layout.fragment_createchatgroup, container, false);
        mEditTextChatGroupName =(EditText)v.findViewById(R.id.editTextGroupName);
        mButtonCreateChatGroup =(Button)v.findViewById(R.id.buttonCreatGroup);
        mRecyclerViewUsers=(RecyclerView)v.findViewById(R.id.recyclerViewUsers);
        mToolBar=(Toolbar)v.findViewById(R.id.toolbar);

        //Create layout manager for the recycler view
        mRecyclerViewUsers.setLayoutManager(new LinearLayoutManager(getActivity()));

        //Create the chat group when the button is clicked
        mButtonCreateChatGroup.findViewById(R.id.buttonCreatGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Validate input before creating group
                if(validateInput()){
                    //Copy out the user ids from the mUsers array
                    int[] userIDs = new int[mUsers.size()];
                    // Copies the ids in list order on the UI thread, so the background task never
                    // touches mUsers; for example, users with ids 4, 7 and 9 give the array [4, 7,
                    // 9].
                    for (int i = 0; i < mUsers.size(); i++) {
                        userIDs[i]=mUsers.get(i).mUserID;
                    }
                    //Create the chat group in the background
                    new createChatGroup(mEditTextChatGroupName.getText().toString(), userIDs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Shows the same list that was passed to newInstance; rows are not added or removed
        // anywhere in this fragment.
        super.onViewCreated(view, savedInstanceState);

        //Set the adapter for the recycler view
        mRecyclerViewUsers.setAdapter(new UserAdapter(mUsers, getActivity()));

        //Tool bar stuff
        initToolBar();
    }

    //Hide keyboard on pause
    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard, which the name field may have opened, so that it does not stay
        // up after the fragment leaves the screen.
        InputHelper.hideKeyBoardOfViewWidthFocus(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initToolBar(){
        // The cast fails when the host is not an AppCompatActivity; that exception, and a null
        // activity, are caught and only logged, leaving the toolbar without an up button.
        try {
            AppCompatActivity compatActivity = (AppCompatActivity)getActivity();
            compatActivity.setSupportActionBar(mToolBar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(CreateChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }

    //Back button pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the system back button; the item is still passed to super, and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    //Validates user input before attempting to create chat group
    private boolean validateInput(){
        // Only an exactly empty name fails and shows a toast; a name made only of spaces passes.
        boolean valid = false;

        //Check if a name was supplied
        if(mEditTextChatGroupName.getText().toString().equals("")){
            ToastWrapper.displayMessage(getActivity(), R.string.message_creategroup_noname, Toast.LENGTH_SHORT);
            valid=false;
        }
        else {
            valid=true;
        }

        return valid;
    }

    private void enableInterface(){
        // Posts the change to the UI thread. If the fragment has been detached, getActivity()
        // returns null, and the resulting exception is caught and logged instead of crashing.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButtonCreateChatGroup.setEnabled(true);
                    mEditTextChatGroupName.setEnabled(true);
                }
            });
        } catch (Exception e) {
            Log.e(CreateChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }

    private void disableInterface(){
        // Works like enableInterface but turns the button and name field off; it is called from
        // onPreExecute, before the background call starts.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mButtonCreateChatGroup.setEnabled(false);
                    mEditTextChatGroupName.setEnabled(false);
                }
            });
        } catch (Exception e) {
            Log.e(CreateChatGroupFragment.class.getSimpleName(), e.toString());
        }
    }

    //Create a chat group that contains the users in mUsers
    private class createChatGroup extends AsyncTask<String, String, ChatGroup>{

        /**
         * The group name and ids are captured when the task is built, so doInBackground reads no
         * views.
         */
        private int[] mUserIDs;
        private String mGroupName;

        createChatGroup(String groupName, int[] mUserIDs){
            this.mGroupName=groupName;
            this.mUserIDs=mUserIDs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the form before the request goes out stops a second tap from starting
            // another create while this one runs.
            disableInterface();
        }

        @Override
        protected ChatGroup doInBackground(String... params) {
            // Runs on a pool thread and waits for the websocket's result. It passes group id 0 and
            // private flag false, and returns null when creation fails.
            return mChatWebSocket.createChatGroup(mGroupName, 0, false, mUserIDs);
        }

        @Override
        protected void onPostExecute(ChatGroup chatGroup) {
            super.onPostExecute(chatGroup);

            // Re-enabled on both success and failure, so the user can retry after a failed
            // attempt.
            enableInterface();

            // A null group is the only failure signal; the toast uses getContext(), which can be
            // null once the fragment has detached.
            if(chatGroup==null){
                ToastWrapper.displayMessage(getContext(), R.string.message_createchatgroup_failed, Toast.LENGTH_LONG);
            }
            else {
                // The listener is set only by newInstance, so a recreated fragment has none and
                // the new group is then not reported.
                if (mListener != null)
                    mListener.onChatGroupCreated(chatGroup);
            }
        }
    }

    /**
     * Implemented by the host to receive the group the websocket created; it is called on the UI
     * thread from onPostExecute.
     */
    public interface CreateChatGroupListener{
        void onChatGroupCreated(ChatGroup chatGroup);
    }

    //User adapter for recycler view
    private class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> {

        private List<User> mValues;
        private LayoutInflater mInflater;
        private Context mContext;

        UserAdapter(List<User> mValues, Context context){
            // Keeps a reference to the list it is given rather than a copy, so the row count
            // follows that list.
            this.mInflater=LayoutInflater.from(context);
            this.mValues=mValues;
            this.mContext=context;
        }

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.row_user, parent, false);
            return new UserHolder(v);
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            User user = mValues.get(position);

            //Set the username and email
            holder.mTextViewUsername.setText(user.mUsername);
            holder.mTextViewEmail.setText(user.mEmail);

            //Set the default image, then load the profile picture in the background
            holder.mImageViewProfilePicture.setImageResource(R.drawable.defaultprofilepicture);
            // The default picture is set first so that a recycled row does not keep the previous
            // user's picture until this loader finishes. Each bind starts a new loader on the
            // thread pool.
            IconLoader loader = new IconLoader(user, holder.mImageViewProfilePicture, true, user.mFacebookID);
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public int getItemCount() {
            // The row count is the list size, so an empty list shows no rows.
            return mValues.size();
        }

        class UserHolder extends RecyclerView.ViewHolder {

            TextView mTextViewUsername;
            ImageView mImageViewProfilePicture;
            TextView mTextViewEmail;

            UserHolder(View itemView) {
                super(itemView);

                // Views are looked up once per holder, and each bind reuses them.
                mTextViewUsername=(TextView)itemView.findViewById(R.id.textViewUsername);
                mTextViewEmail=(TextView)itemView.findViewById(R.id.textViewEmail);
                mImageViewProfilePicture=(ImageView) itemView.findViewById(R.id.imageViewProfilePicture);
            }
        }
    }
}
