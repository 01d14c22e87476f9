/*
 * Shows a Google map with markers for other tracked users, points of interest and your own
 * position, all read from the TwentyFourLocationService singleton, with a menu overlay and info
 * cards stacked on the map view. onResume starts or reconfigures the service, registers a local
 * broadcast receiver for your own position, and starts a thread that waits for the service,
 * installs the listener and fills the map on the UI thread. onPause reverses these steps and
 * clears the markers. Marker clicks are resolved through two maps from marker id to POI or user,
 * which are filled whenever something is drawn. Zoom level, last camera target, satellite mode and
 * the startup thread are static, so they carry over between instances of the fragment.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dalnevo.twentyfourcoms.library.DateFormats;
import dalnevo.twentyfourcoms.library.DpToPix;
import dalnevo.twentyfourcoms.library.FileCacher;
import dalnevo.twentyfourcoms.library.FollowMeUserActivity;
import dalnevo.twentyfourcoms.library.FollowMeUserAdapter;
import dalnevo.twentyfourcoms.library.ImageLoad;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.POIActivity;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.SettingsManager;
import dalnevo.twentyfourcoms.library.TwentyFourLocationService;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.followme.FollowMeUser;
import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.MapAble;
import dalnevo.twentyfourcoms.library.model.POI;

import java.util.HashMap;
import java.util.List;

public class FollowMeMapFragment extends SupportMapFragment {

    /**
     * Camera target used when your own location is not yet known at map-ready time.
     */
    private final LatLng DEFAULT_LOCATION = new LatLng(52.380826, 4.900589);
    /**
     * Zoom used whenever the camera centres on a single user or on your own position. While
     * mZoomLevel equals this value, camera changes do not overwrite mZoomLevel.
     */
    private static final float ZOOM_LEVEL_FIRST_FIX = 18.0f;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; other
     * codes are ignored there.
     */
    private static final int PERMISSION_REQUEST_ID = 104;

    /**
     * Static, so the zoom chosen on one instance is the starting zoom of the next. fixOnLocation
     * reads it when its camera move runs, not when it is called.
     */
    private static float mZoomLevel = 5.0f;
    /**
     * Last camera target, saved on each camera change and restored in onMapReady of a later
     * instance.
     */
    private static LatLng mLastCameraPosition;
    /**
     * Non-null while a startup thread runs. setup only starts a new thread when this is null, and
     * the thread clears it when it finishes.
     */
    private static Thread mStartupThread;

    /**
     * Assigned only in onMapReady. fixOnLocation fetches the map through getMapAsync instead of
     * using this field.
     */
    private GoogleMap mMapView;

    private View mLayoutInfo;
    private View mLayoutTrackerInfo;
    private View mViewNavigate;
    private View mViewNavigateTracker;
    private View mLayoutMenu;

    private TextView mTextViewTitle;
    private TextView mTextViewBody;
    private TextView mTextViewAltitude;
    private TextView mTextViewSpeed;
    private TextView mTextViewDistance;
    private TextView mTextViewTrackerName;
    private TextView mTextViewBatteryLevel;
    private TextView mTextViewHeading;
    private TextView mTextViewDate;

    private ImageView mImageViewPicture;
    private RecyclerView mRecyclerViewFollowMeUsers;

    private FollowMeUser mDisplayUser;
    /**
     * Once true, neither your own position updates nor another user's first update move the camera
     * automatically.
     */
    private boolean mFixedOnLocation = false;
    /**
     * Your own tracker id from the session; users with this id are skipped when other trackers are
     * drawn.
     */
    private int mTrackerIDYou;
    /**
     * Tracker to follow, given to newInstance. addFollowMeUsersToMap resets it to 0 after it first
     * shows that user.
     */
    private int mTrackerID;

    /**
     * Base URL for POI attachments, handed to ImageLoad.
     */
    private String mPOIImagePath;
    /**
     * Static so the map type survives recreation. It also decides between black and white marker
     * text in switchMapMode and addYouToMap.
     */
    private static boolean mSatellite = false;

    private NewLocationBroadCastReceiver mNewLocationBroadCastReceiver;
    private TwentyFourLocationService.TwentyFourServiceListener mServiceListener;
    /**
     * Setting passed to ImageLoad when a POI thumbnail has to be fetched.
     */
    private boolean mStoreFiles;

    /**
     * Marker id to POI, used by the marker click listener. Keys are the strings returned by
     * MapAble.addOnMap.
     */
    private HashMap<String, POI> mMarkerMap = new HashMap<String, POI>();
    /**
     * Marker id to tracked user, filled by addOnMap, updateMapPosition and the display toggle in
     * the tracker list.
     */
    private HashMap<String, FollowMeUser> mUserMap = new HashMap<String, FollowMeUser>();

    /**
     * Stores the tracker id on the instance. A positive id also marks the camera as already fixed,
     * so other position updates do not pull the camera away before the followed user is centred.
     */
    public static FollowMeMapFragment newInstance(int trackerID) {
        FollowMeMapFragment f = new FollowMeMapFragment();

        f.mTrackerID = trackerID;

        if (trackerID > 0) {
            f.mFixedOnLocation = true;
        }

        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The GoogleMap arrives asynchronously, so all map listeners are attached here, and
        // mMapView is usable from this point on.
        this.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {

                mMapView = googleMap;

                mMapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        // Stored statically so a later instance of this fragment can reopen at the
                        // same spot.
                        mLastCameraPosition = cameraPosition.target;

                        // 2 is the initial zoom of the google maps view, no change needed
                        if (cameraPosition.zoom != 2.0 && mZoomLevel != ZOOM_LEVEL_FIRST_FIX) {
                            // While mZoomLevel is 18, for example after fixOnYourLocation, this
                            // branch is skipped. Manual zooming is then not recorded until another
                            // setZoomLevel call changes the value.
                            setZoomLevel(cameraPosition.zoom);
                        }
                    }
                });

                // fixOnYourLocation returns false when the service, your user or its location is
                // missing. Only in that case does the camera jump to the default location at the
                // stored zoom.
                if (!fixOnYourLocation()) {
                    mMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, mZoomLevel));
                }

                mMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // POIs are looked up first, so a marker id found in mMarkerMap never
                        // reaches the user lookup.
                        if (mMarkerMap != null) {
                            POI POI = mMarkerMap.get(marker.getId());

                            if (POI != null) {
                                displayPOIInfo(POI);
                                // Returning false keeps the map's default marker behaviour, which
                                // centres the camera on the marker and opens its info window.
                                return false;
                            }
                        }

                        if (mUserMap != null) {
                            FollowMeUser user = mUserMap.get(marker.getId());

                            if (user != null) {
                                displayUserInfo(user);
                            }
                        }
                        return false;
                    }
                });

                mMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A tap on empty map closes both info cards and the tracker list and
                        // brings the menu back. Clearing mDisplayUser stops location updates from
                        // refreshing the tracker card.
                        mLayoutInfo.setVisibility(View.GONE);
                        mLayoutTrackerInfo.setVisibility(View.GONE);
                        mRecyclerViewFollowMeUsers.setVisibility(View.GONE);
                        mLayoutMenu.setVisibility(View.VISIBLE);
                        mDisplayUser = null;
                    }
                });

                if (mSatellite) {
                    mMapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }

                // Moves the camera to the target saved by an earlier instance through the static
                // field.
                if (mLastCameraPosition != null) {
                    fixOnLocation(mLastCameraPosition);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Session and settings values are read once here and used for the lifetime of the
        // fragment.
        mTrackerIDYou = SessionManager.geTrackerID(getContext());
        mPOIImagePath = URLManager.getPOIAttachmentURL();
        mStoreFiles = SettingsManager.getStoreFiles(getContext());

        mNewLocationBroadCastReceiver = new NewLocationBroadCastReceiver();

        // Callback the service invokes once setListener has installed it. Its view changes all go
        // through helpers that post to the UI thread.
        mServiceListener = new TwentyFourLocationService.TwentyFourServiceListener() {
            @Override
            public void newUserLocation(FollowMeUser user) {

                // update the position of other users on the map
                if (user.mTrackerID != mTrackerIDYou) {
                    // Each update replaces the user's marker and registers the new marker id in
                    // mUserMap.
                    updateMapPosition(user);

                    // if this is the first UpdateLocation, fix camera on location found
                    if (!mFixedOnLocation) {
                        fixOnLocation(new LatLng(user.mLocation.getLatitude(), user.mLocation.getLongitude()));
                        mFixedOnLocation = true;
                    }
                }

                if (mDisplayUser != null) {
                    // When the update is for the user shown in the tracker card, the card is
                    // refreshed and the map pans without changing the zoom.
                    if (mDisplayUser.mTrackerID == user.mTrackerID) {
                        displayUserInfo(user);
                        fixOnLocationNoZoom(new LatLng(user.mLocation.getLatitude(), user.mLocation.getLongitude()));
                    }
                }

                // if you are following a mTrackerID show his location
                if (user.mTrackerID == mTrackerID) {
                    displayUserInfo(user);
                    // Forces zoom 18 on every update for this user. addFollowMeUsersToMap resets
                    // mTrackerID to 0 once it has shown this user; after that, only a user whose
                    // id is 0 would match.
                    setZoomLevel(ZOOM_LEVEL_FIRST_FIX);
                    fixOnLocation(new LatLng(user.mLocation.getLatitude(), user.mLocation.getLongitude()));
                }
            }

            @Override
            public void userRemoved(FollowMeUser user) {
                // removeFromMap posts the marker removal to the UI thread.
                removeFromMap(user);
            }

            @Override
            public void locationPermissionNotGranted() {
                // Asked through this fragment, so the result comes back to its handler.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_ID);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tells the service the map is showing before the service is started or reconfigured
        // below.
        TwentyFourLocationService.setMapOpen(true);

        initLocationService();
        // Keeps the screen on only while the map is in the foreground; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        registerReceivers();
        // setup calls initLocationService again, then waits on a background thread for the service
        // instance before filling the map.
        setup();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared before configure, so the service reconfigures itself for a closed
        // map.
        TwentyFourLocationService.setMapOpen(false);

        if (TwentyFourLocationService.getInstance() != null) {
            TwentyFourLocationService.getInstance().configure();
        }

        // Markers are removed here and redrawn by fillMap on the next resume.
        clearMap();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        unregisterReceivers();
        // Detaching the listener stops newUserLocation calls into a paused fragment.
        removeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // super returns the map's view. It is cast to FrameLayout so the menu overlay can be
        // stacked on top of it.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout layout = (FrameLayout) v;
        initMenu(layout);

        // Only an outdated Play services install gets a dialog, shown with request code 88. Any
        // other status, including services that are missing, passes without a message.
        switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity())) {
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                try {
                    GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 88).show();
                } catch (Exception e) {
                    Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
                }
            default:
                break;
        }

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_ID:
                // Denial, or an empty grantResults array such as an interrupted request produces,
                // leaves the service alone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Reconfiguring after a grant lets the running service act on the new
                    // permission.
                    if (TwentyFourLocationService.getInstance() != null) {
                        TwentyFourLocationService.getInstance().configure();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        if (manager != null) {
            // Your own position arrives as a local broadcast with this action and is handled by
            // NewLocationBroadCastReceiver.
            manager.registerReceiver(mNewLocationBroadCastReceiver, new IntentFilter("dalnevo.24coms.newlocation"));
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        if (manager != null) {
            manager.unregisterReceiver(mNewLocationBroadCastReceiver);
        }
    }

    private void setup() {
        initLocationService();

        // The guard is static, so a thread started by an earlier resume or instance blocks a new
        // one until it finishes.
        if (mStartupThread == null) {
            mStartupThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    // Wait until the LocationService is running
                    while (TwentyFourLocationService.getInstance() == null) {
                        try {
                            // Polls every 30 ms with no timeout, so the loop runs until the
                            // service has created its instance.
                            sleep(30);
                        } catch (Exception e) {
                            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
                        }
                    }

                    // The listener is installed only after the instance exists, because
                    // setListener does nothing while it is null.
                    setListener();

                    // Fill the map in the UI thread
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fillMap();
                            }
                        });
                    }

                    // Allow a new startup thread to be started
                    mStartupThread = null;
                }
            };
            mStartupThread.start();
        }
    }

    /**
     * Only writes the static zoom. The camera changes only when a later fixOnLocation posts its
     * move.
     */
    private static void setZoomLevel(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }

    private void launchNavigationTo(double lat, double lng) {

        // Opens a maps directions URL whose destination is the latitude and longitude as decimal
        // strings. The system picks the app that handles it.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?&daddr=" + String.valueOf(lat) + "," + String.valueOf(lng)));
        getActivity().startActivity(intent);
    }

    private void initLocationService() {
        // Start the LocationService to get the current location
        if (TwentyFourLocationService.getInstance() == null) {
            Intent intent = new Intent(getActivity(), TwentyFourLocationService.class);
            getActivity().startService(intent);
        } else {
            // A service that is already running is only reconfigured, not restarted.
            TwentyFourLocationService.getInstance().configure();
        }
    }

    private void setListener() {
        if (TwentyFourLocationService.getInstance() != null) {
            TwentyFourLocationService.getInstance().setListener(mServiceListener);
        }
    }

    private void removeListener() {
        if (TwentyFourLocationService.getInstance() != null) {
            // Passing null detaches this fragment's listener from the service.
            TwentyFourLocationService.getInstance().setListener(null);
        }

    }

    private void initMenu(FrameLayout frameLayout) {

        // The menu is inflated against the map's FrameLayout to get matching layout params, but it
        // is attached by hand at the end of this method.
        RelativeLayout layoutMenu = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.menu_followmemap, frameLayout, false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 5 dp to pixels so the bottom margin scales with screen density.
        params.bottomMargin = (int) DpToPix.dpToPx(getContext(), 5);
        layoutMenu.setLayoutParams(params);

        mLayoutMenu = layoutMenu.findViewById(R.id.layoutMenu);
        mLayoutInfo = layoutMenu.findViewById(R.id.cardViewInfo);
        mLayoutTrackerInfo = layoutMenu.findViewById(R.id.cardViewTrackerInfo);
        mRecyclerViewFollowMeUsers = (RecyclerView)layoutMenu.findViewById(R.id.recyclerViewFollowMeUsers);
        mTextViewTitle = (TextView)mLayoutInfo.findViewById(R.id.textViewTitle);
        mTextViewBody = (TextView)mLayoutInfo.findViewById(R.id.textViewBody);
        mImageViewPicture = (ImageView)mLayoutInfo.findViewById(R.id.imageViewPicture);

        mTextViewTrackerName = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewTrackerName);
        mTextViewAltitude = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewAltitude);
        mTextViewSpeed = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewSpeed);
        mTextViewDistance = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewDistance);
        mTextViewBatteryLevel = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewBattery);
        mTextViewHeading = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewHeading);
        mTextViewDate = (TextView)mLayoutTrackerInfo.findViewById(R.id.textViewDate);


        mViewNavigateTracker = mLayoutTrackerInfo.findViewById(R.id.imageViewIconNavigateTracker);
        mViewNavigate = mLayoutInfo.findViewById(R.id.imageViewIconNavigate);

        mRecyclerViewFollowMeUsers.setLayoutManager(new LinearLayoutManager(getContext()));

        // The POI card starts hidden; the tracker card and the list keep whatever visibility the
        // layout gives them.
        mLayoutInfo.setVisibility(View.GONE);

        Button buttonOptions = (Button)layoutMenu.findViewById(R.id.buttonMapOptions);

        final Button buttonFix = (Button)layoutMenu.findViewById(R.id.buttonZoomOwnLocation);
        buttonFix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixOnYourLocation();
            }
        });

        final Button buttonMapType = (Button)layoutMenu.findViewById(R.id.buttonChangeMapType);
        buttonMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMapMode();
            }
        });

        final Button buttonZoomMarkers = (Button)layoutMenu.findViewById(R.id.buttonZoomMarkers);
        buttonZoomMarkers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomUsers();
            }
        });

        final Button buttonTrackers = (Button)layoutMenu.findViewById(R.id.buttonTrackers);
        buttonTrackers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second press hides the list. Otherwise a fresh adapter is built from the
                // service's current tracker list each time the list opens.
                if (mRecyclerViewFollowMeUsers.getVisibility() == View.VISIBLE) {
                    mRecyclerViewFollowMeUsers.setVisibility(View.GONE);
                } else {
                    List<FollowMeUser> userList = TwentyFourLocationService.getInstance().getTrackersAsList();

                    // With no trackers nothing is shown, and the list stays hidden.
                    if (userList.size() > 0) {
                        mRecyclerViewFollowMeUsers.setAdapter(new FollowMeUserAdapter(mRecyclerViewFollowMeUsers, getContext(), new FollowMeUserAdapter.FollowMeUserAdapterListener() {
                            @Override
                            public void onDisplayUserChanged(FollowMeUser user) {

                                // Showing a user draws its marker and records the returned id for
                                // click lookup; hiding a user only removes the marker.
                                if (user.mDisplay) {
                                    mUserMap.put(user.addOnMap(mMapView, getContext()), user);
                                } else {
                                    user.removeFromMap();
                                }
                            }

                            @Override
                            public void onFollowMeUserClick(FollowMeUser user) {
                                fixOnUser(user);
                            }

                            @Override
                            public void onFollowMeInfoClick(FollowMeUser user) {
                                startFollowMeUserActivity(user);
                            }
                        }, userList));
                        mRecyclerViewFollowMeUsers.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        buttonOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The map-type button's visibility stands for all four option buttons, which are
                // toggled together. Hiding them also hides the tracker list.
                if (buttonMapType.getVisibility() == View.GONE) {
                    buttonMapType.setVisibility(View.VISIBLE);
                    buttonZoomMarkers.setVisibility(View.VISIBLE);
                    buttonFix.setVisibility(View.VISIBLE);
                    buttonTrackers.setVisibility(View.VISIBLE);
                } else {
                    buttonMapType.setVisibility(View.GONE);
                    buttonZoomMarkers.setVisibility(View.GONE);
                    buttonFix.setVisibility(View.GONE);
                    buttonTrackers.setVisibility(View.GONE);
                    mRecyclerViewFollowMeUsers.setVisibility(View.GONE);
                }
            }
        });

        frameLayout.addView(layoutMenu);
    }

    /**
     * Shows the POI card on the UI thread and hides the tracker card, the list and the menu. It
     * clears mDisplayUser so tracker updates no longer repaint the tracker card.
     */
    private void displayPOIInfo(final POI POI) {

        if (POI != null) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mLayoutTrackerInfo.setVisibility(View.GONE);
                        mLayoutInfo.setVisibility(View.VISIBLE);
                        mLayoutMenu.setVisibility(View.GONE);
                        mRecyclerViewFollowMeUsers.setVisibility(View.GONE);
                        mDisplayUser = null;

                        mTextViewTitle.setText(POI.mTitle);
                        // Descriptions over 65 characters are cut to 62 characters plus three
                        // dots, so the card shows at most 65. An 80-character text becomes 62
                        // characters and an ellipsis, while a 65-character one is shown whole.
                        if (POI.mDescription.length() > 65) {
                            mTextViewBody.setText(POI.mDescription.substring(0, 62) + "...");
                        } else {
                            mTextViewBody.setText(POI.mDescription);
                        }

                        mViewNavigate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchNavigationTo(POI.mLocation.latitude, POI.mLocation.longitude);
                            }
                        });

                        // Only the first media attachment is shown, as a thumbnail named "thumb_"
                        // followed by its server file name.
                        List<Attachment> list = POI.getMediaAttachments();

                        if (list != null) {
                            if (list.size() > 0) {
                                Attachment attachment = list.get(0);

                                String filename = "thumb_" + attachment.mServerFileName;

                                // A cached thumbnail is used directly. Otherwise ImageLoad fetches
                                // it into the image view using the session's auth key.
                                Bitmap bitmap = FileCacher.getPOIPicture(getActivity(), filename);
                                mImageViewPicture.setVisibility(View.VISIBLE);

                                if (bitmap != null) {
                                    mImageViewPicture.setImageBitmap(bitmap);
                                } else {
                                    ImageLoad image = new ImageLoad(mPOIImagePath, mImageViewPicture, null, filename, ImageLoad.POI, mStoreFiles, false, false);
                                    image.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(getActivity()), filename));
                                }
                            } else {
                                mImageViewPicture.setVisibility(View.GONE);
                            }
                        } else {
                            mImageViewPicture.setVisibility(View.GONE);
                        }

                        // Tapping the card opens the full POI screen for the same POI.
                        mLayoutInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startPOIActivity(POI);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The user is handed over through a static setter on the activity rather than the intent, so
     * it must be set before startActivity.
     */
    private void startFollowMeUserActivity(FollowMeUser user) {
        Intent intent = new Intent(getActivity(), FollowMeUserActivity.class);
        FollowMeUserActivity.setFollowMeUser(user);
        startActivity(intent);
    }

    private void startPOIActivity(POI poi) {
        if (poi != null) {
            // Same static hand-over as for users: the POI is set before the activity starts.
            POIActivity.setPOI(poi);
            startActivity(new Intent(getActivity(), POIActivity.class));
        }
    }

    /**
     * Records the user in mDisplayUser on the calling thread, then fills the tracker card on the
     * UI thread.
     */
    private void displayUserInfo(final FollowMeUser user) {
        if (user != null) {

            Log.d(FollowMeMapFragment.class.getSimpleName(), String.format("%d", user.mTrackerID));

            mDisplayUser = user;

            if (getActivity() != null) {
                // The runnable reads mDisplayUser, not the parameter, so it shows whichever user
                // is current when it runs.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mLayoutTrackerInfo.setVisibility(View.VISIBLE);
                        mLayoutInfo.setVisibility(View.GONE);
                        mLayoutMenu.setVisibility(View.GONE);
                        mRecyclerViewFollowMeUsers.setVisibility(View.GONE);
                        mTextViewTrackerName.setText(mDisplayUser.mDisplayName);
                        mTextViewDistance.setText(mDisplayUser.mDistanceString);
                        mTextViewSpeed.setText(mDisplayUser.getSpeedString());
                        // Time of the user's last location, formatted without the year.
                        mTextViewDate.setText(DateFormats.getNoYearDateFormat().format(mDisplayUser.mLocation.getTime()));
                        mTextViewBatteryLevel.setText(mDisplayUser.getBatteryLevelString());
                        mTextViewHeading.setText(mDisplayUser.getHeadingString());
                        mTextViewAltitude.setText(mDisplayUser.getAltitudeString());

                        mViewNavigateTracker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads mDisplayUser at click time, so navigation goes to the
                                // latest position of the user on display.
                                launchNavigationTo(mDisplayUser.mLocation.getLatitude(), mDisplayUser.mLocation.getLongitude());
                            }
                        });

                        // Clears any click handler on the card, so only the navigate icon reacts.
                        mLayoutTrackerInfo.setOnClickListener(null);
                    }
                });
            }
        }
    }

    private void clearMap() {

        // All steps share one try block. If the service instance is null, the first call throws,
        // the failure is logged and mMapView.clear is skipped.
        try {
            removeUsersFromMap();
            removePOIsFromMap();
            // Your own marker is removed through its object as well, before the whole map is
            // cleared.
            TwentyFourLocationService.getInstance().getYourLocation().removeFromMap();
            mMapView.clear();
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    private void removeUsersFromMap() {
        // Assumes the service exists; callers rely on the catch in clearMap or switchMapMode for
        // the null case.
        SparseArray<FollowMeUser> users = TwentyFourLocationService.getInstance().getTrackers();

        for (int i = 0; i < users.size(); i++) {

            FollowMeUser user = users.valueAt(i);
            user.removeFromMap();
        }
    }

    private void removePOIsFromMap() {
        List<POI> POIs = TwentyFourLocationService.getInstance().getPOIs();

        for (POI POI : POIs) {

            POI.removeFromMap();
        }
    }

    private void switchMapMode() {

        try {

            // Black text for the normal map, switched to white when satellite mode is turned on.
            int textColor = getResources().getColor(android.R.color.black);

            if (mSatellite) {
                mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mSatellite = false;
            } else {
                mMapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mSatellite = true;
                textColor = getResources().getColor(android.R.color.white);
            }

            if (TwentyFourLocationService.getInstance().getYourLocation() != null) {
                TwentyFourLocationService.getInstance().getYourLocation().setTextColor(textColor);
            }

            SparseArray<FollowMeUser> FollowMeUsers = TwentyFourLocationService.getInstance().getTrackers();

            for (int i = 0; i < FollowMeUsers.size(); i++) {

                FollowMeUser followMeUser = FollowMeUsers.valueAt(i);
                followMeUser.setTextColor(textColor);
            }

            for (POI POI : TwentyFourLocationService.getInstance().getPOIs()) {
                POI.setTextColor(textColor);
            }

            // Markers are drawn with their text colour, so clearing and refilling redraws every
            // marker in the new colour.
            clearMap();
            fillMap();

        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Rebuilds both id maps from the service. It is called on the UI thread by the startup thread
     * and by switchMapMode.
     */
    public void fillMap() {
        addFollowMeUsersToMap();
        addPOIsToMap();
        addYouToMap();
    }

    public void addFollowMeUsersToMap() {
        try {

            if (TwentyFourLocationService.getInstance() != null) {
                // Cleared before the refill so ids from markers of earlier fills do not linger.
                mUserMap.clear();

                List<FollowMeUser> users = TwentyFourLocationService.getInstance().getTrackersAsList();

                if (users != null) {

                    for (FollowMeUser user : users) {
                        if (user != null) {
                            // Your own entry is drawn by addYouToMap instead, and users with
                            // mDisplay false get no marker.
                            if (user.mTrackerID != mTrackerIDYou) {

                                if (user.mDisplay) {

                                    Log.d(FollowMeMapFragment.class.getSimpleName(), String.format("adding %s, %d to map", user.mDisplayName, user.mTrackerID));
                                    addOnMap(user);

                                    // The first time the followed tracker is drawn, its card opens
                                    // and mTrackerID drops to 0, so later fills do not zoom to it
                                    // again.
                                    if (user.mTrackerID == mTrackerID) {

                                        displayUserInfo(user);
                                        mTrackerID = 0;

                                        if (user.mLocation != null) {
                                            // The camera moves only when the followed user already
                                            // has a location; the card opens either way.
                                            setZoomLevel(ZOOM_LEVEL_FIRST_FIX);
                                            fixOnLocation(new LatLng(user.mLocation.getLatitude(), user.mLocation.getLongitude()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    public void addPOIsToMap() {
        if (TwentyFourLocationService.getInstance() != null) {
            mMarkerMap.clear();

            List<POI> allPOIs = TwentyFourLocationService.getInstance().getPOIs();
            // Each POI goes through addOnMap, which posts the drawing and records the marker id in
            // mMarkerMap.
            for (POI poi : allPOIs) {
                addOnMap(poi);
            }
        }
    }

    public void addYouToMap() {

        try {
            // Same colour rule as switchMapMode: white on satellite, black otherwise.
            int textColor = Color.BLACK;

            if (mSatellite) {
                textColor = Color.WHITE;
            }

            if (TwentyFourLocationService.getInstance() != null) {
                FollowMeUser you = TwentyFourLocationService.getInstance().getYourLocation();

                if (you != null) {
                    if (mMapView != null) {
                        // Removing first keeps a single marker for you when the map is refilled.
                        you.removeFromMap();
                        you.setTextColor(textColor);
                        you.addOnMap(mMapView, getActivity());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * The broadcast receiver passes autoFix as true until something has fixed the camera; after
     * that, only the marker moves.
     */
    public void updateYourPosition(boolean autoFix) {

        try {
            FollowMeUser user = TwentyFourLocationService.getInstance().getYourLocation();

            if (user != null) {

                if (user.mLocation != null) {
                    // The marker is created on the first fix; updatePosition then moves it.
                    if (user.getMarker() == null) {
                        user.addOnMap(mMapView, getActivity());
                    }

                    user.updatePosition();
                }
            }

            // With autoFix, the camera centres on you at zoom 18, and the flag stops further
            // automatic centring.
            if (autoFix) {
                fixOnYourLocation();
                mFixedOnLocation = true;
            }
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Returns true only when your location is known and fixOnLocation did not throw.
     */
    private boolean fixOnYourLocation() {
        boolean result = false;

        try {

            if (TwentyFourLocationService.getInstance() != null) {

                FollowMeUser you = TwentyFourLocationService.getInstance().getYourLocation();

                if (you != null) {

                    if (you.mLocation != null) {
                        setZoomLevel(ZOOM_LEVEL_FIRST_FIX);
                        result = fixOnLocation(new LatLng(you.mLocation.getLatitude(), you.mLocation.getLongitude()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }

        return result;
    }

    /**
     * Used by the tracker list to centre on a user at zoom 18. It returns false for a null user or
     * one without a location.
     */
    private boolean fixOnUser(FollowMeUser user) {
        boolean result = false;

        if (user != null) {
            try {

                if (user.mLocation != null) {
                    setZoomLevel(ZOOM_LEVEL_FIRST_FIX);
                    result = fixOnLocation(new LatLng(user.mLocation.getLatitude(), user.mLocation.getLongitude()));
                }
            } catch (Exception e) {
                Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
            }
        }

        return result;
    }

    /**
     * Posts a camera move to the UI thread and fetches the map through getMapAsync, so it works
     * whether or not mMapView is set yet. The result is true unless scheduling throws; a null
     * target or a detached fragment also yields true without moving the camera.
     */
    private boolean fixOnLocation(final LatLng latLng) {
        boolean result;

        try {
            if (latLng != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    // mZoomLevel is read here, when the callback runs, so a
                                    // setZoomLevel made just before the call takes effect.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mZoomLevel));
                                }
                            });
                        }
                    });
                }
            }

            result = true;
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());

            result = false;
        }

        return result;
    }

    /**
     * Same as fixOnLocation but keeps the current zoom; it is used to follow the user shown in the
     * tracker card.
     */
    private boolean fixOnLocationNoZoom(final LatLng latLng) {
        boolean result;

        try {
            if (latLng != null) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                }
                            });
                        }
                    });
                }
            }

            result = true;
        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());

            result = false;
        }

        return result;
    }

    /**
     * Centres on your own position with a zoom taken from getZoomLevel for the furthest tracker
     * distance. Without your location nothing happens.
     */
    private void zoomUsers() {
        try {
            if (TwentyFourLocationService.getInstance() != null) {
                FollowMeUser you = TwentyFourLocationService.getInstance().getYourLocation();

                if (you != null) {

                    if (you.mLocation != null) {

                        int Distance = getDistanceToFurthestUser();
                        setZoomLevel(getZoomLevel(Distance));
                        fixOnLocation(new LatLng(you.mLocation.getLatitude(), you.mLocation.getLongitude()));
                    }
                }
            }

        } catch (Exception e) {
            Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Largest getDistance among all trackers in the service, whether shown or not. The result is 0
     * when there are no trackers or no service.
     */
    private int getDistanceToFurthestUser() {
        int distance = 0;

        TwentyFourLocationService locationService = TwentyFourLocationService.getInstance();

        if (locationService != null) {
            SparseArray<FollowMeUser> users = locationService.getTrackers();

            if (users != null) {

                for (int i = 0; i < users.size(); i++) {

                    FollowMeUser user = users.valueAt(i);

                    if (user.getDistance() > distance) {
                        distance = user.getDistance();
                    }
                }
            }
        }

        return distance;
    }

    /**
     * Maps a distance to a zoom level through fixed thresholds, taking the first bound the
     * distance is below. For example, 300 falls under 500 and gives 15, 30000 gives 9, and 0 (no
     * trackers) gives 20. Anything from 600000 up keeps the default of 4.
     */
    private int getZoomLevel(int Distance) {
        int zoomLevel = 4;

        if (Distance < 25) {
            zoomLevel = 20;
        } else if (Distance < 50) {
            zoomLevel = 19;
        } else if (Distance < 100) {
            zoomLevel = 18;
        } else if (Distance < 250) {
            zoomLevel = 17;
        } else if (Distance < 500) {
            zoomLevel = 15;
        } else if (Distance < 1000) {
            zoomLevel = 14;
        } else if (Distance < 2500) {
            zoomLevel = 13;
        } else if (Distance < 5000) {
            zoomLevel = 12;
        } else if (Distance < 10000) {
            zoomLevel = 11;
        } else if (Distance < 20000) {
            zoomLevel = 10;
        } else if (Distance < 40000) {
            zoomLevel = 9;
        } else if (Distance < 100000) {
            zoomLevel = 8;
        } else if (Distance < 200000) {
            zoomLevel = 7;
        } else if (Distance < 300000) {
            zoomLevel = 6;
        } else if (Distance < 600000) {
            zoomLevel = 5;
        }

        return zoomLevel;
    }

    /**
     * Receives your own position broadcasts. It drops the update when the fragment is detached and
     * otherwise posts it to the UI thread.
     */
    private class NewLocationBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Auto-centres on you only until mFixedOnLocation is set, for example by
                        // newInstance with a tracker id or by a first position update.
                        updateYourPosition(!mFixedOnLocation);
                    }
                });
            }
        }
    }

    /**
     * Replaces a marker. The old id is removed from its map before the old marker goes, then the
     * new marker's id is stored. Other MapAble types are redrawn but not registered, so clicks on
     * them find nothing.
     */
    public void updateMapPosition(final MapAble mapAble) {

        if (mapAble != null) {

            try {

                // getActivity is not checked here; for a detached fragment the call throws inside
                // the try, and the update is only logged.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mapAble instanceof FollowMeUser) {
                            if (mapAble.getMarker() != null) {
                                mUserMap.remove(mapAble.getMarker().getId());
                                mapAble.removeFromMap();
                            }

                            mUserMap.put(mapAble.addOnMap(mMapView, getActivity()), (FollowMeUser)mapAble);

                        } else if (mapAble instanceof POI) {
                            if (mapAble.getMarker() != null) {
                                mMarkerMap.remove(mapAble.getMarker().getId());
                                mapAble.removeFromMap();
                            }

                            mMarkerMap.put(mapAble.addOnMap(mMapView, getActivity()), (POI)mapAble);
                        } else {
                            if (mapAble.getMarker() != null) {
                                mapAble.removeFromMap();
                            }

                            mapAble.addOnMap(mMapView, getActivity());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Draws without removing any existing marker and records the returned marker id in the map for
     * the object's type.
     */
    public void addOnMap(final MapAble mapAble) {

        if (mapAble != null) {

            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String ID = mapAble.addOnMap(mMapView, getActivity());

                        if (mapAble instanceof FollowMeUser) {
                            FollowMeUser user = (FollowMeUser)mapAble;
                            mUserMap.put(ID, user);
                        } else if (mapAble instanceof POI) {
                            POI poi = (POI) mapAble;
                            mMarkerMap.put(ID, poi);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(FollowMeMapFragment.class.getSimpleName(), e.toString());
            }
        }
    }

    /**
     * Removes the marker on the UI thread; unlike the methods above, it has no try block.
     */
    public void removeFromMap(final MapAble mapAble) {

        if (mapAble != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mapAble.removeFromMap();
                }
            });
        }
    }
}
