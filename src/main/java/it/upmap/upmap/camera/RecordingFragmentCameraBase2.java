package it.upmap.upmap.camera;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Surface;

import it.upmap.upmap.core.Service;
import it.upmap.upmap.ui.CameraActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The video recording fragment behind CameraActivity, which adds it under "RECORDING_FRAGMENT_TAG"
 * and drives it with startCapture, stopCapture and switchCamera. A subclass owns the preview and a
 * MediaRecorder (video and audio) for one camera API. Each recording goes to a temporary file in
 * Storage's temporary video folder; once it is finalized it is handed to
 * CameraActivity.saveRecordedVideo, which copies it into the video folder, and the temporary
 * folder is emptied by Storage.deleteTemporaryFileVideos.
 */
public abstract class RecordingFragmentCameraBase2 extends Fragment {

    private static final String TAG = "RecordingFragment";

    /** Free space left on the volume when a recording stops because the storage is full. */
    private static final long STORAGE_RESERVE_BYTES = 50L * 1024 * 1024;

    protected static final int VIDEO_BIT_RATE = 10000000;
    protected static final int VIDEO_FRAME_RATE = 30;
    protected static final int AUDIO_BIT_RATE = 128000;
    protected static final int AUDIO_SAMPLING_RATE = 44100;

    public abstract void startCapture();

    public abstract void stopCapture();

    /** Changes between the back and the front camera (CameraActivity hides it while recording). */
    public abstract void switchCamera();

    /**
     * A new file in the temporary video folder, or null if the folder cannot be made.
     */
    protected File createTemporaryVideoFile() {
        String dirPath = Service.getInstance().getStorage().getDirTemporaryVideo();
        File dir = dirPath != null ? new File(dirPath) : new File(getActivity().getCacheDir(), "temporary_videos");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create the temporary video folder " + dir);
            return null;
        }
        String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".mp4";
        return new File(dir, name);
    }

    /**
     * The size the recording may reach before the recorder stops by itself: the free space of the
     * file's volume less a reserve.
     */
    protected long getMaxFileSize(File file) {
        try {
            long available = new StatFs(file.getParent()).getAvailableBytes() - STORAGE_RESERVE_BYTES;
            return available > 0 ? available : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Rotation of the display in degrees (CameraActivity is landscape). */
    protected int getDisplayRotationDegrees() {
        Activity activity = getActivity();
        if (activity == null) return 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Rotation to record in the video so that it plays upright, from the sensor's orientation and
     * the display's rotation.
     */
    protected int getOrientationHint(int sensorOrientation, boolean frontFacing) {
        int degrees = getDisplayRotationDegrees();
        return frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Listener for a recorder that stops by itself: the storage limit or a recorder error.
     */
    protected void setRecorderListeners(MediaRecorder recorder) {
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRecordingStoppedByItself(true);
                        }
                    });
                }
            }
        });
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(TAG, "MediaRecorder error " + what + "/" + extra);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRecordingStoppedByItself(false);
                    }
                });
            }
        });
    }

    /**
     * The recording ended without stopCapture: the recorder is stopped, the activity's controls
     * go back to idle, and the video is saved if it could be finalized.
     */
    protected abstract void onRecordingStoppedByItself(boolean keepVideo);

    /**
     * Hands a finalized recording to CameraActivity, or reports a camera error if nothing was
     * recorded. While the activity is finishing the recording is dropped.
     */
    protected void onRecordingFinished(File videoFile, boolean finalized) {
        CameraActivity activity = (CameraActivity) getActivity();
        boolean recorded = finalized && videoFile != null && videoFile.isFile() && videoFile.length() > 0;
        if (activity == null || activity.isFinishing()) {
            if (videoFile != null) videoFile.delete();
            return;
        }
        if (recorded) {
            activity.saveRecordedVideo(videoFile);
        } else {
            if (videoFile != null) videoFile.delete();
            activity.showCameraErrorDialog();
        }
    }

    /** The recording stopped by itself: CameraActivity's controls go back to idle. */
    protected void notifyRecordingStopped() {
        CameraActivity activity = (CameraActivity) getActivity();
        if (activity != null && !activity.isFinishing()) activity.updateUIStopCamera();
    }

    protected void showCameraError() {
        CameraActivity activity = (CameraActivity) getActivity();
        if (activity != null && !activity.isFinishing()) activity.showCameraErrorDialog();
    }

    protected void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(runnable);
    }
}
