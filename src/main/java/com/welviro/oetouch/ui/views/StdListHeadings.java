/*
 * Builds or re-binds header rows for list adapters: section titles, plain separator strips and
 * card headings. Each method follows the convertView pattern. A passed view of a usable type is
 * reused and only its text is reset; otherwise a new view is created and styled once. Sizes go
 * from dp to pixels through DisplayUtil.
 */
package com.welviro.oetouch.ui.views;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welviro.oetouch.formatting.DisplayUtil;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

public abstract class StdListHeadings {
    /**
     * Same as the four-argument form, with the title aligned to the start edge.
     */
    public static View sectionTitle(Context context, View view, String title) {
        return sectionTitle(context, view, title, Gravity.START);
    }

    @TargetApi(11)
    public static View sectionTitle(Context context, View view, String title, int gravity) {
        // Any view that is not a TextView, null included, is ignored and a new heading is built.
        // Styling is applied only on creation, so a reused view keeps whatever gravity it was
        // first built with, even if a different gravity is passed now.
        TextView headings = (view instanceof TextView) ? (TextView) view : null;
        if (headings == null) {
            final int padding = DisplayUtil.dpToPx(8, context);

            headings = new TextView(context);
            headings.setBackgroundColor(ContextCompat.getColor(context, R.color.section_title));
            headings.setPadding(padding, padding, padding, padding);
            headings.setTextSize(18);
            headings.setTextColor(ContextCompat.getColor(context, R.color.dk_gray_bg));
            headings.setTypeface(headings.getTypeface(), Typeface.BOLD);
            headings.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            headings.setMaxLines(1);
            headings.setMinHeight(DisplayUtil.dpToPx(48, context));
            // The text is always vertically centred, and the caller's gravity only adds the
            // horizontal part.
            headings.setGravity(Gravity.CENTER_VERTICAL | gravity);
            // setTextIsSelectable exists from API 11, hence this check and the TargetApi
            // annotation.
            if (UIUtils.isSdkAtLeast11()) {
                headings.setTextIsSelectable(false);
            }
        }
        headings.setText(title);
        return headings;
    }

    public static View sectionSeparator(Context context, View view) {
        // Unlike the two heading methods, any non-null view is returned as is with no type check.
        // A new separator is a full-width colored strip 16dp tall.
        View separator = view;
        if (separator == null) {
            separator = new FrameLayout(context);
            separator.setBackgroundColor(ContextCompat.getColor(context, R.color.section_title));
            separator.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT,
                    DisplayUtil.dpToPx(16, context)));
        }
        return separator;
    }

    @TargetApi(11)
    public static View cardHeading(Context context, View view, String heading) {
        TextView headings = (view instanceof TextView) ? (TextView) view : null;
        if (null == headings) {
            final int padding = DisplayUtil.dpToPx(8, context);

            headings = new TextView(context);
            // Bottom padding is zero, and the height wraps the text rather than filling the parent
            // as sectionTitle does.
            headings.setPadding(padding, padding, padding, 0);
            headings.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            headings.setTextSize(18);
            headings.setTypeface(headings.getTypeface(), Typeface.BOLD);
            headings.setMaxLines(1);
            if (UIUtils.isSdkAtLeast11()) {
                headings.setTextIsSelectable(false);
            }
        }
        headings.setText(heading);
        return headings;
    }
}
