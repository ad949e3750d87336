package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * A dongle associated with one of the rider's motorcycles (profileLight "motorcyclesDevices").
 * Stored in table MOTORCYCLE_DEVICE.
 */
public class MotorcycleDevice extends SugarRecord {

    @Expose
    public int deviceId;

    // column MODEL_ID
    @Expose
    public int modelId;

    @Expose
    public String modelCodeEos;

    // column DEVICE_SERIAL: the dongle's BLE serial number
    @Expose
    public String deviceSerial;

    // the motorcycle's VIN, "N/D" when unknown
    @Expose
    public String motorcycleSerial;

    @Expose
    public String deviceDescription;

    @Expose
    public String lastFirmwareVersion;

    @Expose
    public String lastFirmwareBinaryName;

    public MotorcycleDevice() {
    }
}
