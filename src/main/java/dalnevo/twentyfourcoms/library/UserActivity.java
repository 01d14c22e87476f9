/*
 * Shows one user's account details and profile, and lets the caller start a chat with that user.
 * The user comes from a static reference that setUser must fill before launch; onCreate finishes
 * at once if it is empty. On create it binds the views and applies an optional font. It then shows
 * only the rows named by the configured field list and fills them from the locally stored profile.
 * Two thread-pool tasks run next: one loads the picture, and one fetches a fresh profile, saves it
 * to the database, and redisplays it. The chat button returns RESULT_OK to the caller with the
 * start-chat flag and the user ID.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.model.Profile;
import dalnevo.twentyfourcoms.library.model.User;

import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {

    /**
     * Extra keys of the result intent built by returnStartChat; FLAG_USER_ID carries the int
     * mUserID of the displayed user.
     */
    public static final String FLAG_USER_ID     = "user_ID";
    public static final String FLAG_START_CHAT  = "start_chat";

    private Toolbar     mToolBar;
    private TextView    mTextViewEmail;
    private TextView    mTextViewBirthday;
    private EditText    mEditTextUsername;
    private EditText    mEditTextGivenName;
    private EditText    mEditTextFirstName;
    private EditText    mEditTextInsertion;
    private EditText    mEditTextLastName;
    private EditText    mEditTextStreetName;
    private EditText    mEditTextHouseNumber;
    private EditText    mEditTextHouseNumberSuffix;
    private EditText    mEditTextZipCode;
    private EditText    mEditTextCity;
    private EditText    mEditTextCountry;
    private EditText    mEditTextPhoneNumber;
    private EditText    mEditTextMobilePhoneNumber;
    private EditText    mEditTextCompanyName;
    private EditText    mEditTextFunction;

    private TableRow    mTableRowDisplayName;
    private TableRow    mTableRowGivenName;
    private TableRow    mTableRowFirstName;
    private TableRow    mTableRowInsertion;
    private TableRow    mTableRowLastName;
    private TableRow    mTableRowStreetName;
    private TableRow    mTableRowHouseNumber;
    private TableRow    mTableRowHouseNumberSuffix;
    private TableRow    mTableRowZipCode;
    private TableRow    mTableRowCity;
    private TableRow    mTableRowCountry;
    private TableRow    mTableRowPhoneNumber;
    private TableRow    mTableRowMobilePhoneNumber;
    private TableRow    mTableRowCompanyName;
    private TableRow    mTableRowFunction;
    private TableRow    mTableRowBirthDay;

    private View        mViewProfileImage;
    private ImageView   mImageViewProfilePicture;
    private ProgressBar mProgressBar;

    /**
     * Profile read from the local database by user ID; it may be null, and it is replaced after a
     * successful or 404 download.
     */
    private Profile     mProfile;

    /**
     * Static, so it outlives any one activity instance: a later launch without a new setUser call
     * shows the previously set user again.
     */
    private static User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finish activity when no user information was supplied
        if(mUser == null) {
            // finish() does not stop onCreate, so the return is needed to skip setContentView and
            // every view lookup below.
            finish();
            return;
        }

        setContentView(R.layout.activity_user);

        mToolBar                    = (Toolbar)findViewById(R.id.toolbar);
        mTextViewEmail              = (TextView)findViewById(R.id.textViewEmail);
        mTextViewBirthday           = (TextView)findViewById(R.id.textViewBirthDay);
        mEditTextUsername           = (EditText)findViewById(R.id.editTextUsername);
        mEditTextGivenName          = (EditText)findViewById(R.id.editTextGivenName);
        mEditTextFirstName          = (EditText)findViewById(R.id.editTextFirstname);
        mEditTextInsertion          = (EditText)findViewById(R.id.editTextInsertion);
        mEditTextLastName           = (EditText)findViewById(R.id.editTextLastname);
        mEditTextStreetName         = (EditText)findViewById(R.id.editTextStreetname);
        mEditTextHouseNumber        = (EditText)findViewById(R.id.editTextHouseNumber);
        mEditTextHouseNumberSuffix  = (EditText)findViewById(R.id.editTextHousenumberPrefix);
        mEditTextZipCode            = (EditText)findViewById(R.id.editTextZipcode);
        mEditTextCity               = (EditText)findViewById(R.id.editTextCity);
        mEditTextCountry            = (EditText)findViewById(R.id.editTextCountry);
        mEditTextPhoneNumber        = (EditText)findViewById(R.id.editTextPhoneNumber);
        mEditTextMobilePhoneNumber  = (EditText)findViewById(R.id.editTextMobilePhoneNumber);
        mEditTextCompanyName        = (EditText)findViewById(R.id.editTextCompany);
        mEditTextFunction           = (EditText)findViewById(R.id.editTextFunction);

        mTableRowDisplayName            = (TableRow)findViewById(R.id.tableRowDisplayName);
        mTableRowGivenName              = (TableRow)findViewById(R.id.tableRowGivenName);
        mTableRowFirstName              = (TableRow)findViewById(R.id.tableRowFirstName);
        mTableRowInsertion              = (TableRow)findViewById(R.id.tableRowInsertion);
        mTableRowLastName               = (TableRow)findViewById(R.id.tableRowLastName);
        mTableRowStreetName             = (TableRow)findViewById(R.id.tableRowStreetName);
        mTableRowHouseNumber            = (TableRow)findViewById(R.id.tableRowHouseNumber);
        mTableRowHouseNumberSuffix      = (TableRow)findViewById(R.id.tableRowHouseNumberPrefix);
        mTableRowZipCode                = (TableRow)findViewById(R.id.tableRowZipcode);
        mTableRowCity                   = (TableRow)findViewById(R.id.tableRowCity);
        mTableRowCountry                = (TableRow)findViewById(R.id.tableRowCountry);
        mTableRowPhoneNumber            = (TableRow)findViewById(R.id.tableRowPhoneNumber);
        mTableRowMobilePhoneNumber      = (TableRow)findViewById(R.id.tableRowMobilePhoneNumber);
        mTableRowCompanyName            = (TableRow)findViewById(R.id.tableRowCompany);
        mTableRowFunction               = (TableRow)findViewById(R.id.tableRowFunction);
        mTableRowBirthDay               = (TableRow)findViewById(R.id.tableRowBirthday);

        mViewProfileImage           = findViewById(R.id.layoutProfileImage);
        mImageViewProfilePicture    = (ImageView)findViewById(R.id.imageViewProfilePicture);
        mProgressBar                = (ProgressBar)findViewById(R.id.progressBar);

        View fabStartChat = findViewById(R.id.floatingActionButtonSendMessage);
        // The result is set before finish() so the caller's onActivityResult receives the
        // start-chat flag and user ID.
        fabStartChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start chat and return to the caller
                if (mUser != null) {
                    returnStartChat();

                    finish();
                }
            }
        });

        // Set custom font on TextViews
        Typeface typeFace = Fonts.getRegularFont();
        // When Fonts returns null, labels and fields keep whatever typeface the layout gives them.
        if(typeFace != null) {
            TextView textViewLabelEmail             = (TextView)findViewById(R.id.textViewLabelEmail);
            TextView textViewLabelUsername          = (TextView)findViewById(R.id.textViewLabelUsername);
            TextView textViewLabelGivenName         = (TextView)findViewById(R.id.textViewLabelGivenName);
            TextView textViewLabelFirstName         = (TextView)findViewById(R.id.textViewLabelFirstname);
            TextView textViewLabelInsertion         = (TextView)findViewById(R.id.textViewLabelInsertion);
            TextView textViewLabelLastName          = (TextView)findViewById(R.id.textViewLabelLastname);
            TextView textViewLabelStreetName        = (TextView)findViewById(R.id.textViewLabelStreetname);
            TextView textViewLabelHouseNumber       = (TextView)findViewById(R.id.textViewLabelHouseNumber);
            TextView textViewLabelHouseNumberSuffix = (TextView)findViewById(R.id.textViewLabelHouseNumberPrefix);
            TextView textViewLabelZipCode           = (TextView)findViewById(R.id.textViewLabelZipcode);
            TextView textViewLabelCity              = (TextView)findViewById(R.id.textViewLabelCity);
            TextView textViewLabelCountry           = (TextView)findViewById(R.id.textViewLabelCountry);
            TextView textViewLabelPhoneNumber       = (TextView)findViewById(R.id.textViewLabelPhoneNumber);
            TextView textViewLabelMobilePhoneNumber = (TextView)findViewById(R.id.textViewLabelMobilePhoneNumber);
            TextView textViewLabelCompanyName       = (TextView)findViewById(R.id.textViewLabelCompany);
            TextView textViewLabelBirthDay          = (TextView)findViewById(R.id.textViewBirthDayLabel);

            textViewLabelEmail.setTypeface(typeFace);
            textViewLabelUsername.setTypeface(typeFace);
            textViewLabelGivenName.setTypeface(typeFace);
            textViewLabelFirstName.setTypeface(typeFace);
            textViewLabelInsertion.setTypeface(typeFace);
            textViewLabelLastName.setTypeface(typeFace);
            textViewLabelStreetName.setTypeface(typeFace);
            textViewLabelHouseNumber.setTypeface(typeFace);
            textViewLabelHouseNumberSuffix.setTypeface(typeFace);
            textViewLabelZipCode.setTypeface(typeFace);
            textViewLabelCity.setTypeface(typeFace);
            textViewLabelCountry.setTypeface(typeFace);
            textViewLabelPhoneNumber.setTypeface(typeFace);
            textViewLabelMobilePhoneNumber.setTypeface(typeFace);
            textViewLabelCompanyName.setTypeface(typeFace);
            textViewLabelBirthDay.setTypeface(typeFace);
            mTextViewBirthday.setTypeface(typeFace);
            mTextViewEmail.setTypeface(typeFace);

            mEditTextUsername.setTypeface(typeFace);
            mEditTextGivenName.setTypeface(typeFace);
            mEditTextFirstName.setTypeface(typeFace);
            mEditTextInsertion.setTypeface(typeFace);
            mEditTextLastName.setTypeface(typeFace);
            mEditTextStreetName.setTypeface(typeFace);
            mEditTextHouseNumber.setTypeface(typeFace);
            mEditTextHouseNumberSuffix.setTypeface(typeFace);
            mEditTextZipCode.setTypeface(typeFace);
            mEditTextCity.setTypeface(typeFace);
            mEditTextCountry.setTypeface(typeFace);
            mEditTextPhoneNumber.setTypeface(typeFace);
            mEditTextMobilePhoneNumber.setTypeface(typeFace);
            mEditTextCompanyName.setTypeface(typeFace);
            mEditTextFunction.setTypeface(typeFace);

        }

        // Order matters: rows are hidden or shown first, then filled from the stored profile, and
        // only then is the refreshing download started, whose result calls displayProfile again.
        initToolBar();

        // May be null when nothing is stored for this user yet; displayProfile then fills only
        // email and username.
        mProfile = TwentyFourDataSource.getInstance(this).getUserProfile(mUser.mUserID);

        setupProfileFields();
        displayProfile();
        displayProfilePicture();
        downloadProfile();

        // Hide keyboard
        InputHelper.hideKeyBoard(this);
    }

    private void returnStartChat()
    {
        // Only the result is prepared here; the click handler finishes the activity right after.
        Intent returnIntent = new Intent();
        // Flag start chat to return
        returnIntent.putExtra(FLAG_START_CHAT, true);
        // Return User ID to start chat with
        returnIntent.putExtra(FLAG_USER_ID, mUser.mUserID);
        setResult(Activity.RESULT_OK, returnIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in initToolBar; the activity closes, but the event
        // still goes to super.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets user in static reference.
     *
     * @param user
     * User to display information on
     */
    public static synchronized void setUser(User user)
    {
        // Replaces the reference for every later UserActivity instance; it is read without
        // synchronization in onCreate and elsewhere.
        mUser = user;
    }

    /**
     * Download user(account) information
     */
    private void downloadProfile()
    {
        // Uses copies of the session key and user ID taken now, so the background thread never
        // reads the static mUser.
        new getProfile(SessionManager.getAuthKey(this), mUser.mUserID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Download and display profile picture
     */
    private void displayProfilePicture()
    {
        // Runs on the thread pool so it can load in parallel with the profile download instead of
        // waiting behind it.
        new IconLoader(mUser, mImageViewProfilePicture, false, mUser.mFacebookID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Display progress bar
     */
    private void displayProgressBar()
    {

        // Called from onPreExecute, which already runs on the UI thread, so runOnUiThread runs the
        // Runnable immediately; any exception is only printed.
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(ProgressBar.VISIBLE);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hide progress bar
     */
    private void hideProgressBar()
    {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // GONE rather than INVISIBLE, so the bar frees its space in the layout once
                    // the download ends.
                    mProgressBar.setVisibility(ProgressBar.GONE);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Initialise tool bar
     */
    private void initToolBar()
    {
        // setSupportActionBar can throw if the theme already supplies an action bar; the exception
        // is printed, and the screen stays without an up button.
        try {
            // Add support action bar
            setSupportActionBar(mToolBar);

            // Get support action bar
            ActionBar actionBar = getSupportActionBar();

            // Display back button
            if(actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setupProfileFields() {
        // With a null list every row keeps its layout visibility. Otherwise every row is hidden
        // first and only the listed names are shown again, so an empty array hides everything.
        String[] fields = ProfileManager.getProfileField(this);
        if(fields != null) {
            // Hide all fields
            mViewProfileImage.setVisibility(View.GONE);
            mTableRowDisplayName.setVisibility(View.GONE);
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

            // Display field when have to
            for (int i = 0; i < fields.length; i++) {
                // Example: fields {"city", "zipcode"} leaves only the city and zip code rows
                // visible; duplicate names just set VISIBLE twice.
                setupProfileItem(fields[i]);
            }
        }
    }

    private void setupProfileItem(String field)
    {
        // Names match exactly and case-sensitively; unknown names are ignored. No name here maps
        // to mTableRowGivenName, so with a non-null list that row stays hidden.
        if(field.equals("profilepicture")) {
            mViewProfileImage.setVisibility(View.VISIBLE);
        }else if(field.equals("displayname")) {
            mTableRowDisplayName.setVisibility(View.VISIBLE);
        }else if(field.equals("firstname")) {
            mTableRowFirstName.setVisibility(View.VISIBLE);
        }else if(field.equals("insertion")) {
            mTableRowInsertion.setVisibility(View.VISIBLE);
        }else if(field.equals("lastname")) {
            mTableRowLastName.setVisibility(View.VISIBLE);
        }else if(field.equals("streetname")) {
            mTableRowStreetName.setVisibility(View.VISIBLE);
        }else if(field.equals("housenumber")) {
            mTableRowHouseNumber.setVisibility(View.VISIBLE);
        }else if(field.equals("housenumbersuffix")) {
            mTableRowHouseNumberSuffix.setVisibility(View.VISIBLE);
        }else if(field.equals("zipcode")) {
            mTableRowZipCode.setVisibility(View.VISIBLE);
        }else if(field.equals("city")) {
            mTableRowCity.setVisibility(View.VISIBLE);
        }else if(field.equals("country")) {
            mTableRowCountry.setVisibility(View.VISIBLE);
        }else if(field.equals("phonenumber")) {
            mTableRowPhoneNumber.setVisibility(View.VISIBLE);
        }else if(field.equals("mobilephonenumber")) {
            mTableRowMobilePhoneNumber.setVisibility(View.VISIBLE);
        }else if(field.equals("companyname")) {
            mTableRowCompanyName.setVisibility(View.VISIBLE);
        }else if(field.equals("birthday")) {
            mTableRowBirthDay.setVisibility(View.VISIBLE);
        }else if(field.equals("function")) {
            mTableRowFunction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display profile information
     */
    private void displayProfile()
    {
        // Email and username come from the User object, and every other field comes from the
        // stored Profile.
        if(mUser != null) {
            mTextViewEmail.setText(mUser.mEmail);
            mEditTextUsername.setText(mUser.mUsername);
        }

        if(mProfile != null) {
            mEditTextGivenName.setText(mProfile.mGivenName);
            mEditTextFirstName.setText(mProfile.mFirstName);
            mEditTextInsertion.setText(mProfile.mInsertion);
            mEditTextLastName.setText(mProfile.mLastName);
            mEditTextStreetName.setText(mProfile.mStreetName);

            // Add valid house numbers only
            if(mProfile.mHouseNumber > 0)
                mEditTextHouseNumber.setText(String.valueOf(mProfile.mHouseNumber));
            else
                mEditTextHouseNumber.setText("");

            mEditTextHouseNumberSuffix.setText(mProfile.mHouseNumberSuffix);
            mEditTextZipCode.setText(mProfile.mZipCode);
            mEditTextCity.setText(mProfile.mCity);
            mEditTextPhoneNumber.setText(mProfile.mPhoneNumber);
            mEditTextMobilePhoneNumber.setText(mProfile.mMobilePhoneNumber);
            mEditTextCountry.setText(mProfile.mCountry);
            mEditTextCompanyName.setText(mProfile.mCompanyName);
            mEditTextFunction.setText(mProfile.mFunction);

            // mBirthDay is passed to the date format as a number, which such formats read as epoch
            // milliseconds; zero, negatives and Long.MAX_VALUE are all shown as an empty birthday.
            if(mProfile.mBirthDay > 0 && mProfile.mBirthDay != Long.MAX_VALUE)
                mTextViewBirthday.setText(DateFormats.getBirthDateFormat().format(mProfile.mBirthDay));
            else
                mTextViewBirthday.setText("");

        }
    }

    /**
     * Result codes: null when the response holds no JSON, 0 on success, 1 on any exception,
     * otherwise the server's "error" value. The varargs parameters are never read.
     */
    private class getProfile extends AsyncTask<JSONObject, String, Integer>
    {
        /**
         * Captured at construction, so the request and the later database reload use the same user
         * even if setUser changes the static reference meanwhile.
         */
        private int     mUserID;
        private String  mSessionKey;

        getProfile(String sessionKey, int userID)
        {
            super();

            mSessionKey = sessionKey;
            mUserID     = userID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Display progress bar
            displayProgressBar();
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            Integer returnCode = null;

            try {
                // The network request and the JSON parse run here on the background thread; a null
                // response JSON leaves returnCode null.
                JSONObject info = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.getProfile(mSessionKey, mUserID)).getResponseJSON();

                if (info != null) {
                    // getBoolean throws if "success" is missing; the catch below turns that into
                    // code 1.
                    boolean success = info.getBoolean("success");
                    if (success) {
                        JSONObject data = info.getJSONObject("data");

                        // Parse profile
                        Profile profile = JSONMessageParser.parseProfile(data);
                        // Store profile in database
                        TwentyFourDataSource.getInstance(UserActivity.this).createUserProfile(profile);

                        returnCode = 0;
                    } else {
                        // Retrieve error code
                        returnCode = info.getInt("error");
                    }
                }
            }catch(Exception e){
                // Network, JSON, parse and database failures all end up as code 1, which shows the
                // failure toast.
                returnCode = 1;
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Hide progress bar
            hideProgressBar();

            // 404: no profile available on the server, show the stored one
            if(result != null && (result == 0 || result == 404)) {
                // On 404 nothing new was stored, so whatever profile was stored before (possibly
                // null) is shown again.
                mProfile = TwentyFourDataSource.getInstance(UserActivity.this).getUserProfile(mUserID);
                displayProfile();
            }else {
                // Reached for null, 1 or any server error code other than 404; for example, a null
                // result (no JSON) shows this toast.
                ToastWrapper.displayMessage(UserActivity.this, R.string.message_getprofile_fail, Toast.LENGTH_LONG);
            }
        }
    }
}
