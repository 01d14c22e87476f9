/*
 * Shows a loading layout while a chat group is created through the chat websocket in the
 * background. The first view creation starts the request once, and the result goes to
 * CreatingChatGroupFragmentListener, including null when there is no socket or creation fails.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;

public class CreatingChatGroupFragment extends Fragment {

    private String mDescription;
    private int mGroupID;
    private boolean mPrivateGroup;
    private int[] mUserIDs;
    private CreatingChatGroupFragmentListener mListener;
    private ChatWebSocket mChatWebSocket;
    /**
     * Guards against starting the request again when the view is rebuilt; it lives only on this
     * instance and is not saved in the state bundle.
     */
    private boolean mCreateStarted;

    public interface CreatingChatGroupFragmentListener{
        void onChatGroupCreated(ChatGroup chatGroup);
    }

    /**
     * Every value, including the listener and socket, is set directly on the instance, so a copy
     * rebuilt by the system has them null or 0.
     */
    public static CreatingChatGroupFragment newInstance(ChatWebSocket webSocket, String description, int groupID, boolean privateGroup, int[] userIDs, CreatingChatGroupFragmentListener listener){
        CreatingChatGroupFragment creatingChatGroupFragment = new CreatingChatGroupFragment();

        creatingChatGroupFragment.mDescription=description;
        creatingChatGroupFragment.mGroupID=groupID;
        creatingChatGroupFragment.mPrivateGroup=privateGroup;
        creatingChatGroupFragment.mUserIDs=userIDs;
        creatingChatGroupFragment.mListener=listener;
        creatingChatGroupFragment.mChatWebSocket=webSocket;

        return creatingChatGroupFragment;
    }

    //Called to have the fragment instantiate it's user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is only a loading screen; the fragment reads no views from it.
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The request starts the first time the view is created. Recreating the view does not
        // send createChatGroup again.
        super.onViewCreated(view, savedInstanceState);

        //Create a new chat group
        if(!mCreateStarted){
            mCreateStarted=true;
            new createChatGroup().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //Creates a new chat group in the background
    private class createChatGroup extends AsyncTask<String, String, ChatGroup>{

        @Override
        protected ChatGroup doInBackground(String... params) {
            // Without a socket the task returns null rather than throwing.
            if (mChatWebSocket == null) {
                return null;
            }
            return mChatWebSocket.createChatGroup(mDescription, mGroupID, mPrivateGroup, mUserIDs);
        }

        @Override
        protected void onPostExecute(ChatGroup chatGroup) {
            super.onPostExecute(chatGroup);
            // The listener also receives null, so callers must handle a failed creation
            // themselves.
            if(mListener!=null)
                mListener.onChatGroupCreated(chatGroup);
        }
    }
}
