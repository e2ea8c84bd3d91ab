/*
 * Tests BarcodeCaptureActivity in landscape with Robolectric's camera shadow. A back camera is
 * registered, the preview surface's creation is fired by hand, and synthetic NV21 frames are
 * pushed through the camera's preview callback after autofocus is reported. The result arrives
 * later than the callback, so the tests sleep and drain the main looper until the activity
 * finishes or the attempts run out. Camera info added to ShadowCamera is static, which is why
 * tearDown clears it after every test.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.usgsainc.oetouch.R;
import com.welviro.oetouch.barcode.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BarcodeCaptureActivityTest {
    private static final int PREVIEW_WIDTH = 640;   // ShadowCamera's default preview size
    private static final int PREVIEW_HEIGHT = 480;

    @After
    public void tearDown() {
        // Without this, a camera registered by one test would still be there for the no-camera
        // test.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void code128InCameraFrameIsReturnedToCaller() throws Exception {
        // The camera must be registered before the activity is built, because the activity looks
        // for it as it opens.
        addBackCamera();
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        createSurface(activity);

        // The opened Camera sits in the private cameraManager field, and reflection reaches it
        // because the activity exposes neither.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraManager"), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // the camera focuses ("auto" mode) before the first frame is taken
        assertTrue(shadowCamera.hasRequestedAutoFocus());
        // Autofocus is reported as successful first; the frame passed next is the one the
        // activity's preview callback gets.
        shadowCamera.invokeAutoFocusCallback(true, camera);
        shadowCamera.invokePreviewCallback(frameWithCode128("OET-4711"));

        ShadowActivity shadowActivity = shadowOf(activity);
        // Tries at most 500 times with 10 ms sleeps, about five seconds. Each pass drains the main
        // looper so that posted result messages can run and finish the activity.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowActivity.getResultCode());
        BarcodeResult result = BarcodeResult.fromIntent(shadowActivity.getResultIntent());
        assertEquals("OET-4711", result.getText());
        // Finishing with the result also releases the camera.
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void withoutCameraTheNoCameraMessageShowsAndNothingIsReturned() {
        // No camera is registered, so opening one fails; the activity shows a message and stays
        // open.
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        createSurface(activity);

        TextView top = activity.findViewById(R.id.topMessage);
        assertEquals(activity.getString(R.string.barcode_no_camera), top.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void blankFrameIsRetriedWithTheNextFrame() throws Exception {
        addBackCamera();
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        createSurface(activity);
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraManager"), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        shadowCamera.invokeAutoFocusCallback(true, camera);

        // An NV21 frame takes 640 × 480 luminance bytes plus half that again for chroma: 460,800
        // bytes. All 0xff is plain white, with no bars to find.
        byte[] blank = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        Arrays.fill(blank, (byte) 0xff);
        shadowCamera.invokePreviewCallback(blank);
        // a frame without a barcode makes the handler ask for another one; frames the camera
        // delivers before that request are dropped, so the barcode frame is offered until read
        byte[] barcode = frameWithCode128("4711");
        // A barcode frame is offered on each pass until the activity finishes, because frames that
        // arrive before the handler asks again are dropped.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (!activity.isFinishing()) {
                shadowCamera.invokePreviewCallback(barcode);
            }
        }
        assertEquals("4711", BarcodeResult.fromIntent(shadowOf(activity).getResultIntent()).getText());
    }

    /**
     * The package manager must report a camera feature, and ShadowCamera needs a back-facing
     * CameraInfo at id 0, before the activity can open a camera.
     */
    private static void addBackCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The system creating the preview surface: every callback registered on its holder is told. */
    private static void createSurface(BarcodeCaptureActivity activity) {
        SurfaceView preview = activity.findViewById(R.id.previewView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        assertNotNull(holder);
        // Loops over a copy, so a callback that adds or removes holder callbacks can't break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** An NV21 preview frame whose luminance plane shows a Code 128 barcode in its middle. */
    private static byte[] frameWithCode128(String text) throws Exception {
        // Width 0 and height 1 ask the writer for its smallest matrix: one row, one column per
        // module.
        BitMatrix bars = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 0, 1);
        int scale = 2;
        // Centres the doubled bars. A 100-module row becomes 200 pixels and starts at (640 - 200)
        // / 2 = 220.
        int left = (PREVIEW_WIDTH - bars.getWidth() * scale) / 2;
        byte[] frame = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // The same bars are drawn on every luminance row, so any scan line through the frame
        // crosses the code. The chroma bytes keep their fill.
        for (int y = 0; y < PREVIEW_HEIGHT; y++) {
            for (int x = 0; x < bars.getWidth() * scale; x++) {
                if (bars.get(x / scale, 0)) {
                    // A set module becomes luminance 0 at row y, column left + x; the other pixels
                    // stay white.
                    frame[y * PREVIEW_WIDTH + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
