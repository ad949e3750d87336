// Stand-in for Fabric: with() installs the given kits (Crashlytics here) once per process; later
// calls keep the running instance.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;

    private final List<Kit> mKits;

    private Fabric(List<Kit> kits) {
        mKits = Collections.unmodifiableList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            List<Kit> installed = new ArrayList<>(Arrays.asList(kits));
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            for (Kit kit : installed) kit.onInstall(appContext);
            sInstance = new Fabric(installed);
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    public List<Kit> getKits() {
        return mKits;
    }
}
