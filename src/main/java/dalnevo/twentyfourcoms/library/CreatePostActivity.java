/*
 * Lets the user compose a post for one of their groups, with a title, a message, images from the
 * camera or the album, an optional location, multiple-choice items and per-group options, and
 * uploads it to the server. On start it reloads the first stored draft from TwentyFourDataSource
 * on a background task and resends it when no earlier upload is still running. Sending runs
 * validateInput, then inputToReport copies the screen into mReport, then the sendReport task
 * checks the total image size, stores the draft, encodes the images, posts the JSON and deletes
 * the draft on success. The static mSendReport marks an upload in progress across instances and
 * decides which menu is shown and whether thumbnails can be opened. mImages and
 * mReport.mAttachments are kept in the same order, because the upload pairs them by index.
 */
package dalnevo.twentyfourcoms.library;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.ImageAttachment;
import dalnevo.twentyfourcoms.library.model.MultipleChoiceItem;
import dalnevo.twentyfourcoms.library.model.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Single screen for writing and sending a post. The same name is used for the send method and for
 * the upload task class; the static field holds an instance of the class.
 */
public class CreatePostActivity extends AppCompatActivity {

    // *********************************************************************************************
    // * Globals
    // *********************************************************************************************
    private static sendReport mSendReport;
    /**
     * Singleton store that provides the user's groups and the temporary draft reports, including
     * their image entries.
     */
    private TwentyFourDataSource mDataSource;
    /**
     * Groups the user can post to, after initGroups filters them. Spinner position i + 1 shows
     * mGroups index i, and position 0 is never treated as a group by the selection listener.
     */
    private List<Group>                     mGroups;
    /**
     * Images attached to the draft, in display order. inputToReport rebuilds mReport.mAttachments
     * in this order and the upload reads mImages.get(i) for attachment i, so both lists must keep
     * the same order and length.
     */
    private ArrayList<ImageAttachment>      mImages = new ArrayList<>();
    /**
     * Row of thumbnails; its children are rebuilt from mImages by addImagesToLayout.
     */
    private LinearLayout                    mLayoutImages;
    /**
     * Holds one EditText per multiple-choice item; inputToReport casts every child to EditText, so
     * only EditTexts may be added here.
     */
    private LinearLayout                    mLayoutMultipleChoice;
    private Spinner                         mSpinnerSite;
    /**
     * Card with the post options, shown only while a real group is selected.
     */
    private View                            mViewPostSettings;
    private ToggleButton                    mToggleCommentAllowed;
    private ToggleButton                    mTogglePublicMessage;
    private ToggleButton                    mToggleEmailPost;
    private ToggleButton                    mToggleAnonymous;
    /**
     * When checked, validateInput requires a location to be set on mReport before sending.
     */
    private ToggleButton                    mToggleReceiveOnLocation;
    /**
     * Upload indicator, toggled through runOnUiThread so it can be changed from any thread.
     */
    private ProgressBar                     mProgressBar;
    private EditText                        mEditTextTitle;
    private EditText                        mEditTextMessage;
    /**
     * Draft being edited. A mReportID above 0 means it is already stored as a temporary report in
     * the database.
     */
    private Report                          mReport;
    /**
     * Upper limit in bytes for the summed file sizes of all attached images, checked before each
     * upload.
     */
    private long                            mMaxImagesSize;
    private ToggleButton                    mToggleRateable;
    private Toolbar                         mToolBar;
    /**
     * Copied from the last selected group by the spinner listener; these flags keep that group's
     * values until another group is picked.
     */
    private boolean                         mAllowAnonymous;
    private boolean                         mAllowEmail;
    private boolean                         mAllowPublicPosts;
    private boolean                         mAllowReceiveOnLocation;
    /**
     * mAllowPublicPosts and mAllowPrivatePosts together decide mPublic in inputToReport, not the
     * public toggle alone.
     */
    private boolean                         mAllowStarRating;private boolean                         mAllowPrivatePosts;

    // *********************************************************************************************
    // * Constants
    // *********************************************************************************************
    private final int SELECT_LOCATION_ACTIVITY = 125;
    /**
     * Request code for the camera app result handled in onActivityResult.
     */
    private static final int TAKE_PHOTO = 101;
    /**
     * Path of the file the camera app is asked to write to. It is static, so it is shared by all
     * instances and still holds the path when the result arrives, as long as the process lives.
     */
    private static String                   mPhotoPath;
    /**
     * Request code for the album picker result, which may return several rows.
     */
    private static final int SELECT_ALBUM = 132;

    /**
     * Restores a stored draft or starts an empty one, binds the views, wires the group, public and
     * add-item listeners and then builds the rest of the screen in initDisplay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createpost);
        // One shared data source is used for groups and drafts throughout the activity.
        mDataSource = TwentyFourDataSource.getInstance(this);

        // Compressed uploads allow more raw file size: with compression on, the limit is
        // 10,000,000 bytes, otherwise 4,000,000 bytes.
        if(SettingsManager.getCompressImages(this)) mMaxImagesSize = 10000000; else mMaxImagesSize = 4000000;
        boolean restoreReport = false;
        // Drafts are kept in the database by sendReport's onPreExecute and removed only after a
        // successful upload, so a list here means an earlier upload did not complete.
        List<Report> report = mDataSource.getTempReports();

        //Restore temporary draft report from database
        if(report != null) {
            // The first stored draft is loaded and then sent again automatically, because
            // LoadReportImages(true) calls sendReport once its images are in place; the others
            // wait for a later start. A successful upload deletes the draft, and a failed one
            // keeps it for the next start. While an earlier instance's upload of it still runs,
            // the draft is only shown, so that it is not sent twice.
            for(Report r : report) {
                restoreReport = true;
                new LoadReportImages(mSendReport == null).execute(r);
                break;
            }
        }

        //Create a new report
        if(mReport == null && !restoreReport) {
            // A fresh draft gets an empty attachment list, so removeImageFromReport and
            // inputToReport can iterate it without a null check.
            mReport = new Report();
            mReport.mAttachments = new ArrayList<>();
        } else {
            if(!restoreReport) new LoadReportImages(false).execute(mReport);
        }

        mEditTextTitle = (EditText)findViewById(R.id.editTextTitle);
        mEditTextMessage = (EditText)findViewById(R.id.editTextMessage);
        mLayoutImages = (LinearLayout)findViewById(R.id.layoutPhotos);
        mTogglePublicMessage = (ToggleButton)findViewById(R.id.toggleButtonPublic);
        mToggleRateable = (ToggleButton) findViewById(R.id.toggleButtonRating);
        mToggleCommentAllowed = (ToggleButton)findViewById(R.id.toggleButtonCommentAllowed);
        mToggleAnonymous = (ToggleButton)findViewById(R.id.toggleButtonAnonymous);
        mToggleReceiveOnLocation = (ToggleButton) findViewById(R.id.toggleButtonReceiveOnLocation);
        mToggleEmailPost = (ToggleButton)findViewById(R.id.toggleButtonEmailPost);
        mSpinnerSite = (Spinner)findViewById(R.id.spinnerSite);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBarUploading);
        mViewPostSettings = findViewById(R.id.cardview_postsettings);
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        mLayoutMultipleChoice = (LinearLayout)findViewById(R.id.layoutMultipleChoiceItems);
        View buttonAddMCItem = findViewById(R.id.buttonAddMultipleChoice);

        //Display an edittext when user wants to add multiple choice item
        buttonAddMCItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds one empty input box. inputToReport turns every box into an item
                // numbered from 1 in layout order, including boxes left empty.
                mLayoutMultipleChoice.addView(new EditText(CreatePostActivity.this));
            }
        });

        //Request the focus on the message EditText
        mEditTextMessage.requestFocus();

        //When a group is selected, display the post settings for the selected group
        mSpinnerSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Shows the options the selected group permits. Options that become hidden are also
            // unchecked, so a value set for an earlier group is not sent for this one.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Group selectedGroup = null;
                // Position 0 is not a group; it leaves selectedGroup null and hides the post
                // settings card.
                if(position > 0) selectedGroup = (Group)parent.getItemAtPosition(position);

                if(selectedGroup != null) {
                    //Display the post settings
                    mViewPostSettings.setVisibility(View.VISIBLE);

                    //Determine whether the post can be anonymous, public, private and star rateable
                    mAllowAnonymous = selectedGroup.mAllowAnonymousPosts;
                    mAllowEmail = selectedGroup.mAllowEmail;
                    mAllowPublicPosts = selectedGroup.mAllowPublicPosts;
                    mAllowPrivatePosts = selectedGroup.mAllowPrivatePosts;
                    mAllowReceiveOnLocation = selectedGroup.mAllowLocationBasedPosts;
                    mAllowStarRating = selectedGroup.mAllowStarRating;

                    // A group that allows only public or only private posts sets the hidden
                    // public toggle, which the options below are shown and kept by.
                    if(!(mAllowPublicPosts && mAllowPrivatePosts)) mTogglePublicMessage.setChecked(mAllowPublicPosts);

                    // Anonymous posting is offered only on a public post in a group that allows
                    // it.
                    if(mAllowAnonymous && mTogglePublicMessage.isChecked()) mToggleAnonymous.setVisibility(View.VISIBLE); else {
                        mToggleAnonymous.setVisibility(View.GONE);
                        mToggleAnonymous.setChecked(false);
                    }

                    // Receiving on location is offered only for public posts in groups that allow
                    // location-based posts.
                    if(mTogglePublicMessage.isChecked() && mAllowReceiveOnLocation) mToggleReceiveOnLocation.setVisibility(View.VISIBLE); else {
                        mToggleReceiveOnLocation.setVisibility(View.GONE);
                        mToggleReceiveOnLocation.setChecked(false);
                    }

                    // E-mailing the post is offered only for public posts in groups that allow
                    // e-mail.
                    if(mAllowEmail && mTogglePublicMessage.isChecked()) mToggleEmailPost.setVisibility(View.VISIBLE); else {
                        mToggleEmailPost.setVisibility(View.GONE);
                        mToggleEmailPost.setChecked(false);
                    }

                    //If a report can be private and public, display the public option
                    if(selectedGroup.mAllowPublicPosts && selectedGroup.mAllowPrivatePosts) {
                        mTogglePublicMessage.setVisibility(View.VISIBLE);
                        mTogglePublicMessage.setChecked(true);
                    } else {
                        // The hidden public toggle was set from the group flags above. inputToReport
                        // also decides mPublic from them, so a public-only group always posts
                        // publicly and a private-only group never does.
                        mTogglePublicMessage.setVisibility(View.GONE);
                    }

                    // Star rating follows the same rule: offered only on public posts in a group
                    // that allows it, and unchecked when hidden.
                    if(selectedGroup.mAllowStarRating && mTogglePublicMessage.isChecked()) {
                        mToggleRateable.setVisibility(View.VISIBLE);
                    } else {
                        mToggleRateable.setVisibility(View.GONE);
                        mToggleRateable.setChecked(false);
                    }
                } else {
                    // The allow flags are not reset here, so they still hold the previous group's
                    // values.
                    mViewPostSettings.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Not implemented
            }
        });

        // Unlike the group selection, this listener only changes visibility and leaves the checked
        // states of the dependent toggles as they are.
        mTogglePublicMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked && mAllowAnonymous) mToggleAnonymous.setVisibility(View.VISIBLE); else mToggleAnonymous.setVisibility(View.GONE);
                if(isChecked && mAllowEmail) mToggleEmailPost.setVisibility(View.VISIBLE); else mToggleEmailPost.setVisibility(View.GONE);
                if(isChecked && mAllowReceiveOnLocation) mToggleReceiveOnLocation.setVisibility(View.VISIBLE); else mToggleReceiveOnLocation.setVisibility(View.GONE);
                if(isChecked && mAllowStarRating) mToggleRateable.setVisibility(View.VISIBLE); else mToggleRateable.setVisibility(View.GONE);
            }
        });

        mToggleEmailPost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        // Runs after all views are bound and listeners set, because initDisplay may fill the
        // spinner and select a group.
        initDisplay();
    }

    // ********************************************************************************************
    // * onPause
    // ********************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen switches the soft input mode to pan and hides the keyboard of the
        // focused view; onResume switches it back to resize.
        InputHelper.setInputModeAdjustPan(this);
        InputHelper.hideKeyBoardOfViewWidthFocus(this);
    }

    // ********************************************************************************************
    // * onResume
    // ********************************************************************************************
    @Override
    public void onResume() {
        super.onResume();
        InputHelper.setInputModeResize(this);
        InputHelper.hideKeyBoard(this);
    }

    // ********************************************************************************************
    // * Initialize the user interface
    // ********************************************************************************************
    private void initDisplay() {
        // An upload started by an earlier instance may still be running, since mSendReport is
        // static; this instance then shows progress and locks input until it ends.
        if(mSendReport != null) {
            displayProgressBar();
            disableInterface();
        }
        // May call finish when the user has no group that accepts posts.
        initGroups();
        initToolBar();
        // The scroll to the top is posted with a 300 ms delay instead of done at once, so it runs
        // after onCreate has returned.
        final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollViewMain);

        //Scroll the ScrollView to the top
        if(scrollView != null) scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_UP);
            }
        }, 300);
    }

    // *********************************************************************************************
    // * onCreateOptionsMenu
    // *********************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The static mSendReport decides the menu: while an upload runs only the cancel menu is
        // inflated, otherwise the photo, location and send menu. updateMenu invalidates the menu
        // so this runs again when that state changes.
        super.onCreateOptionsMenu(menu);

        //Retrieve the appropriate menu
        if(mSendReport == null) getMenuInflater().inflate(R.menu.menu_createreport_photo_location, menu); else getMenuInflater().inflate(R.menu.menu_cancelsend, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // ********************************************************************************************
    // * onOptionsItemSelected
    // ********************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a camera the user picks album or camera in a dialog; without one the album opens
        // directly.
        if (item.getItemId() == R.id.menu_addphoto) {
            if(hasCamera()) displayAttachmentPicker(); else openDeviceAlbum();
        }

        else if(item.getItemId() == R.id.menu_send) {
            // Nothing is sent unless validation passes; the input is copied into mReport first
            // because the upload task reads only mReport and mImages.
            if (validateInput()) {
                inputToReport();
                sendReport();
            }
        }

        else if(item.getItemId() == R.id.menu_addlocation) {
            // The current input is saved into mReport and the keyboard hidden before the location
            // screen opens; without Play Services only an explanation dialog is shown.
            if(isGooglePlayServiceAvailable()) {
                inputToReport();
                hideKeyboard();
                startSelectLocationActivity();
            } else {
                displayDownloadGooglePlayServicesDialog();
            }
        }

        else if(item.getItemId() == R.id.menu_cancelsend) {
            // The cancel item is inflated while mSendReport is non-null, but an upload started by
            // an earlier instance may have ended since. Deleting the draft and resetting the ID to
            // 0 keeps a cancelled upload from being resent on the next start.
            if(mSendReport != null) mSendReport.cancel(true);
            mSendReport = null;

            hideProgressBar();
            mDataSource.deleteTempReport(mReport.mReportID);
            mReport.mReportID = 0;

            enableInterface();
            updateMenu();
        }

        else if(item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item, handled or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    // ********************************************************************************************
    // * onActivityResult
    // ********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is handled only for RESULT_OK; a cancelled camera or picker adds
        // nothing.
        switch(requestCode) {
            case TAKE_PHOTO:
                if(resultCode == RESULT_OK) {
                    // The static path set when the camera was launched names the file the camera
                    // wrote to; it becomes the attachment's path and file name.
                    String photo = mPhotoPath;
                    Bitmap yourSelectedImage = ImageHelper.getImageFromPath(mPhotoPath);

                    ImageAttachment attachment = new ImageAttachment();
                    attachment.mImage = yourSelectedImage;
                    // Camera photos are marked as not from the album, so removing them in the
                    // preview dialog also deletes the file.
                    attachment.mSelectedFromAlbum = false;
                    attachment.mImagePath = photo;
                    attachment.mOriginalFileName = new File(photo).getName();
                    addPhoto(attachment);
                }
                break;

            case SELECT_LOCATION_ACTIVITY:
                if(resultCode == RESULT_OK) {
                    // A null result keeps the location already set on the draft.
                    LatLng location = SelectLocationActivity.parseResult(data);
                    if(location != null) mReport.mLocation = location;
                }
                break;

            case SELECT_ALBUM:
                if (resultCode == RESULT_OK) {
                    // The picked URI is resolved to a file path through the media DATA column;
                    // every returned row becomes one attachment, marked as from the album so
                    // removal never deletes the file.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // A null cursor adds nothing; the cursor is closed after all rows are read.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if(cursor != null) {
                        cursor.moveToFirst();
                        while(!cursor.isAfterLast()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String path = cursor.getString(columnIndex);
                            Bitmap yourSelectedImage = ImageHelper.getImageFromPath(path);

                            ImageAttachment attachment = new ImageAttachment();
                            attachment.mImage = yourSelectedImage;
                            attachment.mSelectedFromAlbum = true;
                            attachment.mImagePath = path;
                            attachment.mOriginalFileName= new File(path).getName();
                            addPhoto(attachment);

                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                break;
        }
    }

    // ********************************************************************************************
    // * Initialize the toolbar
    // ********************************************************************************************
    private void initToolBar() {
        // Any failure while installing the toolbar is only printed, leaving the screen without the
        // up button.
        try {
            setSupportActionBar(mToolBar);
            ActionBar actionBar = getSupportActionBar();
            // The up button arrives in onOptionsItemSelected as android.R.id.home and closes the
            // screen.
            if(actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the location picker with the draft's current coordinates as "latitude" and "longitude"
     * extras when a location is set, and with no extras otherwise. The result is read in
     * onActivityResult under SELECT_LOCATION_ACTIVITY.
     */
    private void startSelectLocationActivity() {
        Intent intent = new Intent(this, SelectLocationActivity.class);
        if(mReport.mLocation != null) {
            intent.putExtra("latitude", mReport.mLocation.latitude);
            intent.putExtra("longitude", mReport.mLocation.longitude);
        }
        startActivityForResult(intent, SELECT_LOCATION_ACTIVITY);
    }

    // *********************************************************************************************
    // * Initialize the sites to populate the spinner with all available groups
    // *********************************************************************************************
    private void initGroups() {
        // Keeps only groups that accept public or private posts and are not awaiting
        // authentication. A null list, an empty result or a thrown exception before the adapter is
        // set ends with no groups, and the screen closes.
        try {
            List<Group> groups = getGroupsFromDatabase();
            if(groups != null) {
                //Determine all the locations where the user can send a report to
                mGroups = new ArrayList<Group>();
                for(Group group : groups) {
                    if(!group.mAllowPublicPosts && !group.mAllowPrivatePosts) continue;
                    if(!group.mAwaitingAuthentication) mGroups.add(group);
                }
            }

            //Finish when no groups are available
            if(mGroups == null || mGroups.size() == 0) {
                finish();
            } else {
                mSpinnerSite.setAdapter(new GroupSpinnerAdapter(mGroups, this));
                // A single group is preselected; the spinner position is 1 because position 0 is
                // not a group.
                if(mGroups.size() == 1) mSpinnerSite.setSelection(1);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // *********************************************************************************************
    // * getGroupsFromDatabase
    // * Retrieve the groups of the user from the database
    // *********************************************************************************************
    private List<Group> getGroupsFromDatabase() {
        // Database errors are swallowed and give null, which initGroups treats as having no
        // groups.
        List<Group> groups = null;
        try {
            groups = mDataSource.getGroups();
        } catch(Exception e) {
            //Do nothing
        }
        return groups;
    }

    // *********************************************************************************************
    // * sendReport
    // * Start a new asynchronous task to send the report. All the progress bar activities are
    // * triggered by this method.
    // *********************************************************************************************
    private void sendReport() {
        // The static field is set before execute because execute runs onPreExecute at once on this
        // thread. When the size check there fails it sets the field back to null, which would be
        // overwritten if the assignment came after execute.
        disableInterface();
        mSendReport = new sendReport();
        mSendReport.execute();
    }

    // *********************************************************************************************
    // * isGooglePlayServiceAvailable
    // * Determine whether Google Play Services are available on the smartphone
    // *********************************************************************************************
    private boolean isGooglePlayServiceAvailable() {
        // Only ConnectionResult.SUCCESS counts as available; any other result or an exception
        // gives false.
        boolean available = false;
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if(result == ConnectionResult.SUCCESS) available = true;
        } catch(Exception e) {
            //Do nothing
        }
        return available;
    }

    // *********************************************************************************************
    // * displayDownloadGooglePlayServicesDialog
    // * Display a dialog telling the user that Google Play Services are not available
    // *********************************************************************************************
    private void displayDownloadGooglePlayServicesDialog() {
        // The dialog only explains the missing service; its OK button has no listener and just
        // closes it.
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_googleplayservicesnotavailable_title).setMessage(R.string.dialog_googleplayservicesnotavailable_body).setNeutralButton(R.string.button_ok, null);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // *********************************************************************************************
    // * validateInput
    // * Validate the user input, e.g. check whether a report description has been entered.
    // * @return boolean whether the user input is valid
    // *********************************************************************************************
    private boolean validateInput() {

        //Local objects
        boolean OK = false;
        // Checks in order: a group is selected, then there is a message or at least one image,
        // then a location exists when receiving on location is checked. The first failing check
        // shows its toast and stops. The title is not checked, and a message of spaces is not
        // empty.
        Group site = (Group)mSpinnerSite.getSelectedItem();

        //Validate the user input
        if(site == null) {
            ToastWrapper.displayMessage(this, R.string.message_sendreport_nogroup, Toast.LENGTH_SHORT);
        } else if(mEditTextMessage.getText().toString().isEmpty() && (mImages == null || mImages.size() == 0)) {
            ToastWrapper.displayMessage(this, R.string.message_sendreport_nomessage, Toast.LENGTH_SHORT);
        } else if(mToggleReceiveOnLocation.isChecked() && mReport.mLocation == null) {
            ToastWrapper.displayMessage(this, R.string.message_receiveonlocationnolocation, Toast.LENGTH_LONG);
        } else {
            OK = true;
        }

        return OK;
    }

    // ********************************************************************************************
    // * Hide keyboard
    // * This method retrieves the input method manager, and uses it to hide the view on top of the
    // * view currently having the focus.
    // ********************************************************************************************
    private void hideKeyboard() {
        // Nothing happens when no view has focus, since the window token comes from the focused
        // view.
        View view = this.getCurrentFocus();
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // *********************************************************************************************
    // * hasCamera
    // * Determine whether the device has a camera
    // *********************************************************************************************
    private boolean hasCamera() {
        // A back or a front camera is enough; a failed lookup counts as no camera.
        boolean hasCamera = false;

        try {
            hasCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                    getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return hasCamera;
    }

    // *********************************************************************************************
    // * inputToReport
    // * Put the user input in the Report object
    // *********************************************************************************************
    private void inputToReport() {
        // Copies the whole screen into mReport. It is called before sending and before opening the
        // location picker, so it must leave mReport complete in both cases.
        if(mReport == null) mReport = new Report();
        mReport.mTitle = mEditTextTitle.getText().toString();
        mReport.mMessage = mEditTextMessage.getText().toString();
        // Example: a group allowing both gives the toggle's state; public only gives true whatever
        // the hidden toggle says; private only gives false. Groups allowing neither were removed
        // in initGroups.
        mReport.mPublic = mAllowPublicPosts && mAllowPrivatePosts && mTogglePublicMessage.isChecked() || mAllowPublicPosts && !mAllowPrivatePosts;
        // Rating, comments and receive-on-location are taken straight from their toggles, while
        // anonymity below also checks the group and the public toggle.
        mReport.mRateable = mToggleRateable.isChecked();
        mReport.mCommentAllowed = mToggleCommentAllowed.isChecked();
        mReport.mReceiveOnLocation = mToggleReceiveOnLocation.isChecked();

        //Determine where the user wants to send the post to
        Group site = (Group) mSpinnerSite.getSelectedItem();
        // With no group selected the previous group ID and name stay on the draft.
        if(site != null) {
            mReport.mGroupID = site.mGroupID;
            mReport.mGroupName = site.mName;
        }

        //Put the attachments of the report in the Report object
        mReport.mAttachments = new ArrayList<>(mImages.size());
        for(ImageAttachment imageAttachment : mImages) {
            Attachment attachment = new Attachment();
            attachment.mFileName = imageAttachment.mImagePath;
            attachment.mExtension = imageAttachment.getExtensionFromPath();
            mReport.mAttachments.add(attachment);
        }

        //Put the multiple choice items in the report
        mReport.mMultipleChoiceItems = new ArrayList<>(mLayoutMultipleChoice.getChildCount());
        // Items are numbered from 1 in layout order, so three boxes become indices 1, 2 and 3.
        for(int i =0; i < mLayoutMultipleChoice.getChildCount(); i++) {
            EditText editText = (EditText)mLayoutMultipleChoice.getChildAt(i);
            MultipleChoiceItem item = new MultipleChoiceItem();
            item.mIndex = i+1;
            item.mDescription = editText.getText().toString();
            mReport.mMultipleChoiceItems.add(item);
        }

        //Handle settings
        if(mToggleAnonymous.isChecked() && mAllowAnonymous && mTogglePublicMessage.isChecked()) mReport.mAnonymous = true;
    }

    // ********************************************************************************************
    // * reportToInput
    // * Change the user interface to show a restored report
    // ********************************************************************************************
    private void reportToInput() {
        // Shows a restored draft. The spinner selection at the end runs the group listener, which
        // can reset the public toggle and uncheck options the selected group hides, overriding the
        // states set here.
        mEditTextTitle.setText(mReport.mTitle);
        mEditTextMessage.setText(mReport.mMessage);

        //Set the state of the toggle buttons
        mTogglePublicMessage.setChecked(mReport.mPublic);
        mToggleRateable.setChecked(mReport.mRateable);
        mToggleAnonymous.setChecked(mReport.mAnonymous);
        mToggleCommentAllowed.setChecked(mReport.mCommentAllowed);
        mToggleReceiveOnLocation.setChecked(mReport.mReceiveOnLocation);

        //Set the correct value in the spinner holding the sites
        if(mGroups != null) {
            for (int i = 0; i < mGroups.size(); i++) {
                if (mGroups.get(i).mGroupID == mReport.mGroupID) {
                    mSpinnerSite.setSelection(i + 1);
                    break;
                }
            }
        }
    }

    // ********************************************************************************************
    // * displayAttachmentPicker
    // * Display a dialog with different sources where the user can get an image from
    // ********************************************************************************************
    private void displayAttachmentPicker() {
        // Entry 0 of the picker array opens the album and any other entry opens the camera; the
        // dialog closes after either choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_attachmedia_title);
        builder.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 0) {
                    openDeviceAlbum();
                } else {
                    dispatchTakePictureIntent();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // ********************************************************************************************
    // * openDeviceAlbum
    // * Open the device album
    // ********************************************************************************************
    private void openDeviceAlbum() {
        // From Android M on, the picker opens only when storage permission is already granted;
        // otherwise this call just requests it, and the user has to choose again.
        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CreatePostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
            } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_ALBUM);
            }
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_ALBUM);
        }
    }

    // ********************************************************************************************
    // * dispatchTakePictureIntent
    // * Open the devices camera app to take a picture that have to be added to the users report.
    // ********************************************************************************************
    private void dispatchTakePictureIntent() {
        // Needs both storage and camera permission from Android M on; otherwise only the request
        // is made. The file path is stored in the static mPhotoPath before launch, because the
        // camera writes to the file passed in EXTRA_OUTPUT and returns no path itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CreatePostActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 104);
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Create the File where the photo should go
                File photoFile;
                photoFile = CameraHelper.getImageFile();
                mPhotoPath = photoFile.getPath();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TAKE_PHOTO);
            }
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = CameraHelper.getImageFile();
            mPhotoPath = photoFile.getPath();

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
    }

    // ********************************************************************************************
    // * addPhoto
    // * Add the image attachment to the temporary report and display it in the user interface
    // ********************************************************************************************
    public void addPhoto(final ImageAttachment imageAttachment) {
        // The image is added to mImages before its view, so if building the view throws, the image
        // is still attached but has no thumbnail.
        try {
            mImages.add(imageAttachment);
            addImageToInterface(imageAttachment);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************
    // * addImageToInterface
    // ********************************************************************************************
    public void addImageToInterface(final ImageAttachment imageAttachment) {
        // Appends one thumbnail without rebuilding the others.
        final ImageView imageView = imageAttachmentToImageView(imageAttachment);
        mLayoutImages.addView(imageView);
    }

    // ********************************************************************************************
    // * imageAttachmentToImageView
    // ********************************************************************************************
    private ImageView imageAttachmentToImageView(final ImageAttachment imageAttachment) {
        // Each thumbnail is a 115 dp square with a 5 dp left margin; on a density of 2.0 that is
        // 230 by 230 pixels with a 10 pixel margin. Tapping it opens the preview only while no
        // upload runs.
        final ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(imageAttachment.mImage);
        int size = (int)dpToPx(115);
        int margin = (int)dpToPx(5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.leftMargin = margin;
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSendReport == null) displayPictureDialog(imageAttachment);
            }
        });
        return imageView;
    }

    // ********************************************************************************************
    // * addImagesToLayout
    // ********************************************************************************************
    private void addImagesToLayout() {
        //Remove the views from the layout
        mLayoutImages.removeAllViews();
        // Rebuilds every thumbnail from mImages in order; used after a removal and after a draft's
        // images are restored.
        for(final ImageAttachment imageAttachment : mImages) {
            mLayoutImages.addView(imageAttachmentToImageView(imageAttachment));
        }
    }

    // *********************************************************************************************
    // * removeFile
    // * Delete a file from the user's smartphone
    // * @param path the path of the file to delete
    // * @return boolean whether the file has successfully been deleted
    // *********************************************************************************************
    private boolean removeFile(String path) {
        // Returns false when the file could not be deleted or an exception occurred.
        boolean deleted = false;
        try {
            File file = new File(path);
            deleted = file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    // ********************************************************************************************
    // * removeImageFromReport
    // * Remove the image from the temporary report in the database.
    // * @param imageName the image to be deleted
    // ********************************************************************************************
    private void removeImageFromReport(String imageName) {
        // Matches by full path, since attachments store the image path as their file name. Only
        // the first match is removed from the draft, and the database entry is deleted even when
        // no attachment matched.
        int indexDelete = -1;

        for(int i=0; i < mReport.mAttachments.size(); i++) {
            Attachment attachment = mReport.mAttachments.get(i);
            if(attachment.mFileName.equals(imageName)) {
                indexDelete = i;
                break;
            }
        }

        //Delete the attachment
        if(indexDelete != -1) mReport.mAttachments.remove(indexDelete);

        //Also remove the references in the database
        mDataSource.deleteTempReportImage(imageName);
    }

    // ********************************************************************************************
    // * displayPictureDialog
    // * Display a preview of the picture the user wants to add to his post
    // ********************************************************************************************
    private void displayPictureDialog(final ImageAttachment imageAttachment) {
        // Shows the image in a dialog. Remove takes it out of mImages first, so the rebuilt
        // thumbnail row no longer shows it, deletes camera photos from storage but keeps album
        // files, and drops it from the draft and the database.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        ImageView imageViewDisplay = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewDisplay.setImageBitmap(imageAttachment.mImage);
        imageViewDisplay.setLayoutParams(layoutParams);
        builder.setView(imageViewDisplay);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.setNegativeButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mImages.remove(imageAttachment);
                if(!imageAttachment.mSelectedFromAlbum) removeFile(imageAttachment.mImagePath); //In case of a picture from the camera, delete the picture from the storage directory
                removeImageFromReport(imageAttachment.mImagePath);
                addImagesToLayout();
            }
        });
        builder.create().show();
    }

    // *********************************************************************************************
    // * dpToPx
    // * Convert from density pixel to pixel
    // *********************************************************************************************
    private float dpToPx(float dp) {
        // Uses the display metrics, so 115 dp gives 115 pixels at density 1.0 and 345 at 3.0.
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    // ********************************************************************************************
    // * enableInterface
    // * Enable the user interface fields, in order to let the user interact with the interface
    // ********************************************************************************************
    private void enableInterface() {
        // Re-enables the same nine fields that disableInterface locks. Thumbnails are not handled
        // here; their click handler checks mSendReport instead.
        try {
            mEditTextTitle.setEnabled(true);
            mEditTextMessage.setEnabled(true);
            mSpinnerSite.setEnabled(true);
            mTogglePublicMessage.setEnabled(true);
            mToggleRateable.setEnabled(true);
            mToggleCommentAllowed.setEnabled(true);
            mToggleEmailPost.setEnabled(true);
            mToggleAnonymous.setEnabled(true);
            mToggleReceiveOnLocation.setEnabled(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************
    // * disableInterface
    // * Disable the user interface to which the user could enter new values
    // ********************************************************************************************
    private void disableInterface() {
        try {
            mEditTextTitle.setEnabled(false);
            mEditTextMessage.setEnabled(false);
            mSpinnerSite.setEnabled(false);
            mTogglePublicMessage.setEnabled(false);
            mToggleRateable.setEnabled(false);
            mToggleCommentAllowed.setEnabled(false);
            mToggleEmailPost.setEnabled(false);
            mToggleAnonymous.setEnabled(false);
            mToggleReceiveOnLocation.setEnabled(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************
    // * Show progress bar
    // * Show the progress bar that indicates that a report is being uploaded
    // ********************************************************************************************
    private void displayProgressBar() {
        // Posting to the UI thread lets the upload and load tasks call this from any of their
        // callbacks.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************
    // * Hide progress bar
    // * Hide the progress bar that indicates that a report is being uploaded
    // ********************************************************************************************
    private void hideProgressBar() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ********************************************************************************************
    // * updateMenu
    // * Update the menu to show the correct menu items, based on whether an upload is in progress
    // * or not.
    // ********************************************************************************************
    private void updateMenu() {
        try {
            // Makes the system call onCreateOptionsMenu again, which picks the menu from the
            // current mSendReport.
            invalidateOptionsMenu();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // *********************************************************************************************
    // * sendReport
    // * Asynchronous task that sends a report to the server
    // *********************************************************************************************
    private class sendReport extends AsyncTask<JSONObject, Integer, JSONObject> {
        /**
         * Runs on the UI thread before the upload. Example: two images of 3,000,000 and 2,000,000
         * bytes sum to 5,000,000, above the 4,000,000 limit without compression, so the task is
         * cancelled and onPostExecute never runs; with compression the limit is 10,000,000 and the
         * upload goes on. A file that does not exist adds 0 bytes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Hide the keyboard, indicating to the user that his manual input is finished
            hideKeyboard();

            //Check the sum of all the image sizes against the maximum size
            long fileSize = 0;
            for(ImageAttachment attachment : mImages) {
                File tempFile = new File(attachment.mImagePath);
                fileSize += tempFile.length();
            }

            if(fileSize > mMaxImagesSize) {
                ToastWrapper.displayMessage(CreatePostActivity.this, R.string.message_sendreport_imagestobig, Toast.LENGTH_LONG);
                CreatePostActivity.mSendReport = null;
                hideProgressBar();
                enableInterface();
                updateMenu();
                cancel(true);
            } else {
                displayProgressBar();
                updateMenu();

                // The draft is stored before the upload starts, so a failed or interrupted upload
                // leaves it in the database for the next start; a draft with an ID above 0 is
                // already stored and is not stored again.
                if(mReport.mReportID <= 0) mDataSource.createTempReport(mReport);
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Fills each attachment's data from mImages at the same index, compressed or not per
            // the setting, then builds and posts the request. Any exception leaves the response
            // null, which onPostExecute reports as a failure because reading "success" from null
            // throws. The e-mail flag is read from its toggle directly, not from mReport.
            JSONObject response = null;
            try {
                //Create a JSON object to send to the server
                boolean compress = SettingsManager.getCompressImages(CreatePostActivity.this);
                for(int i =0; i < mReport.mAttachments.size(); i++) {
                    Attachment attachment = mReport.mAttachments.get(i);
                    if(compress) attachment.mFileData = mImages.get(i).asBase64Compressed(); else attachment.mFileData = mImages.get(i).asBase64(); //Get the actual data of the image
                }

                //Upload and send the message to the server
                JSONObject jObj = MessageBuilder.createReport(SessionManager.getAuthKey(CreatePostActivity.this), mReport.mGroupID, mReport.mFormID, mReport.mPublic, mReport.mRateable, mReport.mAnonymous, mReport.mReceiveOnLocation, mToggleEmailPost.isChecked(), mReport.mCommentAllowed, mReport.mTitle, mReport.mMessage, mReport.mLocation, mReport.mAttachments, mReport.mMultipleChoiceItems, mReport.mFormAnswers);
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), jObj).getResponseJSON();
            } catch(Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject jObj) {
            super.onPostExecute(jObj);

            // The static marker is cleared first, so the refreshed menu and thumbnail clicks treat
            // the screen as idle again.
            CreatePostActivity.mSendReport = null;

            hideProgressBar();
            enableInterface();
            updateMenu();

            //Validate the response and notify the user
            try {
                boolean OK = jObj.getBoolean("success");
                if(OK) {
                    // Only a response with "success" true deletes the stored draft and closes the
                    // screen with RESULT_OK; a false or missing flag keeps the draft and the
                    // screen open.
                    mDataSource.deleteTempReport(mReport.mReportID);
                    ToastWrapper.displayMessage(CreatePostActivity.this, R.string.message_sendreport_success, Toast.LENGTH_SHORT);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastWrapper.displayMessage(CreatePostActivity.this, R.string.message_sendreport_fail, Toast.LENGTH_SHORT);
                }
            } catch(Exception e) {
                ToastWrapper.displayMessage(CreatePostActivity.this, R.string.message_sendreport_fail, Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    // *********************************************************************************************
    // * LoadReportImages
    // * After this task has finished, the images will be displayed in the user interface
    // *********************************************************************************************
    private class LoadReportImages extends AsyncTask<Report, Integer, Report> {

        /**
         * When true, the restored draft is uploaded as soon as its images are loaded, unless
         * another upload already runs.
         */
        private boolean mSendWhenLoaded;

        /**
         * Filled on the background thread and merged into mImages only in onPostExecute, on the UI
         * thread.
         */
        private ArrayList<ImageAttachment> mLoadedImages = new ArrayList<>();

        /**
         * The flag is fixed per task; onCreate passes true only when no static upload is running.
         */
        LoadReportImages(boolean sendReport) {
            mSendWhenLoaded = sendReport;
        }

        @Override
        protected void onPreExecute() {
            // Locks the input and shows progress while images load. The menu is refreshed only
            // when a send will follow, though mSendReport is still null at this point.
            super.onPreExecute();

            hideKeyboard();
            disableInterface();
            displayProgressBar();
            if(mSendWhenLoaded) updateMenu();
        }

        @Override
        protected Report doInBackground(Report... params) {
            // Builds one image per draft attachment, in attachment order. An exception returns
            // null, but images loaded before it are kept and still added in onPostExecute.
            Report report = null;
            try {
                //Create an image attachment for every image the user has added to his temporary report
                for(Attachment attachment : params[0].mAttachments) {
                    Bitmap image = ImageHelper.getImageFromPath(attachment.mFileName);
                    ImageAttachment imageAttachment = new ImageAttachment();
                    imageAttachment.mImage = image;
                    imageAttachment.mImagePath = attachment.mFileName;
                    imageAttachment.mOriginalFileName = new File(attachment.mFileName).getName();
                    // Restored images are put in front of mImages in the draft's attachment
                    // order, keeping the index match the upload relies on.
                    mLoadedImages.add(imageAttachment);
                }
                report = params[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return report;
        }

        @Override
        protected void onPostExecute(Report report) {
            super.onPostExecute(report);

            // Images are added before the null check, so even a failed load leaves the images read
            // so far in mImages, but without thumbnails.
            mImages.addAll(0, mLoadedImages);

            if(report != null) {
                mReport = report;
                reportToInput();
                addImagesToLayout();

                // The draft is sent only when asked and when no upload has started meanwhile;
                // otherwise the screen is unlocked for editing.
                if(CreatePostActivity.mSendReport == null && mSendWhenLoaded) {
                    sendReport();
                } else {
                    hideProgressBar();
                    enableInterface();
                }
            } else {
                hideProgressBar();
                enableInterface();
            }
        }
    }
}
