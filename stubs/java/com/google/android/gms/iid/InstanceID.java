// Stand-in for Google Play services' InstanceID: gives this app instance's GCM registration
// token. The token comes from a setting, the system property gcm.standin.token or
// setStandInToken(); without it GCM cannot be reached, and getToken fails as offline
// (IOException SERVICE_NOT_AVAILABLE). Like Play services it refuses the main thread.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;

public class InstanceID {

    private static InstanceID sInstance;
    private static String sStandInToken;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) sInstance = new InstanceID();
        return sInstance;
    }

    /** Sets the token GCM hands out (null: the system property applies again). */
    public static synchronized void setStandInToken(String token) {
        sStandInToken = token;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        if (TextUtils.isEmpty(authorizedEntity) || TextUtils.isEmpty(scope)) throw new IOException("INVALID_PARAMETERS");
        String token;
        synchronized (InstanceID.class) {
            token = sStandInToken != null ? sStandInToken : System.getProperty("gcm.standin.token");
        }
        if (TextUtils.isEmpty(token)) throw new IOException("SERVICE_NOT_AVAILABLE");
        return token;
    }
}
