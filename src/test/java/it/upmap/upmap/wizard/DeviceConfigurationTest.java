/*
 * Walks a new rider through the device-configuration wizard against simulated dongles: VIN entry
 * and validation, the error procedure after a failed VIN write, serial entry on an unconfigured
 * dongle, a pause while the dongle restarts, and the full pairing path to home. toScanStep signs
 * in and clicks through the terms and steps 01 to 06 up to the scan page of step 07, and
 * connectAndGoOn then taps the first scanned device and presses Forward once it is enabled.
 * typeVin and expectMessage both act on the latest dialog, so each rejected VIN must be followed
 * by expectMessage before the next typeVin. Final checks compare the dongle, the stub server's
 * device records and the local MotorcycleDevice table.
 */
package it.upmap.upmap.wizard;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.ModelManualSelectionFragment;
import it.upmap.upmap.ui.fragments.QuickGuideFragment;
import it.upmap.upmap.ui.fragments.StartConfigurationWizardFragment;
import it.upmap.upmap.ui.fragments.TermsAndConditionsFragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard01Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard02Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard03Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard04Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard05Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard06Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard07Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard08Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard09Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard10Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ErrorProcedureFragment;
import stubs.device.T800Device;
import stubs.server.BackendData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J27: a new rider pairs a new dongle with his motorcycle, from the start-configuration screen to home. */
public class DeviceConfigurationTest extends WizardTestBase {

    /**
     * Every test signs in with this rider; the last test expects exactly one server device record
     * under it.
     */
    private static final String NEW_RIDER = "newrider@example.com";
    /**
     * Serial given to installed dongles and typed by hand in the serial-entry test; the renamed
     * dongle must then advertise it with the "T800_" prefix.
     */
    private static final String SERIAL = "1712345678901";

    /** A new rider goes from the start-configuration screen to the scan of step 07, picking the brand at row brandRow. */
    private void toScanStep(int brandRow) {
        signIn(NEW_RIDER, "upmap456");
        // Signing in as this rider must land on the start-configuration screen, which the wait
        // checks within 5 s.
        waitFor(StartConfigurationWizardFragment.class, 5000);
        click(R.id.button_startConfigurationWizardGoForward);
        waitFor(TermsAndConditionsFragment.class, 2000);
        ((CheckBox) view(R.id.checkBox_termsAndConditions)).setChecked(true);
        click(R.id.button_termsAndConditionGoForward);
        waitFor(ConfigurationWizard01Fragment.class, 2000);
        click(R.id.button_step01goForward);
        waitFor(ConfigurationWizard02Fragment.class, 2000);
        // brandRow picks the brand in the step-02 list; the tests use rows 0 and 1, and the VIN
        // rules checked later depend on that choice.
        tapRow(R.id.recyclerView_list, brandRow);
        click(R.id.button_step02goForward);
        waitFor(QuickGuideFragment.class, 2000);
        click(R.id.button_quickGuideGoForward);
        waitFor(ConfigurationWizard03Fragment.class, 2000);
        click(R.id.button_step03goForward);
        waitFor(ConfigurationWizard04Fragment.class, 2000);
        click(R.id.button_step04goForward);
        waitFor(ConfigurationWizard05Fragment.class, 2000);
        click(R.id.button_step05goForward);
        waitFor(ConfigurationWizard06Fragment.class, 2000);
        click(R.id.button_step06goForward);
        waitFor(ConfigurationWizard07Fragment.class, 2000);
    }

    /** Types into the two VIN fields of the latest dialog and presses Insert. */
    private void typeVin(String first, String second) {
        // Up to 30 s for a showing AlertDialog that already holds text fields, so a showing dialog
        // without input fields is not mistaken for the VIN dialog.
        assertTrue(idleUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing()
                && !findEditTexts(latestDialog().getWindow().getDecorView()).isEmpty(), 30000));
        // The two VIN fields are taken as the first two children of the first EditText's parent,
        // so they must share one ViewGroup in that order.
        ViewGroup fields = (ViewGroup) ((EditText) findEditTexts(latestDialog().getWindow().getDecorView()).get(0)).getParent();
        ((EditText) fields.getChildAt(0)).setText(first);
        ((EditText) fields.getChildAt(1)).setText(second);
        answerAlert(YES);
    }

    /**
     * Depth-first walk of a view tree that collects EditTexts in child order; an empty list means
     * the tree holds no text field.
     */
    private static List<EditText> findEditTexts(View v) {
        List<EditText> out = new ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(findEditTexts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The latest dialog is a message (an error) with the given text; OK closes it. */
    private void expectMessage(int message) {
        assertTrue(idleUntil(() -> latestDialog().isShowing(), 5000));
        // android.R.id.message is the platform view in which an AlertDialog shows its message
        // text.
        TextView text = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(message), text.getText().toString());
        answerAlert(YES);
    }

    private void connectAndGoOn() {
        tapRow(R.id.fragmentConfigurationWizard07_recyclerView, 0);
        // Forward on step 07 is clicked only after it becomes enabled following the tap, waiting
        // at most 10 s.
        assertTrue(idleUntil(() -> view(R.id.button_step07goForward).isEnabled(), 10000));
        click(R.id.button_step07goForward);
    }

    @Test
    public void betaMotorcycleWithoutVinGetsTheVinTypedInTwice() {
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setFirmwareVersion(1, 2, 3, 4);           // already current: no upload
        toScanStep(1);                                   // Beta Motors: the VIN must start YAM/JYA
        connectAndGoOn();

        typeVin("JYA1234500000001", "JYA1234500000001");     // 16 characters
        // The first VIN matches but has 16 characters; the second pair has 17 characters each but
        // differs in the last digit.
        expectMessage(R.string.check_vin_alert_message_error_lenght);
        typeVin("JYA12345000000001", "JYA12345000000002");
        expectMessage(R.string.check_vin_alert_message_error_not_equal);
        // Lower-case input is accepted: the dongle ends up holding the upper-case VIN checked
        // below.
        typeVin("jya12345000000001", "jya12345000000001");

        waitFor(ModelManualSelectionFragment.class, 30000);
        assertEquals("JYA12345000000001", dongle.getStoredVin());
        // No request with code 12 may reach the dongle on this path.
        assertEquals(0, dongle.getRequestCount(12));
    }

    @Test
    public void vinTheDongleDoesNotTakeLeadsToTheErrorProcedure() {
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setFirmwareVersion(1, 2, 3, 4);
        dongle.setMotorcycleVin("JYA12345000000000");    // a Beta VIN with an empty tail is not valid
        toScanStep(1);
        connectAndGoOn();
        // Waits for the VIN dialog before unplugging, so the connection itself succeeds and only
        // the later VIN write cannot reach the ECU.
        assertTrue(idleUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 30000));
        dongle.setPluggedIn(false);                      // the write cannot reach the ECU
        typeVin("JYA12345000000001", "JYA12345000000001");

        waitFor(ErrorProcedureFragment.class, 30000);
        // The failed write leaves no stored VIN, and the error procedure's OK stays disabled until
        // all five points are marked done.
        assertNull(dongle.getStoredVin());
        assertFalse(view(R.id.fragment_error_procedure_footer_ok_button).isEnabled());
        int[] points = {R.id.fragment_error_procedure_point1_done, R.id.fragment_error_procedure_point2_done,
                R.id.fragment_error_procedure_point3_done, R.id.fragment_error_procedure_point4_done,
                R.id.fragment_error_procedure_point5_done};
        for (int point : points) {
            click(point);
        }
        // With every point clicked, OK takes the rider back to step 01.
        click(R.id.fragment_error_procedure_footer_ok_button);
        waitFor(ConfigurationWizard01Fragment.class, 3000);
    }

    @Test
    public void dongleWithoutSerialGetsTheSerialTypedIn() {
        // An unconfigured dongle is known only by its Bluetooth address; tapping it in the scan
        // opens a serial-entry dialog.
        T800Device dongle = T800Device.installUnconfigured("C4:BE:84:80:00:09");
        toScanStep(0);
        tapRow(R.id.fragmentConfigurationWizard07_recyclerView, 0);
        assertTrue(idleUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing(), 10000));
        findEditTexts(latestDialog().getWindow().getDecorView()).get(0).setText("2012345678901");   // must start 16..19
        answerAlert(YES);
        // "2012345678901" starts with 20, outside 16..19, so the serial error message must appear.
        expectMessage(R.string.configuration_wizzard_serialnotcorrect);
        findEditTexts(latestDialog().getWindow().getDecorView()).get(0).setText(SERIAL);
        answerAlert(YES);
        answerAlert(YES);                                // "is the serial correct?" -> confirm
        assertTrue(idleUntil(() -> SERIAL.equals(dongle.getSerial()), 10000));
        // After the serial is written the wizard steps back to 06, and the dongle now advertises
        // the new name.
        waitFor(ConfigurationWizard06Fragment.class, 5000);     // back one step, to scan again
        assertEquals("T800_" + SERIAL, dongle.getAdvertisedName());

        // The VIN is set only before the second connection, which then reaches model selection.
        dongle.setMotorcycleVin("ZAL0002CD98765432");
        click(R.id.button_step06goForward);
        waitFor(ConfigurationWizard07Fragment.class, 2000);     // the scan lists the renamed dongle again
        connectAndGoOn();
        waitFor(ModelManualSelectionFragment.class, 60000);
        // The app's current Bluetooth device must carry the typed serial.
        assertEquals(SERIAL, BluetoothManager.getInstance().getCurrentDevice().serialNumber);
    }

    @Test
    public void riderAwayWhileTheDongleRestartsGoesOnWhenBack() {
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setMotorcycleVin("ZAL0002CD98765432");
        toScanStep(0);
        connectAndGoOn();
        // Step 08 showing the reboot title marks the moment the dongle restarts after its firmware
        // upload.
        assertTrue(idleUntil(() -> screen() instanceof ConfigurationWizard08Fragment
                && activity.getString(R.string.DEVICE_REBOOT).equals(((TextView) view(R.id.txtTitle)).getText().toString()), 60000));
        controller.pause();                              // the rider leaves the app while the dongle restarts
        // The dongle drops and the app reconnects while still paused; only after resume must the
        // wizard reach model selection.
        assertTrue(idleUntil(() -> !dongle.isConnected(), 10000));
        assertTrue(idleUntil(() -> BluetoothManager.getInstance().getCurrentDevice().isConnected, 30000));
        controller.resume();
        waitFor(ModelManualSelectionFragment.class, 30000);
        // The reboot must follow the firmware update to 01.02.03.4.
        assertEquals("01.02.03.4", dongle.getFirmwareVersion());
    }

    @Test
    public void newRiderPairsNewDongleAndHomeShowsTheMotorcycle() {
        T800Device dongle = T800Device.install(SERIAL);
        dongle.setMotorcycleVin("ZAL0002CD98765432");
        toScanStep(0);                                // Alpha Moto

        tapRow(R.id.fragmentConfigurationWizard07_recyclerView, 0);
        assertTrue(idleUntil(() -> view(R.id.button_step07goForward).isEnabled(), 10000));
        click(R.id.button_step07goForward);

        // 08: firmware 01.00.00.1 -> 01.02.03.4, reboot, reconnection, VIN read -> model choice
        waitFor(ModelManualSelectionFragment.class, 60000);
        assertEquals("01.02.03.4", dongle.getFirmwareVersion());
        tapRow(R.id.recyclerView_list, 1);            // Alpha 1200
        click(R.id.button_step08goForward);

        waitFor(ConfigurationWizard09Fragment.class, 5000);
        // Step 09 shows brand and model on two lines.
        assertEquals("Alpha Moto\nAlpha 1200", ((TextView) view(R.id.textView_configuredModel)).getText().toString());
        click(R.id.button_step09goForward);
        waitFor(ConfigurationWizard10Fragment.class, 10000);
        click(R.id.button_step10goForward);

        waitFor(MainMenuFragment.class, 2000);
        // The server must hold exactly one device for the rider, linking the serial, model code
        // M0002 and the VIN read from the motorcycle.
        List<BackendData.Device> devices = server.devices(NEW_RIDER);
        assertEquals(1, devices.size());
        assertEquals(SERIAL, devices.get(0).deviceSerial);
        assertEquals("M0002", devices.get(0).modelCodeEos);
        assertEquals("ZAL0002CD98765432", devices.get(0).motorcycleSerial);
        // The same pairing must be stored locally as a single MotorcycleDevice row.
        List<MotorcycleDevice> stored = MotorcycleDevice.listAll(MotorcycleDevice.class);
        assertEquals(1, stored.size());
        assertEquals(SERIAL, stored.get(0).deviceSerial);
        assertEquals("ZAL0002CD98765432", stored.get(0).motorcycleSerial);
        // Home shows the model chosen at model selection.
        assertEquals("Alpha 1200", ((TextView) view(R.id.textView_motoModel)).getText().toString());
    }
}
