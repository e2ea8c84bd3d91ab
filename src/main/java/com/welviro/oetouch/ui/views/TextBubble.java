/*
 * Shows a short text in a popup bubble with an arrow pointing at an anchor view. The constructor
 * inflates the layout, injects the arrow and text views, and sets up a focusable PopupWindow that
 * closes on outside touches or on any finger lift inside it. showRelativeTo picks one arrow and
 * measures the layout into a MeasureInfo. It then computes the bubble's screen position, shifts
 * the arrow's margin toward the anchor's center, and shows the popup. Dismissals reach the single
 * listener through the popup's dismiss listener, or directly when dismiss() is called while
 * nothing is showing.
 */
package com.welviro.oetouch.ui.views;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public class TextBubble implements View.OnTouchListener {
    @UIOutlet(viewId = R.id.down_arrow)
    private ImageView downArrowView;
    @UIOutlet(viewId = R.id.right_arrow)
    private ImageView rightArrowView;
    @UIOutlet(viewId = R.id.bubble_text)
    private TextView bubbleText;

    /**
     * May stay null, in which case dismissals go unreported.
     */
    private OnTextBubbleDismissedListener onDismissListner;
    private PopupWindow popup;
    private Context context;
    private View mainView;

    @SuppressLint("InflateParams")
    public TextBubble(Context context, String text) {
        this.context = context;

        mainView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_text_bubble, null);
        // Fills the @UIOutlet fields from mainView by their view ids. bubbleText is used on the
        // next lines, so this must come first.
        UIUtils.injectViews(mainView, this);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bubbleText.setText(text);

        popup = new PopupWindow(context);
        popup.setContentView(mainView);
        popup.setWindowLayoutMode(WRAP_CONTENT, WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // Every touch inside the popup passes through onTouch before reaching the content.
        popup.setTouchInterceptor(this);
        // Any dismissal of the popup, including outside touches and back, tells the listener.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != onDismissListner)
                    onDismissListner.onTextBubbleDismissed(TextBubble.this);
            }
        });

        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
    }

    public void showRelativeTo(View anchorView, RelativePosition location) {
        // choose which arrow to show based on the requested position
        MeasureInfo mi = new MeasureInfo();
        // Any value other than Above, null included, gets the right arrow and the side placement
        // below.
        if (location == RelativePosition.Above) {
            mi.arrowView = downArrowView;
            downArrowView.setVisibility(View.VISIBLE);
            rightArrowView.setVisibility(View.GONE);
        } else {
            mi.arrowView = rightArrowView;
            downArrowView.setVisibility(View.GONE);
            rightArrowView.setVisibility(View.VISIBLE);
        }

        // measure the arrow and the bubble
        mainView.measure(WRAP_CONTENT, WRAP_CONTENT);

        // These are screen coordinates, which matches showAtLocation with NO_GRAVITY.
        int[] anchorPos = new int[2];
        anchorView.getLocationOnScreen(anchorPos);
        Point screenSize = DisplayUtil.getScreenSize(context);

        mi.anchorRect = new Rect(
                anchorPos[0], anchorPos[1],
                anchorPos[0] + anchorView.getWidth(),
                anchorPos[1] + anchorView.getHeight());
        // The sizes are read after measure(), so they reflect which arrow was just made visible.
        mi.bubbleWidth = mainView.getMeasuredWidth();
        mi.bubbleHeight = mainView.getMeasuredHeight();
        mi.arrowWidth = mi.arrowView.getMeasuredWidth();
        mi.arrowHeight = mi.arrowView.getMeasuredHeight();
        mi.screenWidth = screenSize.x;
        mi.screenHeight = screenSize.y;
        // An 8dp gap is kept from the screen edges and between the arrow and the bubble's ends.
        mi.dp8 = DisplayUtil.dpToPx(8, context);

        // calculate the location point to pass to the popup
        Point p;
        if (location == RelativePosition.Above)
            p = calcPositionAbove(anchorView, mi);
        else
            p = calcPositionToRightOf(anchorView, mi);

        // finally, we can show it
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, p.x, p.y);
    }

    /**
     * When the popup is showing, its own dismiss listener notifies the listener, so returning here
     * avoids a second notification. When it is not showing, the listener is told directly, so
     * dismissing a hidden bubble still reports once.
     */
    public void dismiss() {
        if (null != popup && popup.isShowing()) {
            // The popup's own dismiss listener tells onDismissListner.
            popup.dismiss();
            return;
        }

        if (null != onDismissListner)
            onDismissListner.onTextBubbleDismissed(this);
    }

    public void setOnDismissListner(OnTextBubbleDismissedListener onDismissListner) {
        this.onDismissListner = onDismissListner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only a finger lift dismisses, and it is consumed. Other actions return false and pass on
        // to the popup content.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Example: anchor left 500, top 300, height 40; bubble 200x100; dp8 16; screen height 1000. x
     * = max(16, 500-200) = 300, so the bubble's right edge meets the anchor's left edge. y =
     * max(16, 300-30) = 270, then min(884, 270) = 270, which centres the bubble on the anchor
     * vertically. x is not clamped to the screen width.
     */
    private Point calcPositionToRightOf(View anchorView, MeasureInfo mi) {
        Point bubblePos = new Point();
        bubblePos.x = Math.max(
                mi.dp8,
                mi.anchorRect.left - mi.bubbleWidth);
        bubblePos.y = Math.max(
                mi.dp8,
                mi.anchorRect.top - (mi.bubbleHeight - mi.anchorRect.height()) / 2);
        bubblePos.y = Math.min(
                mi.screenHeight - mi.bubbleHeight - mi.dp8,
                bubblePos.y);

        // Move the arrow to the correct position, if necessary
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mi.arrowView.getLayoutParams();
        // The margin is measured from the bubble's top. With a 20px arrow it is 320-10-270 = 40,
        // kept inside [16, 64], so the arrow stays 8dp from both ends even when screen clamping
        // has moved the bubble off-centre.
        int arrowTopMargin = mi.anchorRect.centerY() - mi.arrowHeight / 2 - bubblePos.y;
        arrowTopMargin = Math.max(mi.dp8, arrowTopMargin);
        arrowTopMargin = Math.min(mi.bubbleHeight - mi.arrowHeight - mi.dp8, arrowTopMargin);
        // This writes into the arrow's existing layout params, which must be MarginLayoutParams or
        // the cast above throws.
        lp.topMargin = arrowTopMargin;

        return bubblePos;
    }

    /**
     * Centres the bubble horizontally on the anchor and sets its bottom edge on the anchor's top
     * edge, or 8dp from the screen top if there is no room above. The min is applied after the
     * max, so on a screen narrower than the bubble plus 8dp, x can fall below 8dp. Example: anchor
     * left 40, width 60; bubble width 300; dp8 16. x = max(16, -80) = 16.
     */
    private Point calcPositionAbove(View anchorView, MeasureInfo mi) {
        Point bubblePos = new Point();
        bubblePos.x = Math.max(
                mi.dp8,
                mi.anchorRect.left - (mi.bubbleWidth - mi.anchorRect.width()) / 2);
        bubblePos.x = Math.min(
                mi.screenWidth - mi.bubbleWidth - mi.dp8,
                bubblePos.x);
        bubblePos.y = Math.max(
                mi.dp8,
                mi.anchorRect.top - mi.bubbleHeight);

        // Move the arrow to the correct position, if necessary
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mi.arrowView.getLayoutParams();
        // Continuing the example with a 20px arrow: 70-10-16 = 44, kept inside [16, 264]. The
        // arrow therefore moves left to stay over the anchor.
        int arrowLeftMargin = mi.anchorRect.centerX() - mi.arrowWidth / 2 - bubblePos.x;
        arrowLeftMargin = Math.max(mi.dp8, arrowLeftMargin);
        arrowLeftMargin = Math.min(mi.bubbleWidth - mi.arrowWidth - mi.dp8, arrowLeftMargin);
        lp.leftMargin = arrowLeftMargin;

        return bubblePos;
    }

    public interface OnTextBubbleDismissedListener {
        void onTextBubbleDismissed(TextBubble textBubble);
    }

    public enum RelativePosition {
        Above,
        ToRightOf
    }

    /**
     * Holds the values gathered once in showRelativeTo and handed to the position calculators. All
     * values are pixels, and anchorRect is in screen coordinates.
     */
    private static class MeasureInfo {
        public Rect anchorRect;
        public int bubbleWidth;
        public int bubbleHeight;
        public int arrowWidth;
        public int arrowHeight;
        public int screenWidth;
        public int screenHeight;
        public int dp8;
        public ImageView arrowView;
    }
}
