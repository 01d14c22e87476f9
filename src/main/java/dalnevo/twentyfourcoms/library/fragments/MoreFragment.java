package dalnevo.twentyfourcoms.library.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.model.MenuItem;

/**
 * The "More" page of the navigation: a list of the menu items that have no tab of their own.
 */
public class MoreFragment extends Fragment {

    private List<MenuItem> mMenuItems;
    private MoreFragmentListener mListener;

    private LinearLayout mLayoutMenuItems;

    public interface MoreFragmentListener {
        void onMenuItemClick(int menuItemID);
    }

    /**
     * @param menuItems the items to list; their mCount is shown when it changes (displayMenuItems)
     * @param listener notified with the MenuItem ID of a tapped row
     */
    public static MoreFragment newInstance(List<MenuItem> menuItems, MoreFragmentListener listener) {
        MoreFragment fragment = new MoreFragment();
        fragment.mMenuItems = menuItems;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);
        mLayoutMenuItems = (LinearLayout) v.findViewById(R.id.layoutMenuItems);
        displayMenuItems();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLayoutMenuItems = null;
    }

    /**
     * (Re)builds the rows, e.g. after a count changed. Does nothing while there is no view.
     */
    public void displayMenuItems() {
        if (mLayoutMenuItems == null || mMenuItems == null)
            return;

        mLayoutMenuItems.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final MenuItem menuItem : mMenuItems) {
            TextView row = (TextView) inflater.inflate(R.layout.row_menuitem, mLayoutMenuItems, false);
            row.setText(NavigationFragment.getTitle(getContext(), menuItem));
            // 0 means no icon
            row.setCompoundDrawablesWithIntrinsicBounds(menuItem.mDrawableID, 0, 0, 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onMenuItemClick(menuItem.mID);
                }
            });
            mLayoutMenuItems.addView(row);
        }
    }
}
