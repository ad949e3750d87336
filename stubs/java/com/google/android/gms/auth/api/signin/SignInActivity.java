// Stand-in for the Google sign-in screen of Play services (the account chooser). It shows nothing
// and answers at once from GoogleStandInAccount, as the user's choice would: with an account,
// RESULT_OK with its id, and its e-mail and name when the options asked for them; without one,
// the user backs out: RESULT_CANCELED with no data.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_REQUEST_PROFILE = "request_profile";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleStandInAccount account = GoogleStandInAccount.get();
        Intent request = getIntent();
        if (account == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra(EXTRA_ACCOUNT_ID, account.id);
            if (request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) {
                result.putExtra(EXTRA_ACCOUNT_EMAIL, account.email);
            }
            if (request.getBooleanExtra(EXTRA_REQUEST_PROFILE, false)) {
                result.putExtra(EXTRA_ACCOUNT_NAME, account.name);
            }
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
