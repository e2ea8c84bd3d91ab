package com.welviro.sdk.rest;

import android.content.Context;
import android.net.Uri;

import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.SdkSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Runs a {@link Request} against the account API on the calling thread: the base URL and headers
 * are those of the call's account, or of the session's account when none is set.
 */
public class RestCall<T> {

    private final Request<T> request;
    private String method;
    private String contentType;
    private byte[] bodyBytes;
    private NovoAccount account;
    private boolean notifyChange;
    private final List<String> notifyPaths = new ArrayList<>();

    public RestCall(Request<T> request) {
        this.request = request;
        this.method = request.method.name();
    }

    /**
     * For calls whose method, path and body are set one by one.
     */
    public RestCall(Class<T> type) {
        this(new Request<T>(Request.HttpMethod.GET, null, type));
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPath(String path) {
        request.path = path;
    }

    public void setBodyBytes(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public void setAccount(NovoAccount account) {
        this.account = account;
    }

    /**
     * After a successful call, observers of the call's URL (and of each notify path) are told it
     * changed, so loaders showing that content load again.
     */
    public void setNotifyChange(boolean notifyChange) {
        this.notifyChange = notifyChange;
    }

    public void addNotifyPaths(String... paths) {
        Collections.addAll(notifyPaths, paths);
    }

    public Result<T> execute(Context context) {
        Result<T> result = new Result<>();
        try {
            String base = getBaseUrl(context);
            ObjectMapper mapper = SdkSetup.getMapper();
            HttpURLConnection conn = (HttpURLConnection) new URL(request.buildUrl(base)).openConnection();
            if (conn instanceof HttpsURLConnection) {
                RestConfig config = SdkSetup.getRestConfig();
                if (config.getSslSocketFactory() != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(config.getSslSocketFactory());
                }
                if (config.getHostnameVerifier() != null) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(config.getHostnameVerifier());
                }
            }
            try {
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod(method);
                conn.setRequestProperty("Accept", "application/json");
                for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                byte[] body = bodyBytes;
                String type = contentType;
                if (body == null && request.body != null) {
                    body = mapper.writeValueAsBytes(request.body);
                    type = type != null ? type : "application/json";
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", type);
                    OutputStream out = conn.getOutputStream();
                    out.write(body);
                    out.close();
                }

                int status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    byte[] data = readAll(conn.getInputStream());
                    result.value = data.length == 0 ? null
                            : request.handler.handle(mapper, new ByteArrayInputStream(data));
                    if (notifyChange) {
                        notifyChanged(context, request.buildUrl(base).split("\\?")[0]);
                        for (String path : notifyPaths) {
                            notifyChanged(context, Request.join(base, path));
                        }
                    }
                } else {
                    result.error = toException(readError(mapper, conn.getErrorStream(), status,
                            conn.getResponseMessage()));
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            result.error = e;
        }
        return result;
    }

    protected String getBaseUrl(Context context) {
        if (request.baseUrl != null) {
            return request.baseUrl;
        }
        NovoAccount target = getAccount();
        if (target == null) {
            throw new IllegalStateException("No account is open for this call");
        }
        return target.getActiveBaseURL();
    }

    protected Map<String, String> getHeaders() {
        NovoAccount target = getAccount();
        Map<String, String> headers = target != null ? target.getHttpHeaders() : null;
        return headers != null ? headers : new HashMap<String, String>();
    }

    protected Exception toException(ResourceError error) {
        return new ResourceException(error);
    }

    private NovoAccount getAccount() {
        if (account == null && NovoSession.isInitialized()) {
            return NovoSession.getInstance().getAccount();
        }
        return account;
    }

    /**
     * The server's JSON error when it sent one, else the HTTP status and reason.
     */
    private static ResourceError readError(ObjectMapper mapper, InputStream in, int status, String reason) {
        ResourceError error = null;
        try {
            byte[] data = in != null ? readAll(in) : new byte[0];
            if (data.length > 0) {
                error = mapper.readValue(data, ResourceError.class);
            }
        } catch (IOException ignored) {
        }
        if (error == null) {
            error = new ResourceError(status, reason);
        } else if (error.getStatusCode() == 0) {
            error.setStatusCode(status);
        }
        return error;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private static void notifyChanged(Context context, String url) {
        Uri uri = RestLoaders.buildContentUri(url);
        if (uri != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * The outcome of a call: the value on success, else the error.
     */
    public static class Result2<T> {
        public T value;
        public Exception error;
    }

    /**
     * Same as {@link Result2}; both names are used by callers.
     */
    public static class Result<T> extends Result2<T> {
    }
}
