// Stand-in for the app's REST backend (AppConstants.baseUrl): an in-memory JSON server on the JDK's HttpServer.
package backend;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * How it is used
 * --------------
 * StubServer.start() starts the server once per class loader on a free loopback port, sets the
 * system properties calrono.baseUrl and calrono.sandboxUrl to "http://127.0.0.1:<port>/" and returns
 * that URL. AppConstants.baseUrl and sandboxUrl read them, and baseUrlNoSlash and updateCacheUrl are computed
 * when AppConstants loads, so the server must be started before AppConstants is first touched.
 *
 * In Robolectric tests nothing is needed: src/test/java/backend/StubServerPlugin is a Robolectric
 * TestEnvironmentLifecyclePlugin (registered in src/test/resources/META-INF/services), which calls
 * start() inside the sandbox before each test's Application is created, so every test of every
 * part talks to the same server, whatever the order of the test classes. A test may call
 * StubServer.store() to read or seed what the server holds.
 *
 * Alone: run main() (backend.StubServer [port]); it prints the base URL and serves until killed.
 * Its class path is the app's classes plus Robolectric's android-all jar (for org.json), e.g. after
 * a build: java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/<v>/android-all-<v>.jar backend.StubServer 8080
 *
 * The routes
 * ----------
 * Each part adds its endpoints in its own file stubs/backend/<Part>Routes.java, a class that
 * implements StubServer.Routes; start() loads each of PARTS by name when the class exists:
 *
 *   public class FeedsRoutes implements StubServer.Routes {
 *       public void register(StubServer server) {
 *           server.post("feeds/post/", req -> {
 *               JSONObject post = server.store.insert("posts", req.json());
 *               return StubServer.ok("result", post);
 *           });
 *           server.get("feeds/{accountId}/{userId}/wall/", req ->
 *               StubServer.ok("result", server.store.list("posts", p -> p.optString("account").equals(req.param("accountId")))));
 *       }
 *   }
 *
 * Paths are written without the leading "/"; "{name}" matches one segment (req.param(name)) and a
 * trailing "*" matches the rest (req.param("*")). When several routes match, the one with the
 * most literal segments wins. Registering the same method and path twice fails at start.
 *
 * A request's data: req.json() is the JSON body, or the "bulkData" field of a form or multipart
 * body (the way the app's request tasks send it), or the form's fields; req.form(name),
 * req.query(name), req.file(name) and req.header(name) give the rest. req.user() is the member
 * that the request's token belongs to (Authorization: Basic base64(mtoken)), and req.requireUser()
 * answers {"success":false,"token_invalid":true} (or "token_expired") when there is none, which is
 * what the app's token handler reads.
 *
 * The answers: a handler returns a JSONObject or JSONArray (sent as JSON, status 200), a String
 * (HTML when it starts with "<", else text), or a Reply; or it throws a Reply. The app's request
 * helpers read the body only on HTTP 200, so failures are 200 with {"success":false,"error":...}
 * (StubServer.fail). Unknown paths get 404 and are logged on stderr.
 *
 * server.decorate(...) adds to every JSON object answer; StartRoutes uses it for the "extras"
 * (app update, sync and push-token hints) that the app's request helpers read from any reply.
 *
 * The store: server.store holds named collections of JSON objects (insert, list, find, findBy,
 * update, delete, count), shared by all parts; each object gets an "_id" when it has none.
 * server.issueToken(member) gives a member (a "users" record, see StartRoutes) a new mtoken.
 * StartRoutes' top lists the collections that sign-in, sync and My Day read.
 */
public class StubServer {

    /** The handler files of the parts, loaded by name when present. */
    static final String[] PARTS = {"CoreRoutes", "StartRoutes", "FeedsRoutes", "FeedsV2Routes", "AttendanceRoutes",
            "LeaveRoutes", "ProjectsRoutes", "MessagingRoutes", "WorkflowRoutes", "ClaimsRoutes", "InventoryRoutes"};

    public interface Routes {
        void register(StubServer server);
    }

    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** Adds to every JSON object answer (e.g. the "extras" that the app reads from any reply). */
    public interface Decorator {
        void decorate(Request req, JSONObject answer);
    }

    private static StubServer instance;

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final List<Decorator> decorators = new ArrayList<>();
    private HttpServer http;
    private String baseUrl;

    /** Starts the server once (per class loader), points calrono.baseUrl and calrono.sandboxUrl at it and returns its URL. */
    public static synchronized String start() {
        if (instance == null) {
            StubServer server = new StubServer();
            server.loadParts();
            server.listen(0);
            instance = server;
        }
        System.setProperty("calrono.baseUrl", instance.baseUrl);
        System.setProperty("calrono.sandboxUrl", instance.baseUrl);
        return instance.baseUrl;
    }

    public static Store store() {
        start();
        return instance.store;
    }

    public static void main(String[] args) {
        StubServer server = new StubServer();
        server.loadParts();
        server.listen(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        instance = server;
        System.out.println("Stand-in backend at " + server.baseUrl + " (" + server.routes.size() + " routes); Ctrl-C stops it.");
    }

    void loadParts() {
        for (String part : PARTS) {
            Class<?> type;
            try {
                type = Class.forName("backend." + part);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                ((Routes) type.getDeclaredConstructor().newInstance()).register(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load backend." + part, e);
            }
        }
    }

    String listen(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open the stand-in backend's port", e);
        }
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return baseUrl;
    }

    // ---- routing ----

    public void get(String path, Handler handler) {
        route("GET", path, handler);
    }

    public void post(String path, Handler handler) {
        route("POST", path, handler);
    }

    /** Any method. */
    public void any(String path, Handler handler) {
        route("*", path, handler);
    }

    public void route(String method, String path, Handler handler) {
        Route route = new Route(method, segments(path), handler);
        for (Route r : routes) {
            if (r.method.equals(method) && r.pattern.equals(route.pattern)) {
                throw new IllegalStateException("route registered twice: " + method + " " + path);
            }
        }
        routes.add(route);
    }

    public void decorate(Decorator decorator) {
        decorators.add(decorator);
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    private static final class Route {
        final String method;
        final List<String> pattern;
        final Handler handler;
        final int literals;

        Route(String method, List<String> pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
            int n = 0;
            for (String s : pattern) if (!s.startsWith("{") && !s.equals("*")) n++;
            literals = n;
        }

        Map<String, String> match(String method, List<String> path) {
            if (!this.method.equals("*") && !this.method.equals(method)) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.size(); i++) {
                String p = pattern.get(i);
                if (p.equals("*") && i == pattern.size() - 1) {
                    params.put("*", String.join("/", path.subList(Math.min(i, path.size()), path.size())));
                    return params;
                }
                if (i >= path.size()) return null;
                if (p.startsWith("{") && p.endsWith("}")) {
                    params.put(p.substring(1, p.length() - 1), path.get(i));
                } else if (!p.equals(path.get(i))) {
                    return null;
                }
            }
            return pattern.size() == path.size() ? params : null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        try {
            List<String> segs = new ArrayList<>();
            for (String s : segments(path)) segs.add(URLDecoder.decode(s, "UTF-8"));
            Route best = null;
            Map<String, String> bestParams = null;
            for (Route r : routes) {
                Map<String, String> params = r.match(method, segs);
                if (params != null && (best == null || r.literals > best.literals)) {
                    best = r;
                    bestParams = params;
                }
            }
            if (best == null) {
                System.err.println("stand-in backend: no route for " + method + " " + path);
                reply = new Reply(404, fail("no route for " + method + " " + path));
            } else {
                Request req = new Request(this, exchange, bestParams, readAll(exchange.getRequestBody()));
                Object answer;
                try {
                    answer = best.handler.handle(req);
                } catch (Reply thrown) {
                    answer = thrown;
                }
                if (answer instanceof JSONObject) {
                    for (Decorator d : decorators) d.decorate(req, (JSONObject) answer);
                }
                reply = Reply.of(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, fail(String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---- answers ----

    /** {"success": true} plus the given key/value pairs. */
    public static JSONObject ok(Object... keyValues) {
        JSONObject json = new JSONObject();
        put(json, "success", true);
        for (int i = 0; i + 1 < keyValues.length; i += 2) put(json, (String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    /** {"success": false, "error": message}; the app shows "error" to the user. */
    public static JSONObject fail(String message) {
        JSONObject json = new JSONObject();
        put(json, "success", false);
        put(json, "error", message);
        return json;
    }

    /** org.json's put without its checked exception. */
    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** A JSONObject from key/value pairs. */
    public static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) put(json, (String) keyValues[i], keyValues[i + 1]);
        return json;
    }

    /**
     * A member's designation as the app reads a member's "designations": one string, from the stored
     * `designation`, or the `designations` list (of names or {name}) that sign-up stores.
     */
    public static String designation(JSONObject user) {
        return String.join(", ", designations(user));
    }

    /** The member's designations one by one: the `designations` list, else the stored `designation` text. */
    public static List<String> designations(JSONObject user) {
        JSONArray list = user.optJSONArray("designations");
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            Object d = list.opt(i);
            names.add(d instanceof JSONObject ? ((JSONObject) d).optString("name") : String.valueOf(d));
        }
        String one = list == null ? user.optString("designation", user.optString("designations")) : user.optString("designation");
        if (names.isEmpty() && !one.isEmpty()) names.add(one);
        return names;
    }

    public static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Reply(200, fail("not a JSON object: " + text));
        }
    }

    /** An answer with its own status or content type; may also be thrown from a handler. */
    public static final class Reply extends RuntimeException {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public Reply(int status, Object json) {
            this(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** A redirect (302) to the location, with a link to it for a reader. */
        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "text/html; charset=utf-8",
                    ("<html><body><a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8));
            reply.headers.put("Location", location);
            return reply;
        }

        static Reply of(Object result) {
            if (result instanceof Reply) return (Reply) result;
            if (result instanceof String) {
                String text = (String) result;
                String type = text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
                return new Reply(200, type, text.getBytes(StandardCharsets.UTF_8));
            }
            if (result instanceof byte[]) return new Reply(200, "application/octet-stream", (byte[]) result);
            return new Reply(200, result == null ? ok() : result);
        }
    }

    // ---- tokens ----

    /** Issues a new mtoken for a member (a "users" record) and stores it in "tokens". */
    public String issueToken(JSONObject user) {
        String mtoken = UUID.randomUUID().toString().replace("-", "");
        store.insert("tokens", json("mtoken", mtoken, "user", user.optString("_id"),
                "account", user.optString("account"), "expired", false));
        return mtoken;
    }

    // ---- requests ----

    public static final class Request {
        public final StubServer server;
        public final String method;
        public final String path;
        private final HttpExchange exchange;
        private final Map<String, String> params;
        private final byte[] body;
        private final Map<String, String> query = new HashMap<>();
        private final Map<String, String> form = new HashMap<>();
        private final Map<String, Part> files = new HashMap<>();
        private final List<Part> uploads = new ArrayList<>();
        private JSONObject json;

        Request(StubServer server, HttpExchange exchange, Map<String, String> params, byte[] body) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.params = params;
            this.body = body;
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
            String type = contentType();
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
            } else if (type.startsWith("multipart/")) {
                parseMultipart(type);
            }
        }

        /** A path segment named "{name}" in the route (or "*" for the rest). */
        public String param(String name) {
            return params.get(name);
        }

        public String query(String name) {
            return query.get(name);
        }

        public String form(String name) {
            return form.get(name);
        }

        public Part file(String name) {
            return files.get(name);
        }

        public Map<String, Part> files() {
            return files;
        }

        /** Every uploaded file in the order sent, parts of one name included. */
        public List<Part> uploads() {
            return uploads;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The request's data as an object: the JSON body; else the "bulkData" field of a form or
         * multipart body; else the form's (or, for GET, the query's) fields. Never null.
         */
        public JSONObject json() {
            if (json == null) {
                String text = body().trim();
                if (contentType().contains("json") || text.startsWith("{")) {
                    json = text.isEmpty() ? new JSONObject() : parse(text);
                } else if (form.containsKey("bulkData")) {
                    String bulk = form.get("bulkData").trim();
                    json = bulk.isEmpty() ? new JSONObject() : parse(bulk);
                } else {
                    json = new JSONObject();
                    for (Map.Entry<String, String> e : (form.isEmpty() ? query : form).entrySet()) {
                        put(json, e.getKey(), e.getValue());
                    }
                }
            }
            return json;
        }

        /** The mtoken sent as "Authorization: Basic base64(mtoken)", or null. */
        public String token() {
            String auth = header("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) return null;
            try {
                return new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** The member ("users" record) whose live token the request carries, or null. */
        public JSONObject user() {
            JSONObject token = tokenRecord();
            return token == null || token.optBoolean("expired") ? null : server.store.find("users", token.optString("user"));
        }

        /** As user(), but answers the app's token_expired / token_invalid envelope when there is none. */
        public JSONObject requireUser() {
            JSONObject token = tokenRecord();
            if (token != null && token.optBoolean("expired")) {
                throw new Reply(200, StubServer.json("success", false, "token_expired", true));
            }
            JSONObject user = user();
            if (user == null) throw new Reply(200, StubServer.json("success", false, "token_invalid", true));
            return user;
        }

        JSONObject tokenRecord() {
            String token = token();
            return token == null ? null : server.store.findBy("tokens", "mtoken", token);
        }

        private String contentType() {
            String type = header("Content-Type");
            return type == null ? "" : type.toLowerCase();
        }

        private static void parseUrlEncoded(String text, Map<String, String> into) throws IOException {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private void parseMultipart(String type) {
            int at = type.indexOf("boundary=");
            if (at < 0) return;
            String boundary = header("Content-Type").substring(at + 9).split(";")[0].trim().replace("\"", "");
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length;
                if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
                headersStart += 2; // CRLF after the delimiter
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                int contentEnd = next - 2; // CRLF before the next delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
                String name = attribute(headers, "name");
                String filename = attribute(headers, "filename");
                if (name != null) {
                    if (filename == null) {
                        form.put(name, new String(content, StandardCharsets.UTF_8));
                    } else {
                        files.put(name, new Part(filename, content));
                        uploads.add(files.get(name));
                    }
                }
                start = next;
            }
        }

        private static String attribute(String headers, String key) {
            for (String piece : headers.split("[;\r\n]")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] target, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
                for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** An uploaded file of a multipart request. */
    public static final class Part {
        public final String filename;
        public final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }
}
