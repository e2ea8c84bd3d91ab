package com.welviro.sdk.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.welviro.sdk.util.StringUtils;

/**
 * A DialogFragment whose listener is either the parent Activity or a Fragment added with a TAG.
 * Only a reference to the listener (the TAG or a parent-activity marker) is kept and saved, so the
 * listener can be looked up again after configuration changes.
  */
public class ListenerDialogFragment extends DialogFragment
{
  /**
   * Stored in place of a fragment tag when the listener is the host Activity. getListener checks
   * for it before trying a fragment lookup, so no real fragment tag may equal it.
   */
  private static final String LISTENER_TAG_PARENT_ACTIVITY = "^^parent-activity^^";
  private static final String LISTENER_TAG_KEY = "listener-tag";
  private String listenerTag;

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Nothing is written when no listener was set, so a restored instance reads null and
    // getListener then returns null.
    if (listenerTag != null)
    {
      outState.putString(LISTENER_TAG_KEY, listenerTag);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null)
    {
      // Restored before subclasses run their own code after this super call, so their getListener
      // calls see the saved tag.
      listenerTag = savedInstanceState.getString(LISTENER_TAG_KEY);
    }
  }

  /**
   * Call to set this dialog's listener to either a Fragment that implements the desired listener
   * or the parent Activity that implements the desired listener.
   * @param listener The listener.
   * @throws IllegalArgumentException If listener is not a Fragment or Activity, or if it is a Fragment, and it
   *                                  has no tag so that it can be found reflectively on state restoration.
   */
  protected void setListener(Object listener)
  {
    // A null listener leaves any tag set earlier unchanged.
    if (listener != null)
    {
      if (listener instanceof Activity)
      {
        listenerTag = LISTENER_TAG_PARENT_ACTIVITY;
      }
      else if (listener instanceof Fragment)
      {
        // Only the tag is kept, never the fragment itself, so after recreation the lookup finds
        // the new fragment instance.
        listenerTag = ((Fragment) listener).getTag();
        if (StringUtils.isAnyBlank(new String[]{listenerTag}))
        {
          throw new IllegalArgumentException("Fragments used as Dialog listeners must have been added with a TAG so the listener can be restored after configuration changes");
        }
      }
      else
      {
        throw new IllegalArgumentException("Dialog listeners must either be the parent Activity or a Fragment that was added with a TAG so the listener can be restored after configuration changes");
      }
    }
  }

  /**
   * Call to retrieve the listener from the parent Activity or a Fragment that was added to the parent FragmentManager
   * with a TAG so that it can be restored after configuration changes (including process death) of this dialog.
   * @param clazz The listener class that should be implemented by the Fragment or Activity.
   * @param <T> The listener type.
   * @return The listener, or null if one could not be found.
   */
  @SuppressWarnings("unchecked")
  protected <T> T getListener(Class<T> clazz)
  {
    Object listener = null;
    if (!StringUtils.isAnyBlank(new String[]{listenerTag}))
    {
      if (listenerTag.equals(LISTENER_TAG_PARENT_ACTIVITY))
      {
        FragmentActivity activity = getActivity();
        // The type is checked before casting, so a host that does not implement clazz yields null
        // rather than a ClassCastException.
        if (activity != null && clazz.isAssignableFrom(activity.getClass()))
        {
          listener = clazz.cast(activity);
        }
      }
      else
      {
        // Searches only the FragmentManager this dialog was added to, so the listener fragment
        // must live in that same manager.
        Fragment fragment = getFragmentManager().findFragmentByTag(listenerTag);
        if (fragment != null && clazz.isAssignableFrom(fragment.getClass()))
        {
          listener = clazz.cast(fragment);
        }
      }
    }
    return (T) listener;
  }
}
