/*
 * Relays a device-discovery result to the listener given at construction, passing the success
 * flag, MAC address and custom data through unchanged.
 */
package it.upmap.upmap.bluetooth;

public class BluetoothDiscoverOperation {

    private OnBluetoothDiscoverListener mListener;

    public BluetoothDiscoverOperation(OnBluetoothDiscoverListener listener) {
        mListener = listener;
    }

    public void didDiscoverDevice(boolean success, String macAddress, Object customData) {
        // With a null listener the result is silently dropped.
        if (mListener != null) {
            mListener.OnBluetoothDeviceDiscovered(success, macAddress, customData);
        }
    }

    public interface OnBluetoothDiscoverListener {
        public void OnBluetoothDeviceDiscovered(boolean success, String macAddress, Object customData);
    }
}
