/*
 * Shows a paged, lazily loaded list of posts for one group and category, and lets the user
 * favorite, like, rate, comment on or open each post. Once the view exists, the toolbar is set up,
 * the adapter is bound to the posts held by mTimeLineIndex, and the first page is requested.
 * Scrolling down to the last post requests the next page, and pull-to-refresh clears the list and
 * starts again at offset 0. Each page is loaded by a getGroupCategoryPosts task. It fetches post
 * headers from the server, downloads only the posts the local database says are stale, stores
 * them, and records their index slots. On the UI thread it then merges the page into
 * mTimeLineIndex and tells the adapter which rows changed. If the header request fails, the page
 * is read from the local database instead.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.PostActivity;
import dalnevo.twentyfourcoms.library.PostOnlyAdapterLazyLoading;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.RangeChanged;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.WrapContentLinearLayoutManager;
import dalnevo.twentyfourcoms.library.model.Category;
import dalnevo.twentyfourcoms.library.model.PostIndexHeader;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.TimeLineIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPostOverviewFragment extends Fragment {

    /**
     * Page size, used both as the limit sent to the server and in the database fallback. After a
     * first page of 5 posts, mIndex becomes 5 and the next request asks for offset 5, limit 5.
     */
    private static final int POST_LOAD_INTERVAL = 5;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int OPEN_POST = 201;
    private String mAppUserPath;
    private int mCategoryID;
    private int mGroupID;
    private TwentyFourDataSource mDataSource;
    private Toolbar mToolBar;
    /**
     * Offset of the next page to request. onPostExecute sets it to the timeline's post count and
     * refreshPosts resets it to 0. Each task copies it when the task is constructed, so later
     * changes don't affect a task that is already running.
     */
    private int mIndex = 0;
    private RecyclerView mListViewReports;
    private View mRatingView;
    private RelativeLayout mLayout;
    private PostOnlyAdapterLazyLoading mPostAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * True from onPreExecute until onPostExecute. The scroll listener checks it so that scrolling
     * doesn't start a second page load while one is in flight.
     */
    private boolean mIsLoadingPosts;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * In-memory timeline of loaded posts. The adapter is built from its getPosts() result, and
     * every change made here is followed by an explicit adapter notification.
     */
    private TimeLineIndex mTimeLineIndex = new TimeLineIndex();
    private String mTitle;

    /**
     * Stores both IDs straight into the fields. onCreate reads mCategoryID to pick the title, and
     * every page request sends both IDs.
     */
    public static CategoryPostOverviewFragment newInstance(int groupID, int categoryID) {
        CategoryPostOverviewFragment fragment = new CategoryPostOverviewFragment();
        fragment.mCategoryID = categoryID;
        fragment.mGroupID = groupID;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mAppUserPath = URLManager.getAppUserURL();
        mDataSource = TwentyFourDataSource.getInstance(getActivity());

        // The toolbar title is the category's description, or the app name when the category isn't
        // in the local database. onCreateView applies it, so this must run first.
        Category category = mDataSource.getCategory(mCategoryID);
        if (category == null) {
            mTitle = getString(R.string.app_name);
        } else {
            mTitle = category.mDescription;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categorypostoverview, container, false);
        // The root is kept as a RelativeLayout because the rating overlay is added to it and
        // removed from it.
        mLayout = (RelativeLayout)v;
        mSwipeLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);

        mListViewReports = (RecyclerView) v.findViewById(R.id.recyclerViewPosts);
        // Kept in a field because the scroll listener asks it for the last visible position.
        mLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mListViewReports.setLayoutManager(mLinearLayoutManager);
        mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        mToolBar.setTitle(mTitle);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched off at once. While the reload runs, the progress row
                // that onPreExecute adds to the adapter shows loading instead.
                mSwipeLayout.setRefreshing(false);
                refreshPosts();
            }
        });
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before getReports runs, because onPreExecute adds a progress row
        // to it and onPostExecute notifies it of the new rows.
        initToolBar();
        setupPostAdapter();
        getReports();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the Up arrow enabled in initToolBar by treating it as back navigation.
        if(item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears every scroll listener on the list while paused. onResume adds a fresh one, so no
        // page loads are triggered while the fragment is paused.
        mListViewReports.clearOnScrollListeners();

        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        mListViewReports.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the last post is visible while scrolling down
                if (mLinearLayoutManager.findLastVisibleItemPosition() == mTimeLineIndex.getPostCount() - 1) {
                    // With 10 posts loaded, the listener fires when position 9 becomes the last
                    // visible one. dy > 0 limits this to downward scrolls.
                    if (!mIsLoadingPosts && dy > 0) {
                        getReports();
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK returns from the post screen are handled. Cancelled returns leave the
        // list as it is.
        if (requestCode == OPEN_POST && resultCode == Activity.RESULT_OK) {
            parsePostActivityResult(data);
        }
    }

    private void startPostActivity(Report post) {
        Intent intent = new Intent(getActivity(), PostActivity.class);
        // Only the post ID is passed on. parsePostActivityResult reads the same key back from the
        // result.
        intent.putExtra(PostActivity.FLAG_POST_ID, post.mReportID);

        startActivityForResult(intent, OPEN_POST);
    }

    private void initToolBar() {
        // If the host is not an AppCompatActivity, the cast throws. The exception is logged and
        // the toolbar is left without an Up arrow.
        try {
            AppCompatActivity activity = (AppCompatActivity)getActivity();

            activity.setSupportActionBar(mToolBar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Redraws the single row for this report by its ID, after a rating or comment succeeds. Any
     * adapter exception is logged rather than propagated.
     */
    private void notifyDataSetChange(Report post) {
        try {
            mPostAdapter.notifyItemUpdated(post.mReportID);
        } catch (Exception e) {
            Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private int getIndex() {
        return mIndex;
    }

    private void setIndex(int index) {
        mIndex = index;
    }

    private int getLimit() {
        return POST_LOAD_INTERVAL;
    }

    /**
     * Clears the timeline and notifies the adapter before reloading, so stale rows are gone while
     * page 0 loads. After 15 posts were loaded, a refresh asks for offset 0, limit 5.
     */
    public void refreshPosts() {
        mTimeLineIndex.clear();
        if (mPostAdapter != null) mPostAdapter.notifyDataSetChanged();
        setIndex(0);
        getReports();
    }

    public void getReports() {
        // Uses the thread-pool executor, so this task can run alongside other AsyncTasks instead
        // of queueing on the serial default. The auth key, IDs, offset and limit are captured now.
        new getGroupCategoryPosts(SessionManager.getAuthKey(getActivity()),
                mGroupID, mCategoryID, getIndex(), getLimit()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clearing the field lets displayRatingView build a new overlay the next time.
     */
    private void removeRatingView() {
        try {
            if (mRatingView != null) {
                mLayout.removeView(mRatingView);
                mRatingView = null;
            }
        } catch (Exception e) {
            Log.e(CategoryPostOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void displayRatingView(final Report report) {
        try {
            // Only one overlay exists at a time. While one is shown, further calls do nothing,
            // even for another report.
            if (mRatingView == null) {
                mRatingView = LayoutInflater.from(getActivity()).inflate(R.layout.overlay_rating, mLayout, false);
                final RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.ratingBar);
                // The stored rating is set before the listener is attached, so this initial value
                // doesn't send a rating to the server.
                ratingBar.setRating(report.mYourRating);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                        // v is the newly chosen rating and is passed to the server as the last
                        // argument. On success the row is redrawn and the overlay closed. On
                        // failure the overlay stays open so the user can try again.
                        report.rate(getContext(), SessionManager.getAuthKey(getContext()),
                                new ServerRequestCallback() {
                                    @Override
                                    public void finished(int errorCode) {
                                        if (errorCode == 0) {
                                            notifyDataSetChange(report);
                                            removeRatingView();
                                            ToastWrapper.displayMessage(getActivity(), R.string.message_rating_success,
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            ToastWrapper.displayMessage(getActivity(), R.string.message_rating_fail,
                                                    Toast.LENGTH_LONG);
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
            Log.e(CategoryPostOverviewFragment.class.getSimpleName(), e.toString());
        }
    }

    private void setupPostAdapter() {
        // Each adapter action goes to the matching Report call or UI. favorite and like pick one
        // of four toasts from success (errorCode 0) and direction, then redraw the row.
        mPostAdapter = new PostOnlyAdapterLazyLoading(getContext(), mListViewReports, mTimeLineIndex.getPosts(),
                new PostOnlyAdapterLazyLoading.PostAdapterListener() {
                    @Override
                    public void favorite(final Report report, final boolean favorite) {
                        report.subscribe(getContext(), SessionManager.getAuthKey(getContext()),
                                favorite, new ServerRequestCallback() {
                                    @Override
                                    public void finished(int errorCode) {
                                        if (errorCode == 0) {
                                            if (favorite) {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_subscribereport_success,
                                                        Toast.LENGTH_SHORT);
                                            } else {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_unsubscribereport_success,
                                                        Toast.LENGTH_SHORT);
                                            }
                                        } else {
                                            if (favorite) {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_subscribereport_fail,
                                                        Toast.LENGTH_LONG);
                                            } else {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_unsubscribereport_fail,
                                                        Toast.LENGTH_LONG);
                                            }
                                        }
                                        // The row is redrawn on failure too, so it shows whatever
                                        // state the Report holds after the call.
                                        updatePostView(report.mReportID);
                                    }
                                });
                    }

                    @Override
                    public void like(final Report report, final boolean like) {
                        report.like(getContext(), SessionManager.getAuthKey(getContext()),
                                like, new ServerRequestCallback() {
                                    @Override
                                    public void finished(int errorCode) {
                                        if (errorCode == 0) {
                                            if (like) {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_likereport_success,
                                                        Toast.LENGTH_SHORT);
                                            } else {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_dislikereport_success,
                                                        Toast.LENGTH_SHORT);
                                            }
                                        } else {
                                            if (like) {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_likereport_fail,
                                                        Toast.LENGTH_LONG);
                                            } else {
                                                ToastWrapper.displayMessage(getActivity(), R.string.message_dislikereport_fail,
                                                        Toast.LENGTH_LONG);
                                            }
                                        }
                                        // The row is redrawn after both outcomes, as in favorite.
                                        updatePostView(report.mReportID);
                                    }
                                });
                    }

                    @Override
                    public void comment(Report report) {
                        // Commenting opens a dialog, rating opens an overlay, and tapping a post
                        // opens the post screen for a result.
                        displayCreateCommentDialog(report);
                    }

                    @Override
                    public void rate(final Report report) {
                        displayRatingView(report);
                    }

                    @Override
                    public void onPostClick(Report report) {
                        startPostActivity(report);
                    }
                });
        mListViewReports.setAdapter(mPostAdapter);
    }

    private void displayCreateCommentDialog(final Report report) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_placecomment_title);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_createcomment, null);
        final EditText editTextEmail = (EditText) v.findViewById(R.id.editTextComment);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        builder.setView(v);
        // A null listener here still creates the button. The real handler is attached in onShow,
        // because getButton only returns the button once the dialog is shown.
        builder.setPositiveButton(R.string.button_placecomment, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog commentDialog = builder.create();
        // Forces the keyboard open together with the dialog.
        commentDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Own click listener so the dialog stays open until the comment is placed
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = editTextEmail.getText().toString();
                        // isEmpty only rejects zero-length text, so a comment of just spaces is
                        // still sent. On empty text a toast appears and the dialog stays open.
                        if (email.isEmpty()) {
                            ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_nocomment,
                                    Toast.LENGTH_LONG);
                        } else {
                            // The button is disabled to block repeated submits while the request
                            // runs. placeComment enables it again on failure.
                            v.setEnabled(false);
                            placeComment(commentDialog, progressBar, report, email);
                        }
                    }
                });
            }
        });

        // When called on the UI thread, runOnUiThread runs the show immediately.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });

    }

    /**
     * Returns silently on a null report or empty message. The progress bar is shown while the
     * request runs and hidden again whatever the outcome.
     */
    private void placeComment(final AlertDialog dialog, final ProgressBar progressBar, final Report report, String message) {
        if (report == null || message == null || message.isEmpty()) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        report.placeComment(getContext(), SessionManager.getAuthKey(getContext()),
                new ServerRequestCallback() {
                    @Override
                    public void finished(int errorCode) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }

                        // On success the row is redrawn and the dialog closed. On failure the
                        // dialog stays open with its text and the submit button is enabled again.
                        if (errorCode == 0) {
                            ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_succes, Toast.LENGTH_SHORT);
                            notifyDataSetChange(report);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else {
                            if (dialog != null) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                            ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_fail, Toast.LENGTH_LONG);
                        }
                    }
                }, 0, message);
    }

    private void parsePostActivityResult(final Intent data) {
        if (data != null) {
            // A missing ID defaults to 0 and fails the postID > 0 check. The row is redrawn only
            // when the post screen reports a change.
            int postID = data.getIntExtra(PostActivity.FLAG_POST_ID, 0);

            if (postID > 0) {
                if (data.getBooleanExtra(PostActivity.FLAG_POST_CHANGED, false)) {
                    if (mPostAdapter != null) {
                        mPostAdapter.notifyItemUpdated(postID);
                    }
                }
            }
        }
    }

    private void updatePostView(int postID) {
        // Non-positive IDs are ignored. Otherwise the one row holding this post is redrawn.
        if (postID > 0) {
            if (mPostAdapter != null) {
                mPostAdapter.notifyItemUpdated(postID);
            }
        }
    }

    /**
     * Loads one page. doInBackground fills mPostsToAdd and mPostIDsToRemove, which onPostExecute
     * then applies to mTimeLineIndex on the UI thread. mPostsRemoved tells it whether a full
     * adapter refresh is needed.
     */
    private class getGroupCategoryPosts extends AsyncTask<JSONObject, String, RangeChanged> {
        private boolean mPostsRemoved;
        private List<Report> mPostsToAdd;
        private List<Integer> mPostIDsToRemove = new ArrayList<>();
        private String mSessionKey;
        private int mGroupID;
        private int mCategoryID;
        private int mIndex;
        private int mLimit;

        getGroupCategoryPosts(String sessionKey, int groupID, int categoryID, int index, int limit) {
            mPostsRemoved = false;
            mSessionKey = sessionKey;
            mGroupID = groupID;
            mCategoryID = categoryID;
            mIndex = index;
            mLimit = limit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Runs on the UI thread before the background work, so the flag is set before the
                // scroll listener can fire again. If adding the progress row throws, the flag is
                // cleared again.
                mIsLoadingPosts = true;

                if (mPostAdapter != null) {
                    mPostAdapter.addProgress();
                }
            } catch (Exception e) {
                mIsLoadingPosts = false;
                Log.e(CategoryPostOverviewFragment.class.getSimpleName(), e.toString());
            }
        }

        @Override
        protected RangeChanged doInBackground(JSONObject... params) {
            List<Report> postsToDisplay = new ArrayList<>();
            List<PostIndexHeader> postHeaders = getPostHeadersFromAPI();
            List<Integer> postIDsInTimeLine = new ArrayList<>();
            List<Integer> postsToLoad = new ArrayList<>();

            if (postHeaders != null) {

                for (PostIndexHeader postHeader : postHeaders) {
                    // Every header is recorded in the ID list and in the local index, but only
                    // stale posts are queued for download. For headers of posts 7, 8 and 9 where
                    // only 8 changed, postsToLoad is [8] and postIDsInTimeLine is [7, 8, 9].
                    if (mDataSource.isPostDownloadRequired(postHeader.mPostID, postHeader.mLastChangeDate)) {
                        postsToLoad.add(postHeader.mPostID);
                    }
                    postIDsInTimeLine.add(postHeader.mPostID);
                    createGroupCategoryPostRecord(postHeader);
                }

                if (postsToLoad.size() > 0) {
                    // All stale posts are fetched in one batch request. If it fails, nothing is
                    // stored and the page is built from what the database already holds.
                    List<Report> reports = getPostsFromAPI(postsToLoad);

                    if (reports != null) {
                        for (Report report: reports) {
                            setPostInDatabase(report);
                        }
                    }
                }

                for (PostIndexHeader header : postHeaders) {
                    // The page is read back from the database in header order, so the server's
                    // ordering is kept.
                    postsToDisplay.add(mDataSource.getReport(header.mPostID));
                }

                // Runs before addPosts so the in-memory timeline drops removed posts before the
                // new page is merged in. Both happen in onPostExecute, on the UI thread that reads
                // the timeline.
                removePostsNotInList(postIDsInTimeLine);

                mPostsToAdd = postsToDisplay;
            } else {
                // Server not reachable or request failed: fall back to the local database
                loadFromDataBase();
            }
            // The range is worked out in onPostExecute, where the page joins the timeline.
            return null;
        }

        @Override
        protected void onPostExecute(RangeChanged result) {
            super.onPostExecute(result);
            // The flag is cleared first, so the next scroll to the end can load another page.
            mIsLoadingPosts = false;

            for (Integer reportID : mPostIDsToRemove) mTimeLineIndex.removePost(reportID);
            if (mPostsToAdd != null) {
                // addPosts reports which rows the page touched. The offset becomes the new total,
                // so 10 loaded posts plus a page of 5 make the next offset 15.
                result = mTimeLineIndex.addPosts(mPostsToAdd);
                setIndex(mTimeLineIndex.getPostCount());
            }

            if (mPostAdapter != null) {
                // The progress row is removed in every case. When mPostsToAdd is null, result
                // stays null and no further notification is sent.
                mPostAdapter.removeProgress();

                if (result != null) {
                    // Removals shift positions, so any removal forces a full refresh. Otherwise
                    // mUpdated picks between changed and inserted rows. For example, mFrom 10 and
                    // mCount 5 with mUpdated false inserts rows 10 to 14.
                    if (mPostsRemoved) {
                        mPostAdapter.notifyDataSetChanged();
                    } else {
                        if (result.mUpdated) {
                            mPostAdapter.notifyItemRangeChanged(result.mFrom, result.mCount);
                        } else {
                            mPostAdapter.notifyItemRangeInserted(result.mFrom, result.mCount);
                        }
                    }
                }
            }
        }

        private void loadFromDataBase() {
            // Reads the same offset and page size from the local timeline. getLimit also returns
            // POST_LOAD_INTERVAL, so both paths ask for the same count. This path queues no
            // removals.
            mPostsToAdd = mDataSource.getGroupCategoryTimeLinePosts(mIndex, POST_LOAD_INTERVAL, mGroupID, mCategoryID);
        }

        private List<PostIndexHeader> getPostHeadersFromAPI() {
            List<PostIndexHeader> postsHeaders = null;

            // Returns null when there is no response, when success is false, or when parsing
            // throws. doInBackground then falls back to the database.
            JSONObject response = HttpWrapper.doJSONPost(mAppUserPath,
                    MessageBuilder.getGroupCategoryPostHeaders(mSessionKey, mGroupID, mCategoryID, mIndex, mLimit))
                    .getResponseJSON();

            if (response != null) {

                try {
                    if (response.getBoolean("success")) {
                        postsHeaders = JSONMessageParser.parsePostIndexHeaders(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return postsHeaders;
        }

        private List<Report> getPostsFromAPI(List<Integer> postsToLoad) {
            List<Report> reports = null;

            try {
                // Posts to the same URL source that onCreate stored in mAppUserPath. Returns null
                // when the request or parse fails.
                JSONObject object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(),
                        MessageBuilder.getPosts(mSessionKey, postsToLoad)).getResponseJSON();
                if (object != null && object.getBoolean("success")) {
                    reports = JSONMessageParser.parseReports(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return reports;
        }

        /**
         * Each ID returned is deleted from the report table and from this group/category index,
         * and is removed from the in-memory timeline in onPostExecute. Any removal forces a full
         * adapter refresh there.
         */
        private void removePostsNotInList(List<Integer> postIDs) {
            // The data source compares this page's IDs within this one group and returns the IDs
            // to drop.
            List<Integer> postIDsToRemove = mDataSource.getGroupPostIDsToRemove(postIDs, Arrays.asList(mGroupID));
            for (Integer reportID: postIDsToRemove) {
                Log.d(MainActivity.class.getSimpleName(), String.format("Received remove post %d ", reportID));

                mDataSource.deleteReport(reportID);
                mDataSource.removeGroupCategoryPostRecord(mGroupID, mCategoryID, reportID);

                mPostIDsToRemove.add(reportID);
                mPostsRemoved = true;
            }
        }

        private void createGroupCategoryPostRecord(PostIndexHeader postHeader) {
            // Keeps the local index slot in step with the server. -1 means the slot is empty, so a
            // record is created. A different ID in the slot is overwritten, and the same ID is
            // left alone. Header index 3 with post 42 against a slot holding 40 updates the slot
            // to 42.
            int postID = mDataSource.getPostAtIndex(mGroupID, mCategoryID, postHeader.mIndex);

            if (postID == -1) {
                mDataSource.createGroupCategoryPostRecord(mGroupID, mCategoryID, postHeader.mPostID, postHeader.mIndex);
            } else if (postID != postHeader.mPostID) {
                mDataSource.updateGroupCategoryIndexPost(mGroupID, mCategoryID, postHeader.mPostID, postHeader.mIndex);
            }
        }

        private void setPostInDatabase(Report post) {
            // Updates the report if it is already stored, otherwise inserts it.
            if (mDataSource.isReportInDatabase(post.mReportID)) {
                mDataSource.updateReport(getContext(), post);
            } else {
                mDataSource.createReport(getContext(), post);
            }
        }
    }

}
