package it.upmap.upmap.core;

import android.Manifest;

/**
 * Application-wide constants.
 */
public class GlobalConstants {

    // Runtime permissions the app asks for at start: storage for the videos and shared files,
    // camera and microphone for video recording, fine location for speed and ride addresses.
    public static final String[] APP_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    // Version of the features note; stored as SHARED_PREFERENCES_FEATURES_VERSION once shown
    public static final Integer K_FEATURES_VERSION = 1;

    // Version of the profile settings' layout; stored settings with a lower version are replaced
    // with the defaults of ProfileSetting.currentDefaultValue
    public static final int K_PROFILE_SETTINGS_VERSION = 1;
}
