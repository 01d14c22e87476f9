/*
 * Shows and edits the profile of one tracker, where the Tracker is handed over through the static
 * setTracker before the screen starts. onCreate finds the views, hides the rows that
 * ProfileManager does not list, locks the inputs and starts getProfile to fetch the profile from
 * the server. getProfile stores the parsed profile in mTrackerProfile, and on success or a 404
 * updateInterface copies it into the fields. The edit menu appears only when the session's user ID
 * matches the tracker's user ID; choosing it unlocks the inputs and shows the save button. Saving
 * copies the inputs back into mTrackerProfile through setProfileFromInput and posts them with
 * setProfile, which reports the outcome in a toast.
 */
package dalnevo.twentyfourcoms.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import dalnevo.twentyfourcoms.library.model.Tracker;
import dalnevo.twentyfourcoms.library.model.TrackerProfile;

import org.json.JSONObject;

/***********************************************************************************************
 * Activity for gives the user possibility to edit his TrackerProfile
 **********************************************************************************************/
public class TrackerProfileActivity extends AppCompatActivity
{
    // Membervariables
    public final static String TRACKER_ID = "tracker_ID";
    /**
     * Static, so it is shared by every instance of this activity and must be set through
     * setTracker before the activity is created. onCreate closes the screen at once if it is still
     * null.
     */
    private static Tracker mTracker;
    /**
     * Profile that is both shown and edited. onCreate seeds it with an empty placeholder,
     * getProfile may replace it from its background thread, and setProfileFromInput writes the
     * user's input into whichever object it holds at save time.
     */
    private TrackerProfile mTrackerProfile;
    /**
     * Decides in onCreateOptionsMenu whether the edit item exists. It is set in onCreate, which
     * Android runs before it builds the options menu.
     */
    private boolean mIsOwner;

    // Interface
    private Button mButtonSave;
    private Toolbar mToolbar;
    private TableRow mTableRowGivenName;
    private TableRow mTableRowFirstName;
    private TableRow mTableRowInsertion;
    private TableRow mTableRowLastName;
    private TableRow mTableRowStreetName;
    private TableRow mTableRowHouseNumber;
    private TableRow mTableRowHouseNumberSuffix;
    private TableRow mTableRowZipCode;
    private TableRow mTableRowCity;
    private TableRow mTableRowCountry;
    private TableRow mTableRowCompanyName;
    private TableRow mTableRowBirthDay;
    private TextView mTextViewBirthday;
    private TableRow mTableRowPhoneNumber;
    private TableRow mTableRowFunction;
    private TableRow mTableRowMobilePhoneNumber;
    private ProgressBar mProgressBar;
    private EditText mEditTextGivenName;
    private EditText mEditTextFirstName;
    private EditText mEditTextInsertion;
    private EditText mEditTextLastName;
    private EditText mEditTextStreetName;
    private EditText mEditTextHouseNumber;
    private EditText mEditTextHouseNumberSuffix;
    private EditText mEditTextZipCode;
    private EditText mEditTextCity;
    private EditText mEditTextCountry;
    private EditText mEditTextCompanyName;
    private EditText mEditTextPhoneNumber;
    private EditText mEditTextMobilePhoneNumber;

    /********************************************************************************************
     * This method is called on the creation of this activity. It handles the initialization.
     *********************************************************************************************/
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // setContentView runs before the tracker check, so the activity has a layout even on the
        // path that finishes immediately.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trackerprofile);

        // Without a tracker there is no ID to load or save, so the screen closes. The return stops
        // the rest of onCreate, which would otherwise read mTracker's fields.
        if(mTracker == null)
        {
            finish();
            return;
        }

        // Init interface
        mButtonSave = (Button) findViewById(R.id.buttonSave);
        // Every view must be looked up here before setupProfileFields, disableEditing and
        // updateInterface use these fields.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mTableRowGivenName = (TableRow) findViewById(R.id.tableRowGivenName);
        mTableRowFirstName = (TableRow) findViewById(R.id.tableRowFirstName);
        mTableRowInsertion = (TableRow) findViewById(R.id.tableRowInsertion);
        mTableRowLastName = (TableRow) findViewById(R.id.tableRowLastName);
        mTableRowStreetName = (TableRow) findViewById(R.id.tableRowStreetName);
        mTableRowHouseNumber = (TableRow) findViewById(R.id.tableRowHouseNumber);
        mTableRowHouseNumberSuffix = (TableRow) findViewById(R.id.tableRowHouseNumberPrefix);
        mTableRowZipCode = (TableRow) findViewById(R.id.tableRowZipcode);
        mTableRowCity = (TableRow) findViewById(R.id.tableRowCity);
        mTableRowCountry = (TableRow) findViewById(R.id.tableRowCountry);
        mTableRowPhoneNumber = (TableRow) findViewById(R.id.tableRowPhoneNumber);
        mTableRowMobilePhoneNumber = (TableRow) findViewById(R.id.tableRowMobilePhoneNumber);
        mTableRowCompanyName = (TableRow) findViewById(R.id.tableRowCompany);
        mTableRowFunction = (TableRow) findViewById(R.id.tableRowFunction);
        mTableRowBirthDay = (TableRow) findViewById(R.id.tableRowBirthday);
        mTextViewBirthday = (TextView) findViewById(R.id.textViewBirthDay);
        mEditTextGivenName = (EditText) findViewById(R.id.editTextGivenName);
        mEditTextFirstName = (EditText) findViewById(R.id.editTextFirstname);
        mEditTextInsertion = (EditText) findViewById(R.id.editTextInsertion);
        mEditTextLastName = (EditText) findViewById(R.id.editTextLastname);
        mEditTextStreetName = (EditText) findViewById(R.id.editTextStreetname);
        mEditTextHouseNumber = (EditText) findViewById(R.id.editTextHouseNumber);
        mEditTextHouseNumberSuffix = (EditText) findViewById(R.id.editTextHousenumberPrefix);
        mEditTextZipCode = (EditText) findViewById(R.id.editTextZipcode);
        mEditTextCity = (EditText) findViewById(R.id.editTextCity);
        mEditTextCountry = (EditText) findViewById(R.id.editTextCountry);
        mEditTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
        mEditTextMobilePhoneNumber = (EditText) findViewById(R.id.editTextMobilePhoneNumber);
        mEditTextCompanyName = (EditText) findViewById(R.id.editTextCompany);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // Runs after the lookups above because it changes the visibility of the table rows found
        // there.
        setupProfileFields();

        // The user cannot edit other TrackerProfiles so...
        mIsOwner = (SessionManager.getUserID(this) == mTracker.mUserID);

        // Setup onClickListeners
        mButtonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                uploadTrackerProfile();
            }
        });


        // Fields start read-only and the save button starts hidden; only the edit menu item, which
        // owners alone get, calls enableEditing.
        disableEditing();

        // Called after setContentView so that the toolbar view exists when it becomes the action
        // bar.
        initToolBar();

        // A tracker without a profile yet (404) starts from an empty one, which saving creates.
        mTrackerProfile = new TrackerProfile();
        // The tracker ID is copied in so that a save after a 404 still posts to the right tracker,
        // even though the server sent no profile.
        mTrackerProfile.mTrackerID = mTracker.mTrackerID;
        // Long.MAX_VALUE marks the birthday as unset: updateInterface shows the hint text instead
        // of a date when it sees this value.
        mTrackerProfile.mBirthDay = Long.MAX_VALUE;
        // The placeholder profile must exist before this task starts, because onPostExecute shows
        // it unchanged when the server answers 404. The empty JSONObject array only satisfies the
        // varargs parameter, which doInBackground ignores.
        new getProfile(SessionManager.getAuthKey(this), mTracker.mTrackerID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
    }

    /********************************************************************************************
     * Called on creation of Menu.
     * Adds the edit menu in case the user owns the tracker
     *
     * @param menu Menu to hook the Items on.
     *********************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // For users other than the owner nothing is inflated, so they never get the edit item and
        // the fields stay locked.
        if(mIsOwner)
        {
            getMenuInflater().inflate(R.menu.menu_trackerprofile, menu);
        }
        // Returns the superclass result whether or not the owner's menu was added.
        return super.onCreateOptionsMenu(menu);
    }

    /********************************************************************************************
     * Checks if there is an item selected in the Menu.
     * Handles the up button and the edit item
     *
     * @param item Menu item that is been checked
     *********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the up arrow and the edit item are handled; any other item falls through to the
        // superclass.
        int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            // The toolbar's up arrow behaves like the back key and leaves this screen.
            onBackPressed();
        }
        else if(itemId == R.id.menu_edit)
        {
            // Unlocks the fields and shows the save button; nothing locks them again afterwards.
            enableEditing();
        }

        // The superclass result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /********************************************************************************************
     * Sets the Tracker from which this activity should setup
     *********************************************************************************************/
    public synchronized static void setTracker(Tracker tracker)
    {
        // Static and synchronized: callers set the tracker here before starting the activity, and
        // onCreate reads it from the shared static field.
        mTracker = tracker;
    }

    /********************************************************************************************
     * Sets up the toolbar with an up button
     *********************************************************************************************/
    private void initToolBar()
    {
        // Any failure while the toolbar is installed is printed and ignored, so the screen stays
        // usable, only without the up arrow.
        try
        {
            setSupportActionBar(mToolbar);
            final ActionBar actionBar = getSupportActionBar();

            // getSupportActionBar can return null, and the up arrow is enabled only when an action
            // bar is present.
            if(actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /********************************************************************************************
     * Sets up the correct fields
     *********************************************************************************************/
    private void setupProfileFields()
    {
        // The list of names decides which rows appear. If it is null, no row is touched and every
        // row keeps the visibility set in the layout.
        String[] profileFields = ProfileManager.getProfileField(this);

        // Every row is hidden first, and then only the rows named in the list are shown again. An
        // empty list therefore leaves the whole form hidden.
        if(profileFields != null)
        {
            // First hide all fields
            mTableRowGivenName.setVisibility(View.GONE);
            mTableRowFirstName.setVisibility(View.GONE);
            mTableRowInsertion.setVisibility(View.GONE);
            mTableRowLastName.setVisibility(View.GONE);
            mTableRowStreetName.setVisibility(View.GONE);
            mTableRowHouseNumber.setVisibility(View.GONE);
            mTableRowHouseNumberSuffix.setVisibility(View.GONE);
            mTableRowZipCode.setVisibility(View.GONE);
            mTableRowCity.setVisibility(View.GONE);
            mTableRowCountry.setVisibility(View.GONE);
            mTableRowPhoneNumber.setVisibility(View.GONE);
            mTableRowMobilePhoneNumber.setVisibility(View.GONE);
            mTableRowCompanyName.setVisibility(View.GONE);
            mTableRowFunction.setVisibility(View.GONE);
            mTableRowBirthDay.setVisibility(View.GONE);

            // Now display them by the settings
            for (int i = 0; i < profileFields.length; i++)
            {
                // Names are matched one at a time, so repeated names have no further effect and
                // names that match no row are ignored.
                displayProfileItem(profileFields[i]);
            }
        }
    }

    /********************************************************************************************
     * Display the given profileItem
     *
     * @param profileItem Field to display
     *********************************************************************************************/
    private void displayProfileItem(final String profileItem)
    {
        // Matching is exact and case-sensitive, so "City" would not show the city row. No name
        // here reveals the given-name row, so that row stays hidden whenever a list is returned.
        if(profileItem.equals("firstname"))
        {
            mTableRowFirstName.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("insertion"))
        {
            mTableRowInsertion.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("lastname"))
        {
            mTableRowLastName.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("streetname"))
        {
            mTableRowStreetName.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("housenumber"))
        {
            mTableRowHouseNumber.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("housenumbersuffix"))
        {
            mTableRowHouseNumberSuffix.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("zipcode"))
        {
            mTableRowZipCode.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("city"))
        {
            mTableRowCity.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("country"))
        {
            mTableRowCountry.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("phonenumber"))
        {
            mTableRowPhoneNumber.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("mobilephonenumber"))
        {
            mTableRowMobilePhoneNumber.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("companyname"))
        {
            mTableRowCompanyName.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("birthday"))
        {
            mTableRowBirthDay.setVisibility(View.VISIBLE);
        }
        else if(profileItem.equals("function"))
        {
            mTableRowFunction.setVisibility(View.VISIBLE);
        }
    }

    /********************************************************************************************
     * Enable all the fields to the user can edit the fields.
     *********************************************************************************************/
    private void enableEditing()
    {   try
        {
            // Only these text inputs are unlocked. Given name, function and birthday are not among
            // them, so those values are saved back unchanged from the loaded profile.
            mEditTextFirstName.setEnabled(true);
            mEditTextInsertion.setEnabled(true);
            mEditTextLastName.setEnabled(true);
            mEditTextStreetName.setEnabled(true);
            mEditTextHouseNumber.setEnabled(true);
            mEditTextHouseNumberSuffix.setEnabled(true);
            mEditTextZipCode.setEnabled(true);
            mEditTextCity.setEnabled(true);
            mEditTextCountry.setEnabled(true);
            mEditTextCompanyName.setEnabled(true);
            mEditTextPhoneNumber.setEnabled(true);
            mEditTextMobilePhoneNumber.setEnabled(true);
            // The save button is shown only while editing, so uploadTrackerProfile can only be
            // reached after the owner has chosen the edit item.
            mButtonSave.setVisibility(View.VISIBLE);
            // Asks for the soft keyboard to show, and focus on the first-name input gives it a
            // field to type into.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mEditTextFirstName.requestFocus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /********************************************************************************************
     * Disable all the fields
     *********************************************************************************************/
    private void disableEditing()
    {
        try
        {
            // Locks the same inputs that enableEditing unlocks, plus the mirror step of hiding the
            // save button.
            mEditTextFirstName.setEnabled(false);
            mEditTextInsertion.setEnabled(false);
            mEditTextLastName.setEnabled(false);
            mEditTextStreetName.setEnabled(false);
            mEditTextHouseNumber.setEnabled(false);
            mEditTextHouseNumberSuffix.setEnabled(false);
            mEditTextZipCode.setEnabled(false);
            mEditTextCity.setEnabled(false);
            mEditTextCountry.setEnabled(false);
            mEditTextPhoneNumber.setEnabled(false);
            mEditTextMobilePhoneNumber.setEnabled(false);
            mEditTextCompanyName.setEnabled(false);
            mButtonSave.setVisibility(View.GONE);

            // Runs after the inputs are locked and the button is hidden.
            InputHelper.hideKeyBoard(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /********************************************************************************************
     * This AsyncTask downloads the TrackerProfile from the server and saves it
     *********************************************************************************************/
    private class getProfile extends AsyncTask<JSONObject, String, Integer>
    {
        // MemberVariables
        private String mSessionKey;
        /**
         * Tracker ID sent in the request. It is captured in the constructor, so the background
         * thread does not read mTracker.
         */
        private int mTracerID;

        /********************************************************************************************
         * This AsyncTasks constructor
         * @param sessionKey String with the current session key
         * @param trackerID ID of the tracker whose profile is requested
         *********************************************************************************************/
        getProfile(String sessionKey, int trackerID)
        {
            // Both values are taken on the UI thread when the task is built and are only read
            // later in doInBackground.
            mSessionKey = sessionKey;
            mTracerID = trackerID;
        }

        /********************************************************************************************
         * Shows the progress bar before the download starts
         *********************************************************************************************/
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so the progress bar shows
            // for the whole download.
            if(mProgressBar != null)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        /********************************************************************************************
         * Method for executing a task in a separated thead.
         * @return 0 on success, the error code of the server, 1 on an exception or null without response
         * @param params Unused
         *********************************************************************************************/
        @Override
        protected Integer doInBackground(JSONObject... params)
        {
            // Declared as an Integer so that null can mean that no JSON response arrived, which
            // onPostExecute treats as a failure.
            Integer result;

            try
            {
                // Posts a request built from the session key and tracker ID to the app user URL,
                // and reads the reply as JSON.
                JSONObject resultJSON = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getTrackerProfile(mSessionKey, mTracerID)).getResponseJSON();

                // A missing body is passed on as null and not as a number, so it can never be
                // mistaken for success (0) or for a 404.
                if(resultJSON == null)
                {
                    result = null;
                }
                else if(resultJSON.getBoolean("success"))
                {
                    // On success the parsed profile replaces the placeholder from onCreate, and
                    // onPostExecute then shows it through updateInterface.
                    mTrackerProfile = JSONMessageParser.parseTrackerProfile(resultJSON.getJSONObject("data"));
                    result = 0;
                }
                else
                {
                    // A failed reply passes on the server's error code. For example, 404 leaves
                    // the placeholder profile in place, while other codes lead to the failure
                    // toast.
                    result = (resultJSON.getInt("error"));
                }
            }
            catch (Exception e)
            {
                // Any exception in the request or in parsing, such as a missing "success" key, is
                // reported as 1, which onPostExecute treats as a failure.
                result = 1;
            }
            return result;
        }

        /********************************************************************************************
         * Updates the interface or notifies the user that the profile could not be loaded
         *********************************************************************************************/
        @Override
        protected void onPostExecute(Integer result)
        {
            // onPostExecute runs on the UI thread, so the views can be updated here directly.
            super.onPostExecute(result);

            // The progress bar is hidden before the result is checked, so it disappears whether
            // the load succeeded or not.
            if(mProgressBar != null)
            {
                mProgressBar.setVisibility(View.GONE);
            }

            // A 404 also calls updateInterface. In that case mTrackerProfile is not replaced, and
            // updateInterface shows the empty profile made in onCreate.
            if(result != null && (result == 0 || result == 404))
            {
                updateInterface();
            }
            else
            {
                // Shown for null, for 1 and for any server error code other than 404; the fields
                // stay as the layout defined them.
                ToastWrapper.displayMessage(TrackerProfileActivity.this, R.string.message_getprofile_fail, 1);
            }
        }
    }

    /********************************************************************************************
     * Uploads the TrackerProfile
     *********************************************************************************************/
    private void uploadTrackerProfile()
    {
        // Input is copied into mTrackerProfile before the task is built, so the upload carries
        // what is on screen at the moment the save button is pressed.
        setProfileFromInput();

        // Upload the profile
        new setProfile(SessionManager.getAuthKey(this), mTrackerProfile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
    }

    /********************************************************************************************
     * All input fields are determined and set into Tracker Profile
     *********************************************************************************************/
    private void setProfileFromInput()
    {
        // All input fields are determined and set into Tracker Profile
        mTrackerProfile.mStreetName = mEditTextStreetName.getText().toString();

        try
        {
            // An input that is not a whole number falls into the catch and is stored as 0. For
            // example, "" or "12a" both become 0.
            mTrackerProfile.mHouseNumber = Integer.parseInt(mEditTextHouseNumber.getText().toString());
        }
        catch (Exception ex)
        {
            // In case of a housenumber is not set. When updating just set 0 as default.
            mTrackerProfile.mHouseNumber = 0;
        }

        // Every text input is copied, including the given-name input that the user cannot edit, so
        // its value is whatever updateInterface last put there.
        mTrackerProfile.mGivenName = mEditTextGivenName.getText().toString();
        mTrackerProfile.mFirstName = mEditTextFirstName.getText().toString();
        mTrackerProfile.mInsertion = mEditTextInsertion.getText().toString();
        mTrackerProfile.mLastName = mEditTextLastName.getText().toString();
        mTrackerProfile.mHouseNumberSuffix = mEditTextHouseNumberSuffix.getText().toString();
        mTrackerProfile.mZipCode = mEditTextZipCode.getText().toString();
        mTrackerProfile.mCity = mEditTextCity.getText().toString();
        mTrackerProfile.mCountry = mEditTextCountry.getText().toString();
        mTrackerProfile.mCompanyName = mEditTextCompanyName.getText().toString();
        mTrackerProfile.mPhoneNumber = mEditTextPhoneNumber.getText().toString();
        mTrackerProfile.mMobilePhoneNumber = mEditTextMobilePhoneNumber.getText().toString();
    }

    /********************************************************************************************
     * All output fields are determined and set from Tracker Profile
     *********************************************************************************************/
    private void updateInterface()
    {
        // Guards against a null profile, for example if the parser returned null, in which case
        // the fields are left as they are.
        if(mTrackerProfile != null)
        {
            // All output fields are determined and set from Tracker Profile
            mEditTextGivenName.setText(mTrackerProfile.mGivenName);
            mEditTextFirstName.setText(mTrackerProfile.mFirstName);
            mEditTextInsertion.setText(mTrackerProfile.mInsertion);
            mEditTextLastName.setText(mTrackerProfile.mLastName);
            mEditTextStreetName.setText(mTrackerProfile.mStreetName);

            // 0 and negative numbers are shown as an empty field. This pairs with
            // setProfileFromInput, which stores an empty field as 0, so the empty value survives a
            // load-and-save cycle.
            if(mTrackerProfile.mHouseNumber > 0)
            {
                mEditTextHouseNumber.setText(String.valueOf(mTrackerProfile.mHouseNumber));
            }
            else
            {
                mEditTextHouseNumber.setText("");
            }

            mEditTextHouseNumberSuffix.setText(mTrackerProfile.mHouseNumberSuffix);
            mEditTextZipCode.setText(mTrackerProfile.mZipCode);
            mEditTextCity.setText(mTrackerProfile.mCity);
            mEditTextPhoneNumber.setText(mTrackerProfile.mPhoneNumber);
            mEditTextMobilePhoneNumber.setText(mTrackerProfile.mMobilePhoneNumber);
            mEditTextCountry.setText(mTrackerProfile.mCountry);
            mEditTextCompanyName.setText(mTrackerProfile.mCompanyName);

            // A birthday is shown only when it is positive and not the Long.MAX_VALUE placeholder;
            // 0, negative values and the placeholder all show the hint text.
            if(mTrackerProfile.mBirthDay > 0 && mTrackerProfile.mBirthDay != Long.MAX_VALUE)
            {
                // The value is passed to the formatter as milliseconds, which is why setProfile
                // divides by 1000 when it sends the birthday.
                mTextViewBirthday.setText(DateFormats.getStandardDateFormat().format(mTrackerProfile.mBirthDay));
            }
            else
            {
                mTextViewBirthday.setText(getString(R.string.hint_birthdayselect));
            }
        }
    }

    /********************************************************************************************
     * This AsyncTask uploads the TrackerProfile to the server
     *********************************************************************************************/
    private class setProfile extends AsyncTask<JSONObject, String, JSONObject>
    {
        // MemberVariables
        private String mSessionKey;
        /**
         * Holds the same object that was handed to the constructor, not a copy, and it shadows the
         * activity's field of the same name inside this task.
         */
        private TrackerProfile mTrackerProfile;

        /********************************************************************************************
         * This AsyncTasks constructor
         * @param sessionKey String with the current session key
         * @param trackerProfile TrackerProfile to upload
         *********************************************************************************************/
        setProfile(String sessionKey, TrackerProfile trackerProfile)
        {
            // Captured on the UI thread when the task is built and read later by doInBackground.
            mSessionKey = sessionKey;
            mTrackerProfile = trackerProfile;
        }

        /********************************************************************************************
         * Shows the progress bar before the upload starts
         *********************************************************************************************/
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Any failure while the progress bar is shown is printed and ignored, so it cannot
            // stop the upload.
            try
            {
                if(mProgressBar != null)
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /********************************************************************************************
         * Method for executing a task in a separated thead.
         * @return JSONObject with the response of the server, or null on failure
         * @param params Unused
         *********************************************************************************************/
        @Override
        protected JSONObject doInBackground(JSONObject... params)
        {
            JSONObject result = null;

            try
            {
                // Sends every profile field along with the session key. The birthday goes in
                // seconds, so 1000000000000 ms becomes 1000000000, and the Long.MAX_VALUE
                // placeholder becomes 9223372036854775.
                result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createTrackerProfileMessage(mSessionKey, mTrackerProfile.mTrackerID, mTrackerProfile.mFirstName, mTrackerProfile.mInsertion, mTrackerProfile.mLastName, mTrackerProfile.mGivenName,
                        mTrackerProfile.mStreetName, mTrackerProfile.mHouseNumber, mTrackerProfile.mHouseNumberSuffix, mTrackerProfile.mZipCode, mTrackerProfile.mCity, mTrackerProfile.mCountry, mTrackerProfile.mCompanyName, mTrackerProfile.mFunction, mTrackerProfile.mPhoneNumber, mTrackerProfile.mMobilePhoneNumber, mTrackerProfile.mBirthDay / 1000)).getResponseJSON();
            }
            catch (Exception e)
            {
                // Request failed; result stays null
            }
            return result;
        }

        /********************************************************************************************
         * Notifies the user about the success of uploading the profile
         *********************************************************************************************/
        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);

            try
            {
                if (mProgressBar != null)
                {
                    mProgressBar.setVisibility(View.GONE);
                }

                // A null result from a failed request makes getBoolean throw, which the catch
                // below turns into the failure toast. A reply without a "success" key ends up
                // there too.
                if (result.getBoolean("success"))
                {
                    ToastWrapper.displayMessage(TrackerProfileActivity.this, R.string.message_trackerprofile_updatesuccessful, 0);
                }
                else
                {
                    ToastWrapper.displayMessage(TrackerProfileActivity.this, R.string.message_trackerprofile_updatefail, 1);
                }
            }
            catch (Exception e)
            {
                // Network failures, null responses and malformed replies all end here with the
                // same failure message as a reply whose "success" is false.
                ToastWrapper.displayMessage(TrackerProfileActivity.this, R.string.message_trackerprofile_updatefail, 1);
                e.printStackTrace();
            }
        }
    }
}
