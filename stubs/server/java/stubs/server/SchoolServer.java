/*
 * Stand-in for the school's HTTP server, which can't be had here. Plain JDK code (com.sun.net.httpserver,
 * java.util.zip), no Android. It takes the app's POSTs in the envelope {"head":{MemberRefId,UserRefId,UserId},
 * "body":...} (body plain or gzip, "Content-Encoding: gzip"), matches the path after any prefix ignoring case,
 * and answers {"head":{"errorCode":int,"msg":str},"body":...} with errorCode 10000 on success. It starts from
 * seed.json and keeps everything it is sent in memory; uploaded files (base64 / data: URLs) are stored and
 * served back by GET under <base>/files/.
 *
 * Endpoint groups live in separate classes implementing Endpoints (CoreEndpoints, NoticeEndpoints, ...); to add
 * one, write a class with register(SchoolServer s) calling s.on("/Folder/Name.ashx", r -> ...) and list it in
 * GROUPS below.
 *
 * Use: SchoolServer s = SchoolServer.start(0); s.getBaseUrl() (write it to pref Preference/Server); s.stop().
 */
package stubs.server;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class SchoolServer {
    public static final int OK = 10000;
    public static final int MISSING = 1001;     // a needed field is empty or absent
    public static final int NOT_SIGNED_IN = 1002;
    public static final int BAD_LOGIN = 1003;
    public static final int NOT_FOUND = 1004;   // the request refers to nothing
    public static final int NOT_ALLOWED = 1005;
    public static final int BAD_DATA = 1006;

    /** Endpoint groups, one class per area. */
    private static final Endpoints[] GROUPS = {
        new CoreEndpoints(), new NoticeEndpoints(), new HomeworkEndpoints(), new OfficeEndpoints(), new SportEndpoints()
    };

    /** One endpoint: returns the reply body (Map, List, or a Reply for a custom msg); throws Fail on error. */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** An error reply: errorCode other than 10000 and a msg; body optional. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Object body;

        public Fail(int code, String msg, Object body) {
            super(msg);
            this.code = code;
            this.body = body;
        }
    }

    /** A success reply with a msg of its own. */
    public static final class Reply {
        final Object body;
        final String msg;

        public Reply(Object body, String msg) {
            this.body = body;
            this.msg = msg;
        }
    }

    public static Fail fail(int code, String msg) {
        return new Fail(code, msg, null);
    }

    /** One request as the endpoints see it. */
    public final class Request {
        public final String path;
        public final Map<String, Object> head;
        public final Object rawBody;
        public final Map<String, Object> body;

        Request(String path, Map<String, Object> head, Object rawBody) {
            this.path = path;
            this.head = head == null ? new LinkedHashMap<>() : head;
            this.rawBody = rawBody;
            Map<String, Object> m = Json.map(rawBody);
            this.body = m == null ? new LinkedHashMap<>() : m;
        }

        public String str(String key) {
            return Json.str(body, key);
        }

        public int num(String key, int def) {
            return Json.num(body, key, def);
        }

        /** A non-empty text field, else a MISSING error. */
        public String need(String key) {
            String v = str(key).trim();
            if (v.isEmpty()) throw fail(MISSING, "missing " + key);
            return v;
        }

        /** An array field (absent gives an empty list). */
        public List<Object> list(String key) {
            List<Object> l = Json.list(body.get(key));
            return l == null ? new ArrayList<>() : l;
        }

        /** The body when it is an array (postArray), else a BAD_DATA error. */
        public List<Object> array() {
            List<Object> l = Json.list(rawBody);
            if (l == null) throw fail(BAD_DATA, "body must be an array");
            return l;
        }

        /** The signed-in user named by head.UserRefId, else a NOT_SIGNED_IN error. */
        public Map<String, Object> user() {
            Map<String, Object> u = userByRefId(Json.str(head, "UserRefId"));
            if (u == null) throw fail(NOT_SIGNED_IN, "not signed in");
            return u;
        }

        public String userRefId() {
            return Json.str(user(), "UserRefId");
        }

        public SchoolServer server() {
            return SchoolServer.this;
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Object> db;
    private HttpServer http;
    private String baseUrl;

    private SchoolServer(Map<String, Object> seed) {
        this.db = seed;
        for (Endpoints group : GROUPS) group.register(this);
    }

    // ---------------------------------------------------------------- start / stop

    /** Starts on the port (0 = any free port) with the default seed.json. */
    public static SchoolServer start(int port) throws IOException {
        return start(port, readDefaultSeed());
    }

    /** Starts on the port with the given seed JSON text. */
    public static SchoolServer start(int port, String seedJson) throws IOException {
        SchoolServer s = new SchoolServer(Json.map(Json.parse(seedJson)));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::serve);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        s.baseUrl = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/apps";
        return s;
    }

    /** The value for the app's Server preference, e.g. http://127.0.0.1:8080/apps */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SchoolServer s = start(port);
        System.out.println(s.getBaseUrl());
    }

    /** seed.json: system property stubs.server.seed, else stubs/server/seed.json or seed.json, else the class path. */
    private static String readDefaultSeed() throws IOException {
        String prop = System.getProperty("stubs.server.seed");
        List<Path> tries = new ArrayList<>();
        if (prop != null) tries.add(Paths.get(prop));
        tries.add(Paths.get("stubs/server/seed.json"));
        tries.add(Paths.get("seed.json"));
        for (Path p : tries) if (Files.isRegularFile(p)) return Files.readString(p, StandardCharsets.UTF_8);
        for (String res : new String[] {"/stubs/server/seed.json", "/seed.json"}) {
            try (InputStream in = SchoolServer.class.getResourceAsStream(res)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        throw new IOException("seed.json not found (set -Dstubs.server.seed=<file>)");
    }

    // ---------------------------------------------------------------- routing

    /** Registers an endpoint; the path is the part after the server base, e.g. "/schoolservice/LoginHandler.ashx". */
    public void on(String path, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), h);
    }

    /** Finds the handler whose path is a tail of the request path (any prefix, case ignored). */
    private Handler find(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        for (int k = 0; k >= 0; k = p.indexOf('/', k + 1)) {
            Handler h = routes.get(p.substring(k));
            if (h != null) return h;
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                serveGet(ex, path);
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((enc != null && enc.toLowerCase(Locale.ROOT).contains("gzip")) || isGzip(raw)) raw = gunzip(raw);
            String text = new String(raw, StandardCharsets.UTF_8);
            Map<String, Object> reply;
            Handler h = find(path);
            if (h == null) {
                reply = envelope(NOT_FOUND, "no such service: " + path, null);
            } else {
                reply = call(h, path, text);
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> call(Handler h, String path, String text) {
        Object parsed;
        try {
            parsed = text.trim().isEmpty() ? new LinkedHashMap<>() : Json.parse(text);
        } catch (IllegalArgumentException e) {
            return envelope(BAD_DATA, "bad request: " + e.getMessage(), null);
        }
        Map<String, Object> env = Json.map(parsed);
        if (env == null) return envelope(BAD_DATA, "request must be {head, body}", null);
        Request r = new Request(path, Json.map(env.get("head")), env.get("body"));
        try {
            synchronized (this) {
                return Json.map(Json.copy(unwrap(h.handle(r))));
            }
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), f.body);
        } catch (Exception e) {
            e.printStackTrace();
            return envelope(BAD_DATA, "server error: " + e, null);
        }
    }

    private Object unwrap(Object result) {
        if (result instanceof Reply) return envelope(OK, ((Reply) result).msg, ((Reply) result).body);
        return envelope(OK, "success", result);
    }

    private static Map<String, Object> envelope(int code, String msg, Object body) {
        Map<String, Object> env = Json.obj("head", Json.obj("errorCode", code, "msg", msg));
        env.put("body", body == null ? new LinkedHashMap<>() : body);
        return env;
    }

    private void serveGet(HttpExchange ex, String path) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        int f = p.indexOf("/files/");
        if (f >= 0 && files.containsKey(path.substring(f + 7))) {
            String name = path.substring(f + 7);
            send(ex, 200, mimeOf(name), files.get(name));
        } else if (p.contains("/icons/")) {
            send(ex, 200, "image/png", ICON);
        } else if (p.endsWith(".html") || p.endsWith(".htm")) {
            String q = ex.getRequestURI().getRawQuery();
            String title = path.substring(path.lastIndexOf('/') + 1);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1><p>" + esc(q == null ? "" : URLDecoder.decode(q, StandardCharsets.UTF_8)) + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static boolean isGzip(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b;
    }

    private static byte[] gunzip(byte[] b) throws IOException {
        if (!isGzip(b)) return b;
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(b))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- uploaded files

    /**
     * Stores an uploaded file given as "data:<mime>;base64,<data>" or bare base64 and returns its absolute URL.
     * An http(s) URL is returned unchanged (e.g. a picture the app re-sends); bad base64 gives a BAD_DATA error.
     */
    public String saveUpload(String data, String defaultExt) {
        if (data == null || data.isEmpty()) throw fail(MISSING, "empty file");
        if (data.startsWith("http://") || data.startsWith("https://")) return data;
        String ext = defaultExt;
        String b64 = data;
        if (data.startsWith("data:")) {
            int comma = data.indexOf(',');
            if (comma < 0) throw fail(BAD_DATA, "bad data URL");
            String mime = data.substring(5, comma).split(";")[0];
            int slash = mime.indexOf('/');
            if (slash > 0) ext = mime.substring(slash + 1).replace("jpeg", "jpg");
            b64 = data.substring(comma + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw fail(BAD_DATA, "bad base64 data");
        }
        return saveFile(bytes, ext);
    }

    /** Stores bytes and returns the absolute URL they are served at. */
    public synchronized String saveFile(byte[] bytes, String ext) {
        String name = UUID.randomUUID().toString().replace("-", "") + "." + (ext == null || ext.isEmpty() ? "bin" : ext);
        files.put(name, bytes);
        return baseUrl + "/files/" + name;
    }

    /** Stored bytes of a URL returned by saveUpload/saveFile, or null (for tests). */
    public synchronized byte[] getFile(String url) {
        int f = url.indexOf("/files/");
        return f < 0 ? null : files.get(url.substring(f + 7));
    }

    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    /** A 1x1 PNG served for every /icons/ path (menu images, avatars, type icons). */
    private static final byte[] ICON = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    // ---------------------------------------------------------------- the store

    /** The whole store (the seed plus what was sent), for tests and endpoint groups. */
    public Map<String, Object> root() {
        return db;
    }

    /** A top-level list of the store (created empty when absent), e.g. list("users"). */
    public List<Object> list(String name) {
        List<Object> l = Json.list(db.get(name));
        if (l == null) {
            l = new ArrayList<>();
            db.put(name, l);
        }
        return l;
    }

    /** A top-level object of the store (created empty when absent). */
    public Map<String, Object> object(String name) {
        Map<String, Object> m = Json.map(db.get(name));
        if (m == null) {
            m = new LinkedHashMap<>();
            db.put(name, m);
        }
        return m;
    }

    /** The first record of a list whose field equals the value (case-sensitive), or null. */
    public Map<String, Object> find(String listName, String field, String value) {
        for (Object o : list(listName)) {
            Map<String, Object> m = Json.map(o);
            if (m != null && value != null && value.equals(Json.str(m, field))) return m;
        }
        return null;
    }

    /** Like find, but a NOT_FOUND error when there is no such record. */
    public Map<String, Object> get(String listName, String field, String value) {
        Map<String, Object> m = find(listName, field, value);
        if (m == null) throw fail(NOT_FOUND, "no " + listName + " record with " + field + " = " + value);
        return m;
    }

    /** Every record of a list whose field equals the value. */
    public List<Map<String, Object>> all(String listName, String field, String value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(listName)) {
            Map<String, Object> m = Json.map(o);
            if (m != null && (field == null || value.equals(Json.str(m, field)))) out.add(m);
        }
        return out;
    }

    public Map<String, Object> userByRefId(String refId) {
        return refId == null || refId.isEmpty() ? null : find("users", "UserRefId", refId);
    }

    public String teacherType() {
        return Json.str(object("school"), "TeacherType");
    }

    public String studentType() {
        return Json.str(object("school"), "StudentType");
    }

    public boolean isTeacher(Map<String, Object> user) {
        return teacherType().equals(Json.str(user, "UserType"));
    }

    /** Class names of a user (teacher: taught classes; student/parent: the class). */
    public List<String> classesOf(Map<String, Object> user) {
        List<String> out = new ArrayList<>();
        List<Object> l = Json.list(user.get("Classes"));
        if (l != null) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    /** A NOT_FOUND error unless the class exists and the user belongs to it. */
    public Map<String, Object> checkClass(Map<String, Object> user, String className) {
        Map<String, Object> c = get("classes", "ClassName", className);
        if (!classesOf(user).contains(className)) throw fail(NOT_ALLOWED, "not in class " + className);
        return c;
    }

    public static String newId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** A relative path from the seed ("/icons/a.png") made absolute on this server. */
    public String abs(String path) {
        return path == null || path.isEmpty() || !path.startsWith("/") ? path : baseUrl + path;
    }

    /** A page of a list: start/length as the app sends them (length <= 0 means all). */
    public static <T> List<T> page(List<T> all, int start, int length) {
        int from = Math.max(0, Math.min(start, all.size()));
        int to = length <= 0 ? all.size() : Math.min(all.size(), from + length);
        return new ArrayList<>(all.subList(from, to));
    }
}
