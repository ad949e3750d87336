// Stand-in for the Facebook SDK's FacebookSdk: holds the application context the SDK was started
// with. Like the SDK's automatic start-up, it falls back to the running application when nobody
// called sdkInitialize.
package com.facebook;

import android.app.Application;
import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context != null) {
            sApplicationContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
    }

    public static Context getApplicationContext() {
        if (sApplicationContext == null) {
            sdkInitialize(currentApplication());
        }
        return sApplicationContext;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
