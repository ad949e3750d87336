/*
 * Second wizard step, where the user chooses a motorcycle brand. onCreateView fills the first two
 * progress dots, disables the forward button and calls downloadAllBrands. That method uses the
 * stored token and the system language to request brands through Service.apiBrands behind a
 * loading dialog. On success, updateUI binds Service.getBrands() to a BrandsListAdapter with a
 * single-choice click listener. On failure, the list is hidden, a retry button wired to this
 * fragment appears, and the result text is shown. The selection lives in mSelectedBrandsList,
 * mCodeEOS and WizardManager's selected brand. Forward becomes active only while one brand is
 * chosen, and it opens the quick guide with that brand's "code_eos".
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.RecyclerViewClickListener;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.components.adapters.BrandsListAdapter;

import java.util.HashMap;
import java.util.List;

public class ConfigurationWizard02Fragment extends BaseNavigationFragment implements View.OnClickListener {
    /**
     * Step number and count of filled progress dots; with 2, children 0 and 1 are filled.
     */
    private static final int INDEX = 2;
    private MainActivity mActivity;
    private RecyclerView mRecyclerViewBrandsList;
    /**
     * Holds at most one entry, mapping the chosen brand to its row view so the row's highlight can
     * be cleared when another brand is picked.
     */
    private HashMap<Brand, View> mSelectedBrandsList = new HashMap<>();
    private Button mButtonGoForward;
    private Button mButtonRetryDownload;
    private Context mContext;
    /**
     * The chosen brand's codeEOS; an empty string means no selection, and then forward clicks are
     * ignored.
     */
    private String mCodeEOS = "";
    /**
     * Lets the anonymous service callback register the fragment itself as the retry button's click
     * listener, since inside the callback this refers to the callback.
     */
    private ConfigurationWizard02Fragment mFragment = this;
    private View layout;

    public static ConfigurationWizard02Fragment newInstance() {
        return new ConfigurationWizard02Fragment();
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
        mContext = getContext();
        // Set in onCreate, before the view exists, so the base class skips its Bluetooth auto-scan
        // on this step.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_configuration_wizard_02, container, false);

        View wizardStep = layout.findViewById(R.id.configuration_wizard_steps_02);
        ViewGroup wizardStepsGroup = (ViewGroup) wizardStep;
        LinearLayout mLayoutDots = (LinearLayout)wizardStepsGroup.getChildAt(0);
        for (int i=0 ; i<INDEX ; i++) {
            ImageView imageView = (ImageView)mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }

        View recyclerViewWithMessage = layout.findViewById(R.id.recycler_view_with_message);
        mRecyclerViewBrandsList = (RecyclerView)recyclerViewWithMessage.findViewById(R.id.recyclerView_list);
        mButtonRetryDownload = (Button)recyclerViewWithMessage.findViewById(R.id.button_retryDownload);


        ImageView dotStep02 = (ImageView)wizardStep.findViewById(R.id.imageView_dot_step02);
        dotStep02.setImageResource(R.drawable.white_filled_dot);

        // buttons
        mButtonGoForward = (Button)layout.findViewById(R.id.button_step02goForward);
        Button mButtonGoBack = (Button) layout.findViewById(R.id.button_step02goBack);

        // listeners
        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);

        // Forward stays disabled until a brand row is selected in updateUI's click handler.
        mButtonGoForward.setEnabled(false);
        // A download starts each time the view is created, so a rebuilt view always loads the
        // brand list again.
        downloadAllBrands();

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
        switch (v.getId()) {
            case R.id.button_step02goForward:
                // Extra guard: forward is already disabled with no selection, but an empty code
                // still never navigates.
                if (!TextUtils.isEmpty(mCodeEOS)) {
                    Bundle args = new Bundle();
                    args.putString("code_eos", mCodeEOS);
                    mActivity.changeAppSection(R.string.tag_fragment_quick_guide, args, null, null);
                }
                break;

            case R.id.button_step02goBack:
                showCloseWizardDialog();
                break;

            // This case is only reached after a failed download, because the retry button's
            // listener is attached only in the failure branch.
            case R.id.button_retryDownload:
                downloadAllBrands();
                break;
        }
    }

    /* Helper Methods */

    private void downloadAllBrands() {
        String token = Utility.getStoredToken();
        String language = Utility.getSystemLanguage(false);
        // With no stored token or no language, no request is made and no dialog appears; the list
        // stays empty and forward stays disabled.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language)) {
            final SweetAlertDialog loading = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_loadingWebViewMessage));
            loading.show();
            Service.getInstance().apiBrands(token, language, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean success, String result, Object attach) {
                    // The dialog is dismissed before either branch, so both success and failure
                    // close it exactly once.
                    loading.dismiss();
                    if (success) {
                        if (mButtonRetryDownload.getVisibility() != View.GONE)
                            mButtonRetryDownload.setVisibility(View.GONE);
                        if (mRecyclerViewBrandsList.getVisibility() != View.VISIBLE)
                            mRecyclerViewBrandsList.setVisibility(View.VISIBLE);
                        // The list is rebuilt only after the list view and retry button are back
                        // in their success state.
                        updateUI();
                    } else {
                        mButtonRetryDownload.setVisibility(View.VISIBLE);
                        mButtonRetryDownload.setOnClickListener(mFragment);
                        // Hiding the list also hides any brands from an earlier load until a retry
                        // succeeds.
                        mRecyclerViewBrandsList.setVisibility(View.GONE);

                        // On failure, the result string holds the message shown to the user.
                        Utility.getDefaultMessageDialog(mActivity, getView(), result).show();
                    }
                }
            });
        }
    }

    private void updateUI() {
        // Reads the brands that Service kept from the apiBrands call just completed.
        final List<Brand> mBrandsList = Service.getInstance().getBrands();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        BrandsListAdapter mListAdapter = new BrandsListAdapter(mContext, mBrandsList);
        mRecyclerViewBrandsList.setClickable(true);
        mRecyclerViewBrandsList.setFocusable(true);
        mRecyclerViewBrandsList.setFocusableInTouchMode(true);
        mRecyclerViewBrandsList.setLayoutManager(mLayoutManager);
        mRecyclerViewBrandsList.setAdapter(mListAdapter);
        // Example: tapping brand A with nothing chosen stores {A: row}, sets mCodeEOS to A.codeEOS
        // and enables forward. Tapping B then clears A's highlight and stores {B: row}. Tapping B
        // again empties the map, resets the code to "" and disables forward.
        mRecyclerViewBrandsList.addOnItemTouchListener(new RecyclerViewClickListener(mContext, new RecyclerViewClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Brand brand = mBrandsList.get(position);
                // Brand is used as a hash key, so finding it again on a second tap relies on
                // Brand's equals and hashCode, or on identity if those are not overridden.
                if (!mSelectedBrandsList.containsKey(brand)) {
                    // Clears the highlight of the previously chosen row before it is forgotten,
                    // which keeps the selection single.
                    for (View view_d : mSelectedBrandsList.values()) {
                        view_d.setSelected(false);
                    }
                    mSelectedBrandsList.clear();
                    mSelectedBrandsList.put(brand, view);
                    mCodeEOS = brand.codeEOS;
                    // The wizard-wide selection is kept in step with the local map, so later
                    // wizard steps see the same brand, or null after a deselect.
                    WizardManager.getWizardManager().setSelectedBrand(brand);
                    view.setSelected(true);
                } else {
                    mSelectedBrandsList.remove(brand);
                    mCodeEOS = "";
                    WizardManager.getWizardManager().setSelectedBrand(null);
                    view.setSelected(false);

                }

                // The button state follows the map after each tap: one entry enables forward, none
                // disables it.
                if (mSelectedBrandsList.size() > 0)
                    mButtonGoForward.setEnabled(true);
                else
                    mButtonGoForward.setEnabled(false);
            }
        }));
    }

}
