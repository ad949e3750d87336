package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * First screen after login for a rider who has no device yet. "Configure" starts the device
 * configuration wizard through the device terms; "Later" goes to the main menu.
 */
public class StartConfigurationWizardFragment extends BaseNavigationFragment implements View.OnClickListener {

    private MainActivity mActivity;

    public static StartConfigurationWizardFragment newInstance() {
        return new StartConfigurationWizardFragment();
    }

    public StartConfigurationWizardFragment() {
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
        // The rider has no device yet, so there is nothing to scan for.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_start_configuration_wizard, container, false);

        // buttons
        Button mButtonStart = (Button) layout.findViewById(R.id.button_startConfigurationWizardGoForward);
        Button mButtonLater = (Button) layout.findViewById(R.id.button_startConfigurationWizardLater);

        // listeners
        mButtonStart.setOnClickListener(this);
        mButtonLater.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /* View Implementation */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_startConfigurationWizardGoForward:
                // The wizard type must be set before the terms page, whose Forward button routes
                // by it to the first configuration step.
                WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.DEVICE_CONFIGURATION);
                mActivity.changeAppSection(R.string.tag_fragment_terms_and_conditions, null, null, null);
                break;

            case R.id.button_startConfigurationWizardLater:
                mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                break;
        }
    }

}
