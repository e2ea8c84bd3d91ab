/*
 * Static entry point that gates and sends analytics payloads. start checks a subscription and,
 * through StartCallback, sets the shared enabled flag. Each track method then checks
 * isTrackingEnabled, fills app id, user and device via fillItemDefaults (all but trackAppOpened)
 * and posts the payload to a relative path with post. Nothing is queued, so calls made before
 * start has answered true are dropped.
 */
package com.welviro.sdk.analytics;

import android.content.Context;

import com.welviro.sdk.NovoSession;
import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.Request;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsTracker {
    /**
     * The same fixed credential pair is used for every post, whatever the session's app id is.
     */
    private static final PlatformCall.Credentials credentials = new PlatformCall.Credentials("YOUR_APP_ID", "YOUR_APP_SECRET");

    /**
     * Starts false and changes only in StartCallback. Tracking therefore stays off until a
     * subscription check answers true, and the AtomicBoolean makes that write visible to threads
     * calling the track methods.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);

    public static void start(final Context context, final Callback<Boolean, Exception> callback) {
        // With no current user, the callback is told false at once and enabled is left unchanged.
        if (NovoUser.getCurrentUser() == null) {
            // user must be logged in to start tracking
            callback.accept(false, new IllegalArgumentException("Event Tracker can not be started until the user is logged in"));
        }
        else
        {
            // The result may arrive later through StartCallback; until then enabled keeps its
            // previous value.
            NovoSubscription.checkSubscriptions(context, "com.welviro.engage", new StartCallback(callback));
        }
    }

    public static void trackEvent(Context context, AnalyticsEvent event) {
        if (isTrackingEnabled()) {
            fillItemDefaults(context, event);
            post(context, Request.HttpMethod.POST, "events", event);
        }
    }

    public static void trackTransaction(Context context, AnalyticsTransaction transaction) {
        if (isTrackingEnabled()) {
            fillItemDefaults(context, transaction);
            post(context, Request.HttpMethod.POST, "transactions", transaction);
        }
    }

    /**
     * Sends the transaction wrapped in an approval record to "orderapprovals" rather than
     * "transactions".
     */
    public static void trackOrderApproval(Context context, AnalyticsTransaction transaction) {
        if (isTrackingEnabled()) {
            fillItemDefaults(context, transaction);
            AnalyticsApproval approval = new AnalyticsApproval();
            // The transaction id doubles as the approval id, and the transaction, with its
            // defaults filled, is nested inside the approval.
            approval.setApprovalId(transaction.getTransactionId());
            approval.setTransaction(transaction);
            approval.setStatus("pending");
            post(context, Request.HttpMethod.POST, "orderapprovals", approval);
        }
    }

    public static void trackSearchTerm(Context context, AnalyticsSearchTerm term) {
        if (isTrackingEnabled()) {
            fillItemDefaults(context, term);
            post(context, Request.HttpMethod.POST, "searchTerms", term);
        }
    }

    public static void trackAppOpened(Context context, String campaignId) {
        // A blank campaign id stops the call before the enabled check. Otherwise the id goes into
        // the path as given, so "c1" gives campaigns/c1/appOpened, with no body and no item
        // defaults.
        if (!StringUtils.isAnyBlank(campaignId) && isTrackingEnabled()) {
            post(context, Request.HttpMethod.POST, String.format("campaigns/%s/appOpened", campaignId), null);
        }
    }

    public static void trackProductViewed(Context context, AnalyticsProductViewed viewed) {
        if (isTrackingEnabled()) {
            fillItemDefaults(context, viewed);
            post(context, Request.HttpMethod.POST, "productViews", viewed);
        }
    }

    /**
     * True only when start has enabled tracking, a user is logged in, that user is neither
     * anonymous nor reserved, and a session exists. The session check matters because
     * fillItemDefaults reads the session's app id.
     */
    private static boolean isTrackingEnabled() {
        boolean result = false;

        if (enabled.get() && NovoUser.isLoggedIn()) {
            NovoUser currentUser = NovoUser.getCurrentUser();
            result = !currentUser.isAnonymousUser()
                    && !currentUser.isReservedUser()
                    && NovoSession.getInstance() != null;
        }

        return result;
    }

    private static void fillItemDefaults(Context context, AnalyticsItem item) {
        // Depends on isTrackingEnabled having confirmed a session; the same app id feeds both the
        // item and the device lookup.
        String appId = NovoSession.getInstance().getAppId();
        item.setAppId(appId);
        item.setUser(AnalyticsUser.currentUser());
        item.setDevice(AnalyticsDevice.currentDevice(context, appId));
    }

    /**
     * Builds a request expecting no response body, attaches the payload and hands it to
     * PlatformCall with a null callback, so the caller never learns how the post ended.
     */
    private static void post(Context context, Request.HttpMethod method, String path, Object body) {
        Request<Void> request = new Request<Void>(method, path, Void.class);
        request.setBody(body);
        PlatformCall.execute(context, request, credentials, null);
    }

    /**
     * Wraps the caller's callback so the subscription result is stored in enabled before the
     * caller hears it; a null delegate is accepted.
     */
    private static class StartCallback implements Callback<Boolean, Exception> {
        private final Callback<Boolean, Exception> delegate;

        public StartCallback(Callback<Boolean, Exception> delegate) {
            this.delegate = delegate;
        }

        @Override
        public void accept(Boolean aBoolean, Exception e) {
            // Every result overwrites the flag, so a later check that answers false turns tracking
            // off again.
            enabled.set(aBoolean);
            if (delegate != null) {
                delegate.accept(aBoolean, e);
            }
        }
    }
}
