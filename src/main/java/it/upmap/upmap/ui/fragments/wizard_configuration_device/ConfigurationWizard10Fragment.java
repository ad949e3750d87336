/*
 * Ends the device-configuration wizard. When the view is built it fills the step dots, reads the
 * selected brand and model from WizardManager into fields and shows them on a label. Those fields
 * are used later by the click handler. On the forward button it stores the brand and model in
 * MainMotorcycleManager, saves a MotorcycleDevice built from the model and the currently connected
 * BLE device, resets WizardManager, stops the Bluetooth new-device configuration and opens the
 * main menu. The back button only opens the close-wizard dialog.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

public class ConfigurationWizard10Fragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = ConfigurationWizard10Fragment.class.getSimpleName();
    /**
     * Number of dots filled by the loop in onCreateView: children 0 to 9 of the dots row.
     */
    private static final int INDEX = 10;

    // Banco
    private MainActivity mActivity;
    private Model mSelectedModel;
    private Brand mSelectedBrand;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ConfigurationWizard10Fragment() {
    }

    public static ConfigurationWizard10Fragment newInstance() {
        ConfigurationWizard10Fragment fragment = new ConfigurationWizard10Fragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity or this cast throws; the reference is used in onClick to
        // switch app section.
        mActivity = (MainActivity) getActivity();
        // Sets the flag inherited from BaseNavigationFragment to true for this screen.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuration_wizard_10, container, false);

        // Evidenzio lo step attuale
        ViewGroup parentView = (ViewGroup) view.findViewById(R.id.configuration_wizard_steps_10);
        // The dots row must be the first child of the steps container and hold at least INDEX
        // ImageView children, otherwise the cast or the loop fails.
        LinearLayout parentDotsLayout = (LinearLayout) parentView.getChildAt(0);
        ImageView dotView;
        // With INDEX = 10, i runs from 0 to 9, so ten dots get the filled image.
        for (int i = 0; i < INDEX; i++) {
            dotView = (ImageView) parentDotsLayout.getChildAt(i);
            dotView.setImageResource(R.drawable.white_filled_dot);
        }
        // The step-10 dot is also looked up by id and filled, whatever its position in the row.
        dotView = (ImageView) parentView.findViewById(R.id.imageView_dot_step10);
        dotView.setImageResource(R.drawable.white_filled_dot);

        // Recupero il modello abbinato con successo
        mSelectedModel = WizardManager.getWizardManager().getSelectedModel();
        mSelectedBrand = WizardManager.getWizardManager().getSelectedBrand();

        // Scrivo nella targhetta il nome del modello
        TextView pairedModelTextView = (TextView) view.findViewById(R.id.textView_pairedModel);
        // The label is only overwritten when both selections exist and both descriptions are
        // non-empty; otherwise the layout's own text stays. The format puts the brand on the first
        // line and the model on the second.
        if (mSelectedModel != null && mSelectedBrand != null) {
            String brandName = mSelectedBrand.description;
            String modelName = mSelectedModel.description;

            if (!TextUtils.isEmpty(modelName) && !TextUtils.isEmpty(brandName)) {
                pairedModelTextView.setText(String.format("%s\n%s", brandName, modelName));
            }
        }

        // Listeners UI
        Button goForwardButton = (Button) view.findViewById(R.id.button_step10goForward);
        Button goBackButton = (Button) view.findViewById(R.id.button_step10goBack);
        goForwardButton.setOnClickListener(this);
        goBackButton.setOnClickListener(this);

        return view;
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            // Going back does not leave the wizard directly; it asks through the inherited
            // close-wizard dialog.
            case R.id.button_step10goBack:
                showCloseWizardDialog();
                break;

            case R.id.button_step10goForward:
                // Persisto il modello riconosciuto
                if (mSelectedBrand != null && mSelectedModel != null) {
                    // Saving happens only when both selections exist. The reset, the Bluetooth
                    // stop and the move to the main menu run either way. The current BLE device is
                    // read inside createNewMotorcycleDevice before stopNewDeviceConfiguration is
                    // called.
                    persistBrandAndModel(mSelectedBrand, mSelectedModel);
                    // Persisto il Device e abbinato e successivamente sbloccato
                    createNewMotorcycleDevice(mSelectedModel);
                }
                // Resetto il Wizard Manager
                WizardManager.getWizardManager().reset();
                // Tronco la connessione al device
                BluetoothManager.getInstance().stopNewDeviceConfiguration(false);

                // Vado alla schermata prinicipale di scelta
                mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                break;

            default:
                break;
        }
    }

    /**
     * Logs both descriptions and stores the brand and model as the main motorcycle in the
     * MainMotorcycleManager singleton. The null check repeats the caller's, so the method is safe
     * to call on its own.
     */
    private void persistBrandAndModel(Brand brand, Model model) {
        if (brand != null && model != null) {
            Log.d(TAG, "persistBrandAndModel() -> Brand = " + brand.description);
            Log.d(TAG, "persistBrandAndModel() -> Model = " + model.description);
            MainMotorcycleManager.getMotorcycleManager().setMainMotorcycleBrand(brand);
            MainMotorcycleManager.getMotorcycleManager().setMainMotorcycleModel(model);
        }
    }

    /**
     * Builds a new MotorcycleDevice on every call. It combines the model id and its codeEOS with
     * the serial number and vehicle VIN of the BLE device BluetoothManager currently holds, then
     * calls save(). If there is no current device, or the model is null, nothing is saved.
     */
    private void createNewMotorcycleDevice(Model model) {
        Log.d(TAG, "createNewMotorcycleDevice()");
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();
        BLEDevice mBLEDevice = bluetoothManager.getCurrentDevice();
        if (mBLEDevice != null && model != null) {
            MotorcycleDevice motorcycleDevice = new MotorcycleDevice();
            motorcycleDevice.modelId = model.modelId;
            motorcycleDevice.modelCodeEos = model.codeEOS;
            motorcycleDevice.deviceSerial = mBLEDevice.serialNumber;
            motorcycleDevice.motorcycleSerial = mBLEDevice.vehicleVIN;
            motorcycleDevice.save();
        }
    }
}
