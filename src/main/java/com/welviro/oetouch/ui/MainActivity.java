package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.usgsainc.oetouch.R;

/**
 * The launcher activity and the one that needs a session: hosts the drawer and the pages under
 * the home page, and carries out the MainActivityIntents commands sent to it.
 */
public class MainActivity extends NavigationActivity implements OptionDialogFragment.ResultListener {

    private static final String TAG_LOGOUT = "main.logout";

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);

        setContentView(R.layout.activity_main);
        setupToolbar((Toolbar) findViewById(R.id.app_toolbar));
        getPageNavigator().setContainerId(R.id.content_frame);

        if (savedInstanceState == null) {
            getPageNavigator().showRootPage(new HomePage());
            runCommand(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        runCommand(intent);
    }

    private void runCommand(Intent intent) {
        if (intent == null || !MainActivityIntents.isMainCommand(intent)) {
            return;
        }
        switch (MainActivityIntents.getCommand(intent)) {
            case PromptForLogout:
                logout();
                break;
            case AutoLogOut:
            case RelogUser:
                // The session is closed and sign-in opens again.
                SessionManager.refreshSession(this);
                break;
        }
    }

    /**
     * Asks before signing out; a yes clears the session and opens sign-in.
     */
    public void logout() {
        OptionDialogFragment.newYesNoDialog(getSupportFragmentManager(), R.string.nav_logout,
                R.string.msg_confirm_logout, TAG_LOGOUT).setResultListener(this);
    }

    public void logOut() {
        logout();
    }

    @Override
    public void onOptionSelected(OptionDialogFragment dialog, String tag, OptionDialogFragment.ButtonOption result) {
        if (TAG_LOGOUT.equals(tag) && result == OptionDialogFragment.ButtonOption.YES) {
            SessionManager.refreshSession(this);
        }
    }

    public NavigationController getNavigator() {
        return getPageNavigator();
    }

    public NavigationController getPageManager() {
        return getPageNavigator();
    }
}
