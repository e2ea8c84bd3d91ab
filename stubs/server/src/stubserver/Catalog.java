/*
 * Stand-in for the app's servers, for tests and trials on this machine only: the seeded catalogue
 * (products, prices, stock, categories, promos), customers and branches behind the stand-in
 * account API, and the plain solid-colour placeholder images it serves for products and videos.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import static stubserver.StubServer.HttpError;
import static stubserver.StubServer.NF;
import static stubserver.StubServer.Req;
import static stubserver.StubServer.Res;
import static stubserver.StubServer.copy;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.or;
import static stubserver.StubServer.round;
import static stubserver.StubServer.text;
import static stubserver.StubServer.upper;

final class Catalog {
    static final int PAGE_SIZE = 10;
    static final String[] INCLUDES = {"avail", "price", "specs", "pack", "reorderpad"};

    private final StubServer srv;
    final Map<String, JsonNode> products = new LinkedHashMap<>();
    final Map<String, JsonNode> drills = new LinkedHashMap<>();
    final Map<String, JsonNode> branches = new LinkedHashMap<>();
    /** Customer records (bill-tos and ship-tos) in the app's Customer shape, by customer id. */
    final Map<String, ObjectNode> customers = new LinkedHashMap<>();
    private final Map<String, JsonNode> billTos = new HashMap<>();

    Catalog(StubServer srv) {
        this.srv = srv;
        for (JsonNode p : srv.seed.path("products")) {
            products.put(upper(p.path("productId").asText()), p);
        }
        for (JsonNode d : srv.seed.path("drills")) {
            drills.put(d.path("id").asText(), d);
        }
        for (JsonNode b : srv.seed.path("branches")) {
            branches.put(b.path("id").asText(), b);
        }
        for (JsonNode c : srv.seed.path("customers")) {
            customers.put(c.path("customerId").asText(), customer(c, c, null));
            billTos.put(c.path("customerId").asText(), c);
            int index = 1;
            for (JsonNode st : c.path("shipTos")) {
                customers.put(st.path("customerId").asText(), customer(st, c, String.valueOf(index++)));
                billTos.put(st.path("customerId").asText(), c);
            }
        }
    }

    private static ObjectNode customer(JsonNode c, JsonNode billTo, String index) {
        return obj("customerId", c.path("customerId").asText(), "name", c.path("name").asText(), "address", copy(c.path("address")),
                "billToCustomerId", billTo.path("customerId").asText(), "billToCustomerName", billTo.path("name").asText(), "index", index);
    }

    // ----- customers and branches

    /** The seeded bill-to record that a customer id (bill-to or ship-to) belongs to. */
    JsonNode billTo(String cn) {
        JsonNode b = cn == null ? null : billTos.get(cn.trim());
        if (b == null) {
            throw new HttpError(404, "Unknown customer " + cn);
        }
        return b;
    }

    /** Ship-tos offered for a customer: its bill-to's ship-tos, or the bill-to itself when it has none. */
    ArrayNode shipTos(String cn) {
        JsonNode bt = billTo(cn);
        ArrayNode list = NF.arrayNode();
        for (JsonNode st : bt.path("shipTos")) {
            list.add(copy(customers.get(st.path("customerId").asText())));
        }
        if (list.size() == 0) {
            ObjectNode self = copy(customers.get(bt.path("customerId").asText()));
            self.put("index", "1");
            list.add(self);
        }
        return list;
    }

    String homeBranch(String cn) {
        return cn == null ? branches.keySet().iterator().next() : billTo(cn).path("homeBranch").asText();
    }

    JsonNode branch(String id) {
        JsonNode b = id == null ? null : branches.get(id);
        if (b == null) {
            throw new HttpError(400, "Unknown branch " + id);
        }
        return b;
    }

    ObjectNode branchJson(JsonNode b) {
        return obj("name", b.path("name").asText(), "address", copy(b.path("address")), "phone", b.path("phone").asText(),
                "weekdayHours", b.path("weekdayHours").asText(), "weekendHours", b.path("weekendHours").asText(),
                "latitude", b.path("latitude").asDouble(), "longitude", b.path("longitude").asDouble());
    }

    ArrayNode branchAvailability(JsonNode p) {
        ArrayNode list = NF.arrayNode();
        for (JsonNode b : branches.values()) {
            String id = b.path("id").asText();
            int qty = stock(p, id);
            list.add(obj("branch", id, "name", b.path("name").asText(), "address", copy(b.path("address")), "phone", b.path("phone").asText(),
                    "availQty", qty, "availUom", uomAt(p, 4), "availDate", qty == 0 ? restockDate(p) : null));
        }
        return list;
    }

    // ----- products, prices and stock

    /** A product by number, UPC, secondary UPC or (with a customer) the customer's part number. */
    JsonNode product(String code, String cn) {
        if (code == null) {
            return null;
        }
        String key = upper(code);
        if (products.containsKey(key)) {
            return products.get(key);
        }
        for (JsonNode p : products.values()) {
            if (key.equals(p.path("upc").asText()) || contains(p.path("upcCodes"), key) || key.equals(upper(custPN(p, cn)))) {
                return p;
            }
        }
        return null;
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode v : array) {
            if (v.asText().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    String custPN(JsonNode p, String cn) {
        return cn == null || !billTos.containsKey(cn) ? null : text(billTo(cn).path("partNumbers"), p.path("productId").asText());
    }

    /** Price per price UOM for a customer at a quantity in base units, quantity breaks applied. */
    double price(JsonNode p, String cn, double qty) {
        double price = p.path("price").asDouble();
        for (JsonNode b : p.path("qtyBreaks")) {
            if (qty >= b.path("qty").asDouble()) {
                price = Math.min(price, b.path("price").asDouble());
            }
        }
        double discount = cn == null || !billTos.containsKey(cn) ? 0 : billTo(cn).path("discountPct").asDouble();
        return round(price * (100 - discount) / 100, 3);
    }

    static int ppq(JsonNode p) {
        return p.path("pricePerQty").asInt(1);
    }

    static double gp(double price, double cost) {
        return price == 0 ? 0 : round((price - cost) / price * 100, 2);
    }

    /** Stock in base units at a branch; -9005 (direct ship) for non-stock items. */
    int stock(JsonNode p, String branch) {
        return p.path("nonstock").asBoolean() ? -9005 : p.path("stock").path(branch).asInt(0);
    }

    long restockDate(JsonNode p) {
        return StubServer.daysAgo(-p.path("restockDays").asInt(7));
    }

    /** The UOM name a default slot (0 sales ... 4 inventory) points to. */
    String uomAt(JsonNode p, int slot) {
        JsonNode uoms = p.path("uoms");
        int pos = p.path("defaults").path(slot).asInt(1) - 1;
        return or(text(uoms.path(pos >= 0 && pos < uoms.size() ? pos : 0), "uom"), "ea");
    }

    /** Base units in a UOM of the product; 0 when the product has no such UOM. */
    int uomQty(JsonNode p, String uom) {
        for (JsonNode u : p.path("uoms")) {
            if (u.path("uom").asText().equalsIgnoreCase(uom)) {
                return u.path("quantity").asInt(1);
            }
        }
        return 0;
    }

    ObjectNode availability(JsonNode p, String branch) {
        int qty = stock(p, branch);
        return obj("quantity", qty, "date", qty == 0 ? restockDate(p) : null, "customMessage", qty < 0 ? text(p, "nonstockMessage") : null);
    }

    static Set<String> includes(String param) {
        Set<String> set = new HashSet<>();
        if (param != null) {
            for (String s : param.split(",")) {
                set.add(s.trim().toLowerCase(Locale.ROOT));
            }
        }
        return set;
    }

    ObjectNode productJson(JsonNode p, String cn, Set<String> inc, boolean employee, JsonNode reorder) {
        String pid = p.path("productId").asText();
        ObjectNode o = obj("id", "prd-" + pid.toLowerCase(Locale.ROOT), "productId", pid, "description", text(p, "description"),
                "alternateDescription", text(p, "alternateDescription"), "keywords", text(p, "keywords"),
                "catalogNumber", text(p, "catalogNumber"), "upc", text(p, "upc"),
                "imageURL", srv.url("/images/" + pid + ".png"), "thumbnailURL", srv.url("/images/" + pid + "-thumb.png"),
                "uomTable", obj("uoms", copy(p.path("uoms")), "defaults", copy(p.path("defaults"))),
                "reminderMessage", text(p, "reminderMessage"), "nonstockMessage", text(p, "nonstockMessage"), "custPN", custPN(p, cn));
        ArrayNode upcs = o.putArray("upcCodes");
        int n = 1;
        for (JsonNode u : p.path("upcCodes")) {
            upcs.add(obj("id", String.valueOf(n++), "code", u.asText()));
        }
        if (inc.contains("avail")) {
            o.put("availability", availability(p, homeBranch(cn)));
        }
        if (inc.contains("price")) {
            double price = price(p, cn, 1);
            int ppq = ppq(p);
            String uom = or(text(p, "priceUom"), "ea");
            o.put("price", obj("price", price, "unitPrice", round(price / ppq, 4), "uom", uom, "pricePerQty", ppq,
                    "listPrice", p.path("listPrice").asDouble()));
            ArrayNode breaks = o.putArray("qtyBreaks");
            for (JsonNode b : p.path("qtyBreaks")) {
                double bp = price(p, cn, b.path("qty").asDouble());
                breaks.add(obj("breakPoint", b.path("qty").asText(), "price", bp, "priceUom", uom,
                        "extPrice", round(bp * b.path("qty").asDouble() / ppq, 2)));
            }
            if (employee) {
                double cogs = p.path("cost").asDouble() * ppq, comm = p.path("commCost").asDouble() * ppq;
                o.put("cost", obj("cogs", cogs, "comm", comm, "cogsGP", gp(price, cogs), "commGP", gp(price, comm)));
            }
        }
        if (inc.contains("specs")) {
            ArrayNode links = NF.arrayNode();
            if (p.path("specs").path("guide").asBoolean()) {
                links.add(obj("title", "Installation Guide", "url", srv.url("/docs/" + pid + ".html")));
            }
            o.put("specifications", obj("externalLinks", links, "techSpecs",
                    p.path("specs").has("techSpecs") ? copy(p.path("specs").path("techSpecs")) : NF.arrayNode()));
        }
        if (inc.contains("pack")) {
            o.put("packInfo", obj("sellPackQty", p.path("sellPackQty").asInt(1), "sellPackUOM", or(text(p, "sellPackUOM"), "ea")));
        }
        if (reorder != null) {
            o.put("reorderPad", copy(reorder));
        }
        return o;
    }

    /**
     * GET /commerce/products: by numbers (pns), or filtered by search text, category and promo,
     * sorted by sortby and paged by startindex/maxresults. With history (the reorder pad) only
     * products found in the customer's past orders are listed.
     */
    ObjectNode search(Req r, String cn, boolean employee, Map<String, ObjectNode> history) {
        Set<String> inc = includes(r.q("include"));
        List<JsonNode> list = new ArrayList<>();
        String text = r.q("search");
        if (r.q("pns") != null) {
            for (String code : r.q("pns").split(",")) {
                JsonNode p = product(code, cn);
                if (p != null && !list.contains(p)) {
                    list.add(p);
                }
            }
        } else {
            String drill = r.q("drill"), promo = r.q("promoid");
            if (drill != null && !drills.containsKey(drill)) {
                throw new HttpError(404, "Unknown category " + drill);
            }
            for (JsonNode p : products.values()) {
                if ((text == null || score(p, text, cn) > 0) && (drill == null || inDrill(p.path("drill").asText(), drill))
                        && (promo == null || promo.equalsIgnoreCase(p.path("promo").asText()))
                        && (history == null || history.containsKey(upper(p.path("productId").asText())))) {
                    list.add(p);
                }
            }
            list.sort(order(r.qi("sortby", 4), text, cn, history));
        }
        int start = Math.max(0, r.qi("startindex", 0)), max = Math.max(1, r.qi("maxresults", r.q("pns") != null ? list.size() : PAGE_SIZE));
        ArrayNode items = NF.arrayNode();
        for (int i = start; i < list.size() && i < start + max; i++) {
            JsonNode p = list.get(i);
            items.add(productJson(p, cn, inc, employee, history == null ? null : history.get(upper(p.path("productId").asText()))));
        }
        String queryId = Integer.toHexString((r.rel + r.query.toString().replaceAll("(startindex|maxresults)=\\d+", "")).hashCode());
        return obj("products", items, "paging", obj("totalItems", list.size(), "startIndex", start, "endIndex", start + items.size() - 1,
                "queryId", queryId, "maxResults", max));
    }

    /** 0 when a search word is missing from the product; otherwise higher for better matches. */
    private int score(JsonNode p, String text, String cn) {
        String id = p.path("productId").asText();
        if (id.equalsIgnoreCase(text.trim()) || text.trim().equals(p.path("upc").asText()) || contains(p.path("upcCodes"), text.trim())) {
            return 100;
        }
        String[] fields = {id, p.path("description").asText(), p.path("keywords").asText(), p.path("alternateDescription").asText()
                + " " + p.path("catalogNumber").asText() + " " + p.path("brand").asText() + " " + custPN(p, cn)};
        int[] weights = {5, 3, 2, 1};
        int score = 0;
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            int best = 0;
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].toLowerCase(Locale.ROOT).contains(word)) {
                    best = Math.max(best, weights[i]);
                }
            }
            if (best == 0) {
                return 0;
            }
            score += best;
        }
        return score;
    }

    private Comparator<JsonNode> order(int sortBy, String text, String cn, Map<String, ObjectNode> history) {
        Comparator<JsonNode> byDesc = Comparator.comparing(p -> p.path("description").asText().toLowerCase(Locale.ROOT));
        Comparator<JsonNode> c;
        switch (sortBy) {
            case 7: c = Comparator.comparingInt((JsonNode p) -> -p.path("popularity").asInt()); break;
            case 5: c = byDesc.reversed(); break;
            case 3: c = Comparator.comparingDouble((JsonNode p) -> -price(p, cn, 1)); break;
            case 2: c = Comparator.comparingDouble((JsonNode p) -> price(p, cn, 1)); break;
            case 1: c = Comparator.comparingInt((JsonNode p) -> -stock(p, homeBranch(cn))); break;
            case 6: c = Comparator.comparing((JsonNode p) -> p.path("brand").asText().toLowerCase(Locale.ROOT)); break;
            case 10: c = Comparator.comparingInt((JsonNode p) -> text == null ? 0 : -score(p, text, cn))
                    .thenComparingInt(p -> -p.path("popularity").asInt()); break;
            case 8: case 9:
                Comparator<JsonNode> byLast = Comparator.comparingLong(p -> history == null ? 0
                        : history.get(upper(p.path("productId").asText())).path("lastDate").asLong());
                c = sortBy == 8 ? byLast : byLast.reversed();
                break;
            default: c = byDesc;
        }
        return c.thenComparing(byDesc).thenComparing(p -> p.path("productId").asText());
    }

    // ----- categories and promos

    boolean inDrill(String leaf, String drill) {
        for (String d = leaf; d != null; d = text(drills.get(d), "parent")) {
            if (d.equals(drill)) {
                return true;
            }
        }
        return false;
    }

    ObjectNode drillList(String parent) {
        if (parent != null && !drills.containsKey(parent)) {
            throw new HttpError(404, "Unknown category " + parent);
        }
        ArrayNode list = NF.arrayNode();
        for (JsonNode d : drills.values()) {
            if (parent == null ? text(d, "parent") == null : parent.equals(text(d, "parent"))) {
                int subs = 0;
                for (JsonNode s : drills.values()) {
                    subs += d.path("id").asText().equals(text(s, "parent")) ? 1 : 0;
                }
                list.add(obj("id", d.path("id").asText(), "description", d.path("description").asText(), "subDrillCount", subs));
            }
        }
        return obj("drills", list);
    }

    ObjectNode promoList() {
        ArrayNode list = NF.arrayNode();
        for (JsonNode pr : srv.seed.path("promos")) {
            int count = 0;
            for (JsonNode p : products.values()) {
                count += pr.path("family").asText().equalsIgnoreCase(p.path("promo").asText()) ? 1 : 0;
            }
            list.add(obj("family", pr.path("family").asText(), "description", pr.path("description").asText(), "productCount", count));
        }
        return obj("promos", list);
    }

    // ----- images and documents

    /** A solid-colour PNG: "<product>.png", "<product>-thumb.png", "video-<id>[-thumb].png". */
    Res image(String name) throws IOException {
        String key = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        boolean thumb = key.endsWith("-thumb");
        key = thumb ? key.substring(0, key.length() - 6) : key;
        String color = null;
        if (key.startsWith("video-")) {
            for (JsonNode v : srv.seed.path("videos")) {
                color = v.path("id").asText().equals(key.substring(6)) ? or(text(v, "color"), "#888888") : color;
            }
        } else if (products.containsKey(upper(key))) {
            color = or(text(products.get(upper(key)), "color"), "#888888");
        }
        if (color == null) {
            throw new HttpError(404, "No image " + name);
        }
        int size = thumb ? 64 : 240, rgb = Integer.parseInt(color.substring(1), 16);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Res(200, out.toByteArray(), "image/png");
    }

    Res doc(String name) {
        JsonNode p = product(name.replaceAll("\\.html$", ""), null);
        if (p == null) {
            throw new HttpError(404, "No document " + name);
        }
        StringBuilder rows = new StringBuilder("<table>");
        for (JsonNode s : p.path("specs").path("techSpecs")) {
            rows.append("<tr><td>").append(s.path("title").asText()).append("</td><td>").append(s.path("value").asText()).append("</td></tr>");
        }
        return Res.html(p.path("description").asText(), rows.append("</table>").toString());
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

}
