/*
 * Shows a login form, checks that both fields are filled, and posts a login message built by
 * MessageBuilder to the login URL in a background task. On success it stores the returned session
 * data and hands the token to a LoginListener. The IME Done action on the password field and the
 * login button both start the same DoLogin task. A forgot-password link opens a dialog that posts
 * the entered email to a separate URL in a ForgotPassword task. Both tasks switch the shared login
 * button and progress bar while they run, and they report results through dialogs or toasts.
 */
package dalnevo.twentyfourcoms.library.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.InputHelper;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.ProfileManager;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.SessionManager;
import dalnevo.twentyfourcoms.library.ToastWrapper;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import java.util.Locale;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private EditText mEditTextUsername;
    private EditText mEditTextPassword;
    private Button mButtonLogin;
    private ProgressBar mProgressBarLoggingIn;
    /**
     * Receives onLoginSuccessful after a successful login; it is set only through newInstance and
     * must be non-null by then, or the success path falls into the generic failure dialog.
     */
    private LoginListener mListener;

    /**
     * Factory that keeps the listener in a plain field, so the listener is available only on the
     * instance created here.
     */
    public static LoginFragment newInstance(LoginListener listener){
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.mListener = listener;

        return loginFragment;
    }
    /**
     * Fragment Life Cycle
     */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login,container,false);



        mEditTextUsername = (EditText)v.findViewById(R.id.editTextEmail);
        mEditTextPassword = (EditText)v.findViewById(R.id.editTextPassword);

        // Lets the keyboard's Done key submit the form, hiding the keyboard first, with the same
        // validation and message as the login button.
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInput()){
                        InputHelper.hideKeyBoard(getActivity());
                       new DoLogin().execute(MessageBuilder.createLoginMessage(LoginFragment.this.getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getActivity()), mEditTextUsername.getText().toString(),mEditTextPassword.getText().toString(),true));
                    }
                    // Done is reported as handled even when validation fails, so the key does
                    // nothing else; every other action returns false and keeps its default
                    // behaviour.
                    return true;
                }
                return false;
            }
        });

        mButtonLogin = (Button)v.findViewById(R.id.buttonLogin);
        mProgressBarLoggingIn = (ProgressBar)v.findViewById(R.id.progressBar);

        mButtonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateInput()){
                    new DoLogin().execute(MessageBuilder.createLoginMessage(LoginFragment.this.getString(R.string.appidentifier), AppProfile.getSelectedAppProfileID(getActivity()), mEditTextUsername.getText().toString(),mEditTextPassword.getText().toString(),true));
                }
            }
        });

        // The forgot-password link needs no input from the form; it only opens the dialog.
        v.findViewById(R.id.textViewForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayForgotPasswordDialog();
            }
        });
        return v;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Asynctask for logging in
     */
    private class DoLogin extends AsyncTask<JSONObject,String,JSONObject>{

        /**
         * Created in onPreExecute and dismissed in onPostExecute; it stays null if onPreExecute
         * fails before creating it, which the null check on dismiss allows for.
         */
        private ProgressDialog mProgressDialog;

        /**
         * Runs on the UI thread before the request: it swaps the login button for the progress bar
         * and shows a blocking progress dialog, and any exception here is only logged so the
         * request still runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                InputHelper.hideKeyBoard(getActivity());
                mButtonLogin.setEnabled(false);
                mButtonLogin.setVisibility(View.GONE);
                mProgressBarLoggingIn.setVisibility(View.VISIBLE);

                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getString(R.string.progress_body));
                mProgressDialog.setTitle(R.string.progress_login_title);
                mProgressDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Posts the first parameter to the login URL. Any exception, including a missing response,
         * is logged and yields null, so onPostExecute must cope with a null result.
         */
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject responseJSON = null;
            try {
               responseJSON = HttpWrapper.doJSONPost(URLManager.getLoginURL(), params[0]).getResponseJSON();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return responseJSON;
        }

        /**
         * Always restores the button and progress bar first, so the form is usable again whatever
         * the outcome.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                mButtonLogin.setEnabled(true);
                mButtonLogin.setVisibility(View.VISIBLE);
                mProgressBarLoggingIn.setVisibility(View.INVISIBLE);
                if (mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
                // A null result or a missing "success" key throws here and ends in the login_fail
                // dialog. A false value means the server rejected the credentials.
                if (result.getBoolean("success")){
                    // The keys are read in order, so a later missing key such as resetPassword
                    // throws after the session values are already stored, and the failure dialog
                    // is shown.
                    SessionManager.setUserID(getActivity(), result.getInt("userid"));
                    SessionManager.setAuthKey(getActivity(), result.getString("sessionToken"));
                    SessionManager.setEmail(getActivity(), mEditTextUsername.getText().toString());
                    // The email and password come from the text fields as they are now, not from
                    // the message that was sent.
                    SessionManager.setPassword(getActivity(),mEditTextPassword.getText().toString());

                    ProfileManager.setUsername(getActivity(),mEditTextUsername.getText().toString());
                    SessionManager.setSessionTimestamp(getActivity());

                    // Profile settings are parsed from the same response before the listener is
                    // told, so they are in place when the caller moves on.
                    AppProfile.parseProfileSettings(getActivity(), result);
                    mListener.onLoginSuccessful(result.getString("sessionToken"), result.getBoolean("resetPassword"));
                }
                else {
                    displayMessageDialog(R.string.label_error, R.string.message_login_invalidcredentials);
                }
            } catch (Exception e) {
                // Covers both network failure (null result) and malformed responses, which get a
                // different message from invalid credentials.
                e.printStackTrace();
                displayMessageDialog(R.string.label_error, R.string.message_login_fail);
            }

        }
    }

    /**
     * Validates if the login credentials have values
     * @return If the credentials are valid
     */

    boolean validateInput(){
        // Checks the username before the password, so at most one toast is shown; for example,
        // with both fields empty, only the no-username toast appears. It returns true only when
        // both fields are non-empty.
        boolean proceed = false;

        if (mEditTextUsername.getText().toString().isEmpty()){
            //UserName is empty
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.message_login_nousername, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else if (mEditTextPassword.getText().toString().isEmpty()){
            //Password is empty
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.message_login_nopassword, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            proceed = true;
        }

        return proceed;
    }

    /**
     * Displays a message dialog
     * @param titleID Title to use
     * @param messageID Message body to use
     */
    private void displayMessageDialog(final int titleID, final int messageID){
        // Posts the dialog through runOnUiThread so it can be called from any thread; any
        // exception, such as no activity, is only logged.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(titleID);
                    alertDialogBuilder.setMessage(messageID);
                    // A null listener on the neutral button means OK only closes the dialog.
                    alertDialogBuilder.setNeutralButton(R.string.button_ok, null);

                    alertDialogBuilder.create().show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display the forgot password dialog.
     */
    private void displayForgotPasswordDialog(){
        // Builds the dialog from its own layout; its email field is separate from the login form's
        // email field.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder forgetPasswordDialogBuilder = new AlertDialog.Builder(getActivity());
                forgetPasswordDialogBuilder.setTitle(R.string.dialog_forgotpassword_title);
                View forgetPassWordDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_forgotpassword,null);
                forgetPasswordDialogBuilder.setView(forgetPassWordDialogView);
                final EditText editTextEmail = (EditText)forgetPassWordDialogView.findViewById(R.id.editTextEmail);

                forgetPasswordDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty email shows a toast and sends nothing; otherwise it sends the
                        // email, the app identifier and the default locale string (for example
                        // "en_US").
                        if (!editTextEmail.getText().toString().isEmpty()){
                            //call Forgot Password
                            new ForgotPassword().execute(MessageBuilder.createForgotPassword(editTextEmail.getText().toString(), getString(R.string.appidentifier), Locale.getDefault().toString()));

                        }
                        else{
                            ToastWrapper.displayMessage(getActivity(),R.string.message_forgotpassword_noemail,Toast.LENGTH_SHORT);
                        }
                        // The keyboard is hidden on both OK and Cancel, because the dialog's text
                        // field may have opened it.
                        InputHelper.hideKeyBoard(getActivity());
                    }
                });

                forgetPasswordDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InputHelper.hideKeyBoard(getActivity());
                    }
                });

                forgetPasswordDialogBuilder.create().show();

            }
        });

    }


    /**
     * Requests a password reset. Unlike DoLogin, it leaves the button visible and only disables
     * it, and it shows no progress dialog.
     */
    private class ForgotPassword extends AsyncTask<JSONObject,String,JSONObject>{
        @Override
        protected void onPreExecute() {
            mButtonLogin.setEnabled(false);
            mProgressBarLoggingIn.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // There is no try/catch here, so any exception thrown during the post ends the task
            // rather than producing a null result.
            return HttpWrapper.doJSONPost(URLManager.getForgotPasswordURL(),params[0]).getResponseJSON();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            mButtonLogin.setEnabled(true);
            mProgressBarLoggingIn.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
            try {
                // A null result or a missing "success" key is caught below and shown as the same
                // failure toast as an explicit false.
                if (result.getBoolean("success")){
                    displayMessageDialog(R.string.dialog_forgotpassword_title,R.string.message_forgotpassword_success);
                }else{
                    ToastWrapper.displayMessage(getActivity(), R.string.message_forgotpassword_fail, Toast.LENGTH_LONG);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                ToastWrapper.displayMessage(getActivity(), R.string.message_forgotpassword_fail, Toast.LENGTH_LONG);
            }
        }
    }



    /**
     * Interfaces
     */

    public interface LoginListener{
        /**
         * Called once per successful login with the new session token and the server's
         * resetPassword flag.
         */
        public void onLoginSuccessful(String sessionToken,boolean resetPassword);
    }

}
