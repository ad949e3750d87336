package it.upmap.upmap.bluetooth;

import android.os.ParcelUuid;

/**
 * GATT identifiers of the device (the T800 dongle).
 * The standard ones are the Bluetooth SIG assigned numbers; the VCI ones belong to the vendor
 * service through which the app exchanges the protocol packets (see ProtocolManager).
 */
public class BLEIdentifiers {

    // Device Information service and its Model Number String (ASCII, stored as modelBrand)
    public static final ParcelUuid UUIDDeviceInfoService = ParcelUuid.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid UUIDDeviceInfoModelNumber = ParcelUuid.fromString("00002A24-0000-1000-8000-00805F9B34FB");

    // Battery service and Battery Level: the device reports the motorcycle battery in millivolts
    // (unsigned, little endian), not the SIG percentage
    public static final ParcelUuid UUIDBatteryService = ParcelUuid.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid UUIDBatteryLevel = ParcelUuid.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    // Client Characteristic Configuration descriptor (enables the VCI-Read indications)
    public static final ParcelUuid UUIDDeviceDescriptorUUID = ParcelUuid.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // Vendor VCI service: Read = device to app (indications), Write = app to device (write without response)
    public static final ParcelUuid UUIDVCIService = ParcelUuid.fromString("3117694E-0001-4086-853D-5B6AFE9EA4A8");
    public static final ParcelUuid UUIDVCIRead = ParcelUuid.fromString("3117694E-0002-4086-853D-5B6AFE9EA4A8");
    public static final ParcelUuid UUIDVCIWrite = ParcelUuid.fromString("3117694E-0003-4086-853D-5B6AFE9EA4A8");
}
