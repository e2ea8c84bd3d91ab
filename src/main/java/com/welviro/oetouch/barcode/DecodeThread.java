/*
 * Runs barcode decoding on its own looper thread. run creates a DecodeHandler bound to that looper
 * and then releases a latch, so getHandler blocks callers until the handler exists. The handler
 * decodes FrameData messages (what 1) by cropping the frame to the framing rectangle and reading
 * it with ZXing for a fixed set of 1D formats, replying to the result handler with what 8 and the
 * Result on success or what 2 otherwise. what 4 stops it and quits the looper, after which further
 * messages are ignored.
 */
package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

class DecodeThread extends Thread {

    public static final String logTag = DecodeThread.class.getSimpleName();
    private Handler resultHandler;
    private Handler decodeHandler;
    /**
     * Counted down once by run after decodeHandler is assigned.
     */
    private final CountDownLatch handlerReady;

    public DecodeThread(Handler handler) {
        resultHandler = handler;
        handlerReady = new CountDownLatch(1);
    }

    public Handler getHandler() {
        try {
            // If the wait is interrupted the method returns whatever decodeHandler holds, which
            // may still be null.
            handlerReady.await();
        } catch (Exception e) {
            Log.w(logTag, "Error waiting for Decode Handler to initialize", e);
        }

        return decodeHandler;
    }

    @Override
    public void run() {

        // The looper must exist before the handler is built, since a Handler binds to the current
        // thread's looper.
        Looper.prepare();

        decodeHandler = new DecodeHandler(resultHandler);

        // let anyone using this know the thread is ready and waiting
        handlerReady.countDown();

        // no need for results handler now that the decode handler is set up
        resultHandler = null;

        // Blocks processing messages until the handler quits the looper on what 4.
        Looper.loop();
    }

    private static class DecodeHandler extends Handler {

        private Handler resultHandler;
        private MultiFormatReader reader;
        /**
         * Turned off by what 4 so messages still queued behind the quit are ignored.
         */
        private boolean running;

        public DecodeHandler(Handler handler) {

            resultHandler = handler;
            running = true;

            // init MultiFormatReader
            EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // Hints are set once here and reused for every frame through decodeWithState.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, getDecodeFormats());
            reader = new MultiFormatReader();
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {

            if (running) {
                switch (msg.what) {
                    case 1:
                        decode((FrameData) msg.obj);
                        break;
                    case 4:
                        running = false;
                        Looper looper = Looper.myLooper();
                        if (looper != null) {
                            looper.quit();
                        }
                        break;
                }
            }
        }

        private Collection<BarcodeFormat> getDecodeFormats() {

            // Set up formats to decode.  basically just 1D
            return EnumSet.of(BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR);
        }

        private void decode(FrameData frame) {

            // Only the luminance bytes are read, cropped to the framing rectangle in preview
            // coordinates; in the CameraManager example a 1280 x 720 frame is cropped to 711 x 150
            // at 284,285, with the final false meaning no horizontal flip.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.data, frame.width, frame.height,
                    frame.frameRect.left, frame.frameRect.top, frame.frameRect.width(),
                    frame.frameRect.height(), false);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            // test results
            Result rawResult = null;
            try {
                // Any exception, including the one ZXing throws when no barcode is found, leaves
                // rawResult null and counts as no result.
                rawResult = reader.decodeWithState(bitmap);
            } catch (Exception e) {
                // ignored; treated as no result
            } finally {
                // The reader is reset after every attempt so no state carries over to the next
                // frame.
                reader.reset();
            }

            if (rawResult != null) {
                // The reply is posted to CaptureHandler, so the result is handled on its thread
                // rather than this one.
                Message msg = resultHandler.obtainMessage(8, rawResult);
                msg.sendToTarget();
            } else {
                Message msg = resultHandler.obtainMessage(2);
                msg.sendToTarget();
            }
        }
    }
}
