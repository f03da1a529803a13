package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the catalogue server (with the geo, price, push and house-ad hosts) for tests and
 * local runs. Every answer is computed from the request and the small data set in catalogue.json
 * beside this class; images are plain PNGs drawn per request. Image URLs are built from the
 * request's Host header. Binds to 127.0.0.1 only.
 */
public class StandInServer {

    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";

    /** Bodies received by /push/api/feedback and /push/api/update, each with "api" added. */
    public static final List<JSONObject> RECEIVED = Collections.synchronizedList(new ArrayList<JSONObject>());

    private static HttpServer server;
    private static ExecutorService executor;
    private static JSONObject data;

    public static void main(String[] args) throws IOException {
        start(8089);
        System.out.println("Stand-in catalogue server on http://127.0.0.1:8089");
    }

    public static synchronized HttpServer start(int port) throws IOException {
        if (server != null) {
            return server;
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("catalogue.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        System.setProperty("java.awt.headless", "true");
        // Another run on this machine may hold the port for a while: wait up to a minute for it.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (java.net.BindException e) {
                if (tries >= 120) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        server.createContext("/", StandInServer::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (NumberFormatException e) {
            send(exchange, 400, TEXT, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            send(exchange, 500, TEXT, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        if (path.equals("/query")) {
            query(exchange, query, body, base);
        } else if (path.equals("/search")) {
            // A search that matches in no source gets an empty body, not a JSON object.
            JSONObject found = search(query);
            send(exchange, 200, JSON, found.length() == 0 ? "" : found.toString());
        } else if (path.equals("/geo")) {
            send(exchange, 200, TEXT, country(data.getString("geo")).getString("name"));
        } else if (path.equals("/get_price")) {
            send(exchange, 200, JSON, new JSONObject().put("price", data.getString("price")).toString());
        } else if (path.equals("/push/api/feedback") || path.equals("/push/api/update")) {
            push(exchange, parts[3], body);
        } else if (path.equals("/ads")) {
            send(exchange, 200, JSON, ads(base).toString());
        } else if (parts.length == 3 && parts[1].equals("ads") && find("ads", "id", number(parts[2])) != null) {
            png(exchange, 320, 50, Color.decode(find("ads", "id", number(parts[2])).getString("color")).getRGB());
        } else if (parts.length == 4 && parts[1].equals("ads") && find("ads", "id", number(parts[2] + ".png")) != null) {
            send(exchange, 200, TEXT, find("ads", "id", number(parts[2] + ".png")).getString("title"));
        } else if (parts.length == 3 && parts[1].equals("thumbs") && find("manga", "mid", number(parts[2])) != null) {
            png(exchange, 40, 60, hue(number(parts[2]), 0));
        } else if (parts.length == 5 && parts[1].equals("pages") && page(parts)) {
            png(exchange, 60, 90, hue(Integer.parseInt(parts[3]), number(parts[4])));
        } else {
            send(exchange, 404, TEXT, "Not found");
        }
    }

    private static void query(HttpExchange exchange, Map<String, String> query, String body, String base) throws Exception {
        String action = String.valueOf(query.get("action"));
        int msid = query.containsKey("msid") ? Integer.parseInt(query.get("msid")) : -1;
        Set<Integer> blocked = blocked(query.get("country"));
        if (action.equals("sources")) {
            send(exchange, 200, JSON, data.getJSONArray("sources").toString());
        } else if (action.equals("list")) {
            JSONArray list = new JSONArray();
            long timestamp = 0;
            for (JSONObject manga : mangas(msid)) {
                timestamp = Math.max(timestamp, changed(manga));
                if (!manga.has("removed") && !blocked.contains(manga.getInt("mid"))) {
                    list.put(manga(manga, base, false));
                }
            }
            send(exchange, 200, JSON, new JSONObject().put("timestamp", timestamp).put("list", list).toString());
        } else if (action.equals("retrieve_info")) {
            JSONObject manga = find("manga", "mid", Integer.parseInt(query.get("mid")));
            if (manga == null || manga.getInt("msid") != msid) {
                send(exchange, 200, TEXT, "Invalid manga id");
            } else if (manga.optBoolean("unavailable") || manga.has("removed")) {
                send(exchange, 200, TEXT, "not available");
            } else if (manga.getLong("last_update") <= Long.parseLong(query.get("last"))) {
                send(exchange, 200, TEXT, "no update");
            } else {
                send(exchange, 200, JSON, manga(manga, base, true).toString());
            }
        } else if (action.equals("update")) {
            long since = Long.parseLong(query.get("timestamp"));
            long timestamp = since;
            JSONArray list = new JSONArray();
            for (JSONObject manga : mangas(msid)) {
                timestamp = Math.max(timestamp, changed(manga));
                if (changed(manga) > since && !blocked.contains(manga.getInt("mid"))) {
                    list.put(manga(manga, base, false).put("status", manga.has("removed") ? "removed" : "new")
                            .put("last_update", changed(manga)));
                }
            }
            send(exchange, 200, JSON, new JSONObject().put("timestamp", timestamp).put("list", list).toString());
        } else if (action.equals("last")) {
            List<JSONObject> records = new ArrayList<JSONObject>();
            JSONArray updates = data.getJSONArray("updates");
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                JSONObject manga = find("manga", "mid", update.getInt("mid"));
                if (manga.getInt("msid") == msid && !manga.has("removed") && !blocked.contains(manga.getInt("mid"))) {
                    records.add(new JSONObject().put("mid", update.getInt("mid"))
                            .put("time", update.getLong("time") / 1000).put("cids", update.getJSONArray("cids")));
                }
            }
            records.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            send(exchange, 200, JSON, new JSONArray(records).toString());
        } else if (action.equals("page") || action.equals("reload")) {
            JSONObject chapter = chapter(msid, Integer.parseInt(query.get("cid")));
            if (chapter == null) {
                send(exchange, 404, TEXT, "Invalid chapter id");
                return;
            }
            JSONArray urls = new JSONArray();
            for (int n = 1; n <= chapter.getInt("total_pages"); n++) {
                urls.put(base + "/pages/" + msid + "/" + chapter.getInt("cid") + "/" + n + ".png");
            }
            send(exchange, 200, JSON, urls.toString());
        } else if (action.equals("fav_sync")) {
            JSONObject result = new JSONObject();
            for (String pair : body.trim().split("-")) {
                String[] idTime = pair.split(":");
                JSONObject manga = idTime.length == 2 ? find("manga", "mid", Integer.parseInt(idTime[0])) : null;
                if (manga != null && !manga.has("removed") && !manga.optBoolean("unavailable")
                        && manga.getLong("last_update") > Long.parseLong(idTime[1])) {
                    result.put(idTime[0], manga(manga, base, true));
                }
            }
            send(exchange, 200, JSON, result.toString());
        } else if (action.equals("check_license")) {
            JSONArray result = new JSONArray();
            for (String id : body.trim().split("-")) {
                if (!id.isEmpty() && blocked.contains(Integer.parseInt(id))) {
                    result.put(Integer.parseInt(id));
                }
            }
            send(exchange, 200, JSON, result.toString());
        } else {
            send(exchange, 400, TEXT, "Unknown action");
        }
    }

    /** One key per requested source with a hit; rows are [mid, completed 0/1, rank, title, author]. */
    private static JSONObject search(Map<String, String> query) throws JSONException {
        String[] msids = String.valueOf(query.get("msid")).split(";");
        String[] countries = String.valueOf(query.get("country")).split(";");
        String keyword = String.valueOf(query.get("q")).toLowerCase();
        JSONObject result = new JSONObject();
        for (int i = 0; i < msids.length; i++) {
            if (msids[i].isEmpty() || find("sources", "msid", Integer.parseInt(msids[i])) == null) {
                continue;
            }
            Set<Integer> blocked = blocked(i < countries.length ? countries[i] : null);
            JSONArray rows = new JSONArray();
            for (JSONObject manga : mangas(Integer.parseInt(msids[i]))) {
                boolean matches = manga.getString("name").toLowerCase().contains(keyword)
                        || manga.getString("author").toLowerCase().contains(keyword);
                if (matches && !manga.has("removed") && !blocked.contains(manga.getInt("mid"))) {
                    rows.put(new JSONArray().put(manga.getInt("mid")).put(manga.getBoolean("completed") ? 1 : 0)
                            .put(manga.getInt("rank")).put(manga.getString("name")).put(manga.getString("author")));
                }
            }
            if (rows.length() > 0) {
                result.put(msids[i], rows);
            }
        }
        return result;
    }

    private static void push(HttpExchange exchange, String api, String body) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 401, JSON, "{\"success\":false}");
            return;
        }
        JSONObject received = new JSONObject(body);
        if (!received.has("deviceId") || !received.has(api.equals("feedback") ? "messageId" : "alias")) {
            send(exchange, 400, JSON, "{\"success\":false}");
            return;
        }
        RECEIVED.add(received.put("api", api));
        send(exchange, 200, JSON, "{\"success\":true}");
    }

    private static JSONObject ads(String base) throws JSONException {
        JSONArray banners = new JSONArray();
        JSONArray ads = data.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            String ad = base + "/ads/" + ads.getJSONObject(i).getInt("id");
            banners.put(new JSONObject().put("banner_large", ad + ".png").put("back_url", ad + "/back")
                    .put("click_url", ad + "/click").put("show_cb_url", ad + "/shown"));
        }
        return new JSONObject().put("success", true).put("data", banners);
    }

    /** The manga as the app's parser reads it; chapters only in full answers. */
    private static JSONObject manga(JSONObject manga, String base, boolean withChapters) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : Arrays.asList("mid", "name", "author", "completed", "rank", "last_update", "description", "direction", "categories")) {
            result.put(key, manga.get(key));
        }
        result.put("total_chapters", manga.getJSONArray("chapters").length());
        result.put("thumbnail_url", base + "/thumbs/" + manga.getInt("mid") + ".png");
        if (withChapters) {
            result.put("chapters", manga.getJSONArray("chapters"));
        }
        return result;
    }

    private static long changed(JSONObject manga) throws JSONException {
        return manga.has("removed") ? manga.getLong("removed") : manga.getLong("last_update");
    }

    private static List<JSONObject> mangas(int msid) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray mangas = data.getJSONArray("manga");
        for (int i = 0; i < mangas.length(); i++) {
            if (mangas.getJSONObject(i).getInt("msid") == msid) {
                result.add(mangas.getJSONObject(i));
            }
        }
        return result;
    }

    private static JSONObject chapter(int msid, int cid) throws JSONException {
        for (JSONObject manga : mangas(msid)) {
            JSONArray chapters = manga.getJSONArray("chapters");
            for (int i = 0; i < chapters.length(); i++) {
                if (chapters.getJSONObject(i).getInt("cid") == cid) {
                    return chapters.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** /pages/<msid>/<cid>/<n>.png names an existing page. */
    private static boolean page(String[] parts) throws JSONException {
        JSONObject chapter = chapter(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        int n = number(parts[4]);
        return chapter != null && n >= 1 && n <= chapter.getInt("total_pages");
    }

    private static JSONObject find(String list, String key, int id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The country given by code or name, case-insensitively; null if the data has none. */
    private static JSONObject country(String country) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject entry = countries.getJSONObject(i);
            if (entry.getString("code").equalsIgnoreCase(country) || entry.getString("name").equalsIgnoreCase(country)) {
                return entry;
            }
        }
        return null;
    }

    private static Set<Integer> blocked(String country) throws JSONException {
        Set<Integer> result = new HashSet<Integer>();
        JSONObject entry = country == null ? null : country(country);
        JSONArray ids = entry == null ? new JSONArray() : entry.getJSONArray("blocked");
        for (int i = 0; i < ids.length(); i++) {
            result.add(ids.getInt(i));
        }
        return result;
    }

    /** "12.png" gives 12; anything else gives -1. */
    private static int number(String name) {
        return name.matches("\\d+\\.png") ? Integer.parseInt(name.substring(0, name.length() - 4)) : -1;
    }

    private static int hue(int id, int page) {
        return Color.HSBtoRGB(((id * 5 + page) % 12) / 12f, 0.45f, 0.9f);
    }

    private static void png(HttpExchange exchange, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
