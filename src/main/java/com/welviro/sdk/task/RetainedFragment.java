/*
 * A fragment without a view that stays alive across activity recreation and carries one arbitrary
 * data object between activity instances. getOrCreate finds it by tag or adds a new one. setData
 * stores the object and, when it implements Callbacks, every lifecycle method then forwards to it.
 * Callbacks run after the super call on the way up and before it on the way down.
 */
package com.welviro.sdk.task;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainedFragment extends Fragment {
    private Callbacks callbacks;
    private Object data;

    public static RetainedFragment getOrCreate(String tag, FragmentManager manager) {
        RetainedFragment fragment = (RetainedFragment)manager.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new RetainedFragment();
            // The add is committed asynchronously and is allowed after state is saved, so the
            // returned fragment is not attached yet and its callbacks fire only once the
            // transaction runs.
            manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }

        return fragment;
    }

    public RetainedFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (callbacks != null)
            callbacks.onFragmentAttach(this, activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         // Retaining the instance keeps data and callbacks through configuration changes; they are
         // not written to the saved state, so after process death a recreated fragment has no
         // data.
         setRetainInstance(true);

        if (callbacks != null)
            callbacks.onFragmentCreate(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (callbacks != null)
            callbacks.onFragmentStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callbacks != null)
            callbacks.onFragmentResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (callbacks != null)
            callbacks.onFragmentPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (callbacks != null)
            callbacks.onFragmentStop(this);
    }

    @Override
    public void onDestroy() {
        if (callbacks != null)
            callbacks.onFragmentDestroy(this);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (callbacks != null)
            callbacks.onFragmentDetach(this);

        super.onDetach();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object value) {
        this.data = value;

        // Setting data that is not a Callbacks, including null, removes any previous callbacks.
        if (data instanceof Callbacks)
            callbacks = (Callbacks) data;
        else
            callbacks = null;
    }

    public static interface Callbacks {
        void onFragmentCreate(RetainedFragment fragment);
        void onFragmentAttach(RetainedFragment fragment, Context context);
        void onFragmentStart(RetainedFragment fragment);
        void onFragmentResume(RetainedFragment fragment);
        void onFragmentPause(RetainedFragment fragment);
        void onFragmentStop(RetainedFragment fragment);
        void onFragmentDestroy(RetainedFragment fragment);
        void onFragmentDetach(RetainedFragment fragment);
    }
}
