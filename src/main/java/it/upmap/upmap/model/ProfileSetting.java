package it.upmap.upmap.model;

import android.content.Context;

import it.upmap.upmap.core.GlobalConstants;
import it.upmap.upmap.core.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The rider's profile settings, kept as JSON in the shared preferences
 * (SHARED_PREFERENCES_PROFILE_SETTINGS). version tells stored settings from older releases apart.
 */
public class ProfileSetting {

    public int version;
    public List<ProfileSettingItem> items = new ArrayList<>();

    public ProfileSetting() {
    }

    /**
     * Builds the default settings of this release, stores them and returns them:
     * units metric (km/h, °C, day/month/year dates) rather than "anglo" (mph, °F);
     * speed from the motorcycle with GPS assistance rather than from GPS only.
     */
    public static ProfileSetting currentDefaultValue(Context context) {
        ProfileSetting profileSetting = new ProfileSetting();
        profileSetting.version = GlobalConstants.K_PROFILE_SETTINGS_VERSION;

        ProfileSettingItem unit = new ProfileSettingItem("profile_setting_unit_title",
                "profile_setting_unit_description", "profile_setting_unit_label");
        unit.items.add(new ProfileSettingItemValue("profile_setting_unit_item_metric", "1"));
        unit.items.add(new ProfileSettingItemValue("profile_setting_unit_item_anglo", "0"));
        profileSetting.items.add(unit);

        ProfileSettingItem velocity = new ProfileSettingItem("profile_setting_velocity_title",
                "profile_setting_velocity_description", "profile_setting_velocity_label");
        velocity.items.add(new ProfileSettingItemValue("profile_setting_velocity_item_gps_moto", "1"));
        velocity.items.add(new ProfileSettingItemValue("profile_setting_velocity_item_gps", "0"));
        profileSetting.items.add(velocity);

        Service.getInstance().setProfileSettingsInStorage(profileSetting);

        return profileSetting;
    }
}
