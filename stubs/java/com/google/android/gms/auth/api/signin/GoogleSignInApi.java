// Stand-in for Google Play services' GoogleSignInApi: gives the intent of the Google sign-in
// screen, which the app starts for a result.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);
}
