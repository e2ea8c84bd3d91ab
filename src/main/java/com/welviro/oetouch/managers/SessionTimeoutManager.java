/*
 * Tracks idle time in one static instance and forces an automatic logout once the timeout has
 * passed since the last recorded activity. start installs the instance, and checkSession runs on
 * each interaction: it first tests for expiry, then records the current time as activity. That
 * time is saved through SessionManager at most once a minute and on pause. A non-positive timeout,
 * stop or expiry removes the instance, and after that these methods do nothing.
 */
package com.welviro.oetouch.managers;

import android.app.Activity;
import android.content.Context;

import com.welviro.oetouch.ui.intents.MainActivityIntents;

public class SessionTimeoutManager {
    private static SessionTimeoutManager current;

    private long lastActivityMillis;
    private long timeoutMillis;
    private long lastRefreshMillis;

    public static void start(Context context, long lastActivity, long timeoutMillis) {
        if (timeoutMillis <= 0) {
            current = null;
            return;
        }
        current = new SessionTimeoutManager();
        current.lastActivityMillis = lastActivity;
        current.timeoutMillis = timeoutMillis;
        current.lastRefreshMillis = System.currentTimeMillis();
        checkSession(context);
    }

    public static void stop() {
        current = null;
    }

    public static void checkSession(Context context) {
        // Expiry is checked before lastActivityMillis is updated; the other order would always
        // reset the idle time first and never expire.
        if (current == null || expireIfIdle(context)) return;

        current.lastActivityMillis = System.currentTimeMillis();

        // persist the last interaction at most once a minute
        if (current.lastRefreshMillis + 60000 < current.lastActivityMillis) {
            refreshSession(context);
        }
    }

    public static void pauseSession(Activity context) {
        if (current != null) refreshSession(context);
    }

    public static void resumeSession(Activity context) {
        if (current != null) checkSession(context);
    }

    private static boolean expireIfIdle(Context context) {
        // Expiry needs strictly more than timeoutMillis of idle time; e.g. activity at 1,000 ms
        // with a 5,000 ms timeout expires only after 6,000 ms. current is cleared before the
        // logout screen starts.
        if (current.lastActivityMillis + current.timeoutMillis < System.currentTimeMillis()) {
            //expired
            current = null;
            context.startActivity(MainActivityIntents.createIntent(
                    MainActivityIntents.MainActivityCommand.AutoLogOut, context));
            return true;
        }
        return false;
    }

    private static void refreshSession(Context context) {
        current.lastRefreshMillis = System.currentTimeMillis();
        SessionManager.saveLastInteraction(context, current.lastActivityMillis);
    }
}
