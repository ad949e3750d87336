package it.upmap.upmap.ui.fragments.wizard_update_firmware;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Last step of the firmware update: reached when the T800 has rebooted (or the wait for it ran
 * out). It shows the firmware the device now reports; OK ends the wizard and returns to the
 * devices list.
 */
public class ConfigurationFirmware03Fragment extends BaseNavigationFragment implements View.OnClickListener {
    // TAG & INFO
    private static final String TAG = ConfigurationFirmware03Fragment.class.getSimpleName();

    private MainActivity mActivity;
    private TextView mTextViewFirmwareVersion;

    public static ConfigurationFirmware03Fragment newInstance() {
        ConfigurationFirmware03Fragment fragment = new ConfigurationFirmware03Fragment();
        return fragment;
    }

    public ConfigurationFirmware03Fragment() {
    }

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
        View view = inflater.inflate(R.layout.fragment_firmware_wizard_03, container, false);
        Button goForwardButton = (Button) view.findViewById(R.id.button_goForward);
        goForwardButton.setOnClickListener(this);
        mTextViewFirmwareVersion = (TextView) view.findViewById(R.id.textView_firmwareWizard03Version);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Step 02 waits for the reconnection with a listener; once here, its wait is over, so a
        // later reconnection must not replace this screen again.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);

        // The wizard is over: Back and the toolbar back icon are off, only OK leaves this screen.
        MainActivity.BACK_BUTTON_ENABLED = false;
        this.mFragmentNavigationManager.hideLeftButtonImage();

        // The firmware version is read by the device after it reconnects; without a connection
        // the placeholder stays.
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        String firmwareVersion = null;
        if (currentDevice != null && currentDevice.isConnected)
            firmwareVersion = currentDevice.firmwareVersion;
        mTextViewFirmwareVersion.setText(getString(R.string.firmware_wizard_03_version,
                TextUtils.isEmpty(firmwareVersion) ? getString(R.string.default_value) : firmwareVersion));
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.BACK_BUTTON_ENABLED = true;
        this.mFragmentNavigationManager.showLeftButtonImage();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_goForward) {
            WizardManager.getWizardManager().reset();
            this.mFragmentNavigationManager.popToFragment("devicesFragment");
            // A wizard started by a device in boot mode during the device configuration has no
            // devices, profile or home screen below it; the home screen is shown then.
            if (this.mFragmentNavigationManager.getNumberOfFragmentInTheBackStack() == 0)
                mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
        }
    }
}
