/*
 * Builds an alert dialog that offers to update either a motorcycle device's firmware or an
 * associated map, using state placed in UpdateManager before the dialog is shown. onCreate reads
 * the item kind and the pending object from UpdateManager, then fills the title, item name,
 * version strings and intro text according to the object's runtime type. onCreateDialog puts the
 * intro into a custom layout. The positive button starts an update only when the item kind and the
 * object's type agree. In that case it stores the wizard type, a bundle and the object in
 * WizardManager, then asks MainActivity to open the first step of that wizard. The negative button
 * cancels, and the dialog also dismisses itself whenever the fragment pauses.
 */
package it.upmap.upmap.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.UpdateManager;
import it.upmap.upmap.ui.components.WizardManager;

public class UpdateNotifierDialogFragment extends AppCompatDialogFragment {

    private static final String TAG = "UpdateNotifier";

    /**
     * Host activity, cast in onCreate and used both to build the dialog and to change app
     * sections.
     */
    private MainActivity mActivity;
    /**
     * Chooses the positive-button branch, while mObjectToUpdate chooses the dialog texts. The two
     * come from UpdateManager separately, and an update starts only when they agree.
     */
    private UpdateManager.UpdatableItem mUpdatableItem;
    /**
     * Pending object read from UpdateManager; its runtime type, MotorcycleDevice or
     * AssociatedMapping, decides which texts are built.
     */
    private Object mObjectToUpdate;

    /**
     * The text fields below stay null if the pending object is neither of the two handled types.
     */
    private String mDialogTitle;
    private String mDialogItemToUpdate;
    private String mDialogContentCurrentVersionValue;
    private String mDialogContentAvailableVersionValue;
    private String mDialogContentIntro;

    public static UpdateNotifierDialogFragment newInstance() {
        return new UpdateNotifierDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the dialog is not shown from a MainActivity.
        mActivity = ((MainActivity) getActivity());

        // Both values are read once, when the fragment is created. Later changes in UpdateManager
        // do not reach a dialog that already exists.
        mUpdatableItem = UpdateManager.getUpdateManager().getUpdatableItem();
        mObjectToUpdate = UpdateManager.getUpdateManager().getTemporaryObjectToUpdate();

        if (mObjectToUpdate instanceof MotorcycleDevice) {
            Log.d(TAG, "Object to update = Motorcycle Device");

            MotorcycleDevice motorcycleDevice = ((MotorcycleDevice) mObjectToUpdate);
            String device = motorcycleDevice.deviceDescription;
            String lastFirmwareVersion = motorcycleDevice.lastFirmwareVersion;

            // The installed firmware version comes from the currently connected BLE device. With
            // no device connected, the NOT_AVAILABLE string is used instead.
            BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();
            String currentFirmwareVersion;
            if (bleDevice != null)
                currentFirmwareVersion = bleDevice.firmwareVersion;
            else
                currentFirmwareVersion = getString(R.string.NOT_AVAILABLE);

            mDialogTitle = getString(R.string.dialog_update_title_device);
            mDialogItemToUpdate = device;
            mDialogContentCurrentVersionValue = currentFirmwareVersion;
            mDialogContentAvailableVersionValue = lastFirmwareVersion;
            // The string resource is the format pattern, and the device description is its single
            // argument.
            mDialogContentIntro = String.format(getString(R.string.FIRMWARE_UPDATE_AVAILABLE), mDialogItemToUpdate);
        } else if (mObjectToUpdate instanceof AssociatedMapping) {
            Log.d(TAG, "Object to update = Associated Mapping");

            AssociatedMapping associatedMapping = ((AssociatedMapping) mObjectToUpdate);
            String mapping = associatedMapping.mappingName;
            String currentVersion = associatedMapping.currentVersion;
            String lastVersion = associatedMapping.lastVersion;

            mDialogTitle = getString(R.string.dialog_update_title_map);
            mDialogItemToUpdate = mapping;
            mDialogContentCurrentVersionValue = currentVersion;
            mDialogContentAvailableVersionValue = lastVersion;
            // Same pattern as the device branch, but with the map resource and the mapping name as
            // the argument.
            mDialogContentIntro = String.format(getString(R.string.MAP_UPDATE_AVAILABLE), mDialogItemToUpdate);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Relies on mActivity set in onCreate, which a DialogFragment runs before onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the container once setView is
        // called.
        View view = inflater.inflate(R.layout.fragment_dialog_update_wizard, null);

        TextView textViewIntro = (TextView) view.findViewById(R.id.textView_dialogIntro);
        textViewIntro.setText(mDialogContentIntro);

        builder.setView(view)
                .setTitle(mDialogTitle)
                .setNegativeButton(getString(R.string.dialog_update_button_negative),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling closes the dialog without touching WizardManager, so
                                // no update wizard starts.
                                UpdateNotifierDialogFragment.this.getDialog().cancel();
                            }
                        })
                .setPositiveButton(getString(R.string.dialog_update_button_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // When the item kind is null, the AlertDialog button only closes
                                // the dialog and nothing else happens.
                                if (mUpdatableItem != null) {
                                    switch (mUpdatableItem) {
                                        case MOTORCYCLE_DEVICE:
                                            // If the item kind says device but the object is not a
                                            // MotorcycleDevice, the click does nothing beyond
                                            // closing the dialog.
                                            if (mObjectToUpdate instanceof MotorcycleDevice) {
                                                Log.d(TAG, "Update available for motorcycle device");

                                                MotorcycleDevice motorcycleDevice = (MotorcycleDevice) mObjectToUpdate;
                                                Bundle bundle = new Bundle();
                                                // Only the firmware binary name is passed, under the
                                                // same key the map branch uses for its binary name.
                                                bundle.putString("bundle_binary_name", motorcycleDevice.lastFirmwareBinaryName);

                                                // Builds a debug log line describing the device to
                                                // be updated; the log output is its only use.
                                                String bleDevice = String.format("Device to update -> Id: %d, device serial: %s," +
                                                                " last firmware version: %s, last firmware binary name: %s",
                                                        motorcycleDevice.deviceId, motorcycleDevice.deviceSerial,
                                                        motorcycleDevice.lastFirmwareVersion, motorcycleDevice.lastFirmwareBinaryName);
                                                Log.d(TAG, bleDevice);

                                                // The wizard type, bundle and device are all stored
                                                // in WizardManager before the section change is
                                                // requested.
                                                WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.FIRMWARE_UPDATE);
                                                WizardManager.getWizardManager().setTemporaryBundle(bundle);
                                                WizardManager.getWizardManager().setMotorcycleDeviceToUpdate(motorcycleDevice);

                                                // The click listener already runs on the UI thread,
                                                // so runOnUiThread runs the section change straight
                                                // away.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mActivity.changeAppSection(R.string.tag_fragment_update_firmware_01, null, null, null);
                                                    }
                                                });
                                            }
                                            break;
                                        case ASSOCIATE_MAPPING:
                                            // Same type guard as the device branch: a mismatched
                                            // object means no wizard starts.
                                            if (mObjectToUpdate instanceof AssociatedMapping) {
                                                Log.d(TAG, "Update available for mapping");

                                                AssociatedMapping associatedMapping = (AssociatedMapping) mObjectToUpdate;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("bundle_binary_name", associatedMapping.lastMappingBinaryName);
                                                // The map branch also passes the mapping id, which
                                                // the firmware branch has no counterpart for.
                                                bundle.putInt("bundle_mapping_id", associatedMapping.mappingId);

                                                String mapping = String.format("Mapping to update -> Id: %d, current version: %s," +
                                                                " last version: %s, binary name: %s",
                                                        associatedMapping.mappingId, associatedMapping.currentVersion,
                                                        associatedMapping.lastVersion, associatedMapping.lastMappingBinaryName);
                                                Log.d(TAG, mapping);

                                                // Map updates run as MAP_INSTALLATION. From the
                                                // terms page, that wizard goes on to the battery
                                                // check step.
                                                WizardManager.getWizardManager().setCurrentWizard(WizardManager.Wizard.MAP_INSTALLATION);
                                                WizardManager.getWizardManager().setTemporaryBundle(bundle);
                                                WizardManager.getWizardManager().setMappingToUpdate(associatedMapping);

                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Opens the first step of the map install-or-restore
                                                        // flow after WizardManager has been filled.
                                                        mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_01, null, null, null);
                                                    }
                                                });
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        });
        // The created dialog has no cancel handling of its own, so back-press or outside-touch
        // cancels work like the negative button.
        return builder.create();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the dialog whenever the fragment pauses. Showing it again needs a new instance,
        // which rereads UpdateManager in onCreate.
        this.dismiss();
    }
}
