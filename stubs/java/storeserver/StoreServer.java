/*
 * Stand-in for the store's server, which can't be had here. It answers every key of
 * shared/protocol.md from the data file stubs/store.json and its own state (views, likes, users),
 * and serves the placeholder images of stubs/img at its own address. Start it on 127.0.0.1 with
 * port 0 for a free port; url() is the address the app's "server" setting takes.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {

    private static final String[] APP_FIELDS = {"id", "package", "icon", "caption", "description", "price", "rating_stars"};
    private static final String[] APP_PAGE_FIELDS = {"package", "icon", "caption", "description", "whats_new", "price", "rating_stars", "rating_votes", "installs", "version", "requires_android", "content_rating"};
    /** A category, or the developer on an app page. */
    private static final String[] CARD_FIELDS = {"id", "caption", "icon", "description"};
    private static final String[] DEVELOPER_FIELDS = {"id", "caption", "icon", "description", "rating_stars"};
    private static final String[] PREVIEW_FIELDS = {"image", "width", "height"};

    private final HttpServer http;
    private final File dir;
    private final JSONObject data;
    private final int pageSize;
    private final Map<String, Integer> views = new HashMap<>();
    private final Map<String, Set<String>> likedBy = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();

    /** Reads dir/store.json and starts answering on 127.0.0.1:port (0 picks a free port). */
    public StoreServer(File dir, int port) throws IOException, JSONException {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "store.json").toPath()), StandardCharsets.UTF_8));
        pageSize = data.getInt("page_size");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The referrer recorded for a user's token, or null when no get_user came with it. */
    public synchronized String referrerOf(String token) {
        return users.get(token);
    }

    /** The requests that came with that key, oldest first. */
    public synchronized List<JSONObject> requests(String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : requests) {
            if (request.optString("key").equals(key)) found.add(request);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.startsWith("/img/")) {
            File image = new File(new File(dir, "img"), new File(path).getName());
            type = "image/png";
            if (image.isFile()) {
                body = Files.readAllBytes(image.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        } else if (exchange.getRequestMethod().equals("POST")) {
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            body = answer(request).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 405;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** The reply to one request body: error, message and key, and the key's own fields. */
    synchronized String answer(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject params;
            try {
                params = new JSONObject(request);
            } catch (JSONException e) {
                params = new JSONObject();
            }
            requests.add(params);
            String key = params.optString("key");
            reply.put("error", false).put("message", "").put("key", key);
            try {
                fill(reply, key, params);
            } catch (IllegalArgumentException e) {
                reply.put("error", true).put("message", e.getMessage());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    private void fill(JSONObject reply, String key, JSONObject params) throws JSONException {
        switch (key) {
            case "get_user": {
                String token = given(params, "token");
                if (token == null || token.isEmpty()) throw new IllegalArgumentException("No token");
                String referrer = given(params, "referrer");
                users.put(token, referrer == null ? "" : referrer);
                break;
            }
            case "get_tab_home":
                reply.put("banner", banner("home"));
                reply.put("tab__home__recently_added", appList(firstPage(apps(app -> true, recentlyAdded()))));
                reply.put("tab__home__most_liked", appList(firstPage(apps(app -> true, mostLiked()))));
                reply.put("tab__home__most_viewed", appList(firstPage(apps(app -> true, mostViewed()))));
                break;
            case "get_categories":
                reply.put("categories", list(items("categories"), CARD_FIELDS));
                break;
            case "get_watchfaces":
                reply.put("categories", list(items("watchfaces"), CARD_FIELDS));
                break;
            case "get_tab_free":
            case "get_tab_paid": {
                String price = key.substring("get_tab_".length());
                Predicate<JSONObject> filter = priceFilter(price);
                reply.put("banner", banner(price));
                reply.put("tab__" + price + "__most_liked", appList(firstPage(apps(filter, mostLiked()))));
                reply.put("tab__" + price + "__recently_added", appList(firstPage(apps(filter, recentlyAdded()))));
                break;
            }
            case "get_tab_developers": {
                List<JSONObject> developers = items("developers");
                developers.sort(byRating());
                reply.put("tab__developers__top_rated", list(firstPage(developers), DEVELOPER_FIELDS));
                break;
            }
            case "get_category":
                category(reply, given(params, "cid"), priceFilter(given(params, "price")), page(params));
                break;
            case "get_developers": {
                String orderBy = given(params, "order_by");
                List<JSONObject> developers = items("developers");
                if ("rating".equals(orderBy)) {
                    developers.sort(byRating());
                } else if (orderBy == null) {
                    developers.sort(Comparator.comparing(developer -> developer.optString("caption")));
                } else {
                    throw new IllegalArgumentException("Unknown order: " + orderBy);
                }
                reply.put("developers", list(page(developers, page(params)), DEVELOPER_FIELDS));
                break;
            }
            case "get_developer": {
                String did = given(params, "did");
                JSONObject developer = find("developers", did, "Unknown developer: ");
                reply.put("developer", new JSONObject().put("caption", developer.getString("caption")));
                reply.put("apps", appList(page(apps(app -> app.optString("developer").equals(did), recentlyAdded()), page(params))));
                break;
            }
            case "get_app": {
                JSONObject app = find("apps", given(params, "app_id"), "Unknown app: ");
                String id = app.getString("id");
                views.merge(id, 1, Integer::sum);
                JSONObject page = pick(app, APP_PAGE_FIELDS);
                page.put("likes", String.valueOf(likes(app)));
                page.put("views", String.valueOf(views(app)));
                JSONObject developer = find("developers", app.getString("developer"), "Unknown developer: ");
                page.put("developer", pick(developer, CARD_FIELDS));
                List<JSONObject> previews = new ArrayList<>();
                JSONArray array = app.getJSONArray("previews");
                for (int i = 0; i < array.length(); i++) previews.add(array.getJSONObject(i));
                page.put("previews", list(previews, PREVIEW_FIELDS));
                reply.put("app", page);
                break;
            }
            case "toggle_like": {
                JSONObject app = find("apps", given(params, "app_id"), "Unknown app: ");
                String token = String.valueOf(given(params, "token"));
                Set<String> tokens = likedBy.computeIfAbsent(app.getString("id"), id -> new HashSet<>());
                String value = given(params, "value");
                if ("true".equals(value)) {
                    tokens.add(token);
                } else if ("false".equals(value)) {
                    tokens.remove(token);
                } else {
                    throw new IllegalArgumentException("Unknown like value: " + value);
                }
                reply.put("record_likes", String.valueOf(likes(app)));
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown key: " + key);
        }
    }

    /** cid is a category or watch-face category id, a list name, or free / paid. */
    private void category(JSONObject reply, String cid, Predicate<JSONObject> price, int page) throws JSONException {
        String caption;
        Comparator<JSONObject> order = recentlyAdded();
        Predicate<JSONObject> filter = price;
        if ("recently_added".equals(cid)) {
            caption = "Recently added";
        } else if ("most_liked".equals(cid)) {
            caption = "Most liked";
            order = mostLiked();
        } else if ("most_viewed".equals(cid)) {
            caption = "Most viewed";
            order = mostViewed();
        } else if ("free".equals(cid) || "paid".equals(cid)) {
            caption = cid.equals("free") ? "Free" : "Paid";
            filter = price.and(priceFilter(cid));
        } else {
            JSONObject category = findIn(items("categories"), cid);
            if (category == null) category = find("watchfaces", cid, "Unknown category: ");
            caption = category.getString("caption");
            filter = price.and(app -> app.optString("category").equals(cid));
        }
        reply.put("category", new JSONObject().put("caption", caption));
        reply.put("apps", appList(page(apps(filter, order), page)));
    }

    /** A request value, or null where the app sent none (a Java null arrives as "null"). */
    private static String given(JSONObject params, String name) {
        String value = params.optString(name, "null");
        return value.equals("null") ? null : value;
    }

    private static Predicate<JSONObject> priceFilter(String price) {
        if (price == null || price.equals("all")) return app -> true;
        if (price.equals("free")) return app -> app.optString("price").equals("Free");
        if (price.equals("paid")) return app -> !app.optString("price").equals("Free");
        throw new IllegalArgumentException("Unknown price: " + price);
    }

    private static int page(JSONObject params) {
        try {
            int page = Integer.parseInt(String.valueOf(given(params, "page")));
            if (page >= 1) return page;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("Unknown page: " + given(params, "page"));
    }

    private <T> List<T> page(List<T> items, int page) {
        int from = Math.min(items.size(), (page - 1) * pageSize);
        return items.subList(from, Math.min(items.size(), from + pageSize));
    }

    private <T> List<T> firstPage(List<T> items) {
        return page(items, 1);
    }

    private Comparator<JSONObject> recentlyAdded() {
        return Comparator.comparing((JSONObject app) -> app.optString("added")).reversed();
    }

    private Comparator<JSONObject> mostLiked() {
        return Comparator.comparingInt((JSONObject app) -> likes(app)).reversed();
    }

    private Comparator<JSONObject> mostViewed() {
        return Comparator.comparingInt((JSONObject app) -> views(app)).reversed();
    }

    private static Comparator<JSONObject> byRating() {
        return Comparator.comparingDouble((JSONObject item) -> Double.parseDouble(item.optString("rating_stars"))).reversed();
    }

    private int likes(JSONObject app) {
        Set<String> tokens = likedBy.get(app.optString("id"));
        return app.optInt("likes") + (tokens == null ? 0 : tokens.size());
    }

    private int views(JSONObject app) {
        return app.optInt("views") + views.getOrDefault(app.optString("id"), 0);
    }

    private List<JSONObject> apps(Predicate<JSONObject> filter, Comparator<JSONObject> order) throws JSONException {
        List<JSONObject> apps = new ArrayList<>();
        for (JSONObject app : items("apps")) {
            if (filter.test(app)) apps.add(app);
        }
        apps.sort(order);
        return apps;
    }

    private List<JSONObject> items(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static JSONObject findIn(List<JSONObject> items, String id) {
        for (JSONObject item : items) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    private JSONObject find(String name, String id, String unknown) throws JSONException {
        JSONObject item = findIn(items(name), id);
        if (item == null) throw new IllegalArgumentException(unknown + id);
        return item;
    }

    private Object banner(String tab) throws JSONException {
        JSONObject banners = data.getJSONObject("banners");
        return banners.has(tab) ? pick(banners.getJSONObject(tab), new String[] {"image", "action", "target"}) : new JSONArray();
    }

    private Object appList(List<JSONObject> apps) throws JSONException {
        return list(apps, APP_FIELDS);
    }

    /** A list is an object keyed "1".."n" in order; an empty one is []. */
    private Object list(List<JSONObject> items, String[] fields) throws JSONException {
        if (items.isEmpty()) return new JSONArray();
        JSONObject list = new JSONObject();
        for (int i = 0; i < items.size(); i++) {
            list.put(String.valueOf(i + 1), pick(items.get(i), fields));
        }
        return list;
    }

    /** The named fields as text; image file names become addresses on this server. */
    private JSONObject pick(JSONObject item, String[] fields) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String field : fields) {
            if (!item.has(field)) continue;
            String value = item.getString(field);
            boolean image = field.equals("icon") || field.equals("image");
            picked.put(field, image ? url() + "img/" + value : value);
        }
        return picked;
    }
}
