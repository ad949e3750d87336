// Stand-in for Crashlytics, the crash-report kit of Fabric. Installed, it records each uncaught
// exception (logged under the tag "Crashlytics"); no report server is reachable here, so, as
// Crashlytics does offline, nothing is sent. The previous handler then handles the crash as
// before.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private static final String TAG = "Crashlytics";

    @Override
    protected Void onInstall(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e(TAG, "Crash recorded in thread " + thread.getName(), throwable);
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
        return null;
    }
}
