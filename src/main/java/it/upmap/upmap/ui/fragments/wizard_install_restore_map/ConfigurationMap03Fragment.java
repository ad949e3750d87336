/*
 * Runs the final wizard step: shows the device's closing message, then records the result with the
 * backend and in the local mapping rows before leaving the wizard. onCreate reads the wizard type,
 * the restore flag and the mapping id from WizardManager. onCreateView appends "msg_end_mapping"
 * from its arguments. The forward button chooses install or reset by wizard type, and clears
 * WizardManager's bundle and current wizard while the service call is still running. Each service
 * callback updates the isInstalled flags of the local AssociatedMapping rows, then pops back to a
 * named fragment and resets WizardManager.
 */
package it.upmap.upmap.ui.fragments.wizard_install_restore_map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

import java.util.List;

/**
 * Wizard step 03
 */
public class ConfigurationMap03Fragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = ConfigurationMap03Fragment.class.getSimpleName();

    private static final int INDEX = 1;
    private MainActivity mActivity;
    private boolean mRestoreOriginalMap;
    private String mMsgEndMapping;
    private WizardManager.Wizard wizard;
    /**
     * Read from "bundle_mapping_id". Bundle.getInt gives 0 when the key is absent, and the field
     * also stays 0 when the bundle is null or empty.
     */
    private int mMappingId;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConfigurationMap03Fragment.
     */
    public static ConfigurationMap03Fragment newInstance(Bundle bundle) {
        ConfigurationMap03Fragment fragment = new ConfigurationMap03Fragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ConfigurationMap03Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Wizard type and restore flag are copied here because onClick clears the manager's wizard
        // and bundle before the service replies.
        wizard = WizardManager.getWizardManager().getCurrentWizard();
        mRestoreOriginalMap = WizardManager.getWizardManager().isOriginalMap();
        // Retrieve the selected Mapping ID from the wizard bundle
        Bundle bundle = WizardManager.getWizardManager().getTemporaryBundle();
        if (bundle != null && bundle.size() > 0) {
            try {
                mMappingId = bundle.getInt("bundle_mapping_id");
                Log.d("ConfigMap03", String.valueOf(mMappingId));
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_wizard_03, container, false);

        // Bind views
        Button button_goForward = (Button) view.findViewById(R.id.button_goForward);
        button_goForward.setOnClickListener(this);

        // Retrieve message to show from bundle
        Bundle bundle = getArguments();
        // Arguments come from step 02's success bundle. When a message is present, it is added
        // after a blank line to the layout's text and the button label becomes OK.
        if (bundle != null) {
            mMsgEndMapping = bundle.getString("msg_end_mapping");
            if (mMsgEndMapping != null) {
                TextView profile_map_wizard_03_end_msg = (TextView) view.findViewById(R.id.profile_map_wizard_03_end_msg);
                String str = profile_map_wizard_03_end_msg.getText().toString() + "\n\n" + mMsgEndMapping;
                profile_map_wizard_03_end_msg.setText(str);
                button_goForward.setText(R.string.OK);
            }
        }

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
        // BACK_BUTTON_ENABLED is set false here, but onPause restores only the left button image.
        MainActivity.BACK_BUTTON_ENABLED = false;
        mFragmentNavigationManager.hideLeftButtonImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentNavigationManager.showLeftButtonImage();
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
        if (v.getId() == R.id.button_goForward) {
            // An install wizard always installs. A restore wizard resets only when the restore
            // flag is also set; any other combination only logs.
            if (wizard == WizardManager.Wizard.MAP_INSTALLATION) {
                Log.d(TAG, "Wizard = Map installation");
                installMappingOnMotorcycle();
            } else if (wizard == WizardManager.Wizard.MAP_RESTORE && mRestoreOriginalMap) {
                Log.d(TAG, "Wizard = Original map restore");
                resetMappingOnMotorcycle();
            } else {
                Log.e(TAG, "Wrong map configuration.");
            }

            // This runs right after the asynchronous call is started, so the callbacks rely on
            // fields captured in onCreate, not on the manager's bundle.
            WizardManager.getWizardManager().setTemporaryBundle(null);
            WizardManager.getWizardManager().setCurrentWizard(null);
        }
    }

    /**
     * Reports the installed mapping for the main motorcycle device. Token, device id, mapping id
     * and serial must all be non-empty; otherwise nothing is sent and the screen stays as it is.
     * String.valueOf of the int mapping id is never empty, so only the other three can block.
     */
    private void installMappingOnMotorcycle() {
        String token = Utility.getStoredToken();
        String deviceId = String.valueOf(
                MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleDevice().deviceId
        );
        String mappingId = String.valueOf(mMappingId);
        String serialNumber = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleDevice().motorcycleSerial;

        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(mappingId) && !TextUtils.isEmpty(serialNumber)) {

            Log.d(TAG, "Device ID = " + deviceId);
            Log.d(TAG, "Mapping ID = " + mappingId);
            Log.d(TAG, "Motorcycle Serial = " + serialNumber);

            // Show a loading dialog during installation procedure
            SweetAlertDialog pDialog = Utility.getDefaultLoadingDialog(getActivity(), getString(R.string.loading_loadingGenericMessage));
            pDialog.show();

            Service.getInstance().apiInstallMappingOnMotorcycle(token, deviceId, mappingId, serialNumber, (success, errorMessage, result) -> {
                pDialog.dismiss();

                // On failure the local mappings stay untouched and the error is shown; the
                // navigation below still runs.
                if (!success) {
                    showErrorMessage(getString(R.string.dialog_error_map_title), Utility.isStringEmpty(errorMessage) ? getString(R.string.dialog_error_map_content) : errorMessage, getString(R.string.OK));
                } else {

                    Log.d(TAG, "Procedura completata, aggiorno DB in locale");

                    // Get main instance of Bluetooth adapter
                    BluetoothManager bluetoothManager = BluetoothManager.getInstance();

                    BLEDevice bleDevice = bluetoothManager.getCurrentDevice();
                    if (bleDevice != null) {
                        // The local record is found by the serial of the connected BLE device, not
                        // by the main motorcycle device used for the request.
                        MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(bleDevice.serialNumber);
                        if (motorcycleDevice != null) {
                            List<AssociatedMapping> devicesMapping = Service.getInstance().getMotorcycleDeviceMappings(motorcycleDevice.deviceId);
                            if (devicesMapping != null && devicesMapping.size() > 0) {
                                for (AssociatedMapping associatedMapping : devicesMapping) {
                                    Log.d(TAG, String.format("Current Mapping Id: %d, Mapping Id to found: %d", associatedMapping.mappingId, mMappingId));
                                    // Exactly the rows whose mappingId equals mMappingId become
                                    // installed, and all others are cleared. For example, rows 3,
                                    // 7 and 9 with mMappingId 7 leave only row 7 marked; each row
                                    // is saved.
                                    boolean is_installed = associatedMapping.mappingId == mMappingId;
                                    associatedMapping.isInstalled = is_installed;
                                    associatedMapping.save();
                                }
                            }
                        }
                    }
                }

                // Runs whether the call succeeded or not: returns to the "mapsFragment" entry and
                // resets the wizard on the UI thread.
                mActivity.runOnUiThread(() -> {
                    mFragmentNavigationManager.popToFragment("mapsFragment");
                    WizardManager.getWizardManager().reset();
                });
             });

        }
    }

    /**
     * Reports a reset to the original map for the connected device. The BLE serial finds the local
     * record, whose own id and serial are then sent with mapping id "0". Without a BLE device or a
     * matching record nothing is sent and the screen stays.
     */
    private void resetMappingOnMotorcycle() {
        Log.d(TAG, "resetMappingOnMotorcycle()");

        // Get main instance of Bluetooth adapter
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();

        BLEDevice bleDevice = bluetoothManager.getCurrentDevice();
        String serialNumber = "";
        if (bleDevice != null) {
            serialNumber = bleDevice.serialNumber;

            MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(serialNumber);

            if (motorcycleDevice != null) {
                String deviceId = String.valueOf(motorcycleDevice.deviceId);
                // The serial sent is the one stored on the local record, replacing the BLE serial
                // used for the lookup.
                serialNumber = motorcycleDevice.motorcycleSerial;
                String token = Utility.getStoredToken();
                String mappingId = String.valueOf(0);
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(mappingId)) {

                    // Restore map to original configuration
                    Service.getInstance().apiResetMappingOnMotorcycle(token, deviceId, mappingId, serialNumber, (success, errorMessage, result) -> {
                        Log.d(TAG, String.format("ResetMappingOnMotorcycle() -> Success = %s && errorMessage = %s", String.valueOf(success), errorMessage));

                        if (!success) {
                            showErrorMessage(getString(R.string.dialog_error_map_title), Utility.isStringEmpty(errorMessage) ? getString(R.string.dialog_error_map_content) : errorMessage, getString(R.string.OK));
                        } else {
                            Log.d(TAG, "Procedura completata, aggiorno DB in locale");

                            // Get main instance of Bluetooth adapter
                            BluetoothManager btManager = BluetoothManager.getInstance();

                            BLEDevice connectedDevice = btManager.getCurrentDevice();
                            if (connectedDevice != null) {
                                MotorcycleDevice connectedMotorcycleDevice = Service.getInstance().getMotorcycleDevice(connectedDevice.serialNumber);
                                if (connectedMotorcycleDevice != null) {
                                    List<AssociatedMapping> devicesMapping = Service.getInstance().getMotorcycleDeviceMappings(connectedMotorcycleDevice.deviceId);
                                    if (devicesMapping != null && devicesMapping.size() > 0) {
                                        // After a successful reset every row is marked not
                                        // installed, whatever its mapType; the type is only
                                        // logged.
                                        for (AssociatedMapping associatedMapping : devicesMapping) {
                                            Log.d(TAG, String.format("Current Mapping Type: %s, Mapping Type to found: ORIG", associatedMapping.mapType));
                                            associatedMapping.isInstalled = false;
                                            associatedMapping.save();
                                        }
                                    }
                                }
                            }
                        }

                        // As with install, this runs after success or failure; it returns to the
                        // "motorcyclesFragment" entry and resets the wizard.
                        mActivity.runOnUiThread(() -> {
                            mFragmentNavigationManager.popToFragment("motorcyclesFragment");
                            WizardManager.getWizardManager().reset();
                        });
                    });
                }
            }
        }
    }
}
