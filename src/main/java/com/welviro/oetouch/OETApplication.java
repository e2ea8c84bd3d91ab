/*
 * Sets up the app on the SDK's NovoApplication base: it supplies REST and login options, starts
 * the scanner manager, and listens to both scanner and session-manager events. When an SDK session
 * opens, it starts SessionManager, whose login, ship-to, update and error events go to the current
 * OETActivity. Work that needs a screen is queued as a PendingAction. A login that finishes with
 * no OETActivity showing is parked in unseenLogin and delivered on the next resume.
 */
package com.welviro.oetouch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.sdk.NovoApplication;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.SessionState;
import com.welviro.sdk.analytics.AnalyticsLoggedInEvent;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.rest.RestConfig;
import com.welviro.sdk.ui.dialog.OptionDialogFragment;
import com.welviro.sdk.util.Callback;
import com.usgsainc.oetouch.R;

import java.util.List;

/**
 * The main application class/initializer.
 */
public class OETApplication extends NovoApplication implements ScannerManager.ScannerListener,
        SessionManager.SessionListener {
    /**
     * Starts false in onCreate and turns true on a successful login in onError; nothing in this
     * class sets it back to false.
     */
    private boolean loggedIn;

    /** Set when a login finished while no OETActivity was current; cleared once one is told. */
    private SessionManager.LoginMode unseenLogin;

    @Override
    public void onCreate() {
        super.onCreate();

        loggedIn = false;

        /* Initialize the scanner manager, providing the listener defined below so that UI updates may be sent. */
        ScannerManager.start(this, this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Only onCreate in this class calls ScannerManager.start, so nothing here restarts the
        // scanner after this stop.
        ScannerManager.stop();
    }

    /**
     * Checks whether the application is logged in.
     *
     * @param context A Context
     * @return {@code true} if the application is logged in, else {@code false}.
     */
    static public boolean isLoggedIn(Context context) {
        // Reads the flag through the application context, so any Context can be passed; the cast
        // throws if that application is not an OETApplication.
        return ((OETApplication) context.getApplicationContext()).loggedIn;
    }

    /* This lets the framework know to use OET Touch Rest configuration parameters. */
    @Override
    protected RestConfig getRestConfig() {
        return new RestConfig(R.raw.innovo_keystore);
    }

    /* This lets the framework know all login options. */
    @Override
    protected NovoSessionOptions getSessionOptions() {
        String domain = "welviro.com";
        // These defaults apply when the manifest has no metadata; alias is never read from the
        // manifest, so aliases are always allowed.
        boolean alias = true, anonymous = false, signUp = true, signUpAddl = false, apiReset = false, crossDomain = false;

        /* Gets stuff from the manifest. */
        try {
            // On NameNotFoundException the catch below leaves every default in place.
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                // Once metadata exists, every key overrides its default: Bundle gives null for a
                // missing string and false for a missing boolean, so for example signUp ends false
                // unless the manifest sets it true.
                domain = ai.metaData.getString("com.welviro.oetouch.NovoDomainName");
                anonymous = ai.metaData.getBoolean("com.welviro.oetouch.NovoAnonymousLogin");
                signUp = ai.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAllowed");
                signUpAddl = ai.metaData.getBoolean("com.welviro.oetouch.NovoSignUpAddlRequired");
                apiReset = ai.metaData.getBoolean("com.welviro.oetouch.NovoUseApiPwdReset");
                crossDomain = ai.metaData.getBoolean("com.welviro.oetouch.NovoCrossDomainAllowed");
            }
        }
        catch (PackageManager.NameNotFoundException e) { /* ignore the failure */ }

        NovoSessionOptions options = new NovoSessionOptions();
        options.setAliasAllowed(alias);
        options.setAnonymousAllowed(anonymous);
        options.setSignUpAllowed(signUp);
        options.setDomain(domain);
        options.setSignUpAddlRequired(signUpAddl);
        options.setUseApiPasswordReset(apiReset);
        options.setLogoResourceId(R.drawable.ic_drawer_logo);
        options.setRememberMe(true);
        options.setCrossDomainAllowed(crossDomain);

        // Set the login service styles...
        options.setLoginPageColor(R.color.login_bg);
        options.setLoginButtonColor(R.color.login_btn);
        options.setLoginSignUpPromptColor(R.color.login_su_txt);
        options.setLoginSignUpBtnColor(R.color.login_su_btn);
        options.setLoginForgotPwdBtnColor(R.color.login_forgot);
        options.setLoginGuestBtnColor(R.color.login_guest);

        options.setSignupPageColor(R.color.signup_bg);
        options.setSignupButtonColor(R.color.signup_req);

        options.setPwdResetPageColor(R.color.pwd_bg);
        options.setPwdResetBtnColor(R.color.pwd_reset);

        return options;
    }

    /**
     * Gets the app domain.
     *
     * @return The app domain.
     */
    @Override
    protected String getDomain() {
        return "com.welviro.oetouch";
    }

    @Override
    protected void onSessionError(final Exception error) {
        // The dialog is deferred to a PendingAction, which receives the Context to show it on.
        runWhenActivityReady(new PendingAction() {
            @Override
            public void run(Context context) {
                // Fragment activities get the SDK error dialog through their support fragment
                // manager; any other Context falls back to a plain AlertDialog showing only the
                // exception's message.
                if (context instanceof FragmentActivity) {
                    OptionDialogFragment.newErrorDialog(((FragmentActivity) context).getSupportFragmentManager(),
                            R.string.title_auth_error, error);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(R.string.title_auth_error);
                    alert.setMessage(error.getMessage());
                    alert.setPositiveButton(R.string.ok, null);
                    alert.create().show();
                }
            }
        });
    }

    @Override
    protected void onSessionReady(NovoSession session, SessionState state) {
        super.onSessionReady(session, state);

        // Only open states start the app session, with this application as both Context and
        // SessionListener; the last argument is true only for SessionState.OpenRecalled.
        if (state.isOpen())
            SessionManager.startSession(this, this, state == SessionState.OpenRecalled);
    }

    @Override
    protected boolean isSessionRequiredFor(Activity activity) {
        return activity instanceof MainActivity;
    }

    @Override
    protected void onLoadingChanged(boolean active, Activity activity) {
        // Loading changes are dropped when there is no activity or it is not an OETActivity.
        if (activity != null && activity instanceof OETActivity)
            ((OETActivity)activity).setLoading(active);
    }

    @Override
    public void onError(Exception exception) {
        onLoadingChanged(false, getCurrentActivity());

        // A null exception is treated as a successful login, and a non-null one goes to
        // onSessionError; loggedIn becomes true even when the stale check below returns early and
        // skips analytics.
        if (exception == null) {
            // We have a successful login...
            loggedIn = true;

            /* Ignore if the session is stale. */
            if (SessionManager.isSessionStale())
                return;

            // Start analytics...
            AnalyticsTracker.start(this, new Callback<Boolean, Exception>() {
                @Override
                public void accept(Boolean success, Exception e) {
                    // The login event is sent only when the tracker started and both the user and
                    // the current ship-to are known; otherwise nothing is tracked.
                    if (success) {
                        User user = SessionManager.getUser();
                        Customer customer = SessionManager.getCurrentShipTo();

                        if (user != null && customer != null) {
                            AnalyticsLoggedInEvent event = new AnalyticsLoggedInEvent(customer.getCustomerId(), customer.getName(), user.getHomeBranch());
                            AnalyticsTracker.trackEvent(OETApplication.this, event);
                        }
                    }
                }
            });
        }
        else
            onSessionError(exception);
    }

    @Override
    public void onLoginStarted() {
        // Shows loading on the current OETActivity while login runs; onError, onShipToRequired and
        // onShipTosLoaded clear it again.
        onLoadingChanged(true, getCurrentActivity());
    }

    @Override
    public void onShipToRequired() {
        onLoadingChanged(false, getCurrentActivity());

        /* Enqueue showing the customer selection page in MainActivity. */
        runWhenActivityReady(new NovoApplication.PendingAction() {
            @Override
            public void run(final Context context) {
                context.startActivity(MainActivityIntents.createIntent(MainActivityIntents.MainActivityCommand.SelectCustomer, context));
            }
        });
    }

    @Override
    public void onShipTosLoaded(final List<Customer> shipTos) {
        onLoadingChanged(false, getCurrentActivity());

        runWhenActivityReady(new NovoApplication.PendingAction() {
            @Override
            public void run(Context context) {
                Intent intent = MainActivityIntents.createIntent(MainActivityIntents.MainActivityCommand.SelectShipTo, context);
                // The ship-to list captured by this callback is attached to the intent, so
                // MainActivity receives it together with the SelectShipTo command.
                MainActivityIntents.setShipToList(intent, shipTos);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onLoginFinished(SessionManager.LoginMode loginMode) {
        Activity activity = getCurrentActivity();
        // With an OETActivity on top, the login mode goes straight to it; otherwise only the
        // latest mode is kept, so a second unseen login overwrites the first.
        if (activity != null && activity instanceof  OETActivity)
            ((OETActivity)activity).onLoginStateChanged(loginMode);
        else
            unseenLogin = loginMode;
    }

    /* A login that finished under the sign-in screen is told to the next app activity on top. */
    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // A finishing activity is skipped, and the mode stays parked for the next OETActivity to
        // resume.
        if (unseenLogin != null && activity instanceof OETActivity && !activity.isFinishing()) {
            SessionManager.LoginMode loginMode = unseenLogin;
            // Cleared before delivery so that each parked login is told to exactly one activity.
            unseenLogin = null;
            ((OETActivity) activity).onLoginStateChanged(loginMode);
        }
    }

    @Override
    public void onUpdated() {
        Activity activity = getCurrentActivity();
        // Update and string-error events go only to a current OETActivity and are dropped
        // otherwise, unlike logins, which are parked.
        if (activity instanceof OETActivity)
            ((OETActivity)activity).refreshPage();
    }

    @Override
    public void onError(String error) {
        Activity activity = getCurrentActivity();
        if (activity instanceof OETActivity)
            ((OETActivity)activity).showError(error);
    }

    /* Notifies the app of scanned data. */
    @Override
    public void onScanned(String data) {
        Activity activity = getCurrentActivity();
        // Scanned data is passed to the current activity's onQuerySubmit; with no OETActivity on
        // top, the scan is lost.
        if (activity instanceof OETActivity)
            ((OETActivity)activity).onQuerySubmit(data);
    }
}
