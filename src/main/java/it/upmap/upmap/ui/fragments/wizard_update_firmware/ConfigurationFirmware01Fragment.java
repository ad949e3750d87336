/*
 * First step of the firmware update wizard, with a forward and a back button. Forward asks Service
 * whether the firmware fits the motorcycle held by WizardManager. If it does, the battery level is
 * read from the connected BLE device and handed to MainActivity, which decides the next section;
 * if not, an error dialog is chosen from the check's error code. While resumed with Bluetooth
 * available, the fragment is the navigation manager's listener, so the back icon, like the back
 * button, opens the close-wizard dialog.
 */
package it.upmap.upmap.ui.fragments.wizard_update_firmware;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.FragmentNavigationManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

public class ConfigurationFirmware01Fragment extends BaseNavigationFragment implements View.OnClickListener, FragmentNavigationManager.OnBackIconPressed {
    // TAG & INFO
    private static final String TAG = ConfigurationFirmware01Fragment.class.getSimpleName();

    /**
     * Log tag shared by the compatibility-check messages in manageFirmwareOperation.
     */
    private static final String TAG_UPDATE = "Update";

    private MainActivity mActivity;

    private static final int INDEX = 1;

    public static ConfigurationFirmware01Fragment newInstance() {
        ConfigurationFirmware01Fragment fragment = new ConfigurationFirmware01Fragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // before the wizard section is set.
        this.mActivity = (MainActivity)getActivity();
        this.mActivity.setCurrentAppSection(MainActivity.AppSection.INSTALL_FW);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware_wizard_01, container, false);
        Button goBackButton = (Button) view.findViewById(R.id.button_goBack);

        Button goForwardButton = (Button) view.findViewById(R.id.button_goForward);
        goForwardButton.setOnClickListener(this);

        goBackButton.setOnClickListener(this);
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
        // The back-icon listener is only registered when Bluetooth is available; otherwise the
        // user gets the Bluetooth dialog and back-icon presses are not routed to alertUser.
        if (BluetoothManager.getInstance().isBluetoothAvailable()) {
            this.mFragmentNavigationManager.setListener(this);
        } else {
            if (mActivity != null) {
                BluetoothManager.getInstance().showDialogBtNotAvailable(mActivity);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so back-icon presses after pause no longer reach this fragment, then calls
        // the battery routine with null in place of the listener that manageFirmwareOperation
        // supplies.
        this.mFragmentNavigationManager.setListener(null);
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            currentDevice.readBatteryLevelRoutine(null);
        }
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
        // Puts the navigation bar's right button image back when this step leaves the activity.
        this.mFragmentNavigationManager.showRightButtonImage();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_goForward:
                // The compatibility check runs against the motorcycle device stored earlier in
                // WizardManager, not against anything read on this screen.
                MotorcycleDevice motorcycleDeviceToUpdate = WizardManager.getWizardManager().getMotorcycleDeviceToUpdate();
                CompatibilityCheck compatibilityCheck = Service.getInstance().firmwareIsCompatibleWithCurrentMotorcycle(motorcycleDeviceToUpdate);
                this.manageFirmwareOperation(compatibilityCheck);
                break;
            case R.id.button_goBack:
                this.showCloseWizardDialog();
                break;
            default:
                break;

        }
    }

    /**
     * A null check result does nothing. On success the next step needs a current device that is
     * also connected; if either test fails nothing happens and the user stays on this screen.
     */
    public void manageFirmwareOperation(CompatibilityCheck compatibilityCheck) {
        Log.d(TAG_UPDATE, "Manage compatibility check result for firmware");
        if (compatibilityCheck != null) {
            boolean shouldProceedUpdateOperation = compatibilityCheck.isCheckSuccessfullyCompleted();
            Log.d(TAG_UPDATE, "Compatibility check result for firmware: " + shouldProceedUpdateOperation);
            if (shouldProceedUpdateOperation) {
                BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
                if (currentDevice != null && currentDevice.isConnected) {
                    Log.d(TAG_UPDATE, "Current BLEDevice not null & connected");
                    currentDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                        @Override
                        public void BLEDeviceSingleReadBatteryLevel(long batteryLevel) {
                            // The raw reading is divided by 1000 as a float, e.g. 12600 becomes
                            // 12.6, before the activity checks it and picks the next section.
                            MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus((float) batteryLevel / 1000);
                            mActivity.checkBatteryLevelAndChangeSection();
                        }
                    });
                }
            } else {
                int errorCode = compatibilityCheck.getErrorCode();
                // The texts start empty, so an error code matching neither case still opens the
                // dialog, but with blank title, content and button.
                String dialogTitle = "", dialogContent = "", dialogAbort = "";
                switch (errorCode) {
                    case CompatibilityCheck.WRAPPER_NOT_CONSISTENT: {
                        dialogTitle = getString(R.string.dialog_error_wrapper_firmware_title);
                        dialogContent = getString(R.string.dialog_error_wrapper_firmware_content);
                        dialogAbort = getString(R.string.dialog_error_wrapper_firmware_abort);
                        break;
                    }
                    case CompatibilityCheck.MAP_NOT_COMPATIBLE: {
                        dialogTitle = getString(R.string.dialog_error_incompatible_firmware_title);
                        dialogContent = getString(R.string.dialog_error_incompatible_firmware_content);
                        dialogAbort = getString(R.string.dialog_error_incompatible_firmware_abort);
                        break;
                    }
                }

                this.showErrorMessage(dialogTitle, dialogContent, dialogAbort);

            }
        }
    }

    /**
     * Called through FragmentNavigationManager.OnBackIconPressed once onResume has registered this
     * fragment; it gives the back icon the same effect as the back button.
     */
    @Override
    public void alertUser() {
        this.showCloseWizardDialog();
    }
}
