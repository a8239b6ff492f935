// Stand-in for the tracking backend (the account API under /api/auth/v2/, the per-tracker servers and the
// address look-ups), because none of those servers can be reached here. Plain JDK HTTP server plus Gson;
// it works from stubs/server/data.json (or the file named by -Dstandin.data) and keeps in memory what
// requests change. Usage: java -cp <classes>:<gson jar> standin.TrackingServer [port (0 = free)] [token lifetime s]
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads users, trackers, groups, fences, places, routes and schedules from a JSON file with Gson,
 * then builds each tracker's position list by laying its schedule's trips onto days counted from
 * the start day, shifting every route point by the tracker's offset and sorting by time. One
 * loopback HttpServer context passes every request to handle, which merges query and body form
 * fields and, under the server's lock, routes by path. Account API and fence calls read
 * AES-encrypted JSON from a data field and answer in the same envelope, while the day-track,
 * statistics and address paths answer plain JSON, with addresses taken from the nearest stored
 * place. Tokens, positions, queued commands and request counts live only in memory and are shared
 * with the synchronized test methods, so tests can read or change state between requests.
 */
public class TrackingServer {

    public static class User { public String username, password, userId, userType, guestId; public int map; }
    public static class Tracker { public int id; public String trackinguname, driver, name, owner, schedule, server; public double[] shift; }
    public static class Group { public String groupID, groupName, owner; public List<String> trackers = new ArrayList<>(); }
    public static class Fence {
        public int id;
        public String uid, trackinguname, fence_type, fence_text, fence_para, options, fence_name, email, inside_outside, message, alarm;
    }
    public static class Position {
        public final String lon, lat; public final int speed; public final LocalDateTime time;
        Position(double lon, double lat, int speed, LocalDateTime time) {
            this.lon = String.format(Locale.US, "%.6f", lon); this.lat = String.format(Locale.US, "%.6f", lat);
            this.speed = speed; this.time = time;
        }
    }
    static class Place { double lat, lon; String address; }
    static class Trip { int day, step; String start, route; boolean reverse; }
    static class DeviceType { String device_type; List<Map<String, String>> commands; }
    static class Data {
        List<User> users; List<Tracker> trackers; List<Group> groups; List<Fence> fences; List<Place> places;
        Map<String, List<double[]>> routes; Map<String, List<Trip>> schedules; List<DeviceType> deviceTypes;
    }
    static class Token { User user; long expires; }

    static final String API = "/api/auth/v2/", FENCE = "/webservices/v1/geofence_savekmldata.php";
    static final Pattern PLACEHOLDER = Pattern.compile("@[A-Za-z_]+@");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/yyyy", Locale.US),
            STAMP = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US),
            STATS = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a", Locale.US),
            CLOCK = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US);
    static final byte[] KEY = "OnlineTrackingAesKey0123456789AB".getBytes(StandardCharsets.UTF_8),
            IV = "OnlineTrackingIV".getBytes(StandardCharsets.UTF_8);

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final long lifetimeMs;
    private final Data d;
    private final LocalDate day0 = LocalDate.now();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, List<Position>> positions = new HashMap<>();
    private final Map<String, List<JsonObject>> commands = new HashMap<>();
    private final Map<String, Integer> requests = new HashMap<>();

    public static void main(String[] args) throws IOException {
        TrackingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123, args.length > 1 ? Long.parseLong(args[1]) : 3600);
        System.out.println("Stand-in tracking server listening on " + s.host());
    }

    public static TrackingServer start(int port, long tokenLifetimeSeconds) throws IOException {
        return new TrackingServer(port, tokenLifetimeSeconds);
    }

    private TrackingServer(int port, long tokenLifetimeSeconds) throws IOException {
        lifetimeMs = tokenLifetimeSeconds * 1000;
        d = gson.fromJson(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/server/data.json"))),
                StandardCharsets.UTF_8), Data.class);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Tracker t : d.trackers) {
            t.server = host();
            List<Position> list = new ArrayList<>();
            for (Trip trip : t.schedule == null ? Collections.<Trip>emptyList() : d.schedules.get(t.schedule)) {
                List<double[]> route = new ArrayList<>(d.routes.get(trip.route));
                if (trip.reverse) Collections.reverse(route);
                LocalDateTime time = day0.plusDays(trip.day).atTime(LocalTime.parse(trip.start));
                for (double[] p : route) {
                    list.add(new Position(p[0] + t.shift[0], p[1] + t.shift[1], (int) p[2], time));
                    time = time.plusSeconds(trip.step);
                }
            }
            list.sort((a, b) -> a.time.compareTo(b.time));
            positions.put(t.trackinguname, list);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- test-facing API ----
    public int port() { return http.getAddress().getPort(); }
    public String host() { return "127.0.0.1:" + port(); }
    public void stop() { http.stop(0); }
    public LocalDate startDay() { return day0; }
    /** How many requests the given path (e.g. /address/getAddress.php) has had so far. */
    public synchronized int requests(String path) { return requests.getOrDefault(path, 0); }
    public synchronized List<Tracker> trackers(String username) { return owned(user(username)); }
    public synchronized List<Position> positions(String trackinguname) { return new ArrayList<>(positions.getOrDefault(trackinguname, Collections.<Position>emptyList())); }
    public synchronized List<JsonObject> commandRequests(String trackinguname) {
        return new ArrayList<>(commands.getOrDefault(trackinguname, Collections.<JsonObject>emptyList()));
    }
    public synchronized List<String> commands(String trackinguname) {
        List<String> out = new ArrayList<>();
        for (JsonObject o : commandRequests(trackinguname)) out.add(str(o, "command_s"));
        return out;
    }
    public synchronized List<Fence> fences(String trackinguname) {
        List<Fence> out = new ArrayList<>();
        for (Fence f : d.fences) if (f.trackinguname.equals(trackinguname)) out.add(f);
        return out;
    }
    public synchronized List<Group> groups(String username) {
        List<Group> out = new ArrayList<>();
        for (Group g : d.groups) if (g.owner.equals(username)) out.add(g);
        return out;
    }
    public synchronized String newToken(String username) {
        Token t = new Token();
        t.user = user(username);
        t.expires = System.currentTimeMillis() + lifetimeMs;
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, t);
        return token;
    }
    public synchronized void expireToken(String username) {
        for (Token t : tokens.values()) if (t.user.username.equals(username)) t.expires = 0;
    }
    /** Deletes the account (and so its tokens), as an administrator would. */
    public synchronized void removeUser(String username) {
        User u = user(username);
        d.users.remove(u);
        tokens.values().removeIf(t -> t.user == u);
    }
    public synchronized boolean hasValidToken(String username) {
        for (Token t : tokens.values()) if (t.user.username.equals(username) && t.expires > System.currentTimeMillis()) return true;
        return false;
    }

    public static String encrypt(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(c.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), note = "";
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        boolean envelope = path.startsWith(API) || path.equals(FENCE);
        int code = 200;
        String out;
        synchronized (this) {
            requests.merge(path, 1, Integer::sum);
            try {
                if (envelope) {
                    JsonObject in = q.containsKey("data")
                            ? JsonParser.parseString(decrypt(URLDecoder.decode(q.get("data"), "UTF-8"))).getAsJsonObject() : new JsonObject();
                    JsonObject r = path.equals(FENCE) ? fence(in) : api(path.substring(API.length()), in, ex.getRequestHeaders());
                    note = " status " + r.get("status") + " " + r.get("message");
                    out = wrap(r);
                } else if (path.equals("/webservices/csv_file_access_m.php")) {
                    out = dayTrack(q);
                } else if (path.equals("/webservices/csv_file_access_phone.php")) {
                    out = stats(q);
                } else if (path.equals("/address/getAddress.php")) {
                    JsonObject r = new JsonObject(), a = new JsonObject();
                    JsonArray list = new JsonArray();
                    r.addProperty("Success", "True");
                    a.addProperty("address", nearest(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))).address);
                    list.add(a);
                    r.add("address", list);
                    out = r.toString();
                } else if (path.equals("/reverse")) {
                    Place p = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                    JsonObject r = new JsonObject();
                    r.addProperty("display_name", p.address);
                    r.addProperty("lat", String.valueOf(p.lat));
                    r.addProperty("lon", String.valueOf(p.lon));
                    out = r.toString();
                } else {
                    code = 404;
                    out = "{\"message\":\"Not found\"}";
                }
            } catch (Exception e) {
                note = " " + e;
                code = envelope ? 200 : 400;
                out = envelope ? wrapQuietly(msg(400, "Bad request")) : "{\"Success\":\"False\",\"message\":\"Bad request\"}";
            }
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.err.println("standin " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + note);
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String wrap(JsonObject inner) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("data", URLEncoder.encode(encrypt(inner.toString()), "UTF-8"));
        return o.toString();
    }

    private static String wrapQuietly(JsonObject inner) {
        try { return wrap(inner); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static JsonObject msg(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- account API ----
    private JsonObject api(String name, JsonObject in, Headers h) {
        if (name.equals("login")) {
            User u = user(str(in, "username"));
            if (u == null || !u.password.equals(str(in, "password"))) return msg(403, "Invalid username or password");
            JsonObject r = msg(200, "Login successful");
            r.addProperty("token", newToken(u.username));
            r.addProperty("userId", u.userId);
            r.addProperty("user_name", u.username);
            r.addProperty("userType", u.userType);
            r.addProperty("guestId", u.guestId);
            r.addProperty("deviceID", str(in, "device_id"));
            return r;
        }
        if (name.equals("get-refresh-token")) {
            User u = user(str(in, "username"));
            if (u == null) return msg(404, "Unknown user, please sign in again");
            JsonObject r = msg(200, "Token refreshed");
            r.addProperty("data", newToken(u.username));
            return r;
        }
        String bearer = String.valueOf(h.getFirst("Authorization")).replaceFirst("^Bearer ", "");
        Token t = tokens.get(bearer);
        String uid = h.getFirst("userId");
        if (t == null || t.expires < System.currentTimeMillis() || (uid != null && !uid.equals(t.user.userId)))
            return msg(401, "Token expired or invalid");
        User u = t.user;
        JsonObject r = msg(200, "Success");
        JsonArray a = new JsonArray();
        switch (name) {
            case "get-trackers":
                // A guest asks for its trackers by its guestId; any other guestId is refused.
                if ("guest".equals(u.userType) && !u.guestId.equals(str(in, "guestId")))
                    return msg(404, "Unknown guest " + str(in, "guestId"));
                for (Tracker tr : owned(u)) a.add(trackerJson(tr));
                r.add("trackingID", a);
                return r;
            case "groupdetails":
                if (!"user".equals(u.userType)) return msg(404, "Groups are not available for guest accounts");
                for (Group g : groups(u.username)) a.add(groupJson(g));
                r.add("data", a);
                return r;
            case "get-current-map":
                r.addProperty("data", u.map);
                return r;
            case "logout":
                tokens.remove(bearer);
                tokens.remove(str(in, "token"));
                return msg(200, "Logged out successfully");
            case "add-group":
            case "update-group":
                return saveGroup(u, in, name.equals("update-group"));
            case "delete-group": {
                Group g = group(u, str(in, "groupId"));
                if (g == null) return msg(404, "Unknown group");
                d.groups.remove(g);
                return msg(200, "Group " + g.groupName + " deleted");
            }
            case "tracker-latestpin-new": {
                List<Tracker> list = owned(u); // "All": {isAll, usertype, guestId}; a group: {groupId}
                if (!in.has("isAll")) {
                    Group g = group(u, str(in, "groupId"));
                    if (g == null) return msg(404, "Unknown group");
                    list = new ArrayList<>();
                    for (String n : g.trackers) list.add(tracker(n));
                }
                for (Tracker tr : list) {
                    List<Position> ps = positions.get(tr.trackinguname);
                    if (ps.isEmpty()) continue;
                    Position p = ps.get(ps.size() - 1);
                    JsonObject o = new JsonObject();
                    o.addProperty("coordinates", p.lon + "," + p.lat);
                    o.addProperty("driver", tr.driver);
                    o.addProperty("trackinguname", tr.trackinguname);
                    o.addProperty("description", "<b>" + tr.name + "</b><br/>Speed: " + p.speed + " km/h<br/>"
                            + nearest(Double.parseDouble(p.lat), Double.parseDouble(p.lon)).address);
                    o.addProperty("name", tr.id + " " + STAMP.format(p.time));
                    a.add(o);
                }
                r.add("tr_details", a);
                return r;
            }
            case "getdevicetype":
                for (DeviceType dt : d.deviceTypes) {
                    JsonObject o = new JsonObject();
                    o.addProperty("device_type", dt.device_type);
                    a.add(o);
                }
                r.add("device types", a);
                return r;
            case "webgetcommand":
                for (DeviceType dt : d.deviceTypes) {
                    if (dt.device_type.equals(str(in, "device_type"))) {
                        r.add("Command Info", gson.toJsonTree(dt.commands));
                        return r;
                    }
                }
                return msg(404, "Unknown device type " + str(in, "device_type"));
            case "getstring": {
                String uname = str(in, "trackinguname"), cmd = str(in, "command_s");
                Tracker tr = tracker(uname);
                if (tr == null || !tr.owner.equals(u.username)) return msg(404, "Unknown tracker " + uname);
                if (cmd.isEmpty()) return msg(400, "No command given");
                Matcher m = PLACEHOLDER.matcher(cmd);
                if (m.find()) return msg(400, "Command not sent: " + m.group() + " is not filled in");
                commands.computeIfAbsent(uname, k -> new ArrayList<>()).add(in);
                return msg(200, "Command " + cmd + " queued for " + tr.driver + " (" + uname + ")");
            }
            default:
                return msg(404, "Unknown request " + name);
        }
    }

    private JsonObject saveGroup(User u, JsonObject in, boolean update) {
        if (!"user".equals(u.userType)) return msg(403, "Guest accounts cannot manage groups");
        String name = str(in, "groupName").trim();
        List<String> list = new ArrayList<>();
        JsonElement e = in.get("trackerList");
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray())
                list.add(x.isJsonObject() ? str(x.getAsJsonObject(), "trackinguname") : x.getAsString());
        } else if (e != null && !e.isJsonNull()) {
            for (String x : e.getAsString().split(",")) if (!x.trim().isEmpty()) list.add(x.trim());
        }
        if (name.isEmpty()) return msg(400, "Please enter a group name");
        if (list.isEmpty()) return msg(400, "Please select at least one tracker");
        for (String n : list) {
            Tracker tr = tracker(n);
            if (tr == null || !tr.owner.equals(u.username)) return msg(400, "Unknown tracker " + n);
        }
        Group g = null;
        if (update) {
            g = group(u, str(in, "groupId"));
            if (g == null) return msg(404, "Unknown group");
        } else {
            for (Group x : groups(u.username)) if (x.groupName.equals(name) && x.trackers.equals(list)) g = x; // a retried add
            if (g == null) {
                int next = 0;
                for (Group x : d.groups) next = Math.max(next, Integer.parseInt(x.groupID));
                g = new Group();
                g.groupID = String.valueOf(next + 1);
                g.owner = u.username;
                d.groups.add(g);
            }
        }
        g.groupName = name;
        g.trackers = list;
        JsonObject r = msg(200, update ? "Group " + name + " updated" : "Group " + name + " created");
        r.add("data", groupJson(g));
        return r;
    }

    // ---- per-tracker server ----
    private JsonObject fence(JsonObject in) {
        String type = str(in, "type");
        switch (type) {
            case "fetchdata_for_single": {
                Tracker t = tracker(str(in, "trackinguname"));
                if (t == null) return msg(404, "Unknown tracker " + str(in, "trackinguname"));
                List<Position> ps = positions.get(t.trackinguname);
                Position p = ps.isEmpty() ? null : ps.get(ps.size() - 1);
                JsonArray a = new JsonArray();
                for (Fence f : fences(t.trackinguname)) {
                    JsonObject o = gson.toJsonTree(f).getAsJsonObject();
                    o.addProperty("id", String.valueOf(f.id));
                    o.addProperty("lat", p == null ? "0.0" : p.lat);
                    o.addProperty("long", p == null ? "0.0" : p.lon);
                    o.addProperty("tr_date", p == null ? "" : STAMP.format(p.time));
                    a.add(o);
                }
                JsonObject r = msg(200, a.size() == 0 ? "No fences" : "Fences found");
                r.add("details", a);
                return r;
            }
            case "insert_for_single": {
                Tracker t = tracker(str(in, "trackinguname"));
                if (t == null) return msg(404, "Unknown tracker " + str(in, "trackinguname"));
                Fence f = new Fence();
                f.uid = str(in, "uid");
                f.trackinguname = t.trackinguname;
                f.fence_type = str(in, "fence_type");
                f.fence_text = str(in, "fence_text");
                f.fence_para = str(in, "fence_para");
                f.options = str(in, "options");
                f.fence_name = str(in, "fence_name");
                f.email = str(in, "email");
                f.inside_outside = "";
                f.message = str(in, "message");
                f.alarm = str(in, "alarm");
                int next = 0;
                for (Fence x : d.fences) {
                    if (x.trackinguname.equals(f.trackinguname) && x.fence_type.equals(f.fence_type) && x.fence_name.equals(f.fence_name)
                            && x.fence_para.equals(f.fence_para) && x.options.equals(f.options) && x.email.equals(f.email))
                        return msg(200, "Fence " + f.fence_name + " saved"); // a retried insert
                    next = Math.max(next, x.id);
                }
                f.id = next + 1;
                d.fences.add(f);
                return msg(200, "Fence " + f.fence_name + " saved");
            }
            case "delete_single_fence_data": {
                List<Fence> gone = new ArrayList<>();
                for (String id : str(in, "ids").split(",")) {
                    Fence f = fence(id);
                    if (f == null) return msg(404, "Unknown fence " + id);
                    gone.add(f);
                }
                d.fences.removeAll(gone);
                return msg(200, gone.size() == 1 ? "Fence deleted" : gone.size() + " fences deleted");
            }
            case "editmap_for_single": {
                Fence f = fence(str(in, "fence_id"));
                if (f == null) return msg(404, "Unknown fence " + str(in, "fence_id"));
                f.fence_name = str(in, "fence_name");
                f.email = str(in, "email");
                f.options = str(in, "parameters");
                return msg(200, "Fence " + f.fence_name + " updated");
            }
            case "editmappara_for_single": {
                Fence f = fence(str(in, "row_id"));
                if (f == null) return msg(404, "Unknown fence " + str(in, "row_id"));
                f.fence_para = str(in, "params");
                return msg(200, "Fence " + f.fence_name + " updated");
            }
            default:
                return msg(400, "Unknown type " + type);
        }
    }

    // Day track: a header item (never drawn by the app), then the day's points.
    private String dayTrack(Map<String, String> q) {
        Tracker t = tracker(q.get("trackinguname"));
        List<Position> ps = inRange(q);
        JsonArray a = new JsonArray();
        if (ps.isEmpty()) return a.toString();
        a.add(point(t.driver, q.get("start_date") + " Spd:0," + t.trackinguname, ps.get(0)));
        for (Position p : ps)
            a.add(point(CLOCK.format(p.time), STAMP.format(p.time) + " Spd:" + p.speed + " km/h," + (p.speed > 0 ? "Ign:On" : "Ign:Off"), p));
        return a.toString();
    }

    private static JsonObject point(String name, String description, Position p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("coordinates", p.lon + "," + p.lat);
        return o;
    }

    private String stats(Map<String, String> q) {
        JsonArray a = new JsonArray();
        for (Position p : inRange(q)) {
            JsonArray x = new JsonArray();
            x.add(p.lon);
            x.add(p.lat);
            x.add(STATS.format(p.time));
            a.add(x);
        }
        return a.toString();
    }

    private List<Position> inRange(Map<String, String> q) {
        List<Position> out = new ArrayList<>();
        if (tracker(q.get("trackinguname")) == null) return out;
        LocalDate from = LocalDate.parse(q.get("start_date"), DAY), to = LocalDate.parse(q.get("end_date"), DAY);
        for (Position p : positions.get(q.get("trackinguname"))) {
            LocalDate day = p.time.toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) out.add(p);
        }
        return out;
    }

    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE, k = Math.cos(Math.toRadians(lat));
        for (Place p : d.places) {
            double dd = (p.lat - lat) * (p.lat - lat) + (p.lon - lon) * k * (p.lon - lon) * k;
            if (dd < bestD) { bestD = dd; best = p; }
        }
        return best;
    }

    // ---- look-ups ----
    private User user(String username) {
        for (User u : d.users) if (u.username.equals(username)) return u;
        return null;
    }

    private Tracker tracker(String trackinguname) {
        for (Tracker t : d.trackers) if (t.trackinguname.equals(trackinguname)) return t;
        return null;
    }

    private List<Tracker> owned(User u) {
        List<Tracker> out = new ArrayList<>();
        for (Tracker t : d.trackers) if (u != null && t.owner.equals(u.username)) out.add(t);
        return out;
    }

    private Group group(User u, String groupId) {
        for (Group g : groups(u.username)) if (g.groupID.equals(groupId)) return g;
        return null;
    }

    private Fence fence(String id) {
        for (Fence f : d.fences) if (String.valueOf(f.id).equals(id.trim())) return f;
        return null;
    }

    private static JsonObject trackerJson(Tracker t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("trackinguname", t.trackinguname);
        o.addProperty("server", t.server);
        o.addProperty("driver", t.driver);
        o.addProperty("name", t.name);
        return o;
    }

    private JsonObject groupJson(Group g) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (String n : g.trackers) a.add(trackerJson(tracker(n)));
        o.addProperty("groupID", g.groupID);
        o.addProperty("groupName", g.groupName);
        o.add("trackerList", a);
        return o;
    }
}
