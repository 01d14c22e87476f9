/*
 * Shows the user's groups in a swipe-to-refresh list and lets them pick which group with an
 * emergency number serves as the alarm group. newInstance hands in the group list, the
 * AlarmManager and the listener; the views are built in onCreateView, and displayGroups then
 * rebuilds the list adapter and the alarm-group spinner from mGroups. displayGroups runs when the
 * view is created, after a swipe refresh finishes, when the join-group activity returns, and when
 * a group broadcast arrives while the fragment is resumed. Static helpers read and write two flags
 * in the default shared preferences.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.AddGroupActivity;
import dalnevo.twentyfourcoms.library.AlarmManager;
import dalnevo.twentyfourcoms.library.GroupAdapter;
import dalnevo.twentyfourcoms.library.GroupEmergencySpinnerAdapter;
import dalnevo.twentyfourcoms.library.GroupOverviewListener;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ScrollAwareFABBehavior;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.model.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupOverviewFragment extends Fragment {

    private static final String REFRESHKEY = "grouprefresh_key";
    private static final String PREF_GROUPSLOADED = "groupsloaded_key";

    /**
     * Request code for the join-group activity; startJoinGroupActivity sends it both as an intent
     * extra and as the request code, and onActivityResult matches on it.
     */
    public static final int JOIN_GROUP = 155;

    /**
     * Created once in onCreate and registered only between onResume and onPause, so group
     * broadcasts only rebuild the list while the fragment is resumed.
     */
    private GroupsUpdateReceiver mGroupUpdateReceiver;

    /**
     * Starts empty and is then replaced by the caller's list object in newInstance, so changes
     * made to that list elsewhere show up on the next displayGroups call.
     */
    private List<Group> mGroups = new ArrayList<>();
    private GroupAdapter mGroupAdapter;

    private GroupOverviewListener mListener;
    private AlarmManager mAlarmManager;

    private FloatingActionButton mFloatingActionButtonAddGroup;
    private RecyclerView mRecyclerViewGroups;
    private SwipeRefreshLayout mSwipeLayout;

    private Spinner mSpinnerAlarmGroup;
    private TextView mTextViewAlarmGroup;

    public GroupOverviewFragment() { }

    /**
     * Sets the fields directly instead of through fragment arguments. An instance made with the
     * empty constructor has a null listener and a null alarm manager.
     */
    public static GroupOverviewFragment newInstance(List<Group> groups, AlarmManager alarmManager, GroupOverviewListener listener){
        GroupOverviewFragment fragment = new GroupOverviewFragment();
        fragment.mGroups = groups;
        fragment.mAlarmManager = alarmManager;
        fragment.mListener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept in a field so that the same object can be both registered and unregistered.
        mGroupUpdateReceiver = new GroupsUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_groupoverview, container, false);

        mRecyclerViewGroups = (RecyclerView) v.findViewById(R.id.recyclerViewGroups);
        mRecyclerViewGroups.setLayoutManager(new LinearLayoutManager(getContext()));
        mSpinnerAlarmGroup = (Spinner) v.findViewById(R.id.spinnerAlarmGroup);
        mFloatingActionButtonAddGroup = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonAddGroup);
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        // Setup refresh listener which triggers new data loading
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Without a listener no load is started, and the indicator is neither turned on nor turned
        // off by this code.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mListener != null){
                    mSwipeLayout.setRefreshing(true);
                    mListener.loadGroups(new ServerRequestCallback() {
                        @Override
                        public void finished(int errorCode) {
                            if(mSwipeLayout != null){
                                // The indicator is switched off through a Runnable posted to the
                                // layout, so the change runs on the layout's own message queue.
                                // displayGroups is then called directly and rebuilds the list from
                                // mGroups.
                                mSwipeLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeLayout.setRefreshing(false);
                                    }
                                });
                            }
                            displayGroups();
                        }
                    });
                }
            }
        });

        mTextViewAlarmGroup = (TextView) v.findViewById(R.id.textViewAlarmGroup);

        mFloatingActionButtonAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJoinGroupActivity();
            }
        });

        // The cast needs the button's parent to be a CoordinatorLayout; otherwise it throws
        // ClassCastException. requestLayout makes the layout apply the new behavior.
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFloatingActionButtonAddGroup.getLayoutParams();
        p.setBehavior(new ScrollAwareFABBehavior());
        mFloatingActionButtonAddGroup.requestLayout();

        return v;
    }

    /**
     * After the creation of the view
     * @param view The view
     * @param savedInstanceState The savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built here rather than in onCreateView, once all the view fields have
        // been assigned.
        displayGroups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();

        // The adapter is null only until displayGroups has run. Notifying it redraws the rows in
        // case the shared list changed while the fragment was paused.
        if(mGroupAdapter != null)
            mGroupAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is rebuilt for any result code, including a cancelled join.
        if(requestCode == JOIN_GROUP){
            displayGroups();
        }
    }

    private void registerReceivers(){
        //Register the receiver that listened to new added groups
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        if(mgr != null) {
            // Listens for two actions, group authorized and group added. Either one triggers
            // displayGroups through GroupsUpdateReceiver.
            IntentFilter filter = new IntentFilter("dalnevo.24coms.groupauthorized");
            filter.addAction("dalnevo.24coms.groupadded");
            mgr.registerReceiver(mGroupUpdateReceiver, filter);
        }
    }

    private void unregisterReceivers(){
        //Unregister the groups update receiver
        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getActivity());
        if(mgr != null) {
            mgr.unregisterReceiver(mGroupUpdateReceiver);
        }
    }

    /**
     * Startup the join group activity
     */
    private void startJoinGroupActivity(){
        //Fire up the add group activity
        Intent addGroupIntent = new Intent(getActivity(), AddGroupActivity.class);
        addGroupIntent.putExtra("requestCode", JOIN_GROUP);
        startActivityForResult(addGroupIntent, JOIN_GROUP);
    }

    /**
     * Sets if the groups needs to be refreshed
     * @param context The context
     * @param refresh If the groups needs to be refreshed
     */
    public static void setGroupRefresh(Context context, boolean refresh){
        // Failures are logged and swallowed, so a failed write leaves the previous value in place.
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(REFRESHKEY, refresh);
            editor.apply();
        }
        catch (Exception e){
            Log.e(GroupOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Returns true if the groups needs to be refreshed
     * @param context The context
     * @return true if the groups needs to be refreshed
     */
    public static boolean getGroupRefresh(Context context){
        try {
            // The default is true, so a flag that was never written, or a read that throws, both
            // count as needing a refresh.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REFRESHKEY, true);
        }
        catch (Exception e){
            //Refresh if something went wrong
            return true;
        }
    }

    /**
     * Returns true if the groups are correctly loaded
     * @param context The context
     * @return True if the groups are correctly loaded
     */
    public static boolean getGroupsLoaded(Context context){
        // Unlike the other helpers this read has no try block, and it returns false when the flag
        // has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_GROUPSLOADED, false);
    }

    /**
     * Change the shared preference of groups loaded
     * @param context The context
     * @param loaded If the groups are loaded
     */
    public static void setGroupsLoaded(Context context, boolean loaded) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(PREF_GROUPSLOADED, loaded);
            editor.apply();
        }
        catch (Exception e){
            Log.e(GroupOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void displaySelectEmergencyGroupDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.dialog_selectemergencygroup_title);
        alert.setMessage(R.string.dialog_selectemergencygroup_body);
        // The dialog only informs the user; the OK button has no handler and the choice itself is
        // made in the spinner.
        alert.setNeutralButton(R.string.button_ok, null);
        alert.create().show();
    }

    /**
     * Rebuilds the adapter on every call instead of notifying the existing one. Any exception
     * thrown while building the adapter or the spinner is logged, and the screen stays as it was.
     */
    private void displayGroups(){
        try {
            mGroupAdapter = new GroupAdapter(mRecyclerViewGroups, mGroups, getActivity(), new GroupAdapter.GroupAdapterListener() {
                @Override
                public void onGroupClick(Group group) {
                    // Clicks are forwarded only when both the listener and the clicked group are
                    // non-null.
                    if(mListener != null && group != null){
                        mListener.onGroupClick(group);
                    }
                }
            });
            mRecyclerViewGroups.setAdapter(mGroupAdapter);
            checkGroupsWithEmergencyNumber();
        }
        catch (Exception e){
            Log.e(GroupOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Returns a list with all the groups that have a emergency number
     * @return A list with all the groups that have a emergency number
     */
    private List<Group> getGroupsWithEmergencyNumber() {
        // The result keeps the order of mGroups. The spinner lists groups in this order, and the
        // index search in checkGroupsWithEmergencyNumber depends on it.
        List<Group> groupsWithEmergencyNumber = new ArrayList<>();
        if(mGroups != null){
            for (Group group : mGroups){
                if(group.mEmergencyNumber != null && !group.mEmergencyNumber.isEmpty())
                    groupsWithEmergencyNumber.add(group);
            }
        }
        return groupsWithEmergencyNumber;
    }

    /**
     * Returns if a group with the given groupID and emergency number exists
     * @param groupID The groupID of the group
     * @param alarmNumber The emergency number of the group
     * @return if the group exists
     */
    private boolean doesGroupWithAlarmNumberExist(int groupID, String alarmNumber){
        // A groupID of 0 is treated as no group. Both the ID and the number must match, so if
        // stored group 7 had number "112" and group 7 now has "113", this returns false.
        if(mGroups == null || groupID == 0)
            return false;

        for (Group group : mGroups){
            if(group.mGroupID == groupID && group.mEmergencyNumber != null && group.mEmergencyNumber.equals(alarmNumber)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the emergency number of the group with the given group ID
     * @param groupID The groupID
     * @return The emergency number of the group
     */
    private String getGroupAlarmNumber(int groupID){
        // Returns "" for an empty list or an unknown ID. It returns the group's field as stored,
        // which can be null.
        if(mGroups == null || mGroups.size() == 0)
            return "";

        for (Group group : mGroups){
            if(group.mGroupID == groupID){
                return group.mEmergencyNumber;
            }
        }

        return "";
    }

    private void checkGroupsWithEmergencyNumber() {
        // A value of -1 is treated as meaning that no alarm group has been chosen yet.
        int alarmGroupID = mAlarmManager.getAlarmGroupID();
        List<Group> groupsWithEmergencyNumber = getGroupsWithEmergencyNumber();
        // With zero or one group that has a number, the spinner and its label are hidden and the
        // stored alarm group is left unchanged.
        if(groupsWithEmergencyNumber.size() >= 2){
            mTextViewAlarmGroup.setVisibility(View.VISIBLE);
            mSpinnerAlarmGroup.setVisibility(View.VISIBLE);
            GroupEmergencySpinnerAdapter adapter = new GroupEmergencySpinnerAdapter(groupsWithEmergencyNumber, getActivity());
            mSpinnerAlarmGroup.setAdapter(adapter);
            mSpinnerAlarmGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Position 0 is never stored, so choosing it keeps the current alarm group; the
                    // adapter already maps position p to group p - 1.
                    if(position > 0){
                        Group group = (Group)adapterView.getItemAtPosition(position);
                        // The ID, the handle flag and the number are all taken from the same
                        // selected group, so the stored values stay consistent with each other.
                        mAlarmManager.setAlarmGroupID(group.mGroupID, group.mHandleEmergency);
                        mAlarmManager.setAlarmNumber(group.mEmergencyNumber);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            });
            // The listener is attached before the stored selection is restored below.
            if(alarmGroupID == -1){
                //Ask the user to select a emergency group
                displaySelectEmergencyGroupDialog();
            }
            else{
                // The dialog also appears when the stored group has been removed or its number has
                // changed since it was chosen.
                if(doesGroupWithAlarmNumberExist(alarmGroupID, mAlarmManager.getAlarmNumber())){
                    int index = 0;
                    // If the same ID appears more than once, the last match wins. If the matching
                    // group has an empty number, it is not in this list and the index stays 0.
                    // Example: for groups with IDs 3 and 9 and a stored ID of 9, n = 1 gives index
                    // 2.
                    for(int n = 0; n < groupsWithEmergencyNumber.size(); n++){
                        Group group = groupsWithEmergencyNumber.get(n);
                        if(group.mGroupID == alarmGroupID){
                            index = n + 1;
                        }
                    }
                    // Each group is placed at its list position + 1, as the adapter lists them.
                    mSpinnerAlarmGroup.setSelection(index);
                }
                else{
                    //Ask the user to select a emergency group
                    displaySelectEmergencyGroupDialog();
                }
            }
        }
        else{
            mTextViewAlarmGroup.setVisibility(View.GONE);
            mSpinnerAlarmGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Ignores the broadcast's action and extras and simply rebuilds from the current mGroups.
     */
    private class GroupsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayGroups();
        }
    }

}
