/*
 * Runs one step of a device setup wizard: it fetches the name and version of a firmware binary
 * from the service, downloads the binary, sends it to the connected BLE device, then waits for the
 * device to reboot and reconnect. After that it reads the vehicle identifier; for two brand codes
 * it checks the VIN and may ask the user to type it in and write it to the device. The chain is
 * driven by nested callbacks, each starting the next step, with fields such as token, binaryName,
 * binaryVersion and vinUserInserted shared between steps. onResume starts the chain, and the
 * progress flags keep it from starting twice. Every failure ends in a dialog that retries a step
 * or returns the wizard to step 01.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.WizardManager;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

public class ConfigurationWizard08Fragment extends BaseNavigationFragment implements View.OnClickListener{
    private static final String TAG = ConfigurationWizard08Fragment.class.getSimpleName();
    /**
     * Number of step dots filled in before this step's own dot; the loop in onCreateView colours
     * dots 0 to 7.
     */
    private static final int INDEX = 8;

    /**
     * Action codes passed to showErrorMessage, which uses them to pick the step its retry button
     * restarts.
     */
    private static final int GET_FIRMWARE_BINARY_NAME = 1;
    private static final int DOWNLOAD_FIRMWARE_OR_MAP_BINARY = 2;
    private static final int GET_ORIGINAL_MAP_BINARY_NAME = 3;


    /**
     * Set to true when a download starts and when installation starts; onResume reads them to tell
     * a first run from a resume mid-transfer.
     */
    private boolean FIRMWARE_DOWNLOAD_IN_PROGRESS = false;
    private boolean FIRMWARE_INSTALLATION_IN_PROGRESS = false;
    /**
     * True when the device already runs binaryVersion, so the upload and the reboot wait are
     * skipped.
     */
    private boolean isSkippingFirmwareInstallation = false;

    private CountDownTimer mCountDownTimer;
    /**
     * Non-null only while the reboot wait is open; the reconnect handler and the timeout both null
     * it, which keeps the two from both acting.
     */
    private BluetoothManager.OnBluetoothManagerDeviceConnectionListener mRebootListener;
    private String token;
    private String deviceTypeCodeEos;
    private int brandId;
    private String binaryName;
    /**
     * Second element of the service result; compared exactly with the device's reported firmware
     * version in installFirmware.
     */
    private String binaryVersion;


    private TextView mTxtTitle;
    private ProgressBar mIndeterminateProgressBar;
    private ProgressBar mProgessBar;
    private TextView mTxtPercent;
    private MainActivity mActivity;
    /**
     * Set in onResume and read later by checkBrandForVin, which runs only after the download chain
     * has started, so it is non-null by then.
     */
    private Brand brand;



    public static ConfigurationWizard08Fragment newInstance() {
        ConfigurationWizard08Fragment fragment = new ConfigurationWizard08Fragment();
        return fragment;
    }

    public ConfigurationWizard08Fragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View
        View view = inflater.inflate(R.layout.fragment_configuration_wizard_08, container, false);

        // Steps
        View steps = view.findViewById(R.id.configuration_wizard_steps_08);
        // The first child of the steps view holds the dots in order, so child i is dot i; a layout
        // with fewer than INDEX children would make getChildAt return null here.
        LinearLayout ll_step = (LinearLayout) ((ViewGroup)steps).getChildAt(0);
        for (int i=0; i<INDEX; i++) {
            ImageView iv = (ImageView) ll_step.getChildAt(i);
            iv.setImageResource(R.drawable.white_filled_dot);
        }
        // The current step's dot is looked up by id rather than by position, then filled as well.
        ImageView iv = (ImageView)steps.findViewById(R.id.imageView_dot_step08);
        iv.setImageResource(R.drawable.white_filled_dot);

        // Add click listeners for buttons in:
        Button button = (Button)view.findViewById(R.id.button_step08goBack);
        button.setOnClickListener(this);

        // Get layout elements
        mTxtTitle = (TextView)view.findViewById(R.id.txtTitle);
        mIndeterminateProgressBar = (ProgressBar)view.findViewById(R.id.indeterminate_progress_bar);
        mProgessBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mTxtPercent = (TextView)view.findViewById(R.id.txtPercent);

        // Reset progress bar
        mProgessBar.setProgress(0);
        // The label is reset together with the bar so a recreated view does not show the previous
        // percentage.
        mTxtPercent.setText("0%");


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        BluetoothManager.getInstance().disableAutoConnectFromDisconnectedDevices = false;
        // Back is disabled during transfers. onPause restores it and clears the connection
        // listener, which is set again here while the reboot wait is on.
        MainActivity.BACK_BUTTON_ENABLED = false;

        // The download and install flags are only ever set to true here, so after the first run a
        // resume does not restart the chain while a transfer is under way. They are never reset in
        // this class. A resume during the reboot wait listens again, and goes on if the device
        // came back while the fragment was paused.
        if((!FIRMWARE_DOWNLOAD_IN_PROGRESS) && !FIRMWARE_INSTALLATION_IN_PROGRESS) {
            brand = WizardManager.getWizardManager().getSelectedBrand();
            // With no brand selected nothing is set, neither progress flag included, so the next
            // resume tries again from the start.
            if (brand == null) return;

            // Token and access data
            token = Utility.getStoredToken();
            deviceTypeCodeEos = "T800";     // Hardcoded
            // Kept in a field because the retry dialog calls getFirmwareBinaryName again with the
            // same token, device type and brand.
            brandId = brand.brandId;

            // Start install firmware / map
            mTxtTitle.setText(getString(R.string.CONFIGURE_DOWNLOAD_FIRMWARE));

            // Check if missing data:
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(deviceTypeCodeEos)) return;  // check deviceTypeCodeEos

            getFirmwareBinaryName(token, deviceTypeCodeEos, brandId);            // First step: get firmware binary name
        } else if (mRebootListener != null) {
            BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(mRebootListener);
            BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();
            if (device != null && device.isConnected) mRebootListener.OnBluetoothManagerDeviceDidChangeConnectionStatus(true, device, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.BACK_BUTTON_ENABLED = true;
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        // Only the back button is routed here; the switch ignores any other view.
        switch (v.getId()) {
            case R.id.button_step08goBack:

                showCloseWizardDialog();


                break;

            default:
                break;
        }
    }

    // Get firmware binary name
    private void getFirmwareBinaryName(final String token, String deviceTypeCodeEos, int brandId) {
        BLEUtility.Log("Firmare update - deviceTypeCodeEos: " + deviceTypeCodeEos + " - brandId: " + brandId);

        // The listener expects a String[] holding the binary name at index 0 and the version at
        // index 1. A result of any other type, or an empty name, ends the callback without an
        // error dialog.
        Service.getInstance().apiGetFirmwareByDeviceTypeBrand(token, deviceTypeCodeEos, brandId, new ServiceOperation.OnServiceOperationListener() {
            @Override
            public void OnServiceOperationComplete(boolean success, String errorMessage, Object result) {
                if (success) {
                    if (result instanceof String[]) {
                        String[] binaryNameAndVersionArray = (String[]) result;
                        binaryName = binaryNameAndVersionArray[0];
                        binaryVersion = binaryNameAndVersionArray[1];

                        // Second step: get binary from label (binaryName)
                        if (!TextUtils.isEmpty(binaryName)) {
                            // binaryName and binaryVersion are stored in fields first because the
                            // retry dialog and installFirmware read them later.
                            downloadBinary(token, binaryName, "FRM");
                        }
                    }
                } else {
                    // Error
                    showErrorMessage(GET_FIRMWARE_BINARY_NAME, null, errorMessage);
                }
            }
        });
    }

    // Get firmware or map binary refeering to binaryName
    private void downloadBinary(final String token, String binaryName, final String binaryType) {
        // Set before the request so that a pause and resume during the download sees it and does
        // not start a second one.
        FIRMWARE_DOWNLOAD_IN_PROGRESS = true;

        BLEUtility.Log("Firmare update - binary name: " + binaryName);


        // The service receives the determinate bar and the percent label so it can show download
        // progress itself.
        Service.getInstance().apiDownloadBinary(token, binaryType, binaryName, mProgessBar, mTxtPercent, new ServiceOperation.OnServiceOperationListener() {
            @Override
            public void OnServiceOperationComplete(boolean success, String errorMessage, Object result) {
                // Hidden on every outcome, so the indeterminate bar never stays on over an error
                // dialog or the next step.
                mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
                if (success && result != null) {
                    byte[] data = (byte[])result;
                    if (data.length > 0) {
                        // Only "FRM" leads to the firmware upload; any other type goes to the map
                        // link.
                        if (binaryType == "FRM") {
                            // Third step: start firmware update
                            BLEUtility.Log("Firmware update - binary length: " + data.length);

                            // isAdded guards the calls below, which use getString and the
                            // activity, against a fragment already removed while the download ran.
                            if (isAdded()) {
                                Log.d(TAG, "Fragment still added to the Activity");
                                installFirmware(data);
                            }
                        }else{
                            if (isAdded()) {
                                Log.d(TAG, "Fragment still added to the Activity");
                                linkWithUpMap(data);
                            }
                        }
                    }else{
                        // A successful call that returns zero bytes is treated like a failed
                        // download and offers a retry.
                        Log.d("INSTALL MAP", "Empty binary file");

                        if (isAdded()) {
                            Log.d(TAG, "Fragment still added to the Activity");
                            showErrorMessage(DOWNLOAD_FIRMWARE_OR_MAP_BINARY, binaryType, errorMessage);
                        }
                    }
                } else {
                    Log.d("INSTALL MAP", "Error during binary download operation");

                    if (isAdded()) {
                        Log.d(TAG, "Fragment still added to the Activity");
                        showErrorMessage(DOWNLOAD_FIRMWARE_OR_MAP_BINARY, binaryType, errorMessage);
                    }
                }
            }
        });
    }

    // Install firmware loading the update over bluetooth
    private void installFirmware(byte[] firmwareData) {
        // Unlike the download flag, this one is set even when the upload is skipped, so a later
        // resume does not restart the chain.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        FIRMWARE_INSTALLATION_IN_PROGRESS = true;

        mTxtTitle.setText(getString(R.string.CONFIGURE_UPLOAD_FIRMWARE));

        // Reset on each call so a retry decides again from the device's current version.
        isSkippingFirmwareInstallation = false;

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null && currentDevice.firmwareVersion != null) {
            // An exact string match is needed; for example device "1.2" against binary "1.2.0"
            // does not skip.
            if (currentDevice.firmwareVersion.equals(binaryVersion)) {
                isSkippingFirmwareInstallation = true;
            }
        }

        // On a skip the wait method goes straight to reading the vehicle identifier, with no
        // reboot command and no timer.
        if (isSkippingFirmwareInstallation) {
            waitForDeviceRebootAndReadVehicleIdentifier();
            return;
        }

        // Upload progress arrives as a float from 0 to 100 through BLEDeviceRoutineProgress; a
        // successful upload leads to the reboot wait.
        if(currentDevice != null) {
            currentDevice.updateFirmware(firmwareData, new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineCompleted(boolean success, String message) {
                    if (success) {
                        Log.d("INSTALL FIRMWARE", "Consistent binary file");
                        waitForDeviceRebootAndReadVehicleIdentifier();
                    } else {
                        showFatalErrorMessage(message);
                    }
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress) {
                    // The cast truncates while the label rounds: 42.6 shows as 42 on the bar and
                    // "43%" in the text.
                    mProgessBar.setProgress((int)progress);
                    String progressString = String.format("%.0f", progress) + "%";
                    mTxtPercent.setText(progressString);
                }

                @Override
                public void BLEDeviceRoutineMessage(String message, boolean success) {

                }
            });
        }else{
            // Report ERROR: device not found
            showFatalErrorMessage(getString(R.string.DEVICE_DIALOGUE_FAIL));
        }
    }

    /**
     * The device is told to reboot and the fragment waits up to 60 seconds for it to reconnect.
     * The timer and the connection listener race, and whichever fires first clears mRebootListener
     * so the other does nothing.
     */
    private void waitForDeviceRebootAndReadVehicleIdentifier() {
        mTxtTitle.setText(getString(R.string.DEVICE_REBOOT));
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");

        // When the upload was skipped the device is not rebooted, so its identifier is read at
        // once.
        if (isSkippingFirmwareInstallation) {
            readVehicleIdentifier();
            return;
        }

        // Start timer
        long duration = 60000;
        // 120 ticks of 500 ms over the 60000 ms wait.
        long interval = 500;

        // The timer drives the progress display and, when the device has not reconnected in
        // time, ends the wait with an error. The next step is started by the reconnect listener
        // below.
        mCountDownTimer = new CountDownTimer(duration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The product is computed in long before the division, so it is truncated: 45000
                // ms left gives 15000*100/60000 = 25, and 59500 ms left gives 500*100/60000 = 0,
                // so the label shows "0%".
                float progress = (duration - millisUntilFinished) * 100 / duration;
                mProgessBar.setProgress((int)progress);
                String progressString = String.format("%.0f", progress) + "%";
                mTxtPercent.setText(progressString);
            }

            @Override
            public void onFinish() {
                // Device did not reboot
                mProgessBar.setProgress(100);
                mTxtPercent.setText("100%");
                // A null listener here means the device already reconnected, and the timeout must
                // not report a failure; isAdded skips the dialog once the fragment is gone.
                if (mRebootListener != null && isAdded()) {
                    BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
                    mRebootListener = null;
                    showFatalErrorMessage(getString(R.string.DEVICE_DIALOGUE_FAIL));
                }
            }
        }.start();

        // Reboot device and wait for connection
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        // With no current device no reboot is sent, but the listener and timer still run, so the
        // wait ends by timeout unless a device connects.
        if (currentDevice != null) {
            currentDevice.rebootDevice();
        }

        // The listener is set after the reboot command is issued. onPause clears it, so a
        // reconnect while the fragment is paused does not advance the wizard; onResume sets it again.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(mRebootListener = new BluetoothManager.OnBluetoothManagerDeviceConnectionListener() {
            @Override
            public void OnBluetoothManagerDeviceDidChangeConnectionStatus(boolean isConnected, BLEDevice device, String errorMessage) {
                // Disconnect events, such as the one the reboot itself causes, are ignored; only a
                // reconnect ends the wait.
                if (isConnected) {

                    BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
                    mRebootListener = null;
                    // Stop timer
                    if(mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    mProgessBar.setProgress(100);
                    mTxtPercent.setText("100%");

                    // Read Vehicle identifier
                    readVehicleIdentifier();
                }
            }
        });
    }

    /**
     * Reached after a reboot or a skipped upload, and again after each VIN dialog or VIN write, so
     * the checks below run every time the identifier is reread. Nothing happens when no device is
     * current.
     */
    private void readVehicleIdentifier() {
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");


        mTxtTitle.setText(getString(R.string.CONFIGURE_PERIPHERIAL_READ_MODEL));

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            // Launch read vehicle identifier command
            currentDevice.readVehicleIdentifier(new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineCompleted(boolean success, String errorMessage) {
                    if(success){

                        // VIN checks apply only to the brands chosen by checkBrandForVin; for any
                        // other brand a successful read goes straight to manual model selection.
                        if(checkBrandForVin()){

                            // An empty VIN or one of 17 zeros is handled as missing and sends the
                            // user to manual entry.
                            if( Utility.isStringEmpty(currentDevice.vehicleVIN) || currentDevice.vehicleVIN.contentEquals("00000000000000000")){

                                insertManualVin();
                                return;
                            }
                            // A VIN with the wrong length, prefix or tail also goes to manual
                            // entry instead of failing.
                            if(! checkCorrectCharacters(currentDevice.vehicleVIN)){

                                insertManualVin();
                                return;
                            }


                            // vinUserInserted is null until the user submits a VIN, so this
                            // comparison only happens on the reread after a write. If the device
                            // then reports a different VIN, the wizard moves to the error section.
                            if(!Utility.isStringEmpty(vinUserInserted) && !currentDevice.vehicleVIN.contentEquals(vinUserInserted)){
                                alphaError();
                                return;
                            }
                        }

                        mActivity.changeAppSection(R.string.tag_fragment_model_manual_selection, null, null, null);
                    }else {
                        // Report ERROR: could not read vehicle identifier
                        showFatalErrorMessage(errorMessage);
                    }
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress) {

                }

                @Override
                public void BLEDeviceRoutineMessage(String message, boolean success) {

                }
            });
        }
    }

    private void linkWithUpMap(byte[] upMapData) {
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        // Unlike the firmware path this does not set FIRMWARE_INSTALLATION_IN_PROGRESS; the true
        // passed to updateMap asks for linked mode.
        mTxtTitle.setText(getString(R.string.MAP_LINK));
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");

        // Install up.map LINKED mode

        BluetoothManager.getInstance().getCurrentDevice().updateMap(upMapData, true, new BLEDevice.OnBLEDeviceRoutineListener() {

            @Override
            public void BLEDeviceRoutineProgress(float progress) {
                mProgessBar.setProgress((int)progress);
                String progressString = String.format("%.0f", progress) + "%";
                mTxtPercent.setText(progressString);
            }

            @Override
            public void BLEDeviceRoutineMessage(String message, boolean success) {

            }

            @Override
            public void BLEDeviceRoutineCompleted(boolean success, String errorMessage) {
                if (success) {
                    // A successful map install moves on to wizard step 09.
                    mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_09, null, null, null);
                } else {
                    // Report ERROR
                    showErrorMessage(GET_ORIGINAL_MAP_BINARY_NAME, null, errorMessage);
                }
            }
        });
    }

    // Generic error message (retry or closes the configuration process)
    private void showErrorMessage(final int action, final String binaryType, String errorMessage) {
        // Builds a two-button dialog: retry restarts the step named by action, and abort returns
        // to step 01. binaryType is read only for the download action.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        final SweetAlertDialog errorDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.dialog_error_generic_title))
                .setContentText(errorMessage)
                .setCancelText(getString(R.string.dialog_error_generic_abort))
                .setConfirmText(getString(R.string.dialog_error_generic_retry));
        errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                errorDialog.dismissWithAnimation();
                // Only GET_FIRMWARE_BINARY_NAME and DOWNLOAD_FIRMWARE_OR_MAP_BINARY restart a
                // step; for any other action the confirm button just closes the dialog.
                switch (action) {
                    case GET_FIRMWARE_BINARY_NAME :
                        getFirmwareBinaryName(token, deviceTypeCodeEos, brandId);
                        break;
                    case DOWNLOAD_FIRMWARE_OR_MAP_BINARY :
                        // The retry reuses the binaryName stored by the last successful name
                        // lookup rather than asking the service again.
                        if (binaryType.equals("FRM")) {
                            downloadBinary(token, binaryName, "FRM");
                        }else if (binaryType.equals("MAP")) {
                            downloadBinary(token, binaryName, "MAP");
                        }
                        break;
                }
            }
        });

        errorDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                errorDialog.dismissWithAnimation();
                // runOnUiThread runs the section change at once when already on the UI thread and
                // posts it otherwise.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);
                    }
                });
            }
        });

        errorDialog.show();
    }

    // Fatal error message (close the configuration process)
    private void showFatalErrorMessage(String errorMessage) {
        // Unlike showErrorMessage it offers no retry; its single button always returns the wizard
        // to step 01.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        if (mActivity != null) {
            // The dialog is built inside runOnUiThread so this method can be called from BLE
            // callbacks without knowing their thread. If mActivity is null no dialog is shown.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SweetAlertDialog errorDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.dialog_error_generic_title))
                            .setContentText(errorMessage)
                            .setConfirmText(getString(R.string.dialog_error_generic_abort));
                    errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            errorDialog.dismiss();

                            mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);

                        }
                    });

                    errorDialog.show();
                }
            });
        }
    }
    /**
     * Compares brand.codeEOS with two fixed codes, ignoring case; only these brands get the VIN
     * checks in readVehicleIdentifier.
     */
    private boolean checkBrandForVin(){

        if(brand.codeEOS.equalsIgnoreCase("000003") || brand.codeEOS.equalsIgnoreCase("000010"))
            return true;
        else
            return false;
    }


    /**
     * Uppercased VIN last sent to the device; readVehicleIdentifier compares the reread VIN with
     * it.
     */
    private String vinUserInserted;




    /**
     * Shows two inputs, a VIN and its confirmation, in a dialog the user cannot dismiss without a
     * button. Cancel goes to notInsertedVin, and Insert validates and may write the VIN.
     */
    private void insertManualVin(){
        // Il VIN non è presente o non corretto




        AlertDialog.Builder alertVin = new AlertDialog.Builder(mActivity);
        LinearLayout layoutVertical = new LinearLayout(mActivity);

        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutVertical.setOrientation(LinearLayout.VERTICAL);
        layoutVertical.setLayoutParams(layoutParams);
        layoutVertical.setGravity(Gravity.CLIP_VERTICAL);
        layoutVertical.setPadding(2, 2, 2, 2);

        // Both fields get the same red highlight and cursor; setCursorColor does nothing visible
        // if its reflection fails.
        final EditText textinput1 = new EditText(mActivity);
        textinput1.setHint(R.string.check_vin_alert_input_placeholder);
        textinput1.setPadding(40,40,40,20);
        textinput1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textinput1.setTextSize(18);
        textinput1.setHighlightColor(getResources().getColor(R.color.footer_label_red));
        setCursorColor(textinput1,getResources().getColor(R.color.footer_label_red));

        final EditText textinput2 = new EditText(mActivity);
        textinput2.setHint(R.string.check_vin_alert_input_placeholder);
        textinput2.setPadding(40,40,40,20);
        textinput2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textinput2.setTextSize(18);
        textinput2.setHighlightColor(getResources().getColor(R.color.footer_label_red));
        setCursorColor(textinput2,getResources().getColor(R.color.footer_label_red));


        // One LayoutParams object is shared by both fields, so both get the same 5 px bottom
        // margin.
        int margin = 5;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = margin;
        layoutVertical.addView(textinput1,params);
        layoutVertical.addView(textinput2,params);

        alertVin.setView(layoutVertical);
        alertVin.setTitle(R.string.check_vin_alert_title);
        alertVin.setCancelable(false);
        alertVin.setNegativeButton(R.string.check_vin_alert_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                notInsertedVin();
            }
        });
        alertVin.setPositiveButton(R.string.check_vin_alert_insert_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String vin1         = textinput1.getText().toString();
                String vin2         = textinput2.getText().toString();

                // Only the first field's length is checked; the second must then match it exactly,
                // case included, so "abc…" and "ABC…" count as different.
                if(vin1.length() != 17) {


                    insertVinNotCorrect();

                }else{

                    // The match is checked before uppercasing, which sendVinToT800 does
                    // afterwards.
                    if (vin1.contentEquals(vin2))
                        sendVinToT800(vin1);
                    else
                        insertDifferentVin();
                }

            }
        });

        AlertDialog inputDialog = alertVin.create();



        // If showing the dialog throws, the length-error dialog is tried instead; its OK button
        // rereads the identifier, which can open this dialog again.
        try{
            inputDialog.show();
        }catch (Exception e){
            e.printStackTrace();


            insertVinNotCorrect();
        }
    }


    /**
     * Tells the user the VIN is not valid, and its OK button rereads the identifier, so the checks
     * in readVehicleIdentifier decide whether manual entry opens again.
     */
    private void insertVinNotCorrect(){

        AlertDialog.Builder alertVinNotCorrect = new AlertDialog.Builder(mActivity);
        alertVinNotCorrect.setTitle(R.string.check_vin_alert_title);
        alertVinNotCorrect.setMessage(R.string.check_vin_alert_message_error_lenght);
        alertVinNotCorrect.setCancelable(false);

        alertVinNotCorrect.setPositiveButton(R.string.check_vin_alert_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                readVehicleIdentifier();

            }
        });
        AlertDialog inputDialog = alertVinNotCorrect.create();
        try{
            inputDialog.show();
        }catch (Exception e){
            e.printStackTrace();


            // Nothing can be shown when this fails (the window is gone), so it does not call
            // itself again.
        }
    }

    /**
     * Shown when the two entries differ; OK rereads the identifier, which reopens manual entry as
     * long as the device VIN still fails the checks.
     */
    private void insertDifferentVin(){

        AlertDialog.Builder alertVinNotEqual = new AlertDialog.Builder(mActivity);
        alertVinNotEqual.setTitle(R.string.check_vin_alert_title);
        alertVinNotEqual.setMessage(R.string.check_vin_alert_message_error_not_equal);
        alertVinNotEqual.setCancelable(false);

        alertVinNotEqual.setPositiveButton(R.string.check_vin_alert_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                readVehicleIdentifier();
            }
        });
        AlertDialog inputDialog = alertVinNotEqual.create();
        try{
            inputDialog.show();
        }catch (Exception e){
            e.printStackTrace();


            insertVinNotCorrect();
        }
    }

    /**
     * Shown after the user refuses to enter a VIN; the flow cannot go on without one, so OK ends
     * the setup.
     */
    private void notInsertedVin(){

        AlertDialog.Builder alertVinNotInserted = new AlertDialog.Builder(mActivity);
        alertVinNotInserted.setTitle(R.string.check_vin_alert_title);
        alertVinNotInserted.setMessage(R.string.check_vin_alert_message_error_empty);
        alertVinNotInserted.setCancelable(false);


        alertVinNotInserted.setPositiveButton(R.string.check_vin_alert_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The device is disconnected before the wizard goes back to step 01.
                BluetoothManager.getInstance().disconnectConnectedDevice(null,false);

                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);

            }
        });

        AlertDialog inputDialog = alertVinNotInserted.create();
        try{
            inputDialog.show();
        }catch (Exception e){
            e.printStackTrace();


            insertVinNotCorrect();
        }
    }

    /**
     * Writes the user's VIN to the device and then rereads the identifier to confirm it. The
     * indeterminate bar stays visible until the reread's result leads to another screen or dialog.
     */
    private void sendVinToT800(String vinNumber){
        mIndeterminateProgressBar.setVisibility(View.VISIBLE);

        // Stored uppercased, so the later comparison in readVehicleIdentifier expects the device
        // to report it in upper case.
        vinUserInserted = vinNumber.toUpperCase();

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        // A 17-character ASCII VIN becomes 17 bytes in UTF-8.
        byte[] commandData      = vinUserInserted.getBytes(Charset.forName("UTF-8"));
        BLEUtility.convertByteArrayToString(commandData);
        // On success the reread goes through the same checks, including the match against
        // vinUserInserted; on failure the wizard goes to the error section.
        currentDevice.updateVINWithData(commandData, new BLEDevice.OnBLEDeviceUpdateVINListener() {
            @Override
            public void BLEDeviceUpdateVINComleted(boolean success) {

                if(success){

                    readVehicleIdentifier();
                }else{

                    mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
                    alphaError();
                }
            }

        });
    }



    /**
     * Accepts a VIN only if it has exactly 17 characters, starts with "YAM" or "JYA", and its last
     * nine characters are not all zeros.
     */
    private boolean checkCorrectCharacters(String vin){

        boolean result = false;

        // Checked first so that the substring calls below cannot run past the end of a shorter
        // string.
        if( vin.length() != 17 ) return false;



        // substring(8) takes the nine characters at positions 8 to 16; for example
        // "JYA12345000000000" has an all-zero tail and is rejected.
        String VIN_R = vin.substring(0,3);
        String VIN_B = vin.substring(8);


        // The prefix match is case-sensitive, so "yam…" fails.
        if( ( VIN_R.contentEquals("YAM") || VIN_R.contentEquals("JYA") ) && !VIN_B.contentEquals("000000000") )
            result = true;


        return result;
    }

    /**
     * Moves the wizard to the error section; used when the device VIN does not match what the user
     * entered or the VIN write fails.
     */
    private void alphaError(){
        mActivity.changeAppSection(R.string.tag_fragment_configuration_alpha_error, null, null, null);
    }

    /**
     * Recolours the text cursor through reflection on private TextView fields. Any exception, such
     * as a missing field on a given Android version, is swallowed and the cursor keeps its default
     * look.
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
            // SRC_IN keeps the drawable's shape and replaces its colour with the given one.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // The editor field takes an array; the same tinted drawable fills both slots.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }

    }

}
