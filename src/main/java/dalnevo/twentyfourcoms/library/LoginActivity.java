/*
 * Runs the login screen, which hosts three fragments: a startup choice, a registration form and a
 * login form. On create it loads app profiles from the server in the background and shows the
 * startup fragment at once. When the profiles arrive later, they are pushed into that fragment if
 * it is still the active one. A social login goes from the SDK callback to a profile request for
 * the email, then to DoFacebookLogin, which posts to the server. On success the session data is
 * stored and MainActivity is started. Every successful path ends in startMainActivity, which also
 * finishes this activity.
 */
package dalnevo.twentyfourcoms.library;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

import dalnevo.twentyfourcoms.library.fragments.LoginFragment;
import dalnevo.twentyfourcoms.library.fragments.RegistrationFragment;
import dalnevo.twentyfourcoms.library.fragments.StartUpFragment;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    /**
     * Receives the SDK login result through onActivityResult; it must exist before the login UI
     * returns.
     */
    private CallbackManager mCallbackManager;
    private View mProgressDialog;
    /**
     * Tracks the fragment on screen, which decides back-press behaviour and whether new profiles
     * can be pushed directly.
     */
    private Fragment mActiveFragment;
    /**
     * Stays null until the profile request succeeds. mAppProfilesLoaded records that moment so a
     * startup fragment created afterwards starts with the list.
     */
    private List<AppProfile> mAppProfiles;
    private boolean mAppProfilesLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Database library initialization
        SQLiteDatabase.loadLibs(this);
        // FLAG_SECURE blocks screenshots and showing the window on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login);
        // Passing no callback means only setAppProfiles reacts when the request ends; the result
        // arrives later on the UI thread.
        loadAppProfiles(null);
        mProgressDialog = findViewById(R.id.progressBar);

        // The SDK is initialised before its CallbackManager and LoginManager are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Declared final so the inner Graph callback can read the token and user
                        // ID.
                        final AccessToken accessToken = loginResult.getAccessToken();
                        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    // A response without an email throws JSONException, which
                                    // shows the social-login failure toast and logs the SDK
                                    // session out.
                                    String email = response.getJSONObject().getString("email");
                                    // The request only starts here and returns at once, so the
                                    // preferences below are written before the server answers.
                                    doFaceBookLogin(getString(R.string.appidentifier), email, accessToken.getToken(),
                                            accessToken.getUserId());

                                    // write to some preferences
                                    SessionManager.setIsFacebookUser(getApplicationContext(), true);
                                    ProfileManager.setUsername(getApplicationContext(), email);
                                    SessionManager.setEmail(getApplicationContext(), email);
                                    // Social-login users store their platform user ID in the
                                    // password preference.
                                    SessionManager.setPassword(getApplicationContext(), accessToken.getUserId());
                                    SessionManager.setFacebookID(getApplicationContext(), accessToken.getUserId());
                                    SessionManager.setFacebookAuthToken(getApplicationContext(), accessToken.getToken());

                                } catch (JSONException e) {
                                    ToastWrapper.displayMessage(LoginActivity.this, R.string.message_facebooklogin_fail, Toast.LENGTH_LONG);
                                    LoginManager.getInstance().logOut();
                                } catch (Exception e) {
                                    ToastWrapper.displayMessage(LoginActivity.this, R.string.message_login_fail, Toast.LENGTH_LONG);
                                    LoginManager.getInstance().logOut();
                                }

                            }
                        });
                        Bundle parameters = new Bundle();
                        // Only the email field is requested, since nothing else is read from the
                        // response.
                        parameters.putString("fields", "email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // Errors are only logged, so the user sees no feedback.
                        Log.d("facebook login", exception.toString());
                    }
                });
        // On a new activity instance no fragment has been set yet, so the startup fragment opens.
        if (mActiveFragment == null) {
            openStartupFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the SDK call the registered callback; without it onSuccess
        // never fires.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    private void doFaceBookLogin(String appIdentifier, String email, String FacebookAuthToken, String facebookID) {
        DoFacebookLogin login = new DoFacebookLogin();
        // The message includes the app profile currently selected in preferences.
        login.execute(MessageBuilder.createFaceBookLoginMessage(appIdentifier, AppProfile.getSelectedAppProfileID(getApplicationContext()),
                email, FacebookAuthToken, facebookID, true));
    }

    /**
     * Asynctask that executes a facebook login
     */
    private class DoFacebookLogin extends AsyncTask<JSONObject, String, JSONObject> {

        DoFacebookLogin() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the post, so the spinner shows while waiting.
            mProgressDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... jsonObjects) {
            // Gives a null JSON when the server cannot be reached; onPostExecute catches the
            // resulting exception.
            return HttpWrapper.doJSONPost(URLManager.getFaceBookLoginURL(), jsonObjects[0]).getResponseJSON();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                boolean success;
                //Check if response message was successfull
                success = result.getBoolean("success");
                if (!success) {
                    ToastWrapper.displayMessage(LoginActivity.this, R.string.message_login_fail, Toast.LENGTH_LONG);
                } else {
                    //If response was successfull write all important data to Shared Preferences for later use
                    Context appContext = getApplicationContext();
                    // Both userid and sessionToken must be present, or the catch blocks the login.
                    int id = result.getInt("userid");
                    String sessionToken = result.getString("sessionToken");
                    SessionManager.setUserID(appContext, id);
                    SessionManager.setAuthKey(appContext, sessionToken);

                    // A failure here is only logged, so missing profile settings do not stop the
                    // login.
                    parseProfileSettings(appContext, result);

                    //write the timestamp that determines how long the login is valid
                    SessionManager.setSessionTimestamp(LoginActivity.this.getApplicationContext());
                    // Session data and timestamp are stored before MainActivity starts.
                    startMainActivity();
                }
                mProgressDialog.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                Log.e(LoginActivity.class.getSimpleName(), e.toString());
                mProgressDialog.setVisibility(View.INVISIBLE);
                ToastWrapper.displayMessage(LoginActivity.this, R.string.message_login_fail, Toast.LENGTH_LONG);
            }
        }

    }

    /**
     * Settings are written one at a time, so a missing key stops the method and keeps only the
     * values saved before it.
     */
    private void parseProfileSettings(Context appContext, JSONObject result) {
        try {
            JSONObject profileSettings = result.getJSONObject("profileSettings");
            ProfileManager.setAddressRequired(appContext, profileSettings.getBoolean("addressRequired"));
            ProfileManager.setPhoneNumberRequired(appContext, profileSettings.getBoolean("phonenumberRequired"));
            ProfileManager.setMobilePhoneNumberRequired(appContext, profileSettings.getBoolean("mobilenumberRequired"));

            ProfileManager.setCompanyNameRequired(appContext, profileSettings.getBoolean("companynameRequired"));
            ProfileManager.setNameRequired(appContext, profileSettings.getBoolean("nameRequired"));
        } catch (Exception e) {
            Log.e(LoginActivity.class.getSimpleName(), e.toString());
        }
    }

    /**
     * Method to start the main activity
     */
    private void startMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes the login screen, so back from MainActivity does not return here.
        finish();
    }

    /**
     * Method to load the different AppProfiles
     */
    private void loadAppProfiles(ServerRequestCallback callBack) {
        // The callback is held weakly by the task, so the task does not keep it alive.
        getAppProfiles getProfiles = new getAppProfiles(getString(R.string.appidentifier), callBack);
        // The thread pool lets this request run alongside other AsyncTasks, such as
        // DoFacebookLogin, rather than wait in the default serial queue.
        getProfiles.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
    }

    /**
     * Methods that loads the specified fragment
     *
     * @param fragment - new fragment that should be opened
     */
    private void changeFragment(Fragment fragment) {
        // Set before the transaction so that onBackPressed and setAppProfiles see the new fragment
        // at once.
        mActiveFragment = fragment;
        getFragmentManager().beginTransaction().replace(R.id.layoutContainer, fragment)
                .addToBackStack(null).commit();
        // Runs the commit now, so the new fragment is attached before this method returns.
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Method that displays the startup fragment and sets all the important listeners
     */
    private void openStartupFragment() {

        // load the register fragment
        StartUpFragment.StartUpListener listener = new StartUpFragment.StartUpListener() {

            @Override
            public void onRegisterClick() {
                // create the register fragment for the user and inform the activity when complete
                RegistrationFragment registrationFragment = RegistrationFragment.newInstance(new RegistrationFragment.RegistrationListener() {
                    @Override
                    public void onRegisterComplete() {
                        startMainActivity();
                    }
                });
                changeFragment(registrationFragment);
            }

            @Override
            public void onLoginClick() {
                // create login fragment and inform activity when complete
                LoginFragment loginFragment = LoginFragment.newInstance(new LoginFragment.LoginListener() {
                    @Override
                    public void onLoginSuccessful(String sessionKey, boolean resetPassword) {
                        // The reset-password flag is saved in default preferences under
                        // MainActivity's key before MainActivity starts.
                        PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putBoolean(MainActivity.PREF_RESET_PASSWORD, resetPassword).apply();
                        startMainActivity();
                    }
                });
                changeFragment(loginFragment);
            }
        };
        // create the startup fragment and pass all the important information to it
        StartUpFragment startUpFragment = StartUpFragment.newInstance(listener, mAppProfiles, mAppProfilesLoaded);
        changeFragment(startUpFragment);
    }

    /**
     * Method that informs the activity that the app profiles have finished loading and could now be displayed
     *
     * @param appProfiles
     */
    private void setAppProfiles(List<AppProfile> appProfiles) {
        // Called from onPostExecute, so it runs on the UI thread and may touch the active
        // fragment.
        mAppProfiles = appProfiles;
        mAppProfilesLoaded = true;
        AppProfile.setAppProfilesLoaded(getApplicationContext(), true);
        // check if active fragment is an instance of the startup fragment or not
        if (mActiveFragment instanceof StartUpFragment) {
            ((StartUpFragment) mActiveFragment).setAppProfiles(mAppProfiles);
        }
    }

    /**
     * Login or Registration go back to a new startup fragment built from the current profiles. Any
     * other state, such as the startup fragment, finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // check which fragment is displayed
        if (mActiveFragment instanceof LoginFragment) {
            // a second backpress will be needed to actually exit the application
            openStartupFragment();
        } else if (mActiveFragment instanceof RegistrationFragment) {
            // a second backpress will be needed to actually exit the application
            openStartupFragment();
        } else {
            // the startup fragment is being displayed so only one more backpress needed to exit the
            // application so do it in one
            finish();
        }
    }

    /**
     * Asynctask that retrieves all the different AppProfiles for the current AppIdentifier
     */
    private class getAppProfiles extends AsyncTask<JSONObject, String, Integer> {
        private String mAppID;
        /**
         * Shadows the activity's field; it is filled on the worker thread and handed over in
         * onPostExecute.
         */
        private List<AppProfile> mAppProfiles;
        private WeakReference<ServerRequestCallback> mServerRequestCallBack;

        /**
         * Constructor that defines which appKey will be retrieved
         *
         * @param appID - AppIdentifier for which the appProfiles will be loaded
         */
        getAppProfiles(String appID, ServerRequestCallback callback) {
            super();
            this.mAppID = appID;
            mServerRequestCallBack = new WeakReference<ServerRequestCallback>(callback);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(JSONObject... arg0) {
            JSONObject message = new JSONObject();
            // Result codes are 0 for success, 1 for no server response, otherwise the server's
            // "error" value. It stays null if an exception is thrown before any is set.
            Integer error = null;
            try {
                message.put("appIdentifier", this.mAppID);
                JSONObject json = HttpWrapper.doJSONPost(URLManager.getAppProfileURL(), message).getResponseJSON();
                if (json == null) {
                    //No connection to the server could be established
                    error = 1;
                } else if (json.getBoolean("success")) {
                    //Fetch all appProfiles out of the response
                    mAppProfiles = JSONMessageParser.parseAppProfiles(json);
                    error = 0;

                } else {
                    error = json.getInt("error");
                }
            } catch (Exception e) {
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // The callback from onCreate is null, so get() returns null and the call is
                // skipped.
                ServerRequestCallback callback = mServerRequestCallBack.get();
                if (callback != null)
                    callback.finished(result);

                // A null result fails the unboxing comparison, and the catch below shows the same
                // connection message as a non-zero code.
                if (result == 0) {
                    // Success - set the appProfiles
                    setAppProfiles(mAppProfiles);
                } else {
                    ToastWrapper.displayMessage(LoginActivity.this, R.string.message_unabletoconnactserver, Toast.LENGTH_LONG);
                }

            } catch (Exception e) {
                Log.e(LoginActivity.class.getSimpleName(), e.toString());
                ToastWrapper.displayMessage(LoginActivity.this, R.string.message_unabletoconnactserver, Toast.LENGTH_LONG);
            }

        }
    }
}
