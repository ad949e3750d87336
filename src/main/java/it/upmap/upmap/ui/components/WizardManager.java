/*
 * Holds the state of the wizard in progress in static fields, so every WizardManager instance and
 * every fragment reading through getWizardManager sees the same values. initialize must run before
 * getWizardManager returns anything but null; it creates the single instance once, and later calls
 * leave all state as it is. Fragments fill the fields step by step through the setters and read
 * them back in later steps, and reset clears them all when a wizard ends.
 */
package it.upmap.upmap.ui.components;

import android.os.Bundle;
import android.util.Log;

import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;

public class WizardManager
{


    /**
     * Which wizard flow is running; null when none has been chosen yet or after reset.
     */
    private static Wizard currentWizard;


    private static WizardManager wizardManager;


    public enum Wizard{
        DEVICE_CONFIGURATION,
        MAP_RESTORE,
        MAP_INSTALLATION,
        FIRMWARE_UPDATE,
        DOWNLOAD_ORIGINAL_MAP
    }


    private static String codeEosFromDevice = "";
    private static String codeEosModel = "";
    private static String motorSerial = "";
    private static String deviceSerial = "";
    private static boolean isModelAlreadySelected = false;
    private static boolean isOriginalMap = false;

    private static MotorcycleDevice motorcycleDeviceToUpdate = null;
    private static AssociatedMapping mappingToUpdate = null;

    //Selected Model and Brand; setting the model also updates codeEosModel
    private static Model selectedModel;
    private static Brand selectedBrand;


    // bundle used to save temporary data in wizard fragments
    private static Bundle temporaryBundle;


    public static void initialize() {
        if (wizardManager == null) {
            wizardManager = new WizardManager();
            // Cleared only when the instance is first created, so calling initialize again does
            // not end a running wizard.
            currentWizard = null;
        }

    }

    public static WizardManager getWizardManager() {
        return wizardManager;
    }


    //***********************SETTERS*******************************


    public void setCurrentWizard(Wizard wizard)
    {
        currentWizard = wizard;
    }

    public void setTemporaryBundle(Bundle bundle)
    {
        temporaryBundle = bundle;
    }

    public void setSelectedModel(Model model)
    {
        selectedModel = model;

        // A null model leaves codeEosModel at its last value, which is why reset also clears
        // codeEosModel on its own.
        if (selectedModel != null)
            codeEosModel = selectedModel.codeEOS;

    }

    public void setSelectedBrand(Brand brand)
    {
        selectedBrand = brand;
    }

    public void setCodeEosFromDevice(String codeEOS) {codeEosFromDevice = codeEOS;}

    public void setCodeEosModel(String codeEOS) {codeEosModel = codeEOS;}

    public void setMotorSerial(String serial) {motorSerial = serial;}

    public void setDeviceSerial(String serial) {deviceSerial = serial;}

    /**
     * The parameter shadows the static field, so the class name is needed to assign the field.
     */
    public void setIsOriginalMap(boolean isOriginalMap) { WizardManager.isOriginalMap = isOriginalMap;}

    public void setIsModelAlreadySelected(boolean alreadySelected) { isModelAlreadySelected = alreadySelected;}

    public void setMotorcycleDeviceToUpdate(MotorcycleDevice motorcycleDevice) {motorcycleDeviceToUpdate = motorcycleDevice;}

    public void setMappingToUpdate(AssociatedMapping mappingToUpdate) {WizardManager.mappingToUpdate = mappingToUpdate;}

    //***********************GETTERS********************************


    public Wizard getCurrentWizard() { return currentWizard;}

    public Bundle getTemporaryBundle() { return temporaryBundle;}

    public Model getSelectedModel() {return selectedModel;}

    public Brand getSelectedBrand() {return selectedBrand;}

    public String getCodeEosFromDevice() {return codeEosFromDevice;}

    public String getCodeEosModel() {return codeEosModel;}

    public String getMotorSerial() {return motorSerial;}

    public String getDeviceSerial() {return deviceSerial;}

    public boolean isOriginalMap() { return isOriginalMap;}

    public boolean isModelAlreadySelected() { return isModelAlreadySelected;}

    public MotorcycleDevice getMotorcycleDeviceToUpdate() {return motorcycleDeviceToUpdate;}

    public AssociatedMapping getMappingToUpdate() {return mappingToUpdate;}



    /**
     * Sets every field back through its setter; the string fields end up null rather than at their
     * declared initial values, so code that reads them after a reset must allow for null.
     */
    public void reset()
    {
        setCurrentWizard(null);
        setTemporaryBundle(null);
        setSelectedModel(null);
        setSelectedBrand(null);
        setCodeEosFromDevice(null);
        // Needed after setSelectedModel(null), which skips updating codeEosModel.
        setCodeEosModel(null);
        setMotorSerial(null);
        setDeviceSerial(null);
        setIsModelAlreadySelected(false);
        setIsOriginalMap(false);
        setMotorcycleDeviceToUpdate(null);
        setMappingToUpdate(null);
        Log.d("WizardManager", "Fields reset completed");
    }




}
