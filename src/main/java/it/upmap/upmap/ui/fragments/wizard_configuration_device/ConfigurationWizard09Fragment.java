/*
 * Final confirmation step of the device configuration wizard. The view shows the selected brand
 * and model, and the forward button registers the current Bluetooth device with that model through
 * the web service. createMotorcycleDeviceAssociation collects the token, the language, the
 * device's serial, name and VIN and the wizard's model EOS code, fills blanks with defaults, and
 * calls apiAddDeviceMotor behind a loading dialog. On success the motorcycle data is saved and the
 * wizard moves to step ten. A network failure or a server error turns that same dialog into a
 * prompt that retries or goes to the main menu.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.WizardManager;

public class ConfigurationWizard09Fragment extends BaseNavigationFragment implements View.OnClickListener {

    /**
     * Number of dots filled in before this step's own; with 9, children 0 to 8 are filled.
     */
    private static final int INDEX = 9;

    /**
     * Unlike the step-eight factory, this attaches no argument bundle.
     */
    public static ConfigurationWizard09Fragment newInstance() {

        return new ConfigurationWizard09Fragment();
    }

    private MainActivity mActivity;
    /**
     * Saved in onCreate because the error dialogs' listeners later build a main-looper Handler
     * from it.
     */
    private Context mContext;

    public ConfigurationWizard09Fragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        mActivity = (MainActivity)getActivity();
        mContext = getContext();
        mDisableBluetoothAutoScan = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_configuration_wizard_09, container, false);

        // Customize wizard steps indicator
        View steps = view.findViewById(R.id.configuration_wizard_steps_09);
        // Uses the same indicator layout rule as step eight: the first child must be a
        // LinearLayout holding at least nine ImageView dots.
        ViewGroup dots = (ViewGroup)steps;
        LinearLayout linearLayout = (LinearLayout)dots.getChildAt(0);
        for(int i = 0; i < INDEX; i++) {
            ImageView dot = (ImageView)linearLayout.getChildAt(i);
            dot.setImageResource(R.drawable.white_filled_dot);
        }
        ImageView dot = (ImageView)steps.findViewById(R.id.imageView_dot_step09);
        dot.setImageResource(R.drawable.white_filled_dot);

        // Get the configured motorcycle
        Model configuredModel = WizardManager.getWizardManager().getSelectedModel();
        Brand configuredBrand = WizardManager.getWizardManager().getSelectedBrand();
        TextView configuredModelTextView = (TextView)view.findViewById(R.id.textView_configuredModel);
        // The label is set only when both brand and model exist and both descriptions are
        // non-empty, giving two lines, brand above model; otherwise the layout's own text stays.
        if (configuredModel != null && configuredBrand != null) {
            String brand = configuredBrand.description;
            String model = configuredModel.description;
            if (!TextUtils.isEmpty(model) && !TextUtils.isEmpty(brand)) {
                configuredModelTextView.setText(String.format("%s\n%s", brand, model));
            }
        }

        // GoForward Button
        Button toNextStep = (Button)view.findViewById(R.id.button_step09goForward);
        // GoBack Button
        Button toPreviousStep = (Button)view.findViewById(R.id.button_step09goBack);

        // Set listener
        toNextStep.setOnClickListener(this);
        toPreviousStep.setOnClickListener(this);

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
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onClick(View view) {

        // Forward starts the server association; back opens the base class's close-wizard dialog.
        switch (view.getId()) {
            case R.id.button_step09goForward:
                createMotorcycleDeviceAssociation();
                break;

            case R.id.button_step09goBack:
                showCloseWizardDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Reads every value fresh on each call, so the retry in showConnectionErrorMessage picks up
     * the current device and token.
     */
    private void createMotorcycleDeviceAssociation() {

        String token = Utility.getStoredToken();
        String sysLang = Utility.getSystemLanguage(false);

        BLEDevice currentDevice = BluetoothManager.getInstance().getCurrentDevice();

        String codeEosModel = WizardManager.getWizardManager().getCodeEosModel();
        String deviceTypeCodeEos = null;
        String deviceSerial = null;
        String VIN = null;
        // With no current device, all three stay null and fall through to the defaults below.
        if (currentDevice != null) {
            deviceSerial = currentDevice.serialNumber;
            deviceTypeCodeEos = currentDevice.deviceName;
            VIN = currentDevice.vehicleVIN;
        }

        // Empty values are replaced before the request: serial and VIN become "N/D" and the device
        // type becomes "T800". The service therefore always gets non-empty strings for these
        // three.
        if (Utility.isStringEmpty(deviceSerial)) {
            deviceSerial = "N/D";
        }
        if (Utility.isStringEmpty(deviceTypeCodeEos)) {
            deviceTypeCodeEos = "T800";
        }
        if (Utility.isStringEmpty(VIN)) {
            VIN = "N/D";
        }

        Log.v("ConfigurationWizard09", "device type: " + deviceTypeCodeEos + " - device serial: " + deviceSerial + " - code eos: " + codeEosModel + " - VIN: " + VIN);

        // Without a token or a language, nothing is sent and no dialog appears, so the button
        // press has no visible effect.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sysLang)) {

            // Prepare loading dialog
            final SweetAlertDialog dialog = Utility.getDefaultLoadingDialog(mContext, getString(R.string.loading_loadingWebViewMessage));
            dialog.show();

            // Invoke the web service
            Service.getInstance().apiAddDeviceMotor(token, deviceSerial, deviceTypeCodeEos, codeEosModel, VIN, sysLang, new ServiceOperation.OnServiceOperationResponseListener() {
                @Override
                public void OnServiceOperationComplete(final boolean success, String message, Object result, int responseCode) {

                    Log.d("ADD_DEVICE_MOTOR", String.format("%s - %s", success, message));

                    if (success) {
                        // Handle response
                        Log.d("ADD_DEVICE_MOTOR", "Persistence operation for Device, Model and Brand");

                        // Save configuration data
                        MainMotorcycleManager.getMotorcycleManager().saveData();

                        dialog.dismiss();
                        // Move to next wizard step
                        mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_10, null, null, null);
                    } else {
                        // The loading dialog is dismissed but kept, because the network and
                        // server-error branches rewrite and show this same instance again.
                        dialog.dismiss();

                        // Code 0, logged as a network error, offers a retry, and 500 offers only
                        // an exit. For 404, 403 and any other code the result is only logged,
                        // leaving the user on this step with no dialog.
                        switch (responseCode) {
                            case 0:
                                Log.d("ADD_DEVICE_MOTOR", "Response code: " + "NETWORK ERROR");

                                // Notify connection error to the user
                                showConnectionErrorMessage(dialog);
                                break;

                            case 404:
                                Log.d("ADD_DEVICE_MOTOR", "Response code: " + "RESOURCE NOT FOUND");
                                break;

                            case 403:
                                Log.d("ADD_DEVICE_MOTOR", "Response code: " + "FORBIDDEN");
                                break;

                            case 500:
                                Log.d("ADD_DEVICE_MOTOR", "Response code: " + "GENERIC ERROR");

                                // Notify fatal error to the user
                                showFatalErrorMessage(dialog);
                                break;

                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns the dismissed loading dialog into a warning with confirm and cancel buttons. Confirm
     * closes it and calls createMotorcycleDeviceAssociation again, which opens a new loading
     * dialog; cancel goes to the main menu.
     */
    private void showConnectionErrorMessage(final SweetAlertDialog dialog) {

        dialog.setTitleText("Warning")
                .setContentText("Errore di rete")
                .setConfirmText("Riprova")
                .setCancelText("Annulla")
                .changeAlertType(SweetAlertDialog.WARNING_TYPE);
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Move to Main Menu section
                if (mActivity == null)
                    mActivity = (MainActivity)getActivity();

                // The section change is posted to the main looper after the dismiss animation has
                // started, so the dialog begins closing before the fragment is replaced.
                Handler handler = new Handler(mContext.getMainLooper());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                    }
                };

                dialog.dismissWithAnimation();

                handler.post(r);
            }
        });
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                dialog.dismiss();
                createMotorcycleDeviceAssociation();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the dialog in the same way as the connection error, but hides the cancel button, so
     * the only way out is the confirm button, which leads to the main menu.
     */
    private void showFatalErrorMessage(final SweetAlertDialog dialog) {

        dialog.setTitleText("Errore")
                .setContentText("Impossibile completare l'operazione")
                .setConfirmText("Termina")
                .showCancelButton(false)
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Move to Main Menu section
                if (mActivity == null)
                    mActivity = (MainActivity)getActivity();

                Handler handler = new Handler(mContext.getMainLooper());
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mActivity.changeAppSection(R.string.tag_fragment_main_menu, null, null, null);
                    }
                };

                dialog.dismissWithAnimation();

                handler.post(r);
            }
        });
        dialog.show();
    }
}
