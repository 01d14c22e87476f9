/*
 * Presents the start screen with email login, registration and Facebook login buttons, and each
 * button first checks that an app profile is selected. Email login and registration are handed to
 * the host through StartUpListener. Facebook login runs here: the button starts the SDK login,
 * onActivityResult feeds the result into the callback manager, the success callback fetches the
 * user's email with a Graph request, and DoFacebookLogin posts it to the server before opening
 * MainActivity. The click handlers, isAppProfileSetup and the profile selection screen share the
 * profile list and its loaded flag, and setAppProfiles updates both once loading finishes.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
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

import dalnevo.twentyfourcoms.library.AppProfileActivity;
import dalnevo.twentyfourcoms.library.Fonts;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUpFragment extends Fragment {
    /**
     * Implemented by the host to take over the email login and registration flows; both are called
     * only after the app profile check passes.
     */
    public interface StartUpListener {
        void onLoginClick();

        void onRegisterClick();
    }

    private TextView mTextViewLogin;
    private Button mButtonRegister;
    private Button mButtonLoginFacebook;
    /**
     * Whether the profile list has finished loading; while false, isAppProfileSetup treats the
     * profile as set up and clicks go straight through.
     */
    private boolean mAppProfilesLoaded;
    private StartUpListener mListener;
    private List<AppProfile> mAppProfiles;


    /**
     * Receives the Facebook login activity result through onActivityResult and passes it to the
     * callback registered in onCreate.
     */
    private CallbackManager mCallbackManager;

    /**
     * The listener and profile data go into fields rather than an argument Bundle, so they are set
     * only on instances built here.
     */
    public static StartUpFragment newInstance(StartUpListener listener, List<AppProfile> appProfiles, boolean appProfilesLoaded) {
        StartUpFragment startUpFragment = new StartUpFragment();
        startUpFragment.mListener = listener;
        startUpFragment.mAppProfiles = appProfiles;
        startUpFragment.mAppProfilesLoaded = appProfilesLoaded;

        return startUpFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK must be initialised before the callback manager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getActivity());

        // create a callback manager to receive the login response

        mCallbackManager = CallbackManager.Factory.create();
        // register a callback to receive the login result

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Kept final so the Graph callback can send this token string and user ID to the
                // server and store them.
                final AccessToken accessToken = loginResult.getAccessToken();
                // create a graph request to read user info

                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String email;

                        try {

                            // Reads the email from the response body; if the email field is
                            // absent, getString throws JSONException, which shows the Facebook
                            // failure message and logs out of the Facebook session.
                            email = response.getJSONObject().getString("email");
                            //finally do the login

                            doFaceBookLogin(getString(R.string.appidentifier), email, accessToken.getToken(), accessToken.getUserId());
                            // doFaceBookLogin only queues the background request, so these session
                            // values are stored before the server has answered, even if it later
                            // rejects the login.
                            SessionManager.setIsFacebookUser(getActivity(), true);
                            ProfileManager.setUsername(getActivity(), email);
                            SessionManager.setEmail(getActivity(), email);
                            SessionManager.setFacebookID(getActivity(),accessToken.getUserId());
                            SessionManager.setFacebookAuthToken(getActivity(),accessToken.getToken());

                        } catch (JSONException e) {
                            displayMessage(R.string.message_facebooklogin_fail, Toast.LENGTH_LONG);
                            LoginManager.getInstance().logOut();

                        }catch (Exception e){
                            // Any other failure, such as a missing response body, shows the
                            // generic login failure message and also logs out.
                            displayMessage(R.string.message_login_fail, Toast.LENGTH_LONG);
                            LoginManager.getInstance().logOut();
                        }


                    }
                });
                // write the required fields into request

                Bundle parameters = new Bundle();
                // The email must be requested in the fields list for the Graph response to include
                // it.
                parameters.putString("fields", "name,email");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {

            }

            // Errors are only logged; as with a cancel, the user sees no message.
            @Override
            public void onError(FacebookException error) {
                // login error

                Log.d("Login", "Error login with facebook " + error.toString());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_startup, container, false);

        mTextViewLogin = (TextView) v.findViewById(R.id.buttonLogin);
        mButtonRegister = (Button) v.findViewById(R.id.buttonRegister);
        mButtonLoginFacebook = (Button) v.findViewById(R.id.buttonLoginFaceBook);


        mTextViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with profiles loaded, two entries and selected ID 0, the listener is
                // not called and the no-profile message is shown instead.
                if(isAppProfileSetup()) {
                    if (mListener != null) mListener.onLoginClick();
                }else{
                    displayMessage(R.string.message_noappprofileselected, Toast.LENGTH_LONG);
                    // Unlike the other two buttons, this one checks the loaded flag stored through
                    // AppProfile rather than mAppProfilesLoaded before opening the selection
                    // screen.
                    if(AppProfile.getAppProfilesLoaded(getActivity())) startAppProfileSelectionActivity();

                }
            }
        });

        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isAppProfileSetup()) {
                    if (mListener != null) mListener.onRegisterClick();
                }else{
                    displayMessage(R.string.message_noappprofileselected, Toast.LENGTH_LONG);
                    if(mAppProfilesLoaded) startAppProfileSelectionActivity();

                }
            }
        });

        mButtonLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAppProfileSetup()) {
                    // Starts the SDK login activity; its result comes back through
                    // onActivityResult and on to the callback set up in onCreate.
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                }else{
                    displayMessage(R.string.message_noappprofileselected, Toast.LENGTH_LONG);
                    if(mAppProfilesLoaded) startAppProfileSelectionActivity();

                }
            }
        });

        //Set the font if using custom.
        Typeface tf = Fonts.getRegularFont();

        // A null font leaves the layout's own typeface in place.
        if (tf != null) {
            mTextViewLogin.setTypeface(tf);
            mButtonRegister.setTypeface(tf);
            mButtonLoginFacebook.setTypeface(tf);
        }

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager must see every activity result here, otherwise the Facebook login
        // callbacks never fire.
        super.onActivityResult(requestCode, resultCode, data);
        // this can be used to retrieve the response
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called once loading finishes; setting the flag makes isAppProfileSetup start requiring a
     * selection and lets the Register and Facebook buttons open the selection screen.
     */
    public void setAppProfiles(List<AppProfile> appProfiles) {
        mAppProfiles = appProfiles;
        mAppProfilesLoaded = true;
    }

    private void startAppProfileSelectionActivity() {

        Intent intent = new Intent(getActivity(), AppProfileActivity.class);

        // The list reaches AppProfileActivity through a static setter rather than the Intent, so
        // it must be set before startActivity.
        AppProfileActivity.setAppProfiles(mAppProfiles);
        getActivity().startActivity(intent);
    }

    private void doFaceBookLogin(String appIdentifier, String email, String facebookAuthToken, String facebookID) {
        DoFacebookLogin loginAsync = new DoFacebookLogin();
        //create post to send to the server
        JSONObject faceBookLoginMessage = MessageBuilder.createFaceBookLoginMessage(appIdentifier, AppProfile.getSelectedAppProfileID(getActivity()), email, facebookAuthToken, facebookID, false);
        // The server message carries the app profile ID that is selected at this moment, together
        // with the Facebook email, token and user ID.
        loginAsync.execute(faceBookLoginMessage);
    }

    /*********** AsyncTask Classes ***********/

    private class DoFacebookLogin extends AsyncTask<JSONObject, String, JSONObject> {

        @Override

        protected JSONObject doInBackground(JSONObject... params) {
            // Stays null when the POST or reading its JSON throws, so onPostExecute then receives
            // null.
            JSONObject returnData = null;

            try {
                //login and return
                returnData = HttpWrapper.doJSONPost(URLManager.getFaceBookLoginURL(), params[0]).getResponseJSON();

            } catch (Exception e) {
                Log.e("Login", "Facebook login request failed", e);
            }

            return returnData;
        }


        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            try {
                // A null result from doInBackground, or a missing field, makes this throw; the
                // catch below then shows the login failure message.
                boolean success = jsonObject.getBoolean("success");

                //if logged in, save the user parameters, build and launch the main menu intent.
                if (success) {

                    // The user ID, session token and timestamp are saved before the profile
                    // settings are parsed and the main screen opens.
                    SessionManager.setUserID(getActivity(), jsonObject.getInt("userid"));
                    SessionManager.setAuthKey(getActivity(), jsonObject.getString("sessionToken"));
                    SessionManager.setSessionTimestamp(getActivity());
                    AppProfile.parseProfileSettings(getActivity(), jsonObject);

                    startMainActivity();
                } else {
                    displayMessage(R.string.message_login_fail, Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                e.printStackTrace();
                displayMessage(R.string.message_login_fail, Toast.LENGTH_LONG);
            }
        }
    }

    private void startMainActivity() {
        //build the main activity intent
        Intent intent = new Intent(getActivity(), MainActivity.class);


        // The host activity is finished afterwards, so pressing Back from the main screen does not
        // return here.
        startActivity(intent);

        //Tidy up
        getActivity().finish();
    }

    /**
     * Returns false only when profiles have loaded, the list is non-empty and the stored selected
     * ID is 0; an unloaded, null or empty list counts as set up. Example: not loaded yet with ID 0
     * gives true.
     */
    private boolean isAppProfileSetup() {

        //Is the app profile not loaded or is the selected id not 0?
        if (mAppProfilesLoaded) {
            if (mAppProfiles != null) {
                if (mAppProfiles.size() > 0) {
                    if (AppProfile.getSelectedAppProfileID(getActivity()) == 0) {

                        return false;
                    }
                }
            }
        }

        //valid id
        return true;

    }

    /**
     * Posted to the UI thread so any caller can use it; if the fragment is detached, getActivity()
     * returns null and the resulting exception is caught and printed.
     */
    private void displayMessage(final int messageResourceID, final int displayLength) {
        //always run this on the UI thread
        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), messageResourceID, displayLength).show();

            }
        };

        try {
            getActivity().runOnUiThread(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();


    }
}
