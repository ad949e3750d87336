/*
 * First step of the original-map wizard: on Forward it gates progress on a single battery reading
 * from the connected BLE device. In the DOWNLOAD_ORIGINAL_MAP wizard it goes straight to that
 * reading. Otherwise it first runs the service compatibility check on the WizardManager's mapping,
 * and a failed check shows an error dialog instead. The reading is scaled by 1/1000, stored in
 * MotorcycleBatteryManager, and MainActivity decides whether to move on. While resumed with
 * Bluetooth available the fragment receives back-icon presses, which open the same close-wizard
 * dialog as the Back button; onPause withdraws both that listener and the pending battery
 * listener.
 */
package it.upmap.upmap.ui.fragments.wizard_download_original_map;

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
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Configuration wizard for downloading the original map
 * Step 1: Compatibility check
 */

public class ConfigurationDownloadOriginalMap01Fragment extends BaseNavigationFragment implements
        View.OnClickListener,
        FragmentNavigationManager.OnBackIconPressed
{
    /**
     * Log tag used by every Log.d call in this fragment.
     */
    private static final String TAG_UPDATE                                      = "ConfigurationDownloadOriginalMap01Fragment";
    /**
     * Set once in onCreate and then used by the battery callbacks to ask the activity to change
     * section.
     */
    private MainActivity                                    mActivity;

    // Constructor with args
    public static ConfigurationDownloadOriginalMap01Fragment newInstance(Bundle bundle)
    {
        ConfigurationDownloadOriginalMap01Fragment fragment   = new ConfigurationDownloadOriginalMap01Fragment();

        fragment.setArguments(bundle);

        return fragment;
    }

    // LifeCycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        this.mActivity      = (MainActivity) getActivity();
        this.mActivity.setCurrentAppSection(MainActivity.AppSection.DOWNLOAD_ORIGINAL_MAP);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate this fragment layout
        View fragmentView = inflater.inflate(R.layout.fragment_configuration_download_original_map01, container, false);

        // Buttons
        Button goBackBtn = (Button) fragmentView.findViewById(R.id.button_goBack);
        Button goForwardBtn = (Button) fragmentView.findViewById(R.id.button_goForward);
        goForwardBtn.setOnClickListener(this);
        goBackBtn.setOnClickListener(this);


        return fragmentView;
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

        // The fragment registers for back-icon presses only when Bluetooth is available; otherwise
        // the not-available dialog is shown and alertUser is never called for this resume.
        if (BluetoothManager.getInstance().isBluetoothAvailable()) {
            mFragmentNavigationManager.setListener(this);
        } else {
            if (this.mActivity != null) BluetoothManager.getInstance().showDialogBtNotAvailable(this.mActivity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters so back-icon presses stop reaching alertUser once the fragment is no longer
        // in the foreground.
        mFragmentNavigationManager.setListener(null);

        // Reset battery read routine
        BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();
        if (device != null) {
            // Passing null replaces any battery listener installed by the Forward button, so a
            // reading that completes later is not delivered to this fragment.
            device.readBatteryLevelRoutine(null);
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Shows the navigation bar's right button image again when the fragment is detached.
        mFragmentNavigationManager.showRightButtonImage();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_goBack:
                // Show alert dialog and remove wizard if OK is pressed
                showCloseWizardDialog();
                break;
            case R.id.button_goForward:
                // First check wizard type:
                WizardManager.Wizard currentWizard = WizardManager.getWizardManager().getCurrentWizard();
                // Restoring the original map skips the compatibility check, because there is no
                // WizardManager mapping to compare.
                if (currentWizard == WizardManager.Wizard.DOWNLOAD_ORIGINAL_MAP){
                    Log.d(TAG_UPDATE, "Original map to restore. Avoid compatibility check");
                    // We need only to read the current battery level before open next fragment
                    BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();

                    // With no current device, or one that is not connected, Forward does nothing
                    // visible.
                    if (bleDevice != null && bleDevice.isConnected){
                        Log.d(TAG_UPDATE, "Current BLEDevice not null & connected");
                        // The callback divides the raw reading by 1000f before storing it, e.g.
                        // 12600 becomes 12.6f; the activity then checks that stored level to
                        // decide whether to advance.
                        bleDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                            @Override
                            public void BLEDeviceSingleReadBatteryLevel(long newSingleReadBatteryValue) {
                                // Update motorcycle model & manager
                                MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus(newSingleReadBatteryValue / 1000f);
                                // Go next section if battery is ok
                                mActivity.checkBatteryLevelAndChangeSection();
                            }
                        });
                    }
                } else {
                    Log.d(TAG_UPDATE, "Not original map to restore");
                    AssociatedMapping mappingToUpdate = WizardManager.getWizardManager().getMappingToUpdate();
                    // The result may be null; manageMapOperation then does nothing.
                    CompatibilityCheck mapCompatibility = Service.getInstance().mapIsCompatibleWithCurrentMotorcycle(mappingToUpdate);
                    // Handle result
                    manageMapOperation(mapCompatibility);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void alertUser() {
        // Called by the navigation manager when the back icon is pressed while this fragment is
        // registered.
        showCloseWizardDialog();
    }

    // Private methods

    private void manageMapOperation(CompatibilityCheck mapCompatibility){
        Log.d(TAG_UPDATE, "Manage compatibility check result for mapping");
        // A null check result is ignored, so the click has no effect.
        if (mapCompatibility != null) {
            boolean result = mapCompatibility.isCheckSuccessfullyCompleted();
            Log.d(TAG_UPDATE, "Compatibility check result for mapping: " + result);
            if (result){
                // We need only to read the current battery level before open next fragment
                BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();

                // Same single battery read as the original-map path; a missing or disconnected
                // device leaves the user on this step.
                if (bleDevice != null && bleDevice.isConnected){
                    Log.d(TAG_UPDATE, "Current BLEDevice not null & connected");
                    bleDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                        @Override
                        public void BLEDeviceSingleReadBatteryLevel(long newSingleReadBatteryValue) {
                            // Update motorcycle model & manager
                            MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus(newSingleReadBatteryValue / 1000f);
                            // Go next section if battery is ok
                            mActivity.checkBatteryLevelAndChangeSection();
                        }
                    });
                }
            } else {
                // Map not compatible
                String dialogTitle = "";
                String dialogContent = "";
                String dialogAbort = "";
                // The error code picks the three dialog strings; any other code keeps them empty,
                // and the dialog is still shown with empty texts.
                switch (mapCompatibility.getErrorCode()){
                    case CompatibilityCheck.MAP_NOT_COMPATIBLE:
                        // Incompatible map
                        dialogTitle = getString(R.string.dialog_error_incompatible_map_title);
                        dialogContent = getString(R.string.dialog_error_incompatible_map_content);
                        dialogAbort = getString(R.string.dialog_error_incompatible_map_abort);
                        break;
                    case CompatibilityCheck.WRAPPER_NOT_CONSISTENT:
                        // Mapping wrapper error
                        dialogTitle = getString(R.string.dialog_error_wrapper_map_title);
                        dialogContent = getString(R.string.dialog_error_wrapper_map_content);
                        dialogAbort = getString(R.string.dialog_error_wrapper_map_abort);
                        break;
                    default:
                        break;
                }
                // Show dialog messages
                showErrorMessage(dialogTitle, dialogContent, dialogAbort);

            }
        }
    }


}
