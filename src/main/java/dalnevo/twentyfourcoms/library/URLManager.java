/*
 * Builds a table of server endpoint addresses from Android string resources and hands them out
 * through static getters. init takes a Context and reads the base server address first. It then
 * joins most resource paths onto that base, while the IRIS address and the three socket addresses
 * are read whole from their own resources. The private setters are the only writers of the static
 * fields, and each getter simply returns its field. init must therefore run before any getter, or
 * the getters return null.
 */
package dalnevo.twentyfourcoms.library;

import android.content.Context;

public class URLManager {

    // Online server URLS
    private static String mServerURL;
    private static String mAlarmURL;
    private static String mAgendaAttachmentURL;
    private static String mAppProfileURL;
    private static String mAppUserURL;
    private static String mAppProfilePictureURL;
    private static String mCategoryPictureURL;
    private static String mChatGroupPictureURL;
    private static String mChatMessageAttachmentURL;
    private static String mFaceBookLoginURL;
    private static String mForgotPasswordURL;
    private static String mGroupPictureURL;
    private static String mIRISURL;
    private static String mLoginURL;
    private static String mNotificationURL;
    private static String mPOIAttachmentURL;
    private static String mPostAttachmentURL;
    private static String mProfilePictureURL;
    private static String mRegistrationURL;
    private static String mTrackerRegistrationURL;
    private static String mWebUserURL;
    /**
     * Like mIRISURL, these three socket fields are read verbatim from their own resources and do
     * not depend on mServerURL.
     */
    private static String mWebSocketURL;
    private static String mFollowMeWebSocketURL;
    private static String mLocationSocketURL;

    /**
     * Reads each resource once and stores the result, so later resource lookups are not repeated
     * by callers; calling init again re-reads everything and overwrites every field. Being static
     * synchronized, it locks the URLManager class, so two concurrent init calls cannot interleave
     * their writes, though the getters take no lock.
     */
    public static synchronized void init(Context context)
    {
        // Must stay first: every following prefixed line calls getServerURL, and if mServerURL
        // were still null, Java string concatenation would yield a value beginning with "null".
        // Concatenation adds no separator, so slashes must come from the resources: with serverurl
        // "S" and path_alarm "/alarm", the alarm URL becomes "S/alarm", while a path_alarm of
        // "alarm" would give "Salarm".
        setServerURL(context.getString(R.string.serverurl));
        setAlarmURL(getServerURL() + context.getString(R.string.path_alarm));
        setAgendaAttachmentURL(getServerURL() + context.getString(R.string.path_agendaattachments));
        setAppProfileURL(getServerURL() + context.getString(R.string.path_approfiles));
        setAppUserURL(getServerURL() + context.getString(R.string.path_appuser));
        setAppProfilePictureURL(getServerURL() + context.getString(R.string.path_approfilepictures));
        setCategoryPictureURL(getServerURL() + context.getString(R.string.path_categorypicture));
        setChatGroupPictureURL(getServerURL() + context.getString(R.string.path_chatgrouppicture));
        setChatMessageAttachmentURL(getServerURL() + context.getString(R.string.path_chatmessageattachments));
        setFaceBookLoginURL(getServerURL() + context.getString(R.string.path_facebooklogin));
        setForgotPasswordURL(getServerURL() + context.getString(R.string.path_forgotpassword));
        setGroupPictureURL(getServerURL() + context.getString(R.string.path_grouppicture));
        // Unlike its neighbours, this address gets no server prefix; the resource string is stored
        // exactly as read, even though its name looks like a preference key.
        setIRISURL(context.getString(R.string.pref_irisurl));
        setLoginURL(getServerURL() + context.getString(R.string.path_login));
        setNotificationURL(getServerURL() + context.getString(R.string.path_notification));
        setProfilePictureURL(getServerURL() + context.getString(R.string.path_profilepictures));
        setPostAttachmentURL(getServerURL() + context.getString(R.string.path_reportattachmetns));
        setPOIAttachmentURL(getServerURL() + context.getString(R.string.path_poisattachments));
        setRegistrationURL(getServerURL() + context.getString(R.string.path_registration));
        setTrackerRegistrationURL(getServerURL() + context.getString(R.string.path_registertracker));
        setWebUserURL(getServerURL() + context.getString(R.string.path_webuser));
        // The socket addresses are taken whole from their resources, so changing serverurl does
        // not move them; each must be kept in step with the server by hand.
        setWebSocketURL(context.getString(R.string.websocketurl));
        setFollowMeWebSocketURL(context.getString(R.string.followmesocketurl));
        setLocationSocketURL(context.getString(R.string.locationsocketurl));
    }

    /**
     * The private setters are the only writers of these fields and are called only from init; each
     * assigns its argument as given, with no check or normalisation of the address.
     */
    private static void setServerURL(String URL) {
        mServerURL = URL;
    }

    private static void setAppUserURL(String URL) {
        mAppUserURL = URL;
    }

    private static void setWebUserURL(String URL) {
        mWebUserURL = URL;
    }

    private static void setLoginURL(String URL)
    {
        mLoginURL = URL;
    }

    private static void setFaceBookLoginURL(String URL)
    {
        mFaceBookLoginURL = URL;
    }

    private static void setProfilePictureURL(String URL) {
        mProfilePictureURL = URL;
    }

    private static void setAgendaAttachmentURL(String URL) {
        mAgendaAttachmentURL = URL;
    }

    private static void setPostAttachmentURL(String URL) {
        mPostAttachmentURL = URL;
    }

    private static void setChatMessageAttachmentURL(String URL) {
        mChatMessageAttachmentURL = URL;
    }

    private static void setGroupPictureURL(String URL) {
        mGroupPictureURL = URL;
    }

    private static void setCategoryPictureURL(String URL) {
        mCategoryPictureURL = URL;
    }

    private static void setAppProfilePictureURL(String URL) {
        mAppProfilePictureURL = URL;
    }

    private static void setAppProfileURL(String URL) {
        mAppProfileURL = URL;
    }

    private static void setChatGroupPictureURL(String URL) {
        mChatGroupPictureURL = URL;
    }

    private static void setForgotPasswordURL(String URL) {
        mForgotPasswordURL = URL;
    }

    private static void setPOIAttachmentURL(String URL) {
        mPOIAttachmentURL = URL;
    }

    private static void setRegistrationURL(String URL) {
        mRegistrationURL = URL;
    }

    private static void setNotificationURL(String URL) {
        mNotificationURL = URL;
    }

    private static void setAlarmURL(String URL) {
        mAlarmURL = URL;
    }

    private static void setTrackerRegistrationURL(String URL) {
        mTrackerRegistrationURL = URL;
    }

    private static void setIRISURL(String URL) {
        mIRISURL = URL;
    }

    private static void setWebSocketURL(String URL)
    {
        mWebSocketURL = URL;
    }

    private static void setFollowMeWebSocketURL(String URL)
    {
        mFollowMeWebSocketURL = URL;
    }

    private static void setLocationSocketURL(String URL)
    {
        mLocationSocketURL = URL;
    }

    /**
     * Returns null until init has run; afterwards it returns the base address, which every
     * prefixed getter below already contains.
     */
    public static String getServerURL() {
        return mServerURL;
    }

    public static String getAppUserURL() {
        return mAppUserURL;
    }

    public static String getWebUserURL() {
        return mWebUserURL;
    }

    /**
     * Each getter returns the value built by init unchanged, and it stays the same between calls
     * unless init runs again.
     */
    public static String getLoginURL() {
        return mLoginURL;
    }

    public static String getFaceBookLoginURL() {
        return mFaceBookLoginURL;
    }

    public static String getProfilePictureURL() {
        return mProfilePictureURL;
    }

    public static String getAgendaAttachmentURL() {
        return mAgendaAttachmentURL;
    }

    public static String getPostAttachmentURL() {
        return mPostAttachmentURL;
    }

    public static String getChatMessageAttachmentURL() {
        return mChatMessageAttachmentURL;
    }

    public static String getGroupPictureURL() {
        return mGroupPictureURL;
    }

    public static String getCategoryPictureURL() {
        return mCategoryPictureURL;
    }

    public static String getAppProfileURL() {
        return mAppProfileURL;
    }

    public static String getAppProfilePictureURL() {
        return mAppProfilePictureURL;
    }

    public static String getChatGroupPictureURL() {
        return mChatGroupPictureURL;
    }

    public static String getForgotPasswordURL() {
        return mForgotPasswordURL;
    }

    public static String getPOIAttachmentURL() {
        return mPOIAttachmentURL;
    }

    public static String getRegistrationURL() {
        return mRegistrationURL;
    }

    public static String getNotificationURL() {
        return mNotificationURL;
    }

    public static String getAlarmURL() {
        return mAlarmURL;
    }

    public static String getTrackerRegistrationURL() {
        return mTrackerRegistrationURL;
    }

    /**
     * Independent of getServerURL: returns the pref_irisurl resource exactly as read by init.
     */
    public static String getIRISURL() {
        return mIRISURL;
    }

    public static String getWebSocketURL()
    {
        return mWebSocketURL;
    }

    public static String getFollowMeWebSocketURL()
    {
        return mFollowMeWebSocketURL;
    }

    /**
     * Returns the locationsocketurl resource verbatim, stored by the last step of init; null if
     * init has not been called.
     */
    public static String getLocationSocketURL() {return mLocationSocketURL;}
}
