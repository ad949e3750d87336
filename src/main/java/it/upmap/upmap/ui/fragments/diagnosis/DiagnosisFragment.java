/*
 * Lists nearby Bluetooth devices, connects to the one the user taps, and then moves the app to the
 * next section. onResume starts a scan whose updates refill the adapter, and onPause stops it. A
 * tap shows a loading dialog, sets a flag that blocks further taps, and asks the BluetoothManager
 * singleton to connect. The connection callback clears the flag and closes the dialog. It then
 * shows the error, opens a wizard step when the device is in boot mode, or starts battery reads,
 * fills the footer and opens the command section.
 */
package it.upmap.upmap.ui.fragments.diagnosis;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseBluetoothFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.RecyclerViewClickListener;
import it.upmap.upmap.ui.components.adapters.BluetoothDiscoveredDevicesAdapter;

import java.util.List;

public class DiagnosisFragment extends BaseBluetoothFragment {
    private MainActivity mActivity;
    private View mLayout;
    private RecyclerView mRecycleView;
    private View mSelectDevice;
    private View mManageCommand;
    private BluetoothDiscoveredDevicesAdapter mBluetoothDiscoveredDevicesAdapter;
    private View mFooter;

    /**
     * Set when a connection attempt starts and cleared as the first step of its callback. While it
     * is true, taps on list rows are ignored, so this screen starts one attempt at a time.
     */
    private boolean isConnectingToDevice;
    private String statusResponse;
    private String commandResponse;


    /**
     * Static, so it is shared by every instance of the fragment. It is only read in onResume,
     * where false lets the manager start a new device configuration.
     */
    private static boolean isRunning;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity; any other host throws here.
        mActivity = (MainActivity) getActivity();

        // Disables the base class's automatic scan; this fragment starts its own scan in onResume
        // and stops it in onPause.
        this.mDisableBluetoothAutoScan = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_diagnosis, container, false);
        return mLayout;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isRunning == false) {
            BluetoothManager.getInstance().startNewDeviceConfiguration();
        }

        // The adapter exists here because onViewCreated, which builds it, runs before onResume. It
        // is given null before the new scan, and the listener below then replaces its data with
        // each device list the scan reports.
        mBluetoothDiscoveredDevicesAdapter.updateDataSet(null);

        BluetoothManager.getInstance().startScanForDevices(false,
                new BluetoothManager.OnBluetoothManagerDeviceScanListener() {
                    @Override
                    public void OnBluetoothManagerDeviceScanUpdate(List<BluetoothDevice> bluetoothDevices) {
                        mBluetoothDiscoveredDevicesAdapter.updateDataSet(bluetoothDevices);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scanning stops whenever the fragment leaves the foreground and restarts on the next
        // onResume.
        BluetoothManager.getInstance().stopScanForDevices();

        BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();

        // Only when the manager holds a current device is its battery routine called, with null in
        // place of the listener passed after a successful connection.
        if (device != null) {
            device.readBatteryLevelRoutine(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initialize() {

        // Get views.
        mSelectDevice = mLayout.findViewById(R.id.fragment_diagnosis_select_device);
        mManageCommand = mLayout.findViewById(R.id.fragment_diagnosis_manage_command);
        mFooter = mLayout.findViewById(R.id.fragment_diagnosis_footer);

        // Built before onResume runs, since onResume calls updateDataSet on it and would throw on
        // a null adapter.
        mBluetoothDiscoveredDevicesAdapter = new BluetoothDiscoveredDevicesAdapter();
        mRecycleView = mSelectDevice.findViewById(R.id.diagnosis_select_recyclerView);
        mRecycleView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecycleView.setAdapter(mBluetoothDiscoveredDevicesAdapter);
        mRecycleView.addOnItemTouchListener(new RecyclerViewClickListener(mActivity,
                new RecyclerViewClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(final View view, final int position) {
                        // A tap during a pending attempt does nothing; the row is marked as
                        // selected only when the tap is accepted.
                        if (isConnectingToDevice == false) {

                            mBluetoothDiscoveredDevicesAdapter.setCurrentSelectedDeviceView(view);

                            final BluetoothDevice bluetoothDevice
                                    = mBluetoothDiscoveredDevicesAdapter.getItem(position);

                            BLEDevice.deviceSerialFromPeripheralName(
                                    bluetoothDevice.getName());

                            final SweetAlertDialog dialog =
                                    Utility.getDefaultLoadingDialog(mActivity, getString(R.string.DEVICE_CONNECT_IN_PROGRESS));
                            dialog.show();

                            // Set after the dialog is shown and before connecting, so a second tap
                            // that arrives during the connection returns at the check above.
                            isConnectingToDevice = true;

                            BLEUtility.Log("clicked and connecting to: " + bluetoothDevice.getName());

                            BluetoothManager.getInstance().connectToDevice(
                                    bluetoothDevice,
                                    new BluetoothManager.OnBluetoothManagerDeviceConnectionListener() {

                                        @Override
                                        public void OnBluetoothManagerDeviceDidChangeConnectionStatus(final boolean connected,
                                                                                                      final BLEDevice device,
                                                                                                      final String errorMessage) {
                                            // Cleared for both outcomes before the branch, so
                                            // after a failure the user can tap another row.
                                            isConnectingToDevice = false;
                                            BLEUtility.Log("Connection to device error: " + errorMessage);
                                            BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
                                            dialog.dismiss();

                                            if (connected == false) {
                                                // getActivity returns null once the fragment is
                                                // detached, and then the error dialog and the list
                                                // refresh are skipped. When an activity is present,
                                                // that UI work is posted to its UI thread.
                                                Activity activity = getActivity();

                                                if (activity != null) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Utility.getDefaultMessageDialog(mActivity,
                                                                    mLayout,
                                                                    errorMessage).show();

                                                            // update recycler view
                                                            mBluetoothDiscoveredDevicesAdapter.updateDataSet(null);
                                                        }
                                                    });
                                                }
                                            } else {
                                                Log.d("CHECK ASSOCIATION", "Device not associated");

                                                // In boot mode the app jumps to configuration wizard
                                                // step 08, skipping the battery read, the footer and
                                                // the command section.
                                                if (device.bootModeEnabled) {
                                                    BLEUtility.Log("bootModeEnabled TRUE!!!!");
                                                    if (mActivity != null) {
                                                        mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_08, null, null, null);
                                                    }
                                                } else {
                                                    BLEUtility.Log("bootModeEnabled FALSE!!!!");
                                                    device.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                                                        @Override
                                                        public void BLEDeviceSingleReadBatteryLevel(long value) {
                                                            // The reading is divided by 1000 as a float, so a
                                                            // value of 12500 is stored as 12.5.
                                                            MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryLevel((float) value / 1000);
                                                        }
                                                    });

                                                    TextView motoModelTextView = mFooter.findViewById(R.id.textView_motoModel);
                                                    TextView motoBrandTextView = mFooter.findViewById(R.id.textView_motoBrand);

                                                    Brand mainMotorcycleBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
                                                    Model mainMotorcycleModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();

                                                    // Brand and model must both be set. If either is
                                                    // null, both text views keep whatever text the
                                                    // layout already shows.
                                                    if (mainMotorcycleBrand != null && mainMotorcycleModel != null) {
                                                        motoModelTextView.setText(mainMotorcycleModel.description);
                                                        motoBrandTextView.setText(mainMotorcycleBrand.description);
                                                    }

                                                    initFooterInfo(mFooter);
                                                    // Runs after the footer is filled and leaves this
                                                    // screen by switching the app section.
                                                    enableGraphicManagerCommand();
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                }));

        // The starting state shows the device list and hides the command panel.
        enableGraphicSelectDevice();
    }

    private void enableGraphicSelectDevice() {
        mSelectDevice.setVisibility(View.VISIBLE);
        mManageCommand.setVisibility(View.GONE);
    }

    /**
     * Opens the command manager section through MainActivity rather than making mManageCommand
     * visible.
     */
    private void enableGraphicManagerCommand() {
        mActivity.changeAppSection(R.string.tag_fragment_diagnosis_manager_command, null, null, null);
    }

    /**
     * Takes no arguments, so all state comes from the BluetoothManager singleton and the inflated
     * layout.
     */
    public static DiagnosisFragment newInstance() {
        return new DiagnosisFragment();
    }

}
