package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.upmap.upmap.R;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;

/**
 * Fifth wizard step: the rider turns the ignition on with the run/stop switch in RUN, so the T800 is powered and can talk to the ECU.
 */
public class ConfigurationWizard05Fragment extends BaseNavigationFragment implements View.OnClickListener {
    private static final int INDEX = 5;
    private MainActivity mActivity;

    public static ConfigurationWizard05Fragment newInstance() {
        return new ConfigurationWizard05Fragment();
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
        // Turns off the base fragment's automatic Bluetooth scan while the wizard runs.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_configuration_wizard_05, container, false);

        View wizardStep = layout.findViewById(R.id.configuration_wizard_steps_05);
        ViewGroup wizardStepsGroup = (ViewGroup) wizardStep;
        LinearLayout mLayoutDots = (LinearLayout) wizardStepsGroup.getChildAt(0);
        // Fills the first INDEX dots of the step indicator.
        for (int i = 0; i < INDEX; i++) {
            ImageView imageView = (ImageView) mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }
        ImageView dotStep05 = (ImageView) wizardStep.findViewById(R.id.imageView_dot_step05);
        dotStep05.setImageResource(R.drawable.white_filled_dot);

        // buttons
        Button mButtonGoForward = (Button) layout.findViewById(R.id.button_step05goForward);
        Button mButtonGoBack = (Button) layout.findViewById(R.id.button_step05goBack);

        // listeners
        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);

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
            case R.id.button_step05goForward:
                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_06, null, null, null);
                break;

            case R.id.button_step05goBack:
                showCloseWizardDialog();
                break;
        }
    }

}
