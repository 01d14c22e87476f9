package dalnevo.twentyfourcoms.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.GroupBackgroundLoader;
import dalnevo.twentyfourcoms.library.GroupFragmentListener;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;
import dalnevo.twentyfourcoms.library.model.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Displays a single group
 */
public class GroupFragment extends Fragment {

    private GroupFragmentListener mListener;

    private List<Fragment> mFragments = new ArrayList<>(2);

    private Group mGroup;

    private ImageView mImageViewGroupIcon; // The group icon
    private ImageView mImageViewBackground; // The background image used for the header
    private Toolbar mToolBar; // The toolbar used for displaying the title

    private TwentyFourDataSource mDataSource;

    // Used as title for menu
    private String[] mMenuTitles = new String[2];

    // The Category tabs
    private TabLayout mTabLayout;
    // The view pager to browse different tabs
    private ViewPager mViewPager;
    // The pager adapter used for managing the view pager
    private GroupFragmentPagerAdapter mPageAdapter;

    private CategoryOverviewFragment mCategoryOverViewFragment;

    // Broadcast receivers
    private GroupAuthorisedListener mGroupAuthorisedListener;
    private GroupRemovedListener mGroupRemovedListener;

    public GroupFragment() {
    }

    /**
     * Creates an instance of this class
     * @param group the group object
     * @param listener the listener notified of group events
     * @return the created object
     */
    public static GroupFragment newInstance(Group group, GroupFragmentListener listener) {
        // The group and listener are set on fields, not in arguments. A fragment made through the
        // empty constructor has mGroup null, and initGroup then leaves the screen empty.
        GroupFragment fragment = new GroupFragment();
        fragment.mGroup = group;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for onOptionsItemSelected to receive the home button enabled on the
        // toolbar.
        setHasOptionsMenu(true);
        mDataSource = TwentyFourDataSource.getInstance(getActivity());
        mGroupAuthorisedListener = new GroupAuthorisedListener();
        mGroupRemovedListener = new GroupRemovedListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_group, container, false);

        // Initialize visual elements
        mImageViewGroupIcon = (ImageView) v.findViewById(R.id.imageViewGroupIcon);
        mImageViewBackground = (ImageView) v.findViewById(R.id.imageViewBackgroundImage);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        mTabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);

        return v;
    }

    /**
     * initGroup runs here because it needs the views that onCreateView has just looked up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize group details
        initGroup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here and unregistered in onPause, so group broadcasts are only
        // handled while this fragment is resumed.
        registerReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    /**
     * Register broadcast receivers
     */
    private void registerReceivers(){
        // Register broadcast receiver for group authenticated
        BroadCastHelper.registerLocalBroadCastReceiver(getContext(),
                mGroupAuthorisedListener,
                new IntentFilter("dalnevo.24coms.groupauthorized"));

        // Register broadcast receiver for group removed
        BroadCastHelper.registerLocalBroadCastReceiver(getContext(),
                mGroupRemovedListener,
                new IntentFilter("dalnevo.24coms.groupremoved"));
    }

    /**
     * Unregister broadcast receivers
     */
    private void unregisterReceivers(){
        BroadCastHelper.unregisterLocalBroadCastReceiver(getActivity(),
                mGroupAuthorisedListener);

        BroadCastHelper.unregisterLocalBroadCastReceiver(getActivity(),
                mGroupRemovedListener);

    }

    ///////////////////////////////////////////////////////////////////////////
    // Visual
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a group (sets headers, image, etc)
     */
    private void initGroup(){
        if(mGroup != null){
            // Set background image
            if(mGroup.mHasBackgroundIcon){
                GroupBackgroundLoader loader = new GroupBackgroundLoader
                        (mGroup, mImageViewBackground);
                // The thread pool executor lets the background and icon loaders run at the same
                // time instead of queuing on AsyncTask's serial executor.
                loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
            } else  // Set background color
                mImageViewBackground.setBackgroundColor(mGroup.mBackgroundColor);

            // Initialize the image for the image view
            if(mGroup.mHasGroupIcon) {
                IconLoader iconLoader = new IconLoader(mGroup, mImageViewGroupIcon, true, "");
                iconLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
            } else // If there are no icon hide the image view
                mImageViewGroupIcon.setVisibility(View.GONE);

            // Set up the tabs
            initNavigation();
        }
    }

    /**
     * The created fragment is also kept in mCategoryOverViewFragment. Its clicks are passed on
     * with both the group ID and the category ID.
     */
    private CategoryOverviewFragment createCategoryFragment(){
        /// Initialize the category fragment
        mCategoryOverViewFragment = CategoryOverviewFragment.newInstance(mGroup.mGroupID,
                mGroup.mCategories,
                new CategoryOverviewFragment.CategoryOverviewFragmentListener() {
                    @Override
                    public void onCategoryClick(Category category) {
                        if (mListener != null)
                            mListener.onCategoryClick(mGroup.mGroupID, category.mCategoryID);
                    }
                });
        return mCategoryOverViewFragment;
    }


    /**
     * This method will initiate the navigation of the group (fragments)
     * by checking if there are any pois and tagged or untagged posts
     */
    private void initNavigation(){

        if(mDataSource != null && mGroup != null) {
            // Used for adding a poi tab if neccessairy
            boolean displayPOIScreen, displayCategoryScreen;
            List<String> menuTitles = new ArrayList<>(); // Creates a list to add the titlea off the tabs to

            // If the user is still waiting to be approved display nothing
            if(!mGroup.mAwaitingAuthentication) {
                // Check if there are any categories in the group
                displayCategoryScreen = (mGroup.mCategories.size() > 0);
                // The category tab is also shown for a group with no categories, as long as it
                // holds a post with no category.
                if (!displayCategoryScreen)
                    displayCategoryScreen = mDataSource.hasPostWithNoCategory(mGroup.mGroupID);

                // Check if there are any pois
                displayPOIScreen = (mDataSource.getPOIsOfGroup(mGroup.mGroupID).size() > 0);

                // Start with a fresh list of tabs
                mFragments = new ArrayList<>();

                // If there are any categories or posts with no categories, add tab
                if (displayCategoryScreen) {

                    mFragments.add(createCategoryFragment());
                    menuTitles.add(getString(R.string.title_categories));
                }

                // Add the poi details if there are any
                if (displayPOIScreen) {
                    mFragments.add(POIOverviewFragment.newInstance(mGroup.mGroupID));
                    menuTitles.add(getString(R.string.title_pois));
                }

                // Add tab for users of the group
                if (mGroup.mShareUsers) {
                    mFragments.add(GroupUsersOverviewFragment.newInstance(
                            new GroupUsersOverviewFragment.GroupUserOverViewFragmentListener() {
                                @Override
                                public void openChat(int userID) {
                                    // Listener callbacks are skipped when no listener was given.
                                    if (mListener != null)
                                        mListener.onOpenChat(userID);
                                }
                            }, mGroup, false));
                    menuTitles.add(getString(R.string.title_users));
                }

                // If trackers option is enabled add tracker tab
                if(mGroup.mReceiveLocation && mGroup.mLocationReceiveEnabled) {
                    mFragments.add(TrackerOverviewFragment.newInstance(mGroup, new TrackerOverviewFragment.TrackerOverViewListener() {
                        @Override
                        public void onTrackerClick(Tracker tracker) {
                        }
                    }, false));
                    menuTitles.add(getString(R.string.title_trackers));
                }

                // Add the geofences tab if there are any, or for the owner, who adds them there
                if (mGroup.mGeoFences.size() > 0 || mGroup.mUserID == SessionManager.getUserID(getContext())) {
                    mFragments.add(GeoFenceOverviewFragment.newInstance(new GeoFenceOverviewFragment.GeoFenceOverviewListener() {
                        @Override
                        public void onGeoFenceClick(GeoFence geoFence) {
                            if (mListener != null)
                                mListener.onGeoFenceClick(mGroup, geoFence);
                        }

                        @Override
                        public void onCreateGeoFenceClick(int groupID) {
                            if (mListener != null)
                                mListener.onCreateGeoFenceClick(groupID);
                        }
                    }, mGroup));
                    menuTitles.add(getString(R.string.title_geofences));
                }
            }

            // Always add the Info screen
            menuTitles.add(getString(R.string.title_info));
            // Info is always added last, so it is always the final tab, and it is the only tab
            // when nothing above applied.
            mFragments.add(GroupInfoFragment.newInstance(mGroup, new GroupInfoFragment.GroupFragmentListener() {
                @Override
                public void onLeftGroup(Group group) {
                    if(mListener != null)
                        mListener.onLeftGroup(group);
                }

                @Override
                public void onSupplementaryDetailClick(SupplementaryDetail details) {
                    if(mListener != null)
                        mListener.onSupplementaryDetailClick(details);
                }

                @Override
                public void onGroupSettingChanged(){
                    if(mListener != null)
                        mListener.onGroupSettingChanged();
                }
            }));


            // Transfer the menu items to a normal array
            mMenuTitles = new String[menuTitles.size()];
            int i = 0;
            for(String s : menuTitles){
                mMenuTitles[i] = s;
                i++;
            }

            // Convert the context to a usable object
            AppCompatActivity context = (AppCompatActivity) getActivity();

            // Initialize the viewpager adapter
            mPageAdapter = new GroupFragmentPagerAdapter(getChildFragmentManager(), context);
            mViewPager.setAdapter(mPageAdapter);

            // Link the tabs to the view pager
            mTabLayout.setupWithViewPager(mViewPager);

            context.setSupportActionBar(mToolBar);
            ActionBar actionBar = context.getSupportActionBar();
            if(actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow set by setDisplayHomeAsUpEnabled arrives as android.R.id.home and is
        // treated like a back press.
        if (item.getItemId() == android.R.id.home) { // If the back button is pressed
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages come from the prebuilt mFragments list rather than being created in getItem, and the
     * context argument is not used.
     */
    public class GroupFragmentPagerAdapter extends FragmentStatePagerAdapter {
        GroupFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This is the count after initNavigation and is always at least 1 once it has run,
            // because of the Info tab.
            return mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) { return mMenuTitles[position]; }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcast receiver
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Broadcast Receiver, used when a group has been authorised
     */
    private class GroupAuthorisedListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                int groupID = intent.getIntExtra("group_ID", 0);
                // A missing extra yields 0, which the groupID > 0 test rejects. A null mGroup
                // throws here and is caught below, so the broadcast is then ignored.
                if(groupID > 0 && mGroup.mGroupID == groupID) // If this is the same group as this screen
                    if(mDataSource != null){ // Update the tabs, since this is the authorized group
                        // The group is reloaded so that its new authentication state is used, and
                        // initGroup then rebuilds the header, the tabs and a new pager adapter.
                        mGroup = mDataSource.getGroupOnID(mGroup.mGroupID);
                        initGroup();
                    }
            }catch (Exception e){ e.printStackTrace(); }
        }
    }

    /**
     * Broadcast receiver used when a group has been removed
     */
    private class GroupRemovedListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                int groupID = intent.getIntExtra("group_ID", 0);
                // Leaves this screen when its own group is removed. As with the authorisation
                // receiver, a missing ID of 0 is ignored.
                if(groupID > 0 && mGroup.mGroupID == groupID) // If this is the same group as this screen
                    getActivity().onBackPressed();
            }catch (Exception e){ e.printStackTrace(); }
        }
    }
}
