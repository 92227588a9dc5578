// Stand-in for the maker's cloud service (REST labs on :8080, STOMP broker on :61613, simulated monitors),
// for running the app here. State is kept in memory only.
package standin.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CloudStandIn {

    public static final int HTTP_PORT = 8080;
    public static final int STOMP_PORT = 61613;
    private static final String TOKEN = "X-AUTH-TOKEN";
    private static final ObjectMapper M = new ObjectMapper();
    private static final SecureRandom RND = new SecureRandom();
    private static final Pattern STOMP_DEVICE = Pattern.compile("^/exchange/amq\\.topic/device\\.(.+)\\.(patate|refresh_cal|ping)$");
    /** Sensors of the thresholds map, in the order of Monitor.read. */
    private static final String[] THR_SENSORS = {"pm", "tmp", "hum", "co2", "voc"};
    private static CloudStandIn running;

    private final Map<String, Account> users = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Dev> devices = new HashMap<>();
    private int nextUserId = 1;
    private int nextIntervalId = 1;
    private HttpServer http;
    private StompBroker broker;
    private ScheduledExecutorService timer;
    private ExecutorService pool;

    private static final class Account {
        int id;
        String email;
        String password;
        String lang;
        final List<ObjectNode> attributes = new ArrayList<>();
        final ObjectNode flags = M.createObjectNode();
        final List<ObjectNode> pushDevices = new ArrayList<>();
        final List<ObjectNode> extDevices = new ArrayList<>();
        final List<ObjectNode> links = new ArrayList<>();
    }

    private static final class Dev {
        Account owner;
        Monitor monitor;
        ObjectNode info = M.createObjectNode();
        ObjectNode location = M.createObjectNode();
        ObjectNode scheduler = M.createObjectNode();
        ObjectNode thresholds = M.createObjectNode();
        ObjectNode geo;
        int brightness = 100;
        boolean connected = true;
        final List<ObjectNode> attributes = new ArrayList<>();
        final List<ObjectNode> intervals = new ArrayList<>();
        final List<ObjectNode> notifThresholds = new ArrayList<>();
        ScheduledFuture<?> patate;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // ---- test and run hooks

    public static synchronized void start() throws IOException {
        if (running == null) {
            CloudStandIn c = new CloudStandIn();
            c.open(HTTP_PORT, STOMP_PORT);
            running = c;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    public static void createUser(String email, String password) {
        synchronized (running) {
            running.newAccount(email, password, "en");
        }
    }

    /** Registers a device to the user, its simulated monitor running since sinceSec; returns its MAC. */
    public static String addDevice(String email, String uuid, String name, long sinceSec) {
        synchronized (running) {
            Account a = running.users.get(key(email));
            if (a == null) throw new IllegalArgumentException("no user " + email);
            Dev d = running.own(a, uuid, sinceSec);
            d.info.put("name", name);
            return d.monitor.mac;
        }
    }

    public static void setGeoLocation(String uuid, double lat, double lon, String city, String countryCode) {
        synchronized (running) {
            ObjectNode g = M.createObjectNode().put("lat", lat).put("lon", lon).put("city", city).put("countryCode", countryCode);
            running.devices.get(uuid).geo = g;
        }
    }

    /** The Android push tokens registered to the user. */
    public static List<String> pushTokens(String email) {
        synchronized (running) {
            List<String> t = new ArrayList<>();
            for (ObjectNode p : running.users.get(key(email)).pushDevices) t.add(p.path("android").asText(null));
            return t;
        }
    }

    /** Connects or disconnects a monitor: a disconnected one answers DISCONNECTED to status calls and pushes nothing. */
    public static void setConnected(String uuid, boolean connected) {
        synchronized (running) {
            Dev d = running.devices.get(uuid);
            d.connected = connected;
            if (!connected && d.patate != null) d.patate.cancel(false);
        }
    }

    /** Usage: CloudStandIn [email password [deviceUuid]] - starts the stand-in and seeds a user (and a device with a week of readings). */
    public static void main(String[] args) throws Exception {
        start();
        if (args.length >= 2) createUser(args[0], args[1]);
        if (args.length >= 3) System.out.println("device " + args[2] + " mac " + addDevice(args[0], args[2], "Living room", nowSec() - 7 * 86400));
        System.out.println("cloud stand-in: http://localhost:" + HTTP_PORT + "/<lab>/v2/..., stomp://localhost:" + STOMP_PORT);
        Thread.currentThread().join();
    }

    // ---- server

    private void open(int httpPort, int stompPort) throws IOException {
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        };
        timer = Executors.newScheduledThreadPool(2, daemons);
        broker = new StompBroker(stompPort, (dest, body) -> timer.execute(() -> deviceMessage(dest, body)));
        broker.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(daemons);
        http.setExecutor(pool);
        http.start();
    }

    private void close() {
        http.stop(0);
        broker.stop();
        timer.shutdownNow();
        pool.shutdownNow();
    }

    private void serve(HttpExchange x) throws IOException {
        int status = 200;
        String out = "";
        try {
            Object r;
            synchronized (this) {
                r = route(new Req(x));
            }
            if (r != null) out = M.writeValueAsString(r);
        } catch (Fail f) {
            status = f.status;
            out = f.getMessage();
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e);
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", status == 200 ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** One request: path /{lab}/v2/{what}/{who}/{rest...}, its body and the account it authenticates. */
    private final class Req {
        final HttpExchange x;
        final String lab;
        final String m;
        final String what;
        final String who;
        final String[] rest;
        final String body;
        final Map<String, String> query = new HashMap<>();
        final List<String> args = new ArrayList<>();
        final Account a;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            String[] p = x.getRequestURI().getRawPath().split("/");
            if (p.length < 5 || !"v2".equals(p[2])) throw new Fail(404, "no such path");
            lab = p[1];
            m = x.getRequestMethod();
            what = p[3];
            rest = Arrays.copyOfRange(p, 5, p.length);
            // ext_devices paths carry the user name unencoded: only percent-decode them.
            boolean raw = rest.length > 0 && rest[0].equals("ext_devices");
            who = raw ? x.getRequestURI().getPath().split("/")[4] : dec(p[4]);
            String qs = x.getRequestURI().getRawQuery();
            if (qs != null) {
                for (String kv : qs.split("&")) {
                    String[] e = kv.split("=", 2);
                    query.put(dec(e[0]), e.length > 1 ? dec(e[1]) : "");
                }
            }
            try (InputStream in = x.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                body = new String(b.toByteArray(), StandardCharsets.UTF_8);
            }
            a = auth();
        }

        /** Matches "lab METHOD what rest segments" (* matches any one segment, collected in args). */
        boolean is(String pattern) {
            String[] s = pattern.split(" ", 4);
            if (!s[0].equals(lab) || !s[1].equals(m) || !s[2].equals(what)) return false;
            String[] pp = s.length > 3 ? s[3].split("[ /]") : new String[0];
            if (pp.length != rest.length) return false;
            args.clear();
            for (int i = 0; i < pp.length; i++) {
                if (pp[i].equals("*")) args.add(dec(rest[i]));
                else if (!pp[i].equals(rest[i])) return false;
            }
            return true;
        }

        long num(int i) {
            try {
                return Long.parseLong(args.get(i));
            } catch (NumberFormatException e) {
                throw new Fail(400, "not a number: " + args.get(i));
            }
        }

        ObjectNode obj() {
            return object(json());
        }

        JsonNode json() {
            try {
                JsonNode n = M.readTree(body);
                if (n == null || n.isMissingNode()) throw new Fail(400, "JSON body expected");
                return n;
            } catch (IOException e) {
                throw new Fail(400, "bad JSON: " + e.getMessage());
            }
        }

        /** Token alone, or Basic credentials (which get a fresh token in the answer). */
        private Account auth() {
            String t = x.getRequestHeaders().getFirst(TOKEN);
            if (t != null && !t.isEmpty()) {
                Account acc = tokens.get(t);
                if (acc == null) throw new Fail(401, "unknown or expired token");
                return acc;
            }
            String h = x.getRequestHeaders().getFirst("Authorization");
            if (h == null) return null;
            String[] up = h.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            Account acc = up.length == 2 ? users.get(key(up[0])) : null;
            if (acc == null || !acc.password.equals(up[1])) throw new Fail(401, "bad credentials");
            issueToken(x, acc);
            return acc;
        }

        Account self() {
            if (a == null) throw new Fail(401, "authentication required");
            Account u = users.get(key(who));
            if (u == null) throw new Fail(404, "no user " + who);
            if (u != a) throw new Fail(403, "not your account");
            return u;
        }

        Dev dev(String uuid) {
            if (a == null) throw new Fail(401, "authentication required");
            Dev d = devices.get(uuid);
            if (d == null) throw new Fail(404, "no device " + uuid);
            if (d.owner != a) throw new Fail(403, "not your device");
            return d;
        }
    }

    private Object route(Req q) {
        if (q.is("identitylab POST user create")) return create(q);
        if (q.is("identitylab POST user forgotten")) return forgotten(q);
        if (q.is("composerlab GET user foobotapp") && q.who.equals("home")) return home(q);
        if (q.is("composerlab GET user foobotapp") && q.who.equals("settings")) return settings(q);
        if (q.what.equals("user")) return userCall(q, q.self());
        if (q.is("identitylab POST owner add *")) {
            own(q.self(), q.args.get(0), nowSec());
            return null;
        }
        if (q.what.equals("device")) return deviceCall(q, q.dev(q.who));
        if (q.is("extdevlab POST ext_device")) return addExtDevice(q);
        if (q.is("extdevlab POST ext_device manage_link")) return manageLink(q);
        throw new Fail(404, "no such call " + q.m + " " + q.x.getRequestURI());
    }

    private Object userCall(Req q, Account u) {
        if (q.is("composerlab GET user login foobotapp")) return compositeLogin(u);
        if (q.is("identitylab GET user homehost")) return q.x.getRequestHeaders().getFirst("Host");
        if (q.is("identitylab GET user login")) return true;
        if (q.is("identitylab GET user get")) return userData(u);
        if (q.is("identitylab GET user stomp")) return stompInfo();
        if (q.is("identitylab GET user attributes")) return M.valueToTree(u.attributes);
        if (q.is("identitylab POST user attributes")) {
            for (JsonNode n : q.json()) upsert(u.attributes, object(n), "name");
            return null;
        }
        if (q.is("identitylab POST user language *")) {
            if (!q.args.get(0).matches("[a-zA-Z_-]{2,8}")) throw new Fail(400, "bad language");
            u.lang = q.args.get(0);
            return null;
        }
        if (q.is("identitylab POST user username-password")) return changeCredentials(u, q.json());
        if (q.is("clientlab GET user notificationsflags")) return u.flags;
        if (q.is("clientlab POST user notificationsflags")) {
            q.json().fields().forEachRemaining(e -> u.flags.put(e.getKey(), e.getValue().asBoolean()));
            return null;
        }
        if (q.is("clientlab POST user pushdevice")) {
            ObjectNode t = q.obj();
            removePush(u, t.path("android").asText(null), t.path("ios").asText(null), t.path("pushyId").asText(null));
            u.pushDevices.add(t);
            return null;
        }
        if (q.is("clientlab DELETE user pushdevice *")) {
            removePush(u, q.args.get(0));
            return null;
        }
        if (q.is("extdevlab GET user ext_devices")) return extDevices(u);
        if (q.is("extdevlab POST user ext_devices authentication")) {
            JsonNode b = q.json();
            for (ObjectNode e : u.extDevices) {
                if (e.path("vendor").asText().equals(b.path("vendor").asText())) {
                    e.put("auth", b.path("auth").asText(null)).put("refreshAuth", b.path("refreshAuth").asText(null))
                            .put("authType", b.path("authType").asText("oauth")).put("updated", nowSec() * 1000).put("validCredentials", 1);
                }
            }
            return null;
        }
        throw new Fail(404, "no such call " + q.m + " " + q.x.getRequestURI());
    }

    private Object deviceCall(Req q, Dev d) {
        if (q.is("farmlab GET device info")) return info(d);
        if (q.is("farmlab POST device info")) {
            JsonNode b = q.json();
            for (String f : new String[]{"name", "timezone"}) {
                if (b.hasNonNull(f)) d.info.put(f, b.get(f).asText());
            }
            return null;
        }
        if (q.is("farmlab GET device location")) return d.location;
        if (q.is("farmlab POST device location")) {
            d.location = q.obj();
            return null;
        }
        if (q.is("farmlab GET device geoloc")) {
            if (d.geo == null) throw new Fail(404, "device not geolocated");
            return d.geo;
        }
        if (q.is("farmlab GET device brightness")) return M.createObjectNode().put("brightness", brightness(d));
        if (q.is("farmlab POST device unconditional-brightness *")) {
            long b = q.num(0);
            if (b < 0 || b > 100) throw new Fail(400, "brightness out of 0-100");
            d.brightness = (int) b;
            return null;
        }
        if (q.is("farmlab GET device brightness scheduler")) return d.scheduler;
        if (q.is("farmlab POST device brightness scheduler")) {
            d.scheduler = q.obj();
            return null;
        }
        if (q.is("farmlab GET device attributes")) return M.valueToTree(d.attributes);
        if (q.is("farmlab GET device status")) return d.connected ? "OK" : "DISCONNECTED";
        if (q.is("perceptlab GET device thresholds *")) return thresholds(d, q.args.get(0));
        if (q.is("perceptlab GET device datapoint * last *")) return last(d, q.num(0), (int) q.num(1));
        if (q.is("perceptlab GET device datapoint * * *")) return strip(d, q.num(0), q.num(1), (int) q.num(2));
        if (q.is("perceptlab GET device interval * *")) {
            long s = q.num(0) * 1000, e = q.num(1) * 1000;
            ArrayNode out = M.createArrayNode();
            for (ObjectNode i : d.intervals) {
                long is = i.get("start").asLong();
                if (is <= e && is + i.get("duration").asLong() * 1000 >= s) out.add(i);
            }
            return out;
        }
        if (q.is("perceptlab POST device interval * delete")) {
            if (!d.intervals.removeIf(i -> i.get("id").asLong() == q.num(0))) throw new Fail(404, "no interval " + q.args.get(0));
            return null;
        }
        if (q.is("perceptlab POST device interval * *")) {
            if (q.body.trim().isEmpty()) throw new Fail(400, "empty tag");
            if (q.num(1) < 0) throw new Fail(400, "negative duration");
            ObjectNode i = M.createObjectNode().put("id", nextIntervalId++).put("uuid", q.who)
                    .put("start", q.num(0) * 1000).put("duration", q.num(1)).put("tag", q.body);
            d.intervals.add(i);
            return i;
        }
        if (q.is("clientlab GET device notif_thresholds")) return M.valueToTree(d.notifThresholds);
        if (q.is("clientlab POST device notif_thresholds")) {
            for (JsonNode n : q.json()) {
                if (!n.hasNonNull("product") || !n.hasNonNull("sensor")) throw new Fail(400, "product and sensor required");
                upsert(d.notifThresholds, object(n), "product", "sensor");
            }
            return null;
        }
        throw new Fail(404, "no such call " + q.m + " " + q.x.getRequestURI());
    }

    // ---- accounts

    private Account newAccount(String email, String password, String lang) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "user name must be an e-mail");
        if (users.containsKey(key(email))) throw new Fail(400, "e-mail already exists");
        if (password == null || password.isEmpty()) throw new Fail(400, "password required");
        Account a = new Account();
        a.id = nextUserId++;
        a.email = email;
        a.password = password;
        a.lang = lang;
        for (String f : new String[]{"poleventflag", "poluflag", "vocflag", "co2flag", "pmflag", "tmpflag", "humflag"}) a.flags.put(f, true);
        users.put(key(email), a);
        return a;
    }

    private Object create(Req q) {
        String lang = q.x.getRequestHeaders().getFirst("Accept-Language");
        Account a = newAccount(q.who, q.json().path("password").asText(null), lang == null ? "en" : lang.split("[_-]")[0]);
        issueToken(q.x, a);
        return userData(a);
    }

    private Object forgotten(Req q) {
        Account a = users.get(key(q.who));
        if (a == null) throw new Fail(404, "no user " + q.who);
        System.out.println("cloud stand-in: password reset for " + a.email);
        return null;
    }

    private Object changeCredentials(Account u, JsonNode b) {
        String name = b.path("username").asText(null);
        String pwd = b.path("password").asText(null);
        if (pwd != null && pwd.isEmpty()) throw new Fail(400, "empty password");
        if (name != null && !key(name).equals(key(u.email))) {
            if (!name.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "user name must be an e-mail");
            if (users.containsKey(key(name))) throw new Fail(400, "e-mail already exists");
            users.remove(key(u.email));
            users.put(key(name), u);
        }
        if (name != null) u.email = name;
        if (pwd != null) u.password = pwd;
        return null;
    }

    private void issueToken(HttpExchange x, Account a) {
        String t = token();
        tokens.put(t, a);
        x.getResponseHeaders().set(TOKEN, t);
    }

    private void removePush(Account u, String... values) {
        List<String> v = new ArrayList<>(Arrays.asList(values));
        v.remove(null);
        u.pushDevices.removeIf(p -> v.contains(p.path("android").asText(null)) || v.contains(p.path("ios").asText(null))
                || v.contains(p.path("pushyId").asText(null)));
    }

    private ObjectNode userData(Account a) {
        return M.createObjectNode().put("id", a.id).put("username", a.email).put("acceptLanguage", a.lang);
    }

    private ObjectNode stompInfo() {
        return M.createObjectNode().put("ip", "localhost").put("port", broker.port()).put("useSsl", false);
    }

    // ---- devices and readings

    private Dev own(Account a, String uuid, long sinceSec) {
        Dev d = devices.get(uuid);
        if (d != null && d.owner != a) throw new Fail(403, "device owned by another account");
        if (d == null) {
            d = new Dev();
            d.monitor = new Monitor(uuid, sinceSec);
            d.info.put("uuid", uuid).put("mac", d.monitor.mac).putNull("name").put("compatibility", "quarorix")
                    .putNull("timezone").put("installationDate", d.monitor.since);
            d.scheduler.put("brightness", 0).put("active", false).put("start", "22:00").put("end", "07:00").putNull("timezone");
            d.location.putNull("location");
            thr(d.thresholds, "pm", 0, 25, 100, 1);
            thr(d.thresholds, "voc", 125, 300, 1000, 1);
            thr(d.thresholds, "co2", 450, 1300, 2500, 1);
            thr(d.thresholds, "tmp", 15, 25, 35, 0);
            thr(d.thresholds, "hum", 20, 60, 90, 0);
            devices.put(uuid, d);
        }
        d.owner = a;
        return d;
    }

    private static void thr(ObjectNode m, String sensor, float min, float threshold, float max, float weight) {
        m.putObject(sensor).put("minimum", min).put("threshold", threshold).put("maximum", max).put("weightAllpolu", weight);
    }

    private ObjectNode info(Dev d) {
        long now = nowSec();
        return d.info.deepCopy().put("initUsagePeriod", now - d.monitor.since).put("lastSyncDate", d.monitor.lastSample(now));
    }

    private ObjectNode thresholds(Dev d, String sensor) {
        if (sensor.equals("all")) return d.thresholds;
        if (!d.thresholds.has(sensor)) throw new Fail(404, "no sensor " + sensor);
        return M.createObjectNode().set(sensor, d.thresholds.get(sensor));
    }

    private double[][] weights(Dev d) {
        double[][] w = new double[THR_SENSORS.length][];
        for (int i = 0; i < w.length; i++) {
            JsonNode t = d.thresholds.path(THR_SENSORS[i]);
            w[i] = new double[]{t.path("weightAllpolu").asDouble(), t.path("threshold").asDouble()};
        }
        return w;
    }

    private ObjectNode strip(Dev d, long start, long end, int averageBy) {
        end = Math.min(end, nowSec());
        if (averageBy < 0 || start > end) throw new Fail(400, "bad range");
        if ((end - start) / Math.max(averageBy, Monitor.STEP) > 100000) throw new Fail(400, "range too large for this averaging");
        return strip(d, start, end, d.monitor.rows(start, end, averageBy, weights(d)));
    }

    private ObjectNode strip(Dev d, long start, long end, List<List<Number>> rows) {
        ObjectNode s = M.createObjectNode().put("uuid", d.info.get("uuid").asText()).put("start", start).put("end", end);
        s.set("sensors", M.valueToTree(Monitor.SENSORS));
        s.set("units", M.valueToTree(Monitor.UNITS));
        s.set("datapoints", M.valueToTree(rows));
        return s;
    }

    /** Latest stored sample (period 0), else the last period seconds averaged by averageBy. */
    private ObjectNode last(Dev d, long period, int averageBy) {
        long now = nowSec();
        if (period > 0) return strip(d, now - period, now, averageBy);
        long t = d.monitor.lastSample(now);
        List<List<Number>> rows = new ArrayList<>();
        rows.add(Monitor.row(t, d.monitor.read(t), weights(d)));
        return strip(d, t, t, rows);
    }

    /** The scheduled brightness inside an active schedule window ("HH:mm" in its time zone), else the unconditional one. */
    private int brightness(Dev d) {
        ObjectNode s = d.scheduler;
        if (!s.path("active").asBoolean()) return d.brightness;
        try {
            String tz = s.path("timezone").asText(d.info.path("timezone").asText("UTC"));
            LocalTime now = LocalTime.now(ZoneId.of(tz.isEmpty() || tz.equals("null") ? "UTC" : tz));
            LocalTime from = LocalTime.parse(s.path("start").asText()), to = LocalTime.parse(s.path("end").asText());
            boolean in = from.isBefore(to) ? !now.isBefore(from) && now.isBefore(to) : !now.isBefore(from) || now.isBefore(to);
            return in ? s.path("brightness").asInt() : d.brightness;
        } catch (RuntimeException e) {
            return d.brightness;
        }
    }

    // ---- external devices (thermostats)

    private Object addExtDevice(Req q) {
        Dev d = q.dev(q.who);
        ObjectNode e = q.obj();
        if (!e.hasNonNull("uuid") || !e.hasNonNull("vendor")) throw new Fail(400, "uuid and vendor required");
        d.owner.extDevices.removeIf(o -> o.path("uuid").asText().equals(e.get("uuid").asText())
                && o.path("vendor").asText().equals(e.get("vendor").asText()));
        e.put("username", d.owner.email).put("internalUuid", q.who);
        d.owner.extDevices.add(e);
        return null;
    }

    private Object manageLink(Req q) {
        ObjectNode l = q.obj();
        Dev d = q.dev(l.path("internalUuid").asText());
        if (!l.hasNonNull("externalUuid") || !l.hasNonNull("vendor")) throw new Fail(400, "externalUuid and vendor required");
        l.put("username", d.owner.email);
        upsert(d.owner.links, l, "internalUuid", "externalUuid", "vendor");
        return null;
    }

    private ArrayNode extDevices(Account u) {
        ArrayNode out = M.createArrayNode();
        List<ObjectNode> unlinked = new ArrayList<>(u.extDevices);
        for (ObjectNode l : u.links) {
            for (ObjectNode e : u.extDevices) {
                if (e.path("uuid").asText().equals(l.path("externalUuid").asText()) && e.path("vendor").asText().equals(l.path("vendor").asText())) {
                    out.add(extInfo(e, l.path("internalUuid").asText(), l.path("activeLink").asBoolean(), l.path("sensorsTrigger").asText(null)));
                    unlinked.remove(e);
                }
            }
        }
        for (ObjectNode e : unlinked) out.add(extInfo(e, e.path("internalUuid").asText(), false, null));
        return out;
    }

    private static ObjectNode extInfo(ObjectNode e, String internalUuid, boolean active, String sensors) {
        ObjectNode dev = e.deepCopy();
        dev.remove(Arrays.asList("internalUuid", "auth", "refreshAuth"));
        ObjectNode i = M.createObjectNode().put("internalUuid", internalUuid).put("activeLink", active).put("sensorsTrigger", sensors);
        i.set("extDev", dev);
        return i;
    }

    // ---- composer

    private Object compositeLogin(Account u) {
        ArrayNode parts = M.createArrayNode();
        String base = "/v2/user/" + enc(u.email) + "/";
        part(parts, base + "login/", "true");
        part(parts, base + "get/", userData(u));
        part(parts, base + "stomp/", stompInfo());
        for (Map.Entry<String, Dev> e : devices.entrySet()) {
            if (e.getValue().owner == u) part(parts, "/v2/device/" + enc(e.getKey()) + "/info/", info(e.getValue()));
        }
        return composite(parts);
    }

    private Object home(Req q) {
        Dev d = composedDevice(q);
        String dev = "/v2/device/" + enc(q.query.get("uuid")) + "/";
        ArrayNode parts = M.createArrayNode();
        part(parts, "/v2/user/" + enc(d.owner.email) + "/stomp/", stompInfo());
        part(parts, dev + "info/", info(d));
        part(parts, dev + "thresholds/all/", thresholds(d, "all"));
        part(parts, dev + "datapoint/0/last/0/", last(d, 0, 0));
        return composite(parts);
    }

    private Object settings(Req q) {
        Dev d = composedDevice(q);
        String dev = "/v2/device/" + enc(q.query.get("uuid")) + "/";
        ArrayNode parts = M.createArrayNode();
        part(parts, dev + "location/", d.location);
        part(parts, dev + "brightness/", M.createObjectNode().put("brightness", brightness(d)));
        part(parts, dev + "brightness/scheduler/", d.scheduler);
        part(parts, "/v2/user/" + enc(d.owner.email) + "/notificationsflags/", d.owner.flags);
        return composite(parts);
    }

    private Dev composedDevice(Req q) {
        Account u = users.get(key(q.query.getOrDefault("username", "")));
        if (q.a == null) throw new Fail(401, "authentication required");
        if (u != q.a) throw new Fail(403, "not your account");
        return q.dev(q.query.getOrDefault("uuid", ""));
    }

    private static void part(ArrayNode parts, String uri, Object body) {
        try {
            parts.addObject().put("uri", uri).put("status", 200).put("response", body instanceof String ? (String) body
                    : M.writeValueAsString(body)).putNull("error");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ObjectNode composite(ArrayNode parts) {
        ObjectNode c = M.createObjectNode();
        c.set("responses", parts);
        return c;
    }

    // ---- STOMP side of the simulated monitors

    private void deviceMessage(String destination, String body) {
        Matcher mt = STOMP_DEVICE.matcher(destination);
        if (!mt.matches()) return;
        String uuid = mt.group(1);
        synchronized (this) {
            Dev d = devices.get(uuid);
            if (d == null || !d.connected) return;
            String push = destination + ".push";
            switch (mt.group(2)) {
                case "patate":
                    String[] v = body.trim().split("\\s*,\\s*");
                    int onOff = v.length > 0 && v[0].matches("\\d+") ? Integer.parseInt(v[0]) : 1;
                    int freq = v.length > 1 && v[1].matches("\\d+") ? Math.max(2, Integer.parseInt(v[1])) : 5;
                    long until = System.currentTimeMillis() + 1000L * (v.length > 2 && v[2].matches("\\d+") ? Integer.parseInt(v[2]) : 10);
                    if (d.patate != null) d.patate.cancel(false);
                    d.patate = onOff == 1 ? timer.scheduleAtFixedRate(() -> {
                        if (System.currentTimeMillis() < until) broker.publish(push, live(d));
                        else throw new IllegalStateException("ttl over"); // ends the repetition
                    }, 0, freq, TimeUnit.SECONDS) : null;
                    break;
                case "refresh_cal":
                    broker.publish(push, live(d));
                    break;
                default:
                    broker.publish(push, Long.toString(nowSec()));
            }
        }
    }

    /** Live reading as the monitor pushes it: tmp*1000, hum*1000, co2, voc, time, pm, allpollu. */
    private String live(Dev d) {
        long t = nowSec();
        double[] v = d.monitor.read(t);
        long all;
        synchronized (this) {
            all = Monitor.allpollu(v, weights(d));
        }
        return Math.round(v[1] * 1000) + "," + Math.round(v[2] * 1000) + "," + Math.round(v[3]) + "," + Math.round(v[4]) + ","
                + t + "," + Math.round(v[0] * 10) / 10.0 + "," + all;
    }

    // ---- helpers

    private static void upsert(List<ObjectNode> list, ObjectNode n, String... keys) {
        for (Iterator<ObjectNode> it = list.iterator(); it.hasNext(); ) {
            ObjectNode o = it.next();
            boolean same = true;
            for (String k : keys) same &= o.path(k).asText().equals(n.path(k).asText());
            if (same) it.remove();
        }
        list.add(n);
    }

    private static ObjectNode object(JsonNode n) {
        if (!n.isObject()) throw new Fail(400, "JSON object expected");
        return (ObjectNode) n;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String token() {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
