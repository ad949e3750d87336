/*
 * Singleton that keeps the last reported motorcycle battery voltage and classifies it as STOP,
 * WARNING or OK using the two thresholds. setBatteryLevel stores the level and recomputes the
 * status. getBatteryInfo bundles both into a MotorcycleBatteryInfo.
 */
package it.upmap.upmap.ui.components;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;

public class MotorcycleBatteryManager {
    /*
     * Battery level thresholds:
     * - below NEVER_PERMITTED_VALUE: STOP status
     * - from ALWAYS_PERMITTED_VALUE on: OK status
     * - in between: WARNING status
     */
    public static final float NEVER_PERMITTED_VALUE = 10.5f;
    public static final float ALWAYS_PERMITTED_VALUE = 11.5f;

    private static final int DECIMALS_TO_SHOW = 2;
    private static final int DECIMALS_ROUNDING_LOGIC = 4;

    private static final float MOTORCYCLE_BATTERY_MAX_VALUE = 12f;
    private static final String TAG = MotorcycleBatteryManager.class.getSimpleName();

    public enum BatteryStatus {
        STOP, WARNING, OK
    }

    /**
     * Created by the first initialize call; the context from any later call is ignored.
     */
    private static MotorcycleBatteryManager motorcycleBatteryManager = null;
    private Context mContext;

    private float batteryLevel = 0f;
    /**
     * Null until setBatteryLevel or setBatteryStatus is first called, and getBatteryInfo then
     * carries a null status.
     */
    private BatteryStatus batteryStatus = null;

    public static void initialize(Context context) {
        if (motorcycleBatteryManager == null) {
            motorcycleBatteryManager = new MotorcycleBatteryManager();
            motorcycleBatteryManager.mContext = context;
        }
    }

    public static MotorcycleBatteryManager getMotorcycleBatteryManager() {
        return motorcycleBatteryManager;
    }

    public MotorcycleBatteryInfo getBatteryInfo() {
        float batteryLvl = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryLevel();
        BatteryStatus batteryStatus = getBatteryStatus();
        return new MotorcycleBatteryInfo(batteryLvl, batteryStatus);
    }

    private static double roundValue(double value) {
        BigDecimal bd = BigDecimal.valueOf(value).setScale(DECIMALS_TO_SHOW, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public void setBatteryLevel(float lvl) {
        Log.d(TAG, "New battery level set");
        batteryLevel = lvl;

        // check level ranges to set corresponding status
        setBatteryStatus(batteryLevel);
    }

    /**
     * Sets the battery status matching the given level
     */
    public void setBatteryStatus(float level) {
        // For example, 11.5 gives OK, 11.0 gives WARNING and 10.4 gives STOP. NaN fails both tests
        // and falls through to STOP.
        if(isBatteryInOkZone(level)) {
            batteryStatus = BatteryStatus.OK;
        }else if(isBatteryInWarningZone(level)) {
            batteryStatus = BatteryStatus.WARNING;
        }else {
            batteryStatus = BatteryStatus.STOP;
        }
    }

    public BatteryStatus getBatteryStatus() {
        return batteryStatus;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    private boolean isBatteryInOkZone(float level) {
        return level >= ALWAYS_PERMITTED_VALUE;
    }

    private boolean isBatteryInStopZone(float level) {
        return level < NEVER_PERMITTED_VALUE;
    }

    private boolean isBatteryInWarningZone(float level) {
        return level >= NEVER_PERMITTED_VALUE && level < ALWAYS_PERMITTED_VALUE;
    }
}
