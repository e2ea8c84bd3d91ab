/*
 * Shows an image over a caption, one child for each role, each centered horizontally. Children
 * take a role from StatusLayoutParams.statusViewPos: 0 is the image and 1 is the caption. After
 * inflation, onFinishInflate keeps one child per role and creates any role that is still missing.
 * onMeasure measures the caption first and then the image in the height that is left. onLayout
 * passes the measured sizes to ContentLayoutState.measure and then picks one of three vertical
 * placements, using a line at 60% of the content height. The setters change a child only when it
 * is an ImageView or TextView.
 */
package com.welviro.sdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.usgsainc.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ContentStatusView extends ViewGroup {

    /**
     * Per-child params that carry the child's role (0 image, 1 caption; onFinishInflate gives no
     * role to any other value) and a gravity that onLayout passes to Gravity.apply when it places
     * the child in its computed rectangle.
     */
    public static class StatusLayoutParams extends MarginLayoutParams {

        public int gravity = Gravity.START | Gravity.TOP;
        public int statusViewPos = 1; // caption by default

        public StatusLayoutParams(int w, int h) {
            super(w, h);
        }

        /**
         * The argument is typed ViewGroup.LayoutParams, so only width and height are copied;
         * gravity and statusViewPos keep their field defaults.
         */
        public StatusLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public StatusLayoutParams(Context ctx, AttributeSet attrs) {
            super(ctx, attrs);

            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ContentStatusViewLP);
            // The fallback of 1 matches the field default, so an XML child without
            // layout_statusViewPos becomes a caption candidate.
            statusViewPos = a.getInt(R.styleable.ContentStatusViewLP_layout_statusViewPos, 1);
            // Reads android:layout_gravity and keeps START|TOP when it is absent.
            gravity = a.getInt(R.styleable.ContentStatusViewLP_android_layout_gravity, gravity);
            a.recycle();
        }
    }

    /**
     * The one child with the image role; onMeasure and onLayout handle only this child and
     * captionView, so a child with any other role is never measured or placed.
     */
    private View imageView;
    private View captionView;

    /**
     * Reused on every layout pass; measure() recomputes each value that onLayout reads.
     */
    private final ContentLayoutState layoutState = new ContentLayoutState();

    public ContentStatusView(Context context) {
        // With null attrs the styled attributes come back empty, so the next constructor adds no
        // children.
        this(context, (AttributeSet)null);
    }

    public ContentStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContentStatusView);
        // A resource id of 0 means the attribute is absent, which is why only ids above 0 create
        // an image.
        int imageRes = a.getResourceId(R.styleable.ContentStatusView_imageSrc, 0);
        String caption = a.getString(R.styleable.ContentStatusView_captionText);
        if(imageRes > 0) {
            imageView = createImageView(context, imageRes);
            addView(imageView);
        }

        // getString returns null only when the attribute is missing; an empty captionText still
        // creates a caption.
        if(caption != null) {
            captionView = createCaptionView(context, caption);
            addView(captionView);
        }

        a.recycle();
    }

    public ContentStatusView(Context context, @DrawableRes int imageId, String caption) {
        // onFinishInflate runs only for inflated views, so this constructor fills both roles
        // itself, image first and caption second.
        this(context, (AttributeSet)null);

        imageView = createImageView(context, imageId);
        addView(imageView);

        captionView = createCaptionView(context, caption);
        addView(captionView);
    }

    @Override
    protected void onFinishInflate() {
        // Children are removed after the loop, because removing them during it would shift indices
        // past count.
        List<View> remove = new ArrayList<View>();

        int count = getChildCount();
        // Children are read in XML order, so for each role the last matching child wins and any
        // earlier holder is removed. For example, a captionText attribute creates a caption at
        // index 0; a later XML TextView with the default role then replaces it, and the generated
        // caption is dropped.
        for(int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // The cast depends on checkLayoutParams, which makes addView convert any other params
            // type through generateLayoutParams.
            switch(((StatusLayoutParams) lp).statusViewPos) {
                case 0:
                    if(imageView != null && imageView != child) {
                        remove.add(imageView);
                    }
                    imageView = child;
                    break;
                case 1:
                    if(captionView != null && captionView != child) {
                        remove.add(captionView);
                    }
                    captionView = child;
                    break;
            }
        }

        for(View v : remove) {
            removeView(v);
        }

        if(captionView == null) {
            // A fallback caption with empty text, so the caption role is filled after inflation
            // even when the XML provides no caption.
            captionView = createCaptionView(getContext(), "");
            addView(captionView);
        }

        if(imageView == null) {
            // An image with resource id 0 fills the image role in the same way when no image child
            // exists.
            imageView = createImageView(getContext(), 0);
            addView(imageView);
        }

        super.onFinishInflate();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Inflated children get params that read layout_statusViewPos and layout_gravity.
        return new StatusLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams lp) {
        return new StatusLayoutParams(lp);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get WRAP_CONTENT in both directions and the caption role.
        return new StatusLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting every other type makes the framework pass foreign params through
        // generateLayoutParams(lp), so the StatusLayoutParams casts elsewhere hold.
        return p instanceof StatusLayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalLength = 0;
        int maxWidth = 0;

        if (captionView != null && captionView.getVisibility() != GONE) {
            measureChildWithMargins(captionView, widthMeasureSpec, 0, heightMeasureSpec, 0);

            StatusLayoutParams lp = (StatusLayoutParams) captionView.getLayoutParams();
            totalLength += captionView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            maxWidth = Math.max(maxWidth, captionView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }

        if (imageView != null && imageView.getVisibility() != GONE) {
            // The caption's full height is passed as heightUsed, so the image gets only the
            // remaining space. For example, under an EXACTLY 300 spec, a 40px caption with an 8px
            // top margin leaves the image at most 252px, less its own margins.
            measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, totalLength);

            StatusLayoutParams lp = (StatusLayoutParams) imageView.getLayoutParams();
            totalLength += imageView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            maxWidth = Math.max(maxWidth, imageView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }

        // Neither total goes below the suggested minimum size from the view's minimum or
        // background.
        totalLength = Math.max(totalLength, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        // The totals are fitted to the parent's constraints by resolveMeasuredSize.
        setMeasuredDimension(
                resolveMeasuredSize(maxWidth, widthMeasureSpec),
                resolveMeasuredSize(totalLength, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        // Child coordinates are relative to this view, so the inner right and bottom edges come
        // from r-l and b-t minus padding.
        int childRight = r - l - getPaddingRight();
        int childLeft = paddingLeft;

        int paddingTop = getPaddingTop();
        int childBottom = b - t - getPaddingBottom();
        int contentSize = childBottom - paddingTop;

        // render measurements
        int space = (int) (contentSize * 0.6);
        // Must run before the branches, which read sizes, margins, offsets and gravities from
        // layoutState. It may also shrink imageHeight when the two children together are taller
        // than contentSize.
        layoutState.measure(imageView, captionView, childRight - childLeft, contentSize);

        // The caption block is taller than the 40% below the line. For example, with contentSize
        // 500 the space is 300, so a caption block over 200px makes the caption sit at the bottom
        // and the image directly above it.
        if(layoutState.captionTotalHeight > contentSize - space) {
            if(layoutState.hasImage) {
                layoutState.scratchBounds.left = childLeft + layoutState.imageLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.imageWidth;
                // The image bottom sits directly above the whole caption block, including the
                // caption's margins.
                layoutState.scratchBounds.bottom = childBottom - layoutState.captionTotalHeight - layoutState.imageBottomMargin;
                layoutState.scratchBounds.top = layoutState.scratchBounds.bottom - layoutState.imageHeight;

                // resultBounds receives the final rectangle of a box that size placed in
                // scratchBounds according to the child's layout_gravity.
                Gravity.apply(layoutState.imageGravity, layoutState.imageWidth, layoutState.imageHeight, layoutState.scratchBounds, layoutState.resultBounds);
                imageView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }

            if(layoutState.hasCaption) {
                layoutState.scratchBounds.left = childLeft + layoutState.captionLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.captionWidth;
                // The caption bottom is pulled up from the inner bottom edge by its bottom margin.
                layoutState.scratchBounds.bottom = childBottom - layoutState.captionBottomMargin;
                layoutState.scratchBounds.top = layoutState.scratchBounds.bottom - layoutState.captionHeight;

                Gravity.apply(layoutState.captionGravity, layoutState.captionWidth, layoutState.captionHeight, layoutState.scratchBounds, layoutState.resultBounds);
                captionView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }
        } else if(layoutState.totalHeight > space) {
            if(layoutState.hasImage) {
                layoutState.scratchBounds.left = childLeft + layoutState.imageLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.imageWidth;
                layoutState.scratchBounds.top = paddingTop + layoutState.imageTopMargin;
                layoutState.scratchBounds.bottom = layoutState.scratchBounds.top + layoutState.imageHeight;

                Gravity.apply(layoutState.imageGravity, layoutState.imageWidth, layoutState.imageHeight, layoutState.scratchBounds, layoutState.resultBounds);
                imageView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }

            if(layoutState.hasCaption) {
                layoutState.scratchBounds.left = childLeft + layoutState.captionLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.captionWidth;
                // totalHeight is the image block only, so the caption begins just below the
                // image's bottom margin.
                layoutState.scratchBounds.top = paddingTop + layoutState.totalHeight + layoutState.captionTopMargin;
                layoutState.scratchBounds.bottom = layoutState.scratchBounds.top + layoutState.captionHeight;

                Gravity.apply(layoutState.captionGravity, layoutState.captionWidth, layoutState.captionHeight, layoutState.scratchBounds, layoutState.resultBounds);
                captionView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }
        } else {
            // render from baselines, not sequentially
            if(layoutState.hasImage) {
                // For example, with contentSize 500, a 48px caption block and a 120px image block,
                // neither earlier case applies. The image then ends at the 300px line less its
                // bottom margin, and the caption starts at 300 plus its top margin.
                layoutState.scratchBounds.left = childLeft + layoutState.imageLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.imageWidth;
                layoutState.scratchBounds.bottom = paddingTop + space - layoutState.imageBottomMargin;
                layoutState.scratchBounds.top = layoutState.scratchBounds.bottom - layoutState.imageHeight;

                Gravity.apply(layoutState.imageGravity, layoutState.imageWidth, layoutState.imageHeight, layoutState.scratchBounds, layoutState.resultBounds);
                imageView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }

            if(layoutState.hasCaption) {
                layoutState.scratchBounds.left = childLeft + layoutState.captionLeft;
                layoutState.scratchBounds.right = layoutState.scratchBounds.left + layoutState.captionWidth;
                layoutState.scratchBounds.top = paddingTop + space + layoutState.captionTopMargin;
                layoutState.scratchBounds.bottom = layoutState.scratchBounds.top + layoutState.captionHeight;

                Gravity.apply(layoutState.captionGravity, layoutState.captionWidth, layoutState.captionHeight, layoutState.scratchBounds, layoutState.resultBounds);
                captionView.layout(layoutState.resultBounds.left, layoutState.resultBounds.top, layoutState.resultBounds.right, layoutState.resultBounds.bottom);
            }
        }
    }

    public void setImageResource(@DrawableRes int res) {
        // Does nothing when the image role is held by some other View type or is not yet set.
        if(imageView instanceof ImageView) {
            ((ImageView) imageView).setImageResource(res);
        }
    }

    public void setCaption(String str) {
        // Does nothing unless the caption role is held by a TextView.
        if(captionView instanceof TextView) {
            ((TextView) captionView).setText(str);
        }
    }

    public void setCaption(@StringRes int res) {
        // Does nothing unless the caption role is held by a TextView; the text comes from a string
        // resource.
        if(captionView instanceof TextView) {
            ((TextView) captionView).setText(res);
        }
    }

    private View createImageView(Context context, @DrawableRes int res) {
        // The image role uses WRAP_CONTENT, and CENTER_INSIDE shrinks a larger drawable to fit its
        // bounds without cropping it.
        ContentStatusView.StatusLayoutParams lp = new ContentStatusView.StatusLayoutParams(ContentStatusView.StatusLayoutParams.WRAP_CONTENT, ContentStatusView.StatusLayoutParams.WRAP_CONTENT);
        lp.statusViewPos = 0;

        ImageView image = new ImageView(context);
        // Each generated image gets this same id.
        image.setId(R.id.logo_view);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageResource(res);
        image.setLayoutParams(lp);
        return image;
    }

    private View createCaptionView(Context context, String caption) {
        // MATCH_PARENT width lets the centered text span the whole view. The 8dp top margin
        // separates the caption from the image, and statusViewPos keeps its default caption role.
        ContentStatusView.StatusLayoutParams lp = new ContentStatusView.StatusLayoutParams(ContentStatusView.StatusLayoutParams.MATCH_PARENT, ContentStatusView.StatusLayoutParams.WRAP_CONTENT);
        lp.topMargin = dpToPx(8);

        TextView text = new TextView(context);
        text.setTextColor(Color.parseColor("#9e9e9e"));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setText(caption);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(lp);
        // At most three lines caps the caption height, which limits how often onLayout falls into
        // the bottom-pinned case.
        text.setMaxLines(3);
        return text;
    }

    /**
     * Per-pass snapshot of both children's measured sizes, margins, gravity and horizontal
     * offsets, filled by measure() and read by onLayout. totalHeight and captionTotalHeight are
     * each child's height plus its vertical margins, not a combined total. The two Rects are
     * reused as the container and the result for Gravity.apply.
     */
    private static class ContentLayoutState {

        public boolean hasImage;
        public int imageLeft;
        public int imageWidth;
        public int imageHeight;
        public int totalHeight;
        public int imageTopMargin;
        public int imageLeftMargin;
        public int imageBottomMargin;
        public int imageRightMargin;
        public int imageGravity;
        public boolean hasCaption;
        public int captionLeft;
        public int captionWidth;
        public int captionHeight;
        public int captionTotalHeight;
        public int captionTopMargin;
        public int captionLeftMargin;
        public int captionBottomMargin;
        public int captionRightMargin;
        public int captionGravity;

        public final Rect scratchBounds = new Rect();
        public final Rect resultBounds = new Rect();

        public void measure(View image, View caption, int childWidth, int childHeight) {
            // Values are reset first, so a child that is missing or GONE leaves zeros. captionLeft
            // is set whenever hasCaption is true, which is the only time onLayout reads it.
            imageLeft = 0;
            imageWidth = 0;
            imageHeight = 0;
            totalHeight = 0;
            imageTopMargin = 0;
            imageLeftMargin = 0;
            imageBottomMargin = 0;
            imageRightMargin = 0;
            imageGravity = 0;

            captionWidth = 0;
            captionHeight = 0;
            captionTotalHeight = 0;
            captionTopMargin = 0;
            captionLeftMargin = 0;
            captionBottomMargin = 0;
            captionRightMargin = 0;
            captionGravity = 0;

            hasImage = image != null && image.getVisibility() != GONE;
            if(hasImage) {
                ContentStatusView.StatusLayoutParams lp = (ContentStatusView.StatusLayoutParams) image.getLayoutParams();

                // center horizontally
                imageWidth = image.getMeasuredWidth();
                imageHeight = image.getMeasuredHeight();
                imageTopMargin = lp.topMargin;
                imageLeftMargin = lp.leftMargin;
                imageBottomMargin = lp.bottomMargin;
                imageRightMargin = lp.rightMargin;
                totalHeight = imageHeight + imageTopMargin + imageBottomMargin;
                imageGravity = lp.gravity;

                // The offset centers the image in the content width and is clamped at 0 when the
                // image is wider. For example, width 400 and image 100 give 150.
                imageLeft = Math.max(0, (childWidth - imageWidth) / 2);
            }

            hasCaption = caption != null && caption.getVisibility() != GONE;
            if(hasCaption) {
                ContentStatusView.StatusLayoutParams lp = (ContentStatusView.StatusLayoutParams) caption.getLayoutParams();

                // center horizontally
                captionWidth = caption.getMeasuredWidth();
                captionHeight = caption.getMeasuredHeight();
                captionTopMargin = lp.topMargin;
                captionLeftMargin = lp.leftMargin;
                captionBottomMargin = lp.bottomMargin;
                captionRightMargin = lp.rightMargin;
                captionTotalHeight = captionHeight + captionTopMargin + captionBottomMargin;
                captionGravity = lp.gravity;

                captionLeft = Math.max(0, (childWidth - captionWidth) / 2);
            }

            int total = totalHeight + captionTotalHeight;
            // When the two blocks overflow, only the image is shortened by the overflow, and never
            // below 0. For example, childHeight 300 with an image block of 200 and a caption block
            // of 150 is 350, so the image loses 50px.
            if(total > childHeight) {
                imageHeight = Math.max(0, imageHeight - (total - childHeight));
                totalHeight = imageHeight + imageTopMargin + imageBottomMargin;
            }
        }
    }

    private int dpToPx(int dp)
    {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, for example 8dp at density
        // 1.33 gives 10.64, then 11.14, then 11.
        return (int)((float)dp * density + 0.5f);
    }

    private int resolveMeasuredSize(int size, int measureSpec) {
        // Returns the desired size under UNSPECIFIED, the smaller of the desired and spec sizes
        // under AT_MOST (desired 500 with AT_MOST 400 gives 400), and the spec size under EXACTLY.
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                if (specSize < size) {
                    result = specSize;
                } else {
                    result = size;
                }
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }
}
