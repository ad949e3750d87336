// Stand-in setting for the Google Sign-In stand-ins (no Google service is reachable here): the
// Google account the sign-in screen signs in and GoogleAuthUtil gives a token for.
// A run sets it with the system properties google.standin.id, google.standin.email,
// google.standin.name and google.standin.token; a test may call set()/clear() instead.
// Without an id and an e-mail there is no account, and a sign-in ends as cancelled.
package com.google.android.gms.auth.api.signin;

import android.text.TextUtils;

public final class GoogleStandInAccount {

    private static String sId, sEmail, sName, sToken;
    private static boolean sSet;

    public final String id;
    public final String email;
    public final String name;
    public final String token;

    private GoogleStandInAccount(String id, String email, String name, String token) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.token = token;
    }

    public static synchronized void set(String id, String email, String name, String token) {
        sId = id;
        sEmail = email;
        sName = name;
        sToken = token;
        sSet = true;
    }

    /** Removes the account set by set(); the system properties apply again. */
    public static synchronized void clear() {
        sId = sEmail = sName = sToken = null;
        sSet = false;
    }

    /** The account, or null when none is set. */
    public static synchronized GoogleStandInAccount get() {
        GoogleStandInAccount account = sSet
                ? new GoogleStandInAccount(sId, sEmail, sName, sToken)
                : new GoogleStandInAccount(System.getProperty("google.standin.id"),
                        System.getProperty("google.standin.email"),
                        System.getProperty("google.standin.name"),
                        System.getProperty("google.standin.token"));
        if (TextUtils.isEmpty(account.id) || TextUtils.isEmpty(account.email)) return null;
        return account;
    }
}
