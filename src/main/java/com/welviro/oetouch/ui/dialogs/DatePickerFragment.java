/*
 * Shows a date picker dialog seeded from a Date or Calendar, then reports the picked date together
 * with the tag the dialog was shown under. The static show methods fill the fields directly.
 * onSaveInstanceState and restoreState carry the tag and time across re-creation, and
 * onActivityCreated fetches the listener that onDateSet calls.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import com.welviro.sdk.ui.dialog.ListenerDialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends ListenerDialogFragment
    implements DatePickerDialog.OnDateSetListener {
  private Calendar calendar;
  private String tag;
  private DateSetListener listener;

  /**
   * A null date falls back to the current date through toCalendar.
   */
  public static void showDate(FragmentManager fragmentManager, Date date,
      String tag, DateSetListener listener) {
    Calendar calendar = toCalendar(date);
    showCalendar(fragmentManager, calendar, tag, listener);
  }

  public static void showCalendar(FragmentManager fragmentManager, Calendar calendar,
      String tag, DateSetListener listener) {
    DatePickerFragment dialog = new DatePickerFragment();
    dialog.calendar = calendar;
    dialog.tag = tag;
    dialog.setListener(listener);
    dialog.show(fragmentManager, tag);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // On re-creation the fields set by showCalendar are gone, so the saved tag and time must be
    // read before the calendar is used below.
    restoreState(savedInstanceState);

    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if(tag!=null) bundle.putString("date_tag", tag);
    if(calendar!=null) bundle.putLong("date_time", calendar.getTimeInMillis());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.listener = getListener(DateSetListener.class);
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
    // Only year, month and day are set on a fresh Calendar, so the time-of-day fields keep the
    // values of the moment of picking. The month is zero-based, as both DatePicker and Calendar
    // use it.
    if (listener != null) {
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.MONTH, month);
      cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      listener.onDateChosen(tag, cal);
    }
  }

  private void restoreState(Bundle savedInstanceState) {
    if(savedInstanceState!=null) {
      tag = savedInstanceState.getString("date_tag");
      long time = savedInstanceState.getLong("date_time");
      calendar = Calendar.getInstance();
      // A missing or zero saved time leaves the calendar at the current moment.
      if(time>0) calendar.setTimeInMillis(time);
    }
  }

  private static Calendar toCalendar(Date date) {
    Calendar calendar = Calendar.getInstance();
    if (date != null) calendar.setTime(date);
    return calendar;
  }

  public interface DateSetListener {
    void onDateChosen(String tag, Calendar calendar);
  }
}
