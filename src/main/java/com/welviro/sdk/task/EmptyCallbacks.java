/*
 * Implements every RetainedFragment.Callbacks method as a no-op, so a subclass overrides only the
 * lifecycle events it needs.
 */
package com.welviro.sdk.task;

import android.content.Context;

/**
 * Passing an instance to RetainedFragment.setData makes it the fragment's callbacks, because
 * setData checks the data for the Callbacks type.
 */
public class EmptyCallbacks implements RetainedFragment.Callbacks {
    public EmptyCallbacks() {
    }

    @Override
    public void onFragmentCreate(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentAttach(RetainedFragment fragment, Context context) {
    }

    @Override
    public void onFragmentStart(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentResume(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentPause(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentStop(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentDestroy(RetainedFragment fragment) {
    }

    @Override
    public void onFragmentDetach(RetainedFragment fragment) {
    }
}
