// Stand-in for Google Play services' GoogleAuthUtil: getToken answers with the OAuth token of the
// Google account of GoogleStandInAccount when the account name is that account's e-mail, and is
// refused otherwise. Like Play services it must not be called on the main thread.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleStandInAccount;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (TextUtils.isEmpty(scope) || !scope.startsWith("oauth2:")) {
            throw new GoogleAuthException("Invalid scope: " + scope);
        }
        GoogleStandInAccount account = GoogleStandInAccount.get();
        if (account == null || accountName == null || !accountName.equalsIgnoreCase(account.email)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (TextUtils.isEmpty(account.token)) {
            throw new GoogleAuthException("NeedPermission");
        }
        return account.token;
    }
}
