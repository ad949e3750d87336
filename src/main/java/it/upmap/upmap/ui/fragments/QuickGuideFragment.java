package it.upmap.upmap.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Config;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.BasicWebClient;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Device configuration wizard: the quick guide of the brand chosen in step 02, shown in a web
 * view before the installation steps 03-06.
 */
public class QuickGuideFragment extends BaseNavigationFragment implements View.OnClickListener {
    /**
     * The guide comes right after step 02, so the first two dots are filled.
     */
    private static final int INDEX = 2;
    private static final String ARG_CODE_EOS = "code_eos";

    private MainActivity mActivity;
    private String mCodeEOS;

    public static QuickGuideFragment newInstance(Bundle args) {
        QuickGuideFragment fragment = new QuickGuideFragment();
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    public QuickGuideFragment() {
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
        mDisableBluetoothAutoScan = true;

        // The brand code comes from step 02; the brand kept by the wizard is the fallback.
        Bundle arguments = getArguments();
        if (arguments != null)
            mCodeEOS = arguments.getString(ARG_CODE_EOS);
        if (TextUtils.isEmpty(mCodeEOS)) {
            Brand brand = WizardManager.getWizardManager().getSelectedBrand();
            if (brand != null)
                mCodeEOS = brand.codeEOS;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_quick_guide, container, false);

        View wizardStep = layout.findViewById(R.id.configuration_wizard_steps_quick_guide);
        ViewGroup wizardStepsGroup = (ViewGroup) wizardStep;
        LinearLayout mLayoutDots = (LinearLayout) wizardStepsGroup.getChildAt(0);
        for (int i = 0; i < INDEX; i++) {
            ImageView imageView = (ImageView) mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }

        // buttons
        Button mButtonGoForward = (Button) layout.findViewById(R.id.button_quickGuideGoForward);
        Button mButtonGoBack = (Button) layout.findViewById(R.id.button_quickGuideGoBack);

        // listeners
        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);

        // Setup WebView: the guide page is named after the brand code and the system language,
        // e.g. "/000003_en.html" under the quick guides base URL, like the device terms page.
        WebView webViewQuickGuide = (WebView) layout.findViewById(R.id.webView_quickGuide);
        webViewQuickGuide.setWebViewClient(new BasicWebClient());
        String guidePage = String.format("/%s_%s.html", mCodeEOS, Utility.getSystemLanguage(false));
        webViewQuickGuide.loadUrl(Config.userOperations.QuickGuide.getUrl() + guidePage);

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
            case R.id.button_quickGuideGoForward:
                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_03, null, null, null);
                break;

            case R.id.button_quickGuideGoBack:
                showCloseWizardDialog();
                break;
        }
    }

}
