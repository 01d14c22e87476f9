/*
 * Supplies a fixed list of fragments as the pages of a ViewPager. The page count is taken once,
 * when the adapter is built.
 */
package dalnevo.twentyfourcoms.library;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class NavigationFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> mFragments;
    private int mPageCount;

    public NavigationFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.mFragments = fragments;
        // A null list gives zero pages, so getItem is never asked for a page.
        if (mFragments != null)
            mPageCount = this.mFragments.size();
        else mPageCount = 0;
    }

    @Override
    public int getCount() {
        return mPageCount;
    }

    @Override
    public Fragment getItem(int index) {
        // Reads the live list, but the pager only asks for indexes below the count stored at
        // construction.
        return mFragments.get(index);
    }
}
