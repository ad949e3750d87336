// Stand-in for Fabric: with() installs the given kits (Crashlytics here) once per process; later
// calls keep the running instance.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            for (Kit kit : kits) kit.onInstall(appContext);
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
