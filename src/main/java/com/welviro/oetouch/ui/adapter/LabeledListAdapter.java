/*
 * Spinner adapter whose closed view shows a fixed title label above the selected value, while the
 * drop-down list shows only the value text. Item text comes from an optional LabelFormatter.
 * Without one, it falls back to the item itself when it is a CharSequence, then to toString, then
 * to an empty string. ArrayAdapter's own drop-down rendering knows nothing of the formatter, so
 * getDropDownView inflates the recorded drop-down layout itself whenever a formatter is set.
 */
package com.welviro.oetouch.ui.adapter;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welviro.oetouch.ui.branchviews.TitleValueViewHolder;
import com.usgsainc.oetouch.R;

import java.util.List;

public class LabeledListAdapter<T> extends ArrayAdapter<T> {
    private int titleRes;
    private int titleColor;
    /**
     * Boxed so that null means "keep the layout's own value color"; only a color that has been set
     * is applied in getView.
     */
    private Integer valueColor;
    private LayoutInflater inflater;
    private int dropDownRes;
    private LabelFormatter<T> formatter;

    public LabeledListAdapter(Context context, @StringRes int titleRes, T[] objects) {
        super(context, R.layout.spinner_item_with_title, objects);
        initialize(context, titleRes);
    }

    public LabeledListAdapter(Context context, @StringRes int titleRes, List<T> objects) {
        super(context, R.layout.spinner_item_with_title, objects);
        initialize(context, titleRes);
    }

    private void initialize(Context context, int titleRes) {
        this.titleRes = titleRes;
        this.titleColor = ContextCompat.getColor(context, R.color.gray_text);
        this.valueColor = null;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Goes through the override below, so dropDownRes is recorded from construction on.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static LabeledListAdapter<CharSequence> createFromArrayResource(Context context, @StringRes int labelRes, @ArrayRes int textArray) {
        // getTextArray keeps any styling in the strings, and getView shows it unchanged because
        // CharSequence items are set directly.
        CharSequence[] array = context.getResources().getTextArray(textArray);
        return new LabeledListAdapter<>(context, labelRes, array);
    }

    public void setFormatter(LabelFormatter<T> formatter) {
        this.formatter = formatter;
    }

    /**
     * Unlike setValueColor, this does not notify, so the new color shows only when views are next
     * bound.
     */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setValueColor(int valueColor) {
        this.valueColor = valueColor;
        notifyDataSetChanged();
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        // Recorded so that getDropDownView can inflate the same layout when it renders formatted
        // items itself.
        dropDownRes = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_with_title, parent, false);
        }
        // The holder is looked up from the view on every call, whether the view was just inflated
        // or recycled.
        TitleValueViewHolder holder = TitleValueViewHolder.fromView(convertView);
        holder.title.setText(titleRes);
        holder.title.setTextColor(titleColor);

        T item = getItem(position);
        if (formatter != null) {
            holder.value.setText(formatter.format(item));
        } else if (item instanceof CharSequence) {
            holder.value.setText((CharSequence)item);
        } else if (item != null) {
            holder.value.setText(item.toString());
        } else {
            holder.value.setText("");
        }
        if (valueColor != null) {
            holder.value.setTextColor(valueColor);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropDownView;
        if (formatter == null) {
            dropDownView = super.getDropDownView(position, convertView, parent);
        } else {
            if (convertView == null) {
                dropDownView = inflater.inflate(dropDownRes, parent, false);
            } else {
                dropDownView = convertView;
            }
            // Text is set only when the layout's root is a TextView; any other layout is returned
            // as inflated or recycled.
            if (dropDownView instanceof TextView) {
                T item = getItem(position);
                ((TextView)dropDownView).setText(formatter.format(item));
            }
        }
        return dropDownView;
    }

    public interface LabelFormatter<T> {
        String format(T value);
    }
}
