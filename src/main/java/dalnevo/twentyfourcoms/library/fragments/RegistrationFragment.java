/*
 * Collects an email and password, checks them locally, and posts a registration message to the
 * registration URL from a background task. The Done key on the password field and the register
 * button both build the same message and start a new task. Before the request, the task shows a
 * progress dialog and disables the button. On success it stores the credentials, user ID, session
 * token and profile settings, then notifies the listener; on any other outcome it re-enables the
 * button and shows an error dialog.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.httphelper.HttpResponse;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import org.json.JSONObject;

public class RegistrationFragment extends Fragment
{
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private Button mButtonRegister;
	private ProgressBar mProgressBar;
	
	/**
	 * Set only by newInstance and called only after a successful registration.
	 */
	private RegistrationFragment.RegistrationListener mListener;
	
	/**
	 * Created anew by each task's onPreExecute, so it always refers to the dialog of the latest
	 * request; dismissProgressDialog catches any exception, including when no request has run yet.
	 */
	private ProgressDialog mProgressDialog;
	
	public RegistrationFragment(){}
	
	public static RegistrationFragment newInstance(RegistrationFragment.RegistrationListener listener)
	{
		RegistrationFragment newFragment = new RegistrationFragment();
		newFragment.mListener = listener;
		
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_register, container, false);
		
		mEditTextEmail = (EditText)v.findViewById(R.id.editTextEmail);
		mEditTextPassword = (EditText)v.findViewById(R.id.editTextPassword);
		
		mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returns true only for the Done action, and consumes it even when validation
				// fails, so the editor's default Done handling does not run.
				boolean handled = false;
				
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					if(validateInput())
					{
						// The message holds the app identifier string, the selected profile ID and
						// both field values, and is passed as the task's single parameter.
						new register().execute(MessageBuilder.createRegistrationMessage(getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getActivity()), mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString()));
					}
					
					handled = true;
				}
				
				return  handled;
			}
		});
		
		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		
		mButtonRegister = (Button)v.findViewById(R.id.buttonRegister);
		mButtonRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(validateInput())
				{
					new register().execute(MessageBuilder.createRegistrationMessage(getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getActivity()), mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString()));
				}
			}
		});
		
		// Shows the password as plain text only while the icon is held down, and restores the
		// masked input type on release.
		v.findViewById(R.id.imageViewShowPassword).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// PRESSED
						mEditTextPassword.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
					
					case MotionEvent.ACTION_UP:
						// RELEASED
						mEditTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						
						// Changing the input type can move the cursor, so it is put back at the
						// end of the text.
						if(mEditTextPassword.getText() != null)
						{
							mEditTextPassword.setSelection(mEditTextPassword.getText().length());
						}
						break;
				}
				
				// Returning true for ACTION_DOWN is what makes the matching ACTION_UP arrive here,
				// so the text is masked again on release.
				return true;
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void displayMessageDialog(final int titleID, final int messageID)
	{
		try
		{
			// Posting to the UI thread lets this be called from any thread; the catch covers a
			// detached fragment, where getActivity() returns null.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(titleID);
					builder.setMessage(messageID);
					builder.setNeutralButton(R.string.button_ok, null);
					
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks in order: empty email, then empty password, then email format. It shows a toast only
	 * for the first failure and returns true only when all three checks pass.
	 */
	private boolean validateInput()
	{
		boolean valid = false;
		
		if(mEditTextEmail.getText().toString().isEmpty())
		{
			Toast.makeText(getActivity(), R.string.message_register_nousername, Toast.LENGTH_SHORT).show();
		}
		else if(mEditTextPassword.getText().toString().isEmpty())
		{
			Toast.makeText(getActivity(), R.string.message_register_nopassword, Toast.LENGTH_SHORT).show();
		}
		else if(!isValidEmail(mEditTextEmail.getText().toString()))
		{
			ToastWrapper.displayMessage(getActivity(), R.string.message_register_nousername, Toast.LENGTH_LONG);
		}
		else
		{
			valid = true;
		}

		return  valid;
	}
	
	private void initProgressDialogRegister()
	{
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.progress_body));
		mProgressDialog.setTitle(R.string.progress_register_title);
	}
	
	private void dismissProgressDialog()
	{
		try
		{
			mProgressDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void enableRegisterButton()
	{
		try
		{
			mButtonRegister.setEnabled(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void hideKeyboard()
	{
		// Only the focused view's window token can close the keyboard, so nothing happens when no
		// view has focus.
		View view = getActivity().getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static boolean isValidEmail(CharSequence target)
	{
		// Null or empty input returns false before any matching; otherwise the whole string must
		// match the platform email pattern.
		return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}
	
	/**
	 * An AsyncTask runs only once, so every submit creates a new instance. onPostExecute receives
	 * the parsed response, or null when the request or parsing throws.
	 */
	private class register extends AsyncTask<JSONObject, String, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			initProgressDialogRegister();
			
			try
			{
				mProgressDialog.show();
				// Disabling the button keeps a second tap from starting another task while this
				// one runs.
				mButtonRegister.setEnabled(false);
				mProgressBar.setVisibility(View.VISIBLE);
				
				hideKeyboard();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected JSONObject doInBackground(JSONObject... params)
		{
			JSONObject jsonAuthentication = null;
			
			try
			{
				// Only the first parameter is sent; both callers pass exactly one message.
				HttpResponse httpRequest = HttpWrapper.doJSONPost(URLManager.getRegistrationURL(), params[0]);
				jsonAuthentication = httpRequest.getResponseJSON();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return  jsonAuthentication;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonObject)
		{
			super.onPostExecute(jsonObject);

			try
			{
				// The button and progress bar are reset before the response is read, so they
				// recover on every outcome.
				enableRegisterButton();
				mProgressBar.setVisibility(View.GONE);
				
				// A null result throws here and falls into the catch, which shows the generic
				// failure dialog.
				if(jsonObject.getBoolean("success"))
				{
					// The credentials are read back from the fields when the response arrives, not
					// taken from the sent message.
					String userName = mEditTextEmail.getText().toString();
					String passWord = mEditTextPassword.getText().toString();
					
					// Store authentication details
					SessionManager.setEmail(getActivity(), userName);
					SessionManager.setPassword(getActivity(), passWord);
					SessionManager.setUserID(getActivity(), jsonObject.getInt("userid"));
					SessionManager.setAuthKey(getActivity(), jsonObject.getString("sessionToken"));
					SessionManager.setSessionTimestamp(getActivity());
					ProfileManager.setUsername(getActivity(), userName);
					AppProfile.parseProfileSettings(getActivity(), jsonObject);
					
					// The progress dialog is not dismissed on this path; onDestroy dismisses it.
					mListener.onRegisterComplete();
				}
				else
				{
					// 407: user already exists, 408: password too short
					if(jsonObject.getInt("error") == 407)
					{
						dismissProgressDialog();
						enableRegisterButton();
						displayMessageDialog(R.string.label_error, R.string.message_register_useralreadyinuse);
					}
					else if(jsonObject.getInt("error") == 408)
					{
						dismissProgressDialog();
						enableRegisterButton();
						displayMessageDialog(R.string.label_error, R.string.message_register_passwordtoshort);
					}
					else
					{
						dismissProgressDialog();
						enableRegisterButton();
						displayMessageDialog(R.string.label_error, R.string.message_register_fail);
					}
				}
			}
			catch (Exception e)
			{
				// Handles a null response, a missing key or a detached fragment by falling back to
				// the generic failure dialog.
				dismissProgressDialog();
				enableRegisterButton();
				displayMessageDialog(R.string.label_error, R.string.message_register_fail);
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Closes a dialog left open, such as the one after a successful registration, before the
		// fragment is gone.
		dismissProgressDialog();
		hideKeyboard();
	}
	
	/**
	 * Implemented by the host to learn that registration succeeded and the session data has been
	 * stored.
	 */
	public interface RegistrationListener
	{
		void onRegisterComplete();
	}
}
