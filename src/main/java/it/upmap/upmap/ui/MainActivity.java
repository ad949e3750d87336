/*
 * Hosts the app's fragment container and routes screen changes through changeAppSection, which
 * maps a string-resource tag to a new fragment, clears the back stack first for some tags, and
 * hands the fragment to FragmentNavigationManager. onCreate restarts from the splash screen when
 * the system language changed across recreation; otherwise it picks the first screen from the
 * saved login token and an intent extra, then starts the location-permission request, whose result
 * leads on to the remaining runtime permissions. The public footer methods post view updates to
 * the UI thread using state read from the Bluetooth, battery and motorcycle singletons.
 * checkBatteryLevelAndChangeSection moves the active wizard to its next step only when the battery
 * status is OK. The share methods download an image through Service and pass it to the system
 * chooser or the Facebook share dialog.
 */
package it.upmap.upmap.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import io.fabric.sdk.android.Fabric;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Config;
import it.upmap.upmap.core.FragmentNavigationManager;
import it.upmap.upmap.core.GlobalConstants;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.ServiceOperation;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.gcm.GCMManager;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.WizardManager;
import it.upmap.upmap.ui.fragments.BatteryCheckerFragment;
import it.upmap.upmap.ui.fragments.LoginFragment;
import it.upmap.upmap.ui.fragments.MainMenuFragment;
import it.upmap.upmap.ui.fragments.ModelManualSelectionFragment;
import it.upmap.upmap.ui.fragments.QuickGuideFragment;
import it.upmap.upmap.ui.fragments.StartConfigurationWizardFragment;
import it.upmap.upmap.ui.fragments.TermsAndConditionsFragment;
import it.upmap.upmap.ui.fragments.WebViewFragment;
import it.upmap.upmap.ui.fragments.diagnosis.DiagnosisFragment;
import it.upmap.upmap.ui.fragments.diagnosis.DiagnosisManagerCommandFragment;
import it.upmap.upmap.ui.fragments.help.HelpFragment;
import it.upmap.upmap.ui.fragments.main_menu.ProfileFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileDevicesFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMapsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileMotoFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileSessionsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileSettingsFragment;
import it.upmap.upmap.ui.fragments.main_menu.profile.ProfileVideoGalleryFragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard01Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard02Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard03Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard04Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard05Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard06Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard07Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard08BisFragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard08Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard09Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ConfigurationWizard10Fragment;
import it.upmap.upmap.ui.fragments.wizard_configuration_device.ErrorProcedureFragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap02Fragment;
import it.upmap.upmap.ui.fragments.wizard_download_original_map.ConfigurationDownloadOriginalMap03Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap01Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap02Fragment;
import it.upmap.upmap.ui.fragments.wizard_install_restore_map.ConfigurationMap03Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware01Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware02Fragment;
import it.upmap.upmap.ui.fragments.wizard_update_firmware.ConfigurationFirmware03Fragment;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Sections tracked through getCurrentAppSection and setCurrentAppSection. The trailing
     * comments mark ordinal positions, so inserting or reordering constants shifts the ordinal of
     * every later constant.
     */
    public enum AppSection{
        DASHBOARD,                      // 0
        STORE,
        PROFILE,
        PROFILE_MOTORCYCLES,
        PROFILE_DEVICES,
        PROFILE_MAPS,
        PROFILE_VIDEO_GALLERY,
        PROFILE_SETTING,
        PROFILE_SESSION,                // 8
        PROFILE_DASHBOARDS,
        ROUTE_MAPS,
        LIVE,
        CAMERA,
        SOS,
        SOCIAL,                         // 14
        HOME,
        LOGIN,
        INSTALL_FW,
        INSTALL_MAP,                    // 18
        DOWNLOAD_ORIGINAL_MAP,
        DEVICE_CONFIGURATION
    }

    /**
     * Log tag taken from the simple class name, so renaming the class changes the tag seen in the
     * logs.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code passed to BluetoothManager.manageBluetoothPermission;
     * onRequestPermissionsResult reacts only when the same value comes back.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 200;

    /**************************************************************************************
     * FIELDS
     **************************************************************************************/
    public static boolean BACK_BUTTON_ENABLED = true;

    /**
     * Starts at LOGIN and changes only through setCurrentAppSection; changeAppSection does not
     * update it.
     */
    private AppSection currentAppSection = AppSection.LOGIN;

    /**
     * Root layout used as the anchor view for the share error snackbar in showShareErrorMessage.
     */
    private LinearLayout mLinearLayoutRoot;
    /**
     * Created in onCreate before any changeAppSection call, because every fragment switch and the
     * back handling go through it.
     */
    private FragmentNavigationManager mFragmentNavigationManager;

    /**
     * Kept in a field after startGCMService is called in onCreate.
     */
    private GCMManager gcmManager;

    /**
     * Application context, assigned only at the end of onCreate; the footer colour lookups, the
     * online check and the snackbar in the share methods read it.
     */
    private Context mContext;

    /**
     * True when the installed package carries the debuggable flag; set once in onCreate.
     */
    public boolean isDebug;

    /**************************************************************************************
     * ANDROID
     **************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the fragment manager restores any saved fragments before
        // the language check below decides whether to keep this instance.
        super.onCreate(savedInstanceState);

        // Restart from the splash screen if the language changed after destroy on rotate
        if(savedInstanceState != null){
            // Compared with the value written by onSaveInstanceState. If the saved bundle has no
            // such key, savedLanguage is null, equals returns false and the activity also restarts
            // from the splash screen.
            String currentLanguage = Utility.getSystemLanguage(false);
            String savedLanguage = savedInstanceState.getString(SAVE_INSTANCE_STATE_LANGUAGE_KEY);
            // When the language differs, the splash screen is started and this instance finishes.
            if(!currentLanguage.equals(savedLanguage)){
                // The early return skips crash reporting setup, the layout, routing and the
                // permission request, so nothing here is shown before finish takes effect.
                Intent intent = new Intent(this, SplashScreenActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }

        // Crash reporting is started only on instances that passed the language check.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // Looked up after setContentView, since findViewById returns views of the inflated layout
        // only.
        mLinearLayoutRoot = (LinearLayout) findViewById(R.id.linearLayout_root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The manager gets the container id and the toolbar, so it both swaps fragments in
        // R.id.fragmentContainer and has the toolbar to work with.
        mFragmentNavigationManager =
                new FragmentNavigationManager(this, R.id.fragmentContainer, toolbar);

        // The toolbar becomes the action bar before the first changeAppSection call below.
        setSupportActionBar(toolbar);

        // A recreated instance picks no section, because the restored fragments are already in
        // place and the language check above has passed; choosing a section here would place
        // another screen over them.
        if (savedInstanceState != null) {
            // recreated (e.g. rotated): the fragment manager has restored the rider's screens
        } else if (Utility.isTokenAlreadySaved()) {
            Intent intent = getIntent();

            if (intent != null) {
                // The extra defaults to false, so a launch without it follows the normal
                // after-login route.
                boolean isNewMapFromStore = intent.getBooleanExtra("new_map_from_store", false);
                Log.d(TAG, "Intent: " + isNewMapFromStore);

                if (isNewMapFromStore) {
                    // The flag is passed on to ProfileFragment in its arguments so the profile
                    // screen can tell it was opened for a new store map.
                    Bundle parameters = new Bundle();
                    parameters.putBoolean("new_map_from_store", true);

                    // The main menu clears the back stack and is placed first; the profile is then
                    // placed over it, so back from the profile returns to the main menu.
                    changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                    changeAppSection(R.string.tag_fragment_profile, parameters, null, null);

                } else {
                    // Service decides the tag of the first screen for a logged-in user, and that
                    // tag goes through the same switch in changeAppSection.
                    changeAppSection(Service.getInstance().checkFragmentToShowAfterLogin(), null, null, null);
                }
            } else {
                changeAppSection(Service.getInstance().checkFragmentToShowAfterLogin(), null, null, null);
            }
        } else {
            // Without a saved token the login screen is shown; its tag also clears the back stack.
            changeAppSection(R.string.tag_fragment_login, null, null, null);
        }

        // The result of this request arrives in onRequestPermissionsResult with code 200, which
        // initialises Bluetooth and then asks for the other permissions.
        BluetoothManager.getInstance().manageBluetoothPermission(this, PERMISSION_REQUEST_COARSE_LOCATION);

        gcmManager = new GCMManager(this);
        gcmManager.startGCMService();

        mContext = getApplicationContext();

        // Masks the debuggable bit out of the application flags; the comparison is true only when
        // that bit is set.
        if((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
            isDebug = true;
        }
        else{
            isDebug = false;
        }
    }


    /**
     * Bundle key shared by onSaveInstanceState, which writes the language, and onCreate, which
     * reads it back after recreation.
     */
    private static final String SAVE_INSTANCE_STATE_LANGUAGE_KEY = "save_instance_state_language";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Used to check if language is changed after destroy on rotate
        outState.putString(SAVE_INSTANCE_STATE_LANGUAGE_KEY, Utility.getSystemLanguage(false));
        // super stores the fragment manager's state, which onCreate relies on when it skips
        // routing for a recreated instance.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both checks below run on every resume, but only for a user with a saved token.
        if (Utility.isTokenAlreadySaved()) {
            // When Service reports a newer release note, the features dialog opens; it records the
            // version only when one of its two buttons is pressed.
            if(Service.getInstance().isNewReleaseNote()){
                openFeaturesViewController();
            }

            // While Service reports the post-wizard state, this informational dialog is shown
            // again on every resume; its button only closes it.
            if (Service.getInstance().isInPostWizardT800()) {
                new MaterialDialog.Builder(this)
                        .title("Mapping")
                        .content("Non hai ancora scaricato la mappa originale dell'uiltima configurazione")
                        .positiveText("Conferma")
                        .show();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // With more than one fragment stacked, back pops one; with exactly one it finishes the
        // activity instead of leaving an empty container; with none the platform default applies.
        if (BACK_BUTTON_ENABLED) {
            if (mFragmentNavigationManager.getNumberOfFragmentInTheBackStack() > 1)
                mFragmentNavigationManager.removeFragment();
            else if (mFragmentNavigationManager.getNumberOfFragmentInTheBackStack() == 1)
                finish();
            else
                super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the toolbar shows no menu items.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used; handling goes to the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the coarse-location request code is handled; results for other codes are ignored
        // here.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty result array, which can occur when the request is interrupted, counts
                // as a denial and shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BluetoothManager.getInstance().initBluetooth(this);
                } else {
                    // The dialog only informs; OK closes it and the dismiss listener does nothing,
                    // so Bluetooth stays uninitialised until permission is granted.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dialog_location_permission_title));
                    builder.setMessage(getString(R.string.dialog_location_permission_content));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                // Runs after both outcomes, so the remaining permissions are requested whether or
                // not location was granted.
                askForRequiredPermissions();
                return;
            }
        }
    }


    /**************************************************************************************
     * PERMISSIONS
     **************************************************************************************/
    private void askForRequiredPermissions() {
        // Dexter allows one request at a time, so a call made while one is ongoing is skipped
        // instead of starting a second request.
        if(!Dexter.isRequestOngoing()) {
            // Utility builds the list of permissions still to request; an empty array means
            // nothing is requested and the listener is never registered.
            String[] permissions = Utility.getPermissionsToAskFor(this);
            if (permissions.length > 0) {
                Dexter.checkPermissions(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Only granted permissions are scanned. The video directory is created
                        // once for each of the two storage permissions that was granted, so twice
                        // when both are granted.
                        for (PermissionGrantedResponse response : report.getGrantedPermissionResponses()) {
                            if (response.getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                    response.getPermissionName().equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Storage storage = new Storage();
                                storage.createVideoDirectory();
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request without showing an explanation first, so the
                        // system permission dialog appears directly.
                        token.continuePermissionRequest();
                    }
                }, permissions);
            }
        }
    }

    /**************************************************************************************
     * BLUETOOTH
     **************************************************************************************/
    public void showBluetoothPermissionDeniedDialog(){
        // Warning dialog with no action other than closing; it changes no Bluetooth or permission
        // state.
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(this.getString(R.string.alert_warning_title));
        sweetAlertDialog.setContentText(this.getString(R.string.alert_warning_content));
        sweetAlertDialog.setConfirmText(getString(android.R.string.ok));

        // The listener dismisses the dialog passed to it, which is the same dialog created above.
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        sweetAlertDialog.show();
    }

    /**************************************************************************************
     * FEATURES NOTE
     **************************************************************************************/
    private void openFeaturesViewController(){
        // Dialog announcing new features, opened from onResume.
        new MaterialDialog.Builder(this)
                .title(R.string.features_note_title)
                .content(R.string.features_note_description)
                .positiveText(R.string.features_note_title_action_button)
                .negativeText(R.string.features_note_title_close_button)
                .negativeColor(getResources().getColor(R.color.dialog_cancel_text))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Stores the current features version under a fixed shared-preferences
                        // key, then opens the profile screen.
                        Utility.saveToSharedPreferences("SHARED_PREFERENCES_FEATURES_VERSION", GlobalConstants.K_FEATURES_VERSION.toString());
                        changeAppSection(R.string.tag_fragment_profile, null, null, null);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The close button stores the same version as the action button but does
                        // not navigate.
                        Utility.saveToSharedPreferences("SHARED_PREFERENCES_FEATURES_VERSION", GlobalConstants.K_FEATURES_VERSION.toString());
                    }
                })
                .show();
    }

    /**************************************************************************************
     * FRAGMENTS
     **************************************************************************************/
    // Method for showing fragment of every section
    public void changeAppSection(int tagResId, Bundle parameters, String token, String language) {
        // Stays null for the dashboard tag, which starts DashboardActivity instead, and for
        // unknown tags; a null fragment leaves the current screen and back stack untouched.
        BaseNavigationFragment fragment = null;
        // Only the main menu and some profile screens get a tag; the rest are placed with a null
        // tag.
        String fragmentTag = null;

        // Set by the cases that start a new flow, such as login, the main menu and the later
        // wizard steps, so back cannot return to earlier screens.
        boolean clearBackstack = false;

        switch (tagResId){
            // From here on each case builds one screen. Cases that take the parameters bundle pass
            // it to the fragment unchanged, so it may be null for those screens.
            case R.string.tag_fragment_configuration_alpha_error:
                fragment = ErrorProcedureFragment.newInstance();
                break;

            case R.string.tag_fragment_configuration_download_original_map_01:
                fragment = ConfigurationDownloadOriginalMap01Fragment.newInstance(parameters);
                break;
            case R.string.tag_fragment_configuration_download_original_map_02:
                fragment = ConfigurationDownloadOriginalMap02Fragment.newInstance(parameters);
                break;
            case R.string.tag_fragment_configuration_download_original_map_03:
                fragment = ConfigurationDownloadOriginalMap03Fragment.newInstance(parameters);
                break;

            case R.string.tag_fragment_configuration_wizard_01:
                fragment = ConfigurationWizard01Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_02:
                fragment = ConfigurationWizard02Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_03:
                fragment = ConfigurationWizard03Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_04:
                fragment = ConfigurationWizard04Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_05:
                fragment = ConfigurationWizard05Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_06:
                fragment = ConfigurationWizard06Fragment.newInstance();
                break;
            case R.string.tag_fragment_configuration_wizard_07:
                fragment = ConfigurationWizard07Fragment.newInstance();
                break;
            // From step 08 on, each configuration-wizard step clears the back stack, so back
            // cannot return to earlier steps.
            case R.string.tag_fragment_configuration_wizard_08:
                fragment = ConfigurationWizard08Fragment.newInstance();
                clearBackstack = true;
                break;
            case R.string.tag_fragment_configuration_wizard_08_bis:
                fragment = ConfigurationWizard08BisFragment.newInstance();
                clearBackstack = true;
                break;
            case R.string.tag_fragment_configuration_wizard_09:
                fragment = ConfigurationWizard09Fragment.newInstance();
                clearBackstack = true;
                break;
            case R.string.tag_fragment_configuration_wizard_10:
                fragment = ConfigurationWizard10Fragment.newInstance();
                clearBackstack = true;
                break;

            case R.string.tag_fragment_create_new_account_from_social_web_view:
                // This case reads the bundle without a null check, so callers must pass a non-null
                // bundle; a missing key gives null, which %s formats as the text "null".
                String socialType = parameters.getString("typeAuthentication");
                String socialUserToken = parameters.getString("bundle_account_user_token");
                String socialUserId = parameters.getString("bundle_account_user_id");

                String lang = Utility.getSystemLanguage(false);
                // The registration URL gets the social type, token, user id and language as query
                // parameters. For example, type "fb", token "t1", id "42" and language "it" give
                // "<registration
                // url>?typeAuthentication=fb&socialUserToken=t1&socialUserId=42&lang=it".
                fragment =
                        WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL,
                                String.format(Config.webViews.Registration.getUrl() + "?typeAuthentication=%s&socialUserToken=%s&socialUserId=%s&lang=%s",
                                        socialType, socialUserToken, socialUserId, lang),
                                R.string.tag_fragment_create_new_account_web_view);
                break;
            case R.string.tag_fragment_create_new_account_web_view:
                // Plain registration page with no query parameters.
                fragment = WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL,
                        Config.webViews.Registration.getUrl(),
                        R.string.tag_fragment_create_new_account_web_view);
                break;

            case R.string.tag_fragment_diagnosis:
                fragment = DiagnosisFragment.newInstance();
                break;
            case R.string.tag_fragment_diagnosis_manager_command:
                fragment = DiagnosisManagerCommandFragment.newInstance();
                break;

            case R.string.tag_fragment_forgotten_password_web_view:
                // The page URL comes from the ResetPassword entry of Config.webViews, with no
                // query parameters.
                fragment = WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL,
                        Config.webViews.ResetPassword.getUrl(),
                        R.string.tag_fragment_main_menu_profile_modify_web_view);
                break;

            // For example, a bundle holding only help_first_login=true clears the stack, while a
            // bundle holding other keys but not that one keeps it.
            case R.string.tag_fragment_help:
                // Opened straight after login, the help clears the backstack
                boolean isFromLogin = true;
                // A null or empty bundle keeps the backstack; any other bundle clears it when
                // "help_first_login" is true.
                if (parameters == null || parameters.size() <= 0) {
                    isFromLogin = false;
                } else {
                    isFromLogin = parameters.getBoolean("help_first_login", false);
                }
                clearBackstack = isFromLogin;

                Log.d(TAG, "Help Fragment: backstack to remove = " + isFromLogin);
                // The same bundle is passed on to the help fragment, including a null one.
                fragment = HelpFragment.newInstance(parameters);
                break;

            case R.string.tag_fragment_install_or_restore_map_01:
                fragment = ConfigurationMap01Fragment.newInstance(parameters);
                break;
            case R.string.tag_fragment_install_or_restore_map_02:
                fragment = ConfigurationMap02Fragment.newInstance(parameters);
                break;
            case R.string.tag_fragment_install_or_restore_map_03:
                fragment = ConfigurationMap03Fragment.newInstance(parameters);
                break;

            case R.string.tag_fragment_login:
                // Login clears the back stack, so back from the login screen finishes the activity
                // when the cleared stack holds only this screen.
                fragment = LoginFragment.newInstance(parameters);
                clearBackstack = true;
                break;

            case R.string.tag_fragment_main_menu:
                fragment = MainMenuFragment.newInstance();
                // The main menu is placed under the tag "homeFragment" and always starts with a
                // cleared stack.
                fragmentTag = "homeFragment";
                clearBackstack = true;
                break;
            case R.string.tag_fragment_main_menu_profile_modify_web_view:
                // The token and language arguments are used only by this case and the store case.
                // For example, token "abc" and language "it" give "<profile
                // url>?token=abc&lang=it"; a null token becomes the text "null".
                fragment = WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL,
                        String.format(Config.webViews.UserProfile.getUrl() + "?token=%s&lang=%s", token, language),
                        R.string.tag_fragment_main_menu_profile_modify_web_view);
                break;
            case R.string.tag_fragment_main_menu_store_web_view:
                // Same query layout as the profile page, built from the Store URL.
                fragment = WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL,
                        String.format(Config.webViews.Store.getUrl() + "?token=%s&lang=%s", token, language),
                        R.string.tag_fragment_main_menu_store_web_view);
                break;

            case R.string.tag_fragment_model_manual_selection:
                // Manual model selection also clears the back stack before it is shown.
                fragment = ModelManualSelectionFragment.newInstance();
                clearBackstack = true;
                break;

            case R.string.tag_fragment_profile:
                // Receives the bundle, which carries new_map_from_store when coming from onCreate.
                fragment = ProfileFragment.newInstance(parameters);
                fragmentTag = "profileFragment";
                break;
            case R.string.tag_fragment_profile_dashboard:
                // Opens a separate activity; fragment stays null, so the block at the end of the
                // method changes nothing here.
                startActivity(new Intent(this, DashboardActivity.class));
                break;
            case R.string.tag_fragment_profile_devices:
                fragment = ProfileDevicesFragment.newInstance();
                fragmentTag = "devicesFragment";
                break;
            case R.string.tag_fragment_profile_maps:
                fragment = ProfileMapsFragment.newInstance(parameters);
                fragmentTag = "mapsFragment";
                break;
            case R.string.tag_fragment_profile_moto:
                fragment = ProfileMotoFragment.newInstance();
                fragmentTag = "motorcyclesFragment";
                break;
            case R.string.tag_fragment_profile_sessions:
                fragment = ProfileSessionsFragment.newInstance();
                break;
            case R.string.tag_fragment_profile_settings:
                fragment = ProfileSettingsFragment.newInstance();
                break;
            case R.string.tag_fragment_profile_video_gallery:
                fragment = ProfileVideoGalleryFragment.newInstance();
                break;

            case R.string.tag_fragment_quick_guide:
                fragment = QuickGuideFragment.newInstance(parameters);
                break;

            case R.string.tag_fragment_start_configuration_wizard:
                // Starting the configuration wizard clears the back stack, so the wizard's first
                // screen is the only entry below the steps that follow.
                fragment = StartConfigurationWizardFragment.newInstance();
                clearBackstack = true;
                break;
            case R.string.tag_fragment_terms_and_conditions:
                fragment = TermsAndConditionsFragment.newInstance();
                break;
            case R.string.tag_fragment_terms_and_conditions_web_view:
                // Terms page built from the TermsAndConditions entry, with no query parameters.
                fragment = WebViewFragment.newInstance(WebViewFragment.WEBVIEW_TYPE_EXTERNAL, Config.webViews.TermsAndConditions.getUrl(), R.string.tag_fragment_terms_and_conditions_web_view);
                break;

            case R.string.tag_fragment_update_firmware_01:
                fragment = ConfigurationFirmware01Fragment.newInstance();
                break;
            case R.string.tag_fragment_update_firmware_02:
                fragment = ConfigurationFirmware02Fragment.newInstance();
                break;
            case R.string.tag_fragment_update_firmware_03:
                fragment = ConfigurationFirmware03Fragment.newInstance();
                break;

            case R.string.tag_fragment_battery_checker:
                // Reached from checkBatteryLevelAndChangeSection when the battery status is
                // WARNING or STOP.
                fragment = BatteryCheckerFragment.newInstance();
                break;

            default:
                // An unknown tag sets the flag, but since no fragment is built nothing is cleared
                // or replaced.
                clearBackstack = true;
                break;
        }

        if (fragment != null) {
            // Clearing happens before the replace, so the new screen is placed on an emptied stack
            // rather than being removed with the old ones.
            if (clearBackstack) {
                mFragmentNavigationManager.removeAllFragments(null);
            }

            // fragmentTag is null unless one of the cases above set it.
            mFragmentNavigationManager.replaceFragment(fragment, fragmentTag);
        }
    }

    /**************************************************************************************
     * CHECK BATTERY LEVEL
     **************************************************************************************/
    public void checkBatteryLevelAndChangeSection() {
        // The battery status comes from the MotorcycleBatteryManager singleton, not from an
        // argument.
        MotorcycleBatteryManager.BatteryStatus batteryStatus = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();

        switch (batteryStatus) {
            case OK:
                Log.d(TAG, "Motorcycle Battery Status: OK");

                // The active wizard decides which step follows a good battery check; with no
                // active wizard nothing changes.
                WizardManager.Wizard wizard = WizardManager.getWizardManager().getCurrentWizard();

                if(wizard != null) {
                    // Each wizard goes to its next step (configuration step 08, map step 02,
                    // firmware step 02, original-map step 02), posted to the UI thread so the
                    // fragment change runs there even when this method is called from another
                    // thread.
                    switch (wizard) {
                        case DEVICE_CONFIGURATION:
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeAppSection(R.string.tag_fragment_configuration_wizard_08, null, null, null);
                                }
                            });
                            break;
                        case MAP_RESTORE:
                        case MAP_INSTALLATION:
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeAppSection(R.string.tag_fragment_install_or_restore_map_02, null, null, null);
                                }
                            });
                            break;
                        case FIRMWARE_UPDATE:
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeAppSection(R.string.tag_fragment_update_firmware_02, null, null, null);
                                }
                            });
                            break;
                        case DOWNLOAD_ORIGINAL_MAP:
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    changeAppSection(R.string.tag_fragment_configuration_download_original_map_02, null, null, null);
                                }
                            });
                            break;
                    }
                }
                break;

            case WARNING:
                Log.d(TAG, "Motorcycle Battery Status: WARNING");
                // WARNING and STOP both open the battery checker, called directly on the calling
                // thread, unlike the posted calls in the OK branch.
                changeAppSection(R.string.tag_fragment_battery_checker, null, null, null);
                break;

            case STOP:
                Log.d(TAG, "Motorcycle Battery Status: STOP");
                changeAppSection(R.string.tag_fragment_battery_checker, null, null, null);
                break;
        }
    }

    /**************************************************************************************
     * GETTERS, SETTERS
     **************************************************************************************/
    public FragmentNavigationManager getFragmentNavigationManager() {
        // Exposes the navigation manager so fragments can push or pop screens on the same stack
        // that onBackPressed uses.
        return mFragmentNavigationManager;
    }

    public AppSection getCurrentAppSection() {
        // Returns the value last stored through setCurrentAppSection, or LOGIN if none was.
        return currentAppSection;
    }

    public void setCurrentAppSection(AppSection appSection) {
        // The only place the current section changes.
        this.currentAppSection = appSection;
    }

    /**************************************************************************************
     * FOOTER UPDATE
     * **************************************************************************************/
    public void updateFooterSerial(final View footer) {
        // Runs on the caller's thread; updateFooterDeviceConnection calls it from inside its
        // UI-thread runnable.
        TextView deviceSerialNumber = (TextView) footer.findViewById(R.id.textView_deviceSerial);
        // With no current device the label is set to an empty string, which clears a serial shown
        // earlier.
        String serialNumber = "";
        BLEDevice device = BluetoothManager.getInstance().getCurrentDevice();

        if (device != null) {
            serialNumber = device.serialNumber;
        }
        // The footer may lack the serial view; then nothing is set.
        if (deviceSerialNumber != null) {
            deviceSerialNumber.setText(serialNumber);
        }
    }

    public void updateFooterBattery(final View footer) {
        // Unlike updateFooterDeviceBattery, this method reads the voltage from
        // MotorcycleBatteryManager and runs on the caller's thread.
        TextView batteryVoltage = (TextView)footer.findViewById(R.id.textView_batteryVoltage);
        ImageView batteryStatus = (ImageView)footer.findViewById(R.id.imageView_batteryStatus);

        float voltageValue = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryLevel();
        MotorcycleBatteryManager.BatteryStatus status = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();
        // With a null status neither the voltage text nor the icon is changed.
        if (status != null) {
            // Locale.ROOT keeps a dot as the decimal separator even on a device set to a comma
            // locale; the number layout comes from the battery_voltage string.
            batteryVoltage.setText(String.format(Locale.ROOT, getString(R.string.battery_voltage), voltageValue));
            switch (status) {
                case OK:
                    batteryVoltage.setTextColor(mContext.getResources().getColor(R.color.footer_label_green));
                    batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_green);
                    break;
                case WARNING:
                    batteryVoltage.setTextColor(mContext.getResources().getColor(R.color.footer_label_yellow));
                    batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_yellow);
                    break;
                case STOP:
                    batteryVoltage.setTextColor(mContext.getResources().getColor(R.color.footer_label_red));
                    batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_red);
                    break;
                default:
                    break;
            }
        }
    }

    public void updateFooterDeviceConnection(final View footer, final boolean isDeviceConnected, final long batteryVoltage) {
        // Log lines share the tag "COM_BT" with updateFooterDeviceBattery, so connection and
        // battery updates can be followed together.
        Log.d("COM_BT", "ACTIVITY: AGGIORNO FOOTER");
        Log.d("COM_BT", "ACTIVITY: Connected = " + isDeviceConnected);

        // A null footer skips the whole update, including the serial.
        if (footer != null) {
            // All view changes are posted to the UI thread, so callers may invoke this method from
            // a Bluetooth callback thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The serial is refreshed in both cases; after a disconnect it is cleared only
                    // when BluetoothManager no longer has a current device.
                    updateFooterSerial(footer);

                    ImageView deviceStatus = (ImageView) footer.findViewById(R.id.imageView_deviceStatus);
                    ImageView bluetoothStatus = (ImageView) footer.findViewById(R.id.imageView_bluetoothStatus);

                    // Battery voltage
                    TextView batteryVoltageValue = (TextView)footer.findViewById(R.id.textView_batteryVoltage);
                    ImageView batteryStatus = (ImageView)footer.findViewById(R.id.imageView_batteryStatus);

                    if (isDeviceConnected) {
                        bluetoothStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_on);
                        bluetoothStatus.setAlpha(1.0f);

                        // The long voltage widens to float here, for example 12 becomes 12.0. The
                        // nested call posts again, but runOnUiThread runs immediately when already
                        // on the UI thread, so the order stays the same.
                        updateFooterDeviceBattery(footer, batteryVoltage);
                    } else {
                        // Half opacity marks the off icon as disconnected, against full opacity in
                        // the connected branch.
                        bluetoothStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_off);
                        bluetoothStatus.setAlpha(0.5f);

                        // Hiding the device status icon with GONE also frees its space;
                        // updateFooterDeviceStatus makes it visible again for codes 6, 4, 8 and 0.
                        deviceStatus.setVisibility(View.GONE);

                        // Disconnected state shows the default text in white with the grey battery
                        // icon, whatever status the battery manager holds.
                        batteryVoltageValue.setText(getString(R.string.default_value));
                        batteryVoltageValue.setTextColor(mContext.getResources().getColor(R.color.white));
                        batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_grey);
                    }
                }
            });
        }
    }

    /**
     * statusCode is a status code from the device; it is cast to short before matching.
     */
    public void updateFooterDeviceStatus(final View footer, final long statusCode) {
        // The raw code is logged before the cast below.
        BLEUtility.Log("Did read status: " + statusCode);

        // A null footer skips the update; the log line above is still written.
        if (footer != null) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView deviceStatus = (ImageView) footer.findViewById(R.id.imageView_deviceStatus);

                    // Status codes reported by the device
                    switch ((short) statusCode) {
                        case 6:
                            deviceStatus.setVisibility(View.VISIBLE);
                            deviceStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_running);
                            break;
                        case 4:
                            deviceStatus.setVisibility(View.VISIBLE);
                            deviceStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_sincronizza);
                            break;
                        // Codes 8 and 0 both show the alert icon.
                        case 8:
                            deviceStatus.setVisibility(View.VISIBLE);
                            deviceStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_alert);
                            break;
                        case 0:
                            deviceStatus.setVisibility(View.VISIBLE);
                            deviceStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_alert);
                            break;
                        case 1:
                            // INVISIBLE hides the icon but keeps its space, unlike the GONE set on
                            // disconnect, and the brand and model labels are refreshed.
                            deviceStatus.setVisibility(View.INVISIBLE);
                            updateFooterMotorcycleBrandAndModel(footer);
                            break;
                    }
                }
            });
        }
    }

    public void updateFooterDeviceBattery(final View footer, final float voltageValue) {
        // The voltage comes from the caller, while the colour and icon come from the status held
        // by MotorcycleBatteryManager, so the two can come from different readings.
        Log.d("COM_BT", "BATTERY: " + voltageValue);

        if (footer != null) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Battery voltage
                    TextView batteryVoltageValue = (TextView)footer.findViewById(R.id.textView_batteryVoltage);
                    ImageView batteryStatus = (ImageView)footer.findViewById(R.id.imageView_batteryStatus);

                    MotorcycleBatteryManager.BatteryStatus status = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();
                    // With a null status the text and icon stay as they were, even though a
                    // voltage was passed in.
                    if (status != null) {
                        // Same Locale.ROOT formatting as updateFooterBattery, so both show the
                        // voltage the same way.
                        batteryVoltageValue.setText(String.format(Locale.ROOT, getString(R.string.battery_voltage), voltageValue));
                        switch (status) {
                            case OK:
                                batteryVoltageValue.setTextColor(mContext.getResources().getColor(R.color.footer_label_green));
                                batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_green);
                                break;
                            case WARNING:
                                batteryVoltageValue.setTextColor(mContext.getResources().getColor(R.color.footer_label_yellow));
                                batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_yellow);
                                break;
                            case STOP:
                                batteryVoltageValue.setTextColor(mContext.getResources().getColor(R.color.footer_label_red));
                                batteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_red);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    public void updateFooterMotorcycleBrandAndModel(final View footer) {
        // A null footer is skipped; otherwise the labels are set on the UI thread.
        if (footer != null) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Motorcycle Name
                    TextView motorcycleModel = (TextView) footer.findViewById(R.id.textView_motoModel);
                    TextView motorcycleBrand = (TextView) footer.findViewById(R.id.textView_motoBrand);
                    // Brand and model come from the MainMotorcycleManager singleton; each label is
                    // set only when its value is non-null, so a null value keeps the previous
                    // text.
                    Brand mainMotorcycleBrand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
                    Model mainMotorcycleModel = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
                    if (mainMotorcycleBrand != null) {
                        Log.d(TAG, "Footer brand -> " + mainMotorcycleBrand.description);
                        motorcycleBrand.setText(mainMotorcycleBrand.description);
                    }
                    if (mainMotorcycleModel != null) {
                        Log.d(TAG, "Footer model -> " + mainMotorcycleModel.description);
                        motorcycleModel.setText(mainMotorcycleModel.description);
                    }
                }
            });
        }
    }

    /**************************************************************************************
     * SHARE
     **************************************************************************************/
    public void shareGeneral(String imageURL, final String shareText) {
        Log.d(TAG, "shareGeneral()");
        // Offline, a snackbar is shown and nothing is downloaded; with an empty or null URL
        // nothing happens at all.
        if (!Utility.isOnline(mContext)) {
            showShareErrorMessage(getString(R.string.share_error_message_network));

        } else {
            if (!TextUtils.isEmpty(imageURL)) {
                // The loading dialog stays on screen until the download callback dismisses it.
                final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(this, getString(R.string.share_alert_message));
                loadingDialog.show();

                // The callback returns the stored file name as returnedObject on success; the
                // loading dialog is dismissed first whatever the outcome.
                Service.getInstance().downloadFile(imageURL, new ServiceOperation.OnServiceOperationListener() {
                    @Override
                    public void OnServiceOperationComplete(boolean success, String message, Object returnedObject) {
                        loadingDialog.dismiss();

                        // A failed download, an empty name, a missing file or a directory all end
                        // silently with only the dialog dismissed.
                        if (success) {
                            final String fileName = (String) returnedObject;
                            if (!TextUtils.isEmpty(fileName)) {
                                File file = Service.getInstance().getFileWithFileName(fileName);

                                if (file != null && !file.isDirectory()) {
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    // The text and the image go in the same send intent, so apps
                                    // that accept both receive them together.
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    // A file:// Uri may not leave the app (FileUriExposedException since
                                    // Android 7): the image goes through the app's FileProvider.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, "it.upmap.upmap.fileprovider", file));
                                    // Lets the app chosen in the chooser read the content Uri; the
                                    // authority string must match the FileProvider declared in the
                                    // manifest.
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    shareIntent.setType("image/*");

                                    // A chooser is always shown, so the user picks the target app
                                    // even if a default exists.
                                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_title)));
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void shareFacebook(String imageURL) {
        Log.d(TAG, "shareFacebook()");
        // Same network and empty-URL checks as shareGeneral, but the image is decoded to a Bitmap
        // and shared through the Facebook dialog.
        if (!Utility.isOnline(mContext)) {
            showShareErrorMessage(getString(R.string.share_error_message_network));

        } else {
            if (!TextUtils.isEmpty(imageURL)) {
                final SweetAlertDialog loadingDialog = Utility.getDefaultLoadingDialog(this, getString(R.string.share_alert_message));
                loadingDialog.show();

                Service.getInstance().downloadFile(imageURL, new ServiceOperation.OnServiceOperationListener() {
                    @Override
                    public void OnServiceOperationComplete(boolean success, String message, Object returnedObject) {
                        loadingDialog.dismiss();

                        if (success) {
                            final String fileName = (String) returnedObject;
                            if (!TextUtils.isEmpty(fileName)) {
                                // Service decodes the downloaded file into a share bitmap; a null
                                // bitmap ends the flow silently.
                                Bitmap bitmap = Service.getInstance().getShareBitmapWithFileName(fileName);

                                if (bitmap != null) {
                                    // The limit is 12,582,912 bytes of pixel data. For example, a
                                    // 2000 x 1600 ARGB_8888 bitmap uses 4 bytes per pixel,
                                    // 12,800,000 bytes, and gets the size error instead of the
                                    // share dialog.
                                    if(bitmap.getByteCount() < 1024 * 1024 * 12){ // 12MB
                                        SharePhoto photo = new SharePhoto.Builder()
                                                .setBitmap(bitmap)
                                                .build();

                                        SharePhotoContent content = new SharePhotoContent.Builder()
                                                .addPhoto(photo)
                                                .build();

                                        ShareDialog shareDialog = new ShareDialog(MainActivity.this);
                                        // AUTOMATIC mode lets the Facebook SDK choose how the
                                        // dialog is shown on this device.
                                        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                                    }
                                    else{
                                        showShareErrorMessage(getString(R.string.share_error_message_image_size));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void showShareErrorMessage(String message){
        // Builds the snackbar through Utility with the root layout as its anchor, so it appears at
        // the bottom of this activity's content.
        android.support.design.widget.Snackbar alertDialog = Utility.getDefaultMessageDialog(mContext, mLinearLayoutRoot, message);
        alertDialog.show();
    }
}
