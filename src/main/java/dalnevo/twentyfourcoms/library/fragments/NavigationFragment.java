package dalnevo.twentyfourcoms.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dalnevo.twentyfourcoms.library.AlarmManager;
import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.GroupOverviewListener;
import dalnevo.twentyfourcoms.library.IntentActions;
import dalnevo.twentyfourcoms.library.NavigationFragmentPagerAdapter;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.chat.ChatGroup;
import dalnevo.twentyfourcoms.library.chat.ChatWebSocket;
import dalnevo.twentyfourcoms.library.followme.FollowMeUser;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.MenuItem;
import dalnevo.twentyfourcoms.library.model.Notification;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;

/**
 * Main screen after login: tabs (home, posts, chat, groups, notifications, more) over a view
 * pager. Menu items with a counter show their unread count in their label.
 */
public class NavigationFragment extends Fragment {

    private NavigationFragmentListener mListener;
    private AlarmManager mAlarmManager;
    private ChatWebSocket mChatWebSocket;
    // MainActivity's own lists, handed on to the pages as they are
    private List<Group> mGroups;
    private List<Integer> mGroupIDsFiltered;
    private int mMenuItemToOpen;

    private TwentyFourDataSource mDataSource;

    // The tabs and their pages, same order
    private List<MenuItem> mMenuItems = new ArrayList<>();
    private List<Fragment> mFragments = new ArrayList<>();
    // The items listed on the More page
    private List<MenuItem> mMoreMenuItems = new ArrayList<>();
    private MoreFragment mMoreFragment;
    // Position of the page shown, kept while this fragment is on the back stack
    private int mPosition;

    // Read from the chat socket thread
    private volatile Fragment mActiveFragment;

    private Toolbar mToolBar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    private BroadcastReceiver mUnreadCountReceiver;

    public interface NavigationFragmentListener {
        void createNewChat();
        void onChatGroupClick(ChatGroup chatGroup);
        void onFragmentChanged();
        void onSupplementaryDetailsClick();
        void onSupplementaryDetailClick(SupplementaryDetail detail);
        void onNotificationClick(Notification notification);
        void loadNotifications(ServerRequestCallback callBack);
        void onFollowMeUserInfoClick(FollowMeUser followMeUser);
        void loadReports(int postID, ServerRequestCallback callBack);
        void loadGroups(ServerRequestCallback callBack);
        void onGroupClick(Group group);
        void onLogoutClick();
        void onSettingsClick();
        void onFollowMeClick();
        void onOrganizerClick();
        void onProfileClick();
        void onExitClick();
        void onNotificationsClick();
        void onFavoritesClick();
    }

    /**
     * @param menuItemToOpen MenuItem ID of the tab to show first; 0 (or an ID without a tab) shows
     *                       the first tab
     */
    public static NavigationFragment newInstance(NavigationFragmentListener listener, AlarmManager alarmManager, ChatWebSocket chatWebSocket, List<Group> groups, List<Integer> groupIDsFiltered, int menuItemToOpen) {
        NavigationFragment fragment = new NavigationFragment();
        fragment.mListener = listener;
        fragment.mAlarmManager = alarmManager;
        fragment.mChatWebSocket = chatWebSocket;
        fragment.mGroups = groups;
        fragment.mGroupIDsFiltered = groupIDsFiltered;
        fragment.mMenuItemToOpen = menuItemToOpen;
        return fragment;
    }

    /**
     * @return the page currently shown
     */
    public Fragment getActiveFragment() {
        return mActiveFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataSource = TwentyFourDataSource.getInstance(getActivity());
        mUnreadCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCounters();
            }
        };
        // The pages are made once, so they keep their state while this fragment is on the back stack
        initPages();
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (mMenuItems.get(i).mID == mMenuItemToOpen)
                mPosition = i;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation, container, false);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        mTabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolBar);

        mViewPager.setAdapter(new NavigationFragmentPagerAdapter(getChildFragmentManager(), mFragments));
        mTabLayout.setupWithViewPager(mViewPager);
        displayTabs();

        mViewPager.setCurrentItem(mPosition, false);
        onPageShown(mPosition);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
                mListener.onFragmentChanged();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.CHATMESSAGEUNREADCOUNTCHANGED);
        filter.addAction(IntentActions.REPORTUNREADCOUNTCHANGED);
        filter.addAction(IntentActions.AGENDAUNREADCOUNTCHANGED);
        filter.addAction(IntentActions.NOTIFICATIONUNREADCOUNTCHANGED);
        BroadCastHelper.registerLocalBroadCastReceiver(getContext(), mUnreadCountReceiver, filter);
        updateCounters();
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadCastHelper.unregisterLocalBroadCastReceiver(getContext(), mUnreadCountReceiver);
    }

    /**
     * Creates the tab pages and the items of the More page
     */
    private void initPages() {
        addPage(MenuItem.HOME, R.string.navigation_home, HomeFragment.newInstance(mAlarmManager));
        addPage(MenuItem.POSTS, R.string.navigation_posts, ReportOverviewFragment.newInstance(mGroupIDsFiltered, mGroups, mAlarmManager));

        if (getResources().getBoolean(R.bool.chatenabled)) {
            addPage(MenuItem.CHAT, R.string.navigation_chat, MessageCenterFragment.newInstance(mChatWebSocket, new MessageCenterFragment.MessageCenterListener() {
                @Override
                public void onChatGroupClick(ChatGroup chatGroup) {
                    mListener.onChatGroupClick(chatGroup);
                }

                @Override
                public void createNewChat() {
                    mListener.createNewChat();
                }
            }));
        }

        addPage(MenuItem.GROUPS, R.string.navigation_groups, GroupOverviewFragment.newInstance(mGroups, mAlarmManager, new GroupOverviewListener() {
            @Override
            public void loadGroups(ServerRequestCallback callback) {
                mListener.loadGroups(callback);
            }

            @Override
            public void onGroupClick(Group grp) {
                mListener.onGroupClick(grp);
            }

            @Override
            public void onGroupJoined() {
            }

            @Override
            public void setAlarmGroup() {
            }
        }));

        addPage(MenuItem.NOTIFICATIONS, R.string.navigation_notifications, NotificationFragment.newInstance(new NotificationFragment.NotificationListener() {
            @Override
            public void loadNotification(ServerRequestCallback callback) {
                mListener.loadNotifications(callback);
            }

            @Override
            public void onNotificationClick(Notification notification) {
                mListener.onNotificationClick(notification);
            }
        }, false));

        mMoreMenuItems.add(createMenuItem(MenuItem.SETTINGS, R.string.navigation_settings));
        mMoreMenuItems.add(createMenuItem(MenuItem.PROFILE, R.string.navigation_profile));
        mMoreMenuItems.add(createMenuItem(MenuItem.ORGANIZER, R.string.navigation_organizer));
        mMoreMenuItems.add(createMenuItem(MenuItem.FOLLOWME, R.string.navigation_followme));
        mMoreMenuItems.add(createMenuItem(MenuItem.NOTIFICATIONS, R.string.navigation_notifications));
        mMoreMenuItems.add(createMenuItem(MenuItem.FAVORITES, R.string.navigation_favorites));
        mMoreMenuItems.add(createMenuItem(MenuItem.SUPPLEMENTARYDETAILS, R.string.navigation_supplementarydetails));
        mMoreMenuItems.add(createMenuItem(MenuItem.LOGOFF, R.string.navigation_logout));
        mMoreMenuItems.add(createMenuItem(MenuItem.EXIT, R.string.navigation_exit));

        mMoreFragment = MoreFragment.newInstance(mMoreMenuItems, new MoreFragment.MoreFragmentListener() {
            @Override
            public void onMenuItemClick(int menuItemID) {
                onMoreMenuItemClick(menuItemID);
            }
        });
        addPage(MenuItem.MORE, R.string.navigation_more, mMoreFragment);
    }

    private void addPage(int menuItemID, int titleResID, Fragment fragment) {
        mMenuItems.add(createMenuItem(menuItemID, titleResID));
        mFragments.add(fragment);
    }

    private MenuItem createMenuItem(int menuItemID, int titleResID) {
        MenuItem menuItem = new MenuItem();
        menuItem.mID = menuItemID;
        menuItem.mDescription = getString(titleResID);
        menuItem.mDrawableID = MenuItem.getIconResourceID(menuItemID);
        menuItem.mHasCounter = MenuItem.hasCounter(menuItemID);
        return menuItem;
    }

    private void onMoreMenuItemClick(int menuItemID) {
        switch (menuItemID) {
            case MenuItem.SETTINGS:
                mListener.onSettingsClick();
                break;
            case MenuItem.PROFILE:
                mListener.onProfileClick();
                break;
            case MenuItem.ORGANIZER:
                mListener.onOrganizerClick();
                break;
            case MenuItem.FOLLOWME:
                mListener.onFollowMeClick();
                break;
            case MenuItem.NOTIFICATIONS:
                mListener.onNotificationsClick();
                break;
            case MenuItem.FAVORITES:
                mListener.onFavoritesClick();
                break;
            case MenuItem.SUPPLEMENTARYDETAILS:
                mListener.onSupplementaryDetailsClick();
                break;
            case MenuItem.LOGOFF:
                mListener.onLogoutClick();
                break;
            case MenuItem.EXIT:
                mListener.onExitClick();
                break;
        }
    }

    private void onPageShown(int position) {
        mPosition = position;
        mActiveFragment = mFragments.get(position);
        // Opening the posts marks them as seen
        if (mActiveFragment instanceof ReportOverviewFragment)
            ((ReportOverviewFragment) mActiveFragment).updateReportNewCount();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Counters
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Label of a menu item, with its count when it has one
     */
    static String getTitle(Context context, MenuItem menuItem) {
        if (menuItem.mHasCounter && menuItem.mCount > 0)
            return context.getString(R.string.navigation_title_count, menuItem.mDescription, menuItem.mCount);
        return menuItem.mDescription;
    }

    private int getCount(int menuItemID) {
        switch (menuItemID) {
            case MenuItem.CHAT:
                return mChatWebSocket != null ? mChatWebSocket.getUnreadCount() : 0;
            case MenuItem.POSTS:
                return mDataSource.getReportsNewCount();
            case MenuItem.NOTIFICATIONS:
                return mDataSource.getNotificationUnreadCount();
            case MenuItem.ORGANIZER:
                // Unread agenda items that are not past
                return mDataSource.getAgendasUnreadCount(Calendar.getInstance().getTimeInMillis());
            default:
                // No unread count exists for groups
                return 0;
        }
    }

    private void updateCounters() {
        for (MenuItem menuItem : mMenuItems) {
            if (menuItem.mHasCounter)
                menuItem.mCount = getCount(menuItem.mID);
        }
        for (MenuItem menuItem : mMoreMenuItems) {
            if (menuItem.mHasCounter)
                menuItem.mCount = getCount(menuItem.mID);
        }
        displayTabs();
        mMoreFragment.displayMenuItems();
    }

    private void displayTabs() {
        if (mTabLayout == null)
            return;
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            MenuItem menuItem = mMenuItems.get(i);
            tab.setIcon(menuItem.mDrawableID);
            tab.setText(getTitle(getContext(), menuItem));
        }
    }
}
