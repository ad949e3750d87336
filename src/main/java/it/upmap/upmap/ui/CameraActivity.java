/*
 * Runs a landscape video-recording screen that lays live motorcycle readings (rpm, throttle, gear,
 * speed, lean angle) from a Bluetooth device over a camera preview, and logs them as track points.
 * onCreate picks a camera fragment by camera hardware level and adds it under a fixed tag.
 * onResume finds that fragment, binds the views once, attaches a connection listener and starts
 * the device's dashboard routine; onPause removes these. Each device reply to command 0x010E runs
 * updateUI, which fills TrackManager's temporary track point, appends it and then requests the
 * next reading. Recording starts only after a countdown fragment finishes, and
 * updateRecordingOperation switches capture, the REC timer and the navigation controls together.
 */
package it.upmap.upmap.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import it.upmap.upmap.R;
import it.upmap.upmap.bluetooth.BLEDevice;
import it.upmap.upmap.bluetooth.BLEUtility;
import it.upmap.upmap.bluetooth.BluetoothManager;
import it.upmap.upmap.camera.RecordingFragmentCamera;
import it.upmap.upmap.camera.RecordingFragmentCamera2;
import it.upmap.upmap.camera.RecordingFragmentCameraBase2;
import it.upmap.upmap.core.App;
import it.upmap.upmap.core.Orientation;
import it.upmap.upmap.core.Service;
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
import it.upmap.upmap.ui.fragments.DashboardCountDownFragment;

import java.io.File;
import java.util.List;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener, Orientation.Listener,
        DashboardCountDownFragment.OnDashboardCountDownListener, TrackManager.OnTrackManagerListener {

    private static final String TAG = "CameraActivity";
    protected OnBackPressedListener onBackPressedListener;
    /**
     * Camera fragment found by the "RECORDING_FRAGMENT_TAG" tag in the first onResume; it stays
     * null until then, so users check it before calling into it.
     */
    private RecordingFragmentCameraBase2 fragment;

    private LinearLayout mLinearLayout_recTimerContainer;
    private LinearLayout mLinearLayout_backToHome;
    private LinearLayout mLinearLayout_goToDashboard;
    private ImageView mImageView_recButton;
    private CustomTextView mTextView_recTimer;
    private TextView mTextView_backToHome;
    private TextView mTextView_goToDashboard;
    private ImageView mImageView_switchCamera;

    private ImageView mImageViewBluetoothStatus;
    private ImageView mImageViewBatteryStatus;

    private DashboardRpmItemView mDashboardRpmView;
    private DashboardTpsItemView mDashboardTpsView;
    private DashboardGenericItemView mDashboardGearView;
    private DashboardGenericItemView mDashboardSpeedView;
    private DashboardGenericItemView mDashboardTempView;
    private DashboardGenericItemView mDashboardBattView;
    private DashboardGenericItemView mDashboardAngleView;
    private DashboardGenericItemView mDashboardRpmValueView;

    private RelativeLayout mContainerBandLeft;
    private RelativeLayout mContainerBandRight;

    private RelativeLayout mViewBandLeft;
    private RelativeLayout mViewBandRight;

    private RelativeLayout mThrottleContainer;
    private RelativeLayout mThrottleBand;

    private TextView mTvTimer;

    private CustomTextView mCustomFondo1;
    private CustomTextView mCustomFondo2;
    private CustomTextView mCustomFondo3;

    private BLEDevice mCurrentDevice;

    /**
     * Used in place of the selected model's rpm and temperature thresholds when there is no model,
     * or when any of its three values is zero or not a number.
     */
    private static final int DEFAULT_ROTATION_ALERT_VALUE = 12000;
    private static final int DEFAULT_ROTATION_MAX_VALUE = 15000;
    private static final int DEFAULT_TEMPERATURE_ALERT_VALUE = 200;

    /**
     * Sentinel the device sends for a missing reading; notValid and the speed checks compare raw
     * readings against it.
     */
    private static final int INVALID_VALUE_GENERIC = 0xFFFF;
    private static final int INVALID_VALUE_GEAR = 0xFF;

    private FragmentManager mFragmentManager;

    private Orientation mOrientation;

    /**
     * While true, stopDashboardRoutine leaves the device routine running, so it keeps going when
     * this screen closes back to the dashboard. It is set true in onCreate and by every path that
     * closes back to the dashboard, and cleared at the end of onResume.
     */
    private boolean mShowingDashboardActivity;

    /**
     * One-shot 10 s timer that only sets needToUpdateBatteryLevel; it is replaced on each battery
     * read and cancelled in stopDashboardRoutine and onDestroy.
     */
    private CountDownTimer mBatteryTimer;
    /**
     * One-second timer that restarts itself in onFinish, so it fires once per second until
     * cancelled and advances the "REC m:ss" label.
     */
    private CountDownTimer mTxtTimer;

    //Demo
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
     * Demo sweep that steps the rpm, throttle, gear and speed gauges every 50 ms, bouncing each
     * value between its bounds. Rpm starts at 0, so the first run falls to the lowest branch and
     * snaps it to 500 with direction up. Because the range checks are inclusive, a value can pass
     * a bound by one step: from 14900 it goes to 15000, then to 15100, and only the next run
     * clamps it to 15000 and turns it down.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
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
            mDashboardRpmView.refreshData(mDemoRpmValue);

            // Throttle climbs by 1 and falls by 10, so a full sweep is 100 steps up and 10 steps
            // down.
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
            mDashboardTpsView.refreshData(mDemoTpsValue);

            // Gear moves by 0.05 per run and is truncated when shown, so each whole gear lasts
            // about 20 runs, or one second at 50 ms.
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
            mDashboardGearView.refreshData((int) mDemoGearValue);

            // Speed follows the gear's direction flag. From its initial 0 it snaps to 5 and then
            // changes by +3 or -1 per run.
            if (mDemoSpeedValue >= 5 && mDemoSpeedValue <= 320 && mDemoGearInc) {
                mDemoSpeedValue += 3;
            } else if (mDemoSpeedValue >= 5 && mDemoSpeedValue <= 320 && !mDemoGearInc) {
                mDemoSpeedValue -= 1;
            } else if (mDemoSpeedValue >= 320) {
                mDemoSpeedValue = 320;
            } else if (mDemoSpeedValue <= 5) {
                mDemoSpeedValue = 5;
            }
            // The speed gauge is fed gear × 45 rather than mDemoSpeedValue; gear 3.5 shows 157.5.
            mDashboardSpeedView.refreshData(mDemoGearValue * 45);

            // Reposts itself, so the sweep continues until mDemoHandler's callbacks are removed.
            mDemoHandler.postDelayed(this, 50);
        }
    };

    /**
     * Changed only by updateRecordingOperation and updateUIStopCamera. It decides whether the
     * record button starts or stops, and it blocks Back while true.
     */
    private boolean mCameraIsRecording = false;
    private Model mSelectedModel = null;
    private MainMotorcycleManager.TemperatureType mTemperatureType = null;

    /**
     * Set when the battery timer ends; the next 0x010E reply clears it and reads the battery
     * instead of requesting another reading.
     */
    private boolean needToUpdateBatteryLevel = false;

    /**
     * Filled by the changeMotorcycleValues methods from the selected model or the defaults.
     * mRotationMaxValue is the divisor for the rpm band math.
     */
    private int mRotationAlertValue = 0;
    private int mRotationMaxValue = 0;
    private int mTemperatureAlertValue = 0;

    /**
     * Share of the combined rpm band width taken by each side, set by changeLayoutAlertValues;
     * updateUI1 compares the rpm percentage against mLeftBandPerc.
     */
    private float mRightBandPerc = 0;
    private float mLeftBandPerc = 0;

    /**
     * Pixel widths measured and reassigned in changeLayoutAlertValues after layout; they stay 0
     * until then, and updateUI1 scales the rpm and throttle bars by them.
     */
    private int mContainerThrottleWidth = 0;
    private int mContainerBandLeftWidth;
    private int mContainerBandRightWidth;

    /* tipo di velocità letta (GPS, veicolo, ...) */
    private Utility.SpeedDetectionType mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
    /* gestore di location per ottenere la velocità media dal GPS */
    private LocationManager mLocationManager;
    /* handler per l'update dei dati GPS */
    private Handler mGpsSpeedUpdateHandler;

    /**
     * Set before the fragment lookup, so binding is tried on the first resume only, whether or not
     * the fragment is found.
     */
    private boolean didInitView = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The second call replaces the first, so the screen is held in fixed landscape rather than
        // sensor landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


        mFragmentManager = getSupportFragmentManager();

        // Keeps the display awake through the decor view for the whole session.
        setForceKeepScreenOn(true);

        // Adds the fragment under the tag that onResume and updateRecordingOperation later look
        // up.
        instantiateCameraFragment();
        // Orientation listening is started and stopped in onStart and onStop, with this activity
        // as the listener.
        mOrientation = new Orientation(this);

        mShowingDashboardActivity = true;

        mTxtTimer = new CountDownTimer(1000, 1000) {

            @Override public void onTick(long millisUntilFinished) {

            }

            @Override public void onFinish() {

                // Counts elapsed seconds upward. Hours are dropped by the modulo: 75 gives "REC
                // 1:15" and 3725 gives "REC 2:05".
                mSecondsLeft++;
                mMinutes = (mSecondsLeft % 3600) / 60;
                mSeconds = (mSecondsLeft % 3600) % 60;

                String elapsedTime = String.format("%01d:%02d", mMinutes, mSeconds);
                mTvTimer.setText("REC " + elapsedTime);

                // Restarting from onFinish turns the one-shot countdown into a repeating
                // one-second tick.
                mTxtTimer.start();
            }
        };
    }

    @Override protected void onResume() {
        super.onResume();

        // The view lookups in initView need the fragment's presence; without it the view fields
        // stay null.
        if (!didInitView) {
            didInitView = true;
            fragment = (RecordingFragmentCameraBase2) getSupportFragmentManager()
                    .findFragmentByTag("RECORDING_FRAGMENT_TAG");
            if (fragment != null) initView();
        }

        // Looks up the persisted model for the connected device's serial number so the rpm limits
        // and temperature type follow that motorcycle.
        mCurrentDevice = BluetoothManager.getInstance().getCurrentDevice();
        if (mCurrentDevice != null) {
            String deviceSerialNumber = mCurrentDevice.serialNumber;

            MotorcycleDevice motorcycleDevice = Service.getInstance().getMotorcycleDevice(deviceSerialNumber);
            if (motorcycleDevice != null) {
                mSelectedModel = Service.getInstance().getModel(motorcycleDevice.modelId);
                MainMotorcycleManager.getMotorcycleManager().setMainMotorcycleModel(mSelectedModel);
                mTemperatureType = MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleTemperatureType();

                if (mCurrentDevice.isConnected) {
                    changeDeviceBLEIndicator(true);
                    changeMotorcycleValues(true);
                    // On the first resume mShowingDashboardActivity is still true from onCreate,
                    // so this passes false: the read listener is attached but the routine is not
                    // started again. On later resumes the flag is false and the routine is
                    // started.
                    startDashboardRoutine(!mShowingDashboardActivity);
                }
            } else {
                changeDeviceBLEIndicator(false);
                changeMotorcycleValues(false);
            }
        } else {
            changeDeviceBLEIndicator(false);
            changeMotorcycleValues(false);
        }

        // A new listener replaces any earlier one and is cleared in onPause. Its callback is moved
        // onto the UI thread before it touches views.
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(
                new BluetoothManager.OnBluetoothManagerDeviceConnectionListener() {
                    @Override public void OnBluetoothManagerDeviceDidChangeConnectionStatus(
                            final boolean value, final BLEDevice device, String message) {

                        CameraActivity.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                if (value) {
                                    changeDeviceBLEIndicator(true);
                                    changeMotorcycleValues(true);

                                    mCurrentDevice = device;
                                    // mCurrentDevice is replaced before startDashboardRoutine,
                                    // which reads and writes through it.
                                    startDashboardRoutine(true);
                                } else {
                                    stopDashboardRoutine();

                                    changeDeviceBLEIndicator(false);
                                    changeMotorcycleValues(false);
                                }
                            }
                        });
                    }
                });
        // Cleared after the device setup so that a later pause stops the device routine, unless a
        // close-to-dashboard path sets the flag again first.
        mShowingDashboardActivity = false;

        /**
         * se è stata selezionata l'apposita opzione, viene attivato il
         * processo per la lettura della velocità dal modulo GPS
         */
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) initGpsSpeedDetection();
    }

    @Override protected void onStart() {
        super.onStart();
        mOrientation.startListening(this);
    }

    @Override protected void onStop() {
        super.onStop();
        mOrientation.stopListening();
    }

    /**
     * Detaches the connection listener first, so a connection change arriving during teardown
     * cannot restart the routine.
     */
    @Override public void onPause() {
        super.onPause();
        BluetoothManager.getInstance().setOnBluetoothManagerDeviceConnectionListener(null);
        stopDashboardRoutine();
        /**
         * se la velocità era letta tramite GPS, viene stoppato il servizio
         * di lettura e tolto il runnable
         */
        if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {
            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null) {
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
            }
        }
    }

    /**
     * Both timers are cancelled so their onFinish callbacks cannot touch the activity or restart
     * themselves after destruction.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }
        if (mTxtTimer != null) mTxtTimer.cancel();
        mTxtTimer = null;
    }


    //region Methods Override

    @Override //per gestire la back sulla camera activity
    public void onBackPressed() {
        // Like the navigation links, Back does nothing while recording.
        if (mCameraIsRecording) return;
        // Marks the exit as going back to the dashboard, so the pause that follows leaves the
        // device routine running.
        mShowingDashboardActivity = true;
        closeActivity();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // One button serves both actions and chooses by mCameraIsRecording; starting goes
            // through the countdown, not straight to capture.
            case R.id.btnStartCapture:
                if (!mCameraIsRecording) onClickRec();
                else onClickStopRec();
                break;
            case R.id.btnStopCapture:
                // Stopping acts only if TrackManager reports an active track; see onClickStopRec.
                onClickStopRec();
                break;
            case R.id.fragment_camera_capture_speed_view:
                switchReadSpeedFromGPS();
                break;
            case R.id.imageView_switchCamera:
                if (fragment != null) {
                    fragment.switchCamera();
                }
                break;
            case R.id.linearLayout_backToHome:
                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
                // activities above it, including this one, are finished.
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            case R.id.linearLayout_goToDashboard:
                mShowingDashboardActivity = true;
                closeActivity();
                break;
            default:
                break;
        }
    }

    /**
     * The sign of the pitch picks the label and the gauge shows its magnitude: -12.5 shows "Rx"
     * with 12.5, 8 shows "Sx" with 8, and exactly 0 shows "-" with 0.
     */
    @Override public void onOrientationChanged(float azimuth, float pitch) {
        String preText = "-";
        if (pitch < 0) preText = "Rx";
        else if (pitch > 0) preText = "Sx";

        mDashboardAngleView.setTitle(preText);
        mDashboardAngleView.refreshData(Math.abs(pitch));
    }

    /**
     * Called when the countdown finishes. It pops the countdown fragment, starts a track for the
     * first stored user, then starts recording.
     */
    @Override public void onCountFinish() {
        mFragmentManager.popBackStack();

        //Start TrackingManager
        List<User> users = Service.getInstance().getUsers();
        // With no stored users, tracking is skipped but recording still starts through
        // updateRecordingOperation below.
        if (users != null && users.size() > 0) {
            User currentUser = users.get(0);
            Integer userSqlId;
            try {
                userSqlId = Integer.valueOf(currentUser.userId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // A user id that is not a number returns here, before updateRecordingOperation, so
                // neither tracking nor recording starts.
                return;
            }

            String userMail = currentUser.userName;
            // Brand and model fall back to id 0 and an empty description when the motorcycle
            // manager has none.
            Integer brandId = 0;
            String brandDesc = "";
            Integer modelId = 0;
            String modelDesc = "";

            Brand motorcycleBrand =
                    MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleBrand();
            Model motorcycleModel =
                    MainMotorcycleManager.getMotorcycleManager().getMainMotorcycleModel();
            if (motorcycleBrand != null) {
                brandId = motorcycleBrand.brandId;
                brandDesc = motorcycleBrand.description;
            }
            if (motorcycleModel != null) {
                modelId = motorcycleModel.modelId;
                modelDesc = motorcycleModel.description;
            }

            // The listener is set before startTracking so that callbacks from the new track reach
            // this activity.
            TrackManager.sharedInstance().setOnTrackManagerListener(this);
            TrackManager.sharedInstance()
                    .startTracking(userSqlId, userMail, "", brandId, brandDesc, modelId, modelDesc);
        }
        updateRecordingOperation();
    }

    /**
     * Closing the countdown only pops it; recording state is unchanged.
     */
    @Override public void onClickClose() {
        mFragmentManager.popBackStack();
    }

    private void closeActivity() {
        // Persists the current speed source under "selected_mode" before finishing, so the choice
        // made here outlives this screen.
        Utility.saveToSharedPreferences("selected_mode", mSpeedDetectionType.toString());
        finish();
    }

    //endregion

    //region Methods Private

    private void initView() {
        mLinearLayout_backToHome = (LinearLayout) findViewById(R.id.linearLayout_backToHome);
        mLinearLayout_goToDashboard = (LinearLayout) findViewById(R.id.linearLayout_goToDashboard);
        mLinearLayout_recTimerContainer =
                (LinearLayout) findViewById(R.id.linearLayout_recTimerContainer);
        mImageView_recButton = (ImageView) findViewById(R.id.btnStartCapture);
        mImageView_switchCamera = (ImageView) findViewById(R.id.imageView_switchCamera);
        mTextView_recTimer = (CustomTextView) findViewById(R.id.textView_recTimer);
        mTextView_backToHome = (TextView) findViewById(R.id.textView_backToHome);
        mTextView_goToDashboard = (TextView) findViewById(R.id.textView_goToDashboard);
        // Looks up the same view id as mTextView_recTimer, so both fields refer to one view.
        mTvTimer = (TextView) findViewById(R.id.textView_recTimer);

        mDashboardRpmView =
                (DashboardRpmItemView) findViewById(R.id.fragment_camera_capture_rpm_view);
        mDashboardRpmView.setBackgroundColor(
                Utility.getColor(this, R.color.cardview_dark_background));

        mDashboardTpsView =
                (DashboardTpsItemView) findViewById(R.id.fragment_camera_capture_tps_view);
        mDashboardTpsView.setBackgroundColor(
                Utility.getColor(this, R.color.cardview_dark_background));

        //region Gear
        mDashboardGearView =
                (DashboardGenericItemView) findViewById(R.id.fragment_camera_capture_gear_view);
        mDashboardGearView.setBackgroundColor(
                Utility.getColor(this, R.color.dashboard_item_background_dark_alpha));
        mDashboardGearView.setShowNeutral(true);
        mDashboardGearView.setTextColor(Color.WHITE);
        //endregion

        //region Speed
        mDashboardSpeedView =
                (DashboardGenericItemView) findViewById(R.id.fragment_camera_capture_speed_view);
        mDashboardSpeedView.setBackgroundColor(
                Utility.getColor(this, R.color.dashboard_item_background_dark_alpha));
        mDashboardSpeedView.setUnit(Utility.currentUnitSpeedString());
        mDashboardSpeedView.setTextColor(Color.WHITE);
        // Tapping the speed gauge switches between device and GPS speed through onClick.
        mDashboardSpeedView.setOnClickListener(this);
        //endregion

        //region Angle
        mDashboardAngleView =
                (DashboardGenericItemView) findViewById(R.id.fragment_camera_capture_angle_view);
        mDashboardAngleView.setBackgroundColor(
                Utility.getColor(this, R.color.dashboard_item_background_dark_alpha));
        mDashboardAngleView.setTextColor(Color.WHITE);
        //endregion

        //region OnClick
        mLinearLayout_backToHome.setOnClickListener(this);
        mLinearLayout_goToDashboard.setOnClickListener(this);
        mImageView_recButton.setOnClickListener(this);
        mImageView_switchCamera.setOnClickListener(this);
        //endregion

        int forecolor = Service.getInstance().getDashboardColor();

        mDashboardRpmView.setDashboardStructureBorderColor(forecolor);
        mDashboardTpsView.setDashboardStructureBorderColor(forecolor);
        mDashboardGearView.setDashboardStructureBorderColor(forecolor);
        mDashboardSpeedView.setDashboardStructureBorderColor(forecolor);
        mDashboardAngleView.setDashboardStructureBorderColor(forecolor);

        App.getSharedPreferences();
    }

    /**
     * Switches between DEVICE and GPS speed. Going to GPS sets a yellow GPS title and starts
     * polling; going back stops location tracking and the polling runnable and restores the white
     * speed title.
     */
    private void switchReadSpeedFromGPS() {
        if (mSpeedDetectionType == Utility.SpeedDetectionType.DEVICE) {
            /* passaggio alla lettura della velocità tramite GPS */
            mSpeedDetectionType = Utility.SpeedDetectionType.GPS;
            mDashboardSpeedView.setTitle(this.getResources().getString(R.string.msg_gps_speed));
            mDashboardSpeedView.setTextColor(Color.YELLOW);
            initGpsSpeedDetection();
        } else {
            /* ripristina come tipo corrente di speed detection il device */
            mSpeedDetectionType = Utility.SpeedDetectionType.DEVICE;
            LocationManager.stopTrackingPosition();
            if (mGpsSpeedUpdateHandler != null) {
                mGpsSpeedUpdateHandler.removeCallbacks(mGpsSpeedUpdateRunnable);
            }
            mDashboardSpeedView.setTitle(this.getResources().getString(R.string.msg_speed));
            mDashboardSpeedView.setTextColor(Color.WHITE);
        }
    }

    /* metodo per la gestione dell'inizializzazione del servizio
     * per la lettura della velocità tramite GPS */
    private void initGpsSpeedDetection() {
        // Tracking starts before the instance is fetched, and the instance is fetched once and
        // kept. The runnable reads its average speed on every run.
        LocationManager.startTrackingPosition(this);
        if (mLocationManager == null) {
            mLocationManager = LocationManager.getLocationManagerInstance();
        }
        if (mGpsSpeedUpdateHandler == null) {
            mGpsSpeedUpdateHandler = new Handler();
        }
        // Runs the speed runnable at once; it then reposts itself every 100 ms until
        // removeCallbacks is called.
        mGpsSpeedUpdateHandler.post(mGpsSpeedUpdateRunnable);
    }

    private void updateRecordingOperation() {
        mImageView_switchCamera.setVisibility(View.GONE);
        // Fetched again by tag into a local that shadows the field, so the capture call reaches
        // whatever fragment is attached now.
        RecordingFragmentCameraBase2 fragment =
                (RecordingFragmentCameraBase2) getSupportFragmentManager()
                        .findFragmentByTag("RECORDING_FRAGMENT_TAG");
        //Start Timer
        mSecondsLeft = 0;
        mMinutes = 0;
        mSeconds = 0;
        mTvTimer.setText("REC " + 0 + ":" + "00");

        // Toggles on the current state. Stopping cancels the timer and capture and unlocks
        // navigation and the camera switch; starting does the reverse.
        if (mCameraIsRecording) {
            mTxtTimer.cancel();
            if (fragment != null) {
                fragment.stopCapture();
            }
            mCameraIsRecording = false;
            mImageView_recButton.setImageResource(R.drawable.btn_camera_rec_start);
            mImageView_switchCamera.setVisibility(View.VISIBLE);
            mLinearLayout_recTimerContainer.setVisibility(View.GONE);
            mLinearLayout_backToHome.setEnabled(true);
            mLinearLayout_goToDashboard.setEnabled(true);
            mTextView_backToHome.setEnabled(true);
            mTextView_goToDashboard.setEnabled(true);
        } else {

            // Timer, capture and the recording flag change together here; the stop branch undoes
            // the same steps.
            mTxtTimer.start();
            if (fragment != null) {
                fragment.startCapture();
            }
            mCameraIsRecording = true;
            mImageView_recButton.setImageResource(R.drawable.btn_camera_rec_stop);
            mImageView_switchCamera.setVisibility(View.GONE);
            mLinearLayout_recTimerContainer.setVisibility(View.VISIBLE);
            mLinearLayout_backToHome.setEnabled(false);
            mLinearLayout_goToDashboard.setEnabled(false);
            mTextView_backToHome.setEnabled(false);
            mTextView_goToDashboard.setEnabled(false);
        }
    }

    private void onClickRec() {
        //check available space
        if (TrackManager.sharedInstance().isAvailableSpace()) {
            //start countdown
            DashboardCountDownFragment fragment = DashboardCountDownFragment.newInstance();

            String tag = fragment.getClass().getSimpleName();
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The countdown replaces the content of activity_camera_container and goes on the back
            // stack, so popBackStack in onCountFinish and onClickClose removes it.
            transaction.replace(R.id.activity_camera_container, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        } else {
            //User has no space
            Snackbar.make(mDashboardSpeedView, R.string.dashboard_no_rec_possible_message,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void onClickStopRec() {
        //Stop track
        if (TrackManager.sharedInstance().isInTracking()) {
            TrackManager.sharedInstance().stopTracking();
            updateRecordingOperation();
        }
    }

    private void instantiateCameraFragment() {
        RecordingFragmentCameraBase2 fragment = null;
        // From Lollipop on, the first camera whose hardware level is neither LEGACY nor LIMITED
        // selects the Camera2 fragment and ends the scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("Camera", "SDK >= LOLLIPOP");
            CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
            try {
                String[] cameraIds = cameraManager.getCameraIdList();
                for (String cameraId : cameraIds) {
                    CameraCharacteristics characteristics =
                            cameraManager.getCameraCharacteristics(cameraId);
                    Log.v("Test", "Camera Hardware level: " +
                            characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                    int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // legacy and limited cameras stay on the old camera API
                    if (deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
                            && deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                        fragment = new RecordingFragmentCamera2();
                        break;
                    }
                }
            } catch (CameraAccessException cae) {
                // a camera service that cannot list its cameras leaves the older fragment
                cae.printStackTrace();
            } catch (UnsupportedOperationException uoex) {
                uoex.printStackTrace();
            }
        }
        // Used when the SDK is below Lollipop, when no camera qualified, or when the scan threw.
        if (fragment == null) {
            Log.d("Camera", "SDK < LOLLIPOP");
            fragment = new RecordingFragmentCamera();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The tag is the key by which onResume and updateRecordingOperation find this fragment.
        fragmentTransaction.add(R.id.container, fragment, "RECORDING_FRAGMENT_TAG")
                .commit();
    }

    /**
     * Sets the rpm thresholds and the labels on the rpm scale, then lays out the band split.
     * Example: model values "13000", "15500" and "110" are kept and label the scale 13 and 15.
     */
    private void changeMotorcycleValues1(boolean isDeviceConnected) {
        if (isDeviceConnected) {
            if (mSelectedModel != null) {
                try {
                    // If any parse fails, the alert value is forced to 0, which makes the check
                    // below replace all three with defaults.
                    mRotationAlertValue =
                            Integer.parseInt(mSelectedModel.dashboardRotationsAlertValue);
                    mRotationMaxValue = Integer.parseInt(mSelectedModel.dashboardRotationsMaxValue);
                    mTemperatureAlertValue = Integer.parseInt(mSelectedModel.dashboardTempAlertValue);
                } catch (NumberFormatException e) {
                    mRotationAlertValue = 0;
                }
            }

            // Zero or no number in any one model value, or no model, replaces all three with
            // defaults.
            if (mSelectedModel == null ||
                    mRotationAlertValue == 0 ||
                    mRotationMaxValue == 0 ||
                    mTemperatureAlertValue == 0) {

                mRotationAlertValue = DEFAULT_ROTATION_ALERT_VALUE;
                mRotationMaxValue = DEFAULT_ROTATION_MAX_VALUE;
                mTemperatureAlertValue = DEFAULT_TEMPERATURE_ALERT_VALUE;
            }

            // Labels are in thousands by integer division: 12000 shows 12.
            mCustomFondo2.setText(String.valueOf(mRotationAlertValue / 1000));
            mCustomFondo3.setText(String.valueOf(mRotationMaxValue / 1000));

            changeLayoutAlertValues(mRotationAlertValue, mRotationMaxValue);

            if (mTemperatureType != null) {
                switch (mTemperatureType) {
                    default:
                        break;
                }
            }
        } else {
            // When disconnected, values are stored already in thousands (12 and 15) and both band
            // fills are set to width 0.
            mRotationAlertValue = 12;
            mRotationMaxValue = 15;
            mCustomFondo2.setText(String.valueOf(mRotationAlertValue));
            mCustomFondo3.setText(String.valueOf(mRotationMaxValue));

            RelativeLayout.LayoutParams layoutParams_left =
                    (RelativeLayout.LayoutParams) mViewBandLeft.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams_right =
                    (RelativeLayout.LayoutParams) mViewBandRight.getLayoutParams();

            layoutParams_left.width = 0;
            layoutParams_right.width = 0;

            mViewBandLeft.setLayoutParams(layoutParams_left);
            mViewBandRight.setLayoutParams(layoutParams_right);
        }
    }

    /**
     * Connected only: loads the model's thresholds, or defaults as in changeMotorcycleValues1, and
     * passes them to the rpm gauge. When disconnected, the fields keep their previous values.
     */
    private void changeMotorcycleValues(boolean isDeviceConnected) {
        if (isDeviceConnected) {
            if (mSelectedModel != null) {
                Log.d(TAG, "Selected model not null");
                try {
                    mRotationAlertValue = Integer.parseInt(mSelectedModel.dashboardRotationsAlertValue);
                    mRotationMaxValue = Integer.parseInt(mSelectedModel.dashboardRotationsMaxValue);
                    mTemperatureAlertValue = Integer.parseInt(mSelectedModel.dashboardTempAlertValue);
                } catch (NumberFormatException e) {
                    // A failed parse zeroes the alert value so the default check below replaces
                    // all three values.
                    mRotationAlertValue = 0;
                }
            }

            if (mSelectedModel == null ||
                    mRotationAlertValue == 0 ||
                    mRotationMaxValue == 0 ||
                    mTemperatureAlertValue == 0) {
                Log.d(TAG, "Can't retrieve dynamic values");

                mRotationAlertValue = DEFAULT_ROTATION_ALERT_VALUE;
                mRotationMaxValue = DEFAULT_ROTATION_MAX_VALUE;
                mTemperatureAlertValue = DEFAULT_TEMPERATURE_ALERT_VALUE;
            }

            // Gives the rpm gauge its alert start and maximum; the maximum is at least 1 here
            // because zero values were replaced by defaults.
            mDashboardRpmView.setStartLimitAndMaxValue(mRotationAlertValue, mRotationMaxValue);
        }
    }

    /**
     * Runs the read loop for the device. If another routine is running that is not the dashboard
     * one, it is stopped first, and its completion calls this method again with start true.
     * Otherwise the reply listener is attached and, if start is true, the device routine is
     * started.
     */
    private void startDashboardRoutine(boolean start) {
        Log.v("isRoutineInProgress", "mCurrentDevice.isRoutineInProgress: " +
                mCurrentDevice.isRoutineInProgress());

        if (mCurrentDevice.isRoutineInProgress() && !(mCurrentDevice.dashboardRoutineInProgress)) {
            mCurrentDevice.stopDeviceRoutine(new BLEDevice.OnBLEDeviceRoutineListener() {
                @Override public void BLEDeviceRoutineProgress(float progress) {

                }

                @Override public void BLEDeviceRoutineMessage(String message, boolean isError) {

                }

                @Override public void BLEDeviceRoutineCompleted(boolean result, String message) {
                    startDashboardRoutine(true);
                }
            });
        } else {
            mCurrentDevice.setOnBLEDeviceCommunicationListener(
                    new BLEDevice.OnBLEDeviceCommunicationListener() {
                        @Override public void BLEDeviceCommunicationDidReadValue(int commandCode,
                                byte[] data, boolean success) {
                            // Every 0x010E reply updates the UI and then either reads the battery
                            // or sends 0x010E again. Each reply triggers the next request, so the
                            // loop runs for as long as replies arrive.
                            if (commandCode == 0x010E) {

                                mCurrentDevice.dashboardRoutineInProgress = true;
                                updateUI();
                                if (needToUpdateBatteryLevel) {
                                    needToUpdateBatteryLevel = false;
                                    readBatteryLevel();
                                } else {
                                    mCurrentDevice.writeToDevice(0x010E, null);
                                }
                            } else if (commandCode == 0x4) {
                                // A 0x4 reply sends the first 0x010E request only when
                                // vehicleCommunicationStatus is 6; any other status only logs.
                                if (mCurrentDevice.vehicleCommunicationStatus == 6L) {
                                    mCurrentDevice.writeToDevice(0x010E, null);
                                } else {
                                    BLEUtility.Log("Device not connected.");
                                }
                            }
                        }
                    });

            if (start) {
                mCurrentDevice.startDeviceRoutine(false,
                        new BLEDevice.OnBLEDeviceRoutineListener() {
                            @Override public void BLEDeviceRoutineProgress(float progress) {

                            }

                            @Override
                            public void BLEDeviceRoutineMessage(String message, boolean isError) {

                            }

                            @Override
                            public void BLEDeviceRoutineCompleted(boolean result, String message) {
                                // On success the battery is read first; that read's callback sends
                                // the first 0x010E request and starts the battery timer.
                                if (result) {
                                    readBatteryLevel();
                                } else {
                                    BLEUtility.Log("Unable to start communication with device.");
                                }
                            }
                        });
            }
        }
    }

    /**
     * The battery timer is always cancelled. The device routine is stopped only when the screen is
     * not closing to the dashboard and a device is known.
     */
    private void stopDashboardRoutine() {
        if (!mShowingDashboardActivity && mCurrentDevice != null) {
            mCurrentDevice.stopDeviceRoutine(null);
        }
        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
        }
    }

    /**
     * The order in the callback matters: restart the 10 s timer, update the indicator, then resume
     * the 0x010E loop. Without the final write, polling would stop after each battery read.
     */
    private void readBatteryLevel() {
        mCurrentDevice.readBatteryLevelRoutine(
                new BLEDevice.OnBLEDeviceBatterySingleReadListener() {
                    @Override public void BLEDeviceSingleReadBatteryLevel(long batteryLevel) {
                        startBatteryTimer();
                        changeBatteryIndicator(batteryLevel);

                        mCurrentDevice.writeToDevice(0x010E, null);
                    }
                });
    }

    private void startBatteryTimer() {
        // A new timer on each battery read, firing once after 10 s. Its only effect is to make the
        // next 0x010E reply read the battery.
        mBatteryTimer = new CountDownTimer(10000, 10000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                needToUpdateBatteryLevel = true;
            }
        };
        mBatteryTimer.start();
    }

    /**
     * Splits the combined width of the two band containers in the ratio alert/max and positions
     * the scale labels. Example: widths 300 and 100 give a total of 400; with alert 12000 and max
     * 15000, left = 12000 × 400 / 15000 = 320 and right = 80, i.e. 80% and 20%.
     */
    private void changeLayoutAlertValues(final int rotationAlertValue,
            final int rotationMaxValue) {
        final LinearLayout mainContainer =
                (LinearLayout) findViewById(R.id.activityDashboard_mainContainer);
        mainContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Removed on its first call so the resize runs once; setting new layout
                        // params would otherwise trigger another layout pass and call it again.
                        mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        //region Container left
                        mContainerBandLeftWidth = mContainerBandLeft.getWidth();
                        mContainerBandRightWidth = mContainerBandRight.getWidth();
                        mContainerThrottleWidth = mThrottleContainer.getWidth();

                        int containerBandLeftHeight = mContainerBandLeft.getHeight();
                        int containerBandRightHeight = mContainerBandRight.getHeight();

                        int totalWidth = mContainerBandLeftWidth + mContainerBandRightWidth;

                        mContainerBandLeftWidth = (rotationAlertValue * totalWidth) / rotationMaxValue;
                        mContainerBandRightWidth = totalWidth - mContainerBandLeftWidth;

                        int customFondo2Width = mCustomFondo2.getWidth();
                        // Centres the alert label on the band boundary: with the left band at 320
                        // and a label 40 wide, x = 300.
                        int customFondo2X = mContainerBandLeftWidth - (customFondo2Width / 2);
                        mCustomFondo2.setX(customFondo2X);

                        // Places the first label at x scaled by 4000 / alert; with x 300 and alert
                        // 12000, x = 100.
                        mCustomFondo1.setX(customFondo2X * 4000 / rotationAlertValue);

                        mRightBandPerc = (float) mContainerBandRightWidth / (float) totalWidth * 100;
                        mLeftBandPerc = (float) mContainerBandLeftWidth / (float) totalWidth * 100;

                        LinearLayout.LayoutParams containerBandRightLayoutParams = new LinearLayout.LayoutParams(
                                mContainerBandRightWidth, containerBandRightHeight);
                        mContainerBandRight.setLayoutParams(containerBandRightLayoutParams);

                        LinearLayout.LayoutParams containerBandLeftLayoutParams = new LinearLayout.LayoutParams(
                                mContainerBandLeftWidth, containerBandLeftHeight);
                        mContainerBandLeft.setLayoutParams(containerBandLeftLayoutParams);
                        //endregion
                    }
                });
    }

    /**
     * Converts a reading into band widths and a throttle bar. Example with max 15000 and bands 320
     * + 80: rpm 13500 gives 90%, which is above 80, so left = 320 and right = 400 × 13500 / 15000
     * − 320 = 40; rpm 6000 gives 40%, so left = 160 and right = 0.
     */
    private void updateUI1() {
        long temp = Utility.convertKelvinToCelsius(mCurrentDevice.kelvinTemperature);
        long gear = mCurrentDevice.gear;
        long speed = mCurrentDevice.speed;
        long rpm = mCurrentDevice.rpm;
        long tps = mCurrentDevice.throttle;

        // Setting the high byte makes only a gear of 0xFF equal the 0xFFFF sentinel: 0xFF gives
        // 0xFFFF and counts as invalid, while 3 gives 0xFF03 and counts as valid.
        notValid(gear | 0xFF00);

        // An invalid device speed outside GPS mode switches the source to GPS.
        if ((mSpeedDetectionType == null ||
                mSpeedDetectionType != Utility.SpeedDetectionType.GPS) && speed == INVALID_VALUE_GENERIC) {
            switchReadSpeedFromGPS();
        }

        if (notValid(temp) && mTemperatureType != null) {
            switch (mTemperatureType) {
                default:
                    break;
            }
        }

        notValid(rpm);
        if (temp > mTemperatureAlertValue) {
            if (mTemperatureType != null) {
                switch (mTemperatureType) {
                    default:
                        break;
                }
            }
        } else {
            if (mTemperatureType != null) {
                switch (mTemperatureType) {
                    default:
                        break;
                }
            }
        }

        long rpmPerc = (100 * mCurrentDevice.rpm) / mRotationMaxValue;
        int numberOfBands = mContainerBandLeftWidth + mContainerBandRightWidth;
        long rpmWidth = (numberOfBands * mCurrentDevice.rpm) / mRotationMaxValue;

        //region Bands
        RelativeLayout.LayoutParams layoutParams_left =
                (RelativeLayout.LayoutParams) mViewBandLeft.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams_right =
                (RelativeLayout.LayoutParams) mViewBandRight.getLayoutParams();

        if (rpmPerc > mLeftBandPerc) {
            layoutParams_left.width = mContainerBandLeftWidth;
            layoutParams_right.width = (int) rpmWidth - mContainerBandLeftWidth;
        } else {
            layoutParams_left.width = (int) rpmWidth;
            layoutParams_right.width = 0;
        }

        mViewBandLeft.setLayoutParams(layoutParams_left);
        mViewBandRight.setLayoutParams(layoutParams_right);
        //endregion

        // clamp tps to 0..100
        long valid_tps = tps < 0 ? 0 : tps;
        // After clamping, 150 becomes 100 and fills the container. With a width of 200, tps 37
        // gives 37 × 200 / 100 = 74 px.
        valid_tps = valid_tps > 100 ? 100 : valid_tps;

        //region Throttle
        RelativeLayout.LayoutParams layoutParamsThrottle =
                (RelativeLayout.LayoutParams) mThrottleBand.getLayoutParams();
        layoutParamsThrottle.width = (int) valid_tps * mContainerThrottleWidth / 100;
        mThrottleBand.setLayoutParams(layoutParamsThrottle);
        //endregion
    }

    /**
     * Handles one device reading: shows rpm, throttle, gear and speed, copies the valid values
     * into the temporary track point, and appends that point once. Each field is set to 0 before
     * the check, so an invalid reading stores 0 rather than the previous reading.
     */
    private void updateUI() {
        long rpm = mCurrentDevice.rpm;
        long tps = mCurrentDevice.throttle;
        long gear = mCurrentDevice.gear;
        long speed = mCurrentDevice.speed;
        long temperature = mCurrentDevice.kelvinTemperature;

        TrackManager.sharedInstance().getTempTrackPoint().setRpm(0);
        if (notValid(rpm)) {
            mDashboardRpmView.refreshData(0F);
        } else {
            TrackManager.sharedInstance().getTempTrackPoint().setRpm(rpm);
            mDashboardRpmView.refreshData(rpm);
        }

        TrackManager.sharedInstance().getTempTrackPoint().setTps(0);
        if (notValid(tps)) {
            mDashboardTpsView.refreshData(0F);
        } else {
            TrackManager.sharedInstance().getTempTrackPoint().setTps((int) tps);
            mDashboardTpsView.refreshData(tps);
        }

        TrackManager.sharedInstance().getTempTrackPoint().setGear(0);
        // The gauge gets the raw gear even when it is invalid; only the track point is guarded,
        // using the same 0xFF00 mask as updateUI1.
        mDashboardGearView.refreshData((int) gear);
        if (!notValid(gear | 0xFF00)) {
            TrackManager.sharedInstance().getTempTrackPoint().setGear((int) gear);
        }

        // In GPS mode, device speed is not written to the point and its speed is not reset. The
        // GPS runnable sets speed on its own 100 ms cycle.
        if (mSpeedDetectionType != null &&
                (mSpeedDetectionType == Utility.SpeedDetectionType.GPS)) {
            /**
             * speed detection gestita con GPS
             */
            if (mSpeedDetectionType == Utility.SpeedDetectionType.GPS) {
                /* verifica se la lettura della velocità tramite veicolo è valida */
                if (!notValid(speed)) {
                    if (Service.getInstance().isVelocityAssistantAutomatic()) {
                        TrackManager.sharedInstance().getTempTrackPoint().setTemp(0L);
                    }
                }
            }
        } else {
            // In DEVICE mode the point's speed is reset before the checks.
            TrackManager.sharedInstance().getTempTrackPoint().setSpeed(0);
            if (speed == INVALID_VALUE_GENERIC) {
                // An invalid device speed, or a velocity assistant that is not automatic, switches
                // to GPS. From the next reading on, the GPS branch above is taken, and the gauge
                // shows 0 until the GPS runnable posts.
                switchReadSpeedFromGPS();
                mDashboardSpeedView.refreshData(0F);
            } else {
                if (!Service.getInstance().isVelocityAssistantAutomatic()) {
                    /* assistente velocità non automatico: si passa al GPS */
                    switchReadSpeedFromGPS();
                    mDashboardSpeedView.refreshData(0F);
                } else {
                    // Only an automatic velocity assistant with a valid reading keeps device
                    // speed, after conversion through Utility.conversionValueSpeed.
                    long speedInKmH = Utility.conversionValueSpeed(speed);
                    TrackManager.sharedInstance()
                            .getTempTrackPoint()
                            .setSpeed(speedInKmH);
                    mDashboardSpeedView.refreshData(speedInKmH);
                }
            }
        }

        // Kelvin is converted to Celsius and then to the display unit. Unlike the other fields,
        // temperature has no reset to 0 before this check.
        if (!notValid(temperature)) {
            temperature = Utility.convertKelvinToCelsius(temperature);
            temperature = Utility.conversionValueTemp(temperature);
            TrackManager.sharedInstance().getTempTrackPoint().setTemp(temperature);
        }

        //Add current trackPoint
        TrackManager.sharedInstance().addCurrentTrackPoint();
    }

    private void changeDeviceBLEIndicator(boolean connected) {
    }

    /**
     * The reading is divided by 1000 before it is stored: 12600 is passed on as 12.6.
     */
    private void changeBatteryIndicator(float batteryValue) {
        MotorcycleBatteryManager.getMotorcycleBatteryManager()
                .setBatteryStatus(batteryValue / 1000);
        MotorcycleBatteryManager.getMotorcycleBatteryManager().getBatteryStatus();
    }

    //endregion

    private boolean notValid(long value) {
        if (value < 0) {
            return true;
        }
        // INVALID_VALUE_GENERIC and any negative value mean the device sent no usable reading,
        // and 0 still counts as valid.
        if (value == INVALID_VALUE_GENERIC) {
            return true;
        }
        return false;
    }

    //region Timer

    private int mMinutes;
    private int mSeconds;
    /**
     * Holds elapsed seconds, which mTxtTimer counts up from 0; updateRecordingOperation resets all
     * three fields.
     */
    private int mSecondsLeft;

    /**
     * TrackManager callbacks left empty; the REC label is driven by mTxtTimer instead.
     */
    @Override public void onTick(long milliseconds) {
    }

    @Override public void onTrackFinish() {

    }

    @Override public void onUpdateTime(int secondsLeft, int minutes, int seconds) {

    }
    //endregion

    public void setForceKeepScreenOn(boolean value) {
        Window window = getWindow();
        if (window != null) {
            View v = window.getDecorView();
            if (v != null) {
                v.setKeepScreenOn(value);
            }
        }
    }

    /**
     * Resets the controls to the idle state, like the stop branch of updateRecordingOperation, but
     * calls neither stopCapture nor TrackManager.
     */
    public void updateUIStopCamera() {
        mTxtTimer.cancel();
        mCameraIsRecording = false;
        mImageView_recButton.setImageResource(R.drawable.btn_camera_rec_start);
        mImageView_switchCamera.setVisibility(View.VISIBLE);
        mLinearLayout_recTimerContainer.setVisibility(View.GONE);
        mLinearLayout_backToHome.setEnabled(true);
        mLinearLayout_goToDashboard.setEnabled(true);
        mTextView_backToHome.setEnabled(true);
        mTextView_goToDashboard.setEnabled(true);
    }

    /**
     * The dialog's only action dismisses it and finishes the activity.
     */
    public void showCameraErrorDialog() {
        //Low level camera error occurred, close the activity
        SweetAlertDialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        alertDialog.setTitleText(getString(R.string.dialog_camera_error_title));
        alertDialog.setConfirmText(getString(R.string.dialog_camera_error_close));
        alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                finish();
            }
        }).show();
    }

    /**
     * Shows a loading dialog and saves the file to the gallery; the callback then changes the same
     * dialog in place to a success or an error state.
     */
    public void saveRecordedVideo(File recordedFile) {
        final SweetAlertDialog dialog =
                Utility.getDefaultLoadingDialog(this, getString(R.string.camera_alert_saving));
        dialog.show();
        Utility.saveVideoIntoGallery(this, recordedFile.getPath(), new FileSavingCallback() {
            @Override public void onSavingSuccess() {
                Log.d("CameraActivity", "onSavingSuccess()");
                dialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                dialog.setTitleText(getString(R.string.camera_alert_success));
                dialog.setConfirmText(getString(R.string.camera_alert_close));
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();

                        /* viene passato il trackID della sessione appena salvata */
                        Intent i = new Intent(CameraActivity.this, SessionDetailActivity.class);
                        i.putExtra("save_type", true);
                        i.putExtra("track_id", TrackManager.sharedInstance().getTempTrack().getId());
                        startActivity(i);
                        mShowingDashboardActivity = true;
                        closeActivity();
                    }
                });
                //remove all files into temporary folder
                Service.getInstance().getStorage().deleteTemporaryFileVideos();
            }

            @Override public void onSavingFailure() {
                Log.d("CameraActivity", "onSavingFailure()");
                dialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                dialog.setTitleText(getString(R.string.camera_alert_error));
                dialog.setConfirmText(getString(R.string.camera_alert_close));
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        // After a failed save the user goes back to the dashboard instead of to
                        // session details.
                        goToDashboard();
                    }
                });

                Service.getInstance().getStorage().deleteTemporaryFileVideos();
            }
        });
    }

    public void goToDashboard() {
        mShowingDashboardActivity = true;
        closeActivity();
    }

    //region Interface

    public interface FileSavingCallback {
        public void onSavingSuccess();

        public void onSavingFailure();
    }

    /**
     * Back handler whose boolean result reports whether it handled the press.
     */
    public interface OnBackPressedListener {
        public boolean doBack();
    }

    //endregion

    /* runnable per l'aggiornamento della velocità letta dal GPS */
    private Runnable mGpsSpeedUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            /* imposta la nuova velocità nell'oggetto TempTrackPoint */
            double value = Utility.conversionValueSpeed(
                    (long) mLocationManager.getAverageSpeed());
            TrackManager.sharedInstance().getTempTrackPoint().setSpeed((long) value);
            if (mDashboardSpeedView != null) {
                mDashboardSpeedView.refreshData((float) value);
            }

            // Reposts every 100 ms; onPause and switchReadSpeedFromGPS remove it from the handler.
            mGpsSpeedUpdateHandler.postDelayed(this, 100);
        }
    };
}
