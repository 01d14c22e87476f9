/*
 * Lets the user pick a group from a spinner and one of that group's forms, builds an input view
 * per form question, collects the answers, a location and image attachments into a Report,
 * validates them, and uploads the report as a JSON POST; it can also load and update the answers
 * of an existing form report. User actions flow through inputToReport (views into mReport), then
 * validateInput, then the sendReport or updateFormAnswers task, while reportToInput and
 * setFormAnswers carry mReport back into the views. The shared state is mReport, mImages, which
 * must stay index-aligned with mReport.mAttachments, the selected group and form, and the static
 * mSendReport, which is non-null while an upload runs and switches menus and taps into a sending
 * mode. Before each upload the report is stored as a temp report in the local data source and
 * deleted only on success, so an unfinished send is loaded and sent again on the next onCreate.
 */
package dalnevo.twentyfourcoms.library;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Form;
import dalnevo.twentyfourcoms.library.model.FormAnswer;
import dalnevo.twentyfourcoms.library.model.Group;
import dalnevo.twentyfourcoms.library.model.ImageAttachment;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class CreateFormActivity extends AppCompatActivity
{
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult; they only have
     * to differ from each other and from SELECT_LOCATION_ACTIVITY.
     */
    private static final int TAKE_PHOTO = 101;
    private static final int SELECT_ALBUM = 132;
    private final int SELECT_LOCATION_ACTIVITY = 155;
    /**
     * Being static, this outlives a single activity instance, so a new instance created while an
     * upload still runs sees it in onCreate and shows the progress bar and disabled spinner.
     * Non-null also selects the cancel-send menu and blocks the image preview dialog.
     */
    private static sendReport mSendReport;
    /**
     * Path of the file the camera app was told to write to. Being static, it is still readable in
     * onActivityResult even if this instance was recreated while the camera app was in front.
     */
    private static String mPhotoPath;
    /**
     * Only groups that are not awaiting authentication and have at least one form; the spinner
     * adapter is built from it. Stays null when the database read fails, and initGroups then
     * closes the activity.
     */
    private List<Group> mGroups;
    /**
     * Images shown in the preview strip. sendReport pairs mReport.mAttachments.get(i) with
     * mImages.get(i), so both lists must keep the same order and length.
     */
    private ArrayList<ImageAttachment> mImages = new ArrayList<>();
    private View mViewCardFormHolder;
    private View mViewHorizontalScrollView;
    private TextView mTextViewSelectedForm;
    private Form mSelectedForm;
    private Group mSelectedGroup;
    private Spinner mSpinnerSite;
    private Toolbar mToolBar;
    private LinearLayout mLayoutReportTemplate;
    private LinearLayout mLayoutImages;
    private Report mReport;
    private Button mButtonSend;
    private ToggleButton mToggleButtonPublic;
    private TwentyFourDataSource mDataSource;
    /**
     * Upper bound in bytes on the summed file sizes of all images, checked in
     * sendReport.onPreExecute before anything is uploaded.
     */
    private long mMaxImagesSize;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createform);

        this.mDataSource = TwentyFourDataSource.getInstance(this);

        // Filters the stored groups. A group still awaiting authentication is skipped, and so is a
        // group whose form list is empty, even if it is authenticated.
        List<Group> groups = getGroupsFromDatabase();
        if(groups!=null)
        {
            this.mGroups = new ArrayList<>();

            for(Group group: groups)
            {
                if(!group.mAwaitingAuthentication && group.mForms.size() > 0)
                {
                    this.mGroups.add(group);
                }
            }
        }

        // With compression on, the limit is 10,000,000 bytes, otherwise 4,000,000. Example: two
        // 2,500,000-byte photos sum to 5,000,000 and pass only when compression is on.
        if(SettingsManager.getCompressImages(this))
        {
            this.mMaxImagesSize = 10000000;
        }
        else
        {
            this.mMaxImagesSize = 4000000;
        }

        // Temp reports are the ones sendReport stored locally before uploading and that were never
        // deleted by a successful send.
        List<Report> reports = this.mDataSource.getTempReports();

        boolean loadingReport = false;

        // Every stored temp report is an unfinished send. The first one has its images loaded and
        // is sent again automatically; the others wait for a later start. While one is loading,
        // no fresh Report is created here; mReport stays null until the load finishes.
        for(Report report: reports)
        {
            loadingReport = true;

            //Load the images of this tempReport
            new LoadReportImages(true).execute(report);
            break;
        }

        //If we already have a report and no temp report is loading, load its images in a background task.
        if(mReport != null && !loadingReport)
        {
            new LoadReportImages(false).execute(mReport);
        }
        else if(mReport == null && !loadingReport)
        {
            // A fresh report gets an empty attachment list up front because reportToInput and
            // sendReport read mReport.mAttachments.size() without a null check.
            mReport = new Report();
            this.mReport.mAttachments = new ArrayList<>();
        }

        mLayoutReportTemplate = (LinearLayout)findViewById(R.id.linearLayoutForm);
        mLayoutImages = (LinearLayout)findViewById(R.id.layoutPhotos);
        mTextViewSelectedForm = (TextView)findViewById(R.id.textViewSelectedForm);
        mSpinnerSite = (Spinner)findViewById(R.id.spinnerSite);
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        mToggleButtonPublic = (ToggleButton)findViewById(R.id.toggleButtonPublic);
        mTextViewSelectedForm = (TextView)findViewById(R.id.textViewSelectedForm);
        mViewCardFormHolder = findViewById(R.id.cardview_form);
        mViewHorizontalScrollView = findViewById(R.id.horizontalScrollViewPhotos);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBarUploading);

        // Shared by the selected-form label and its caption. The form dialog lists the forms of
        // mSelectedGroup, so without a group only a message is shown.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mSelectedGroup == null)
                {
                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_nogroupselected, Toast.LENGTH_LONG);
                }
                else
                {
                    createSelectFormDialog().show();
                }
            }
        };

        mSpinnerSite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // mReport is null only while LoadReportImages is still running; its onPostExecute
                // later calls reportToInput, which moves the spinner to the report's group.
                if(mReport == null)
                {
                    return;
                }

                Group group = (Group)parent.getItemAtPosition(position);

                if(group != null)
                {
                    // The reset runs only on the first selection or when the chosen group differs
                    // from the report's group. Example: setGroupFromReport moves the spinner to
                    // group 7 while mReport.mGroupID is already 7 and mSelectedGroup is set, so
                    // the form and its answers stay.
                    if (mSelectedGroup == null || group.mGroupID != mReport.mGroupID)
                    {
                        mSelectedGroup = group;
                        mReport.mGroupID = group.mGroupID;

                        // Choosing a different group drops the old form, its views and the public
                        // toggle, because forms belong to a single group.
                        mReport.mFormID = 0;
                        mSelectedForm = null;
                        mTextViewSelectedForm.setText(R.string.label_selectaform);
                        mLayoutReportTemplate.removeAllViews();
                        mToggleButtonPublic.setVisibility(View.GONE);

                        // A group with exactly one form gets that form selected right away, so the
                        // user does not have to open the form dialog.
                        if (mSelectedGroup.mForms != null && mSelectedGroup.mForms.size() == 1)
                        {
                            Form form = mSelectedGroup.mForms.get(0);
                            if (form != null)
                            {
                                mSelectedForm = form;
                                formToInterface(mSelectedForm);

                                if (mSelectedForm.mID == mReport.mFormID)
                                {
                                    reportToInput();
                                }

                                mTextViewSelectedForm.setText(mSelectedForm.mDescription);
                            }
                        }

                        invalidateOptionsMenu();
                    }
                }
                else
                {
                    // A null item, such as a placeholder row that maps to no group, clears both
                    // selections and the template views.
                    mSelectedGroup = null;
                    mSelectedForm = null;
                    mReport.mGroupID = 0;
                    mReport.mFormID = 0;
                    mTextViewSelectedForm.setText(R.string.label_selectaform);
                    mLayoutReportTemplate.removeAllViews();
                    mToggleButtonPublic.setVisibility(View.GONE);
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        this.mTextViewSelectedForm.setOnClickListener(onClickListener);
        findViewById(R.id.textViewForm).setOnClickListener(onClickListener);

        // An upload started by an earlier instance is still running, so this instance starts in
        // the sending state.
        if(mSendReport != null)
        {
            displayProgressBar();
            disableInterface();
        }

        // The adapter must exist before reportToInput, because setGroupFromReport moves the
        // spinner selection; initGroups may already call finish here when no usable group exists.
        initGroups();
        initToolBar();
        reportToInput();

        // In edit mode the stored answers come from the server, and getFormAnswers fills them in
        // when its response arrives.
        if(isFormEdit())
        {
            getFormAnswers();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        InputHelper.setInputModeAdjustPan(this);

        InputHelper.hideKeyBoardOfViewWidthFocus(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        InputHelper.setInputModeResize(this);

        InputHelper.hideKeyBoard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Picks one of four edit menus or four create menus from the form's photo and location
        // requirements, or the cancel menu while sending. Example: in create mode, a form that
        // needs a photo but no location gets menu_createreport_photo; with no form selected, the
        // plain create menu is used.
        if(mSendReport == null)
        {
            if(isFormEdit())
            {
                if(mSelectedForm.mPhotoRequired && mSelectedForm.mLocationRequired)
                {
                    getMenuInflater().inflate(R.menu.menu_editform_photo_location, menu);
                }
                else if  (mSelectedForm.mLocationRequired)
                {
                    getMenuInflater().inflate(R.menu.menu_editform_location, menu);
                }
                else if(mSelectedForm.mPhotoRequired)
                {
                    getMenuInflater().inflate(R.menu.menu_editform_photo, menu);
                }
                else
                {
                    getMenuInflater().inflate(R.menu.menu_editform, menu);
                }
            }
            else if(mSelectedForm == null)
            {
                getMenuInflater().inflate(R.menu.menu_createreport, menu);
            }
            else if(mSelectedForm.mPhotoRequired && mSelectedForm.mLocationRequired)
            {
                getMenuInflater().inflate(R.menu.menu_createreport_photo_location, menu);
            }
            else if(mSelectedForm.mLocationRequired)
            {
                getMenuInflater().inflate(R.menu.menu_createreport_location, menu);
            }
            else if(mSelectedForm.mPhotoRequired)
            {
                getMenuInflater().inflate(R.menu.menu_createreport_photo, menu);
            }
            else
            {
                getMenuInflater().inflate(R.menu.menu_createreport, menu);
            }
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_cancelsend, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.menu_addphoto)
        {
            // Without any camera the album opens directly; otherwise a dialog lets the user choose
            // between album and camera.
            if(hasCamera())
            {
                displayAttachmentPicker();
            }
            else
            {
                openDeviceAlbum();
            }
        }
        else if(item.getItemId() == R.id.menu_send)
        {
            // The views are copied into mReport first, because validateInput checks
            // mReport.mLocation and mReport.mFormAnswers rather than the views.
            inputToReport();

            if(validateInput())
            {
                sendReport();
            }
        }
        else if(item.getItemId() == R.id.menu_addlocation)
        {
            if(isGooglePlayServiceAvailable())
            {
                // Saves the current answers into mReport before the map activity opens;
                // startSelectLocationActivity also reads mReport.mLocation to pass the current
                // point along.
                inputToReport();
                hideKeyboard();
                startSelectLocationActivity();
            }
            else
            {
                displayDownloadGooglePlayServicesDialog();
            }
        }
        else if(item.getItemId() == R.id.menu_cancelsend)
        {
            // Stops the upload and removes the temp report stored in sendReport.onPreExecute.
            // Resetting mReportID to 0 makes the next send's mReportID <= 0 check store the report
            // again.
            mSendReport.cancel(true);
            mSendReport = null;
            hideProgressBar();
            this.mDataSource.deleteTempReport(this.mReport.mReportID);
            this.mReport.mReportID = 0;
            enableInterface();
            enableSendButton();
            updateMenu();
        }
        else if(item.getItemId() == R.id.menu_save)
        {
            // In edit mode the answers are posted with updateForm instead of creating a new
            // report.
            inputToReport();

            if(validateInput())
            {
                updateForm();
            }
        }
        else if(item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initToolBar()
    {
        try
        {
            setSupportActionBar(this.mToolBar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on any database exception, which leaves mGroups null and makes initGroups close
     * the activity.
     */
    private List<Group> getGroupsFromDatabase()
    {
        List<Group> groups = null;

        try
        {
            groups = this.mDataSource.getGroups();
        }
        catch(Exception ex)
        {
        }

        return groups;
    }

    //Helpers
    private Dialog createSelectFormDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The item labels come from createFormNameArray in the order of mSelectedGroup.mForms, so
        // the clicked index "which" maps straight to a form.
        builder.setTitle(R.string.label_selectaform).setItems(createFormNameArray(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mSelectedForm = mSelectedGroup.mForms.get(which);
                formToInterface(mSelectedForm);

                // Stored answers are put back only when the chosen form is the report's form; any
                // other form starts with empty views.
                if(mSelectedForm.mID == mReport.mFormID)
                {
                    reportToInput();
                }

                mTextViewSelectedForm.setText(mSelectedForm.mDescription);
                invalidateOptionsMenu();
            }
        });

        return builder.create();
    }

    private boolean isGooglePlayServiceAvailable()
    {
        boolean available = false;

        try
        {
            // Any result other than SUCCESS, and any exception, counts as not available.
            available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        }
        catch(Exception ex)
        {
        }

        return available;
    }

    private void displayDownloadGooglePlayServicesDialog()
    {
        try
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.dialog_googleplayservicesnotavailable_title);
            builder.setMessage(R.string.dialog_googleplayservicesnotavailable_body);
            builder.setNeutralButton(R.string.button_ok, null);

            // Shown through runOnUiThread so the method can be called from any thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    builder.create().show();
                }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private String[] createFormNameArray()
    {
        // One entry per form, in list order, for the selection dialog.
        String[] forms = new String[this.mSelectedGroup.mForms.size()];

        int i = 0;
        for(Form form: this.mSelectedGroup.mForms)
        {
            forms[i] = form.mDescription;
            i += 1;
        }

        return  forms;
    }

    private void formToInterface(Form form)
    {
        // Rebuilds the whole template for the given form, replacing the views of any earlier form.
        this.mLayoutReportTemplate.removeAllViews();

        // The public toggle is offered only when the form allows both public and private reports;
        // otherwise inputToReport takes the form's mAllowPublic as the fixed value.
        if(form.mAllowPublic && form.mAllowPrivate)
        {
            this.mToggleButtonPublic.setVisibility(View.VISIBLE);
            this.mViewCardFormHolder.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mToggleButtonPublic.setVisibility(View.GONE);
            this.mViewCardFormHolder.setVisibility(View.GONE);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL );

        LayoutInflater inflater = LayoutInflater.from(this);

        for(SupplementaryQuestion question: form.mQuestions)
        {
            // Views for which QuestionBuilder returns null are left out; inputToReport and
            // setFormAnswers read each remaining child's tag as its SupplementaryQuestion.
            View questionView = QuestionBuilder.supplementaryQuestionToView(this, inflater, question);

            if(questionView != null)
            {
                layout.addView(questionView);
            }
        }

        // A new send button is made on each rebuild, so mButtonSend always points to the button of
        // the current form. It is added last and has no tag, so the tag loops skip it.
        mButtonSend = new Button(this);
        mButtonSend.setText(R.string.button_send);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputToReport();

                if(validateInput())
                {
                    sendReport();
                }
            }
        });

        mButtonSend.setLayoutParams(params);
        layout.addView(mButtonSend);

        // The tag is how inputToReport and setFormAnswers find this wrapper inside
        // mLayoutReportTemplate.
        layout.setTag("template");
        this.mLayoutReportTemplate.addView(layout);
    }

    /**
     * The task is kept in the static mSendReport, which the menu, image taps and onCreate use to
     * tell that a send is in progress.
     */
    private void sendReport()
    {
        disableInterface();
        mSendReport = new sendReport();
        mSendReport.execute();
    }

    private void getFormAnswers()
    {
        // Asks the server for the answers of the report with mReport.mReportID, authenticated with
        // the session key.
        new getFormAnswers().execute(MessageBuilder.getFormAnswers(SessionManager.getAuthKey(this), this.mReport.mReportID));
    }

    private void updateForm()
    {
        // Posts the current location, answers and attachments, plus the original file names queued
        // for removal in displayPictureDialog.
        new updateFormAnswers().execute(MessageBuilder.updateForm(SessionManager.getAuthKey(this),
                                                                  this.mReport.mReportID,
                                                                  this.mReport.mLocation,
                                                                  this.mReport.mFormAnswers,
                                                                  this.mReport.mAttachments,
                                                                  this.mReport.mAttachmentsToRemove));
    }

    private boolean isFormEdit()
    {
        // True only for an existing report with a form (mFormID > 0) whose owner is the signed-in
        // user; false when mReport is null.
        return this.mReport!=null?this.mReport.mFormID > 0 && this.mReport.mUserID == SessionManager.getUserID(this):false;
    }

    private boolean validateInput()
    {
        boolean result = false;

        // The spinner's current item must be a group; checks then run in order and stop at the
        // first failure with one message.
        Group site = (Group)mSpinnerSite.getSelectedItem();

        if(site==null)
        {
            ToastWrapper.displayMessage(this, R.string.message_sendreport_nogroup, Toast.LENGTH_SHORT);
        }
        else if(this.mSelectedForm == null)
        {
            ToastWrapper.displayMessage(this, R.string.message_sendreport_noformselected, Toast.LENGTH_SHORT);
        }
        else if(this.mSelectedForm.mLocationRequired && this.mReport.mLocation==null)
        {
            ToastWrapper.displayMessage(this, R.string.message_form_locationrequired, Toast.LENGTH_SHORT);
        }
        else if(this.mSelectedForm.mPhotoRequired && (this.mImages == null || this.mImages.size() == 0))
        {
            ToastWrapper.displayMessage(this, R.string.message_form_photorequired, Toast.LENGTH_SHORT);
        }
        else
        {
            result = true;

            //Do further validation based on supplementary questions
            if(this.mReport.mFormAnswers != null)
            {
                // Each question is matched with its answer by ID. A question with no answer entry
                // is not checked, and the first failing question returns false at once.
                for(SupplementaryQuestion question: this.mSelectedForm.mQuestions)
                {
                    for(FormAnswer answer: this.mReport.mFormAnswers)
                    {
                        if (question.mID == answer.mQuestionID)
                        {
                            if(question.mDataType.equals("checkbox"))
                            {
                                // A required checkbox fails when its answer is null, empty or
                                // "false". Example: an unticked required checkbox stored as
                                // "false" blocks sending.
                                if(question.isRequired() && (answer.mAnswer == null || answer.mAnswer.equals("false") || answer.mAnswer.isEmpty()))
                                {
                                    result = false;
                                    ToastWrapper.displayMessage(this, String.format(getString(R.string.message_formquestionrequired), question.mDescription), Toast.LENGTH_SHORT);
                                    return result;
                                }
                            }
                            else
                            {
                                if(question.isRequired() && (answer.mAnswer == null || answer.mAnswer.isEmpty()))
                                {
                                    result = false;
                                    ToastWrapper.displayMessage(this, String.format(getString(R.string.message_formquestionrequired), question.mDescription), Toast.LENGTH_SHORT);
                                    return result;
                                }

                                // A max length of -1 means no limit. Example: a max of 10 and a
                                // 12-character answer fail with the too-long message.
                                if(question.mDataType.equals("text") && answer.mAnswer != null && question.getMaxLength() != -1 && answer.mAnswer.length() > question.getMaxLength())
                                {
                                    result = false;
                                    ToastWrapper.displayMessage(this, String.format(getString(R.string.message_formquestiontolong), question.mDescription, question.getMaxLength()), Toast.LENGTH_LONG);
                                    return result;
                                }

                                // The minimum applies only to non-empty text, so an empty optional
                                // answer passes. Example: a min of 5 and the answer "abc" (length
                                // 3) fail; "" passes unless the question is required.
                                if(question.mDataType.equals("text") && question.getMinLength()!= -1 && answer.mAnswer != null &&  answer.mAnswer.length() > 0 && answer.mAnswer.length() < question.getMinLength())
                                {
                                    result = false;
                                    ToastWrapper.displayMessage(this, String.format(getString(R.string.message_formquestiontoshort), question.mDescription, question.getMinLength()), Toast.LENGTH_LONG);
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private void hideKeyboard()
    {
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private boolean hasCamera()
    {
        boolean result = false;

        try
        {
            // A device with only a front camera also counts as having a camera; any exception
            // counts as none.
            result = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
        catch (Exception ex)
        {
        }

        return result;
    }

    /**
     * Rebuilds answers and attachments from scratch on each call, so they always mirror the
     * current views and mImages instead of adding to earlier lists.
     */
    private void inputToReport()
    {
        if(mReport == null)
        {
            mReport = new Report();
        }

        ViewGroup viewGroup = (ViewGroup)mLayoutReportTemplate.findViewWithTag("template");

        if(this.mSelectedGroup != null)
        {
            this.mReport.mGroupID = this.mSelectedGroup.mGroupID;
            this.mReport.mGroupName = this.mSelectedGroup.mName;
            // Form reports carry no free-text message, so it is always cleared to an empty string.
            this.mReport.mMessage = "";

            if(this.mSelectedForm != null)
            {
                // Example: a form that allows only public reports gives mPublic true, whatever the
                // hidden toggle holds.
                if(mSelectedForm.mAllowPublic && mSelectedForm.mAllowPrivate)
                {
                    this.mReport.mPublic = this.mToggleButtonPublic.isChecked();
                }
                else
                {
                    this.mReport.mPublic = mSelectedForm.mAllowPublic;
                }

                //These options are never available for forms
                this.mReport.mAnonymous = false;
                this.mReport.mRateable = false;

                this.mReport.mFormID = this.mSelectedForm.mID;
                this.mReport.mFormAnswers = new ArrayList<>();

                int childCount = viewGroup.getChildCount();

                for(int i = 0; i < childCount;i++)
                {
                    // The answer is read from the question object kept as the view's tag, not from
                    // the widget itself.
                    SupplementaryQuestion question = (SupplementaryQuestion)viewGroup.getChildAt(i).getTag();

                    if(question!=null)
                    {
                        this.mReport.mFormAnswers.add(new FormAnswer(question.mID, question.mAnswer));
                    }
                }

                // Attachments are rebuilt in mImages order with the image path as file name, which
                // keeps them index-aligned with mImages for the base64 encoding in sendReport.
                this.mReport.mAttachments = new ArrayList<>(this.mImages.size());

                for(ImageAttachment image: this.mImages)
                {
                    Attachment attachment = new Attachment();
                    attachment.mFileName = image.mImagePath;
                    attachment.mExtension = image.getExtensionFromPath();

                    this.mReport.mAttachments.add(attachment);
                }


            }
        }
    }

    private void reportToInput()
    {
        // The group has to be set first, because setFormFromReport searches the forms of
        // mSelectedGroup.
        setGroupFromReport();
        setFormFromReport();

        if(this.mSelectedForm != null)
        {
            if(mSelectedForm.mAllowPrivate && mSelectedForm.mAllowPublic)
            {
                this.mToggleButtonPublic.setChecked(this.mReport.mPublic);
                this.mToggleButtonPublic.setVisibility(View.VISIBLE);
            }
            else
            {
                this.mToggleButtonPublic.setVisibility(View.GONE);
            }
        }

        if(this.mReport != null)
        {
            if(this.mReport.mAttachments.size() > 0)
            {
                this.mViewHorizontalScrollView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.mViewHorizontalScrollView.setVisibility(View.GONE);
            }
        }

        // The card holding the public toggle and the image strip is hidden only when both are
        // hidden.
        if(this.mViewHorizontalScrollView.getVisibility() == View.GONE && this.mToggleButtonPublic.getVisibility() == View.GONE)
        {
            this.mViewCardFormHolder.setVisibility(View.GONE);
        }
        else
        {
            this.mViewCardFormHolder.setVisibility(View.VISIBLE);
        }

        // Answers are filled in last, after setFormFromReport has rebuilt the question views they
        // go into.
        setFormAnswers();
    }

    private void setGroupFromReport()
    {
        if(this.mGroups!=null && this.mReport!=null)
        {
            // Spinner positions are list indexes plus one. Example: the third group (index 2) is
            // at position 3.
            for(int i=0;i<this.mGroups.size();i++)
            {
                Group group = this.mGroups.get(i);
                if(group.mGroupID == this.mReport.mGroupID)
                {
                    // setSelection is only called when the spinner is not already on that
                    // position.
                    if(this.mSpinnerSite.getSelectedItemPosition()!= (i+1))
                    {
                        this.mSpinnerSite.setSelection(i + 1);
                    }

                    // Assigned here and not left to the spinner listener, so setFormFromReport can
                    // use the group right away.
                    this.mSelectedGroup = group;
                    break;
                }
            }
        }
    }

    private void setFormFromReport()
    {
        if(mSelectedGroup!=null && mSelectedGroup.mForms!=null && this.mReport!=null)
        {
            for(int i=0;i<mSelectedGroup.mForms.size();i++)
            {
                Form form = mSelectedGroup.mForms.get(i);

                if(form.mID == this.mReport.mFormID)
                {
                    this.mSelectedForm = form;
                    this.mTextViewSelectedForm.setText(this.mSelectedForm.mDescription);
                    formToInterface(this.mSelectedForm);
                    break;
                }
            }
        }
    }

    /**
     * For each tagged question view, finds the answer with the same question ID and writes it both
     * into the question object and into the widget that matches the data type.
     */
    private void setFormAnswers()
    {
        ViewGroup viewGroup = (ViewGroup)mLayoutReportTemplate.findViewWithTag("template");

        if(viewGroup!=null && this.mReport!=null && this.mReport.mFormAnswers!=null)
        {
            View questionView;
            FormAnswer formAnswer;

            for(int i = 0; i<viewGroup.getChildCount(); i++)
            {
                questionView = viewGroup.getChildAt(i);
                formAnswer = null;
                SupplementaryQuestion question = (SupplementaryQuestion)questionView.getTag();

                if(question!=null)
                {
                    //Check if there is a formanswer
                    for(FormAnswer formAnswerCheck: this.mReport.mFormAnswers)
                    {
                        if(formAnswerCheck.mQuestionID == question.mID)
                        {
                            formAnswer = formAnswerCheck;
                            break;
                        }
                    }

                    if(formAnswer != null)
                    {
                        // Keeping it on the question means inputToReport reads the restored value
                        // even before the user touches the widget.
                        question.mAnswer = formAnswer.mAnswer;

                        if(question.mDataType.equals("text"))
                        {
                            EditText editTextValue = (EditText)questionView.findViewById(R.id.editTextValue);

                            if(editTextValue!=null)
                            {
                                editTextValue.setText(formAnswer.mAnswer);
                            }
                        }
                        else if(question.mDataType.equals("multiplechoice"))
                        {
                            TextView textViewAnswer = (TextView)questionView.findViewById(R.id.textViewAnswer);
                            textViewAnswer.setText(formAnswer.mAnswer);
                        }
                        else if(question.mDataType.equals("checkbox"))
                        {
                            CheckBox checkBoxValue = (CheckBox)questionView.findViewById(R.id.checkboxValue);

                            if(checkBoxValue != null)
                            {
                                // Only the exact string "true" ticks the box; any other value
                                // unticks it.
                                if (formAnswer.mAnswer.equals("true"))
                                {
                                    checkBoxValue.setChecked(true);
                                }
                                else
                                {
                                    checkBoxValue.setChecked(false);
                                }
                            }
                        }
                        else if(question.mDataType.equals("datetime"))
                        {
                            DatePicker datePickerValue = (DatePicker)questionView.findViewById(R.id.datePickerValue);
                            TimePicker timePickerValue = (TimePicker)questionView.findViewById(R.id.timePickerValue);
                            Calendar cal = Calendar.getInstance();
                            // Answers for date and time types are stored as seconds since the
                            // epoch; times 1000 gives the milliseconds Calendar needs. Example:
                            // 1,000 becomes 1,000,000 ms. Fields are read in the device's default
                            // time zone.
                            cal.setTimeInMillis(Long.parseLong(formAnswer.mAnswer) * 1000L);

                            if(datePickerValue!=null)
                            {
                                datePickerValue.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                            }

                            if(timePickerValue != null)
                            {
                                timePickerValue.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                timePickerValue.setCurrentMinute(cal.get(Calendar.MINUTE));
                            }
                        }
                        else if(question.mDataType.equals("date"))
                        {
                            DatePicker datePickerValue = (DatePicker)questionView.findViewById(R.id.datePickerValue);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(Long.parseLong(formAnswer.mAnswer) * 1000L);
                            if(datePickerValue!=null)
                            {
                                datePickerValue.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                            }
                        }
                        else if(question.mDataType.equals("time"))
                        {
                            TimePicker timePickerValue = (TimePicker)questionView.findViewById(R.id.timePickerValue);
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(Long.parseLong(formAnswer.mAnswer) * 1000L);

                            if(timePickerValue != null)
                            {
                                timePickerValue.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                                timePickerValue.setCurrentMinute(cal.get(Calendar.MINUTE));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Before any form has been built, mButtonSend is still null; the resulting exception is caught
     * and printed.
     */
    private void enableSendButton()
    {
        try
        {
            this.mButtonSend.setEnabled(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void disableSendButton()
    {
        try
        {
            this.mButtonSend.setEnabled(false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void displayAttachmentPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_attachmedia_title);
        // Index 0 of the option array opens the album; any other index starts the camera.
        builder.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(which == 0)
                {
                    openDeviceAlbum();
                }
                else
                {
                    dispatchTakePictureIntent();
                }

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void openDeviceAlbum()
    {
        // On API 23 and newer without storage permission, it only asks for permission and returns
        // without opening the picker; the picker opens on a later call once permission is granted.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
        }
        else
        {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_ALBUM);
        }
    }

    private void dispatchTakePictureIntent()
    {
        // Needs both storage and camera permission on API 23 and newer; if either one is missing,
        // both are requested and no camera starts.
        if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 104);
        }
        else
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes its full-size image to this file. Its path is kept in mPhotoPath
            // because the result intent is not read for the image.
            File photo = CameraHelper.getImageFile();
            mPhotoPath = photo.getPath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK)
                {
                    // Reads the image the camera wrote to the saved path. mSelectedFromAlbum false
                    // marks the file as this app's own, so removing the image deletes it.
                    String photoPath = mPhotoPath;
                    Bitmap yourSelectedImage = ImageHelper.getImageFromPath(photoPath);
                    ImageAttachment attachment = new ImageAttachment();
                    attachment.mImage = yourSelectedImage;
                    attachment.mSelectedFromAlbum = false;
                    attachment.mImagePath= photoPath;
                    attachment.mOriginalFileName = new File(photoPath).getName();
                    this.addPhoto(attachment);
                }
            break;

            case SELECT_ALBUM:
                if (resultCode == RESULT_OK)
                {
                    // Resolves the picked content Uri to a file path through the MediaStore DATA
                    // column; each row of the cursor becomes one attachment.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                    if(cursor!=null)
                    {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast())
                        {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String filePath = cursor.getString(columnIndex);
                            Bitmap yourSelectedImage = ImageHelper.getImageFromPath(filePath);
                            ImageAttachment attachment = new ImageAttachment();
                            attachment.mImage = yourSelectedImage;
                            attachment.mSelectedFromAlbum = true;
                            attachment.mImagePath = filePath;
                            attachment.mOriginalFileName = new File(filePath).getName();
                            this.addPhoto(attachment);
                            cursor.moveToNext();
                        }

                        cursor.close();
                    }
                }
            break;

            case SELECT_LOCATION_ACTIVITY:
                if (resultCode == RESULT_OK)
                {
                    LatLng location = SelectLocationActivity.parseResult(data);

                    // A null parse result keeps any location set earlier.
                    if(location!=null)
                    {
                        this.mReport.mLocation = location;
                    }
                }
                break;
        }

    }

    private void startSelectLocationActivity()
    {
        Intent intent = new Intent(this, SelectLocationActivity.class);

        if(mReport.mLocation != null)
        {
            intent.putExtra("latitude", this.mReport.mLocation.latitude);
            intent.putExtra("longitude", this.mReport.mLocation.longitude);
        }

        startActivityForResult(intent, SELECT_LOCATION_ACTIVITY);
    }

    /**
     * Only mImages and the strip change here; mReport.mAttachments picks the image up at the next
     * inputToReport.
     */
    public void addPhoto(ImageAttachment imageAttachment)
    {
        try
        {
            this.mImages.add(imageAttachment);
            addImageToInterface(imageAttachment);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void addImageToInterface(ImageAttachment imageAttachment)
    {
        this.mLayoutImages.addView(imageAttachmentToImageView(imageAttachment));
        this.mViewCardFormHolder.setVisibility(View.VISIBLE);
        this.mViewHorizontalScrollView.setVisibility(View.VISIBLE);
    }

    private void initGroups()
    {
        // With no usable group there is nothing to report on, so the activity closes.
        if(this.mGroups==null || this.mGroups.size()==0)
        {
            finish();
        }
        else
        {
            this.mSpinnerSite.setAdapter(new GroupSpinnerAdapter(this.mGroups, this));

            // A single group is preselected at position 1, the first group entry.
            if(this.mGroups.size() == 1)
            {
                mSpinnerSite.setSelection(1);
            }
        }
    }

    private ImageView imageAttachmentToImageView(final ImageAttachment imageAttachment)
    {
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(imageAttachment.mImage);

        // 115 dp square previews with a 5 dp left gap; on a density of 2.0 that is 230 px and 10
        // px.
        int imagePreviewSize = 115;
        int size = (int)dpToPx(imagePreviewSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = (int)dpToPx(5);

        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Taps are ignored during an upload, because doInBackground reads mImages by
                // attachment index and removing an image then would break that pairing.
                if(mSendReport==null)
                {
                    displayPictureDialog(imageAttachment);
                }
            }
        });

        return imageView;
    }

    private void addImagesToLayout()
    {
        // Rebuilds the strip from mImages and hides it when the list is empty.
        this.mLayoutImages.removeAllViews();

        if(this.mImages.size()==0)
        {
            this.mViewHorizontalScrollView.setVisibility(View.GONE);
        }
        else
        {
            this.mViewHorizontalScrollView.setVisibility(View.VISIBLE);
        }

        for(ImageAttachment imageAttachment: this.mImages)
        {
            this.mLayoutImages.addView(imageAttachmentToImageView(imageAttachment));
        }
    }

    private boolean removeFile(String path)
    {
        boolean deleted = false;

        try
        {
            File file = new File(path);
            // Returns false when the file was not deleted or an exception was caught.
            deleted = file.delete();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return deleted;
    }

    /**
     * Removes the first attachment whose file name equals the image path, and also deletes that
     * image from the stored temp report.
     */
    private void removeImageFromReport(String imageName)
    {
        int indexDelete = -1;

        for(int i=0;i<this.mReport.mAttachments.size();i++)
        {
            Attachment attachment = this.mReport.mAttachments.get(i);

            if(attachment.mFileName.equals(imageName))
            {
                indexDelete = i;
                break;
            }
        }

        if(indexDelete != -1)
        {
            this.mReport.mAttachments.remove(indexDelete);
        }

        this.mDataSource.deleteTempReportImage(imageName);
    }

    private void displayPictureDialog(final ImageAttachment image)
    {
        // Shows the full bitmap with OK, which only closes the dialog, and Remove.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));

        ImageView imageViewDisplay = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewDisplay.setImageBitmap(image.mImage);
        imageViewDisplay.setLayoutParams(params);

        builder.setView(imageViewDisplay);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.setNegativeButton(getString(R.string.button_remove), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                //Remove image from interface and global imagelist
                mImages.remove(image);

                //Delete the file only when it was not picked from the device album
                if(!image.mSelectedFromAlbum)
                {
                    removeFile(image.mImagePath);
                }

                removeImageFromReport(image.mImagePath);

                // In edit mode the original file name is queued so updateForm asks the server to
                // drop it; nothing is queued when the list is null.
                if(isFormEdit() && mReport.mAttachmentsToRemove!=null)
                {
                    mReport.mAttachmentsToRemove.add(image.mOriginalFileName);
                }

                // The strip is rebuilt from the shortened mImages list.
                addImagesToLayout();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private float dpToPx(float dp)
    {
        Resources r = getResources();
        // Example: 115 dp at a density of 2.0 gives 230 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    private void enableInterface()
    {
        try
        {
            // Only the group spinner is toggled; the form views and the image strip stay usable.
            this.mSpinnerSite.setEnabled(true);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void disableInterface()
    {
        try
        {
            this.mSpinnerSite.setEnabled(false);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void displayProgressBar()
    {
        try
        {
            // Posted through runOnUiThread so it can be called from any thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void hideProgressBar()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void updateMenu()
    {
        try
        {
            // Makes onCreateOptionsMenu run again so the menu follows the current form and the
            // send state.
            invalidateOptionsMenu();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the bitmaps for a report's attachments into mImages, then shows the report. With
     * mSendWhenLoaded true, it sends the report once loading finishes.
     */
    private class LoadReportImages extends AsyncTask<Report, Integer, Report>
    {
        private boolean mSendWhenLoaded;

        /**
         * Filled on the background thread and merged into mImages only in onPostExecute on the UI
         * thread.
         */
        private ArrayList<ImageAttachment> mLoadedImages = new ArrayList<>();

        LoadReportImages(boolean sendReport)
        {
            this.mSendWhenLoaded = sendReport;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            hideKeyboard();
            disableInterface();
            displayProgressBar();

            if(this.mSendWhenLoaded)
            {
                updateMenu();
            }
        }

        @Override
        protected Report doInBackground(Report... reports)
        {
            Report result = null;

            try
            {
                // Each attachment's file is decoded again from its path. If any step throws,
                // result stays null, but the images decoded before the failure are still added in
                // onPostExecute.
                for(Attachment attachment: reports[0].mAttachments)
                {
                    ImageAttachment image = new ImageAttachment();
                    image.mImage = ImageHelper.getImageFromPath(attachment.mFileName);
                    image.mImagePath = attachment.mFileName;
                    image.mOriginalFileName = new File(attachment.mFileName).getName();
                    mLoadedImages.add(image);
                }

                result = reports[0];
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Report result)
        {
            super.onPostExecute(result);

            // Loaded images go to the front of the list, ahead of any photos added while loading,
            // which matches the report's attachment order.
            mImages.addAll(0, mLoadedImages);

            if(result!=null)
            {
                mReport = result;
                reportToInput();
                addImagesToLayout();

                // Sends only when asked to and no other upload is already running; otherwise the
                // UI is unlocked for editing.
                if(mSendReport == null && this.mSendWhenLoaded)
                {
                    sendReport();
                }
                else
                {
                    hideProgressBar();
                    enableInterface();
                }
            }
            else
            {
                hideProgressBar();
                enableInterface();
            }
        }
    }

    /**
     * Posts the edited answers; on success it closes the activity with RESULT_OK.
     */
    private class updateFormAnswers extends AsyncTask<JSONObject, Integer, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            displayProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects)
        {
            JSONObject result = null;

            try
            {
                result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), jsonObjects[0]).getResponseJSON();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            hideProgressBar();

            try
            {
                // A null result from a failed request throws on getBoolean, and the catch shows
                // the same failure message.
                if(result.getBoolean("success"))
                {
                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_updateform_success, Toast.LENGTH_SHORT);
                    setResult(RESULT_OK, null);
                    finish();
                }
                else
                {
                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_updateform_fail, Toast.LENGTH_SHORT);
                }
            }
            catch(Exception ex)
            {
                ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_updateform_fail, Toast.LENGTH_SHORT);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored answers of the report being edited and shows them.
     */
    private class getFormAnswers extends AsyncTask<JSONObject, Integer, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            displayProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects)
        {
            JSONObject result = null;

            try
            {
                result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), jsonObjects[0]).getResponseJSON();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            hideProgressBar();

            try
            {
                if(result.getBoolean("success"))
                {
                    // The parsed answers replace any local ones, and reportToInput writes them
                    // into the question views.
                    mReport.mFormAnswers = JSONMessageParser.parseFormAnswers(result);
                    reportToInput();
                }
                else
                {
                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_getformanswers_fail, Toast.LENGTH_SHORT);
                }
            }
            catch(Exception ex)
            {
                ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_getformanswers_fail, Toast.LENGTH_SHORT);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uploads the report. Before each upload the report is stored as a temp report, and it is
     * deleted only after the server reports success, so a failed or interrupted send is picked up
     * in the next onCreate.
     */
    private class sendReport extends AsyncTask<JSONObject, Integer, JSONObject>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            disableSendButton();
            hideKeyboard();

            // Sums the file sizes of all images on disk. Example: with the 4,000,000-byte limit,
            // two 2,500,000-byte images sum to 5,000,000 and the send is refused.
            long fileSize = 0;

            for(ImageAttachment image: mImages)
            {
                File file = new File(image.mImagePath);
                fileSize += file.length();
            }

            if(fileSize > mMaxImagesSize)
            {
                ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_sendreport_imagestobig, Toast.LENGTH_LONG);
                // The state is reset here because AsyncTask calls onCancelled instead of
                // onPostExecute for a cancelled task.
                mSendReport = null;
                hideProgressBar();
                enableInterface();
                enableSendButton();
                updateMenu();
                cancel(true);
            }
            else
            {
                displayProgressBar();
                updateMenu();

                // Stored only when it has no local ID yet, so a resent temp report is not stored a
                // second time.
                if(mReport.mReportID <= 0)
                {
                    mDataSource.createTempReport(mReport);
                }
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects)
        {
            JSONObject result = null;

            try
            {
                boolean compressImages = SettingsManager.getCompressImages(CreateFormActivity.this);

                // Attachment i gets the data of mImages.get(i); this depends on inputToReport
                // having built the attachments in mImages order.
                for(int i=0;i<mReport.mAttachments.size();i++)
                {
                    Attachment attachment = mReport.mAttachments.get(i);

                    if(compressImages)
                    {
                        attachment.mFileData = mImages.get(i).asBase64Compressed();
                    }
                    else
                    {
                        attachment.mFileData = mImages.get(i).asBase64();
                    }
                }

                // Form reports are always sent with emailPost false.
                boolean emailPost = false;

                JSONObject msg = MessageBuilder.createReport(SessionManager.getAuthKey(CreateFormActivity.this),
                                                             mReport.mGroupID,
                                                             mReport.mFormID,
                                                             mReport.mPublic,
                                                             mReport.mRateable,
                                                             mReport.mAnonymous,
                                                             mReport.mReceiveOnLocation,
                                                             emailPost,
                                                             mReport.mCommentAllowed,
                                                             mReport.mTitle,
                                                             mReport.mMessage,
                                                             mReport.mLocation,
                                                             mReport.mAttachments,
                                                             mReport.mMultipleChoiceItems,
                                                             mReport.mFormAnswers);

                result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), msg).getResponseJSON();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            // Clears the sending state before checking the result, so the UI is usable again on
            // failure as well.
            mSendReport = null;
            hideProgressBar();
            enableInterface();
            enableSendButton();
            updateMenu();

            try
            {
                // A null result throws on getBoolean and ends in the failure message; the temp
                // report then stays stored for a later resend.
                if(result.getBoolean("success"))
                {
                    mDataSource.deleteTempReport(mReport.mReportID);

                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_sendreport_success, Toast.LENGTH_SHORT);
                    setResult(RESULT_OK, null);
                    finish();
                }
                else
                {
                    ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_sendreport_fail, Toast.LENGTH_SHORT);
                }
            }
            catch(Exception ex)
            {
                ToastWrapper.displayMessage(CreateFormActivity.this, R.string.message_sendreport_fail, Toast.LENGTH_SHORT);
                ex.printStackTrace();
            }
        }
    }
}
