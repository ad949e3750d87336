// Stand-in for the Facebook SDK's LoginButton: a Button that, when tapped, starts the Facebook
// login through LoginManager from the fragment (or activity) that holds it, with the read
// permissions set, and reports the outcome to the callback registered with registerCallback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every tap starts a login; the SDK's button turns into a log-out with a confirmation while a
 * token is current, which this one never does.
 */
public class LoginButton extends Button {

    private Fragment mFragment;
    private final List<String> mReadPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (getText() == null || getText().length() == 0) setText("Continue with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        mReadPermissions.clear();
        mReadPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private void logIn() {
        if (mFragment != null) {
            LoginManager.getInstance().logInWithReadPermissions(mFragment, mReadPermissions);
        } else {
            Activity activity = findActivity();
            if (activity != null) LoginManager.getInstance().logInWithReadPermissions(activity, mReadPermissions);
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
