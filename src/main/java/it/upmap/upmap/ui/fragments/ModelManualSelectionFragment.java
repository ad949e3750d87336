package it.upmap.upmap.ui.fragments;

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
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.RecyclerViewClickListener;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.components.adapters.ModelsListAdapter;

import java.util.List;

/**
 * Device configuration wizard, after step 08 has read the vehicle identifier: it downloads the
 * models of the brand chosen in step 02 and lets the user pick exactly one, then goes on to step
 * 08 bis.
 */
public class ModelManualSelectionFragment extends BaseNavigationFragment implements View.OnClickListener {
    /**
     * The selection belongs to step 08, so its indicator shows eight filled dots.
     */
    private static final int INDEX = 8;
    private MainActivity mActivity;
    private Context mContext;
    private RecyclerView mRecyclerViewModelsList;
    private Button mButtonGoForward;
    private Button mButtonRetryDownload;
    private ModelsListAdapter mListAdapter;
    private List<Model> mModelsList;
    /**
     * INVALID_POSITION means no model is chosen; forward navigation needs a valid position.
     */
    private int mSelectedPosition = ListView.INVALID_POSITION;
    private boolean mTouchListenerAdded = false;

    public static ModelManualSelectionFragment newInstance() {
        return new ModelManualSelectionFragment();
    }

    public ModelManualSelectionFragment() {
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
        // The dongle found in step 07 stays connected; no scan while the wizard runs.
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_model_manual_selection, container, false);

        View wizardStep = layout.findViewById(R.id.configuration_wizard_steps_08);
        ViewGroup wizardStepsGroup = (ViewGroup) wizardStep;
        LinearLayout mLayoutDots = (LinearLayout) wizardStepsGroup.getChildAt(0);
        for (int i = 0; i < INDEX; i++) {
            ImageView imageView = (ImageView) mLayoutDots.getChildAt(i);
            imageView.setImageResource(R.drawable.white_filled_dot);
        }
        ImageView dotStep08 = (ImageView) wizardStep.findViewById(R.id.imageView_dot_step08);
        dotStep08.setImageResource(R.drawable.white_filled_dot);

        View recyclerViewWithMessage = layout.findViewById(R.id.recycler_view_with_message);
        mRecyclerViewModelsList = (RecyclerView) recyclerViewWithMessage.findViewById(R.id.recyclerView_list);
        mButtonRetryDownload = (Button) recyclerViewWithMessage.findViewById(R.id.button_retryDownload);

        // buttons
        mButtonGoForward = (Button) layout.findViewById(R.id.button_step08goForward);
        Button mButtonGoBack = (Button) layout.findViewById(R.id.button_step08goBack);

        // listeners
        mButtonGoForward.setOnClickListener(this);
        mButtonGoBack.setOnClickListener(this);
        mButtonRetryDownload.setOnClickListener(this);

        // Forward stays disabled until a model is selected in the list.
        mButtonGoForward.setEnabled(false);
        mSelectedPosition = ListView.INVALID_POSITION;
        mTouchListenerAdded = false;
        downloadModels();

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hardware back stays off while the model is chosen, as in step 08 bis; the wizard is
        // left only through the close dialog.
        MainActivity.BACK_BUTTON_ENABLED = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.BACK_BUTTON_ENABLED = true;
    }

    /* View Implementation */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_step08goForward:
                if (mModelsList != null && mSelectedPosition >= 0 && mSelectedPosition < mModelsList.size()) {
                    confirmModel(mModelsList.get(mSelectedPosition));
                    mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_08_bis, null, null, null);
                }
                break;

            case R.id.button_step08goBack:
                showCloseWizardDialog();
                break;

            case R.id.button_retryDownload:
                downloadModels();
                break;
        }
    }

    /* Helper Methods */

    /**
     * Stores the chosen model for the next steps: the wizard keeps it (its code is what step 09
     * sends to the server) and the main motorcycle gets brand, model and the connected device, so
     * that step 09 can save them once the server has accepted the association.
     */
    private void confirmModel(Model model) {
        WizardManager wizardManager = WizardManager.getWizardManager();
        wizardManager.setSelectedModel(model);
        wizardManager.setIsModelAlreadySelected(true);

        Brand brand = wizardManager.getSelectedBrand();
        MainMotorcycleManager motorcycleManager = MainMotorcycleManager.getMotorcycleManager();
        motorcycleManager.setMainMotorcycleBrand(brand);
        motorcycleManager.setMainMotorcycleModel(model);

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            wizardManager.setDeviceSerial(currentDevice.serialNumber);
            wizardManager.setMotorSerial(currentDevice.vehicleVIN);
            motorcycleManager.initMotorcycleDeviceWithDeviceSerial(currentDevice.serialNumber);
            motorcycleManager.setMotorcycleSerial(currentDevice.vehicleVIN);
        }
    }

    private void downloadModels() {
        String token = Utility.getStoredToken();
        String language = Utility.getSystemLanguage(false);
        Brand brand = WizardManager.getWizardManager().getSelectedBrand();
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language) && brand != null) {
            final int brandId = brand.brandId;
            final SweetAlertDialog loading = Utility.getDefaultLoadingDialog(mActivity, getString(R.string.loading_loadingGenericMessage));
            loading.show();
            Service.getInstance().apiModels(token, language, brandId, new ServiceOperation.OnServiceOperationListener() {
                @Override
                public void OnServiceOperationComplete(boolean success, String result, Object attach) {
                    loading.dismiss();
                    // The answer may arrive after the user left this step.
                    if (!isAdded())
                        return;
                    if (success) {
                        mButtonRetryDownload.setVisibility(View.GONE);
                        mRecyclerViewModelsList.setVisibility(View.VISIBLE);
                        updateUI(brandId);
                    } else {
                        mButtonRetryDownload.setVisibility(View.VISIBLE);
                        mRecyclerViewModelsList.setVisibility(View.GONE);
                        Utility.getDefaultMessageDialog(mActivity, getView(), result).show();
                    }
                }
            });
        } else {
            mButtonRetryDownload.setVisibility(View.VISIBLE);
            mRecyclerViewModelsList.setVisibility(View.GONE);
        }
    }

    private void updateUI(int brandId) {
        // apiModels has replaced the stored models with the visible models of this brand.
        mModelsList = Service.getInstance().getModels(brandId);
        mSelectedPosition = ListView.INVALID_POSITION;
        mButtonGoForward.setEnabled(false);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListAdapter = new ModelsListAdapter(mContext, mModelsList);
        mRecyclerViewModelsList.setLayoutManager(mLayoutManager);
        mRecyclerViewModelsList.setAdapter(mListAdapter);

        // Added once, so a retry does not make one tap count twice.
        if (!mTouchListenerAdded) {
            mTouchListenerAdded = true;
            mRecyclerViewModelsList.addOnItemTouchListener(new RecyclerViewClickListener(mContext, new RecyclerViewClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (mModelsList == null || position < 0 || position >= mModelsList.size())
                        return;
                    // Tapping another model moves the selection; tapping the selected one again
                    // clears it.
                    if (position == mSelectedPosition)
                        mSelectedPosition = ListView.INVALID_POSITION;
                    else
                        mSelectedPosition = position;
                    mListAdapter.setSelectedBrandPosition(mSelectedPosition);
                    mListAdapter.notifyDataSetChanged();

                    // Forward is enabled exactly when one model is selected.
                    mButtonGoForward.setEnabled(mSelectedPosition != ListView.INVALID_POSITION);
                }
            }));
        }
    }

}
