/*
 * Runs as an Android service that tracks the device's location, uploads it over a location socket
 * when upload is enabled, receives other users' positions over a follow-me socket, and fires
 * location-based posts when a fix falls inside a stored geofence. A background thread wakes every
 * 3 seconds and, once the configured interval has passed and there is work to do, starts a
 * one-shot location request. That fix goes to mLocationListener, which updates your own position,
 * uploads it, checks geofences and then unregisters itself. A second listener delivers fixes every
 * 5 seconds while the map is open. The static flags are shared state read by configure(), the
 * thread and the listener, and the static instance ties the thread's lifetime to the service.
 * Local broadcasts reload the cached POIs, geofences and pending post IDs from the data source.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.geohash.LocationSocket;
import dalnevo.geohash.MessageFactory;
import dalnevo.twentyfourcoms.library.followme.FollowMeSocket;
import dalnevo.twentyfourcoms.library.followme.FollowMeUser;
import dalnevo.twentyfourcoms.library.model.GCMNotification;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.POI;
import dalnevo.twentyfourcoms.library.model.Report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class TwentyFourLocationService extends Service {
    /**
     * Set in onCreate only when no instance is registered, and cleared in onDestroy; the
     * post-check thread compares it with its own service to decide whether to keep looping.
     */
    private static volatile TwentyFourLocationService mInstance;
    private static final String TAG = "LocationService";
    /**
     * Written through setMapOpen and read only by configure(), so a change takes effect on the
     * next configure() call.
     */
    private static boolean mMapOpen;
    /**
     * mLBSEnabled gates the thread's location requests; mUploadEnabled gates uploading and the
     * foreground notification, and also lets the thread request fixes with no pending posts;
     * mReceiveEnabled decides whether configure() connects the follow-me socket.
     */
    public static boolean mLBSEnabled;
    public static boolean mReceiveEnabled;
    public static boolean mUploadEnabled;
    private static final long THREAD_INTERVAL = 3000;
    private static final long LOCATION_MAP_INTERVAL = 5000;
    private Thread mCheckPostsThread;
    /**
     * Milliseconds, set by updateInterval; a value of 0 or less stops the thread from ever
     * requesting a location.
     */
    private long mLocationInterval;
    /**
     * Time the last request was started, not the time a fix arrived; the thread measures the
     * interval from here.
     */
    private long mLastLocationDate;
    private TwentyFourServiceListener mListener;
    private final FollowMeSocket mFollowMeSocket = new FollowMeSocket(this);
    private LocationSocket mLocationSocket;
    private final FollowMeUser mYou = new FollowMeUser();
    /**
     * Other users keyed by tracker ID, filled from follow-me socket updates.
     */
    private final SparseArray<FollowMeUser> mTrackerMap = new SparseArray<>();
    private final List<POI> mPOIs = new ArrayList<>();
    private final List<GeoFence> mGeoFences = new ArrayList<>();
    /**
     * Wrapped as a synchronized list because the post-check thread reads its size while the
     * receivers and the location listener replace or remove entries.
     */
    private List<Integer> mLBPostIDs = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * True from requestLocation until the one-shot listener accepts a fix or permission turns out
     * to be missing; while set, the thread starts no overlapping request.
     */
    private volatile boolean mIsDetecting;
    private LocationManager mLocationManager;
    /**
     * Fixed ID of the ongoing notification that startForeground shows while uploading is enabled.
     */
    private static final int NOTIFICATION_SERVICE_ID = 1324124;

    /**
     * Group membership changes alter the approved group IDs that POIs are filtered by, so the POI
     * cache is rebuilt.
     */
    private BroadcastReceiver mBroadcastReceiverGroupsUpdated = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            initPOIs();
        }
    };

    /**
     * New reports can bring new geofences and new pending post IDs, so both caches are reloaded.
     */
    private BroadcastReceiver mBroadcastReceiverReportsAdded = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            initGeoFences();
            initLBPostIDs();
        }
    };

    /**
     * One-shot listener registered by startLocationDetectionFollowMe; it removes itself once it
     * accepts a fix.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix with no accuracy, or with an accuracy radius of 100 m or more, is dropped and
            // the listener stays registered waiting for a better one; for example 120 m is ignored
            // and 35 m is processed.
            if (!location.hasAccuracy() || location.getAccuracy() >= 100.0f) {
                return;
            }
            Log.d(TAG, "new location detected");
            updateYourLocation(location);

            // The fix is uploaded only for a positive tracker ID, a registered service instance
            // and upload enabled.
            int trackerID = SessionManager.geTrackerID(TwentyFourLocationService.getInstance());

            if (trackerID > 0 && TwentyFourLocationService.getInstance() != null && TwentyFourLocationService.mUploadEnabled)
                sendLocationUpdateToFollowMeService(trackerID, location.getLatitude(), location.getLongitude(), getBatteryPower(), getIsCharging());

            LatLng latLngLocation = new LatLng(location.getLatitude(), location.getLongitude());

            // Every geofence containing the fix has its unposted reports posted, and a new-reports
            // broadcast goes out once for each geofence that had any.
            for (GeoFence geoFence : mGeoFences) {
                if (geoFence.isInGeoFence(latLngLocation)) {
                    List<Report> reports = getUnPostedPostsOfGeoFence(geoFence.mGeoFenceID);

                    for (Report report : reports) {
                        postLocationBasedPost(report);
                    }

                    if (reports.size() > 0)
                        notifyNewReports();
                }
            }

            // Unregistering and clearing the flag lets the thread start the next request after
            // another full interval.
            stopLocationDetectionFollowMe();
            mIsDetecting = false;
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Continuous listener used while the map is open; unlike the one-shot listener it has no
     * accuracy filter and does not upload or check geofences.
     */
    LocationListener mLocationListenerMapOpen = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "detected new location");
            updateYourLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    public static TwentyFourLocationService getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so that onCreate and onDestroy do not interleave their writes to the shared
     * instance.
     */
    private static synchronized void setInstance(TwentyFourLocationService instance) {
        mInstance = instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SQLCipher's native libraries have to be loaded before the init calls below read the
        // encrypted database.
        SQLiteDatabase.loadLibs(this);
        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Order matters: initLocationSocket must run before configure(), which connects or
        // disconnects that socket, and updateInterval must run before configure() because the
        // map-open decision compares mLocationInterval.
        initYou();
        initFollowMeSocket();
        initLocationSocket();
        initPOIs();
        initLBPostIDs();
        initGeoFences();
        updateInterval();
        configure();

        IntentFilter filterGroup = new IntentFilter("dalnevo.24coms.groupadded");
        filterGroup.addAction("dalnevo.24coms.groupauthorized");
        filterGroup.addAction("dalnevo.24coms.groupremoved");
        BroadCastHelper.registerLocalBroadCastReceiver(this, mBroadcastReceiverGroupsUpdated, filterGroup);
        IntentFilter reportFilter = new IntentFilter("dalnevo.24coms.newreports");
        BroadCastHelper.registerLocalBroadCastReceiver(this, mBroadcastReceiverReportsAdded, reportFilter);

        // If another instance is still registered, this one does not replace it, and its thread
        // then ends on its first check.
        if (getInstance() == null)
            setInstance(this);

        // Must run after setInstance: the loop exits as soon as getInstance() is not this
        // service, so starting it earlier would end the thread on its first check.
        startPostCheckThread();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "stopping service");
        // Clearing the instance first lets the post-check thread's loop end on its next check.
        setInstance(null);
        stopLocationDetectionFollowMe();
        stopLocationDetectionMapOpen();
        destroyFollowMeSocket();
        destroyLocationSocket();
        stopPostCheckDateThread();
        stopForeground(true);
        BroadCastHelper.unregisterLocalBroadCastReceiver(this, mBroadcastReceiverGroupsUpdated);
        BroadCastHelper.unregisterLocalBroadCastReceiver(this, mBroadcastReceiverReportsAdded);

        // close database if application is desroyed
        if (MainActivity.getInstance() == null)
            closeDataBase();

        super.onDestroy();
    }

    /**
     * Replaces the cached geofences with the stored ones; when no data source is available the
     * previous list is kept unchanged.
     */
    private void initGeoFences(){
        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(getApplicationContext());

        if (dataSource != null){
            mGeoFences.clear();

            for (GeoFence geoFence : dataSource.getGeoFences()){
                mGeoFences.add(geoFence);
            }
        }
    }

    private void closeDataBase(){
        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(this);

        if (dataSource != null){
            dataSource.close();
        }
    }

    /**
     * Reloads the pending location-based post IDs; while this list is non-empty the thread keeps
     * requesting fixes even with upload disabled.
     */
    private void initLBPostIDs(){
        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(getApplicationContext());

        if (dataSource != null){
            List<Integer> postIDs = dataSource.getLBPostIDs();
            mLBPostIDs.clear();

            for (Integer postID : postIDs){
                mLBPostIDs.add(postID);
            }

            Log.d(TAG, String.format("unposted lb posts count %d", mLBPostIDs.size()));
        }
    }

    /**
     * For a non-null report with a data source available, it shows a notification, marks the
     * report posted with the current time in milliseconds, and drops its ID from the pending list.
     */
    private void postLocationBasedPost(Report report){
        if (report != null){
            TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(TwentyFourLocationService.getInstance());

            if (dataSource != null){
                sendLocationBasedPostNotification(report.mGroupName);
                dataSource.setReportPosted(report.mReportID, Calendar.getInstance().getTimeInMillis());
                removeLBPostID(report.mReportID);
                Log.d(TAG, String.format("posting lbs post %d", report.mReportID));
            }
        }
    }

    /**
     * A geofence ID of 0 is treated as none and returns an empty list without a query; the list is
     * also empty when no data source is available.
     */
    private List<Report> getUnPostedPostsOfGeoFence(int geoFenceID){
        List<Report> posts = new ArrayList<>();

        if (geoFenceID == 0)
            return posts;

        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(TwentyFourLocationService.getInstance());

        if (dataSource != null){
            posts = dataSource.getReportsNotPostedOfGeoFence(geoFenceID);
        }

        return posts;
    }

    /**
     * Scans for an existing entry first, so the list never gains a duplicate; the comparison
     * unboxes each Integer, so values are compared rather than references.
     */
    public void addLBPostID(int postID){
        if (mLBPostIDs != null){
            for (Integer postIDIn : mLBPostIDs){
                if (postIDIn == postID)
                    return;
            }

            mLBPostIDs.add(postID);
        }
    }

    /**
     * Removes only the first matching entry; the check unboxes the stored Integer, so the match is
     * by value.
     */
    public void removeLBPostID(int postID){
        if (mLBPostIDs != null){
            for (int i = 0; i < mLBPostIDs.size(); i++){
                if (postID == mLBPostIDs.get(i)){
                    mLBPostIDs.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Only stores the flag; callers need to call configure() for the map listener to start or
     * stop.
     */
    public static synchronized void setMapOpen(boolean open){
        mMapOpen = open;
    }

    private void startPostCheckThread(){
        if (mCheckPostsThread == null){
            Log.d(TAG, "startPostCheckThread");
            mCheckPostsThread = new Thread(){
                @Override
                public void run() {
                    super.run();

                    // The thread's only stop condition is this service no longer being the
                    // registered instance, which onDestroy clears. It can still be asleep for up
                    // to THREAD_INTERVAL (3 s) and run one more pass. Every exception, including
                    // an interrupt, is logged and the loop carries on.
                    while (TwentyFourLocationService.getInstance() == TwentyFourLocationService.this){
                        Log.d(TAG, "entering location detection thread");

                        try {
                            long currentTIme = Calendar.getInstance().getTimeInMillis();

                            // A request needs a positive interval, no request already running, the
                            // interval elapsed, LBS enabled, and either pending posts or upload
                            // enabled; for example, with an interval of 60000 and the last request
                            // at 1000000, a check at 1061000 gives 61000 > 60000, so it fires.
                            if (mLocationInterval > 0 && !mIsDetecting && currentTIme - mLastLocationDate > mLocationInterval && mLBSEnabled && ((mLBPostIDs.size() > 0 || mUploadEnabled))){
                                // Stamped before requesting, so the next request is due one
                                // interval after this start even if the fix arrives late.
                                mLastLocationDate = currentTIme;
                                requestLocation();
                            }

                            // Every exception, including InterruptedException from this sleep, is
                            // caught below and logged, and the loop continues.
                            sleep(THREAD_INTERVAL);
                        } catch (Exception e){
                            Log.e(TAG, e.toString());
                        }
                    }

                    Log.d(TAG, "Location service no longer running. Stopping location detection thread");
                }
            };

            mCheckPostsThread.start();
        }
    }

    /**
     * The flag is set before detection starts so the thread cannot fire a second request;
     * startLocationDetectionFollowMe clears it again if permission is missing.
     */
    private void requestLocation(){
        mIsDetecting = true;
        startLocationDetectionFollowMe();
    }

    /**
     * Drops the reference only; the running thread ends through the instance check in its loop.
     */
    private void stopPostCheckDateThread(){
        try {
            mCheckPostsThread = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Uses the same action that mBroadcastReceiverReportsAdded listens for, so this service also
     * reloads its geofences and pending IDs after posting.
     */
    private void notifyNewReports(){
        try {
            Intent intent = new Intent();
            intent.setAction("dalnevo.24coms.newreports");
            BroadCastHelper.sendLocalBroadCast(this, intent);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Routes follow-me socket events into the service: location updates go through
     * newUserLocation, and removals take the tracker out of the map before notifying the listener.
     */
    private void initFollowMeSocket(){
        try {
            mFollowMeSocket.setFollowMeListener(new FollowMeSocket.FollowMeSocketListener() {
                @Override
                public void onConnected() {

                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void locationUpdate(FollowMeUser user) {
                    newUserLocation(user);
                }

                @Override
                public void trackerRemoved(int trackerID, int userID) {
                    // Only a known tracker is removed and reported; an unknown ID is ignored.
                    FollowMeUser user = getTracker(trackerID);

                    if (user != null)
                        mTrackerMap.remove(trackerID);

                    if (user != null && mListener != null)
                        mListener.userRemoved(user);
                }
            });

            FollowMeSocket.setAppActive(true);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Public, so the groups receiver and outside callers can rebuild the cache; the old list is
     * cleared only when a data source is available.
     */
    public void initPOIs(){
        TwentyFourDataSource dataSource =  TwentyFourDataSource.getInstance(getApplicationContext());

        if (dataSource != null){
            mPOIs.clear();

            List<POI> pois = TwentyFourDataSource.getInstance(getApplicationContext()).getPOIs(dataSource.getGroupIDsApproved());

            for (POI poi : pois){
                mPOIs.add(poi);
            }
        }
    }

    private void initLocationSocket(){
        // Created once here; configure() later connects or disconnects it depending on
        // mUploadEnabled.
        mLocationSocket = new LocationSocket(URLManager.getLocationSocketURL(), getResources().getInteger(R.integer.locationsocketurlport));
        mLocationSocket.setActive(true);
    }

    private void destroyFollowMeSocket(){
        try {
            mFollowMeSocket.disconnectClient();
            FollowMeSocket.setAppActive(false);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Both steps share one try block, so if disconnect throws, setActive(false) is skipped and
     * only the error is logged.
     */
    private void destroyLocationSocket(){
        try {
            mLocationSocket.disconnect();
            mLocationSocket.setActive(false);
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The upload is skipped if the socket was never created.
     */
    private void sendLocationUpdateToFollowMeService(int trackerID, double latitude, double longitude, int batteryLevel, boolean isCharging){
        if (mLocationSocket != null){
            mLocationSocket.sendMessage(MessageFactory.createLocationMessage(trackerID, "", latitude, longitude, batteryLevel, isCharging));
        }
    }

    private void initYou(){
        mYou.mDisplayName = "";
    }

    /**
     * Stores the fix on your own entry, recomputes every tracker's distance to it, then broadcasts
     * the new position.
     */
    private void updateYourLocation(Location location){
        if (location != null){
            mYou.mLocation = location;
            updateDistanceTo();
            sendNewLocationBroadCast(location);
        }
    }

    /**
     * Reapplies the static flags to the sockets, the foreground state and the map listener each
     * time it runs.
     */
    public void configure(){
        if (mUploadEnabled) {
            mLocationSocket.connect();

            // show notification of location update send
            startForeground(NOTIFICATION_SERVICE_ID, createForeGroundNotification());
        } else {
            mLocationSocket.disconnect();
            stopForeground(true);

        }

        if (mReceiveEnabled) {
            mFollowMeSocket.connectClient();
        } else {
            mFollowMeSocket.disconnectClient();
        }

        // With upload off, the map listener runs whenever the map is open; with upload on it runs
        // only if uploads are sparser than 5000 ms, for example 30000 starts it while 5000 stops
        // it.
        if (mMapOpen && (!mUploadEnabled || mLocationInterval > LOCATION_MAP_INTERVAL)) {
            startLocationDetectionMapOpen();
        } else {
            stopLocationDetectionMapOpen();
        }
    }

    public void startLocationDetectionFollowMe(){
        // Below API 23 the permission is granted at install; otherwise it is checked at runtime.
        // Updates are requested with a 1000 ms minimum time, no minimum distance and fine
        // accuracy, and callbacks arrive on the main looper.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            mLocationManager.requestLocationUpdates(1000, 0, criteria, mLocationListener, Looper.getMainLooper());
        } else {
            // Clearing the flag lets the thread try again after the next interval, and the
            // listener is told the permission is missing.
            mIsDetecting = false;
            if (mListener != null) {
                mListener.locationPermissionNotGranted();
            }
        }
    }

    public void startLocationDetectionMapOpen(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Removing first ensures that repeated calls from configure() leave only one
            // registration; the null looper delivers callbacks on the calling thread's looper.
            mLocationManager.removeUpdates(mLocationListenerMapOpen);
            mLocationManager.requestLocationUpdates(LOCATION_MAP_INTERVAL, 0, criteria, mLocationListenerMapOpen, null);
        } else {
            if (mListener != null) {
                mListener.locationPermissionNotGranted();
            }
        }
    }

    /**
     * Without permission nothing is removed and the listener is told instead.
     */
    public void stopLocationDetectionFollowMe() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLocationManager.removeUpdates(mLocationListener);
        } else {
            if (mListener != null) {
                mListener.locationPermissionNotGranted();
            }
        }
    }

    /**
     * Same permission handling as stopLocationDetectionFollowMe, applied to the map-open listener.
     */
    public void stopLocationDetectionMapOpen(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            mLocationManager.removeUpdates(mLocationListenerMapOpen);
        } else {
            if (mListener != null) {
                mListener.locationPermissionNotGranted();
            }
        }
    }

    public void setListener(TwentyFourServiceListener listener){
        mListener = listener;
    }

    public void connectFollowMeSocket(){
        try {
            mFollowMeSocket.connectClient();
        } catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }

    public void disconnectFollowMeSocket(){
        try {
            mFollowMeSocket.disconnectClient();
        } catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }

    public void updateInterval(){
        // Converts the stored setting to milliseconds by multiplying by 1000; for example 30
        // becomes 30000.
        mLocationInterval = SettingsManager.getLocationInterval(getApplicationContext()) * 1000;
    }

    public FollowMeUser getTracker(int trackerID){
        return mTrackerMap.get(trackerID);
    }

    /**
     * Sets the green marker and stores the user under its tracker ID, replacing any earlier entry
     * with the same ID.
     */
    public void addTracker(FollowMeUser FollowMeUser){
        FollowMeUser.setMarkerResourceID(R.drawable.marker_green);
        mTrackerMap.put(FollowMeUser.mTrackerID, FollowMeUser);
    }

    public void removeTracker(FollowMeUser FollowMeUser){
        mTrackerMap.remove(FollowMeUser.mTrackerID);
    }

    /**
     * Returns the service's own map, so changes by callers affect the service's state.
     */
    public SparseArray<FollowMeUser> getTrackers(){
        return mTrackerMap;
    }

    /**
     * Leaves out the entry whose tracker ID matches this device's own tracker ID.
     */
    public List<FollowMeUser> getTrackersAsList(){
        List<FollowMeUser> trackers = new ArrayList<>(mTrackerMap.size());
        int mYourTrackerID = SessionManager.geTrackerID(this);

        for (int i = 0; i < mTrackerMap.size(); i++){
            FollowMeUser user = mTrackerMap.valueAt(i);

            if (user.mTrackerID != mYourTrackerID){
                trackers.add(mTrackerMap.valueAt(i));
            }
        }

        return trackers;
    }

    /**
     * Returns the live cache, which initPOIs clears and refills in place.
     */
    public List<POI> getPOIs(){
        return mPOIs;
    }

    /**
     * Users with a tracker ID of 0 or less are ignored. The first update stores the given object;
     * later updates copy fields into the stored one, so references callers already hold stay
     * current.
     */
    public void newUserLocation(FollowMeUser user){
        if (user.mTrackerID > 0){
            FollowMeUser userUpdate = getTracker(user.mTrackerID);

            if (userUpdate == null){
                addTracker(user);
                userUpdate = user;
            } else {
                userUpdate.mLocation = user.mLocation;
                userUpdate.mDisplayName = user.mDisplayName;
                userUpdate.mBatteryLevel = user.mBatteryLevel;
                userUpdate.mHeading = user.mHeading;
                userUpdate.mCharging = user.mCharging;
                userUpdate.mAltitude = user.mAltitude;
                userUpdate.mSpeed = user.mSpeed;
            }

            // Distance is measured from your last stored fix, so it changes again when
            // updateYourLocation calls updateDistanceTo.
            userUpdate.calculateDistanceTo(mYou.mLocation);

            // send callback
            if (mListener != null)
                mListener.newUserLocation(userUpdate);
        }
    }

    /**
     * Returns the live object that updateYourLocation writes each new fix into.
     */
    public FollowMeUser getYourLocation(){
        return mYou;
    }

    /**
     * Callbacks to the single listener set through setListener; any of them is skipped while no
     * listener is set.
     */
    public interface TwentyFourServiceListener {
        void newUserLocation(FollowMeUser user);
        void userRemoved(FollowMeUser user);
        void locationPermissionNotGranted();
    }

    /**
     * One exception aborts the loop, so trackers after the failing one keep their old distance.
     */
    private void updateDistanceTo(){
        try {
            for (int i = 0; i < mTrackerMap.size(); i++){
                FollowMeUser user = mTrackerMap.valueAt(i);
                user.calculateDistanceTo(mYou.mLocation);
            }
        } catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Registering a null receiver for the battery action returns the last sticky battery intent
     * without keeping a registration. The level is scaled to a percentage, for example level 45 on
     * scale 100 gives 45, and level 3 on scale 5 gives 60.
     */
    public int getBatteryPower() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus == null)
            return 0;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        return (int) (batteryPct * 100);
    }

    /**
     * Both charging and full count as charging; a missing sticky intent reports false.
     */
    public boolean getIsCharging() {
        boolean chargingStatus = false;

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);

        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            chargingStatus = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        return chargingStatus;
    }

    /**
     * Local broadcast carrying latitude and longitude as double extras for in-app receivers.
     */
    private void sendNewLocationBroadCast(Location location){
        if (location != null){
            Intent intent = new Intent("dalnevo.24coms.newlocation");

            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());

            BroadCastHelper.sendLocalBroadCast(this, intent);
        }
    }

    /**
     * Builds the ongoing notification shown while uploading; tapping it opens MainActivity, with a
     * request code from GCMHelper.createUniqueID.
     */
    private Notification createForeGroundNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.notificationicon_24c);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.label_followme_active));

        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this.getBaseContext(),
                (int) GCMHelper.createUniqueID(),
                intent,
                0
        );

        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    /**
     * Uses notification group 2 and tags the extras with updateType newReport so MainActivity can
     * tell what opened it.
     */
    private void sendLocationBasedPostNotification(String groupName) {
        Bundle bundle = new Bundle();
        bundle.putString("updateType", "newReport");
        String message = String.format(getString(R.string.gcm_newreport_body), groupName);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        sendNotification(2, R.drawable.notificationicon_24c, getString(R.string.gcm_newreport_title), message, bundle, defaultSoundUri);
    }
    
    /**
     * Stores the message first and then reads back every stored message of the group, so the inbox
     * style lists all of them and the summary counts them. With no data source the list is empty.
     */
    private void sendNotification(int notificationGroupID, int iconID, String contentTitle, String msg, Bundle extras, Uri alarmSound) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        TwentyFourDataSource dataSource = TwentyFourDataSource.getInstance(this.getBaseContext());
        List<GCMNotification> notificationList = new ArrayList<GCMNotification>();

        if (dataSource != null) {
            dataSource.createGCMNotification(notificationGroupID, msg);
            notificationList = dataSource.getGCMNotificationOfGroup(notificationGroupID);
        }

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(GCMHelper.getTitle(this.getApplicationContext(), notificationGroupID));
        inboxStyle.setSummaryText(GCMHelper.getSummaryText(this.getApplicationContext(), notificationGroupID, notificationList.size()));

        for (GCMNotification notification : notificationList) {
            inboxStyle.addLine(notification.mMessage);
        }

        // remove list of notifications when user discards notification
        Intent intentDelete = new Intent(this, DeleteNotificationBroadcastReceiver.class);
        Bundle deleteIntentExtras = new Bundle();
        deleteIntentExtras.putInt("notificationGroupID", notificationGroupID);
        intentDelete.putExtras(deleteIntentExtras);
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(this.getApplicationContext(), (int) GCMHelper.createUniqueID(), intentDelete, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(iconID)
                .setContentTitle(contentTitle)
                .setStyle(inboxStyle)
                .setAutoCancel(true)
                .setContentText(msg)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(GCMHelper.getNotificationGroupDescription(notificationGroupID))
                .setDeleteIntent(pendingIntentDelete);

        Intent intent = new Intent(this, MainActivity.class);

        if (extras == null)
            extras = new Bundle();

        // The group ID is added to whatever extras the caller passed, and a new bundle is used
        // when none was given.
        extras.putInt("notificationGroupID", notificationGroupID);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                this.getBaseContext(),
                (int) GCMHelper.createUniqueID(),
                intent,
                0
        );

        mBuilder.setContentIntent(resultPendingIntent);

        if (alarmSound != null)
            mBuilder.setSound(alarmSound);

        // The group ID doubles as the notification ID, so each new message replaces the group's
        // previous notification instead of adding another.
        notificationManager.notify(notificationGroupID, mBuilder.build());
    }
}
