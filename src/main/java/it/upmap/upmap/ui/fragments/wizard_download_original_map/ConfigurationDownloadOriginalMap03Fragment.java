package it.upmap.upmap.ui.fragments.wizard_download_original_map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Configuration wizard for downloading the original map
 * Step 3: the original map is stored on the T800; OK records it for the motorcycle, so its row
 * offers "restore" from now on, and returns to the motorcycles list.
 */
public class ConfigurationDownloadOriginalMap03Fragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = ConfigurationDownloadOriginalMap03Fragment.class.getSimpleName();

    private MainActivity mActivity;

    // Constructor with args; step 02 passes none
    public static ConfigurationDownloadOriginalMap03Fragment newInstance(Bundle bundle) {
        ConfigurationDownloadOriginalMap03Fragment fragment = new ConfigurationDownloadOriginalMap03Fragment();
        if (bundle != null) fragment.setArguments(bundle);
        return fragment;
    }

    public ConfigurationDownloadOriginalMap03Fragment() {
    }

    // LifeCycle methods

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = (MainActivity) getActivity();
        this.mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_configuration_download_original_map03, container, false);

        Button goForwardBtn = (Button) fragmentView.findViewById(R.id.button_goForward);
        goForwardBtn.setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wizard is over: Back and the toolbar back icon are off, only OK leaves this screen.
        MainActivity.BACK_BUTTON_ENABLED = false;
        mFragmentNavigationManager.hideLeftButtonImage();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.BACK_BUTTON_ENABLED = true;
        mFragmentNavigationManager.showLeftButtonImage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_goForward) {
            // The motorcycle whose map was read: the stored record of the connected T800, or the
            // main motorcycle's device when there is none.
            MotorcycleDevice motorcycleDevice = null;
            BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();
            if (bleDevice != null) {
                motorcycleDevice = Service.getInstance().getMotorcycleDevice(bleDevice.serialNumber);
            }
            if (motorcycleDevice == null) {
                motorcycleDevice = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleDevice();
            }

            if (motorcycleDevice != null) {
                Log.d(TAG, "Original map downloaded for device " + motorcycleDevice.deviceSerial);
                Service.getInstance().saveFlagOriginalMapForMotorcycle(motorcycleDevice);
            } else {
                Log.e(TAG, "No motorcycle device to flag the original map for");
            }

            // The original map is now stored, so the reminder shown on resume is no longer due.
            Service.getInstance().setIsPostWizardT800(false);

            WizardManager.getWizardManager().reset();
            mFragmentNavigationManager.popToFragment("motorcyclesFragment");
        }
    }
}
