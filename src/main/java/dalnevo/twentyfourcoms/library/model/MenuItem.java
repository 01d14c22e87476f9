/*
 * Defines integer codes for the entries of the navigation menu and maps between them.
 * fragmentToMenuItem turns the fragment on screen into a code. hasCounter and getIconResourceID
 * take such a code and tell whether the entry shows a counter and which drawable it uses. Code 0
 * means that nothing matches, and the value 14 is not assigned.
 */
package dalnevo.twentyfourcoms.library.model;

import android.support.v4.app.Fragment;

import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.fragments.GroupOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.HomeFragment;
import dalnevo.twentyfourcoms.library.fragments.MessageCenterFragment;
import dalnevo.twentyfourcoms.library.fragments.MoreFragment;
import dalnevo.twentyfourcoms.library.fragments.NotificationFragment;
import dalnevo.twentyfourcoms.library.fragments.OrganizerFragment;
import dalnevo.twentyfourcoms.library.fragments.ProfileFragment;
import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;
import dalnevo.twentyfourcoms.library.fragments.SettingsFragment;
import dalnevo.twentyfourcoms.library.fragments.SupplementaryDetailsFragment;

/**
 * MenuItem contains an ID and label associated with that item
 * on the optionsmenu of the current activity.
 */
public class MenuItem {
    public String mDescription;
    public int mCount;
    public int mID;
    public int mDrawableID;

    public boolean mHasCounter;

    /**
     * The codes are compared only by value, so each one must stay unique. No fragment maps to
     * FOLLOWME, EXIT, LOGOFF, FAVORITES or CONTACTPERSONS.
     */
    public final static int POSTS = 1;
    public final static int CHAT = 2;
    public final static int GROUPS = 3;
    public final static int PROFILE = 4;
    public final static int ORGANIZER = 5;
    public final static int NOTIFICATIONS = 6;
    public final static int SETTINGS = 7;
    public final static int FOLLOWME = 8;
    public final static int EXIT = 9;
    public final static int LOGOFF = 10;
    public final static int SUPPLEMENTARYDETAILS = 11;
    public final static int MORE = 12;
    public final static int HOME = 13;
    public final static int FAVORITES = 15;
    public final static int CONTACTPERSONS = 16;

    /**
     * The instanceof checks run in order, so a fragment that is a subclass of a listed type gets
     * the code of the first check it passes. A null fragment fails every check and gives 0.
     */
    public static int fragmentToMenuItem(Fragment currentFragment)
    {
        if(currentFragment instanceof ReportOverviewFragment)
            return POSTS;
        else if(currentFragment instanceof MessageCenterFragment)
            return CHAT;
        else if(currentFragment instanceof GroupOverviewFragment)
            return GROUPS;
        else if(currentFragment instanceof ProfileFragment)
            return PROFILE;
        else if(currentFragment instanceof OrganizerFragment)
            return ORGANIZER;
        else if(currentFragment instanceof NotificationFragment)
            return NOTIFICATIONS;
        else if(currentFragment instanceof SettingsFragment)
            return SETTINGS;
        else if(currentFragment instanceof SupplementaryDetailsFragment)
            return SUPPLEMENTARYDETAILS;
        else if(currentFragment instanceof MoreFragment)
            return MORE;
        else if(currentFragment instanceof HomeFragment)
            return HOME;
        else
            return 0;
    }

    public static boolean hasCounter(int menuItem)
    {
        // Only these five codes show a counter. For example, PROFILE or HOME gives false.
        return menuItem == CHAT || menuItem == POSTS || menuItem == ORGANIZER || menuItem == NOTIFICATIONS || menuItem == GROUPS;
    }

    public static int getIconResourceID(int menuItem)
    {
        // ORGANIZER, SETTINGS, EXIT, LOGOFF, FAVORITES and unknown codes fall through to 0. POSTS
        // and HOME both give menu_home.
        switch(menuItem)
        {
            case CHAT:
                return R.drawable.menu_chat;
            case GROUPS:
                return R.drawable.menu_groups;
            case NOTIFICATIONS:
                return R.drawable.menu_notifications;
            case POSTS:
                return R.drawable.menu_home;
            case PROFILE:
                return R.drawable.menu_profile;
            case SUPPLEMENTARYDETAILS:
                return R.drawable.menu_supplementarydetail;
            case MORE:
                return R.drawable.menu_more;
            case HOME:
                return R.drawable.menu_home;
            case CONTACTPERSONS:
                return R.drawable.menu_contactlist;
            case FOLLOWME:
                return R.drawable.menu_followme;
            default:
                return 0;
        }
    }
}
