/*
 * Base fragment that owns a FragmentLoaderManager created on first use under a key unique to the
 * fragment instance. It keeps that key across recreation through its saved state, so the recreated
 * fragment asks for the same manager. The manager is paused and resumed with the fragment and
 * loses its listener on destroy. It also tracks at most one toast, cancelled on pause or when a
 * new one replaces it, and drops dialog requests after onDestroy.
 */
package com.welviro.sdk.task;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.ui.dialog.LoadingDialogFragment;

import java.util.UUID;

public class TaskFragment extends Fragment implements FragmentLoaderManager.KeyProvider {
    private String taskTag;
    private FragmentLoaderManager taskManager;
    private boolean destroyed;
    private Toast toast;

    public TaskFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring the tag here, before anything calls getKey, keeps getKey from generating a new
        // one.
        if (savedInstanceState != null)
            taskTag = savedInstanceState.getString("tm_tag");

        destroyed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a tag already generated is saved; a fragment that never asked for its key gets a
        // fresh one later.
        if (taskTag != null)
            outState.putString("tm_tag", taskTag);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (taskManager != null)
            taskManager.pause();

        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (taskManager != null)
            taskManager.resume();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (taskManager != null)
            taskManager.clearListener();

        super.onDestroy();
    }

    protected void showToast(@StringRes int res) {
        showToast(res, true);
    }

    protected void showToast(@StringRes int res, boolean save) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        Toast temp = Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT);
        // With save false the toast is not tracked, so neither onPause nor the next showToast call
        // cancels it.
        if (save)
            toast = temp;

        temp.show();
    }

    protected void showToast(String text) {
        showToast(text, true);
    }

    protected void showToast(String text, boolean save) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        Toast temp = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        if (save)
            toast = temp;

        temp.show();
    }

    protected void showMessageDialog(int id) {
        if (!destroyed)
            LoadingDialogFragment.show(getFragmentManager(), id);
    }

    protected void showProgressDialog() {
        if (!destroyed)
            LoadingDialogFragment.show(getFragmentManager());
    }

    protected FragmentLoaderManager getTaskManager() {
        if (taskManager == null) {
            String tag = getKey();
            taskManager = FragmentLoaderManager.getForFragment(tag, this);
        }

        return taskManager;
    }

    @Override
    public String getKey() {
        if (taskTag == null)
            taskTag = String.format("%s-TaskManager:%s", this.getClass().getSimpleName(), UUID.randomUUID().toString());

        return taskTag;
    }
}
