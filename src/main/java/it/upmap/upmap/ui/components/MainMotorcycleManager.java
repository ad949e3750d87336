/*
 * Singleton holding the user's main motorcycle while it is set up: brand, model, device and
 * dashboard temperature type. initialize must run before getMotorcycleManager returns an instance.
 * Setting a device also looks up its model and brand through Service. Setting a model derives the
 * temperature type. saveData copies the model's ids onto the device and saves all three records
 * together.
 */
package it.upmap.upmap.ui.components;

import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;

public class MainMotorcycleManager {
    private static final String TEMP_TYPE_WATER = "WATER";
    private static final String TEMP_TYPE_OIL = "OIL";

    /**
     * Null until initialize is called; later calls keep the first instance.
     */
    private static MainMotorcycleManager motorcycleManager = null;
    private Brand mMainMotorcycleBrand;
    private Model mMainMotorcycleModel;
    public enum TemperatureType {
        OIL, WATER
    }
    private TemperatureType mMainMotorcycleTemperatureType;
    private MotorcycleDevice mMainMotorcycleDevice;

    public static void initialize() {
        if (motorcycleManager == null) motorcycleManager = new MainMotorcycleManager();
    }

    public static MainMotorcycleManager getMotorcycleManager() {
        return motorcycleManager;
    }

    public void setMainMotorcycleBrand(Brand brand) {
        mMainMotorcycleBrand = brand;
    }

    public void setMainMotorcycleModel(Model model) {
        mMainMotorcycleModel = model;
        // dashboardTempType must not be null. The match is case-sensitive: "WATER" gives WATER and
        // "OIL" gives OIL, while any other value, such as "water", keeps the previously set type.
        String tempType = mMainMotorcycleModel.dashboardTempType;
        if (tempType.equals(TEMP_TYPE_WATER))
            setMainMotorcycleTemperatureType(TemperatureType.WATER);
        else if (tempType.equals(TEMP_TYPE_OIL))
            setMainMotorcycleTemperatureType(TemperatureType.OIL);
    }

    public void setMainMotorcycleTemperatureType(TemperatureType temperatureType) {
        mMainMotorcycleTemperatureType = temperatureType;
    }

    public void setMainMotorcycleDevice(MotorcycleDevice motorcycleDevice) {
        // The device is stored before the lookups, so it is kept even when its model is not found.
        // A missing brand keeps the previous brand.
        mMainMotorcycleDevice = motorcycleDevice;

        // pre-load the main model and brand involved too
        Model model = Service.getInstance().getModel(motorcycleDevice.modelId);
        if(model != null) {
            setMainMotorcycleModel(model);
            Brand brand = Service.getInstance().getBrand(mMainMotorcycleModel.brandId);
            if(brand != null) mMainMotorcycleBrand = brand;
        }
    }

    public void initMotorcycleDeviceWithDeviceSerial(String deviceSerial) {
        // Replaces any earlier device with a new one that holds only the serial; the brand and
        // model stay as they were.
        mMainMotorcycleDevice = new MotorcycleDevice();
        mMainMotorcycleDevice.deviceSerial = deviceSerial;
    }

    public void setMotorcycleSerial(String motorcycleSerial) {
        // Needs a device set first, through setMainMotorcycleDevice or
        // initMotorcycleDeviceWithDeviceSerial.
        mMainMotorcycleDevice.motorcycleSerial = motorcycleSerial;
    }

    public void saveData() {
        // Nothing is saved unless brand, model and device are all present, so there are no partial
        // saves.
        if (mMainMotorcycleBrand != null && mMainMotorcycleModel != null && mMainMotorcycleDevice != null) {
            // The device is linked to the model by copying its ids just before saving.
            mMainMotorcycleDevice.modelId = mMainMotorcycleModel.modelId;
            mMainMotorcycleDevice.modelCodeEos = mMainMotorcycleModel.codeEOS;

            mMainMotorcycleBrand.save();
            mMainMotorcycleModel.save();
            mMainMotorcycleDevice.save();
        }
    }

    public Brand getMainMotorcycleBrand() {
        return mMainMotorcycleBrand;
    }

    public Model getMainMotorcycleModel() {
        return mMainMotorcycleModel;
    }

    public TemperatureType getMainMotorcycleTemperatureType() {
        return mMainMotorcycleTemperatureType;
    }

    public MotorcycleDevice getMainMotorcycleDevice() {
        return mMainMotorcycleDevice;
    }
}
