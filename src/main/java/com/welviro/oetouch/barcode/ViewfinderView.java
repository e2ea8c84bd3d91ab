/*
 * Draws the scanning overlay over the camera preview: a mask color over everything outside the
 * CameraManager's framing rectangle, a 3-pixel box around it and a 1-pixel laser line across its
 * middle. Nothing is drawn until setCameraManager has been called and that manager has a framing
 * rectangle, which it gets when its driver opens. The rectangle's screen coordinates are used
 * directly as canvas coordinates.
 */
package com.welviro.oetouch.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.usgsainc.oetouch.R;

public class ViewfinderView extends View {

    private final int maskColor;
    private final Paint paint;
    private final int laserColor;
    private final int boxColor;

    private CameraManager cameraManager;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colors are resolved once from resources when the view is built.
        maskColor = ContextCompat.getColor(context, R.color.viewfinder_mask);
        laserColor = ContextCompat.getColor(context, R.color.viewfinder_laser);
        boxColor = ContextCompat.getColor(context, R.color.viewfinder_box);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setCameraManager(CameraManager cameraManager) {

        this.cameraManager = cameraManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // don't draw anything if there is no camera manager
        if (cameraManager == null) {
            return;
        }

        Rect frame = cameraManager.getFramingRect();
        if (frame == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Four bands cover the outside: a full-width top band, left and right bands beside the
        // frame, and a full-width bottom band; the +1 starts the right and bottom bands one pixel
        // past the frame, so for the frame 240,760 to 840,1160 the side bands run to y 1161 and
        // the right band starts at x 841.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(boxColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawRect(frame, paint);

        // draw laser
        paint.setColor(laserColor);
        paint.setStrokeWidth(1);
        // For that frame the line sits at 400 / 2 + 760 = 960 and runs from x 252 to 828, inset 12
        // pixels at each end.
        int y = frame.height() / 2 + frame.top;
        canvas.drawLine(frame.left + 12, y, frame.right - 12, y, paint);
    }
}
