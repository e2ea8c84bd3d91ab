/*
 * Owns the device camera for barcode scanning: openDriver opens a camera of the requested facing,
 * computes an on-screen framing rectangle and its equivalent in preview-frame coordinates, and
 * picks a focus mode. After startPreview, each requestPreviewFrame call delivers one preview frame
 * to the given handler as a FrameData message with what 1, first running an autofocus cycle when
 * focus is in auto or macro mode and more than 2 seconds have passed since the last one. The
 * handler is dropped after that one frame, so the caller must request every frame again.
 * stopPreview and closeDriver undo these steps, and openDriver always closes first.
 */
package com.welviro.oetouch.barcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.welviro.oetouch.formatting.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraManager implements Camera.AutoFocusCallback, Camera.PreviewCallback {

    private static final String logTag = CameraManager.class.getSimpleName();
    private Context context;
    private Camera camera;
    // preview frame size
    private Camera.Size previewSize;

    /**
     * Framing rectangle in screen pixels, read by ViewfinderView through getFramingRect; it stays
     * null until a driver has been opened.
     */
    private Rect framingRect;
    // this rect is the scaled framing rect to the previewsize
    private Rect framingRectInPreview;
    /**
     * True only after startPreview succeeded; it gates frame requests and the teardown in
     * stopPreview.
     */
    private boolean previewing;

    // auto focus a la barcode scanner ability
    private boolean autoFocus;
    /**
     * Milliseconds of the last autofocus start; setAutoFocusMode resets it to 0 so the first frame
     * request after opening triggers focus.
     */
    private long lastAutoFocusTime;
    /**
     * Target for exactly one frame; it is cleared when a frame is delivered and when the preview
     * stops.
     */
    private Handler previewHandler;

    public CameraManager(Context context) {

        this.context = context;
    }

    public static boolean isCameraAvailable(Context context) {

        boolean cameraFound;
        try {
            // Any exception during detection is reported as no camera; before Gingerbread the
            // count is assumed to be 1.
            cameraFound = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    && getCameraCount() > 0;
        } catch (Exception e) {
            Log.w(logTag, "Error detecting cameras.  Disabling camera features");
            cameraFound = false;
        }

        return cameraFound;
    }

    public boolean hasCamera() {
        return isCameraAvailable(this.context);
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param cameraFacing Camera.CameraInfo.CAMERA_FACING_BACK or FRONT
     * @return success
     */
    public boolean openDriver(int cameraFacing) {

        boolean opened = false;

        // Closing first releases any camera already held before another one is opened.
        closeDriver();
        if (hasCamera()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    camera = openCameraFacing(cameraFacing);
                } else {
                    camera = openLegacyCamera();
                }

                // If this throws, closeDriver below sets camera to null, so the method reports
                // false.
                setDesiredCameraParameters();

            } catch (Exception e) {
                Log.e(logTag, "Error opening cameara", e);
                closeDriver();
            }

            // openCameraFacing returns null when no cameras are counted, which also gives false
            // without an exception.
            if (camera != null) {
                opened = true;
            }
        }

        return opened;
    }

    public void closeDriver() {

        if (camera != null) {
            stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                Log.w(logTag, "Error releasing camera", e);
            }
            // The field is cleared even when release throws, so later calls treat the driver as
            // closed.
            camera = null;
        }
    }

    public void startPreview(SurfaceHolder holder) {

        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();

                // Set only when both calls above succeed; otherwise frame requests are ignored.
                previewing = true;
            } catch (Exception e) {
                Log.e(logTag, "Error starting camera preview", e);
            }
        }
    }

    public void stopPreview() {

        if (previewing) {
            previewing = false;
            // Dropping the handler stops a frame already in flight from being forwarded to a
            // decoder.
            previewHandler = null;

            if (camera != null) {
                // autoFocus is only called when this flag is set, so only then can there be a
                // focus cycle to cancel.
                if (autoFocus) {
                    try {
                        camera.cancelAutoFocus();
                    } catch (Exception e) {
                        Log.w(logTag, "Exception while canceling auto-focus", e);
                    }
                }

                camera.stopPreview();
            }
        }
    }

    public void requestPreviewFrame(Handler previewHandler) {

        // Requests made while not previewing are dropped and no frame is delivered.
        if (previewing) {

            this.previewHandler = previewHandler;

            long curTime = System.currentTimeMillis();

            // With lastAutoFocusTime 7,500 and curTime 10,000 the gap of 2,500 exceeds 2,000, so
            // focus runs and onAutoFocus later arms the one-shot callback; a request at 11,000
            // sees a gap of 1,000 and arms it directly. Either branch leads to one onPreviewFrame
            // call.
            if (autoFocus && (curTime - lastAutoFocusTime) > 2000) {
                lastAutoFocusTime = curTime;
                camera.autoFocus(this);
            } else {
                // we have a preview frame available
                camera.setOneShotPreviewCallback(this);
            }
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // previewSize is null only until setDesiredCameraParameters has read the camera
        // parameters.
        if (previewSize != null) {

            if (previewHandler != null) {

                FrameData frameData = new FrameData();

                // populate the bitmap data
                frameData.data = data;
                // Frame dimensions come from the preview size read when the driver opened, and the
                // same framingRectInPreview object is handed out with every frame.
                frameData.width = previewSize.width;
                frameData.height = previewSize.height;
                frameData.frameRect = framingRectInPreview;

                // pass to handler for decode
                Message toDecode = previewHandler.obtainMessage(
                        1, frameData);
                // what 1 is the decode request that DecodeThread's handler acts on.
                toDecode.sendToTarget();

                // Clearing the handler limits delivery to one frame per request.
                previewHandler = null;
            }
        }
    }

    /**
     * The success flag is ignored, so a frame is captured whether or not focus succeeded.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // initiate preview callback
        this.camera.setOneShotPreviewCallback(this);
    }

    @SuppressWarnings("deprecation")
    private static int getCameraCount() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? sdkCameraCount()
                : legacyCameraCount();
    }

    @SuppressWarnings("deprecation")
    private static int legacyCameraCount() {

        // Before Gingerbread exactly one camera is assumed.
        return 1;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static int sdkCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @SuppressWarnings("deprecation")
    private Camera openLegacyCamera() {
        return Camera.open();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private Camera openCameraFacing(int cameraFacing) {

        // A count of 0 gives null; a negative facing opens the default camera; otherwise the first
        // camera whose facing matches is opened, falling back to the default when none matches.
        Camera camera;
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            Log.w(logTag, "No cameras found");
            camera = null;
        } else if (cameraFacing < 0) {
            camera = Camera.open();
        } else {
            int facingIndex = -1;
            for (int i = 0; i < cameraCount; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == cameraFacing) {
                    facingIndex = i;
                    break;
                }
            }

            if (facingIndex >= 0) {
                return Camera.open(facingIndex);
            } else {
                Log.w(logTag, "No camera found matching requested facing.  Using default camera");
                return Camera.open();
            }
        }

        return camera;
    }

    private void setDesiredCameraParameters() {

        if (camera != null) {
            Camera.Parameters parms = camera.getParameters();
            // The screen size, held as cameraResolution, defines the coordinate space of the
            // framing rectangle.
            Point cameraResolution = DisplayUtil.getScreenSize(this.context);
            previewSize = parms.getPreviewSize();

            // build the framing rect for use on screen.  The frame box is
            // 5/8 of the screen size in each dimension
            int width = cameraResolution.x * 5 / 8;
            int height = cameraResolution.y * 5 / 8;

            // clamp to 240..600 wide and 240..400 high
            width = Math.min(Math.max(width, 240), 600);
            height = Math.min(Math.max(height, 240), 400);

            // calculate top- and left-offset to center the framing rect
            int leftOffset = (cameraResolution.x - width) / 2;
            int topOffset = (cameraResolution.y - height) / 2;
            Rect framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset
                    + height);

            this.framingRect = framingRect;

            this.framingRectInPreview = new Rect();
            // scale the framing rect to preview coordinates
            this.framingRectInPreview.left = this.framingRect.left * this.previewSize.width
                    / cameraResolution.x;
            this.framingRectInPreview.right = this.framingRect.right * this.previewSize.width
                    / cameraResolution.x;
            this.framingRectInPreview.top = this.framingRect.top * this.previewSize.height
                    / cameraResolution.y;
            this.framingRectInPreview.bottom = this.framingRect.bottom * this.previewSize.height
                    / cameraResolution.y;

            setAutoFocusMode(parms);
        }
    }

    private void setAutoFocusMode(Camera.Parameters parms) {

        // The first requested mode that the camera supports is applied, and a null supported list
        // counts as empty.
        List<String> requestedFocusModes = getSupportedAutoFocusModes();

        List<String> supportedFocusModes = parms.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            supportedFocusModes = Collections.emptyList();
        }

        String selectedMode = null;

        for (String mode : requestedFocusModes) {
            if (supportedFocusModes.contains(mode)) {
                selectedMode = mode;
                break;
            }
        }

        if (selectedMode != null) {
            parms.setFocusMode(selectedMode);
            // Parameters are written back only when a mode was chosen; otherwise getFocusMode
            // below reports the camera's default.
            camera.setParameters(parms);
        } else {
            Log.w(logTag, "Could not find a suitable auto-focus mode.  Using default");
        }

        String setFocusMode = parms.getFocusMode();
        // Only auto and macro set the flag; continuous and EDOF modes leave it false, so
        // requestPreviewFrame never calls autoFocus for them.
        autoFocus = (Camera.Parameters.FOCUS_MODE_AUTO.equals(setFocusMode)) ||
                Camera.Parameters.FOCUS_MODE_MACRO.equals(setFocusMode);

        lastAutoFocusTime = 0;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private List<String> getSupportedAutoFocusModes() {

        // List order is preference order: continuous picture on Ice Cream Sandwich and later, then
        // auto, macro, EDOF, and continuous video on Gingerbread and later.
        ArrayList<String> requestedFocusModes = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            requestedFocusModes
                    .add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        requestedFocusModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        requestedFocusModes.add(Camera.Parameters.FOCUS_MODE_MACRO);
        requestedFocusModes.add(Camera.Parameters.FOCUS_MODE_EDOF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            requestedFocusModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        return requestedFocusModes;
    }
}
