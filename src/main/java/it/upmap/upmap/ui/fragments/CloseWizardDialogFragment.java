/*
 * Confirmation dialog shown when the user leaves the active wizard. onCreate takes a snapshot of
 * WizardManager's current wizard and picks a matching title and body string. onCreateDialog builds
 * an AlertDialog from a custom layout that uses those strings. The negative button only cancels
 * the dialog. The positive button resets WizardManager and then leaves in one of two ways: for
 * DEVICE_CONFIGURATION it stops new-device configuration and opens the main menu; for the other
 * wizards it stops the current BLE device's routine and pops the back stack to a wizard-specific
 * fragment tag.
 */
package it.upmap.upmap.ui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.WizardManager;

public class CloseWizardDialogFragment extends AppCompatDialogFragment {

    private MainActivity mActivity;

    private String mDialogTitle;
    private String mDialogContent;

    /**
     * Captured once in onCreate. The positive button reads this copy instead of the manager
     * because it calls reset() on the manager before deciding where to go.
     */
    private WizardManager.Wizard wizard;

    public CloseWizardDialogFragment() {
        // Nothing to do
    }

    public static CloseWizardDialogFragment newInstance() {
        return new CloseWizardDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is MainActivity; onCreateDialog and the positive button both depend on
        // this reference.
        this.mActivity = (MainActivity) getActivity();
        this.wizard = WizardManager.getWizardManager().getCurrentWizard();

        // With no current wizard, both mDialogTitle and mDialogContent stay null, so the dialog is
        // built with a null title and null body text.
        if (wizard != null) {
            switch (wizard) {
                case MAP_INSTALLATION:
                case MAP_RESTORE:
                    this.mDialogTitle = getString(R.string.dialog_title_map);
                    this.mDialogContent = getString(R.string.dialog_content_map);
                    break;
                case FIRMWARE_UPDATE:
                    this.mDialogTitle = getString(R.string.dialog_title_firmware);
                    this.mDialogContent = getString(R.string.dialog_content_firmware);
                    break;
                case DEVICE_CONFIGURATION:
                    this.mDialogTitle = getString(R.string.dialog_title_device);
                    this.mDialogContent = getString(R.string.dialog_content_device);
                    break;
                case DOWNLOAD_ORIGINAL_MAP:
                    this.mDialogTitle = getString(R.string.dialog_title_download_map);
                    this.mDialogContent = getString(R.string.dialog_content_download_map);
                    break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the activity captured in onCreate, which the DialogFragment lifecycle runs before
        // onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Get the layout inflater
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View v = inflater.inflate(R.layout.fragment_dialog_close_wizard, null);

        TextView textViewDialogContent = v.findViewById(R.id.textView_dialogContent);
        textViewDialogContent.setText(mDialogContent);

        builder.setView(v)
                .setTitle(mDialogTitle)
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves WizardManager and the Bluetooth state untouched, so
                        // the user stays where they were in the wizard.
                        getDialog().cancel();
                    }
                })
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset wizard manager attraverso un metodo di default
                        WizardManager.getWizardManager().reset();

                        // tag names the back-stack fragment to return to, and
                        // newDeviceConfiguration selects the main-menu exit instead; when neither
                        // gets set, nothing happens after the reset.
                        String tag = null;
                        boolean newDeviceConfiguration = false;
                        // Rimuovere tutti gli altri fragment fino a un certo fragment in particolare
                        // With no current wizard there is nowhere to return to; the dialog just closes.
                        if (wizard != null) switch (wizard) {
                            // MAP_INSTALLATION returns to "mapsFragment", while MAP_RESTORE and
                            // DOWNLOAD_ORIGINAL_MAP both return to "motorcyclesFragment".
                            case MAP_INSTALLATION:
                                tag = "mapsFragment";
                                break;
                            case MAP_RESTORE:
                                tag = "motorcyclesFragment";
                                break;
                            case FIRMWARE_UPDATE:
                                tag = "devicesFragment";
                                break;
                            case DEVICE_CONFIGURATION:
                                // Device configuration sets no tag because it leaves through the
                                // main menu rather than the back stack.
                                newDeviceConfiguration = true;
                                break;
                            case DOWNLOAD_ORIGINAL_MAP:
                                tag = "motorcyclesFragment";
                                break;
                        }

                        if (newDeviceConfiguration) {
                            // New-device setup is stopped through BluetoothManager before the
                            // section change, so the main menu opens with no configuration in
                            // progress.
                            BluetoothManager.getInstance().stopNewDeviceConfiguration(true);
                            mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                        } else if (tag != null) {
                            // The routine is stopped only when a current device exists; with none
                            // connected, the code goes straight to the back-stack pop.
                            BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();
                            if (bleDevice != null) {
                                bleDevice.stopDeviceRoutine(null);
                            }
                            mActivity.getFragmentNavigationManager().popToFragment(tag);
                        }
                    }
                });

        return builder.create();
    }
}
