/*
 * Runs a service console screen that sends numbered service commands to the current Bluetooth
 * device and prints the replies. Once the view exists, initialize looks up every widget and
 * prefills the serial number and VIN inputs. It then gives each button a handler that calls
 * sendServiceCmd with that button's own code and payload. All handlers write into the shared
 * commandResponse and statusResponse fields, so the console shows the latest command reply above
 * the latest status line, whichever button produced them. The handlers call stopStatusOverDevice,
 * readFile and showBlockingProcedureMessage, and the file read first goes through a name dialog
 * built by dialogFileName.
 */
package it.upmap.upmap.ui.fragments.diagnosis;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.CircularProgressBar;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Builds on BaseBluetoothFragment, whose initFooterInfo and mDisableBluetoothAutoScan are used
 * here. onCreateView must fill mLayout before onViewCreated runs initialize, because every widget
 * lookup in this class goes through mLayout.
 */
public class DiagnosisManagerCommandFragment extends BaseBluetoothFragment {

    private static boolean isRunning = false;

    private MainActivity mActivity;
    private View mLayout;
    private View mFooter;

    private boolean isConnectingToDevice;

    /**
     * Holds the last reply that did not contain the text STATUS. Every command handler in this
     * fragment overwrites it, so it is shared across buttons rather than kept per button.
     */
    private String commandResponse = "";
    /**
     * Holds the last reply that contained STATUS, or the empty string at first and after a null
     * reply. The console text is always commandResponse, then a newline, then this value.
     */
    private String statusResponse = "";

    /**
     * The fragment takes no arguments, so a plain constructor is all this factory needs.
     */
    public static DiagnosisManagerCommandFragment newInstance() {
        return new DiagnosisManagerCommandFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be MainActivity. It is stored because
        // showBlockingProcedureMessage, dialogFileName and initializeCurrentDevice use it as their
        // context and as the footer updater.
        mActivity = (MainActivity) getActivity();
        // Clears the inherited mDisableBluetoothAutoScan flag for this screen.
        mDisableBluetoothAutoScan = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the view itself. The reference is kept
        // in mLayout so that later lookups in initialize, stopStatusOverDevice and readFile can
        // find widgets.
        mLayout = inflater.inflate(R.layout.fragment_diagnosis_manager_command, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called here rather than in onCreateView so that super.onViewCreated has already run
        // before any listeners are wired.
        initialize();
    }

    private void initialize() {
        mFooter = mLayout.findViewById(R.id.fragment_diagnosis_footer);
        // Hands the footer view to the base class so that it can fill in the device information
        // area.
        initFooterInfo(mFooter);

        // Diagnosis Console
        final View consoleLed = mLayout.findViewById(R.id.diagnosis_manage_command_console_led);
        final TextView titleTextView = (TextView) mLayout.findViewById(R.id.diagnosis_manage_command_title_tv);
        final Button startDynbanButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_start_dynban);
        final Button readVincButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_read_vinc);
        final Button getLastErrButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_get_last_err);
        final Button factoryResetButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_factory_reset);
        final Button writeVinButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_write_vin);
        final Button writeSnButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_write_sn);
        final Button readEcuInfoButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_read_ecuinfo);
        final Button stopBtButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_stop_bt);
        final Button readEcuMapButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_read_ecumap);
        final Button runDiagButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_rundiag);
        final Button startLogButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_start_log);
        final Button jollyButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_jolly);
        final Button readFileButton = (Button) mLayout.findViewById(R.id.diagnosis_manage_command_read_file);
        final CircularProgressBar progressBarMap = (CircularProgressBar) mLayout.findViewById(R.id.progressBarMap);
        final TextView consoleTextView = (TextView) mLayout.findViewById(R.id.diagnosis_manage_command_console_tv);
        final TextView txtInput = (TextView) mLayout.findViewById(R.id.txtInput);
        final TextView txtInputSN = (TextView) mLayout.findViewById(R.id.txtInputSN);


        // Without a movement method a TextView does not scroll, so long replies would be cut off
        // at the view's height.
        consoleTextView.setMovementMethod(new ScrollingMovementMethod());

        titleTextView.setText("*** Service Command ***");
        // Styles the progress ring that the map read and the file read both drive. It is red, 20
        // units wide, has rounded ends and shows its percentage as text.
        progressBarMap.setProgressColor(getResources().getColor(R.color.red));
        progressBarMap.setProgressWidth(20);
        progressBarMap.setTextColor(getResources().getColor(R.color.red));
        progressBarMap.useRoundedCorners(true);
        progressBarMap.showProgressText(true);

        // Prefill the serial number and VIN inputs
        final BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            String serialnumber = currentDevice.serialNumber;
            txtInputSN.setText(serialnumber);
        }

        // Clearing first leaves the VIN field empty when there is no device or when the VIN is
        // null or empty.
        txtInput.setText("");
        String vin = (currentDevice != null) ? currentDevice.vehicleVIN : null;
        if (vin != null && !vin.isEmpty()) {
            // A VIN whose first char has code 0 is treated as raw bytes. Its default-charset bytes
            // are passed through BLEUtility.convertByteArrayToString before display; any other VIN
            // is shown as it is.
            if (vin.charAt(0) != 0) {
                txtInput.setText(vin);
            } else {
                txtInput.setText(BLEUtility.convertByteArrayToString(vin.getBytes()));
            }
        }
        // Sends code 0x30 with an empty payload. The listener follows the pattern every button
        // repeats. A reply without STATUS replaces commandResponse, while a reply with STATUS
        // replaces statusResponse and flips the LED between alpha 0 and 1, so successive status
        // replies make it blink. A null reply blanks the status line. For example, reply A
        // followed by reply STATUS x leaves the console reading A, a newline, then STATUS x.
        startDynbanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    // Every command sent from a button passes true as the first argument; only
                    // stopStatusOverDevice passes false.
                    currentDevice.sendServiceCmd(true, "", 0x30, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    // The exact float comparison works because this class only
                                    // ever sets the LED alpha to exactly 0.0f or 1.0f. Any other
                                    // starting alpha from the layout counts as on and is set to 0.
                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            // The text is rebuilt from both fields on every callback, so the
                            // console never accumulates lines; a replaced reply is gone from view.
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Handled the same way as the first button, but with code 0x20 and a null payload instead
        // of an empty string.
        getLastErrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, null, 0x20, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends the VIN input's current text with code 0x30, the same code used by the first
        // button and the map read; only the payload tells them apart. The text is read at click
        // time, so any edits made after prefill are included.
        writeVinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {
                    // An empty field sends an empty string, which is the same payload the first
                    // button sends.
                    String command = txtInput.getText().toString();
                    currentDevice.sendServiceCmd(true, command, 0x30, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends code 0x15 with no payload and handles replies like the first button.
        readVincButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, null, 0x15, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends code 0x02 with no payload and handles replies like the first button.
        runDiagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, null, 0x02, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends code 0x13 with no payload as soon as it is clicked. This handler shows no
        // confirmation step.
        factoryResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, null, 0x13, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends the serial number input's current text with code 0x14. That field was prefilled
        // from currentDevice.serialNumber when a device was present.
        writeSnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {
                    // Read at click time, so an edited serial number replaces the prefilled one.
                    String command = txtInputSN.getText().toString();
                    currentDevice.sendServiceCmd(true, command, 0x14, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Sends code 0x0102 with no payload, the only code here wider than one byte.
        readEcuInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, null, 0x0102, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Resets the ring to 0 and then requests the map with payload ReadMap on code 0x30. Unlike
        // most handlers, it also uses the progress and message callbacks.
        readEcuMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset happens even when no device is present, so a stale percentage from an
                // earlier read does not remain.
                progressBarMap.setProgress(0);
                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, "ReadMap", 0x30, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                    // The first STATUS reply during a map read calls
                                    // stopStatusOverDevice at once. That call sets the LED alpha
                                    // to 0 right away, so the toggle just above is overridden and
                                    // the LED ends up off.
                                    stopStatusOverDevice();
                                }
                            } else {
                                statusResponse = "";
                            }

                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {
                            // For a progress of 42.6 the text reads Read Map: 43%, because %.0f
                            // rounds half up. The ring gets 42, because the int cast truncates.
                            consoleTextView.setText(String.format(Locale.ITALIAN, "Read Map: %.0f%%", progress));
                            progressBarMap.setProgress((int) progress);

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {
                            // Only blocking messages that have text open the dialog; non-blocking
                            // messages are dropped here.
                            if ((null != message) && isBlocking) {
                                showBlockingProcedureMessage(message);
                            }
                        }
                    });
                }
            }
        });

        // Prefills the file name dialog with 1. The request itself is sent from the dialog's OK
        // button through readFile.
        readFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the ring before the dialog opens, so the new read starts from 0 even if
                // the user later cancels.
                progressBarMap.setProgress(0);
                dialogFileName("1");
            }
        });


        startLogButton.setOnClickListener(new View.OnClickListener() {

            // This field belongs to the anonymous listener, so the toggle lives as long as the
            // listener does and starts as false each time initialize runs. False means the next
            // click starts the logger.
            boolean stop = false;

            @Override
            public void onClick(View v) {
                // The state and label flip before the device check. A click with no current device
                // therefore still changes the label, without sending anything.
                String command = "";
                if (!stop) {
                    // Payload 11 goes out on the starting click and payload 0 on the stopping
                    // click, both with code 0x31.
                    command = "11";
                    stop = true;
                    startLogButton.setText("Stop Datalogger");
                    // The colours are ARGB: opaque red while the logger runs and opaque white when
                    // it is idle.
                    startLogButton.setTextColor(0xFFFF0000);
                } else {
                    command = "0";
                    stop = false;
                    startLogButton.setText("Start Datalogger");
                    startLogButton.setTextColor(0xFFFFFFFF);
                }

                if (currentDevice != null) {

                    currentDevice.sendServiceCmd(true, command, 0x31, new BLEDevice.OnBLEDeviceRoutineListener() {
                        @Override
                        public void BLEDeviceRoutineCompleted(boolean result, String response) {
                            if (response != null) {
                                if (!response.contains("STATUS")) {
                                    commandResponse = response;
                                } else {
                                    statusResponse = response;

                                    if (consoleLed.getAlpha() == 0.0f) {
                                        consoleLed.setAlpha(1.0f);
                                    } else {
                                        consoleLed.setAlpha(0.0f);
                                    }
                                }
                            } else {
                                statusResponse = "";
                            }
                            final String txtResponse = commandResponse + "\n" + statusResponse;
                            consoleTextView.setText(txtResponse);
                        }

                        @Override
                        public void BLEDeviceRoutineProgress(float progress) {
                            // Logger progress updates only the console text; the ring is left
                            // alone because it belongs to the map and file reads.
                            consoleTextView.setText(String.format(Locale.ITALIAN, "Logger: %.0f%%", progress));

                        }

                        @Override
                        public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                        }
                    });
                }
            }
        });

        // Runs the same stop routine that the map read triggers on its first status reply.
        stopBtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Safe to press with no device, because stopStatusOverDevice does nothing when the
                // manager reports none.
                stopStatusOverDevice();
            }
        });
    }

    /**
     * Shows a dialog the user must confirm before the device continues a pending map operation. It
     * does nothing when mActivity is null, for example if onCreate ran with no activity attached.
     */
    private void showBlockingProcedureMessage(final String message) {
        if (mActivity != null) {
            final SweetAlertDialog dialog = new SweetAlertDialog(mActivity, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            dialog.setTitleText(mActivity.getString(R.string.CONFIGURING));
            dialog.setContentText(message);
            dialog.setConfirmText(mActivity.getString(R.string.OK));
            // The dialog cannot be cancelled, so the user has to press OK. OK is the only path
            // here that calls continueInstallOrRestoreMapOperations.
            dialog.setCancelable(false);
            BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
            if (null != currentDevice) {
                // Pick the icon matching the vehicle communication status
                switch ((int) currentDevice.vehicleCommunicationStatus) {
                    case 0x2001:
                    case 0x2002:
                    case 0x2003:
                        dialog.setCustomImage(R.drawable.ico_key);
                        break;
                    case 0x2005:
                    case 0x2006:
                    case 0x2007:
                        dialog.setCustomImage(R.drawable.ico_runstop);
                        break;

                    default:
                        break;
                }
            }
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dialog) {
                    // The manager is queried again at click time. If Bluetooth is unavailable, the
                    // method returns before dismiss, so the dialog stays open and OK can be
                    // pressed again.
                    BluetoothManager bluetoothManager = BluetoothManager.getInstance();
                    if (!bluetoothManager.isBluetoothAvailable()) {
                        return;
                    }
                    BLEDevice currentDevice = bluetoothManager.getCurrentDevice();
                    if (null != currentDevice) {
                        currentDevice.continueInstallOrRestoreMapOperations();
                    }
                    // Dismissed only after the continue call has been made.
                    dialog.dismiss();
                }
            });
            // Plays the alert sound before the dialog appears.
            Utility.ringtone();
            dialog.show();
        }
    }

    /**
     * Sends the stop request, which uses false as the first argument with no payload and code 0.
     * It looks up the device and views afresh on each call, so it works from any handler. It needs
     * mLayout to exist and does nothing when no device is current.
     */
    void stopStatusOverDevice() {
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        final View consoleLed = mLayout.findViewById(R.id.diagnosis_manage_command_console_led);
        final TextView consoleTextView = (TextView) mLayout.findViewById(R.id.diagnosis_manage_command_console_tv);

        if (currentDevice != null) {
            // The LED is turned off before the request is sent, so it goes dark even if no reply
            // ever arrives.
            consoleLed.setAlpha(0.0f);

            currentDevice.sendServiceCmd(false, null, 0, new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineCompleted(boolean result, String response) {
                    if (response != null) {
                        if (!response.contains("STATUS")) {
                            commandResponse = response;

                        } else {
                            statusResponse = response;
                            // Status replies after a stop force the LED off instead of toggling
                            // it, so it stays dark while any remaining status replies arrive.
                            consoleLed.setAlpha(0.0f);
                        }
                    } else {
                        statusResponse = "";
                    }

                    final String txtResponse = commandResponse + "\n" + statusResponse;
                    consoleTextView.setText(txtResponse);
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress) {

                }

                @Override
                public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {

                }
            });
        }
    }


    /**
     * Builds the file name dialog in code: one EditText inside a vertical LinearLayout, prefilled
     * with defaultstring. OK passes the typed text, as it is, to readFile; Cancel sends nothing.
     */
    private void dialogFileName(String defaultstring) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LinearLayout lila1 = new LinearLayout(mActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lila1.setOrientation(LinearLayout.VERTICAL);
        lila1.setLayoutParams(params);
        lila1.setGravity(Gravity.CLIP_VERTICAL);
        lila1.setPadding(2, 2, 2, 2);


        // Declared final so that the OK listener can read its text when the dialog is confirmed.
        final EditText deletetext = new EditText(mActivity);

        deletetext.setHint("Insert 20 char file name:");
        deletetext.setPadding(40, 40, 40, 20);
        deletetext.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        deletetext.setTextSize(20f);
        deletetext.setHighlightColor(getResources().getColor(R.color.footer_label_red));
        // Tints the cursor through the reflection helper. If that helper fails, the platform's
        // default cursor stays.
        setCursorColor(deletetext, getResources().getColor(R.color.footer_label_red));
        deletetext.setText(defaultstring);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A small bottom margin separates the input from the dialog buttons.
        params1.bottomMargin = 5;
        lila1.addView(deletetext, params1);


        builder.setView(lila1);
        builder.setTitle("Insert 20 char File Name");
        // Not cancelable, so the dialog closes only through OK or Cancel, never by tapping outside
        // it.
        builder.setCancelable(false);
        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty field passes an empty string to readFile.
                        String Filename = deletetext.getText().toString();
                        readFile(Filename);

                    }
                });
        AlertDialog dialog = builder.create();
        // Any exception from show, such as one from a host that is no longer valid, is printed,
        // and the dialog simply does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Uses reflection to read TextView's private mCursorDrawableRes and mEditor fields. It tints
     * the cursor drawable with the given colour and writes it into the editor's mCursorDrawable
     * field. Any exception, including a field missing on the running platform or a null drawable,
     * is swallowed and leaves the cursor unchanged.
     */
    private static void setCursorColor(EditText view, @ColorInt int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the given
            // one.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The same tinted drawable fills both slots of the array that is written into
            // mCursorDrawable.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the file name as the payload with code 0x0. The device and views are looked up afresh
     * at call time. Replies follow the shared console pattern, and progress drives both the
     * console text and the ring.
     */
    private void readFile(final String strName) {
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        final View consoleLed = mLayout.findViewById(R.id.diagnosis_manage_command_console_led);
        final CircularProgressBar progressBarMap = (CircularProgressBar) mLayout.findViewById(R.id.progressBarMap);
        final TextView consoleTextView = (TextView) mLayout.findViewById(R.id.diagnosis_manage_command_console_tv);

        getContext();

        if (currentDevice != null) {
            currentDevice.sendServiceCmd(true, strName, 0x0, new BLEDevice.OnBLEDeviceRoutineListener() {


                @Override
                public void BLEDeviceRoutineCompleted(boolean result, String response) {
                    if (response != null) {
                        if (!response.contains("STATUS")) {
                            commandResponse = response;
                        } else {
                            statusResponse = response;

                            if (consoleLed.getAlpha() == 0.0f) {
                                consoleLed.setAlpha(1.0f);
                            } else {
                                consoleLed.setAlpha(0.0f);
                            }
                        }
                    } else {
                        statusResponse = "";
                    }
                    final String txtResponse = commandResponse + "\n" + statusResponse;
                    consoleTextView.setText(txtResponse);
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress) {
                    // For strName 1 and a progress of 7.5, the text reads Read File 1: 8% while
                    // the ring gets 7, because the format rounds and the cast truncates.
                    final String txtProgress = String.format(Locale.ITALIAN, "Read File %s: %.0f%%", strName, progress);
                    consoleTextView.setText(txtProgress);
                    progressBarMap.setProgress((int) progress);

                }

                @Override
                public void BLEDeviceRoutineMessage(String message, boolean isBlocking) {
                }
            });
        }
    }


    /**
     * Pushes the current device's connection state and battery level into the footer. It then
     * registers a listener that forwards later status and battery readings to the footer and to
     * the motorcycle battery manager. It does nothing when no device is current.
     */
    private void initializeCurrentDevice() {
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (null != currentDevice) {
            // Uses the device's stored values, so the footer is correct even before the listener
            // reports anything.
            mActivity.updateFooterDeviceConnection(mFooter, currentDevice.isConnected, currentDevice.batteryLevel);

            currentDevice.setOnBLEDeviceStatusListener(new BLEDevice.OnBLEDeviceStatusListener() {
                @Override
                public void BLEDeviceDidUpdateStatus(long status) {
                    mActivity.updateFooterDeviceStatus(mFooter, status);
                }

                @Override
                public void BLEDeviceReadBatteryLevel(long millivolt) {
                    // value is in millivolts
                    float volts = ((float) millivolt) / 1000.0f;
                    // The same volts value feeds both the shared battery manager and the footer,
                    // so the two stay in agreement.
                    MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryLevel(volts);
                    mActivity.updateFooterDeviceBattery(mFooter, volts);
                }
            });
        }
    }


}
