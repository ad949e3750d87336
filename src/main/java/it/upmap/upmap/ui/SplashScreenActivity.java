package it.upmap.upmap.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import it.upmap.upmap.R;

/**
 * Launcher activity: shows the splash for a short time, then hands on to MainActivity, which
 * chooses the first screen (login, home or the start of the device configuration). MainActivity
 * also restarts through here when the system language changed. The start-up set-up (database,
 * Service, managers) runs in the Application class before this activity is created.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * How long the splash stays on screen before MainActivity is started.
     */
    private static final long SPLASH_DURATION_MILLIS = 1500;

    private final Handler mHandler = new Handler();

    private final Runnable mOpenMainActivity = new Runnable() {
        @Override
        public void run() {
            openMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed(mOpenMainActivity, SPLASH_DURATION_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the splash before the delay (Home, rotation) cancels the hand-on, so
        // MainActivity is not started behind the user's back; onResume schedules it again.
        mHandler.removeCallbacks(mOpenMainActivity);
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
