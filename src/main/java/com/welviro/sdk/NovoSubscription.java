/*
 * Static entry points that check subscriptions and seats against the platform's REST API. The
 * subscriber lookup and the seat check are Loader objects built on AsyncLoader. Their buildResult
 * runs a blocking PlatformCall and reports problems through setError while returning null or
 * false. checkSubscriptions runs asynchronously instead and passes a Boolean to the caller's
 * callback. The seat check posts a UserLicCheck body that names the user, this installation and
 * the device model.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.loader.AsyncLoader;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.rest.RestCall;
import com.welviro.sdk.rest.ResponseHandlers;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.DeviceUtil;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.NetworkUtils;

import java.util.List;

import org.codehaus.jackson.JsonNode;

public class NovoSubscription {

    /**
     * Retrieves a subscriber setting for the given domain name. If the result is
     * null, the loader's error holds details concerning the problem.
     */
    public static Loader getSubscriberTask(String domainName) {
        return new SubscriberTask(domainName);
    }

    public static void checkSubscriptions(Context context, String appId, final Callback<Boolean, Exception> callback) {
        // GET /subscriptions?appId=... is parsed into a raw JSON tree so that only the shape of
        // the reply is examined.
        PlatformCall.executeAsync(context,
                new Request(Request.HttpMethod.GET, "/subscriptions", ResponseHandlers.forJsonTree())
                    .addQueryParameter("appId", appId), new Callback<JsonNode, Exception>() {
                    @Override
                    public void accept(JsonNode data, Exception error) {
                        // Only a JSON array counts: an empty array gives false with no error, and
                        // a non-array body or a failed call gives false plus the error received,
                        // which may be null.
                        if (error == null && data != null && data.isArray()) {
                            boolean result = data.size() > 0;

                            callback.accept(result, null);
                        } else {
                            callback.accept(false, error);
                        }
                    }
                });
    }

    public static Loader getSeatCheckTask(NovoUser user, String domain) {
        return new SeatCheckTask(user, domain);
    }

    public static class SubscriptionException extends Exception {
        private LicenseStatus errorType;

        public SubscriptionException(String message, LicenseStatus status, Throwable cause) {
            super(message, cause);
            this.errorType = status;
        }
    }

    public static boolean hasConnection(Context context) {
        return NetworkUtils.isConnected(context);
    }

    private static class SubscriberTask extends AsyncLoader<Subscriber> {
        private final String domainName;

        private SubscriberTask(String domainName) {
            this.domainName = domainName;
        }

        @Override
        protected Subscriber buildResult(Context context) throws Exception {
            return fetchSubscriber(context);
        }

        protected Subscriber fetchSubscriber(Context context) throws Exception {
            Subscriber data = null;
            Request request = new Request<>(Request.HttpMethod.GET, "/subscribers", ResponseHandlers.forListOf(Subscriber.class))
                    .addQueryParameter("domainName", domainName);

            RestCall.Result2<List<Subscriber>> result = new PlatformCall<List<Subscriber>>(request).execute(context);
            if (result.error == null) {
                // A null or empty list is recorded as a SubscriptionException with NoSubscription
                // status and the localized message; when several subscribers match, only the first
                // is returned.
                if (CollectionUtils.isEmpty(result.value)) {
                    setError(new SubscriptionException(context.getResources().getString(ResourceIds.StringIds.msg_no_subscription),
                            LicenseStatus.NoSubscription, null));
                } else
                    data = result.value.get(0);
            }
            return data;
        }
    }

    private static class SeatCheckTask extends AsyncLoader<Boolean> {
        private final NovoUser user;
        private final String domain;

        private SeatCheckTask(NovoUser user, String domain) {
            this.user = user;
            this.domain = domain;
        }

        @Override
        protected Boolean buildResult(Context context) throws Exception {
            return checkSeat(context);
        }

        protected Boolean checkSeat(Context context) throws Exception {
            Boolean result;
            // Emulators and the reserved user skip the network call and are always treated as
            // holding a seat.
            if (!DeviceUtil.isEmulator() && !user.isReservedUser()) {

                UserLicCheck check = new UserLicCheck();
                check.userId = user.getUserId();
                // The installation id is loaded for the given domain, so the same device sends
                // whatever id is stored under that domain.
                check.installationId = NovoInstallation.loadInstallationId(domain);
                check.model = NovoInstallation.getDeviceModel();

                // POSTs to /subscriptions/<domain>/checkSeat; the Void response type means only
                // success or failure matters.
                Request request = Request.post("/subscriptions", Void.class).appendPath(domain).appendPath("checkSeat")
                        .setBody(check);

                RestCall.Result2<Void> response = new PlatformCall<Void>(request).execute(context);
                if (response.error == null) {
                    result = true;
                } else {
                    // A failure is kept on the loader through setError, and the result is false
                    // rather than null.
                    setError(response.error);
                    result = false;
                }
            } else {
                // The short-circuit path never sets an error.
                result = true;
            }
            return result;
        }
    }

    /**
     * Request body for checkSeat; its public fields are mapped to JSON by name.
     */
    @JsonModel
    public static class UserLicCheck {
        public String userId;
        public String installationId;
        public String model;
    }
}
