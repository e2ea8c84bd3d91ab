/*
 * Runs a camera preview that scans for a barcode and returns the first result to the caller. The
 * activity listens for its preview surface; once a surface exists and the device is in landscape,
 * the camera is opened and CaptureHandler starts decoding. onBarcodeResult beeps, stops scanning
 * and finishes with the result intent. pauseScanning stops decoding, closes the camera and
 * unregisters the surface callback, so onResume must register it again.
 */
package com.welviro.oetouch.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.welviro.oetouch.barcode.BarcodeResult;
import com.welviro.oetouch.barcode.BeepPlayer;
import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.oetouch.barcode.CaptureHandler;
import com.welviro.oetouch.barcode.ViewfinderView;
import com.welviro.oetouch.managers.SessionTimeoutManager;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

/**
 * Activity that performs barcode capturing.
 *
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements
        SurfaceHolder.Callback, CaptureHandler.ResultListener {

    @UIOutlet(viewId = R.id.viewfinderView)
    private ViewfinderView viewfinderView;
    @UIOutlet(viewId = R.id.previewView)
    private SurfaceView previewView;
    @UIOutlet(viewId = R.id.topMessage)
    private TextView topMessage;
    @UIOutlet(viewId = R.id.bottomMessage)
    private TextView bottomMessage;

    private CameraManager cameraManager;
    private CaptureHandler captureHandler;
    private BeepPlayer beepManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_capture);

        // Wire up UI
        UIUtils.injectViews(this);
        // Runs after injectViews, since it reads previewView, and registers this activity for
        // surface events.
        setupPreview();

        // Setup camera
        cameraManager = new CameraManager(this);
        viewfinderView.setCameraManager(cameraManager);

        captureHandler = new CaptureHandler(this);

        beepManager = new BeepPlayer(this);
    }

    @Override
    protected void onPause() {
        // The camera is released before the activity pauses, so it is not held while the activity
        // is paused.
        pauseScanning();

        super.onPause();

        SessionTimeoutManager.pauseSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SurfaceHolder holder = previewView.getHolder();
        holder.addCallback(this);
        // When the surface survived the pause it is already valid and surfaceCreated will not fire
        // again, so it is called directly to restart the camera.
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            surfaceCreated(holder);
        }

        SessionTimeoutManager.resumeSession(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        SessionTimeoutManager.checkSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // In portrait the camera is not started, so no preview or scanning happens in that
        // orientation.
        if (UIUtils.isLandscape(this)) {
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // do nothing
    }

    @Override
    public void onBarcodeResult(BarcodeResult result) {
        beepManager.play();
        // Decoding and the camera are stopped before the result is set and the activity finishes.
        pauseScanning();

        setResult(RESULT_OK, result.toIntent());

        finish();
    }

    private void setupPreview() {
        SurfaceHolder holder = previewView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void startCamera(SurfaceHolder holder) {
        // If the camera cannot be opened, no preview starts; instead the top message explains the
        // problem and the bottom message is cleared.
        if (cameraManager.openDriver(0)) {
            captureHandler.startPreview(cameraManager, holder);
        } else {
            showNoCamera();
        }
    }

    private void pauseScanning() {
        captureHandler.stopDecoding();
        cameraManager.closeDriver();

        previewView.getHolder().removeCallback(this);
    }

    private void showNoCamera() {
        Resources res = getResources();
        topMessage.setText(res.getString(R.string.barcode_no_camera));
        bottomMessage.setText("");
    }

}
