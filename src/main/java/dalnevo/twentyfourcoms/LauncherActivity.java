/*
 * Decides at launch whether the user goes to the main screen or the login screen. After setting up
 * URLs, fonts, the Facebook SDK and a key pair, it checks for a stored user: a password user is
 * logged in by DoLogin, a Facebook user through the SDK login, whose callback asks the Graph API
 * for the email and then runs DoFacebookLogin. Both tasks post JSON off the UI thread; a "success"
 * reply stores the session and opens MainActivity with the launch extras, a failed reply opens
 * LoginActivity, and any error while reading the reply opens MainActivity. onActivityResult must
 * pass results to mCallbackManager for the Facebook callback to fire.
 */
package dalnevo.twentyfourcoms;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.KeyManager;
import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity
{
    /**
     * Launch intent extras, passed on to MainActivity; null when the intent carried none.
     */
    private Bundle extras;
    /**
     * Receives Facebook login results forwarded from onActivityResult.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        URLManager.init(this);
        Fonts.initFonts(this);
        extras = getIntent().getExtras();
        // SDK is initialized before the callback manager is created and before LoginManager is
        // used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        // Without a key pair the activity shows a toast and finishes, skipping callback
        // registration and every login path.
        if (!KeyManager.createNewKeyPair(this))
        {
            Log.e(LauncherActivity.class.getSimpleName(), "cannot create keypair device is probaly locked. Closing launch activity");
            ToastWrapper.displayMessage(this, R.string.message_createkeystore_failed, Toast.LENGTH_LONG);
            this.finish();
            return;
        }

        // Registered before logInWithReadPermissions further down, so the login result reaching
        // onActivityResult has a callback to deliver to.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        AccessToken accessToken = loginResult.getAccessToken();
                        // Asks for the user's own name and email with the fields set below; email
                        // is read from the response in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(
                                accessToken,
                                new GraphRequest.GraphJSONObjectCallback()
                                {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response)
                                    {
                                        try
                                        {

                                            // A missing email throws JSONException, handled by the
                                            // Facebook-specific failure branch; the login request
                                            // carries its own copies of the values, so the session
                                            // fields written after it do not affect it.
                                            String email = response.getJSONObject().getString("email");
                                            doFaceBookLogin(getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getApplicationContext()), email, accessToken.getToken(), accessToken.getUserId());
                                            SessionManager.setIsFacebookUser(getApplicationContext(), true);
                                            ProfileManager.setUsername(getApplicationContext(), email);
                                            SessionManager.setEmail(getApplicationContext(), email);
                                            SessionManager.setFacebookID(getApplicationContext(), accessToken.getUserId());
                                            SessionManager.setFacebookAuthToken(getApplicationContext(), accessToken.getToken());
                                        }
                                        catch (JSONException e)
                                        {
                                            displayMessage(R.string.message_facebooklogin_fail, Toast.LENGTH_LONG);
                                            LoginManager.getInstance().logOut();
                                            startLoginActivity();
                                        }
                                        catch (Exception e)
                                        {
                                            // Any other failure shows the generic login message;
                                            // both branches log out of Facebook and then open the
                                            // login screen.
                                            displayMessage(R.string.message_login_fail, Toast.LENGTH_LONG);
                                            LoginManager.getInstance().logOut();
                                            startLoginActivity();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel()
                    {
                        // Cancelling closes the launcher without opening any other screen.
                        finish();
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        // Only this exact message opens the login screen; other errors leave the
                        // launcher open with nothing started.
                        if (exception.getMessage().equals("User logged in as different Facebook user."))
                        {
                            startLoginActivity();
                        }
                    }
                });
        // A stored user picks the path; without one the login screen opens.
        if (SessionManager.hasUser(getApplicationContext()))
        {
            if (!SessionManager.isFaceBookUser(getApplicationContext()))
            {
                // Reuses the stored email and password for a silent login.
                doLogin(getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getApplicationContext()), SessionManager.getEmail(getApplicationContext()), SessionManager.getPassword(getApplicationContext()));
            }
            else
            {
                // Facebook users log in again through the SDK; the result arrives via
                // onActivityResult and the callback above.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
            }
        }
        else
        {
            startLoginActivity();
        }


    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // Extras are copied only when present; finishing removes the launcher from the back stack.
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        startActivity(intent);
        this.finish();
    }

    private void startLoginActivity()
    {
        // Finishes too, so going back from the login screen does not return here.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        this.finish();
    }

    private void doLogin(String inAppIdentifier, int inAppProfileID, String inEmail, String inPassword)
    {
        new DoLogin(inAppIdentifier, inAppProfileID, inEmail, inPassword).execute();
    }

    private void doFaceBookLogin(String inAppIdentifier, int inAppProfileID, String inEmail, String inFaceBookToken, String inFacebookID)
    {
        // The message is built here on the calling thread and reaches doInBackground as
        // jsonObjects[0].
        new DoFacebookLogin().execute(MessageBuilder.createFaceBookLoginMessage(inAppIdentifier, inAppProfileID, inEmail, inFaceBookToken, inFacebookID, false));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private class DoLogin extends AsyncTask<JSONObject, String, JSONObject>
    {
        private int mAppProfileID;
        private String mEmail;
        private String mPassword;
        private String mAppIdentifier;

        DoLogin(String inAppIdentifier, int inAppProfileID, String inEmail, String inPassword)
        {
            mAppIdentifier = inAppIdentifier;
            mAppProfileID = inAppProfileID;
            mEmail = inEmail;
            mPassword = inPassword;
        }


        protected JSONObject doInBackground(JSONObject... jsonObjects)
        {
            // Any exception leaves null, and onPostExecute's first getBoolean on it throws, which
            // lands in the catch that opens the main screen.
            JSONObject returnObject = null;
            try
            {
                returnObject = HttpWrapper.doJSONPost(URLManager.getLoginURL(), MessageBuilder.createLoginMessage(mAppIdentifier, mAppProfileID, mEmail, mPassword, false)).getResponseJSON();
            }
            catch (Exception e)
            {
            }
            return returnObject;
        }


        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                // success true stores user ID, token, timestamp and the reset flag; false sends
                // the user back to login.
                if (result.getBoolean("success"))
                {
                    SessionManager.setUserID(getApplicationContext(), result.getInt("userid"));
                    SessionManager.setAuthKey(getApplicationContext(), result.getString("sessionToken"));
                    SessionManager.setSessionTimestamp(getApplicationContext());
                    // resetPassword is a required key; its absence throws and reaches the catch
                    // below.
                    setPasswordResetRequired(result.getBoolean("resetPassword"));
                    // The password is saved only when SessionManager reports no encryption.
                    if (!SessionManager.isEncrypted(LauncherActivity.this))
                    {
                        SessionManager.setPassword(getApplicationContext(), mPassword);
                    }
                    // Profile settings come from the same reply and are parsed before the main
                    // screen starts.
                    AppProfile.parseProfileSettings(getApplicationContext(), result);
                    startMainActivity();
                }
                else
                {
                    startLoginActivity();
                }
            }
            catch (Exception e)
            {
                // A null reply or a missing key opens the main screen, not the login screen.
                e.printStackTrace();
                startMainActivity();
            }
        }
    }


    private class DoFacebookLogin extends AsyncTask<JSONObject, String, JSONObject>
    {

        /**
         * Unlike DoLogin, the request body arrives as the task parameter.
         */
        protected JSONObject doInBackground(JSONObject... jsonObjects)
        {
            JSONObject returnObject = null;
            try
            {
                returnObject = HttpWrapper.doJSONPost(URLManager.getFaceBookLoginURL(), jsonObjects[0]).getResponseJSON();
            }
            catch (Exception e)
            {
            }
            return returnObject;
        }


        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            try
            {
                if (result.getBoolean("success"))
                {
                    SessionManager.setUserID(getApplicationContext(), result.getInt("userid"));
                    SessionManager.setAuthKey(getApplicationContext(), result.getString("sessionToken"));
                    SessionManager.setSessionTimestamp(getApplicationContext());
                    // No password or reset flag is handled here, only the session fields and
                    // profile settings.
                    AppProfile.parseProfileSettings(getApplicationContext(), result);
                    startMainActivity();
                }
                else
                {
                    startLoginActivity();

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                startMainActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the registered callback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void displayMessage(final int messageResourceID, final int displayLength)
    {
        try
        {
            // Posts to the UI thread, so it can be called from any thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(), messageResourceID, displayLength).show();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    private void setPasswordResetRequired(boolean inStatus)
    {
        // Stores the flag under "resetpasswordkey" in the default preferences; apply writes to
        // disk asynchronously.
        SharedPreferences curSettings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor curEditor = curSettings.edit();
        curEditor.putBoolean("resetpasswordkey", inStatus);
        curEditor.apply();

    }


}
