/*
 * Drives the SDK's sign-in screen and session jobs end to end under Robolectric against the
 * TestServer rule, checking both what the application recorded and what the server received.
 * Before each test, resetProcessState takes the TestNovoApplication and runs
 * SignedInApp.resetSingletons, so no session or user from an earlier test is reused. Most flows go
 * through startLogin, which opens the first screen and then builds the LoginActivity it launched,
 * and signIn, which completes a normal sign-in. Results arrive asynchronously, so tests use
 * waitFor on the application's readyStates list or on the server's recorded requests. Callback
 * results are collected in one-element arrays, because lambdas may only capture effectively final
 * locals.
 */
package com.welviro.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.usgsainc.oetouch.R;

import com.welviro.sdk.analytics.AnalyticsLoggedInEvent;
import com.welviro.sdk.analytics.AnalyticsTracker;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.ResourceException;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.util.Callback;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Date;

import com.welviro.TestServer;
import com.welviro.oetouch.ui.SignedInApp;
import com.welviro.sdk.task.BaseActivity;

import static com.welviro.oetouch.ui.SignedInApp.load;
import static com.welviro.oetouch.ui.SignedInApp.setStatic;
import static com.welviro.oetouch.ui.SignedInApp.type;
import static com.welviro.oetouch.ui.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and the platform jobs of the SDK against the stand-in server (TestServer points the
 * manifest's com.welviro.sdk.PlatformURL at it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestNovoApplication.class)
public class SdkSessionTest {
    /**
     * Must equal the value TestNovoApplication.getDomain returns; tests compare it with the appId
     * the server records for installations and analytics events.
     */
    private static final String APP_ID = "com.welviro.oetouch";
    /**
     * As a JUnit rule, the server is set up and torn down around every test; server.get() gives
     * the requests it recorded.
     */
    @Rule
    public final TestServer server = new TestServer();
    private TestNovoApplication app;

    @Before
    public void resetProcessState() throws Exception {
        // The cast holds because @Config names TestNovoApplication as the application class.
        app = (TestNovoApplication) RuntimeEnvironment.getApplication();
        SignedInApp.resetSingletons();
    }

    @Test
    public void signInOpensSessionWithAccountTokenAndHeaders() {
        ActivityController<LoginActivity> login = startLogin();
        type(login.get(), "jsmith", "password1");

        // Sign-in finishes asynchronously; onSessionReady appends to readyStates, so a non-empty
        // list means the session is ready.
        waitFor(() -> !app.readyStates.isEmpty());
        assertEquals(SessionState.OpenActivated, app.readyStates.get(0));
        assertTrue(login.get().isFinishing());

        NovoSession session = NovoSession.getInstance();
        assertEquals("acct-demo", session.getAccount().getAccountId());
        // The token is read back from the SDK's stored user, and the Authorization header must
        // carry that same value after the Bearer prefix.
        String token = SdkSetup.getSettings().loadObject(NovoUser.class).getCurrentSessionToken().getAccessToken();
        assertNotNull(token);
        assertEquals("Bearer " + token, session.getAccount().getHttpHeaders().get("Authorization"));
        assertEquals("Customer", session.getAccount().getHttpHeaders().get("INNOVO-USER-TYPE"));
        // The recalled token info must name the same account as the live session.
        assertEquals("acct-demo", CachedTokenInfo.recallToken().getAccountId());

        // an account call goes to the account's API with those headers and is let in
        RestCall.Result<JsonNode> user = new RestCall<>(Request.get("/commerce/users", JsonNode.class)).execute(app);
        assertNull(user.error);
        // The value comes from the server's user record for this account, so a match shows the
        // headers were accepted for the right account.
        assertEquals("10010", user.value.path("customerId").asText());
    }

    @Test
    public void wrongPasswordIsRefusedAndLoginStays() {
        ActivityController<LoginActivity> login = startLogin();
        type(login.get(), "jsmith", "wrong");

        // The error dialog appears only after the server answers, so the test waits for the
        // fragment with this tag before reading its message.
        waitFor(() -> login.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg") != null);
        DialogFragment dialog = (DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        assertEquals("Invalid username or password", shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
        // A refused sign-in must leave no signed-in user, keep the login screen open, and report
        // no session state at all.
        assertFalse(NovoUser.isLoggedIn());
        assertFalse(login.get().isFinishing());
        assertTrue(app.readyStates.isEmpty());
    }

    /** A user who must reset the password gets the form and, after the screen is rebuilt, signs in with a good new one, which then signs in alone. */
    @Test
    public void requiredPasswordResetShowsFormAndNewPasswordSignsIn() {
        ActivityController<LoginActivity> login = startLogin();
        type(login.get(), "tnew", "welcome1");
        // The reset form replaces a normal sign-in, and no user is signed in until it is
        // submitted.
        waitFor(() -> login.get().findViewById(R.id.new_pwd_input) != null);
        assertFalse(NovoUser.isLoggedIn());

        // A seven-character password must be refused with the reset_pwd_too_short text formatted
        // with 8.
        setNewPassword(login, "short77");
        DialogFragment message = (DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag("OptionDialog_err_msg");
        assertEquals(login.get().getString(R.string.reset_pwd_too_short, 8), shadowOf((AlertDialog) message.getDialog()).getMessage().toString());

        // recreate destroys and rebuilds the activity, so the reset form must survive that rebuild
        // for the next step to find its fields.
        login.recreate();
        setNewPassword(login, "longer88");
        waitFor(() -> !app.readyStates.isEmpty());
        assertTrue(login.get().isFinishing());
        assertEquals("tnew", NovoUser.getCurrentUser().getUsername());

        // A fresh LoginActivity built from the same intent signs in with the new password and must
        // finish without showing the reset form again.
        ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class, login.get().getIntent()).setup();
        type(again.get(), "tnew", "longer88");
        waitFor(() -> again.get().isFinishing());
        assertNull(again.get().findViewById(R.id.new_pwd_input));
    }

    /**
     * Puts the same value in both fields so that only the password rules can refuse it, clicks
     * reset, and then runs SignedInApp.idle before the caller checks the outcome.
     */
    private static void setNewPassword(ActivityController<LoginActivity> login, String password) {
        ((EditText) login.get().findViewById(R.id.new_pwd_input)).setText(password);
        ((EditText) login.get().findViewById(R.id.conf_pwd_input)).setText(password);
        login.get().findViewById(R.id.reset_pwd_button).performClick();
        SignedInApp.idle();
    }

    @Test
    public void passwordResetRequestReachesServerAndUnknownAddressIsRefused() {
        // load runs the task and returns its LoadResult; the server keeps each reset request body,
        // so the first one holds the address that was sent.
        LoadResult sent = load(NovoUser.createRequestPasswordResetTask("jsmith@acme-plumbing.example", "welviro.com"));
        assertTrue(sent.isSuccess());
        assertEquals("jsmith@acme-plumbing.example", server.get().getPasswordResetRequests().get(0).path("email").asText());

        // An address the server does not know must come back as a ResourceException that carries
        // HTTP status 404.
        LoadResult refused = load(NovoUser.createRequestPasswordResetTask("nobody@example.com", "welviro.com"));
        assertEquals(404, ((ResourceException) refused.getError()).getError().getStatusCode());
    }

    @Test
    public void refusedSeatCheckLogsOutAndReopensSignInWithTheMessage() throws Exception {
        signIn();
        // persisted just now: the next check is three days away, so no seat check is made
        NovoSession.getInstance().checkSession();
        assertTrue(server.get().getSeatChecks().isEmpty());

        // the app starts again four days later
        CachedTokenInfo info = CachedTokenInfo.recallToken();
        // Four days is 4 × 24 × 3600 × 1000 = 345,600,000 ms back, which is past the three-day
        // interval, so the next checkSession must contact the server.
        info.setLicenseCheckDate(new Date(System.currentTimeMillis() - 4L * 24 * 3600 * 1000));
        info.cache();
        // Clearing the session and user statics makes the next start behave as a new process, so
        // starting Screen must recall the cached token and report OpenRecalled.
        setStatic(NovoSession.class, "instance", null);
        setStatic(NovoUser.class, "currentUser", null);
        Robolectric.buildActivity(Screen.class).setup();
        waitFor(() -> app.readyStates.contains(SessionState.OpenRecalled));

        // The server refuses the seat, so the session must sign out, invalidate the cached token
        // and start LoginActivity with the refusal text in EXTRA_INIT_ERR.
        NovoSession.getInstance().checkSession();
        Intent reopened = waitForStartedActivity();
        assertEquals(LoginActivity.class.getName(), reopened.getComponent().getClassName());
        String message = reopened.getStringExtra(LoginActivity.EXTRA_INIT_ERR);
        assertTrue(message, message.startsWith("No licence is available for com.welviro.oetouch"));
        assertEquals(1, server.get().getSeatChecks().size());
        assertFalse(NovoUser.isLoggedIn());
        assertFalse(CachedTokenInfo.recallToken().isValidToken());
    }

    @Test
    public void installationIsRegisteredAndKeptCurrent() {
        signIn();
        // The test never asks for registration; it happens after sign-in, so the test waits until
        // the server has recorded exactly one installation.
        waitFor(() -> server.get().getInstallations().size() == 1);
        JsonNode installation = server.get().getInstallations().get(0);
        assertEquals("u-1001", installation.path("userId").asText());
        assertEquals(APP_ID, installation.path("appId").asText());
        // The installationId sent must be the one the SDK keeps for this app id.
        assertEquals(NovoInstallation.loadInstallationId(APP_ID), installation.path("installationId").asText());
        assertEquals("JSMITH", installation.path("user").path("alias").path("username").asText());

        // a push token updates the same installation instead of adding one
        NovoSession.getInstance().setDeviceToken(app, "push-token-1");
        waitFor(() -> "push-token-1".equals(server.get().getInstallations().get(0).path("deviceToken").asText()));
        assertEquals(1, server.get().getInstallations().size());
    }

    @Test
    public void trackedEventReachesServerWithAnalyticsSubscription() {
        signIn();
        // The subscription is switched on before start, because start reports whether analytics is
        // enabled.
        server.get().setAnalyticsSubscription(true);
        assertTrue(startAnalytics());

        AnalyticsTracker.trackEvent(app, new AnalyticsLoggedInEvent("10010", "Acme Plumbing Co", "B01"));
        waitFor(() -> server.get().getAnalyticsPosts("events").size() == 1);
        JsonNode event = server.get().getAnalyticsPosts("events").get(0).path("body");
        assertEquals("loggedIn", event.path("type").asText());
        assertEquals(APP_ID, event.path("dimensions").path("appId").asText());
        assertEquals("jsmith", event.path("user").path("username").asText());
    }

    @Test
    public void noEventIsSentWithoutAnalyticsSubscription() {
        signIn();
        assertFalse(startAnalytics());

        AnalyticsTracker.trackEvent(app, new AnalyticsLoggedInEvent("10010", "Acme Plumbing Co", "B01"));
        // a later platform call is answered only after anything sent before it
        assertTrue(load(NovoUser.createRequestPasswordResetTask("jsmith@acme-plumbing.example", "welviro.com")).isSuccess());
        assertTrue(server.get().getAnalyticsPosts().isEmpty());
    }

    @Test
    public void accountLookupFallsBackToDefaultOnlyForSubdomains() {
        // Slots 0 and 1 receive the accounts from the two lookups and slot 2 the error from the
        // second; the callbacks fill them asynchronously.
        final Object[] found = new Object[3];
        // With no account id and an unknown domain, the lookup falls back to the default account.
        NovoAccount.fetchAccountOrDefault(app, null, "no-such-domain", (account, e) -> found[0] = account);
        // An unknown account id with no domain gets no fallback, only a null account and an error.
        NovoAccount.fetchAccountOrDefault(app, "no-such-account", null, (account, e) -> {
            found[1] = account;
            found[2] = e;
        });
        // The wait covers only slots 0 and 2, because slot 1 is expected to stay null.
        waitFor(() -> found[0] != null && found[2] != null);
        assertEquals("acct-demo", ((NovoAccount) found[0]).getAccountId());
        assertNull(found[1]);
        assertTrue(((Exception) found[2]).getMessage().startsWith("No Account exists"));
    }

    // ----- helpers

    /** An app screen: it reports its lifecycle to the application as every SDK activity does. */
    public static class Screen extends BaseActivity {
    }

    /** Starts the app's first screen; the application opens the session, which opens sign-in. */
    private ActivityController<LoginActivity> startLogin() {
        // Setting up Screen makes the session start LoginActivity; Robolectric records that start
        // rather than launching it, so the login screen is built by hand from the captured intent.
        Robolectric.buildActivity(Screen.class).setup();
        Intent intent = waitForStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    private void signIn() {
        ActivityController<LoginActivity> login = startLogin();
        type(login.get(), "jsmith", "password1");
        waitFor(() -> !app.readyStates.isEmpty());
        // Taking the login screen through pause, stop and destroy leaves only the signed-in
        // session for the rest of the test.
        login.pause().stop().destroy();
    }

    private boolean startAnalytics() {
        // The slot stays null until the callback runs, which is what waitFor polls; the Boolean is
        // unboxed on return.
        final Boolean[] started = new Boolean[1];
        AnalyticsTracker.start(app, new Callback<Boolean, Exception>() {
            @Override
            public void accept(Boolean result, Exception error) {
                started[0] = result;
            }
        });
        waitFor(() -> started[0] != null);
        return started[0];
    }

    private Intent waitForStartedActivity() {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from Robolectric's queue, so it is stored
        // while polling, because a second call would return the next start or null.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }
}
