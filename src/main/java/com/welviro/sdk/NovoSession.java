/*
 * Manages one app-wide login session: it restores state from the cached user and token, opens by
 * reusing a logged-in user or launching LoginActivity, refreshes tokens, checks licenses and
 * registers the installation. initialize creates the singleton and opens it. For a logged-in user
 * the path is fetchAccount, then validateToken, which may request a new SessionToken before the
 * listener hears the state. Login results arrive through SessionLoginCompletion, which reads the
 * singleton, fetches the account, persists the session and validates the token. checkSession
 * re-runs the token, license and daily installation checks while the session is open.
 */
package com.welviro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.ui.LoginActivity;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NovoSession {

    /**
     * Set by initialize; SessionLoginCompletion reads it through getInstance, so initialize must
     * run before any login completes.
     */
    private static NovoSession instance;

    private String appId;
    private Context context;
    private SessionCallback callback;
    private NovoSessionOptions options;

    private String accessToken;
    private Date tokenExpiry;

    private SessionState state;
    /**
     * Lets only one token check or refresh run at a time. It is cleared once a reuse is decided or
     * when the refresh callback returns.
     */
    private AtomicBoolean refreshing;
    /**
     * Time of the last successful seat check. Null forces a check on the next checkSession and
     * makes a fresh login count as OpenActivated.
     */
    private Date licenseCheckDate;
    private NovoAccount account;
    /**
     * Username or alias shown prefilled on the login screen when rememberMe is on.
     */
    private String cachedUserId;

    /**
     * When registerInstallation last ran; null means never in this process, which checkSession
     * treats as overdue.
     */
    private Date lastInstallRegistration;

    private NovoSession(Context context, String appId, NovoSessionOptions options) {
        if (StringUtils.isAnyBlank(appId)) {
            throw new IllegalStateException("Application ID is required!");
        }

        this.appId = appId;
        this.context = context;
        this.options = options;

        refreshing = new AtomicBoolean(false);

        // initialize current session from any cached info
        state = SessionState.Created;
        // Token fields are taken only for a logged-in user; otherwise they stay null and
        // validateToken will request a token once an account is known.
        if (NovoUser.isLoggedIn()) {
            SessionToken currToken = NovoUser.getCurrentUser().getCurrentSessionToken();
            this.accessToken = currToken.getAccessToken();
            this.tokenExpiry = currToken.getExpiresOn();
        }

        CachedTokenInfo tokenInfo = CachedTokenInfo.recallToken();
        // Account, license date and remembered user are restored only when the cached record has
        // an account id; otherwise they stay null and the account is fetched on open.
        if (tokenInfo.isValidToken()) {
            this.account = NovoAccount.recallAccount();
            this.licenseCheckDate = tokenInfo.getLicenseCheckDate();
            this.cachedUserId = tokenInfo.getCachedUserId();
        }
    }

    public interface SessionCallback {
        void onStateChanged(NovoSession session, SessionState state, Exception e);
    }

    // ----- public session behavior

    public void open(boolean allowInteractions, SessionCallback callback) {
        openSession(allowInteractions, null, callback);
    }

    /**
     * initError is shown on the login screen, for example after a failed license check.
     */
    private void openSession(boolean allowInteractions, final String initError, SessionCallback callback) {
        this.callback = callback;

        // The listener is notified here only when validateToken returns true; after a refresh
        // starts, its callback notifies instead. A failed account fetch moves the session to
        // OpenDisconnected.
        if (NovoUser.isLoggedIn()) {
            // User already logged in, mark the session as recalled
            state = SessionState.OpenRecalled;
            fetchAccount(new Callback<NovoAccount, Exception>() {
                @Override
                public void accept(NovoAccount novoAccount, Exception e) {
                    if (novoAccount != null) {
                        account = novoAccount;
                        if (validateToken(accessToken, tokenExpiry)) {
                            notifyListener(e);
                        }
                    } else {
                        state = SessionState.OpenDisconnected;
                        notifyListener(e);
                    }
                }
            });

            // Registration waits 5000 ms on the main handler and also stamps
            // lastInstallRegistration.
            SdkSetup.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerInstallation();
                }
            }, 5000);
        } else if (allowInteractions && context != null) {
            // Just launch the LoginActivity
            Intent loginActivity = new Intent(context, LoginActivity.class);
            // Reached only with no logged-in user, interactions allowed and a context set;
            // otherwise open returns without calling the callback. The completion travels as a
            // Parcelable extra and is rebuilt as a new instance that finds the session through
            // getInstance.
            loginActivity.putExtra("com.welviro.sdk.APPID", appId);
            loginActivity.putExtra("com.welviro.sdk.SESSION_OPTS", options);
            loginActivity.putExtra("com.welviro.sdk.LOGIN_COMPLETION", new SessionLoginCompletion());

            if (options.rememberMe()) {
                // The remembered user id goes to the login screen only when rememberMe is on.
                loginActivity.putExtra("com.welviro.sdk.REM_ME", cachedUserId);
            }

            if (!StringUtils.isAnyBlank(initError)) {
                loginActivity.putExtra("com.welviro.sdk.INIT_ERR", initError);
            }
            context.startActivity(loginActivity);
        }
    }

    public void logout() {
        // log user out
        NovoUser.logOut();
        // Clearing the license date forces a new seat check after the next login. The account and
        // tokenExpiry are kept.
        accessToken = null;
        licenseCheckDate = null;
        CachedTokenInfo.clearToken();

        state = SessionState.Closed;
    }

    public void reopen() {
        logoutAndOpen(null);
    }

    private void logoutAndOpen(String initError) {
        logout();
        // Reuses the previous callback, so the same listener hears the next login.
        openSession(true, initError, callback);
    }

    // ----- hooks into lifecycle events

    public boolean checkSession() {

        boolean result = true;
        // Checks run only for a logged-in user in an open state. validateToken's result is ignored
        // here; a refresh notifies through its own callback.
        if (NovoUser.isLoggedIn() && state.isOpen()) {
            validateToken(accessToken, tokenExpiry);
            checkLicense();

            Date now = new Date();
            long elapsed = Long.MAX_VALUE;
            if (lastInstallRegistration != null) {
                elapsed = now.getTime() - lastInstallRegistration.getTime();
            }

            // 24*3600*1000 = 86,400,000 ms, one day. With no earlier registration, elapsed stays
            // Long.MAX_VALUE, so registration runs at once.
            if (elapsed >= 24 * 3600 * 1000) {
                registerInstallation();
            }
        }
        return result;
    }

    public static void initialize(Context context, String appId, NovoSessionOptions opts, SessionCallback callback) {
        // Only the first call constructs the session, so its appId stays fixed; later calls
        // replace context, callback and options. An open session just renotifies the new callback;
        // otherwise it opens with interactions allowed.
        synchronized(NovoSession.class) {
            if (instance == null) {
                instance = new NovoSession(context, appId, opts);
            }
        }
        // update the provided opts and callback
        instance.context = context;
        instance.callback = callback;
        instance.options = opts;

        // notify if already open, otherwise open the session with interactions turned on
        if (instance.state.isOpen()) {
            instance.notifyListener(null);
        } else {
            instance.open(true, callback);
        }
    }

    public static synchronized NovoSession getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public String getAppId() {
        return appId;
    }

    public void setDeviceToken(Context context, String deviceToken) {
        NovoInstallation.updateDeviceToken(context, deviceToken, appId, NovoUser.getCurrentUser());
    }

    public NovoAccount getAccount() {
        return account;
    }

    // ----- private helpers

    private void fetchAccount(final Callback<NovoAccount, Exception> callback) {
        // With no account yet, the lookup is by domain, where the user's sub-domain overrides
        // options.getDomain(); with neither, the default account is used. With an account, it is
        // refetched by its id. A current user is needed when account is null.
        if (account == null) {
            String domain = options.getDomain();

            NovoUser user = NovoUser.getCurrentUser();
            String subDomain = user.getSubDomain();
            if (!StringUtils.isAnyBlank(subDomain)) {
                domain = subDomain;
            }
            NovoAccount.fetchAccountOrDefault(context, null, domain, callback);

        } else {
            NovoAccount.fetchAccountOrDefault(context, account.getAccountId(), null, callback);
        }
    }

    /**
     * Returns true when the caller should notify now, meaning the token was reused. Returns false
     * when a refresh was started or another check already held the flag. Example: expiry 30 hours
     * away gives daysUntil 1, so the token is reused; 20 hours away gives 0, so it is refreshed.
     */
    private boolean validateToken(String accessToken, Date tokenExpiry) {
        boolean notifyListener = true;
        boolean result = false;

        if (!refreshing.getAndSet(true)) {

            // check if the token is still valid
            long tokenDuration = daysUntil(tokenExpiry);
            // With no account there is nothing to request a token from, so this counts as a reuse
            // but headers are not set.
            if ((!StringUtils.isAnyBlank(accessToken) && tokenDuration > 0) || account == null) {
                // reuse existing token and set headers
                if (account != null) {
                    updateHeaders();
                }
                refreshing.set(false);
            } else {
                // refresh the token
                NovoUser user = NovoUser.getCurrentUser();
                String userKey = null;
                if (user != null) {
                    userKey = user.getAlias();
                }

                SessionToken.requestToken(context, account, "YOUR_CLIENT_KEY", "YOUR_CLIENT_SECRET", userKey, new Callback<SessionToken, Exception>() {
                            @Override
                            public void accept(SessionToken sessionToken, Exception e) {
                                // A failed refresh leaves state and listener untouched; only the
                                // flag is cleared.
                                if (sessionToken != null) {
                                    storeToken(sessionToken);
                                    updateHeaders();

                                    // A successful refresh opens a session that was not yet open,
                                    // such as one in Created.
                                    if (!state.isOpen()) {
                                        state = SessionState.Open;
                                    }
                                    notifyListener(null);
                                }
                                refreshing.set(false);
                            }
                        }
                );
                notifyListener = false;
            }

            result = notifyListener;
        }
        return result;
    }

    /**
     * Whole days remaining, truncated by long division. A past expiry gives 0 or less; null gives
     * 0. Example: 47 hours gives 1.
     */
    private long daysUntil(Date tokenExpiry) {
        long days = 0;
        if (tokenExpiry != null) {
            Calendar now = Calendar.getInstance();
            long ms = tokenExpiry.getTime() - now.getTimeInMillis();
            days = ms / (24 * 60 * 60 * 1000);
        }
        return days;
    }

    /**
     * Keeps the new token in memory and caches it with the current user so the constructor can
     * restore it next start.
     */
    private void storeToken(SessionToken token) {
        accessToken = token.getAccessToken();
        tokenExpiry = token.getExpiresOn();

        // cache user and token for recall
        NovoUser.cacheUserAndToken(NovoUser.getCurrentUser(), token);
    }

    /**
     * Rebuilds the whole header map each time with the bearer token, locale, app and install ids,
     * user type and package name. The account must be non-null, which every caller checks first.
     */
    private void updateHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", String.format("Bearer %s", accessToken));
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("INNOVO-APPLICATION-ID", appId);
        headers.put("INNOVO-DEVICE-ID", NovoInstallation.loadInstallationId(appId));
        headers.put("INNOVO-USER-TYPE", NovoUser.getCurrentUser().getUserClassification());
        headers.put("INNOVO-BUNDLE-ID", context.getPackageName());
        getAccount().setHttpHeaders(headers);
    }

    /**
     * Runs after a successful seat check or login account fetch. It stamps licenseCheckDate with
     * now, caches the account and writes subscriber id and remembered user into the stored record.
     * A record saved without an account id is not restored at start, since isValidToken depends on
     * it.
     */
    private void persistSession() {
        CachedTokenInfo tokenInfo = CachedTokenInfo.recallToken();
        licenseCheckDate = Calendar.getInstance().getTime();

        if (account != null) {
            account.cache();
            tokenInfo.setAccountId(account.getAccountId());
        }

        NovoUser currentUser = NovoUser.getCurrentUser();
        if (!StringUtils.isAnyBlank(currentUser.getSubscriberId())) {
            tokenInfo.setSubscriberId(currentUser.getSubscriberId());
        }

        // API users are remembered by alias, others by username, anonymous users never.
        if (options.rememberMe() && !currentUser.isAnonymousUser()) {
            if (currentUser.isApiUser()) {
                cachedUserId = currentUser.getAlias();
            } else {
                cachedUserId = currentUser.getUsername();
            }

            tokenInfo.setCachedUserId(cachedUserId);
        }

        tokenInfo.setLicenseCheckDate(licenseCheckDate);
        tokenInfo.cache();
    }

    private void checkLicense() {
        Calendar now = Calendar.getInstance();
        // 3*24*3600*1000 = 259,200,000 ms, three days. A null date checks at once.
        if (licenseCheckDate == null || now.getTime().getTime() - licenseCheckDate.getTime() >= 3 * 24 * 3600 * 1000) {
            checkSubscription();
        }
    }

    private void checkSubscription() {
        // With no connection the check is skipped and licenseCheckDate is unchanged, so the next
        // checkSession tries again.
        if (NovoSubscription.hasConnection(context)) {
            NovoSubscription.getSeatCheckTask(NovoUser.getCurrentUser(), appId).load(context, new Loader.LoadListener() {
                @Override
                public void onComplete(Loader loader, LoadResult result) {
                    if (result.isFailure()) {
                        // A failed seat check logs the user out and reopens login, showing the
                        // error message.
                        logoutAndOpen(result.getError().getMessage());
                    } else {
                        persistSession();
                    }
                }
            });
        }
    }

    private void notifyListener(Exception e) {
        if (callback != null) {
            callback.onStateChanged(this, state, e);
        }
    }

    private void registerInstallation() {
        lastInstallRegistration = new Date();
        NovoInstallation.registerInstallation(context, appId, NovoUser.getCurrentUser());
    }

    /**
     * Carries no state, so writeToParcel writes nothing and createFromParcel just builds a new
     * instance.
     */
    private static class SessionLoginCompletion implements LoginActivity.LoginCompletion {

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SessionLoginCompletion> CREATOR = new Parcelable.Creator<SessionLoginCompletion>() {
            public SessionLoginCompletion createFromParcel(Parcel in) {
                return new SessionLoginCompletion();
            }

            public SessionLoginCompletion[] newArray(int size) {
                return new SessionLoginCompletion[0];
            }
        };

        @Override
        public void onLoginComplete(final LoginActivity activity, NovoUser user, boolean userEdited, Exception e) {
            final NovoSession session = NovoSession.getInstance();
            // Failure moves the session to ClosedLoginFailed. Success picks Open only when the
            // user was not edited and a license check is on record; otherwise it picks
            // OpenActivated.
            if (e != null || user == null) {
                // notify the session listener of failure
                session.state = SessionState.ClosedLoginFailed;
                if (session.callback != null) {
                    session.callback.onStateChanged(session, session.state, e);
                }
            } else {

                // notify the session that a user has been logged in and the session opened
                session.state = !userEdited && session.licenseCheckDate != null ? SessionState.Open : SessionState.OpenActivated;
                if (NovoUser.isLoggedIn()) {
                    SessionToken currToken = NovoUser.getCurrentUser().getCurrentSessionToken();
                    session.accessToken = currToken.getAccessToken();
                    session.tokenExpiry = currToken.getExpiresOn();
                }

                // Clearing the account makes fetchAccount look up by domain for the new user
                // rather than reuse the previous account id.
                session.account = null;
                session.fetchAccount(new Callback<NovoAccount, Exception>() {
                    @Override
                    public void accept(NovoAccount account, Exception e) {
                        // The login screen closes once the lookup returns, whether or not an
                        // account was found.
                        activity.onCancel();
                        if (account != null) {
                            session.account = account;
                            // Persisting before validation stamps the license date and caches the
                            // account for the next start.
                            session.persistSession();
                            if (session.validateToken(session.accessToken, session.tokenExpiry)) {
                                session.notifyListener(e);
                            }
                        } else {
                            session.state = SessionState.OpenDisconnected;
                            session.notifyListener(e);
                        }
                    }
                });
                // Registration runs at once here, unlike the delayed call in openSession.
                session.registerInstallation();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
        }
    }
}
