/*
 * Shows a paged, pull-to-refresh list of reports for the user's groups, along with the actions
 * around it: creating posts or forms, calling an alarm number, filtering by group, and liking,
 * subscribing to, rating and commenting on reports. Each page is loaded by a getPosts task, which
 * asks the server for post headers, reads unchanged reports from the local data source, downloads
 * the rest, stores them and deletes local reports the server no longer lists; if the header
 * request fails, it reads the page from the local data source. mTimeLine holds the loaded reports
 * and its list is shared with the adapter, while mPostIDFrom and mIsLoadingPosts carry the paging
 * state from one load to the next. Scrolling, swiping, activity results, broadcasts and filter
 * changes all lead into loadPosts. Receivers and the scroll listener are attached in onResume and
 * removed in onPause.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.AlarmManager;
import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.CreateFormActivity;
import dalnevo.twentyfourcoms.library.CreatePostActivity;
import dalnevo.twentyfourcoms.library.EditFormActivity;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.PostAdapterLazyLoading;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.RangeChanged;
import dalnevo.twentyfourcoms.library.ScrollAwareFABBehavior;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.WrapContentLinearLayoutManager;
import dalnevo.twentyfourcoms.library.model.Form;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.PostHeader;
import dalnevo.twentyfourcoms.library.model.PostSet;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.TimeLine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportOverviewFragment extends Fragment {
    /**
     * Page size: each header request asks for this many posts, and the database prune and the
     * offline fallback use the same window.
     */
    private static final int POST_LOAD_INTERVAL = 10;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the returned activity apart
     * by them, so each must stay distinct.
     */
    private static final int CREATE_POST = 188;
    private static final int CREATE_FORM = 189;
    private static final int OPEN_POST = 190;

    /**
     * Shared-preference flag read in onResume; setReportRefresh lets other code ask for a refresh
     * on the next resume, and every finished load clears it again.
     */
    private static final String REFRESH_KEY = "reportrefresh_key";

    private TextView mTextViewCreatePost;
    private TextView mTextViewCreateForm;
    private FloatingActionButton mFloatingActionButtonCreate;
    private FloatingActionButton mFloatingActionButtonCall;
    private FloatingActionButton mFloatingActionButtonFilter;
    private FloatingActionButton mFloatingActionButtonScanQR;
    private LinearLayout mLayoutCreationOptions;
    private View mViewCreationBackground;

    private FloatingActionButton mFloatingActionButtonCreatePost;
    private FloatingActionButton mFloatingActionButtonCreateForm;

    /**
     * The adapter is given mTimeLine.getPosts(), so adding to or removing from the timeline
     * changes what the adapter shows and must be followed by a notify call.
     */
    private TimeLine mTimeLine;

    /**
     * Both lists are the references handed to newInstance; the filter dialog adds to and removes
     * from mGroupIDsFiltered in place, so whoever holds that same list sees the change.
     */
    private List<Group> mGroups;
    private List<Integer> mGroupIDsFiltered;
    private PostAdapterLazyLoading mPostAdapterLazyLoading;
    private RecyclerView mListViewReports;
    private SwipeRefreshLayout mSwipeLayout;
    private WrapContentLinearLayoutManager mLinearLayoutManager;
    private CoordinatorLayout mLayout;
    /**
     * The rating overlay while it is shown, null otherwise; displayRatingView checks it so at most
     * one overlay is open.
     */
    private View mRatingView;
    private ReportsAddedReceiver mReportsAddedReceiver;
    private GroupsUpdateReceiver mGroupUpdateReceiver;
    private AlarmManager mAlarmManager;
    private TwentyFourDataSource mDataSource;

    /**
     * ID the next page starts from, 0 meaning the newest page; reset by a refresh and set from
     * mTimeLine.getPostIDFrom() after each page is added.
     */
    private int mPostIDFrom = 0;

    /**
     * True from the moment a getPosts task is built until its onPostExecute; read on the UI thread
     * so only one load runs and the scroll listener does not ask again.
     */
    private boolean mIsLoadingPosts;
    // A refresh asked for while a load runs, run when that load ends
    private boolean mReloadPending;

    /**
     * The arguments go into fields rather than an arguments Bundle, so they exist only on
     * instances built here; no other code in this class assigns mGroups, mGroupIDsFiltered or
     * mAlarmManager.
     */
    public static ReportOverviewFragment newInstance(List<Integer> groupIDsFilter, List<Group> groups, AlarmManager alarmManager) {
        ReportOverviewFragment f = new ReportOverviewFragment();
        f.mGroups = groups;
        f.mGroupIDsFiltered = groupIDsFilter;
        f.mAlarmManager = alarmManager;

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mGroupUpdateReceiver = new GroupsUpdateReceiver();
        mReportsAddedReceiver = new ReportsAddedReceiver();

        mDataSource = TwentyFourDataSource.getInstance(getActivity());

        // The timeline is made once per fragment instance, not per view, so posts loaded before a
        // view is destroyed are still there when onViewCreated runs again.
        mTimeLine = new TimeLine();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_postoverview, container, false);

        mLayout = (CoordinatorLayout) v;

        mLayoutCreationOptions = (LinearLayout) v.findViewById(R.id.layoutCreationOptions);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);

        mListViewReports = (RecyclerView) v.findViewById(R.id.recyclerViewPosts);
        mLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mListViewReports.setLayoutManager(mLinearLayoutManager);

        mTextViewCreatePost = (TextView) v.findViewById(R.id.textViewCreatePost);
        mTextViewCreateForm = (TextView) v.findViewById(R.id.textViewCreateForm);

        mViewCreationBackground = v.findViewById(R.id.viewCreationBackground);

        mFloatingActionButtonCreate = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonCreate);
        mFloatingActionButtonCall = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonCall);
        mFloatingActionButtonFilter = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonFilter);

        mFloatingActionButtonCreateForm = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonCreateForm);
        mFloatingActionButtonCreatePost = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonCreatePost);

        mFloatingActionButtonScanQR = (FloatingActionButton) v.findViewById(R.id.floatingActionButtonScanQR);

        mFloatingActionButtonScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCreationMenuWithoutAnimation();
                sendScanQRIntent();
            }
        });

        mFloatingActionButtonCreatePost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCreationMenuWithoutAnimation();
                startCreatePostActivity();
            }
        });

        mFloatingActionButtonCreateForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCreationMenuWithoutAnimation();
                startCreateFormActivity();
            }
        });

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; the load shows its progress through the
                // adapter's progress row, added in onPreExecute.
                mSwipeLayout.setRefreshing(false);
                loadPosts(true);
            }
        });

        mFloatingActionButtonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below API 23 permissions are granted at install, so only newer versions need the
                // runtime check; the request code 105 must match the case in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Asked through this fragment, so the result comes back to its handler.
                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 105);
                } else {
                    triggerAlarm();
                }
            }
        });

        mFloatingActionButtonCall.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press stops the alarm instead of starting it; returning true consumes the
                // press, so the click listener does not fire as well.
                mAlarmManager.sendStopAlarmRequest();
                return true;
            }
        });

        mFloatingActionButtonCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button opens and closes the menu, depending on whether the options
                // layout is currently visible.
                if (mLayoutCreationOptions.getVisibility() == View.VISIBLE) {
                    hideCreationMenu();
                } else {
                    onCreateClick();
                }
            }
        });

        mFloatingActionButtonFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayGroupFilter();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter outlives the view: the first view builds it with its listener, and each
        // later view points the existing adapter at the same post list and attaches it to the new
        // RecyclerView.
        if (mPostAdapterLazyLoading == null) {
            mPostAdapterLazyLoading = new PostAdapterLazyLoading(getContext(), mListViewReports, mTimeLine.getPosts(), new PostAdapterLazyLoading.PostAdapterListener() {
                public void favorite(final Report post, final boolean favorite) {
                    // Subscribes or unsubscribes on the server; only a result of 0 counts as
                    // success, and the row is redrawn either way so it matches the report after
                    // the call.
                    post.subscribe(getContext(), SessionManager.getAuthKey(getContext()), favorite, new ServerRequestCallback() {
                        public void finished(int result) {
                            if (result == 0) {
                                if (favorite) {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_subscribereport_success, 0);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_unsubscribereport_success, 0);
                                }
                            } else {
                                if (favorite) {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_subscribereport_fail, 1);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_unsubscribereport_fail, 1);
                                }
                            }
                            notifyDataSetChange(post);
                        }
                    });
                }

                public void like(final Report post, final boolean like) {
                    post.like(getContext(), SessionManager.getAuthKey(getContext()), like, new ServerRequestCallback() {
                        public void finished(int result) {
                            // Unlike favorite, only a result above zero is the failure case here,
                            // so any result of 0 or below shows the success message.
                            if (result > 0) {
                                if (like) {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_likereport_fail, 1);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_dislikereport_fail, 1);
                                }
                            } else {
                                if (like) {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_likereport_success, 0);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_dislikereport_success, 0);
                                }
                            }
                            notifyDataSetChange(post);
                        }
                    });
                }

                public void comment(Report post) {
                    displayCreateCommentDialog(post);
                }

                public void rate(Report post) {
                    displayRatingView(post);
                }

                public void onPostClick(Report post) {
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(getContext());

                    // A user's own report made from a form opens in the form editor when that form
                    // is stored locally; any other report, a missing form or a missing data source
                    // opens the read view.
                    if (post.mUserID == SessionManager.getUserID(getActivity()) && post.mFormID > 0 && dataSource != null) {
                        Form form = dataSource.getForm(post.mFormID);

                        if (form == null) {
                            startPostActivity(post);
                        } else {
                            startEditFormActivity(post);
                        }
                    } else {
                        startPostActivity(post);
                    }
                }
            });
            mListViewReports.setAdapter(mPostAdapterLazyLoading);
        } else {
            mPostAdapterLazyLoading.setValues(mTimeLine.getPosts());
            mListViewReports.setAdapter(mPostAdapterLazyLoading);
        }

        // An empty timeline starts from the newest page; a timeline kept from an earlier view
        // instead loads the page after mPostIDFrom and appends it to what is already there.
        loadPosts(mTimeLine.getPosts().size() == 0);

        updateEmergencyNumberButton();
        updateCreatePostActionButton();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        hideKeyboard();

        // Listeners and receivers are removed here and added again in onResume, so repeated
        // resumes do not stack duplicates and nothing fires while paused.
        mListViewReports.clearOnScrollListeners();

        unregisterReceivers();
    }

    public void onResume() {
        super.onResume();

        mListViewReports.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Adapter positions run one ahead of timeline indexes, as the notify calls in
                // onPostExecute show, so the last report sits at position posts.size(). For
                // example, with 10 reports, seeing position 10 while scrolling down (dy > 0) asks
                // for the next page; the mIsLoadingPosts check stops repeated scroll events from
                // starting more tasks.
                if (mLinearLayoutManager.findLastVisibleItemPosition() == (mTimeLine.getPosts().size()) && !mIsLoadingPosts && dy > 0) {
                    loadPosts(false);
                }
            }
        });

        // A flag set elsewhere through setReportRefresh forces a full reload when the fragment
        // comes back; the default read here is false.
        if (isRefreshRequired()) {
            loadPosts(true);
        }

        registerReceivers();

        updateEmergencyNumberButton();
        updateCreatePostActionButton();
    }


    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 105: {
                // Only the first result is checked because only one permission was requested; a
                // denial leaves the alarm unstarted and shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerAlarm();
                }
                return;
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new post or form changes the newest page, so both reload from the start, while an
        // opened post only redraws its own row; cancelled results do nothing.
        if (requestCode == CREATE_POST && resultCode == Activity.RESULT_OK) {
            loadPosts(true);
        } else if (requestCode == CREATE_FORM && resultCode == Activity.RESULT_OK) {
            loadPosts(true);
        } else if (requestCode == OPEN_POST && resultCode == Activity.RESULT_OK) {
            parsePostActivityResult(data);
        }
    }

    private boolean isRefreshRequired() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(REFRESH_KEY, false);
    }

    /**
     * Guarded because onPostExecute can run after the fragment is detached, when getContext()
     * returns null.
     */
    private void setRefreshNotRequired() {
        if (getContext() != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean(REFRESH_KEY, false);
            editor.apply();
        }
    }

    /**
     * The three group actions share one receiver that leads to groupsChanged, and the new-reports
     * action has its own receiver that triggers a refresh.
     */
    private void registerReceivers() {
        LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(getActivity());

        if (broadCastManager != null) {
            IntentFilter groupIntentFilter = new IntentFilter("dalnevo.24coms.groupauthorized");
            groupIntentFilter.addAction("dalnevo.24coms.groupremoved");
            groupIntentFilter.addAction("dalnevo.24coms.groupadded");
            broadCastManager.registerReceiver(mGroupUpdateReceiver, groupIntentFilter);

            IntentFilter reportsAddedIntentFilter = new IntentFilter("dalnevo.24coms.newreports");
            broadCastManager.registerReceiver(mReportsAddedReceiver, reportsAddedIntentFilter);
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(getActivity());

        if (broadCastManager != null) {
            broadCastManager.unregisterReceiver(mGroupUpdateReceiver);
            broadCastManager.unregisterReceiver(mReportsAddedReceiver);
        }
    }

    private void updateCreatePostActionButton() {
        if (hasPostGroups() || hasFormGroups()) {
            // The scroll-aware behaviour is set on the button's CoordinatorLayout params, and
            // requestLayout makes the layout pick it up; the button is hidden when no group allows
            // posts or has forms.
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) mFloatingActionButtonCreate.getLayoutParams();
            ScrollAwareFABBehavior behavior = new ScrollAwareFABBehavior();
            p.setBehavior(behavior);
            mFloatingActionButtonCreate.requestLayout();
            mFloatingActionButtonCreate.setVisibility(View.VISIBLE);
        } else {
            mFloatingActionButtonCreate.setVisibility(View.GONE);
        }
    }

    private void updateEmergencyNumberButton() {
        // Hidden when there is no alarm manager or it has no number; a button that is GONE cannot
        // be clicked, so the call and long-press listeners are not reachable in that case.
        if (mAlarmManager == null || !mAlarmManager.hasAlarmNumber()) {
            mFloatingActionButtonCall.setVisibility(View.GONE);
        } else {
            mFloatingActionButtonCall.setVisibility(View.VISIBLE);
        }
    }

    private void sendScanQRIntent() {
        BroadCastHelper.sendLocalBroadCast(getContext(), new Intent("dalnevo.24coms.openqrscanner"));
    }

    private void onCreateClick() {
        setupCreationMenu();

        displayCreationMenu();
    }

    /**
     * True as soon as one group allows public or private posts; false for a null or empty group
     * list.
     */
    private boolean hasPostGroups() {
        boolean result = false;
        if (mGroups != null) {
            for (Group group : mGroups) {
                if (group.mAllowPublicPosts || group.mAllowPrivatePosts) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True as soon as one group has at least one form; false for a null or empty group list.
     */
    private boolean hasFormGroups() {
        boolean result = false;

        if (mGroups != null) {
            for (Group group : mGroups) {
                if (group.mForms.size() > 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Shows each creation option only when some group supports it: posts need a group that allows
     * posts, and forms need a group that has forms. For example, groups with forms but no post
     * rights show only the form button and its label.
     */
    private void setupCreationMenu() {
        if (hasPostGroups()) {
            mTextViewCreatePost.setVisibility(View.VISIBLE);
            mFloatingActionButtonCreatePost.setVisibility(View.VISIBLE);

            if (hasFormGroups()) {
                mFloatingActionButtonCreateForm.setVisibility(View.VISIBLE);
                mTextViewCreateForm.setVisibility(View.VISIBLE);
            } else {
                mTextViewCreateForm.setVisibility(View.GONE);
                mFloatingActionButtonCreateForm.setVisibility(View.GONE);
            }
        } else {
            if (hasFormGroups()) {
                mFloatingActionButtonCreatePost.setVisibility(View.GONE);
                mTextViewCreatePost.setVisibility(View.GONE);
                mFloatingActionButtonCreateForm.setVisibility(View.VISIBLE);
                mTextViewCreateForm.setVisibility(View.VISIBLE);
            } else {
                mTextViewCreateForm.setVisibility(View.GONE);
                mTextViewCreatePost.setVisibility(View.GONE);
                mFloatingActionButtonCreatePost.setVisibility(View.GONE);
                mFloatingActionButtonCreateForm.setVisibility(View.GONE);
            }
        }
    }

    private void displayCreationMenu() {
        mFloatingActionButtonCreate.setImageResource(R.drawable.ic_close_white_36dp);

        mLayoutCreationOptions.setVisibility(View.VISIBLE);

        mViewCreationBackground.setVisibility(View.VISIBLE);
        // setListener(null) clears the end listener left by hideCreationMenu; the animator keeps
        // its listener between runs, so without this the fade-in would end by setting the view
        // GONE.
        mViewCreationBackground.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
                .start();


        mLayoutCreationOptions.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
                .start();
    }

    /**
     * Used when an option is picked: alpha is reset to 0 so the next displayCreationMenu fades in
     * from nothing, and both views go GONE at once.
     */
    private void hideCreationMenuWithoutAnimation() {
        mFloatingActionButtonCreate.setImageResource(R.drawable.ic_plus_white_36dp);

        mViewCreationBackground.setAlpha(0f);
        mLayoutCreationOptions.setAlpha(0f);

        mViewCreationBackground.setVisibility(View.GONE);
        mLayoutCreationOptions.setVisibility(View.GONE);
    }

    private void hideCreationMenu() {
        mFloatingActionButtonCreate.setImageResource(R.drawable.ic_plus_white_36dp);

        // Kept visible so the fade-out can be seen; the end listeners set both views GONE once
        // alpha reaches 0.
        mLayoutCreationOptions.setVisibility(View.VISIBLE);

        mViewCreationBackground.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {

                    }

                    public void onAnimationEnd(Animator animation) {
                        mViewCreationBackground.setVisibility(View.GONE);
                    }

                    public void onAnimationCancel(Animator animation) {

                    }

                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();


        mLayoutCreationOptions.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {

                    }

                    public void onAnimationEnd(Animator animation) {
                        mLayoutCreationOptions.setVisibility(View.GONE);
                    }

                    public void onAnimationCancel(Animator animation) {

                    }

                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }


    private void parsePostActivityResult(Intent data) {
        if (data != null) {


            // PostActivity returns the post's ID and whether it changed; a missing ID reads as 0
            // and is ignored, as is an unchanged post.
            int postID = data.getIntExtra(PostActivity.FLAG_POST_ID, 0);

            if (postID > 0) {
                boolean updated = data.getBooleanExtra(PostActivity.FLAG_POST_CHANGED, false);

                if (updated && mPostAdapterLazyLoading != null) {
                    mPostAdapterLazyLoading.notifyItemUpdated(postID);
                }
            }
        }
    }


    /**
     * Updates the stored new-report state, then broadcasts so listeners of the unread count can
     * refresh; does nothing when no data source is available.
     */
    public void updateReportNewCount() {
        TwentyFourDataSource dataSorce = TwentyFourDataSource.getInstance(getContext());
        if (dataSorce != null) {
            dataSorce.updateReportsNew();
            notifyNewReportCountChanged();
        }
    }

    private void clearTimeLine() {
        mTimeLine.clear();
    }

    /**
     * Refresh resets the start ID to 0 and trims the timeline to its first POST_LOAD_INTERVAL
     * posts. A call made while a load is running is dropped, not queued; a refresh runs when that
     * load ends.
     */
    private void loadPosts(boolean refresh) {
        // Worked cases: a refresh during a load sets this to true, and a later non-refresh call
        // during the same load keeps it true. Any call while idle sets it to false, which is also
        // how the reload started from onPostExecute leaves it cleared.
        mReloadPending = mIsLoadingPosts && (refresh || mReloadPending);
        if (!mIsLoadingPosts) {
            if (refresh) {
                mPostIDFrom = 0;
                mTimeLine.clearPostsAfter(POST_LOAD_INTERVAL);
            }

            // The constructor sets mIsLoadingPosts on this thread before the task starts, so a
            // second call arriving before doInBackground runs already sees a load in progress.
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
            // queueing on the serial executor.
            getPosts getPosts = new getPosts(SessionManager.getAuthKey(getContext()), mPostIDFrom, POST_LOAD_INTERVAL);
            getPosts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads one page: doInBackground does the network and database work off the UI thread and only
     * fills fields, and onPostExecute applies them to mTimeLine and the adapter on the UI thread.
     * Each instance serves a single load.
     */
    private class getPosts extends AsyncTask<JSONObject, String, RangeChanged> {
        private int mLimit;
        private int mPostID;
        private String mSessionKey;

        /**
         * Timeline indexes of removed posts; any entry makes onPostExecute redraw the whole list,
         * because positions after a removal have moved.
         */
        private List<Integer> mPostRemovedIndexes;
        /**
         * IDs deleted from the database during doInBackground; they still have to be taken out of
         * the timeline on the UI thread.
         */
        private List<Integer> mPostIDsToRemove = new ArrayList<>();
        private List<Report> mPostsToAdd;
        /**
         * True when at least one header needed a download, even if that download then failed.
         */
        private boolean mPostsDownloaded;

        getPosts(String authKey, int postID, int limit) {
            mPostRemovedIndexes = new ArrayList<>();

            mSessionKey = authKey;
            mPostID = postID;
            mLimit = limit;

            mIsLoadingPosts = true;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // The adapter shows a progress row while the load runs; onPostExecute removes it on
            // every path.
            if (mPostAdapterLazyLoading != null) {
                mPostAdapterLazyLoading.addProgress();
            }
        }

        protected RangeChanged doInBackground(JSONObject... jsonObject) {
            List<PostHeader> postHeaders = getPostHeadersFromAPI();

            PostSet postsToAddToTimeLine = new PostSet();

            if (postHeaders != null) {
                List<Integer> listToGet = new ArrayList<>();

                for (PostHeader header : postHeaders) {
                    // Posts that are stored and unchanged since their last-change date are read
                    // from the database; the rest are collected for a single batch request.
                    if (mDataSource.isPostDownloadRequired(header.mPostID, header.mLastChangeDate)) {
                        listToGet.add(header.mPostID);
                    } else {
                        Report post = loadPostFromDataBase(header.mPostID);
                        postsToAddToTimeLine.add(post);
                    }
                }

                if (listToGet.size() > 0) {
                    // If the batch request fails it returns null, and those posts are simply
                    // missing from this page while the stored ones still show.
                    List<Report> posts = getPostsFromAPI(listToGet);

                    if (posts != null) {
                        for (Report post : posts) {
                            Log.d(MainActivity.class.getSimpleName(), String.format("Received post %d ", post.mReportID));
                            setPostInDatabase(post);

                            postsToAddToTimeLine.add(post);
                        }
                    }
                }

                // Sorted by ID, newest first; loadLocationBasedPostsFromDatabase takes its time
                // bounds from the first and last entries of this order.
                postsToAddToTimeLine.sortOnIDDesc();

                List<Integer> postIDsNotReceivedOnLocation = postsToAddToTimeLine.GetPostIDsNotReceiveOnLocation();


                // Local posts in the same page window (start ID, page size and group filter) that
                // are missing from the received list are deleted here, and leave the timeline in
                // onPostExecute, which fills mPostRemovedIndexes.
                removePostsNotInListFromDatabase(postIDsNotReceivedOnLocation, mPostID, POST_LOAD_INTERVAL);
                mPostsDownloaded = listToGet.size() > 0;

                // Location-based posts are read from the database by time, within the bounds of
                // this page, and appended after the sorted posts.
                List<Report> locationBasedPosts = loadLocationBasedPostsFromDatabase(postsToAddToTimeLine, mPostID);

                for (Report post : locationBasedPosts) {
                    postsToAddToTimeLine.add(post);
                }

                // The page joins the timeline in onPostExecute, on the UI thread that reads it.
                mPostsToAdd = postsToAddToTimeLine;
            } else {
                // With no headers (the request failed, or success was false), the page is read
                // from the local data source with the same start ID, page size and group filter.
                loadFromDataBase();
            }

            // The range is worked out in onPostExecute; it stays null when nothing was loaded.
            return null;
        }

        protected void onPostExecute(RangeChanged rangeChanged) {
            super.onPostExecute(rangeChanged);

            // Removal happens before adding, so the indexes collected here refer to the timeline
            // as it was before the new page joined it.
            for (Integer reportID : mPostIDsToRemove) {
                int loctation = mTimeLine.removePost(reportID);

                if (loctation > -1) {
                    mPostRemovedIndexes.add(loctation);
                }
            }

            // Downloads or removals mean the stored reports changed, so a broadcast goes out; it
            // uses the same new-reports action that ReportsAddedReceiver listens for.
            if (mPostsDownloaded || mPostRemovedIndexes.size() > 0) {
                notifyNewReports();
            }

            if (mPostsToAdd != null) {
                rangeChanged = mTimeLine.addPosts(mPostsToAdd);

                // The next page starts from the ID the timeline reports after this page has been
                // added.
                mPostIDFrom = mTimeLine.getPostIDFrom();
            }

            setRefreshNotRequired();

            // Cleared before the pending-reload check below, so that loadPosts is free to start a
            // new task.
            mIsLoadingPosts = false;

            if (mPostAdapterLazyLoading != null) {
                mPostAdapterLazyLoading.removeProgress();
            }

            // A null range means nothing was added, including when mPostsToAdd stayed null; this
            // shows the failure message.
            if (rangeChanged == null || mPostAdapterLazyLoading == null) {
                ToastWrapper.displayMessage(getContext(), R.string.message_getreports_fail, 0);
            } else {
                if (mPostRemovedIndexes.size() > 0) {
                    mPostAdapterLazyLoading.notifyDataSetChanged();
                } else {
                    // Timeline index i maps to adapter position i + 1; for example, a range
                    // starting at 10 with 5 posts notifies positions 11 to 15.
                    int IRIS_OFFSET = 1;
                    // An updated range redraws rows that are already shown; otherwise the rows are
                    // new and are inserted.
                    if (rangeChanged.mUpdated) {
                        mPostAdapterLazyLoading.notifyItemRangeChanged(rangeChanged.mFrom + IRIS_OFFSET, rangeChanged.mCount);
                    } else {
                        mPostAdapterLazyLoading.notifyItemRangeInserted(rangeChanged.mFrom + IRIS_OFFSET, rangeChanged.mCount);
                    }
                }
            }

            if (mReloadPending) {
                mReloadPending = false;
                loadPosts(true);
            }
        }


        /**
         * Leaves mPostsToAdd null when there is no data source, which onPostExecute then reports
         * as a failure.
         */
        private void loadFromDataBase() {
            if (mDataSource != null) {
                mPostsToAdd = mDataSource.getReportsOfGroups(mPostID, POST_LOAD_INTERVAL, getGroupIDsFiltered());
            }
        }

        /**
         * Downloads the full posts for the given IDs in one request; returns null when the
         * response is missing, reports failure or cannot be parsed.
         */
        private List<Report> getPostsFromAPI(List<Integer> listToGet) {
            List<Report> posts = null;

            try {
                JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getPosts(mSessionKey, listToGet)).getResponseJSON();

                if (response != null && response.getBoolean("success")) {
                    posts = JSONMessageParser.parseReports(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return posts;
        }

        /**
         * Requests headers for the page at mPostID with mLimit entries and the current group
         * filter; returns null on any failure, which sends doInBackground to the database
         * fallback.
         */
        private List<PostHeader> getPostHeadersFromAPI() {
            List<PostHeader> headers = null;

            JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getPostHeaders(mSessionKey, mPostID, mLimit, getGroupIDsFiltered())).getResponseJSON();

            if (response != null) {
                try {
                    if (response.getBoolean("success")) {
                        headers = JSONMessageParser.parsePostHeaders(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return headers;
        }

        /**
         * Reports already stored are updated in place; new ones are first marked new for the
         * current user and then inserted.
         */
        private void setPostInDatabase(Report post) {
            if (mDataSource.isReportInDatabase(post.mReportID)) {
                mDataSource.updateReport(getContext(), post);
            } else {
                post.setIsNew(SessionManager.getUserID(getContext()));
                mDataSource.createReport(getContext(), post);
            }
        }

        private Report loadPostFromDataBase(int postID) {
            return mDataSource.getReport(postID);
        }

        /**
         * Looks up the stored IDs in the same page window, then deletes those the server did not
         * list and records each deleted ID; a limit of 0 skips the check entirely.
         */
        private void removePostsNotInListFromDatabase(List<Integer> postIDs, int fromID, int limit) {
            if (limit != 0) {
                List<Integer> reportIDsInLocalDataBase = mDataSource.getTimeLinePostIDsFromDataBase(postIDs, fromID, limit, getGroupIDsFiltered());
                List<Integer> reportsToRemove = getPostIDsToRemove(postIDs, reportIDsInLocalDataBase);

                for (Integer reportID : reportsToRemove) {
                    mDataSource.deleteReport(reportID);
                    mPostIDsToRemove.add(reportID);
                }
            }
        }

        /**
         * Worked bounds: on the first page (fromID 0), with the first and last posts after the ID
         * sort created at 900 and 400, the window is 400 to now; on a later page it is 400 to 900.
         * A single post gives the same start as the last-entry rule, and with no posts the start
         * stays 0, as does the end on a later page.
         */
        private List<Report> loadLocationBasedPostsFromDatabase(List<Report> addedPosts, int fromID) {
            long timeFrom = 0;
            long timeTo = 0;

            if (fromID == 0) {
                timeTo = Calendar.getInstance().getTimeInMillis();
            }

            if (addedPosts.size() > 0) {
                if (addedPosts.size() == 1) {
                    timeFrom = addedPosts.get(0).mCreateDate;
                } else {
                    timeFrom = addedPosts.get(addedPosts.size() - 1).mCreateDate;
                }

                if (fromID > 0) {
                    timeTo = addedPosts.get(0).mCreateDate;
                }
            }

            return mDataSource.getLocationBasedPosts(timeFrom, timeTo, getGroupIDsFiltered());
        }

        /**
         * Set difference using nested loops: the IDs in the database list that are missing from
         * the received list. For example, database [5, 6, 7] and received [5, 7] give [6];
         * comparing with equals makes values outside the small Integer cache match too.
         */
        private List<Integer> getPostIDsToRemove(List<Integer> postIDsInTimeLine, List<Integer> postIDsInDataBase) {
            boolean exists;
            List<Integer> postIDToRemove = new ArrayList<>();

            for (Integer postID : postIDsInDataBase) {
                exists = false;

                for (Integer postIDInTimeLine : postIDsInTimeLine) {
                    if (postID.equals(postIDInTimeLine)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    postIDToRemove.add(postID);
                }
            }

            return postIDToRemove;
        }
    }

    /**
     * Started for a result so that onActivityResult can reload the newest page after a post is
     * created.
     */
    private void startCreatePostActivity() {
        Intent intent = new Intent(getActivity(), CreatePostActivity.class);
        startActivityForResult(intent, CREATE_POST);
    }

    /**
     * Started for a result so that onActivityResult can reload the newest page after a form is
     * created.
     */
    private void startCreateFormActivity() {
        Intent intent = new Intent(getActivity(), CreateFormActivity.class);
        startActivityForResult(intent, CREATE_FORM);
    }

    /**
     * All three checks must pass; a missing manager, a group ID of -1 or no number shows the
     * no-emergency-group message instead.
     */
    private void triggerAlarm() {
        if (mAlarmManager != null && mAlarmManager.getAlarmGroupID() != -1 && mAlarmManager.hasAlarmNumber()) {
            mAlarmManager.startAlarm();
        } else {
            ToastWrapper.displayMessage(getActivity(), R.string.message_noemergencygroup, 1);
        }
    }

    /**
     * Adds the group and reloads from the start; the timeline is cleared and the adapter told
     * first, so old reports do not show under the new filter. A null filter list or a group ID of
     * 0 does nothing.
     */
    private void addGroupToFilter(int groupID) {
        if (mGroupIDsFiltered != null && groupID != 0) {
            mGroupIDsFiltered.add(groupID);
            mTimeLine.clear();
            mPostAdapterLazyLoading.notifyDataSetChanged();

            loadPosts(true);
        }
    }

    private void removeGroupFromFilter(int groupID) {
        if (mGroupIDsFiltered != null && groupID != 0) {
            int loc_intitionalFilter = -1;

            // Finds the last index holding the ID; passing an int index calls remove(int), not
            // remove(Object), so the entry at that position is removed.
            for (int i = 0; i < mGroupIDsFiltered.size(); i++) {
                if (mGroupIDsFiltered.get(i) == groupID) {
                    loc_intitionalFilter = i;
                }
            }

            if (loc_intitionalFilter > -1) {
                mGroupIDsFiltered.remove(loc_intitionalFilter);
            }

            // The timeline is cleared and reloaded even when the ID was not in the list.
            mTimeLine.clear();
            mPostAdapterLazyLoading.notifyDataSetChanged();

            loadPosts(true);
        }
    }

    private void displayGroupFilter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_groupfilter_title);


        // Titles and checks are built from mGroups in the same order, so dialog index i is
        // mGroups.get(i); every tick changes the filter and starts a reload at once.
        builder.setMultiChoiceItems(createGroupTitleArray(mGroups), createGroupCheckArray(mGroups, getGroupIDsFiltered()), new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean isChecked) {
                if (isChecked) {
                    addGroupToFilter(mGroups.get(i).mGroupID);
                } else {
                    removeGroupFromFilter(mGroups.get(i).mGroupID);
                }
            }
        });

        // The filter is already applied by each tick; this button only closes the dialog, which
        // AlertDialog does after a button click.
        builder.setPositiveButton(R.string.menu_filter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty stub
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        dialog.show();
    }

    /**
     * Static so that code without this fragment can ask for a refresh on its next resume; a failed
     * write is only logged.
     */
    public static void setReportRefresh(Context context, boolean refresh) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(REFRESH_KEY, refresh);
            editor.apply();
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Defaults to true when the flag is unset or cannot be read, unlike isRefreshRequired, which
     * defaults to false.
     */
    public static boolean getReportRefresh(Context context) {
        boolean result = true;

        try {
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REFRESH_KEY, true);
        } catch (Exception e) {
            // If the preferences could not be loaded the default value is true
        }

        return result;
    }

    /**
     * Errors from the adapter are logged rather than thrown, because this runs from server
     * callbacks.
     */
    private void notifyDataSetChange(Report post) {
        try {
            mPostAdapterLazyLoading.notifyItemUpdated(post);
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Adds an overlay offering post or form creation to the root layout; each choice removes the
     * overlay before starting its activity, and the close icon only removes it.
     */
    private void setupPostFormMenu() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        final View v = layoutInflater.inflate(R.layout.overlay_postformselection, null);

        View buttonPostMessage = v.findViewById(R.id.buttonPost);
        buttonPostMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mLayout.removeView(v);
                startCreatePostActivity();
            }
        });

        View buttonForm = v.findViewById(R.id.buttonForm);
        buttonForm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mLayout.removeView(v);
                startCreateFormActivity();
            }
        });

        View imageViewClose = v.findViewById(R.id.imageViewClose);

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.removeView(v);
            }
        });
        mLayout.addView(v);
    }

    private void hideKeyboard() {
        // The keyboard is closed through the focused view's window token; with no focused view
        // there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Unboxes the IDs into an array in list order; a null list gives an empty array.
     */
    private int[] createGroupIDArray(List<Integer> groupList) {
        int[] result;

        if (groupList == null) {
            result = new int[0];
        } else {
            result = new int[groupList.size()];
            int ln = 0;

            for (Integer group : groupList) {
                result[ln] = group;
                ln++;
            }
        }

        return result;
    }

    /**
     * Group names in list order, matching createGroupCheckArray, so each title lines up with its
     * check.
     */
    private String[] createGroupTitleArray(List<Group> groupList) {
        String[] result;

        if (groupList == null) {
            result = new String[0];
        } else {
            result = new String[groupList.size()];
            int ln = 0;

            for (Group group : groupList) {
                result[ln] = group.mName;
                ln++;
            }
        }

        return result;
    }

    /**
     * Marks group i as checked when its ID is in checkedGroups; a null checked list checks every
     * group, and a null group list gives an empty array. getGroupIDsFiltered passes an empty list
     * rather than null, so with no filter list every box starts unchecked.
     */
    private boolean[] createGroupCheckArray(List<Group> groups, List<Integer> checkedGroups) {
        boolean isInList;
        if (groups == null) {
            return new boolean[0];
        }
        boolean[] result = new boolean[groups.size()];

        if (checkedGroups == null) {
            for (int i = 0; i < groups.size(); i++) {
                result[i] = true;
            }
        } else {
            for (int i = 0; i < groups.size(); i++) {
                Group group = groups.get(i);
                isInList = false;

                result[i] = false;

                for (Integer groupID : checkedGroups) {
                    if (groupID == group.mGroupID) {
                        isInList = true;
                        break;
                    }
                }

                if (isInList) {
                    result[i] = true;
                }
            }
        }

        return result;
    }

    /**
     * Removes the overlay and clears the field so that displayRatingView can show a new one.
     */
    private void removeRatingView() {
        try {
            if (mRatingView != null) {
                mLayout.removeView(mRatingView);
                mRatingView = null;
            }
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void displayRatingView(final Report post) {
        try {
            // Shown only when no overlay is open, so tapping rate again while one is open does
            // nothing.
            if (mRatingView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

                mRatingView = layoutInflater.inflate(R.layout.overlay_rating, mLayout, false);

                RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.ratingBar);

                // The bar starts at the user's earlier rating, and each change sends the new value
                // v to the server.
                ratingBar.setRating(post.mYourRating);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                        post.rate(getContext(), SessionManager.getAuthKey(getContext()), new ServerRequestCallback() {
                            @Override
                            public void finished(int result) {
                                if (result == 0) {
                                    notifyDataSetChange(post);
                                    // Success closes the overlay; a failure keeps it open so the
                                    // user can try again.
                                    removeRatingView();

                                    ToastWrapper.displayMessage(getActivity(), R.string.message_rating_success, 0);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_rating_fail, 1);
                                }
                            }
                        }, v);
                    }
                });

                View close = mRatingView.findViewById(R.id.imageViewClose);

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeRatingView();
                    }
                });

                mLayout.addView(mRatingView);
            }
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private List<Integer> getGroupIDsFiltered() {
        // Never null, so requests and queries always get a list; the empty list cannot be changed,
        // which is why filter edits go through mGroupIDsFiltered with its own null check.
        return mGroupIDsFiltered == null ? Collections.<Integer>emptyList() : mGroupIDsFiltered;
    }

    /**
     * The buttons are updated first because group rights and the alarm may have changed; the
     * timeline is then emptied so the reload starts clean from the newest page.
     */
    private void groupsChanged() {
        updateCreatePostActionButton();
        updateEmergencyNumberButton();
        clearTimeLine();
        loadPosts(true);
    }

    /**
     * Sends two local broadcasts, new reports first and then the unread count; skipped when the
     * fragment has no activity.
     */
    private void notifyNewReports() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.newreports");

            BroadCastHelper.sendLocalBroadCast(getActivity(), intent);

            Intent unreadCountInt = new Intent();
            unreadCountInt.setAction("dalnevo.24coms.reportunreadcount");

            BroadCastHelper.sendLocalBroadCast(getActivity(), unreadCountInt);
        }
    }

    private void displayCreateCommentDialog(final Report post) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_placecomment_title);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        View layout = layoutInflater.inflate(R.layout.dialog_createcomment, null);

        final EditText editTextEmail = (EditText) layout.findViewById(R.id.editTextComment);
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        builder.setView(layout);

        // The listener is left null here and set in onShow instead, because a builder listener
        // would close the dialog on every click, even with an empty comment.
        builder.setPositiveButton(R.string.button_placecomment, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog commentDialog = builder.create();
        // Opens the soft keyboard together with the dialog so the user can type straight away.
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String commentText = editTextEmail.getText().toString();

                        if (commentText.isEmpty()) {
                            ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_nocomment, 1);
                        } else {
                            // Disabled to stop repeat sends while the request runs; placeComment
                            // enables it again on failure.
                            view.setEnabled(false);
                            placeComment(commentDialog, progressBar, post, commentText);
                        }
                    }
                });
            }
        });

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                commentDialog.show();
            }
        });
    }

    private void placeComment(final AlertDialog dialog, final ProgressBar progressBar, final Report post, final String comment) {
        // Does nothing for a null post or an empty comment; the progress bar stays visible until
        // the server callback.
        if (post != null && comment != null && !comment.isEmpty()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            post.placeComment(getContext(), SessionManager.getAuthKey(getContext()), new ServerRequestCallback() {
                @Override
                public void finished(int result) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // Success dismisses the dialog and redraws the row; failure keeps the dialog
                    // and its text so the user can send again.
                    if (result == 0) {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_succes, 0);
                        notifyDataSetChange(post);

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        if (dialog != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_fail, 1);
                    }
                }
            }, 0, comment);
        }
    }

    private void notifyNewReportCountChanged() {
        try {
            Intent intent = new Intent("dalnevo.24coms.reportunreadcount");
            BroadCastHelper.sendLocalBroadCast(getActivity(), intent);
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void startPostActivity(Report post) {
        Intent intent = new Intent(getActivity(), PostActivity.class);
        // Only the ID is passed; parsePostActivityResult reads the same ID back to redraw the row.
        intent.putExtra(PostActivity.FLAG_POST_ID, post.mReportID);

        startActivityForResult(intent, OPEN_POST);
    }

    private void startEditFormActivity(Report post) {
        Intent intent = new Intent(getActivity(), EditFormActivity.class);
        // The post is handed over through a static setter rather than the intent, and the activity
        // is started without a result, so edits made there do not come back through
        // onActivityResult.
        EditFormActivity.setPost(post);

        startActivity(intent);
    }

    /**
     * Any of the three group actions rebuilds the buttons and reloads the timeline.
     */
    private class GroupsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            groupsChanged();
        }
    }

    /**
     * Each new-reports broadcast reloads from the newest page; during a load, the request becomes
     * a pending refresh instead.
     */
    private class ReportsAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPosts(true);
        }
    }
}
