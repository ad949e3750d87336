/*
 * Second step of the original-map wizard: it downloads the motorcycle's original map and writes it
 * to the connected BLE device. onCreateView starts the chain once: getOriginalMap uses the model's
 * codeEOS to obtain a binary name, and apiDownloadBinary fetches the bytes while updating the
 * shared progress bar and percent text. linkWithUpMap then resets that progress UI and passes the
 * bytes to BLEDevice.updateMap, whose progress callbacks drive the same widgets. Completion opens
 * step 3, while a failure shows a fatal dialog that removes this fragment. The back button is
 * disabled between onResume and onPause. Every asynchronous callback checks isAdded before
 * touching the UI.
 */
package it.upmap.upmap.ui.fragments.wizard_download_original_map;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

import java.util.Locale;

/**
 * Configuration wizard for downloading original map
 * Map download and install
 */

public class ConfigurationDownloadOriginalMap02Fragment extends BaseNavigationFragment implements View.OnClickListener
{
    private static final String TAG                                             = "ConfigurationDownloadOriginalMap02Fragment";
    /**
     * Checked in onCreateView to avoid restarting the download; the error paths set it back to
     * false.
     */
    private boolean MAP_DOWNLOAD_IN_PROGRESS                                    = false;
    /**
     * Set true once the binary bytes have arrived, so a later onCreateView on this instance does
     * not start a new download.
     */
    private boolean MAP_INSTALLATION_IN_PROGRESS                                = false;
    /**
     * Read from Utility in onCreate and again just before the download; the Retry button reuses
     * it.
     */
    private String                                              mToken;
    /**
     * Starts from the wizard's temporary bundle, is overwritten by the name getOriginalMap
     * returns, and is reused by the Retry button.
     */
    private String                                              mBinaryName;
    private TextView                                            mTxtPercent;
    private TextView                                            mTxtTitle;
    private MainActivity                                        mActivity;
    /**
     * Captured once in onCreate and passed to updateMap.
     */
    private boolean                                             mRestoreOriginalMap;
    private ProgressBar                                         mProgressBar;
    /**
     * Hidden when installation starts and whenever an error dialog appears.
     */
    private ProgressBar                                         mIndeterminateProgressBar;

    // Constructor with args
    public static ConfigurationDownloadOriginalMap02Fragment newInstance(Bundle bundle)
    {
        ConfigurationDownloadOriginalMap02Fragment fragment   = new ConfigurationDownloadOriginalMap02Fragment();

        // A null bundle is skipped, so no arguments are set.
        if (bundle != null) fragment.setArguments(bundle);

        return fragment;
    }


    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mActivity      = (MainActivity) getActivity();
        this.mRestoreOriginalMap    = WizardManager.getWizardManager().isOriginalMap();
        Log.d(TAG, "Is original map = " + mRestoreOriginalMap);

        Bundle mBundle = WizardManager.getWizardManager().getTemporaryBundle();
        // Only a non-empty temporary bundle is read, under the key "bundle_binary_name".
        if (mBundle != null && mBundle.size() > 0){
            // If the key is absent, getString returns null and Log.d throws NullPointerException
            // on the null message; the catch swallows it and mBinaryName stays null.
            try {
                mBinaryName = mBundle.getString("bundle_binary_name");
                Log.d(TAG, mBinaryName);
            } catch (NullPointerException npe){
                npe.printStackTrace();
            }
        }

        mToken = Utility.getStoredToken();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate this fragment layout
        View fragmentView = inflater.inflate(R.layout.fragment_configuration_download_original_map02, container, false);

        // Buttons
        Button goBackBtn    = (Button) fragmentView.findViewById(R.id.button_goBack);
        goBackBtn.setOnClickListener(this);


        mIndeterminateProgressBar = (ProgressBar) fragmentView.findViewById(R.id.indeterminate_progress_bar);
        mProgressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
        mTxtPercent = (TextView) fragmentView.findViewById(R.id.txtPercent);
        mTxtTitle = (TextView) fragmentView.findViewById(R.id.txtTitle);
        // The same bar and text are reused for the download and the device write, starting from 0
        // here.
        mProgressBar.setProgress(0);
        mTxtPercent.setText("0%");


        // Start download original map
        // Get original map code (codeEOS)
        if (!MAP_DOWNLOAD_IN_PROGRESS && !MAP_INSTALLATION_IN_PROGRESS && !isConfigDownOriginMap2FragmentAlreadyCalled()){
            setConfigDownloadOriginalMap02FragmentAlreadyCalled(true);
            MainMotorcycleManager mainManager = MainMotorcycleManager.getMotorcycleManager();
            mainManager.getMainMotorcycleDevice();
            Model motorcycleModel = mainManager.getMainMotorcycleModel();
            // Without a main motorcycle model no download starts, and the screen stays at 0% with
            // its layout title.
            if (motorcycleModel != null){
                // Get parameter EOS for original map download
                mToken = Utility.getStoredToken();
                String language = Utility.getSystemLanguage(false);
                String EOSCode = motorcycleModel.codeEOS;
                mTxtTitle.setText(getString(R.string.MAP_DOWNLOAD));

                // Start map download as original map
                downloadOriginalMap(mToken, language, EOSCode);
            }
        }


        return fragmentView;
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

        // Disable back button onResume
        MainActivity.BACK_BUTTON_ENABLED = false;
        mFragmentNavigationManager.hideLeftButtonImage();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Enable again back button onPause
        MainActivity.BACK_BUTTON_ENABLED = true;
        mFragmentNavigationManager.showLeftButtonImage();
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the Back button gets this listener in onCreateView.
            case R.id.button_goBack:
                // Show alert dialog and remove wizard if OK is pressed
                showCloseWizardDialog();
                break;
            case R.id.button_goForward:
                // Go to the next section
                mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_03, null, null, null);
                break;
            default:
                break;
        }
    }

    // Private methods

    private void showErrorFatalMessage(){
        // Used when the original-map request or the device write fails; its only button leaves
        // this step.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        final SweetAlertDialog confirmDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.dialog_error_download_map_title))
                .setContentText(getString(R.string.dialog_error_download_map_content))
                .setConfirmText(getString(R.string.dialog_error_download_map_abort));
        // Define click listener for confirm (remove this fragment)
        confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Re-fetches the activity in case the field was not set.
                if (mActivity == null) mActivity = (MainActivity) getActivity();
                // Removal is posted to the main looper so it runs after this click handler returns
                // and the dismiss has started.
                Handler handler = new Handler(getContext().getMainLooper());
                final Runnable r = new Runnable() {
                    public void run() {
                        mFragmentNavigationManager.removeFragment();
                    }
                };
                confirmDialog.dismissWithAnimation();
                handler.post(r);
            }

        });
        confirmDialog.show();
    }

    /**
     * binaryType decides what Retry does: "MAP" repeats downloadBinary with the stored token and
     * name, while null (used when no original map exists) makes Retry only close the dialog.
     */
    private void showErrorMessage(final String binaryType, String message){
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        final SweetAlertDialog confirmDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.dialog_error_generic_title))
                .setContentText(message)
                .setCancelText(getString(R.string.dialog_error_generic_abort))
                .setConfirmText(getString(R.string.dialog_error_generic_retry));
        // Define click listener for confirm (retry the download)
        confirmDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Relaunch download
                confirmDialog.dismiss();
                if ("MAP".equals(binaryType)){
                    downloadBinary(mToken, mBinaryName, "MAP");
                }
            }

        });

        // Abort only closes the dialog, leaving the user on this step, where the on-screen Back
        // button still opens the close-wizard dialog.
        confirmDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    private void downloadOriginalMap(String token, String language, String codeEOS){
        // Prevents null pointer exception errors
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(language) && !TextUtils.isEmpty(codeEOS)){
            // Download original map and start installation
            Service.getInstance().getOriginalMap(token,
                    language,
                    codeEOS,
                    "ORIG",
                    new ServiceOperation.OnServiceOperationListener() {
                        @Override
                        public void OnServiceOperationComplete(boolean result, String message, Object extra) {
                            // A failed request ends in the fatal download error, whose button
                            // leaves this step.
                            if (result){
                                // A successful result must carry the binary name as a String; any
                                // other extra is treated as "no original map found".
                                if (extra instanceof String){
                                    mBinaryName = (String) extra;
                                    // An empty name stops the chain without any message.
                                    if (!TextUtils.isEmpty(mBinaryName)){
                                        // Start download original map
                                        // Check if fragment is still attached to activity
                                        if (isAdded()){
                                            Log.d(TAG, "Fragment still added to the Activity");
                                            downloadBinary(token, mBinaryName, "MAP");
                                        }
                                    }
                                } else {
                                    // Original map not found
                                    if (isAdded()){
                                        Log.d(TAG, "Fragment still added to the Activity");
                                        showErrorMessage(null, getString(R.string.configure_no_original_map_found));
                                    }
                                }
                            } else if (isAdded()) {
                                showErrorFatalMessage();
                            }
                        }
                    });
        }

    }

    /**
     * The request always asks for "MAP"; binaryType is used only to decide what the error dialog's
     * Retry does.
     */
    private void downloadBinary(String token, String binaryName, final String binaryType) {
        if (!TextUtils.isEmpty(binaryName)){
            Log.d(TAG, "Consistent binary name");
            // Download MAP binary
            Service.getInstance().apiDownloadBinary(  token,
                                                        "MAP",
                                                        binaryName,
                                                        mProgressBar,
                                                        mTxtPercent,
                                                        new ServiceOperation.OnServiceOperationListener() {
                                                            @Override
                                                            public void OnServiceOperationComplete(boolean result, String message, Object extra) {
                                                                // Success needs both a true result and a non-null
                                                                // extra, which is cast to the map bytes.
                                                                if (result && extra != null){
                                                                    // Here we have the binary stream
                                                                    MAP_INSTALLATION_IN_PROGRESS = true;
                                                                    byte[] binaryFile = (byte[]) extra;
                                                                    // Check if fragment is still attached to activity
                                                                    if (isAdded()){
                                                                        Log.d(TAG, "Fragment still added to the Activity");
                                                                        linkWithUpMap(binaryFile);
                                                                    }
                                                                } else {
                                                                    // Here there was an error
                                                                    MAP_DOWNLOAD_IN_PROGRESS = false;
                                                                    Log.d(TAG, "Error during binary download operation");
                                                                    // Check if fragment is still attached to activity
                                                                    if (isAdded()){
                                                                        Log.d(TAG, "Fragment still added to the Activity");
                                                                        showErrorMessage(binaryType, getString(R.string.configure_no_original_map_found));
                                                                    }
                                                                }
                                                            }
                                                        }
            );


        } else {
            Log.d(TAG, "Binary name is empty");
            // With an empty name, Retry calls this method again with the same name and lands back
            // in this branch.
            MAP_DOWNLOAD_IN_PROGRESS = false;
            showErrorMessage(binaryType, getString(R.string.configure_no_original_map_found));
        }
    }

    private void linkWithUpMap(byte[] uploadBinary){
        Log.d(TAG, "Consistent binary file");
        // Switches the screen from download to device write and restarts the shared progress
        // display at 0.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        mTxtTitle.setText(getString(R.string.MAP_LINK));
        // Reset progress bar
        mProgressBar.setProgress(0);
        mTxtPercent.setText("0%");
        BluetoothManager btManager = BluetoothManager.getInstance();
        // When Bluetooth is unavailable the fatal error is shown and nothing is written.
        if (!btManager.isBluetoothAvailable()) {
            showErrorFatalMessage();
            return;
        }
        BLEDevice connectedDevice = btManager.getCurrentDevice();
        // mRestoreOriginalMap is passed along with the bytes; the listener receives completion,
        // progress and message events.
        connectedDevice.updateMap(uploadBinary, mRestoreOriginalMap, new BLEDevice.OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineCompleted(boolean completed, String message) {
                // Check if fragment is still attached to activity (the wizard may have been closed)
                if (!isAdded()) return;
                if (completed){
                    // Open wizard fragment step 3
                    mActivity.changeAppSection(R.string.tag_fragment_configuration_download_original_map_03, null, null,null);
                } else {
                    // Error fatal dialog
                    showErrorFatalMessage();
                }

            }

            @Override
            public void BLEDeviceRoutineProgress(float progress) {
                // The bar truncates while the text rounds, e.g. 42.6 shows bar 42 and "43%"; with
                // "%.0f" the Italian locale produces no decimal separator.
                mProgressBar.setProgress((int) progress);
                String percent = String.format(Locale.ITALIAN, "%.0f",progress);
                percent = percent + "%";
                mTxtPercent.setText(percent);
            }

            @Override
            public void BLEDeviceRoutineMessage(String message, boolean isError) {

            }
        });
    }

}
