/*
 * Shows a live camera preview through the legacy android.hardware.Camera API and can take a photo
 * or record a video. Construction opens a camera, back-facing first, to read the supported preview
 * sizes. onMeasure then picks the closest size and sets the view's height from its aspect ratio,
 * and surfaceChanged reopens the camera and starts the preview. captureMode chooses photo
 * parameters (1) or video parameters (any other value) in startPreview. Recording hands the
 * unlocked camera to a MediaRecorder until stopRecording or loss of the surface, after which the
 * camera is reopened.
 */
package com.elvalio.itelmobiledialer.customview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build.VERSION;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import java.util.List;

import app.logging.AppLogger;

public class CameraPreview extends SurfaceView implements Callback {

    private final int MODE_PHOTO = 1;
    private final int MODE_VIDEO = 2;
    private Camera camera;
    /**
     * Refreshed from CamcorderProfile.get, using cameraId and quality, in video previews and in
     * prepareRecorder.
     */
    private CamcorderProfile camcorderProfile;
    private Context context;
    /**
     * Set by onMeasure and read by startPreview in photo mode, so measuring must happen before the
     * preview starts in that mode.
     */
    private Size optimalPreviewSize;
    private List<Size> supportedPreviewSizes;
    private SurfaceHolder surfaceHolder;
    /**
     * startPreview treats 1 as photo and every other value as video; surfaceDestroyed checks for 2
     * specifically.
     */
    int captureMode = 1;
    /**
     * -1 means no camera has been chosen yet; openCamera then picks one, and the id is kept for
     * later reopens and switches.
     */
    public int cameraId = -1;
    /**
     * True between a successful startRecording and stopRecording; while it is set, switchCamera
     * does nothing.
     */
    public boolean recording = false;
    private boolean initialized = false;
    MediaRecorder mediaRecorder = null;
    /**
     * Quality level passed to CamcorderProfile.get; 0 equals CamcorderProfile.QUALITY_LOW.
     */
    int quality = 0;

    public CameraPreview(Context context) {
        super(context);
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        // Older Android versions require push buffers for a camera preview surface.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Opened here, before the surface exists, so the supported preview sizes can be read for
        // onMeasure; getParameters is called on the result directly, so construction needs a
        // camera that opens.
        openCamera();
        this.supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        for (Size size : this.supportedPreviewSizes) {
            AppLogger.warn(size.width + "/" + size.height);
        }
    }

    public CameraPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        openCamera();
        this.supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        for (Size size : this.supportedPreviewSizes) {
            AppLogger.warn(size.width + "/" + size.height);
        }
    }

    public CameraPreview(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
        this.surfaceHolder = getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        openCamera();
        this.supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        for (Size size : this.supportedPreviewSizes) {
            AppLogger.warn(size.width + "/" + size.height);
        }
    }

    /**
     * Reopens the camera so startPreview applies the new mode's sizes and hints; if the open
     * fails, it is logged and no preview runs.
     */
    public void setCaptureMode(int i) {
        this.captureMode = i;
        releaseCamera();
        initCamera();
    }

    public final void takePicture(PictureCallback pictureCallback) {
        // The shutter and raw callbacks are null, so only the JPEG data reaches the caller's
        // callback.
        this.camera.takePicture(null, null, pictureCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AppLogger.debug("surfaceDestroyed");
        // An active recording is ended first; releaseRecorder reopens the camera, and
        // releaseCamera below then closes it again because the surface is gone.
        if (this.captureMode == 2 && this.recording) {
            releaseRecorder();
            this.recording = false;
        }
        releaseCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AppLogger.debug("surfaceChanged()");
        // openCamera releases whatever camera is already held, so every size change restarts the
        // preview from a fresh open.
        initCamera();
        setZOrderOnTop(false);
        setZOrderMediaOverlay(false);
        AppLogger.warn("surfaceChanged => w=" + width + ", h=" + height);
        this.surfaceHolder = holder;
        if (this.surfaceHolder.getSurface() == null) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int resolvedWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int resolvedHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (this.supportedPreviewSizes != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Calling getOptimalPreviewSize with width=");
            sb.append(resolvedWidth);
            sb.append(",height=");
            sb.append(resolvedHeight);
            AppLogger.debug(sb.toString());
            this.optimalPreviewSize = getOptimalPreviewSize(this.supportedPreviewSizes, resolvedWidth, resolvedHeight);
            AppLogger.info("optimalPreviewSize : " + this.optimalPreviewSize.width + " x " + this.optimalPreviewSize.height);
            // Height follows the width scaled by the preview's long/short side ratio
            setMeasuredDimension(resolvedWidth, (int) (((float) resolvedWidth) * (((float) (this.optimalPreviewSize.height >= this.optimalPreviewSize.width ? this.optimalPreviewSize.height : this.optimalPreviewSize.width)) / ((float) (this.optimalPreviewSize.height >= this.optimalPreviewSize.width ? this.optimalPreviewSize.width : this.optimalPreviewSize.height)))));
            return;
        }
        AppLogger.warn("mSupportedPreviewSizes is null");
        throw new NullPointerException("mSupportedPreviewSizes is null");
    }

    public final void restart() {
        // A full close and reopen of the same cameraId, not just a restart of the preview.
        releaseCamera();
        initCamera();
    }

    private boolean openCamera() {
        // Any camera already held is stopped and released first, so reopening never keeps the
        // earlier instance.
        if (this.camera != null) {
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
        try {
            // In CameraInfo, facing 0 is back and 1 is front, so the back camera wins when both
            // exist; with neither, the open below is still attempted, and any exception is caught
            // and returned as false.
            if (this.cameraId == -1) {
                if (hasCamera(0)) {
                    this.cameraId = findCameraId(0);
                } else if (hasCamera(1)) {
                    this.cameraId = findCameraId(1);
                } else {
                    AppLogger.warn("No camera available");
                }
            }
            this.camera = Camera.open(this.cameraId);
            return this.camera != null;
        } catch (Exception e) {
            AppLogger.logError(e, "Can't open camera with id " + this.cameraId);
            AppLogger.logException(e);
            return false;
        }
    }

    private void initCamera() {
        if (openCamera()) {
            startPreview();
        } else {
            AppLogger.warn("Failed to init camera!");
        }
    }

    /**
     * hasCamera(f) is true exactly when findCameraId(f) returns an index; both stop at the first
     * camera with that facing.
     */
    private static boolean hasCamera(int facing) {
        CameraInfo cameraInfo = new CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == facing) {
                return true;
            }
        }
        return false;
    }

    private static int findCameraId(int facing) {
        CameraInfo cameraInfo = new CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == facing) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Synchronized so that two calls cannot interleave stopping, reconfiguring and starting the
     * same camera.
     */
    private synchronized void startPreview() {
        try {
            int cameraDisplayOrientation = getCameraDisplayOrientation();
            this.camera.stopPreview();
            this.camera.setDisplayOrientation(cameraDisplayOrientation);
            Parameters parameters = this.camera.getParameters();
            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(this.cameraId, cameraInfo);
            // The JPEG rotation is mirrored for the front camera: a display orientation of 90
            // gives 270 there and stays 90 for the back camera.
            parameters.setRotation(cameraInfo.facing == 1 ? (360 - cameraDisplayOrientation) % 360 : cameraDisplayOrientation);
            if (this.captureMode == 1) {
                // Photo mode reads optimalPreviewSize, so onMeasure must have run first; otherwise
                // the exception is caught below and no preview starts.
                parameters.setPreviewSize(this.optimalPreviewSize.width, this.optimalPreviewSize.height);
                Size choosePictureSize = choosePictureSize(parameters);
                parameters.setPictureSize(choosePictureSize.width, choosePictureSize.height);
            } else {
                this.camcorderProfile = CamcorderProfile.get(this.cameraId, this.quality);
                // Video previews use the recording profile's frame size, so the preview matches
                // the recorded frames.
                parameters.setPreviewSize(this.camcorderProfile.videoFrameWidth, this.camcorderProfile.videoFrameHeight);
                if (VERSION.SDK_INT >= 14) {
                    parameters.setRecordingHint(true);
                }
            }
            this.camera.setParameters(parameters);
            this.camera.setPreviewDisplay(this.surfaceHolder);
            // unlock followed by reconnect gives up and then retakes the camera lock for this
            // process before the preview starts.
            this.camera.unlock();
            this.camera.reconnect();
            this.camera.startPreview();
        } catch (Exception e) {
            AppLogger.logException(e);
            AppLogger.logError(e, "Can't start camera preview due to IOException");
        }
    }

    public final void switchCamera() {
        try {
            if (this.recording) {
                return;
            }
            releaseCamera();
            // Toggles between camera indices 0 and 1, not between facings; a failed open is caught
            // and logged, and cameraId keeps the new value.
            this.cameraId = this.cameraId == 0 ? 1 : 0;
            this.camera = Camera.open(this.cameraId);
            if (this.camera != null) {
                startPreview();
            } else {
                AppLogger.warn("CAMERA switching falied! Camera NULL");
            }
        } catch (Exception e) {
            AppLogger.warn("CAMERA switching falied!");
            AppLogger.logException(e);
        }
    }

    public final void releaseCamera() {
        // Does nothing when no camera is held, so it can be called more than once.
        if (this.camera != null) {
            AppLogger.verbose("releasing Camera");
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    private static Size getOptimalPreviewSize(List<Size> list, int width, int height) {
        // The view's height-over-width ratio is compared with each size's height over width.
        double targetRatio = ((double) height) / ((double) width);
        if (list == null) {
            return null;
        }
        Size size = null;
        double minFallbackDiff = Double.MAX_VALUE;
        double minDiff = Double.MAX_VALUE;
        // Prefer sizes whose aspect ratio is within 0.1 of the target, closest in height
        for (Size candidate : list) {
            // For example, a target of 1920 x 1080 gives 0.5625: 1280 x 720 and 1920 x 1080 both
            // match, and 1920 x 1080 wins with a height gap of 0, while 640 x 480 (0.75) is
            // excluded; the strict comparison keeps the first of equal gaps.
            if (!(Math.abs((((double) candidate.height) / ((double) candidate.width)) - targetRatio) > 0.1d) && Math.abs(candidate.height - height) < minDiff) {
                size = candidate;
                minDiff = Math.abs(candidate.height - height);
            }
        }
        // When no size is near the ratio, the closest height is taken regardless of shape; an
        // empty list returns null.
        if (size == null) {
            for (Size candidate : list) {
                if (Math.abs(candidate.height - height) < minFallbackDiff) {
                    size = candidate;
                    minFallbackDiff = Math.abs(candidate.height - height);
                }
            }
        }
        return size;
    }

    private static Size choosePictureSize(Parameters parameters) {
        return pickPictureSize(parameters.getSupportedPictureSizes());
    }

    // Largest 4:3 size up to 1280 wide, else the first supported size
    private static Size pickPictureSize(List<Size> list) {
        Size size = null;
        for (Size candidate : list) {
            // Integer division makes the 4:3 test approximate: 1280 x 960 gives 320 and 320 and
            // passes, while 1280 x 720 gives 320 and 240 and fails.
            boolean ratioMatches = candidate.width / 4 == candidate.height / 3;
            boolean isLarger = size == null || candidate.width > size.width;
            boolean withinLimit = candidate.width <= 1280;
            if (ratioMatches && withinLimit && isLarger) {
                size = candidate;
            }
        }
        return size == null ? list.get(0) : size;
    }

    private void prepareRecorder(String str) {
        AppLogger.info("in prepareRecorder function");
        this.mediaRecorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder.setCamera can use it; releaseRecorder
        // locks it again.
        this.camera.unlock();
        this.mediaRecorder.setCamera(this.camera);
        // Sources are set before setProfile, and the output file and preview before prepare, as
        // the MediaRecorder state machine requires.
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        this.camcorderProfile = CamcorderProfile.get(this.cameraId, this.quality);
        this.mediaRecorder.setProfile(this.camcorderProfile);
        this.mediaRecorder.setOutputFile(str);
        this.mediaRecorder.setPreviewDisplay(this.surfaceHolder.getSurface());
        int cameraDisplayOrientation = getCameraDisplayOrientation();
        AppLogger.info("rotaiton : " + String.valueOf(cameraDisplayOrientation));
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(this.cameraId, cameraInfo);
        if (cameraInfo.facing == 1) {
            // The front camera's hint gets 180 added, so a display orientation of 90 becomes 270.
            cameraDisplayOrientation = (cameraDisplayOrientation + 180) % 360;
        }
        this.mediaRecorder.setOrientationHint(cameraDisplayOrientation);
        // Prepare failures are logged and the recorder is released.
        try {
            // After a failed prepare, releaseRecorder leaves mediaRecorder null, which is how
            // startRecording detects the failure.
            this.mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            AppLogger.logException(e);
            releaseRecorder();
        } catch (Exception e) {
            AppLogger.logException(e);
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        // Only acts when a recorder exists, so stopRecording and surfaceDestroyed can both call
        // it.
        if (this.mediaRecorder != null) {
            try {
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                if (this.camera != null) {
                    this.camera.stopPreview();
                    // lock takes the camera back from the recorder before it is released.
                    this.camera.lock();
                    this.camera.release();
                    this.camera = null;
                }
                // The same cameraId is reopened and the preview restarted, so the view keeps
                // showing a preview after recording.
                this.camera = Camera.open(this.cameraId);
                if (this.camera != null) {
                    startPreview();
                } else {
                    AppLogger.warn("camera is null");
                }
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    public final void startRecording(String str) {
        prepareRecorder(str);
        if (this.mediaRecorder == null) {
            return;
        }
        // The flag is set only after prepare has succeeded.
        this.recording = true;
        this.mediaRecorder.start();
        AppLogger.info("Recording started! Filepath: " + String.valueOf(str));
    }

    public final void stopRecording() {
        if (this.recording) {
            try {
                // stop can throw when the recording holds no data; the recorder is released in
                // either case.
                this.mediaRecorder.stop();
                AppLogger.info("Recording stopped!");
                releaseRecorder();
                // releaseRecorder has already restarted the preview; this call runs it once more
                // with the same settings.
                startPreview();
            } catch (Exception e) {
                AppLogger.logException(e);
                releaseRecorder();
            }
        }
        // Cleared whether or not a recording was active and whether or not stopping succeeded.
        this.recording = false;
    }

    private int getCameraDisplayOrientation() {
        CameraInfo cameraInfo = new CameraInfo();
        Camera.getCameraInfo(this.cameraId, cameraInfo);
        int degrees = 90;
        // The context must be an Activity for this cast; display rotations 0 to 3 map to 0, 90,
        // 180 and 270 degrees.
        switch (((Activity) this.context).getWindowManager().getDefaultDisplay().getRotation()) {
            case 1:
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (cameraInfo.facing == 1) {
            // Front cameras are mirrored: orientation 270 at rotation 0 gives (360 - 270) % 360 =
            // 90; back cameras subtract instead, so orientation 90 at rotation 90 gives 0.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }
}
