/*
 * Inflates the tab indicator layout and sets the given string resource into its title view,
 * returning a new view on every call.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.usgsainc.oetouch.R;

public class TabViewFactory {
    public static View newTabView(Context context, int stringId) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // It is inflated with no parent, so the root's layout_ attributes are not applied until
        // the caller adds the view to a container.
        View view = li.inflate(R.layout.tab_indicator, null);
        TextView titleView = ((TextView) view.findViewById(R.id.title_view));
        titleView.setText(stringId);
        return view;
    }
}
