/*
 * Fills a list of the user's registered motorcycle devices, showing each one's serial, firmware
 * description and stored firmware version, and lets the user start a firmware update from a row.
 * Each row also shows the live firmware of the connected Bluetooth device, but only if that
 * device's serial matches the row's serial. Tapping the update area stores the row's device and
 * binary name in fields, asks Service for a compatibility check, and passes the result to
 * manageFirmwareOperation. That method then shows either a confirm dialog, which fills
 * WizardManager and switches MainActivity to the firmware-update section, or an error dialog.
 */
package it.upmap.upmap.ui.components.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.WizardManager;

import java.text.SimpleDateFormat;
import java.util.List;

public class ProfileDevicesListAdapter extends RecyclerView.Adapter<ProfileDevicesListAdapter.DeviceContentViewHolder> {

    private Context mContext;
    /**
     * Stored as passed, not copied. Adapter positions index straight into this list, and
     * getItemCount reads its size.
     */
    private List<MotorcycleDevice> mMotorcycleDevices;
    /**
     * Shared across rows. Every bind overwrites it, so the click handler sets it again from the
     * tapped row before manageFirmwareOperation hands it to showDialog.
     */
    private String mFirmwareBinaryName;
    private BaseNavigationFragment mParentFragment;
    private SimpleDateFormat mSimpleDateFormat;
    /**
     * Set only when an update area is tapped. The confirm listener in showDialog reads it to tell
     * WizardManager which device to update.
     */
    private MotorcycleDevice motorcycleDeviceToUpdate;

    public ProfileDevicesListAdapter(Context context, List<MotorcycleDevice> devicesList, BaseNavigationFragment parentFragment) {
        mContext = context;
        mMotorcycleDevices = devicesList;
        mParentFragment = parentFragment;
    }

    @Override
    public DeviceContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_profile_devices_list_row_content, parent, false);
        return new DeviceContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeviceContentViewHolder holder, int position) {
        final MotorcycleDevice mCurrentMotorcycleDevice = mMotorcycleDevices.get(position);
        mFirmwareBinaryName = mCurrentMotorcycleDevice.lastFirmwareBinaryName;
        String mSerialNumber = mCurrentMotorcycleDevice.deviceSerial;
        String mVersionNumber = mCurrentMotorcycleDevice.lastFirmwareVersion;
        String mFirmwareDescription = mCurrentMotorcycleDevice.deviceDescription;


        String serialToShow;
        String curFirmware = "";
        String modelBrand = "";

        // A null or empty serial shows the default string alone, with no serial label.
        if (TextUtils.isEmpty(mSerialNumber)) {
            serialToShow = mContext.getString(R.string.default_value);
        } else {
            serialToShow = String.format("%s: %s", mContext.getString(R.string.profile_devices_serial_label), mSerialNumber);
        }

        // The connected device is read again on every bind, so rows bound at different times can
        // reflect different connection states.
        BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();
        if (device != null) {
            curFirmware = device.firmwareVersion;
            modelBrand = device.modelBrand;
        }

        // curFirmware can only be non-empty when device was non-null, so device.serialNumber is
        // reached only with a device present. Example: row serial "A1", connected serial "A1",
        // empty brand, firmware "2.0" gives "<version label>: ? - 2.0". With connected serial
        // "B2", the row shows the default string.
        if (!TextUtils.isEmpty(curFirmware)) {
            if (TextUtils.equals(mSerialNumber, device.serialNumber)) {
                if (TextUtils.isEmpty(modelBrand)){
                    modelBrand = "?";
                }
                curFirmware = String.format("%s: %s - %s", mContext.getString(R.string.profile_devices_version_label), modelBrand, curFirmware);
            } else  {
                curFirmware = mContext.getString(R.string.default_value);
            }
        } else {
            curFirmware = mContext.getString(R.string.default_value);
        }


        String firmwareDescription;
        if (TextUtils.isEmpty(mFirmwareDescription)) {
            firmwareDescription = mContext.getString(R.string.default_value);
        } else {
            firmwareDescription = String.format("%s %s", mContext.getString(R.string.profile_devices_firmware_label), mFirmwareDescription);
        }

        holder.mTextViewDeviceHeader.setText(serialToShow);
        holder.mTextViewDeviceHeaderCurFw.setText(curFirmware);
        holder.mTextViewDeviceFirmware.setText(firmwareDescription);
        // The stored version is shown as is, with no label and no default value.
        holder.mTextViewDeviceVersion.setText(mVersionNumber);

        // A new listener is attached on each bind and captures this row's device, so a recycled
        // holder never keeps the previous row's target.
        holder.mLLupdateFirmware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Both fields are reassigned here because later binds of other rows may have
                    // overwritten them since this row was bound.
                    motorcycleDeviceToUpdate = mCurrentMotorcycleDevice;
                    mFirmwareBinaryName = mCurrentMotorcycleDevice.lastFirmwareBinaryName;
                    CompatibilityCheck compatibilityCheck = Service.getInstance().firmwareIsCompatibleWithCurrentMotorcycle(mCurrentMotorcycleDevice);
                    manageFirmwareOperation(compatibilityCheck);
            }
        });
    }


    /**
     * The parameter shadows the field of the same name. The bundle receives the value passed in.
     */
    private void showDialog(final String mFirmwareBinaryName) {
        final SweetAlertDialog alertDialog = new SweetAlertDialog(mContext, SweetAlertDialog.NORMAL_TYPE);
        alertDialog.setTitleText(mContext.getString(R.string.dialog_install_firmware_title))
                .setContentText(mContext.getString(R.string.dialog_install_firmware_content))
                .setCancelText(mContext.getString(R.string.dialog_install_firmware_negative))
                .setConfirmText(mContext.getString(R.string.dialog_install_firmware_positive));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                alertDialog.dismiss();
                // The binary name, the wizard type and the target device are all stored on the
                // WizardManager singleton before the section changes. The cast on the next lines
                // requires the parent fragment to be hosted by MainActivity.
                Bundle temporaryBundle = new Bundle();
                temporaryBundle.putString("bundle_binary_name", mFirmwareBinaryName);
                (WizardManager.getWizardManager()).setTemporaryBundle(temporaryBundle);
                ((WizardManager.getWizardManager())).setCurrentWizard(WizardManager.Wizard.FIRMWARE_UPDATE);
                WizardManager.getWizardManager().setMotorcycleDeviceToUpdate(motorcycleDeviceToUpdate);
                ((MainActivity)mParentFragment.getActivity()).changeAppSection(R.string.tag_fragment_update_firmware_01, null, null, null);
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
     * A null check does nothing. A successful check opens the install confirmation. A failed check
     * maps its error code to the title, content and button strings of an error dialog.
     */
    public void manageFirmwareOperation(CompatibilityCheck compatibilityCheck) {
        String title = "";
        String cancel = "";
        String positive = "";
        if (compatibilityCheck != null) {
            if (compatibilityCheck.isCheckSuccessfullyCompleted()) {
                showDialog(mFirmwareBinaryName);
            } else {
                int errorCode = compatibilityCheck.getErrorCode();
                switch (errorCode) {
                    case CompatibilityCheck.MAP_NOT_COMPATIBLE:
                        title = mContext.getString(R.string.dialog_error_incompatible_firmware_title);
                        cancel = mContext.getString(R.string.dialog_error_incompatible_firmware_content);
                        positive = mContext.getString(R.string.dialog_error_incompatible_firmware_abort);
                        break;
                    case CompatibilityCheck.WRAPPER_NOT_CONSISTENT:
                        title = mContext.getString(R.string.dialog_error_wrapper_firmware_title);
                        cancel = mContext.getString(R.string.dialog_error_wrapper_firmware_content);
                        positive = mContext.getString(R.string.dialog_error_wrapper_firmware_abort);
                        break;
                    // Any other error code leaves all three strings empty, so showErrorMessage
                    // builds a dialog but never shows it.
                    default:
                        break;
                }
                showErrorMessage(title, cancel, positive);
            }
        }
    }

    /**
     * The second argument becomes the dialog's content text. The dialog is shown only when all
     * three strings are non-empty.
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


    @Override
    public int getItemCount() {
        return mMotorcycleDevices.size();
    }


    /**
     * Looks up the row's views once per inflated row, so each later bind only sets text and
     * listeners.
     */
    public class DeviceContentViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewDeviceHeader;
        public TextView mTextViewDeviceHeaderCurFw;
        public TextView mTextViewDeviceVersion;
        public TextView mTextViewDeviceFirmware;
        public LinearLayout mLLupdateFirmware;
        public ImageView mImageViewDownloadIcon;

        public DeviceContentViewHolder(View itemView) {
            super(itemView);
            mTextViewDeviceHeader = (TextView)itemView.findViewById(R.id.textView_deviceHeader);
            mTextViewDeviceHeaderCurFw = (TextView)itemView.findViewById(R.id.textView_deviceHeaderCurFw);
            mTextViewDeviceVersion = (TextView)itemView.findViewById(R.id.textView_deviceVersion);
            mTextViewDeviceFirmware = (TextView)itemView.findViewById(R.id.textView_deviceFirmware);
            mLLupdateFirmware = (LinearLayout)itemView.findViewById(R.id.fragmentProfileDevice_updateFirmware);
            mImageViewDownloadIcon = (ImageView)itemView.findViewById(R.id.imageView_downloadIcon);
        }
    }
}
