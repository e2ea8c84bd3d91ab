/*
 * Access token plus expiry time, taken either from a cached user alias or fresh from the
 * platform's token endpoint. requestToken builds a client_credentials form, and postTokenRequest
 * posts it through a RestTask to /security/token. The TokenResponse is turned into a SessionToken
 * whose expiry is the current time plus expiresIn seconds. Results always arrive through the
 * callback, with exactly one of the token or the error non-null.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.RestTask;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionToken {
    private String accessToken;
    private Date expiresOn;

    public SessionToken() {
    }

    /**
     * A null alias gives null rather than an empty token.
     */
    public static SessionToken fromAlias(NovoUser.Alias alias) {
        SessionToken token;
        if (alias == null)
            token = null;
        else {
            token = new SessionToken();
            token.accessToken = alias.getToken();
            token.expiresOn = alias.getTokenExpiresOn();
        }
        return token;
    }

    public static void requestToken(Context context, NovoAccount account, String clientId, String clientSecret, String username,
            final Callback<SessionToken, Exception> callback) {
        Map<String, String> data = new HashMap<>();
        data.put("client_id", clientId);
        data.put("client_secret", clientSecret);
        data.put("username", username);
        data.put("grant_type", "client_credentials");

        postTokenRequest(context, account, data, callback);
    }

    private static void postTokenRequest(final Context context, NovoAccount account, Map<String, String> data, final Callback<SessionToken, Exception> callback) {
        // Encoded as a query string using the platform default charset of getBytes(); a null map
        // sends no body.
        byte[] bytes = data != null ? StringUtils.toQueryString(data).getBytes() : null;

        RestCall<TokenResponse> call = new RestCall<>(TokenResponse.class);
        call.setMethod("POST");
        call.setContentType("application/x-www-form-urlencoded");
        call.setPath("/security/token");
        call.setBodyBytes(bytes);
        // Unlike PlatformCall, this plain RestCall is tied to the given account.
        call.setAccount(account);

        new RestTask<TokenResponse>(call).load(context, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                TokenResponse response = result.getData();
                // A transport or parse failure is wrapped with the msg_auth_failed text, and the
                // original error is kept as the cause.
                if (result.isFailure()) {
                    Exception error = new Exception(context.getResources().getString(ResourceIds.StringIds.msg_auth_failed), result.getError());

                    callback.accept(null, error);
                } else if (StringUtils.isAnyBlank(new String[]{response.getAccessToken()})) {
                    Exception error = new Exception(context.getResources().getString(ResourceIds.StringIds.msg_auth_denied));

                    callback.accept(null, error);
                } else {
                    // Expiry counts from when the reply is handled: expiresIn of 3600 gives one
                    // hour after that moment, and a missing expiresIn gives a null expiry.
                    Calendar calendar = Calendar.getInstance();
                    if (response.expiresIn != null)
                        calendar.add(Calendar.SECOND, response.expiresIn);

                    SessionToken token = new SessionToken();
                    token.accessToken = response.getAccessToken();
                    token.expiresOn = response.expiresIn != null ? calendar.getTime() : null;

                    callback.accept(token, null);
                }
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    @JsonModel
    public static class TokenResponse {
        private String accessToken;
        private Integer expiresIn;

        public TokenResponse() {
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public Integer getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(Integer expiresIn) {
            this.expiresIn = expiresIn;
        }
    }
}
