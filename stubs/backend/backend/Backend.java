// Stand-in for the app's backend, which can't be had: the REST API SOService calls (under /api/),
// the places API IAPI calls (under /places/) and the news, forgot-password, packages and media
// pages (under /pages/). Data comes from data.json beside this package, loaded fresh on each start.
// It also stands in for the directions service (/directions/json): one route from the request's
// origin to its destination, drawn as the straight line between them.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {

    private final HttpServer server;
    private final int port;
    private final JsonObject data;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> imageTypes = new HashMap<>();

    private static final class Req {
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> f = new HashMap<>();
        byte[] file;
        String fileType;
        JsonObject user;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private Backend(int port) throws IOException {
        this.port = port;
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs", "backend", "data.json")), UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        start(8089);
        System.out.println("Backend stand-in on http://localhost:8089/");
    }

    /** The stored user with this email (a copy), or null. */
    public synchronized JsonObject user(String email) {
        JsonObject u = find("users", "email", email);
        return u == null ? null : copy(u).getAsJsonObject();
    }

    /** The stored places (a copy). */
    public synchronized JsonArray places() {
        return copy(data.getAsJsonArray("places")).getAsJsonArray();
    }

    /** A fresh token for this user, as login would give. */
    public synchronized String tokenFor(String email) {
        return issueToken(find("users", "email", email));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req q = read(ex);
            synchronized (this) {
                r = route(ex.getRequestURI().getPath(), q, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            r = json(500, msg("status", false, "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply route(String path, Req q, String auth) {
        if (path.startsWith("/pages/")) {
            JsonElement page = data.getAsJsonObject("pages").get(path.substring(7));
            return page == null ? json(404, msg("status", false, "Not found"))
                    : new Reply(200, "text/html; charset=utf-8", page.getAsString().getBytes(UTF_8));
        }
        if (path.startsWith("/places/")) return places(path.substring(8), q);
        if (path.equals("/directions/json")) return directions(q.query);
        if (!path.startsWith("/api/")) return json(404, msg("status", false, "Not found"));
        q.path = path.substring(5);
        switch (q.path) {
            case "auth/login": return login(q);
            case "auth/signup": return signup(q);
            case "media": return json(200, data.get("media"));
            case "user/types": {
                JsonObject o = msg("success", true, "");
                o.add("types", data.get("user_types"));
                return json(200, o);
            }
            case "user/profileImage": return upload(q);
        }
        if (q.path.startsWith("images/")) {
            byte[] img = images.get(q.path.substring(7));
            return img == null ? json(404, msg("status", false, "Not found")) : new Reply(200, imageTypes.get(q.path.substring(7)), img);
        }
        Integer uid = auth == null ? null : tokens.get(auth.replaceFirst("(?i)^bearer\\s+", "").trim());
        q.user = uid == null ? null : find("users", "id", String.valueOf(uid));
        if (q.user == null) return json(401, msg("status", false, "Unauthorized"));
        return authorized(q);
    }

    private Reply authorized(Req q) {
        JsonObject u = q.user;
        if (q.path.startsWith("user/view/")) {
            JsonObject other = find("users", "id", q.path.substring(10));
            if (other == null) return json(200, msg("success", false, "User not found"));
            JsonObject o = msg("success", true, "");
            o.add("user", publicUser(other));
            return json(200, o);
        }
        switch (q.path) {
            case "users/init": {
                setLocation(u, q);
                if (q.f.containsKey("fcm_token")) u.addProperty("fcm_token", q.f.get("fcm_token"));
                JsonObject o = new JsonObject();
                o.add("user", publicUser(u));
                JsonArray types = new JsonArray();
                types.add(find("user_types", "id", str(u, "user_type_id")));
                o.add("usertypes", types);
                return json(200, o);
            }
            case "users/check": {
                JsonObject g = find("groups", "id", str(u, "group_id"));
                if (g == null) return json(200, msg("success", false, "You are not assigned to any group"));
                JsonObject o = msg("success", true, "");
                JsonObject id = new JsonObject();
                id.add("group_id", g.get("id"));
                o.add("group_id", id);
                return json(200, o);
            }
            case "users/pilgrims": {
                String gid = q.f.getOrDefault("group_id", "");
                if (find("groups", "id", gid) == null) return json(200, msg("success", false, "Group not found"));
                JsonArray members = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject m = e.getAsJsonObject();
                    if (!gid.equals(str(m, "group_id"))) continue;
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "name", "lat", "lng", "visibility", "color_code"}) o.add(k, m.get(k));
                    members.add(o);
                }
                JsonObject o = msg("success", true, "");
                o.add("group_users", members);
                return json(200, o);
            }
            case "users/isOnline":
                return flag(u, "visibility", q.f.get("visibility"));
            case "users/privacy":
                return flag(u, "privacy", q.f.get("privacy"));
            case "user/update": {
                for (String k : new String[]{"name", "cell_no_local", "cell_no_tour", "emergency_contact", "passport_no", "blood_group", "dob"}) {
                    if (q.f.containsKey(k)) u.addProperty(k, q.f.get(k));
                }
                if (!q.f.getOrDefault("profile_image", "").isEmpty()) u.addProperty("profile_image", q.f.get("profile_image"));
                setLocation(u, q);
                return json(200, msg("status", true, "Profile updated successfully"));
            }
            case "user/location":
                setLocation(u, q);
                return json(200, msg("status", true, "Location updated"));
            case "user/add":
                return addRemove(u, q);
            case "group/listing": {
                JsonObject o = msg("success", true, "");
                o.add("groups", data.get("groups"));
                return json(200, o);
            }
        }
        return json(404, msg("status", false, "Not found"));
    }

    private Reply login(Req q) {
        JsonObject u = find("users", "email", q.f.getOrDefault("email", ""));
        if (u == null || !str(u, "password").equals(q.f.get("password")))
            return json(200, msg("status", false, "Invalid email or password"));
        JsonObject o = msg("status", true, "Login successful");
        o.addProperty("token", issueToken(u));
        o.add("user", publicUser(u));
        return json(200, o);
    }

    private Reply signup(Req q) {
        String name = q.f.getOrDefault("name", "").trim(), email = q.f.getOrDefault("email", "").trim().toLowerCase();
        String password = q.f.getOrDefault("password", ""), type = q.f.getOrDefault("user_type_id", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty() || find("user_types", "id", type) == null)
            return json(200, msg("status", false, "Name, email, password and user type are required"));
        if (find("users", "email", email) != null) return json(200, msg("status", false, "This email is already registered"));
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId("users", "id"));
        u.addProperty("name", name);
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("user_type_id", Integer.parseInt(type));
        u.addProperty("status", 1);
        u.add("group_id", JsonNull.INSTANCE);
        u.addProperty("visibility", 0);
        u.addProperty("privacy", 0);
        u.addProperty("color_code", "#E91E63");
        for (String k : new String[]{"lat", "lng", "location", "profile_image", "passport_no", "cell_no_local", "cell_no_tour", "emergency_contact", "dob", "blood_group"})
            u.addProperty(k, "");
        for (String k : new String[]{"imei", "model", "os", "ip_address", "fcm_token"}) u.addProperty(k, q.f.getOrDefault(k, ""));
        data.getAsJsonArray("users").add(u);
        JsonObject o = msg("status", true, "Your account has been created, please sign in");
        o.addProperty("token", issueToken(u));
        o.add("user", publicUser(u));
        return json(200, o);
    }

    private Reply addRemove(JsonObject caller, Req q) {
        if ("1".equals(str(caller, "user_type_id"))) return json(200, msg("status", false, "Only group leaders can manage users"));
        JsonObject target = find("users", "email", q.f.getOrDefault("email", ""));
        JsonObject g = find("groups", "id", q.f.getOrDefault("group_id", ""));
        if (target == null) return json(200, msg("status", false, "No user is registered with this email"));
        if (g == null) return json(200, msg("status", false, "Group not found"));
        String action = q.f.getOrDefault("action", "");
        if (action.equals("add")) {
            target.add("group_id", g.get("id"));
            return json(200, msg("status", true, str(target, "name") + " added to " + str(g, "name")));
        }
        if (action.equals("remove")) {
            if (!str(g, "id").equals(str(target, "group_id")))
                return json(200, msg("status", false, str(target, "name") + " is not in " + str(g, "name")));
            target.add("group_id", JsonNull.INSTANCE);
            return json(200, msg("status", true, str(target, "name") + " removed from " + str(g, "name")));
        }
        return json(200, msg("status", false, "Unknown action"));
    }

    private Reply flag(JsonObject u, String key, String value) {
        if (!"0".equals(value) && !"1".equals(value)) return json(200, msg("status", false, "Invalid value"));
        u.addProperty(key, Integer.parseInt(value));
        JsonObject o = msg("status", true, key.equals("privacy") ? "Privacy updated" : "Visibility updated");
        o.addProperty("visibility", Integer.parseInt(value));
        return json(200, o);
    }

    private Reply upload(Req q) {
        if (q.file == null) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            return json(200, o);
        }
        String name = (images.size() + 1) + ".png";
        images.put(name, q.file);
        imageTypes.put(name, q.fileType == null ? "image/png" : q.fileType);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("url", "http://localhost:" + port + "/api/images/" + name);
        return json(200, o);
    }

    private Reply places(String name, Req q) {
        JsonArray places = data.getAsJsonArray("places");
        switch (name) {
            case "getplaces.php": {
                JsonObject o = msg("error", false, "");
                o.add("data", places);
                return json(200, o);
            }
            case "addplace.php": {
                String title = q.f.getOrDefault("title", "").trim();
                if (title.isEmpty() || !isNumber(q.f.get("lat")) || !isNumber(q.f.get("lng")))
                    return json(200, msg("error", true, "Title, lat and lng are required"));
                JsonObject p = new JsonObject();
                p.addProperty("place_id", String.valueOf(nextId("places", "place_id")));
                p.addProperty("place_name", title);
                p.addProperty("lat", q.f.get("lat"));
                p.addProperty("lng", q.f.get("lng"));
                p.addProperty("inserted_by", q.f.getOrDefault("id", ""));
                p.addProperty("type_name", q.f.getOrDefault("type", ""));
                p.addProperty("icon_name", q.f.getOrDefault("icon_name", ""));
                places.add(p);
                return json(200, msg("error", false, "Place added"));
            }
            case "removeplace.php": {
                JsonObject p = find("places", "place_id", q.f.getOrDefault("id", ""));
                if (p == null) return json(200, msg("error", true, "Place not found"));
                places.remove(p);
                return json(200, msg("error", false, "Place removed"));
            }
        }
        return json(404, msg("error", true, "Not found"));
    }

    private String issueToken(JsonObject u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.get("id").getAsInt());
        return t;
    }

    /** Google's directions answer shape: routes, legs, steps, polyline.points (encoded). */
    private static Reply directions(Map<String, String> p) {
        JsonArray routes = new JsonArray();
        String from = p.get("origin"), to = p.get("destination");
        // Without both points it answers HTTP 200 with no routes, where the Directions API reports
        // INVALID_REQUEST.
        if (from != null && to != null) {
            StringBuilder points = new StringBuilder();
            long[] last = {0, 0};
            for (String point : new String[]{from, to}) {
                // Each point must be "lat,lng"; an address, which the Directions API accepts,
                // fails to parse, and handle then answers 500.
                String[] ll = point.split(",");
                for (int k = 0; k < 2; k++) {
                    long e5 = Math.round(Double.parseDouble(ll[k].trim()) * 1e5);
                    long v = (e5 - last[k]) << 1;
                    if (e5 < last[k]) v = ~v;
                    last[k] = e5;
                    for (; v >= 0x20; v >>= 5) points.append((char) ((0x20 | (v & 0x1f)) + 63));
                    points.append((char) (v + 63));
                }
            }
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", points.toString());
            JsonObject step = new JsonObject();
            step.add("polyline", polyline);
            // Each leg carries only its steps; Directions API legs also give distance, duration
            // and start and end addresses, and each route an overview_polyline.
            JsonObject leg = new JsonObject();
            leg.add("steps", new JsonArray());
            leg.getAsJsonArray("steps").add(step);
            JsonObject route = new JsonObject();
            route.add("legs", new JsonArray());
            route.getAsJsonArray("legs").add(leg);
            routes.add(route);
        }
        // No top-level status field is sent, unlike the Directions API, which includes one such as
        // OK or ZERO_RESULTS.
        JsonObject o = new JsonObject();
        o.add("routes", routes);
        return json(200, o);
    }

    private static JsonObject publicUser(JsonObject u) {
        JsonObject o = copy(u).getAsJsonObject();
        o.remove("password");
        return o;
    }

    /** Saves the sent location unless it is missing or 0,0 (sent when the app has no fix). */
    private static void setLocation(JsonObject u, Req q) {
        String lat = q.f.get("lat"), lng = q.f.get("lng");
        if (!isNumber(lat) || !isNumber(lng) || Double.parseDouble(lat) == 0 && Double.parseDouble(lng) == 0) return;
        u.addProperty("lat", lat);
        u.addProperty("lng", lng);
        if (q.f.containsKey("location")) u.addProperty("location", q.f.get("location"));
    }

    private static JsonElement copy(JsonElement e) {
        return new JsonParser().parse(e.toString());
    }

    private JsonObject find(String list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (value.equalsIgnoreCase(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private int nextId(String list, String key) {
        int max = 0;
        for (JsonElement e : data.getAsJsonArray(list)) max = Math.max(max, Integer.parseInt(str(e.getAsJsonObject(), key)));
        return max + 1;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static JsonObject msg(String flag, boolean value, String message) {
        JsonObject o = new JsonObject();
        o.addProperty(flag, value);
        o.addProperty("message", message);
        return o;
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", new Gson().toJson(body).getBytes(UTF_8));
    }

    /** Reads the query and the form fields: multipart (text parts and one file part) or URL-encoded. */
    private static Req read(HttpExchange ex) throws IOException {
        Req q = new Req();
        form(ex.getRequestURI().getRawQuery(), q.query);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null) return q;
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, UTF_8), q.f);
        } else if (ct.startsWith("multipart/form-data")) {
            byte[] delim = ("--" + group(ct, "boundary=\"?([^\";]+)")).getBytes(ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
                if (next < 0 || headEnd < 0) break;
                String head = new String(body, start, headEnd - start, ISO_8859_1);
                byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (head.contains("filename=")) {
                    q.file = value;
                    q.fileType = group(head, "(?i)content-type:\\s*([^\\s;]+)");
                } else {
                    q.f.put(group(head, "name=\"([^\"]*)\""), new String(value, UTF_8));
                }
                pos = next;
            }
        }
        return q;
    }

    /** Adds the fields of a URL-encoded form or query ("a=1&b=2") to {@code into}. */
    private static void form(String encoded, Map<String, String> into) {
        if (encoded == null) return;
        for (String kv : encoded.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}
