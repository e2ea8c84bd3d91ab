package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.usgsainc.oetouch.R;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.NovoApplication;
import com.welviro.sdk.NovoInstallation;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity with a seeded user signed in through the sign-in screen, as AppStartTest does it,
 * for tests of the pages behind it.
 */
final class SignedInApp {
    static ActivityController<MainActivity> signIn(String username, String password) throws Exception {
        // the process-wide singletons outlive a test in this JVM
        setStatic(NovoSession.class, "instance", null);
        setStatic(NovoUser.class, "currentUser", null);
        setStatic(NovoApplication.class, "loginActivityVisible", false);
        setStatic(NovoInstallation.class, "cachedDeviceToken", null);
        ((AtomicBoolean) field(AnalyticsTracker.class, "enabled").get(null)).set(false);

        OETApplication app = (OETApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && LoginActivity.class.getName().equals(started[0].getComponent().getClassName()));
        main.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started[0]).setup();
        main.stop();
        ((EditText) login.get().findViewById(R.id.username_input)).setText(username);
        ((EditText) login.get().findViewById(R.id.password_input)).setText(password);
        login.get().findViewById(R.id.login_button).performClick();
        waitFor(() -> OETApplication.isLoggedIn(app) && SessionManager.getCurrentShipTo() != null);
        login.pause();
        main.restart().start().resume();
        login.stop().destroy();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; server calls run on background threads. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
