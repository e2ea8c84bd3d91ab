package com.welviro.oetouch.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.usgsainc.oetouch.R;
import com.welviro.oetouch.OETApplication;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SessionTimeoutManager;
import com.welviro.oetouch.provider.OetContract;
import com.welviro.sdk.NovoApplication;
import com.welviro.sdk.NovoInstallation;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity with a seeded user signed in through the sign-in screen, as AppStartTest does it,
 * for tests of the pages behind it; and the waiting and process-state helpers the tests share.
 */
public final class SignedInApp {
    static ActivityController<MainActivity> signIn(String username, String password) {
        return signIn(username, password, null);
    }

    /** Signs in on fresh singletons; a salesperson then gets the given customer, as the customer picker gives it. */
    static ActivityController<MainActivity> signIn(String username, String password, String customerId) {
        resetSingletons();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        signIn(main, waitForStartedActivity(LoginActivity.class), username, password, customerId);
        return main;
    }

    /** Signs in on the sign-in screen that the intent starts over main. */
    static void signIn(ActivityController<MainActivity> main, Intent intent, String username, String password, String customerId) {
        OETApplication app = (OETApplication) RuntimeEnvironment.getApplication();
        ActivityController<LoginActivity> login = openSignIn(main, intent);
        type(login.get(), username, password);
        waitFor(() -> OETApplication.isLoggedIn(app) && (customerId != null || SessionManager.getCurrentShipTo() != null));
        if (customerId != null) {
            // as the customer picker does for a salesperson
            SessionManager.loginWithCustomerId(app, customerId);
            waitFor(() -> SessionManager.getCurrentShipTo() != null);
        }
        closeSignIn(main, login);
        idle();
    }

    /** In the order a device runs them: main pauses, sign-in comes up, main stops. */
    static ActivityController<LoginActivity> openSignIn(ActivityController<MainActivity> main, Intent intent) {
        main.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        main.stop();
        return login;
    }

    /** Sign-in pauses, main comes back, sign-in stops and is destroyed. */
    static void closeSignIn(ActivityController<MainActivity> main, ActivityController<LoginActivity> login) {
        login.pause();
        main.restart().start().resume();
        login.stop().destroy();
    }

    public static void type(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username_input)).setText(username);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** The process-wide singletons outlive a test in this JVM, as they outlive an activity on a device. */
    public static void resetSingletons() {
        // an earlier test's queued session work ends first, or its results reach the next session;
        // a result can queue more (a token answer restarts the login), hence a second round
        drainTasks();
        drainTasks();
        setStatic(NovoSession.class, "instance", null);
        setStatic(NovoUser.class, "currentUser", null);
        setStatic(NovoApplication.class, "loginActivityVisible", false);
        setStatic(NovoInstallation.class, "cachedDeviceToken", null);
        // else the next activity's resume saves the earlier test's session into the new database
        setStatic(SessionManager.class, "session", null);
        setStatic(SessionTimeoutManager.class, "current", null);
        try {
            ((AtomicBoolean) field(AnalyticsTracker.class, "enabled").get(null)).set(false);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the tasks queued so far (they run one after another) end, and their results arrive. */
    public static void drainTasks() {
        AtomicBoolean drained = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        waitFor(drained::get);
        idle();
    }

    /** Skips other started activities until one of the given class. */
    static Intent waitForStartedActivity(Class<?> type) {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull(started[0]);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    static <T extends BasePageFragment> T waitForPage(ActivityController<? extends NavigationActivity> main, Class<T> type) {
        waitFor(() -> type.isInstance(main.get().getPageNavigator().getCurrentPage())
                && main.get().getPageNavigator().getCurrentPage().getView() != null);
        return (T) main.get().getPageNavigator().getCurrentPage();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(BasePageFragment page, int id) {
        return (V) page.getView().findViewById(id);
    }

    /** Whether the view or one below it shows the text. */
    static boolean shows(View view, String text) {
        boolean found = view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = shows(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The cart's lines as "product quantity unit", in the order they were added. */
    static List<String> cartLines() {
        List<String> lines = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(OetContract.CartItems.CONTENT_URI,
                new String[] {"product_id", "quantity", "uom"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                lines.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getString(2));
            }
        }
        return lines;
    }

    /** Runs a Loader as the app's loader managers do and waits for its result. */
    public static LoadResult load(Loader loader) {
        final LoadResult[] result = new LoadResult[1];
        loader.load(RuntimeEnvironment.getApplication(), (done, r) -> result[0] = r);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As waitFor, letting the looper's clock run too: a content host shows and hides its loading
     * state after a delay, and hides its empty and error views while loading shows.
     */
    static void waitForContent(Callable<Boolean> condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Runs the main looper until the condition holds; server calls run on background threads. */
    public static void waitFor(Callable<Boolean> condition) {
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

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            field(type, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
