package stubs.server;

/*
 * Stand-in for the app's backend (issue 9; spec: shared/gaps/server.md): a small working HTTP server on
 * 127.0.0.1 that answers the app's API (api/v1/...), the legacy device_token call, the binary downloads and the
 * web pages (webviews/..., devicedisclaimer/dd_{en,it}.html, quickguides) and images (images/{name}, e.g. pictures
 * to share) from the data in stubs/server/data/.
 * The app reaches it through the system property "upmap.server" (core/Config), e.g. http://127.0.0.1:8080.
 *
 * In-process: BackendServer server = BackendServer.start(0).useForApp(); ... server.stop();
 * On its own:  bash stubs/server/run.sh [port]   (or java -cp <test classes>:<gson> stubs.server.BackendServer [port] [dataDir])
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** The system property core/Config reads to replace its base URL. */
    public static final String PROPERTY = "upmap.server";

    /** A push token the app registered (profile/addNotificationToken). */
    public record NotificationTokenRecord(String userId, String notificationToken, String tokenType) {}

    /** An installMappingOnMotorcycle ("install") or resetMappingOnMotorcycle ("reset") the server applied. */
    public record MappingChange(String action, String userId, int deviceId, int mappingId, String motorSerial) {}

    final BackendData data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final WebPages pages;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<NotificationTokenRecord> notificationTokens = new ArrayList<>();
    final List<String> deviceTokens = new ArrayList<>();
    final List<MappingChange> mappingChanges = new ArrayList<>();
    final List<String> passwordResets = new ArrayList<>();

    private BackendServer(int port, BackendData data) throws IOException {
        this.data = data;
        this.pages = new WebPages(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "upmap-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port) with the data of stubs/server/data. */
    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port) with the data files of dataDir (null = default). */
    public static BackendServer start(int port, Path dataDir) throws IOException {
        return new BackendServer(port, new BackendData(dataDir));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, e.g. http://127.0.0.1:8080 (the value for the system property upmap.server). */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app at this server: sets the system property upmap.server to {@link #url()}. */
    public BackendServer useForApp() {
        System.setProperty(PROPERTY, url());
        return this;
    }

    /** Stops the server; clears the system property when it points here. */
    public void stop() {
        if (url().equals(System.getProperty(PROPERTY))) System.clearProperty(PROPERTY);
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = args.length > 1 ? Paths.get(args[1]) : null;
        BackendServer s = start(port, dir);
        System.out.println("UpMap backend stand-in listening on " + s.url()
                + " (start the app with -D" + PROPERTY + "=" + s.url() + ")");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------------------------ what tests can see

    /** Every request served, as "METHOD /path" (no query), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public List<NotificationTokenRecord> notificationTokens() {
        synchronized (data) {
            return new ArrayList<>(notificationTokens);
        }
    }

    /** The JSON data strings posted to device_token. */
    public List<String> deviceTokens() {
        synchronized (data) {
            return new ArrayList<>(deviceTokens);
        }
    }

    public List<MappingChange> mappingChanges() {
        synchronized (data) {
            return new ArrayList<>(mappingChanges);
        }
    }

    /** The e-mail addresses a password reset was asked for. */
    public List<String> passwordResets() {
        synchronized (data) {
            return new ArrayList<>(passwordResets);
        }
    }

    /** Copies of the user's devices (empty for an unknown user). */
    public List<BackendData.Device> devices(String userName) {
        synchronized (data) {
            List<BackendData.Device> out = new ArrayList<>();
            BackendData.User u = data.userByName(userName);
            if (u != null) for (BackendData.Device d : u.devices) out.add(d.copy());
            return out;
        }
    }

    /** Copies of the user's associated mappings (empty for an unknown user). */
    public List<BackendData.Association> mappings(String userName) {
        synchronized (data) {
            List<BackendData.Association> out = new ArrayList<>();
            BackendData.User u = data.userByName(userName);
            if (u != null) for (BackendData.Association a : u.mappings) out.add(a.copy());
            return out;
        }
    }

    /** The mappingIds the user has installed (isInstalled). */
    public List<Integer> installedMappings(String userName) {
        List<Integer> out = new ArrayList<>();
        for (BackendData.Association a : mappings(userName)) if (a.isInstalled) out.add(a.mappingId);
        return out;
    }

    /** Issues a token for the user as a login would (null for an unknown user). */
    public String issueToken(String userName) {
        synchronized (data) {
            BackendData.User u = data.userByName(userName);
            return u == null ? null : data.issueToken(u);
        }
    }

    /** The bytes downloadBinary serves for ("FRM" | "MAP", binaryName), or null. */
    public byte[] binary(String typeBinary, String binaryName) {
        synchronized (data) {
            return data.binary(typeBinary, binaryName);
        }
    }

    // ------------------------------------------------------------------------------------ HTTP

    /** Parsed request: method, path, parameters from the query string and the form body (the body wins). */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            parse(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        String get(String name) {
            return params.get(name);
        }

        static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(decode(k), decode(v));
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            requests.add(r.method + " " + r.path);
            synchronized (data) {
                route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, error("Internal Server Error"));
            } catch (Exception ignored) {
                // the response was already started
            }
        } finally {
            ex.close();
        }
    }

    private void route(Request r) throws IOException {
        String p = r.path;
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.startsWith("/api/v1/")) {
            api(r, p.substring("/api/v1/".length()));
        } else if (p.equals("/device_token")) {
            deviceToken(r);
        } else if (p.startsWith("/images/")) {
            image(r, p.substring("/images/".length()));
        } else if (p.equals("/webviews") || p.startsWith("/webviews/")
                || p.equals("/quickguides") || p.startsWith("/quickguides/")
                || p.startsWith("/devicedisclaimer/") || p.equals("/")) {
            pages.handle(r, p);
        } else {
            sendJson(r.exchange, 404, error("Not Found"));
        }
    }

    private void api(Request r, String op) throws IOException {
        HttpExchange ex = r.exchange;
        if (op.equals("login")) {
            if (!requirePost(r)) return;
            login(r);
            return;
        }
        BackendData.User user = data.userByToken(r.get("token"));
        if (user == null) {
            // A missing or unknown token: the app shows its "failed auth" dialog and logs out.
            sendJson(ex, 403, error("Forbidden"));
            return;
        }
        String lang = r.get("lang") == null ? "en" : r.get("lang");
        String[] parts = op.split("/", 2);
        String tail = parts.length > 1 ? parts[1] : null;
        switch (parts[0]) {
            case "profileLight":
                sendJson(ex, 200, data.profileJson(user, lang));
                return;
            case "brands": {
                JsonArray a = new JsonArray();
                for (JsonObject b : data.brands) a.add(b.deepCopy());
                sendJson(ex, 200, a);
                return;
            }
            case "brand": {
                JsonArray a = new JsonArray();
                Integer id = toInt(tail);
                JsonObject b = id == null ? null : data.brandById(id);
                if (b != null) a.add(b.deepCopy());
                sendJson(ex, 200, a);
                return;
            }
            case "models": {
                Integer brandId = toInt(r.get("brandId"));
                JsonArray a = new JsonArray();
                for (JsonObject m : data.models) {
                    if (brandId == null || m.get("brandId").getAsInt() == brandId) a.add(m.deepCopy());
                }
                sendJson(ex, 200, a);
                return;
            }
            case "model": {
                JsonArray a = new JsonArray();
                JsonObject m = data.modelByCodeEos(tail);
                if (m != null) a.add(m.deepCopy());
                sendJson(ex, 200, a);
                return;
            }
            case "mappings": {
                String code = r.get("modelCodeEos");
                String type = r.get("mapType");
                JsonArray a = new JsonArray();
                for (BackendData.Mapping m : data.mappings) {
                    if (code != null && !code.equals(m.modelCodeEos)) continue;
                    if (type != null && !type.equals(m.mapType)) continue;
                    a.add(data.mappingJson(m, lang));
                }
                sendJson(ex, 200, a);
                return;
            }
            case "mapping": {
                Integer id = toInt(tail);
                BackendData.Mapping m = id == null ? null : data.mappingById(id);
                if (m == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                JsonArray a = new JsonArray();
                a.add(data.mappingJson(m, lang));
                sendJson(ex, 200, a);
                return;
            }
            case "device": {
                Integer id = toInt(tail);
                BackendData.Device d = id == null ? null : data.device(user, id);
                if (d == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                sendJson(ex, 200, data.deviceJson(d));
                return;
            }
            case "profile":
                if (!requirePost(r)) return;
                profile(r, user, tail == null ? "" : tail);
                return;
            case "utility":
                utility(r, user, tail == null ? "" : tail);
                return;
            default:
                sendJson(ex, 404, error("Not Found"));
        }
    }

    /** Login with username/password (typeAuthentication UPM) or with a linked social account (GOO, FAC). */
    private void login(Request r) throws IOException {
        String type = r.get("typeAuthentication");
        BackendData.User user = null;
        if ("GOO".equals(type) || "FAC".equals(type)) {
            // Provider tokens cannot be verified here: the linked account is matched on its provider user id.
            user = data.userBySocial(type, r.get("socialUserId"));
        } else if (type == null || "UPM".equals(type)) {
            BackendData.User u = data.userByName(r.get("username"));
            if (u != null && u.password != null && u.password.equals(r.get("password"))) user = u;
        }
        if (user == null) {
            // Bad credentials and unknown social accounts alike: 403 "Forbidden".
            sendJson(r.exchange, 403, error("Forbidden"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("token", data.issueToken(user));
        sendJson(r.exchange, 200, o);
    }

    private void profile(Request r, BackendData.User user, String op) throws IOException {
        HttpExchange ex = r.exchange;
        switch (op) {
            case "addDeviceMotor": {
                String serial = r.get("deviceSerial");
                String type = r.get("codeEOSDeviceType");
                String vin = r.get("motorSerial");
                JsonObject model = data.modelByCodeEos(r.get("codeEOSModel"));
                if (serial == null || type == null || vin == null) {
                    sendJson(ex, 400, error("Bad Request"));
                    return;
                }
                if (model == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                BackendData.Device d = null;
                for (BackendData.Device x : user.devices) if (serial.equals(x.deviceSerial)) d = x;
                if (d == null) {
                    d = new BackendData.Device();
                    d.deviceId = data.nextDeviceId();
                    d.deviceSerial = serial;
                    user.devices.add(d);
                }
                d.deviceTypeCodeEos = type;
                d.deviceDescription = type;
                d.modelCodeEos = model.get("codeEOS").getAsString();
                d.motorcycleSerial = vin;
                sendJson(ex, 200, new JsonObject());
                return;
            }
            case "installMappingOnMotorcycle":
            case "resetMappingOnMotorcycle": {
                boolean install = op.startsWith("install");
                Integer deviceId = toInt(r.get("deviceId"));
                Integer mappingId = toInt(r.get("mappingId"));
                BackendData.Device d = deviceId == null ? null : data.device(user, deviceId);
                if (d == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                int installed = install && mappingId != null ? mappingId : 0;
                for (BackendData.Association a : user.mappings) {
                    if (a.deviceId != d.deviceId) continue;
                    a.isInstalled = install && a.mappingId == installed;
                    if (a.isInstalled) {
                        BackendData.Mapping m = data.mappingById(a.mappingId);
                        if (m != null && m.latest() != null) a.currentVersion = m.latest().version;
                    }
                }
                mappingChanges.add(new MappingChange(install ? "install" : "reset", user.userId, d.deviceId,
                        mappingId == null ? 0 : mappingId, r.get("motorSerial")));
                sendJson(ex, 200, new JsonObject());
                return;
            }
            case "addNotificationToken": {
                String token = r.get("notificationToken");
                String type = r.get("tokenType");
                if (token == null || token.isEmpty()) {
                    sendJson(ex, 400, error("Bad Request"));
                    return;
                }
                boolean known = false;
                for (BackendData.NotificationToken t : user.notificationTokens) {
                    if (token.equals(t.notificationToken)) {
                        t.tokenType = type;
                        known = true;
                    }
                }
                if (!known) {
                    BackendData.NotificationToken t = new BackendData.NotificationToken();
                    t.notificationToken = token;
                    t.tokenType = type;
                    user.notificationTokens.add(t);
                }
                notificationTokens.add(new NotificationTokenRecord(user.userId, token, type));
                sendJson(ex, 200, new JsonObject());
                return;
            }
            default:
                sendJson(ex, 404, error("Not Found"));
        }
    }

    private void utility(Request r, BackendData.User user, String op) throws IOException {
        HttpExchange ex = r.exchange;
        switch (op) {
            case "getFirmwareByDeviceTypeBrand": {
                Integer brandId = toInt(r.get("brandId"));
                BackendData.Firmware f = brandId == null ? null : data.firmwareFor(r.get("deviceTypeCodeEos"), brandId);
                if (f == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                JsonObject o = new JsonObject();
                o.addProperty("binaryName", f.binaryName);
                o.addProperty("version", f.version);
                sendJson(ex, 200, o);
                return;
            }
            case "downloadBinary": {
                String type = r.get("typeBinary");
                String name = r.get("binaryName");
                byte[] bytes = data.binary(type, name);
                if (bytes != null && "MAP".equals(type)) {
                    // A map is served to the users who own it; original maps to everyone.
                    BackendData.Mapping m = data.mappingByBinary(name);
                    boolean owned = "ORIG".equals(m.mapType);
                    for (BackendData.Association a : user.mappings) if (a.mappingId == m.mappingId) owned = true;
                    if (!owned) bytes = null;
                }
                if (bytes == null) {
                    sendJson(ex, 404, error("Not Found"));
                    return;
                }
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
                send(ex, 200, "application/octet-stream", bytes);
                return;
            }
            default:
                sendJson(ex, 404, error("Not Found"));
        }
    }

    /** POST device_token: form field data = {"deviceToken":"..."} (no user token). */
    private void deviceToken(Request r) throws IOException {
        if (!requirePost(r)) return;
        String json = r.get("data");
        String token = null;
        try {
            JsonElement e = com.google.gson.JsonParser.parseString(json);
            if (e.isJsonObject() && e.getAsJsonObject().has("deviceToken")) token = e.getAsJsonObject().get("deviceToken").getAsString();
        } catch (Exception ignored) {
            // not JSON: rejected below
        }
        if (token == null || token.isEmpty()) {
            sendJson(r.exchange, 400, error("Bad Request"));
            return;
        }
        deviceTokens.add(json);
        sendJson(r.exchange, 200, new JsonObject());
    }

    /** GET images/{name}: a picture of data/images (e.g. the images the app shares). */
    private void image(Request r, String name) throws IOException {
        byte[] bytes = null;
        if (name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".")) {
            try {
                bytes = data.readBytes("images/" + name);
            } catch (IOException | java.nio.file.InvalidPathException notThere) {
                // answered 404 below
            }
        }
        if (bytes == null) {
            sendJson(r.exchange, 404, error("Not Found"));
            return;
        }
        send(r.exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private boolean requirePost(Request r) throws IOException {
        if (r.method.equals("POST")) return true;
        r.exchange.getResponseHeaders().set("Allow", "POST");
        sendJson(r.exchange, 405, error("Method Not Allowed"));
        return false;
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    static Integer toInt(String s) {
        if (s == null) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD") || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
