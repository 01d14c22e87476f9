package dalnevo.twentyfourcoms.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import dalnevo.twentyfourcoms.AppTestBase;
import dalnevo.twentyfourcoms.LauncherActivity;
import dalnevo.twentyfourcoms.library.HttpWrapper;
import dalnevo.twentyfourcoms.library.LoginActivity;
import dalnevo.twentyfourcoms.library.MainActivity;
import dalnevo.twentyfourcoms.library.MessageBuilder;
import dalnevo.twentyfourcoms.library.R;
import dalnevo.twentyfourcoms.library.URLManager;
import dalnevo.twentyfourcoms.library.model.AppProfile;

import static org.robolectric.Shadows.shadowOf;

/** What the account tests share: the login screen, dialogs, the More page and the server's view. */
abstract class AccountTestBase extends AppTestBase {

    /** The login screen as the launcher opens it with no stored user. */
    protected LoginActivity openLogin() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class, new Intent(mApp, LauncherActivity.class));
        return follow(launcher, LoginActivity.class);
    }

    /** The login screen with the organisation already chosen, then its button tapped. */
    protected LoginActivity openLogin(int button) throws Exception {
        AppProfile.setSelectedAppProfile(mApp, 1);
        LoginActivity login = openLogin();
        click(login.findViewById(button));
        return login;
    }

    /** Types the e-mail and password into the login or registration form and taps its button. */
    protected MainActivity logIn(LoginActivity login, String email, String password) throws Exception {
        type(login.findViewById(R.id.editTextEmail), email);
        type(login.findViewById(R.id.editTextPassword), password);
        click(login.findViewById(R.id.buttonLogin));
        return follow(login, MainActivity.class);
    }

    protected MainActivity register(LoginActivity login, String email, String password) throws Exception {
        type(login.findViewById(R.id.editTextEmail), email);
        type(login.findViewById(R.id.editTextPassword), password);
        click(login.findViewById(R.id.buttonRegister));
        return follow(login, MainActivity.class);
    }

    /** The shown dialog with this title. */
    protected static AlertDialog dialog(int titleRes) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && d.getContext().getString(titleRes).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected String string(int res) {
        return mApp.getString(res);
    }

    /** Taps the More tab, then its row with this title. */

    /** The server's answer to an app-user request, sent with the app's own message builder. */
    protected static JSONObject ask(String sessionKey, String header) {
        return HttpWrapper.doJSONPost(URLManager.getAppUserURL(), MessageBuilder.createMessage(sessionKey, header, null)).getResponseJSON();
    }
}
