/*
 * Converts dp to pixels, reads the default display's size, and builds count captions from a
 * plurals resource with a separate zero string. Each alias hands straight to dpToPx or
 * formatCount, so a change in those two reaches every caller. Nothing here keeps state.
 */
package com.welviro.oetouch.formatting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.WindowManager;

/**
 * Screen measures and count captions. Pages call the same helper under several names.
 */
public class DisplayUtil {

    /**
     * Density-independent pixels to pixels on this display, rounded.
     */
    public static int dpToPx(int dp, Context context) {
        // applyDimension gives a float that Math.round takes to the nearest int, halves rounding
        // up. For example, 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5, which becomes
        // 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dpToPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int toPixels(int dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * Size of the default display in pixels.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getSize fills the Point in place, and the reported size follows the current rotation, so
        // width and height swap when the device turns.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * The zero text for a count of 0, otherwise the plural form for the count, formatted with
     * formatArg. Example: 3 with "%d products found" gives "3 products found".
     */
    public static String formatCount(Resources res, int pluralsId, int zeroResId, int count, int formatArg) {
        // Zero gets its own string because Android picks the plural form by locale rules, and in
        // English 0 falls in the "other" form rather than a "zero" one.
        if (count == 0) {
            return res.getString(zeroResId);
        }
        // count only chooses the plural form, while formatArg fills the placeholder. Passing count
        // 1 with formatArg 5 therefore prints 5 in the singular form.
        return res.getQuantityString(pluralsId, count, formatArg);
    }

    public static String formatQuantity(Resources res, int pluralsId, int zeroResId, int count, int formatArg) {
        return formatCount(res, pluralsId, zeroResId, count, formatArg);
    }

    public static String formatQuantityString(Resources res, int pluralsId, int zeroResId, int count, int formatArg) {
        return formatCount(res, pluralsId, zeroResId, count, formatArg);
    }

    public static String getCountText(Resources res, int pluralsId, int zeroResId, int count, int formatArg) {
        return formatCount(res, pluralsId, zeroResId, count, formatArg);
    }

    public static String pluralText(Resources res, int pluralsId, int zeroResId, int count, int formatArg) {
        return formatCount(res, pluralsId, zeroResId, count, formatArg);
    }
}
