package com.welviro.sdk.rest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welviro.sdk.LicenseStatus;
import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;
import com.welviro.sdk.util.Callback;
import com.welviro.sdk.util.HmacUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A call to the platform (sign-in, accounts, subscriptions, installations, analytics). Its base URL
 * is the application's "com.welviro.sdk.PlatformURL" manifest meta-data.
 */
public class PlatformCall<T> extends RestCall<T> {

    public static final String PLATFORM_URL_KEY = "com.welviro.sdk.PlatformURL";

    private final Request<T> request;
    private Credentials credentials;

    public PlatformCall(Request<T> request) {
        super(request);
        this.request = request;
    }

    /**
     * App id and secret of a platform service; calls made with them are signed.
     */
    public static class Credentials {
        final String appId;
        final String secret;

        public Credentials(String appId, String secret) {
            this.appId = appId;
            this.secret = secret;
        }
    }

    public static <T> void execute(Context context, Request<T> request, Callback<T, Exception> callback) {
        execute(context, request, null, callback);
    }

    /**
     * Runs the call in the background; the callback, when given, gets the value or the error on the
     * main thread.
     */
    public static <T> void execute(Context context, Request<T> request, Credentials credentials,
            final Callback<T, Exception> callback) {
        PlatformCall<T> call = new PlatformCall<>(request);
        call.credentials = credentials;
        new RestTask<>(call).load(context, new Loader.LoadListener() {
            @Override
            public void onComplete(Loader loader, LoadResult result) {
                if (callback != null) {
                    callback.accept(result.<T>getData(), result.getError());
                }
            }
        });
    }

    public static <T> void executeAsync(Context context, Request<T> request, Callback<T, Exception> callback) {
        execute(context, request, null, callback);
    }

    @Override
    protected String getBaseUrl(Context context) {
        String url = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            url = info.metaData != null ? info.metaData.getString(PLATFORM_URL_KEY) : null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (url == null) {
            throw new IllegalStateException("No " + PLATFORM_URL_KEY + " meta-data in the manifest");
        }
        return url;
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (credentials != null) {
            headers.put("INNOVO-APPLICATION-ID", credentials.appId);
            try {
                headers.put("INNOVO-SIGNATURE", HmacUtil.hmacSha1Hex(credentials.secret,
                        credentials.appId + ":" + request.path));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return headers;
    }

    /**
     * A licence refusal (its LicenseStatus code in the error) becomes a SubscriptionException.
     */
    @Override
    protected Exception toException(ResourceError error) {
        LicenseStatus status = LicenseStatus.fromCode(error.getStatusCode());
        Exception exception = super.toException(error);
        return status == null ? exception
                : new NovoSubscription.SubscriptionException(exception.getMessage(), status, exception);
    }
}
