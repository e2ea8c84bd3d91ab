package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.view.View;

import com.welviro.oetouch.image.ImageLoader2;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SessionTimeoutManager;
import com.welviro.sdk.task.BaseActivity;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.usgsainc.oetouch.R;

/**
 * Base of the app's activities: builds its screen in onActivityReady, feeds user activity to the
 * session timeout, and takes what OETApplication reports (loading, login, updates, errors, scans).
 */
public class OETActivity extends BaseActivity {

    private ImageLoader2 imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onActivityReady(savedInstanceState);
    }

    /**
     * Where subclasses set their content; runs once per creation, after the SDK has seen it.
     */
    protected void onActivityReady(Bundle savedInstanceState) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTimeoutManager.pauseSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTimeoutManager.resumeSession(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        SessionTimeoutManager.checkSession(this);
    }

    /**
     * Shows or hides the layout's loading_view, if it has one.
     */
    public void setLoading(boolean loading) {
        View view = findViewById(R.id.loading_view);
        if (view != null) {
            view.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void onLoginStateChanged(SessionManager.LoginMode loginMode) {
        refreshPage();
    }

    public void refreshPage() {
    }

    public void showError(String message) {
        OptionDialogFragment.newInfoDialog(getSupportFragmentManager(), R.string.title_error, message);
    }

    /**
     * Text from a search or a scanner; true when the activity used it.
     */
    public boolean onQuerySubmit(String query) {
        return false;
    }

    public ImageLoader2 getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader2(this);
        }
        return imageLoader;
    }
}
