/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the login screen for a result. The screen answers RESULT_OK with the token in
 * EXTRA_ACCESS_TOKEN (and the user id and expiry time beside it), or RESULT_CANCELED.
 */
public class LoginManager
{
    public static final int LOGIN_REQUEST_CODE = 0xFB01;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_AT = "expires_at";

    private static final LoginManager instance = new LoginManager();

    private LoginManager()
    {
    }

    public static LoginManager getInstance()
    {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            if (resultCode == Activity.RESULT_OK && token != null)
            {
                // Without EXTRA_EXPIRES_AT the token expires at Long.MAX_VALUE, so isExpired stays
                // false.
                AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID),
                        data.getLongExtra(EXTRA_EXPIRES_AT, Long.MAX_VALUE));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            }
            else if (resultCode == Activity.RESULT_CANCELED)
                callback.onCancel();
            else
                callback.onError(new FacebookException("login failed with result " + resultCode));
        });
    }

    /**
     * Only the current token is cleared here, while the SDK's logOut also clears the current
     * profile.
     */
    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
    }
}
