package it.upmap.upmap.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The external Bluetooth LE display that the live dashboard (DashboardV1Activity) drives: it is
 * looked for with a scan of its own, connected, and given the dashboard values after every
 * live-data reply (SendParamToLcd).
 * The display is recognised by its advertised name and written through the first writable
 * characteristic of its own (non-SIG) service.
 */
public class BLELcd {

    private static final String TAG = "BluetoothDebugTag";

    // Advertised name of the display (its only identification known to the app)
    public static final String LCD_PERIPHERAL_NAME = "UPMAP_LCD";

    // Base of the Bluetooth SIG assigned numbers, whose services are not the display's own
    private static final String SIG_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    public enum LCDCONNSTATUS {
        LCDCSTS_DISCONNECTED,
        LCDCSTS_CONNECTING,
        LCDCSTS_CONNECTED,
        LCDCSTS_DISCONNECTING
    }

    public LCDCONNSTATUS mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTED;

    // Values to show (invalid readings are -1; a GPS speed carries bit 0x1000)
    public int lcdRpm;
    public int lcdTps;
    public byte lcdGear;
    public int lcdSpeed;
    public int lcdTemp;
    public int lcdRpmAlert;
    public int lcdTempAlert;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mScanning;
    private ScanCallback mScanCallback;
    private BluetoothGatt mLcdGatt;
    private BluetoothGattCharacteristic mLcdCharacteristic;

    public BLELcd(Context context) {

        mContext = context != null ? context.getApplicationContext() : null;
    }

    public void startScanForLcd() {

        if (mScanning || mLcdGatt != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setDeviceName(LCD_PERIPHERAL_NAME).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        try {
            mScanning = true;
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_CONNECTING;
            scanner.startScan(filters, settings, getScanCallback());
        } catch (SecurityException e) {
            Log.w(TAG, "LCD: cannot scan: " + e);
            mScanning = false;
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTED;
        }
    }

    public void stopScanForLcd() {

        if (!mScanning) {
            return;
        }
        mScanning = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled() && mScanCallback != null) {
            try {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
            } catch (SecurityException | IllegalStateException e) {
                Log.w(TAG, "LCD: cannot stop the scan: " + e);
            }
        }

        // Nothing found and nothing being connected
        if (mLcdGatt == null && mLcdConnStatus == LCDCONNSTATUS.LCDCSTS_CONNECTING) {
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTED;
        }
    }

    public void disconnectToLcd() {

        BluetoothGatt gatt = mLcdGatt;
        mLcdGatt = null;
        mLcdCharacteristic = null;

        if (gatt != null) {
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTING;
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "LCD: cannot disconnect: " + e);
            }
        }

        if (!mScanning) {
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTED;
        }
    }

    /**
     * Sends the current values in one frame (little endian): rpm u16, throttle u8, gear u8,
     * speed u16, temperature s16, rpm alert u16, temperature alert s16.
     */
    public void SendParamToLcd() {

        BluetoothGatt gatt = mLcdGatt;
        BluetoothGattCharacteristic characteristic = mLcdCharacteristic;
        if (mLcdConnStatus != LCDCONNSTATUS.LCDCSTS_CONNECTED || gatt == null || characteristic == null) {
            return;
        }

        byte[] frame = new byte[]{
                (byte) lcdRpm, (byte) (lcdRpm >> 8),
                (byte) lcdTps,
                lcdGear,
                (byte) lcdSpeed, (byte) (lcdSpeed >> 8),
                (byte) lcdTemp, (byte) (lcdTemp >> 8),
                (byte) lcdRpmAlert, (byte) (lcdRpmAlert >> 8),
                (byte) lcdTempAlert, (byte) (lcdTempAlert >> 8)
        };

        try {
            characteristic.setValue(frame);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            gatt.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            Log.w(TAG, "LCD: cannot write: " + e);
        }
    }

    private ScanCallback getScanCallback() {

        if (mScanCallback == null) {

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mScanning && result != null && result.getDevice() != null) {
                                stopScanForLcd();
                                connect(result.getDevice());
                            }
                        }
                    });
                }

                @Override
                public void onScanFailed(int errorCode) {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScanForLcd();
                        }
                    });
                }
            };
        }
        return mScanCallback;
    }

    private void connect(BluetoothDevice device) {

        if (mContext == null || mLcdGatt != null) {
            return;
        }

        mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_CONNECTING;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mLcdGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mLcdGatt = device.connectGatt(mContext, false, mGattCallback);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "LCD: cannot connect: " + e);
        }

        if (mLcdGatt == null) {
            mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_DISCONNECTED;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (gatt != mLcdGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            disconnectToLcd();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        disconnectToLcd();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (gatt != mLcdGatt) {
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = status == BluetoothGatt.GATT_SUCCESS ? findDisplayCharacteristic(gatt) : null;
                    if (characteristic != null) {
                        mLcdCharacteristic = characteristic;
                        mLcdConnStatus = LCDCONNSTATUS.LCDCSTS_CONNECTED;
                    } else {
                        disconnectToLcd();
                    }
                }
            });
        }
    };

    private static BluetoothGattCharacteristic findDisplayCharacteristic(BluetoothGatt gatt) {

        for (BluetoothGattService service : gatt.getServices()) {

            if (isSigUuid(service.getUuid())) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private static boolean isSigUuid(UUID uuid) {

        return uuid.toString().toLowerCase().endsWith(SIG_BASE_UUID_SUFFIX);
    }
}
