package it.upmap.upmap.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;

import java.io.IOException;

/**
 * Registers the app for push messages. The GCM token for the push sender is asked from InstanceID
 * off the main thread, stored in the preferences as "gcmToken" (where Service.sendTokenToServer
 * reads it) and handed to Service, which sends it to the server once a user is logged in.
 * Messages then arrive in ListenerService.
 */
public class GCMManager {

    private static final String TAG = GCMManager.class.getSimpleName();

    private static final String PREF_GCM_TOKEN = "gcmToken";

    private final Context mContext;

    public GCMManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startGCMService() {
        final String senderId = mContext.getString(R.string.gcm_defaultSenderId);

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return InstanceID.getInstance(mContext)
                            .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                } catch (IOException e) {
                    // No token this time; registration is tried again at the next start.
                    Log.w(TAG, "GCM registration failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (TextUtils.isEmpty(token)) return;

                SharedPreferences sharedPref = App.getSharedPreferences();
                // A new token must reach the server even if an older one was already sent.
                if (!token.equals(sharedPref.getString(PREF_GCM_TOKEN, ""))) {
                    sharedPref.edit().putString(PREF_GCM_TOKEN, token).commit();
                    Service.getInstance().resetSentTokenFlag();
                }

                // Sends nothing while no user is logged in; the home screen and the data download
                // send it later.
                if (!Service.getInstance().tokenSentToServer())
                    Service.getInstance().sendTokenToServer();
            }
        }.execute();
    }
}
