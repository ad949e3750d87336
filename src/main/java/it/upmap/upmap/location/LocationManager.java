/*
 * Tracks the device's GPS position through process-wide static state and exposes the latest fix
 * and a smoothed speed. init creates the singleton and a LocationProvider once. The provider's
 * constructor stores the system location service in the shared mLocationManager field and
 * registers for GPS updates, and each update overwrites mCurrentLocation and its timestamp.
 * startTrackingPosition and stopTrackingPosition replace or tear down that provider.
 */
package it.upmap.upmap.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class LocationManager {

	private final static String TAG = LocationManager.class.getSimpleName();

	/**
	 * Must be set before a LocationProvider is built, since its constructor and permission checks
	 * read it.
	 */
	private static Context mContext = null;
	private static LocationManager mLocationManagerInstance = null;
	private static LocationProvider mLocationProvider = null;
	private static android.location.LocationManager mLocationManager = null;

	private static Location mCurrentLocation = null;
	/**
	 * Created on the first speed request.
	 */
	private FifoQueue mSpeedValues = null;
	private static Date mCurrentLocationDate = null;

	/**
	 * GPS updates arrive at most every 100 ms, with no minimum distance between them.
	 */
	private static final int GPS_UPDATE_MIN_TIME = 100; // in millisecondi
	private static final int GPS_UPDATE_MIN_DISTANCE = 0; // in metri
	
	public static void init(Context context){
		// Later calls are ignored, including the context they pass.
		if(mLocationManagerInstance == null){
			mLocationManagerInstance = new LocationManager();
			mContext = context;
            mLocationProvider = new LocationProvider();
		}
	}

	public static LocationManager getLocationManagerInstance(){
		return mLocationManagerInstance;
	}

	/**
	 * Returns null while no manager is held or GPS is off, even if a fix is stored.
	 */
	public Location getCurrentLocation(){
		if(mLocationManager != null){
			if(mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
				return mCurrentLocation;
			}
		}
		return null;
	}

	private Date getCurrentLocationDate() {
		if(mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
			return mCurrentLocationDate;
		return null;
	}

	/**
	 * Each call pushes the current fix's speed, so the average covers the last three calls, not
	 * the last three fixes. For example, 5, 5, 8 m/s average to 6, times 3.6 gives 21.6 km/h. With
	 * no location it returns 0.0.
	 */
	public double getAverageSpeed() {
		Location location = getCurrentLocation();
		double speed = 0.0;
		if(location != null) {
			Log.d("SPEED", "Current location speed = " + location.getSpeed());
			if (mSpeedValues == null)
				mSpeedValues = new FifoQueue();
			mSpeedValues.put(location.getSpeed());
			speed = mSpeedValues.getAverageSpeed() * 3.6;
		}
		return speed;
	}

    public static void startTrackingPosition(Context context){
        Log.d(TAG, "startTrackingPosition()");
		// A provider that is already running is stopped first, so only one listener stays registered.
		stopTrackingPosition();
		mContext = context;
		mLocationProvider = new LocationProvider();
    }

    public static void stopTrackingPosition(){
        Log.d(TAG, "stopTrackingPosition()");
        if(mLocationProvider != null){
            mLocationProvider.stopLocation();
            mLocationProvider = null;
        }
    }

	private static class LocationProvider implements LocationListener {

		public LocationProvider(){
			// Sets the shared manager before requesting, since requestLocation does nothing while
			// it is null.
			LocationManager.mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			requestLocation();
		}

		public void stopLocation(){
			Log.d(TAG, "stopLocation()");
			if(mLocationManager != null){
				// controllare permessi già granted
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					mLocationManager.removeUpdates(this);
					mLocationManager = null;
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged()");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled()");
			// Registers again with the same interval and refreshes the last known fix.
			requestLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled()");
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged()");
			mCurrentLocation = location;
			updateCurrentLocationDate();
		}

		//Request Location
		private void requestLocation() {
			Log.d(TAG, "requestLocation()");
			if (mLocationManager != null) {
				if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "GPS permission granted");
					mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, GPS_UPDATE_MIN_TIME, GPS_UPDATE_MIN_DISTANCE, this);
					// May be null when GPS has no cached fix; the date is updated anyway.
					mCurrentLocation = mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					updateCurrentLocationDate();
				}
				else {
					Log.d(TAG, "GPS not available");
				}

			} else {
				Log.d(TAG, "GPS not available");
			}
		}

	}

	private static void updateCurrentLocationDate() {
		// Records the device clock time when the fix arrived, not the fix's own time.
		mCurrentLocationDate = Calendar.getInstance().getTime();
		Log.d(TAG, "Current location date updated : " + mCurrentLocationDate);
	}

}
