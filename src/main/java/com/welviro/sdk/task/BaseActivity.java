/*
 * Base activity that reports its lifecycle to NovoApplication (started in onCreate, stopped in
 * onPause, resumed in onResume) and owns a FragmentLoaderManager created on first use. The manager
 * is paused and resumed with the activity and has its listener cleared on destroy. The destroyed
 * flag stops dialogs from being shown once onDestroy has begun.
 */
package com.welviro.sdk.task;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welviro.sdk.NovoApplication;
import com.welviro.sdk.loader.FragmentLoaderManager;
import com.welviro.sdk.ui.dialog.LoadingDialogFragment;

public abstract class BaseActivity extends AppCompatActivity {
    private FragmentLoaderManager taskManager;
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyed = false;
        NovoApplication application = NovoApplication.fromContext(this);
        application.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NovoApplication.fromContext(this).onActivityStopped(this);

        // taskManager stays null until getTaskManager is called, so these checks skip activities
        // that never ran a task.
        if (taskManager != null)
            taskManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NovoApplication.fromContext(this).onActivityResumed(this);

        if (taskManager != null)
            taskManager.resume();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any later dialog request is dropped.
        destroyed = true;
        if (taskManager != null)
            taskManager.clearListener();

        super.onDestroy();
    }

    public void showMessageDialog(int id) {
        if (!destroyed)
            LoadingDialogFragment.show(getSupportFragmentManager(), id);
    }

    public void showProgressDialog() {
        if (!destroyed)
            LoadingDialogFragment.show(getSupportFragmentManager());
    }

    protected FragmentLoaderManager getTaskManager() {
        if (taskManager == null) {
            String tag = createTaskTag();
            taskManager = FragmentLoaderManager.getForActivity(tag, this);
        }

        return taskManager;
    }

    private String createTaskTag() {
        // Example: MainActivity gets the tag MainActivity-TaskManager.
        return String.format("%s-TaskManager", this.getClass().getSimpleName());
    }
}
