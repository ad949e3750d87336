/*
 * Drives the profile hub of MainActivity under Robolectric against the test backend server. Each
 * test opens the app as the rider, with or without a dongle connected, taps through a profile
 * section, and checks the shown fragment, the texts of RecyclerView rows, the requests the server
 * received and the wizard WizardManager has started. The helpers openProfile, tap and row hold the
 * shared sequence: open, click, let the main looper run, then lay out a list so its view holders
 * exist. State carried between steps lives in the Service singleton, WizardManager and the app's
 * shared preferences, which the tests read directly after the UI actions.
 */
package it.upmap.upmap.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.fragments.MapsDetailFragment;
import it.upmap.upmap.ui.fragments.TermsAndConditionsFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileDevicesFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMotoFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileSettingsFragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard01Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware01Fragment;

import static it.upmap.upmap.home.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J14-J19 and J24: the profile hub and its sections. */
public class ProfileTest extends AppTestBase {

    /** Home, then the Profile button; waits for its refresh to end. */
    private MainActivity openProfile(boolean withDongle) {
        // Starts the app as the rider through HomeTest's openApp, and lets the start-up loading
        // end before the first click.
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        // With a dongle, the test waits up to 5000 ms for HomeTest.connected and then idles 500 ms
        // more. A false from idleUntil fails the test here, before Profile is ever opened.
        if (withDongle) {
            riderDongle();
            assertTrue(idleUntil(HomeTest::connected, 5000));
            idle(500);
        }
        // The click goes to the Profile button of whichever fragment is shown. The second
        // waitForLoading covers the refresh the profile starts, and the instanceof check fails
        // early if the click led elsewhere.
        shown(activity).getView().findViewById(R.id.btn_home_profile_v1).performClick();
        waitForLoading();
        assertTrue(shown(activity) instanceof ProfileFragment);
        return activity;
    }

    /**
     * Clicks a view of the shown fragment by id, then runs the looper for 500 ms so the resulting
     * fragment change is committed before the caller reads shown(activity).
     */
    private static void tap(MainActivity activity, int id) {
        shown(activity).getView().findViewById(id).performClick();
        idle(500);
    }

    /**
     * Under Robolectric a RecyclerView binds no view holders until it is measured and laid out, so
     * it is forced into a 1080x1920 box first. For a position not bound in that area,
     * findViewHolderForAdapterPosition returns null and reading itemView throws
     * NullPointerException.
     */
    private static View row(MainActivity activity, int recyclerId, int position) {
        RecyclerView list = shown(activity).getView().findViewById(recyclerId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheRiderAndLoadsTheMapDetails() {
        MainActivity activity = openProfile(false);
        assertEquals("rider@example.com", text(shown(activity).getView(), R.id.textView_profileHeaderUserName));
        // The profile refresh asks the server for the details of each of the rider's maps, ids 11
        // and 12. Both end up stored in Service: two map infos, plus the languages of map 12.
        assertTrue(server.requests().contains("GET /api/v1/mapping/11"));
        assertTrue(server.requests().contains("GET /api/v1/mapping/12"));
        assertEquals(2, Service.getInstance().getAllMapInfo().size());
        assertNotNull(Service.getInstance().getMapInfoLanguagesFromID(12));
        // no videos yet: the gallery row is disabled; the dashboard row leads nowhere
        assertFalse(shown(activity).getView().findViewById(R.id.linearLayout_profileListVideoGallery).isEnabled());
        tap(activity, R.id.linearLayout_profileListDashboard);
        assertTrue(shown(activity) instanceof ProfileFragment);
    }

    @Test
    public void profileRefreshEndsWhenAMapsDetailsGiveNothingToStore() {
        // the server's entry for map 12 has its texts in no language: its details store no row
        java.util.List<stubs.server.BackendData.Mapping> catalogue = org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.util.ReflectionHelpers.getField(server, "data"), "mappings");
        // The catalogue is edited in place before openProfile, so the very first request for map
        // 12 already gets the empty version.
        for (stubs.server.BackendData.Mapping m : catalogue) {
            if (m.mappingId == 12) m.versions.forEach(v -> v.languages.clear());
        }
        openProfile(false);
        // Only map 11 is stored. The refresh still ends, because openProfile's waitForLoading and
        // its ProfileFragment check pass. A frequency of exactly 1 shows that map 12 was asked for
        // once and not again.
        assertEquals(1, Service.getInstance().getAllMapInfo().size());
        assertEquals(1, java.util.Collections.frequency(server.requests(), "GET /api/v1/mapping/12"));
    }

    @Test
    public void profileTurnedWhileItsDownloadRunsDropsTheAnswer() {
        openApp("riderToken74", SERIAL).finish();   // the rider's data is stored; a second screen is turned
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoading();
        // The app reads the backend address from this system property; a connection to port 1 on
        // the loopback address fails.
        System.setProperty(stubs.server.BackendServer.PROPERTY, "http://127.0.0.1:1");   // the download fails
        shown(screen.get()).getView().findViewById(R.id.btn_home_profile_v1).performClick();
        screen.recreate();   // the phone is turned before the answer comes
        // The condition is never true, so the looper runs for the whole 2000 ms.
        idleUntil(() -> false, 2000);   // the failure reaches the old screen's callback
        // The test passes if the recreated screen still shows a fragment after the late failure is
        // handled.
        assertNotNull(shown(screen.get()));
        // Points the app back at the test server; a system property set above would otherwise stay
        // in place for later tests in the same JVM.
        server.useForApp();
    }

    @Test
    public void motorcyclesOfferTheOriginalMapDownloadThenTheRestore() {
        MainActivity activity = openProfile(false);
        tap(activity, R.id.linearLayout_profileListMoto);
        assertTrue(shown(activity) instanceof ProfileMotoFragment);
        // In the first row of the motorcycle list, the title reads 'Download original map' while
        // no preference is stored under "M0001_" + SERIAL (compare the next test). Confirming the
        // alert starts the DOWNLOAD_ORIGINAL_MAP wizard.
        View row = row(activity, R.id.recycler_view_profile_list, 0);
        assertEquals("Alpha Moto", text(row, R.id.textView_motoHeaderBrand));
        assertEquals("Alpha 800", text(row, R.id.textView_motoHeaderModel));
        assertEquals(VIN, text(row, R.id.textView_vinSerial));
        assertEquals("Download original map", text(row, R.id.fragmentProfileMoto_restoreMapTitleTextView));
        row.findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        confirm(sweetAlert());
        assertTrue(shown(activity) instanceof ConfigurationDownloadOriginalMap01Fragment);
        assertEquals(WizardManager.Wizard.DOWNLOAD_ORIGINAL_MAP, WizardManager.getWizardManager().getCurrentWizard());
    }

    @Test
    public void restoreNeedsTheRowsDongleConnected() {
        // Stored before the app starts, this preference turns the same button into 'Restore
        // original map'.
        App.getSharedPreferences().edit().putString("M0001_" + SERIAL, "YES").commit();
        MainActivity activity = openProfile(false);
        tap(activity, R.id.linearLayout_profileListMoto);
        View row = row(activity, R.id.recycler_view_profile_list, 0);
        assertEquals("Restore original map", text(row, R.id.fragmentProfileMoto_restoreMapTitleTextView));
        // no dongle connected: "device not ready"
        row.findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        // The refusal comes as an alert that is confirmed to dismiss it, so the row can be clicked
        // again later.
        assertTrue(sweetText(sweetAlert()).startsWith("Device not ready"));
        confirm(sweetAlert());

        // The row view fetched earlier is clicked again without a new layout. Once the dongle
        // counts as connected, confirming leads to the MAP_RESTORE wizard, flagged as an original
        // map.
        riderDongle();
        assertTrue(idleUntil(HomeTest::connected, 5000));
        idle(500);
        row.findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        confirm(sweetAlert());
        assertTrue(shown(activity) instanceof ConfigurationMap01Fragment);
        assertEquals(WizardManager.Wizard.MAP_RESTORE, WizardManager.getWizardManager().getCurrentWizard());
        assertTrue(WizardManager.getWizardManager().isOriginalMap());
    }

    @Test
    public void devicesShowTheFirmwareAndLeadToItsUpdate() {
        MainActivity activity = openProfile(true);
        tap(activity, R.id.linearLayout_profileListDevices);
        assertTrue(shown(activity) instanceof ProfileDevicesFragment);
        View row = row(activity, R.id.recycler_view_profile_list, 0);
        assertEquals("Serial number: " + SERIAL, text(row, R.id.textView_deviceHeader));
        // With the dongle connected, the header and the version field both show firmware
        // 01.02.03.4. Confirming the update hands the wizard the binary file name in its temporary
        // bundle and the device to update, matched by serial.
        assertTrue(text(row, R.id.textView_deviceHeaderCurFw).endsWith("01.02.03.4"));
        assertEquals("01.02.03.4", text(row, R.id.textView_deviceVersion));
        row.findViewById(R.id.fragmentProfileDevice_updateFirmware).performClick();
        confirm(sweetAlert());
        assertTrue(shown(activity) instanceof ConfigurationFirmware01Fragment);
        assertEquals(WizardManager.Wizard.FIRMWARE_UPDATE, WizardManager.getWizardManager().getCurrentWizard());
        assertEquals("T800_01_02_03_4.bin", WizardManager.getWizardManager().getTemporaryBundle().getString("bundle_binary_name"));
        assertEquals(SERIAL, WizardManager.getWizardManager().getMotorcycleDeviceToUpdate().deviceSerial);
    }

    @Test
    public void firmwareUpdateWithoutTheDongleIsRefused() {
        MainActivity activity = openProfile(false);
        tap(activity, R.id.linearLayout_profileListDevices);
        View row = row(activity, R.id.recycler_view_profile_list, 0);
        // Without a dongle the current firmware shows as "-". The update is refused with an alert,
        // and the devices screen stays shown.
        assertEquals("-", text(row, R.id.textView_deviceHeaderCurFw));
        row.findViewById(R.id.fragmentProfileDevice_updateFirmware).performClick();
        assertTrue(sweetText(sweetAlert()).startsWith("Device not ready"));
        assertTrue(shown(activity) instanceof ProfileDevicesFragment);
    }

    @Test
    public void addDeviceAcceptsTheTermsBeforeTheConfigurationWizard() {
        MainActivity activity = openProfile(false);
        tap(activity, R.id.linearLayout_profileListDevices);
        ImageView plus = activity.findViewById(R.id.appBarMain_btnRight);
        // getCreatedFromResId tells which drawable resource the app bar's right button was built
        // from: a plus icon while the devices screen is shown.
        assertEquals(R.drawable.ic_add_white_24dp, shadowOf(plus.getDrawable()).getCreatedFromResId());
        plus.performClick();
        idle(500);
        assertTrue(shown(activity) instanceof TermsAndConditionsFragment);
        assertEquals(WizardManager.Wizard.DEVICE_CONFIGURATION, WizardManager.getWizardManager().getCurrentWizard());
        // leaving the devices screen gives the info button back
        assertEquals(R.drawable.ic_action_info, shadowOf(plus.getDrawable()).getCreatedFromResId());

        WebView terms = shown(activity).getView().findViewById(R.id.webView_termsAndConditions);
        // The terms WebView loads the server's English device disclaimer. Forward stays disabled
        // until the checkbox is checked.
        assertEquals(server.url() + "/devicedisclaimer/dd_en.html", shadowOf(terms).getLastLoadedUrl());
        View forward = shown(activity).getView().findViewById(R.id.button_termsAndConditionGoForward);
        assertFalse(forward.isEnabled());
        // Back asks whether to leave the wizard
        tap(activity, R.id.button_termsAndConditionGoBack);
        // Back shows the dialog tagged close_dialog; dismissing it keeps the wizard on the terms
        // screen for the rest of the test.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("close_dialog"));
        ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("close_dialog")).dismiss();
        idle(200);

        ((CheckBox) shown(activity).getView().findViewById(R.id.checkBox_termsAndConditions)).setChecked(true);
        // Checking the box enables Forward at once, with no idling, and Forward leads to the first
        // configuration step.
        assertTrue(forward.isEnabled());
        forward.performClick();
        idle(500);
        assertTrue(shown(activity) instanceof ConfigurationWizard01Fragment);
    }

    @Test
    public void mapsListGroupsByDeviceAndOpenTheDetailToInstall() {
        MainActivity activity = openProfile(true);
        tap(activity, R.id.linearLayout_profileListMaps);
        assertTrue(shown(activity) instanceof ProfileMapsFragment);
        // Position 0 is the device header: brand with the serial, then the model. Positions 1 and
        // 2 are the maps listed under it.
        View header = row(activity, R.id.recycler_view_map_list, 0);
        assertEquals("Alpha Moto (" + SERIAL + ")", text(header, R.id.textView_mapHeader));
        assertEquals("Alpha 800", text(header, R.id.textView_mapHeaderDetail));
        View perf = row(activity, R.id.recycler_view_map_list, 1);
        View eco = row(activity, R.id.recycler_view_map_list, 2);
        // The right-hand icon tells an installed map (a check) from one still to install (the
        // download icon).
        assertEquals(R.drawable.ic_check_white_24dp, icon(perf, R.id.imageView_rightRowIcon));
        assertEquals(R.drawable.download, icon(eco, R.id.imageView_rightRowIcon));
        eco.performClick();
        idle(500);
        // The detail opens in its own container rather than as the shown fragment, so it is looked
        // up by that container's id.
        MapsDetailFragment detail = (MapsDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_profile_maps_detail_container);
        assertNotNull(detail);
        assertEquals("ECO", text(detail.getView(), R.id.textView_mapsDetailType));
        detail.getView().findViewById(R.id.button_mapsDetailInstall).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof ConfigurationMap01Fragment);
        assertEquals(WizardManager.Wizard.MAP_INSTALLATION, WizardManager.getWizardManager().getCurrentWizard());
        // Installing from the ECO detail puts mapping id 12 in the wizard's bundle, so the ECO row
        // stands for map 12.
        assertEquals(12, WizardManager.getWizardManager().getTemporaryBundle().getInt("bundle_mapping_id"));
    }

    @Test
    public void mapBoughtInTheStoreIsOfferedForInstallation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The rider counts as logged in once the token is stored here. The saved MotorcycleDevice
        // carries nothing but the serial.
        App.getSharedPreferences().edit().putString("loggedUserToken", "riderToken74").commit();
        it.upmap.upmap.model.MotorcycleDevice stale = new it.upmap.upmap.model.MotorcycleDevice();
        stale.deviceSerial = SERIAL;
        stale.save();
        // With the new_map_from_store extra, the start lands on the maps list and not on the home
        // screen.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("new_map_from_store", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        waitForLoading();
        idle(500);
        assertTrue(shown(activity) instanceof ProfileMapsFragment);
        // the only map not installed yet (ECO); without a connected dongle the detail cannot install
        assertTrue(sweetText(sweetAlert()).endsWith("install the map Eco on your motorcycle now?"));
        confirm(sweetAlert());
        MapsDetailFragment detail = (MapsDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_profile_maps_detail_container);
        // The detail's install button is refused with 'Device not ready' because no dongle is
        // connected.
        detail.getView().findViewById(R.id.button_mapsDetailInstall).performClick();
        idle(500);
        assertTrue(sweetText(sweetAlert()).startsWith("Device not ready"));
    }

    @Test
    public void settingsChoicesChangeUnitsAndSpeedSource() {
        MainActivity activity = openProfile(false);
        tap(activity, R.id.linearLayout_profileListSettings);
        assertTrue(shown(activity) instanceof ProfileSettingsFragment);
        // Defaults before any choice: metric speed units and an automatic velocity assistant.
        assertEquals("KM/H", Utility.currentUnitSpeedString());
        assertTrue(Service.getInstance().isVelocityAssistantAutomatic());

        // Row 0 of the settings list holds the units choice and row 1 the speed source. Each is a
        // RadioGroup, and child 1 is its second option.
        RadioGroup units = row(activity, R.id.recycler_view_profile_list, 0).findViewById(R.id.fragmentProfileSettingList_multiValue);
        RadioGroup speed = row(activity, R.id.recycler_view_profile_list, 1).findViewById(R.id.fragmentProfileSettingList_multiValue);
        assertEquals("Imperial (mph, °F)", ((RadioButton) units.getChildAt(1)).getText().toString());
        units.getChildAt(1).performClick();
        speed.getChildAt(1).performClick();
        assertFalse(((RadioButton) units.getChildAt(0)).isChecked());

        assertEquals("MPH", Utility.currentUnitSpeedString());
        // Worked values under imperial units: 100 km/h gives 62 mph and 20 °C gives 68 °F.
        assertEquals(62, Utility.conversionValueSpeed(100));
        assertEquals("°F", Utility.currentUnitTempString());
        assertEquals(68, Utility.conversionValueTemp(20));
        assertFalse(Service.getInstance().isVelocityAssistantAutomatic());
        // The choices are saved as JSON under SHARED_PREFERENCES_PROFILE_SETTINGS. After the
        // second speed option is picked, the gps velocity item holds the value "1".
        assertTrue(App.getSharedPreferences().getString("SHARED_PREFERENCES_PROFILE_SETTINGS", "").contains("\"profile_setting_velocity_item_gps\",\"value\":\"1\""));
    }
}
