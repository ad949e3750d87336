/*
 * Runs the first page of the map install and restore wizard, where the forward button starts a
 * check of the Bluetooth link and of the device's vehicle communication before the wizard moves
 * on. CheckCondition works as a phase machine. The INIT phase validates Bluetooth and the
 * connected device. The STATUS phases install one reply listener that drives a chain of
 * writeToDevice commands. The END and ERROR phases stop the device routine, then read the battery
 * level, run a map compatibility check or show an error. The phases share mCurrentDevice,
 * RetryCounter and the two message fields.
 */
package it.upmap.upmap.ui.fragments.wizard_install_restore_map;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.FacebookSdk;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.FragmentNavigationManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.AssociatedMapping;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.CompatibilityCheck;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Takes back icon events from the navigation manager only while resumed with Bluetooth available;
 * a back icon press, like the back button, asks to close the wizard.
 */
public class ConfigurationMap01Fragment extends BaseNavigationFragment implements View.OnClickListener, FragmentNavigationManager.OnBackIconPressed
{

    private static final String TAG = ConfigurationMap01Fragment.class.getSimpleName();
    private static final int INDEX = 1;

    private Context mContext;
    private MainActivity mActivity;
    /**
     * Device whose replies drive the check; read on each resume and again at the INIT phase, and
     * its communication listener is cleared in onDestroy.
     */
    private BLEDevice mCurrentDevice = null;
    /**
     * Result of the Bluetooth availability check made on each resume.
     */
    private boolean mBluetoothisEnabled = false;
    private boolean mShowingErrorMessage = false;

    /**
     * Phase codes accepted by CheckCondition. INIT starts a check, STATUS begins polling by
     * sending command 0, and ROUTINESTATUS attaches the reply listener without sending anything
     * because a device routine is already running. END and ERROR both stop the routine, and NULLA
     * is accepted but does nothing.
     */
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_INIT = 0;
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_STATUS = 1;
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_NULLA = 2;
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_END = 3;
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_ERROR = 4;
    public static final int CONFIG_MAP_FRAG_CHECKSTATE_ROUTINESTATUS = 5;

    /**
     * Loading dialog shown while the check runs; a new one is built on each show, and the one
     * built last is the one dismissed.
     */
    private SweetAlertDialog dialogCheck = null;
    /**
     * Counts status 8 replies within one check; reset at the INIT phase and when the limit is
     * reached.
     */
    private int RetryCounter = 0;
    /**
     * Error title and text for the next showErrorMessage call. Each failure path sets both before
     * reaching the error display, so the dialog shows the cause found last. INIT first fills them
     * with the generic error, so a path that sets nothing still shows a message.
     */
    private String mWindowsMessageTitle = "";
    private String mWindowsMessageContent = "";

    private static final String TAG_UPDATE = "Update";


    public ConfigurationMap01Fragment()
    {

    }

    /**
     * Builds the page with the given bundle as its arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static ConfigurationMap01Fragment newInstance(Bundle args)
    {
        ConfigurationMap01Fragment fragment = new ConfigurationMap01Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity or the cast fails; the app section is marked as map
        // install as soon as the page is created.
        mActivity = (MainActivity) getActivity();
        mActivity.setCurrentAppSection(MainActivity.AppSection.INSTALL_MAP);
        mContext = FacebookSdk.getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map_wizard_01, container, false);

        Button btnback = (Button) view.findViewById(R.id.button_goBack);
        Button btnNext = (Button) view.findViewById(R.id.button_goForward);

        // Click handling is attached only when both buttons exist in the inflated layout; if
        // either is missing, neither button responds.
        if(btnback != null && btnNext != null)
        {
            btnNext.setOnClickListener(this);
            btnback.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Returns true only when Bluetooth is available, and only then registers for back icon events;
     * otherwise it shows the not-available dialog, if the activity is known, and leaves the
     * listener as it was.
     */
    private boolean CheckBluetoothStatu()
    {
        boolean Risultato=false;
        // Bluetooth support check
        // Is BT available
        if ( !BluetoothManager.getInstance().isBluetoothAvailable() ) {
            if (mActivity != null)
            {
                BluetoothManager.getInstance().showDialogBtNotAvailable(mActivity);
            }
        }
        else
        {
            mFragmentNavigationManager.setListener(this);
            Risultato=true;
        }

        return Risultato;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Check Bluetooth Available
        mBluetoothisEnabled = CheckBluetoothStatu();
        mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();



    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops back icon events while not in the foreground, pairing the registration made on
        // resume.
        mFragmentNavigationManager.setListener(null);
        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (currentDevice != null)
        {
            // Called with a null listener in place of the ones this page passes at the END phase
            // and in manageMapOperation, whose callbacks change the app section.
            currentDevice.readBatteryLevelRoutine(null);
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Replies of a check still running have no page to go to once this one is gone.
        if (mCurrentDevice != null)
            mCurrentDevice.setOnBLEDeviceCommunicationListener(null);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mFragmentNavigationManager.showRightButtonImage();
    }


    /**
     * True builds and shows a fresh loading dialog; false dismisses the dialog built by the last
     * true call, so a hide must follow a show.
     */
    private void DialogWaitShow(boolean status ){
        if(status)
        {
            dialogCheck = Utility.getDefaultLoadingDialog(getActivity(), this.getString(R.string.MSG_CHECK_REQUISITI));
            dialogCheck.show();
        }else {
            dialogCheck.dismissWithAnimation();
        }
    }

    /**
     * Shows a non-cancelable error dialog from the two message fields, so callers must set them
     * first; its confirm button only closes it and the wizard stays on this page.
     */
    private void showErrorMessage() {
        this.getActivity().getResources().getString(R.string.button_cancel);

        SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
        dialog.setCancelable(false);
        dialog.setTitleText(mWindowsMessageTitle);
        dialog.setContentText(mWindowsMessageContent);
        dialog.setConfirmText(getString(R.string.camera_error_button));
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                mShowingErrorMessage = false;
                sweetAlertDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns true only from the INIT phase with a connected device; every other phase returns
     * false. Results of the BLE exchange arrive later through listeners, which call this method
     * again with the next phase.
     */
    private boolean CheckCondition(final int fase)
    {
        boolean ok = false;

        if (fase==CONFIG_MAP_FRAG_CHECKSTATE_INIT)
        {
            mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
            mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
            // Starting from a generic message and a zero retry count makes each press of the
            // forward button a fresh sequence.
            RetryCounter = 0;

            // Check Bluetooth if ON
            if ( !BluetoothManager.getInstance().isBluetoothAvailable() ) {
                mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                mWindowsMessageContent = getString(R.string.BLUETOOTH_NOTENABLED);
            }
            else
            {
                // Verifica BLE Device Connesso
                mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();
                if ((mCurrentDevice == null) || (!mCurrentDevice.isConnected)) {
                    mWindowsMessageTitle = getString(R.string.MSG_DEVICE_T800_NON_CONNESSO);
                    mWindowsMessageContent = getString(R.string.MSG_CONTROLLARE_T800_NON_COLLEGATO);
                }
                else
                {
                    ok = true;
                    // A routine already in progress sends replies of its own, so only the listener
                    // is attached; otherwise STATUS also sends command 0 to start the exchange.
                    if (mCurrentDevice.isRoutineInProgress())
                        CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ROUTINESTATUS);
                    else
                        CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_STATUS);

                }
            }
            // Any failure found here ends the check at once: the wait dialog closes and the error
            // dialog shows the message set above.
            if (ok == false)
            {
                DialogWaitShow(false);
                showErrorMessage();
            }
        }
        else if ((fase==CONFIG_MAP_FRAG_CHECKSTATE_STATUS) || (fase==CONFIG_MAP_FRAG_CHECKSTATE_ROUTINESTATUS))
        {
            // One listener handles every reply, keyed by command. The reply to 0 leads to 4, the
            // reply to 4 is read through vehicleCommunicationStatus, and the reply to 2 leads back
            // to 4. A typical run: 0 succeeds, 4 reports status 1, 2 is sent and succeeds, 4
            // reports 6, and the END phase follows.
            mCurrentDevice.setOnBLEDeviceCommunicationListener(new BLEDevice.OnBLEDeviceCommunicationListener() {
                @Override
                public void BLEDeviceCommunicationDidReadValue(int command, byte[] data, boolean success) {

                    if (command==0)
                    {
                        if (success) {
                            mCurrentDevice.writeToDevice(4, null);
                        }
                        else
                        {
                            mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                            mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                            CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                        }
                    }
                    else if (command == 4)
                    {
                        // Vehicle communication status read back from the device
                        switch ((int)mCurrentDevice.vehicleCommunicationStatus)
                        {
                            // Status 4 repeats the status query, so the loop continues until the
                            // device reports another status.
                            case 4:
                                if (success) {
                                    mCurrentDevice.writeToDevice(4, null);
                                }
                                else
                                {
                                    mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                    mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                }
                                break;

                            // Status 6 is the only status that leads to the END phase.
                            case 6:
                                if (success)
                                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_END);
                                else
                                {
                                    mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                    mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                }
                                break;
                            case 1:
                            case 8:
                                if (success) {
                                    // Only status 8 counts toward the retry limit. Two such
                                    // replies within one sequence end it with the ECU
                                    // communication message and send nothing more; each new
                                    // sequence starts the counter from zero.
                                    if (mCurrentDevice.vehicleCommunicationStatus==8)
                                    {
                                        RetryCounter += 1;
                                        if (RetryCounter >= 2)
                                        {
                                            mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                            mWindowsMessageContent = getString(R.string.MSG_ERRORE_COMUNICAZIONE_CON_ECU);
                                            RetryCounter = 0;
                                            CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                            break;
                                        }
                                    }
                                    // Statuses 1 and 8 both send command 2, whose successful reply
                                    // asks for the status again with command 4.
                                    mCurrentDevice.writeToDevice(2, null);
                                }
                                else
                                {
                                    mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                    mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                }
                                break;
                            // Status 0 ends the check with the message asking to disconnect and
                            // reconnect the device, whatever the success flag.
                            case 0:
                                mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                mWindowsMessageContent = getString(R.string.MSG_ERRORE_SCOLLEGARE_RICOLLEGARE_T800);
                                CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                break;
                            default:
                                mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                                mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                                CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                                break;
                        }
                    }
                    else if (command == 2)
                    {
                        if (success) {
                            mCurrentDevice.writeToDevice(4, null);
                        }
                        else
                        {
                            mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                            // A failed reply to command 2 is the only path that shows the run/stop
                            // switch message.
                            mWindowsMessageContent = getString(R.string.MSG_ERRORE_VERIFICARE_RUNSTOP_RUN_POS);
                            CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_ERROR);
                        }
                    }
                }
            });

            if (fase == CONFIG_MAP_FRAG_CHECKSTATE_STATUS)
                mCurrentDevice.writeToDevice(0, null);


        }
        else if (fase==CONFIG_MAP_FRAG_CHECKSTATE_NULLA)
        {
        }
        else if ((fase==CONFIG_MAP_FRAG_CHECKSTATE_END) || (fase==CONFIG_MAP_FRAG_CHECKSTATE_ERROR))
        {
            // END and ERROR both stop the device routine first; fase is read again inside the
            // callback to decide between moving on and showing the error already set. If stopping
            // fails, the message is replaced with the generic one, whichever phase asked.
            mCurrentDevice.stopDeviceRoutine(new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineCompleted(boolean success, String message) {
                    if (success) {
                        if (fase == CONFIG_MAP_FRAG_CHECKSTATE_END) {
                            DialogWaitShow(false);
                            // Restoring the original map needs no compatibility check: after the
                            // battery reading the activity decides the next section. Any other
                            // wizard flashes a map, which first goes through manageMapOperation.
                            if ( WizardManager.getWizardManager().getCurrentWizard() == WizardManager.Wizard.MAP_RESTORE )
                            {
                                BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();
                                if (bleDevice != null && bleDevice.isConnected)
                                {
                                    bleDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                                        @Override
                                        public void BLEDeviceSingleReadBatteryLevel(long value) {
                                            MotorcycleBatteryManager current = MotorcycleBatteryManager.getMotorcycleBatteryManager();
                                            // The reading is divided by 1000 before it is stored,
                                            // so a value of 12600 becomes 12.6.
                                            current.setBatteryStatus((float) value / 1000);

                                            mActivity.checkBatteryLevelAndChangeSection();
                                        }
                                    });
                                }
                                else
                                {
                                    // Sono scollegato
                                    mWindowsMessageTitle = getString(R.string.MSG_DEVICE_T800_NON_CONNESSO);
                                    mWindowsMessageContent = getString(R.string.MSG_CONTROLLARE_T800_NON_COLLEGATO);
                                    showErrorMessage();
                                }
                            }
                            else
                            {
                                // Flash di una mappa compatibile con la moto alla quale è collegato il dispositivo
                                AssociatedMapping uploadAssociatedMapping = WizardManager.getWizardManager().getMappingToUpdate();
                                CompatibilityCheck compatibilityCheck
                                        = Service.getInstance().mapIsCompatibleWithCurrentMotorcycle(uploadAssociatedMapping);
                                manageMapOperation(compatibilityCheck, uploadAssociatedMapping);
                            }
                        }
                        else {
                            // An ERROR phase whose routine stop succeeded lands here and shows the
                            // message set by the reply that failed.
                            DialogWaitShow(false);
                            showErrorMessage();
                        }
                    }else {
                        mWindowsMessageTitle = getString(R.string.dialog_error_generic_title);
                        mWindowsMessageContent = getString(R.string.MSG_ERRORE_DURANTE_PROCEDURA_RIPROVARE);
                        DialogWaitShow(false);
                        showErrorMessage();
                    }
                }

                // Routine messages and progress are ignored; only completion matters for this
                // page.
                @Override
                public void BLEDeviceRoutineMessage(String message, boolean isFatalError) {
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress) {
                }
            });
        }
        return ok;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_goBack:
                showCloseWizardDialog();
                break;

            case R.id.button_goForward:
                // Both wizards run the same check and differ only in the log line; the wizard type
                // is read again at the END phase, where the paths split.
                if ( WizardManager.getWizardManager().getCurrentWizard() == WizardManager.Wizard.MAP_RESTORE )
                {
                    Log.d(TAG_UPDATE, "Sono in ripristino della mappa originale");
                    DialogWaitShow(true);
                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_INIT);
                }
                else
                {
                    Log.d(TAG_UPDATE, "Sono nella scrittura della mappa SPORT");
                    DialogWaitShow(true);
                    CheckCondition(CONFIG_MAP_FRAG_CHECKSTATE_INIT);
                }
                break;
        }
    }

    /**
     * Acts on the compatibility result. Success moves on to the battery reading, and a known error
     * code shows its dialog. A null result does nothing, leaving the page with the wait dialog
     * already closed.
     */
    private void manageMapOperation(CompatibilityCheck compatibilityCheck, AssociatedMapping uploadAssociatedMapping)
    {
        Log.d(TAG_UPDATE, "Manage compatibility check result for mapping");

        if (compatibilityCheck != null) {
            String errorTitle, errorContent, abortText = "";
            boolean continueAllowed = compatibilityCheck.isCheckSuccessfullyCompleted();
            Log.d(TAG_UPDATE, "Compatibility check result for mapping: " + continueAllowed);

            if (continueAllowed) {
                // Check battery charge status:
                BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();
                // If the device dropped in the meantime, the method returns without any message.
                if (bleDevice != null && bleDevice.isConnected)
                {
                    Log.d(TAG_UPDATE, "Current BLEDevice not null & connected");
                    bleDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                        @Override
                        public void BLEDeviceSingleReadBatteryLevel(long value) {
                            MotorcycleBatteryManager current = MotorcycleBatteryManager.getMotorcycleBatteryManager();
                            current.setBatteryStatus((float) value / 1000);

                            mActivity.checkBatteryLevelAndChangeSection();
                        }
                    });
                }

                return;
            }

            // Handle ongoing error:
            int errCode = compatibilityCheck.getErrorCode();
            switch (errCode) {
                case CompatibilityCheck.MAP_NOT_COMPATIBLE:
                    errorTitle = this.getString(R.string.dialog_error_incompatible_map_title);
                    errorContent = this.getString(R.string.dialog_error_incompatible_map_content);
                    abortText = this.getString(R.string.dialog_error_incompatible_map_abort);
                    break;
                case CompatibilityCheck.WRAPPER_NOT_CONSISTENT:
                    errorTitle = this.getString(R.string.dialog_error_wrapper_map_title);
                    errorContent = this.getString(R.string.dialog_error_wrapper_map_content);
                    abortText = this.getString(R.string.dialog_error_wrapper_map_abort);
                    break;
                default:
                    errorTitle = "";
                    errorContent = "";
                    abortText = "";
            }

            // Show Dialog:
            this.showErrorMessage(errorTitle, errorContent, abortText);
        }
    }


    /**
     * Called by the navigation manager for a back icon press while this page is registered; it
     * offers the same close dialog as the back button.
     */
    @Override
    public void alertUser() {
        showCloseWizardDialog();
    }
}
