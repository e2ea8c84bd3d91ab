package com.welviro.sdk.rest;

import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoSession;
import com.welviro.sdk.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to call: method, path below the base URL, query parameters, JSON body and how the response
 * body is read. The base URL is the session account's API root unless one is set.
 */
public class Request<T> {

    public enum HttpMethod { GET, POST, PUT, DELETE }

    HttpMethod method;
    String path;
    String baseUrl;
    Object body;
    final ResponseHandlers.Handler<T> handler;
    private final Map<String, String> query = new LinkedHashMap<>();

    public Request(HttpMethod method, String path, Class<T> type) {
        this(method, path, ResponseHandlers.forClass(type));
    }

    public Request(HttpMethod method, String path, ResponseHandlers.Handler<T> handler) {
        this.method = method;
        this.path = path;
        this.handler = handler;
    }

    public static <T> Request<T> get(String path, Class<T> type) {
        return new Request<>(HttpMethod.GET, path, type);
    }

    public static <T> Request<T> post(String path, Class<T> type) {
        return new Request<>(HttpMethod.POST, path, type);
    }

    public static <T> Request<T> put(String path, Class<T> type) {
        return new Request<>(HttpMethod.PUT, path, type);
    }

    public static Request<Void> delete(String path) {
        return new Request<>(HttpMethod.DELETE, path, Void.class);
    }

    /**
     * Joins with exactly one slash, so "/sales/users/" + "x" and "/a" + "/b" both work.
     */
    public Request<T> appendPath(String segment) {
        path = join(path, segment);
        return this;
    }

    /**
     * A null value leaves the parameter out; a second value for a name replaces the first.
     */
    public Request<T> addQueryParameter(String name, String value) {
        if (value != null) {
            query.put(name, value);
        }
        return this;
    }

    public Request<T> setBody(Object body) {
        this.body = body;
        return this;
    }

    public Request<T> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String buildUrl() {
        String base = baseUrl;
        NovoAccount account = NovoSession.isInitialized() ? NovoSession.getInstance().getAccount() : null;
        if (base == null && account != null) {
            base = account.getActiveBaseURL();
        }
        return buildUrl(base);
    }

    String buildUrl(String base) {
        String url = join(base, path);
        return query.isEmpty() ? url : url + "?" + StringUtils.toQueryString(query);
    }

    static String join(String left, String right) {
        if (StringUtils.isAnyBlank(right)) {
            return left == null ? "" : left;
        }
        String l = left == null ? "" : left.replaceAll("/+$", "");
        return l + "/" + right.replaceAll("^/+", "").replace(" ", "%20");
    }
}
