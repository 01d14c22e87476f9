/*
 * Shows a group's categories followed by a paged timeline of its posts in one RecyclerView, and
 * lets the user favorite, like, comment on, rate and open posts. Posts load five at a time through
 * an AsyncTask. It fetches post headers from the server, downloads only the posts whose change
 * date calls for it, and stores them in the local data source. If the headers cannot be fetched,
 * it reads the page from the database instead. The timeline index is shared by the task and the
 * adapter, and post positions in the adapter come after all categories. The scroll listener and
 * the local broadcast receiver are attached in onResume and detached in onPause.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.BroadCastHelper;
import dalnevo.twentyfourcoms.library.CategoryAdapter;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.PostActivity;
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

public class CategoryOverviewFragment extends Fragment {

    private RecyclerView mRecyclerViewCategories;
    private RelativeLayout mLayout;
    private View mRatingView;
    private CategoryAdapter mAdapter;
    private ReportsAddedReceiver mReportsAddedReceiver;
    /**
     * Shared with the adapter; its size is the offset added to every post position when notifying
     * the adapter.
     */
    private List<Category> mCategories;
    private int mGroupID;
    /**
     * Set only through newInstance and not stored in the arguments bundle, so a fragment rebuilt
     * by the framework through its empty constructor has this, the group ID and the categories
     * unset.
     */
    private CategoryOverviewFragmentListener mListener;
    /**
     * A new listener is built in each onResume and the same instance is removed in onPause.
     */
    private RecyclerView.OnScrollListener mScrollListener;

    interface CategoryOverviewFragmentListener{
        void onCategoryClick(Category category);
    }


    public static CategoryOverviewFragment newInstance(int groupID, List<Category> categories, CategoryOverviewFragmentListener listener){
        CategoryOverviewFragment fragment = new CategoryOverviewFragment();
        fragment.mListener = listener;
        fragment.mGroupID = groupID;
        fragment.mCategories = categories;
        return fragment;
    }

    /**
     * Request code that lets onActivityResult recognise results coming back from PostActivity.
     */
    private static final int OPEN_POST = 202;
    /**
     * Page size for both the server request and the database fallback.
     */
    private static final int POST_LOAD_INTERVAL = 5;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Set true when a load task is constructed and false in its onPostExecute; the scroll listener
     * checks it so a scroll cannot start a second overlapping load.
     */
    private boolean mIsLoadingPosts;
    /**
     * Holds every post loaded so far; its post count is also the start index of the next page.
     */
    private TimeLineIndex mTimeLineIndex = new TimeLineIndex();
    private TwentyFourDataSource mDataSource;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here so that onResume and onPause register and unregister the same receiver
        // instance.
        mReportsAddedReceiver = new ReportsAddedReceiver();
        mDataSource = TwentyFourDataSource.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Kept as a field because the rating overlay is added to and removed from this layout
        // later.
        mLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_categoryoverview,container,false);
        mRecyclerViewCategories = (RecyclerView) mLayout.findViewById(R.id.recyclerViewCategories);
        // Kept as a field so the scroll listener can ask for the last visible position.
        mLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        mRecyclerViewCategories.setLayoutManager(mLinearLayoutManager);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before loadPosts, because onPreExecute runs synchronously on this
        // thread and adds a progress row to it.
        displayCategories();
        loadPosts();
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecyclerViewCategories.removeOnScrollListener(mScrollListener);
        BroadCastHelper.unregisterLocalBroadCastReceiver(getContext(), mReportsAddedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page only when the very last row is visible, no load is running
                // and the user scrolls downward; with 3 categories and 5 posts that last row is
                // position 7.
                if (mLinearLayoutManager.findLastVisibleItemPosition() == getLastPossiblePositionInList() && !mIsLoadingPosts && dy > 0){
                    loadPosts();
                }
            }
        };
        mRecyclerViewCategories.addOnScrollListener(mScrollListener);
        // Any local broadcast with this action rebuilds the adapter.
        BroadCastHelper.registerLocalBroadCastReceiver(getContext(),mReportsAddedReceiver, new IntentFilter("dalnevo.24coms.newreports"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        if (requestCode == OPEN_POST && resultCode == Activity.RESULT_OK){
            parsePostActivityResult(data);
        }
    }

    /**
     * Counts categories plus posts and subtracts one unless both are empty; for example 3
     * categories and 10 posts give 12, while an empty list gives 0 rather than -1. The progress
     * row is not counted.
     */
    private int getLastPossiblePositionInList(){
        int position = mCategories.size() + mTimeLineIndex.getPostCount() ;

        if (mCategories.size() > 0 || mTimeLineIndex.getPostCount() > 0){
            position = position -1;
        }

        return position;
    }




    private void parsePostActivityResult(Intent data){

        if (data!=null) {
            // A missing extra defaults to 0, which the check below treats as no post.
            int postID = data.getIntExtra(PostActivity.FLAG_POST_ID,0);

            if (postID > 0 && data.getBooleanExtra(PostActivity.FLAG_POST_CHANGED, false) && mAdapter != null) {
                notifyPostChanged(postID);
            }
        }
    }

    private void loadPosts(){
        // Requests POST_LOAD_INTERVAL posts starting at the current post count, so with 10 posts
        // loaded it asks for indexes from 10 onward. The thread pool executor lets this task run
        // alongside other AsyncTasks.
        new getGroupPosts(SessionManager.getAuthKey(getContext()),mGroupID,mTimeLineIndex.getPostCount(),POST_LOAD_INTERVAL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ReportsAddedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            displayCategories();
        }
    }

    /**
     * Builds a fresh adapter over the categories and the timeline's post list each time rather
     * than notifying the old one. The listener routes row actions to server calls, dialogs, the
     * overlay or the fragment listener, and any exception is logged.
     */
    private void displayCategories() {

        try  {
            mAdapter = new CategoryAdapter(mRecyclerViewCategories, mCategories, mTimeLineIndex.getPosts(), getActivity(), new CategoryAdapter.CategoryAdapterListener() {
                @Override
                public void favorite(final Report report, final boolean favorite) {
                    // An errorCode of 0 means success; success shows a short toast and failure a
                    // long one.
                    report.subscribe(getContext(), SessionManager.getAuthKey(getContext()), favorite, new ServerRequestCallback() {
                        @Override
                        public void finished(int errorCode) {

                            if (errorCode == 0) {

                                if (favorite) {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_subscribereport_success,Toast.LENGTH_SHORT);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_unsubscribereport_success,Toast.LENGTH_SHORT);
                                }

                            } else {
                                if (favorite) {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_subscribereport_fail,Toast.LENGTH_LONG);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_unsubscribereport_fail,Toast.LENGTH_LONG);
                                }
                            }
                            // The row is refreshed whatever the outcome, so it shows whatever
                            // state the report now holds.
                            notifyPostChanged(report.mReportID);
                        }
                    });
                }

                @Override
                public void like(final Report report, final boolean like) {
                    // Same flow as favorite: toast by outcome, then refresh the row in both cases.
                    report.like(getContext(), SessionManager.getAuthKey(getContext()), like, new ServerRequestCallback() {
                        @Override
                        public void finished(int errorCode) {
                            if (errorCode == 0) {
                                if (like) {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_likereport_success,Toast.LENGTH_SHORT);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_dislikereport_success,Toast.LENGTH_SHORT);
                                }
                            } else  {
                                if (like) {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_likereport_fail,Toast.LENGTH_LONG);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(),R.string.message_dislikereport_fail,Toast.LENGTH_LONG);
                                }
                            }
                            notifyPostChanged(report.mReportID);
                        }
                    });
                }

                @Override
                public void comment(Report report) {
                    displayCreateCommentDialog(report);
                }

                @Override
                public void rate(Report report) {
                    displayRatingView(report);
                }

                @Override
                public void onPostClick(Report report) {
                    startPostActivity(report);
                }

                @Override
                public void onCategoryClick(Category category) {
                    // The listener may be null when the fragment was not created through
                    // newInstance.
                    if (mListener!=null) mListener.onCategoryClick(category);
                }
            });
            mRecyclerViewCategories.setAdapter(mAdapter);

        } catch (Exception e){
            Log.e(CategoryOverviewFragment.class.getSimpleName(),e.toString());
        }
    }

    /**
     * Posts to the UI thread so it can be called from background callbacks; if the fragment is
     * detached, the exception from getActivity returning null is caught and logged.
     */
    public void notifyDataSetChanged() {

        try {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e){
            Log.e(CategoryOverviewFragment.class.getSimpleName(),e.toString());
        }
    }

    /**
     * Zero and negative IDs are ignored; the adapter locates the row by post ID, not by position.
     */
    public void notifyPostChanged(final int postID) {
        if (postID>0) {
            try {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyItemUpdated(postID);
                    }
                });

            } catch (Exception e) {
                Log.e(CategoryOverviewFragment.class.getSimpleName(), e.toString());
            }
        }
    }

    private void startPostActivity(Report post){
        Intent intent = new Intent(getActivity(), PostActivity.class);
        intent.putExtra(PostActivity.FLAG_POST_ID,post.mReportID);
        startActivityForResult(intent,OPEN_POST);
    }

    /**
     * Does nothing when no overlay is showing, so it may be called more than once.
     */
    private void removeRatingView(){

        try {

            if (mRatingView!=null) {
                mLayout.removeView(mRatingView);
                mRatingView = null;
            }

        } catch (Exception e){
            Log.e(CategoryOverviewFragment.class.getSimpleName(),e.toString());
        }
    }

    private void displayCreateCommentDialog(final Report report){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_placecomment_title);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_createcomment, null);
        final EditText editTextEmail = (EditText) v.findViewById(R.id.editTextComment);
        final ProgressBar progressBar =(ProgressBar) v.findViewById(R.id.progressBar);
        builder.setView(v);

        // Passing null still creates the button; its real click handling is attached in onShow
        // below.
        builder.setPositiveButton(R.string.button_placecomment, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog commentDialog = builder.create();
        // Makes the soft keyboard appear as soon as the dialog opens.
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // onShowListener
        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // Intercept the button call and prevent the dialog to be dismissed as default callback
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog is shown, which is why the
                // listener is attached here.
                Button btnPlaceComment = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                btnPlaceComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String email = editTextEmail.getText().toString();

                        // Empty text only shows a message and leaves the dialog open.
                        if (email.isEmpty()) {
                            ToastWrapper.displayMessage(getActivity(),R.string.message_placecomment_nocomment,Toast.LENGTH_LONG);
                        } else {
                            // Disabling the button blocks duplicate submissions; placeComment
                            // enables it again on failure or dismisses the dialog on success.
                            v.setEnabled(false);
                            placeComment(commentDialog, progressBar, report, email);
                        }
                    }
                });
            }
        });

        // Showing is posted to the UI thread so the method works whichever thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    private void placeComment(final AlertDialog dialog, final ProgressBar progressBar, final Report report, String message){

        // Nothing is sent for a null report or an empty message.
        if (report!=null && message!=null && !message.isEmpty()) {

            if (progressBar!=null) progressBar.setVisibility(View.VISIBLE);

            report.placeComment(getContext(), SessionManager.getAuthKey(getContext()), new ServerRequestCallback() {
                @Override
                public void finished(int errorCode) {
                    if (progressBar!=null) progressBar.setVisibility(View.GONE);
                    if (errorCode == 0) {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_succes, Toast.LENGTH_SHORT);
                        notifyPostChanged(report.mReportID);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        if (dialog != null) {
                            // Re-enabling lets the user retry with the same text still in the
                            // dialog.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                        ToastWrapper.displayMessage(getActivity(), R.string.message_placecomment_fail, Toast.LENGTH_LONG);
                    }
                }
            }, 0, message);
        }
    }

    /**
     * Only one overlay exists at a time; a call while one is showing does nothing, even for a
     * different report.
     */
    private void displayRatingView(final Report report){
        try {

            if (mRatingView == null) {
                mRatingView = LayoutInflater.from(getActivity()).inflate(R.layout.overlay_rating, mLayout, false);
                final RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.ratingBar);
                // Starts from the user's existing rating for this report.
                ratingBar.setRating(report.mYourRating);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

                        // Every rating change sends the new value; the overlay is removed only on
                        // success, so after a failure the user can pick again.
                        report.rate(getContext(), SessionManager.getAuthKey(getContext()), new ServerRequestCallback() {
                            @Override
                            public void finished(int errorCode) {
                                if (errorCode == 0) {
                                    notifyPostChanged(report.mReportID);
                                    CategoryOverviewFragment.this.removeRatingView();
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_rating_success, Toast.LENGTH_SHORT);
                                } else {
                                    ToastWrapper.displayMessage(getActivity(), R.string.message_rating_fail, Toast.LENGTH_LONG );
                                }
                            }
                        }, v);
                    }
                });

                mRatingView.findViewById(R.id.imageViewClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CategoryOverviewFragment.this.removeRatingView();
                    }
                });

                // The overlay is added on top of the list inside the fragment's root layout.
                mLayout.addView(mRatingView);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of a group's posts. Background work syncs the server and the database, and
     * onPostExecute applies the page to the timeline on the UI thread. doInBackground always
     * returns null, and the real range is worked out later.
     */
    private class getGroupPosts extends AsyncTask<JSONObject, String, RangeChanged>{

        private String mSessionKey;
        private int mIndex;
        private int mLimit;
        private int mGroupID;
        /**
         * Set when any stored post was deleted; it forces a full adapter refresh because positions
         * shift.
         */
        private boolean mPostsRemoved = false;
        /**
         * The page to append; it stays null if the server path is skipped and the database returns
         * nothing.
         */
        private List<Report> mPostsToAdd;
        /**
         * Filled in the background and applied to the timeline only in onPostExecute, so the
         * shared index is not touched off the UI thread.
         */
        private List<Integer> mPostIDsToRemove = new ArrayList<>();

        getGroupPosts(String sessionKey, int groupID, int index, int limit){
            mSessionKey = sessionKey;
            mIndex = index;
            mLimit = limit;
            mGroupID = groupID;
            // Set in the constructor, on the calling thread, so the flag is already up before
            // execution starts.
            mIsLoadingPosts = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mAdapter!=null) mAdapter.addProgress();
        }

        @Override
        protected RangeChanged doInBackground(JSONObject... params) {

            // Null when the request fails, success is false or parsing throws; that case falls
            // back to the database.
            List<PostIndexHeader> postHeaders = getPostHeadersFromAPI();
            List<Report> postsToDisplay = new ArrayList<>();

            if (postHeaders != null) {

                List<Integer> postIDs = new ArrayList<>();
                List<Integer> postsToLoad = new ArrayList<>();

                for (PostIndexHeader postHeader : postHeaders) {

                    // Every header gets its ID recorded and its index slot stored, but only posts
                    // the data source marks as outdated or missing are downloaded.
                    if (mDataSource.isPostDownloadRequired(postHeader.mPostID, postHeader.mLastChangeDate)) {
                        postsToLoad.add(postHeader.mPostID);
                    }
                    postIDs.add(postHeader.mPostID);
                    createGroupPostRecord(postHeader);
                }


                if (postsToLoad.size() > 0) {

                    // A null result means a failed download; the headers are still used below.
                    List<Report> reports = getPostsFromAPI(postsToLoad);

                    if (reports != null) {

                        for (Report report : reports) {
                            Log.d(MainActivity.class.getSimpleName(), String.format("Received post %d ", report.mReportID));
                            setPostInDatabase(report);
                        }
                    }
                }

                // Posts are read back from the database in header order, so posts already stored
                // still show after a failed download, and headers with no stored post are skipped.
                for (PostIndexHeader header : postHeaders){
                    Report post = mDataSource.getReport(header.mPostID);
                    if (post!=null) postsToDisplay.add(post);
                }

                // Posts the data source names for removal, given this page's IDs, are deleted and
                // queued for removal from the timeline.
                removePostsNotInList(postIDs);
                mPostsToAdd = postsToDisplay;

            } else {
                loadPostsFromDataBase();
            }

            // The range is worked out in onPostExecute, where the page joins the timeline.
            return null;
        }

        @Override
        protected void onPostExecute(RangeChanged result) {
            super.onPostExecute(result);

            mIsLoadingPosts = false;
            // Removals are applied before the page is added, so the range returned by addPosts
            // refers to the updated list.
            for (Integer reportID : mPostIDsToRemove) mTimeLineIndex.removePost(reportID);
            if (mPostsToAdd != null) result = mTimeLineIndex.addPosts(mPostsToAdd);
            if (mAdapter!=null) {
                mAdapter.removeProgress();


                // A null result means no page was added, so only the progress row is removed.
                if (result!=null) {

                    // Removals refresh everything; otherwise the range is offset by the category
                    // count, so a range from 2 with count 5 and 3 categories covers positions 5 to
                    // 9.
                    if (mPostsRemoved) {
                        mAdapter.notifyDataSetChanged();
                    } else   if (result.mUpdated){
                        mAdapter.notifyItemRangeChanged(result.mFrom + mCategories.size(),result.mCount);
                    } else {
                        mAdapter.notifyItemRangeInserted(result.mFrom + mCategories.size(),result.mCount);
                    }
                }
            }

        }

        /**
         * Inserts the post, or updates it if a record with that ID already exists.
         */
        private void setPostInDatabase(Report post) {
            if (mDataSource.isReportInDatabase(post.mReportID)){
                mDataSource.updateReport(getContext(),post);
            } else {
                mDataSource.createReport(getContext(),post);
            }
        }

        /**
         * An index of -1 means the slot is empty and a record is created; a different post ID
         * overwrites the slot; the same ID leaves it untouched.
         */
        private void createGroupPostRecord(PostIndexHeader postHeader) {
            int postID = mDataSource.getPostAtIndex(mGroupID,postHeader.mIndex);

            if (postID == -1){
                mDataSource.createGroupPostRecord(mGroupID,postHeader.mPostID,postHeader.mIndex);
            } else if (postID != postHeader.mPostID){
                mDataSource.updateGroupIndexPost(mGroupID,postHeader.mPostID,postHeader.mIndex);
            }
        }

        private void loadPostsFromDataBase() {
            // Uses POST_LOAD_INTERVAL rather than mLimit; the two match because loadPosts passes
            // that same constant.
            mPostsToAdd = mDataSource.getGroupTimeLinePosts(mIndex, POST_LOAD_INTERVAL, mGroupID);
        }


        /**
         * Returns null when the response is missing, reports failure or cannot be parsed.
         */
        private List<Report> getPostsFromAPI(List<Integer> postsToLoad) {

            List<Report> reports = null;

            try {

                JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getPosts(mSessionKey, postsToLoad)).getResponseJSON();

                if (response!=null && response.getBoolean("success")) {
                    reports = JSONMessageParser.parseReports(response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return reports;
        }

        private List<PostIndexHeader> getPostHeadersFromAPI() {

            List<PostIndexHeader> postIndexHeaders = null;

            JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(),MessageBuilder.getGroupPostHeaders(mSessionKey,mGroupID,mIndex,mLimit)).getResponseJSON();
            if (response!=null) {

                try {
                    if (response.getBoolean("success")) {
                        postIndexHeaders = JSONMessageParser.parsePostIndexHeaders(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return postIndexHeaders;
        }

        private void removePostsNotInList(List<Integer> postIDs) {

            // The group is passed as a one-element list of group IDs.
            List<Integer> postIDsToRemove = mDataSource.getGroupPostIDsToRemove(postIDs, Arrays.asList(mGroupID));

            for (Integer reportID : postIDsToRemove){
                Log.d(MainActivity.class.getSimpleName(),String.format("Received remove post %d ", reportID));
                mDataSource.deleteReport(reportID);
                mDataSource.removeGroupPostRecord(mGroupID,reportID);
                mPostIDsToRemove.add(reportID);
                mPostsRemoved = true;
            }
        }
    }
}
