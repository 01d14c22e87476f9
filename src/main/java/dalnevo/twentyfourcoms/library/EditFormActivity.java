/*
 * Edits the answers of a report's form that was submitted earlier, then sends the changes back to
 * the server. A caller hands the report in through the static setPost before the screen starts.
 * onCreate looks up the report's form, builds one view per question, then fetches the stored
 * answers in the background. When they arrive, getFormAnswers puts them into the shared report and
 * runs reportToInput again, which rebuilds and fills the views. Photos from the album or camera
 * and a picked location are collected along the way. Saving copies the views into the report
 * (inputToReport), checks required and length rules, then posts the update in the background and
 * closes on success.
 */
package dalnevo.twentyfourcoms.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.Form;
import dalnevo.twentyfourcoms.library.model.FormAnswer;
import dalnevo.twentyfourcoms.library.model.ImageAttachment;
import dalnevo.twentyfourcoms.library.model.Report;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Needs setPost to have been called first: onCreate reads mReport.mFormID straight away, and a
 * null report there throws a NullPointerException.
 */
public class EditFormActivity extends AppCompatActivity {


    /**
     * Static, so it is shared by every instance and outlives a single screen. setPost sets it, and
     * this class then changes it in place: answers, location, attachments to add and attachments
     * to remove.
     */
    private static Report mReport;

    private LinearLayout mLayoutReportTemplate;
    private TextView mTextViewPoster, mTextViewCreateDate;
    private Form mSelectedForm;
    private Button mButtonSave;
    private TwentyFourDataSource mDataSource;
    /**
     * Passed to every image loader as its store-files flag.
     */
    private boolean mStoreImages;
    /**
     * Base URL for attachment files, given to the thumbnail loaders.
     */
    private String mReportImagePath;
    private ToggleButton mToggleButtonPublic;
    private ImageView mImageViewProfilePhoto;
    private LinearLayout mLayoutImages;
    private View mViewHorizontalScrollView;
    /**
     * Photos picked in this session plus those reloaded from mAttachmentsToAdd. updateFormAnswers
     * pairs entry x of mAttachmentsToAdd with entry x here, and inputToReport builds that list
     * from this one in the same order, so the two orders must stay in step.
     */
    private ArrayList<ImageAttachment> mImages = new ArrayList<>();
    /**
     * Request codes that let onActivityResult tell the album, camera and location results apart.
     */
    private static final int TAKE_PHOTO = 101;
    private static final int SELECT_ALBUM = 132;
    /**
     * Set just before the camera starts and read back when the TAKE_PHOTO result arrives.
     */
    private static String mPhotoPath;
    private ProgressBar mProgressBar;
    /**
     * Byte limit checked in updateFormAnswers against the summed on-disk sizes of mImages.
     */
    private long mMaxImagesSize;
    private Toolbar mToolBar;
    private View mCardForm;
    /**
     * Request code for the location picker, matched in onActivityResult.
     */
    private final int SELECT_LOCATION_ACTIVITY = 123;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editform);

        //Get our database datasource
        mDataSource = TwentyFourDataSource.getInstance(this);

        //Check if we have to download images
        mStoreImages = SettingsManager.getStoreFiles(this);

        //initialize the image path
        mReportImagePath = URLManager.getPostAttachmentURL();

        // With compression on, the limit is 10,000,000 bytes; with it off, 4,000,000. The check
        // compares against file sizes before any compression, so three 2,000,000-byte photos
        // (6,000,000 in all) pass only when compression is on.
        if(SettingsManager.getCompressImages(this)) {
            mMaxImagesSize = 10000000; //10MB
        } else {
            mMaxImagesSize = 4000000; //4MB
        }

        mLayoutReportTemplate = (LinearLayout)findViewById(R.id.linearLayoutForm);
        mLayoutImages = (LinearLayout)findViewById(R.id.layoutPhotos);
        mTextViewPoster = (TextView)findViewById(R.id.textViewPoster);
        mTextViewCreateDate = (TextView)findViewById(R.id.textViewCreateDate);
        mImageViewProfilePhoto = (ImageView)findViewById(R.id.imageViewProfilePicture);
        mButtonSave = (Button)findViewById(R.id.buttonSave);
        mViewHorizontalScrollView = findViewById(R.id.horizontalScrollViewPhotos);
        mToggleButtonPublic = (ToggleButton)findViewById(R.id.toggleButtonPublic);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBarUploading);
        mToolBar = (Toolbar)findViewById(R.id.toolbar);
        mCardForm = findViewById(R.id.cardview_form);

        //Get the form
        mSelectedForm = mDataSource.getForm(mReport.mFormID);

        // Order matters: reportToInput first shows whatever answers the report already holds.
        // getFormAnswers then fetches the server's answers and, on success, runs reportToInput
        // again.
        initToolBar();
        reportToInput();
        getFormAnswers();


    }

    @Override
    public void onPause() {
        // Restores pan mode and hides the keyboard so the resize mode set in onResume stays
        // limited to this screen.
        super.onPause();

        //Put the keyboard back in default (adjust pan) mode
        InputHelper.setInputModeAdjustPan(this);

        //Make sure the keyboard is hidden
        InputHelper.hideKeyBoardOfViewWidthFocus(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Make the interface resize with the keyboard and hide the keyboard
        InputHelper.setInputModeResize(this);
        InputHelper.hideKeyBoard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks one of four menus from the two form flags. For example, photo required but not
        // location gives menu_editform_photo. onOptionsItemSelected reacts only to items that the
        // chosen menu contains.
        if (mSelectedForm.mPhotoRequired && mSelectedForm.mLocationRequired) {
            getMenuInflater().inflate(R.menu.menu_editform_photo_location, menu);
        } else if (mSelectedForm.mLocationRequired){
            getMenuInflater().inflate(R.menu.menu_editform_location, menu);
        } else if (mSelectedForm.mPhotoRequired){
            getMenuInflater().inflate(R.menu.menu_editform_photo, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_editform, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_addphoto) {
            displayAttachmentPicker();
        } else if (item.getItemId() == R.id.menu_addlocation) {
            // Stores the current field values in mReport before leaving for the picker, so edits
            // made so far are kept in the shared report.
            inputToReport();
            hideKeyboard();
            startSelectLocationActivity();
        }else if(item.getItemId() == R.id.menu_save) {
            // Same path as the in-form save button: read views, validate, then disable the button
            // so a second tap cannot start another upload while one is running.
            inputToReport();
            if(validateInput()) {
                disableSaveButton();
                updateForm();
            }
        } else if(item.getItemId() == android.R.id.home) {
            // Home closes the screen without saving.
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Synchronized static setter. It must run before the activity starts, because onCreate reads
     * the report at once.
     */
    public static synchronized void setPost(Report report) {
        mReport = report;
    }


    /**
     * Starts the select location activity
     */
    private void startSelectLocationActivity() {
        Intent intentSelectLocation = new Intent(this, SelectLocationActivity.class);

        //Check if we have a location
        if(mReport.mLocation != null) {
            intentSelectLocation.putExtra("latitude", mReport.mLocation.latitude);
            intentSelectLocation.putExtra("longitude", mReport.mLocation.longitude);
        }

        startActivityForResult(intentSelectLocation, SELECT_LOCATION_ACTIVITY);
    }


    /**
     * Initializes the Toolbar
     */
    private void initToolBar() {
        // Any failure is only printed, and the screen carries on without an up button.
        try {
            setSupportActionBar(mToolBar);
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the Form to the interface
     * @param form Form
     */
    private void formToInterface(Form form) {

        //Remove all views
        mLayoutReportTemplate.removeAllViews();


        //Should we display public and private toggle button
        if(form.mAllowPublic && form.mAllowPrivate) {
            mToggleButtonPublic.setVisibility(View.VISIBLE);
        } else {
            mToggleButtonPublic.setVisibility(View.GONE);
        }

        //Create the new layout
        LinearLayout template = new LinearLayout(this);
        template.setOrientation(LinearLayout.VERTICAL);
        View questionView;

        //Inflate a layout view
        LayoutInflater inflater = LayoutInflater.from(this);

        //loop through the fields and add them to the interface
        for(SupplementaryQuestion question : form.mQuestions) {
            //Get the view
            questionView = QuestionBuilder.supplementaryQuestionToView(this, inflater, question);

            if(questionView != null){
                template.addView(questionView);
            }
        }

        //Add a save button at the end
        mButtonSave = new Button(this);
        mButtonSave.setText(R.string.button_save);
        LinearLayout.LayoutParams saveButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputToReport();
                if (validateInput()) {
                    disableSaveButton();
                    updateForm();
                }
            }
        });
        mButtonSave.setLayoutParams(saveButtonParams);

        template.addView(mButtonSave);
        // inputToReport and setFormAnswers find the question list by this tag.
        template.setTag("template");
        mLayoutReportTemplate.addView(template);

    }



    /**
     * Retrieve the form answers
     */
    private void getFormAnswers() {
        // The request carries the session's auth key and the report ID. The reply is handled in
        // the getFormAnswers task's onPostExecute.
        new getFormAnswers().execute(MessageBuilder.getFormAnswers(SessionManager.getAuthKey(this),
                mReport.mReportID));
    }

    /**
     * Update the form
     */
    private void updateForm() {
        new updateFormAnswers().execute();
    }

    /**
     * Checks every form question against each answer with the same question ID. It shows a toast
     * and returns false at the first rule broken. If the form or the answer list is null, nothing
     * is checked and the result is true. Example: a text question with minimum length 3 and answer
     * "ab" fails as too short. The same question with maximum 10 and an 11-character answer fails
     * as too long.
     */
    private boolean validateInput() {

        if(mSelectedForm != null && mReport.mFormAnswers != null) {
            //Get all the supplementary question answers from the report
            for(SupplementaryQuestion question : mSelectedForm.mQuestions) {
                for(FormAnswer formAnswer : mReport.mFormAnswers) {
                    if(question.mID == formAnswer.mQuestionID) {

                        //Check if the answer is not null or its emtpy
                        if (question.mDataType.equals("checkbox")) {
                            // A required checkbox counts as unanswered when it is null, empty or
                            // exactly "false". Any other text passes.
                            if(question.isRequired() && (formAnswer.mAnswer == null || formAnswer.mAnswer.equals("false") || formAnswer.mAnswer.isEmpty())) {
                                ToastWrapper.displayMessage(this,String.format(getString(R.string.message_formquestionrequired),
                                        question.mDescription), Toast.LENGTH_SHORT);
                                return false;
                            }
                        } else {
                            if (question.isRequired() && (formAnswer.mAnswer == null || formAnswer.mAnswer.isEmpty())) {
                                ToastWrapper.displayMessage(this, String.format(getString(R.string.message_formquestionrequired),
                                        question.mDescription), Toast.LENGTH_SHORT);
                                return false;
                            }

                            // A maximum of -1 means no limit. A null answer is skipped here,
                            // because the required check above has already dealt with it.
                            if (question.mDataType.equals("text") &&
                                    formAnswer.mAnswer != null &&
                                    question.getMaxLength() != -1) {
                                //Check the length of the field
                                if (formAnswer.mAnswer.length() > question.getMaxLength()) {
                                    ToastWrapper.displayMessage(this,
                                            String.format(getString(R.string.message_formquestiontolong),
                                                    question.mDescription, question.getMaxLength()), Toast.LENGTH_LONG);
                                    return false;
                                }
                            }

                            // Unlike the maximum check, a null answer fails the minimum even when
                            // the question is not required, because the null test sits inside this
                            // condition.
                            if (question.mDataType.equals("text") &&
                                    question.getMinLength() != -1) {
                                //Check the length of the field
                                if ((formAnswer.mAnswer == null) || formAnswer.mAnswer.length() < question.getMinLength()) {
                                    ToastWrapper.displayMessage(this,
                                            String.format(getString(R.string.message_formquestiontoshort),
                                                    question.mDescription, question.getMinLength()), Toast.LENGTH_LONG);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Hide the keyboard
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        // Hides the keyboard only when some view has focus, since hiding needs that view's window
        // token.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Gets the input and pushes it into a Report Object
     */
    private void inputToReport() {


        // Creates an empty report if none is set, so the field assignments below have an object to
        // write into.
        if(mReport == null) {
            mReport = new Report();
        }

        //Get the template
        ViewGroup template = (ViewGroup)mLayoutReportTemplate.findViewWithTag("template");

        //Because the original message is a requirement, create an empty one
        mReport.mMessage = "";

        SupplementaryQuestion question;
        if(mSelectedForm != null) {

            // With both options allowed, the toggle decides. Otherwise the form's mAllowPublic
            // does: public-only gives true and private-only gives false.
            if(mSelectedForm.mAllowPublic && mSelectedForm.mAllowPrivate) {
                mReport.mPublic = mToggleButtonPublic.isChecked();
            } else {
                mReport.mPublic = mSelectedForm.mAllowPublic;
            }

            mReport.mAnonymous = false;
            mReport.mRateable = false;
            mReport.mFormID = mSelectedForm.mID;
            // Rebuilt from scratch on every call, so answers read from the server are replaced by
            // what the views' tag objects hold now.
            mReport.mFormAnswers = new ArrayList<>();

            //Get all the supplementary questions from the views
            for(int x = 0; x < template.getChildCount() - 1; x++) { //-1 for the button

                question = (SupplementaryQuestion)template.getChildAt(x).getTag();
                mReport.mFormAnswers.add(new FormAnswer(question.mID, question.mAnswer));
            }

            //Fill the attachments
            mReport.mAttachmentsToAdd = new ArrayList<>(mImages.size());
            for(ImageAttachment image : mImages) {
                Attachment attachment = new Attachment();
                attachment.mFileName = image.mImagePath;
                attachment.mExtension = image.getExtensionFromPath();
                mReport.mAttachmentsToAdd.add(attachment);
            }

        }

    }

    /**
     * Creates new views based on the report fields and adds them to the layout
     */
    private void reportToInput() {


        //Set the publicity toggle button status
        if(mSelectedForm != null && mSelectedForm.mAllowPrivate && mSelectedForm.mAllowPublic) {
            mToggleButtonPublic.setChecked(mReport.mPublic);
        }

        //Create the poster text of the form
        mTextViewPoster.setText(String.format("%s @ %s", mReport.mUserName, mReport.mGroupName));

        mTextViewCreateDate.setText(new DateHelper().getDateString(mReport.mCreateDate));

        //Get the profile photo in the background
        new IconLoader(mReport, mImageViewProfilePhoto, true,
                mReport.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //Add the form to the interface
        formToInterface(mSelectedForm);

        //Set the form answers
        setFormAnswers();

        // Decodes the report's pending attachment files in the background and then redraws the
        // photo strip.
        new LoadReportImages().execute(mReport);
    }

    /**
     * Sets the appropiate answers to the form fields
     */
    private void setFormAnswers() {

        //get the template
        ViewGroup template = (ViewGroup)mLayoutReportTemplate.findViewWithTag("template");

        if(template != null) {
            View questionView;
            SupplementaryQuestion question;

            // Without a report or answer list, the views stay as formToInterface built them.
            if(mReport != null && mReport.mFormAnswers != null) {

                //Loop through all the question fields
                for(int x = 0; x < template.getChildCount(); x++) {

                    //Get the question view
                    questionView = template.getChildAt(x);
                    FormAnswer formAnswerMatch = null;
                    // The save button has no tag, so it yields null here and is skipped.
                    question = (SupplementaryQuestion)questionView.getTag();

                    if(question != null) {

                        //Find the matching form answer
                        for(FormAnswer formAnswer : mReport.mFormAnswers) {

                            // The first answer with a matching question ID wins, and any later
                            // duplicates are ignored.
                            if(formAnswer.mQuestionID == question.mID) {
                                formAnswerMatch = formAnswer;
                                break;
                            }
                        }

                        if(formAnswerMatch != null) {

                            //Save the answer in the question object
                            question.mAnswer = formAnswerMatch.mAnswer;

                            if(question.mDataType.equals("text")) {

                                //Get the text view
                                EditText editTextValue = (EditText)questionView.findViewById(R.id.editTextValue);

                                //Set the answer
                                if(editTextValue != null) {
                                    editTextValue.setText(formAnswerMatch.mAnswer);
                                }
                            } else if (question.mDataType.equals("multiplechoice")) {
                                TextView textViewAnswer = (TextView)questionView.findViewById(R.id.textViewAnswer);
                                //Set the answer
                                textViewAnswer.setText(formAnswerMatch.mAnswer);

                            } else if(question.mDataType.equals("checkbox")) {

                                //Get the check box
                                CheckBox checkBoxValue = (CheckBox)questionView.findViewById(R.id.checkboxValue);

                                //Set the answer
                                if(checkBoxValue != null) {
                                    // Only the exact string "true" checks the box. Anything else,
                                    // including null, clears it.
                                    if("true".equals(formAnswerMatch.mAnswer)) {
                                        checkBoxValue.setChecked(true);
                                    } else {
                                        checkBoxValue.setChecked(false);
                                    }
                                }

                            } else if(question.mDataType.equals("datetime") && formAnswerMatch.mAnswer != null && !formAnswerMatch.mAnswer.isEmpty()) {
                                //Get the date and time picker
                                DatePicker datePickerValue = (DatePicker)questionView.findViewById(R.id.datePickerValue);
                                TimePicker timePickerValue = (TimePicker)questionView.findViewById(R.id.timePickerValue);

                                //Get the int values
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(Long.parseLong(formAnswerMatch.mAnswer) * 1000);

                                //Set the date
                                if(datePickerValue != null) {
                                    // Calendar.MONTH is zero-based, like DatePicker's month
                                    // argument, so the month is passed on without adjustment.
                                    datePickerValue.updateDate(calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                }

                                //Set the time
                                if(timePickerValue != null) {
                                    timePickerValue.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                    timePickerValue.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                }

                            } else if (question.mDataType.equals("date") && formAnswerMatch.mAnswer != null && !formAnswerMatch.mAnswer.isEmpty()) {
                                //Get the date picker
                                DatePicker datePickerValue = (DatePicker)questionView.findViewById(R.id.datePickerValue);

                                //Get the int values
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(Long.parseLong(formAnswerMatch.mAnswer) * 1000);

                                //Set the date
                                if(datePickerValue != null) {
                                    datePickerValue.updateDate(calendar.get(Calendar.YEAR),
                                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                }
                            } else if (question.mDataType.equals("time") && formAnswerMatch.mAnswer != null && !formAnswerMatch.mAnswer.isEmpty()) {

                                //Get the time picker
                                TimePicker timePickerValue = (TimePicker)questionView.findViewById(R.id.timePickerValue);

                                //Get the int values
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(Long.parseLong(formAnswerMatch.mAnswer) * 1000);

                                //Set the time
                                if(timePickerValue != null) {
                                    timePickerValue.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                    timePickerValue.setCurrentMinute(calendar.get(Calendar.MINUTE));
                                }

                            }
                        }
                    }
                }
            }

        }
    }



    /**
     * Converts an attachment to a ImageView
     * @param attachment Attachment
     * @return ImageView
     */
    private ImageView attachmentToImageView(final Attachment attachment) {

        //Create the ImageView
        ImageView imageView = new ImageView(this);
        // Builds a 75dp square tile for an attachment that is already on the server. The
        // thumbnail's cache and file name is "thumb_" plus the server file name: it is taken from
        // the local cache when present and otherwise loaded by ImageLoad. Attachments that are not
        // images show a file-type icon, and tapping them does nothing.
        if(attachment.isImage()) {

            Bitmap image;
            String filename = "thumb_" + attachment.mServerFileName;

            //Try to get the image from the cache
            image = FileCacher.getPostPicture(this, filename);
            if(image != null) {
                //Display the image
                imageView.setImageBitmap(image);
            } else {
                //Create a loading image
                ImageLoad imageLoad = new ImageLoad(mReportImagePath, imageView, null,
                        filename, ImageLoad.POST, mStoreImages, false, false);

                //Load the thumbnail photo
                imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(this), filename));
            }
        } else {
            imageView.setImageResource(attachment.getFileTypeIcon());
        }

        int widthHeight = (int)DpToPix.dpToPx(this, 75);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        layoutParams.leftMargin = (int)DpToPix.dpToPx(this, 5);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(attachment.isImage()) {

                    //Check if we need to download the picture or its already ready to be displayed
                    Bitmap postImage  = FileCacher.getPostPicture(EditFormActivity.this,  "thumb_" + attachment.mServerFileName);
                    if(postImage == null) {
                        displayPictureDialogDownload(attachment);
                    } else {
                        displayPictureDialog(attachment);
                    }
                }
            }
        });
        return imageView;

    }

    /**
     * Displays the image picker to the user
     */
    private void displayAttachmentPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_attachmedia_title);
        // Choice 0 opens the album and any other index opens the camera, so the order in
        // array_attachmentpicker must match.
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

    /**
     * Starts an intent to select a image from the photo gallery
     */
    private void openDeviceAlbum() {

        // From API 23 on, storage access is a runtime permission. If it has not been granted, only
        // the request is made and the picker is not opened on this call, so the user has to choose
        // again.
        if(Build.VERSION.SDK_INT >= 23) {

            //Check if we have permission
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
            } else {
                //Create an intent to get a photo from the album
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_ALBUM);
            }

        } else {
            //No permission needed
            //Create an intent to get a photo from the album
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_ALBUM);
        }

    }

    /**
     * Starts a intent to take a picture with the device camera
     */
    private void dispatchTakePictureIntent() {
        //Check permissions
        if(Build.VERSION.SDK_INT >= 23) {

            //Check if we have permission
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 104);
            } else {

                // Create new Intent to take a picture
                Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app to write the full image to this file. The
                // result Intent then does not name the file, so its path is kept in mPhotoPath for
                // onActivityResult.
                File photoFile = CameraHelper.getImageFile();

                //Remember where the photo will be stored
                mPhotoPath = photoFile.getPath();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TAKE_PHOTO);

            }

        } else {
                // Create new Intent to take a picture
                Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                File photoFile = CameraHelper.getImageFile();

                //Remember where the photo will be stored
                mPhotoPath = photoFile.getPath();

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ImageAttachment imageAttachment;
        switch (requestCode) {
            case SELECT_ALBUM:

                if(resultCode == RESULT_OK) {
                    // When an Image is picked
                    Uri selectedImage = data.getData();
                    // Get the cursor
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };


                    // Reads the DATA column, the file path, for the chosen content URI. Each row
                    // returned becomes one photo, usually just one.
                    Cursor cursor = getContentResolver().query(
                            selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    //Loop through all the images

                    while(!cursor.isAfterLast()) {

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imgDecodableString = cursor.getString(columnIndex);
                        Bitmap yourSelectedImage = ImageHelper.getImageFromPath(imgDecodableString);

                        imageAttachment = new ImageAttachment();
                        imageAttachment.mImage = yourSelectedImage;
                        // Marked as taken from the album so that removing it later never deletes
                        // the user's own file.
                        imageAttachment.mSelectedFromAlbum = true; //Do not delete
                        imageAttachment.mImagePath = imgDecodableString;

                        //Get the file name from the path
                        imageAttachment.mOriginalFileName = new File(imgDecodableString).getName();

                        addPhoto(imageAttachment);

                        cursor.moveToNext();
                    }

                    cursor.close();

                }
                break;
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {

                    // The camera result only reports success; the file's location comes from the
                    // path stored before the camera started.
                    String imgDecodableString = mPhotoPath;
                    Bitmap yourSelectedImage = ImageHelper.getImageFromPath(imgDecodableString);

                    imageAttachment = new ImageAttachment();
                    imageAttachment.mImage = yourSelectedImage;
                    // Marked as a camera photo, so removing it in the preview dialog also deletes
                    // the file from disk.
                    imageAttachment.mSelectedFromAlbum = false;
                    imageAttachment.mImagePath = imgDecodableString;

                    //Get the file name from the path
                    imageAttachment.mOriginalFileName = new File(imgDecodableString).getName();

                    addPhoto(imageAttachment);

                }
                break;

            case SELECT_LOCATION_ACTIVITY:
                if(resultCode == RESULT_OK) {
                    LatLng selectedLocation = SelectLocationActivity.parseResult(data);
                    // A cancelled or empty pick leaves the report's current location unchanged.
                    if(selectedLocation != null) {
                        mReport.mLocation = selectedLocation;
                    }
                }
                break;
        }
    }

    /**
     * Adds a attachment to the photos layout
     * @param imageAttachment ImageAttachment
     */
    public void addPhoto(ImageAttachment imageAttachment) {

        // Adds to the list first, then to the strip. Any failure is only printed.
        try {

            //Add to the local images list
            mImages.add(imageAttachment);

            //Add the image to the interface
            addImageToInterface(imageAttachment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a image to the interface
     *
     * @param imageAttachment ImageAttachment
     */
    public void addImageToInterface(ImageAttachment imageAttachment) {
        mLayoutImages.addView(imageAttachmentToImageView(imageAttachment));
        // At least one image now exists, so the card and the photo strip are always made visible
        // here.
        mCardForm.setVisibility(View.VISIBLE);
        mViewHorizontalScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Converts a image attachment to an ImageView
     * @param imageAttachment ImageAttachment
     * @return ImageView
     */
    private ImageView imageAttachmentToImageView(final ImageAttachment imageAttachment) {

        //Create the ImageView
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(imageAttachment.mImage);


        // Local photos get 115dp tiles and server thumbnails 75dp ones; both have a 5dp left
        // margin.
        int widthHeight = (int)DpToPix.dpToPx(this  , 115);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        layoutParams.leftMargin = (int)DpToPix.dpToPx(this, 5);
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayPictureDialog(imageAttachment);
            }
        });
        return imageView;
    }

    /**
     * Adds all the images to a layout
     */
    private void addImagesToLayout() {
        // Rebuilds the whole strip: local photos first, then the server attachments still in
        // mReport.mAttachments. The removal dialogs call this after each change.
        mLayoutImages.removeAllViews();

        for(ImageAttachment imageAttachment : mImages) {
            mLayoutImages.addView(imageAttachmentToImageView(imageAttachment));
        }

        for(Attachment attachment : mReport.mAttachments) {
            mLayoutImages.addView(attachmentToImageView(attachment));
        }

        //Show or hide the scroll view
        if(mImages.size() == 0 && mReport.mAttachments.size() == 0) {
            mViewHorizontalScrollView.setVisibility(View.GONE);
        } else {
            mViewHorizontalScrollView.setVisibility(View.VISIBLE);
        }


        //Should we show the card
        if((mToggleButtonPublic.getVisibility() == View.GONE) && (mViewHorizontalScrollView.getVisibility() == View.GONE)) {
            mCardForm.setVisibility(View.GONE);
        } else {
            mCardForm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes a file from the hard drive
     * @param path String
     * @return boolean
     */
    private boolean removeFile(String path) {

        // Returns the result of File.delete: false when the file does not exist, cannot be
        // deleted, or an exception is thrown and printed.
        boolean success = false;

        try {
            File file = new File(path);
            success = file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Removes a image from the report object
     * @param imageName String
     */
    private void removeImageFromReport(String imageName) {

        //Loop through all the attachments
        int indexDelete = -1;
        for(int x = 0; x < mReport.mAttachments.size(); x++) {
            Attachment attachment = mReport.mAttachments.get(x);
            if(attachment.mFileName.equals(imageName)) {
                indexDelete = x;
                break;
            }
        }

        //Did we find a image attachment
        if(indexDelete != -1) {
            //Remove the attachment from the report
            mReport.mAttachments.remove(indexDelete);
        }

        //Remove the temp image as well
        mDataSource.deleteTempReportImage(imageName);
    }

    /**
     * Displays the picture options to the user
     * @param attachment Attachment
     */
    private void displayPictureDialog(final Attachment attachment) {
        //Display a dialog with the image
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppTheme));

        // Preview for an attachment already on the server, showing its thumbnail from the cache or
        // loading it.
        ImageView imageViewDisplay = new ImageView(this);

        LinearLayout.LayoutParams imageViewDisplayParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        String filename = "thumb_" + attachment.mServerFileName;

        //Take the image from the cache or load it in the background with a image loader
        Bitmap postImage = FileCacher.getPostPicture(this,  filename);
        if(postImage != null) {
            imageViewDisplay.setImageBitmap(postImage);
        } else {
            //Create a loading image
            ImageLoad imageLoad = new ImageLoad(mReportImagePath, imageViewDisplay, null,
                    filename, ImageLoad.POST, mStoreImages, false, false);

            //Load the thumbnail photo
            imageLoad.loadImage(MessageBuilder.getFile(SessionManager.getAuthKey(this), filename));
        }

        imageViewDisplay.setLayoutParams(imageViewDisplayParams);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setView(imageViewDisplay);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.setNegativeButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Remove the images from the cache
                FileCacher.removePostPicture(EditFormActivity.this, attachment.mServerFileName);
                FileCacher.removePostPicture(EditFormActivity.this, "thumb_" + attachment.mServerFileName);

                //Add this attachment to be removed
                if(mReport.mAttachmentsToRemove == null) {
                    mReport.mAttachmentsToRemove = new ArrayList<>();
                }
                mReport.mAttachmentsToRemove.add(attachment.mServerFileName);


                //Remove the attachment from the report
                mReport.mAttachments.remove(attachment);

                //Add to the layout
                addImagesToLayout();
            }
        });
        builder.create().show();
    }

    /**
     * Displays a picture dialog from a image attachment
     * @param imageAttachment ImageAttachment
     */
    private void displayPictureDialog(final ImageAttachment imageAttachment) {
        //Display a dialog with the image
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppTheme));

        // Preview for a photo picked or taken in this session, using the bitmap already held in
        // memory.
        ImageView imageViewDisplay = new ImageView(this);

        LinearLayout.LayoutParams imageViewDisplayParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imageViewDisplay.setImageBitmap(imageAttachment.mImage);
        imageViewDisplay.setLayoutParams(imageViewDisplayParams);
        builder.setView(imageViewDisplay);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.setNegativeButton(getString(R.string.button_remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //Remove the image from the list
                mImages.remove(imageAttachment);

                //If the image was taken with the camera, delete it
                if(!imageAttachment.mSelectedFromAlbum) {
                    removeFile(imageAttachment.mImagePath);
                }

                //Remove the data from the report
                removeImageFromReport(imageAttachment.mImagePath);

                //Update the interface
                addImagesToLayout();
            }
        });
        builder.create().show();
    }

    /**
     * Displays a progress bar in the dialog
     * @param attachment Attachment
     */
    private void displayPictureDialogDownload(final Attachment attachment) {

        //Display a dialog with the image
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AppTheme));

        // An indeterminate spinner stands in as the dialog body while the thumbnail downloads.
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        ImageLoadNoImageView imageLoader = new ImageLoadNoImageView(mReportImagePath, progressBar,
                "thumb_" + attachment.mServerFileName, ImageLoadNoImageView.POST, mStoreImages);

        imageLoader.loadImage(SessionManager.getAuthKey(this));


        builder.setView(progressBar);
        builder.setTitle(R.string.dialog_imagepreview_title);
        builder.setPositiveButton(R.string.button_ok, null);
        final Dialog dialog = builder.create();

        // Once the thumbnail has downloaded, the spinner dialog closes and displayPictureDialog
        // opens, which looks the thumbnail up again.
        imageLoader.setImageDownloadListener(new ImageLoadNoImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(Bitmap image, String imagePath) {

                if (dialog != null) {
                    dialog.dismiss();
                    displayPictureDialog(attachment);
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a progress bar
     */
    private void displayProgressBar() {

        try {
            // Posted to the UI thread so it can also be called from a background thread;
            // updateFormAnswers hides the bar from doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress bar
     */
    private void hideProgressBar() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the save button
     */
    private void enableSaveButton() {
        try {
            // Acts on the button created in formToInterface. It is re-enabled after an upload
            // finishes or is rejected as too large.
            mButtonSave.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the save button
     */
    private void disableSaveButton() {
        try {
            mButtonSave.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads all the attachment into a array
     */
    private class LoadReportImages extends AsyncTask<Report, Integer, Report> {

        /**
         * Filled only in doInBackground and read in onPostExecute. AsyncTask makes the background
         * writes visible to the UI thread.
         */
        private ArrayList<ImageAttachment> mLoadedImages = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideKeyboard();
            displayProgressBar();
        }

        @Override
        protected Report doInBackground(Report... params) {
            Report report = null;
            ImageAttachment imageAttachment;
            try {

                // Decodes each pending attachment file into a bitmap off the UI thread. A null
                // mAttachmentsToAdd throws here, is printed, and leaves the list empty.
                for(Attachment attachment : params[0].mAttachmentsToAdd) {
                    imageAttachment = new ImageAttachment();
                    imageAttachment.mImage =  ImageHelper.getImageFromPath(attachment.mFileName);
                    imageAttachment.mImagePath = attachment.mFileName;
                    imageAttachment.mOriginalFileName = new File(attachment.mFileName).getName();
                    mLoadedImages.add(imageAttachment);
                }

                report = params[0];
            } catch (Exception e) {
                e.printStackTrace();
            }

            return report;
        }

        @Override
        protected void onPostExecute(Report post) {
            super.onPostExecute(post);
            // Skips images whose path is already in mImages. This task runs each time
            // reportToInput runs, and mAttachmentsToAdd may have been built from mImages, so
            // without this check the same photo would be added twice.
            for(ImageAttachment loaded : mLoadedImages) {
                boolean found = false;
                for(ImageAttachment image : mImages) {
                    if(loaded.mImagePath.equals(image.mImagePath)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    mImages.add(loaded);
                }
            }
            addImagesToLayout();
            hideProgressBar();
        }

    }


    /**
     * Retrieve the form answers
     */
    private class getFormAnswers extends AsyncTask<JSONObject, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Start the progress bar
            displayProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject responseJSON = null;

            try {

                // Returns null when the post fails, and onPostExecute then reports failure.
                responseJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            hideProgressBar();

            try {
                // A null result throws here and falls into the catch below, which shows the same
                // failure toast as an unsuccessful reply.
                boolean success = result.getBoolean("success");

                if(success) {
                    //Parse the form answers
                    mReport.mFormAnswers = JSONMessageParser.parseFormAnswers(result);

                    reportToInput();
                } else {
                    ToastWrapper.displayMessage(EditFormActivity.this, R.string.message_getformanswers_fail,
                            Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                ToastWrapper.displayMessage(EditFormActivity.this, R.string.message_getformanswers_fail,
                        Toast.LENGTH_SHORT);
                e.printStackTrace();
            }

        }
    }


    /**
     * Updates the form
     */
    private class updateFormAnswers extends AsyncTask<JSONObject, Integer, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Start the progress bar
            displayProgressBar();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject responseJSON = null;

            try {

                //Check if we need to compress the image attachments
                boolean compressImages = SettingsManager.getCompressImages(EditFormActivity.this);

                //Check all the file sizes
                long fileSize;
                // Sums the on-disk sizes of all local photos; a missing file counts as 0 bytes.
                long totalFileSize = 0;
                for(ImageAttachment imageAttachment : mImages) {
                    File file = new File(imageAttachment.mImagePath);
                    fileSize = file.length();
                    totalFileSize += fileSize;
                }

                //Check if the total image size exceeds the maximum
                if(totalFileSize > mMaxImagesSize) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastWrapper.displayMessage(EditFormActivity.this,  R.string.message_sendreport_imagestobig,
                                    Toast.LENGTH_LONG);
                            enableSaveButton();
                        }
                    });
                    hideProgressBar();
                    this.cancel(true);
                    return null;
                }


                //Pack in the attachments
                Attachment attachment;
                // Pairs each pending attachment with the photo at the same index in mImages and
                // encodes it as Base64, compressed first if the setting is on.
                for(int x = 0; x < mReport.mAttachmentsToAdd.size(); x++) {
                    attachment = mReport.mAttachmentsToAdd.get(x);
                    if(compressImages) {
                        attachment.mFileData = mImages.get(x).asBase64Compressed();
                    } else {
                        attachment.mFileData = mImages.get(x).asBase64();
                    }
                }

                //Create the message
                JSONObject updateFormMessage = MessageBuilder.updateForm(SessionManager.getAuthKey(EditFormActivity.this),
                        mReport.mReportID, mReport.mLocation, mReport.mFormAnswers, mReport.mAttachmentsToAdd,
                        mReport.mAttachmentsToRemove);

                // The request carries the auth key, report ID, location, answers, attachments to
                // add and server file names to remove. The remove list may still be null if
                // nothing was removed.
                responseJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), updateFormMessage).getResponseJSON();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            hideProgressBar();
            // The button is re-enabled before the reply is read, so a failed save can be retried.
            enableSaveButton();

            try {
                // A null response throws here and shows the failure toast. Only a reply whose
                // "success" is true closes the screen.
                boolean success = result.getBoolean("success");

                if(success) {
                    ToastWrapper.displayMessage(EditFormActivity.this, R.string.message_updateform_success,
                            Toast.LENGTH_SHORT);
                    finish();
                } else {
                    ToastWrapper.displayMessage(EditFormActivity.this, R.string.message_updateform_fail,
                            Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                ToastWrapper.displayMessage(EditFormActivity.this, R.string.message_updateform_fail,
                        Toast.LENGTH_SHORT);
                e.printStackTrace();
            }

        }
    }

}
