/*
 * Records video with the Camera2 API, with camera callbacks on a background HandlerThread that
 * lives from onResume to onPause. openCamera picks a camera and sizes and opens it asynchronously;
 * the preview session starts once both the device is open and the TextureView is available,
 * whichever comes last triggering startPreview. A recording replaces the preview session with one
 * feeding the MediaRecorder's surface and the preview, and the recorder starts only after that
 * session is configured. finishRecording closes the session and recorder, after which stopCapture
 * and onRecordingStoppedByItself restart the preview session.
 */
package it.upmap.upmap.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import it.upmap.upmap.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Video recording with the Camera2 API, used when a camera supports more than the LIMITED level.
 * The preview runs in a TextureView; a recording adds the MediaRecorder's surface to a new capture
 * session. The camera is opened in onResume and closed in onPause; a recording still running at
 * onPause is stopped and kept.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordingFragmentCamera2 extends RecordingFragmentCameraBase2 {

    private static final String TAG = "RecordingFragmentCam2";

    private TextureView mTextureView;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * A LENS_FACING constant toggled by switchCamera and matched by openCamera.
     */
    private int mFacing = CameraCharacteristics.LENS_FACING_BACK;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Set by openCamera from the chosen camera; 0 when the camera reports no sensor orientation.
     */
    private int mSensorOrientation;
    private boolean mFrontFacing;
    /**
     * Both sizes are null when the camera has no stream configuration map; mVideoSize is also null
     * when no size fits within 1920x1080.
     */
    private Size mVideoSize;
    private Size mPreviewSize;

    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * Set before the recording session is configured, so its callbacks can tell whether the
     * recording was stopped in the meantime.
     */
    private boolean mIsRecording = false;

    public RecordingFragmentCamera2() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recording_camera2, container, false);
        mTextureView = (TextureView) view.findViewById(R.id.textureView_cameraPreview);
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new background thread is started on each resume because onPause quits the previous
        // one.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        openCamera();
    }

    @Override
    public void onPause() {
        // finishRecording must run before closeCamera, since closeCamera releases the recorder
        // without stopping it.
        if (mIsRecording) {
            finishRecording(true);
            notifyRecordingStopped();
        }
        closeCamera();
        // quitSafely lets messages already queued on the background thread run before it ends.
        mBackgroundThread.quitSafely();
        mBackgroundThread = null;
        mBackgroundHandler = null;
        super.onPause();
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // One of the two triggers for the preview; startPreview returns at once if the device
            // is not open yet.
            startPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // This runs on the background handler, so startPreview is posted to the UI thread
            // where the TextureView and recording fields are otherwise used.
            mCameraDevice = camera;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPreview();
                }
            });
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            // The field is cleared only if it still refers to this device, so a device opened
            // later by switchCamera is not dropped.
            if (mCameraDevice == camera) mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            camera.close();
            if (mCameraDevice == camera) mCameraDevice = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An error during a recording ends it and discards the file; otherwise only
                    // the error is shown.
                    if (mIsRecording) onRecordingStoppedByItself(false);
                    else showCameraError();
                }
            });
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            String[] cameraIds = manager.getCameraIdList();
            for (String id : cameraIds) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Takes the first camera with the wanted facing, else the first in the list;
                // cameraId stays null only when the list is empty.
                if (facing != null && facing == mFacing) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null && cameraIds.length > 0) cameraId = cameraIds[0];
            if (cameraId == null) {
                showCameraError();
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            mSensorOrientation = sensorOrientation != null ? sensorOrientation : 0;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Read from the camera actually chosen, so it can differ from mFacing after the
            // fallback.
            mFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Video sizes come from MediaRecorder outputs and the preview size is matched to the
            // chosen video size.
            mVideoSize = map != null ? chooseVideoSize(map.getOutputSizes(MediaRecorder.class)) : null;
            mPreviewSize = map != null ? choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), mVideoSize) : null;
            // Opening is asynchronous; mStateCallback receives the device on the background
            // handler.
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot open the camera", e);
            showCameraError();
        }
    }

    private void closeCamera() {
        // The session is closed before its device, and the recorder is released last.
        closeSession();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        releaseRecorder();
    }

    private void closeSession() {
        if (mCaptureSession != null) {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    private Surface previewSurface() {
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        if (texture == null) return null;
        // Sets the buffer size so the preview stream uses the chosen preview size.
        if (mPreviewSize != null) texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        return new Surface(texture);
    }

    private void startPreview() {
        // The preview is not started during a recording because the recording session already
        // includes the preview surface.
        if (mCameraDevice == null || mIsRecording || mTextureView == null || !mTextureView.isAvailable()) return;
        // Any earlier session is closed before a new preview session is requested.
        closeSession();
        try {
            final Surface surface = previewSurface();
            if (surface == null) return;
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed while the session was being configured, in
                    // which case the session is not used.
                    if (mCameraDevice == null) return;
                    mCaptureSession = session;
                    repeat(builder);
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCameraError();
                        }
                    });
                }
            }, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot start the preview", e);
            showCameraError();
        }
    }

    private void repeat(CaptureRequest.Builder builder) {
        // Both preview and record requests pass through here with automatic 3A control.
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        try {
            // No capture listener is given, so no per-frame results are delivered.
            mCaptureSession.setRepeatingRequest(builder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot repeat the capture request", e);
        }
    }

    @Override
    public void startCapture() {
        if (mIsRecording) return;
        if (mCameraDevice == null) {
            showCameraError();
            return;
        }
        mVideoFile = createTemporaryVideoFile();
        if (mVideoFile == null) {
            showCameraError();
            return;
        }
        // The preview session is closed before the recording session is built in its place.
        closeSession();
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // With a SURFACE source the recorder's input surface exists only after prepare, so it
            // is fetched after the prepare call.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            if (mVideoSize != null) mMediaRecorder.setVideoSize(mVideoSize.getWidth(), mVideoSize.getHeight());
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncodingBitRate(AUDIO_BIT_RATE);
            mMediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOrientationHint(getOrientationHint(mSensorOrientation, mFrontFacing));
            long maxFileSize = getMaxFileSize(mVideoFile);
            if (maxFileSize > 0) mMediaRecorder.setMaxFileSize(maxFileSize);
            setRecorderListeners(mMediaRecorder);
            mMediaRecorder.prepare();

            // The builder is kept final so the session callback can issue it as the repeating
            // request.
            final CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface recorderSurface = mMediaRecorder.getSurface();
            builder.addTarget(recorderSurface);
            List<Surface> surfaces = new java.util.ArrayList<>();
            surfaces.add(recorderSurface);
            Surface preview = previewSurface();
            if (preview != null) {
                builder.addTarget(preview);
                surfaces.add(preview);
            }
            // Set before the session exists so a stop or error during configuration finds a
            // recording in progress.
            mIsRecording = true;
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mCaptureSession = session;
                    repeat(builder);
                    // The recorder starts only after frames are requested; the recheck skips it if
                    // the recording was ended while this was queued.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsRecording || mMediaRecorder == null) return;
                            try {
                                mMediaRecorder.start();
                            } catch (RuntimeException e) {
                                Log.e(TAG, "Cannot start the recorder", e);
                                // A failed start ends the recording and discards the file.
                                onRecordingStoppedByItself(false);
                            }
                        }
                    });
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsRecording) onRecordingStoppedByItself(false);
                        }
                    });
                }
            }, mBackgroundHandler);
        } catch (IOException | CameraAccessException | RuntimeException e) {
            Log.e(TAG, "Cannot start the recording", e);
            mIsRecording = false;
            releaseRecorder();
            mVideoFile.delete();
            mVideoFile = null;
            showCameraError();
            startPreview();
        }
    }

    @Override
    public void stopCapture() {
        if (mIsRecording) {
            finishRecording(true);
            // The preview is restarted because finishRecording closed the recording session.
            startPreview();
        }
    }

    @Override
    protected void onRecordingStoppedByItself(boolean keepVideo) {
        if (!mIsRecording) return;
        finishRecording(keepVideo);
        notifyRecordingStopped();
        startPreview();
    }

    @Override
    public void switchCamera() {
        // No camera count is checked; if no camera has the new facing, openCamera falls back to
        // the first camera.
        if (mIsRecording) return;
        mFacing = mFacing == CameraCharacteristics.LENS_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        closeCamera();
        openCamera();
    }

    /**
     * Stops the recorder and hands the file on; keepVideo false drops it and reports the error.
     */
    private void finishRecording(boolean keepVideo) {
        boolean finalized = false;
        // Clearing the flag first stops a queued start in startCapture, and closing the session
        // stops frames reaching the recorder surface before stop.
        mIsRecording = false;
        closeSession();
        try {
            mMediaRecorder.stop();
            finalized = keepVideo;
        } catch (RuntimeException e) {
            // stop() fails when no valid data was recorded; the file is then unusable.
            Log.e(TAG, "Cannot finalize the recording", e);
        }
        releaseRecorder();
        File videoFile = mVideoFile;
        mVideoFile = null;
        onRecordingFinished(videoFile, finalized);
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /** The largest 16:9 size up to Full HD, else the largest up to Full HD. */
    private static Size chooseVideoSize(Size[] choices) {
        if (choices == null) return null;
        Size best = null, bestWide = null;
        for (Size size : choices) {
            // Sizes above Full HD in either dimension are skipped.
            if (size.getWidth() > 1920 || size.getHeight() > 1080) continue;
            // Areas are computed as long so large sizes cannot overflow int.
            long area = (long) size.getWidth() * size.getHeight();
            if (best == null || area > (long) best.getWidth() * best.getHeight()) best = size;
            // Exact 16:9 test by cross-multiplying: 1280x720 gives 11520 on both sides, while
            // 1440x1080 gives 12960 against 17280 and is not counted.
            if (size.getWidth() * 9 == size.getHeight() * 16
                    && (bestWide == null || area > (long) bestWide.getWidth() * bestWide.getHeight())) bestWide = size;
        }
        // For 1440x1080 and 1280x720 the largest overall is 1440x1080, but 1280x720 is returned
        // because a 16:9 size is preferred.
        return bestWide != null ? bestWide : best;
    }

    /** A preview size with the video's aspect ratio, up to the video's size. */
    private static Size choosePreviewSize(Size[] choices, Size videoSize) {
        // Returns the video size unchanged, possibly null, when there is nothing to compare.
        if (choices == null || videoSize == null) return videoSize;
        Size best = null;
        for (Size size : choices) {
            // Cross-multiplied ratio test: for video 1920x1080, 1280x720 gives 1382400 on both
            // sides and is kept if not wider than 1920; the widest match wins.
            if ((long) size.getWidth() * videoSize.getHeight() == (long) size.getHeight() * videoSize.getWidth()
                    && size.getWidth() <= videoSize.getWidth()
                    && (best == null || size.getWidth() > best.getWidth())) best = size;
        }
        // Falls back to the video size when no preview size has the same ratio.
        return best != null ? best : videoSize;
    }
}
