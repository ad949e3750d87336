/*
 * Exercises the firmware-update wizard against a simulated dongle and stub server: a normal
 * update, dongles found in boot mode with and without a local record, a refused checksum, a
 * download failing after the wizard was closed, and a screen destroyed during the reboot wait.
 * startUpdate opens the Devices list, starts the update from the first row and passes the first
 * page; tests then wait for a later page or for the firmware error dialog by its title. With
 * failingBackend the test waits for one latch to reach zero before acting, and counts down the
 * other to let the failure happen.
 */
package it.upmap.upmap.wizard;

import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileDevicesFragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware01Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware02Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware03Fragment;
import stubs.device.T800Device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J23: update the dongle's firmware from the Devices list. */
public class FirmwareUpdateTest extends WizardTestBase {

    private void startUpdate() {
        openProfileRow(R.id.linearLayout_profileListDevices, ProfileDevicesFragment.class);
        // The first row's update button asks for confirmation, which answerSweet(true) accepts,
        // before the wizard opens.
        firstRow(R.id.recycler_view_profile_list).findViewById(R.id.fragmentProfileDevice_updateFirmware).performClick();
        answerSweet(true);
        waitFor(ConfigurationFirmware01Fragment.class, 3000);
        click(R.id.button_goForward);
    }

    @Test
    public void riderUpdatesFirmwareAndLastStepShowsNewVersion() {
        T800Device dongle = riderWithDongle();
        startUpdate();

        // Up to 90 s for download, flash and reboot to reach the last page.
        waitFor(ConfigurationFirmware03Fragment.class, 90000);
        assertEquals("01.02.03.4", dongle.getFirmwareVersion());
        // The flashed bytes must equal the server's firmware binary.
        assertArrayEquals(server.binary("FRM", "T800_01_02_03_4.bin"), dongle.getFlashedFirmware());
        assertTrue(((TextView) view(R.id.textView_firmwareWizard03Version)).getText().toString().contains("01.02.03.4"));
        click(R.id.button_goForward);
        waitFor(ProfileDevicesFragment.class, 5000);
    }

    @Test
    public void dongleInBootModeIsUpdatedAsSoonAsItConnects() {
        T800Device dongle = T800Device.install("UPM000105");
        dongle.setMotorcycleVin("ZAL0001AB12345678");
        dongle.setBootMode(true);
        // No clicks are made: merely connecting a dongle in boot mode must lead to the wizard's
        // last page with boot mode cleared.
        riderWith(dongle);
        waitFor(ConfigurationFirmware03Fragment.class, 90000);
        assertFalse(dongle.isBootMode());
        assertEquals("01.02.03.4", dongle.getFirmwareVersion());
        assertTrue(((TextView) view(R.id.textView_firmwareWizard03Version)).getText().toString().contains("01.02.03.4"));
    }

    @Test
    public void dongleInBootModeWithoutARecordIsLedIntoTheWizard() {
        T800Device dongle = riderWithDongle();
        // Home's own download, which writes the record again, is over first
        waitForLoading();
        // With the local record deleted, the reconnection in boot mode must raise the firmware
        // error dialog, whose confirmation opens the wizard's first page.
        MotorcycleDevice.deleteAll(MotorcycleDevice.class);
        dongle.setBootMode(true);
        dongle.disconnect();                             // it reconnects in the boot loader
        assertTrue(idleUntil(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing()
                && activity.getString(R.string.dialog_error_firmware_title).equals(((SweetAlertDialog) latestDialog()).getTitleText()), 20000));
        answerSweet(true);
        waitFor(ConfigurationFirmware01Fragment.class, 3000);
    }

    @Test
    public void refusedChecksumEndsInAnErrorAndKeepsTheOldFirmware() {
        T800Device dongle = riderWithDongle();
        dongle.refuseNextChecksum();
        startUpdate();
        assertTrue(idleUntil(() -> latestDialog() instanceof SweetAlertDialog && latestDialog().isShowing()
                && activity.getString(R.string.dialog_error_firmware_title).equals(((SweetAlertDialog) latestDialog()).getTitleText()), 60000));
        assertNull(dongle.getFlashedFirmware());
        assertEquals("01.00.00.1", dongle.getFirmwareVersion());
        assertTrue(dongle.isBootMode());                 // still in the boot loader, waiting for a good image
        answerSweet(true);
        waitFor(ConfigurationFirmware01Fragment.class, 3000);
        assertTrue(screen() instanceof ConfigurationFirmware01Fragment);
    }

    @Test
    public void downloadFailingAfterTheWizardWasClosedShowsNothing() throws Exception {
        riderWithDongle();
        // arrived reaches zero once the download request is pending; counting down answer releases
        // its failure.
        CountDownLatch arrived = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer failing = failingBackend("downloadBinary", arrived, answer);
        startUpdate();
        waitFor(ConfigurationFirmware02Fragment.class, 5000);
        assertTrue(idleUntil(() -> arrived.getCount() == 0, 5000));     // the download is on its way
        // Going back and confirming closes the wizard while that request is still pending.
        click(R.id.button_goBack);
        answerAlert(YES);
        waitFor(ProfileDevicesFragment.class, 3000);
        answer.countDown();                              // the download fails now
        // A condition that is never true makes this a plain 2 s idle, time for the failure to
        // arrive; the Devices list must still be on screen.
        idleUntil(() -> false, 2000);
        assertTrue(screen() instanceof ProfileDevicesFragment);
        // stop(0) shuts the failing server without waiting for exchanges in progress.
        failing.stop(0);
    }

    @Test
    public void screenDestroyedDuringTheRebootWaitIsNotReplacedOnReconnection() {
        T800Device dongle = riderWithDongle();
        startUpdate();
        assertTrue(idleUntil(() -> screen() instanceof ConfigurationFirmware02Fragment
                && activity.getString(R.string.DEVICE_REBOOT).equals(((TextView) view(R.id.txtTitle)).getText().toString()), 60000));
        controller.pause().stop().destroy();             // the system ends the screen meanwhile
        assertTrue(idleUntil(() -> !dongle.isConnected(), 10000));
        assertTrue(idleUntil(() -> BluetoothManager.getInstance().getCurrentDevice().isConnected, 30000));
        idle(1000);
        assertEquals("01.02.03.4", dongle.getFirmwareVersion());
    }
}
