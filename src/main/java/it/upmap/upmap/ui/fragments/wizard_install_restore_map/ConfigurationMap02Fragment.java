/*
 * Runs the second wizard step, which puts a map on the connected BLE device. For a new map it
 * downloads the binary from the service, links it to the device with updateMap, then runs the
 * install command. For an original-map restore it goes straight to the install command. onCreate
 * gathers the restore flag, the binary name, the token and the device; onCreateView starts the
 * work once. Progress callbacks drive the progress bar and the percent text. Success opens step 03
 * with the device's final message; any failure shows an error dialog whose confirm removes this
 * fragment.
 */
package it.upmap.upmap.ui.fragments.wizard_install_restore_map;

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
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.WizardManager;

/**
 * Wizard step 02
 */
public class ConfigurationMap02Fragment extends BaseNavigationFragment implements View.OnClickListener {

    private static final String TAG = ConfigurationMap02Fragment.class.getSimpleName();
    private MainActivity mActivity;
    /**
     * Copied from WizardManager in onCreate. True skips the download and link phases, and it is
     * passed on to both device routines.
     */
    private boolean mRestoreOriginalMap;
    private String mToken;
    private BLEDevice mCurrentDevice;
    /**
     * Read from the "bundle_binary_name" key of the wizard's temporary bundle. It stays null when
     * that bundle is null or empty, which sends onCreateView to the error dialog.
     */
    private String mBinaryName;

    // ViewHolder
    private TextView mTxtPercent;
    private TextView mTxtTitle;
    private ProgressBar mIndeterminateProgressBar;
    private ProgressBar mProgressBar;

    // Boolean flag
    private boolean MAP_DOWNLOAD_IN_PROGRESS = false;
    private boolean MAP_INSTALLATION_IN_PROGRESS = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ConfigurationMap02Fragment.
     */
    public static ConfigurationMap02Fragment newInstance(Bundle bundle) {
        // Arguments are set only for a non-null bundle; a null bundle leaves getArguments()
        // returning null.
        ConfigurationMap02Fragment fragment = new ConfigurationMap02Fragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ConfigurationMap02Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        // The wizard's shared state decides the branch taken in onCreateView, so it must be set
        // before this step is created.
        mRestoreOriginalMap = WizardManager.getWizardManager().isOriginalMap();
        Log.d(TAG, "Is original map = " + mRestoreOriginalMap);
        Bundle bundle = WizardManager.getWizardManager().getTemporaryBundle();
        // Without a usable bundle mBinaryName stays null, and a download wizard then fails with
        // the generic error.
        if (bundle != null && bundle.size() > 0) {
            try {
                mBinaryName = bundle.getString("bundle_binary_name");
                Log.d(TAG, mBinaryName);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // Get the user's token
        mToken = Utility.getStoredToken();

        // Get instance of current BLE device connected
        mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map_wizard_02, container, false);

        // Bind view
        Button button_goBack = (Button) view.findViewById(R.id.button_goBack);
        button_goBack.setOnClickListener(this);

        // Init UI
        mIndeterminateProgressBar = (ProgressBar) view.findViewById(R.id.indeterminate_progress_bar);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mTxtPercent = (TextView) view.findViewById(R.id.txtPercent);
        mTxtTitle = (TextView) view.findViewById(R.id.txtTitle);

        // Progress is reset on every view creation, even when the guard below skips starting any
        // work.
        mProgressBar.setProgress(0);
        mTxtPercent.setText("0%");

        // The base-class flag is set before any work starts, so returning to this view while the
        // same flag holds only shows the reset progress UI and starts no new download or install.
        if (!MAP_DOWNLOAD_IN_PROGRESS && !MAP_INSTALLATION_IN_PROGRESS && !isConfigMap02FragmentAlreadyCalled()) {

            // Set proper flag
            setConfigMap02FragmentAlreadyCalled(true);

            // Check if 'restore original map' button pressed
            if (mRestoreOriginalMap) {
                Log.d(TAG, "Original map to restore");
                MAP_INSTALLATION_IN_PROGRESS = true;

                // installMap uses getString and the activity, so it runs only while the fragment
                // is attached.
                if (isAdded()) {
                    Log.d(TAG, "Fragment still added to the Activity");
                    installMap();
                }

            } else {
                // Otherwise, update the UI
                mTxtTitle.setText(getString(R.string.MAP_DOWNLOAD));

                // Check user's mapping binary file name
                if (!TextUtils.isEmpty(mBinaryName)) {
                    Log.d(TAG, "Consistent binary name");

                    // Start map download for current user & token
                    Service.getInstance().apiDownloadBinary(mToken, "MAP", mBinaryName, mProgressBar, mTxtPercent, (success, errorMessage, result) -> {

                        // A null result counts as a failure even when success is reported.
                        if (!success || result == null) {
                            MAP_DOWNLOAD_IN_PROGRESS = false;

                            // Something went wrong...
                            Log.d(TAG, "Error during binary download operation");

                            // The callback can arrive after the fragment was removed;
                            // showErrorMessage needs a Context and resources.
                            if (isAdded()) {
                                Log.d(TAG, "Fragment still added to the Activity");
                                showErrorMessage();
                            }

                        } else {

                            // Set the proper boolean flag
                            MAP_INSTALLATION_IN_PROGRESS = true;

                            // Retrieve the binary bytes
                            byte[] mapBytes = (byte[]) result;

                            if (isAdded()) {
                                Log.d(TAG, "Fragment still added to the Activity");
                                linkWithUpMap(mapBytes);
                            }
                        }

                    });

                } else {
                    // A null or empty name fails at once, without contacting the service.
                    Log.d(TAG, "Binary name is empty");
                    MAP_DOWNLOAD_IN_PROGRESS = false;
                    showErrorMessage();
                }
            }
        }

        return view;
    }

    private void showErrorMessage() {
        // Both overloads share one dialog layout; only the content text differs.
        showErrorMessage(getString(R.string.dialog_error_map_content));
    }

    private void showErrorMessage(String message) {

        // The spinner is hidden first so it doesn't keep spinning behind the error dialog.
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);

        SweetAlertDialog errorDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);

        errorDialog
                .setTitleText(getString(R.string.dialog_error_map_title))
                .setContentText(message)
                .setConfirmText(getString(R.string.OK));

        errorDialog.setConfirmClickListener(sweetAlertDialog -> {

            // Get main activity instance
            if (mActivity == null) {
                mActivity = (MainActivity) getActivity();
            }

            // Removal is posted to the main looper, so it runs in a later message, after
            // dismissWithAnimation has started, instead of inside the click handler.
            Handler handler = new Handler(getContext().getMainLooper());

            Runnable runnable = () -> mFragmentNavigationManager.removeFragment();

            sweetAlertDialog.dismissWithAnimation();
            handler.post(runnable);
        });

        errorDialog.show();
    }

    /**
     * Second phase of the download path: shows the link title, resets progress, sends the bytes
     * with updateMap, and on success chains into installMap. The full chain is therefore download,
     * then link, then install.
     */
    private void linkWithUpMap(byte[] mapBytes) {
        Log.d(TAG, "Consistent binary file");

        // Bind UI
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        mTxtTitle.setText(getString(R.string.MAP_LINK));

        // Reset progress bar
        mProgressBar.setProgress(0);
        mTxtPercent.setText("0%");

        // Get main instance of Bluetooth adapter
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();

        // Check device supports Bluetooth
        if (!bluetoothManager.isBluetoothAvailable()) {
            showErrorMessage();
            return;
        }

        final BLEDevice currentDevice = bluetoothManager.getCurrentDevice();
        // Reached only from the download path, where mRestoreOriginalMap is false.
        currentDevice.updateMap(mapBytes, mRestoreOriginalMap, new BLEDevice.OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineCompleted(boolean routineSuccess, String message) {
                // The wizard may have been closed while the map was linked.
                if (!isAdded()) return;
                if (routineSuccess) {

                    // Successfully linked, proceed with map configuration
                    installMap();

                } else {
                    // Something went wrong in map link routine
                    showErrorMessage();
                }
            }

            @Override
            public void BLEDeviceRoutineProgress(float percentage) {
                // The bar gets the truncated value and the text gets the rounded one; for example,
                // 42.7 gives a bar at 42 and the text "43%".
                mProgressBar.setProgress((int) percentage);
                String progress = String.format("%.0f", percentage) + "%";
                mTxtPercent.setText(progress);
            }

            @Override
            public void BLEDeviceRoutineMessage(String message, boolean showDialog) {

            }
        });
    }

    /**
     * Shows a dialog the user cannot cancel while the device waits. Its confirm calls
     * continueInstallOrRestoreMapOperations on the current device. When Bluetooth is unavailable,
     * confirm returns early and the dialog stays open.
     */
    private void showBlockingProcedureMessage(String message) {
        if (mActivity != null) {
            SweetAlertDialog confirmDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            confirmDialog
                    .setTitleText(mActivity.getString(R.string.CONFIGURING))
                    .setContentText(message)
                    .setConfirmText(mActivity.getString(R.string.OK))
                    .setCancelable(false);

            // Set custom icon basing on current motorcycle status
            if (mCurrentDevice != null) {
                // The status is cast to int before the switch. The first three codes pick the key
                // icon and the next three the run-stop icon; any other value leaves the dialog's
                // default image.
                switch ((int) mCurrentDevice.vehicleCommunicationStatus) {

                    case 8193:
                    case 8194:
                    case 8195:
                        confirmDialog.setCustomImage(R.drawable.ico_key);
                        break;
                    case 8197:
                    case 8198:
                    case 8199:
                        confirmDialog.setCustomImage(R.drawable.ico_runstop);
                        break;
                }
            }

            confirmDialog.setConfirmClickListener(sweetAlertDialog -> {
                BluetoothManager bluetoothManager = BluetoothManager.getInstance();

                // Check device supports Bluetooth
                if (!bluetoothManager.isBluetoothAvailable())
                    return;

                BLEDevice device = bluetoothManager.getCurrentDevice();
                if (device != null) {
                    device.continueInstallOrRestoreMapOperations();
                }
                confirmDialog.dismiss();
            });

            // The sound plays as the dialog appears, to draw attention to the blocked procedure.
            Utility.ringtone();
            confirmDialog.show();
        }
    }

    private void setTitleDuringRemapControlUnit(@Nullable String message) {

        // A null or empty message falls back to the default title for the current mode; a
        // non-empty one replaces the title text.
        if (Utility.isStringEmpty(message)) {
            // Set map download text
            // Check if original map restore was selected
            if (mRestoreOriginalMap) {
                mTxtTitle.setText(getString(R.string.MAP_MAPPING_ORIGINAL));
            } else {
                mTxtTitle.setText(getString(R.string.MAP_MAPPING));
            }
        } else {
            mTxtTitle.setText(message);
        }
    }

    /**
     * Final device phase for both paths. It sets the mapping title, resets progress, and runs
     * installOrRestoreMapWithCommand. On success the device's message goes to step 03 under
     * "msg_end_mapping"; on failure that message goes into the error dialog.
     */
    private void installMap() {
        setTitleDuringRemapControlUnit(null);

        // Reset progress bar
        mIndeterminateProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setProgress(0);
        mTxtPercent.setText("0%");

        // Get main instance of Bluetooth adapter
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();

        // Check device supports Bluetooth
        if (!bluetoothManager.isBluetoothAvailable()) {
            showErrorMessage();
            return;
        }

        BLEDevice currentDevice = bluetoothManager.getCurrentDevice();
        currentDevice.installOrRestoreMapWithCommand(mRestoreOriginalMap, new BLEDevice.OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineCompleted(boolean routineSuccess, String message) {
                // As for the link: the wizard may have been closed meanwhile.
                if (!isAdded()) return;
                if (routineSuccess) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg_end_mapping", message);

                    // Proceed with map configuration
                    mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_03, bundle, null, null);
                } else {
                    // Something went wrong in install map routine
                    showErrorMessage(message);
                }
            }

            @Override
            public void BLEDeviceRoutineProgress(float percentage) {
                if (!isAdded()) return;
                mProgressBar.setProgress(((int) percentage));
                String progress = String.format("%.0f", percentage) + "%";
                mTxtPercent.setText(progress);
                // The title is reset to the default on every progress tick, so a message title set
                // by BLEDeviceRoutineMessage lasts only until the next progress update.
                setTitleDuringRemapControlUnit(null);
            }

            @Override
            public void BLEDeviceRoutineMessage(String message, boolean showDialog) {
                if (!isAdded()) return;
                // A message that asks for a dialog goes to the blocking dialog instead of the
                // title. Clearing it makes the title fall back to the default.
                if ((message != null) && showDialog) {
                    showBlockingProcedureMessage(message);
                    message = null;
                }
                setTitleDuringRemapControlUnit(message);
            }
        });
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
        // The back button stays disabled while this step is visible; onPause turns it back on and
        // restores the left button image.
        MainActivity.BACK_BUTTON_ENABLED = false;
        mFragmentNavigationManager.hideLeftButtonImage();
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In this step onCreateView binds only the back button to this listener.
            case R.id.button_goForward:
                mActivity.changeAppSection(R.string.tag_fragment_install_or_restore_map_03, null, null, null);
                break;
            case R.id.button_goBack:
                // The close-wizard confirmation comes from the base class.
                showCloseWizardDialog();
                break;
        }
    }

}
