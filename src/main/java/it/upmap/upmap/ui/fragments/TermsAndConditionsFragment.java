/*
 * Shows a terms-and-conditions page in a WebView and lets the user go forward in the current
 * wizard only after ticking a checkbox. The forward button starts disabled, and onCheckedChanged
 * keeps its enabled state matched to the checkbox. Pressing forward picks the next app section
 * from the wizard stored in WizardManager. The back button and the navigation back icon both open
 * the close-wizard dialog, and the fragment is the back-icon listener only between onResume and
 * onPause. onCreate casts the host to MainActivity, so the fragment must be hosted by that
 * activity.
 */
package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Config;
import it.upmap.upmap.core.FragmentNavigationManager;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.BasicWebClient;
import it.upmap.upmap.ui.components.WizardManager;

public class TermsAndConditionsFragment extends BaseNavigationFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, FragmentNavigationManager.OnBackIconPressed {

    /**
     * Host activity, cast once in onCreate and used later by onClick to switch app sections.
     */
    private MainActivity mActivity;
    /**
     * Kept as a field so onCheckedChanged can change its enabled state after onCreateView has
     * built the view.
     */
    private Button mButtonGoForward;

    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the hosting activity is not a MainActivity.
        mActivity = ((MainActivity) getActivity());
        // The section is set to DEVICE_CONFIGURATION for every wizard, including the firmware and
        // map wizards handled in onClick.
        mActivity.setCurrentAppSection(MainActivity.AppSection.DEVICE_CONFIGURATION);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);

        //init
        CheckBox checkBoxTermsAndConditions = (CheckBox) v.findViewById(R.id.checkBox_termsAndConditions);
        mButtonGoForward = (Button) v.findViewById(R.id.button_termsAndConditionGoForward);
        Button buttonGoBack = (Button) v.findViewById(R.id.button_termsAndConditionGoBack);

        // Forward stays disabled until the checkbox is ticked, and the listener attached on the
        // next line keeps the two in step.
        mButtonGoForward.setEnabled(false);
        checkBoxTermsAndConditions.setOnCheckedChangeListener(this);

        //listener
        mButtonGoForward.setOnClickListener(this);
        buttonGoBack.setOnClickListener(this);

        //Setup WebView:
        WebView webViewTermsAndConditions = (WebView) v.findViewById(R.id.webView_termsAndConditions);
        webViewTermsAndConditions.setWebViewClient(new BasicWebClient());
        // The page name is built from the system language. For example, if
        // getSystemLanguage(false) returned "en", the suffix would be "/dd_en.html", appended to
        // the configured terms base URL.
        String languageDir = String.format("/dd_%s.html", Utility.getSystemLanguage(false));
        webViewTermsAndConditions.loadUrl(Config.userOperations.TermsAndConditions.getUrl() + languageDir);

        return v;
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
        // Registers for back-icon presses only while the fragment is resumed. onPause clears the
        // listener, so a paused fragment never gets alertUser calls.
        mFragmentNavigationManager.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentNavigationManager.setListener(null);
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
        WizardManager.Wizard currentWizard;
        switch (v.getId()){
            case R.id.button_termsAndConditionGoForward:
                currentWizard = WizardManager.getWizardManager().getCurrentWizard();
                // With no wizard set, forward does nothing and the user stays on this page.
                if (currentWizard != null) {
                    switch (currentWizard) {
                        case DEVICE_CONFIGURATION:
                            mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);
                            break;
                        // The firmware, map installation and map restore wizards all continue to
                        // the battery check step.
                        case FIRMWARE_UPDATE:
                        case MAP_INSTALLATION:
                        case MAP_RESTORE:
                            mActivity.changeAppSection(R.string.tag_fragment_battery_checker, null, null, null);
                            break;
                        // Any other wizard value leaves the user on this page.
                        default:
                            break;
                    }
                }
                break;
            case R.id.button_termsAndConditionGoBack:
                // Going back asks for confirmation instead of leaving the wizard at once.
                showCloseWizardDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The forward button's enabled state always matches the checkbox, so unticking it blocks
        // forward again.
        if (isChecked)
            mButtonGoForward.setEnabled(true);
        else
            mButtonGoForward.setEnabled(false);
    }

    /**
     * Called through FragmentNavigationManager while this fragment is the registered listener. It
     * gives the back icon the same confirmation dialog as the back button.
     */
    @Override
    public void alertUser() {
        this.showCloseWizardDialog();
    }
}
