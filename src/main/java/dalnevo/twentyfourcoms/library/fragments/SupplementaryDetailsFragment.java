/*
 * Shows a toolbar and a list of supplementary details for the last group returned by
 * TwentyFourDataSource, and passes a tapped detail to a SupplementaryDetailsListener. onCreate
 * resolves the group ID. onViewCreated loads that group's details into a RecyclerView adapter and
 * makes the toolbar the activity's action bar, whose home button triggers back navigation. The
 * adapter shares one click listener across all rows and maps the tapped view back to its list
 * position.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.SupplementaryDetail;

import java.util.List;

public class SupplementaryDetailsFragment extends Fragment  {
    public interface SupplementaryDetailsListener {
        void onSupplementaryDetailClick(SupplementaryDetail supplementaryDetail);
    }

    /**
     * Stays 0 when no group could be read, and onViewCreated then leaves the list without an
     * adapter.
     */
    private int mGroupID;
    private RecyclerView mRecyclerViewSupplementaryDetails;
    private SupplementaryDetailsListener mListener;
    private Typeface mFont;
    private Toolbar mToolbar;

    public static SupplementaryDetailsFragment newInstance(SupplementaryDetailsListener listener) {
        SupplementaryDetailsFragment supplementaryDetailsFragment = new SupplementaryDetailsFragment();
        supplementaryDetailsFragment.mListener = listener;
        return supplementaryDetailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onOptionsItemSelected to receive the toolbar's home button.
        setHasOptionsMenu(true);


        try {

            //get the last group
            List<Group> groups = TwentyFourDataSource.getInstance(getActivity()).getGroups();
            // Takes the last entry of the list, e.g. index 2 of three groups; an empty list makes
            // get(-1) throw, which is caught and leaves mGroupID at 0.
            mGroupID = groups.get(groups.size() - 1).mGroupID;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mFont = Fonts.getRegularFont();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_supplementarydetails, container, false);

        mRecyclerViewSupplementaryDetails = (RecyclerView) v.findViewById(R.id.recyclerViewSupplementaryDetails);
        mRecyclerViewSupplementaryDetails.setLayoutManager(new LinearLayoutManager(getActivity()));

        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only positive IDs are loaded; with no adapter attached the list shows nothing.
        if (mGroupID > 0) {

            //fill the recycler view with the group's supplementary details
            mRecyclerViewSupplementaryDetails.setAdapter(new SupplementaryDetailRecyclerAdapter(TwentyFourDataSource.getInstance(getActivity()).getSupplementaryDetails(mGroupID)));
        }

        initToolBar();

    }

    private void initToolBar() {
        try {
            // The cast throws if the host is not an AppCompatActivity, and the catch then leaves
            // the toolbar unattached.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(mToolbar);
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow acts as Back; the result of super is still returned in both cases.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    class SupplementaryDetailRecyclerAdapter extends RecyclerView.Adapter<SupplementaryDetailHolder> {
        /**
         * Built when the adapter is constructed, so the fragment must be attached to an activity
         * at that time.
         */
        private LayoutInflater mInflater = LayoutInflater.from(getActivity());
        private List<SupplementaryDetail> mValues;


        //-----------------------------------------------------------------
        // Constructors
        //-----------------------------------------------------------------
        SupplementaryDetailRecyclerAdapter(List<SupplementaryDetail> items) {
            mValues = items;
        }

        @Override
        public SupplementaryDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create the view and its view holder
            View v = mInflater.inflate(R.layout.row_supplementarydetail, parent, false);
            // All rows share one listener, which works out the row from the clicked view at click
            // time instead of capturing a position.
            v.setOnClickListener(mOnMenuItemClickListener);
            return new SupplementaryDetailHolder(v);
        }

        @Override
        public void onBindViewHolder(SupplementaryDetailHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            SupplementaryDetail item = mValues.get(position);
            if (mFont != null)
                holder.mTextViewDescription.setTypeface(mFont);
            holder.mTextViewDescription.setText(item.mDescription);

            // Hides the divider only under the last row, e.g. position 4 of 5 items; recycled rows
            // get it back through the else branch.
            if (position == mValues.size() - 1)
                holder.mViewSeparator.setVisibility(View.GONE);
            else
                holder.mViewSeparator.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null detail list is shown as zero rows instead of throwing.
            return mValues != null ? mValues.size() : 0;
        }

        /**
         * Handles the menu item click
         */
        View.OnClickListener mOnMenuItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = mRecyclerViewSupplementaryDetails.getChildAdapterPosition(v);
                // NO_POSITION comes back when the tapped view is no longer tied to an adapter
                // item, so the click is dropped instead of indexing the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (mListener != null) mListener.onSupplementaryDetailClick(mValues.get(position));

            }
        };
    }


    /**
     * Keeps the description text and separator views of one row so that binding needs no repeated
     * view lookups.
     */
    class SupplementaryDetailHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewDescription;
        View mViewSeparator;

        SupplementaryDetailHolder(View itemView) {
            super(itemView);
            mTextViewDescription = (TextView) itemView.findViewById(R.id.textViewDescription);
            mViewSeparator = itemView.findViewById(R.id.viewSeparator);
        }


    }
}
