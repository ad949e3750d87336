/*
 * Turns incoming GCM push messages about new maps into either an in-app dialog or a system
 * notification. onMessageReceived parses the JSON payload into instance fields, then checks the
 * saved-token flag, the current activity with its app section, and whether the app is in the
 * foreground. In the foreground, with MainActivity showing a section other than
 * DEVICE_CONFIGURATION, INSTALL_MAP, INSTALL_FW or STORE, it posts a dialog to the main thread. In
 * the background it posts a notification whose tap reopens MainActivity. Both routes hand
 * MainActivity the same "new_map_from_store" flag.
 */
package it.upmap.upmap.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.gcm.GcmListenerService;

import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenerService extends GcmListenerService {

    private static final String TAG = ListenerService.class.getSimpleName();

    /**
     * The only entity name that produces a dialog or notification; any other value ends handling
     * right after parsing.
     */
    private static final String ENTITY_NAME_MAPS = "MAP";

    /**
     * Channel ID used by the notification builder; on Android 8 and later the channel is created
     * with this ID just before posting.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "new_maps";

    /**
     * Bundle key whose value is the JSON string holding the three keys below.
     */
    private static final String BUNDLE_DATA = "data";
    private static final String BUNDLE_DATA_ALERT = "alert";
    private static final String BUNDLE_DATA_ENTITY_NAME = "entityName";
    private static final String BUNDLE_DATA_ENTITY_ID = "entityId";

    private String mAlert;
    private String mEntityName;
    private String mEntityId;
    /**
     * Title and content come from string resources for MAP messages; the dialog runnable reads
     * these fields when it runs on the main thread, not when it is posted.
     */
    private String mNotificationTitle;
    private String mNotificationContent;

    /**
     * The section of the current MainActivity, read anew for each message; null when MainActivity
     * is not the current activity.
     */
    private MainActivity.AppSection mCurrentAppSection = null;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.v("GCM", "GCM: " + data.toString());
        try {

            // The payload is a JSON string under "data". If parsing fails, nothing is shown.
            JSONObject json = new JSONObject(data.getString(BUNDLE_DATA));
            // getString throws JSONException when a key is missing, so a payload lacking any of
            // the three keys is dropped by the catch below.
            mAlert = json.getString(BUNDLE_DATA_ALERT);
            mEntityName = json.getString(BUNDLE_DATA_ENTITY_NAME);
            mEntityId = json.getString(BUNDLE_DATA_ENTITY_ID);

            // Only "MAP" has a title and content; for any other entity name nothing is shown.
            if (mEntityName.equals(ENTITY_NAME_MAPS)) {
                mNotificationTitle = getString(R.string.gcm_dialog_title_maps);
                mNotificationContent = getString(R.string.gcm_dialog_content_maps);
            } else {
                return;
            }

            Log.v("GCM", "Alert: " + mAlert);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Nothing is shown unless a token is saved, whatever the payload held.
        if (Utility.isTokenAlreadySaved()) {

            Log.d(TAG, "User token exists");

            MainActivity activity = null;
            Activity currentActivity = App.getCurrentActivity();
            // Reset for every message, so a section read for an earlier message never carries over
            // to this one.
            mCurrentAppSection = null;

            if (currentActivity != null) {
                if (currentActivity instanceof MainActivity) {
                    activity = (MainActivity) currentActivity;
                    mCurrentAppSection = activity.getCurrentAppSection();
                }
            }

            // A null section means MainActivity is not the current activity: in front nothing is
            // shown then, behind the notification is still posted.
            if (mCurrentAppSection != null || !App.isApplicationInForeground()) {
                // A null section passes all three checks, which is what lets the background case
                // through when MainActivity is not current. A background MainActivity left in one
                // of these three sections gets no notification at all.
                if (mCurrentAppSection != MainActivity.AppSection.DEVICE_CONFIGURATION &&
                        mCurrentAppSection != MainActivity.AppSection.INSTALL_MAP &&
                        mCurrentAppSection != MainActivity.AppSection.INSTALL_FW) {

                    Log.d(TAG, "Current app section = " + mCurrentAppSection);

                    if (App.isApplicationInForeground()) {

                        if (activity != null) {

                            // In the STORE section the message is ignored.
                            if (activity.getCurrentAppSection() != MainActivity.AppSection.STORE) {

                                // Dialogs must be created on the main thread, and this callback
                                // runs on a worker thread.
                                final MainActivity mainActivity = activity;
                                new Handler(mainActivity.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog attaches only to the MainActivity checked above,
                                        // and only while it is still the current activity.
                                        final Activity act = App.getCurrentActivity();
                                        if (act != mainActivity) return;
                                        new SweetAlertDialog(act, SweetAlertDialog.NORMAL_TYPE)
                                                .setTitleText(mNotificationTitle)
                                                .setContentText(mNotificationContent)
                                                .showContentText(true)
                                                .setConfirmText(getString(R.string.gcm_dialog_button_positive))
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        if (act instanceof MainActivity) {
                                                            sDialog.dismiss();
                                                            MainActivity activity = (MainActivity) act;

                                                            Bundle bundle = new Bundle();
                                                            bundle.putBoolean("new_map_from_store", true);

                                                            // Switches MainActivity to the section tagged
                                                            // tag_fragment_profile, passing the new-map flag in
                                                            // the bundle.
                                                            activity.changeAppSection(R.string.tag_fragment_profile, bundle, null, null);
                                                        }
                                                    }
                                                })
                                                .setCancelText(getString(R.string.gcm_dialog_button_negative))
                                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }

                        }

                    } else {

                        // Carries the same flag as the dialog route. CLEAR_TOP drops any
                        // activities above an existing MainActivity in the task.
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("new_map_from_store", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // FLAG_ONE_SHOT means the pending intent can be fired only once; Android 12+
                        // also needs its mutability stated.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        // Since Android 8 a notification is posted only on a channel the app created.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.gcm_notification_channel_name),
                                            NotificationManager.IMPORTANCE_DEFAULT));
                        }

                        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // Auto-cancel removes the notification once it is tapped; the channel ID
                        // is ignored below Android 8.
                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(R.drawable.androidnotification)
                                .setContentTitle(mNotificationTitle)
                                .setContentText(mNotificationContent)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // Fixed ID 0, so a later new-map notification replaces an earlier one
                        // instead of stacking.
                        notificationManager.notify(0, notificationBuilder.build());
                    }
                }
            }
        }
    }
}
