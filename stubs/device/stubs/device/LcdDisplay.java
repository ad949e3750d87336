/*
 * Stand-in for the external Bluetooth LE display that the dashboard mirrors its live values to
 * (BLELcd): it advertises as BLELcd.LCD_PERIPHERAL_NAME, accepts the connection and offers one
 * writable characteristic in a service of its own.
 */
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import it.upmap.upmap.bluetooth.BLELcd;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class LcdDisplay {

    private LcdDisplay() {
    }

    /** Makes the display advertise. Returns the connection the app opens (element 0). */
    public static BluetoothGatt[] install() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice lcd = adapter.getRemoteDevice("C4:BE:84:00:1C:D1");
        shadowOf(lcd).setName(BLELcd.LCD_PERIPHERAL_NAME);
        BluetoothGatt[] connection = new BluetoothGatt[1];
        shadowOf(lcd).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            connection[0] = gatt;
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(gatt).notifyConnection(lcd.getAddress()), 20);
        });
        byte[] name = BLELcd.LCD_PERIPHERAL_NAME.getBytes();
        byte[] adv = new byte[name.length + 2];
        adv[0] = (byte) (name.length + 1);
        adv[1] = 0x09;                                                          // complete local name
        System.arraycopy(name, 0, adv, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(lcd,
                ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
        return connection;
    }
}
