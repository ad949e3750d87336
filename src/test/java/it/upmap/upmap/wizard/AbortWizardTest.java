/*
 * Drives the app through four wizards in a single test. Each wizard is opened from a profile
 * screen, aborted, and checked for the fragment it lands on. The shared abort helper triggers a
 * back control, confirms the close dialog and asserts that the wizard manager holds no current
 * wizard. The sections must run in order, because each one starts from the screen the previous one
 * left, and the first relies on the rider-with-dongle setup.
 */
package it.upmap.upmap.wizard;

import org.junit.Test;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.TermsAndConditionsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileDevicesFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMotoFragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware01Fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J26: abort a running wizard; each one returns where it started. */
public class AbortWizardTest extends WizardTestBase {

    /**
     * The toolbar's left container is clicked on the activity's own view rather than through
     * click(); any other id goes through click(). Either way the dialog is answered YES and no
     * wizard may remain current.
     */
    private void abortWith(int backId) {
        if (backId == R.id.appBarMain_btnLeftContainer) {
            activity.findViewById(backId).performClick();
        } else {
            click(backId);
        }
        // The short wait lets the close dialog appear before it is answered. The longer one lets
        // navigation settle before the wizard check.
        idle(200);
        answerAlert(YES);
        idle(500);
        assertNull(WizardManager.getWizardManager().getCurrentWizard());
    }

    @Test
    public void eachWizardAbortedReturnsWhereItStarted() {
        riderWithDongle();

        // device configuration from Devices "+": back to Home, no longer configuring
        openProfileRow(R.id.linearLayout_profileListDevices, ProfileDevicesFragment.class);
        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        waitFor(TermsAndConditionsFragment.class, 3000);
        // The dongle is connected before the abort, so the check afterwards concerns only the
        // configuring flag.
        assertTrue(BluetoothManager.getInstance().getCurrentDevice().isConnected);
        abortWith(R.id.button_termsAndConditionGoBack);
        waitFor(MainMenuFragment.class, 3000);
        assertFalse(BluetoothManager.getInstance().isConfiguringNewDevice);

        // a cancelled close dialog keeps the wizard; Yes returns to Devices
        click(R.id.btn_home_profile_v1);
        idle(500);
        click(R.id.linearLayout_profileListDevices);
        waitFor(ProfileDevicesFragment.class, 5000);
        firstRow(R.id.recycler_view_profile_list).findViewById(R.id.fragmentProfileDevice_updateFirmware).performClick();
        answerSweet(true);
        waitFor(ConfigurationFirmware01Fragment.class, 3000);
        click(R.id.button_goBack);
        // Answering NO must leave the first firmware page showing, so the next abort starts from a
        // wizard that is still running.
        answerAlert(NO);
        waitFor(ConfigurationFirmware01Fragment.class, 1000);
        abortWith(R.id.button_goBack);
        waitFor(ProfileDevicesFragment.class, 3000);

        // map installation, left with the toolbar's back icon: back to Maps
        activity.onBackPressed();
        idle(500);
        click(R.id.linearLayout_profileListMaps);
        waitFor(ProfileMapsFragment.class, 5000);
        // Row index 2 is opened, and its detail view is polled for up to 3000 ms until the install
        // button exists.
        clickRow(R.id.recycler_view_map_list, 2);
        assertTrue(idleUntil(() -> activity.findViewById(R.id.button_mapsDetailInstall) != null, 3000));
        activity.findViewById(R.id.button_mapsDetailInstall).performClick();
        waitFor(ConfigurationMap01Fragment.class, 3000);
        abortWith(R.id.appBarMain_btnLeftContainer);
        waitFor(ProfileMapsFragment.class, 3000);

        // original map download: back to Motorcycles
        activity.onBackPressed();
        idle(500);
        click(R.id.linearLayout_profileListMoto);
        waitFor(ProfileMotoFragment.class, 5000);
        firstRow(R.id.recycler_view_profile_list).findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 3000);
        abortWith(R.id.button_goBack);
        waitFor(ProfileMotoFragment.class, 3000);

        // a close dialog confirmed once no wizard is current any more only closes
        firstRow(R.id.recycler_view_profile_list).findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 3000);
        // With the current wizard cleared by hand, abortWith's null check holds anyway. The real
        // check is that confirming the dialog keeps the download fragment on screen.
        WizardManager.getWizardManager().setCurrentWizard(null);
        abortWith(R.id.button_goBack);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 1000);
    }
}
