/*
 * Shows and edits the signed-in user's profile in a form, loads and uploads both the profile and
 * the profile picture, and offers logout. A host creates it through newInstance and passes a
 * listener that hears about logout, picture changes and saved profiles. On view creation it fills
 * the form from ProfileManager's cache or starts the getProfile task, and it shows the picture
 * from a private local file or fetches it with ProfilePictureLoader. The save button runs
 * validateInput and then setProfile, which posts the form through HttpWrapper, while a picked or
 * captured photo in onActivityResult starts setProfilePicture. The request tasks other than
 * ProfilePictureLoader share mProgressDialog, showing it in onPreExecute and dismissing it in
 * onPostExecute, and they read and write mProfile and mProfilePhoto.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.Base64;
import dalnevo.twentyfourcoms.library.CameraHelper;
import dalnevo.twentyfourcoms.library.DateFormats;
import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.httphelper.HttpResponse;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.ImageHelper;
import dalnevo.twentyfourcoms.library.JSONMessageParser;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.Profile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds every form view as a field so that updateInterface, setProfileFromInput and the validation
 * checks can read and write them. These fields are null until onCreateView has bound them.
 */
public class ProfileFragment extends Fragment
{
    /**
     * Set to true by the shared TextWatcher on any edit to the fourteen watched fields. The
     * watchers are attached only after the form is filled, so filling the form from code does not
     * set it.
     */
    private boolean mProfileChanged;
    /**
     * Path of the file the camera app writes to. It is set just before the capture intent is sent
     * and read in onActivityResult for TAKEPHOTO. Being static, it is shared by every instance of
     * the class, so a new instance in the same process still finds it.
     */
    private static String mPhotoPath;

	private EditText mEditTextUsername;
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
    private EditText mEditTextFunction;
	private EditText mEditTextPhoneNumber;
	private EditText mEditTextMobilePhoneNumber;

	private TextView mTextViewBirthday;
	private TextView mTextViewEmail;

	private ImageView mImageViewProfilePicture;

    private Button mButtonSaveProfile;

	private Context mContext;
	private Toolbar mToolBar;
	/**
	 * Chosen in newInstance. When false, onViewCreated hides the layout's toolbar instead of
	 * installing it as the action bar.
	 */
	private boolean mHasToolbar;
    /**
     * Last picked or captured photo. It is kept so that setProfilePicture can write it to local
     * storage after the server accepts the upload.
     */
    private Bitmap mProfilePhoto;

    private TableRow mTableRowDisplayName;
	private TableRow mTableRowGivenName;
	private TableRow mTableRowFirstName;
	private TableRow mTableRowInsertion;
	private TableRow mTableRowLastName;
	private TableRow mTableRowStreetName;
	private TableRow mTableRowHouseNumber;
	private TableRow mTableRowHouseNumberSuffix;
	private TableRow mTableRowZipCode;
	private TableRow mTableRowCity;
	private TableRow mTableRowCompanyName;
    private TableRow mTableRowCountry;
	private TableRow mTableRowPhoneNumber;
	private TableRow mTableRowMobilePhoneNumber;
    private TableRow mTableRowFunction;
    private TableRow mTableRowBirthDay;
    private View mViewProfileImage;

	/**
	 * Request code for the gallery pick, matched in onActivityResult. TAKEPHOTO below is the
	 * matching code for the camera.
	 */
	public static final int SELECTALBUM = 21;
    private static final int TAKEPHOTO = 101;

    /**
     * A single shared dialog. Each initProgressDialog method replaces it, so dismissProgressDialog
     * only ever closes the most recently created one.
     */
    private ProgressDialog mProgressDialog;
    private ProfileFragmentListener mListener;
	/**
	 * Working copy of the profile. It comes from ProfileManager's cache or the getProfile
	 * response, is overwritten from the form by setProfileFromInput before an upload, and may be
	 * created early by the birthday picker.
	 */
	private Profile mProfile;

	/**
	 * The values go straight into fields rather than into an arguments Bundle. A fragment that the
	 * framework recreates through the empty constructor therefore starts with no listener, no
	 * context and mHasToolbar false.
	 */
	public static ProfileFragment newInstance(boolean hasToolbar, Context context, ProfileFragmentListener listener)
	{
		ProfileFragment profile = new ProfileFragment();
		profile.mContext = context;
		profile.mListener = listener;
		profile.mHasToolbar = hasToolbar;

		return profile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment, and the logout and home items would not work.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() 
	{
		// Closes any open progress dialog so it does not outlive the fragment. If no dialog was
		// ever created, the null dereference is caught inside dismissProgressDialog.
		dismissProgressDialog();
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		// Closes the soft keyboard whenever the fragment leaves the foreground.
		hideKeyboard();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Binds each view that the other methods read and write. Later methods assume these fields
		// are non-null.
		View v = inflater.inflate(R.layout.fragment_profile, container, false);
		
		mTextViewEmail = (TextView) v.findViewById(R.id.textViewEmail);
		mTextViewBirthday = (TextView) v.findViewById(R.id.textViewBirthDay);
		mEditTextUsername = (EditText) v.findViewById(R.id.editTextUsername);
		mEditTextGivenName = (EditText) v.findViewById(R.id.editTextGivenName);
		mEditTextFirstName = (EditText) v.findViewById(R.id.editTextFirstname);
		mEditTextInsertion = (EditText) v.findViewById(R.id.editTextInsertion);
		mEditTextLastName = (EditText) v.findViewById(R.id.editTextLastname);
		mEditTextStreetName = (EditText) v.findViewById(R.id.editTextStreetname);
		mEditTextHouseNumber = (EditText) v.findViewById(R.id.editTextHouseNumber);
		mEditTextHouseNumberSuffix = (EditText) v.findViewById(R.id.editTextHousenumberPrefix);
		mEditTextZipCode = (EditText) v.findViewById(R.id.editTextZipcode);
		mEditTextCity = (EditText) v.findViewById(R.id.editTextCity);
        mEditTextCountry = (EditText) v.findViewById(R.id.editTextCountry);
		mEditTextPhoneNumber = (EditText) v.findViewById(R.id.editTextPhoneNumber);
		mEditTextMobilePhoneNumber = (EditText) v.findViewById(R.id.editTextMobilePhoneNumber);
        mEditTextFunction = (EditText) v.findViewById(R.id.editTextFunction);
		mEditTextCompanyName = (EditText) v.findViewById(R.id.editTextCompany);

		// Rows are bound so that displayProfile can hide and show them according to the field
		// names the server configures.
		mTableRowDisplayName = (TableRow) v.findViewById(R.id.tableRowDisplayName);
		mTableRowGivenName = (TableRow) v.findViewById(R.id.tableRowGivenName);
		mTableRowFirstName = (TableRow) v.findViewById(R.id.tableRowFirstName);
		mTableRowInsertion = (TableRow) v.findViewById(R.id.tableRowInsertion);
		mTableRowLastName = (TableRow) v.findViewById(R.id.tableRowLastName);
		mTableRowStreetName = (TableRow) v.findViewById(R.id.tableRowStreetName);
		mTableRowHouseNumber = (TableRow) v.findViewById(R.id.tableRowHouseNumber);
		mTableRowHouseNumberSuffix = (TableRow) v.findViewById(R.id.tableRowHouseNumberPrefix);
		mTableRowZipCode = (TableRow) v.findViewById(R.id.tableRowZipcode);
		mTableRowCity = (TableRow) v.findViewById(R.id.tableRowCity);
        mTableRowCountry = (TableRow) v.findViewById(R.id.tableRowCountry);
		mTableRowPhoneNumber = (TableRow) v.findViewById(R.id.tableRowPhoneNumber);
		mTableRowMobilePhoneNumber = (TableRow) v.findViewById(R.id.tableRowMobilePhoneNumber);
		mTableRowCompanyName = (TableRow) v.findViewById(R.id.tableRowCompany);
        mTableRowFunction = (TableRow) v.findViewById(R.id.tableRowFunction);
        mTableRowBirthDay = (TableRow) v.findViewById(R.id.tableRowBirthday);
        mViewProfileImage = v.findViewById(R.id.layoutProfileImage);

        mButtonSaveProfile = (Button) v.findViewById(R.id.buttonSave);

        mImageViewProfilePicture = (ImageView) v.findViewById(R.id.imageViewProfilePicture);
        // Tapping the picture opens the album or camera chooser, and the chosen image comes back
        // through onActivityResult.
        mImageViewProfilePicture.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayAttachmentPicker();
            }
        });

        mButtonSaveProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveProfile();
            }
        });

        // The e-mail address is for display only: it comes from the session and is never copied
        // into mProfile or sent in the profile message.
        mTextViewEmail.setText(SessionManager.getEmail(getActivity()));

		mToolBar = (Toolbar) v.findViewById(R.id.toolbar);
        
        Typeface typeFace = Fonts.getRegularFont();
        
        // Typefaces are applied only when Fonts returns one. The birthday date picker is wired
        // either way.
        if(typeFace != null)
        {
        	// Get a reference of all TextViews that use the custom font
	        // And set the correct font
	        TextView textViewEmail = (TextView) v.findViewById(R.id.textViewLabelEmail);
			TextView textViewUsername = (TextView) v.findViewById(R.id.textViewLabelUsername);
			TextView textViewGivenName = (TextView) v.findViewById(R.id.textViewLabelGivenName);
			TextView textViewFirstName = (TextView) v.findViewById(R.id.textViewLabelFirstname);
			TextView textViewInsertion = (TextView) v.findViewById(R.id.textViewLabelInsertion);
			TextView textViewLastName = (TextView) v.findViewById(R.id.textViewLabelLastname);
			TextView textViewStreetName = (TextView) v.findViewById(R.id.textViewLabelStreetname);
			TextView textViewHouseNumber = (TextView) v.findViewById(R.id.textViewLabelHouseNumber);
			TextView textViewHouseNumberSuffix = (TextView) v.findViewById(R.id.textViewLabelHouseNumberPrefix);
			TextView textViewZipCode = (TextView) v.findViewById(R.id.textViewLabelZipcode);
			TextView textViewCity = (TextView) v.findViewById(R.id.textViewLabelCity);
            TextView textViewCountry = (TextView) v.findViewById(R.id.textViewLabelCountry);
			TextView textViewPhoneNumber = (TextView) v.findViewById(R.id.textViewLabelPhoneNumber);
			TextView textViewMobilePhoneNumber = (TextView) v.findViewById(R.id.textViewLabelMobilePhoneNumber);
			TextView textViewCompany = (TextView) v.findViewById(R.id.textViewLabelCompany);
            TextView textViewBirthDay = (TextView) v.findViewById(R.id.textViewBirthDayLabel);

			textViewEmail.setTypeface(typeFace);
			textViewUsername.setTypeface(typeFace);
			textViewGivenName.setTypeface(typeFace);
			textViewFirstName.setTypeface(typeFace);
			textViewInsertion.setTypeface(typeFace);
			textViewLastName.setTypeface(typeFace);
			textViewStreetName.setTypeface(typeFace);
			textViewHouseNumber.setTypeface(typeFace);
			textViewHouseNumberSuffix.setTypeface(typeFace);
			textViewZipCode.setTypeface(typeFace);
			textViewCity.setTypeface(typeFace);
            textViewCountry.setTypeface(typeFace);
			textViewPhoneNumber.setTypeface(typeFace);
			textViewMobilePhoneNumber.setTypeface(typeFace);
			textViewCompany.setTypeface(typeFace);
            textViewBirthDay.setTypeface(typeFace);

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

            mTextViewBirthday.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Starts at today and is replaced by the stored birthday unless no profile is
                    // loaded or the birthday holds the Long.MAX_VALUE marker that means no
                    // birthday.
                    Calendar date = Calendar.getInstance();

                    if(mProfile != null && mProfile.mBirthDay != Long.MAX_VALUE)
                        date.setTimeInMillis(mProfile.mBirthDay);


                    DatePickerDialog datePicker = new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog, new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                        {
                            // Starts from the current moment and replaces only year, month and
                            // day, so the stored millis keep the current time of day. The month is
                            // zero-based, as in DatePicker and Calendar, so picking March gives
                            // month 2.
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, month, dayOfMonth);
                            // Creates the profile if none is loaded yet so the chosen date is
                            // kept. setProfileFromInput later reuses this object and never touches
                            // mBirthDay, so this picker is the only place the birthday changes.
                            if(mProfile == null)
                                mProfile = new Profile();
                            mProfile.mBirthDay = cal.getTimeInMillis();
                            mTextViewBirthday.setText(DateFormats.getBirthDateFormat().format(mProfile.mBirthDay));
                        }
                    }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

                    datePicker.show();
                }
            });

        // The save button gets the same font under the same null check.
        if(typeFace != null)
        {
            mButtonSaveProfile.setTypeface(typeFace);
	    }
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Without the toolbar flag, the toolbar from the layout is hidden rather than installed.
		if(mHasToolbar)
			initToolbar();
		else
			mToolBar.setVisibility(View.GONE);
		
	    // Try to fetch the profile
        if(mProfile == null && !ProfileManager.getProfileLoaded(getActivity()))
		{
			// Only the first visit fetches from the server. After getProfile succeeds it sets the
			// loaded flag, so later views take the cached copy. The request is a getProfile
			// message built with the session auth key.
			new getProfile().execute(MessageBuilder.createMessage(SessionManager.getAuthKey(getActivity()), "getProfile", null));
		}
        else
        {
            // Replaces mProfile with the cached copy even when one is already in memory. Filling
            // the form before attaching the watchers keeps mProfileChanged false until the user
            // edits something.
            mProfile = ProfileManager.getProfile(getActivity());
            updateInterface();
            setUpTextWatchers();
        }

		// The local file written by saveProfileImageLocal serves as a cache. The network is used
		// only when this read yields null.
		Bitmap localProfile = getProfileImageLocal();

		if(localProfile == null)
		{
			if (SessionManager.isFaceBookUser(getActivity()))
			{
                // Facebook account
				ProfilePictureLoader imageLoader = new ProfilePictureLoader(mImageViewProfilePicture);
				// Users for whom SessionManager.isFaceBookUser is true load the small picture from
				// the Graph URL. ProfilePictureLoader then uses the one-argument fetch, so the
				// null body is never sent.
				imageLoader.loadImage(true, String.format("https://graph.facebook.com/%s/picture?type=small", SessionManager.getFacebookID(getActivity())), null);
			}
			else
			{
				ProfilePictureLoader imageLoader = new ProfilePictureLoader(mImageViewProfilePicture);
				// Other users fetch from the app server with a file request named after their user
				// id, so user 42 asks for "42.jpeg". Locale.US keeps the digits ASCII whatever the
				// device locale.
				imageLoader.loadImage(false, URLManager.getProfilePictureURL(), MessageBuilder.getFile(SessionManager.getAuthKey(getActivity()), String.format(Locale.US, "%d.jpeg", SessionManager.getUserID(getActivity()))));
			}
		}
		else
		{
			mImageViewProfilePicture.setImageBitmap(localProfile);
		}

        // Runs after the views exist because it toggles rows that onCreateView bound.
        displayProfile();
	}
	
	//----------------
	// Private methods
	//----------------
	private void displayProfile()
	{
		// A null field list keeps the layout's default visibility. A non-null list first hides
		// every row and the picture block, then shows only the rows it names, so an empty list
		// hides them all.
		String[] profileFields = ProfileManager.getProfileField(getActivity());

		if(profileFields != null)
		{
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

			for(int i = 0; i < profileFields.length; i++)
			{
				displayProfileItem(profileFields[i]);
			}
		}
	}

	/**
	 * Maps one server field name to its row by exact, case-sensitive string match, and names with
	 * no branch here are ignored. For example, the list {"city", "zipcode"} leaves only those two
	 * rows visible.
	 */
	private void displayProfileItem(String item)
	{
		if(item.equals("profilepicture"))
			mViewProfileImage.setVisibility(View.VISIBLE);
		else if(item.equals("displayname"))
			mTableRowDisplayName.setVisibility(View.VISIBLE);
		else if(item.equals("firstname"))
			mTableRowFirstName.setVisibility(View.VISIBLE);
		else if(item.equals("insertion"))
			mTableRowInsertion.setVisibility(View.VISIBLE);
		else if(item.equals("lastname"))
			mTableRowLastName.setVisibility(View.VISIBLE);
		else if(item.equals("streetname"))
			mTableRowStreetName.setVisibility(View.VISIBLE);
		else if(item.equals("housenumber"))
			mTableRowHouseNumber.setVisibility(View.VISIBLE);
		else if(item.equals("housenumbersuffix"))
			mTableRowHouseNumberSuffix.setVisibility(View.VISIBLE);
		else if(item.equals("zipcode"))
			mTableRowZipCode.setVisibility(View.VISIBLE);
		else if(item.equals("city"))
			mTableRowCity.setVisibility(View.VISIBLE);
        else if(item.equals("country"))
            mTableRowCountry.setVisibility(View.VISIBLE);
		else if(item.equals("phonenumber"))
			mTableRowPhoneNumber.setVisibility(View.VISIBLE);
		else if(item.equals("mobilephonenumber"))
			mTableRowMobilePhoneNumber.setVisibility(View.VISIBLE);
		else if(item.equals("companyname"))
			mTableRowCompanyName.setVisibility(View.VISIBLE);
        else if(item.equals("birthday"))
            mTableRowBirthDay.setVisibility(View.VISIBLE);
        else if(item.equals("function"))
            mTableRowFunction.setVisibility(View.VISIBLE);
	}

	/**
	 * Each of the three initProgressDialog methods builds a new dialog without showing it; the
	 * calling task shows it in onPreExecute.
	 */
	private void initProgressDialogLoading()
    {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.progress_profileloading_title);
        mProgressDialog.setMessage(getString(R.string.progress_body));
    }

	private void initProgressDialogSaving()
    {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.progress_profilesaving_title);
        mProgressDialog.setMessage(getString(R.string.progress_body));
    }

    private void initProgressDialogLogout()
    {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setTitle(R.string.progress_logout_title);
        mProgressDialog.setMessage(getString(R.string.progress_body));
    }

    /**
     * Copies mProfile into the form. It needs a non-null mProfile and bound views, so it is called
     * only after a profile has been taken from the cache or fetched.
     */
    private void updateInterface()
    {
        mEditTextUsername.setText(mProfile.mUsername);
        mEditTextGivenName.setText(mProfile.mGivenName);
        mEditTextFirstName.setText(mProfile.mFirstName);
        mEditTextInsertion.setText(mProfile.mInsertion);
        mEditTextLastName.setText(mProfile.mLastName);
        mEditTextStreetName.setText(mProfile.mStreetName);

        // Zero or a negative number means no house number and shows an empty field.
        // setProfileFromInput writes 0 back for an empty or non-numeric entry, so the two stay
        // consistent.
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

        // Both a non-positive value and Long.MAX_VALUE count as no birthday and show the select
        // hint. Any other value is formatted as epoch milliseconds.
        if(mProfile.mBirthDay <= 0 || mProfile.mBirthDay == Long.MAX_VALUE)
            mTextViewBirthday.setText(getString(R.string.hint_birthdayselect));
        else
            mTextViewBirthday.setText(DateFormats.getBirthDateFormat().format(mProfile.mBirthDay));
    }

    /**
     * A single watcher instance is shared by all watched fields. It only sets mProfileChanged to
     * true and never resets it.
     */
    private void setUpTextWatchers()
    {
        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                mProfileChanged = true;
            }
        };

        mEditTextUsername.addTextChangedListener(textWatcher);
		mEditTextGivenName.addTextChangedListener(textWatcher);
		mEditTextFirstName.addTextChangedListener(textWatcher);
		mEditTextInsertion.addTextChangedListener(textWatcher);
		mEditTextLastName.addTextChangedListener(textWatcher);
		mEditTextStreetName.addTextChangedListener(textWatcher);
		mEditTextHouseNumber.addTextChangedListener(textWatcher);
		mEditTextHouseNumberSuffix.addTextChangedListener(textWatcher);
		mEditTextZipCode.addTextChangedListener(textWatcher);
		mEditTextCity.addTextChangedListener(textWatcher);
        mEditTextPhoneNumber.addTextChangedListener(textWatcher);
		mEditTextMobilePhoneNumber.addTextChangedListener(textWatcher);
        mEditTextCountry.addTextChangedListener(textWatcher);
		mEditTextCompanyName.addTextChangedListener(textWatcher);
    }

    /**
     * Reads the five requirement flags from ProfileManager and checks only that required fields
     * are non-empty, not what they contain. A house number of "abc" therefore passes here and is
     * stored as 0. It returns at the first empty name or address field, while the mobile, phone
     * and company checks form an else-if chain, so at most one of them fires. Every failing case
     * shows the same dialog, which lists all missing fields.
     */
    private boolean validateInput()
    {
        boolean isValid = true;

        boolean checkNames = ProfileManager.getNameRequired(getActivity());
        boolean checkAddress = ProfileManager.getAddressRequired(getActivity());
        boolean checkMobileNumber = ProfileManager.getMobilePhoneRequired(getActivity());
        boolean checkPhoneNumber = ProfileManager.getPhoneNumberRequired(getActivity());
        boolean checkCompanyName = ProfileManager.getCompanyNameRequired(getActivity());


        if(checkNames)
        {
            if(mEditTextFirstName.getText().length() == 0)
            {
                // For example, with names and address required and both first name and city empty,
                // the method returns false here, while the dialog still lists both first name and
                // city.
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }

            if(mEditTextLastName.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }
        }

        if(checkAddress)
        {
            if(mEditTextStreetName.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }

            if(mEditTextHouseNumber.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }

            if(mEditTextZipCode.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }

            if(mEditTextCity.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }

            if(mEditTextCountry.getText().length() == 0)
            {
                displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
                return false;
            }
        }

        // The checks run in the order mobile, phone, company. The dialog lists company before
        // phone, so the order shown to the user can differ from the order checked here.
        if(checkMobileNumber && mEditTextMobilePhoneNumber.getText().length() == 0)
        {
            isValid = false;
            displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
        }
        else if(checkPhoneNumber && mEditTextPhoneNumber.getText().length() == 0)
        {
            isValid = false;
            displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
        }
        else if(checkCompanyName && mEditTextCompanyName.getText().length() == 0)
        {
            isValid = false;
            displayProfileNotCompleteDialog(checkNames, checkAddress, checkCompanyName, checkPhoneNumber, checkMobileNumber);
        }

        return isValid;
    }

	/**
	 * Uploads only when the check passes. When it fails, the incomplete-profile dialog's negative
	 * button can still upload.
	 */
	private void saveProfile()
	{
        if(validateInput())
            uploadProfile();
	}

    /**
     * Copies the form into mProfile before building the message, so mProfile holds the edits even
     * if the upload then fails. ProfileManager is updated only on success, inside setProfile.
     */
    private void uploadProfile()
    {
        setProfileFromInput();

        // The birthday is sent in whole seconds: 86400000 ms becomes 86400, and the Long.MAX_VALUE
        // marker becomes 9223372036854775. The house number goes as the parsed int, which is 0
        // when the field was empty or not a number.
        new setProfile().execute(MessageBuilder.createProfileMessage(

                SessionManager.getAuthKey(getActivity()),

                mProfile.mUsername,

                mProfile.mFirstName,

                mProfile.mInsertion,

                mProfile.mLastName,

                mProfile.mGivenName,

                mProfile.mStreetName,

                mProfile.mHouseNumber,

                mProfile.mHouseNumberSuffix,

                mProfile.mZipCode,

                mProfile.mCity,

                mProfile.mCountry,

                mProfile.mCompanyName,

                mProfile.mFunction,

                mProfile.mPhoneNumber,

                mProfile.mMobilePhoneNumber,

                mProfile.mBirthDay / 1000));

    }

    /**
     * The cast fails when the host is not an AppCompatActivity; the exception is then printed and
     * the toolbar stays a plain view. When the cast works, the toolbar becomes the action bar with
     * an up arrow, which onOptionsItemSelected turns into a back press.
     */
    @SuppressWarnings("deprecation")
	private void initToolbar()
	{
		try
		{
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			activity.setSupportActionBar(mToolBar);
			
			ActionBar actionBar = activity.getSupportActionBar();
			
			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Posted with runOnUiThread so the dialog is built on the main thread. The flags are the
     * requirement flags from validateInput. Each missing required field adds its hint string plus
     * a newline to the list that is placed into the body text.
     */
    private void displayProfileNotCompleteDialog(final boolean checkNames, final boolean checkAddress, final boolean checkCompanyName, final boolean checkPhoneNumber, final boolean checkMobileNumber)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_profilenotcomplete_title);

                String missingFields = "";

                if(checkNames)
                {
                    if(mEditTextFirstName.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_firstname) + "\n";
                    }

                    if(mEditTextLastName.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_lastname) + "\n";
                    }
                }

                if(checkAddress)
                {
                    if(mEditTextStreetName.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_street) + "\n";
                    }

                    if(mEditTextHouseNumber.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_housenumber) + "\n";
                    }

                    if(mEditTextZipCode.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_zipcode) + "\n";
                    }

                    if(mEditTextCity.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_city) + "\n";
                    }

                    if(mEditTextCountry.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_country) + "\n";
                    }
                }

                if(checkCompanyName)
                {
                    if(mEditTextCompanyName.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_companyname) + "\n";
                    }
                }

                if(checkPhoneNumber)
                {
                    if(mEditTextPhoneNumber.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_phonenumber) + "\n";
                    }
                }

                if(checkMobileNumber)
                {
                    if(mEditTextMobilePhoneNumber.getText().length() == 0)
                    {
                        missingFields += getString(R.string.hint_mobilenumber) + "\n";
                    }
                }


                builder.setMessage(String.format(getString(R.string.dialog_profilenotcomplete_body), missingFields));

                // The positive button only closes the dialog, leaving the user on the form to
                // complete it.
                builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                });

                // The negative button skips validation and uploads the profile as entered.
                builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        uploadProfile();
                    }
                });

                builder.create().show();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Logout posts a "logout" message, and the listener decides what follows once the server
        // confirms.
        if(item.getItemId() == R.id.menu_logout)
        {
            new logoutRequest().execute(MessageBuilder.createMessage(SessionManager.getAuthKey(getActivity()), "logout", null));
        }
        else if(item.getItemId() == android.R.id.home)
        {
            // The up arrow enabled in initToolbar acts as the back button.
            getActivity().onBackPressed();
        }

        // Always returns the superclass answer, even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills mProfile from every editable field and creates it when nothing was loaded. mBirthDay
     * is left as the date picker set it.
     */
    private void setProfileFromInput()
    {
        if(mProfile == null)
            mProfile = new Profile();

        mProfile.mStreetName = mEditTextStreetName.getText().toString();

        try
        {
            // For example, "12" gives 12, while "12a" or an empty field throws and falls back to
            // 0.
            mProfile.mHouseNumber = Integer.parseInt(mEditTextHouseNumber.getText().toString());
        }
        catch(Exception e)
        {
            mProfile.mHouseNumber = 0;
        }

        mProfile.mUsername = mEditTextUsername.getText().toString();
        mProfile.mGivenName = mEditTextGivenName.getText().toString();
        mProfile.mFirstName = mEditTextFirstName.getText().toString();
        mProfile.mInsertion = mEditTextInsertion.getText().toString();
        mProfile.mLastName = mEditTextLastName.getText().toString();
        mProfile.mHouseNumberSuffix = mEditTextHouseNumberSuffix.getText().toString();
        mProfile.mZipCode = mEditTextZipCode.getText().toString();
        mProfile.mCity = mEditTextCity.getText().toString();
        mProfile.mCountry = mEditTextCountry.getText().toString();
        mProfile.mCompanyName = mEditTextCompanyName.getText().toString();
        mProfile.mFunction = mEditTextFunction.getText().toString();
        mProfile.mPhoneNumber = mEditTextPhoneNumber.getText().toString();
        mProfile.mMobilePhoneNumber = mEditTextMobilePhoneNumber.getText().toString();
    }
    
    //----------------
    // AsyncTasks
    //----------------
	private class getProfile extends AsyncTask<JSONObject, String, JSONObject> 
	{
		@Override
		protected void onPreExecute() 
		{
			// Any exception while building or showing the dialog is printed, and the request still
			// goes out.
			super.onPreExecute();

            try
            {
                initProgressDialogLoading();
                mProgressDialog.show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... params)
		{
			// Any network or parse failure is swallowed and leaves null, which onPostExecute
			// reports as a failed load.
			JSONObject result = null;

            try
            {
                result = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch(Exception ignored) {   }
			
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			super.onPostExecute(result);

			try
			{
                dismissProgressDialog();
                
                // On success the data object is parsed and cached, the loaded flag is set so the
                // next view skips the request, and then the form is filled before the watchers are
                // attached. A false success flag or a null result shows the failure toast instead.
                if(result != null && result.getBoolean("success"))
                {
                    mProfile = JSONMessageParser.parseProfile(result.getJSONObject("data"));
                    ProfileManager.saveProfile(getActivity(), mProfile);
                    ProfileManager.setProfileLoaded(getActivity(), true);
                    updateInterface();
                    setUpTextWatchers();
                }
                else
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_getprofile_fail, Toast.LENGTH_LONG);
                }
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts the profile message built by uploadProfile, then caches the profile and tells the
	 * listener, or reports the error.
	 */
	private class setProfile extends AsyncTask<JSONObject, String, JSONObject>
    {
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

            try
            {
                initProgressDialogSaving();
                // The keyboard is closed before the saving dialog appears.
                hideKeyboard();
                mProgressDialog.show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
			JSONObject response = null;

            try
            {
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch(Exception ignored){    }

			return response;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			super.onPostExecute(result);
			
			try
			{
				dismissProgressDialog();

                // A null result makes getBoolean throw, and the catch below then shows the same
                // failure toast as a server refusal.
                if(result.getBoolean("success"))
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatesuccessful, Toast.LENGTH_SHORT);
                    // Save changes
                    ProfileManager.saveProfile(getActivity(), mProfile);

                    // The listener receives the updated mProfile only after it has been cached.
                    if (mListener != null)
                        mListener.onProfileUpdated(mProfile);
                }
                else
                {
                    // Any other error code ends in the generic failure toast, and so does a
                    // missing "error" key, which throws into the catch.
                    int error = result.getInt("error");

                    // Server rejected the mobile number
                    if(error == 1101)
                    {
                        // The server's "data" string is inserted into the dialog body.
                        String message = getString(R.string.dialog_mobilenumberinvalid_body, result.getString("data"));
                        displayMessageDialog(R.string.dialog_mobilenumberinvalid_title, message);
                    }
                    else
                    {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                    }
                }
			}
			catch(Exception e)
			{
				ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads the Base64 picture built in onActivityResult. On success it caches mProfilePhoto
	 * locally, so the next view shows it without a download.
	 */
	private class setProfilePicture extends AsyncTask<JSONObject, String, JSONObject> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

            try
            {
                initProgressDialogSaving();
                hideKeyboard();
                mProgressDialog.show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}

		@Override
		protected JSONObject doInBackground(JSONObject... params) 
		{
			JSONObject object = null;

            try
            {
                object = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch(Exception ignored){    }

			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			super.onPostExecute(result);
			
			try
			{
                dismissProgressDialog();

                if(result.getBoolean("success"))
                {
                    // mProfilePhoto is the bitmap set in onActivityResult just before this task
                    // started.
                    saveProfileImageLocal(mProfilePhoto);

                    if (mListener != null)
                        mListener.newProfilePicture();

                    ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatesuccessful, Toast.LENGTH_SHORT);
                }
                else
                {
                    ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
                }
			}
			catch(Exception e)
			{
				ToastWrapper.displayMessage(getActivity(), R.string.message_profile_updatefail, Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
	}
	
	private class logoutRequest extends AsyncTask<JSONObject, String, JSONObject>
    {
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();

            try
            {
                initProgressDialogLogout();
                mProgressDialog.show();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... params)
        {
			JSONObject response = null;

            try
            {
                response = HttpWrapper.doJSONPost(URLManager.getAppUserURL(), params[0]).getResponseJSON();
            }
            catch(Exception ignored){    }

			return response;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			// Dismissed before the try so the dialog closes even if reading the result throws. A
			// null result or a false success flag shows the logout failure toast, and the listener
			// hears only about a confirmed logout.
			dismissProgressDialog();

			try
			{
				if(result.getBoolean("success"))
				{
                    if(mListener != null)
                        mListener.onLogout();
				}
				else
				{
					// Display error
                    ToastWrapper.displayMessage(getActivity(), R.string.message_logout_failed, Toast.LENGTH_LONG);
				}
			}
			catch(Exception e)
			{
                ToastWrapper.displayMessage(getActivity(), R.string.message_logout_failed, Toast.LENGTH_LONG);
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}
	}

    /**
     * A non-static inner task: it reads the fragment's listener and writes the local picture
     * cache. The ImageView is held weakly so the task does not keep a discarded view alive. Start
     * it through loadImage, which sets the mode and URL before executing; an AsyncTask can be
     * executed only once.
     */
    public class ProfilePictureLoader extends AsyncTask<JSONObject, String, Bitmap>
    {
        private WeakReference<ImageView> mWeakRefImage;
        private boolean mIsFacebookImage;
        private String mUrl;

        public ProfilePictureLoader(ImageView imageView)
        {
            mWeakRefImage = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(JSONObject... params)
        {
            HttpResponse wrapper;
            Bitmap result = null;

            try
            {
                // Graph images use the URL alone, while server images post the JSON file request
                // that was passed to loadImage.
                if(mIsFacebookImage)
                {
                    wrapper = HttpWrapper.fetchImage(mUrl);
                }
                else
                {
                    wrapper = HttpWrapper.fetchImage(mUrl , params[0]);
                }

                result = wrapper.getResponseBitmap();
            }
            catch(Exception ignored){}

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);

            // A downloaded picture is cached before it is displayed, so the cache is written even
            // if the view is gone, and the listener is told only when the view still exists. On
            // failure the default drawable is shown and nothing is cached.
            if(result != null)
            {
                saveProfileImageLocal(result);
                ImageView imgView = mWeakRefImage.get();

                if(imgView != null)
                {
                    imgView.setImageBitmap(result);

                    if(mListener != null)
                        mListener.newProfilePicture();
                }
            }
            else
            {
                ImageView imgView = mWeakRefImage.get();

                if(imgView != null)
                {
                    imgView.setImageResource(R.drawable.defaultprofilepicture);
                }
            }
        }

        /**
         * Stores the mode and URL that doInBackground reads, then executes with the JSON body as
         * the single parameter.
         */
        public void loadImage(boolean mFaceBookImage, String url, JSONObject object)
        {
            this.mIsFacebookImage = mFaceBookImage;
            this.mUrl = url;
            execute(object);
        }
    }

    /**
     * Wrapped in try so that a dialog which was never created, or whose window is gone, does not
     * crash the caller.
     */
    private void dismissProgressDialog()
    {
        try
        {
            mProgressDialog.dismiss();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Used for server messages from setProfile; the OK button only closes the dialog.
     */
    private void displayMessageDialog(final int titleID, final String message)
    {
        try
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(titleID);
                    builder.setMessage(message);

                    builder.setNeutralButton(R.string.button_ok, null);
                    builder.create().show();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the focused view's window token. With nothing focused there is no keyboard to hide, and
     * the call is skipped.
     */
    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();

        if(view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Item 0 of the picker array opens the album, and any other index starts the camera. The
     * dialog closes right after a choice, and the image returns through onActivityResult.
     */
    private void displayAttachmentPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_attachmedia_title);

        builder.setSingleChoiceItems(R.array.array_attachmentpicker, 0, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if(which == 0)
                {
                    openDeviceAlbum();
                }
                else
                {
                    dispatchTakePictureIntent();
                }

                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Starts the gallery with the fragment's own startActivityForResult, so the result arrives in
     * this fragment's onActivityResult under SELECTALBUM.
     */
    private void openDeviceAlbum()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        ProfileFragment.this.startActivityForResult(photoPickerIntent, SELECTALBUM);
    }

    private void dispatchTakePictureIntent()
    {
        // From API 23, both storage write and camera permissions must be granted at runtime. If
        // either is missing, only the permission request is made, with request code 104, and the
        // camera is not started; the user has to choose the camera again after granting.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 104);
            }
            else
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full image to this file. mPhotoPath remembers the path
                // for onActivityResult, which reads the image from the file rather than from the
                // returned intent.
                File file = CameraHelper.getImageFile();
                mPhotoPath = file.getPath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, TAKEPHOTO);
            }
        }
        else
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = CameraHelper.getImageFile();
            mPhotoPath = file.getPath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, TAKEPHOTO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes other than the two handled below pass through the switch untouched.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case SELECTALBUM:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Resolves the picked content URI to a file path through the MediaStore DATA
                    // column, then decodes that file with ImageHelper.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    // An empty cursor skips decoding, shows no message and still closes the
                    // cursor.
                    if (!cursor.isAfterLast())
                    {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        mProfilePhoto = ImageHelper.getImageFromPath(filePath);

                        if (mProfilePhoto != null)
                        {
                            mImageViewProfilePicture.setImageBitmap(mProfilePhoto);
                            // The new picture is shown immediately, before the upload result is
                            // known. A failed upload leaves it on screen but does not cache it.
                            new setProfilePicture().execute(MessageBuilder.createUploadProfilePicture(SessionManager.getAuthKey(getActivity()), bitmapAsBase64(mProfilePhoto)));
                        }
                        else
                        {
                            ToastWrapper.displayMessage(getActivity(), R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                        }
                    }

                    cursor.close();
                }
                break;

            case TAKEPHOTO:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Reads the file the camera wrote to the path saved in
                    // dispatchTakePictureIntent. A cancelled capture returns a result other than
                    // RESULT_OK, and nothing happens.
                    mProfilePhoto = ImageHelper.getImageFromPath(mPhotoPath);
                    if (mProfilePhoto != null)
                    {
                        mImageViewProfilePicture.setImageBitmap(mProfilePhoto);
                        new setProfilePicture().execute(MessageBuilder.createUploadProfilePicture(SessionManager.getAuthKey(getActivity()), bitmapAsBase64(mProfilePhoto)));
                    }
                    else
                    {
                        ToastWrapper.displayMessage(getActivity(), R.string.message_loadphoto_fail, Toast.LENGTH_LONG);
                    }
                }
                break;
        }
    }

    /**
     * Compresses to JPEG at quality 40 before encoding, which gives a smaller upload at lower
     * image quality. On any failure, such as a null bitmap, it returns an empty string.
     */
    public String bitmapAsBase64(Bitmap image)
    {
        String encodedImage = "";

        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            byte[] byteArray = stream.toByteArray();
            encodedImage = Base64.encode(byteArray);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return encodedImage;
    }

    /**
     * Writes to the app's private files directory as profileimage.png and overwrites any earlier
     * copy. PNG is lossless, so the quality argument of 100 has no effect. Failures are only
     * printed.
     */
    private void saveProfileImageLocal(Bitmap image)
    {
        try
        {
            FileOutputStream fos = getActivity().openFileOutput("profileimage.png", Context.MODE_PRIVATE);
            image.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can clear the cached picture with only a Context. Returns true only when the
     * file existed and was deleted.
     */
    public static boolean removeProfilePictureFromLocalStorage(Context context)
    {
        boolean result = false;

        try
        {
            File dir = context.getFilesDir();
            File file = new File(dir, "profileimage.png");
            result = file.delete();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the same profileimage.png that saveProfileImageLocal writes. An exception gives null,
     * and a null result, however produced, makes onViewCreated download the picture.
     */
    private Bitmap getProfileImageLocal()
    {
        Bitmap profileImage;

        try
        {
            profileImage = ImageHelper.getImageFromPath(getActivity().getFilesDir().getAbsolutePath() + "/profileimage.png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            profileImage = null;
        }

        return profileImage;
    }

    /**
     * Callbacks for the host: onLogout after a confirmed logout, newProfilePicture after a
     * successful upload or after a downloaded picture is displayed, and onProfileUpdated with the
     * saved profile. No callback is made when newInstance was given no listener.
     */
    public interface ProfileFragmentListener
    {
         void onLogout();
         void newProfilePicture();
         void onProfileUpdated(Profile profile);
    }
}
