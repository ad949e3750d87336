/*
 * Shows live motorcycle readings (gear, speed, rpm, temperature, battery) from the current
 * Bluetooth device, and opens a camera screen once the needed permissions are granted. onResume
 * looks up the device's model, and changeMotorcycleValues and changeLayoutAlertValues turn its
 * thresholds into the rpm band layout. startDashboardRoutine then installs a listener that answers
 * each response to command 270 with updateUI and another 270 write, which forms a polling loop.
 * When the battery timer has expired, one of those turns is spent on a battery read instead, and
 * readBatteryLevel resumes the loop. Speed comes either from the device or from a handler that
 * polls GPS every 100 ms. The speed mode is saved to shared preferences by startCameraActivity and
 * restored and cleared by onStart, while mShowingCameraActivity keeps the device routine running
 * across the trip to the camera.
 */
package it.upmap.upmap.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.location.LocationManager;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.ui.components.CustomTextView;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;

import java.util.List;

public class DashboardActivity extends AppCompatActivity implements View.OnClickListener
{

    private static final String TAG = "Dashboard";
    /**
     * Fallback thresholds that changeMotorcycleValues uses when there is no selected model or any
     * of its three parsed values is zero. The rotation labels show them divided by 1000, so 12000
     * becomes 12 and 15000 becomes 15.
     */
    private static final int DEFAULT_ROTATION_ALERT_VALUE = 12000;
    private static final int DEFAULT_ROTATION_MAX_VALUE = 15000;
    private static final int DEFAULT_TEMPERATURE_ALERT_VALUE = 200;

    private Context mContext;

    private boolean deviceAlreadyCommunicationStarted;
    /**
     * Set by startCameraActivity before the camera opens. stopDashboardRoutine reads it to leave
     * the device routine running, and readBatteryLevel reads it to skip restarting the timer. It
     * is cleared only at the end of onResume, after that method has used it.
     */
    private boolean mShowingCameraActivity; /* To remember if camera activity is open */

    /**
     * One-shot timer that only raises needToUpdateBatteryLevel. It is started again after each
     * battery read while the camera is not shown.
     */
    private CountDownTimer mBatteryTimer;

    private Model mSelectedModel = null;

    private MainMotorcycleManager.TemperatureType mTemperatureType = null;

    /**
     * Zero until changeMotorcycleValues runs. updateUI divides by mRotationMaxValue, so it relies
     * on changeMotorcycleValues(true) having filled these first.
     */
    private int mRotationAlertValue = 0;
    private int mRotationMaxValue = 0;
    private int mTemperatureAlertValue = 0;
    /**
     * Raw readings that notValid treats as missing, shown as the default placeholder text.
     */
    private static final int INVALID_VALUE_GEAR = 255;
    private static final int INVALID_VALUE_GENERIC = 65535;

    /**
     * Pixel widths of the two band containers after changeLayoutAlertValues splits them: left
     * spans 0 up to the alert rpm, right spans alert to max. They stay 0 until the first layout
     * pass, so the bands draw with zero width until then.
     */
    private int mContainerBandLeftWidth;
    private int mContainerBandRightWidth;
    private RelativeLayout mContainerBandLeft;
    private RelativeLayout mContainerBandRight;
    private RelativeLayout mViewBandLeft;
    private RelativeLayout mViewBandRight;

    private float mRightBandPerc = 0;
    /**
     * Share of the total band width taken by the left container. updateUI compares the rpm
     * percentage with it to decide whether the right band starts filling.
     */
    private float mLeftBandPerc = 0;

    private CustomTextView mCustomFondo1;
    private CustomTextView mCustomFondo2;
    private CustomTextView mCustomFondo3;

    private ImageView mImageViewBatteryStatus;
    private ImageView mImageViewBluetoothStatus;
    /**
     * Raised by the battery timer and consumed on the next 270 response, which then reads the
     * battery instead of writing 270 again.
     */
    private boolean needToUpdateBatteryLevel = false;

    private BLEDevice mCurrentDevice;

    private TextView txtGear;
    private TextView txtSpeed;
    private TextView speedUnitTextView;
    private TextView txtRPM;
    private TextView txtTemperature;
    private TextView temperatureUnitTextView;
    private LinearLayout temperatureLayout;
    private ImageView imgTemperature;

    /**
     * Starts as DEVICE. onStart may replace it from preferences, and switchReadSpeedFromGPS
     * toggles it.
     */
    private Utility.SpeedDetectionType mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
    private LinearLayout mLinearLayoutSpeedType;
    private TextView mTxtGpsIndicator;
    private ImageView mImgGpsIndicator;
    private Handler mGpsSpeedUpdateHandler;
    private LocationManager mLocationManager;

    // Runnable refreshing the speed read from gps
    private Runnable mGpsSpeedUpdateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The average speed is cast to long, which drops the fraction, before unit conversion.
            // The result is shown as a whole number.
            double speedValue = Utility.conversionValueSpeed((long) mLocationManager.getAverageSpeed());
            txtSpeed.setText(String.valueOf((int) speedValue));
            // Re-posts itself, so the display refreshes every 100 ms until removeCallbacks is
            // called in onStart, onPause or switchReadSpeedFromGPS.
            mGpsSpeedUpdateHandler.postDelayed(this, 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mContext = getApplicationContext();

        LinearLayout closeDashboard = (LinearLayout) findViewById(R.id.textView_backToHome);
        closeDashboard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DashboardActivity.this.finish();
            }
        });
        mContainerBandLeft = (RelativeLayout) findViewById( R.id.rl_dashboardBandLeft );
        mContainerBandRight = (RelativeLayout) findViewById( R.id.rl_dashboardBandRight );
        mViewBandLeft = (RelativeLayout) findViewById( R.id.view_dashboardBandLeft );
        mViewBandRight = (RelativeLayout) findViewById( R.id.view_dashboardBandRight );
        // mCustomFondo2 holds the alert rpm label that changeLayoutAlertValues moves to the band
        // boundary. mCustomFondo3 holds the max rpm label.
        mCustomFondo1 = (CustomTextView) findViewById( R.id.custom_fondo1 );
        mCustomFondo2 = (CustomTextView) findViewById( R.id.custom_fondo2 );
        mCustomFondo3 = (CustomTextView) findViewById( R.id.custom_fondo3 );

        mImageViewBatteryStatus = (ImageView) findViewById(R.id.imageView_batteryStatus);
        mImageViewBluetoothStatus = (ImageView) findViewById(R.id.imageView_bluetoothStatus);

        // Set labels
        txtRPM = (TextView) findViewById(R.id.fragmentDashboard_txtRPM);
        txtSpeed = (TextView) findViewById(R.id.fragmentDashboard_txtSpeed);
        speedUnitTextView = (TextView) findViewById(R.id.fragmentDashboard_speedUnitTextView);
        txtTemperature = (TextView) findViewById(R.id.fragmentDashboard_txtTemperature);
        temperatureUnitTextView = (TextView) findViewById(R.id.fragmentDashboard_temperatureUnitTextView);
        txtGear = (TextView) findViewById(R.id.fragmentDashboard_txtGear);

        // Set images
        imgTemperature = (ImageView) findViewById(R.id.fragmentDashboard_imgTemperature);

        temperatureLayout = (LinearLayout) findViewById(R.id.fragmentDashboard_temperatureContainer);

        // The camera is opened only through the permission check, never directly.
        LinearLayout btnCamera = (LinearLayout) findViewById(R.id.ll_goToCamera);
        btnCamera.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                askForRequiredPermissions();
            }
        });

        // Gps indicator
        mTxtGpsIndicator = (TextView) findViewById(R.id.fragmentDashboard_txtGps);
        mImgGpsIndicator = (ImageView) findViewById(R.id.fragmentDashboard_imgGps);
        mLinearLayoutSpeedType = (LinearLayout) findViewById(R.id.linearLayout_speedType);

        // The GPS text indicator stays hidden in every mode; only the GPS image is shown while GPS
        // is the speed source.
        mTxtGpsIndicator.setVisibility(View.GONE);
        mImgGpsIndicator.setVisibility(View.INVISIBLE);

        // Set unit
        speedUnitTextView.setText(Utility.currentUnitSpeedString());
        temperatureUnitTextView.setText(Utility.currentUnitTempString());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Check if there is a value (it has opened camera screen)
        String selected_mode = App.getSharedPreferences().getString("selected_mode", null);

        // A value is present only after startCameraActivity saved it, so this branch runs when
        // coming back from the camera screen.
        if (!TextUtils.isEmpty(selected_mode))
        {
            // Get last selected mode
            mSpeedDetectionType = Utility.SpeedDetectionType.valueOf(selected_mode);

            // In device mode, any GPS tracking and the refresh runnable are stopped, and the speed
            // display goes back to its placeholder and white color.
            if (mSpeedDetectionType == Utility.SpeedDetectionType.DEVICE)
            {
                // Stop Gps detection
                LocationManager.stopTrackingPosition();
                if (mGpsSpeedUpdateHandler != null)
                    mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);

                txtSpeed.setText(getString(R.string.default_value));
                mTxtGpsIndicator.setTextColor(getResources().getColor(R.color.item_disabled_dark));
                txtSpeed.setTextColor(getResources().getColor(R.color.white));
                mImgGpsIndicator.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Show Gps indicators
                txtSpeed.setTextColor(getResources().getColor(R.color.gps_value));
                mTxtGpsIndicator.setTextColor(getResources().getColor(R.color.gps_value));
                mImgGpsIndicator.setVisibility(View.VISIBLE);
            }

            mTxtGpsIndicator.setVisibility(View.GONE);

            // CLEANING
            Utility.saveToSharedPreferences("selected_mode", null);
        }
    }

    private void startCameraActivity()
    {
        // Must be set before startActivity, because the onPause that follows calls
        // stopDashboardRoutine, which reads this flag to keep the device routine alive.
        mShowingCameraActivity = true;

        // SAVE MODE
        Utility.saveToSharedPreferences("selected_mode", mSpeedDetectionType.toString());

        Intent intent = new Intent(DashboardActivity.this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stops connection events from touching views while paused; onResume installs a fresh
        // listener.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
        stopDashboardRoutine();

        // Only GPS mode has tracking and a refresh runnable to stop.
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS)
        {
            // Stop Gps detection
            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null)
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v("TestLog", "Dashboard onResume");

        // May be null when no device is selected, which leads to the disconnected display below.
        mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();

        if(mCurrentDevice != null)
        {
            // Get serial number from current device
            String serialNumber = mCurrentDevice.serialNumber;

            // Get motorcycle device from its serial number
            MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(serialNumber);

            // Get model from his id
            if(motorcycleDevice != null)
            {
                // SET DEVICE MODEL
                mSelectedModel = Service.getInstance().getModel(motorcycleDevice.modelId);
                MainMotorcycleManager.getMotorcycleManager().setMainMotorcycleModel(mSelectedModel);

                // SET TEMPERATURE TYPE
                mTemperatureType = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleTemperatureType();

                // When the device is not yet connected nothing is started here; the connection
                // listener below starts the routine when it connects.
                if (mCurrentDevice.isConnected)
                {
                    changeDeviceBLEIndicator(true);
                    changeMotorcycleValues(true);

                    // Returning from the camera screen skips restarting the device routine,
                    // because stopDashboardRoutine left it running while the camera was shown;
                    // only the battery timer it cancelled is started again.
                    startDashboardRoutine(!mShowingCameraActivity);
                    if (mShowingCameraActivity) startBatteryTimer();
                }
            }
            else
            {
                BLEUtility.Log("DEVICE NOT FOUND!!!!! FATAL ERROR.");
                changeDeviceBLEIndicator(false);
                changeMotorcycleValues(false);
            }
        }
        else
        {
            changeDeviceBLEIndicator(false);
            changeMotorcycleValues(false);
        }

        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(new BluetoothManager.OnBluetoothManagerDeviceConnectionListener()
        {
            @Override
            public void OnBluetoothManagerDeviceDidChangeConnectionStatus(final boolean connected, final BLEDevice device, final String message)
            {
                // The callback's view updates are posted to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (connected)
                        {
                            changeDeviceBLEIndicator(true);
                            changeMotorcycleValues(true);

                            // Replaced before startDashboardRoutine runs, because that method
                            // works on mCurrentDevice.
                            mCurrentDevice = device;

                            DashboardActivity.this.startDashboardRoutine(true);
                        }
                        else
                        {
                            DashboardActivity.this.stopDashboardRoutine();
                            changeDeviceBLEIndicator(false);
                            changeMotorcycleValues(false);
                        }
                    }
                });
            }
        });

        // Cleared only after the code above has read it to choose how to restart.
        mShowingCameraActivity = false;

        // Resumes GPS tracking that onPause stopped, in GPS mode only.
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS)
            initGpsSpeedDetection();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Cancelled and dropped so it cannot raise the flag after the screen is gone.
        if (mBatteryTimer != null)
        {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }
    }

    /**
     * Little helper to start battery timer.
     */
    private void startBatteryTimer()
    {
        // With both interval and duration at 10000 ms, onFinish runs once after 10 seconds and
        // onTick does nothing. The battery read then happens at the first 270 response after that.
        mBatteryTimer = new CountDownTimer(10000, 10000)
        {
            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                needToUpdateBatteryLevel = true;
            }
        }.start();
    }

    private void readBatteryLevel()
    {
        // Runs in place of one polling turn. The callback restarts the timer and indicator only
        // when the camera is not shown, then always writes 270, which puts the polling loop back
        // in motion.
        mCurrentDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener()
        {
            @Override
            public void BLEDeviceSingleReadBatteryLevel(long milliVolts)
            {
                if (!mShowingCameraActivity)
                {
                    startBatteryTimer();
                    changeBatteryIndicator(milliVolts);
                }

                mCurrentDevice.writeToDevice(270, null);
            }
        });
    }

    /**
     * With startRoutine false, only the communication listener is replaced and no routine or
     * battery read is started. onResume uses this when coming back from the camera and starts the
     * battery timer itself.
     */
    private void startDashboardRoutine(boolean startRoutine)
    {
        Log.v("TestLog", "mCurrentDevice.isRoutineInProgress: " + mCurrentDevice.isRoutineInProgress() + " - mCurrentDevice.dashboardRoutineInProgress: " + mCurrentDevice.dashboardRoutineInProgress);

        // A routine other than the dashboard one is in progress: stop it and start again
        if (mCurrentDevice.isRoutineInProgress() && !mCurrentDevice.dashboardRoutineInProgress)
        {
            Log.v("TestLog", "Dashboard activity: FOUND ACTIVE ROUTINE IN PROGRESS BUT INTERRUPTED - CLOSE ALL COMMUNICATION");

            mCurrentDevice.stopDeviceRoutine(new BLEDevice.OnBLEDeviceRoutineListener()
            {
                @Override
                public void BLEDeviceRoutineCompleted(boolean success, String error)
                {
                    // Recall same method
                    DashboardActivity.this.startDashboardRoutine(true);
                }

                @Override
                public void BLEDeviceRoutineProgress(float progress)
                {

                }

                @Override
                public void BLEDeviceRoutineMessage(String message, boolean isError)
                {

                }
            });
        }
        else
        {
            // Installed in both cases, replacing any earlier listener so responses reach this
            // screen's handling.
            mCurrentDevice.setOnBLEDeviceCommunicationListener(new BLEDevice.OnBLEDeviceCommunicationListener()
            {
                @Override
                public void BLEDeviceCommunicationDidReadValue(int lastCommandSent, byte[] lastResponse, boolean readCompleted)
                {
                    if (lastCommandSent == 270)
                    {
                        // Marks the routine as the dashboard's, so a later startDashboardRoutine
                        // call reuses it instead of stopping it.
                        mCurrentDevice.dashboardRoutineInProgress = true;

                        updateUI();

                        // The battery read takes this turn of the loop; readBatteryLevel sends the
                        // next 270 after it finishes.
                        if (needToUpdateBatteryLevel)
                        {
                            needToUpdateBatteryLevel = false;

                            readBatteryLevel();
                        }
                        else
                        {
                            mCurrentDevice.writeToDevice(270, null);
                        }
                    }
                    else if (lastCommandSent == 4)
                    {
                        // Polling starts only when the device reports status 6L; for any other
                        // status nothing is written, so the 270 loop does not begin.
                        if (mCurrentDevice.vehicleCommunicationStatus == 6L)
                        {
                            mCurrentDevice.writeToDevice(270, null);
                        }
                        else
                        {
                            BLEUtility.Log("Device not connected.");
                        }
                    }
                }
            });

            if (startRoutine)
            {
                // grabs the current battery level

                mCurrentDevice.startDeviceRoutine(false, new BLEDevice.OnBLEDeviceRoutineListener()
                {
                    @Override
                    public void BLEDeviceRoutineCompleted(boolean success, String error)
                    {
                        // On success the battery is read first; that read's callback sends the
                        // first 270 and starts the polling loop.
                        if (success)
                        {
                            readBatteryLevel();
                        }
                        else
                        {
                            BLEUtility.Log("Unable to start communication with device.");
                        }
                    }

                    @Override
                    public void BLEDeviceRoutineProgress(float progress)
                    {

                    }

                    @Override
                    public void BLEDeviceRoutineMessage(String message, boolean isError)
                    {

                    }
                });
            }
        }
    }

    private void stopDashboardRoutine()
    {
        // While the camera is shown, the device routine keeps running so no restart is needed on
        // return. The battery timer is cancelled in every case, but the field is not cleared.
        if (!mShowingCameraActivity && mCurrentDevice != null)
        {
            mCurrentDevice.stopDeviceRoutine(null);
        }

        if (mBatteryTimer != null)
            mBatteryTimer.cancel();
    }

    private void updateUI()
    {
        // Kelvin is converted to Celsius, then to the user's temperature unit.
        long temperatureValueConverted = Utility.conversionValueTemp
                (Utility.convertKelvinToCelsius(mCurrentDevice.kelvinTemperature));
        long gearValue = mCurrentDevice.gear;
        long speedValue = mCurrentDevice.speed;
        long rpmValue = mCurrentDevice.rpm;

        if (notValid(gearValue))
        {
            txtGear.setText(getString(R.string.default_value));
        }
        else
        {
            txtGear.setText(String.valueOf(gearValue));
        }

        // In GPS mode the runnable owns the speed text, so device speed is ignored here.
        if (mSpeedDetectionType == null || mSpeedDetectionType != Utility.SpeedDetectionType.GPS)
        {
            // A missing device speed switches to GPS. Once the mode is GPS, this block is skipped
            // on later packets. If the mode is null, the switch sets DEVICE instead, and GPS would
            // only start on a later packet.
            if (speedValue == INVALID_VALUE_GENERIC)
            {
                switchReadSpeedFromGPS();
                txtSpeed.setText(getString(R.string.default_value));
            }
            else if (!Service.getInstance().isVelocityAssistantAutomatic())
            {
                switchReadSpeedFromGPS();
                txtSpeed.setText(getString(R.string.default_value));
            }
            else
            {
                long speedConverted = Utility.conversionValueSpeed(speedValue);
                txtSpeed.setText(String.valueOf(speedConverted));
            }
        }

        // The sentinel values are checked on the raw Kelvin reading too, before its conversion.
        if (notValid(mCurrentDevice.kelvinTemperature) || notValid(temperatureValueConverted))
        {
            txtTemperature.setText(getString(R.string.default_value));
            temperatureLayout.setBackgroundResource(R.drawable.btn_cruscotto_icone_off);

            if (mTemperatureType != null)
            {
                switch( mTemperatureType )
                {
                    case WATER:
                        imgTemperature.setImageResource(R.drawable.ico_acqua_off);
                        break;
                    case OIL:
                        imgTemperature.setImageResource(R.drawable.ico_olio_off);
                        break;
                }
            }
        }
        else
        {
            txtTemperature.setText(String.valueOf(temperatureValueConverted));
        }

        if (notValid(rpmValue))
        {
            txtRPM.setText(getString(R.string.default_value));
        }
        else
        {
            txtRPM.setText(String.valueOf(rpmValue));
        }

        // Change temperature image and text (alert version) if device temperature is higher than alert one
        if (!notValid(mCurrentDevice.kelvinTemperature) && temperatureValueConverted > mTemperatureAlertValue)
        {
            if (mTemperatureType != null)
            {
                // The threshold is compared with the already converted value. With the default
                // 200, a converted reading of 201 shows the "on" icon and background.
                switch (mTemperatureType)
                {
                    case WATER:
                        imgTemperature.setImageResource(R.drawable.ico_acqua_on);
                        break;
                    case OIL:
                        imgTemperature.setImageResource(R.drawable.ico_olio_on);
                        break;
                }
            }
            else
            {
                // With no temperature type known, the water icon is used for both the alert and
                // the normal state.
                imgTemperature.setImageResource(R.drawable.ico_acqua_on);
            }

            temperatureLayout.setBackgroundResource(R.drawable.btn_cruscotto_icone_on);
        }
        else
        {
            if (mTemperatureType != null)
            {
                switch( mTemperatureType )
                {
                    case WATER:
                        imgTemperature.setImageResource(R.drawable.ico_acqua_off);
                        break;
                    case OIL:
                        imgTemperature.setImageResource(R.drawable.ico_olio_off);
                        break;
                }
            }
            else
            {
                imgTemperature.setImageResource(R.drawable.ico_acqua_off);
            }


            temperatureLayout.setBackgroundResource(R.drawable.btn_cruscotto_icone_off);
        }

        // Example: max 15000, band sum 300 px, alert 12000 (so mLeftBandPerc is 80). At rpm 6000
        // the percentage is 40 and the pixel width is 120, so the left band is 120 and the right
        // band 0. At rpm 13500 the percentage is 90 and the pixel width is 270, so the left band
        // fills its 240 and the right band gets 30.
        long rpmAsPercentage = ( mCurrentDevice.rpm * 100 ) / mRotationMaxValue;

        int containerBandSum = mContainerBandLeftWidth + mContainerBandRightWidth;

        long rpmAsPixel = ( mCurrentDevice.rpm * containerBandSum ) / mRotationMaxValue;

        RelativeLayout.LayoutParams viewBandLeftParams = (RelativeLayout.LayoutParams) mViewBandLeft.getLayoutParams();
        RelativeLayout.LayoutParams viewBandRightParams = (RelativeLayout.LayoutParams) mViewBandRight.getLayoutParams();

        // The right band fills only after the rpm passes the alert share; until then all of the
        // width goes to the left band.
        if( rpmAsPercentage > mLeftBandPerc )
        {
            viewBandLeftParams.width = mContainerBandLeftWidth;
            viewBandRightParams.width = (int) rpmAsPixel - mContainerBandLeftWidth;
        }
        else
        {
            viewBandLeftParams.width = (int) rpmAsPixel;
            viewBandRightParams.width = 0;
        }

        mViewBandLeft.setLayoutParams( viewBandLeftParams );
        mViewBandRight.setLayoutParams( viewBandRightParams );
    }

    private void changeDeviceBLEIndicator(boolean isConnected)
    {
        if (isConnected)
        {
            mImageViewBluetoothStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_on);
        }
        else
        {
            // Disconnecting also greys the battery icon, since no fresh reading can arrive.
            mImageViewBluetoothStatus.setImageResource(R.drawable.ico_tabbar_t800_bluetooth_off);
            mImageViewBatteryStatus.setImageResource(R.drawable.ico_tabbar_t800_battery_grey);
        }
    }

    /**
     * readBatteryLevel passes millivolts here, which are divided by 1000; for example, 12600
     * becomes 12.6.
     */
    private void changeBatteryIndicator(float volts)
    {
        Log.d(TAG, "changeBatteryIndicator()");

        // CHANGE TO VOLTS
        float batteryLevel = volts / 1000;

        Log.d(TAG, "Set new battery level = " + batteryLevel);

        MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus(batteryLevel);

        MotorcycleBatteryManager.BatteryStatus batteryStatus = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();
        // The manager classifies the level it was given. A null status leaves the previous icon
        // unchanged.
        if (batteryStatus != null)
        {
            switch (batteryStatus)
            {
                case OK:
                    mImageViewBatteryStatus.setImageResource( R.drawable.ico_tabbar_t800_battery_green );
                    break;
                case WARNING:
                    mImageViewBatteryStatus.setImageResource( R.drawable.ico_tabbar_t800_battery_yellow );
                    break;
                case STOP:
                    mImageViewBatteryStatus.setImageResource( R.drawable.ico_tabbar_t800_battery_red );
                    break;
            }
        }
    }

    /**
     * True loads thresholds from the selected model, or the defaults, and resizes the bands. False
     * blanks the readings and empties the bands.
     */
    private void changeMotorcycleValues( boolean isCurrentMotorcycleShared )
    {
        Log.d(TAG, "changeMotorcycleValues()");

        if( isCurrentMotorcycleShared )
        {
            // Overwrite default values with model specific ones
            if (mSelectedModel != null)
            {
                Log.d(TAG, "Selected model not null" );

                // Integer.parseInt throws NumberFormatException on null or non-numeric text. The
                // catch sets only the alert value to 0, which is enough for the check below to
                // replace all three.
                try {
                    mRotationAlertValue = Integer.parseInt(mSelectedModel.dashboardRotationsAlertValue);
                    mRotationMaxValue = Integer.parseInt(mSelectedModel.dashboardRotationsMaxValue);
                    mTemperatureAlertValue = Integer.parseInt(mSelectedModel.dashboardTempAlertValue);
                } catch (NumberFormatException e) {
                    mRotationAlertValue = 0;
                }
            }
            // If one of the values is missing overwrite all values with default set
            if (mSelectedModel == null || mRotationAlertValue == 0 || mRotationMaxValue == 0 || mTemperatureAlertValue == 0)
            {
                Log.d(TAG, "Can't retrieve dynamic values" );

                mRotationAlertValue = DEFAULT_ROTATION_ALERT_VALUE;
                mRotationMaxValue = DEFAULT_ROTATION_MAX_VALUE;
                mTemperatureAlertValue = DEFAULT_TEMPERATURE_ALERT_VALUE;
            }

            // Integer division turns the thresholds into thousands for the labels; for example,
            // 12500 shows as 12.
            mCustomFondo2.setText( String.valueOf( mRotationAlertValue / 1000 ) );
            mCustomFondo3.setText( String.valueOf( mRotationMaxValue / 1000 ) );

            changeLayoutAlertValues( mRotationAlertValue, mRotationMaxValue );

            if (mTemperatureType != null)
            {
                switch( mTemperatureType )
                {
                    case WATER:
                        imgTemperature.setImageResource(R.drawable.ico_acqua_off);
                        break;
                    case OIL:
                        imgTemperature.setImageResource(R.drawable.ico_olio_off);
                        break;
                }
            }
        }
        else
        {
            txtGear.setText(R.string.default_value);
            txtSpeed.setText(R.string.default_value);
            txtRPM.setText(R.string.default_value);
            txtTemperature.setText(R.string.default_value);

            // Reset default values
            mRotationAlertValue = 12;
            mRotationMaxValue = 15;

            mCustomFondo2.setText( String.valueOf( mRotationAlertValue ) );
            mCustomFondo3.setText( String.valueOf( mRotationMaxValue ) );

            RelativeLayout.LayoutParams viewBandLeftParams = (RelativeLayout.LayoutParams) mViewBandLeft.getLayoutParams();
            RelativeLayout.LayoutParams viewBandRightParams = (RelativeLayout.LayoutParams) mViewBandRight.getLayoutParams();

            // Both bands are emptied so no stale rpm stays drawn while disconnected.
            viewBandLeftParams.width = 0;
            viewBandRightParams.width = 0;

            mViewBandLeft.setLayoutParams( viewBandLeftParams );
            mViewBandRight.setLayoutParams( viewBandRightParams );
        }
    }

    /**
     * This method resizes the rpm bands depending on the given alert and max rotation values
     */
    private void changeLayoutAlertValues( final int rotationAlertValue, final int rotationMaxValue )
    {
        Log.d(TAG, "changeLayoutAlertValues()");

        // Widths are unknown until layout, so the work runs in the next global layout callback
        // rather than immediately.
        final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.activityDashboard_mainContainer);

        ViewTreeObserver vto = mainContainer.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first so the callback runs once for each call to this method.
                mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mContainerBandLeftWidth = mContainerBandLeft.getWidth();
                mContainerBandRightWidth = mContainerBandRight.getWidth();

                int containerBandLeftHeight = mContainerBandLeft.getHeight();
                int containerBandRightHeight = mContainerBandRight.getHeight();

                // Because both containers are then set to widths that add up to this sum, a later
                // call measures the same total and simply re-splits it.
                int containerBandWidthSum = mContainerBandLeftWidth + mContainerBandRightWidth;

                // Example: containers 150 + 150 = 300 px, alert 12000, max 15000. The left width
                // becomes 240, the right 60, and mLeftBandPerc becomes 80.
                mContainerBandLeftWidth = rotationAlertValue * containerBandWidthSum / rotationMaxValue;

                mContainerBandRightWidth = containerBandWidthSum - mContainerBandLeftWidth;

                int fondo2Width = mCustomFondo2.getWidth();

                // Centers the alert label on the boundary; a 40 px wide label at a 240 px boundary
                // is placed at x 220.
                int custom2PositionX = mContainerBandLeftWidth - fondo2Width / 2;

                mCustomFondo2.setX( custom2PositionX );

                mRightBandPerc = ( (float) mContainerBandRightWidth / (float) containerBandWidthSum ) * 100;
                mLeftBandPerc = ( (float) mContainerBandLeftWidth / (float) containerBandWidthSum ) * 100;

                LinearLayout.LayoutParams containerBandRightParams = new LinearLayout.LayoutParams( mContainerBandRightWidth, containerBandRightHeight );
                mContainerBandRight.setLayoutParams( containerBandRightParams );

                LinearLayout.LayoutParams containerBandLeftParams = new LinearLayout.LayoutParams( mContainerBandLeftWidth, containerBandLeftHeight );
                mContainerBandLeft.setLayoutParams( containerBandLeftParams );
            }
        });
    }

    /**
     * This method asks the user for the permissions required by the camera activity
     */
    private void askForRequiredPermissions()
    {

        // Avoid multiple requests
        if (!Dexter.isRequestOngoing())
        {

            // Utility decides which permissions are still missing; an empty array opens the camera
            // straight away.
            String[] permissionArry = Utility.getPermissionsToAskFor(DashboardActivity.this);

            if (permissionArry.length > 0)
            {

                // We have to ask permissions

                // [Multiple permissions request]
                Dexter.checkPermissions(new MultiplePermissionsListener()
                {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report)
                    {
                        // Check for denied permissions
                        List<PermissionDeniedResponse> deniedList = report.getDeniedPermissionResponses();

                        List<PermissionGrantedResponse> acceptedList = report.getGrantedPermissionResponses();
                        for (PermissionGrantedResponse element : acceptedList)
                        {
                            // Creates the video directory for each storage permission granted.
                            // When both read and write are granted, creation is requested twice.
                            if (element.getPermissionName().equals("android.permission.WRITE_EXTERNAL_STORAGE") || element.getPermissionName().equals("android.permission.READ_EXTERNAL_STORAGE"))
                            {
                                /* Video directory creation */
                                Storage storage = new Storage();
                                storage.createVideoDirectory();
                            }
                        }

                        // Any denied permission shows the error dialog instead of opening the
                        // camera.
                        if (deniedList.size() == 0)
                            startCameraActivity();
                        else
                        {
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token)
                    {
                        // Continues the request without showing any rationale.
                        token.continuePermissionRequest();
                    }
                }, permissionArry);
                // [END Multiple permissions request]
            }
            else
            {
                // No permissions to ask for
                startCameraActivity();
            }
        }
    }

    /**
     * This method shows the camera activity error dialog
     */
    private void showErrorDialog()
    {
        SweetAlertDialog dialog = new SweetAlertDialog(DashboardActivity.this, SweetAlertDialog.ERROR_TYPE);
        // Not cancelable, so only the confirm button closes it.
        dialog.setCancelable(false);
        dialog.setTitleText(getString(R.string.camera_error_title));
        dialog.setContentText(getString(R.string.camera_error_content));
        dialog.setConfirmText(getString(R.string.camera_error_button));

        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
        {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog)
            {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();
    }

    private void switchReadSpeedFromGPS()
    {
        // Toggles the source: DEVICE becomes GPS and starts tracking, while GPS or a null mode
        // becomes DEVICE and stops it.
        if (mSpeedDetectionType == Utility.SpeedDetectionType.DEVICE)
        {
            mSpeedDetectionType = Utility.SpeedDetectionType.GPS;
            mTxtGpsIndicator.setTextColor(getResources().getColor(R.color.gps_value));
            txtSpeed.setTextColor(getResources().getColor(R.color.gps_value));
            mImgGpsIndicator.setVisibility(View.VISIBLE);
            initGpsSpeedDetection();
        }
        else
        {
            mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
            // Stop Gps detection
            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null)
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
            txtSpeed.setText(getString(R.string.default_value));
            mTxtGpsIndicator.setTextColor(getResources().getColor(R.color.item_disabled_dark));
            txtSpeed.setTextColor(getResources().getColor(R.color.white));
            mImgGpsIndicator.setVisibility(View.INVISIBLE);
        }

        mTxtGpsIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        // The speed source toggles only when the speed-type container is the clicked view.
        if (view.getId() == R.id.linearLayout_speedType)
            switchReadSpeedFromGPS();
    }

    private void initGpsSpeedDetection()
    {
        // Tracking is started before the instance is read, and the instance is fetched once and
        // kept.
        LocationManager.startTrackingPosition(this);
        if (mLocationManager == null)
            mLocationManager = LocationManager.getLocationManagerInstance();

        if (mGpsSpeedUpdateHandler == null)
            mGpsSpeedUpdateHandler = new Handler();
        // Runs the runnable at once; it re-posts itself from then on.
        mGpsSpeedUpdateHandler.post(mGpsSpeedUpdateRunnable);
    }

    private boolean notValid(long value)
    {
        // The same three tests apply to every reading: 255, 65535 or any negative value counts as
        // missing, whichever field it comes from.
        return value == INVALID_VALUE_GENERIC
                || value == INVALID_VALUE_GEAR
                || value < 0;
    }

    public interface OnDashboardListerener
    {

    }
}
