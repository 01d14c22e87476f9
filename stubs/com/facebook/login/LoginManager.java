/*
 * Stand-in for the Facebook Android SDK's LoginManager (com.facebook.android:facebook-android-sdk).
 * There is no Facebook here and it signs nobody in by itself: a login ends as cancelled, unless a
 * test has set the account it is to answer with (setTestAccount). As with the real login, the
 * answer comes back later on the main thread through the activity's onActivityResult, which hands
 * it to its CallbackManager and so to the callback registered on that manager.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {

    /**
     * Request code of a login result.
     */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static LoginManager sInstance;
    private static AccessToken sTestAccount;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> mCallbacks =
            new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();
    /**
     * The account the running login answers with, null for a cancelled login.
     */
    private AccessToken mPendingLogin;
    /**
     * The logged-in account.
     */
    private AccessToken mAccessToken;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * For tests only: the account later logins answer with (null: logins are cancelled).
     */
    public static void setTestAccount(String token, String userId, String email) {
        sTestAccount = token == null ? null : new AccessToken(token, userId, email);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        mPendingLogin = sTestAccount;
        final int resultCode = mPendingLogin != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onActivityResult(LOGIN_REQUEST_CODE, resultCode, null, null);
            }
        });
    }

    public void logOut() {
        mAccessToken = null;
    }

    /**
     * Used by the stand-in CallbackManager: answers a login result to the callback registered on
     * that manager. Returns whether the result was a login result for it.
     */
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode) {
        FacebookCallback<LoginResult> callback = mCallbacks.get(callbackManager);
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && mPendingLogin != null) {
            mAccessToken = mPendingLogin;
            callback.onSuccess(new LoginResult(mAccessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
