/*
 * Shows organizer items from the local data source in a swipe-to-refresh list with two views:
 * current, where getAgendas is queried with the present time, and archive, which lists items due
 * before now. View creation, a mode switch, a successful refresh through the host's
 * AgendaOverviewListener and a local broadcast received while resumed all end in displayAgendas.
 * It reloads mAgendas, builds a fresh OrganizerAdapter that sorts that same list by due date, and
 * toggles the empty-state text. The adapter reads the fragment's mAgendas field directly, so rows
 * always reflect the last load.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.IconLoader;
import dalnevo.twentyfourcoms.library.OrganizerItemActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.model.OrganizerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to display all the adressed Organizer items.
 */
public class OrganizerFragment extends Fragment
{
    // Broadcastreceivers:
    private BroadcastReceiver mReceiverAgendaLoaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reloads the list whenever the broadcast registered in onResume arrives; it is
            // unregistered in onPause, so it only fires while the fragment is resumed.
            displayAgendas();
        }
    };

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerViewAgenda;

    // Listener to pass commands to the hosting activity
    private AgendaOverviewListener mListener;

    /**
     * Replaced, not cleared, by each displayAgendas call; the adapter indexes it by position and
     * sortList reorders it in place, so it must be the list the current adapter was built against.
     */
    private List<OrganizerItem> mAgendas = new ArrayList<>();
    private TextView mTextViewOrganizerEmpty;
    private Toolbar mToolBar;
    private TwentyFourDataSource mDataSource;
    /**
     * Chooses which query displayAgendas runs and which menu is inflated. In archive mode a swipe
     * refresh only stops the spinner.
     */
    private boolean mArchiveMode = false;

    /**
     * Preference key read and written by the static organizer-refresh accessors below.
     */
    private static final String REFRESH_KEY = "organizerrefresh_key";
    public static long mLastCheckTimeStamp;

    /**
     * Create a new instance of this fragment. It is recommended to use this instead of creating it yourself, so that the
     * instance variables are set correctly.
     * @param dataSource              The datasource
     * @param agendaOverviewListener  The listeners for event that needs to be fired up to the hosting activity.
     */
    public static OrganizerFragment newInstance(TwentyFourDataSource dataSource, AgendaOverviewListener agendaOverviewListener)
    {
        OrganizerFragment fragment = new OrganizerFragment();
        // mListener and mDataSource are only set here, not saved in arguments; displayAgendas
        // falls back to the data source singleton when mDataSource is null, and a refresh without
        // a listener just stops the spinner.
        fragment.mListener = agendaOverviewListener;
        fragment.mDataSource = dataSource;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for the
        // archive/current toggle and the up button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // mark agendas as read when fragment is unfocused:
        if (getActivity() != null)
        {
            TwentyFourDataSource datasource = TwentyFourDataSource.getInstance(getActivity());
            if (datasource != null)
            {
                // Marks the items as read each time the fragment leaves the foreground, using the
                // singleton rather than mDataSource.
                datasource.setAgendasToRead();
            }

            // Paired with the registration in onResume so the receiver does not call
            // displayAgendas while the fragment is paused.
            BroadCastHelper.unregisterLocalBroadCastReceiver(getActivity(), mReceiverAgendaLoaded);

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only local broadcasts carrying exactly this action reach mReceiverAgendaLoaded.
        BroadCastHelper.registerLocalBroadCastReceiver(getActivity(), mReceiverAgendaLoaded, new IntentFilter("dalnevo.24coms.agendaloaded"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_agendaoverview, container, false);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mRecyclerViewAgenda = (RecyclerView) v.findViewById(R.id.recyclerViewAgenda);
        // Vertical list; the adapter is attached later by displayAgendas, which creates a new one
        // on every load.
        mRecyclerViewAgenda.setLayoutManager(new LinearLayoutManager(getContext()));
        mTextViewOrganizerEmpty = (TextView) v.findViewById(R.id.textViewOrganizerEmpty);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);

        // set onrefreshlistener on swipelayout
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // In archive mode nothing is fetched, and without a listener there is nothing to
                // fetch through, so both cases just hide the spinner in the else branch.
                if (!mArchiveMode && mListener != null)
                {
                    mSwipeLayout.setRefreshing(true);
                    mListener.loadAgendas(new ServerRequestCallback()
                    {
                        @Override
                        public void finished(int errorCode)
                        {
                            // callback of serverrequest:
                            if (errorCode > 0)
                            {
                                // Any positive error code counts as failure and leaves the shown
                                // list as it was; zero or a negative code reloads from the data
                                // source.
                                ToastWrapper.displayMessage(getActivity(), R.string.message_getagenda_fail, Toast.LENGTH_LONG);
                            } else
                            {
                                displayAgendas();
                            }

                            // update UI thread from thread, so that refreshing is set properly
                            if (mSwipeLayout != null)
                            {
                                mSwipeLayout.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // stop loader, no matter the result
                                        mSwipeLayout.setRefreshing(false);
                                    }
                                });
                            }
                        }


                    });
                } else
                {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        displayAgendas();
        initToolBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu offers the opposite mode: archive mode shows the option to return to current
        // items, current mode shows the archive option. The mode switches call
        // invalidateOptionsMenu to rebuild it.
        if (mArchiveMode)
        {
            inflater.inflate(R.menu.menu_organizer_current, menu);

        } else
        {
            inflater.inflate(R.menu.menu_organizer_archive, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

            if (item.getItemId() == R.id.menu_archive)
            {
                initArchiveMode();
            }

            if (item.getItemId() == R.id.menu_current)
            {
                initCurrentMode();
            }
            // The up arrow enabled in initToolBar arrives as android.R.id.home and acts like the
            // back button.
            if (item.getItemId() == android.R.id.home)
            {
                getActivity().onBackPressed();
            }
        // Every branch falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }
    public static void setOrganizerRefresh(Context context, boolean state)
    {
        try
        {
            // Stored in the default shared preferences under REFRESH_KEY; apply writes
            // asynchronously, and any exception is only printed.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(REFRESH_KEY, state);
            editor.apply();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static boolean getOrganizerRefresh(Context context)
    {
        try
        {
            // Defaults to true both when the key was never written and when reading throws.
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REFRESH_KEY, true);
        } catch (Exception ex)
        {
            // fall back to the default below
        }
        return true;
    }

    private void initArchiveMode()
    {
        // Order matters: the flag is set before reloading so displayAgendas runs the archive
        // query, and the menu is rebuilt afterwards so onCreateOptionsMenu sees the new flag.
        mArchiveMode = true;
        displayAgendas();
        getActivity().invalidateOptionsMenu();
    }

    private void initCurrentMode()
    {
        mArchiveMode = false;
        // Mirror of initArchiveMode, going back to the present-time query and the archive menu
        // option.
        displayAgendas();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Initialize the toolbar to show the back button.
     */
    private void initToolBar()
    {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null)
        {
            // The fragment's own toolbar becomes the activity's action bar, so the options menu
            // and the up arrow attach to it.
            activity.setSupportActionBar(mToolBar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null)
            {
               actionbar.setDisplayHomeAsUpEnabled(true);
            }
            // Rebuilds the menu now that the action bar has changed.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Get agendas from datasource and display them on the screen.
     */
    private void displayAgendas()
    {
        try
        {
            if (mDataSource == null)
            {
                // Fallback for instances that were not created through newInstance.
                mDataSource = TwentyFourDataSource.getInstance(getActivity());
            }
            if (mArchiveMode)
            {
                // Both queries take the clock reading at the moment of this call, so the cutoff
                // moves forward with every reload.
                mAgendas = mDataSource.getAgendasBefore(Calendar.getInstance().getTimeInMillis());
            }
            else
            {
                mAgendas = mDataSource.getAgendas(Calendar.getInstance().getTimeInMillis());
            }

            // A new adapter per load; sortOnDate reorders mAgendas in place and notifies before
            // the adapter is attached.
            OrganizerAdapter adapter = new OrganizerAdapter(getActivity());
            adapter.sortOnDate();
            mRecyclerViewAgenda.setAdapter(adapter);

            // The empty-state text is driven by the list just loaded. If anything above throws,
            // the error is printed and reported to the user, and the previous list and state stay
            // on screen.
            if (mAgendas.size() == 0)
            {
                mTextViewOrganizerEmpty.setVisibility(View.VISIBLE);
            }
            else
            {
                mTextViewOrganizerEmpty.setVisibility(View.GONE);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ToastWrapper.displayMessage(getActivity(), R.string.message_getagenda_fail, Toast.LENGTH_LONG);
        }
    }

    /**
     * Open the OrganizerItemDetails screen. Put the passed java object to display in the activity.
     * @param item agenda item to display in details screen.
     */
    private void startOrganizerItemActivity(OrganizerItem item)
    {
        if (item != null)
        {
            // The item is handed over through a static setter on the activity instead of Intent
            // extras, so it must be set before startActivity; a null item opens nothing.
            OrganizerItemActivity.setOrganizerItem(item);
            startActivity(new Intent(getActivity(), OrganizerItemActivity.class));
        }
    }

    /**
     * Adapter that presents a collection of OrganizerItem items in a RecyclerView (list).
     */
    public class OrganizerAdapter extends RecyclerView.Adapter<OrganizerAdapter.OrganizerHolder>
    {

        private LayoutInflater mInflater;
        private Typeface mTypeFaceRegular, mTypeFaceBold;
        /**
         * Day-month and 24-hour time in the default locale, so 2 March at 14:05 shows as 02-03
         * 14:05. format accepts mDueDate as a number of epoch milliseconds.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM HH:mm", Locale.getDefault());
        private static final int MAX_MESSAGE_LENGTH = 150;

        /**
         * Constructor, initialize the inflater and the typefaces.
         *
         * @param context Context to work with.
         */
        private OrganizerAdapter(Context context)
        {
            this.mInflater = LayoutInflater.from(context);

            mTypeFaceRegular = Fonts.getRegularFont();
            mTypeFaceBold = Fonts.getBoldFont();
        }

        @Override
        public OrganizerHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = mInflater.inflate(R.layout.row_organizeritem, parent, false);

            // One listener shared by all rows; the position is looked up at click time, so a
            // recycled view opens the item it currently shows.
            v.setOnClickListener(mOnItemClickListener);

            return new OrganizerHolder(v);
        }

        @Override
        public void onBindViewHolder(OrganizerHolder holder, int position)
        {
            final OrganizerItem value = mAgendas.get(position);

            holder.mTextViewDueDate.setText(mDateFormat.format(value.mDueDate));
            holder.mTextViewGroupName.setText(value.mGroupName);
            holder.mTextViewSubject.setText(value.mSubject);

            // Bodies longer than 150 characters are cut to the first 150 with five dots appended:
            // a 200-character body shows as 155 characters, while one of exactly 150 is shown
            // whole.
            if (value.mBody.length() > MAX_MESSAGE_LENGTH)
            {
                holder.mTextViewBody.setText(value.mBody.substring(0, MAX_MESSAGE_LENGTH) + ".....");
            }
            else
            {
                holder.mTextViewBody.setText(value.mBody);
            }

            // set statuscolor:
            switch (value.mStatusID)
            {
                // Status 1, 2 and 3 each get a fixed color; any other ID takes the same color as
                // status 3, so every bind sets a color and a recycled row never keeps an old one.
                case 1:
                    holder.mViewStatusColor.setBackgroundColor(Color.parseColor("#e10000"));
                    break;
                case 2:
                    holder.mViewStatusColor.setBackgroundColor(Color.parseColor("#dce400"));
                    break;
                case 3:
                    holder.mViewStatusColor.setBackgroundColor(Color.parseColor("#009025"));
                    break;
                default:
                    holder.mViewStatusColor.setBackgroundColor(Color.parseColor("#009025"));
                    break;
            }

            // load group icon in the background
            new IconLoader(value, holder.mImageViewGroupIcon, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        View.OnClickListener mOnItemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // NO_POSITION is returned when the view is not bound to a current adapter
                // position, such as during a pending data change; the click is then ignored.
                int itemPosition = mRecyclerViewAgenda.getChildAdapterPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                startOrganizerItemActivity(mAgendas.get(itemPosition));
            }
        };

        /**
         * Sort mAgendas on due date, from early to late.
         */
        private void sortOnDate()
        {
            // Lists of zero or one item are already in order, so only the notification runs.
            boolean runAgain = true;
            if (getItemCount() >= 2)
            {
                while (runAgain)
                {
                    // Each pass reports whether it swapped anything; passes repeat until one makes
                    // no swap.
                    runAgain = sortList();
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Sort the list. Logic to sort agendas is added here. This check is performed among all items, and repeated
         * until the order no longer changes.
         *
         * @return True if order has been changed, otherwise false.
         */
        private boolean sortList()
        {
            boolean orderChanged = false;
            for (int i = 0; i < mAgendas.size(); i++)
            {
                if (i + 1 < mAgendas.size())
                {
                    OrganizerItem item1 = mAgendas.get(i);
                    OrganizerItem item2 = mAgendas.get(i + 1);
                    // Neighbours swap only when strictly out of order, so equal due dates keep
                    // their relative order. With due dates 30, 10, 20: at i 0 the first two swap,
                    // giving 10, 30, 20; at i 1 they swap again, giving 10, 20, 30, and true is
                    // returned. The next pass swaps nothing and returns false, which ends
                    // sortOnDate.
                    if (item2.mDueDate < item1.mDueDate)
                    {
                        // Each remove/add pair replaces one slot and leaves the size unchanged:
                        // item2 goes to index i, then item1 to i + 1.
                        mAgendas.remove(i);
                        mAgendas.add(i, item2);

                        mAgendas.remove(i + 1);
                        mAgendas.add(i + 1, item1);

                        orderChanged = true;
                    }
                }
            }
            return orderChanged;
        }


        @Override
        public int getItemCount()
        {
            return mAgendas.size();
        }

        /**
         * Holder for the views in a single row in the list.
         */
        class OrganizerHolder extends RecyclerView.ViewHolder
        {
            TextView mTextViewSubject, mTextViewBody, mTextViewGroupName, mTextViewDueDate;
            ImageView mImageViewGroupIcon;
            View mViewStatusColor;

            OrganizerHolder(View itemView)
            {
                super(itemView);
                mTextViewSubject = (TextView) itemView.findViewById(R.id.textViewSubject);
                mTextViewBody = (TextView) itemView.findViewById(R.id.textViewBody);
                mTextViewGroupName = (TextView) itemView.findViewById(R.id.textViewGroupName);
                mTextViewDueDate = (TextView) itemView.findViewById(R.id.textViewDueDate);
                mImageViewGroupIcon = (ImageView) itemView.findViewById(R.id.imageViewGroupIcon);
                mViewStatusColor = itemView.findViewById(R.id.viewStatusColor);

                // Fonts may return null, in which case the layout's own typeface stays.
                if (mTypeFaceRegular != null)
                {
                    mTextViewDueDate.setTypeface(mTypeFaceRegular);
                    mTextViewGroupName.setTypeface(mTypeFaceRegular);
                    mTextViewBody.setTypeface(mTypeFaceRegular);
                }

                if (mTypeFaceBold != null)
                {
                    mTextViewSubject.setTypeface(mTypeFaceBold);
                }
            }
        }
    }

    /**
     * Interface that defines the required calls that the listening activity must implement.
     */
    public interface AgendaOverviewListener
    {
        /**
         * The host starts the server load and must call finished on the callback. A positive error
         * code shows a failure toast, anything else reloads the list, and the spinner is stopped
         * in both cases.
         */
        void loadAgendas(ServerRequestCallback serverRequestCallback);
    }
}
