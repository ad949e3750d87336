/*
 * Tests of app start-up, run under Robolectric: the splash screen hands over to MainActivity,
 * which picks its first fragment from whether a login token and local devices are stored, and then
 * requests location access. The idle and shown helpers are inherited from AccountTestBase, so each
 * test's timing rests on them. The permission test drives the whole chain by hand. It answers the
 * location request as denied and expects an explanation dialog and a Dexter activity. It then
 * starts that activity and grants only the storage permissions it asks for.
 */
package it.upmap.upmap.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.SplashScreenActivity;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.StartConfigurationWizardFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: starting the app routes to the first screen and starts the permission requests and push registration (PushRegistrationTest). */
public class StartUpTest extends AccountTestBase {

    /**
     * Saves one local MotorcycleDevice whose fields other than the serial are fixed, so a
     * MainActivity built afterwards finds a stored device; only the serial is chosen by the
     * caller.
     */
    private static void storeDevice(String serial) {
        MotorcycleDevice device = new MotorcycleDevice();
        device.deviceId = 5;
        device.modelId = 101;
        device.modelCodeEos = "M0001";
        device.deviceSerial = serial;
        device.save();
    }

    @Test
    public void launcherWithoutTokenOpensLoginAndAsksForLocation() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts MainActivity only after time has passed, so the test idles before
        // reading the next started activity and checking that the splash finishes.
        idle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The intent the splash produced is reused, so MainActivity starts with whatever the
        // splash put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(100);

        assertTrue(shown(main) instanceof LoginFragment);
        // 200 is the request code expected for location; locationAnswerLeadsToTheOtherPermissions
        // answers with the same code.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void storedTokenRoutesByStoredDevices() {
        // With a token stored and no device saved yet, the first activity lands on the
        // configuration wizard.
        Utility.saveUserLogin("riderToken74");
        MainActivity noDevice = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertTrue(shown(noDevice) instanceof StartConfigurationWizardFragment);

        // Saving a device before building the second activity switches the route to the home menu,
        // so this order of steps matters.
        storeDevice("UPM000105");
        MainActivity withDevice = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertTrue(shown(withDevice) instanceof MainMenuFragment);

        // a store notification opens the profile above the home screen
        Intent fromStore = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("new_map_from_store", true);
        MainActivity store = Robolectric.buildActivity(MainActivity.class, fromStore).setup().get();
        idle(100);
        assertTrue(shown(store) instanceof ProfileFragment);
        // Back from the store-opened profile must reveal MainMenuFragment, which shows the profile
        // was stacked over home rather than replacing it.
        store.onBackPressed();
        idle(100);
        assertTrue(shown(store) instanceof MainMenuFragment);
    }

    @Test
    public void locationAnswerLeadsToTheOtherPermissions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);

        // denied: the explanatory dialog, and the app's other permissions are still asked for
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The idle lets the follow-up work of the result run before the latest dialog and started
        // activity are read.
        idle(100);
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        assertEquals(main.getString(R.string.dialog_location_permission_content),
                ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        // Dexter's activity is matched by its package prefix, so the test does not depend on its
        // exact class name.
        Intent dexter = shadowOf(main.getApplication()).getNextStartedActivity();
        assertNotNull(dexter);
        assertTrue(dexter.getComponent().getClassName().startsWith("com.karumi.dexter"));

        // the user grants storage in Dexter's request: the video folder is created
        File videos = new File(Service.getInstance().getStorage().getDirVideo());
        // Checked before granting, so the later isDirectory assertion proves this flow created the
        // folder.
        assertFalse(videos.exists());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The Dexter activity is built from the captured intent; the cast is unchecked and classOf
        // fails the test if the class is absent.
        Activity dexterActivity = Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(dexter), dexter).setup().get();
        idle(100);
        ShadowActivity.PermissionsRequest asked = shadowOf(dexterActivity).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Builds one result per requested permission, in the same order; for instance a CAMERA
        // entry gets PERMISSION_DENIED while WRITE_EXTERNAL_STORAGE, which contains "STORAGE",
        // gets PERMISSION_GRANTED.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String p = asked.requestedPermissions[i];
            results[i] = p.contains("STORAGE") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Passing back Dexter's own request code and array keeps the answer matched to the request
        // it made.
        dexterActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(100);
        assertTrue(videos.isDirectory());
    }

    /**
     * Resolves the intent's target class by name; a ClassNotFoundException becomes an
     * AssertionError, so the test fails rather than erroring.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
