/*
 * Second wizard step: downloads the firmware binary named in the wizard's temporary bundle,
 * uploads it to the current BLE device and then waits for the device to reboot before showing step
 * 3. onCreate takes the binary name and stored token. onCreateView starts the download at most
 * once; its callback passes the bytes to updateFirmware, whose success callback calls
 * waitForDeviceReboot. That method races a 60-second countdown against a reconnection listener,
 * and whichever fires first moves to step 3 and stops the other. Any failure opens an error dialog
 * that sends the user back to step 1, and the back button stays disabled while this step is
 * resumed.
 */
package it.upmap.upmap.ui.fragments.wizard_update_firmware;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.WizardManager;

public class ConfigurationFirmware02Fragment extends BaseNavigationFragment implements View.OnClickListener {
    // TAG & INFO
    private static final String TAG = ConfigurationFirmware02Fragment.class.getSimpleName();

    /**
     * Instance flags: the download flag is set just before the API call and cleared on failure,
     * and the installation flag is set once non-empty bytes arrive. They keep a rebuilt view of
     * the same instance from starting another download.
     */
    private boolean FIRMWARE_DOWNLOAD_IN_PROGRESS = false;
    private boolean FIRMWARE_INSTALLATION_IN_PROGRESS = false;
    /**
     * When true, updateFirmware skips the BLE upload and goes straight to the reboot wait; nothing
     * shown sets it.
     */
    private boolean DEBUG_SKIP_INSTALLATIONN = false;

    private String mBinaryName;
    private String mToken;

    private ProgressBar mIndeterminateProgressBar, mProgessBar;
    private TextView mTxtPercent, mTxtTitle;
    private MainActivity mActivity;
    private CountDownTimer mCountDownTimer;
    /**
     * Kept so onDestroy can tell whether the BluetoothManager listener is still this fragment's
     * reboot listener before clearing it.
     */
    private BluetoothManager.OnBluetoothManagerDeviceConnectionListener mRebootListener;

    public static ConfigurationFirmware02Fragment newInstance() {
        ConfigurationFirmware02Fragment fragment = new ConfigurationFirmware02Fragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
        // Recupera il BUNDLE temporaneo del wizard
        Bundle temporaryBundle = WizardManager.getWizardManager().getTemporaryBundle();
        // A missing "bundle_binary_name" entry leaves mBinaryName null, which onCreateView reports
        // as the empty-name error.
        if (temporaryBundle != null && temporaryBundle.size() > 0) {
            try {
                mBinaryName = temporaryBundle.getString("bundle_binary_name");
                Log.d("ConfigFirm02", mBinaryName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // The bundle is consumed here, so a later creation of this step finds no binary name.
        WizardManager.getWizardManager().setTemporaryBundle(null);
        mToken = Utility.getStoredToken();
        this.mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_wizard_02, container, false);
        Button goBackButton = (Button) view.findViewById(R.id.button_goBack);
        goBackButton.setOnClickListener(this);
        mIndeterminateProgressBar = (ProgressBar) view.findViewById(R.id.indeterminate_progress_bar);
        mProgessBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTxtPercent = (TextView) view.findViewById(R.id.txtPercent);
        mTxtTitle = (TextView) view.findViewById(R.id.txtTitle);

        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");
        mTxtTitle.setText(getString(R.string.CONFIGURE_DOWNLOAD_FIRMWARE));

        if (!FIRMWARE_DOWNLOAD_IN_PROGRESS && !FIRMWARE_INSTALLATION_IN_PROGRESS) {
            Log.d("ConfigFirm02", String.valueOf(FIRMWARE_DOWNLOAD_IN_PROGRESS));
            Log.d("ConfigFirm02", String.valueOf(FIRMWARE_INSTALLATION_IN_PROGRESS));
            // The base-class flag is set before the download starts, so a later call finds it set
            // and starts nothing.
            if (!isConfigFir02FragmentAlreadyCalled()) {
                setConfigFir02FragmentAlreadyCalled(true);
                if (!TextUtils.isEmpty(mBinaryName)) {
                    Log.d("ConfigFirm02", "Consistent binary name: " + mBinaryName);
                    FIRMWARE_DOWNLOAD_IN_PROGRESS = true;
                    // The progress bar and percent text are passed in so the download can drive
                    // them itself; the callback below only takes over once it ends.
                    Service.getInstance().apiDownloadBinary(mToken, "FRM", mBinaryName, mProgessBar, mTxtPercent, new ServiceOperation.OnServiceOperationListener() {
                        @Override
                        public void OnServiceOperationComplete(boolean result, String errorMessage, Object data) {
                            // Hidden in every outcome, since the callback ends the indeterminate
                            // download phase whether it succeeded or not.
                            mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
                            if (result && data != null) {
                                byte[] binaryArray = (byte[]) data;
                                if (binaryArray.length > 0) {
                                    FIRMWARE_INSTALLATION_IN_PROGRESS = true;
                                    // The callback can arrive after the fragment has left its
                                    // activity; getString and the views in updateFirmware and
                                    // showErrorMessage need an attached fragment, hence each
                                    // isAdded check.
                                    if (isAdded()) {
                                        Log.d(TAG, "Fragment still added to the Activity");
                                        updateFirmware(binaryArray);
                                    }
                                } else {
                                    Log.d("INSTALL FIRMWARE", "Empty binary file");
                                    if (isAdded()) {
                                        Log.d(TAG, "Fragment still added to the Activity");
                                        showErrorMessage(errorMessage);
                                    }
                                }
                            } else {
                                FIRMWARE_DOWNLOAD_IN_PROGRESS = false;
                                Log.d("INSTALL FIRMWARE", "Error during binary download operation");
                                if (isAdded()) {
                                    Log.d(TAG, "Fragment still added to the Activity");
                                    showErrorMessage(errorMessage);
                                }
                            }
                        }
                    });
                } else {
                    // Errore: nome del binario vuoto oppure null
                    Log.d("INSTALL FIRMWARE", "Binary name is empty");
                    FIRMWARE_DOWNLOAD_IN_PROGRESS = false;
                    // A null message makes showErrorMessage fall back to the generic firmware
                    // error text.
                    this.showErrorMessage(null);
                }
            }
        }

        return view;
    }

    private void showErrorMessage(String msg) {
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);

        // Null or empty messages both get the generic content string, so the dialog never shows
        // blank content.
        if (Utility.isStringEmpty(msg)) {
            msg = getString(R.string.dialog_error_firmware_content);
        }

        final SweetAlertDialog errorDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
        errorDialog.setTitleText(getString(R.string.dialog_error_firmware_title))
                .setContentText(msg)
                .setConfirmText(getString(R.string.dialog_error_firmware_abort));
        errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {

                // Re-fetches the activity in case the field is null when the dialog is confirmed.
                if (mActivity == null)
                    mActivity = (MainActivity) getActivity();

                // The section change is posted to the main looper, so it runs on a later
                // main-thread turn after the dismiss animation has begun, not inside the click.
                Handler handler = new Handler(getContext().getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Confirming any error dialog sends the wizard back to step 1.
                        mActivity.changeAppSection(R.string.tag_fragment_update_firmware_01, null, null, null);
                    }
                };
                errorDialog.dismissWithAnimation();
                handler.post(runnable);
            }
        });
        errorDialog.show();
    }

    private void updateFirmware(byte[] binaryArray) {

        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        mTxtTitle.setText(getString(R.string.CONFIGURE_UPLOAD_FIRMWARE));


        // Procedimento per l'installazione vera e propria del binario tramite BLE
        if (DEBUG_SKIP_INSTALLATIONN) {
            this.waitForDeviceReboot();
        } else {
            if (currentDevice != null) {
                final String percentageSymbol = "%";
                // Upload progress arrives as a float from 0 to 100. The bar truncates and the text
                // rounds, e.g. 42.6 shows bar 42 and "43%".
                currentDevice.updateFirmware(binaryArray, new BLEDevice.OnBLEDeviceRoutineListener() {
                    @Override
                    public void BLEDeviceRoutineCompleted(boolean result, String errorMessage) {
                        if (result) {
                            waitForDeviceReboot();
                        } else {
                            showErrorMessage(errorMessage);
                        }
                    }

                    @Override
                    public void BLEDeviceRoutineProgress(float progress) {
                        mProgessBar.setProgress((int) progress);
                        String txtProgress = String.format("%.0f", progress) + percentageSymbol;
                        mTxtPercent.setText(txtProgress);
                    }

                    @Override
                    public void BLEDeviceRoutineMessage(String message, boolean isEndMessage) {

                    }
                });
            } else {
                // With no current device there is nothing to flash, so the generic error is shown.
                showErrorMessage(null);
            }
        }
    }

    private void waitForDeviceReboot() {
        // 1) NOTIFICAZIONE ALL'UTENTE DELLA FASE DI REBOOT
        mTxtTitle.setText(getString(R.string.DEVICE_REBOOT));

        // Reset progress bar for DFU process
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");

        final long MILLIS_IN_SECOND = 1000;
        final long TIME_TO_REBOOT_MILLIS = 60 * MILLIS_IN_SECOND;

        // Counts down 60 000 ms and ticks every 500 ms, driving the bar from 0 toward 100 while
        // the device restarts.
        mCountDownTimer = new CountDownTimer(TIME_TO_REBOOT_MILLIS, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Long arithmetic truncates before the float conversion, e.g. 15 000 ms left gives
                // (60000 − 15000) · 100 / 60000 = 75.
                float progress = (TIME_TO_REBOOT_MILLIS - millisUntilFinished) * 100L / TIME_TO_REBOOT_MILLIS;
                mProgessBar.setProgress((int)progress);
                String txtProgress = String.format("%.0f", progress) + "%";
                mTxtPercent.setText(txtProgress);
            }

            @Override
            public void onFinish() {
                mProgessBar.setProgress(100);
                mTxtPercent.setText("100%");
                // When the wait runs out the wizard moves on to step 3 even without a
                // reconnection, and stops waiting for one.
                BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
                mRebootListener = null;
                replaceFragment(ConfigurationFirmware03Fragment.newInstance());
            }
        }.start();

        // 2) RILEVARE DISCONNESSIONE / RICONNESSIONE
        final BLEDevice currentBLEDevice = BluetoothManager.getInstance().getCurrentDevice();
        // The reboot is requested after the countdown has started, so the timer spans the whole
        // restart.
        if (currentBLEDevice != null) {
            // Device reboot
            currentBLEDevice.rebootDevice();
        }

        // Wait for reconnection callback
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(mRebootListener = new BluetoothManager.OnBluetoothManagerDeviceConnectionListener() {
            @Override
            public void OnBluetoothManagerDeviceDidChangeConnectionStatus(boolean isDeviceConnected, BLEDevice currentBLEDevice, String errorMessage) {
                // Only connection events act; a disconnect reported while the device goes down is
                // ignored. The same listener object is stored in mRebootListener by the assignment
                // in the call.
                if (isDeviceConnected) {
                    BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
                    mRebootListener = null;
                    // Cancelling stops onFinish from replacing the fragment a second time after
                    // the reconnection has already done it.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    mProgessBar.setProgress(100);
                    mTxtPercent.setText("100%");
                    replaceFragment(ConfigurationFirmware03Fragment.newInstance());
                }
            }
        });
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
        // Back is disabled globally and its icon hidden only while this step is resumed; onPause
        // restores both, so leaving the screen by any path re-enables them.
        MainActivity.BACK_BUTTON_ENABLED = false;
        this.mFragmentNavigationManager.hideLeftButtonImage();
        // HIDE THE BACK BUTTON
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.BACK_BUTTON_ENABLED = true;
        this.mFragmentNavigationManager.showLeftButtonImage();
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
        // Stops the reboot countdown and the reconnection wait (unless a screen shown since has
        // set its own listener), so neither can replace fragments after this one is gone.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        if (mRebootListener != null && BluetoothManager.getInstance().getOnBluetoothManagerDeviceConnectionListener() == mRebootListener)
            BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_goForward:
                mActivity.changeAppSection(R.string.tag_fragment_update_firmware_03, null, null, null);
                break;

            case R.id.button_goBack:
                this.showCloseWizardDialog();
                break;
            default:
                break;

        }
    }
}
