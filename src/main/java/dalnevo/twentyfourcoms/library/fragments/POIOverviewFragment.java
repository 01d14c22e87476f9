/*
 * Lists points of interest from the local data source, either those of the group ID given to
 * newInstance or, when that ID is zero or less, those of every approved group. The list is loaded
 * once in onCreate and handed to POIAdapter in onViewCreated. The search field in the options menu
 * drives the adapter's filter, which swaps the displayed list while keeping the loaded one intact.
 * Tapping a row opens POIActivity with the item set through a static setter, and each row's
 * navigate icon opens a maps query to the POI's coordinates.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.ImageLoad;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.POIActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.POI;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display POIs.
 */
public class POIOverviewFragment extends Fragment
{

    /**
     * Kept both in this field and in the arguments bundle; onCreate reads it back from the
     * arguments, so it survives the system recreating the fragment.
     */
    private int mGroupID;
    /**
     * Loaded in onCreate and left null if the data source is missing; the adapter reads its size,
     * so it must be non-null by onViewCreated.
     */
    private List<POI> mPOIs;
    private RecyclerView mRecyclerViewPOIs;
    private String mPOIImagePath;
    /**
     * Store-files setting read once in onCreate and passed to every thumbnail download.
     */
    private boolean mStoreFiles;
    private POIAdapter mPOIAdapter;


    public static POIOverviewFragment newInstance(int groupID)
    {
        POIOverviewFragment fragment = new POIOverviewFragment();
        fragment.mGroupID = groupID;
        Bundle args = new Bundle();
        args.putInt("groupID", groupID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Falls back to the field's current value when the key is absent.
            mGroupID = getArguments().getInt("groupID", mGroupID);
        }
        TwentyFourDataSource datasource = TwentyFourDataSource.getInstance(getActivity());
        if (datasource != null)
        {
            // A positive ID restricts the list to that group; zero or a negative ID means all
            // approved groups.
            if (mGroupID > 0)
            {

                // only retrieve one group:
                mPOIs = datasource.getPOIsOfGroup(mGroupID);
            } else
            {
                // only retrieve approved groups:
                mPOIs = datasource.getPOIs(datasource.getGroupIDsApproved());
            }
        }

        mPOIImagePath = URLManager.getPOIAttachmentURL();
        mStoreFiles = SettingsManager.getStoreFiles(getContext());

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_poioverview, container, false);
        mRecyclerViewPOIs = (RecyclerView) v.findViewById(R.id.recyclerViewPOI);
        mRecyclerViewPOIs.setLayoutManager(new LinearLayoutManager(getContext()));


        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built only once, here, against the list loaded in onCreate; the search
        // listener relies on mPOIAdapter already being set.
        mPOIAdapter = new POIAdapter(mPOIs, getContext());
        mRecyclerViewPOIs.setAdapter(mPOIAdapter);
    }

    private void launchNavigationTo(double lat, double lon)
    {
        // The destination parameter is latitude and longitude joined by a comma, so 52.1 and 5.3
        // give 52.1,5.3; ACTION_VIEW lets whichever app handles the URI open it.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?&daddr=" + String.valueOf(lat) + "," + String.valueOf(lon)));
        getActivity().startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_poi, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);

        SearchView searchView = (SearchView) searchItem.getActionView();

        // Both submitting and every text change rerun the filter with the full text; returning
        // false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                mPOIAdapter.getFilter().filter(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                mPOIAdapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * Open the POIActivity. Put the passed java object to display in the activity.
     *
     * @param item POI to display in details screen.
     */
    private void startPOIActivity(POI item)
    {
        if (item != null)
        {
            POIActivity.setPOI(item);
            startActivity(new Intent(getActivity(), POIActivity.class));
        }
    }



    public class POIAdapter extends RecyclerView.Adapter<POIAdapter.POIHolder> implements Filterable
    {

        private LayoutInflater mInflater;
        private List<POI> mValues, mValuesToDisplay;
        private POIFilter mFilter;
        private Typeface mTypeFaceRegular, mTypeFaceBold;

        POIAdapter(List<POI> poIs, Context context)
        {
            mInflater = LayoutInflater.from(context);
            mValues = poIs;

            // Presized to the source list. mValues stays the list every search is matched against,
            // while only mValuesToDisplay is replaced by results.
            mValuesToDisplay = new ArrayList<>(mValues.size());


            // copy the list, so that filtering doesn't alter the original list:
            for (POI poI : mValues)
            {
                mValuesToDisplay.add(poI);
            }

            mFilter = new POIFilter();
            mTypeFaceRegular = Fonts.getRegularFont();
            mTypeFaceBold = Fonts.getBoldFont();
        }

        @Override
        public POIHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = mInflater.inflate(R.layout.row_poi, parent, false);

            v.setOnClickListener(mOnItemClickListener);

            return new POIHolder(v);
        }


        View.OnClickListener mOnItemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int itemPosition = mRecyclerViewPOIs.getChildAdapterPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                // The position indexes the displayed, possibly filtered list, matching what
                // onBindViewHolder showed.
                startPOIActivity(mValuesToDisplay.get(itemPosition));
            }
        };

        @Override
        public void onBindViewHolder(POIHolder holder, int position)
        {
            final POI value = mValuesToDisplay.get(position);

            holder.mTextViewTitle.setText(value.mTitle);

            // Descriptions over 100 characters are cut to 97 plus three dots, so exactly 100
            // characters are shown. A 150-character description shows its first 97 characters and
            // ...; one of exactly 100 is shown whole.
            if (value.mDescription.length() > 100)
            {
                holder.mTextViewDescription.setText(value.mDescription.substring(0, 97) + "...");
            }
            else
            {
                holder.mTextViewDescription.setText(value.mDescription);
            }

            List<Attachment> attachments = value.getMediaAttachments();
            if (attachments != null && attachments.size() > 0)
            {
                Attachment attachment = attachments.get(0);

                // Only the first media attachment's thumbnail is used, so server file name a.jpg
                // is looked up as thumb_a.jpg.
                String filename = "thumb_" + attachment.mServerFileName;

                // try to load from disk
                Bitmap thumb = FileCacher.getPOIPicture(getActivity(), filename);
                // Made visible on every bind, since a recycled row may have been hidden by the
                // no-attachment branch.
                holder.mImageViewPOIIcon.setVisibility(View.VISIBLE);
                if (thumb != null)
                {
                    holder.mImageViewPOIIcon.setImageBitmap(thumb);
                } else
                {
                    // fallback to download image
                    ImageLoad imageLoad = new ImageLoad(mPOIImagePath, holder.mImageViewPOIIcon,
                            null,
                            filename,
                            ImageLoad.POI,
                            mStoreFiles,
                            false,
                            false);

                    // On a cache miss the request is built from the session's auth key and the
                    // thumbnail file name, with mStoreFiles passed to ImageLoad.
                    imageLoad.loadImage(
                            MessageBuilder.getFile(SessionManager.getAuthKey(getActivity()), filename));
                }
            } else
            {
                // Clears the image so a recycled row does not keep another POI's thumbnail.
                holder.mImageViewPOIIcon.setImageDrawable(null);
                holder.mImageViewPOIIcon.setVisibility(View.GONE);
            }
            // Set again on each bind so the listener captures this row's POI, not the one a
            // recycled view showed before.
            holder.mNavigateTo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    launchNavigationTo(value.mLocation.latitude, value.mLocation.longitude);
                }
            });

        }

        @Override
        public int getItemCount()
        {
            return mValuesToDisplay.size();
        }

        @Override
        public Filter getFilter()
        {
            return mFilter;
        }


        class POIHolder extends RecyclerView.ViewHolder
        {
            TextView mTextViewTitle;
            public TextView mTextViewDescription;
            ImageView mImageViewPOIIcon;
            View mNavigateTo;

            POIHolder(View itemView)
            {
                super(itemView);
                mTextViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
                mTextViewDescription = (TextView) itemView.findViewById(R.id.textViewDescription);
                mImageViewPOIIcon = (ImageView) itemView.findViewById(R.id.imageViewPicture);


                // Typefaces are applied only when Fonts returned one.
                if (mTypeFaceBold != null)
                {
                    mTextViewTitle.setTypeface(mTypeFaceBold);
                }

                if (mTypeFaceRegular != null)
                {
                    mTextViewDescription.setTypeface(mTypeFaceRegular);
                }

                mNavigateTo = itemView.findViewById(R.id.imageViewIconNavigate);

            }


        }
        private class POIFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // A null or empty query shows the full list; publishResults then makes
                // mValuesToDisplay the same object as mValues.
                if (constraint == null || constraint.length() == 0)
                {
                    results.values = mValues;
                    results.count = mValues.size();
                    return results;
                }
                // Case-insensitive substring match on title or description, lowered with the
                // default locale, so the query Park matches a title City park.
                String compareString = constraint.toString().toLowerCase();
                List<POI> values = new ArrayList<>();
                for (POI value : mValues)
                {
                    if (value.mTitle.toLowerCase().contains(compareString) ||
                            value.mDescription.toLowerCase().contains(compareString))
                    {
                        values.add(value);
                    }
                }
                results.values = values;
                results.count = values.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                //noinspection unchecked
                mValuesToDisplay = (List<POI>) results.values;
                notifyDataSetChanged();
            }
        }

    }

}
