/*
 * Shows one report with its images or video, map location, tags, multiple-choice poll, file
 * attachments and comments, and lets the user like, follow, rate, comment on, vote on and flag it.
 * onCreate reads the report ID from the intent and looks the report up in the local data source.
 * Only when it is absent does it fetch the report with getReport, whose onPostExecute then runs
 * initDisplay to wire up every view. Server calls run either in the inner AsyncTask classes or
 * through Report methods with a ServerRequestCallback, and successful results go back into the
 * data source and mPost before the affected views are redrawn. Likes, follows, ratings, placed
 * comments and fetched or removed comments set mPostUpdated, which returnResult hands back to the
 * caller together with the report ID.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;

import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.MultipleChoiceItem;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.ReportComment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps one Report in mPost as the source for almost every view. Handlers send a change to the
 * server, then call the matching update or display method, which reads the new state back from
 * mPost or from the data source.
 */
public class PostActivity extends AppCompatActivity {

    /**
     * Intent extra key for the report ID. onCreate reads it, and returnResult writes it back so
     * the caller knows which report the result belongs to. A missing extra reads as 0, the value
     * treated as no report.
     */
    public static String FLAG_POST_ID = "post_ID";
    /**
     * Result extra key for the mPostUpdated flag, so the calling screen can tell whether anything
     * on the report changed while it was open.
     */
    public static String FLAG_POST_CHANGED = "post_updated";

    /**
     * Singleton data source from getInstance. It is read before any network fetch and updated
     * after successful server calls, and it is the only source displayComments draws from.
     */
    private TwentyFourDataSource mDataSource;

    /**
     * The report on screen. It stays null until it is read from the data source or fetched by
     * getReport, so initDisplay and the handlers it attaches only run once it is set.
     */
    private Report mPost;
    private int mPostID;
    /**
     * Read once in onCreate from SettingsManager and passed to every ImageLoad started for a
     * thumbnail that is not yet cached.
     */
    private boolean mStoreImages;
    /**
     * Volatile because getReportComments sets this on a worker thread while returnResult and the
     * callbacks read and set it on the main thread.
     */
    private volatile boolean mPostUpdated;
    /**
     * True between onResume and onPause. initMapView can run late, after a network fetch, and uses
     * this flag to replay the start and resume calls the map would otherwise have missed.
     */
    private boolean mResumed;

    private Toolbar mToolBar;
    private ViewPager mViewPagerImages;
    private MapView mMapView;
    private ProgressBar mProgressBar;
    /**
     * Holds the most recent attachment download. Each click on an attachment that is not cached
     * yet replaces it with a new task.
     */
    private DownloadTask mDownloadTask;
    private VideoView mVideoView;
    private ScrollView mScrollView;
    /**
     * Kept so initMapView can pass the saved state to the map even when the report arrives later
     * from getReport, after onCreate has returned.
     */
    private Bundle mSavedInstanceState;

    /**
     * Shared formatter for comment dates in commentToView.
     */
    private DateHelper mDateHelper;

    /**
     * Comments as last read from the data source by displayComments. Top-level entries carry their
     * replies in mChildComments.
     */
    private List<ReportComment> mComments;
    /**
     * Image attachments that fill the pager and are handed to AttachmentsActivity. Filled by
     * initDisplay before the pager adapter is created.
     */
    private List<Attachment> mMediaAttachments;
    /**
     * Attachments that are neither images nor video, listed as rows by reportToInterface.
     */
    private List<Attachment> mMiscAttachments;
    /**
     * Video attachments. Only the first one is ever played.
     */
    private List<Attachment> mVideoAttachments;

    private RelativeLayout mLayoutPost;
    /**
     * Despite its name this is a plain LinearLayout, so displayComments inflates and adds every
     * comment row itself and must clear it before each redraw.
     */
    private LinearLayout mListViewComments;
    private LinearLayout mLayoutAttachments;
    /**
     * Holds one inflated row per multiple-choice item. The helper loops find each row's checkbox
     * by ID and rely on every row having one.
     */
    private LinearLayout mLayoutMultipleChoice;

    private TextView mTextViewCreateDate;
    private TextView mTextViewFavorite;
    private TextView mTextViewGroup;
    private TextView mTextViewLabelAttachments;
    private TextView mTextViewLabelComments;
    private TextView mTextViewLabelLocation;
    private TextView mTextViewLabelMultipleChoice;
    private TextView mTextViewLike;
    private TextView mTextViewMessage;
    private TextView mTextViewRating;
    private TextView mTextViewTitle;
    private TextView mTextViewUser;

    private EditText mEditTextComment;
    private RecyclerView mRecyclerViewTags;

    private ImageView mImageViewFavorite;
    private ImageView mImageViewLike;
    private ImageView mImageViewProfilePhoto;
    private ImageView mImageViewRating;
    private View mProgressBarLoading;
    private View mButtonRefreshComments;
    private View mButtonSendComment;
    /**
     * Rating overlay added on top of mLayoutPost. It is non-null only while shown, which is how
     * displayRatingView avoids stacking a second overlay.
     */
    private View mRatingView;
    private CardView mCardViewMap;
    private View mSeparatorAttachments;
    private View mSeparatorLocation;
    private View mSeparatorMultipleChoice;
    private View mViewLabelAttachments;
    private View mViewLabelComments;
    private View mViewLabelLocation;
    private View mViewLabelMultipleChoice;
    private View mSeparatorComments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // Zero is both the default when the extra is missing and the value that makes the activity
        // finish.
        mPostID = getIntent().getIntExtra(FLAG_POST_ID, 0);

        if (mPostID == 0) {
            finish();
        }

        //Disable screenshots.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Stored for initMapView, which may run after onCreate has returned when the report has to
        // be fetched first.
        mSavedInstanceState = savedInstanceState;

        mDateHelper = new DateHelper();

        // Read once here, so a change to this setting applies to the next opening of the screen.
        mStoreImages = SettingsManager.getStoreFiles(this);

        mDataSource = TwentyFourDataSource.getInstance(this);

        // The label rows, separators and containers below are looked up once so the display
        // methods can hide whole sections that have no content.
        mViewLabelLocation = findViewById(R.id.layoutLocationLabel);
        mViewLabelAttachments = findViewById(R.id.layoutAttachmentsLabel);
        mViewLabelMultipleChoice = findViewById(R.id.layoutMultipleChoiceLabel);
        mViewLabelComments = findViewById(R.id.layoutCommentsLabel);

        mTextViewLabelComments = (TextView) findViewById(R.id.textViewLabelComments);
        mTextViewLabelAttachments = (TextView) findViewById(R.id.textViewLabelAttachments);
        mTextViewLabelLocation = (TextView) findViewById(R.id.textViewLabelLocation);
        mTextViewLabelMultipleChoice = (TextView) findViewById(R.id.textViewLabelMultipleChoice);

        mSeparatorAttachments = findViewById(R.id.viewSeparatorAttachments);
        mSeparatorComments = findViewById(R.id.viewSeparatorComments);
        mSeparatorMultipleChoice = findViewById(R.id.viewSeparatorMultipleChoice);
        mSeparatorLocation = findViewById(R.id.viewSeparatorLocation);

        mListViewComments = (LinearLayout) findViewById(R.id.layoutComments);
        mLayoutAttachments = (LinearLayout) findViewById(R.id.layoutAttachments);
        mLayoutMultipleChoice = (LinearLayout) findViewById(R.id.layoutMultipleChoiceItems);
        mLayoutPost = (RelativeLayout) findViewById(R.id.layoutPost);
        mButtonRefreshComments = findViewById(R.id.buttonRefresh);
        mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
        mTextViewMessage = (TextView) findViewById(R.id.textViewMessage);
        mTextViewCreateDate = (TextView) findViewById(R.id.textViewCreateDate);
        mTextViewUser = (TextView) findViewById(R.id.textViewUser);
        mTextViewGroup = (TextView) findViewById(R.id.textViewGroup);
        mTextViewFavorite = (TextView) findViewById(R.id.textViewFavorite);
        mTextViewLike = (TextView) findViewById(R.id.textViewLike);
        mTextViewRating = (TextView) findViewById(R.id.textViewRating);
        mImageViewProfilePhoto = (ImageView) findViewById(R.id.imageViewProfilePicture);
        mImageViewFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
        mImageViewRating = (ImageView) findViewById(R.id.imageViewRating);
        mImageViewLike = (ImageView) findViewById(R.id.imageViewLike);
        mVideoView = (VideoView) findViewById(R.id.videoViewPost);
        mRecyclerViewTags = (RecyclerView) findViewById(R.id.recyclerViewTags);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        // Typefaces are set once here. The views keep them when their text is changed later.
        mTextViewTitle.setTypeface(Fonts.getRegularFont());
        mTextViewMessage.setTypeface(Fonts.getRegularFont());
        mTextViewCreateDate.setTypeface(Fonts.getRegularFont());
        mTextViewGroup.setTypeface(Fonts.getRegularFont());
        mTextViewUser.setTypeface(Fonts.getRegularFont());
        mTextViewLabelComments.setTypeface(Fonts.getRegularFont());
        mTextViewLabelAttachments.setTypeface(Fonts.getRegularFont());
        mTextViewLabelLocation.setTypeface(Fonts.getRegularFont());
        mTextViewLabelMultipleChoice.setTypeface(Fonts.getRegularFont());
        mTextViewFavorite.setTypeface(Fonts.getBoldFont());
        mTextViewLike.setTypeface(Fonts.getBoldFont());
        mTextViewRating.setTypeface(Fonts.getBoldFont());

        // Three-column grid for the tags: seven tags lay out as rows of 3, 3 and 1.
        mRecyclerViewTags.setLayoutManager(new GridLayoutManager(this,3));
        mProgressBarLoading = findViewById(R.id.progressBarLoading);
        mEditTextComment = (EditText) findViewById(R.id.editTextComment);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mButtonSendComment = findViewById(R.id.buttonSend);
        mCardViewMap = (CardView) findViewById(R.id.cardviewMapViewHolder);
        mViewPagerImages = (ViewPager) findViewById(R.id.pagerMedia);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        // Overflow menu for the whole post. Its only handled item opens the confirmation for
        // flagging the post.
        findViewById(R.id.imageViewMenu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(PostActivity.this, view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_report) {
                            displayReportPostDialog();
                        }

                        // Returning false marks the click as unhandled. The dialog has already
                        // been requested by then, so this does not change what the user sees.
                        return false;
                    }
                });

                popupMenu.inflate(R.menu.menu_post);
                popupMenu.show();
            }
        });

        // The toolbar is set before the report is known, so the up arrow works even while
        // getReport is still loading.
        initToolBar();
        // Local copy first. The network fetch runs only on a miss, and in that case initDisplay
        // runs from getReport's onPostExecute instead of here.
        mPost = mDataSource.getReport(mPostID);

        if (mPost == null) {
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind other AsyncTasks.
            new getReport(SessionManager.getAuthKey(this), mPostID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            initDisplay();
        }

        // Keeps the soft keyboard closed on entry even though the comment box is an EditText that
        // could take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * This and the following lifecycle methods forward each call to mMapView. The map is created
     * in code and only when the report has a location, hence every null check.
     */
    @Override
    public void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Starting the map mirrors the activity start. initMapView covers the case where the map is
     * created after this has already run.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    /**
     * The map writes its state into the same bundle that later comes back to onCreate and is kept
     * in mSavedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * mResumed is set before the map call, so a map created later in initMapView knows to start
     * and resume itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        mResumed = true;

        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * Hides the keyboard while focus is still on this screen, so it does not stay open over the
     * next one.
     */
    @Override
    public void onPause() {
        super.onPause();

        mResumed = false;

        hideKeyboard();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * The edit item is added only when the current user wrote the report and it has a form ID
     * above 0. The menu reflects whatever mPost holds when the framework builds it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mPost != null) {
            if (mPost.mUserID == SessionManager.getUserID(this)) {
                if (mPost.mFormID > 0) {
                    getMenuInflater().inflate(R.menu.menu_report_edit, menu);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home goes through onBackPressed, so the result intent is set the same way as with the back
     * key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if (item.getItemId() == R.id.menu_editreport) {
            startEditFormActivity(mPost);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * returnResult must run before super.onBackPressed, which finishes the activity and delivers
     * the result that is set at that moment.
     */
    @Override
    public void onBackPressed() {
        returnResult();

        super.onBackPressed();
    }

    /**
     * Always reports RESULT_OK. Callers tell a change from no change by the FLAG_POST_CHANGED
     * boolean, not by the result code.
     */
    private void returnResult() {
        Intent resultIntent = new Intent();

        resultIntent.putExtra(FLAG_POST_ID, mPostID);
        resultIntent.putExtra(FLAG_POST_CHANGED, mPostUpdated);

        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Builds the whole screen from mPost: media, map, read state, action buttons, comment
     * controls, poll and text. It runs once, from onCreate for a stored report or from
     * getReport.onPostExecute for a fetched one.
     */
    private void initDisplay() {
        initToolBar();

        // The map must exist before displayLocation further down, which calls getMapAsync on
        // mMapView.
        if (mPost.mLocation != null) {
            initMapView(mSavedInstanceState);
        }

        if (mPost != null) {
            mMediaAttachments = mPost.getMediaAttachments();
            mMiscAttachments = mPost.getMiscAttachments();
            mVideoAttachments = mPost.getVideoAttachments();

            // Images take priority over video. With at least one image, the video is hidden and
            // only the pager shows. Video shows only when there are no images, and with neither
            // both views are hidden. For 2 images and 1 video, only the pager appears.
            if (mMediaAttachments.size() > 0) {
                mVideoView.setVisibility(View.GONE);

                initImageViewPager();
            }
            else {
                if (mVideoAttachments.size() > 0) {
                    mViewPagerImages.setVisibility(View.GONE);

                    initVideoView();
                }
                else {
                    mViewPagerImages.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.GONE);
                }
            }

            if (mPost.mLocation != null) {
                displayLocation();
            }
            else {
                mViewLabelLocation.setVisibility(View.GONE);
                mSeparatorLocation.setVisibility(View.GONE);
            }

            // Unread reports are marked read on the server. setReportToRead then sets the local
            // flag once the server reports success.
            if (!mPost.mRead) {
                new setReportToRead().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MessageBuilder.seReportToRead(SessionManager.getAuthKey(this), mPost.mReportID));
            }

            // Loads the author's icon on the thread pool. The report passes an empty string as the
            // last argument, where commentToView passes a value taken from each comment.
            new IconLoader(mPost, mImageViewProfilePhoto, true, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The icon still loads but stays hidden for anonymous reports. INVISIBLE keeps its
            // space, so the header layout does not shift.
            if (mPost.isAnonymous()) {
                mImageViewProfilePhoto.setVisibility(View.INVISIBLE);
            }

            // The icon and the count both open the rating overlay. When rating is not allowed,
            // both are removed from the layout.
            if (mPost.mRateable) {
                mImageViewRating.setVisibility(View.VISIBLE);
                mTextViewRating.setVisibility(View.VISIBLE);

                OnClickListener onRatingClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displayRatingView();
                    }
                };

                mImageViewRating.setOnClickListener(onRatingClickListener);
                mTextViewRating.setOnClickListener(onRatingClickListener);
            }
            else {
                mImageViewRating.setVisibility(View.GONE);
                mTextViewRating.setVisibility(View.GONE);
            }

            // Each click sends the opposite of the current liked state, so repeated taps toggle
            // between like and unlike.
            if (mPost.mLikeAllowed) {
                mImageViewLike.setVisibility(View.VISIBLE);
                mTextViewLike.setVisibility(View.VISIBLE);

                OnClickListener onLikeClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        likeReport(!mPost.mLiked);
                    }
                };

                mImageViewLike.setOnClickListener(onLikeClickListener);
                mTextViewLike.setOnClickListener(onLikeClickListener);
            }
            else {
                mImageViewLike.setVisibility(View.GONE);
                mTextViewLike.setVisibility(View.GONE);
            }

            // When comments are not allowed, the list, input, send button, label and separator are
            // all hidden and no listeners are attached, so neither refresh nor send can be
            // triggered.
            if (mPost.mCommentAllowed) {
                mButtonRefreshComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadReportComments();
                    }
                });

                mButtonSendComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty input is ignored silently here, while the reply dialog shows a
                        // toast for the same case.
                        if (!mEditTextComment.getText().toString().isEmpty()) {
                            hideKeyboard();

                            // A null progress bar, a null dialog and parent 0 mark a top-level
                            // comment from the inline box. placeComment skips the steps that need
                            // the missing views.
                            placeComment(null, null, 0, mEditTextComment.getText().toString());
                        }
                    }
                });
            }
            else {
                mListViewComments.setVisibility(View.GONE);
                mEditTextComment.setVisibility(View.GONE);
                mButtonSendComment.setVisibility(View.GONE);
                mSeparatorComments.setVisibility(View.GONE);
                mViewLabelComments.setVisibility(View.GONE);

            }

            OnClickListener onFavoriteListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    favoriteReport(!mPost.mFavorite);
                }
            };

            // A report that was triggered but not yet posted becomes posted on first view. The
            // flag and the create date change in memory, and the posted flag changes in the data
            // source. reportToInterface later shows this new create date.
            if (!mPost.mPosted) {
                if (mPost.mTriggered) {
                    mPost.mPosted = true;
                    mPost.mCreateDate = Calendar.getInstance().getTimeInMillis();

                    mDataSource.setReportPosted(mPost.mReportID);
                }
            }

            mTextViewFavorite.setOnClickListener(onFavoriteListener);
            mImageViewFavorite.setOnClickListener(onFavoriteListener);

            // Starts the network refresh. displayComments right after shows what is already
            // stored, and getReportComments redraws the list again when it finishes.
            loadReportComments();

            //Display stuff.
            displayComments();
            displayMultipleChoice();
            updateRatingStatistic();
            updateLikeStatistic();
            updateFollowButton();
            updateLikeButton();
            updateRateButton();

            //Map report to interface.
            reportToInterface();
        }
        else {
            onBackPressed();
        }
    }

    /**
     * setSupportActionBar can throw when the theme already provides an action bar, so any failure
     * is logged and the screen carries on without the up arrow.
     */
    private void initToolBar() {
        try {
            setSupportActionBar(mToolBar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Plays only the first video attachment, and only when it reports isVideo and has a non-empty
     * server file name. Otherwise the view keeps the visibility set by initDisplay.
     */
    private void initVideoView() {
        if (mVideoAttachments != null && mVideoAttachments.size() != 0) {
            if (mVideoView != null) {
                Attachment attachment = mVideoAttachments.get(0);

                if (attachment != null) {
                    if (attachment.isVideo() && !attachment.mServerFileName.isEmpty()) {
                        mVideoView.setVisibility(View.VISIBLE);

                        // The media controller is created and anchored to the video view only once
                        // the player is prepared.
                        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                MediaController mediaController = new MediaController(PostActivity.this);

                                mVideoView.setMediaController(mediaController);
                                mediaController.setAnchorView(mVideoView);
                            }
                        });

                        mVideoView.requestFocus();
                        mVideoView.start();
                    }
                }
            }
        }
    }

    /**
     * Shows the pager only when there is at least one image. The adapter builds its pages from
     * mMediaAttachments.
     */
    private void initImageViewPager() {
        if (mMediaAttachments != null && mMediaAttachments.size() != 0) {
            if (mViewPagerImages != null) {
                mViewPagerImages.setVisibility(View.VISIBLE);
                mViewPagerImages.setAdapter(new ScreenSlidePagerAdapter());
            }
        }
    }

    /**
     * Two decimals in the default locale: an average of 3.456 shows as 3.46, or as 3,46 in a
     * locale that uses a decimal comma.
     */
    private void updateRatingStatistic() {
        try {
            if (mPost.mRateable) {
                mTextViewRating.setText(String.format(Locale.getDefault(), "%.02f", mPost.mAverageRating));
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    private void updateLikeStatistic() {
        try {
            if (mPost.mLikeAllowed) {
                // label_likes is used as a format string filled with the like count.
                mTextViewLike.setText(String.format(Locale.getDefault(), getString(R.string.label_likes), mPost.mLikeCount));
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Filled icon when the user follows the report, outline when not. The state is read from
     * mPost, so this must run after the callback has updated it.
     */
    private void updateFollowButton() {
        try {
            if (mPost.mFavorite) {
                mImageViewFavorite.setImageResource(R.drawable.icon_favorite_enabled);
            }
            else {
                mImageViewFavorite.setImageResource(R.drawable.icon_favorite);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    private void updateRateButton() {
        try {
            // Any own rating above 0 shows the filled star. 0 means the user has not rated yet.
            if (mPost.mYourRating > 0) {
                mImageViewRating.setImageResource(R.drawable.icon_ratingstar_enabled);
            }
            else {
                mImageViewRating.setImageResource(R.drawable.icon_ratingstar);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    private void updateLikeButton() {
        try {
            if (mPost.mLiked) {
                mImageViewLike.setImageResource(R.drawable.icon_like_enabled);
            }
            else {
                mImageViewLike.setImageResource(R.drawable.icon_like);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Requests comments for this report and passes the value of getLastReportCommentID for it, so
     * each request carries the latest ID the data source holds. Errors while starting the task are
     * only logged.
     */
    private void loadReportComments() {
        try {
            if (mPost.mCommentAllowed) {
                new getReportComments(SessionManager.getAuthKey(this), mPost.mReportID, mDataSource.getLastReportCommentID(mPost.mReportID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * The null check on mRatingView stops a second tap from stacking another overlay. The bar
     * starts at the user's current rating, and every change on the bar sends the new value through
     * Report.rate straight away.
     */
    private void displayRatingView() {
        try {
            if (mRatingView == null) {
                mRatingView =  LayoutInflater.from(this).inflate(R.layout.overlay_rating, mLayoutPost, false);
                RatingBar ratingBar = (RatingBar) mRatingView.findViewById(R.id.ratingBar);

                ratingBar.setRating(mPost.mYourRating);

                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                        // v is the new star value from the bar. On error code 0 the overlay
                        // closes, the average and star icon are redrawn from mPost, and the post
                        // is marked as changed.
                        mPost.rate(PostActivity.this, SessionManager.getAuthKey(PostActivity.this), new ServerRequestCallback() {
                            @Override
                            public void finished(int errorCode) {
                                if (errorCode == 0) {
                                    removeRatingView();
                                    updateRatingStatistic();
                                    updateRateButton();

                                    mPostUpdated = true;
                                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_rating_success, Toast.LENGTH_SHORT);
                                } else {
                                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_rating_fail, Toast.LENGTH_LONG);
                                }
                            }
                        }, v);
                    }
                });

                // Closing without rating only removes the overlay. Nothing is sent.
                mRatingView.findViewById(R.id.imageViewClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeRatingView();
                    }
                });

                // Added to mLayoutPost, a RelativeLayout, so the overlay is drawn above the post
                // content.
                mLayoutPost.addView(mRatingView);
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Clearing the field lets the next displayRatingView inflate a fresh overlay that starts at
     * the rating current at that time.
     */
    private void removeRatingView() {
        try {
            if (mRatingView != null) {
                mLayoutPost.removeView(mRatingView);

                mRatingView = null;
            }
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Uses the focused view's window token. With nothing focused, the method does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS does not hide a keyboard that was force-shown.
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);          }
    }

    /**
     * Maps the report's text fields, date, attachment rows and tags onto the views. It can be
     * called again, since the attachment list is cleared first.
     */
    private void reportToInterface() {
        if (mPost != null) {
            // With no title, the title line shows user and group instead, for example "ops @ Night
            // shift", and the separate user and group views are left unset.
            if (mPost.mTitle.isEmpty()) {
                mTextViewTitle.setText(String.format("%s @ %s", mPost.mUserName, mPost.mGroupName));
            }
            else {
                mTextViewTitle.setText(mPost.mTitle);
                mTextViewUser.setText(mPost.mUserName);
                mTextViewGroup.setText(mPost.mGroupName);
            }

            // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
            // the message into links. The mask must be set before setText for it to apply.
            mTextViewMessage.setAutoLinkMask(Linkify.ALL);
            mTextViewMessage.setText(mPost.mMessage);
            mTextViewCreateDate.setText(new DateHelper().getDateString(mPost.mCreateDate));

            // Cleared first, so a second call does not add duplicate rows.
            mLayoutAttachments.removeAllViews();

            // With no other attachments, the container, its label and its separator are all
            // hidden.
            if (mMiscAttachments != null && mMiscAttachments.size() > 0 ) {
                mLayoutAttachments.setVisibility(View.VISIBLE);

                for (Attachment attachment : mMiscAttachments) {
                    mLayoutAttachments.addView(attachmentToView(attachment));
                }
            }
            else {
                mLayoutAttachments.setVisibility(View.GONE);
                mViewLabelAttachments.setVisibility(View.GONE);
                mSeparatorAttachments.setVisibility(View.GONE);
            }

            // Tags are built from the report with the activity as context and shown in the
            // three-column grid.
            mRecyclerViewTags.setAdapter(new TagAdapter(mPost.getTags(this)));
        }
    }

    /**
     * The report reaches EditFormActivity through a static setter rather than the intent, so the
     * intent carries no extras.
     */
    private void startEditFormActivity(Report report) {
        if (report != null) {
            Intent intent = new Intent(this, EditFormActivity.class);

            EditFormActivity.setPost(report);

            startActivity(intent);
        }
    }

    /**
     * Creates the map in code with a height of 200 dp, which dpToPx turns into 400 px on a screen
     * with density 2.0. Because this can run after onStart and onResume have passed, it replays
     * them when mResumed is set, so the map reaches the same state as the activity.
     */
    private void initMapView(Bundle savedInstanceState) {
        mMapView = new MapView(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dpToPx(200));

        mMapView.setLayoutParams(params);
        mCardViewMap.addView(mMapView);
        mCardViewMap.setVisibility(View.VISIBLE);

        try {
            // onCreate must be the first call made on a MapView. It gets the saved bundle, which
            // is null on a first launch.
            mMapView.onCreate(savedInstanceState);

            if (mResumed) {
                mMapView.onStart();
                mMapView.onResume();
            }

            // Initializes the maps library so CameraUpdateFactory can be used in displayLocation.
            MapsInitializer.initialize(this);
        }
        catch (Exception e) {
            Log.e(PostActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * The marker and camera are set in the ready callback, once the map has loaded. Zoom level 10
     * centres the view on the report's location.
     */
    private void displayLocation() {
        try {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.addMarker(new MarkerOptions().position(mPost.mLocation));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPost.mLocation,10));
                }
            });
        }
        catch (Exception ex) {
            Log.e(PostActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Re-enables every poll checkbox once a selection request has finished.
     */
    private void enableMultipleChoice() {
        try {
            for (int i = 0; i < mLayoutMultipleChoice.getChildCount(); i++) {
                // Rows without a checkbox of that ID are skipped by the null check below.
                CheckBox checkBox = (CheckBox) mLayoutMultipleChoice.getChildAt(i).findViewById(R.id.checkBoxSelection);

                if (checkBox != null) {
                    checkBox.setEnabled(true);
                }
            }
        }
        catch (Exception ex) {
            Log.e(PostActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Locks every poll checkbox while a selection request runs, so the choice cannot change until
     * the server answers.
     */
    private void disableMultipleChoice() {
        try {
            for (int i = 0; i < mLayoutMultipleChoice.getChildCount(); i++) {
                CheckBox checkBox = (CheckBox) mLayoutMultipleChoice.getChildAt(i).findViewById(R.id.checkBoxSelection);

                if (checkBox != null) {
                    checkBox.setEnabled(false);
                }
            }
        }
        catch (Exception ex) {
            Log.e(PostActivity.class.getSimpleName(), ex.toString());
        }
    }

    /**
     * Inflates one row per multiple-choice item and tags each checkbox with the item's mIndex.
     * When the list is empty, the whole section is hidden. Together with the listener below, the
     * checkboxes act like radio buttons that cannot all be unchecked.
     */
    private void displayMultipleChoice() {
        if (mPost.mMultipleChoiceItems.size() > 0) {
            LayoutInflater inflater =  getLayoutInflater();

            for (int i = 0; i < mPost.mMultipleChoiceItems.size(); i++) {
                final MultipleChoiceItem multipleChoiceItem = mPost.mMultipleChoiceItems.get(i);
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.checkbox_mulitplechoiceitem, null, false);
                final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBoxSelection);
                final View progressBar = layout.findViewById(R.id.progressBar);

                checkBox.setBackgroundResource(R.drawable.background_multiplechoice);
                checkBox.setTextColor(getResources().getColorStateList(R.color.textcolor_multiplechoice));
                checkBox.setText(multipleChoiceItem.mDescription);
                checkBox.setTag(multipleChoiceItem.mIndex);

                // The saved selection is checked before the listener is attached, so building the
                // list sends no request.
                if (mPost.mYourMultipleChoiceSelection == multipleChoiceItem.mIndex) {
                    checkBox.setChecked(true);
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The tag set in this loop is an Integer, so the cast unboxes it back
                            // to the item index.
                            mPost.mYourMultipleChoiceSelection = (int)buttonView.getTag();

                            // Unchecks every other box. Each of them fires this listener with
                            // isChecked false, and since the new box is already checked, the
                            // revert branch does nothing. Example with indexes 1, 2 and 3 and 2
                            // selected: checking 3 stores 3, unchecks 2, then sends 3.
                            setMultipleChoiceCheckboxesEnabled(mPost.mYourMultipleChoiceSelection);

                            //Request.
                            new setMultipleChoiceSelection(progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, MessageBuilder.createSetMultipleChoiceSelection(SessionManager.getAuthKey(PostActivity.this), mPost.mReportID, mPost.mYourMultipleChoiceSelection));
                        }
                        else {
                            //Disallow unchecked.
                            if (!isMultipleChoiceCheckboxChecked()) {
                                // Tapping the only checked box off turns it back on. This call
                                // fires the listener again with isChecked true, so the same
                                // selection is stored and sent once more.
                                buttonView.setChecked(true);
                            }
                        }
                    }
                });

                // Rows are added in list order, so the helper loops meet the checkboxes in the
                // same order as mMultipleChoiceItems.
                mLayoutMultipleChoice.addView(layout);
            }
        }
        else {
            mLayoutMultipleChoice.setVisibility(View.GONE);
            mViewLabelMultipleChoice.setVisibility(View.GONE);
            mSeparatorMultipleChoice.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws from the data source, not from the network. It clears the list, then adds each
     * top-level comment followed directly by its replies, one level deep. It runs on first
     * display, after every fetch and after a comment is removed.
     */
    private void displayComments() {
        mListViewComments.removeAllViews();

        mComments = mDataSource.getReportComments(mPost.mReportID);

        if (mComments != null && mComments.size() > 0) {
            mViewLabelComments.setVisibility(View.VISIBLE);
            mSeparatorComments.setVisibility(View.VISIBLE);

            for (ReportComment comment : mComments) {
                View commentView = commentToView(comment);

                mListViewComments.addView(commentView);

                for (ReportComment childComment : comment.mChildComments) {
                    mListViewComments.addView(commentToView(childComment));
                }
            }
        }
        else {
            mViewLabelComments.setVisibility(View.GONE);
            mSeparatorComments.setVisibility(View.GONE);
        }
    }

    /**
     * True as soon as any poll checkbox is checked, and false for an empty poll.
     */
    private boolean isMultipleChoiceCheckboxChecked() {
        boolean result = false;

        for (int i = 0; i < mLayoutMultipleChoice.getChildCount(); i++) {
            CheckBox checkbox = (CheckBox) mLayoutMultipleChoice.getChildAt(i).findViewById(R.id.checkBoxSelection);

            if (checkbox.isChecked()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Changes only the checked state, not the enabled state. Every enabled box whose tag differs
     * from selected is unchecked.
     */
    private void setMultipleChoiceCheckboxesEnabled(int selected) {
        for (int i = 0; i < mLayoutMultipleChoice.getChildCount(); i++) {
            CheckBox checkbox = (CheckBox) mLayoutMultipleChoice.getChildAt(i).findViewById(R.id.checkBoxSelection);
            int checkBoxTag = (int)checkbox.getTag();

            // Disabled boxes are skipped, so nothing is unchecked while disableMultipleChoice has
            // locked them during a request.
            if (checkBoxTag != selected && checkbox.isEnabled()) {
                checkbox.setChecked(false);
            }
        }
    }

    /**
     * Builds one comment row. Replies, which have mParentID above 0, use the reply layout and a
     * menu that only offers reporting. Top-level comments also get a reply item. The row is tagged
     * with its comment ID.
     */
    private View commentToView(final ReportComment comment) {
        View v;

        if (comment.mParentID > 0) {
            v = RelativeLayout.inflate(this, R.layout.row_commentreply, null);
        }
        else {
            v = RelativeLayout.inflate(this, R.layout.row_comment, null);
        }

        v.setTag(comment.mCommentID);

        TextView textViewMessage = (TextView) v.findViewById(R.id.textViewMessage);

        textViewMessage.setAutoLinkMask(Linkify.ALL);

        TextView textViewDate = (TextView) v.findViewById(R.id.textViewMessageDate);
        TextView textViewNickName = (TextView) v.findViewById(R.id.textViewNickname);
        ImageView imageViewProfilePicture = (ImageView) v.findViewById(R.id.imageViewProfilePicture);

        v.findViewById(R.id.imageViewMenu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (comment.mParentID > 0) {
                    PopupMenu popupMenu = new PopupMenu(PostActivity.this, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_report) {
                                displayReportCommentDialog(comment.mCommentID);
                            }

                            return false;
                        }
                    });

                    popupMenu.inflate(R.menu.menu_comment);
                    popupMenu.show();
                }
                else {
                    PopupMenu popupMenu = new PopupMenu(PostActivity.this, view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_report) {
                                displayReportCommentDialog(comment.mCommentID);
                            }
                            else if (item.getItemId() == R.id.menu_reply) {
                                // A reply passes this comment's ID as its parent, so the new
                                // comment becomes one of its child comments.
                                displayCreateCommentDialog(comment.mCommentID);
                            }

                            return false;
                        }
                    });

                    popupMenu.inflate(R.menu.menu_commentreply);
                    popupMenu.show();
                }
            }
        });

        // Profile icons load on the thread pool, one task for each row.
        new IconLoader(comment, imageViewProfilePicture, true, comment.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        textViewMessage.setText(comment.mMessage);
        textViewDate.setText(mDateHelper.getDateString(comment.mCreateDate));
        textViewNickName.setText(comment.mUsername);

        return v;
    }

    /**
     * Sends the requested liked state. On error code 0 it shows a like or unlike toast, redraws
     * the count and icon from mPost, marks the post as changed and refreshes the session
     * timestamp. A failure only shows a toast that matches the requested action.
     */
    private void likeReport(final boolean like) {
        if (mPost != null) {
            mPost.like(this, SessionManager.getAuthKey(this), like, new ServerRequestCallback() {
                @Override
                public void finished(int errorCode) {
                    if (errorCode == 0) {
                        if (like) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_likereport_success, Toast.LENGTH_SHORT);
                        }
                        else{
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_dislikereport_success, Toast.LENGTH_SHORT);
                        }

                        updateLikeStatistic();
                        updateLikeButton();

                        mPostUpdated = true;

                        // Of the user actions on this screen, only a successful like or unlike
                        // refreshes the session timestamp.
                        SessionManager.setSessionTimestamp(PostActivity.this);
                    } else  {
                        if (like) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_likereport_fail, Toast.LENGTH_LONG);
                        }
                        else {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_dislikereport_fail, Toast.LENGTH_LONG);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same pattern as likeReport, but through Report.subscribe. Only the follow icon is redrawn,
     * and the session timestamp is left alone.
     */
    private void favoriteReport(final boolean favorite) {
        if (mPost != null) {
            mPost.subscribe(this, SessionManager.getAuthKey(this), favorite, new ServerRequestCallback() {
                @Override
                public void finished(int errorCode) {
                    if (errorCode == 0) {
                        if (favorite) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_subscribereport_success, Toast.LENGTH_SHORT);
                        }
                        else {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_unsubscribereport_success, Toast.LENGTH_SHORT);
                        }

                        updateFollowButton();

                        mPostUpdated = true;
                    } else {
                        if (favorite) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_subscribereport_fail, Toast.LENGTH_LONG);
                        }
                        else {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_unsubscribereport_fail, Toast.LENGTH_LONG);
                        }
                    }
                }
            });
        }
    }

    /**
     * Dialog for a reply to parentCommentID. The positive button's listener is replaced in onShow,
     * once the button exists, so tapping it no longer closes the dialog. placeComment dismisses
     * the dialog only on success.
     */
    private void displayCreateCommentDialog(final int parentCommentID) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_placecomment_title);

        View v = getLayoutInflater().inflate(R.layout.dialog_createcomment, null);
        final EditText editTextEmail = (EditText) v.findViewById(R.id.editTextComment);
        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        builder.setView(v);
        // A null listener here is replaced in onShow. The negative button keeps the default
        // behaviour and just closes the dialog.
        builder.setPositiveButton(R.string.button_placecomment, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog commentDialog = builder.create();

        // Shows the keyboard together with the dialog so the user can type straight away.
        commentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // editTextEmail holds the comment text. An empty string shows a toast and
                        // keeps the dialog open.
                        String email = editTextEmail.getText().toString();

                        if (email.isEmpty()) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_placecomment_nocomment, Toast.LENGTH_LONG);
                        }
                        else {
                            // Disabling the button blocks a second submit while the request runs.
                            // placeComment enables it again on failure.
                            v.setEnabled(false);

                            placeComment(progressBar, commentDialog, parentCommentID, email);
                        }
                    }
                });
            }
        });

        // Sent through runOnUiThread, which runs the block at once when already on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commentDialog.show();
            }
        });
    }

    /**
     * Sends a comment through Report.placeComment. parentCommentID 0 means a top-level comment.
     * progressBar and dialog may be null, as they are for the inline send button. On success the
     * comments are fetched again, the inline box is cleared and any dialog is dismissed. On
     * failure the dialog's button is enabled again.
     */
    private void placeComment(final ProgressBar progressBar, final AlertDialog dialog, final int parentCommentID, String message) {
        if (mPost != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            mPost.placeComment(PostActivity.this, SessionManager.getAuthKey(this), new ServerRequestCallback() {
                @Override
                public void finished(int errorCode) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    if (errorCode == 0) {
                        // Success fetches the comments from the server rather than adding the new
                        // one locally, so the list is redrawn from the data source once that fetch
                        // ends.
                        loadReportComments();

                        // Only top-level comments scroll the view to the comments section.
                        if (parentCommentID == 0) {
                            scrollToComment();
                        }

                        mPostUpdated = true;

                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_placecomment_succes, Toast.LENGTH_SHORT);

                        // The inline box is cleared even when the comment came from the reply
                        // dialog.
                        if (mEditTextComment != null) {
                            mEditTextComment.setText("");
                        }

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                    else {
                        if (dialog != null) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_placecomment_fail, Toast.LENGTH_LONG);
                    }
                }
            }, parentCommentID, message);
        }
    }

    /**
     * Asks for confirmation before flagging the post. Yes runs setReportInvalid on the default
     * serial executor, and No just closes the dialog.
     */
    private void displayReportPostDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_reportpost_title);
        builder.setMessage(R.string.dialog_reportpost_body);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPost != null) {
                    new setReportInvalid(SessionManager.getAuthKey(PostActivity.this), mPost.mReportID).execute();
                }
            }
        });

        builder.setNegativeButton(R.string.button_no, null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
    }

    /**
     * Asks for confirmation before flagging one comment. Yes runs setCommentInvalid for that
     * commentID on the default serial executor.
     */
    private void displayReportCommentDialog(final int commentID) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_reportcomment_title);
        builder.setMessage(R.string.dialog_reportcomment_body);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mPost != null) {
                    new setCommentInvalid(SessionManager.getAuthKey(PostActivity.this), commentID).execute();
                }
            }
        });

        builder.setNegativeButton(R.string.button_no, null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics. For
     * example, 200 dp at density 3.0 gives 600 px.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Builds one pager page for an image attachment. The thumbnail name is "thumb_" plus the
     * server file name. The image is read from the local cache when present and is otherwise
     * loaded into the view through ImageLoad. Returns null when the attachment is null or its
     * server file name is empty.
     */
    private ImageView attachmentToImageView(final int position, final Attachment attachment) {
        ImageView imageView = null;

        if (attachment != null) {
            if (!attachment.mServerFileName.isEmpty()) {
                imageView = new ImageView(this);
                String fileName = "thumb_" + attachment.mServerFileName;
                Bitmap thumbnail = FileCacher.getPostPicture(PostActivity.this, fileName);

                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                }
                else {
                    // The same "thumb_" name is used for the cache lookup, the ImageLoad file name
                    // and the request body, and mStoreImages is passed through.
                    ImageLoad imageLoad = new ImageLoad(URLManager.getPostAttachmentURL(), imageView, null, fileName, ImageLoad.POST, mStoreImages, false, false);

                    imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(PostActivity.this), fileName));
                }

                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The full list goes to AttachmentsActivity through a static setter, and
                        // only the page position goes through the intent, so the viewer opens on
                        // the tapped image.
                        AttachmentsActivity.setAttachments(mMediaAttachments);

                        Intent intent = new Intent(PostActivity.this, AttachmentsActivity.class);

                        intent.putExtra("position", position);

                        startActivity(intent);
                    }
                });

                // CENTER_CROP fills the page and crops the overflow while keeping the aspect
                // ratio.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        return imageView;
    }

    /**
     * Row for a non-image attachment, showing its file name and type icon. A tap opens the cached
     * file in another app, or starts a DownloadTask when the file is not cached yet.
     */
    private View attachmentToView(final Attachment attachment) {
        View view = null;

        if (attachment != null) {
            view = getLayoutInflater().inflate(R.layout.row_attachment, null);

            ImageView imageViewAttachmentType = (ImageView) view.findViewById(R.id.imageViewAttachmentType);
            TextView textViewAttachmentName = (TextView) view.findViewById(R.id.textViewAttachmentName);

            textViewAttachmentName.setText(attachment.mFileName);
            imageViewAttachmentType.setImageResource(attachment.getFileTypeIcon());

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    File file = FileCacher.getPostFile(PostActivity.this, attachment.mServerFileName);

                    // The first tap on an uncached file only downloads it. The viewer intent is
                    // built here only when the file already exists.
                    if (!file.exists()) {
                        mDownloadTask = new DownloadTask(PostActivity.this, attachment, URLManager.getPostAttachmentURL(), true);

                        mDownloadTask.execute(MessageBuilder.getFile(SessionManager.getAuthKey(PostActivity.this), attachment.mServerFileName));
                    }
                    else {
                        // setDataAndType below replaces the URI passed here. The MIME type comes
                        // from the attachment's extension, so "pdf" maps to application/pdf.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getAbsolutePath()));

                        intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.mExtension));

                        startActivity(intent);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Scrolls to the comments label's Y position within its parent view.
     */
    private void scrollToComment() {
        if (mScrollView != null) {
            mScrollView.scrollTo(0, (int)mTextViewLabelComments.getY());
        }
    }

    /**
     * Exceptions are printed and not rethrown, so the caller carries on either way.
     */
    private void displayProgressBar() {
        try {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of displayProgressBar. getReport calls it before initDisplay.
     */
    private void hideProgressBar() {

        try {
            mProgressBar.setVisibility(View.GONE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one report by ID when it is not stored locally. The background step stores the
     * parsed report, updating it if the data source already knows it and creating it otherwise.
     * onPostExecute then either shows the report or finishes the activity.
     */
    private class getReport extends AsyncTask<JSONObject, String, Report> {
        private String mSessionKey;
        private int mReportID;

        getReport(String sessionKey, int reportID) {
            mSessionKey = sessionKey;
            mReportID = reportID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            displayProgressBar();
        }

        @Override
        protected Report doInBackground(JSONObject... params) {
            Report report = null;

            try {
                // A null response skips both branches, returns null and therefore closes the
                // activity.
                JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getReport(mSessionKey, mReportID)).getResponseJSON();

                if (response != null) {
                    if (response.getBoolean("success")) {
                        JSONObject data = response.getJSONObject("data");

                        report = JSONMessageParser.parseReport(data);

                        if (report != null) {
                            // A report new to the data source gets the current time as its create
                            // date, and the overview list is flagged to refresh.
                            if (mDataSource.isReportInDatabase(report.mReportID)) {
                                mDataSource.updateReport(PostActivity.this, report);
                            } else {
                                report.mCreateDate = Calendar.getInstance().getTimeInMillis();
                                mDataSource.createReport(PostActivity.this, report);

                                ReportOverviewFragment.setReportRefresh(PostActivity.this, true);
                            }
                        }
                    }
                    else {
                        // 403 and 404 pick their own messages, and every other error code shows
                        // the general failure message. The activity then finishes, because report
                        // stays null.
                        int errorCode = response.getInt("error");

                        if (errorCode == 403) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_getreport_notallowed, Toast.LENGTH_LONG);
                        }
                        else if (errorCode == 404) {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_getreport_doesnotexist, Toast.LENGTH_LONG);
                        }
                        else {
                            ToastWrapper.displayMessage(PostActivity.this, R.string.message_getreport_fail, Toast.LENGTH_LONG);
                        }
                    }
                }
            } catch (Exception e) {
                // Any network or parse error returns null, which finishes the activity in
                // onPostExecute.
                report = null;
            }

            return report;
        }

        @Override
        protected void onPostExecute(Report result) {
            super.onPostExecute(result);

            if (result != null) {
                mPost = result;

                hideProgressBar();
                // mPost is set before initDisplay, which reads it throughout.
                initDisplay();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Sends the poll choice built by the listener in displayMultipleChoice. All poll checkboxes
     * are locked while it runs, and the spinner of the row that was tapped is shown.
     */
    private class setMultipleChoiceSelection extends AsyncTask<JSONObject, String, JSONObject> {
        private WeakReference<View> mWeakReferenceProgressBar;

        setMultipleChoiceSelection(View viewProgressBar) {
            // Held weakly, so the task does not keep the row view alive. A cleared reference just
            // skips the spinner update.
            mWeakReferenceProgressBar = new WeakReference<View>(viewProgressBar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the caller's thread inside executeOnExecutor, so the boxes are
            // locked before the request starts.
            disableMultipleChoice();

            View progressBar = mWeakReferenceProgressBar.get();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject response = null;

            try {
                // params[0] is the request body built by MessageBuilder in the checkbox listener.
                // Errors leave the response null.
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // Unlocked before the result is read, so the boxes are usable again whatever the
            // outcome.
            enableMultipleChoice();

            View progressBar = mWeakReferenceProgressBar.get();

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            try {
                // A null response throws here and lands in the catch, which shows the failure
                // toast. Only on success is the selection written to the data source.
                if (result.getBoolean("success")) {
                    mDataSource.setReportMultipleChoiceSelection(mPost.mReportID, mPost.mYourMultipleChoiceSelection);

                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_sendmcselection_success, Toast.LENGTH_SHORT);
                }
                else {
                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_sendmcselection_fail, Toast.LENGTH_SHORT);
                }
            }
            catch (Exception e) {
                Log.e(PostActivity.class.getSimpleName(), e.toString());
                ToastWrapper.displayMessage(PostActivity.this, R.string.message_sendmcselection_fail, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Flags one comment. If the server reports it as removed, the comment is deleted locally and
     * the list redrawn. Error 803 shows the already-reported message, and any other failure shows
     * the general one.
     */
    private class setCommentInvalid extends AsyncTask<JSONObject, String, JSONObject> {
        private String mSessionKey;
        private int mCommentID;

        setCommentInvalid(String sessionKey, int commentID) {
            mSessionKey = sessionKey;
            mCommentID = commentID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject response = null;

            try {
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.setCommentAsInvalid(mSessionKey, mCommentID)).getResponseJSON();
            }
            catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                if (result.getBoolean("success")) {
                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportcomment_success, Toast.LENGTH_SHORT);

                    JSONObject data = result.getJSONObject("data");

                    // Flagging does not always remove the comment. Only data.removed being true
                    // deletes it here.
                    if (data.getBoolean("removed")) {
                        mDataSource.deleteReportComment(mCommentID);

                        //Display new data.
                        displayComments();
                    }
                }
                else {
                    int errorCode = result.getInt("error");

                    if (errorCode == 803) {
                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportcomment_alreadyrreported, Toast.LENGTH_SHORT);
                    }
                    else {
                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportcomment_fail, Toast.LENGTH_SHORT);
                    }
                }
            }
            catch (Exception e) {
                ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportcomment_fail, Toast.LENGTH_SHORT);
                Log.e(PostActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Flags the whole post. The screen itself does not change, and only a toast shows the outcome,
     * with error 803 giving the already-reported message.
     */
    private class setReportInvalid extends AsyncTask<JSONObject, String, JSONObject> {
        private String mSessionKey;
        private int mReportID;

        setReportInvalid(String sessionKey, int reportID) {
            mSessionKey = sessionKey;
            mReportID = reportID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject response = null;

            try {
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.setReportAsInvalid(mSessionKey, mReportID)).getResponseJSON();
            }
            catch (Exception e) {
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                if (result.getBoolean("success")) {
                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportpost_success, Toast.LENGTH_SHORT);
                }
                else {
                    int errorCode = result.getInt("error");

                    if (errorCode == 803) {
                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportpost_alreadyrreported, Toast.LENGTH_SHORT);
                    }
                    else {
                        ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportpost_fail, Toast.LENGTH_SHORT);
                    }
                }
            }
            catch (Exception e) {
                ToastWrapper.displayMessage(PostActivity.this, R.string.message_reportpost_fail, Toast.LENGTH_SHORT);
                Log.e(PostActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Marks the report as read on the server and, on success, in the local database.
     */
    private class setReportToRead extends AsyncTask<JSONObject, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The request body comes in as params[0] from initDisplay. The local read flag is written
         * here on the worker thread, only when the server reports success, and onPostExecute adds
         * nothing.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject response = null;

            try {
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();

                if (response != null) {
                    if (response.getBoolean("success")) {
                        mDataSource.setReportToRead(mPost.mReportID);
                    }
                }
            }
            catch (Exception e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Refreshes comments from the server and merges them into the data source. The result is 0 on
     * success, the server's error code on a refused request, and 1 for a null response or any
     * exception. onPostExecute always redraws from the data source, so stored comments stay
     * visible after a failure.
     */
    private class getReportComments extends AsyncTask<JSONObject, String, Integer> {
        private String mSessionKey;
        private int mReportID;
        private int mLastCommentID;

        getReportComments(String sessionKey, int reportID, int lastCommentID) {
            mSessionKey = sessionKey;
            mReportID = reportID;
            mLastCommentID = lastCommentID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // The refresh button is swapped for a spinner until onPostExecute swaps them back.
                mButtonRefreshComments.setVisibility(View.GONE);
                mProgressBarLoading.setVisibility(View.VISIBLE);
            }
            catch (Exception e) {
                Log.e(PostActivity.class.getSimpleName(), e.toString());
            }
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                JSONObject response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createGetReportComments(mSessionKey, mReportID, mLastCommentID)).getResponseJSON();

                if (response != null) {
                    if (response.getBoolean("success")) {
                        // Every parsed comment is written to the data source, and a non-empty list
                        // marks the post as changed.
                        List<ReportComment> comments = JSONMessageParser.parseComments(mPost.mReportID, response);

                        if (comments != null) {
                            for (ReportComment comment : comments) {
                                mDataSource.createReportComment(comment);
                            }

                            if (comments.size() > 0) {
                                mPostUpdated = true;
                            }
                        }

                        int[] removedComments = JSONMessageParser.parseCommentsRemoved(response);

                        if (removedComments != null) {
                            // Removed comment IDs arrive as an int array, and each one is deleted
                            // locally.
                            for (Integer commentID : removedComments) {
                                mDataSource.deleteReportComment(commentID);
                            }

                            if (removedComments.length > 0) {
                                mPostUpdated = true;
                            }
                        }

                        // mPostUpdated may already be true from earlier actions, so the count can
                        // be recomputed even when this fetch changed nothing. The count is taken
                        // from the data source after the merge: 5 stored comments plus 2 new ones
                        // and 1 removed give 6.
                        if (mPostUpdated) {
                            int reportCommentCount = mDataSource.getReportCommentCount(mReportID);

                            if (mPost != null) {
                                mPost.mCommentCount = reportCommentCount;
                            }

                            mDataSource.updateReportCommentCount(mReportID, reportCommentCount);
                        }
                    }
                    else {
                        return response.getInt("error");
                    }
                }
                else {
                    return 1;
                }
            }
            catch (Exception e) {
                return 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            try {
                mProgressBarLoading.setVisibility(View.GONE);
                mButtonRefreshComments.setVisibility(View.VISIBLE);

                displayComments();

                // Any nonzero result shows the same toast, whether it came from the server or from
                // the network.
                if (result.intValue() != 0) {
                    ToastWrapper.displayMessage(PostActivity.this, R.string.message_getcomments_fail, Toast.LENGTH_LONG);
                }
            }
            catch (Exception e) {
                ToastWrapper.displayMessage(PostActivity.this, R.string.message_getcomments_fail, Toast.LENGTH_LONG);
                Log.e(PostActivity.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Each page is the ImageView itself, so isViewFromObject is an identity check.
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // mMediaAttachments is set in initDisplay before this adapter is created.
            return mMediaAttachments.size();
        }

        @Override
        public boolean isViewFromObject (View view, Object object){
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachmentToImageView may return null, and in that case nothing is added and null is
            // returned as the page object.
            ImageView imageview = attachmentToImageView(position, mMediaAttachments.get(position));

            if (imageview != null) {
                ((ViewPager) container).addView(imageview, 0);
            }

            return imageview;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a page the pager no longer keeps. instantiateItem builds it again if the
            // user swipes back.
            container.removeView((ImageView) object);
        }
    }
}
