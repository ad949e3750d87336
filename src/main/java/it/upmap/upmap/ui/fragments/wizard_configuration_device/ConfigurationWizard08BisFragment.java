/*
 * Runs the map step of the device configuration wizard. On resume, if a model was already chosen
 * and no transfer is running, it reads the stored token, the system language and the model's EOS
 * code, then calls getOriginalMapBinaryName, which posts a switch to wizard step nine. On the
 * download path, downloadBinary passes a non-empty byte array to linkWithUpMap, which sends it to
 * the current Bluetooth device and shows progress. Device success moves to step nine, device
 * failure leads back to step one, and a failed download offers a retry. Two in-progress flags keep
 * onResume from starting over during a transfer.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import it.upmap.upmap.ui.components.WizardManager;

public class ConfigurationWizard08BisFragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = ConfigurationWizard08BisFragment.class.getSimpleName();

    /**
     * Number of dots filled in before this step's own dot, and the loop bound in onCreateView.
     */
    private static final int INDEX = 8;

    /**
     * Attaches an empty argument bundle, so no values reach the fragment through its arguments.
     */
    public static ConfigurationWizard08BisFragment newInstance() {

        Bundle args = new Bundle();
        ConfigurationWizard08BisFragment fragment = new ConfigurationWizard08BisFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private MainActivity mActivity;

    /**
     * Read by the retry button in showErrorMessage when it calls downloadBinary again.
     */
    private String binaryName;
    private String deviceTypeCodeEos;
    private boolean modelAlreadySelected;

    private TextView mTxtTitle;

    private ProgressBar mIndeterminateProgressBar;
    private ProgressBar mProgessBar;
    private TextView mTxtPercent;

    private Model selectedModel;
    private Brand brand;

    private int brandId;

    private String modelCodeEos;
    private String token;
    private String sysLang;

    /**
     * Set true when a download starts and when the device update starts. While either is true,
     * onResume skips re-reading the wizard selection, so coming back to this screen during a
     * transfer does not launch a second one.
     */
    private boolean MAP_DOWNLOAD_IN_PROGRESS = false;
    private boolean MAP_INSTALLATION_IN_PROGRESS = false;

    public ConfigurationWizard08BisFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        mActivity = (MainActivity)getActivity();
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configuration_wizard_08_bis, container, false);

        // Customize wizard steps indicator
        View steps = view.findViewById(R.id.configuration_wizard_steps_08);
        // The first child of the steps view must be a LinearLayout of ImageView dots. With INDEX =
        // 8, children 0 to 7 are filled, then the step-08 dot itself. Fewer children or other view
        // types would make these casts or getChildAt calls fail.
        ViewGroup dots = (ViewGroup)steps;
        LinearLayout linearLayout = (LinearLayout)dots.getChildAt(0);
        for(int i = 0; i < INDEX; i++) {
            ImageView dot = (ImageView)linearLayout.getChildAt(i);
            dot.setImageResource(R.drawable.white_filled_dot);
        }
        ImageView dot = (ImageView)steps.findViewById(R.id.imageView_dot_step08);
        dot.setImageResource(R.drawable.white_filled_dot);

        // GoBack Button
        Button toPreviousStep = (Button)view.findViewById(R.id.button_step08goBack);
        toPreviousStep.setOnClickListener(this);

        mTxtTitle = (TextView)view.findViewById(R.id.txtTitle);
        mIndeterminateProgressBar = (ProgressBar)view.findViewById(R.id.indeterminate_progress_bar);
        mProgessBar = (ProgressBar)view.findViewById(R.id.progressBar);
        mTxtPercent = (TextView)view.findViewById(R.id.txtPercent);

        // Starts the screen at 0% before any transfer has reported progress.
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");

        return view;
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

        // Back navigation stays blocked while this screen is in front; onPause turns it back on.
        MainActivity.BACK_BUTTON_ENABLED = false;

        if (!MAP_DOWNLOAD_IN_PROGRESS && !MAP_INSTALLATION_IN_PROGRESS) {

            selectedModel = WizardManager.getWizardManager().getSelectedModel();
            modelAlreadySelected = WizardManager.getWizardManager().isModelAlreadySelected();

            // Work starts here only when the wizard reports an already-selected model that is not
            // null; otherwise the screen keeps its reset progress display.
            if (modelAlreadySelected) {

                if (selectedModel != null) {

                    token = Utility.getStoredToken();
                    sysLang = Utility.getSystemLanguage(false);

                    modelCodeEos = selectedModel.codeEOS;

                    mTxtTitle.setText(getString(R.string.MAP_DOWNLOAD));
                    getOriginalMapBinaryName(token, sysLang, modelCodeEos);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        MainActivity.BACK_BUTTON_ENABLED = true;

        // Clears the connection listener on the shared BluetoothManager, so it stops calling into
        // this fragment while paused.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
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

    /**
     * Posts a switch to wizard step nine on a Handler bound to the calling thread, the main thread
     * when called from onResume. The section change therefore runs after onResume returns rather
     * than inside it.
     */
    private void getOriginalMapBinaryName(final String token, final String sysLang, final String modelCodeEos) {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_09, null, null, null);
            }
        });
    }

    private void downloadBinary(final String token, String binaryName, final String binaryType) {

        // Raised before the request, so a resume during the download does not start another one.
        MAP_DOWNLOAD_IN_PROGRESS = true;

        // The service is given the progress bar and the percent label, and the callback receives
        // the downloaded bytes as data.
        Service.getInstance().apiDownloadBinary(token, binaryType, binaryName, mProgessBar, mTxtPercent, new ServiceOperation.OnServiceOperationListener() {
            @Override
            public void OnServiceOperationComplete(boolean success, String message, Object data) {

                mIndeterminateProgressBar.setVisibility(View.INVISIBLE);

                // There are three outcomes: a non-empty byte array goes to the device, while an
                // empty array or a failed or null result shows the retry dialog with the same
                // no-original-map text.
                if (success && data != null) {

                    byte[] buffer = (byte[])data;

                    if (buffer.length > 0) {

                        // The callback can arrive after the fragment has left its activity.
                        // getString and the dialogs need an attached fragment, so every branch
                        // checks isAdded first.
                        if(isAdded()) {
                            Log.d(TAG, "Fragment still added to the Activity");
                            linkWithUpMap(buffer);  // Start binary send to device
                        }
                    } else {
                        Log.d("INSTALL MAP", "Empty binary file");

                        // Show error message
                        if(isAdded()) {
                            Log.d(TAG, "Fragment still added to the Activity");
                            showErrorMessage(binaryType, getString(R.string.configure_no_original_map_found));
                        }
                    }
                } else {
                    Log.d("INSTALL MAP", "Error during binary download operation");

                    // Show error message
                    if(isAdded()) {
                        Log.d(TAG, "Fragment still added to the Activity");
                        showErrorMessage(binaryType, getString(R.string.configure_no_original_map_found));
                    }
                }
            }
        });
    }

    private void linkWithUpMap(byte[] mapBytes) {

        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);

        // Keeps onResume from restarting the flow while the device update runs.
        MAP_INSTALLATION_IN_PROGRESS = true;

        mTxtTitle.setText(getString(R.string.MAP_LINK));

        // Progress is reset because the download used the same bar and label.
        mProgessBar.setProgress(0);
        mTxtPercent.setText("0%");

        // Sends the whole buffer to the device returned by getCurrentDevice. That device must be
        // non-null at this point.
        BluetoothManager.getInstance().getCurrentDevice().updateMap(mapBytes, true, new BLEDevice.OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineCompleted(boolean success, String message) {

                // Success continues to step nine. Failure shows a dialog with the device's message
                // whose only button returns to step one.
                if (success) {

                    if(isAdded()) {
                        Log.d(TAG, "Fragment still added to the Activity");
                        mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_09, null, null, null);
                    }
                } else {

                    if(isAdded()) {
                        Log.d(TAG, "Fragment still added to the Activity");
                        showFatalErrorMessage(message);
                    }
                }
            }

            @Override
            public void BLEDeviceRoutineMessage(String message, boolean error) { }

            @Override
            public void BLEDeviceRoutineProgress(float percentage) {

                // Update loading progress
                if (isAdded()) {
                    Log.d(TAG, "Fragment still added to the Activity");
                    // For example, a percentage of 42.6 sets the bar to 42, because the cast
                    // truncates, while "%.0f" rounds the label to "43%".
                    mProgessBar.setProgress((int)percentage);
                    String percentageText = String.format("%.0f", percentage);
                    percentageText = percentageText + "%";
                    mTxtPercent.setText(percentageText);
                }
            }
        });
    }

    /**
     * Shows an error dialog with abort and retry buttons. Retry calls downloadBinary with the
     * token and binaryName fields only when binaryType is "MAP"; for any other type, and for
     * abort, the dialog just closes.
     */
    private void showErrorMessage(final String binaryType, final String errorText) {

        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);

        // Prepare error dialog
        final SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getString(R.string.dialog_error_generic_title))
                .setContentText(errorText)
                .setCancelText(getString(R.string.dialog_error_generic_abort))
                .setConfirmText(getString(R.string.dialog_error_generic_retry));
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                dialog.dismiss();
                if(binaryType.equals("MAP")) {

                    downloadBinary(token, binaryName, "MAP");
                }
            }
        });
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Builds the dialog inside runOnUiThread, so it is created on the UI thread whatever thread
     * delivered the device result; if mActivity is null, nothing is shown. Its only button
     * dismisses it and jumps back to wizard step one.
     */
    private void showFatalErrorMessage(final String errorText) {

        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        if (mActivity != null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Prepare error dialog
                    final SweetAlertDialog dialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.dialog_error_generic_title))
                            .setContentText(errorText)
                            .setConfirmText(getString(R.string.dialog_error_generic_abort));
                    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            dialog.dismiss();
                            mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_01, null, null, null);
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        // Only the back button is wired here, and it opens the base class's close-wizard dialog.
        switch (view.getId()) {
            case R.id.button_step08goBack:
                showCloseWizardDialog();
                break;

            default:
                break;
        }
    }
}
