package it.upmap.upmap.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * One instance per peripheral, built with the Context whose main looper runs the posted writes and
 * whose string resources fill the user messages. The packet state (fullCommand,
 * currentMultiPacketIndex, isMultiPacketInProgress) describes a single command being written, so
 * it assumes one command in flight at a time.
 */
public class BLEDevice {

    // region Common

    public static String deviceSerialFromPeripheralName(String peripheralName) {

        // Takes the text after the last underscore of the advertised name, so "ABC_X_123" yields
        // "123". A name without underscores comes back whole, and a name that
        // Utility.isStringEmpty rejects gives an empty string.
        String tmpSerial = "";

        if (!Utility.isStringEmpty(peripheralName)) {
            String[] components = peripheralName.split("_");
            tmpSerial = components[components.length - 1];
        }

        return tmpSerial;
    }

    public static String deviceNameFromPeripheralName(String peripheralName) {

        // Counterpart of the serial helper: it keeps the text before the first underscore, so
        // "ABC_X_123" gives "ABC", and a name with no underscore comes back unchanged.
        String tmpName = "";

        if (!Utility.isStringEmpty(peripheralName)) {
            String[] components = peripheralName.split("_");
            tmpName = components[0];
        }

        return tmpName;
    }

    /**
     * Connection handle that every read, write and notification request in this class targets; it
     * is replaced only through updateDeviceGatt.
     */
    private BluetoothGatt mDeviceGatt;
    /**
     * Full advertised name, kept apart from the split deviceName and serialNumber;
     * deconfigureDevice sets it to null while those two keep their values.
     */
    private String mDeviceName;
    /**
     * Used only to find the app cache directory when a file fetched through the service menu is
     * saved.
     */
    private Storage mStorage;
    private Context mContext;
    /**
     * Created anew for each non-null GATT passed to updateDeviceGatt. It builds outgoing packets
     * and decodes answers, so it must exist before writeToDevice or didReadFromDevice run.
     */
    private ProtocolManager mProtocolManager;

    /**
     * True from the moment a keep-alive status command is sent until its answer triggers the
     * battery read. stopTimer clears it whenever the keep-alive timer is cancelled, so a restarted
     * keep-alive starts with the flag cleared.
     */
    private boolean isSendingKeepAlive;
    /**
     * Sixty-second watchdog that didReadFromDevice restarts on every read; if it runs out, the
     * GATT is disconnected through BluetoothManager.
     */
    private CountDownTimer mCommandTimeoutTimer;
    /**
     * Fires one second after a routine finishes on a live link and seven seconds after each
     * ordinary read. It sends a status command unless one is already waiting for its answer.
     */
    private CountDownTimer mKeepAliveTimer;
    /**
     * Bounds startDeviceRoutine to 45 seconds; when it runs out, a failed command-4 answer is
     * delivered to whichever listener is installed.
     */
    private CountDownTimer mIdentifyControlUnitTimer;
    /**
     * Set by initRoutineProcedure and cleared by finishRoutineProcedure. While it is true, reads
     * do not re-arm the keep-alive and a keep-alive answer is not turned into a battery read.
     */
    private boolean mIsRoutineInProgress = false;
    /**
     * Lowered by finishRoutineProcedure and so also by connectionLost; nothing in this class
     * raises it.
     */
    public boolean dashboardRoutineInProgress = false;
    /**
     * The single slot through which every decoded answer is delivered. Each routine installs its
     * own listener here and ends by clearing or replacing it, so whatever listener is stored
     * decides what the next answer triggers.
     */
    private OnBLEDeviceCommunicationListener mOnBLEDeviceCommunicationListener;
    /**
     * One-shot listener: readBatteryLevelRoutine stores it, and the first battery value that
     * arrives is passed to it before the field is cleared.
     */
    private OnBLEDeviceBatterySingleReadListener mBatterySingleReadListener;
    /**
     * Receives the communication status after each command-4 answer and every battery reading;
     * didRegisterForDeviceNotifications installs one that updates the main screen footer.
     */
    private OnBLEDeviceStatusListener mOnBLEDeviceStatusListener;

    /**
     * Text built from the service-menu last-error read after a failed map installation; it is an
     * empty string when that read fails or returns no message.
     */
    public String deviceLastErr;

    // Global device status
    public boolean isConnected;
    public boolean isStsRestoreMapInProgress;
    public boolean isConnectionInProgress;
    /**
     * Chooses between the normal and boot branches of the routines and picks which command the
     * keep-alive sends; it is not assigned in this class.
     */
    public boolean bootModeEnabled;

    // Device general informations
    public String firmwareVersion;
    public String deviceName;
    public String serialNumber;
    public String bootVersion;
    public String microRevisionString;
    public String microSerialNumber;
    public String microModelNumber;
    public String modelBrand;
    /**
     * Passed to the footer when the connection starts and after a VIN mismatch; it is not assigned
     * in this class.
     */
    public long batteryLevel;
    /**
     * Compared with the stored motorcycle serial after the vehicle identifier routine; it is not
     * assigned in this class.
     */
    public String vehicleVIN;

    // Map details
    public String mapVersion;
    public long mapInstallationProgress;
    public boolean mapExists;

    // Map identifiers
    public long moduleIdentifier;

    // Module identifiers version
    public String moduleVersion;
    public String vehicleID;
    public boolean vehicleIdentifiedAutomatically;

    // Data last requests
    public long deviceStatus;
    public long throttle;
    public long speed;
    public long rpm;
    /**
     * Status word checked after each command-4 answer. Code 6 together with deviceStatus 1 counts
     * as running, 1 restarts the handshake and 8 ends it as failed. The 0x1000, 0x2000 and 0x3000
     * ranges carry progress, user prompts and completion codes for map and logger operations.
     */
    public long vehicleCommunicationStatus;
    public long gear;

    //Color temperature
    public long kelvinTemperature;
    public long hardwareVersion;

    /**
     * Keeps the Context for its main looper and string resources. No GATT or ProtocolManager
     * exists until updateDeviceGatt is called, so that call must come before any read or write.
     */
    public BLEDevice(Context context) {

        mContext = context;
        mStorage = new Storage();
    }

    public BluetoothGatt getDeviceGatt() {

        return mDeviceGatt;
    }

    public void updateDeviceGatt(BluetoothGatt gatt) {

        mDeviceGatt = gatt;
        // A null GATT only drops the reference and leaves serial, names and flags as they were. A
        // non-null one re-derives them from the advertised name and gets a fresh ProtocolManager,
        // so packet state from an earlier peripheral does not carry over.
        if (gatt != null) {

            // Temporary save the serial
            serialNumber = deviceSerialFromPeripheralName(mDeviceGatt.getDevice().getName());
            deviceName = deviceNameFromPeripheralName(mDeviceGatt.getDevice().getName());
            mDeviceName = mDeviceGatt.getDevice().getName();

            mProtocolManager = new ProtocolManager(this);
            isConnected = false;
            isSendingKeepAlive = false;
            // Marks the connection as pending: isConnected stays false until
            // didRegisterForDeviceNotifications, which runs the handshake only when it finds
            // isConnected false.
            isConnectionInProgress = true;
        }
    }

    public void deconfigureDevice() {

        // Clearing the name first makes getDeviceName return null afterwards; that is the only
        // difference from a plain connectionLost.
        mDeviceName = null;
        connectionLost();
    }

    public void connectionLost() {

        BLEUtility.Log("===== CONNECTION TIMED OUT. FORCING BT DISCONNECT =====");
        BLEUtility.Log("===== CONNECTION TIMED OUT. FORCING BT DISCONNECT =====");
        BLEUtility.Log("===== CONNECTION TIMED OUT. FORCING BT DISCONNECT =====");
        BLEUtility.Log("===== CONNECTION TIMED OUT. FORCING BT DISCONNECT =====");
        BLEUtility.Log("===== CONNECTION TIMED OUT. FORCING BT DISCONNECT =====");

        // Both flags are cleared before finishRoutineProcedure runs, so it only stops the timers
        // and does not re-arm the keep-alive or the command timeout for a dead link.
        isConnected = false;
        isConnectionInProgress = false;

        finishRoutineProcedure();

        // The installed listener receives command 0 with success false, which ends a routine
        // waiting for an answer through its failure branch. During the initial handshake the
        // connection listener reacts to a failed command 0 by sending command 0 again.
        if (mOnBLEDeviceCommunicationListener != null) {
            mOnBLEDeviceCommunicationListener.BLEDeviceCommunicationDidReadValue(0, null, false);
        }
    }

    //Connection Steps

    public void didDiscoverServices() {
        // First step of the connection chain. The model-number read is answered in
        // didReadFromDevice, which stores modelBrand and then asks for notifications on the VCI
        // read characteristic.
        readInfoBrandString();
    }

    private void initRoutineProcedure() {

        // Stopping the timers first keeps the keep-alive from injecting a status command, and the
        // command timeout from firing, while a routine drives the exchange.
        stopAllCountdownTimers();

        mIsRoutineInProgress = true;

        // Reset the transfer state
        endSequenceCommandCalled = false;
        updateFWAlreadyCalled = false;

        // mCurrentDataToSendIndex counts data bytes already queued in map or firmware chunks, and
        // currentMultiPacketIndex counts bytes of the current packet already written. Both must
        // restart at zero, or a new transfer would resume partway through a buffer.
        mCurrentDataToSendIndex = 0;
        currentMultiPacketIndex = 0;
    }

    private void finishRoutineProcedure() {

        // Every timer is stopped before any restart is decided, so a routine's identify timer
        // cannot fire after the routine has finished.
        stopAllCountdownTimers();

        dashboardRoutineInProgress = false;

        mIsRoutineInProgress = false;
        isSendingKeepAlive = false;

        // Only a live connection gets the 60-second command timeout and a keep-alive one second
        // later. After connectionLost, or after a completed firmware update, isConnected is false
        // and the link is left without timers.
        if (isConnected) {

            mCommandTimeoutTimer = invalidateAndRestartTimer(mCommandTimeoutTimer, commandTimedOutRunnable(), 1000 * 60, 1000);
            mKeepAliveTimer = invalidateAndRestartTimer(mKeepAliveTimer, keepAliveRunnable(), 1000, 1000);
        }
    }

    public void rebootDevice() {

    }
    // endregion

    // region Protocol

    private byte[] fullCommand;
    /**
     * Together with fullCommand, this marks the position inside the packet being written. A packet
     * longer than 20 bytes goes out as several writes, and isMultiPacketInProgress tells
     * didWriteToDevice that more pieces remain.
     */
    private int currentMultiPacketIndex;
    private boolean isMultiPacketInProgress;

    private void readInfoBrandString() {

        // The answer is recognised by its UUID in didReadFromDevice, which continues the chain
        // from there.
        BLEUtility.readCharacteristic(mDeviceGatt, BLEIdentifiers.UUIDDeviceInfoService.getUuid(), BLEIdentifiers.UUIDDeviceInfoModelNumber.getUuid());
    }

    public void didReadInfoBrandString() {

        // Turns on notifications for the VCI read characteristic; the handshake itself starts in
        // didRegisterForDeviceNotifications.
        BLEUtility.setNotificationForCharacteristic(mDeviceGatt, BLEIdentifiers.UUIDVCIService.getUuid(), BLEIdentifiers.UUIDVCIRead.getUuid(), true);
    }

    public void didRegisterForDeviceNotifications(BluetoothGattDescriptor descriptor) {

        // While isConnected stays true, later descriptor confirmations are ignored, so the
        // handshake runs once per connection.
        if (!isConnected) {

            // Start connection
            isConnected = true;
            isConnectionInProgress = false;

            // Update data on the corresponding footer
            final Activity currentActivity = App.getCurrentActivity();
            // The footer is updated, and the status listener installed, only when the foreground
            // activity is the main screen.
            if (currentActivity != null && (currentActivity instanceof MainActivity)) {

                final MainActivity mActivity = (MainActivity) currentActivity;
                if (mActivity != null) {

                    final View mFooter = mActivity.findViewById(R.id.main_menu_footer);
                    mActivity.updateFooterDeviceConnection(mFooter, isConnected, batteryLevel);

                    // This status listener stays installed after the handshake, so each keep-alive
                    // status answer and battery read keeps the footer current.
                    setOnBLEDeviceStatusListener(new OnBLEDeviceStatusListener() {
                        @Override
                        public void BLEDeviceDidUpdateStatus(long status) {
                            mActivity.updateFooterDeviceStatus(mFooter, status);
                        }

                        @Override
                        public void BLEDeviceReadBatteryLevel(long mB) {
                            // The raw value is divided by 1000 before being stored in the battery
                            // manager and shown, so 12600 becomes 12.6.
                            float volt = (float) mB / 1000;
                            MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryLevel(volt);
                            mActivity.updateFooterDeviceBattery(mFooter, volt);
                        }
                    });
                }
            }

            // Handshake listener: command 0 is sent first, followed by command 14 after a
            // successful answer. Any answer to a command other than 0 is taken as the end of the
            // handshake.
            mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
                @Override
                public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                    if (cmd == 0) {

                        if (success) {

                            // First step answered: continue with command 14
                            writeToDevice(14, null);
                        } else {

                            // Try the first step again
                            writeToDevice(0, null);
                        }

                    } else {

                        // The listener removes itself before any follow-up work, so answers to the
                        // vehicle-identifier routine reach that routine's own listeners.
                        mOnBLEDeviceCommunicationListener = null;
                        BLEUtility.Log("Firmware Version: " + firmwareVersion);

                        // Procedure complete
                        if (!BluetoothManager.getInstance().isConfiguringNewDevice) {

                            // In boot mode the connection is completed at once. On the main screen
                            // the firmware update wizard then opens with the binary name last
                            // stored for this serial, or null when no device is stored.
                            if (bootModeEnabled) {

                                // Device in boot mode: complete the connection
                                BluetoothManager.getInstance().deviceConnectionCompleted();

                                // Boot mode: lead the user to the firmware update
                                Activity currentActivity = App.getCurrentActivity();
                                if (currentActivity != null) {

                                    View parentView = currentActivity.findViewById(android.R.id.content);
                                    Utility.getDefaultMessageDialog(mContext, parentView, mContext.getString(R.string.CONFIGURE_DEVICE_LOCKED)).show();

                                    if (currentActivity instanceof MainActivity) {

                                        MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(serialNumber);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("bundle_binary_name", motorcycleDevice != null ? motorcycleDevice.lastFirmwareBinaryName : null);
                                        WizardManager.getWizardManager().setTemporaryBundle(bundle);

                                        WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.FIRMWARE_UPDATE);

                                        // The section change is posted with runOnUiThread, so it
                                        // runs on the UI thread whichever thread delivered this
                                        // answer.
                                        currentActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                ((MainActivity) currentActivity).changeAppSection(R.string.tag_fragment_update_firmware_02, null, null, null);
                                            }
                                        });
                                    }
                                }
                            } else {

                                // Outside boot mode, the VIN reported by the vehicle is checked
                                // against the one stored for this serial before the connection is
                                // declared complete.
                                readVehicleIdentifier(new OnBLEDeviceRoutineListener() {

                                    @Override
                                    public void BLEDeviceRoutineCompleted(boolean success, String message) {
                                        // Check the vehicle identifier to see if is the correct one
                                        // Get the current product and compare the VIN
                                        MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(serialNumber);
                                        // The success flag of the routine is not consulted; the
                                        // outcome rests on vehicleVIN and the stored record. A
                                        // comparison happens only when both VINs are known and the
                                        // stored one is not "N/D". Otherwise the connection
                                        // completes if the link is still up, and nothing further
                                        // happens if it dropped.
                                        if (motorcycleDevice != null) {

                                            String tmpVIN = motorcycleDevice.motorcycleSerial;
                                            if (tmpVIN != null && vehicleVIN != null && !tmpVIN.equals("N/D")) {

                                                // Compare
                                                if (!vehicleVIN.equals(tmpVIN)) {

                                                    // Notify the user in the corresponding section
                                                    BLEUtility.Log("OLD VIN: " + motorcycleDevice.motorcycleSerial + " - NEW VIN: " + vehicleVIN);

                                                    // Force disconnect with the device
                                                    BluetoothManager.getInstance().disconnectConnectedDevice(null, false);
                                                    // A mismatch ends the session: the manager
                                                    // disconnects, connectionLost clears the flags, and
                                                    // the footer then shows the disconnected state
                                                    // before the error dialog opens.
                                                    BLEDevice.this.connectionLost();

                                                    final Activity currentActivity = App.getCurrentActivity();
                                                    if (currentActivity != null) {

                                                        if (currentActivity instanceof MainActivity) {

                                                            final MainActivity mActivity = (MainActivity) currentActivity;
                                                            if (mActivity != null) {

                                                                final View mFooter = mActivity.findViewById(R.id.main_menu_footer);
                                                                mActivity.updateFooterDeviceConnection(mFooter, isConnected, batteryLevel);
                                                            }
                                                        }

                                                        // Error dialog built on the current activity; its
                                                        // confirm button only dismisses it.
                                                        SweetAlertDialog alertDialog = new SweetAlertDialog(currentActivity, SweetAlertDialog.ERROR_TYPE)
                                                                .setTitleText(currentActivity.getString(R.string.BLUETOOTH_ERROR_TITLE))
                                                                .setContentText(currentActivity.getString(R.string.VIN_DIFFERENT))
                                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                    @Override
                                                                    public void onClick(SweetAlertDialog sDialog) {

                                                                        sDialog.dismissWithAnimation();
                                                                    }
                                                                })
                                                                .setConfirmText(currentActivity.getString(R.string.OK));
                                                        alertDialog.show();
                                                    }
                                                } else {

                                                    // Ok, fetch the data for the device
                                                    BluetoothManager.getInstance().deviceConnectionCompleted();
                                                }
                                            } else if (isConnected) {

                                                // No stored VIN to compare, or the VIN could not be read
                                                BluetoothManager.getInstance().deviceConnectionCompleted();
                                            }
                                        } else if (isConnected) {

                                            // No stored record for this device
                                            BluetoothManager.getInstance().deviceConnectionCompleted();
                                        }
                                    }

                                    @Override
                                    public void BLEDeviceRoutineProgress(float percentage) {

                                    }

                                    @Override
                                    public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                                    }
                                });
                            }
                        } else {

                            // While a new device is being configured, the VIN check and boot-mode
                            // handling are skipped and the connection completes straight away.
                            BluetoothManager.getInstance().deviceConnectionCompleted();
                        }
                    }
                }
            };

            //===== Start the procedure =====
            writeToDevice(0, null);
        }
    }

    /**
     * Offset into the map or firmware data of the next chunk to send; reset by
     * initRoutineProcedure and advanced after each chunk is queued.
     */
    private int mCurrentDataToSendIndex;

    public void didWriteToDevice(BluetoothGattCharacteristic characteristic) {

        // Called after each characteristic write. While isMultiPacketInProgress is set, it sends
        // the next piece of fullCommand. For a 45-byte packet, writeToDevice sends bytes 0-19,
        // this method sends 20-39 and then a 5-byte array with 40-44. After that the flag is false
        // and further write confirmations do nothing.
        if (isMultiPacketInProgress) {

            byte[] currentWritingQueue = new byte[20];
            // Check the remain bytes to fill the packet
            int remainBytesToFillTheCurrentPacket = fullCommand.length - currentMultiPacketIndex;

            // A remainder of exactly 20 fills the default array and ends the sequence. Only a
            // shorter remainder needs a right-sized array, because the whole array is written.
            if (remainBytesToFillTheCurrentPacket > 20) {

                // There will be another packet to send
                isMultiPacketInProgress = true;
                remainBytesToFillTheCurrentPacket = 20;
            } else if (remainBytesToFillTheCurrentPacket == 20) {

                // End of the transmission
                isMultiPacketInProgress = false;
            } else {

                // End of the transmission, the current data value size will be the remain bytes to fill the current packet
                currentWritingQueue = new byte[remainBytesToFillTheCurrentPacket];
                isMultiPacketInProgress = false;
            }

            System.arraycopy(fullCommand, currentMultiPacketIndex, currentWritingQueue, 0, remainBytesToFillTheCurrentPacket);
            currentMultiPacketIndex += remainBytesToFillTheCurrentPacket;

            // Skips a zero-length piece.
            if (currentWritingQueue.length > 0) {

                BLEUtility.writeCharacteristic(mDeviceGatt,
                        BLEIdentifiers.UUIDVCIService.getUuid(),
                        BLEIdentifiers.UUIDVCIWrite.getUuid(),
                        currentWritingQueue);
            }
        }
    }

    /**
     * Sends a command with no sub-command (-1) and no delay; the packet is still built later, on
     * the main looper.
     */
    public void writeToDevice(final int cmd, final byte[] values) {

        writeToDevice(cmd, -1, values, 0);
    }

    private void writeToDevice(final int cmd, final int subCmd, final byte[] values, int delayInMilliseconds) {

        // Each call posts to the main looper, even with zero delay, so the packet is built and
        // written after the caller returns. Delays of 500 to 4000 ms are used elsewhere in this
        // class to space out status polls.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Create the payload
                currentMultiPacketIndex = 0;
                // Starting a packet resets currentMultiPacketIndex and replaces fullCommand. A new
                // command issued while pieces of the previous one are still pending therefore
                // takes over the piece sequence, which is why commands are sent from the answer to
                // the previous one.
                fullCommand = mProtocolManager.getPacketData(cmd, subCmd, values);

                byte[] currentWritingQueue = new byte[20];
                // Check the remain bytes to fill the packet
                int remainBytesToFillTheCurrentPacket = fullCommand.length - currentMultiPacketIndex;

                // Same splitting rule as didWriteToDevice: a 12-byte packet goes out as one
                // 12-byte array and a 20-byte packet as one full array. A 50-byte packet starts
                // with 20 bytes and leaves isMultiPacketInProgress set.
                if (remainBytesToFillTheCurrentPacket > 20) {

                    // There will be another packet to send
                    isMultiPacketInProgress = true;
                    remainBytesToFillTheCurrentPacket = 20;
                } else if (remainBytesToFillTheCurrentPacket == 20) {

                    // End of the transmission
                    isMultiPacketInProgress = false;
                } else {

                    // End of the transmission, the current data value size will be the remain bytes to fill the current packet
                    currentWritingQueue = new byte[remainBytesToFillTheCurrentPacket];
                    isMultiPacketInProgress = false;
                }

                System.arraycopy(fullCommand, currentMultiPacketIndex, currentWritingQueue, 0, remainBytesToFillTheCurrentPacket);
                currentMultiPacketIndex += remainBytesToFillTheCurrentPacket;

                BLEUtility.writeCharacteristic(mDeviceGatt,
                        BLEIdentifiers.UUIDVCIService.getUuid(),
                        BLEIdentifiers.UUIDVCIWrite.getUuid(),
                        currentWritingQueue);
            }
        }, delayInMilliseconds);
    }

    /**
     * Every read of any characteristic counts as activity, including reads during routines, so the
     * 60-second disconnect fires only after a full minute with no read at all.
     */
    public void didReadFromDevice(BluetoothGattCharacteristic characteristic) {

        // Restart the command timeout
        mCommandTimeoutTimer = invalidateAndRestartTimer(mCommandTimeoutTimer, commandTimedOutRunnable(), 1000 * 60, 1000);

        // Keep alive answered: read the battery level
        if (isSendingKeepAlive &&
                characteristic.getUuid().equals(BLEIdentifiers.UUIDVCIRead.getUuid()) &&
                !mIsRoutineInProgress) {

            // The answer to a keep-alive status command is followed by a battery read. That read's
            // answer lands in the else branch below and re-arms the keep-alive for seven seconds
            // later, which gives a repeating status-then-battery cycle.
            isSendingKeepAlive = false;
            readBatteryLevel();
        } else {

            // Outside routines, any other read pushes the next keep-alive seven seconds away;
            // restarting through stopTimer also clears isSendingKeepAlive.
            if (!mIsRoutineInProgress) {

                // Keep alive not already in progress and read is starting from another command
                mKeepAliveTimer = invalidateAndRestartTimer(mKeepAliveTimer, keepAliveRunnable(), 1000 * 7, 1000);
            }
        }

        // The UUID picks the handler: battery level, model number, or everything else. Everything
        // else includes the keep-alive answer itself, which therefore also reaches the status
        // listener through the decoder.
        if (characteristic.getUuid().equals(BLEIdentifiers.UUIDBatteryLevel.getUuid())) {

            // Battery level
            if (characteristic.getValue() != null) {

                // Debug log
                StringBuilder stringBuilder = new StringBuilder();
                // Bytes are joined with dashes for the log only, as signed values: bytes 0x32 and
                // 0xC8 give "50--56". The value passed on comes from
                // BLEUtility.byteArrayToLongValue.
                byte[] batteryReadedData = characteristic.getValue();
                for (byte byteChar : batteryReadedData) {

                    stringBuilder.append((int) byteChar + "-");
                }
                if (stringBuilder.length() > 0) {

                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }

                // Get battery number
                long value = BLEUtility.byteArrayToLongValue(characteristic.getValue());
                BLEUtility.Log("Did read battery level: " + value + " - byte values: " + stringBuilder.toString());

                // Update listeners
                if (mOnBLEDeviceStatusListener != null) {

                    mOnBLEDeviceStatusListener.BLEDeviceReadBatteryLevel(value);
                }

                // The single-read listener is cleared after one use, so a later keep-alive battery
                // read does not call it again.
                if (mBatterySingleReadListener != null) {

                    mBatterySingleReadListener.BLEDeviceSingleReadBatteryLevel(value);
                    mBatterySingleReadListener = null;
                }
            }
        } else if (characteristic.getUuid().equals(BLEIdentifiers.UUIDDeviceInfoModelNumber.getUuid())) {

            // The model number
            if (characteristic.getValue() != null) {

                // Get the model brand
                modelBrand = BLEUtility.convertByteArrayToAsciiString(characteristic.getValue());
            } else {

                // Default value
                modelBrand = "?";
            }

            // Continue process
            didReadInfoBrandString();
        } else {

            // Manage the packets with protocol logic
            mProtocolManager.processDeviceResponse(characteristic.getValue(), new ProtocolManager.OnProcolManagerListener() {
                @Override
                public void protocolManagerDidProcessCommand(int cmd, byte[] values, boolean success) {

                    // vehicleCommunicationStatus is not assigned in this class; the
                    // ProtocolManager, built with this object, processes the answer just before
                    // this callback runs.
                    if (cmd == 4) {

                        // Update the relative listener
                        if (mOnBLEDeviceStatusListener != null) {

                            mOnBLEDeviceStatusListener.BLEDeviceDidUpdateStatus(vehicleCommunicationStatus);
                        }
                    }

                    // Every decoded answer, status answers included, reaches the installed routine
                    // listener. With none installed, answers only update the status listener.
                    if (mOnBLEDeviceCommunicationListener != null) {

                        mOnBLEDeviceCommunicationListener.BLEDeviceCommunicationDidReadValue(cmd, values, success);
                    }
                }
            });
        }
    }

    // endregion

    // region Utils

    private void stopAllCountdownTimers() {

        // Cancelling the keep-alive timer through stopTimer also clears isSendingKeepAlive.
        stopTimer(mCommandTimeoutTimer);
        stopTimer(mKeepAliveTimer);
        stopTimer(mIdentifyControlUnitTimer);
    }

    /**
     * Cancels the given timer and returns a started replacement. Callers store the result back
     * into the same field, since stopTimer recognises the keep-alive timer by comparing against
     * that field.
     */
    private CountDownTimer invalidateAndRestartTimer(CountDownTimer timer, final Runnable runnable, final int milliseconds, int intervalInMilliseconds) {

        // Invalidate previous timer
        stopTimer(timer);

        // Return the new timer
        return startTimer(runnable, milliseconds, intervalInMilliseconds);
    }

    private CountDownTimer startTimer(final Runnable runnable, final int milliseconds, int intervalInMilliseconds) {

        // A CountDownTimer used as a one-shot delay: ticks do nothing, and the runnable runs once
        // when the time is up.
        return new CountDownTimer(milliseconds, intervalInMilliseconds) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                runnable.run();
            }
        }.start();
    }

    private void stopTimer(CountDownTimer timer) {

        if (timer != null) {

            // The timer is compared with the current keep-alive field by identity. Cancelling the
            // keep-alive abandons any pending status request, so the flag is cleared to let the
            // next one send.
            if (timer == mKeepAliveTimer) {

                isSendingKeepAlive = false;
            }

            timer.cancel();
        }
    }

    private Runnable keepAliveRunnable() {

        return new Runnable() {
            @Override
            public void run() {

                // When the previous keep-alive is still unanswered, nothing is sent and only a log
                // line is written. Boot mode polls with command 8 and normal mode with command 4.
                // The runnable runs once per timer, so the next keep-alive is armed by
                // didReadFromDevice or finishRoutineProcedure.
                if (!isSendingKeepAlive) {

                    isSendingKeepAlive = true;
                    BLEUtility.Log("=== KEEP ALIVE (STATUS) ===");

                    if (bootModeEnabled) {

                        writeToDevice(8, null);
                    } else {

                        writeToDevice(4, null);
                    }
                } else {

                    BLEUtility.Log("=== KEEP ALIVE (BATTERY) ===");
                }
            }
        };
    }

    private Runnable commandTimedOutRunnable() {

        return new Runnable() {
            @Override
            public void run() {

                BLEUtility.Log("===== Calling commandTimedOutRunnable =====");
                // Runs when 60 seconds pass without any read, and asks BluetoothManager to
                // disconnect this GATT.
                BluetoothManager.getInstance().disconnectFromDeviceGatt(mDeviceGatt);
            }
        };
    }

    private Runnable identifyControlUnitTimedOut() {

        return new Runnable() {
            @Override
            public void run() {

                BLEUtility.Log("===== Calling identifyControlUnitTimedOut =====");
                // Turns a silent device into a failed answer: startDeviceRoutine's listener takes
                // the false flag as a failed handshake and reports DEVICE_DIALOGUE_FAIL, while any
                // other listener handles it through its own failure branch.
                if (mOnBLEDeviceCommunicationListener != null) {

                    mOnBLEDeviceCommunicationListener.BLEDeviceCommunicationDidReadValue(4, null, false);
                }
            }
        };
    }

    // endregion

    // region Battery status

    public interface OnBLEDeviceBatterySingleReadListener {

        void BLEDeviceSingleReadBatteryLevel(long mB);
    }

    private void readBatteryLevel() {

        // The value arrives in the battery branch of didReadFromDevice.
        BLEUtility.readCharacteristic(mDeviceGatt, BLEIdentifiers.UUIDBatteryService.getUuid(), BLEIdentifiers.UUIDBatteryLevel.getUuid());
    }

    public void readBatteryLevelRoutine(OnBLEDeviceBatterySingleReadListener completation) {

        mBatterySingleReadListener = completation;

        // A null completion only clears any pending single-read listener and reads nothing.
        // Otherwise timers stop so no keep-alive write overlaps the read, and the read's answer
        // re-arms the keep-alive.
        if (completation != null) {

            stopAllCountdownTimers();

            readBatteryLevel();
        }
    }

    // endregion

    // region Status

    // Status notification interface
    public interface OnBLEDeviceStatusListener {

        void BLEDeviceDidUpdateStatus(long code);

        void BLEDeviceReadBatteryLevel(long mB);
    }

    public void setOnBLEDeviceStatusListener(OnBLEDeviceStatusListener listener) {

        mOnBLEDeviceStatusListener = listener;
    }

    public OnBLEDeviceStatusListener getBLEDeviceStatusListener() {

        return mOnBLEDeviceStatusListener;
    }

    // endregion

    // region Generic routine

    public interface OnBLEDeviceRoutineListener {

        /**
         * Receives percentages from the map, firmware, status and logger routines.
         */
        void BLEDeviceRoutineProgress(float percentage);

        /**
         * The boolean is set when the device waits for a user action; the install routine then
         * stops polling until continueInstallOrRestoreMapOperations is called.
         */
        void BLEDeviceRoutineMessage(String text, boolean resetProgress);

        /**
         * Final callback of a routine. The message is a localized failure text or a formatted
         * service-menu result, and it may be null on success.
         */
        void BLEDeviceRoutineCompleted(boolean success, String message);
    }

    public interface OnBLEDeviceUpdateVINListener {

        void BLEDeviceUpdateVINComleted(boolean value);
    }

    public interface OnBLEDeviceCommunicationListener {

        /**
         * cmd is the command number of the decoded answer. A false success comes from failed
         * answers, from connectionLost and from the identify timeout.
         */
        void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success);
    }

    /**
     * Replacing the listener redirects every answer that follows, so a routine in progress loses
     * control of the exchange.
     */
    public void setOnBLEDeviceCommunicationListener(OnBLEDeviceCommunicationListener listener) {

        mOnBLEDeviceCommunicationListener = listener;
    }

    public boolean isRoutineInProgress() {

        return mIsRoutineInProgress;
    }

    public String getDeviceName() {

        return mDeviceName;
    }

    // endregion

    // region MapVersion

    public void readVehicleIdentifier(final OnBLEDeviceRoutineListener routineListener) {

        // The routine's own listener is stored before startDeviceRoutine runs, because
        // startDeviceRoutine saves the current listener and puts it back once the vehicle reports
        // that it is running. From then on this listener handles the command-258 answer.
        initRoutineProcedure();

        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
            @Override
            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                // Only a failure or the command-258 answer ends the routine; other successful
                // answers that arrive while it waits leave it running.
                boolean identifierReadWithSuccess = false;
                boolean enabledStopDeviceRoutine = true;
                String errorMessage = null;

                do {

                    // Errors
                    if (!success) {

                        errorMessage = mContext.getString(R.string.DEVICE_GENERIC_ERROR);
                    } else if (cmd == 258) {

                        identifierReadWithSuccess = true;
                    } else {

                        enabledStopDeviceRoutine = false;
                    }

                } while (false);

                // The routine closes through stopDeviceRoutine before reporting. The caller learns
                // whether the 258 answer arrived, not whether closing succeeded.
                if (enabledStopDeviceRoutine) {

                    final boolean finalIdentifierReadWithSuccess = identifierReadWithSuccess;
                    final String finalErrorMessage = errorMessage;
                    stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineProgress(float percentage) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                        }

                        @Override
                        public void BLEDeviceRoutineCompleted(boolean mapUpdated, String message) {

                            if (routineListener != null) {

                                routineListener.BLEDeviceRoutineCompleted(finalIdentifierReadWithSuccess, finalErrorMessage);
                            }
                        }
                    });
                }
            }
        };

        // Start the routine procedure
        startDeviceRoutine(false, new OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineProgress(float percentage) {

            }

            @Override
            public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

            }

            @Override
            public void BLEDeviceRoutineCompleted(boolean connected, String message) {

                // The identifier request goes out only after the handshake confirms the vehicle is
                // running.
                if (connected) {

                    BLEUtility.Log("==== SENDING GETINFOECU ====");
                    writeToDevice(258, null);
                } else {

                    // Trigger the calling listener callback
                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                    }
                }
            }
        });
    }

    // endregion

    // region Update map

    private boolean endSequenceCommandCalled;

    /**
     * Handshake shared by the routines: command 0, then 14, then in normal mode 16 (only for a
     * Bluetooth-connection routine) and 2, then status polling with command 4 until the vehicle
     * reports deviceStatus 1 and communication status 6.
     */
    public void startDeviceRoutine(final boolean isBluetoothConnectionRoutine, final OnBLEDeviceRoutineListener routineListener) {

        // Start the routine
        initRoutineProcedure();

        // The listener in place when the routine starts is restored on success. Callers that
        // install their own listener first therefore receive the answers that follow the
        // handshake.
        OnBLEDeviceCommunicationListener tmpLastListenerReference = mOnBLEDeviceCommunicationListener;

        // The 45-second identify timer bounds the whole handshake, including repeated status polls
        // and restarts from command 0.
        mIdentifyControlUnitTimer = invalidateAndRestartTimer(mIdentifyControlUnitTimer, identifyControlUnitTimedOut(), 45000, 1000);
        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {

            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                // Any failed answer, including the one injected by the identify timeout, stops
                // that timer and reports failure without a closing sequence; the handshake
                // listener stays installed.
                if (!success) {

                    stopTimer(mIdentifyControlUnitTimer);
                    // Trigger the calling listener callback
                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                    }
                } else if (cmd == 0) {

                    writeToDevice(14, null);
                } else if (cmd == 14) {

                    // Is not in bootloader
                    if (!bootModeEnabled) {

                        // Is not in bootloader: send the date and time only when requested
                        if (isBluetoothConnectionRoutine) {
                            writeToDevice(16, null);
                        } else {
                            writeToDevice(2, null);
                        }
                    } else {

                        // Usually should not happen
                        finishRoutineProcedure();
                        // Trigger the calling listener callback
                        if (routineListener != null) {
                            routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                        }
                    }

                } else if (cmd == 16) {

                    writeToDevice(2, null);
                } else if (cmd == 2) {

                    // Get status
                    writeToDevice(4, null);
                } else if (cmd == 4) {

                    // deviceStatus 1 with communication status 6 is the running state; any other
                    // pair keeps the routine going.
                    if (deviceStatus == 1 && vehicleCommunicationStatus == 6) {

                        stopTimer(mIdentifyControlUnitTimer);

                        // Connected
                        mOnBLEDeviceCommunicationListener = tmpLastListenerReference;

                        // Connected and status: trigger the callback
                        if (routineListener != null) {
                            routineListener.BLEDeviceRoutineCompleted(true, null);
                        }
                    } else {

                        // Status 8 ends the attempt through the closing sequence, and the caller
                        // then gets DEVICE_DIALOGUE_FAIL whatever the closing result.
                        if (vehicleCommunicationStatus == 8) {
                            // Stop device routine and report the failure
                            stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                                @Override
                                public void BLEDeviceRoutineProgress(float percentage) {

                                }

                                @Override
                                public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                                }

                                @Override
                                public void BLEDeviceRoutineCompleted(boolean success, String message) {

                                    // Trigger the calling listener callback
                                    if (routineListener != null) {
                                        routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                                    }
                                }
                            });
                        } else {

                            // Status 1 starts the handshake over from command 0. Any other code is
                            // polled again at once with command 4, so repeated polls are limited
                            // only by the identify timer.
                            if (vehicleCommunicationStatus == 1) {

                                // HW ready but not running: restart the procedure
                                writeToDevice(0, null);
                            } else {

                                // HW Not configured, not ready, etc (request again the status)
                                writeToDevice(4, null);
                            }
                        }
                    }
                }
            }
        };

        //===== Start the procedure =====
        writeToDevice(0, null);
    }

    /**
     * Closing sequence: command 3, then command 1 after its answer. finishRoutineProcedure then
     * re-arms the timers, and the caller gets true. Answers to other commands arriving in between
     * are ignored.
     */
    public void stopDeviceRoutine(final OnBLEDeviceRoutineListener routineListener) {

        // Check connection
        if (isConnected) {

            // Connected
            mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {

                public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                    // A failure gets the same cleanup as success, but the caller is told false
                    // with DEVICE_DIALOGUE_FAIL.
                    if (!success) {

                        // Finish: trigger the callback
                        finishRoutineProcedure();
                        mOnBLEDeviceCommunicationListener = null;

                        // Trigger the calling listener callback
                        if (routineListener != null) {
                            routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                        }
                    } else if (cmd == 3) {

                        // Continue with the closing command
                        writeToDevice(1, null);
                    } else if (cmd == 1) {

                        // Finish: trigger the callback
                        finishRoutineProcedure();
                        mOnBLEDeviceCommunicationListener = null;

                        // Connected and status: trigger the callback
                        if (routineListener != null) {
                            routineListener.BLEDeviceRoutineCompleted(true, null);
                        }
                    }
                }
            };

            // Start the closing procedure
            writeToDevice(3, null);
        } else {

            // Not connected
            finishRoutineProcedure();

            // Without a link no command is sent; the routine is finished locally and reported as
            // failed.
            mOnBLEDeviceCommunicationListener = null;

            // Trigger the calling listener callback
            if (routineListener != null) {
                routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
            }
        }
    }

    public void updateMap(final byte[] originalData, final boolean isOriginal,
                          final OnBLEDeviceRoutineListener routineListener) {

        // Start the routine
        initRoutineProcedure();

        // The end command carries this checksum: the sum of all data bytes from BLEUtility,
        // converted to bytes before any chunk is sent.
        byte[] checksum = BLEUtility.convertValueToByteArray(BLEUtility.sumAllByteInArray(originalData));
        BLEUtility.Log("CRC: " + BLEUtility.convertByteArrayToString(checksum));

        long originalLenght = originalData.length;
        // Data goes out in chunks of up to 490 bytes. Full chunks reuse this one buffer, which is
        // refilled only in a later answer handler, after the previous write was posted.
        byte[] currentTransmissionBuffer = new byte[490];

        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
            @Override
            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                // Decides whether this answer ends the routine. A failure, or any successful
                // answer once the end command was sent, closes it; everything else falls through
                // to the command handling below.
                String errorMessage = null;
                boolean enabledStopDeviceRoutine = true;
                boolean mapUpdated = false;

                do {

                    // Errors
                    if (!success) {

                        errorMessage = mContext.getString(R.string.DEVICE_GENERIC_ERROR);
                        break;
                    } else if (success && endSequenceCommandCalled) {

                        mapUpdated = true;
                        break;
                    } else {

                        enabledStopDeviceRoutine = false;
                    }

                } while (false);

                // Closing clears this listener and then runs stopDeviceRoutine, whose own listener
                // takes over. The caller gets mapUpdated and the error text, not the outcome of
                // closing.
                if (enabledStopDeviceRoutine) {

                    // Finish: trigger the callback
                    mOnBLEDeviceCommunicationListener = null;

                    final boolean finalMapUpdated = mapUpdated;
                    final String finalErrorMessage = errorMessage;
                    stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineProgress(float percentage) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                        }

                        @Override
                        public void BLEDeviceRoutineCompleted(boolean connected, String message) {

                            if (routineListener != null) {

                                routineListener.BLEDeviceRoutineCompleted(finalMapUpdated, finalErrorMessage);
                            }
                        }
                    });
                    return;
                }

                // Each command-9 answer sends the next chunk with sub-command 1. For 1000 bytes
                // the chunks are 490, 490 and 20 bytes, reporting 49, 98 and 100 percent, and the
                // next answer triggers the end command.
                if (cmd == 9) {

                    if (mCurrentDataToSendIndex < originalLenght) {

                        // Start or continue the update map
                        int remainBytesToFillTheCurrentPacket = (int) (originalLenght - mCurrentDataToSendIndex);
                        byte[] currentTransmissionData;

                        // More than 490 bytes left gives a full chunk. Exactly 490 left also uses
                        // the full buffer, since remainBytesToFillTheCurrentPacket already equals
                        // 490. Fewer bytes go into a right-sized array for the last piece.
                        if (remainBytesToFillTheCurrentPacket > 490) {

                            currentTransmissionData = currentTransmissionBuffer;
                            remainBytesToFillTheCurrentPacket = 490;
                        } else if (originalLenght - mCurrentDataToSendIndex == 490) {

                            currentTransmissionData = currentTransmissionBuffer;
                        } else {

                            // Last packet
                            remainBytesToFillTheCurrentPacket = (int) originalLenght - mCurrentDataToSendIndex;
                            currentTransmissionData = new byte[remainBytesToFillTheCurrentPacket];
                        }

                        System.arraycopy(originalData, mCurrentDataToSendIndex, currentTransmissionData, 0, remainBytesToFillTheCurrentPacket);

                        writeToDevice(9, 1, currentTransmissionData, 0);
                        mCurrentDataToSendIndex += remainBytesToFillTheCurrentPacket;

                        // Trigger the callback
                        if (routineListener != null) {

                            // The division is done on whole numbers and truncates, so 495 of 1000
                            // bytes reports 49.
                            float percentageComplete = (float) ((mCurrentDataToSendIndex * 100) / originalLenght);

                            routineListener.BLEDeviceRoutineProgress(percentageComplete);
                        }
                    } else {

                        // All data sent: send the end command with the checksum
                        endSequenceCommandCalled = true;
                        // endSequenceCommandCalled is set before sending, so the answer to this
                        // end command is the one that closes the routine as updated.
                        writeToDevice(9, 2, checksum, 0);
                    }
                } else if (cmd == 0) {

                    // For an original map, command 18 is inserted between 0 and 14; both paths
                    // then meet at 14.
                    if (isOriginal) {
                        writeToDevice(18, null);
                    } else {
                        writeToDevice(14, null);
                    }
                } else if (cmd == 18) {

                    writeToDevice(14, null);
                } else if (cmd == 14) {

                    // Check if device is in boot mode
                    if (!bootModeEnabled) {

                        // Is not in boot mode: start the map update
                        int subCmd = isOriginal ? 8 : 7;
                        // The start command carries the entire map, with sub-command 8 for an
                        // original map and 7 otherwise. Its answer goes to the command-9 branch
                        // above, which sends the first chunk from index zero.
                        writeToDevice(9, subCmd, originalData, 0);
                    } else {

                        // Is in boot mode: exit the procedure
                        mOnBLEDeviceCommunicationListener = null;
                        // In boot mode no map is sent; the routine closes and reports
                        // DEVICE_DIALOGUE_FAIL.
                        stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                            @Override
                            public void BLEDeviceRoutineProgress(float percentage) {

                            }

                            @Override
                            public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                            }

                            @Override
                            public void BLEDeviceRoutineCompleted(boolean success, String message) {

                                if (routineListener != null) {
                                    routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                                }
                            }
                        });
                    }
                }
            }
        };

        // Start the procedure
        writeToDevice(0, null);
    }

    public void installOrRestoreMapWithCommand(boolean fromBegin, final OnBLEDeviceRoutineListener routineListener) {

        // fromBegin selects command 11, otherwise 10; the answer to whichever was sent starts
        // status polling.
        int tmpCmd = fromBegin ? 11 : 10;

        // The listener is stored before startDeviceRoutine, so the handshake hands control back to
        // it once the vehicle runs. The handshake is started with true, so it includes command 16.
        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
            @Override
            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                // A failure closes the routine and reports DEVICE_DIALOGUE_FAIL. Callers must pass
                // a non-null routineListener, which this branch and the status branches call
                // directly.
                if (!success) {

                    // Stop the routine and report the failure
                    stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineProgress(float percentage) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                        }

                        @Override
                        public void BLEDeviceRoutineCompleted(boolean success, String message) {

                            routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                        }
                    });
                } else if (cmd == tmpCmd) {

                    // Get status
                    writeToDevice(4, null);
                } else if (cmd == 2) {

                    // Ask the status again after 500ms
                    writeToDevice(4, -1, null, 500);
                } else if (cmd == 4) {

                    // Each status answer falls into one of four outcomes: progress, a prompt,
                    // success or error. Codes outside those ranges lead to another poll four
                    // seconds later.
                    boolean enabledStopDeviceRoutine = false;
                    boolean mustWaitForUserAction = false;
                    boolean statusResult = false;
                    String resultMessage = null;

                    // Progress is encoded as 0x1000 plus a percentage: 0x1032 gives 50. The range
                    // stops at 0x1063 (99), because 0x1064 is handled as completion.
                    if (vehicleCommunicationStatus >= 0x1000 && vehicleCommunicationStatus < 0x1064) {

                        // Vehicle is writing status with the progress
                        long percentage = vehicleCommunicationStatus - 0x1000;
                        // Trigger the callback
                        if (routineListener != null) {

                            routineListener.BLEDeviceRoutineProgress(percentage);
                        }
                    } else if (vehicleCommunicationStatus >= 0x2001 && vehicleCommunicationStatus <= 0x2007) {

                        // Vehicle is waiting for dashboards or buttonRun
                        // Trigger the callback
                        String messageToShow = null;

                        // 0x2004 is the only prompt that does not wait for the user, so polling
                        // carries on; the other prompts set mustWaitForUserAction, which stops it.
                        if (vehicleCommunicationStatus == 0x2001) {

                            messageToShow = mContext.getString(R.string.MAP_TURNOFF_DASHBOARD);
                            mustWaitForUserAction = true;
                        } else if (vehicleCommunicationStatus == 0x2002) {

                            messageToShow = mContext.getString(R.string.MAP_TURNON_DASHBOARD);
                            mustWaitForUserAction = true;
                        } else if (vehicleCommunicationStatus == 0x2003) {

                            messageToShow = mContext.getString(R.string.MAP_TURNONOFF_DASHBOARD);
                            mustWaitForUserAction = true;
                        } else if (vehicleCommunicationStatus == 0x2004) {

                            messageToShow = mContext.getString(R.string.MAP_UPDATEMAP_MSG_WAIT);
                        } else if (vehicleCommunicationStatus == 0x2005) {

                            messageToShow = mContext.getString(R.string.MAP_TURNOFF_BUTTONRUN);
                            mustWaitForUserAction = true;
                        } else if (vehicleCommunicationStatus == 0x2006) {

                            messageToShow = mContext.getString(R.string.MAP_TURNON_BUTTONRUN);
                            mustWaitForUserAction = true;
                        } else if (vehicleCommunicationStatus == 0x2007) {

                            messageToShow = mContext.getString(R.string.MAP_TURNONOFF_BUTTONRUN);
                            mustWaitForUserAction = true;
                        }

                        // The second argument tells the caller whether the device is now waiting
                        // for a user action.
                        if (routineListener != null) {

                            routineListener.BLEDeviceRoutineMessage(messageToShow, mustWaitForUserAction);
                        }
                    } else if (vehicleCommunicationStatus == 0x1064 || vehicleCommunicationStatus == 0x1066 || vehicleCommunicationStatus == 0x1068) {

                        // Map written
                        enabledStopDeviceRoutine = true;
                        // 0x1064, 0x1066 and 0x1068 all count as success. The last two add an
                        // instruction as the result message, while 0x1064 leaves it null.
                        statusResult = true;

                        if (vehicleCommunicationStatus == 0x1066) {

                            resultMessage = mContext.getString(R.string.MAP_TURNONOFF_DASHBOARD);
                        } else if (vehicleCommunicationStatus == 0x1068) {

                            resultMessage = mContext.getString(R.string.MAP_TURNONOFF_BUTTONRUN);
                        }
                    } else if (vehicleCommunicationStatus == 0x1065 || vehicleCommunicationStatus == 0x1067 || vehicleCommunicationStatus == 0x1069) {

                        // Create the error
                        resultMessage = mContext.getString(R.string.dialog_error_wrapper_map_content);

                        // Add the action requested to the user
                        if (vehicleCommunicationStatus == 0x1067) {

                            // The error codes sit one above the success ones. 0x1067 and 0x1069
                            // append the same instructions as 0x1066 and 0x1068, separated by a
                            // blank line.
                            resultMessage += "\n\n" + mContext.getString(R.string.MAP_TURNONOFF_DASHBOARD);
                        } else if (vehicleCommunicationStatus == 0x1069) {

                            resultMessage += "\n\n" + mContext.getString(R.string.MAP_TURNONOFF_BUTTONRUN);
                        }
                    }

                    if (vehicleCommunicationStatus == 0x1065 || vehicleCommunicationStatus == 0x1067 || vehicleCommunicationStatus == 0x1069) {

                        // Read the last error, then stop
                        final String tmpMessage = resultMessage;
                        // Before closing, the last device error is read through the service-menu
                        // path on BluetoothManager's current device. That path installs its own
                        // listener and sends command 32.
                        BluetoothManager.getInstance().getCurrentDevice().sendServiceCmd(true, null, 32, new OnBLEDeviceRoutineListener() {

                            @Override
                            public void BLEDeviceRoutineProgress(float percentage) {

                            }

                            @Override
                            public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                            }

                            @Override
                            public void BLEDeviceRoutineCompleted(boolean success, final String message) {

                                if (message == null || !success) {
                                    deviceLastErr = "";
                                } else {

                                    // The service-menu answer reads like "GET LastErr: >> ERR: #5
                                    // - text <<". Dropping the first 13 characters removes the
                                    // "GET LastErr: " prefix and keeps the bracketed error, placed
                                    // between blank lines.
                                    deviceLastErr = "\n\n" + message.substring(13, message.length()) + "\n";
                                }

                                // Continue to stop the device routine
                                stopDeviceRoutine(new OnBLEDeviceRoutineListener() {

                                    @Override
                                    public void BLEDeviceRoutineProgress(float percentage) {

                                    }

                                    @Override
                                    public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                                    }

                                    @Override
                                    public void BLEDeviceRoutineCompleted(boolean success, String message2) {

                                        // The caller gets false with the map error text followed
                                        // by the device's last error, whatever the closing
                                        // sequence returned.
                                        routineListener.BLEDeviceRoutineCompleted(false, tmpMessage + deviceLastErr);
                                    }
                                });
                            }
                        });
                    } else {

                        // Procedure complete
                        final boolean finalStatusResult = statusResult;
                        final String finalResultMessage = resultMessage;

                        if (enabledStopDeviceRoutine) {

                            // Finish: trigger the callback
                            stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                                @Override
                                public void BLEDeviceRoutineProgress(float percentage) {

                                }

                                @Override
                                public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                                }

                                @Override
                                public void BLEDeviceRoutineCompleted(boolean success, String message) {

                                    // Success or failure comes from the status code, not from the
                                    // closing sequence's own result.
                                    routineListener.BLEDeviceRoutineCompleted(finalStatusResult, finalResultMessage);
                                }
                            });
                        } else if (!mustWaitForUserAction) {

                            // Request again the status
                            writeToDevice(4, -1, null, 4000);
                        } else {

                            // While waiting for the user no poll is scheduled and all timers stop,
                            // so the 60-second command timeout cannot disconnect during the wait.
                            // continueInstallOrRestoreMapOperations resumes the polling.
                            stopAllCountdownTimers();
                        }
                    }
                }
            }
        };

        startDeviceRoutine(true, new OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineProgress(float percentage) {

            }

            @Override
            public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

            }

            @Override
            public void BLEDeviceRoutineCompleted(boolean connected, String message) {

                // Once the handshake reports the vehicle running, the install or restore command
                // goes out, and its answer is matched against tmpCmd above.
                if (connected) {

                    // Send the install or restore command
                    writeToDevice(tmpCmd, null);
                } else {

                    // Trigger the calling listener callback
                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(false, mContext.getString(R.string.DEVICE_DIALOGUE_FAIL));
                    }
                }
            }
        });
    }

    public void continueInstallOrRestoreMapOperations() {

        // While the install listener or the service-menu listener is installed, the answer to
        // command 2 leads to a status poll 500 ms later, which resumes a paused operation.
        writeToDevice(2, null);
    }

    // endregion

    // region Update firmware

    private boolean updateFWAlreadyCalled;

    public void updateFirmware(final byte[] firmwareData, final OnBLEDeviceRoutineListener routineListener) {

        // Start the routine
        initRoutineProcedure();

        // The checksum is computed on the data padded with 0xFF to a multiple of 512 bytes
        int remainder = firmwareData.length % 512;
        long checksumValue;
        if (remainder == 0) {

            checksumValue = BLEUtility.sumAllByteForFirmwareChecksum(firmwareData);
        } else {

            // For 1000 bytes the remainder is 488, so the checksum covers 1024 bytes, the last 24
            // set to -1 (0xFF). Only the checksum uses the padding; the chunks carry the unpadded
            // data.
            int paddedLength = firmwareData.length + (512 - remainder);
            byte[] paddedData = new byte[paddedLength];
            System.arraycopy(firmwareData, 0, paddedData, 0, firmwareData.length);
            for (int index = firmwareData.length; index < paddedLength; index++) {

                paddedData[index] = -1;
            }
            checksumValue = BLEUtility.sumAllByteForFirmwareChecksum(paddedData);
        }

        byte[] checksum = BLEUtility.convertValueToByteArray(checksumValue);
        BLEUtility.Log("FIRMWARE CRC: " + BLEUtility.convertByteArrayToString(checksum));

        long originalLenght = firmwareData.length;
        // Firmware goes out in 128-byte chunks with command 12, sub-command 1; this buffer is
        // reused for every full chunk.
        byte[] currentTransmissionBuffer = new byte[128];

        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
            @Override
            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                String errorMessage = null;
                boolean enabledStopDeviceRoutine = true;
                boolean firmwareUpdated = false;

                do {

                    // Errors
                    if (!success) {

                        errorMessage = mContext.getString(R.string.DEVICE_GENERIC_ERROR);
                        break;
                    } else if (success && endSequenceCommandCalled) {

                        firmwareUpdated = true;
                        break;
                    } else {

                        enabledStopDeviceRoutine = false;
                    }

                } while (false);

                // Completion here does not go through stopDeviceRoutine. The caller is told first;
                // then a successful end marks the link as disconnected, so finishRoutineProcedure
                // leaves the timers off.
                if (enabledStopDeviceRoutine) {

                    // Finish: trigger the callback
                    mOnBLEDeviceCommunicationListener = null;

                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(firmwareUpdated, errorMessage);
                    }

                    // Any success reaching this point means the end command was answered; only the
                    // flag changes, and the GATT is not touched.
                    if (success) {

                        isConnected = false;
                    }

                    finishRoutineProcedure();
                } else if (cmd == 12) {

                    // Chunks are sent only in boot mode. Outside it, the first command-12 answer
                    // restarts the handshake from command 0 half a second later, and the 14 branch
                    // below then polls until boot mode is reported.
                    if (bootModeEnabled) {

                        if (mCurrentDataToSendIndex < firmwareData.length) {

                            // Start or continue the firmware update
                            int remainBytes = firmwareData.length - mCurrentDataToSendIndex;
                            int remainBytesToFillTheCurrentPacket = 128;
                            byte[] currentTransmissionData;

                            // With 128 or more bytes left a full chunk goes out; with fewer, a
                            // right-sized last chunk.
                            if (remainBytes >= 128) {

                                currentTransmissionData = currentTransmissionBuffer;
                            } else {

                                // Last packet
                                remainBytesToFillTheCurrentPacket = firmwareData.length - mCurrentDataToSendIndex;
                                currentTransmissionData = new byte[remainBytesToFillTheCurrentPacket];
                            }

                            System.arraycopy(firmwareData, mCurrentDataToSendIndex, currentTransmissionData, 0, remainBytesToFillTheCurrentPacket);

                            writeToDevice(12, 1, currentTransmissionData, 0);

                            // Trigger the callback
                            if (routineListener != null) {

                                // Progress is computed before the index moves, so it reports the
                                // share already sent. For 1000 bytes the chunks report 0, 13, 26
                                // and so on up to 90 for the last chunk.
                                float percentageComplete = 100L - (firmwareData.length - mCurrentDataToSendIndex) * 100 / originalLenght;
                                routineListener.BLEDeviceRoutineProgress(percentageComplete);
                            }

                            mCurrentDataToSendIndex += remainBytesToFillTheCurrentPacket;
                        } else {

                            // All data sent: send the end command with the checksum
                            endSequenceCommandCalled = true;
                            BLEUtility.Log("Firmare Update: calling end command");
                            // After the last chunk, the next command-12 answer sends the end
                            // command with the padded checksum, and the answer to that completes
                            // the routine.
                            writeToDevice(12, 2, checksum, 0);
                        }
                    } else if (!updateFWAlreadyCalled) {

                        // updateFWAlreadyCalled limits the restart to once; a further command-12
                        // answer outside boot mode is only logged.
                        updateFWAlreadyCalled = true;
                        writeToDevice(0, -1, null, 500);
                    } else {

                        BLEUtility.Log("============================================================================== ");
                        BLEUtility.Log("=== WARNING: UPDATEFW COMMAND NOT MANAGED. ERROR NOT MANAGED MANAGE ERROR. === ");
                        BLEUtility.Log("============================================================================== ");
                    }
                } else if (cmd == 0) {

                    writeToDevice(14, null);
                } else if (cmd == 14) {

                    // In boot mode the start command (12, sub-command 0, full firmware as payload)
                    // goes out immediately. In normal mode it goes out once; later passes through
                    // this branch poll command 14 every 500 ms until bootModeEnabled is true.
                    if (bootModeEnabled) {

                        updateFWAlreadyCalled = true;
                        writeToDevice(12, 0, firmwareData, 0);
                    } else if (!updateFWAlreadyCalled) {

                        writeToDevice(12, 0, firmwareData, 0);
                    } else {

                        // Wait for the device to enter boot mode
                        writeToDevice(14, -1, null, 500);
                    }
                }
            }
        };

        // Start the procedure
        writeToDevice(0, null);
    }

    // endregion

    // region Update VIN with data

    public void updateVINWithData(byte[] valuesToWrite, final OnBLEDeviceUpdateVINListener completation) {

        // Start the routine
        initRoutineProcedure();

        // Sends command 48, sub-command 2, with the given bytes, then polls status with command 4
        // every 500 ms until a status ends the routine. Answers to any other command, including 48
        // itself, also lead to a poll.
        mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {

            @Override
            public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                boolean enabledStopDeviceRoutine = true;
                boolean refreshStopedAsError = false;

                do {

                    // Errors
                    if (!success) {

                        // Outside boot mode a failure stops the routine with a false result; in
                        // boot mode polling simply continues.
                        if (!bootModeEnabled) {
                            mContext.getString(R.string.DEVICE_GENERIC_ERROR);
                        } else {
                            enabledStopDeviceRoutine = false;
                        }
                    } else if (cmd == 4) {

                        // 0x2004 and unlisted codes keep polling. 0x1 and 0x8 end the routine, and
                        // only 0x1 makes the completion value true.
                        if (vehicleCommunicationStatus == 0x2004) {

                            Log.d("BLEDevice", "VIN TEST: WAIT");
                            enabledStopDeviceRoutine = false;
                        } else if (vehicleCommunicationStatus == 0x1) {

                            Log.d("BLEDevice", "VIN TEST: READY");
                            refreshStopedAsError = true;
                        } else if (vehicleCommunicationStatus == 0x8) {

                            Log.d("BLEDevice", "VIN TEST: FAIL");
                        } else {

                            enabledStopDeviceRoutine = false;
                        }
                    } else {

                        enabledStopDeviceRoutine = false;
                    }

                } while (false);

                // The value is fixed before closing, so the closing sequence's own result does not
                // change it.
                if (enabledStopDeviceRoutine) {

                    // Finish: trigger the callback
                    mOnBLEDeviceCommunicationListener = null;
                    final boolean finalRefreshStopedAsError = refreshStopedAsError;
                    stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineProgress(float percentage) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                        }

                        @Override
                        public void BLEDeviceRoutineCompleted(boolean success, String message) {

                            if (completation != null) {

                                completation.BLEDeviceUpdateVINComleted(finalRefreshStopedAsError);
                            }
                        }
                    });
                } else {

                    // Request again the status
                    writeToDevice(4, -1, null, 500);
                }
            }
        };

        // Start the procedure
        writeToDevice(48, 2, valuesToWrite, 0);
    }

    // endregion

    // region Service Menu

    public void sendServiceCmd(final boolean shouldRead, final String values, final int cmd, final OnBLEDeviceRoutineListener routineListener) {

        // With shouldRead true the call starts a routine and sends the service command. With false
        // it only runs the closing sequence and forwards its result.
        if (shouldRead) {

            // Start the routine
            initRoutineProcedure();

            mOnBLEDeviceCommunicationListener = new OnBLEDeviceCommunicationListener() {
                // Per-call state for a file fetch: size is the announced length (0 until
                // announced), pos the bytes received so far, and fileData the buffer they fill.
                private int pos = 0;
                private int size = 0;
                byte[] fileData;

                @Override
                public void BLEDeviceCommunicationDidReadValue(int cmd, byte[] value, boolean success) {

                    // Global errors
                    String errorMessage = null;
                    // Any failure closes the routine and reports false with a generic error;
                    // successful answers are handled by command number below.
                    boolean enabledStopDeviceRoutine = true;

                    do {

                        // Errors
                        if (!success) {

                            errorMessage = mContext.getString(R.string.DEVICE_GENERIC_ERROR);
                            break;
                        } else {

                            enabledStopDeviceRoutine = false;
                        }

                    } while (false);

                    // Stop device routine if necessary
                    if (enabledStopDeviceRoutine) {

                        // Finish: trigger the callback
                        final String finalErrorMessage = errorMessage;
                        stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                            @Override
                            public void BLEDeviceRoutineProgress(float percentage) {

                            }

                            @Override
                            public void BLEDeviceRoutineMessage(String text, boolean resetProgress) {

                            }

                            @Override
                            public void BLEDeviceRoutineCompleted(boolean connected, String message) {

                                if (routineListener != null) {

                                    routineListener.BLEDeviceRoutineCompleted(false, finalErrorMessage);
                                }
                            }
                        });
                        return;
                    }

                    // Manage the SET commands
                    if (cmd == 19 || cmd == 48 || cmd == 20) {

                        // SET answers are shown as their raw bytes through
                        // BLEUtility.convertByteArrayToString under the names SetSerial,
                        // DynBan/WVin/ReadMap or Factory Reset, and a status poll follows one
                        // second later.
                        if (routineListener != null) {

                            String finalStringToDisplay = BLEUtility.convertByteArrayToString(value);

                            String tmpCmd = "";
                            if (cmd == 20) {

                                tmpCmd = "SetSerial";
                            } else if (cmd == 48) {

                                tmpCmd = "DynBan/WVin/ReadMap";
                            } else if (cmd == 19) {

                                tmpCmd = "Factory Reset";
                            }

                            String messageToShow = String.format(Locale.ITALY, "SET %s: %s", tmpCmd, finalStringToDisplay);
                            routineListener.BLEDeviceRoutineCompleted(success, messageToShow);
                        }

                        // This Handler takes the calling thread's Looper, unlike writeToDevice,
                        // which posts to the Context's main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                writeToDevice(4, null);
                            }
                        }, 1000);
                    } else if (cmd == 32 || cmd == 21 || cmd == 258) {

                        // Manage the GET commands
                        if (routineListener != null) {

                            // The payload runs from byte 8 up to, but not including, the last
                            // byte: a 20-byte answer gives 11 bytes, indexes 8 to 18.
                            int valueLenght = value.length - 8 - 1;
                            byte[] extractedValues = new byte[valueLenght];
                            System.arraycopy(value, 8, extractedValues, 0, valueLenght);

                            String finalStringToDisplay = "";
                            String tmpCmd = "";

                            if (cmd == 32) {

                                tmpCmd = "LastErr";
                                // For the last-error answer, the first two payload bytes give the
                                // error number through
                                // BLEUtility.getShortValueWithLittleEndianByteArray. substring(2)
                                // drops the two characters those bytes become in the ASCII text.
                                int errorNumber = BLEUtility.getShortValueWithLittleEndianByteArray(extractedValues, 0, 1);
                                finalStringToDisplay = BLEUtility.convertByteArrayToAsciiString(extractedValues);
                                finalStringToDisplay = String.format(">> ERR: #%d - %s <<", errorNumber, finalStringToDisplay.substring(2));
                            } else if (cmd == 21) {

                                tmpCmd = "Vincolo";
                                finalStringToDisplay = BLEUtility.convertByteArrayToAsciiString(extractedValues);
                            } else if (cmd == 258) {

                                tmpCmd = "InfoEcu";
                                finalStringToDisplay = BLEUtility.convertByteArrayToAsciiString(extractedValues);
                            }

                            // Results are formatted as "GET <name>: <text>"; the install routine's
                            // error handling relies on "GET LastErr: " being 13 characters long.
                            String messageToShow = String.format(Locale.ITALY, "GET %s: %s", tmpCmd, finalStringToDisplay);
                            routineListener.BLEDeviceRoutineCompleted(success, messageToShow);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writeToDevice(4, null);
                            }
                        }, 1000);
                    } else if (cmd == 4) {

                        boolean viewWillWaitForAction = false;

                        // Manage the status result and eventually send other command
                        if (vehicleCommunicationStatus < 0x1000) {

                            // Known codes get a name: 6 with deviceStatus 1, then 8, 1 and 4. Any
                            // other code below 0x1000 is shown as the raw answer bytes.
                            String statusString = "";
                            if (deviceStatus == 1 && vehicleCommunicationStatus == 6) {

                                statusString = "RUNNING";
                            } else if (vehicleCommunicationStatus == 8) {

                                statusString = "CONNECTION FAIL";
                            } else if (vehicleCommunicationStatus == 1) {

                                statusString = "READY";
                            } else if (vehicleCommunicationStatus == 4) {

                                statusString = "CONNECTING...";
                            }

                            if (routineListener != null) {

                                String statusToDisplay = statusString.length() <= 0 ? BLEUtility.convertByteArrayToString(value) : statusString;
                                routineListener.BLEDeviceRoutineCompleted(success, String.format(Locale.ITALY, "STATUS: %s", statusToDisplay));
                            }
                        } else if (vehicleCommunicationStatus >= 0x1000 && vehicleCommunicationStatus < 0x1064) {

                            // Vehicle is writing status with the progress
                            long percentage = vehicleCommunicationStatus - 0x1000;
                            // Trigger the callback
                            if (routineListener != null) {

                                routineListener.BLEDeviceRoutineProgress(percentage);
                            }
                        } else if (vehicleCommunicationStatus >= 0x2001 && vehicleCommunicationStatus <= 0x2007) {

                            // Vehicle is waiting for dashboards or buttonRun
                            // Trigger the callback
                            String messageToShow = null;

                            if (vehicleCommunicationStatus == 0x2001) {

                                messageToShow = mContext.getString(R.string.MAP_TURNOFF_DASHBOARD);
                                viewWillWaitForAction = true;
                            } else if (vehicleCommunicationStatus == 0x2002) {

                                messageToShow = mContext.getString(R.string.MAP_TURNON_DASHBOARD);
                                viewWillWaitForAction = true;
                            } else if (vehicleCommunicationStatus == 0x2003) {

                                messageToShow = mContext.getString(R.string.MAP_TURNONOFF_DASHBOARD);
                                viewWillWaitForAction = true;
                            } else if (vehicleCommunicationStatus == 0x2004) {

                                messageToShow = mContext.getString(R.string.MAP_UPDATEMAP_MSG_WAIT);
                            } else if (vehicleCommunicationStatus == 0x2005) {

                                messageToShow = mContext.getString(R.string.MAP_TURNOFF_BUTTONRUN);
                                viewWillWaitForAction = true;
                            } else if (vehicleCommunicationStatus == 0x2006) {

                                messageToShow = mContext.getString(R.string.MAP_TURNON_BUTTONRUN);
                                viewWillWaitForAction = true;
                            } else if (vehicleCommunicationStatus == 0x2007) {

                                messageToShow = mContext.getString(R.string.MAP_TURNONOFF_BUTTONRUN);
                                viewWillWaitForAction = true;
                            }

                            if (routineListener != null) {

                                routineListener.BLEDeviceRoutineMessage(messageToShow, viewWillWaitForAction);
                            }
                        } else if (vehicleCommunicationStatus >= 0x3000 && vehicleCommunicationStatus < 0x3064) {

                            // Vehicle is writing status (LOGGER FILE SIZE UPLOAD) with the progress
                            long percentage = vehicleCommunicationStatus - 0x3000;
                            // Trigger the callback
                            if (routineListener != null) {

                                // The logger range works like the map one: 0x3000 plus a
                                // percentage, with 0x3064 reported as a completion message.
                                routineListener.BLEDeviceRoutineProgress(percentage);
                            }
                        } else if (vehicleCommunicationStatus == 0x3064 && routineListener != null) {

                            routineListener.BLEDeviceRoutineCompleted(success, "LOGGER File size ENDED!");
                        }

                        // Polling continues every second, even after a completion code, unless a
                        // prompt needs the user. In that case all timers stop too, so the command
                        // timeout cannot disconnect during the wait.
                        if (!viewWillWaitForAction) {

                            writeToDevice(4, -1, null, 1000);
                        } else {

                            stopAllCountdownTimers();
                        }
                    } else if (cmd == 2) {

                        // Restart after 500 milliseconds
                        writeToDevice(4, -1, null, 500);
                    } else if (cmd == 0 && !values.isEmpty()) {

                        // Request the file
                        byte[] valuesToSend = BLEUtility.convertStringToByteArray(values);
                        // Answer to command 0 when a file path was given: the path's bytes go out
                        // as command 17, sub-command 0, which opens the file transfer.
                        writeToDevice(17, 0, valuesToSend, 0);
                    } else if (cmd == 17) {

                        // Byte 8 of a command-17 answer is the transfer status: 0 opens or closes
                        // the transfer, 1 carries a chunk, and anything else is an error. Timers
                        // stop, so the keep-alive cannot interleave status commands with the
                        // transfer.
                        byte status = value[8];
                        stopAllCountdownTimers();

                        if (status == 0x1) {

                            // Transfer the portion and call again
                            if (size == 0) {

                                if (routineListener != null) {

                                    routineListener.BLEDeviceRoutineCompleted(false, "Start prelievo: file inesistente!!!");
                                }
                            } else {

                                // A chunk answer holds 8 header bytes, the status byte and one
                                // trailing byte, so data runs from index 9 with length
                                // value.length - 10; a 30-byte answer carries 20 data bytes. A
                                // negative length, or one larger than the free space left in
                                // fileData, aborts the transfer.
                                int lenght = value.length - 8 - 1 - 1;
                                if (lenght < 0 || lenght > fileData.length - pos) {

                                    if (routineListener != null) {

                                        routineListener.BLEDeviceRoutineCompleted(false, "Errore in lettura file!!!");
                                    }
                                } else {

                                    if (fileData.length > 0) {

                                        System.arraycopy(value, 9, fileData, pos, lenght);
                                    }

                                    // The next chunk is requested before pos advances. The request
                                    // is posted to the main looper, so pos is already updated when
                                    // its answer arrives.
                                    writeToDevice(17, 1, null, 0);
                                    pos += lenght;

                                    // The long cast keeps pos * 100 from overflowing int for large
                                    // files; 250 of 1000 bytes gives 25.
                                    long percentage = ((long) pos * 100) / size;

                                    if (routineListener != null) {

                                        routineListener.BLEDeviceRoutineProgress(percentage);
                                    }
                                }
                            }
                        } else if (status == 0x0) {

                            // Start request the file
                            if (size == 0) {

                                // The first status-0 answer announces the size in bytes 9 to 12,
                                // read with BLEUtility.getIntValueWithLittleEndianByteArray. A
                                // value outside 0 to Integer.MAX_VALUE stops the transfer without
                                // allocating. An announced size of 0 leaves size at 0, so a
                                // following chunk answer is reported as a missing file.
                                long announcedSize = BLEUtility.getIntValueWithLittleEndianByteArray(value, 9, 12);
                                if (announcedSize < 0 || announcedSize > Integer.MAX_VALUE) {

                                    if (routineListener != null) {

                                        routineListener.BLEDeviceRoutineCompleted(false, "Errore in lettura file!!!");
                                    }
                                    return;
                                }

                                size = (int) announcedSize;
                                fileData = new byte[size];
                                pos = 0;

                                writeToDevice(17, 1, null, 0);
                            } else {

                                // END
                                if (fileData != null && fileData.length == size) {

                                    try {
                                        // Save the file and send it by email
                                        String filePath = Uri.parse(values).getLastPathSegment();

                                        // The file is named after the last path segment of the
                                        // requested path, so "logs/data.bin" gives "data.bin", and
                                        // it is written under the app cache directory from
                                        // Storage.
                                        File file = new File(mStorage.getDirAppCache() + filePath);
                                        try (FileOutputStream writeStream = new FileOutputStream(file)) {
                                            writeStream.write(fileData, 0, fileData.length);
                                            writeStream.flush();
                                        }

                                        // The saved file is then handed to Utility.openMailIntent
                                        // with fixed recipients, subject and body.
                                        Utility.openMailIntent("recipient.a@mail.example", "recipient.b@mail.example",
                                                "Read file from T800",
                                                "Read file from T800",
                                                file, mContext);

                                        if (routineListener != null) {

                                            routineListener.BLEDeviceRoutineCompleted(success, "OK file prelevato con successo e spedito via email.");
                                        }
                                    } catch (IOException e) {

                                        if (routineListener != null) {

                                            routineListener.BLEDeviceRoutineCompleted(false, "Errore in scrittura file!!!");
                                        }
                                    }
                                }
                            }
                        } else {

                            routineListener.BLEDeviceRoutineCompleted(false, "Errore in lettura file!!!");
                        }
                    } else if (cmd == 49) {

                        // Command-49 answers carry a status at byte 8. Values 1 and 2 have names,
                        // other non-zero values give an empty name, and 0 produces no callback.
                        byte status = value[8];
                        stopAllCountdownTimers();

                        if (status >= 0x1) {

                            String statusString = "";
                            if (status == 0x1) {

                                statusString = "Log in progress or create file";
                            } else if (status == 0x2) {

                                statusString = "Not in Param Running";
                            }

                            // Errore
                            routineListener.BLEDeviceRoutineCompleted(false, String.format(Locale.ITALY, "Error Start DataLogger: %s", statusString));
                        }
                    }
                }
            };

            // Outgoing side of the service command. For 48, "ReadMap" sends sub-command 3 with no
            // data, a leading '0' sends sub-command 2 with 17 zero bytes, a leading 'J' sends the
            // string's bytes with sub-command 2, and any other text sends nothing. The command
            // checks come first, so values is read only for 48, 20 and 49.
            if (cmd == 48 && !values.isEmpty()) {

                byte[] zeroMask = new byte[]{
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0, 0,
                        0, 0};

                if (values.equals("ReadMap")) {

                    writeToDevice(cmd, 3, null, 0);
                } else if (values.charAt(0) == '0') {

                    // Send the command with subcmd = 2
                    writeToDevice(cmd, 2, zeroMask, 0);
                } else if (values.charAt(0) == 'J') {

                    // Send the command with subcmd = 2
                    byte[] valuesToSend = BLEUtility.convertStringToByteArray(values);
                    writeToDevice(cmd, 2, valuesToSend, 0);
                }
            } else if (cmd == 20) {

                writeToDevice(cmd, BLEUtility.convertStringToByteArray(values));
            } else if (cmd == 49 && !values.isEmpty()) {

                // Send the data logger parameters
                byte[] valuesToSend = new byte[18];
                // The data-logger payload is 18 bytes. Byte 0 and, if present, byte 1 are digit
                // characters turned into numbers ('3' becomes 3); with a single character, bytes 1
                // to 17 stay zero.
                valuesToSend[0] = (byte) (values.charAt(0) - '0');

                if (values.length() > 1) {
                    valuesToSend[1] = (byte) (values.charAt(1) - '0');

                    // Local time from Calendar; MONTH is zero-based, hence the +1.
                    Calendar today = Calendar.getInstance();
                    int year = today.get(Calendar.YEAR);
                    int month = today.get(Calendar.MONTH) + 1;
                    int day = today.get(Calendar.DAY_OF_MONTH);
                    int hour = today.get(Calendar.HOUR_OF_DAY);
                    int minute = today.get(Calendar.MINUTE);
                    int second = today.get(Calendar.SECOND);

                    // The year goes out as an offset from 1900 over two bytes, low byte first: an
                    // offset of 300 (0x12C) becomes 0x2C followed by 0x01.
                    int calendarYear = (year - 1900);

                    valuesToSend[2] = (byte) calendarYear;
                    valuesToSend[3] = (byte) ((calendarYear >> 8) & 0xFF);
                    valuesToSend[4] = (byte) month;
                    valuesToSend[5] = (byte) day;
                    valuesToSend[6] = (byte) hour;
                    valuesToSend[7] = (byte) minute;
                    valuesToSend[8] = (byte) second;

                    valuesToSend[9] = (byte) 0;
                    valuesToSend[10] = (byte) 0;
                    valuesToSend[11] = (byte) 0;
                    valuesToSend[12] = (byte) 0;

                    // Fixed trailer bytes
                    valuesToSend[13] = 77;
                    valuesToSend[14] = 105;
                    valuesToSend[15] = 107;
                    valuesToSend[16] = 121;
                    valuesToSend[17] = 90;
                }

                // Sent with no sub-command; the answer is handled by the command-49 branch above.
                writeToDevice(cmd, valuesToSend);
            } else {

                // Commands without special encoding, such as 32, 21 and 258, go out with no
                // payload.
                writeToDevice(cmd, null);
            }
        } else {

            // Stop device routine if necessary
            stopDeviceRoutine(new OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineProgress(float percentage) {

                }

                @Override
                public void BLEDeviceRoutineMessage(String text, boolean success) {

                    // A message callback is forwarded as a completion, with its boolean passed on
                    // as the success flag.
                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(success, text);
                    }
                }

                @Override
                public void BLEDeviceRoutineCompleted(boolean success, String message) {

                    if (routineListener != null) {

                        routineListener.BLEDeviceRoutineCompleted(success, message);
                    }
                }
            });
        }
    }

    // endregion
}
