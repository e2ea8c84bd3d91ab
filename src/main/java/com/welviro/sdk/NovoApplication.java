/*
 * Base Application that starts the SDK when the process is created and then drives session
 * start-up from activity lifecycle events. onCreate hands the subclass's RestConfig to SdkSetup.
 * onActivityResumed records the foreground activity, finishes other activities while a
 * LoginActivity is showing, and either re-checks an existing NovoSession or starts a new one once.
 * Actions passed to runWhenActivityReady wait in a single slot until the next activity resumes.
 * The login-visibility flag is static and spans all instances, while the current activity, pending
 * action and start flag belong to this instance.
 */
package com.welviro.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welviro.sdk.rest.RestConfig;
import com.welviro.sdk.ui.LoginActivity;

public abstract class NovoApplication extends Application {
    /**
     * Set whenever a LoginActivity resumes, and cleared only when one stops while finishing.
     */
    private static boolean loginActivityVisible = false;

    /**
     * Keeps NovoSession.initialize from being called twice if another activity resumes before the
     * first callback arrives.
     */
    private boolean sessionStarting;

    private Activity currentActivity;
    /**
     * Single slot, so a second action queued before any resume replaces the first one unrun.
     */
    private PendingAction pendingAction;

    public static NovoApplication fromContext(Context context) {
        // Throws ClassCastException when the app's Application class does not extend this one.
        return (NovoApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SdkSetup.init(this, getRestConfig());
    }

    protected abstract RestConfig getRestConfig();

    protected abstract NovoSessionOptions getSessionOptions();

    protected abstract String getDomain();

    protected void onSessionReady(NovoSession session, SessionState state) {
    }

    protected abstract void onSessionError(Exception error);

    protected boolean isSessionRequiredFor(Activity activity) {
        return false;
    }

    protected void onLoadingChanged(boolean loading, Activity activity) {
    }

    protected final Activity getCurrentActivity() {
        return this.currentActivity;
    }

    protected final Context getActivityOrApp() {
        return this.currentActivity != null ? this.currentActivity : this;
    }

    public final void runWhenActivityReady(PendingAction pendingAction) {
        // A finishing activity counts as absent, so the action waits for the next resume.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            pendingAction.run(currentActivity);
        } else {
            this.pendingAction = pendingAction;
        }
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
        // Stopping without finishing, as when another screen covers it, leaves the flag set and
        // keeps suppressing other activities.
        if (activity instanceof LoginActivity && activity.isFinishing()) {
            loginActivityVisible = false;
        }
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

        if (activity instanceof LoginActivity)
            loginActivityVisible = true;

        // While the login screen is up, any other resumed activity is closed at once and neither
        // session work nor the pending action runs.
        if (isNonLoginActivity(activity) && loginActivityVisible) {
            activity.finish();
        } else {
            if (NovoSession.isInitialized()) {
                if (isSessionRequiredFor(activity)) {
                    // Make sure that our session is still valid
                    NovoSession.getInstance().checkSession();
                }
            } else {
                // We may need to start a session
                if (isNonLoginActivity(activity))
                    startSession(activity);
            }
            if (pendingAction != null) {
                // The slot is emptied before running, so an action that queues another one is not
                // wiped out afterwards.
                PendingAction next = pendingAction;
                pendingAction = null;

                next.run(currentActivity);
            }
        }
    }

    private boolean isNonLoginActivity(Activity activity) {
        return !(activity instanceof LoginActivity) && !activity.isFinishing();
    }

    private void startSession(Activity activity) {
        if (!sessionStarting) {
            sessionStarting = true;

            NovoSessionOptions options = getSessionOptions();

            onLoadingChanged(true, activity);
            NovoSession.initialize(getActivityOrApp(), getDomain(), options, new NovoSession.SessionCallback() {
                @Override
                public void onStateChanged(NovoSession session, SessionState sessionState, Exception error) {
                    // Reset before the callbacks so that a later resume can try again after an
                    // error.
                    sessionStarting = false;
                    // Uses the activity current when the answer arrives, which may differ from the
                    // one passed at start or may be null.
                    onLoadingChanged(false, currentActivity);

                    if (error == null) {
                        onSessionReady(session, sessionState);
                    } else {
                        session.reopen();
                        onSessionError(error);
                    }
                }
            });
        }
    }

    public interface PendingAction {
        public void run(Context context);
    }
}
