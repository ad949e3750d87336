/*
 * Lists each brand and model pair as a row showing their descriptions and the VIN serial of the
 * device registered for that model. The row also offers either "restore map" or "download original
 * map", depending on whether Service reports the original map as downloaded. Tapping that area
 * either runs a serial-based compatibility check against the connected Bluetooth device and shows
 * a restore confirmation or an error dialog, or offers to download the original map. Confirming
 * either dialog sets the wizard type and original-map flag on WizardManager, then switches the
 * MainActivity section.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileMotoListAdapter extends RecyclerView.Adapter<ProfileMotoListAdapter.MotoContentViewHolder> {


    private Context mContext;
    private BaseNavigationFragment mParentFragment;
    /**
     * A snapshot of the map's entries taken in the constructor. Row order is the HashMap's
     * iteration order, and later changes to the map do not reach the adapter.
     */
    private List<Map.Entry<Brand, Model>> mList;
    private MainActivity mActivity;

    public ProfileMotoListAdapter(Context context, HashMap<Brand, Model> brandModelMap, BaseNavigationFragment parentFragment, MainActivity activity) {
        mParentFragment = parentFragment;
        mContext = context;
        mList = new ArrayList<>(brandModelMap.entrySet());
        mActivity = activity;
    }

    @Override
    public MotoContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_profile_moto_list_row_content, parent, false);
        return new MotoContentViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MotoContentViewHolder holder, int position) {
        final Map.Entry<Brand, Model> entry = mList.get(position);

        String brandDescription = entry.getKey().description;
        String modelDescription = entry.getValue().description;
        String vinSerial = mContext.getString(R.string.default_value);

        // The device is found by the model's id and may be null. In that case the VIN shows the
        // default string and the row's tap does nothing.
        final MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(Integer.valueOf(entry.getValue().modelId));

        if(motorcycleDevice != null) {
            vinSerial = motorcycleDevice.motorcycleSerial;
        }

        holder.mTextViewMotoHeaderBrand.setText(brandDescription);
        holder.mTextViewMotoHeaderModel.setText(modelDescription);
        holder.mTextViewVinSerial.setText(vinSerial);

        // The label is chosen at bind time. The click handler asks Service again, so the action
        // taken follows the state at the moment of the tap.
        if (Service.getInstance().isOriginalMapDwonloadedForMotorcycle(motorcycleDevice)) {
            holder.mRestoreMapTitleTextView.setText(mContext.getText(R.string.profile_moto_list_row_restore_map));
        } else {
            holder.mRestoreMapTitleTextView.setText(mContext.getText(R.string.profile_moto_list_row_download_original_map));
        }

        holder.mRestoreMapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (motorcycleDevice != null) {
                    if (Service.getInstance().isOriginalMapDwonloadedForMotorcycle(motorcycleDevice)) {
                        // The check uses the row's device serial, not its motorcycle serial.
                        CompatibilityCheck compatibilityCheck = mapIsCompatibleWithCurrentMotorcycle(motorcycleDevice.deviceSerial);
                        manageMapOperation(compatibilityCheck);
                    } else {
                        showDialogForDownloadOriginalMap();
                    }
                }
            }
        });
    }


    /**
     * Confirming selects the MAP_RESTORE wizard with the original-map flag set, then opens the
     * install-or-restore section. Cancelling only dismisses the dialog.
     */
    private void showDialog() {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
        alertDialog.setTitleText(mContext.getString(R.string.dialog_restore_map_title))
                .setContentText(mContext.getString(R.string.dialog_restore_map_content))
                .setCancelText(mContext.getString(R.string.dialog_restore_map_negative))
                .setConfirmText(mContext.getString(R.string.dialog_restore_map_positive));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
                (WizardManager.getWizardManager()).setCurrentWizard(WizardManager.Wizard.MAP_RESTORE);
                (WizardManager.getWizardManager()).setIsOriginalMap(true);
                ((MainActivity)mParentFragment.getActivity()).changeAppSection(R.string.tag_fragment_install_or_restore_map_01, null, null, null);
            }
        });
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismissWithAnimation();
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as showDialog, but it selects the DOWNLOAD_ORIGINAL_MAP wizard and opens the
     * original-map download section.
     */
    private void showDialogForDownloadOriginalMap() {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
        alertDialog.setTitleText(mContext.getString(R.string.dialog_download_original_map_title))
                .setContentText(mContext.getString(R.string.dialog_download_original_map_content))
                .setCancelText(mContext.getString(R.string.dialog_download_original_map_negative))
                .setConfirmText(mContext.getString(R.string.dialog_download_original_map_positive));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
                (WizardManager.getWizardManager()).setCurrentWizard(WizardManager.Wizard.DOWNLOAD_ORIGINAL_MAP);
                (WizardManager.getWizardManager()).setIsOriginalMap(true);
                ((MainActivity)mParentFragment.getActivity()).changeAppSection(R.string.tag_fragment_configuration_download_original_map_01, null, null, null);
            }
        });
        alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismissWithAnimation();
            }
        });
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }


    /**
     * Succeeds only when the connected Bluetooth device's serial equals the given serial. The main
     * motorcycle's brand, model and device are only checked for null; they take no part in the
     * match.
     */
    public CompatibilityCheck mapIsCompatibleWithCurrentMotorcycle(String motorcycleDeviceSerial) {
        boolean isCompatible = false;
        // -1: no error, 0: incompatible, 1: wrapper data not consistent
        int errorCode = CompatibilityCheck.MAP_NOT_COMPATIBLE;

        MainMotorcycleManager motorcycleManager = MainMotorcycleManager.getMotorcycleManager();
        Brand mainMotorcycleBrand = motorcycleManager.getMainMotorcycleBrand();
        Model mainMotorcycleModel = motorcycleManager.getMainMotorcycleModel();
        MotorcycleDevice motorcycleDevice = motorcycleManager.getMainMotorcycleDevice();
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();

        // If any of the four is null, the result is WRAPPER_NOT_CONSISTENT with isCompatible
        // false, whatever the serial.
        if (mainMotorcycleBrand != null && mainMotorcycleModel != null && motorcycleDevice != null && currentDevice != null) {

            Log.d("ProfileMapsFragment", "Informazioni wrapper consistenti");

            String currentConnectedWrapperSerialNumber = currentDevice.serialNumber;
            Log.d("ProfileMapsFragment", currentConnectedWrapperSerialNumber);
            Log.d("ProfileMapsFragment", motorcycleDeviceSerial);

            // Example: connected serial "X9" and given "X9" gives (true, -1). Given "Y1" instead
            // keeps MAP_NOT_COMPATIBLE with false.
            isCompatible = currentConnectedWrapperSerialNumber.equals(motorcycleDeviceSerial);

            if (isCompatible) {
                errorCode = -1;
            }

        } else {
            errorCode = CompatibilityCheck.WRAPPER_NOT_CONSISTENT;
        }

        return new CompatibilityCheck(isCompatible, errorCode);
    }

    /**
     * The same dispatch as the firmware flow, but with map-specific strings. A null check does
     * nothing, and success opens the restore confirmation.
     */
    public void manageMapOperation(CompatibilityCheck compatibilityCheck) {
        String title = "";
        String cancel = "";
        String positive = "";
        if (compatibilityCheck != null) {
            if (compatibilityCheck.isCheckSuccessfullyCompleted()) {
                showDialog();
            } else {
                int errorCode = compatibilityCheck.getErrorCode();
                switch (errorCode) {
                    case CompatibilityCheck.MAP_NOT_COMPATIBLE:
                        title = mContext.getString(R.string.dialog_error_incompatible_map_title);
                        cancel = mContext.getString(R.string.dialog_error_incompatible_map_content);
                        positive = mContext.getString(R.string.dialog_error_incompatible_map_abort);
                        break;
                    case CompatibilityCheck.WRAPPER_NOT_CONSISTENT:
                        title = mContext.getString(R.string.dialog_error_wrapper_map_title);
                        cancel = mContext.getString(R.string.dialog_error_wrapper_map_content);
                        positive = mContext.getString(R.string.dialog_error_wrapper_map_abort);
                        break;
                    // An unknown error code leaves the strings empty, so no error dialog appears.
                    default:
                        break;
                }
                showErrorMessage(title, cancel, positive);
            }
        }
    }

    /**
     * The second argument is used as content text. The dialog is displayed only if all three
     * strings are non-empty.
     */
    private void showErrorMessage(String title, String cancel, String positive) {
        final SweetAlertDialog errorDialog = new SweetAlertDialog(mContext, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(title).setContentText(cancel).setConfirmText(positive);
        errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                errorDialog.dismiss();
            }
        });
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(cancel) && !TextUtils.isEmpty(positive)) {
            errorDialog.show();
        }
    }

    /**
     * Caches the row's brand, model, VIN and restore-map views, looked up once per inflated row.
     */
    public class MotoContentViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextViewMotoHeaderBrand;
        public TextView mTextViewMotoHeaderModel;
        public TextView mTextViewVinSerial;
        public LinearLayout mRestoreMapLayout;
        public TextView mRestoreMapTitleTextView;

        public MotoContentViewHolder(View itemView) {
            super(itemView);
            mTextViewMotoHeaderBrand = (TextView)itemView.findViewById(R.id.textView_motoHeaderBrand);
            mTextViewMotoHeaderModel = (TextView)itemView.findViewById(R.id.textView_motoHeaderModel);
            mTextViewVinSerial = (TextView)itemView.findViewById(R.id.textView_vinSerial);
            mRestoreMapLayout = (LinearLayout)itemView.findViewById(R.id.fragmentProfileMoto_restoreMap);
            mRestoreMapTitleTextView = (TextView)itemView.findViewById(R.id.fragmentProfileMoto_restoreMapTitleTextView);
        }
    }
}
