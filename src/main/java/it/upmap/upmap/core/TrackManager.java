/*
 * Records a ride as a saved Track plus a series of saved TrackPoints, and runs a one-second timer
 * that reports elapsed time to a listener. startTracking creates and saves the Track and starts
 * the timer. Callers fill the point from getTempTrackPoint, and addCurrentTrackPoint folds its
 * speed and angle into the ride's maxima and stores a copy linked to the Track. stopTracking
 * records the start address and duration, stops the timer and notifies the listener. The single
 * shared instance keeps this ride state between calls, alongside lookup, delete and formatting
 * helpers.
 */
package it.upmap.upmap.core;

import android.os.Handler;
import android.os.SystemClock;

import it.upmap.upmap.model.Track;
import it.upmap.upmap.model.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackManager {

    /**
     * Created lazily in sharedInstance with no locking, so every caller works on the same ride
     * state.
     */
    private static TrackManager mTrackManagerInstance = null;

    private OnTrackManagerListener mListener;

    private boolean mIsInTracking = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the instance,
     * and the timer runs on that thread.
     */
    private Handler mHandler = new Handler();

    private long mStartTime = 0L;
    private long mUpdateTime = 0L;
    private long mFinishedTime = 0L;

    private String mStartAddress;
    private String mFinishAddress;

    private Track mTempTrack;
    private TrackPoint mTempTrackPoint;
    private List<TrackPoint> mTempTrackPointList;

    private Long mMaxSpeed = 0L;
    /**
     * Sx keeps the largest positive angle and Rx the most negative; both start at 0, so a ride
     * leaning only one way leaves the other at 0.
     */
    private Double mMaxSxAngle = 0.0;
    private Double mMaxRxAngle = 0.0;

    public static TrackManager sharedInstance() {
        if (mTrackManagerInstance == null) {
            mTrackManagerInstance = new TrackManager();
        }
        return mTrackManagerInstance;
    }

    public void setOnTrackManagerListener(OnTrackManagerListener listener) {
        mListener = listener;
    }

    public void startTracking(Integer userId, String userEmail, String userToken,
                              Integer brandId, String brandName, Integer modelId, String modelName) {
       mStartTime = SystemClock.uptimeMillis();

        // Each ride has its own maxima
        mMaxSpeed = 0L;
        mMaxSxAngle = 0.0;
        mMaxRxAngle = 0.0;

        mTempTrack = new Track();
        // The timestamp is in whole seconds, while the duration set in stopTracking is in
        // milliseconds.
        mTempTrack.setTimestamp(System.currentTimeMillis()/1000);
        mTempTrack.setUserId(userId);
        mTempTrack.setUserName(userEmail);
        mTempTrack.setUserToken(userToken);
        mTempTrack.setBrandId(brandId);
        mTempTrack.setBrandName(brandName);
        mTempTrack.setModelId(modelId);
        mTempTrack.setModelName(modelName);
        mTempTrack.setSpeedUnit(Utility.currentUnitSpeedString());
        mTempTrack.setTempUnit(Utility.currentUnitTempString());
        // Saving here gives the Track the id that addCurrentTrackPoint writes into each point's
        // trackId.
        mTempTrack.save();

        mIsInTracking = true;
        // The first tick comes one second after start; each run then reposts itself.
        mHandler.postDelayed(updateTimerThread, 1000);
    }

    public void stopTracking() {
        // uptimeMillis stops while the device is in deep sleep, so that time is not counted in the
        // duration.
        mFinishedTime = SystemClock.uptimeMillis() - mStartTime;

        mTempTrack.setStartAddress(mStartAddress);
        mTempTrack.setDuration(mFinishedTime);
        mTempTrack.save();

        mIsInTracking = false;
        mHandler.removeCallbacks(updateTimerThread);

        if (mListener != null) {
            mListener.onTrackFinish();
        }
    }

    public boolean isInTracking() {
        return mIsInTracking;
    }

    public void setStartAddress(String address) {
        mStartAddress = address;
    }

    /**
     * Needs a Track from startTracking, since it is updated and saved at once.
     */
    public void setfinishAddress(String address) {
        mFinishAddress = address;

        mTempTrack.setEndAddress(mFinishAddress);
        mTempTrack.save();
    }

    public Track getTempTrack() {
        if (mTempTrack == null) {
            mTempTrack = new Track();
        }
        return mTempTrack;
    }

    public TrackPoint getTempTrackPoint() {
        if (mTempTrackPoint == null) {
            mTempTrackPoint = new TrackPoint();
        }
        return mTempTrackPoint;
    }

    public void addCurrentTrackPoint() {
        // Outside a ride the call does nothing and the pending point is kept.
        if (!mIsInTracking) return;

        // Example: angles of 12.5 and then -8.0 give an Sx of 12.5 and an Rx of -8.0.
        if (mTempTrackPoint.getSpeed() != null && mTempTrackPoint.getSpeed() > mMaxSpeed) {
            mMaxSpeed = mTempTrackPoint.getSpeed();
        }
        if (mTempTrackPoint.getAngle() != null && mTempTrackPoint.getAngle() > mMaxSxAngle) {
            mMaxSxAngle = mTempTrackPoint.getAngle();
        }
        if (mTempTrackPoint.getAngle() != null && mTempTrackPoint.getAngle() < mMaxRxAngle) {
            mMaxRxAngle = mTempTrackPoint.getAngle();
        }
        // The maxima are set only in memory and reach storage on the Track's next save, in
        // stopTracking or setfinishAddress.
        mTempTrack.setMaxSpeed(mMaxSpeed);
        mTempTrack.setMaxSxAngle(mMaxSxAngle);
        mTempTrack.setMaxRxAngle(mMaxRxAngle);

        TrackPoint trackPoint = new TrackPoint();
        // A copy is stored, tied to the ride's id, so the pending point can be reset below.
        trackPoint = (TrackPoint) Utility.deepClone(mTempTrackPoint);
        trackPoint.setTrackId(mTempTrack.getId());
        trackPoint.save();

        // The next getTempTrackPoint then starts a fresh point; it must be called before each
        // addCurrentTrackPoint, which reads the point without a null check.
        mTempTrackPoint = null;
    }

    public List<TrackPoint> getTempTrackPointList() {
        if (mTempTrackPointList == null) {
            mTempTrackPointList = new ArrayList<TrackPoint>();
        }
        // Reloads from storage on each call, replacing the list created above.
        mTempTrackPointList = TrackPoint.find(TrackPoint.class, "track_id = ?", mTempTrack.getId().toString());
        return mTempTrackPointList;
    }

    public Track getTrackFromId(Long trackId) {
        return Track.findById(Track.class, trackId);
    }

    public List<TrackPoint> getTrackPointsFromTrack(Long trackId) {
        return TrackPoint.find(TrackPoint.class, "track_id = ?", trackId.toString());
    }

    public void deleteTrackById(Long trackId) {
        // The points go first, so no stored point is left pointing at a deleted Track id.
        TrackPoint.deleteAll(TrackPoint.class, " track_id = ?", trackId.toString());
        Track.deleteAll(Track.class, " id = ?", trackId.toString());
    }

    public String getTrackDuration(Track track) {
        String duration = "";
        if (track.getDuration() != null) {
            // Example: a duration of 3725000 ms gives 3725 s, so hour is 1, min is 2 and second
            // is 5.
            int second = (int) (track.getDuration() / 1000L);
            int min = (second / 60);
            int hour = (min / 60);
            min = min % 60;
            second = second % 60;

            duration = String.format(Locale.ENGLISH,"%02d h  %02d m  %02d s", hour, min, second);
        }
        return duration;
    }

    public boolean isAvailableSpace() {
        // A new ride fits only while fewer than five Tracks are stored.
        return (Track.listAll(Track.class).size() < 5);
    }

    // Reports the elapsed tracking time to the listener once per second
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            mUpdateTime = SystemClock.uptimeMillis() - mStartTime;

            // Example: 3725000 ms gives 3725 s, so hours is 1, mins is 2 and secs is 5.
            int secs = (int) (mUpdateTime / 1000);
            int mins = secs / 60 % 60;
            int hours = secs / 3600;

            secs = secs % 60;

            if (mListener != null) {
                mListener.onUpdateTime(hours, mins, secs);
            }
            // Reposting keeps the ticks going until stopTracking removes this callback.
            mHandler.postDelayed(this, 1000);
        }
    };

    public interface OnTrackManagerListener {
        void onUpdateTime(int hour, int min, int second);
        void onTrackFinish();
    }

}
