/*
 * Robolectric tests of the diagnosis console: a signed-in app is opened with permissions already
 * granted, the installed dongle is picked from the Settings → Diagnosis list, and each console
 * button is pressed while the console text, the dongle's recorded requests and the files or
 * intents it produces are checked. openApp prepares stored state before MainActivity is built, and
 * the other ride tests reuse it. openConsole builds on openApp and must run before any console
 * helper. The last test calls ProtocolManager and BLEUtility directly, with no screen.
 */
package it.upmap.upmap.ride;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.ProtocolManager;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.diagnosis.DiagnosisFragment;
import it.upmap.upmap.ui.fragments.diagnosis.DiagnosisManagerCommandFragment;
import it.upmap.upmap.wizard.WizardTestBase;
import stubs.device.T800Device;
import stubs.device.T800Frame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J29-J30: a service user connects to a dongle from Settings -> Diagnosis and sends it service commands. */
public class DiagnosisTest extends WizardTestBase {

    /**
     * Serial the dongle is installed with; the console's serial field must show it once connected.
     */
    static final String NEW_SERIAL = "1712345678901";
    static final String VIN = "ZAL0001AB12345678";

    /** A returning rider (token stored, location and Bluetooth granted): the app opens on home. */
    static MainActivity openApp() {
        // Granted on the application before the activity is built, so the permissions are already
        // held when MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // commit() writes synchronously, so the token is stored before the activity reads the
        // preferences.
        App.getSharedPreferences().edit().putString("loggedUserToken", "riderToken74").commit();
        // Each call saves a new MotorcycleDevice row, so tests that call openApp more than once
        // store it again.
        MotorcycleDevice stored = new MotorcycleDevice();
        stored.deviceSerial = "UPM000105";
        stored.modelCodeEos = "M0001";
        stored.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 15 s until no dialog is showing; the null check covers the case where no
        // dialog was ever created.
        idleUntil(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()), 15000);
        idle(500);
        return activity;
    }

    /** Settings -> Diagnosis, tap the scanned dongle: the command console opens. */
    private T800Device openConsole() {
        // The dongle is installed and given its VIN and battery before the app opens, so the scan
        // finds it already set up.
        T800Device dongle = T800Device.install(NEW_SERIAL);
        dongle.setMotorcycleVin(VIN);
        dongle.setBatteryMillivolts(12600);
        activity = openApp();
        activity.findViewById(R.id.appBarMain_btnRight).performClick();
        idle(300);
        click(R.id.fragmentSettings_diagButton);
        waitFor(DiagnosisFragment.class, 3000);
        idle(1500);
        // Taps the first row of the scan list; the isConnected assertion below fails if that row
        // did not connect this dongle.
        tapRow(R.id.diagnosis_select_recyclerView, 0);
        waitFor(DiagnosisManagerCommandFragment.class, 5000);
        idle(500);
        assertTrue(dongle.isConnected());
        return dongle;
    }

    /**
     * Whole console text; tests split it on "\n" to check single lines.
     */
    private String console() {
        return ((TextView) view(R.id.diagnosis_manage_command_console_tv)).getText().toString();
    }

    /**
     * Clicks the view, then idles for the given time so the dongle's reply can reach the console.
     */
    private void press(int id, long millis) {
        view(id).performClick();
        idle(millis);
    }

    /** The file name dialog of "read file": types the name and presses OK (or Cancel). */
    private void answerFileName(String name, boolean ok) {
        // The cast assumes the latest dialog is the file-name AlertDialog that the read-file
        // button opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input field is found by walking the dialog's decor view, with no view id lookup.
        EditText input = findEditText((ViewGroup) dialog.getWindow().getDecorView());
        // The dialog opens pre-filled with "1", the logger file name used in the first test.
        assertEquals("1", input.getText().toString());
        input.setText(name);
        answerAlert(ok ? YES : NO);
    }

    /**
     * Depth-first search in child order: the first EditText found is returned, nested groups are
     * searched before later siblings, and null comes back if there is none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) return (EditText) group.getChildAt(i);
            if (group.getChildAt(i) instanceof ViewGroup) {
                EditText e = findEditText((ViewGroup) group.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void serviceUserReadsTheDongleRunsTheLoggerAndMailsItsFile() throws Exception {
        T800Device dongle = openConsole();
        // The serial field is filled from the connected dongle, here NEW_SERIAL.
        assertEquals(NEW_SERIAL, ((TextView) view(R.id.txtInputSN)).getText().toString());

        // read the bound vehicle: the reply, then the status polling every second
        press(R.id.diagnosis_manage_command_read_vinc, 200);
        // First console line right after the read-VIN reply, 200 ms after the press.
        assertEquals("GET Vincolo: VIN " + VIN, console().split("\n")[0]);
        idle(1200);
        // After another 1.2 s the status poll has written its line as the second one.
        assertEquals("STATUS: READY", console().split("\n")[1]);
        // The LED's alpha is sampled one second apart and must differ; the delta of 0 makes any
        // change pass.
        float led = view(R.id.diagnosis_manage_command_console_led).getAlpha();
        idle(1000);
        assertNotEquals(led, view(R.id.diagnosis_manage_command_console_led).getAlpha(), 0f);

        // run the diagnosis: the ECU link comes up
        press(R.id.diagnosis_manage_command_rundiag, 2500);
        // The console text is passed as the failure message, so a failing run shows what the
        // console held.
        assertTrue(console(), console().endsWith("STATUS: RUNNING"));

        // the data logger records while the engine runs, then is stopped
        dongle.setEngine(3000, 50, 25, 86, 3);
        press(R.id.diagnosis_manage_command_start_log, 200);
        assertTrue(dongle.isLogging());
        // The same button toggles: its label reads "Stop Datalogger" while logging and "Start
        // Datalogger" after.
        assertEquals("Stop Datalogger", ((Button) view(R.id.diagnosis_manage_command_start_log)).getText().toString());
        idle(2000);
        press(R.id.diagnosis_manage_command_start_log, 200);
        assertFalse(dongle.isLogging());
        assertEquals("Start Datalogger", ((Button) view(R.id.diagnosis_manage_command_start_log)).getText().toString());
        // the stop of the polling
        press(R.id.diagnosis_manage_command_stop_bt, 3000);
        // The count of requests with code 4 is sampled after the stop; three more seconds must not
        // raise it.
        int polls = dongle.getRequestCount(4);
        idle(3000);
        assertEquals(polls, dongle.getRequestCount(4));
        // Passes only if a request with code 1 has been recorded by the dongle.
        assertEquals(1, dongle.getLastRequest(1) == null ? 0 : 1);

        // read the logger's file "1": saved in the app cache and handed to a mail chooser
        byte[] log = dongle.getFile("1");
        assertTrue(log.length > 200);
        press(R.id.diagnosis_manage_command_read_file, 100);
        answerFileName("1", true);
        // idleUntil returns false on timeout, so the assertion fails if "OK file prelevato" does
        // not show within 5 s.
        assertTrue(idleUntil(() -> console().startsWith("OK file prelevato"), 5000));
        // the ring shows 100%
        View ring = view(R.id.progressBarMap);
        StringBuilder shown = new StringBuilder();
        // A Canvas subclass records every drawText call while the ring draws itself; the bitmap
        // takes the ring's laid-out size, so the ring must already have a non-zero width and
        // height.
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                shown.append(text);
            }
        });
        assertEquals("100%", shown.toString());
        // The directory and the name are joined with no separator, so getDirAppCache() has to end
        // with one.
        File saved = new File(new Storage().getDirAppCache() + "1");
        assertArrayEquals(log, Files.readAllBytes(saved.toPath()));

        // The chooser is taken from the application's queue of started activities.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Read file from T800", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("it.upmap.upmap.fileprovider", attachment.getAuthority());
        // The read permission flag goes on the chooser, so the app picked from it can open the
        // content URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the mail app reads the attachment through the app's FileProvider
        Robolectric.setupContentProvider(android.support.v4.content.FileProvider.class);
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // A FileProvider query returns the file's display name and size, which must match file
            // "1" and the log length.
            assertEquals("1", c.getString(c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length, c.getLong(c.getColumnIndex(android.provider.OpenableColumns.SIZE)));
        }
    }

    @Test
    public void serviceCommandsWriteTheDongleAndReportItsErrors() {
        T800Device dongle = openConsole();
        // 0x1065 is 4096 + 96 + 5 = 4197, the number the console prints after '#'.
        dongle.setLastError(0x1065, "Map write failed");

        // the last error, as number and text
        press(R.id.diagnosis_manage_command_get_last_err, 200);
        assertEquals("GET LastErr: >> ERR: #4197 - Map write failed <<", console().split("\n")[0]);

        // the logger refuses to start while the ECU link is not running
        press(R.id.diagnosis_manage_command_start_log, 200);
        assertFalse(dongle.isLogging());
        assertEquals("Error Start DataLogger: Not in Param Running", console().split("\n")[0]);

        // write a VIN typed in the field, then a new serial
        ((EditText) view(R.id.txtInput)).setText("JYA12345000000001");
        press(R.id.diagnosis_manage_command_write_vin, 200);
        assertTrue(console(), console().startsWith("SET DynBan/WVin/ReadMap: "));
        // The stored VIN is checked only after 2.5 s more, so the write must finish within that
        // wait.
        idle(2500);
        assertEquals("JYA12345000000001", dongle.getStoredVin());
        ((EditText) view(R.id.txtInputSN)).setText("1712345678902");
        press(R.id.diagnosis_manage_command_write_sn, 200);
        assertTrue(console(), console().startsWith("SET SetSerial: "));
        // Unlike the VIN, the new serial is already on the dongle 200 ms after the press.
        assertEquals("1712345678902", dongle.getSerial());

        // factory reset (no confirmation) forgets the written VIN
        press(R.id.diagnosis_manage_command_factory_reset, 200);
        assertTrue(console(), console().startsWith("SET Factory Reset: "));
        assertNull(dongle.getStoredVin());

        // a file the dongle does not have
        press(R.id.diagnosis_manage_command_read_file, 100);
        answerFileName("NOFILE", true);
        assertTrue(idleUntil(() -> console().contains("file inesistente"), 3000));

        // Cancel in the file name dialog sends nothing
        int opens = dongle.getRequestCount(17);
        press(R.id.diagnosis_manage_command_read_file, 100);
        answerFileName("1", false);
        idle(500);
        assertEquals(opens, dongle.getRequestCount(17));
    }

    @Test
    public void linkLostDuringTheLastErrorReadEndsItWithOneError() {
        T800Device dongle = openConsole();
        // With a 3 s reply delay the last-error reply is still pending when the link drops.
        dongle.setReplyDelayMillis(3000);
        press(R.id.diagnosis_manage_command_get_last_err, 200);
        dongle.disconnect();
        idle(3000);
        // Only the first line is checked: it must be the generic device error string.
        assertEquals(activity.getString(R.string.DEVICE_GENERIC_ERROR), console().split("\n")[0]);
    }

    @Test
    public void dongleRepliesOfOneToEightDataBytesAreRead() {
        // A BLEDevice and a ProtocolManager built directly on the application context, with no
        // screen and no scan.
        BLEDevice device = new BLEDevice(RuntimeEnvironment.getApplication());
        ProtocolManager protocol = new ProtocolManager(device);
        // One-element array so the lambda can store the callback's success flag.
        boolean[] ok = new boolean[1];
        protocol.processDeviceResponse(T800Frame.encode(269, new byte[]{3}, 0x5A), (cmd, values, success) -> ok[0] = success);
        assertTrue(ok[0]);
        assertEquals(3, device.gear);
        // The two data bytes are little-endian: 0x2C + 1 × 256 = 300.
        protocol.processDeviceResponse(T800Frame.encode(264, new byte[]{(byte) 0x2C, 1}, 0x5A), (cmd, values, success) -> ok[0] = success);
        assertEquals(300, device.speed);
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7, (byte) 0x80};
        // The third argument is the last index read, inclusive: 0..2 reads three bytes, giving
        // 0x030201.
        assertEquals(0x030201L, BLEUtility.getIntValueWithLittleEndianByteArray(bytes, 0, 2));
        assertEquals(0x0504030201L, BLEUtility.getIntValueWithLittleEndianByteArray(bytes, 0, 4));
        assertEquals(0x07060504030201L, BLEUtility.getIntValueWithLittleEndianByteArray(bytes, 0, 6));
        // Index 0..7 reads all eight bytes; the 0x80 in the top byte sets the sign bit, so the
        // expected value is a negative long.
        assertEquals(0x8007060504030201L, BLEUtility.getIntValueWithLittleEndianByteArray(bytes, 0, 7));
    }
}
