/*
 * Records video with the legacy Camera and MediaRecorder and shows the preview on a SurfaceView.
 * The preview needs both an opened camera and a created surface, which arrive in either order, so
 * openCamera and surfaceCreated each start it only when the other's state is ready. startCapture
 * unlocks the camera and hands it to a new MediaRecorder, and releaseRecorder locks it again.
 * Every path that ends a recording goes through finishRecording, which clears mIsRecording, frees
 * the recorder and passes the file to onRecordingFinished.
 */
package it.upmap.upmap.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import it.upmap.upmap.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Video recording with the legacy camera API (android.hardware.Camera and MediaRecorder), used
 * when no camera supports more than the LIMITED Camera2 level. The camera is opened in onResume
 * and released in onPause; a recording still running at onPause is stopped and kept.
 */
public class RecordingFragmentCamera extends RecordingFragmentCameraBase2 implements SurfaceHolder.Callback {

    private static final String TAG = "RecordingFragmentCamera";

    private SurfaceHolder mSurfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera and startCapture read it to
     * decide whether the surface can be used.
     */
    private boolean mSurfaceReady = false;

    /**
     * Wanted lens direction; switchCamera toggles it and openCamera searches for a camera with it.
     */
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Stays -1 until the first openCamera, then holds the index of the camera opened, also used
     * for the CamcorderProfile lookup.
     */
    private int mCameraId = -1;
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    private boolean mIsRecording = false;

    public RecordingFragmentCamera() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_camera, container, false);
        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.surfaceView_cameraPreview);
        mSurfaceHolder = surfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        // The recording is finished before releaseCamera, so the recorder is stopped and relocks
        // the camera while mCamera still exists.
        if (mIsRecording) {
            finishRecording(true);
            notifyRecordingStopped();
        }
        releaseCamera();
        super.onPause();
    }

    @Override
    public void startCapture() {
        // Calls made while already recording are ignored.
        if (mIsRecording) return;
        if (mCamera == null) {
            showCameraError();
            return;
        }
        mVideoFile = createTemporaryVideoFile();
        if (mVideoFile == null) {
            showCameraError();
            return;
        }

        mMediaRecorder = new MediaRecorder();
        try {
            // The camera must be unlocked before setCamera so MediaRecorder can use it;
            // releaseRecorder locks it again, including on the failure path below.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            // Sources must be set before the profile or output format, and encoders after the
            // format; setProfile sets format, encoders, sizes and rates in one call.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_HIGH)) {
                mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            } else {
                // Used only when no QUALITY_HIGH profile exists; a null size leaves the recorder's
                // default size in place.
                Camera.Size size = chooseVideoSize();
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
                mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
                if (size != null) mMediaRecorder.setVideoSize(size.width, size.height);
                mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mMediaRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
                mMediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.setOrientationHint(getOrientationHint(mCameraInfo.orientation,
                    mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT));
            long maxFileSize = getMaxFileSize(mVideoFile);
            // A result of zero or less sets no size limit.
            if (maxFileSize > 0) mMediaRecorder.setMaxFileSize(maxFileSize);
            // Without a created surface the recording runs with no preview display attached.
            if (mSurfaceReady && mSurfaceHolder.getSurface() != null) {
                mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            }
            setRecorderListeners(mMediaRecorder);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mIsRecording = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start the recording", e);
            releaseRecorder();
            mVideoFile.delete();
            mVideoFile = null;
            showCameraError();
        }
    }

    @Override
    public void stopCapture() {
        // Unlike onPause and onRecordingStoppedByItself, this does not call
        // notifyRecordingStopped.
        if (mIsRecording) finishRecording(true);
    }

    @Override
    protected void onRecordingStoppedByItself(boolean keepVideo) {
        if (!mIsRecording) return;
        finishRecording(keepVideo);
        notifyRecordingStopped();
    }

    @Override
    public void switchCamera() {
        // Switching is ignored while recording or when fewer than two cameras exist.
        if (mIsRecording || Camera.getNumberOfCameras() < 2) return;
        mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        releaseCamera();
        openCamera();
    }

    /**
     * Stops the recorder and hands the file on; keepVideo false drops it and reports the error.
     */
    private void finishRecording(boolean keepVideo) {
        boolean finalized = false;
        try {
            mMediaRecorder.stop();
            // finalized is true only when stop succeeded and the caller asked to keep the video.
            finalized = keepVideo;
        } catch (RuntimeException e) {
            // stop() fails when no valid data was recorded; the file is then unusable.
            Log.e(TAG, "Cannot finalize the recording", e);
        }
        // The flag and the file field are cleared before onRecordingFinished, so the callback sees
        // no active recording and this class no longer refers to the file.
        mIsRecording = false;
        releaseRecorder();
        File videoFile = mVideoFile;
        mVideoFile = null;
        onRecordingFinished(videoFile, finalized);
    }

    private void openCamera() {
        if (mCamera != null) return;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            showCameraError();
            return;
        }
        // Falls back to camera 0 if none matches mFacing; mCameraInfo is then read for the camera
        // actually used, so its facing may differ from mFacing.
        mCameraId = 0;
        mCameraInfo = new Camera.CameraInfo();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                mCameraId = id;
                break;
            }
        }
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot open camera " + mCameraId, e);
            mCamera = null;
            showCameraError();
            return;
        }

        int degrees = getDisplayRotationDegrees();
        // Front cameras are mirrored, hence the different formula: front, orientation 270, display
        // 90 gives (360 - 0) % 360 = 0; back, orientation 90, display 0 gives 90.
        int displayOrientation = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (mCameraInfo.orientation + degrees) % 360) % 360
                : (mCameraInfo.orientation - degrees + 360) % 360;
        mCamera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous video focus is set only when the camera lists it.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        parameters.setRecordingHint(true);
        mCamera.setParameters(parameters);

        // If the surface does not exist yet, surfaceCreated starts the preview later.
        if (mSurfaceReady) startPreview();
    }

    private void startPreview() {
        if (mCamera == null) return;
        try {
            // A failure is logged and reported, but the camera stays open.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot start the preview", e);
            showCameraError();
        }
    }

    /** The largest video size up to Full HD that the camera offers. */
    private Camera.Size chooseVideoSize() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        // getSupportedVideoSizes returns null when the camera has no separate video sizes, so the
        // preview sizes stand in.
        if (sizes == null) sizes = parameters.getSupportedPreviewSizes();
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // For 3840x2160, 1920x1080 and 1280x720 the first is skipped and 1920x1080 wins by
                // area; null is returned when nothing fits.
                if (size.width <= 1920 && size.height <= 1080
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
        }
        return best;
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            // Locking returns the camera from the recorder so preview and later recordings can use
            // it.
            if (mCamera != null) mCamera.lock();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // While recording the preview is left running because the recorder is using the camera.
        if (mCamera != null && !mIsRecording) mCamera.stopPreview();
    }
}
