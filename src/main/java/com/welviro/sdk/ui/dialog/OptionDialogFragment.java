/*
 * Builds and shows an AlertDialog with an optional title, a message taken from a string resource
 * or from plain text, and up to two buttons, then reports the chosen ButtonOption and the dialog's
 * tag to a ResultListener. Every static factory funnels into createDialog, which fills the fields
 * and immediately calls show with the tag. onCreateDialog turns those fields into the dialog,
 * after restoreState has reloaded them from the Bundle that saveState wrote. On recreation the
 * listener is found again in onActivityCreated through the reference kept by
 * ListenerDialogFragment, and ButtonClickListener forwards clicks to it.
 */
package com.welviro.sdk.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.welviro.sdk.ResourceIds;

/**
 * A reusable dialog used to display non-blocking Dialogs for informational messages or for
 * simple option selection dialogs. Within a single dialog, 1 or 2 options may be made available for the user to
 * select from. The Tag applied to the dialog when created will be provided to the {@link ResultListener} on selection
 * to allow multiple dialogs to be handled by a single listener. The listener will be retained in the same manner
 * as {@link ListenerDialogFragment} to allow it to maintain state across configuration changes
 */
public class OptionDialogFragment extends ListenerDialogFragment
{
  public enum ButtonOption
  {
    /**
     * NO_OPTION has no label in getButtonLabel, so the button on that side is left out; this is
     * how the info and error dialogs end up with only an OK button.
     */
    OK, CONTINUE, CANCEL, DISCARD_CHANGES, KEEP_EDITING, YES, NO, NO_OPTION
  }

  public interface ResultListener
  {
    void onOptionSelected(OptionDialogFragment dialog, String tag, ButtonOption result);
  }

  /**
   * -1 means no title, and onCreateDialog then skips setTitle.
   */
  private int titleRes;
  /**
   * -1 means the text in message is used instead; when both are set, the resource id wins.
   */
  private int messageRes;
  private CharSequence message;
  private ButtonOption positiveOption;
  private ButtonOption negativeOption;
  private String tag;
  /**
   * Filled only in onActivityCreated from getListener; setResultListener records just the Activity
   * marker or the Fragment tag, so clicks go to whatever getListener finds after creation or
   * recreation.
   */
  private ResultListener listener;
  private Bundle extras;

  public static OptionDialogFragment newErrorDialog(FragmentManager fm, int titleRes, Throwable error)
  {
    // A null error or a null message selects msg_unknown_error with no text; otherwise messageRes
    // is -1 and the exception text is shown, e.g. an exception with message "timeout" shows
    // "timeout".
    String msg = (error == null) ? null : error.getMessage();
    return createDialog(fm, titleRes, (msg == null) ? ResourceIds.StringIds.msg_unknown_error : -1,
                        msg, ButtonOption.OK, ButtonOption.NO_OPTION, "OptionDialog_err_msg");
  }

  public static OptionDialogFragment newInfoDialog(FragmentManager fm, int titleRes, int messageRes)
  {
    // Error and info dialogs all share the tag OptionDialog_err_msg, so a shared listener cannot
    // tell them apart by tag.
    return createDialog(fm, titleRes, messageRes, null, ButtonOption.OK, ButtonOption.NO_OPTION, "OptionDialog_err_msg");
  }

  public static OptionDialogFragment newInfoDialog(FragmentManager fm, int titleRes, CharSequence message)
  {
    return createDialog(fm, titleRes, -1, message, ButtonOption.OK, ButtonOption.NO_OPTION, "OptionDialog_err_msg");
  }

  public static OptionDialogFragment newYesNoDialog(FragmentManager fm, int titleRes, int messageRes, String tag)
  {
    return createDialog(fm, titleRes, messageRes, null, ButtonOption.YES, ButtonOption.NO, tag);
  }

  public static OptionDialogFragment newYesNoDialog(FragmentManager fm, int titleRes, CharSequence message, String tag)
  {
    return createDialog(fm, titleRes, -1, message, ButtonOption.YES, ButtonOption.NO, tag);
  }

  public static OptionDialogFragment newContinueCancelDialog(FragmentManager fm, int titleRes, int messageRes, String tag)
  {
    return createDialog(fm, titleRes, messageRes, null, ButtonOption.CONTINUE, ButtonOption.CANCEL, tag);
  }

  public static OptionDialogFragment newDiscardChangesDialog(FragmentManager fm, String tag)
  {
    // A title of -1 gives an untitled dialog; KEEP_EDITING sits on the positive button and
    // DISCARD_CHANGES on the negative one.
    return newDialog(fm, -1, ResourceIds.StringIds.msg_discard_changes,
                     ButtonOption.KEEP_EDITING, ButtonOption.DISCARD_CHANGES, tag);
  }

  public static OptionDialogFragment newDialog(FragmentManager fm, int titleRes, int messageRes,
                                               ButtonOption positive, ButtonOption negative, String tag)
  {
    return createDialog(fm, titleRes, messageRes, null, positive, negative, tag);
  }

  public static OptionDialogFragment newDialog(FragmentManager fm, int titleRes, CharSequence message,
                                               ButtonOption positive, ButtonOption negative, String tag)
  {
    return createDialog(fm, titleRes, -1, message, positive, negative, tag);
  }

  private static OptionDialogFragment createDialog(FragmentManager fm, int titleRes, int messageRes,
                                                   CharSequence message, ButtonOption positive, ButtonOption negative, String tag)
  {
    OptionDialogFragment f = new OptionDialogFragment();
    f.titleRes = titleRes;
    f.messageRes = messageRes;
    f.message = message;
    f.positiveOption = positive;
    f.negativeOption = negative;
    f.tag = tag;

    // The fields are set before show because onCreateDialog reads them; the tag doubles as the
    // FragmentManager tag.
    f.show(fm, tag);

    return f;
  }

  public void setResultListener(ResultListener listener)
  {
    setListener(listener);
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // This has to run before the builder reads the fields, because a recreated instance starts
    // with default values (titleRes and messageRes are 0, not -1) until the Bundle restores them.
    restoreState(savedInstanceState);

    FragmentActivity act = getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(act);

    if (titleRes != -1)
    {
      builder.setTitle(titleRes);
    }

    if (messageRes != -1)
    {
      builder.setMessage(messageRes);
    }
    else if (message != null)
    {
      builder.setMessage(message);
    }

    // One click listener serves both buttons and tells them apart by the which argument.
    ButtonClickListener listener = new ButtonClickListener();

    int label = getButtonLabel(positiveOption);
    if (label != -1)
    {
      builder.setPositiveButton(label, listener);
    }
    label = getButtonLabel(negativeOption);
    if (label != -1)
    {
      builder.setNegativeButton(label, listener);
    }

    return builder.create();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Resolved here, once the Activity exists, so the Activity cast or the FragmentManager tag
    // lookup can succeed; the result is null when nothing implementing ResultListener is found,
    // and clicks are then ignored.
    this.listener = getListener(ResultListener.class);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    saveState(outState);
  }

  /**
   * Created on first use; whatever is put here is saved and restored with the dialog, so a
   * listener can read caller data back from the dialog it receives.
   */
  public Bundle getExtras()
  {
    if (extras == null)
    {
      extras = new Bundle();
    }
    return extras;
  }

  private int getButtonLabel(ButtonOption option)
  {
    int id = -1;
    // Options without a case, NO_OPTION included, leave id at -1, which onCreateDialog treats as
    // no button.
    switch (option)
    {
      case CANCEL:
      {
        id = ResourceIds.StringIds.cancel;
        break;
      }
      case CONTINUE:
      {
        id = ResourceIds.StringIds.proceed;
        break;
      }
      case NO:
      {
        id = ResourceIds.StringIds.no;
        break;
      }
      case YES:
      {
        id = ResourceIds.StringIds.yes;
        break;
      }
      case OK:
      {
        id = ResourceIds.StringIds.ok;
        break;
      }
      case DISCARD_CHANGES:
      {
        id = ResourceIds.StringIds.discard;
        break;
      }
      case KEEP_EDITING:
      {
        id = ResourceIds.StringIds.keep_editing;
        break;
      }
    }
    return id;
  }

  private void restoreState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      this.tag = savedInstanceState.getString("OptionDialog_tag");
      this.titleRes = savedInstanceState.getInt("OptionDialog_tid");
      this.messageRes = savedInstanceState.getInt("OptionDialog_mid");
      this.message = savedInstanceState.getCharSequence("OptionDialog_mtxt");
      // Options round-trip by name: saveState stores toString, which for these constants is the
      // constant name that valueOf expects.
      this.positiveOption = ButtonOption.valueOf(savedInstanceState.getString("OptionDialog_popt"));
      this.negativeOption = ButtonOption.valueOf(savedInstanceState.getString("OptionDialog_nopt"));
      this.extras = savedInstanceState.getBundle("OptionDialog_extra");
    }
  }

  private void saveState(Bundle outState)
  {
    if (outState != null)
    {
      // A null tag or message is not written; the matching reads in restoreState then return null,
      // which reproduces the original field.
      if (tag != null)
      {
        outState.putString("OptionDialog_tag", tag);
      }
      outState.putInt("OptionDialog_tid", titleRes);
      outState.putInt("OptionDialog_mid", messageRes);
      if (message != null)
      {
        outState.putCharSequence("OptionDialog_mtxt", message);
      }
      outState.putString("OptionDialog_popt", positiveOption.toString());
      outState.putString("OptionDialog_nopt", negativeOption.toString());

      if (extras != null)
      {
        outState.putBundle("OptionDialog_extra", extras);
      }
    }
  }


  private class ButtonClickListener implements DialogInterface.OnClickListener
  {
    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
      if (listener != null)
      {
        // Any button other than the positive one reports negativeOption; no neutral button is ever
        // set.
        ButtonOption selectedOption = (which == DialogInterface.BUTTON_POSITIVE) ? positiveOption : negativeOption;
        listener.onOptionSelected(OptionDialogFragment.this, tag, selectedOption);
      }
    }
  }
}
