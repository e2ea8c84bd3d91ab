/*
 * Describes a platform account (host, port, scheme, request headers) and finds one on the server.
 * fetchAccountOrDefault looks the account up by id, by sub-domain or by the default flag. Each
 * path runs through PlatformCall and reports to one Callback, with the error possibly rewritten. A
 * fetched account can be cached in SdkSetup settings and recalled later. The URL helpers build
 * addresses from host, port and the secure flag.
 */
package com.welviro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.ResponseHandlers;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class NovoAccount {

    private String accountId;
    private String name;
    private String host;
    private int port;
    private String notificationList;
    private boolean secure;

    private boolean defaultAccount;
    private String subDomain;
    /**
     * Filled by NovoSession.updateHeaders once a token is known.
     */
    private Map<String, String> httpHeaders;

    /**
     * Package-private; NovoSession calls it only after CachedTokenInfo reports a valid token.
     */
    static NovoAccount recallAccount() {
        return SdkSetup.getSettings().loadObject(NovoAccount.class);
    }

    public void cache() {
        SdkSetup.getSettings().cacheObject(this);
    }

    /**
     * Returns a blank account with no host or id; nothing is fetched.
     */
    public static NovoAccount getPlatformAccount() {
        return new NovoAccount();
    }

    public static void getAvailableAccounts(Context context, Callback<List<NovoAccount>, Exception> callback) {
        Request<List<NovoAccount>> request = new Request<>(Request.HttpMethod.GET, "/accounts", ResponseHandlers.forListOf(NovoAccount.class));
        PlatformCall.execute(context, request, callback);
    }

    /**
     * A non-blank accountId wins, then subDomain, then the default account. Example: accountId
     * null and subDomain "acme" with no match, so a second query for default=true runs and its
     * result and error go to the caller.
     */
    public static void fetchAccountOrDefault(final Context context, String accountId, String subDomain, final Callback<NovoAccount, Exception> callback) {
        if (!StringUtils.isAnyBlank(accountId)) {
            fetchAccountById(context, accountId, callback);
        } else if (!StringUtils.isAnyBlank(subDomain)) {
            queryAccounts(context, "subDomain", subDomain, new Callback<NovoAccount, Exception>() {
                @Override
                public void accept(NovoAccount account, Exception e) {
                    // Only a null account triggers the fallback; the sub-domain query's error is
                    // dropped, so the caller sees only the outcome of the default query.
                    if (account == null) {
                        queryAccounts(context, "default", Boolean.TRUE.toString(), callback);
                    } else {
                        callback.accept(account, e);
                    }
                }
            });
        } else {
            queryAccounts(context, "default", Boolean.TRUE.toString(), callback);
        }
    }

    private static void fetchAccountById(final Context context, String accountId, final Callback<NovoAccount, Exception> callback) {
        // Builds GET /accounts/{accountId}.
        Request<NovoAccount> request = Request.get("/accounts", NovoAccount.class).appendPath(accountId);
        PlatformCall.execute(context, request, new Callback<NovoAccount, Exception>() {
            @Override
            public void accept(NovoAccount account, Exception e) {
                // With errorMsg false, a success passes on a null error. Any failure becomes a
                // generic missing-account IOException unless its message already starts with that
                // text.
                callback.accept(account, wrapAccountError(e, false));
            }
        });
    }

    /**
     * Queries /accounts?property=value and passes on only the first match.
     */
    private static void queryAccounts(Context context, String property, String value, final Callback<NovoAccount, Exception> callback) {
        Request<List<NovoAccount>> request = new Request<>(Request.HttpMethod.GET, "/accounts", ResponseHandlers.forListOf(NovoAccount.class))
                .addQueryParameter(property, value);
        PlatformCall.execute(context, request, new Callback<List<NovoAccount>, Exception>() {
            @Override
            public void accept(List<NovoAccount> novoAccounts, Exception e) {
                NovoAccount account = null;
                Exception error = null;
                // A non-empty list counts as success even if an error was also reported. An empty
                // or null list always yields an error, because wrapAccountError with true never
                // returns null.
                if (CollectionUtils.isNotEmpty(novoAccounts)) {
                    account = novoAccounts.get(0);
                } else {
                    error = wrapAccountError(e, true);
                }
                callback.accept(account, error);
            }
        });
    }

    /**
     * errorMsg true means an empty result must become an error even with no exception. Null error
     * with false returns null. Null error with true, or a missing message, or a message without
     * the marker prefix, returns a new IOException with the original as cause. Otherwise the
     * original is kept.
     */
    private static Exception wrapAccountError(Exception e, boolean errorMsg) {
        if (e == null && !errorMsg) {
            return null;
        } else if (e == null || e.getMessage() == null || !e.getMessage().startsWith("No Account exists")) {
            return new IOException("No Account exists for your subscription. Please contact support@vendor.example", e);
        }
        return e;
    }

    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveBaseURL() {
        return String.format("%s://%s:%d/innovo/api", isSecure() ? "https" : "http", getHost(), getPort());
    }

    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveRootURL() {
        // Same scheme, host and port as getActiveBaseURL, without the API path.
        return String.format("%s://%s:%d", isSecure() ? "https" : "http", getHost(), getPort());
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(String notificationList) {
        this.notificationList = notificationList;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }
}
