/*
 * First step of the device-configuration wizard. onCreate turns off the inherited Bluetooth
 * auto-scan and records whether the default adapter exists and is enabled. onCreateView fills the
 * first INDEX progress dots, colours the Bluetooth description red when Bluetooth is not usable,
 * and wires the two buttons to this fragment. Each resume calls
 * BluetoothManager.startNewDeviceConfiguration. Forward moves to wizard step 02 through
 * MainActivity.changeAppSection, and back opens the inherited close-wizard dialog.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

public class ConfigurationWizard01Fragment extends BaseNavigationFragment implements View.OnClickListener {
    /**
     * Step number, also used as the count of filled progress dots: with 1, only child 0 is filled.
     */
    private static final int INDEX = 1;
    private MainActivity mActivity;
    /**
     * Computed once in onCreate, so switching Bluetooth on or off later does not change the text
     * colour until the fragment is created again.
     */
    private boolean BluetoothIsEnabled = false;

    public static ConfigurationWizard01Fragment newInstance() {
        return new ConfigurationWizard01Fragment();
    }

    /* Lifecycles */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // Inherited flag set before any view exists, so the base class does not start scanning
        // during this wizard step.
        mDisableBluetoothAutoScan = true;
        BluetoothAdapter mBluetoothAdapter;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth at all; that case and a disabled
        // adapter both leave the flag false.
        if (mBluetoothAdapter == null) {
          /*BT is not supported */
            BluetoothIsEnabled = false;


        } else if (!mBluetoothAdapter.isEnabled()) {
           BluetoothIsEnabled = false;

        } else {
            BluetoothIsEnabled = true;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_configuration_wizard_01, container, false);

        View wizardStep = layout.findViewById(R.id.configuration_wizard_steps_01);
        ViewGroup wizardStepsGroup = (ViewGroup)wizardStep;
        // The first child of the steps view must be a LinearLayout whose children are ImageViews;
        // otherwise these casts fail.
        LinearLayout mLayoutDots = (LinearLayout)wizardStepsGroup.getChildAt(0);
        for (int i=0 ; i<INDEX ; i++) {
            ImageView imageView = (ImageView)mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }
        ImageView dotStep01 = (ImageView)wizardStep.findViewById(R.id.imageView_dot_step01);
        dotStep01.setImageResource(R.drawable.white_filled_dot);

        // buttons
        Button mButtonGoForward = (Button)layout.findViewById(R.id.button_step01goForward);
        Button mButtonGoBack = (Button)layout.findViewById(R.id.button_step01goBack);

        TextView fragment_configuration_wizard_01_txtBL_desc=(TextView)layout.findViewById(R.id.fragment_configuration_wizard_01_txtBL_desc);

        // Only the text colour warns the user; the forward button stays usable whether or not
        // Bluetooth is on.
        if(!BluetoothIsEnabled)
        {
            fragment_configuration_wizard_01_txtBL_desc.setTextColor(getResources().getColor(R.color.red));
        }
        // listeners
        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);

        return layout;
    }

    @Override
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
        // Runs on every resume, so each return to this step starts a fresh device configuration in
        // the BluetoothManager singleton.
        BluetoothManager.getInstance().startNewDeviceConfiguration();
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

    /* View Implementation */

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.button_step01goForward:
                // Moves to step 02 with no arguments; the other three parameters are passed as
                // null.
                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_02, null, null, null);
                break;

            case R.id.button_step01goBack:
                showCloseWizardDialog();
                break;
        }
    }

}
