package it.upmap.upmap.ui.components;

/**
 * A snapshot of the motorcycle battery: the level in volts and the status it falls in, as
 * MotorcycleBatteryManager.getBatteryInfo() reports them.
 */
public class MotorcycleBatteryInfo {

    private final float batteryLevel;
    private final MotorcycleBatteryManager.BatteryStatus batteryStatus;

    public MotorcycleBatteryInfo(float batteryLevel, MotorcycleBatteryManager.BatteryStatus batteryStatus) {
        this.batteryLevel = batteryLevel;
        this.batteryStatus = batteryStatus;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Null while no level has been set yet.
     */
    public MotorcycleBatteryManager.BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }
}
