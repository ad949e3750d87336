package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * An ECU map the rider owns for one of the devices (profileLight "mappings").
 * Stored in table ASSOCIATED_MAPPING.
 */
public class AssociatedMapping extends SugarRecord {

    // column MAPPING_ID
    @Expose
    public int mappingId;

    // column DEVICE_ID: the MotorcycleDevice.deviceId the map belongs to
    @Expose
    public String deviceId;

    @Expose
    public String deviceSerial;

    @Expose
    public String modelCodeEos;

    @Expose
    public String mappingName;

    // ECO, PERF, TERM, ORIG or CIRCUIT
    @Expose
    public String mapType;

    // the version installed on the motorcycle and the newest one available
    @Expose
    public String currentVersion;

    @Expose
    public String lastVersion;

    @Expose
    public String lastMappingBinaryName;

    // column IS_INSTALLED, stored as 1/0
    @Expose
    public boolean isInstalled;

    public AssociatedMapping() {
    }
}
