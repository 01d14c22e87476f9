/*
 * Holds one report's content, author, statistics, flags and attachments as public fields, and
 * serves as both a profile-picture source and a display-image source. Its helpers sort attachments
 * by kind and build display tags. like, subscribe, placeComment and rate each start an inner
 * AsyncTask on the shared thread pool, which posts a JSON message to the app-user URL. On success
 * the task writes the server's values to the local data source and to the report's fields, all
 * within doInBackground. onPostExecute then hands an error code to the callback on the main
 * thread.
 */
package dalnevo.twentyfourcoms.library.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.DisplayImage;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfilePicture;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.ServerRequestCallback;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.TwentyFourDataSource;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.fragments.ReportOverviewFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class Report implements ProfilePicture, DisplayImage {
    /**
     * 86,400,000 milliseconds in 24 hours, the window setIsNew uses.
     */
    private static long ONE_DAY = 24 * 60 * 60 * 1000;
    public String mFacebookID;
    public int mReportID;
    public int mGroupID;
    public String mGroupName;
    public String mStatus = "";
    public long mCreateDate;
    public long mPostDate;
    public String mMessage;
    public int mStatusID;
    public int mFormID;
    public boolean mPublic;
    public boolean mAnonymous;
    public boolean mRateable;
    public LatLng mLocation;
    public boolean mReceiveOnLocation;
    public List<GeoFence> mGeoFences;
    public float mAverageRating;
    public int mVoteCount;
    public boolean mLikeAllowed;
    public boolean mGroupTimeLine;
    public int mLikeCount;
    public boolean mCommentAllowed;
    public int mCommentCount;
    public float mYourRating;
    public boolean mLiked;
    public int mYourMultipleChoiceSelection;
    public int mUserID;
    public boolean mFavorite;
    public boolean mPosted;
    public int mFollowCount;
    public String mUserName;
    public Category mCategory;
    public String mTitle;
    public boolean mRead;
    public boolean mTriggered;
    public boolean mNew;
    public List<Attachment> mAttachments;
    public List<String> mAttachmentsToRemove;
    public List<Attachment> mAttachmentsToAdd;
    public List<FormAnswer> mFormAnswers;
    public List<MultipleChoiceItem> mMultipleChoiceItems;
    public long mLastChangeDate;
    /**
     * Bitmap served through the ProfilePicture interface, which identifies it by mUserID.
     */
    private Bitmap mIcon;
    private Bitmap mDisplayImage;

    /**
     * Decided by a zero user ID, not by the mAnonymous flag that getTags reports.
     */
    public boolean isAnonymous() {
        return this.mUserID == 0;
    }

    /**
     * The report counts as new only if it has a create date, was written by someone other than
     * userId and was created less than 24 hours ago. Example: created three hours ago by user 7
     * and checked for user 5 gives true; the same check for user 7 gives false. The result is
     * stored in mNew and returned.
     */
    public boolean setIsNew(int userId){
        if(this.mCreateDate != 0 && userId != this.mUserID) {
            mNew = Calendar.getInstance().getTimeInMillis() - this.mCreateDate < Report.ONE_DAY;
        } else {
            mNew = false;
        }
        return mNew;
    }

    /**
     * All three attachment filters skip null entries and return a new list. getMiscAttachments
     * leaves out anything that is an image or a video.
     */
    public List<Attachment> getMediaAttachments(){
        List<Attachment> attachments = new ArrayList<Attachment>();
        if(this.mAttachments != null){
            for (Attachment attachment: this.mAttachments) {
                if(attachment != null) {
                    if (attachment.isImage()) {
                        attachments.add(attachment);
                    }
                }
            }
        }
        return attachments;
    }

    public List<Attachment> getMiscAttachments(){
        List<Attachment> attachments = new ArrayList<Attachment>();
        if(this.mAttachments != null){
            for(Attachment attachment: this.mAttachments){
                if(attachment != null) {
                    if (!(attachment.isImage() || attachment.isVideo())) {
                        attachments.add(attachment);
                    }
                }
            }
        }
        return attachments;
    }

    public List<Attachment> getVideoAttachments(){
        List<Attachment> attachments = new ArrayList<Attachment>();
        if(this.mAttachments != null){
            for(Attachment attachment: this.mAttachments){
                if(attachment != null) {
                    if ((attachment.isVideo())) {
                        attachments.add(attachment);
                    }
                }
            }
        }
        return attachments;
    }

    @Override
    public Bitmap getProfilePicture() {
        return mIcon;
    }

    @Override
    public void setProfilePicture(Bitmap icon) {
        this.mIcon = icon;
    }

    /**
     * Reports this picture as type USER_PROFILE, with mUserID as its identifier.
     */
    @Override
    public int getType() {
        return USER_PROFILE;
    }

    @Override
    public int getIdentifier() {
        return this.mUserID;
    }

    @Override
    public Bitmap getDisplayImage() {
        return mDisplayImage;
    }

    @Override
    public void setDisplayImage(Bitmap image) {
        mDisplayImage = image;
    }

    /**
     * Builds upper-cased labels in a fixed order: public or private first, then questionnaire,
     * attachments, form, location-based, anonymous and location, each added only when its field is
     * set. Returns an empty list when context is null. Example: a public report with two
     * attachments and a location yields three tags.
     */
    public List<String> getTags(Context context){
        List<String> tags = new ArrayList<String>();
        if(context != null) {
            if(mPublic){
                tags.add(context.getString(R.string.label_public).toUpperCase());
            }
            else{
                tags.add(context.getString(R.string.label_private).toUpperCase());
            }

            if(this.mMultipleChoiceItems != null && this.mMultipleChoiceItems.size() > 0){
                tags.add(context.getString(R.string.label_questionaire).toUpperCase());
            }

            if(this.mAttachments != null && this.mAttachments.size() > 0){
                tags.add(context.getString(R.string.label_attachments).toUpperCase());
            }

            if(this.mFormID > 0){
                tags.add(context.getString(R.string.label_form).toUpperCase());
            }

            if(this.mReceiveOnLocation){
                tags.add(context.getString(R.string.tag_locationbased).toUpperCase());
            }

            if(this.mAnonymous){
                tags.add(context.getString(R.string.label_anonymous).toUpperCase());
            }

            if(this.mLocation != null){
                tags.add(context.getString(R.string.tag_location).toUpperCase());
            }
        }
        return tags;
    }

    /**
     * Each of these four actions can run alongside the others. The callback gets 0 on success, 1
     * when the response is null or anything throws, and otherwise the server's error code.
     */
    public void like(Context context, String mSessionKey, boolean like, ServerRequestCallback callback){
        new likeReport(callback, context, mSessionKey, this, like).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {});
    }

    public void subscribe(Context context, String mSessionKey, boolean subscribe, ServerRequestCallback callBack){
        new subscribeToReport(callBack, context, mSessionKey, mReportID, subscribe).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {});
    }

    public void placeComment(Context context, String mSessionKey, ServerRequestCallback callBack, int commentID, String comment){
        new placeReportComment(context, mSessionKey, callBack, this, commentID, comment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {});
    }

    public void rate(Context context, String mSessionKey, ServerRequestCallback callback, float rating){
        new sendRating(context, callback, mSessionKey, this, rating).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[] {});
    }

    /**
     * On success the user's rating, the server's vote count and the server's average are stored in
     * the local data source and on the report before the callback runs.
     */
    private class sendRating extends AsyncTask<JSONObject, String, Integer> {
        private Context mContext;
        private Report mReport;
        private String mSessionKey;
        private float mRating;
        private ServerRequestCallback mCallBack;

        sendRating(Context context, ServerRequestCallback callback, String sessionkey, Report Report, float rating){
            mContext = context;
            mCallBack = callback;
            mSessionKey = sessionkey;
            mReport = Report;
            mRating = rating;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer errorCode = 1;
            try {
                JSONObject json = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createRating(mSessionKey, mReport.mReportID, mRating)).getResponseJSON();
                if (json == null) {
                    errorCode = 1;
                } else if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    // The local updates are keyed by the report ID from the response, not by
                    // mReport's.
                    int reportID = data.getInt("reportID");
                    int voteCount = data.getInt("voteCount");
                    float averageRating = (float) data.getDouble("averageRating");
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(mContext);
                    // A missing data source skips only the local write; the in-memory report is
                    // still updated.
                    if (dataSource != null) {
                        dataSource.updateReportRating(reportID, mRating);
                        dataSource.updateReportRatingStatistics(reportID, voteCount, averageRating);
                    }
                    mReport.mYourRating = mRating;
                    mReport.mAverageRating = averageRating;
                    mReport.mVoteCount = voteCount;
                    errorCode = 0;
                } else {
                    errorCode = json.getInt("error");
                }
            } catch (Exception e) {
                errorCode = 1;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mCallBack != null) {
                mCallBack.finished(result);
            }
        }
    }

    /**
     * Posts the message under the given parent comment ID. On success the comment count goes up by
     * one locally, rather than being read from the server, and is then saved.
     */
    private class placeReportComment extends AsyncTask<JSONObject, String, Integer> {
        private Context mContext;
        private String mSessionKey;
        private Report mReport;
        private int mParentCommentID;
        private String mMessage;
        private ServerRequestCallback mCallBack;

        placeReportComment(Context context, String sessionKey, ServerRequestCallback callback, Report Report, int parentCommentID, String message) {
            mContext = context;
            mCallBack = callback;
            mSessionKey = sessionKey;
            mParentCommentID = parentCommentID;
            mReport = Report;
            mMessage = message;
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer errorCode = 1;
            try {
                JSONObject json = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createComment(mSessionKey, mReport.mReportID, mParentCommentID, mMessage)).getResponseJSON();
                if (json == null) {
                    errorCode = 1;
                } else if (json.getBoolean("success")) {
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(mContext);
                    if (mReport != null) {
                        mReport.mCommentCount++;
                        if (dataSource != null) {
                            dataSource.updateReportCommentCount(mReport.mReportID, mReport.mCommentCount);
                        }
                    }
                    errorCode = 0;
                } else {
                    errorCode = json.getInt("error");
                }
            } catch (Exception e) {
                errorCode = 1;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mCallBack != null) {
                mCallBack.finished(result);
            }
        }
    }

    /**
     * Works on the outer report directly through its ID, and starts errorCode at 0 rather than 1.
     */
    private class subscribeToReport extends AsyncTask<JSONObject, String, Integer> {
        private Context mContext;
        private String mSessionKey;
        private int mReportID;
        private boolean mSubscribe;
        private ServerRequestCallback mCallBack;

        subscribeToReport(ServerRequestCallback callback, Context context, String sessionKey, int reportID, boolean subscribe) {
            mContext = context;
            mCallBack = callback;
            mSessionKey = sessionKey;
            mReportID = reportID;
            mSubscribe = subscribe;
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer errorCode = 0;
            JSONObject json = null;
            try {
                if (mSubscribe) {
                    json = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.subscribeToReport(mSessionKey, mReportID)).getResponseJSON();
                } else {
                    json = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.unSubscribeToReport(mSessionKey, mReportID)).getResponseJSON();
                }
                if (json == null) {
                    errorCode = 1;
                    // On any failure mFavorite is set to the opposite of the request, so it only
                    // holds the requested state after the server has accepted it.
                    Report.this.mFavorite = !mSubscribe;
                } else if (json.getBoolean("success")) {
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(mContext);
                    if (mSubscribe) {
                        // The follow count moves by one locally and is then saved along with the
                        // favourite flag; the session timestamp is refreshed only on this path.
                        Report.this.mFollowCount++;
                    } else {
                        Report.this.mFollowCount--;
                    }
                    if (dataSource != null) {
                        dataSource.updateReportFollowCount(mReportID, Report.this.mFollowCount);
                        dataSource.updateReportFavorite(mReportID, mSubscribe);
                    }
                    Report.this.mFavorite = mSubscribe;
                    SessionManager.setSessionTimestamp(mContext);
                } else {
                    Report.this.mFavorite = !mSubscribe;
                    errorCode = json.getInt("error");
                }
            } catch (Exception e) {
                errorCode = 1;
                Report.this.mFavorite = !mSubscribe;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mCallBack != null) {
                mCallBack.finished(result);
            }
        }
    }

    /**
     * On success the requested liked state and the server's like count are stored in the local
     * data source and on the report.
     */
    private class likeReport extends AsyncTask<JSONObject, String, Integer> {
        private Context mContext;
        private Report mReport;
        private boolean mLike;
        private String mSessionKey;
        private ServerRequestCallback mCallBack;

        likeReport(ServerRequestCallback callback, Context context, String mSessionKey, Report Report, boolean mLike) {
            mContext = context;
            mCallBack = callback;
            this.mSessionKey = mSessionKey;
            mReport = Report;
            this.mLike = mLike;
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer errorCode = 1;
            JSONObject json = null;
            try {
                json = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.likeReport(mSessionKey, mReport.mReportID, mLike)).getResponseJSON();
                if (json == null) {
                    // On failure the liked flag is inverted from its current value; like() passes
                    // this same report, so mReport and Report.this are one object.
                    mReport.mLiked = !Report.this.mLiked;
                    errorCode = 1;
                } else if (json.getBoolean("success")) {
                    JSONObject data = json.getJSONObject("data");
                    int likeCount = data.getInt("likeCount");
                    TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(mContext);
                    if (dataSource != null) {
                        dataSource.updateReportLiked(mReport.mReportID, mLike);
                        dataSource.updateReportLikeCount(mReport.mReportID, likeCount);
                        dataSource.updateReportLiked(mReport.mReportID, mLike);
                    }
                    mReport.mLiked = mLike;
                    mReport.mLikeCount = likeCount;
                    errorCode = 0;
                } else {
                    mReport.mLiked = !Report.this.mLiked;
                    errorCode = json.getInt("error");
                }
            } catch (Exception e) {
                mReport.mLiked = !Report.this.mLiked;
                errorCode = 1;
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // An exception thrown by the callback is caught and logged here, so it does not leave
            // onPostExecute.
            try {
                if (mCallBack != null) {
                    mCallBack.finished(result);
                }
            }
            catch (Exception e) {
                Log.e(ReportOverviewFragment.class.getSimpleName(), e.toString());
            }
        }
    }
}
