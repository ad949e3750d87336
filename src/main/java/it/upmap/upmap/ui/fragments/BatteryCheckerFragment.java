/*
 * Shows the motorcycle battery status and decides whether the user may continue the current
 * wizard. onCreateView binds two text views and two buttons, with the forward button disabled. On
 * each onResume, the fragment reads the status from the MotorcycleBatteryManager singleton and
 * maps OK, WARNING and STOP to title and description strings and to the forward button's enabled
 * state. The back button opens the close-wizard flow through the inherited showCloseWizardDialog.
 * The forward button calls changeSection, which reads the current wizard from WizardManager and
 * asks MainActivity to switch to that wizard's next section tag.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

public class BatteryCheckerFragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = BatteryCheckerFragment.class.getSimpleName();

    /**
     * Set in onCreate by casting getActivity(), so the host must be MainActivity or the cast
     * throws ClassCastException there; changeSection depends on it for navigation.
     */
    private MainActivity mActivity;
    private Context mContext;

    private TextView mTextViewBatteryLevelTitle;
    private TextView mTextViewBatteryLevelDescription;
    private Button mButtonGoForward;
    private Button mButtonGoBack;

    private BLEDevice currentDevice;

    public BatteryCheckerFragment() {
        // Nothing to do here!
    }

    /**
     * Takes no arguments and sets no Bundle, because everything this screen shows is read from
     * singletons at resume time.
     */
    public static BatteryCheckerFragment newInstance() {
        return new BatteryCheckerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity)getActivity();
        mContext = getContext();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery_checker, container, false);

        mTextViewBatteryLevelTitle = view.findViewById(R.id.textView_batteryLevelTitle);
        mTextViewBatteryLevelDescription = view.findViewById(R.id.textView_batteryLevelDescription);
        mButtonGoForward = view.findViewById(R.id.button_batteryCheckerGoForward);
        mButtonGoBack = view.findViewById(R.id.button_batteryCheckerGoBack);

        // Forward starts disabled so nothing can advance until onResume has read the battery
        // status and enabled it for OK or WARNING.
        mButtonGoForward.setEnabled(false);

        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);

        return view;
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

        // The status is read on every resume rather than once, so returning to this screen after
        // the status has changed refreshes the text and the button. The switch has no default
        // branch, so any value other than these three leaves the views as they were.
        switch (MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus()) {
            case OK:
                Log.d(TAG, "Motorcycle Battery Status: OK");
                mTextViewBatteryLevelTitle.setText(R.string.battery_checker_level_label_ok);
                mTextViewBatteryLevelDescription.setText(R.string.battery_checker_level_content_ok);
                // WARNING still lets the user continue, only with different wording; STOP is the
                // only status that blocks the forward button.
                mButtonGoForward.setEnabled(true);
                break;
            case WARNING:
                Log.d(TAG, "Motorcycle Battery Status: WARNING");
                mTextViewBatteryLevelTitle.setText(R.string.battery_checker_level_label_medium);
                mTextViewBatteryLevelDescription.setText(R.string.battery_checker_level_content_medium);
                mButtonGoForward.setEnabled(true);
                break;
            case STOP:
                Log.d(TAG, "Motorcycle Battery Status: STOP");
                mTextViewBatteryLevelTitle.setText(R.string.battery_checker_level_label_low);
                mTextViewBatteryLevelDescription.setText(R.string.battery_checker_level_content_low);
                // Set explicitly because a previous resume may have enabled it while the status
                // was OK or WARNING.
                mButtonGoForward.setEnabled(false);
                break;
        }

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
    public void onClick(View v) {
        Log.d(TAG, "onClick()");
        // Both buttons share this listener, set in onCreateView, so the view id is the only thing
        // that tells them apart.
        switch (v.getId()) {
            case R.id.button_batteryCheckerGoBack:
                // Back does not pop the stack directly; it delegates to the inherited
                // showCloseWizardDialog.
                showCloseWizardDialog();
                break;
            case R.id.button_batteryCheckerGoForward:
                changeSection();
                break;
        }
    }

    private void changeSection() {
        // When no wizard is active, the null check below makes the forward button do nothing.
        WizardManager.Wizard currentWizard = WizardManager.getWizardManager().getCurrentWizard();

        if (currentWizard != null) {
            switch (currentWizard) {
                case DEVICE_CONFIGURATION:
                    // Each wizard continues at its own next-step fragment tag, passed as a string
                    // resource id to MainActivity.
                    mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_08, null, null, null);
                    break;
                case FIRMWARE_UPDATE:
                    mActivity.changeAppSection(R.string.tag_fragment_update_firmware_02, null, null, null);
                    break;
                case MAP_INSTALLATION:
                // MAP_INSTALLATION falls through to this case, so installing and restoring a map
                // share the same next step.
                case MAP_RESTORE:
                    mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_02, null, null, null);
                    break;
                case DOWNLOAD_ORIGINAL_MAP:
                    mActivity.changeAppSection(R.string.tag_fragment_configuration_download_original_map_02, null, null, null);
                    break;
            }
        }
    }
}
