/*
 * Drives the original-map download wizard against a simulated dongle whose battery voltage is set
 * beforehand, and checks what the battery-check screen shows and allows at each charge level.
 * startOriginalMapDownload walks from the motorcycle profile list past the wizard's first page and
 * returns the dongle so tests can inspect what reached it. The last test drives the shared
 * MotorcycleBatteryManager singleton directly to pin its status boundaries.
 */
package it.upmap.upmap.wizard;

import android.widget.TextView;

import org.junit.Test;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.fragments.BatteryCheckerFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMotoFragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap03Fragment;
import stubs.device.T800Device;

import static it.upmap.upmap.ui.components.MotorcycleBatteryManager.BatteryStatus.OK;
import static it.upmap.upmap.ui.components.MotorcycleBatteryManager.BatteryStatus.STOP;
import static it.upmap.upmap.ui.components.MotorcycleBatteryManager.BatteryStatus.WARNING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** J25: the battery check between the steps of a wizard (here the original-map download, J22). */
public class BatteryCheckTest extends WizardTestBase {

    /**
     * Voltages are given in millivolts and set before any navigation, so 11000 means 11.0 V by the
     * time the checker screen appears.
     */
    private T800Device startOriginalMapDownload(int batteryMillivolts) {
        T800Device dongle = riderWithDongle();
        dongle.setBatteryMillivolts(batteryMillivolts);
        openProfileRow(R.id.linearLayout_profileListMoto, ProfileMotoFragment.class);
        // The first row's restore-map button asks for confirmation, which answerSweet(true)
        // accepts, before the download wizard opens.
        firstRow(R.id.recycler_view_profile_list).findViewById(R.id.fragmentProfileMoto_restoreMap).performClick();
        answerSweet(true);
        waitFor(ConfigurationDownloadOriginalMap01Fragment.class, 3000);
        click(R.id.button_goForward);
        return dongle;
    }

    private String batteryTitle() {
        return ((TextView) view(R.id.textView_batteryLevelTitle)).getText().toString();
    }

    @Test
    public void halfChargedBatteryWarnsAndLetsRiderGoOn() {
        // 11.0 V is at least 10.5 and below 11.5, so the medium label is expected and Forward
        // still leads on.
        T800Device dongle = startOriginalMapDownload(11000);
        waitFor(BatteryCheckerFragment.class, 5000);
        assertEquals(activity.getString(R.string.battery_checker_level_label_medium), batteryTitle());
        click(R.id.button_batteryCheckerGoForward);
        waitFor(ConfigurationDownloadOriginalMap03Fragment.class, 60000);
        // The dongle must hold exactly the original map binary the stub server serves.
        assertArrayEquals(server.binary("MAP", "M0001_ORIG_1_0.bin"), dongle.getOriginalMap());
    }

    @Test
    public void batteryCheckShownWithAHealthyBatteryLetsRiderGoOn() {
        T800Device dongle = startOriginalMapDownload(11000);
        waitFor(BatteryCheckerFragment.class, 5000);
        // the battery has charged meanwhile; the check is shown again, as the terms page's Forward shows it
        MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus(12.6f);
        activity.changeAppSection(R.string.tag_fragment_battery_checker, null, null, null);
        idle(500);
        assertEquals(activity.getString(R.string.battery_checker_level_label_ok), batteryTitle());
        click(R.id.button_batteryCheckerGoForward);
        waitFor(ConfigurationDownloadOriginalMap03Fragment.class, 60000);
        assertArrayEquals(server.binary("MAP", "M0001_ORIG_1_0.bin"), dongle.getOriginalMap());
    }

    @Test
    public void lowBatteryHoldsTheWizard() {
        // 10.499 V is just under 10.5, so Forward must be disabled.
        T800Device dongle = startOriginalMapDownload(10499);
        waitFor(BatteryCheckerFragment.class, 5000);
        assertEquals(activity.getString(R.string.battery_checker_level_label_low), batteryTitle());
        assertFalse(view(R.id.button_batteryCheckerGoForward).isEnabled());
        // Ten idle seconds show that nothing goes on in the background: no original map reaches
        // the dongle.
        idle(10000);
        assertNull(dongle.getOriginalMap());

        // the thresholds in volts: below 10.5 stop, from 10.5 warn, from 11.5 go on
        MotorcycleBatteryManager battery = MotorcycleBatteryManager.getMotorcycleBatteryManager();
        // Each pair of values sits on either side of a boundary, so swapping < for <= in either
        // comparison changes one expected status.
        float[] volts = {10.49f, 10.5f, 11.49f, 11.5f};
        MotorcycleBatteryManager.BatteryStatus[] expected = {STOP, WARNING, WARNING, OK};
        for (int i = 0; i < volts.length; i++) {
            battery.setBatteryStatus(volts[i]);
            assertEquals("at " + volts[i] + " V", expected[i], battery.getBatteryStatus());
        }
    }
}
