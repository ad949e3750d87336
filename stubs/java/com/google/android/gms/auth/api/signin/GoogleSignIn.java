// Stand-in for Google Play services' GoogleSignIn: reads the result of the Google sign-in screen
// (the stand-in SignInActivity) into a Task that holds the account, or an ApiException with
// status 12501 (sign-in cancelled) when the screen returned no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Status code of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_ID) == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign-in cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_ID),
                data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_EMAIL)));
    }
}
