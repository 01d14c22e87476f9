/*
 * Lists the user's chat groups in a RecyclerView and keeps that list in step with a ChatWebSocket.
 * The list lives in a static ChatGroups object that onCreate replaces, and every change to it is
 * made under one ReentrantLock; the adapter is then told which rows changed, on the UI thread.
 * onResume registers the socket listener and a local broadcast receiver and merges the socket's
 * groups into the list, and onPause undoes both registrations. Swipe-to-refresh and the group
 * broadcasts ask the socket for groups in a background task and merge again afterwards. Socket
 * callbacks apply single messages, group additions and removals directly.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatGroupAdapter;
import dalnevo.twentyfourcoms.library.chat.ChatGroups;
import dalnevo.twentyfourcoms.library.chat.ChatMessage;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class MessageCenterFragment extends Fragment {
    private RecyclerView mRecyclerViewChatGroups;
    private ChatGroupAdapter mChatGroupAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Static, so every instance shares one list; each onCreate replaces it with an empty
     * ChatGroups, which reloadChatGroups refills in onResume.
     */
    private static ChatGroups mChatGroups;
    private ChatWebSocket mChatWebSocket;
    /**
     * Guards mChatGroups against socket callbacks and UI-thread updates. It is reentrant, so
     * onChatMessagesReceived can call reloadChatGroups, and onChatMessageReceived can call
     * resetChatGroups, while already holding it.
     */
    private ReentrantLock mChatGroupsLock;
    private MessageCenterListener mListener;
    /**
     * The socket and listener are kept in fields, not arguments; either may be null, and the code
     * checks the socket before most uses.
     */
    public static MessageCenterFragment newInstance(ChatWebSocket chatWebsocket,MessageCenterListener listener){
        MessageCenterFragment messageCenterFragment = new MessageCenterFragment();
        messageCenterFragment.mChatWebSocket = chatWebsocket;
        messageCenterFragment.mListener = listener;
        return messageCenterFragment;
    }
    public MessageCenterFragment(){
        super();
        // Created in the constructor so the lock exists before any lifecycle or socket callback
        // can use it.
        mChatGroupsLock = new ReentrantLock();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mChatGroups = new ChatGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_messagecenter, container, false);

        mRecyclerViewChatGroups = (RecyclerView)v.findViewById(R.id.listViewMessages);
        mRecyclerViewChatGroups.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // A swipe asks the socket for fresh groups; the spinner is turned off in
        // GetChatGroups.onPostExecute.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadChatGroups();
            }
        });
        v.findViewById(R.id.floatingActionButtonNewChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewChat();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter wraps the shared mChatGroups object and marks groups using the stored user
        // ID. Clicks are forwarded only when both the listener and the group are non-null.
        mChatGroupAdapter = new ChatGroupAdapter(mChatGroups, getActivity(), SessionManager.getUserID(getActivity()), mRecyclerViewChatGroups, new ChatGroupAdapter.ChatGroupAdapterListener() {
            @Override
            public void onChatGroupClick(ChatGroup chatGroup) {
                if (mListener != null && chatGroup != null){
                    mListener.onChatGroupClick(chatGroup);
                }
            }
        });
        mRecyclerViewChatGroups.setAdapter(mChatGroupAdapter);

    }

    /**
     * onResume assumes onViewCreated has already built the adapter. Registrations made here are
     * matched one for one in onPause, so the fragment gets no socket or broadcast events while
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mChatWebSocket != null){
            mChatWebSocket.addChatWebSocketListener(mChatWebSocketListener);
        }

        // Merges in any changes the socket saw while the fragment was paused, then redraws every
        // row.
        reloadChatGroups();
        mChatGroupAdapter.notifyDataSetChanged();
        BroadCastHelper.registerLocalBroadCastReceiver(getActivity(), mGroupUpdatedBroadCastReceiver, createGroupIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mChatWebSocket != null){
            mChatWebSocket.removeChatWebSocketListener(mChatWebSocketListener);
        }
        BroadCastHelper.unregisterLocalBroadCastReceiver(getActivity(), mGroupUpdatedBroadCastReceiver);
    }


    /**
     * Any of the three group broadcasts triggers a full refresh from the socket, not a local edit.
     */
    private BroadcastReceiver mGroupUpdatedBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadChatGroups();
        }
    };

    private IntentFilter createGroupIntentFilter(){
        // Matches the group added, removed and authorized broadcasts sent through BroadCastHelper.
        IntentFilter intentFilter = new IntentFilter("dalnevo.24coms.groupadded");
        intentFilter.addAction("dalnevo.24coms.groupremoved");
        intentFilter.addAction("dalnevo.24coms.groupauthorized");
        return intentFilter;
    }


    /**
     * Merges the socket's group list into the local one without replacing objects the adapter
     * already holds. For example, with socket groups {1,2} and local groups {2,3}, group 2 gets
     * the socket's description, history flag, unread count and last message, group 1 is appended,
     * and group 3 is removed; the list is then sorted. With no socket it returns early, still
     * releasing the lock in finally.
     */
    private void reloadChatGroups() {
        mChatGroupsLock.lock();

        try {
            if (mChatWebSocket == null) {
                return;
            }
            List<ChatGroup> chatGroups = mChatWebSocket.getChatGroups();

            for (ChatGroup chatGroup : chatGroups) {
                ChatGroup chatGroupInList = mChatGroups.getChatGroup(chatGroup.mChatGroupID);

                if (chatGroupInList != null) {
                    chatGroupInList.mDescription = chatGroup.mDescription;
                    chatGroupInList.mHistoryLoaded = chatGroup.mHistoryLoaded;
                    chatGroupInList.setUnreadMessageCount(chatGroup.getUnReadMessageCount());
                    chatGroupInList.setLastChatMessage(chatGroup.getLastChatMessage());
                } else {
                    mChatGroups.add(chatGroup);
                }
            }

            //Check if some need to be removed
            List<Integer> chatGroupIDsRemoved = new ArrayList<Integer>();
            for (ChatGroup chatGroup : mChatGroups) {
                boolean inList = false;
                for (ChatGroup chatGroupCompare : chatGroups) {
                    if (chatGroup.mChatGroupID == chatGroupCompare.mChatGroupID) {
                        inList = true;
                    }
                }

                if (!inList) {
                    chatGroupIDsRemoved.add(chatGroup.mChatGroupID);
                }
            }

            // Removed IDs are collected first and removed afterwards, so the list is not changed
            // while it is being iterated. Every collected ID came from the list, so its index
            // lookup finds it.
            for (Integer chatGroupID : chatGroupIDsRemoved) {
                mChatGroups.remove(mChatGroups.getIndexOfChatGroup(chatGroupID));
            }

            mChatGroups.sortOnLastMessageDate();
        }
        finally{
            mChatGroupsLock.unlock();
        }
    }

    /**
     * Appends under the lock; onChatGroupAdded relies on the new group being last when it notifies
     * the adapter.
     */
    private void addChatGroupToView(ChatGroup chatGroup){
        mChatGroupsLock.lock();
        try {
            mChatGroups.add(chatGroup);
        }
        finally{
            mChatGroupsLock.unlock();
        }
    }

    /**
     * Returns the position the group had before removal, or -1 when it was not in the list, so the
     * caller can notify the adapter of exactly that row.
     */
    private int removeChatGroupFromView(int chatGroupID){
        mChatGroupsLock.lock();
        int indexinList = -1;
        try {
            indexinList = mChatGroups.getIndexOfChatGroup(chatGroupID);
            if (indexinList != -1){
               mChatGroups.remove(indexinList);
                mChatGroupAdapter.setValues(mChatGroups);
            }

        }
        finally{
            mChatGroupsLock.unlock();
        }

        return indexinList;
    }

    /**
     * Drops all local groups and copies the socket's list unchanged. Unlike reloadChatGroups it
     * does not sort, and it expects a non-null socket.
     */
    private void resetChatGroups(){
        mChatGroupsLock.lock();
        try {
            mChatGroups.clear();
            mChatGroups.addAll(mChatWebSocket.getChatGroups());
        } finally {
            mChatGroupsLock.unlock();
        }
    }



    /**
     * Public so onResume and onPause can add and remove this same instance on the socket; only
     * message, group-added and group-removed events change the list.
     */
    public ChatWebSocket.ChatWebSocketListener mChatWebSocketListener = new ChatWebSocket.ChatWebSocketListener() {
        @Override
        public void onChatSocketReady() {
        }

        @Override
        public void onChatMessageReceived(int groupid, ChatMessage chatMessage) {
            // The sound plays for every incoming message, before the group is even looked up.
            ChatNotificationManager.notifyAlarmSoundOnly(getContext());

            mChatGroupsLock.lock();
            try {
                final int index = mChatGroups.getIndexOfChatGroup(groupid);
                // For a known group it updates the unread count and last message, then re-sorts.
                // For an unknown group it rebuilds the whole list from the socket and redraws
                // everything.
                if (index > -1){
                    ChatGroup chatGroup = mChatGroups.get(index);
                    chatGroup.increaseUnreadCount();
                    chatGroup.setLastChatMessage(chatMessage);
                    mChatGroups.sortOnLastMessageDate();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refreshes rows 0 through the group's old position; for example, an
                            // old index of 3 refreshes rows 0 to 3, which covers the rows the
                            // re-sort could have moved.
                            mChatGroupAdapter.notifyItemRangeChanged(0,index+1);
                        }
                    });
                }else{
                    resetChatGroups();
                    notifyChatGroupDataSetChanged();
                }
            } finally {
                mChatGroupsLock.unlock();
            }
        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onTypingStart(int chatGroupID, int userID) {

        }

        @Override
        public void onTypingStop(int chatGroupID, int userID) {

        }

        @Override
        public void onChatGroupRemoved(final int chatGroupID) {
            // The removal and the adapter notice both run on the UI thread, so the index passed to
            // notifyItemRemoved matches the list the adapter sees.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int index = removeChatGroupFromView(chatGroupID);
                    if (index != -1){
                        mChatGroupAdapter.notifyItemRemoved(index);
                    }
                }
            });
        }

        @Override
        public void onChatGroupUserAdded(int groupid, int userid) {

        }

        @Override
        public void onChatGroupUserRemoved(int groupid, int userid) {

        }

        @Override
        public void onChatGroupAdded(final ChatGroup chatgroup) {
            // The adapter gets the list again before being told of an insert at the last position,
            // which is where addChatGroupToView put the group.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addChatGroupToView(chatgroup);
                    mChatGroupAdapter.setValues(mChatGroups);
                    mChatGroupAdapter.notifyItemInserted(mChatGroups.size()-1);
                }
            });
        }

        @Override
        public void onChatMessageRemoved(int groupID, int messageID) {

        }

        @Override
        public void onAlarmStop() {

        }

        // Applies a batch of messages under one lock hold, then notifies the adapter once after
        // the lock is released.
        @Override
        public void onChatMessagesReceived(List<ChatMessage> chatMessages) {
            SparseIntArray updatedChatGroups = new SparseIntArray();
            mChatGroupsLock.lock();
            try {
                for(ChatMessage chatMessage:chatMessages){
                    updatedChatGroups.put(chatMessage.mGroupID, chatMessage.mGroupID);
                    // A message for an unknown group makes the list reload from the socket and
                    // ends the method. The rest of the batch is not applied message by message;
                    // the reload brings in the socket's state instead.
                    if (mChatGroups.getIndexOfChatGroup(chatMessage.mGroupID) > -1){
                        ChatGroup chatGroup = mChatGroups.getChatGroup(chatMessage.mGroupID);
                        chatGroup.setLastChatMessage(chatMessage);
                        chatGroup.increaseUnreadCount();
                    }else{
                        reloadChatGroups();
                        notifyChatGroupDataSetChanged();
                        return;
                    }
                }
                // The adapter is handed the list before sorting, so the notify below shows the
                // sorted order.
                mChatGroupAdapter.setValues(mChatGroups);
                mChatGroups.sortOnLastMessageDate();
            } finally {
                mChatGroupsLock.unlock();
            }
            notifyChatGroupDataSetChanged();
         }
    };

    /**
     * Does nothing once the fragment is detached, since there is then no activity to post to.
     */
    public void notifyChatGroupDataSetChanged(){
        try {
            if (isAdded()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChatGroupAdapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges from the socket and redraws on the UI thread; the adapter null check covers calls
     * made before onViewCreated.
     */
    public void reloadChatGroupAdapter(){
        try {
            if (isAdded()){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mChatGroupAdapter != null){
                            reloadChatGroups();
                            mChatGroupAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNewChat(){
        if (mListener != null){
            mListener.createNewChat();
        }
    }

    /**
     * The thread-pool executor lets the request run alongside other AsyncTasks instead of waiting
     * in the serial queue.
     */
    private void loadChatGroups(){
       try {
           new GetChatGroups().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
       } catch (Exception e) {
            e.printStackTrace();
       }
    }

    private class GetChatGroups extends AsyncTask<String,String,Integer>{

        @Override
        protected Integer doInBackground(String... params) {
            // Returns the socket's answer, or null with no socket; onPostExecute ignores the value
            // and refreshes in either case.
            return mChatWebSocket == null ? null : mChatWebSocket.requestChatGroups();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Turns off the swipe spinner and then merges the socket's groups into the list.
            super.onPostExecute(result);
            hideProgressIcon();
            reloadChatGroupAdapter();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread; an exception, such as a missing
     * activity, is only logged.
     */
    private void hideProgressIcon() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwipeLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Interfaces
     */

    public interface MessageCenterListener{
        /**
         * Called with the group the user tapped in the list; the argument is never null.
         */
        public void onChatGroupClick(ChatGroup chatGroup);
        /**
         * Called when the floating new-chat button is pressed; the listener decides what that
         * opens.
         */
        public void createNewChat();
    }
}
