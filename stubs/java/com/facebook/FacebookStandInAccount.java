// Stand-in setting for the Facebook SDK stand-ins (no Facebook service is reachable here): the
// Facebook account that the login dialog signs in and that the Graph "me" request describes.
// A run sets it with the system properties facebook.standin.id, facebook.standin.name,
// facebook.standin.email and facebook.standin.token; a test may call set()/clear() instead.
// Without an id and a token there is no account, and a login ends as cancelled.
package com.facebook;

import android.text.TextUtils;

public final class FacebookStandInAccount {

    private static String sId, sName, sEmail, sToken;
    private static boolean sSet;

    public final String id;
    public final String name;
    public final String email;
    public final String token;

    private FacebookStandInAccount(String id, String name, String email, String token) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.token = token;
    }

    public static synchronized void set(String id, String name, String email, String token) {
        sId = id;
        sName = name;
        sEmail = email;
        sToken = token;
        sSet = true;
    }

    /** Removes the account set by set(); the system properties apply again. */
    public static synchronized void clear() {
        sId = sName = sEmail = sToken = null;
        sSet = false;
    }

    /** The account, or null when none is set. */
    public static synchronized FacebookStandInAccount get() {
        FacebookStandInAccount account = sSet
                ? new FacebookStandInAccount(sId, sName, sEmail, sToken)
                : new FacebookStandInAccount(System.getProperty("facebook.standin.id"),
                        System.getProperty("facebook.standin.name"),
                        System.getProperty("facebook.standin.email"),
                        System.getProperty("facebook.standin.token"));
        if (TextUtils.isEmpty(account.id) || TextUtils.isEmpty(account.token)) return null;
        return account;
    }
}
