// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account's id and
// e-mail.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;

    GoogleSignInAccount(String id, String email) {
        mId = id;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }
}
