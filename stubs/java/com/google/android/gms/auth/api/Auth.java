// Stand-in for Google Play services' Auth: the sign-in API to add to a GoogleApiClient, and
// GoogleSignInApi, which gives the intent of the sign-in screen (the stand-in SignInActivity)
// with the options the client was built with.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            if (options == null) {
                throw new IllegalStateException("GoogleApiClient is not configured to use " + GOOGLE_SIGN_IN_API.getName());
            }
            Intent intent = new Intent(client.getContext(), SignInActivity.class);
            intent.putExtra(SignInActivity.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
            intent.putExtra(SignInActivity.EXTRA_REQUEST_PROFILE, options.isProfileRequested());
            return intent;
        }
    };

    private Auth() {
    }
}
