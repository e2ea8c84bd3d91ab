package com.welviro.sdk.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.usgsainc.oetouch.R;

/**
 * A non-cancelable progress dialog that is shown, updated and dismissed through tasks
 * posted to the main thread.
 */
public class LoadingDialogFragment extends DialogFragment
{
  /**
   * Every show and dismiss looks up this one tag, so each FragmentManager has at most one loading
   * dialog that gets updated in place.
   */
  private static final String FRAGMENT_TAG = "LoadingDialog_Fragment";

  /**
   * Shared by all calls and created on the first post; every task runs on the main looper.
   */
  private static Handler handler;
  private ProgressDialog progressDialog;
  private int messageId;
  /**
   * Displays the loading dialog, if it is not already displayed, with the given loading message if it is
   * currently displayed, the current message will be replaced with the supplied one.
   *
   * @param manager    The fragment manager to use to display the dialog, if required.
   * @param messageRes The res id of the string to display.
   */
  public static void show(FragmentManager manager, int messageRes)
  {
    // Posted even when already on the main thread, and tasks run in posting order. A dismiss
    // posted after a show therefore finds the dialog that the show added.
    postTask(new ShowTask(manager, messageRes));
  }

  public static void show(FragmentManager manager)
  {
    show(manager, R.string.msg_loading);
  }

  /**
   * Dismisses the loading dialog, if it is displayed.
   *
   * @param manager The fragment manager to use.
   */
  public static void dismiss(FragmentManager manager)
  {
    postTask(new DismissTask(manager));
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    if(savedInstanceState != null)
    {
      // On a fresh instance messageId was set by ShowTask; after recreation it exists only in the
      // saved state.
      messageId = savedInstanceState.getInt("message_id");
    }

    // Indeterminate, and it can't be cancelled by back press or by touching outside.
    setCancelable(false);
    Activity activity = getActivity();
    progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(messageId),true ,false);
    return progressDialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("message_id", messageId);
  }

  // Runs the show/dismiss work on the main thread
  private static void postTask(FragmentTask task)
  {
    // Lazily create the main-thread handler
    if(handler == null)
    {
      handler = new Handler(Looper.getMainLooper());
    }
    handler.post(task);
  }

  private static abstract class FragmentTask implements Runnable
  {
    protected FragmentManager fragmentManager;

    public FragmentTask(FragmentManager fragmentManager)
    {
      this.fragmentManager = fragmentManager;
    }

    @Override
    public void run()
    {
      if(fragmentManager != null)
      {
        // Flushes queued transactions so that a dialog added by an earlier ShowTask is visible to
        // findFragmentByTag. Any failure is ignored and the lookup still runs.
        try{fragmentManager.executePendingTransactions();}catch(Exception ignored){}
        onDialogReady((LoadingDialogFragment)fragmentManager.findFragmentByTag(FRAGMENT_TAG));
      }
    }

    protected abstract void onDialogReady(LoadingDialogFragment fragment);
  }

  private static class DismissTask extends FragmentTask
  {
    public DismissTask(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    @Override
    protected void onDialogReady(LoadingDialogFragment fragment)
    {
      if(fragment != null)
      {
        // Allowing state loss lets the dismiss go through even after the host has saved its state.
        fragment.dismissAllowingStateLoss();
      }
    }
  }

  private static class ShowTask extends FragmentTask
  {
    private int messageId;

    public ShowTask(FragmentManager fragmentManager, int messageId)
    {
      super(fragmentManager);
      this.messageId = messageId;
    }

    @Override
    protected void onDialogReady(LoadingDialogFragment fragment)
    {
      if(fragment != null)
      {
        CharSequence message = fragment.getResources().getText(messageId);
        // Reuses the dialog already shown and only swaps its message, instead of stacking a second
        // dialog.
        fragment.progressDialog.setMessage(message);
      }
      else
      {
        fragment = new LoadingDialogFragment();
        fragment.messageId = messageId;
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
      }
    }
  }
}
