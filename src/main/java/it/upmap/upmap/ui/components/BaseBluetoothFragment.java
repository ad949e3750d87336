package it.upmap.upmap.ui.components;

import android.app.Activity;
import android.view.View;

import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.ui.MainActivity;

/**
 * Base for the MainActivity screens that show the device footer (serial, Bluetooth and device
 * status, battery, motorcycle brand and model). initFooterInfo hands the footer over; from then on
 * it is filled through MainActivity's footer methods and kept current: while the screen is
 * resumed it listens to the BluetoothManager for the dongle connecting and disconnecting, and the
 * connected dongle's status codes and battery readings are forwarded to it.
 */
public class BaseBluetoothFragment extends BaseNavigationFragment
        implements BluetoothManager.OnBluetoothManagerDeviceConnectionListener {

    // The footer the subclass handed over in initFooterInfo
    private View mFooterView;

    // Forwards the connected device's status and battery readings to the footer
    private final BLEDevice.OnBLEDeviceStatusListener mDeviceStatusListener = new BLEDevice.OnBLEDeviceStatusListener() {
        @Override
        public void BLEDeviceDidUpdateStatus(long code) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null && mFooterView != null) {
                mainActivity.updateFooterDeviceStatus(mFooterView, code);
            }
        }

        @Override
        public void BLEDeviceReadBatteryLevel(long millivolts) {
            // value is in millivolts
            float volts = ((float) millivolts) / 1000.0f;
            MotorcycleBatteryManager batteryManager = MotorcycleBatteryManager.getMotorcycleBatteryManager();
            if (batteryManager != null) {
                batteryManager.setBatteryLevel(volts);
            }
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null && mFooterView != null) {
                mainActivity.updateFooterDeviceBattery(mFooterView, volts);
            }
        }
    };

    /**
     * Fills the footer with the current device and motorcycle and keeps it current from now on.
     * May be called from any thread.
     */
    protected void initFooterInfo(View footer) {
        mFooterView = footer;

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        updateFooterInfo(currentDevice, currentDevice != null && currentDevice.isConnected);

        // A subclass that connected through its own listener (DiagnosisFragment) hands the footer
        // over again once connected: listen again for later changes.
        if (isResumed()) {
            BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The connection may have changed while the screen was not shown
        if (mFooterView != null) {
            BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
            updateFooterInfo(currentDevice, currentDevice != null && currentDevice.isConnected);
        }
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mFooterView = null;
    }

    /**
     * BluetoothManager.OnBluetoothManagerDeviceConnectionListener: the dongle finished connecting,
     * or a connection attempt failed, or the link was lost.
     */
    @Override
    public void OnBluetoothManagerDeviceDidChangeConnectionStatus(boolean isConnected, BLEDevice device, String message) {
        if (device == null) {
            device = BluetoothManager.getInstance().getCurrentDevice();
        }
        updateFooterInfo(device, isConnected && device != null);
    }

    private void updateFooterInfo(final BLEDevice device, final boolean isConnected) {
        final MainActivity mainActivity = getMainActivity();
        final View footer = mFooterView;
        if (mainActivity == null || footer == null) {
            return;
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.updateFooterSerial(footer);
                mainActivity.updateFooterDeviceConnection(footer, isConnected, device != null ? device.batteryLevel : 0);
                mainActivity.updateFooterMotorcycleBrandAndModel(footer);

                if (isConnected) {
                    // The last reading the battery manager holds, until the device reports a new one
                    if (MotorcycleBatteryManager.getMotorcycleBatteryManager() != null) {
                        mainActivity.updateFooterBattery(footer);
                    }
                    device.setOnBLEDeviceStatusListener(mDeviceStatusListener);
                }
            }
        });
    }

    private MainActivity getMainActivity() {
        Activity activity = getActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }
}
