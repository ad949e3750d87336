// Stand-in for the Facebook SDK's LoginManager: starts the Facebook login dialog (the stand-in
// com.facebook.FacebookActivity) for a result, turns that result into a LoginResult, a cancel or an
// error for the registered callback, and logs out by dropping the current access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens FacebookActivity for a result and maps its reply to success, cancel or error; unlike the
 * SDK, which rejects publish permissions, no permission is checked.
 */
public class LoginManager {

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) sInstance = new LoginManager();
        return sInstance;
    }

    public void logOut() {
        // Only the access token is dropped, while the SDK's logOut also clears the current
        // Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * A manager that is not a CallbackManagerImpl fails this cast, where the SDK throws a
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(fragment.getActivity(), permissions),
                CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(activity, permissions), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    private Intent loginIntent(Context context, Collection<String> permissions) {
        Intent intent = new Intent(context, FacebookActivity.class);
        intent.setAction(FacebookActivity.ACTION_LOGIN);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                new ArrayList<>(permissions != null ? permissions : new ArrayList<String>()));
        return intent;
    }

    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
            if (callback != null) callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN) == null) {
            if (callback != null) callback.onCancel();
            return true;
        }
        Set<String> granted = toSet(data.getStringArrayExtra(FacebookActivity.EXTRA_GRANTED_PERMISSIONS));
        AccessToken accessToken = new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN),
                data.getStringExtra(FacebookActivity.EXTRA_USER_ID), granted);
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) callback.onSuccess(new LoginResult(accessToken));
        return true;
    }

    private static Set<String> toSet(String[] values) {
        return values == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(values));
    }
}
