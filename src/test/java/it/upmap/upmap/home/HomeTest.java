/*
 * End-to-end tests of the home screen and the screens reached from it, running MainActivity under
 * Robolectric against a stub backend, the inherited server field, and a simulated T800 dongle.
 * Static helpers set up a returning rider with permissions, a stored token and a local device,
 * install the rider's dongle, and read back what is shown: the current fragment, texts, icon
 * resource ids and SweetAlert dialogs. Tests advance time with idle, idleUntil and waitForLoading,
 * then check API requests, stored data, footer and dialogs. One test serves an edited copy of the
 * seed data from a restarted server. Another points the app at a failing address and then calls
 * useForApp again.
 */
package it.upmap.upmap.home;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.AppTestBase;
import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.model.User;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.SettingsFragment;
import it.upmap.upmap.ui.fragments.WebViewFragment;
import it.upmap.upmap.ui.fragments.diagnosis.DiagnosisFragment;
import it.upmap.upmap.ui.fragments.help.HelpFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware01Fragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;
import stubs.device.T800Device;
import stubs.server.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J9-J13 and J40: home, its data refresh, store, settings, update offer, help, footer. */
public class HomeTest extends AppTestBase {

    /**
     * Serial and VIN of the rider's dongle; tests compare screen text and stored devices against
     * them, and dongleOnAnotherMotorcycleIsDisconnected swaps the VIN for a different one.
     */
    static final String SERIAL = "UPM000105";
    static final String VIN = "ZAL0001AB12345678";

    /**
     * A returning rider: token stored and (stale) local data from an earlier visit, so the app
     * opens on home. Location and Bluetooth permissions granted.
     */
    static MainActivity openApp(String token, String staleSerial) {
        // Granting these before the activity exists means its start-up checks find them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The token is written straight to the "loggedUserToken" preference with commit(), so it
        // is stored before the activity is built.
        App.getSharedPreferences().edit().putString("loggedUserToken", token).commit();
        // The stale device carries only a serial and a model code;
        // homeRefreshesTheRidersDataAndShowsTheMainMotorcycle passes a different serial to check
        // that the refresh replaces it.
        MotorcycleDevice stale = new MotorcycleDevice();
        stale.deviceSerial = staleSerial;
        stale.modelCodeEos = "M0001";
        stale.save();
        // setup() takes the activity through create, start and resume; the caller still has to
        // idle for its loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The rider's dongle on the motorcycle with the registered VIN, up to date, battery 12.6 V. */
    static T800Device riderDongle() {
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setMotorcycleVin(VIN);
        dongle.setFirmwareVersion(1, 2, 3, 4);
        dongle.setBatteryMillivolts(12600);
        return dongle;
    }

    static Fragment shown(MainActivity activity) {
        // Pending transactions run first, so a fragment added or popped a moment ago is the one
        // found in fragmentContainer.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The dongle is connected and its handshake (VIN check included) is over. */
    static boolean connected() {
        // True only once all three hold: a current Bluetooth device exists, its isConnected flag
        // is set, and a main motorcycle is set, the last one marking the finished handshake.
        return BluetoothManager.getInstance().getCurrentDevice() != null && BluetoothManager.getInstance().getCurrentDevice().isConnected
                && MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleDevice() != null;
    }

    /**
     * Reads from the view of the fragment shown now, so it fails with a cast or null error if that
     * fragment lacks the id.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so tests can compare it
     * with R.drawable constants.
     */
    static int icon(View root, int id) {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }

    static SweetAlertDialog sweetAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test unless the latest dialog is a SweetAlertDialog that is still showing.
        assertTrue(d instanceof SweetAlertDialog && d.isShowing());
        return (SweetAlertDialog) d;
    }

    static String sweetText(SweetAlertDialog dialog) {
        // Joins title and content with " / ", so a contains check matches text in either part.
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / " + ((TextView) dialog.findViewById(R.id.content_text)).getText();
    }

    /**
     * Clicks the confirm button, then idles 500 ms so the action behind it can run.
     */
    static void confirm(SweetAlertDialog dialog) {
        dialog.findViewById(R.id.confirm_button).performClick();
        idle(500);
    }

    /** The API reads the app made since the given request index. */
    private java.util.List<String> gets(int from) {
        // Only requests from index from onward are kept, and any not starting with "GET /api/" are
        // dropped; with from at 12 and 13 requests recorded, only the thirteenth is considered.
        java.util.List<String> all = server.requests();
        return all.subList(from, all.size()).stream().filter(r -> r.startsWith("GET /api/")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void homeRefreshesTheRidersDataAndShowsTheMainMotorcycle() {
        // The dongle is installed before the app opens, unlike tests that add it after the first
        // load.
        riderDongle();
        // Stale serial UPM000999 differs from SERIAL, so the later single-device assertion shows
        // the server's list replaced the local one.
        MainActivity activity = openApp("riderToken74", "UPM000999");
        assertTrue(shown(activity) instanceof MainMenuFragment);

        waitForLoading();
        // Exact list and order: the profile first, then the model and brand it names; gets(0)
        // counts from the very first request.
        assertEquals(Arrays.asList("GET /api/v1/profileLight", "GET /api/v1/model/M0001", "GET /api/v1/brand/1"), gets(0));
        // stored data replaced by the server's
        User user = Service.getInstance().getUsers().get(0);
        assertEquals("rider@example.com", user.userName);
        assertEquals(1, Service.getInstance().getMotorcycleDevices().size());
        MotorcycleDevice device = Service.getInstance().getMotorcycleDevices().get(0);
        assertEquals(SERIAL, device.deviceSerial);
        assertEquals(VIN, device.motorcycleSerial);
        assertEquals(2, Service.getInstance().getAssociatedMappings().size());
        assertEquals("Alpha 800", Service.getInstance().getModel(device.modelId).description);
        assertEquals("Alpha Moto", Service.getInstance().getBrand(1).description);
        // The read defaults to -1, so a positive value proves the refresh stored a timestamp.
        assertTrue(App.getSharedPreferences().getLong("lastUpdate", -1) > 0);

        // the dongle connects and becomes the main motorcycle shown in the footer; its battery is
        // read with the first keep-alive
        assertTrue(idleUntil(HomeTest::connected, 5000));
        // idleUntil returns as soon as connected() holds; the extra eight seconds cover the delay
        // before the footer shows the battery.
        idle(8000);
        assertEquals("Alpha Moto", text(activity, R.id.textView_motoBrand));
        assertEquals("Alpha 800", text(activity, R.id.textView_motoModel));
        assertEquals(SERIAL, text(activity, R.id.textView_deviceSerial));
        assertEquals("12.6 V", text(activity, R.id.textView_batteryVoltage));
        assertEquals(MainMotorcycleManager.TemperatureType.WATER,          // the model's cooling
                MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleTemperatureType());

        // a second visit asks only for the profile: model and brand are known now
        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        idle(200);
        // Taking the request count here limits the comparison to reads caused by the forced
        // update.
        int before = server.requests().size();
        shown(activity).getView().findViewById(R.id.btn_force_update).performClick();
        waitForLoading();
        // Only the profile is read now because model and brand are already stored from the first
        // refresh.
        assertEquals(Arrays.asList("GET /api/v1/profileLight"), gets(before));
    }

    @Test
    public void turningThePhoneKeepsTheScreenTheRiderIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        App.getSharedPreferences().edit().putString("loggedUserToken", "riderToken74").commit();
        MotorcycleDevice stored = new MotorcycleDevice();
        stored.deviceSerial = SERIAL;
        stored.save();
        // The controller is kept so the same activity can be recreated later, as a screen rotation
        // would.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoading();
        shown(main.get()).getView().findViewById(R.id.btn_home_profile_v1).performClick();
        waitForLoading();
        // recreate() destroys and rebuilds the activity; the ProfileFragment must survive it and
        // keep MainMenuFragment beneath it.
        main.recreate();
        idle(500);
        assertTrue(shown(main.get()) instanceof ProfileFragment);
        // No idle is needed after Back, since shown runs pending fragment transactions itself.
        main.get().onBackPressed();
        assertTrue(shown(main.get()) instanceof MainMenuFragment);
    }

    @Test
    public void homeWithAnInvalidTokenLogsTheRiderOut() {
        MainActivity activity = openApp("expiredToken", SERIAL);
        // Waits up to ten seconds for an ERROR_TYPE SweetAlert, the app's answer to the rejected
        // token.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType() == SweetAlertDialog.ERROR_TYPE, 10000));
        SweetAlertDialog failedAuth = sweetAlert();
        assertTrue(sweetText(failedAuth).contains("no longer valid"));
        confirm(failedAuth);
        // Confirming clears the stored token to the empty string, and the rider is back on login.
        assertEquals("", Utility.getStoredToken());
        assertTrue(shown(activity) instanceof LoginFragment);
        // Only the profile read was made: the rejection stops the refresh before model or brand
        // are fetched.
        assertEquals(Arrays.asList("GET /api/v1/profileLight"), gets(0));
    }

    @Test
    public void storeOpensTheWebStoreWithTheRidersToken() throws Exception {
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        shown(activity).getView().findViewById(R.id.btn_home_store_v1).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof WebViewFragment);
        assertEquals(MainActivity.AppSection.STORE, activity.getCurrentAppSection());
        WebView webView = shown(activity).getView().findViewById(R.id.fragmentWebView_webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The store URL is the stub server's base, the store path, the rider's token and lang=en.
        assertEquals(server.url() + "/webviews/store?token=riderToken74&lang=en", url);
        // A real HTTP connection checks that the stub server answers that same URL with 200.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void settingsShowAppInfoAndLeadToHelpAndDiagnosis() {
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        idle(200);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(Utility.getAppVersionDescription(), text(activity, R.id.txt_app_version));
        // After the completed load the latest-download field must show something other than "N/A".
        assertNotEquals("N/A", text(activity, R.id.txt_latest_download));
        // user 74 may open the diagnosis
        Button diagnosis = shown(activity).getView().findViewById(R.id.fragmentSettings_diagButton);
        // The diagnosis button must be visible for this rider.
        assertEquals(View.VISIBLE, diagnosis.getVisibility());

        // the info button does nothing while settings are shown
        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        idle(200);
        // A second tap on the info button must leave the back stack at two entries, so settings
        // are not pushed again.
        assertEquals(2, activity.getFragmentNavigationManager().getNumberOfFragmentInTheBackStack());

        // help walkthrough: four pages, "Next" until the last, "Start" closes it
        shown(activity).getView().findViewById(R.id.btn_show_help).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof HelpFragment);
        // The navigation manager must track the help fragment as current too, not only the
        // fragment manager.
        assertSame(shown(activity), activity.getFragmentNavigationManager().getCurrentFragment());
        Button next = shown(activity).getView().findViewById(R.id.button_next_step);
        android.support.v4.view.ViewPager pager = shown(activity).getView().findViewById(R.id.viewpager_help);
        // Four pages are indexes 0 to 3; starting on 0, three Next clicks reach the last, checked
        // after each click.
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page <= 3; page++) {
            next.performClick();
            idle(500);
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the button reads "Start", and one more click closes help.
        assertEquals("Start", next.getText().toString());
        next.performClick();
        idle(500);
        assertTrue(shown(activity) instanceof SettingsFragment);
        // its pages went with it
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // No HelpStepFragment page may stay in the fragment manager after help closes.
            assertFalse(f instanceof it.upmap.upmap.ui.fragments.help.HelpStepFragment);
        }

        shown(activity).getView().findViewById(R.id.fragmentSettings_diagButton).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof DiagnosisFragment);
    }

    @Test
    public void settingsTurnedWhileTheForcedDownloadRunsDropItsAnswer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        App.getSharedPreferences().edit().putString("loggedUserToken", "riderToken74").commit();
        // Unlike openApp, no local device is stored here.
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoading();
        screen.get().findViewById(R.id.appBarMain_btnRight).performClick();
        idle(200);
        // Pointing the backend property at this address makes the forced download fail.
        System.setProperty(BackendServer.PROPERTY, "http://127.0.0.1:1");   // the download fails
        shown(screen.get()).getView().findViewById(R.id.btn_force_update).performClick();
        // Recreating before any idle means the request's failure arrives after the activity that
        // started it is gone.
        screen.recreate();   // the phone is turned before the answer comes
        // The condition is never true, so this idles the full two seconds for the failure to be
        // delivered.
        idleUntil(() -> false, 2000);   // the failure reaches the old screen's callback
        // Passing means the rebuilt screen still shows a fragment and nothing crashed when the old
        // callback ran.
        assertNotNull(shown(screen.get()));
        // Points the app back at the stub server after the property change above.
        server.useForApp();
    }

    @Test
    public void updateOfferLeadsToTheFirmwareWizard() {
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        // the dongle still runs firmware 01.00.00.1; the server offers 01.02.03.4
        T800Device dongle = riderDongle();
        dongle.setFirmwareVersion(1, 0, 0, 1);
        assertTrue(idleUntil(HomeTest::connected, 5000));
        idle(1000);

        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        idle(200);
        shown(activity).getView().findViewById(R.id.btn_force_update).performClick();
        // After the forced update loads, the latest dialog must be the firmware offer.
        waitForLoading();
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals("A new firmware is available for T800.",
                ((TextView) offer.findViewById(R.id.textView_dialogIntro)).getText().toString());
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof ConfigurationFirmware01Fragment);
        assertEquals(WizardManager.Wizard.FIRMWARE_UPDATE, WizardManager.getWizardManager().getCurrentWizard());
        assertEquals("T800_01_02_03_4.bin", WizardManager.getWizardManager().getTemporaryBundle().getString("bundle_binary_name"));
    }

    @Test
    public void mapUpdateOfferLeadsToTheMapWizardAndCancelLeavesHome() throws Exception {
        // the rider's PERF map (11) is installed in version 1.0 while 1.1 is out
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("upmap-data");
        // Copies the stub server's seed data into a temporary folder, so the edit below leaves the
        // seed files untouched.
        java.nio.file.Path seed = java.nio.file.Paths.get("stubs/server/data");
        // Files.walk yields each directory before its contents, so target folders exist before
        // files are copied into them; the try closes the stream.
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(seed)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                // Relativising against the seed and resolving in dir keeps the same tree layout in
                // the copy.
                java.nio.file.Path to = dir.resolve(seed.relativize(p).toString());
                if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(to);
                else java.nio.file.Files.copy(p, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        java.nio.file.Path users = dir.resolve("users.json");
        String json = new String(java.nio.file.Files.readAllBytes(users), "UTF-8");
        // replaceFirst changes only the first "currentVersion": "1.1" and needs that exact
        // spacing; without a match the file is written back unchanged.
        java.nio.file.Files.write(users, json.replaceFirst("\"currentVersion\": \"1.1\"", "\"currentVersion\": \"1.0\"").getBytes("UTF-8"));
        server.stop();
        // The old server is stopped and a new one started on port 0, meaning any free port,
        // serving the edited copy; useForApp makes the app use it.
        server = BackendServer.start(0, dir).useForApp();

        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        riderDongle();
        // The dongle appears only after the first load, so the offers come from the later
        // refreshes once it connects.
        assertTrue(idleUntil(HomeTest::connected, 5000));
        idle(1000);
        // the profile's refresh finds the newer map for the connected dongle: Cancel stays there
        shown(activity).getView().findViewById(R.id.btn_home_profile_v1).performClick();
        waitForLoading();
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Cancel must leave the rider on the profile with no wizard started.
        offer.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof ProfileFragment);
        assertNull(WizardManager.getWizardManager().getCurrentWizard());

        // back on home the refresh offers it again: Update leads into the map wizard
        activity.onBackPressed();
        waitForLoading();
        offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Update on the offer from the home refresh starts the map wizard.
        offer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(shown(activity) instanceof ConfigurationMap01Fragment);
        assertEquals(WizardManager.Wizard.MAP_INSTALLATION, WizardManager.getWizardManager().getCurrentWizard());
        // 11 is the PERF map from the comment above, the one whose newer version was offered.
        assertEquals(11, WizardManager.getWizardManager().getTemporaryBundle().getInt("bundle_mapping_id"));
    }

    @Test
    public void footerFollowsTheDongleOnEveryScreen() {
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        View footer = shown(activity).getView().findViewById(R.id.main_menu_footer);
        // Before any dongle appears, the footer shows the Bluetooth-off icon.
        assertEquals(R.drawable.ico_tabbar_t800_bluetooth_off, icon(footer, R.id.imageView_bluetoothStatus));

        // the rider goes on to the profile and switches the dongle on there: it connects
        shown(activity).getView().findViewById(R.id.btn_home_profile_v1).performClick();
        waitForLoading();
        T800Device dongle = riderDongle();
        assertTrue(idleUntil(HomeTest::connected, 5000));
        // Eight seconds let the battery reading reach the footer before it is checked.
        idle(8000);
        footer = shown(activity).getView().findViewById(R.id.main_menu_footer);
        assertEquals(SERIAL, ((TextView) footer.findViewById(R.id.textView_deviceSerial)).getText().toString());
        assertEquals("Alpha Moto", ((TextView) footer.findViewById(R.id.textView_motoBrand)).getText().toString());
        assertEquals("12.6 V", ((TextView) footer.findViewById(R.id.textView_batteryVoltage)).getText().toString());
        assertEquals(R.drawable.ico_tabbar_t800_bluetooth_on, icon(footer, R.id.imageView_bluetoothStatus));
        // 12600 mV comes with the green battery icon.
        assertEquals(R.drawable.ico_tabbar_t800_battery_green, icon(footer, R.id.imageView_batteryStatus));

        // a low battery turns it red, on home too
        dongle.setBatteryMillivolts(10100);
        // After the drop to 10100 mV, the wait lets the new value be read before the rider goes
        // back to home.
        idle(8000);
        activity.onBackPressed();
        waitForLoading();
        footer = shown(activity).getView().findViewById(R.id.main_menu_footer);
        assertEquals("10.1 V", ((TextView) footer.findViewById(R.id.textView_batteryVoltage)).getText().toString());
        // 10100 mV shows as "10.1 V" and turns the icon red.
        assertEquals(R.drawable.ico_tabbar_t800_battery_red, icon(footer, R.id.imageView_batteryStatus));

        // the dongle goes away: the footer shows Bluetooth off and no battery
        dongle.powerOff();
        // After power-off the same footer view is read again, so it must update in place; "-"
        // means no battery reading.
        idle(3000);
        assertFalse(connected());
        assertEquals(R.drawable.ico_tabbar_t800_bluetooth_off, icon(footer, R.id.imageView_bluetoothStatus));
        assertEquals("-", ((TextView) footer.findViewById(R.id.textView_batteryVoltage)).getText().toString());
    }

    @Test
    public void dongleOnAnotherMotorcycleIsDisconnected() {
        T800Device dongle = riderDongle();
        // A different VIN, set before the app opens, makes the handshake's VIN check fail.
        dongle.setMotorcycleVin("ZAL9999ZZ99999999");
        MainActivity activity = openApp("riderToken74", SERIAL);
        waitForLoading();
        // Three seconds let the connection attempt and its VIN check run before the assertions.
        idle(3000);
        assertFalse(connected());
        assertTrue(sweetText(sweetAlert()).contains("VIN mismatch"));
        View footer = shown(activity).getView().findViewById(R.id.main_menu_footer);
        assertEquals(R.drawable.ico_tabbar_t800_bluetooth_off, icon(footer, R.id.imageView_bluetoothStatus));
    }

    @Test
    public void dongleConnectsWhenTheVinCannotBeRead() {
        // With the ECU silent no VIN can be read, yet the connection must still complete within
        // ten seconds.
        riderDongle().setEcuResponding(false);          // motorcycle off: no VIN to compare
        openApp("riderToken74", SERIAL);
        waitForLoading();
        assertTrue(idleUntil(HomeTest::connected, 10000));
    }

    @Test
    public void riderWithoutDevicesDoesNotScan() {
        riderDongle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // This rider, per the test name, has no devices and none is stored locally, so nothing
        // should start a scan even though a dongle is installed.
        App.getSharedPreferences().edit().putString("loggedUserToken", "newriderToken2001").commit();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        // After two seconds of idling, no scan may be running and no connection made.
        assertFalse(BluetoothManager.getInstance().isScanning());
        assertFalse(connected());
    }
}
