/*
 * Runs a live motorcycle dashboard. While a BLE device is connected, each reply to a polling
 * command is read into gauge views, copied into a BLELcd object for an external display, and
 * stored as a point in TrackManager's temporary track. The loop drives itself:
 * startDashboardRoutine installs a communication listener, a successful routine start triggers a
 * battery read, and every 0x010E reply runs updateUI and sends the next request, with a 10-second
 * timer slipping battery reads in between. Speed comes from the device or, after a tap or certain
 * device readings, from a GPS runnable that repeats every 100 ms. The lifecycle methods coordinate
 * the LCD connection, the device listener and the camera flag, so pausing with the LCD connected
 * or leaving for the camera screen keeps polling alive, while a swipe or button slides in an
 * action menu whose record action runs a countdown before tracking starts.
 */
package it.upmap.upmap.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import it.upmap.upmap.bluetooth.BLELcd;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.core.Orientation;
import it.upmap.upmap.core.Service;
import it.upmap.upmap.core.Storage;
import it.upmap.upmap.core.TrackManager;
import it.upmap.upmap.core.Utility;
import it.upmap.upmap.location.LocationManager;
import it.upmap.upmap.model.Brand;
import it.upmap.upmap.model.Model;
import it.upmap.upmap.model.MotorcycleDevice;
import it.upmap.upmap.model.User;
import it.upmap.upmap.ui.components.CustomTextView;
import it.upmap.upmap.ui.components.MainMotorcycleManager;
import it.upmap.upmap.ui.components.MotorcycleBatteryManager;
import it.upmap.upmap.ui.components.dashboardItem.DashboardGenericItemView;
import it.upmap.upmap.ui.components.dashboardItem.DashboardRpmItemView;
import it.upmap.upmap.ui.components.dashboardItem.DashboardTpsItemView;
import it.upmap.upmap.ui.fragments.DashboardActionFragment;
import it.upmap.upmap.ui.fragments.DashboardCountDownFragment;

import java.util.List;
import java.util.Locale;

/**
 * The activity itself is the listener for its clicks, flings, the menu fragment's actions, device
 * orientation, the countdown fragment and TrackManager, so every callback below runs against the
 * same fields.
 */
public class DashboardV1Activity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener,
        DashboardActionFragment.OnDashboardActionListener, Orientation.Listener, DashboardCountDownFragment.OnDashboardCountDownListener, TrackManager.OnTrackManagerListener {

    public interface OnDashboardListerener {
    }

    private static final String TAG = "Dashboard";
    /**
     * Fallback rpm alert used when the selected model's values can't be parsed or parse to zero.
     * It is also what the LCD receives when no device is connected.
     */
    private static final int DEFAULT_ROTATION_ALERT_VALUE = 12000;
    private static final int DEFAULT_ROTATION_MAX_VALUE = 15000;
    private static final int DEFAULT_TEMPERATURE_ALERT_VALUE = 200;
    /**
     * notValid treats a reading equal to this value (65535) as missing, in addition to any
     * negative reading.
     */
    private static final int INVALID_VALUE_GENERIC = 0xFFFF;
    private static final int INVALID_VALUE_GEAR = 0x00FF;

    private Context mContext;

    private GestureDetector mGestureDetector;
    private Orientation mOrientation;
    private FragmentManager mFragmentManager;

    private LinearLayout temperatureLayout;
    private ImageView imgTemperature;
    private TextView txtTemperature;
    private TextView txtRPM;
    private TextView txtGear;
    private TextView txtSpeed;
    private TextView speedUnitTextView;
    private TextView temperatureUnitTextView;
    private CustomTextView mCustomFondo1;
    private CustomTextView mCustomFondo2;
    private CustomTextView mCustomFondo3;
    private Handler mDemoHandler;
    private float mDemoRpmValue = 0;
    private boolean mDemoRpmInc = true;
    private float mDemoTpsValue = 0;
    private boolean mDemoTpsInc = true;
    private float mDemoGearValue = 1;
    private boolean mDemoGearInc = true;
    private float mDemoSpeedValue = 0;
    private float mDemoTempValue = 0;
    private float mDemoBattValue = 0;
    /**
     * Limits each LCD scan started in onResume to 45 seconds. onDestroy cancels it.
     */
    private CountDownTimer ScanTimer = null;
    /**
     * Resolved in onResume from the connected device's serial number. changeMotorcycleValues reads
     * its alert strings.
     */
    private Model mSelectedModel = null;
    private MainMotorcycleManager.TemperatureType mTemperatureType = null;
    /**
     * Taken from BluetoothManager in onResume and replaced by the connection listener.
     * startDashboardRoutine, updateUI and readBatteryLevel dereference it without a null check, so
     * a device must be set before they run.
     */
    private BLEDevice mCurrentDevice;

    // Alert values for LCD parse
    private int mRotationAlertValue = 0;
    /**
     * Zero means not loaded. changeMotorcycleValues swaps every one of these for the defaults as
     * soon as any of them is zero.
     */
    private int mRotationMaxValue = 0;
    private int mTemperatureAlertValue = 0;
    /**
     * Created once in onCreate. Its mLcdConnStatus decides how much teardown onPause and onDestroy
     * do and whether onResume returns early.
     */
    private BLELcd mCurrentLcd = null;

    private boolean deviceAlreadyCommunicationStarted;
    private float mRightBandPerc = 0;
    private float mLeftBandPerc = 0;
    /**
     * Set when the 10-second battery timer finishes. The next 0x010E reply clears it and performs
     * a battery read in place of the usual poll request.
     */
    private boolean needToUpdateBatteryLevel = false;

    /**
     * True from startCameraActivity until the end of the next onResume. While it is set,
     * stopDashboardRoutine leaves the device routine running, readBatteryLevel doesn't restart the
     * timer, onPause disconnects the LCD, and onResume re-attaches the listener without starting a
     * new routine.
     */
    private boolean mShowingCameraActivity;
    private CountDownTimer mBatteryTimer;

    //parallax
    private RelativeLayout mContainerBandLeft;
    private RelativeLayout mContainerBandRight;
    private int mContainerBandLeftWidth;
    private int mContainerBandRightWidth;

    // Normal views
    private FrameLayout mFragmentContainer;
    private RelativeLayout mViewBandRight, mViewBandLeft;
    private RelativeLayout mBackButtonLayout;
    private Button mActionButton;
    private TextView mRecCountTextView;
    private ImageView mImageViewBluetoothStatus;
    private ImageView mImageViewBatteryStatus;

    // Custom new views
    private DashboardGenericItemView mDashboardRpmValueView;
    private DashboardGenericItemView mDashboardAngleView;
    private DashboardGenericItemView mDashboardBattView;
    private DashboardRpmItemView mDashboardRpmView;
    private DashboardTpsItemView mDashboardTpsView;
    private DashboardGenericItemView mDashboardGearView;
    private DashboardGenericItemView mDashboardSpeedView;
    private DashboardGenericItemView mDashboardTempView;

    // Fragments
    private DashboardActionFragment mMenuFragment;
    /**
     * Lets showMenu ignore requests for the state the menu is already in.
     */
    private boolean mIsMenuOpen;

    // Velocity
    private Utility.SpeedDetectionType mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
    /**
     * Fetched lazily by initGpsSpeedDetection. The GPS runnable reads the average speed from it.
     */
    private LocationManager mLocationManager;
    private Handler mGpsSpeedUpdateHandler;

    /**
     * Repeats every 100 ms while GPS mode is active. It converts the average location speed, then
     * writes it to the temporary track point, the speed view and the LCD, where it is stored plus
     * 4096.
     */
    private Runnable mGpsSpeedUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The average speed is cast to long before conversion, so a fraction is dropped. For
            // example, 37.8 becomes 37.
            double speed = (double) Utility.conversionValueSpeed((long) mLocationManager.getAverageSpeed());

            TrackManager.sharedInstance().getTempTrackPoint().setSpeed((long)speed);

            if (mDashboardSpeedView != null)
                mDashboardSpeedView.refreshData((float) speed);

            if (mCurrentLcd != null) {
                mCurrentLcd.lcdSpeed = (int) speed + 4096;
            }

            // Reschedules itself. The chain ends only when onPause, onDestroy or
            // switchReadSpeedFromGPS removes the callback.
            mGpsSpeedUpdateHandler.postDelayed(this, 100);
        }
    };

    // Demo values generator
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            TrackManager.sharedInstance().getTempTrackPoint().setRpm(0);
            if (mDemoRpmValue >= 500 && mDemoRpmValue <= 15000 && mDemoRpmInc) {
                mDemoRpmValue += 100;
            } else if (mDemoRpmValue >= 500 && mDemoRpmValue <= 15000 && !mDemoRpmInc) {
                mDemoRpmValue -= 100;
            } else if (mDemoRpmValue >= 15000) {
                mDemoRpmValue = 15000;
                mDemoRpmInc = false;
            } else if (mDemoRpmValue <= 500) {
                mDemoRpmValue = 500;
                mDemoRpmInc = true;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setRpm((long)mDemoRpmValue);
            mDashboardRpmView.refreshData(mDemoRpmValue);
            mDashboardRpmValueView.refreshData(mDemoRpmValue);

            TrackManager.sharedInstance().getTempTrackPoint().setTps(0);
            if (mDemoTpsValue >= 0 && mDemoTpsValue <= 100 && mDemoTpsInc) {
                mDemoTpsValue += 1;
            } else if (mDemoTpsValue >= 0 && mDemoTpsValue <= 100 && !mDemoTpsInc) {
                mDemoTpsValue -= 10;
            } else if (mDemoTpsValue >= 100) {
                mDemoTpsValue = 100;
                mDemoTpsInc = false;
            } else if (mDemoTpsValue <= 0) {
                mDemoTpsValue = 0;
                mDemoTpsInc = true;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setTps((int)mDemoTpsValue);
            mDashboardTpsView.refreshData(mDemoTpsValue);

            TrackManager.sharedInstance().getTempTrackPoint().setGear(0);
            if (mDemoGearValue >= 1 && mDemoGearValue <= 7 && mDemoGearInc) {
                mDemoGearValue += 0.05;
            } else if (mDemoGearValue >= 1 && mDemoGearValue <= 7 && !mDemoGearInc) {
                mDemoGearValue -= 0.05;
            } else if (mDemoGearValue >= 7) {
                mDemoGearValue = 7;
                mDemoGearInc = false;
            } else if (mDemoGearValue <= 1) {
                mDemoGearValue = 1;
                mDemoGearInc = true;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setGear((int)mDemoGearValue);
            mDashboardGearView.refreshData((int) mDemoGearValue);

            TrackManager.sharedInstance().getTempTrackPoint().setSpeed(0);
            if (mDemoSpeedValue >= 5 && mDemoSpeedValue <= 320 && mDemoGearInc) {
                mDemoSpeedValue += 3;
            } else if (mDemoSpeedValue >= 5 && mDemoSpeedValue <= 320 && !mDemoGearInc) {
                mDemoSpeedValue -= 1;
            } else if (mDemoSpeedValue >= 320) {
                mDemoSpeedValue = 320;
            } else if (mDemoSpeedValue <= 5) {
                mDemoSpeedValue = 5;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setSpeed((long) mDemoGearValue * 45);
            mDashboardSpeedView.refreshData(mDemoGearValue * 45);

            TrackManager.sharedInstance().getTempTrackPoint().setTemp(0);
            if (mDemoTempValue >= 12 && mDemoTempValue <= 220 && mDemoGearInc) {
                mDemoTempValue += 1;
            } else if (mDemoTempValue >= 12 && mDemoTempValue <= 220 && !mDemoGearInc) {
                mDemoTempValue -= 1;
            } else if (mDemoTempValue >= 220) {
                mDemoTempValue = 220;
            } else if (mDemoTempValue <= 12) {
                mDemoTempValue = 12;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setTemp((long) mDemoTempValue);
            mDashboardTempView.refreshData(mDemoTempValue);


            TrackManager.sharedInstance().getTempTrackPoint().setVolt(0);
            if (mDemoBattValue >= 1 && mDemoBattValue <= 16 && mDemoGearInc) {
                mDemoBattValue += 0.3;
            } else if (mDemoBattValue >= 1 && mDemoBattValue <= 16 && !mDemoGearInc) {
                mDemoBattValue -= 0.1;
            } else if (mDemoBattValue >= 16) {
                mDemoBattValue = 16;
            } else if (mDemoBattValue <= 1) {
                mDemoBattValue = 1;
            }
            TrackManager.sharedInstance().getTempTrackPoint().setVolt(mDemoBattValue);
            mDashboardBattView.refreshData(mDemoBattValue);

            // Schedule the next update to occur in 50 msecs.
            mDemoHandler.postDelayed(this, 50);

            TrackManager.sharedInstance().addCurrentTrackPoint();
        }
    };

    /*
    Activity routine
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, because each result is cast and then
        // used without a null check.
        setContentView(R.layout.activity_dashboard_v1);

        // The application context, not the activity, is kept for the gesture detector and the LCD
        // object.
        mContext = getApplicationContext();

        mBackButtonLayout = (RelativeLayout)findViewById(R.id.activity_dashboard_v1_btnLeftContainer);
        mBackButtonLayout.setOnClickListener(this);

        mActionButton = (Button)findViewById(R.id.activity_dashboard_v1_btnRight);
        mActionButton.setOnClickListener(this);
        mRecCountTextView = (TextView)findViewById(R.id.activity_dashboard_v1_rec_countTextView);

        mMenuFragment = (DashboardActionFragment) getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_v1_menu);
        // The menu fragment is declared in the layout and starts pushed right by its own width,
        // fully off-screen. showMenu animates its translation between this width and 0.
        mMenuFragment.getView().setTranslationX(getResources().getDimension(R.dimen.dashboard_menu_width));

        mDashboardRpmView = (DashboardRpmItemView)findViewById(R.id.activity_dashboard_v1_rpm_view);
        mDashboardRpmView.setBackgroundColor(Color.DKGRAY);

        mDashboardTpsView = (DashboardTpsItemView)findViewById(R.id.activity_dashboard_v1_tps_view);
        mDashboardTpsView.setBackgroundColor(Color.DKGRAY);

        mDashboardGearView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_gear_view);
        // The gear view shows a large value with no unit and may display neutral.
        mDashboardGearView.setValueSize(65f);
        mDashboardGearView.setHasUnit(false);
        mDashboardGearView.setShowNeutral(true);
        mDashboardGearView.setBackgroundColor(Color.WHITE);
        mDashboardGearView.setTextColor(Color.BLACK);

        mDashboardSpeedView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_speed_view);
        mDashboardSpeedView.setTextColor(Color.WHITE);
        // Units are read once here, so a unit change made elsewhere shows only after the activity
        // is recreated.
        mDashboardSpeedView.setUnit(Utility.currentUnitSpeedString());
        mDashboardSpeedView.setOnClickListener(this);

        mDashboardTempView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_temp_view);
        mDashboardTempView.setTextColor(Color.WHITE);
        mDashboardTempView.setUnit(Utility.currentUnitTempString());

        mDashboardRpmValueView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_rpm_value_view);
        mDashboardRpmValueView.setTextColor(Color.WHITE);

        mDashboardAngleView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_angle_view);
        mDashboardAngleView.setTextColor(Color.WHITE);

        mDashboardBattView = (DashboardGenericItemView)findViewById(R.id.activity_dashboard_v1_batt_view);
        mDashboardBattView.setTextColor(Color.WHITE);
        mDashboardBattView.setIsDecimal(true);

        mDemoHandler = new Handler();

        mIsMenuOpen = false;

        // Fed by onTouchEvent. Only onFling acts on what it detects.
        mGestureDetector = new GestureDetector(mContext, this);

        // mOrientation
        mOrientation = new Orientation(this);

        mFragmentManager = getSupportFragmentManager();

        // Red is only the initial border. onResume replaces it with the colour stored in Service.
        mDashboardRpmView.setDashboardStructureBorderColor(Color.RED);
        mDashboardTpsView.setDashboardStructureBorderColor(Color.RED);
        mDashboardGearView.setDashboardStructureBorderColor(Color.RED);
        mDashboardSpeedView.setDashboardStructureBorderColor(Color.RED);
        mDashboardTempView.setDashboardStructureBorderColor(Color.RED);
        mDashboardRpmValueView.setDashboardStructureBorderColor(Color.RED);
        mDashboardAngleView.setDashboardStructureBorderColor(Color.RED);
        mDashboardBattView.setDashboardStructureBorderColor(Color.RED);

        // LCD object
        if (mCurrentLcd == null) {
            // One LCD object per activity instance, shared by the lifecycle methods and updateUI.
            mCurrentLcd = new BLELcd(mContext);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with stopListening in onStop.
        mOrientation.startListening(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With the LCD connected and the camera flag clear, the method returns here. That leaves
        // the device listener, the device routine, the battery timer and GPS updates running while
        // the activity is paused, and onResume's matching early return relies on it.
        if (mCurrentLcd != null) {
            if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTED) {
                // When the camera screen is opening, the LCD is disconnected and scanning stops
                // before the rest of the teardown runs.
                if (mShowingCameraActivity)
                {
                    mCurrentLcd.disconnectToLcd();
                    mCurrentLcd.stopScanForLcd();
                }
                else
                    return;
            }
            else if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTING)
            {
                if (mShowingCameraActivity) {
                    mCurrentLcd.disconnectToLcd();
                    mCurrentLcd.stopScanForLcd();
                }
            }
        }

        // Connection changes must not reach this activity's views while it is paused. onResume
        // installs a new listener.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);

        // While the camera flag is set, this cancels only the battery timer and keeps the device
        // routine running.
        stopDashboardRoutine();
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {

            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null) {
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
            }
        }
    }

    /*
    Configuration by service
     */
    @Override
    protected void onResume() {
        super.onResume();

        Service service = Service.getInstance();
        // Reads the colour that onChangeColorClick persisted, so a user's choice survives
        // recreation.
        int colorBorder = service.getDashboardColor();
        mDashboardRpmView.setDashboardStructureBorderColor(colorBorder);
        mDashboardTpsView.setDashboardStructureBorderColor(colorBorder);
        mDashboardGearView.setDashboardStructureBorderColor(colorBorder);
        mDashboardSpeedView.setDashboardStructureBorderColor(colorBorder);
        mDashboardTempView.setDashboardStructureBorderColor(colorBorder);
        mDashboardRpmValueView.setDashboardStructureBorderColor(colorBorder);
        mDashboardAngleView.setDashboardStructureBorderColor(colorBorder);
        mDashboardBattView.setDashboardStructureBorderColor(colorBorder);

        Log.v("TestLog", "Dashboard onResume");

        // Null when no device is connected, which leads to the defaults branch below.
        mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();

        if (mCurrentLcd != null) {

            // A disconnected or disconnecting LCD gets a fresh scan, which startScanTimer stops
            // after 45 seconds. A connecting LCD falls through to the normal setup.
            if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_DISCONNECTED || mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_DISCONNECTING)
            {
                mCurrentLcd.startScanForLcd();
                startScanTimer();
            }
            else if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTED && !mShowingCameraActivity) {
                // Pairs with onPause's early return: the listener, routine and GPS updates were
                // never stopped, so nothing is rebuilt. The camera flag is also not reset on this
                // path.
                return;
            }
        }

        if (mCurrentDevice != null) {
            String aDeviceSerialNumber = mCurrentDevice.serialNumber;
            // The serial number maps to a stored MotorcycleDevice, and its model id maps to the
            // Model. Setting it as the main motorcycle model is what onCountFinish later reads for
            // brand and model.
            MotorcycleDevice aDevice = Service.getInstance().getMotorcycleDevice(aDeviceSerialNumber);
            if (aDevice != null)
            {
                mSelectedModel = Service.getInstance().getModel(aDevice.modelId);
                MainMotorcycleManager.getMotorcycleManager().setMainMotorcycleModel(mSelectedModel);
                mTemperatureType = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleTemperatureType();

                // If the device is known but not yet connected, nothing starts here. The
                // connection listener below starts the routine once it connects.
                if (mCurrentDevice.isConnected)
                {
                    changeDeviceBLEIndicator(true);
                    changeMotorcycleValues(true);
                    // After coming back from the camera screen the routine was never stopped, so
                    // only the listener is set up again instead of starting a new routine, and
                    // the battery timer that the pause cancelled is started again.
                    startDashboardRoutine(!mShowingCameraActivity);
                    if (mShowingCameraActivity) startBatteryTimer();
                }
            }
            else {
                // The device has no stored record, so the dashboard falls back to default alert
                // values.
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

        /*
        Listen for device connection changes
         */
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(new BluetoothManager.OnBluetoothManagerDeviceConnectionListener() {
            @Override
            public void OnBluetoothManagerDeviceDidChangeConnectionStatus(final boolean isConnected, final BLEDevice aDevice, String error) {
                // The callback touches views and restarts the routine, so its work is moved to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnected) {
                            changeDeviceBLEIndicator(true);
                            changeMotorcycleValues(true);

                            // The device is replaced before startDashboardRoutine, which
                            // dereferences mCurrentDevice.
                            mCurrentDevice = aDevice;
                            startDashboardRoutine(true);
                        }
                        else {
                            // The routine stops before the indicators and LCD alerts are reset.
                            stopDashboardRoutine();

                            changeDeviceBLEIndicator(false);
                            changeMotorcycleValues(false);
                        }
                    }
                });

            }
        });

        // Reset only after startDashboardRoutine has read the flag above, and after onPause has
        // already used it.
        mShowingCameraActivity = false;

        // Restarts GPS speed if that mode was active when the activity paused.
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {

            initGpsSpeedDetection();
        }
    }

    /*
    Stop demo updates and orientation listening
     */
    @Override
    protected void onStop() {
        super.onStop();
        mDemoHandler.removeCallbacks(mUpdateTimeTask);

        // Paired with startListening in onStart.
        mOrientation.stopListening();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both timers are cancelled so that neither fires into a destroyed activity, setting the
        // battery flag or stopping an LCD scan.
        if (mBatteryTimer != null)
        {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }

        if (ScanTimer != null)
        {
            ScanTimer.cancel();
            ScanTimer = null;
        }

        if (mCurrentLcd != null) {
            // Scanning is stopped first, whatever the connection state.
            mCurrentLcd.stopScanForLcd();

            // A connected LCD means onPause returned early, so the listener removal, routine stop
            // and GPS teardown it skipped are done here.
            if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTED) {
                mCurrentLcd.disconnectToLcd();

                BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);

                stopDashboardRoutine();
                if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {

                    LocationManager.stopTrackingPosition();
                    if (mGpsSpeedUpdateHandler != null) {
                        mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
                    }
                }
            }
            else if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTING) {
                mCurrentLcd.disconnectToLcd();
                mCurrentLcd.stopScanForLcd();
            }
        }
    }

    /*
    Show a toast when the display orientation changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only when the manifest declares that the activity handles
        // configuration changes; otherwise the activity is recreated.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(this, "landscape", Toast.LENGTH_SHORT).show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Toast.makeText(this, "portrait", Toast.LENGTH_SHORT).show();
        }
    }


    /*
    ************************************************************************************************
    Gesture detection
    ************************************************************************************************
     */

    /*
    Allow the linear activity to capture fling gesture
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that no child view consumes go to the gesture detector.
        return mGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // right to left swipe
        if (e1.getX() - e2.getX() > 50) {
            showMenu(true);

            return true;
        }  else if (e2.getX() - e1.getX() > 50) {
            showMenu(false);
            return true;
        }

        // The fling is reported as handled even when it is too short to act on.
        return true;
    }


    /*
    ************************************************************************************************
    Click listener
    ************************************************************************************************
    */
    @Override
    public void onClick(View view) {
        // The back container behaves like the system back key, the action button either stops
        // recording or toggles the menu, and a tap on the speed view flips between device and GPS
        // speed.
        switch (view.getId()) {
            case R.id.activity_dashboard_v1_btnLeftContainer:
                onBackPressed();
                break;
            case R.id.activity_dashboard_v1_btnRight:
                onClickRightMenu();
                break;
            case R.id.activity_dashboard_v1_speed_view:
                switchReadSpeedFromGPS();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCameraClick() {
        // Starts the camera screen directly, which sets the camera flag that shapes the following
        // onPause and onResume.
        startCameraActivity();
    }

    /*
    ************************************************************************************************
    DashboardActionFragment.OnDashboardActionListener
    ************************************************************************************************
    */

    @Override
    public void onRecClick() {
        // The menu is closed first, so the countdown isn't covered by it.
        showMenu(false);
        if (TrackManager.sharedInstance().isAvailableSpace()) {
            DashboardCountDownFragment fragment = DashboardCountDownFragment.newInstance();
            String tagFragment = fragment.getClass().getSimpleName();

            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The countdown replaces the container's content and goes on the back stack, so
            // onCountFinish and onClickClose can remove it with popBackStack.
            transaction.replace(R.id.activity_dashboard_v1_container, fragment, tagFragment);
            transaction.addToBackStack(tagFragment);
            transaction.commit();
        }else{
            // No countdown starts. The message is anchored on the speed view.
            Snackbar.make(mDashboardSpeedView, R.string.dashboard_no_rec_possible_message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onChangeColorClick(int color) {
        // The colour is applied to all eight gauge views and persisted, so onResume restores it.
        mDashboardRpmView.setDashboardStructureBorderColor(color);
        mDashboardTpsView.setDashboardStructureBorderColor(color);
        mDashboardGearView.setDashboardStructureBorderColor(color);
        mDashboardSpeedView.setDashboardStructureBorderColor(color);
        mDashboardTempView.setDashboardStructureBorderColor(color);
        mDashboardRpmValueView.setDashboardStructureBorderColor(color);
        mDashboardAngleView.setDashboardStructureBorderColor(color);
        mDashboardBattView.setDashboardStructureBorderColor(color);

        // set preferences color
        Service.getInstance().setDashboardColor(color);
    }

    /*
    ************************************************************************************************
    Orientation.Listener
    ************************************************************************************************
     */
    @Override
    public void onOrientationChanged(float aPitch, float aRoll) {
        String xString = "-";

        // The sign of the roll picks the title: negative gives Rx, positive gives Sx, and exactly
        // 0 keeps "-". For example, a roll of -12.5 shows Rx with 12.5, while the track point
        // stores -12.5.
        if (aRoll < 0)
            xString = "Rx";
        else if (aRoll > 0)
            xString = "Sx";

        TrackManager.sharedInstance().getTempTrackPoint().setAngle(aRoll);
        mDashboardAngleView.setTitle(xString);
        mDashboardAngleView.refreshData(Math.abs(aRoll));
    }

    /*
    ************************************************************************************************
    OnDashboardCountDownListener
    ************************************************************************************************
     */
    @Override
    public void onCountFinish() {
        // Removes the countdown fragment before recording starts.
        mFragmentManager.popBackStack();

        // The action button now means stop. onClickRightMenu restores its label and colour.
        mActionButton.setText("Stop");
        mActionButton.setTextColor(Color.RED);

        List<User> users = Service.getInstance().getUsers();
        if (users != null && users.size() > 0) {
            // Only the first stored user is recorded.
            User user = users.get(0);
            Integer userId = 0;
            try {
                // A user id that isn't numeric prints a stack trace and returns before tracking
                // starts.
                userId = Integer.valueOf(user.userId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return;
            }

            String userName = user.userName;

            Integer userBrandId = 0;
            Integer userModelId = 0;
            String userBrand = "";
            String userModel = "";

            Brand brand = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
            Model model = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();

            // Without a main brand or model, ids of 0 and empty descriptions are recorded.
            if (brand != null) {
                userBrandId = brand.brandId;
                userBrand = brand.description;
            }
            if (model != null) {
                userModelId = model.modelId;
                userModel = model.description;
            }

            // The listener is registered before tracking starts, so onTrackFinish reaches this
            // activity.
            TrackManager.sharedInstance().setOnTrackManagerListener(this);
            TrackManager.sharedInstance().startTracking(
                    userId,
                    userName,
                    "",
                    userBrandId,
                    userBrand,
                    userModelId,
                    userModel);
        }
    }

    @Override
    public void onClickClose() {
        // Removes the countdown without starting a recording.
        mFragmentManager.popBackStack();
    }

    @Override
    public void onUpdateTime(int hour, int minute, int second) {
        // Each field is zero-padded to two digits, so 1, 5, 9 becomes "01:05:09". Locale.ENGLISH
        // keeps ASCII digits whatever the device locale.
        String time = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hour, minute, second);
        mRecCountTextView.setText(time);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    /*
    ************************************************************************************************
    TrackManager.OnTrackManagerListener
    ************************************************************************************************
    */
    @Override
    public void onTrackFinish() {
        Intent intent = new Intent(this, SessionDetailActivity.class);
        intent.putExtra("save_type", true);
        // The finished session is shown through the id of TrackManager's temporary track.
        intent.putExtra("track_id", TrackManager.sharedInstance().getTempTrack().getId());
        startActivity(intent);
    }

    /*
    ************************************************************************************************
    Utils
    ************************************************************************************************
     */
    private void onClickRightMenu() {
        // The same button stops recording while tracking and toggles the menu otherwise.
        if (TrackManager.sharedInstance().isInTracking()) {

            TrackManager.sharedInstance().stopTracking();
            // Clears the elapsed-time text that onUpdateTime filled in.
            mRecCountTextView.setText("");

            mActionButton.setText(getString(R.string.dashboard_action_button));
            mActionButton.setTextColor(Color.WHITE);
        } else {
            showMenu(!mIsMenuOpen);
        }
    }

    /*
    Start new activity with Camera capture
     */
    private void startCameraActivity() {

        // Set before startActivity so the onPause that follows already sees it.
        mShowingCameraActivity = true;

        // The current speed mode is stored under "selected_mode" before the camera screen opens.
        Utility.saveToSharedPreferences("selected_mode", mSpeedDetectionType.toString());

        Intent aActivityIntent = new Intent(this, CameraActivity.class);
        aActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(aActivityIntent);
    }

    private void startBatteryTimer() {

        // A single 10-second countdown whose tick interval equals its length, so only onFinish
        // matters. It sets a flag, and the actual read waits for the next 0x010E reply.
        mBatteryTimer = new CountDownTimer(10000L, 10000L) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                needToUpdateBatteryLevel = true;
            }
        };

        mBatteryTimer.start();
    }

    private void readBatteryLevel() {
        // Requires mCurrentDevice to be set. The reply value is divided by 1000 in
        // changeBatteryIndicator.
        mCurrentDevice.readBatteryLevelRoutine(new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
            @Override
            public void BLEDeviceSingleReadBatteryLevel(long value) {

                // The timer restarts only outside the camera screen. That gives a cycle of read,
                // then 10 seconds, then flag, then the next reply performs a read.
                if (!mShowingCameraActivity) {
                    startBatteryTimer();
                    changeBatteryIndicator(value);
                }
                // 270 equals 0x010E, so this sends the request whose reply the communication
                // listener handles. That resumes the polling loop after the battery read.
                mCurrentDevice.writeToDevice(270, null);
            }
        });
    }

    private void startScanTimer()
    {
        // 45 seconds with no tick work. When it finishes, the LCD scan stops whether or not an LCD
        // was found.
        ScanTimer = new CountDownTimer(45000L, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (mCurrentLcd != null) {
                    mCurrentLcd.stopScanForLcd();
                }
            }
        };

        // start timer
        ScanTimer.start();
    }

    private void startDashboardRoutine(boolean startRoutine) {
        Log.v("TestLog", "mCurrentDevice.isRoutineInProgress: " + mCurrentDevice.isRoutineInProgress() + " - mCurrentDevice.dashboardRoutineInProgress: " + mCurrentDevice.dashboardRoutineInProgress);
        // close any pending communication between mobile and device
        // before to restart this process.
        if (mCurrentDevice.isRoutineInProgress() && !mCurrentDevice.dashboardRoutineInProgress) {
            Log.v("TestLog", "Dashboard activity: FOUND ACTIVE ROUTINE IN PROGRESS BUT INTERRUPTED - CLOSE ALL COMMUNICATION");
            mCurrentDevice.stopDeviceRoutine(new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override
                public void BLEDeviceRoutineProgress(float aProgress) {

                }

                @Override
                public void BLEDeviceRoutineMessage(String aMessage, boolean notify) {

                }

                @Override
                public void BLEDeviceRoutineCompleted(boolean isSuccess, String aMessage) {
                    startDashboardRoutine(true);
                }
            });
        }
        else {
            // Installed on both paths without the stop. When startRoutine is false, only this
            // listener is re-attached and the routine already running keeps feeding it.
            mCurrentDevice.setOnBLEDeviceCommunicationListener(new BLEDevice.OnBLEDeviceCommunicationListener() {
                @Override
                public void BLEDeviceCommunicationDidReadValue(int command, byte[] aValue, boolean isSuccess) {
                    // 0x010E is the poll reply. Marking dashboardRoutineInProgress keeps later
                    // calls away from the stop branch above.
                    if (command == 0x010E)
                    {
                        mCurrentDevice.dashboardRoutineInProgress = true;
                        updateUI();

                        if (mCurrentLcd != null) {
                            if (mCurrentLcd.mLcdConnStatus == BLELcd.LCDCONNSTATUS.LCDCSTS_CONNECTED) {
                                // The LCD receives the values that updateUI has just copied into
                                // it.
                                mCurrentLcd.SendParamToLcd();
                            }
                        }

                        // Exactly one follow-up is sent per reply, either a battery read (which
                        // itself sends 270 afterwards) or the next poll request, so a single
                        // request is outstanding at a time.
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
                    else if (command == 0x0004)
                    {
                        // Polling starts only when the device reports vehicleCommunicationStatus
                        // 0x0006. Any other status is only logged.
                        if (mCurrentDevice.vehicleCommunicationStatus == 0x0006)
                            mCurrentDevice.writeToDevice(270, null);
                        else
                            BLEUtility.Log("Device not connected.");
                    }
                }
            });

            if (startRoutine) {

                // Success starts the cycle with a battery read. Failure is only logged and is not
                // retried.
                mCurrentDevice.startDeviceRoutine(false, new BLEDevice.OnBLEDeviceRoutineListener() {
                    @Override
                    public void BLEDeviceRoutineProgress(float aProgress) {

                    }

                    @Override
                    public void BLEDeviceRoutineMessage(String aMessage, boolean notify) {

                    }

                    @Override
                    public void BLEDeviceRoutineCompleted(boolean isSuccess, String aMessage) {
                        if (isSuccess) {
                            readBatteryLevel();
                        }
                        else
                            BLEUtility.Log("Unable to start communication with device.");
                    }
                });
            }
        }
    }

    private void stopDashboardRoutine()
    {
        // While the camera flag is set, the device routine keeps running. The battery timer is
        // cancelled in both cases.
        if (!mShowingCameraActivity) {
            if (mCurrentDevice != null) {
                mCurrentDevice.stopDeviceRoutine(null);
            }
        }
        if (mBatteryTimer != null)
            mBatteryTimer.cancel();
    }

    private void updateUI()
    {
        // Requires mCurrentDevice and mCurrentLcd to be set. Each channel first writes 0 to the
        // temporary track point and then the reading only if it is valid, so an invalid reading
        // records 0 instead of the previous value.
        long temperature = mCurrentDevice.kelvinTemperature;
        long gear = mCurrentDevice.gear;
        long speed = mCurrentDevice.speed;
        long rotations = mCurrentDevice.rpm;
        long throttle = mCurrentDevice.throttle;

        TrackManager.sharedInstance().getTempTrackPoint().setRpm(0);
        // The numeric rpm view and the LCD receive the raw reading even when it is invalid. Only
        // the bar view and the track point are filtered.
        mDashboardRpmValueView.refreshData(rotations);

        // Update current values in Lcd object.
        mCurrentLcd.lcdRpm = (int) rotations;

        // if not valid
        if (notValid(rotations)) {
            // show nothing
            mDashboardRpmView.refreshData(0f);
        }
        else {
            TrackManager.sharedInstance().getTempTrackPoint().setRpm(rotations);
            mDashboardRpmView.refreshData(rotations);
        }

        TrackManager.sharedInstance().getTempTrackPoint().setTps(0);
        mCurrentLcd.lcdTps = (int) throttle;

        // if not valid
        if (notValid(throttle)) {
            // show nothing
            mDashboardTpsView.refreshData(0f);
        }
        else {
            TrackManager.sharedInstance().getTempTrackPoint().setTps((int)throttle);
            mDashboardTpsView.refreshData(throttle);
        }

        TrackManager.sharedInstance().getTempTrackPoint().setGear(0);
        // The gear view receives the raw value, and the LCD receives only its low byte through the
        // byte cast.
        mDashboardGearView.refreshData((int)gear);

        // Update current values in Lcd object.
        mCurrentLcd.lcdGear = (byte) gear;

        // gear is invalid when its low byte is 0xFF
        if (!notValid(gear | 0xFF00L))
        {
            TrackManager.sharedInstance().getTempTrackPoint().setGear((int)gear);
        }

        // In GPS mode the device speed is neither shown nor stored here, and the point's speed is
        // not reset: mGpsSpeedUpdateRunnable supplies the speed.
        if (mSpeedDetectionType != null && mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {

            if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS && !notValid(speed)) {

                if (Service.getInstance().isVelocityAssistantAutomatic()) {
                    TrackManager.sharedInstance().getTempTrackPoint().setTemp(0);
                }
            }
        }
        else {
            // Device mode: the point's speed is reset so that only a valid, converted reading is
            // recorded.
            TrackManager.sharedInstance().getTempTrackPoint().setSpeed(0);
            if (notValid(speed)) {
                // An invalid device speed switches to GPS mode. Later polls take the GPS branch,
                // and the LCD receives the raw invalid value.
                switchReadSpeedFromGPS();

                // init speed
                mDashboardSpeedView.refreshData(0f);

                // Update current values in Lcd object.
                mCurrentLcd.lcdSpeed = (int) speed;
            } else {
                // With the automatic assistant on, the speed is converted to the display unit and
                // shown, stored and sent to the LCD as one value.
                if (Service.getInstance().isVelocityAssistantAutomatic()) {
                    long speedConverted = Utility.conversionValueSpeed(speed);
                    TrackManager.sharedInstance().getTempTrackPoint().setSpeed(speedConverted);
                    mDashboardSpeedView.refreshData(speedConverted);

                    // Update current values in Lcd object.
                    mCurrentLcd.lcdSpeed = (int) speedConverted;
                } else {

                    // show nothing
                    switchReadSpeedFromGPS();

                    // init speed
                    mDashboardSpeedView.refreshData(0f);

                    // Update current values in Lcd object.
                    mCurrentLcd.lcdSpeed = 0;
                }
            }
        }

        // An invalid temperature is shown and sent raw, and the text colour keeps its previous
        // state.
        if (notValid(temperature)) {
            mDashboardTempView.refreshData(temperature);

            // Update current values in Lcd object.
            mCurrentLcd.lcdTemp = (int) temperature;
        }
        else {
            temperature =  Utility.convertKelvinToCelsius(temperature);

            // The alert comparison uses the Celsius value, before conversion to the display unit.
            if (temperature >= mTemperatureAlertValue)
                mDashboardTempView.setTextColor(Color.RED);
            else
                mDashboardTempView.setTextColor(Color.WHITE);

            long celsius = Utility.conversionValueTemp(temperature);

            TrackManager.sharedInstance().getTempTrackPoint().setTemp(celsius);
            mDashboardTempView.refreshData(celsius);

            // Update current values in Lcd object.
            mCurrentLcd.lcdTemp = (int) celsius;
        }

        // Exactly one point is appended per poll reply, after every channel has been set.
        TrackManager.sharedInstance().addCurrentTrackPoint();
    }

    private void changeBatteryIndicator(float aLevel)
    {
        Log.d(TAG, "changeBatteryIndicator()");

        // The reply is divided by 1000. For example, 12650 becomes 12.65, which is shown, recorded
        // and classified.
        float deviceVolt = aLevel/1000.0f;
        TrackManager.sharedInstance().getTempTrackPoint().setVolt(deviceVolt);
        mDashboardBattView.refreshData(deviceVolt);
        Log.d(TAG, "Set new battery level = " + deviceVolt);
        MotorcycleBatteryManager.getMotorcycleBatteryManager().setBatteryStatus(deviceVolt);
        MotorcycleBatteryManager.BatteryStatus status = MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();
        // MotorcycleBatteryManager classifies the voltage just set. A null status leaves the text
        // colour unchanged.
        if (status != null) {
            switch (status) {
                case OK:
                    mDashboardBattView.setTextColor(Color.WHITE);
                    break;
                case WARNING:
                    mDashboardBattView.setTextColor(Color.YELLOW);
                    break;
                case STOP:
                    mDashboardBattView.setTextColor(Color.RED);
                    break;
                default:
                    break;
            }
        }
    }

    private void changeDeviceBLEIndicator(boolean aStatus)
    {
    }

    private void changeMotorcycleValues(boolean aStatus)
    {
        Log.d(TAG, "changeMotorcycleValues()");

        if (aStatus) {
            if (mSelectedModel != null) {
                Log.d(TAG, "Selected model not null");
                // All three strings are parsed in order. A failure on any of them resets only the
                // rotation alert to 0, which is enough for the check below to replace all three.
                try {
                    mRotationAlertValue = Integer.parseInt(mSelectedModel.dashboardRotationsAlertValue);
                    mRotationMaxValue = Integer.parseInt(mSelectedModel.dashboardRotationsMaxValue);
                    mTemperatureAlertValue = Integer.parseInt(mSelectedModel.dashboardTempAlertValue);
                } catch (NumberFormatException e) {
                    mRotationAlertValue = 0;
                }
            }

            // some error occurred: set default
            if (mSelectedModel == null || mRotationAlertValue == 0 || mRotationMaxValue == 0 || mTemperatureAlertValue == 0) {
                Log.d(TAG, "Can't retrieve dynamic values");

                mRotationAlertValue = DEFAULT_ROTATION_ALERT_VALUE;
                mRotationMaxValue = DEFAULT_ROTATION_MAX_VALUE;
                mTemperatureAlertValue = DEFAULT_TEMPERATURE_ALERT_VALUE;
            }

            mCurrentLcd.lcdRpmAlert = mRotationAlertValue;
            mCurrentLcd.lcdTempAlert = mTemperatureAlertValue;

            // The rpm bar view receives the alert and maximum only on the connected path.
            mDashboardRpmView.setStartLimitAndMaxValue(mRotationAlertValue, mRotationMaxValue);
        }
        else
        {
            // Disconnected: only the LCD alerts are reset. The view limits and the alert fields
            // keep their previous values.
            mCurrentLcd.lcdRpmAlert = DEFAULT_ROTATION_ALERT_VALUE;
            mCurrentLcd.lcdTempAlert = DEFAULT_TEMPERATURE_ALERT_VALUE;
        }
    }

    private void changeLayoutAlertValues(final int alertValue, final int maxValue)
    {
        Log.d(TAG, "changeLayoutAlertValues()");

        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activityDashboard_mainContainer);
        final ViewTreeObserver observer = linearLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mContainerBandLeftWidth = mContainerBandLeft.getWidth();
                mContainerBandRightWidth = mContainerBandRight.getWidth();

                int bandLeftHeight = mContainerBandLeft.getHeight();
                int bandRightHeight = mContainerBandRight.getHeight();

                int totalWidth = mContainerBandLeftWidth+mContainerBandRightWidth;

                mContainerBandLeftWidth = (alertValue*totalWidth)/(maxValue);
                mContainerBandRightWidth = totalWidth - mContainerBandLeftWidth;

                int fondo2width = mCustomFondo2.getWidth();
                int fondo2width_div = fondo2width/2;

                int value = mContainerBandLeftWidth - fondo2width_div;
                mCustomFondo2.setX(value);
                mRightBandPerc = ((float) mContainerBandRightWidth / (float) totalWidth) * 100;
                mLeftBandPerc = ((float) mContainerBandLeftWidth / (float) totalWidth) * 100;

                LinearLayout.LayoutParams rightrParams = new LinearLayout.LayoutParams(
                        mContainerBandRightWidth,
                        bandRightHeight);
                mContainerBandRight.setLayoutParams(rightrParams);

                LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                        mContainerBandLeftWidth,
                        bandLeftHeight);
                mContainerBandLeft.setLayoutParams(leftParams);
            }
        });
    }

    private boolean notValid(long aValue)
    {
        boolean result = false;

        // Negative readings and 65535 are invalid, so 0 and 65534 both count as valid.
        if (aValue < 0 || aValue == INVALID_VALUE_GENERIC)
            result = true;

        return  result;
    }

    private void askForRequiredPermissions() {
        if (Dexter.isRequestOngoing()) {
            return;
        }

        String[] permissions = Utility.getPermissionsToAskFor(this);
        if (permissions.length > 0) {
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override public void onPermissionsChecked(MultiplePermissionsReport report) {

                    List<PermissionDeniedResponse> errors = report.getDeniedPermissionResponses();
                    List<PermissionGrantedResponse> granted = report.getGrantedPermissionResponses();
                    for (PermissionGrantedResponse response:granted) {

                        if (response.getPermissionName().equals("android.permission.WRITE_EXTERNAL_STORAGE") || response.getPermissionName().equals("android.permission.READ_EXTERNAL_STORAGE")) {
                            Storage storage = new Storage();
                            storage.createVideoDirectory();
                        }
                    }


                    if (errors.size() == 0){ // no errors,
                        startCameraActivity();
                    }
                    else {
                        showErrorDialog();
                    }

                }
                @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }, permissions);
        }
        else { // all granted, start camera
            startCameraActivity();
        }
    }

    private void showErrorDialog() {
        SweetAlertDialog errorDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        errorDialog.setCancelable(false);
        errorDialog.setTitleText(getString(R.string.camera_error_title));
        errorDialog.setContentText(getString(R.string.camera_error_content));
        errorDialog.setConfirmText(getString(R.string.camera_error_button));
        errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    private void switchReadSpeedFromGPS() {
        // Toggles between the modes. Entering GPS restyles the speed view and starts location
        // tracking and the 100 ms runnable.
        if (mSpeedDetectionType == Utility.SpeedDetectionType.DEVICE) {

            mSpeedDetectionType = Utility.SpeedDetectionType.GPS;
            mDashboardSpeedView.setTitle(getString(R.string.msg_gps_speed));
            mDashboardSpeedView.setTextColor(Color.YELLOW);
            mDashboardSpeedView.setShowIconGPS(true);

            initGpsSpeedDetection();
        }
        else {
            // Back to device mode: the GPS runnable stops, and the next 0x010E reply's updateUI
            // drives speed again.
            mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
            mDashboardSpeedView.setTitle(getString(R.string.msg_speed));
            mDashboardSpeedView.setTextColor(Color.WHITE);
            mDashboardSpeedView.setShowIconGPS(false);

            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null) {
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
            }
        }
    }

    private void initGpsSpeedDetection() {

        // Position tracking is started on every call, while the manager instance and handler are
        // created once and reused.
        LocationManager.startTrackingPosition(DashboardV1Activity.this);
        if (mLocationManager == null) {
            mLocationManager = LocationManager.getLocationManagerInstance();
        }
        if (mGpsSpeedUpdateHandler == null) {
            mGpsSpeedUpdateHandler = new Handler();
        }
        // post runs the runnable on the next message-loop pass, and it then schedules itself every
        // 100 ms.
        mGpsSpeedUpdateHandler.post(mGpsSpeedUpdateRunnable);
    }

    private void showMenu(boolean open) {
        ValueAnimator varAnim = null;

        // An animation is built only when the request differs from the current state. The flag
        // flips immediately, so a repeated call during the animation is ignored.
        if (open && open != mIsMenuOpen) {

            // Opening slides the fragment from its width to 0, and closing reverses that, over 400
            // ms at constant speed.
            varAnim = ValueAnimator.ofFloat(getResources().getDimension(R.dimen.dashboard_menu_width), 0);
            mIsMenuOpen = true;
        } else if (!open && open != mIsMenuOpen) {
            varAnim = ValueAnimator.ofFloat(0, getResources().getDimension(R.dimen.dashboard_menu_width));
            mIsMenuOpen = false;
        }

        if (varAnim != null) {
            varAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    mMenuFragment.getView().setTranslationX(value);
                }
            });
            varAnim.setInterpolator(new LinearInterpolator());
            varAnim.setDuration(400);
            varAnim.start();
        }
    }
}
