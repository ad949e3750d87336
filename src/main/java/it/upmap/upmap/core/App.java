package it.upmap.upmap.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.karumi.dexter.Dexter;
import com.orm.SugarContext;

import it.upmap.upmap.location.LocationManager;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * The application: sets up the database, the services and the managers at start, keeps track of
 * the current activity and of whether the app is in the foreground, and gives the shared
 * preferences and the analytics tracker.
 */
public class App extends Application {

    private static final String SHARED_PREFERENCES_NAME = "it.upmap.upmap.preferences";

    private static App sInstance;
    private static Activity sCurrentActivity;
    // activities between onStart and onStop
    private static int sStartedActivities;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                sStartedActivities++;
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (sStartedActivities > 0) {
                    sStartedActivities--;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (sCurrentActivity == activity) {
                    sCurrentActivity = null;
                }
            }
        });

        // Database (Sugar ORM, tables of it.upmap.upmap.model)
        SugarContext.init(this);

        // Facebook SDK, whose application context the app uses
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Runtime permissions (Dexter 2.x needs the application context)
        Dexter.initialize(this);

        // Services: networking, storage, and the profile settings the screens read
        Service.init(this);
        Service.getInstance().checkProfileSetting();

        LocationManager.init(this);

        // Managers read through their static getters
        WizardManager.initialize();
        MainMotorcycleManager.initialize();
        MotorcycleBatteryManager.initialize(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    /**
     * The activity most recently created, started or resumed, or null when none is alive.
     */
    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    /**
     * True while at least one of the app's activities is started.
     */
    public static boolean isApplicationInForeground() {
        return sStartedActivities > 0;
    }

    /**
     * The app's shared preferences.
     */
    public static SharedPreferences getSharedPreferences() {
        return sInstance.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The analytics tracker of the app, created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // no Analytics property id is configured in the app, so hits carry the app's package
            mTracker = analytics.newTracker(getPackageName());
        }
        return mTracker;
    }
}
