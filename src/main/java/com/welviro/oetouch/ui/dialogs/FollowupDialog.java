/*
 * Prompts for a follow-up date and free-text notes, then reports either a schedule with both
 * values or a refusal. The date button opens a DatePickerFragment with this dialog as its
 * listener, and onDateChosen writes the picked date back to the field and the button. Typing keeps
 * the notes field current through afterTextChanged. Both fields are saved in onSaveInstanceState
 * and read back by restoreState before the view is built. The listener used by the buttons comes
 * from getListener in onActivityCreated.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.welviro.oetouch.formatting.NumberFormatter;
import com.welviro.oetouch.ui.views.RuledEditText;
import com.welviro.sdk.ui.dialog.ListenerDialogFragment;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.usgsainc.oetouch.R;

import java.util.Calendar;
import java.util.Date;

public class FollowupDialog extends ListenerDialogFragment implements TextWatcher,
    View.OnClickListener, DatePickerFragment.DateSetListener{
  private Date followupDate;
  private String notes;
  @UIOutlet(viewId = R.id.date_btn)
  private Button dateButton;
  @UIOutlet(viewId = R.id.notes_input)
  private RuledEditText notesInput;
  private FollowupListener listener;

  public static void show(FragmentManager fragmentManager,
      Date followupDate, String notes, FollowupListener listener) {
    FollowupDialog dialog = new FollowupDialog();
    dialog.followupDate = followupDate;
    dialog.notes = notes;
    dialog.setListener(listener);
    dialog.show(fragmentManager, "followup_dt_dialog");
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Must run before the null check below, so that a saved date wins over the default of now.
    restoreState(savedInstanceState);

    Activity activity = getActivity();
    View view = activity.getLayoutInflater().inflate(R.layout.view_followup_dialog, null);
    UIUtils.injectViews(view, this);

    // With no date given or saved, the dialog starts on the current moment.
    if(followupDate==null) followupDate = new Date();

    dateButton.setText(NumberFormatter.formatDate(followupDate));
    dateButton.setOnClickListener(this);

    // The text is set before the watcher is added, so filling the field here does not pass through
    // afterTextChanged.
    notesInput.setText(notes);
    notesInput.addTextChangedListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.title_followup_prompt)
        .setView(view)
        .setPositiveButton(R.string.label_schedule, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            notifySchedule();
          }
        })
        .setNegativeButton(R.string.label_dont_schedule, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            notifyDontSchedule();
          }
        });
    return builder.create();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    this.listener = getListener(FollowupListener.class);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if(followupDate!=null) bundle.putLong("followup_date", followupDate.getTime());
    if(notes!=null) bundle.putString("followup_notes", notes);
  }

  private void restoreState(Bundle savedInstanceState) {
    if(savedInstanceState!=null) {
      // A zero or absent value keeps the date already in the field. Notes are replaced even when
      // none were saved, which gives null.
      long ms = savedInstanceState.getLong("followup_date", 0);
      if(ms>0) followupDate = new Date(ms);
      notes = savedInstanceState.getString("followup_notes");
    }
  }

  @Override
  public void onClick(View v) {
    // The current follow-up date seeds the picker, and the answer comes back through onDateChosen.
    DatePickerFragment.showDate(getFragmentManager(), followupDate, "date_dialog", this);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Keeps notes in step with the input, so both saving state and the Schedule button see the
    // latest text.
    notes = s.toString();
  }

  @Override
  public void onDateChosen(String tag, Calendar calendar) {
    if(calendar!=null) {
      // Only the Date from the picker's Calendar is kept; its time of day is whatever that
      // Calendar held.
      followupDate = calendar.getTime();
      dateButton.setText(NumberFormatter.formatDate(followupDate));
    }
  }

  private void notifySchedule() {
    // Reports the date and notes as they stand when the button is pressed.
    if(listener!=null) listener.onSchedule(followupDate, notes);
  }

  private void notifyDontSchedule() {
    if(listener!=null) listener.onDontSchedule();
  }

  public static interface FollowupListener {
    void onSchedule(Date date, String notes);
    void onDontSchedule();
  }
}
