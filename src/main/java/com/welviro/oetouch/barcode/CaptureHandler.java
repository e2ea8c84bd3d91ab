/*
 * Drives the scan loop on the thread that created it, between CameraManager and a DecodeThread.
 * startPreview starts a fresh decode thread and the preview, then requests a frame for that
 * thread's handler. The decode thread answers with what 2 when a frame held no barcode, which
 * requests the next frame, or with what 8 and a ZXing Result, which goes to the listener as a
 * BarcodeResult; no frame is requested after a result, so the loop ends there.
 */
package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

public class CaptureHandler extends Handler {

    private static final String logTag = CaptureHandler.class.getSimpleName();
    private CameraManager cameraManager;
    private ResultListener resultListener;
    private DecodeThread decodeThread;

    public CaptureHandler(ResultListener listener) {

        this.resultListener = listener;
        decodeThread = null;
    }

    public void startPreview(CameraManager cameraManager, SurfaceHolder holder) {

        // Stopping first ensures only one decode thread runs at a time.
        stopDecoding();
        decodeThread = new DecodeThread(this);
        decodeThread.start();

        this.cameraManager = cameraManager;
        this.cameraManager.startPreview(holder);

        // getHandler blocks until the new thread has created its handler, so the request always
        // has a target.
        requestNextFrame();
    }

    public void stopDecoding() {

        if (decodeThread != null) {

            cameraManager.stopPreview();
            // what 4 makes the decode handler stop and quit its looper.
            Message quit = decodeThread.getHandler().obtainMessage(4);
            quit.sendToTarget();
            try {
                // Wait at most half a second
                decodeThread.join(500L);
            } catch (Exception e1) {
                Log.w(logTag, "Timed out waiting on decodeThread to stop", e1);
            }

            decodeThread = null;

            // Be absolutely sure we don't send any queued up messages
            this.removeMessages(8);
            this.removeMessages(2);
        }
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 2:
                requestNextFrame();
                break;
            case 8:
                Result rawResult = (Result) message.obj;

                // notify the listener of the result
                if (resultListener != null) {
                    // With no listener the result is dropped.
                    resultListener.onBarcodeResult(new BarcodeResult(rawResult.getText()));
                }
                break;
        }
    }

    private void requestNextFrame() {

        cameraManager.requestPreviewFrame(decodeThread.getHandler());
    }

    public interface ResultListener {
        void onBarcodeResult(BarcodeResult barcodeResult);
    }
}
