/*
 * Stand-in for the app's servers, for tests and trials on this machine only (127.0.0.1). One HTTP
 * server answers the platform paths (sign-in and password reset, accounts, subscribers,
 * subscriptions, installations, analytics), the account API under /innovo/api (AccountApi), a
 * YouTube-style video details path and placeholder product images (Catalog). Every answer is computed from stubs/server/seed.json and the
 * requests received. The licence seat check always refuses; the analytics subscription is unpaid
 * unless a test calls setAnalyticsSubscription(true).
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public class StubServer {
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final JsonNodeFactory NF = JsonNodeFactory.instance;
    static final long DAY = 24L * 3600 * 1000;
    private static final List<String> ANALYTICS = Arrays.asList("events", "transactions", "orderapprovals", "searchTerms", "productViews");

    private final HttpServer http;
    final JsonNode seed;
    final Catalog catalog;
    final AccountApi api;
    private final List<JsonNode> analyticsPosts = new ArrayList<>();
    private final List<ObjectNode> installations = new ArrayList<>();
    private final List<JsonNode> seatChecks = new ArrayList<>();
    private final List<JsonNode> passwordResets = new ArrayList<>();
    private boolean analyticsSubscription;
    private int nextInstallation = 1;

    private StubServer(int port) throws IOException {
        seed = MAPPER.readTree(findSeed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        catalog = new Catalog(this);
        api = new AccountApi(this);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub server on " + server.getBaseUrl() + " (account API " + server.getAccountApiUrl() + ")");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getAccountApiUrl() {
        return getBaseUrl() + "/innovo/api";
    }

    // ----- accessors for tests

    /** The paid analytics add-on: unpaid (GET /subscriptions answers []) until a test sets it. */
    public synchronized void setAnalyticsSubscription(boolean paid) {
        analyticsSubscription = paid;
    }

    /** Every analytics post received (events, searchTerms, ... under any prefix), as {path, body}, in arrival order. */
    public synchronized List<JsonNode> getAnalyticsPosts() {
        return copies(analyticsPosts);
    }

    public synchronized List<JsonNode> getAnalyticsPosts(String path) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode post : analyticsPosts) {
            if (post.path("path").asText().equals(path)) {
                result.add(copy(post));
            }
        }
        return result;
    }

    public synchronized List<JsonNode> getInstallations() {
        return copies(installations);
    }

    /** Seat checks received, as {appId, body}; each one was refused. */
    public synchronized List<JsonNode> getSeatChecks() {
        return copies(seatChecks);
    }

    public synchronized List<JsonNode> getPasswordResetRequests() {
        return copies(passwordResets);
    }

    /** Orders as stored, each {kind: open|invoice|bid, order, orderLines}, seeded ones first. */
    public synchronized List<JsonNode> getStoredOrders() {
        return copies(api.orders);
    }

    /** Order and approval e-mails the app asked the server to send. */
    public synchronized List<JsonNode> getSentEmails() {
        return copies(api.emails);
    }

    /** Seeded platform user names and their passwords. */
    public Map<String, String> getSeedUsers() {
        Map<String, String> users = new LinkedHashMap<>();
        for (JsonNode u : seed.path("users")) {
            users.put(u.path("username").asText(), u.path("password").asText());
        }
        return users;
    }

    /** An account-API access token for an ERP alias (as POST /innovo/api/security/token gives). */
    public synchronized String issueToken(String erpAlias) {
        return api.issueToken(erpAlias);
    }

    // ----- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                res = route(req);
            }
        } catch (HttpError e) {
            res = Res.error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, String.valueOf(e));
        }
        if (res.type != null) {
            ex.getResponseHeaders().set("Content-Type", res.type);
        }
        int length = res.body == null ? 0 : res.body.length;
        ex.sendResponseHeaders(res.status, length == 0 ? -1 : length);
        if (length > 0) {
            ex.getResponseBody().write(res.body);
        }
        ex.close();
    }

    private Res route(Req r) throws IOException {
        if (r.rel.equals("/innovo/api") || r.rel.startsWith("/innovo/api/")) {
            r.rel = r.rel.substring("/innovo/api".length());
            return api.route(r);
        }
        String[] a;
        if (r.match("POST", "/login") != null) {
            return login(r, false);
        }
        if (r.match("POST", "/login/erp") != null) {
            return login(r, true);
        }
        if (r.match("GET", "/subscribers") != null) {
            ArrayNode list = NF.arrayNode();
            for (JsonNode s : seed.path("subscribers")) {
                if (r.q("domainName") == null || s.path("domain").asText().equalsIgnoreCase(r.q("domainName"))) {
                    list.add(copy(s));
                }
            }
            return Res.json(list);
        }
        if (r.match("GET", "/accounts") != null) {
            ArrayNode list = NF.arrayNode();
            for (JsonNode acct : seed.path("accounts")) {
                boolean wanted = r.q("subDomain") != null ? acct.path("subDomain").asText().equalsIgnoreCase(r.q("subDomain"))
                        : r.q("default") == null || acct.path("defaultAccount").asBoolean() == Boolean.parseBoolean(r.q("default"));
                if (wanted) {
                    list.add(account(acct));
                }
            }
            return Res.json(list);
        }
        if ((a = r.match("GET", "/accounts/*")) != null) {
            for (JsonNode acct : seed.path("accounts")) {
                if (acct.path("accountId").asText().equals(a[0])) {
                    return Res.json(account(acct));
                }
            }
            throw new HttpError(404, "No Account exists for id " + a[0]);
        }
        if (r.match("POST", "/resetPassword") != null) {
            // a sign-in with the old password that stores the new one; the answer is the login's
            login(r, false);
            if (r.q("newPassword") == null) {
                throw new HttpError(400, "A new password is required");
            }
            ObjectNode user = (ObjectNode) seedUser(r.q("username"));
            user.put("password", r.q("newPassword"));
            user.put("resetPassword", false);
            ObjectNode result = copy(user);
            result.remove("password");
            return Res.json(result);
        }
        if (r.match("POST", "/requestPasswordReset") != null) {
            JsonNode body = r.json();
            passwordResets.add(body);
            String email = text(body, "email");
            if (email == null) {
                throw new HttpError(400, "An e-mail address is required");
            }
            for (JsonNode u : seed.path("users")) {
                if (u.path("email").asText().equalsIgnoreCase(email)) {
                    return Res.NONE;
                }
            }
            throw new HttpError(404, "No user has the e-mail address " + email);
        }
        if (r.match("GET", "/productInstallations") != null) {
            ArrayNode list = NF.arrayNode();
            for (ObjectNode inst : installations) {
                if (same(r.q("appId"), inst, "appId") && same(r.q("userId"), inst, "userId") && same(r.q("installationId"), inst, "installationId")) {
                    list.add(copy(inst));
                }
            }
            return Res.json(list);
        }
        if (r.match("POST", "/productInstallations") != null) {
            ObjectNode inst = r.object();
            if (text(inst, "appId") == null || text(inst, "installationId") == null || text(inst, "userId") == null) {
                throw new HttpError(400, "appId, userId and installationId are required");
            }
            inst.put("_id", "inst-" + nextInstallation++);
            installations.add(inst);
            return Res.NONE;
        }
        if ((a = r.match("PUT", "/productInstallations/*")) != null) {
            for (int i = 0; i < installations.size(); i++) {
                if (installations.get(i).path("_id").asText().equals(a[0])) {
                    ObjectNode inst = r.object();
                    inst.put("_id", a[0]);
                    installations.set(i, inst);
                    return Res.json(inst);
                }
            }
            throw new HttpError(404, "No installation " + a[0]);
        }
        if (r.match("GET", "/subscriptions") != null) {
            ArrayNode list = NF.arrayNode();
            if (analyticsSubscription && "com.welviro.engage".equals(r.q("appId"))) {
                list.add(obj("appId", "com.welviro.engage", "subscriberId", seed.path("subscribers").path(0).path("objectId").asText(), "status", "active"));
            }
            return Res.json(list);
        }
        if ((a = r.match("POST", "/subscriptions/*/checkSeat")) != null) {
            seatChecks.add(obj("appId", a[0], "body", r.json()));
            // a licence refusal carries its LicenseStatus code (NoSubscription) in the body
            Res refused = Res.json(obj("statusCode", 3001, "errorMessage", "No licence is available for " + a[0] + " on this device"));
            return new Res(403, refused.body, refused.type);
        }
        String[] seg = r.rel.split("/");
        boolean opened = seg.length >= 4 && seg[seg.length - 1].equals("appOpened") && seg[seg.length - 3].equals("campaigns");
        if (r.method.equals("POST") && seg.length > 0 && (ANALYTICS.contains(seg[seg.length - 1]) || opened)) {
            String path = opened ? "campaigns/" + seg[seg.length - 2] + "/appOpened" : seg[seg.length - 1];
            analyticsPosts.add(obj("path", path, "body", r.body.length == 0 ? null : r.json()));
            if (!analyticsSubscription) {
                throw new HttpError(403, "No analytics subscription");
            }
            return Res.NONE;
        }
        if (r.match("GET", "/youtube/v3/videos") != null) {
            return youtube(r);
        }
        if ((a = r.match("GET", "/images/*")) != null) {
            return catalog.image(a[0]);
        }
        if ((a = r.match("GET", "/docs/*")) != null) {
            return catalog.doc(a[0]);
        }
        if ((a = r.match("GET", "/track/*")) != null) {
            // the tracking page the app hands to the browser: the seeded shipment with that number
            for (JsonNode o : seed.path("orders")) {
                for (JsonNode sh : o.path("shipments")) {
                    if (sh.path("number").asText().equals(a[0])) {
                        return Res.html("Shipment " + a[0], "<p>" + sh.path("type").asText() + ": " + sh.path("description").asText()
                                + " of order " + o.path("orderId").asText() + "</p>");
                    }
                }
            }
            throw new HttpError(404, "No shipment " + a[0]);
        }
        throw new HttpError(404, "No resource at " + r.method + " " + r.path);
    }

    // ----- platform answers

    private Res login(Req r, boolean apiLogin) {
        String username = r.q("username"), password = r.q("password");
        JsonNode user = null;
        if (apiLogin) {
            for (JsonNode login : seed.path("apiLogins")) {
                if (login.path("appId").asText().equals(username) && login.path("secret").asText().equals(password)) {
                    user = seedUser(login.path("username").asText());
                }
            }
        } else {
            user = seedUser(username);
            if (user != null && !user.path("password").asText().equals(password)) {
                user = null;
            }
        }
        if (user == null) {
            throw new HttpError(401, apiLogin ? "Invalid application id or secret" : "Invalid username or password");
        }
        ObjectNode result = (ObjectNode) copy(user);
        result.remove("password");
        return Res.json(result);
    }

    JsonNode seedUser(String username) {
        for (JsonNode u : seed.path("users")) {
            if (u.path("username").asText().equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    private ObjectNode account(JsonNode acct) {
        ObjectNode result = (ObjectNode) copy(acct);
        result.put("host", "127.0.0.1");
        result.put("port", getPort());
        result.put("secure", false);
        return result;
    }

    private Res youtube(Req r) {
        String ids = r.q("id");
        // Only the id filter is served here, and the request is never checked for an API key. The
        // YouTube Data API also accepts other filters, such as chart or myRating, and refuses
        // calls that carry neither an API key nor an OAuth token.
        if (ids == null) {
            throw new HttpError(400, "id is required");
        }
        // A missing part falls back to snippet in this stub. The YouTube Data API treats part as a
        // required parameter and answers 400 when it is absent.
        String part = r.q("part") == null ? "snippet" : r.q("part");
        ArrayNode items = NF.arrayNode();
        for (String id : ids.split(",")) {
            for (JsonNode v : seed.path("videos")) {
                if (!v.path("id").asText().equals(id.trim())) {
                    continue;
                }
                ObjectNode item = obj("kind", "youtube#video", "etag", "etag-" + id, "id", v.path("id").asText());
                if (part.contains("snippet")) {
                    ObjectNode thumbs = NF.objectNode();
                    int[][] sizes = {{120, 90}, {320, 180}, {480, 360}};
                    String[] names = {"default", "medium", "high"};
                    for (int i = 0; i < names.length; i++) {
                        thumbs.put(names[i], obj("url", url("/images/video-" + id + (i == 0 ? "-thumb" : "") + ".png"), "width", sizes[i][0], "height", sizes[i][1]));
                    }
                    // channelId and categoryId are the same fixed values for every video in this
                    // stub. YouTube gives each video its own channel and category.
                    item.put("snippet", obj("publishedAt", v.path("publishedAt").asText(), "channelId", "channel-demo", "thumbnails", thumbs,
                            "channelTitle", v.path("channelTitle").asText(), "title", v.path("title").asText(),
                            "description", v.path("description").asText(), "categoryId", "27", "liveBroadcastContent", "none",
                            "localized", obj("title", v.path("title").asText(), "description", v.path("description").asText())));
                }
                if (part.contains("contentDetails")) {
                    // The dimension, definition, caption and licensedContent values are fixed for
                    // every video here. YouTube reports each video's own values.
                    item.put("contentDetails", obj("duration", v.path("duration").asText(), "dimensions", "2d", "definition", "hd",
                            "caption", "false", "licensedContent", false));
                }
                items.add(item);
            }
        }
        // When no requested id matches, this stub answers 404. YouTube answers 200 with an empty
        // items list and totalResults 0.
        if (items.size() == 0) {
            throw new HttpError(404, "Video not found: " + ids);
        }
        return Res.json(obj("kind", "youtube#videoListResponse", "etag", "etag-list", "items", items,
                "pageInfo", obj("totalResults", items.size(), "resultsPerPage", items.size())));
    }

    // ----- shared helpers

    String url(String path) {
        return getBaseUrl() + path;
    }

    /** 10:00 local time the given number of days before today. */
    static long daysAgo(int days) {
        return startOfDay(System.currentTimeMillis()) - days * DAY + 10 * 3600 * 1000L;
    }

    static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Builds an object from name/value pairs; null values are left out. */
    static ObjectNode obj(Object... kv) {
        ObjectNode o = NF.objectNode();
        for (int i = 0; i < kv.length; i += 2) {
            set(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static void set(ObjectNode o, String k, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof JsonNode) {
            o.put(k, (JsonNode) v);
        } else if (v instanceof String) {
            o.put(k, (String) v);
        } else if (v instanceof Integer) {
            o.put(k, ((Integer) v).intValue());
        } else if (v instanceof Long) {
            o.put(k, ((Long) v).longValue());
        } else if (v instanceof Double) {
            o.put(k, ((Double) v).doubleValue());
        } else if (v instanceof Boolean) {
            o.put(k, ((Boolean) v).booleanValue());
        } else {
            o.put(k, MAPPER.<JsonNode>valueToTree(v));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends JsonNode> T copy(T node) {
        try {
            return (T) MAPPER.readTree(MAPPER.writeValueAsString(node));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JsonNode> copies(List<? extends JsonNode> nodes) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode n : nodes) {
            result.add(copy(n));
        }
        return result;
    }

    /** A field's text, or null when it is missing, null or blank. */
    static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return v == null || v.isNull() || v.asText().trim().isEmpty() ? null : v.asText().trim();
    }

    static String or(String value, String dflt) {
        return value != null ? value : dflt;
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    static String upper(String s) {
        return s == null ? null : s.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean same(String wanted, JsonNode node, String field) {
        return wanted == null || wanted.equals(node.path(field).asText());
    }

    private static File findSeed() {
        String prop = System.getProperty("stubserver.seed");
        if (prop != null) {
            return new File(prop);
        }
        File f = new File("stubs/server/seed.json");
        if (f.isFile()) {
            return f;
        }
        try {
            File dir = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                f = new File(dir, "stubs/server/seed.json");
                if (f.isFile()) {
                    return f;
                }
            }
        } catch (Exception ignored) {
            // fall through to the error below
        }
        throw new IllegalStateException("seed.json not found; set -Dstubserver.seed=<path>");
    }

    /** An HTTP error answered with a ResourceError body {statusCode, errorMessage}. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Res {
        static final Res NONE = new Res(204, null, null);
        final int status;
        final byte[] body;
        final String type;

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Res json(JsonNode node) {
            try {
                return new Res(200, MAPPER.writeValueAsBytes(node), "application/json; charset=utf-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        static Res error(int status, String message) {
            Res r = json(obj("statusCode", status, "errorMessage", message));
            return new Res(status, r.body, r.type);
        }

        static Res html(String title, String body) {
            String page = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
            return new Res(200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }
    }

    static final class Req {
        final String method, path;
        String rel;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final Headers headers;
        private JsonNode json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            rel = path;
            headers = ex.getRequestHeaders();
            body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parseForm(String raw) throws IOException {
            if (raw == null) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!k.isEmpty() && !query.containsKey(k)) {
                    query.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        /** A query or form parameter, else a field of a JSON body; null when blank. */
        String q(String name) {
            String v = query.get(name);
            if (v == null && body.length > 0 && body[0] == '{') {
                return text(json(), name);
            }
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        int qi(String name, int dflt) {
            try {
                return q(name) == null ? dflt : Integer.parseInt(q(name));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "Bad number for " + name + ": " + q(name));
            }
        }

        JsonNode json() {
            if (json == null) {
                try {
                    json = body.length == 0 ? NF.objectNode() : MAPPER.readTree(new ByteArrayInputStream(body));
                } catch (IOException e) {
                    throw new HttpError(400, "Malformed JSON body: " + e.getMessage());
                }
            }
            return json;
        }

        ObjectNode object() {
            if (!json().isObject()) {
                throw new HttpError(400, "A JSON object body is required");
            }
            return copy((ObjectNode) json());
        }

        /** Matches method and path ("*" = any one segment); returns the "*" segments or null. */
        String[] match(String m, String pattern) {
            if (!method.equals(m)) {
                return null;
            }
            String[] ps = pattern.split("/"), as = rel.split("/");
            if (ps.length != as.length) {
                return null;
            }
            List<String> caps = new ArrayList<>();
            for (int i = 0; i < ps.length; i++) {
                if (ps[i].equals("*")) {
                    caps.add(as[i]);
                } else if (!ps[i].equalsIgnoreCase(as[i])) {
                    return null;
                }
            }
            return caps.toArray(new String[0]);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
