/*
 * Base class for screens hosted by MainActivity, giving them shared toolbar, analytics, dialog and
 * Bluetooth scanning behaviour. onCreate takes the navigation manager and the analytics tracker
 * from the host. onStart resets the toolbar buttons. onResume starts or stops the BLE device scan
 * depending on the subclass's opt-out flag, the connection state and how many motorcycles the user
 * has. The toolbar and navigation helpers pass straight through to FragmentNavigationManager, so
 * they depend on onCreate or onStart having set it. The three boolean flags are plain per-instance
 * state that this class only stores and returns.
 */
package it.upmap.upmap.ui.components;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.FragmentNavigationManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.fragments.CloseWizardDialogFragment;
import it.upmap.upmap.ui.fragments.UpdateNotifierDialogFragment;

public class BaseNavigationFragment extends Fragment {

    private static final String TAG = BaseNavigationFragment.class.getSimpleName();

    /**
     * Host activity captured in onCreate and read by onStart and onResume. onStart casts it to
     * MainActivity without checking its type, so this fragment must be hosted by MainActivity by
     * the time it starts.
     */
    private Activity act;

    /**
     * Stays null unless the host is MainActivity; setFragmentScreenName checks for that and only
     * logs an error.
     */
    private Tracker mTracker;
    private App mApplication;

    /**
     * Each new fragment instance starts with these false, and nothing in this class saves them to
     * or restores them from instance state.
     */
    private boolean configMap02FragmentAlreadyCalled = false;
    private boolean configFir02FragmentAlreadyCalled = false;
    private boolean configDownOriginMap2FragmentAlreadyCalled = false;

    /*
     * When true, onResume doesn't start the bluetooth auto-scan and stops
     * any running scan instead; default's false
     */
    protected boolean mDisableBluetoothAutoScan = false;

    // fragment navigator
    protected FragmentNavigationManager mFragmentNavigationManager;

    /**
     * Picks up the navigation manager and the analytics tracker when hosted by MainActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        act = getActivity();

        if (act instanceof MainActivity) {
            mFragmentNavigationManager = ((MainActivity)act).getFragmentNavigationManager();
            mApplication = (App)act.getApplication();
            mTracker = mApplication.getDefaultTracker();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fragment restored with its recreated activity was created before the activity's
        // navigation manager, so it picks the manager up here.
        if (mFragmentNavigationManager == null) mFragmentNavigationManager = ((MainActivity) act).getFragmentNavigationManager();
        // Every screen begins with the right button image hidden and both toolbar click listeners
        // on. A subclass that wants otherwise changes them after calling super.onStart().
        mFragmentNavigationManager.hideRightButtonImage();
        mFragmentNavigationManager.enableToolbarRightButtonClickListener(true);
        mFragmentNavigationManager.enableToolbarTitleButtonClickListener(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable ble scanning under conditions:
        // - not mDisableBluetoothAutoScan mode
        // - not connected BLE device
        // - not already enabled
        BluetoothManager bluetoothManager = BluetoothManager.getInstance();
        BLEDevice currentDevice = bluetoothManager.getCurrentDevice();
        // A null current device counts as not connected.
        boolean isCurrentDeviceConnected = currentDevice != null?currentDevice.isConnected:false;
        // There are three cases. If auto-scan is allowed, nothing is connected and no scan is
        // running, the motorcycle count below decides. If the fragment opts out or a device is
        // connected, the else-if stops the scan. If a scan is already running with auto-scan
        // allowed and nothing connected, it is left alone.
        if (!mDisableBluetoothAutoScan && !isCurrentDeviceConnected && !bluetoothManager.isScanning()) {
            long modelsSize = Service.getInstance().countMotorcycleDevices();
            Log.v("BluetoothDebugTag", "Number of Motorcycles assigned to user: " + modelsSize);

            BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();
            // Scanning only starts when the user has at least one motorcycle recorded. With
            // modelsSize 2 and no connected device the scan starts; with 0 it is stopped instead.
            if (modelsSize > 0 && (device == null || !device.isConnected)) {
                BluetoothManager.getInstance().startScanForDevices(true, null);
            } else {
                BluetoothManager.getInstance().stopScanForDevices();
            }
        } else if (mDisableBluetoothAutoScan || isCurrentDeviceConnected) {
            // A scan is never left running when this fragment opts out or a device is connected;
            // one already running for the previous screen goes on.
            BluetoothManager.getInstance().stopScanForDevices();
        }

        if(act instanceof MainActivity)
            Log.d(TAG, "Current app section = " + ((MainActivity)act).getCurrentAppSection());
    }

    /**
     * These helpers call the navigation manager directly, so they need it set by onCreate or
     * onStart first.
     */
    protected void enableToolbarTitleButton(Boolean enabled) {
        mFragmentNavigationManager.enableToolbarTitleButtonClickListener(enabled);
    }
    protected void enableToolbarRightButton(Boolean enabled) {
        mFragmentNavigationManager.enableToolbarRightButtonClickListener(enabled);
    }

    /**
     * The screen name is set on the shared tracker before the screen-view hit is sent, so the hit
     * is reported under that name. The name also stays on the tracker for later hits.
     */
    protected void setFragmentScreenName(String fragmentScreenName) {
        if (mTracker != null) {
            mTracker.setScreenName(fragmentScreenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else {
            Log.e(TAG, "Google Analytics tracker object not initialized");
        }
    }

    protected void replaceFragment(Fragment fragment) {
        mFragmentNavigationManager.replaceFragment(fragment);
    }

    protected void removeFragment() { mFragmentNavigationManager.removeFragment(); }

    protected void hideToolbar() {
        // Unlike the other helpers, show and hide tolerate a missing navigation manager, so they
        // can run before it is set.
        if (mFragmentNavigationManager != null)
            mFragmentNavigationManager.hideToolbar();
    }
    protected void showToolbar() {
        if (mFragmentNavigationManager != null)
            mFragmentNavigationManager.showToolbar();
    }

    protected void setToolbarTitleImage(int imageId) {
        // Passes null as the title text; the private overload further down lets a caller give one.
        mFragmentNavigationManager.setToolbarTitleImage(null, imageId);
    }

    public void setToolbarTitleButtonVisible() {
        mFragmentNavigationManager.setToolbarTitleButtonVisible();
    }

    protected void showCloseWizardDialog(){
        FragmentManager fm = getFragmentManager();
        // The tag lookup keeps a second close dialog from stacking on one already added under
        // "close_dialog", for example after a double tap.
        Fragment dialogFragment = fm.findFragmentByTag("close_dialog");
        if(dialogFragment != null) {
            //dialog fragment currently shown - ignore new request
            return;
        }

        CloseWizardDialogFragment fragment = CloseWizardDialogFragment.newInstance();
        fragment.show(fm, "close_dialog");
    }

    protected void showUpdateNotifierDialog(){
        FragmentManager fm = getFragmentManager();
        Fragment dialogFragment = fm.findFragmentByTag("update_dialog");
        if(dialogFragment != null) {
            //dialog fragment currently shown - ignore new request
            return;
        }

        UpdateNotifierDialogFragment fragment = UpdateNotifierDialogFragment.newInstance();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(fragment, "update_dialog");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where a plain commit throws IllegalStateException. The cost is that the dialog
        // may not come back when that state is restored.
        ft.commitAllowingStateLoss();
    }

    protected void showErrorMessage(String titleText, String text, String confirmButtonText) {
        // The dialog is built on every call, and its confirm button only dismisses it.
        final SweetAlertDialog sweetAlert = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE).setTitleText(titleText).setContentText(text).setConfirmText(confirmButtonText);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sweetAlert.dismiss();
            }
        });
        // Shown only when all three strings are non-empty; TextUtils.isEmpty also returns true for
        // null. For example, showErrorMessage("Error", "", "OK") builds the dialog but never shows
        // it.
        if(titleText != null && !TextUtils.isEmpty(titleText) &&
                text != null && !TextUtils.isEmpty(text) &&
                confirmButtonText != null && !TextUtils.isEmpty(confirmButtonText)) {
            sweetAlert.show();
        }
    }

    private void setToolbarTitleClickListener(View.OnClickListener clickListener) {
        mFragmentNavigationManager.setToolbarTitleClickListener(clickListener);
    }

    private void setToolbarTitleImage(String text, int imageId) {
        mFragmentNavigationManager.setToolbarTitleImage(text, imageId);
    }

    /**
     * Callers set and query these flags; this class never reads them itself.
     */
    public void setConfigMap02FragmentAlreadyCalled(boolean configMap02FragmentAlreadyCalled) {
        this.configMap02FragmentAlreadyCalled = configMap02FragmentAlreadyCalled;
    }

    public boolean isConfigMap02FragmentAlreadyCalled() {
        return configMap02FragmentAlreadyCalled;
    }

    public void setConfigFir02FragmentAlreadyCalled(boolean configFir02FragmentAlreadyCalled) {
        this.configFir02FragmentAlreadyCalled = configFir02FragmentAlreadyCalled;
    }

    public boolean isConfigFir02FragmentAlreadyCalled() {
        return configFir02FragmentAlreadyCalled;
    }

    public void setConfigDownloadOriginalMap02FragmentAlreadyCalled(boolean configDownOriginMap2FragmentAlreadyCalled) {
        this.configDownOriginMap2FragmentAlreadyCalled = configDownOriginMap2FragmentAlreadyCalled;
    }

    public boolean isConfigDownOriginMap2FragmentAlreadyCalled() {
        return configDownOriginMap2FragmentAlreadyCalled;
    }
}
