/*
 * Stand-in for the app's servers, for tests and trials on this machine only: the account API under
 * /innovo/api (token, ERP user, customers, contacts, catalogue, cart pricing, orders, product groups,
 * AR, approvals, help pages, videos). State starts from seed.json; orders, groups, saved carts,
 * approvals and e-mails change as the app writes them.
 */
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.StubServer.DAY;
import static stubserver.StubServer.NF;
import static stubserver.StubServer.copy;
import static stubserver.StubServer.daysAgo;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.or;
import static stubserver.StubServer.round;
import static stubserver.StubServer.startOfDay;
import static stubserver.StubServer.text;
import static stubserver.StubServer.upper;

final class AccountApi {
    private static final String[] BASES = {"List", "Order COGS", "Order Comm"};
    private static final String[] BUCKETS = {"Future", "Current", "31-60", "61-90", "91-120", "Over 120"};

    private final StubServer srv;
    private final Catalog cat;
    private final JsonNode seed;
    private final Map<String, String> tokens = new HashMap<>();
    /** Each {kind: open|invoice|bid, paid, order, orderLines}. */
    final List<ObjectNode> orders = new ArrayList<>();
    final List<ObjectNode> emails = new ArrayList<>();
    private final List<ObjectNode> approvals = new ArrayList<>();
    private final Map<String, ObjectNode> groups = new LinkedHashMap<>();
    private final Map<String, JsonNode> savedCarts = new HashMap<>();
    private int nextOrder = 1000200, nextGroup = 1, nextApproval = 5100;
    private long version = 1;

    AccountApi(StubServer srv) {
        this.srv = srv;
        this.cat = srv.catalog;
        this.seed = srv.seed;
        for (JsonNode o : seed.path("orders")) {
            orders.add(seedOrder(o));
        }
        for (JsonNode a : seed.path("approvals")) {
            ObjectNode ap = copy((ObjectNode) a);
            ap.put("user", upper(a.path("user").asText()));
            ap.put("date", daysAgo(a.path("daysAgo").asInt()));
            approvals.add(ap);
        }
        for (JsonNode g : seed.path("productGroups")) {
            newGroup(g.path("customerId").asText(), g.path("name").asText(), g.path("items"));
        }
    }

    String issueToken(String alias) {
        if (!seed.path("erpUsers").has(upper(alias))) {
            throw new HttpError(401, "Unknown user " + alias);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, upper(alias));
        return token;
    }

    Res route(Req r) {
        String[] a;
        if (r.match("POST", "/security/token") != null) {
            if (!"client_credentials".equals(r.q("grant_type"))) {
                throw new HttpError(400, "Unsupported grant_type " + r.q("grant_type"));
            }
            if (r.q("client_id") == null || r.q("client_secret") == null) {
                throw new HttpError(401, "Client credentials are required");
            }
            return Res.json(obj("accessToken", issueToken(r.q("username")), "expiresIn", 7 * 24 * 3600));
        }
        if ((a = r.match("GET", "/oetouch/customhelppages/*")) != null) {
            for (JsonNode h : seed.path("helpPages")) {
                if (h.path("name").asText().equals(a[0])) {
                    return Res.html(h.path("title").asText(), h.path("html").asText());
                }
            }
            throw new HttpError(404, "No help page " + a[0]);
        }
        String auth = r.headers.getFirst("Authorization");
        String alias = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (alias == null) {
            throw new HttpError(401, "Missing or unknown access token");
        }
        JsonNode eu = seed.path("erpUsers").path(alias);
        boolean emp = !"customer".equals(eu.path("role").asText());

        if (r.match("GET", "/commerce/users") != null) {
            return Res.json(user(eu, emp ? r.q("cn") : eu.path("customerId").asText()));
        }
        if ((a = r.match("GET", "/salesperson/*/customers")) != null) {
            if (!emp || !alias.equals(upper(a[0]))) {
                throw new HttpError(403, "No customer list for " + a[0]);
            }
            ArrayNode list = NF.arrayNode();
            for (ObjectNode c : cat.customers.values()) {
                // only customers a session can ship to: ship-tos, and bill-tos that have none
                if (cat.shipTos(c.path("customerId").asText()).findValuesAsText("customerId").contains(c.path("customerId").asText())
                        && matchesAll(r.q("keywords"), c.path("customerId").asText(), c.path("name").asText(), c.path("index").asText(),
                        c.path("address").path("addressLine1").asText(), c.path("address").path("locality").asText(),
                        c.path("address").path("region").asText(), c.path("address").path("postalCode").asText())) {
                    list.add(copy(c));
                }
            }
            return Res.json(obj("customers", list));
        }
        if (r.match("GET", "/contacts") != null) {
            return Res.json(obj("contacts", contacts(cn(eu, r.q("customerId")))));
        }
        if (r.match("GET", "/commerce/drills") != null) {
            return Res.json(cat.drillList(null));
        }
        if ((a = r.match("GET", "/commerce/drills/*")) != null) {
            return Res.json(cat.drillList(a[0]));
        }
        if (r.match("GET", "/commerce/products") != null) {
            String cn = cn(eu, r.q("cn"));
            return Res.json(cat.search(r, cn, emp, Catalog.includes(r.q("include")).contains("reorderpad") ? history(cn) : null));
        }
        if ((a = r.match("GET", "/commerce/products/*")) != null) {
            String cn = cn(eu, r.q("cn"));
            JsonNode p = cat.product(a[0], cn);
            p = p == null ? cat.product(r.q("upc"), cn) : p;
            if (p == null) {
                throw new HttpError(404, "Product " + a[0] + " not found");
            }
            return Res.json(cat.productJson(p, cn, Catalog.includes(r.q("include")), emp, null));
        }
        if ((a = r.match("GET", "/sales/customers/*/branches")) != null) {
            cn(eu, a[0]);
            ArrayNode list = NF.arrayNode();
            for (JsonNode b : cat.branches.values()) {
                list.add(cat.branchJson(b));
            }
            return Res.json(obj("branches", list));
        }
        if ((a = r.match("GET", "/sales/customers/*/products/*/branchavail")) != null) {
            JsonNode p = cat.product(a[1], cn(eu, a[0]));
            if (p == null) {
                throw new HttpError(404, "Product " + a[1] + " not found");
            }
            return Res.json(obj("branches", cat.branchAvailability(p)));
        }
        if (r.match("GET", "/sales/promos") != null) {
            return Res.json(cat.promoList());
        }
        if ((a = r.match("POST", "/sales/customers/*/cart/reprice")) != null) {
            return Res.json(reprice(cn(eu, a[0]), emp, r.json()));
        }
        if (r.match("POST", "/sales/cart/changePrice") != null) {
            return Res.json(changePrice(eu, r.object()));
        }
        if (r.match("PUT", "/sales/cart/savedCart") != null) {
            if (r.q("user") == null) {
                throw new HttpError(400, "user is required");
            }
            ObjectNode cart = obj("savedCartItems", r.json().path("savedCartItems").isArray() ? r.json().path("savedCartItems") : NF.arrayNode());
            savedCarts.put(upper(r.q("user")), cart);
            return Res.json(cart);
        }
        if ((a = r.match("GET", "/sales/users/*/cart/savedCart")) != null) {
            JsonNode cart = savedCarts.get(upper(a[0]));
            return Res.json(cart != null ? cart : obj("savedCartItems", NF.arrayNode()));
        }
        if ((a = r.match("GET", "/sales/customers/*/orders")) != null) {
            return Res.json(searchOrders(cn(eu, a[0]), r));
        }
        if ((a = r.match("POST", "/sales/customers/*/orders")) != null) {
            return Res.json(submit(cn(eu, a[0]), alias, eu, r.object()));
        }
        if ((a = r.match("GET", "/sales/orders/*/releases/*")) != null) {
            ObjectNode rec = findOrder(eu, a[0], a[1]);
            return Res.json(obj("order", copy(rec.path("order")), "orderLines", copy(rec.path("orderLines"))));
        }
        if ((a = r.match("PUT", "/sales/orders/*/releases/*/updateOrderLines")) != null) {
            return Res.json(updateBid(eu, findOrder(eu, a[0], a[1]), r.object()));
        }
        if ((a = r.match("PUT", "/sales/orders/*/sendemail")) != null) {
            ObjectNode order = (ObjectNode) findOrder(eu, a[0], null).path("order");
            String to = r.q("emailAddress");
            if (to == null || !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new HttpError(400, "A valid e-mail address is required");
            }
            emails.add(obj("type", "order", "orderId", order.path("orderId").asText(), "orderReleaseId", order.path("orderReleaseId").asText(),
                    "emailAddress", to, "message", r.q("message")));
            return Res.NONE;
        }
        if ((a = r.match("GET", "/commerce/customers/*/productgroups")) != null) {
            String cn = cn(eu, a[0]);
            ArrayNode list = NF.arrayNode();
            for (ObjectNode g : groups.values()) {
                if (g.path("customerId").asText().equals(cn)) {
                    list.add(obj("id", g.path("id").asText(), "name", g.path("name").asText(), "productCount", g.path("items").size()));
                }
            }
            return Res.json(obj("groups", list));
        }
        if ((a = r.match("POST", "/commerce/customers/*/productgroups")) != null) {
            String cn = cn(eu, a[0]);
            ObjectNode g = newGroup(cn, r.q("name"), r.json().path("items"));
            return Res.json(obj("id", g.path("id").asText(), "name", g.path("name").asText(), "productCount", g.path("items").size(),
                    "items", copy(g.path("items"))));
        }
        if ((a = r.match("GET", "/commerce/productgroups/*/items")) != null) {
            return Res.json(obj("items", sortedItems(group(eu, a[0]), r.qi("sort", 0))));
        }
        if ((a = r.match("POST", "/commerce/productgroups/*/items")) != null || (a = r.match("PUT", "/commerce/productgroups/*/items")) != null) {
            ObjectNode g = group(eu, a[0]);
            ArrayNode items = r.method.equals("PUT") ? NF.arrayNode() : (ArrayNode) g.path("items");
            addItems(g.path("customerId").asText(), items, r.json().path("items"));
            g.put("items", items);
            return Res.json(obj("items", copy(items)));
        }
        if ((a = r.match("PUT", "/commerce/productgroups/*/name")) != null) {
            ObjectNode g = group(eu, a[0]);
            String name = r.json().isTextual() ? r.json().asText().trim() : null;
            for (Iterator<JsonNode> it = r.json().getElements(); name == null && it.hasNext(); ) {
                JsonNode v = it.next();
                name = v.isTextual() && !v.asText().trim().isEmpty() ? v.asText().trim() : null;
            }
            checkGroupName(g.path("customerId").asText(), name, g.path("id").asText());
            g.put("name", name);
            return Res.NONE;
        }
        if ((a = r.match("DELETE", "/commerce/productgroups/*")) != null) {
            String[] ids = a[0].split("[+ ]");
            for (String id : ids) {
                group(eu, id);
            }
            for (String id : ids) {
                groups.remove(id);
            }
            return Res.NONE;
        }
        if ((a = r.match("GET", "/ar/customers/*/summary")) != null) {
            return Res.json(arSummary(cn(eu, a[0]), r.qi("customerType", 1), endOfDay(r.q("asOfDate"))));
        }
        if (r.match("GET", "/approvals") != null) {
            return Res.json(approvalList(alias));
        }
        if ((a = r.match("GET", "/approvals/approvalrequest/*")) != null) {
            return Res.json(obj("products", approvalItems(eu, approval(alias, a[0]).path("products"))));
        }
        if (r.match("PUT", "/approvals/orderapproval") != null) {
            JsonNode body = r.json();
            JsonNode lines = body.path("products").isArray() ? body.path("products") : body.path("orderLines");
            ArrayNode products = NF.arrayNode();
            for (JsonNode l : lines) {
                String pid = text(l, "productId");
                if (cat.product(pid, null) == null) {
                    throw new HttpError(400, "Unknown product " + pid);
                }
                products.add(obj("productId", pid, "quantity", l.has("quantity") ? l.path("quantity").asInt() : l.path("orderQuantity").asInt(1),
                        "uom", l.has("uom") ? text(l, "uom") : text(l, "orderUom")));
            }
            if (products.size() == 0) {
                throw new HttpError(400, "The approval request has no products");
            }
            approvals.add(obj("approvalId", "AP-" + nextApproval++, "user", alias, "date", System.currentTimeMillis(),
                    "time", new SimpleDateFormat("hh:mm a", Locale.US).format(new java.util.Date()), "products", products));
            return Res.json(obj("products", approvalItems(eu, products)));
        }
        if ((a = r.match("GET", "/approvals/*/sendapproval")) != null) {
            emails.add(obj("type", "approval", "approvalId", approval(alias, a[0]).path("approvalId").asText(),
                    "emailAddress", eu.path("user").path("email").asText()));
            return Res.NONE;
        }
        if ((a = r.match("DELETE", "/approvals/*/approval")) != null) {
            approvals.remove(approval(alias, a[0]));
            return Res.json(approvalList(alias));
        }
        if (r.match("GET", "/oetouch/customhelppages") != null) {
            ArrayNode pages = NF.arrayNode();
            for (JsonNode h : seed.path("helpPages")) {
                pages.add(srv.url("/innovo/api/oetouch/customhelppages/" + h.path("name").asText()));
            }
            return Res.json(obj("pages", pages));
        }
        if (r.match("GET", "/v3/oetouch/videos") != null) {
            ArrayNode urls = NF.arrayNode();
            for (JsonNode v : seed.path("videos")) {
                urls.add("https://www.youtube.com/watch?v=" + v.path("id").asText());
            }
            return Res.json(obj("videoUrls", urls));
        }
        throw new HttpError(404, "No resource at " + r.method + " " + r.path);
    }

    // ----- users, customers, contacts

    /** The customer a request is for; customer users may only reach their own bill-to and ship-tos. */
    private String cn(JsonNode eu, String cn) {
        boolean customerUser = "customer".equals(eu.path("role").asText());
        if (cn == null) {
            return customerUser ? eu.path("customerId").asText() : null;
        }
        if (customerUser && !cat.billTo(cn).path("customerId").asText().equals(eu.path("customerId").asText())) {
            throw new HttpError(403, "Not authorised for customer " + cn);
        }
        cat.billTo(cn);
        return cn.trim();
    }

    private ObjectNode user(JsonNode eu, String cn) {
        if (cn == null) {
            throw new HttpError(400, "cn is required");
        }
        boolean emp = !"customer".equals(eu.path("role").asText());
        JsonNode bt = cat.billTo(cn);
        // the user's customer is the bill-to account, for a ship-to's cn too
        ObjectNode rec = cat.customers.get(bt.path("customerId").asText());
        ObjectNode u = obj("priceChangeAllowed", false, "useBillToAsDfltShipTo", false, "defaultShipToIndex", -1, "pricingDigits", 2);
        u.putAll(copy((ObjectNode) eu.path("user")));
        u.put("customerId", rec.path("customerId").asText());
        u.put("customerName", rec.path("name").asText());
        u.put("address", copy(rec.path("address")));
        if (!u.has("homeBranch")) {
            u.put("homeBranch", bt.path("homeBranch").asText());
        }
        ArrayNode shipTos = cat.shipTos(cn);
        u.put("shipTos", shipTos);
        u.put("validStatuses", copy(seed.path(emp ? "salesStatuses" : "customerStatuses")));
        u.put("validShipVias", copy(seed.path("shipVias")));
        ArrayNode branches = u.putArray("authorizedBranches");
        for (String id : cat.branches.keySet()) {
            branches.add(obj("id", id, "default", id.equals(u.path("homeBranch").asText())));
        }
        if (emp) {
            int index = -1;
            for (int i = 0; i < shipTos.size(); i++) {
                index = shipTos.get(i).path("customerId").asText().equals(cn) ? i : index;
            }
            u.put("defaultShipToIndex", index);
            ArrayNode buyers = u.putArray("authorizedBuyers");
            int n = 1;
            for (JsonNode c : bt.path("contacts")) {
                buyers.add(obj("buyer", c.path("firstName").asText() + " " + c.path("lastName").asText(),
                        "contactId", bt.path("customerId").asText() + "-" + n++, "phone", text(c.path("phones").path(0), "number"),
                        "email", text(c.path("emails").path(0), "address")));
            }
        }
        return u;
    }

    private ArrayNode contacts(String cn) {
        JsonNode bt = cat.billTo(cn);
        ArrayNode list = NF.arrayNode();
        for (JsonNode c : bt.path("contacts")) {
            ObjectNode contact = copy((ObjectNode) c);
            contact.put("customerName", bt.path("name").asText());
            contact.put("address", copy(bt.path("address")));
            list.add(contact);
        }
        return list;
    }

    private static boolean matchesAll(String keywords, String... fields) {
        String hay = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String word : keywords == null ? new String[0] : keywords.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!hay.contains(word)) {
                return false;
            }
        }
        return true;
    }

    // ----- pricing

    private ObjectNode reprice(String cn, boolean emp, JsonNode body) {
        String branch = text(body, "shipBranch") != null ? text(body, "shipBranch") : cat.homeBranch(cn);
        String branchName = cat.branch(branch).path("name").asText();
        ArrayNode items = NF.arrayNode();
        for (JsonNode it : body.path("items")) {
            JsonNode p = cat.product(text(it, "productId"), cn);
            if (p == null) {
                continue;
            }
            double qty = Math.max(1, it.path("quantity").asInt(0));
            double price = cat.price(p, cn, qty), cogs = p.path("cost").asDouble(), comm = p.path("commCost").asDouble();
            int ppq = Catalog.ppq(p), stock = cat.stock(p, branch);
            int availType = stock < 0 ? 4 : stock == 0 ? 3 : stock < qty ? 2 : 1;
            String uom = cat.uomAt(p, 4);
            String comment = availType == 1 ? stock + " " + uom + " available at " + branchName
                    : availType == 2 ? "Only " + stock + " " + uom + " available at " + branchName
                    : availType == 3 ? "Out of stock at " + branchName + ", expected " + Catalog.date(cat.restockDate(p))
                    : text(p, "nonstockMessage");
            ObjectNode o = obj("cartId", text(it, "cartId"), "price", price, "priceUom", or(text(p, "priceUom"), "ea"),
                    "unitPrice", round(price / ppq, 4), "pricePerQty", ppq, "availType", availType, "availComment", comment,
                    "defaultUom", cat.uomAt(p, 0), "defaultQty", cat.uomQty(p, cat.uomAt(p, 0)), "sellPackQty", p.path("sellPackQty").asInt(1),
                    "lowestUom", or(text(p.path("uoms").path(0), "uom"), "ea"));
            if (emp) {
                double unit = price / ppq;
                StubServer.set(o, "cogsCost", round(cogs * qty, 2));
                StubServer.set(o, "commCost", round(comm * qty, 2));
                StubServer.set(o, "cogsGP", Catalog.gp(unit, cogs));
                StubServer.set(o, "commGP", Catalog.gp(unit, comm));
                StubServer.set(o, "currentBasis", "List");
                StubServer.set(o, "currentFormula", "*" + round(price / p.path("listPrice").asDouble(price), 4));
                StubServer.set(o, "unitCogsCost", cogs);
                StubServer.set(o, "unitCommCost", comm);
                StubServer.set(o, "basisNames", Arrays.asList(BASES));
            }
            items.add(o);
        }
        return obj("items", items);
    }

    /** Applies a price, GP% or basis/formula override; refusals come back with changeAllowed false. */
    private ObjectNode changePrice(JsonNode eu, ObjectNode req) {
        JsonNode p = cat.product(text(req, "productId"), null);
        String cn = text(req, "customerId") != null && cat.customers.containsKey(text(req, "customerId")) ? text(req, "customerId") : null;
        String refusal = null;
        double price = 0, cogs = 0;
        if (!eu.path("user").path("priceChangeAllowed").asBoolean()) {
            refusal = "Price changes are not allowed for this user";
        } else if (p == null) {
            refusal = "Unknown product " + text(req, "productId");
        } else {
            int ppq = Catalog.ppq(p);
            cogs = p.path("cost").asDouble() * ppq;
            if (text(req, "priceOverride") != null) {
                price = req.path("priceOverride").asDouble();
            } else if (text(req, "gpOverride") != null) {
                double gp = req.path("gpOverride").asDouble();
                refusal = gp >= 100 ? "Gross profit must be below 100%" : null;
                price = cogs / (1 - gp / 100);
            } else if (text(req, "basis") != null) {
                int b = Arrays.asList(BASES).indexOf(text(req, "basis"));
                double base = b == 0 ? p.path("listPrice").asDouble() : b == 1 ? cogs : p.path("commCost").asDouble() * ppq;
                Double f = b < 0 ? null : formula(base, text(req, "formula"));
                refusal = b < 0 ? "Unknown basis " + text(req, "basis") : f == null ? "Invalid formula " + text(req, "formula") : null;
                price = f == null ? 0 : f;
            } else {
                price = cat.price(p, cn, Math.max(1, req.path("quantity").asInt()));
            }
            if (refusal == null && price < cogs) {
                refusal = String.format(Locale.US, "Price %.2f is below cost", price);
            }
        }
        req.put("changeAllowed", refusal == null);
        if (refusal != null) {
            req.put("message", refusal);
        } else {
            req.put("updatedPrice", round(price, 3));
            req.put("updatedUnitPrice", round(price / Catalog.ppq(p), 4));
            req.put("updatedGP", Catalog.gp(price, cogs));
        }
        return req;
    }

    /** "*1.2"/"x1.2" multiply, "/2" divide, "+10%"/"-10%" percent, "+5"/"-5" amount, "0.9" multiply. */
    private static Double formula(double base, String f) {
        if (f == null) {
            return null;
        }
        try {
            String s = f.replace(" ", "");
            double v;
            if (s.startsWith("*") || s.startsWith("x") || s.startsWith("X")) {
                v = base * Double.parseDouble(s.substring(1));
            } else if (s.startsWith("/")) {
                v = base / Double.parseDouble(s.substring(1));
            } else if ((s.startsWith("+") || s.startsWith("-")) && s.endsWith("%")) {
                v = base * (1 + Double.parseDouble(s.substring(0, s.length() - 1)) / 100);
            } else if (s.startsWith("+") || s.startsWith("-")) {
                v = base + Double.parseDouble(s);
            } else {
                v = base * Double.parseDouble(s);
            }
            return v > 0 && !Double.isInfinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ----- orders

    private ObjectNode seedOrder(JsonNode s) {
        String cn = s.path("shipTo").asText(), branch = cat.homeBranch(cn);
        long date = daysAgo(s.path("daysAgo").asInt());
        String kind = s.path("kind").asText();
        ObjectNode order = header(s.path("orderId").asText(), cn, branch, date);
        for (String f : new String[]{"customerPo", "releaseNumber", "shipVia", "writer", "orderedBy", "shippingInstructions", "internalNotes"}) {
            StubServer.set(order, f, text(s, f));
        }
        order.put("orderStatus", s.path("status").asText());
        order.put("expiredBid", s.path("expiredBid").asBoolean());
        StubServer.set(order, "requestedDate", s.has("requestedIn") ? daysAgo(-s.path("requestedIn").asInt()) : null);
        StubServer.set(order, "shipDate", kind.equals("invoice") ? date + DAY : null);
        ArrayNode shipments = order.putArray("shipments");
        for (JsonNode sh : s.path("shipments")) {
            ObjectNode copy = copy((ObjectNode) sh);
            copy.put("url", sh.path("url").asText().startsWith("/") ? srv.url(sh.path("url").asText()) : sh.path("url").asText());
            shipments.add(copy);
        }
        ArrayNode lines = NF.arrayNode();
        for (JsonNode l : s.path("lines")) {
            ObjectNode line = line(cn, branch, text(l, "productId"), l.path("qty").asDouble(1), text(l, "uom"), null, text(l, "comment"), lines.size() + 1);
            // a release ships what it orders, unless its seed gives a smaller quantity
            if (line.has("shipQuantity") && l.has("shipQty")) {
                line.put("shipQuantity", Math.min(l.path("shipQty").asDouble(), line.path("orderQuantity").asDouble()));
            }
            lines.add(line);
        }
        ObjectNode rec = obj("kind", kind, "paid", s.path("paid").asDouble(), "order", order, "orderLines", lines);
        totals(rec);
        if (s.path("paidInFull").asBoolean()) {
            rec.put("paid", order.path("total").asDouble());
            totals(rec);
        }
        return rec;
    }

    private ObjectNode header(String orderId, String cn, String branch, long date) {
        JsonNode bt = cat.billTo(cn);
        return obj("orderReleaseId", orderId + ".001", "orderId", orderId, "billToCustomerId", bt.path("customerId").asText(),
                "billToCustomerName", bt.path("name").asText(), "shipToCustomerId", cn, "shipToCustomerName", cat.customers.get(cn).path("name").asText(),
                "shipBranch", branch, "salesBranch", bt.path("homeBranch").asText(), "orderDate", date, "editNotAllowed", false);
    }

    /** An order line priced for the customer (price is per price UOM when overridden). */
    private ObjectNode line(String cn, String branch, String pid, double qty, String uom, Double price, String comment, int n) {
        if ("C".equals(pid)) {
            return obj("lineItemId", String.valueOf(n), "productId", "C", "productDescription", comment, "productComment", comment);
        }
        JsonNode p = cat.product(pid, cn);
        if (p == null) {
            throw new HttpError(400, "Unknown product " + pid);
        }
        String u = uom != null ? uom : cat.uomAt(p, 0);
        int uq = cat.uomQty(p, u), ppq = Catalog.ppq(p), stock = cat.stock(p, branch);
        if (uq <= 0) {
            throw new HttpError(400, "Unknown unit " + u + " for " + pid);
        }
        double base = qty * uq, cogs = p.path("cost").asDouble(), comm = p.path("commCost").asDouble();
        double unit = price != null ? price : cat.price(p, cn, base);
        return obj("lineItemId", String.valueOf(n), "productId", p.path("productId").asText(), "productDescription", text(p, "description"),
                "productComment", comment, "orderQuantity", qty, "orderUom", u, "unitPrice", unit, "extendedPrice", round(base * unit / ppq, 2),
                "pricePerQty", ppq, "priceUom", or(text(p, "priceUom"), "ea"), "cogsCost", round(cogs * base, 2), "commCost", round(comm * base, 2),
                "cogsBasis", "COGS", "commBasis", "Comm", "gpCogs", Catalog.gp(unit / ppq, cogs), "gpComm", Catalog.gp(unit / ppq, comm),
                "basisName", BASES[0], "formula", "*" + round(unit / p.path("listPrice").asDouble(unit), 4),
                "basisNames", Arrays.asList(BASES), "availQuantity", Math.max(stock, 0),
                "availUom", cat.uomAt(p, 4), "availDate", stock == 0 ? cat.restockDate(p) : null,
                "availCustomMessage", stock < 0 ? text(p, "nonstockMessage") : null, "stockStatus", stock < 0 ? "Nonstock" : "Stock",
                "customerPartNumber", cat.custPN(p, cn), "shipQuantity", qty, "thumbnailURL", srv.url("/images/" + p.path("productId").asText() + "-thumb.png"),
                "defaultUom", cat.uomAt(p, 0), "priceOverride", price != null, "sellPackQty", p.path("sellPackQty").asInt(1));
    }

    private void totals(ObjectNode rec) {
        ObjectNode order = (ObjectNode) rec.path("order");
        double sub = 0;
        for (JsonNode l : rec.path("orderLines")) {
            sub += l.path("extendedPrice").asDouble();
        }
        sub = round(sub, 2);
        double tax = round(sub * seed.path("taxRate").asDouble(), 2);
        double total = round(sub + tax + order.path("freightAmount").asDouble() + order.path("handlingAmount").asDouble(), 2);
        String kind = rec.path("kind").asText();
        order.put("subtotalAmount", sub);
        order.put("taxAmount", tax);
        order.put("freightAmount", order.path("freightAmount").asDouble());
        order.put("handlingAmount", order.path("handlingAmount").asDouble());
        order.put("total", total);
        order.put("balance", kind.equals("bid") ? 0 : round(total - rec.path("paid").asDouble(), 2));
        order.put("discountAmount", kind.equals("invoice") ? round(sub * 0.02, 2) : 0);
        StubServer.set(order, "discountTerms", kind.equals("invoice") ? "2% 10, Net 30" : null);
        order.put("updateOrderCompare", String.valueOf(version++));
    }

    private ObjectNode submit(String cn, String alias, JsonNode eu, ObjectNode s) {
        JsonNode u = eu.path("user");
        if (u.path("disableOrderSubmit").asBoolean()) {
            throw new HttpError(403, "Order submission is disabled for this user");
        }
        String rule = or(text(u, "poRelRequired"), "N");
        if ((rule.equals("P") || rule.equals("B")) && text(s, "customerPo") == null) {
            throw new HttpError(400, "A customer PO is required");
        }
        if ((rule.equals("R") || rule.equals("B")) && text(s, "releaseNumber") == null) {
            throw new HttpError(400, "A release number is required");
        }
        JsonNode statuses = seed.path("customer".equals(eu.path("role").asText()) ? "customerStatuses" : "salesStatuses");
        String status = status(statuses, text(s, "orderStatus") != null ? text(s, "orderStatus") : statuses.path(0).asText());
        String shipVia = text(s, "shipVia");
        if (shipVia != null) {
            boolean known = false;
            for (JsonNode v : seed.path("shipVias")) {
                known |= v.path("id").asText().equals(shipVia);
            }
            if (!known) {
                throw new HttpError(400, "Unknown ship via " + shipVia);
            }
        }
        String branch = text(s, "shipBranch") != null ? text(s, "shipBranch") : cat.homeBranch(cn);
        cat.branch(branch);
        ArrayNode lines = NF.arrayNode();
        for (JsonNode l : s.path("orderLines")) {
            String pid = text(l, "productId");
            JsonNode p = cat.product(pid, cn);
            Double price = l.path("priceOverride").asBoolean() && p != null ? l.path("unitPrice").asDouble() * Catalog.ppq(p) : null;
            if (l.path("orderQuantity").asDouble() != 0 || "C".equals(pid)) {
                lines.add(line(cn, branch, pid, l.path("orderQuantity").asDouble(), text(l, "orderUom"), price,
                        "C".equals(pid) && text(l, "productComment") == null ? text(l, "productDescription") : text(l, "productComment"), lines.size() + 1));
            }
        }
        if (lines.size() == 0) {
            throw new HttpError(400, "The order has no lines");
        }
        String orderId = "S" + nextOrder++;
        ObjectNode order = header(orderId, cn, branch, System.currentTimeMillis());
        String orderedBy = text(s, "orderByOverride") != null ? text(s, "orderByOverride")
                : ((text(s, "orderByFirstName") == null ? "" : text(s, "orderByFirstName")) + " "
                + (text(s, "orderByLastName") == null ? "" : text(s, "orderByLastName"))).trim();
        StubServer.set(order, "orderedBy", orderedBy.isEmpty() ? null : orderedBy);
        StubServer.set(order, "writer", alias);
        StubServer.set(order, "customerPo", text(s, "customerPo"));
        StubServer.set(order, "releaseNumber", text(s, "releaseNumber"));
        StubServer.set(order, "shipVia", shipVia);
        StubServer.set(order, "requestedDate", date(s.path("requiredDate")));
        StubServer.set(order, "shippingInstructions", text(s, "shipInstr"));
        StubServer.set(order, "internalNotes", text(s, "internalNotes"));
        order.put("orderStatus", status);
        order.put("expiredBid", false);
        order.putArray("shipments");
        String kind = status.startsWith("B") ? "bid" : "open";
        ObjectNode rec = obj("kind", kind, "paid", 0.0, "order", order, "orderLines", lines);
        totals(rec);
        orders.add(rec);
        return obj("orderReleaseId", order.path("orderReleaseId").asText(), "orderId", orderId, "orderType", kind.equals("bid") ? "Bid" : "Order");
    }

    /** An order by id (or release id) and, when given, release id or release number. */
    private ObjectNode findOrder(JsonNode eu, String orderId, String release) {
        for (ObjectNode rec : orders) {
            JsonNode o = rec.path("order");
            String rel = o.path("orderReleaseId").asText();
            boolean idMatch = o.path("orderId").asText().equalsIgnoreCase(orderId) || rel.equalsIgnoreCase(orderId);
            if (idMatch && (release == null || rel.equalsIgnoreCase(release) || rel.endsWith("." + release))) {
                if ("customer".equals(eu.path("role").asText()) && !o.path("billToCustomerId").asText().equals(eu.path("customerId").asText())) {
                    break;
                }
                return rec;
            }
        }
        throw new HttpError(404, "Order " + orderId + (release == null ? "" : "/" + release) + " not found");
    }

    private ObjectNode searchOrders(String cn, Req r) {
        int type = r.qi("ordertype", 3);
        long start = r.q("stdt") == null ? Long.MIN_VALUE : startOfDay(parseDate(r.q("stdt")));
        long end = r.q("edt") == null ? Long.MAX_VALUE : endOfDay(r.q("edt"));
        long asOf = endOfDay(r.q("arAsOfDate"));
        String billTo = cat.billTo(cn).path("customerId").asText();
        // searchst picks another ship-to's orders when it has the same bill-to as the path customer
        String shipTo = r.q("searchst");
        String who = shipTo != null && billTo.equals(cat.billTo(shipTo).path("customerId").asText()) ? shipTo : cn;
        List<JsonNode> hits = new ArrayList<>();
        for (ObjectNode rec : orders) {
            ObjectNode o = copy((ObjectNode) rec.path("order"));
            String kind = rec.path("kind").asText();
            boolean wanted;
            if (type == 4) {
                wanted = kind.equals("invoice") && o.path("balance").asDouble() > 0.005 && o.path("shipDate").asLong() <= asOf
                        && (r.qi("arCustType", 1) == 2 ? o.path("billToCustomerId").asText().equals(billTo) : o.path("shipToCustomerId").asText().equals(cn));
                o.put("arAgeFlag", ageFlag(o.path("shipDate").asLong(), asOf));
            } else {
                wanted = (type == 3 || kind.equals(new String[]{"bid", "open", "invoice"}[Math.max(0, Math.min(type, 2))]))
                        && (o.path("shipToCustomerId").asText().equals(who) || o.path("billToCustomerId").asText().equals(who));
            }
            wanted &= shipTo == null || o.path("shipToCustomerId").asText().equals(shipTo);
            wanted &= o.path("orderDate").asLong() >= start && o.path("orderDate").asLong() <= end;
            if (wanted && r.q("searchtext") != null) {
                int st = r.qi("searchtype", 3);
                String t = r.q("searchtext").toLowerCase(Locale.ROOT);
                wanted = (st == 0 || st == 3) && o.path("orderId").asText().toLowerCase(Locale.ROOT).contains(t)
                        || (st == 1 || st == 3) && o.path("customerPo").asText().toLowerCase(Locale.ROOT).contains(t)
                        || (st == 2 || st == 3) && o.path("releaseNumber").asText().toLowerCase(Locale.ROOT).contains(t);
            }
            if (wanted && r.q("itemtext") != null) {
                wanted = false;
                for (JsonNode l : rec.path("orderLines")) {
                    wanted |= lineMatches(l, r.qi("itemtype", 3), r.q("itemtext"), cn);
                }
            }
            if (wanted) {
                hits.add(o);
            }
        }
        hits.sort(Comparator.comparingLong((JsonNode o) -> -o.path("orderDate").asLong()));
        ArrayNode list = NF.arrayNode();
        list.addAll(hits);
        return obj("orders", list);
    }

    private boolean lineMatches(JsonNode l, int itemType, String text, String cn) {
        JsonNode p = cat.product(text(l, "productId"), null);
        String t = text.toLowerCase(Locale.ROOT);
        switch (itemType) {
            case 0: return l.path("customerPartNumber").asText().toLowerCase(Locale.ROOT).contains(t);
            case 1: return p != null && p.path("catalogNumber").asText().toLowerCase(Locale.ROOT).contains(t);
            case 2: return matchesAll(text, l.path("productDescription").asText(), p == null ? "" : p.path("keywords").asText());
            default: return l.path("productId").asText().toLowerCase(Locale.ROOT).contains(t);
        }
    }

    private ObjectNode updateBid(JsonNode eu, ObjectNode rec, ObjectNode body) {
        ObjectNode order = (ObjectNode) rec.path("order");
        if ("customer".equals(eu.path("role").asText()) || !eu.path("user").path("priceChangeAllowed").asBoolean()) {
            throw new HttpError(403, "Only sales users with price-change rights can edit bids");
        }
        if (!rec.path("kind").asText().equals("bid")) {
            throw new HttpError(409, "Only bids can be edited");
        }
        if (order.path("expiredBid").asBoolean() || order.path("editNotAllowed").asBoolean()) {
            throw new HttpError(409, "This bid can no longer be edited");
        }
        String compare = text(body.path("order"), "updateOrderCompare");
        if (compare != null && !compare.equals(order.path("updateOrderCompare").asText())) {
            throw new HttpError(409, "The order was changed since it was loaded; reload it");
        }
        // everything is checked (status, date, products, units) on copies before the bid changes
        JsonNode ov = body.path("order").path("orderOverrides");
        String status = text(ov, "orderStatus") == null ? null : status(seed.path("salesStatuses"), text(ov, "orderStatus"));
        Long required = date(ov.path("requiredDate"));
        String cn = order.path("shipToCustomerId").asText(), branch = order.path("shipBranch").asText();
        ArrayNode lines = copy((ArrayNode) rec.path("orderLines"));
        int next = 0;
        for (JsonNode l : lines) {
            next = Math.max(next, l.path("lineItemId").asInt());
        }
        for (JsonNode bl : body.path("orderLines")) {
            JsonNode lo = bl.path("lineOverrides");
            String id = text(bl, "lineItemId") != null ? text(bl, "lineItemId") : text(lo, "lineItemId");
            int at = -1;
            for (int i = 0; i < lines.size(); i++) {
                at = lines.get(i).path("lineItemId").asText().equals(id) ? i : at;
            }
            if (lo.path("deleteProduct").asBoolean()) {
                if (at >= 0) {
                    lines.remove(at);
                }
                continue;
            }
            JsonNode old = at >= 0 ? lines.get(at) : bl;
            String pid = text(old, "productId");
            double qty = lo.path("quantity").asInt() > 0 ? lo.path("quantity").asInt() : old.path("orderQuantity").asDouble(1);
            // a comment line keeps its text unless other text is sent for it; a new one's text is its description
            String comment = lo.has("productComment") && (text(lo, "productComment") != null || !"C".equals(pid))
                    ? text(lo, "productComment")
                    : "C".equals(pid) ? or(text(old, "productComment"), text(old, "productDescription")) : text(old, "productComment");
            Double price = null;
            if (lo.path("clearPrice").asBoolean()) {
                price = null;
            } else if (lo.path("price").isNumber() && (at < 0 || Math.abs(lo.path("price").asDouble() - old.path("unitPrice").asDouble()) > 0.0005)) {
                price = lo.path("price").asDouble();
            } else if (old.path("priceOverride").asBoolean()) {
                price = old.path("unitPrice").asDouble();
            }
            ObjectNode nl = line(cn, branch, pid, qty, text(old, "orderUom"), price, comment, at >= 0 ? old.path("lineItemId").asInt() : ++next);
            if (text(lo, "basisName") != null && nl.has("basisName")) {
                nl.put("basisName", text(lo, "basisName"));
                StubServer.set(nl, "formula", text(lo, "formula"));
            }
            if (at >= 0) {
                lines.set(at, nl);
            } else {
                lines.add(nl);
            }
        }
        String[][] fields = {{"customerPo", "customerPo"}, {"releaseNumber", "releaseNumber"}, {"shipVia", "shipVia"},
                {"shippingInstructions", "shippingInstructions"}, {"internalNotes", "internalNotes"}};
        for (String[] f : fields) {
            if (text(ov, f[0]) != null) {
                order.put(f[1], text(ov, f[0]));
            }
        }
        StubServer.set(order, "orderStatus", status);
        StubServer.set(order, "requestedDate", required);
        rec.put("orderLines", lines);
        rec.put("kind", order.path("orderStatus").asText().startsWith("B") ? "bid" : "open");
        totals(rec);
        return obj("order", copy(order), "orderLines", copy(lines));
    }

    /** Reorder-pad history per product (quantities in base units) from the customer's past orders and invoices. */
    private Map<String, ObjectNode> history(String cn) {
        Map<String, ObjectNode> h = new HashMap<>();
        Map<String, Double> sums = new HashMap<>();
        for (ObjectNode rec : orders) {
            JsonNode o = rec.path("order");
            if (rec.path("kind").asText().equals("bid") || cn == null
                    || !(o.path("shipToCustomerId").asText().equals(cn) || o.path("billToCustomerId").asText().equals(cn))) {
                continue;
            }
            long date = o.path("orderDate").asLong();
            for (JsonNode l : rec.path("orderLines")) {
                String pid = upper(l.path("productId").asText());
                if (pid.equals("C")) {
                    continue;
                }
                JsonNode p = cat.product(pid, cn);
                double qty = l.path("orderQuantity").asDouble() * Math.max(1, cat.uomQty(p, text(l, "orderUom")));
                ObjectNode i = h.computeIfAbsent(pid, k -> obj("hits", 0, "lastDate", Long.MIN_VALUE));
                i.put("hits", i.path("hits").asInt() + 1);
                sums.merge(pid, qty, Double::sum);
                if (date >= i.path("lastDate").asLong()) {
                    i.put("lastDate", date);
                    i.put("lastQty", qty);
                    i.put("lastPrice", round(l.path("unitPrice").asDouble() / Catalog.ppq(p), 4));
                }
                i.put("suggQty", (double) Math.round(sums.get(pid) / i.path("hits").asInt()));
            }
        }
        return h;
    }

    // ----- AR

    private ObjectNode arSummary(String cn, int customerType, long asOf) {
        JsonNode bt = cat.billTo(cn);
        String billTo = bt.path("customerId").asText();
        double[] buckets = new double[6];
        double openOrders = 0, mtd = 0, ytd = 0, lastSaleAmount = 0;
        Long lastSale = null;
        Calendar as = Calendar.getInstance();
        as.setTimeInMillis(asOf);
        for (ObjectNode rec : orders) {
            JsonNode o = rec.path("order");
            boolean mine = customerType == 2 ? o.path("billToCustomerId").asText().equals(billTo) : o.path("shipToCustomerId").asText().equals(cn);
            String kind = rec.path("kind").asText();
            if (mine && kind.equals("open") && o.path("orderDate").asLong() <= asOf) {
                openOrders += o.path("total").asDouble();
            }
            long date = o.path("shipDate").asLong();
            if (!mine || !kind.equals("invoice") || date > asOf) {
                continue;
            }
            if (o.path("balance").asDouble() > 0.005) {
                buckets[ageFlag(date, asOf) - 1] += o.path("balance").asDouble();
            }
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date);
            if (c.get(Calendar.YEAR) == as.get(Calendar.YEAR)) {
                ytd += o.path("total").asDouble();
                mtd += c.get(Calendar.MONTH) == as.get(Calendar.MONTH) ? o.path("total").asDouble() : 0;
            }
            if (lastSale == null || date > lastSale) {
                lastSale = date;
                lastSaleAmount = o.path("total").asDouble();
            }
        }
        Long lastPayment = null;
        double lastPaymentAmount = 0;
        for (JsonNode pay : bt.path("payments")) {
            long date = daysAgo(pay.path("daysAgo").asInt());
            if (date <= asOf && (lastPayment == null || date > lastPayment)) {
                lastPayment = date;
                lastPaymentAmount = pay.path("amount").asDouble();
            }
        }
        double total = 0;
        for (int i = 0; i < 6; i++) {
            buckets[i] = round(buckets[i], 2);
            total += buckets[i];
        }
        double limit = bt.path("creditLimit").asDouble(), avail = round(limit - total - openOrders, 2);
        return obj("future", buckets[0], "current", buckets[1], "thirty", buckets[2], "sixty", buckets[3], "ninety", buckets[4],
                "onetwenty", buckets[5], "total", round(total, 2), "arBucketNames", Arrays.asList(BUCKETS), "deposits", bt.path("deposits").asDouble(),
                "openOrdersAmount", round(openOrders, 2), "mtdAmount", round(mtd, 2), "ytdAmount", round(ytd, 2),
                "daysToPay", bt.path("daysToPay").asDouble(), "creditLimit", limit, "creditAvail", avail, "lastSale", lastSale,
                "lastSaleAmount", lastSaleAmount, "lastPayment", lastPayment, "lastPaymentAmount", lastPaymentAmount,
                "creditMessage", limit > 0 && avail < 0 ? "Credit limit exceeded" : null);
    }

    /** Age by due date (invoice date + 30 days): 1 future, 2 current, 3 31-60 ... 6 over 120 days past due. */
    private static int ageFlag(long invoiceDate, long asOf) {
        long late = (startOfDay(asOf) - startOfDay(invoiceDate + 30 * DAY)) / DAY;
        return late < 0 ? 1 : late <= 30 ? 2 : late <= 60 ? 3 : late <= 90 ? 4 : late <= 120 ? 5 : 6;
    }

    /** The end of the day of a date sent as the device's short date (e.g. 1/15/24), or of today. */
    private static long endOfDay(String date) {
        return startOfDay(date == null ? System.currentTimeMillis() : parseDate(date)) + DAY - 1;
    }

    /** A date field sent as epoch millis or as text; null when absent. */
    private static Long date(JsonNode v) {
        return v.isNumber() ? Long.valueOf(v.asLong()) : v.isTextual() && !v.asText().isEmpty() ? Long.valueOf(parseDate(v.asText())) : null;
    }

    private static long parseDate(String s) {
        for (String pattern : new String[]{"M/d/yy", "yyyy-MM-dd", "d.M.yy", "MMM d, yyyy"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            try {
                return f.parse(s).getTime();
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        if (s.matches("\\d{9,}")) {
            return Long.parseLong(s);
        }
        throw new HttpError(400, "Bad date " + s);
    }

    // ----- product groups

    private ObjectNode newGroup(String cn, String name, JsonNode items) {
        checkGroupName(cn, name, null);
        ObjectNode g = obj("customerId", cn, "id", "G" + nextGroup++, "name", name.trim(), "items", NF.arrayNode());
        addItems(cn, (ArrayNode) g.path("items"), items);
        groups.put(g.path("id").asText(), g);
        return g;
    }

    private void checkGroupName(String cn, String name, String exceptId) {
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "A group name is required");
        }
        for (ObjectNode g : groups.values()) {
            if (g.path("customerId").asText().equals(cn) && g.path("name").asText().equalsIgnoreCase(name.trim())
                    && !g.path("id").asText().equals(exceptId)) {
                throw new HttpError(409, "A group named " + name.trim() + " already exists");
            }
        }
    }

    /**
     * Adds items to a group's list; an item already there gets the new quantity added. A comment
     * line (product C) is skipped, and nothing is added unless every item is good.
     */
    private void addItems(String cn, ArrayNode target, JsonNode items) {
        ArrayNode list = copy(target);
        for (JsonNode it : items) {
            if ("C".equals(text(it, "id"))) {
                continue;
            }
            JsonNode p = cat.product(text(it, "id"), cn);
            if (p == null) {
                throw new HttpError(400, "Unknown product " + text(it, "id"));
            }
            int qty = it.path("quantity").isNumber() ? it.path("quantity").asInt() : 1;
            if (qty <= 0) {
                throw new HttpError(400, "Quantity must be positive for " + text(it, "id"));
            }
            String pid = p.path("productId").asText();
            ObjectNode existing = null;
            for (JsonNode e : list) {
                existing = e.path("id").asText().equals(pid) ? (ObjectNode) e : existing;
            }
            if (existing != null) {
                existing.put("quantity", existing.path("quantity").asInt() + qty);
                continue;
            }
            list.add(obj("id", pid, "quantity", qty, "description", text(p, "description"),
                    "imageUrl", srv.url("/images/" + pid + "-thumb.png"), "sellPackQty", p.path("sellPackQty").asInt(1),
                    "defaultUom", cat.uomAt(p, 0), "subGroup", text(it, "subGroup"), "customerPartNumber", cat.custPN(p, cn)));
        }
        target.removeAll().addAll(list);
    }

    private ObjectNode group(JsonNode eu, String id) {
        ObjectNode g = groups.get(id);
        if (g == null) {
            throw new HttpError(404, "No product group " + id);
        }
        cn(eu, g.path("customerId").asText());
        return g;
    }

    private static ArrayNode sortedItems(ObjectNode g, int sort) {
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode i : g.path("items")) {
            items.add(copy(i));
        }
        Comparator<JsonNode> byDesc = Comparator.comparing(i -> i.path("description").asText().toLowerCase(Locale.ROOT));
        Comparator<JsonNode> byPn = Comparator.comparing(i -> i.has("customerPartNumber") ? i.path("customerPartNumber").asText() : "\uffff");
        if (sort >= 1 && sort <= 4) {
            items.sort(sort == 1 ? byDesc : sort == 2 ? byDesc.reversed() : sort == 3 ? byPn.thenComparing(byDesc) : byPn.reversed());
        }
        ArrayNode out = NF.arrayNode();
        out.addAll(items);
        return out;
    }

    // ----- approvals

    private ObjectNode approval(String alias, String id) {
        for (ObjectNode a : approvals) {
            if (a.path("approvalId").asText().equals(id) && a.path("user").asText().equals(alias)) {
                return a;
            }
        }
        throw new HttpError(404, "No approval " + id);
    }

    private ObjectNode approvalList(String alias) {
        List<JsonNode> mine = new ArrayList<>();
        for (ObjectNode a : approvals) {
            if (a.path("user").asText().equals(alias)) {
                mine.add(obj("approvalId", a.path("approvalId").asText(), "date", a.path("date").asLong(), "time", a.path("time").asText(),
                        "denyReason", text(a, "denyReason")));
            }
        }
        mine.sort(Comparator.comparingLong((JsonNode a) -> -a.path("date").asLong()));
        ArrayNode list = NF.arrayNode();
        list.addAll(mine);
        return obj("approvals", list);
    }

    private ArrayNode approvalItems(JsonNode eu, JsonNode products) {
        String cn = text(eu, "customerId");
        ArrayNode items = NF.arrayNode();
        for (JsonNode it : products) {
            JsonNode p = cat.product(text(it, "productId"), cn);
            String uom = text(it, "uom") != null ? text(it, "uom") : cat.uomAt(p, 0);
            int uq = Math.max(1, cat.uomQty(p, uom)), qty = it.path("quantity").asInt(1);
            // a line's price is its extended price, as the cart and orders compute it
            items.add(obj("productId", p.path("productId").asText(), "url", srv.url("/images/" + p.path("productId").asText() + "-thumb.png"),
                    "description", text(p, "description"), "quantity", qty, "uom", uom, "uomQty", uq,
                    "price", round(qty * uq * cat.price(p, cn, qty * uq) / Catalog.ppq(p), 2)));
        }
        return items;
    }

    /** The status entry that a value names, whole or by its code letter ("B" for "B-Bid"). */
    private static String status(JsonNode statuses, String value) {
        for (JsonNode v : statuses) {
            if (v.asText().equals(value) || v.asText().startsWith(value + "-")) {
                return v.asText();
            }
        }
        throw new HttpError(400, "Invalid order status " + value);
    }
}
