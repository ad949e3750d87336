package it.upmap.upmap.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Pitch and roll of the phone from the rotation-vector sensor, for a phone held upright in front of
 * the rider (screen facing the rider) in the activity's current display rotation. The roll is the
 * motorcycle's lean angle: positive to one side, negative to the other. Values are in degrees and
 * are delivered on the main thread.
 */
public class Orientation implements SensorEventListener {
    private static final String TAG = Orientation.class.getSimpleName();

    // about 60 samples a second
    private static final int SENSOR_DELAY_MICROS = 16 * 1000;

    public interface Listener {
        void onOrientationChanged(float pitch, float roll);
    }

    private final WindowManager mWindowManager;
    private final SensorManager mSensorManager;
    private final Sensor mRotationSensor;

    private Listener mListener;

    public Orientation(Activity activity) {
        mWindowManager = activity.getWindowManager();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mRotationSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
    }

    public void startListening(Listener listener) {
        if (mListener == listener) {
            return;
        }
        mListener = listener;
        if (mRotationSensor == null) {
            Log.w(TAG, "Rotation vector sensor not available; no orientation will be reported");
            return;
        }
        mSensorManager.registerListener(this, mRotationSensor, SENSOR_DELAY_MICROS);
    }

    public void stopListening() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        mListener = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null || event.sensor != mRotationSensor) {
            return;
        }
        updateOrientation(event.values);
    }

    private void updateOrientation(float[] rotationVector) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        // Device axes that stand for the world's X and Y in the current display rotation, with the
        // screen upright.
        final int worldAxisForDeviceAxisX;
        final int worldAxisForDeviceAxisY;
        switch (mWindowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
                worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
                worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
                worldAxisForDeviceAxisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                worldAxisForDeviceAxisX = SensorManager.AXIS_X;
                worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
                break;
        }

        float[] adjustedRotationMatrix = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisForDeviceAxisX,
                worldAxisForDeviceAxisY, adjustedRotationMatrix);

        // azimuth, pitch, roll in radians
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);

        float pitch = (float) Math.toDegrees(orientation[1]);
        float roll = (float) Math.toDegrees(orientation[2]);

        mListener.onOrientationChanged(pitch, roll);
    }
}
