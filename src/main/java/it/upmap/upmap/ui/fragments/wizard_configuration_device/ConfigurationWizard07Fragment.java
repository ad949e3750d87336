/*
 * Lets the user pick a Bluetooth device from a live scan, connect to it, and choose the next
 * wizard step from what the device reports. Scanning starts in onResume and stops in onPause, and
 * each scan update replaces the list. A tap connects unless a connection is already running or the
 * device serial is already associated. After connecting, a device in boot mode jumps to the wizard
 * 08 section. A serial shorter than six characters starts a chain of entry, validation and
 * confirmation dialogs that sends a serial to the device and leaves the page; otherwise the
 * battery voltage is read and stored before the forward button is enabled.
 */
package it.upmap.upmap.ui.fragments.wizard_configuration_device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.ui.MainActivity;
import it.upmap.upmap.ui.components.BaseNavigationFragment;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.RecyclerViewClickListener;
import it.upmap.upmap.ui.components.adapters.BluetoothDiscoveredDevicesAdapter;

import java.lang.reflect.Field;
import java.util.List;

public class ConfigurationWizard07Fragment extends BaseNavigationFragment implements View.OnClickListener
{
    /**
     * Step number of this page, also used as the count of indicator dots filled in before the dot
     * for this step.
     */
    private static final int INDEX = 7;

    /**
     * Kept as a field because the connection and battery callbacks enable it later; it stays
     * disabled from view creation until a battery reading arrives.
     */
    private Button mButtonGoForward;

    /**
     * Set when a tap starts a connection and cleared in the connection callback, so taps that
     * arrive in between are ignored instead of starting a second connection.
     */
    private boolean isConnectingToDevice;

    private MainActivity mActivity;

    private BluetoothDiscoveredDevicesAdapter mBluetoothDiscoveredDevicesAdapter;

    //
    // FRAGMENT INIT
    //
    static public ConfigurationWizard07Fragment newInstance()
    {
        ConfigurationWizard07Fragment fragment = new ConfigurationWizard07Fragment();
        return fragment;
    }


    public ConfigurationWizard07Fragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity               =   (MainActivity) getActivity();

        // Inherited flag set here because this page runs its own scan in onResume, with its own
        // listener that feeds the list.
        mDisableBluetoothAutoScan   =   true;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View mainView = inflater.inflate(R.layout.fragment_configuration_wizard_07, container, false);


        //
        // SET PAGE INDICATOR DOT
        View configuration_wizard_steps_07  =   mainView.findViewById( R.id.configuration_wizard_steps_07 );
        ViewGroup steps_07                  =   (ViewGroup) configuration_wizard_steps_07;

        // The first child of the step indicator view is the row that holds the dot images, in step
        // order.
        final LinearLayout steps_07_linearLayout = (LinearLayout) steps_07.getChildAt( 0 );

        // Fills dots 0 to 6 so every earlier step shows as done; the loop casts each child to
        // ImageView, so the row's first seven children must be images.
        for( int i = 0; i < INDEX; i++ )
        {
            ImageView fillDot = (ImageView) steps_07_linearLayout.getChildAt( i );
            fillDot.setImageResource( R.drawable.white_filled_dot );
        }

        // The dot for this step is looked up by id and filled as well, so seven earlier dots plus
        // the current one are filled in total.
        ImageView dot_actual = (ImageView) configuration_wizard_steps_07.findViewById( R.id.imageView_dot_step07 );
        dot_actual.setImageResource( R.drawable.white_filled_dot );
        //
        //
        //


        mButtonGoForward    =   mainView.findViewById( R.id.button_step07goForward );
        Button mButtonGoBack      =   mainView.findViewById( R.id.button_step07goBack );

        // Forward stays off until a connected device has returned its battery level, because the
        // forward action goes on to a battery check.
        mButtonGoForward.setEnabled( false );

        mButtonGoForward.setOnClickListener( this );
        mButtonGoBack.setOnClickListener( this );


        //
        // INIT RECYCLER VIEW
        //

        RecyclerView recyclerView = mainView.findViewById( R.id.fragmentConfigurationWizard07_recyclerView );
        LinearLayoutManager mLayoutManager = new LinearLayoutManager( mActivity );

        recyclerView.setLayoutManager( mLayoutManager );

        mBluetoothDiscoveredDevicesAdapter = new BluetoothDiscoveredDevicesAdapter();
        recyclerView.setAdapter( mBluetoothDiscoveredDevicesAdapter );

        // One click listener serves every row, and the tapped position is resolved against the
        // adapter's current data set.
        recyclerView.addOnItemTouchListener(new RecyclerViewClickListener( mActivity, new RecyclerViewClickListener.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                //
                // DEVICE CLICKED, IGNORE IF IS ALREADY CONNECTING
                //
                if( isConnectingToDevice == true )
                    return;

                // Resets the forward button at once, so a reading from an earlier device cannot
                // leave it enabled while a new one connects.
                mButtonGoForward.setEnabled( false );
                mButtonGoForward.setSelected( false );


                //
                // SAVE CLICKED DEVICE VIEW SO IT CAN BE DRAWN AS SELECTED
                //
                mBluetoothDiscoveredDevicesAdapter.setCurrentSelectedDeviceView( view );


                //
                // CLICKED A DEVICE, CONNECT AND GET INFORMATION
                //
                BluetoothDevice bluetoothDevice = mBluetoothDiscoveredDevicesAdapter.getItem( position );


                //
                // BEFORE CONNECTING TO THE BLUETOOTH PERIPHERAL CHECK
                // IF ITS DEVICE SERIAL IS ALREADY ASSOCIATED
                //
                String peripheralName = bluetoothDevice.getName();
                // The serial is derived from the advertised peripheral name, so it can be checked
                // before any connection is opened.
                String deviceSerial = BLEDevice.deviceSerialFromPeripheralName(peripheralName);

                boolean alreadyAssociated = deviceAlreadyAssociated(deviceSerial);

                // An associated serial stops here with an error alert, without a loader, without
                // setting the connecting flag, and without connecting.
                if (alreadyAssociated) {
                    Log.d("CHECK ASSOCIATION", "Device already associated");
                    showBindingErrorAlert();
                    return;
                }

                //
                // I am not connected to anyone, show a waiting loader
                //
                final SweetAlertDialog dialog = Utility.getDefaultLoadingDialog( mActivity, getString( R.string.DEVICE_CONNECT_IN_PROGRESS ) );
                dialog.show();


                // Set only after the loader is shown, and cleared only by the connection callback;
                // if that callback never fires, every later tap is ignored.
                isConnectingToDevice = true;

                BLEUtility.Log( "clicked and connecting to: " + bluetoothDevice.getName() );

                BluetoothManager.getInstance().connectToDevice( bluetoothDevice, new BluetoothManager.OnBluetoothManagerDeviceConnectionListener()
                {
                    @Override
                    public void OnBluetoothManagerDeviceDidChangeConnectionStatus(final boolean isConnectedNow, final BLEDevice device, final String errorMessage)
                    {
                        // The callback handles both outcomes: it clears the guard, unregisters
                        // itself from the manager so later status changes do not reach this page,
                        // and dismisses the loader before branching.
                        isConnectingToDevice = false;

                        BLEUtility.Log( "Connection to device error: " + errorMessage );

                        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener( null );

                        dialog.dismiss();

                        if( isConnectedNow == false )
                        {
                            Activity activity = getActivity();

                            // The fragment may already be detached when the callback fires, in
                            // which case the error is neither shown nor the list cleared.
                            if( activity == null )
                                return;


                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Utility.getDefaultMessageDialog( mActivity, mainView, errorMessage ).show();
                                    // Clearing the list after a failure forces the user to wait
                                    // for the next scan update before trying again.
                                    mBluetoothDiscoveredDevicesAdapter.updateDataSet( null );
                                }
                            });
                        }
                        else
                        {
                            //
                            // I AM CONNECTED TO DEVICE, UPDATE MOTORCYCLE BATTERY
                            // IF SERIAL IS SHORTER THAN 6 CHARACTERS SHOW SERIAL NUMBER INSERTION
                            //


                            Log.d("CHECK ASSOCIATION", "Device not associated");

                            // Devices that report boot mode skip both the serial and the battery
                            // steps and go straight to the wizard 08 section.
                            if (device.bootModeEnabled) {

                                BLEUtility.Log( "bootModeEnabled TRUE!!!!" );

                                if (mActivity != null)
                                {
                                    mActivity.changeAppSection(R.string.tag_fragment_configuration_wizard_08, null, null, null);
                                }

                            }
                            else
                            {

                                BLEUtility.Log( "bootModeEnabled FALSE!!!!" );

                                // A serial shorter than six characters, for example four, leads to
                                // manual entry instead of the battery read, so the forward button
                                // stays disabled on that path.
                                if( device.serialNumber.length() < 6 )
                                {
                                    insertManualSerial();

                                }
                                else
                                {
                                    device.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener()
                                    {
                                        @Override
                                        public void BLEDeviceSingleReadBatteryLevel(long milliVolt)
                                        {
                                            // The device reports millivolts and the manager stores
                                            // volts; for example a reading of 12600 is stored as
                                            // 12.6.
                                            MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryLevel( (float) milliVolt/1000.0f );

                                            // Both enabled and selected are set, the same pair
                                            // that is cleared when a new device is tapped.
                                            mButtonGoForward.setEnabled( true );
                                            mButtonGoForward.setSelected( true );
                                        }
                                    });
                                }

                            }
                        }
                    }
                });
            }
        }));

        return mainView;
    }



    /**
     * Builds a serial entry dialog in code. Its outcomes loop: cancel disconnects and leaves, a
     * valid serial goes to confirmation, and an invalid one shows an error that reopens this
     * dialog.
     */
    private void insertManualSerial()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);


        // create a linear layout
        final LinearLayout layout = new LinearLayout(mActivity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity( Gravity.CENTER );
        layout.setPadding(2, 2, 2, 2);

        // The trailing underscore is part of the label drawn to the left of the input field.
        String descriptionText = getString(R.string.configuration_wizzard_device_t800_desc) + "_";
        TextView description   = new TextView(mActivity);

        description.setGravity( Gravity.CENTER_VERTICAL | Gravity.RIGHT );
        description.setText( descriptionText );

        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Label and field share the row by weight, 0.4 to 0.6, so the input gets the larger part.
        descriptionParams.weight = 0.4f;
        description.setLayoutParams(descriptionParams);


        final EditText serialDevice   = new EditText(mActivity);
        serialDevice.setHint( getString( R.string.configuration_wizzard_insert_serial_number ) );
        serialDevice.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT );
        // Numeric input keeps the keyboard to digits, matching the digits-only rule in
        // checkCorrectCharacters.
        serialDevice.setInputType( InputType.TYPE_CLASS_NUMBER );
        serialDevice.setHighlightColor( getResources().getColor(R.color.footer_label_red) );

        setCursorColor( serialDevice, getResources().getColor(R.color.footer_label_red) );


        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.weight = 0.6f;
        serialDevice.setLayoutParams(textParams);


        // Thirteen characters is the exact length checkCorrectCharacters requires, so the user can
        // neither type more nor confirm a longer value.
        serialDevice.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(13) } );


        layout.addView( description , descriptionParams );
        layout.addView( serialDevice , textParams );

        alertDialog.setView( layout );
        alertDialog.setTitle(getString(R.string.configuration_wizzard_insert_device_serial));
        alertDialog.setIcon(R.drawable.ico_edit);

        // Not cancelable, so only the two buttons can close it and every path ends in one of the
        // handled outcomes.
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.check_vin_alert_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                // Cancelling disconnects before leaving, since a device is connected by the time
                // this dialog appears.
                BackToScanFragment(true);
            }
        });

        alertDialog.setPositiveButton(R.string.check_vin_alert_insert_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                dialog.cancel();

                // The text is read after the dialog is cancelled; the EditText object is still
                // held here, so its contents remain readable.
                String serialInserted = serialDevice.getText().toString();

                if (checkCorrectCharacters(serialInserted)) {
                    DialogConfirmSerial(serialInserted);
                } else {
                    insertSerialNotCorrect();
                }

            }
        });



        AlertDialog alert = alertDialog.create();

        // If the dialog cannot be shown, the page disconnects and leaves instead of staying on a
        // connected device with no way to enter a serial.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            BackToScanFragment(true);
        }



    }


    /**
     * Recolors the text cursor by reading private TextView and editor fields through reflection.
     * The same tinted drawable fills both cursor slots; any lookup or access failure is swallowed
     * and the cursor keeps its default look.
     */
    private static void setCursorColor(EditText view, @ColorInt int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = new Drawable[]{drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves this page, either right away or, when disconnect is true, after disconnecting the
     * current device behind a loader.
     */
    private void BackToScanFragment(boolean disconnect) {

        if (disconnect) {
            final SweetAlertDialog progressDialog = Utility.getDefaultLoadingDialog( mActivity, getString( R.string.configuration_wizzard_disconnect ) );
            progressDialog.show();
            BluetoothManager.getInstance().disconnectConnectedDevice( null, false );

            // Waits 3000 ms in total with 1000 ms ticks that do nothing; only onFinish acts, by
            // dismissing the loader and removing the fragment.
            new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {

                }
                public void onFinish() {
                    progressDialog.dismiss();
                    mFragmentNavigationManager.removeFragment();
                }
            }.start();

        } else {
            mFragmentNavigationManager.removeFragment();
        }

    }



    /**
     * Shows the serial back to the user for a final check; confirming sends it and leaves, and
     * reinsert reopens the entry dialog.
     */
    private void DialogConfirmSerial(final String serialNumber)
    {

        // The platform line separator puts the serial on its own line below the prompt text.
        final String txtFirst = getString(R.string.configuration_wizzard_serialiscorrect) + System.getProperty("line.separator");
        final String txtMsg = txtFirst + serialNumber;

        AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );

        ad.setTitle( R.string.configuration_wizzard_check_the_serial );
        ad.setMessage(txtMsg);


        ad.setCancelable(false);
        ad.setPositiveButton( R.string.configuration_wizzard_confirm_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendSerialToT800( serialNumber  );
                // Leaves without disconnecting, and right after the send call returns, because the
                // send listener below ignores both progress and completion.
                BackToScanFragment( false );
            }
        });
        ad.setNegativeButton( R.string.configuration_wizzard_reinsert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reinsert opens a fresh entry dialog, so the value typed before is not kept.
                insertManualSerial();
            }
        });


        AlertDialog alert = ad.create();

        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            BackToScanFragment(true);
        }

    }


    /**
     * Shown after a serial fails validation; its only button reopens the entry dialog, so the loop
     * continues until a valid serial is confirmed or the user cancels.
     */
    private void insertSerialNotCorrect() {

        AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );
        ad.setTitle( R.string.configuration_wizzard_attenzione );
        ad.setMessage(R.string.configuration_wizzard_serialnotcorrect);
        ad.setCancelable(false);
        ad.setPositiveButton( R.string.check_vin_alert_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                insertManualSerial();
            }
        });


        AlertDialog alert = ad.create();

        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            // As in the other dialogs, a failure to show falls back to disconnecting and leaving.
            BackToScanFragment(true);
        }

    }


    /**
     * Same title, message and button as insertSerialNotCorrect, but a failure to show falls back
     * to insertSerialNotCorrect instead of leaving.
     */
    private void notInsertedSerial() {

        AlertDialog.Builder ad = new AlertDialog.Builder( mActivity );
        ad.setTitle( R.string.configuration_wizzard_attenzione );
        ad.setMessage(R.string.configuration_wizzard_serialnotcorrect);
        ad.setCancelable(false);
        ad.setPositiveButton( R.string.check_vin_alert_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                insertManualSerial();
            }
        });


        AlertDialog alert = ad.create();

        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            insertSerialNotCorrect();
        }

    }


    /**
     * Sends the confirmed serial to the current device as a service command. Progress, completion
     * and debug callbacks are all empty, so the result of the write is never observed here.
     */
    private void sendSerialToT800( String hexSerial )
    {

        BluetoothManager.getInstance().getCurrentDevice().sendServiceCmd( true, hexSerial, 20, new BLEDevice.OnBLEDeviceRoutineListener() {
            @Override
            public void BLEDeviceRoutineProgress(float deviceProgress) {
                //nothing
            }
            @Override
            public void BLEDeviceRoutineCompleted(boolean success, String errorMessage) {
                //nothing
            }

            @Override
            public void BLEDeviceRoutineMessage(String debugMessage, boolean override) {
                //nothing
            }
        } );

    }


    /**
     * Accepts only a 13-digit string whose first two digits, read as a number, lie between 16 and
     * 19. For example 1712345678901 gives 17 and passes, while 2012345678901 gives 20 and fails.
     */
    private boolean checkCorrectCharacters(String serialInserted) {

        // Empty input is rejected before the pattern test.
        if (Utility.isStringEmpty(serialInserted)) {
            return false;
        }

        // Both the pattern and the exact length must hold; twelve or fourteen digits fail even if
        // the prefix is valid.
        if (serialInserted.matches("^[0-9]*$") && serialInserted.length() == 13) {

            // Starts at 0, so if parsing ever fails the value stays out of range and the serial is
            // rejected.
            int resolutionMajor = 0;
            String subpiece = serialInserted.substring(0, 2);

            try {
                resolutionMajor = Integer.parseInt(subpiece);
            } catch(NumberFormatException nfe) {
                Log.d("CHECK CORRECT SERIAL", "Error CF07F_001");
            }


            if (resolutionMajor >= 16 && resolutionMajor <= 19)
            {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }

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


    @Override
    public void onResume()
    {
        super.onResume();

        //
        // DEVICE CONNECTION ROUTINES
        //
        BluetoothManager.getInstance().startNewDeviceConfiguration();
        mBluetoothDiscoveredDevicesAdapter.updateDataSet( null );
        BluetoothManager.getInstance().startScanForDevices( false, new BluetoothManager.OnBluetoothManagerDeviceScanListener() {
            @Override
            public void OnBluetoothManagerDeviceScanUpdate( List<BluetoothDevice> bluetoothDevices)
            {
                // Each update replaces the whole data set with the list the scan listener
                // receives, rather than appending to it.
                mBluetoothDiscoveredDevicesAdapter.updateDataSet( bluetoothDevices );
            }


        } );
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Scanning runs only while the page is in the foreground, matching the start in onResume.
        BluetoothManager.getInstance().stopScanForDevices();

        BLEDevice bleDevice = BluetoothManager.getInstance().getCurrentDevice();

        if( bleDevice != null )
        {
            // The battery routine is called with null in place of the listener used after
            // connecting, and only when a current device exists.
            bleDevice.readBatteryLevelRoutine(null);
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
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }


    @Override
    public void onClick(View view) {

        switch( view.getId() )
        {
            // Forward is reachable only after a battery reading has enabled the button; the
            // activity then checks the stored level before changing section.
            case R.id.button_step07goForward: mActivity.checkBatteryLevelAndChangeSection(); break;
            // Back does not leave directly; it asks for confirmation through the close wizard
            // dialog.
            case R.id.button_step07goBack: showCloseWizardDialog(); break;
        }

    }



    /**
     * A serial counts as associated when the service returns a non-null motorcycle device for it.
     */
    private boolean deviceAlreadyAssociated(String deviceSerial) {

        return Service.getInstance().getAssociatedMotorcycleDevice(deviceSerial) != null;

    }

    /**
     * Error alert shown when the tapped device's serial is already associated; its single button
     * only dismisses it, and the user stays on the device list.
     */
    private void showBindingErrorAlert() {

        SweetAlertDialog pDialog = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
        pDialog.setTitleText(getString(R.string.dialog_error_generic_title))
                .setContentText(getString(R.string.dialog_error_binding_content))
                .setConfirmText(getString(android.R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        pDialog.dismissWithAnimation();
                    }
                });

        pDialog.show();

    }

}
