/*
 * Stands in for the product's backend server (HTTP, 127.0.0.1:28057 by default).
 * Sessions keyed by JSESSIONID with an RSA-wrapped AES key/IV (/app/init), login against the
 * users of <serverDir>/users.json with result codes 1/3/4/9/12, kickoff of an account's other live
 * session over MQTT, the MQTT and ICE server addresses, chat messages, uploads and their URLs,
 * presence and report logs, push-token registration, and static files from <serverDir>/www.
 * Keys: <serverDir>/keys.json (server private key, client public key). Runtime data: <dataDir>.
 * Run: java stub.backend.Backend [port] [dataDir] [serverDir]
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import stub.Broker;

public class Backend {

    private static final String TAG = "[backend] ";

    public static final int DEFAULT_PORT = 28057;
    /** A session unused this long is gone (retCode 3). */
    private static final long SESSION_IDLE_MS = 30 * 60 * 1000L;

    // Result codes the app's ResultHandler knows
    private static final int OK = 1;
    private static final int NOT_LOGGED_IN = 3;
    private static final int NO_USER = 4;
    private static final int BAD_DATA = 6;
    private static final int KICKED = 9;
    private static final int BAD_PASSWORD = 12;

    private final int port;
    private final File serverDir;
    private final File dataDir;
    private final File wwwDir;
    private final File filesDir;
    private final Crypto crypto;
    private final JsonArray users;
    private final JsonArray iceServers;
    private final Notifier notifier;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    /** uid -> last JSON the user sent to /app/user/refreshstatus */
    private final Map<Long, JsonObject> presence = new ConcurrentHashMap<Long, JsonObject>();
    private HttpServer server;
    private ExecutorService pool;

    private static final class Session {
        final String id;
        final String key;
        final String iv;
        volatile JsonObject user;
        volatile String machineCode = "";
        volatile boolean kicked;
        volatile long seen = System.currentTimeMillis();

        Session(String id, String key, String iv) {
            this.id = id;
            this.key = key;
            this.iv = iv;
        }
    }

    public Backend(int port, File serverDir, File dataDir) throws Exception {
        this.port = port;
        this.serverDir = serverDir.getCanonicalFile();
        this.dataDir = dataDir.getCanonicalFile();
        this.wwwDir = new File(this.serverDir, "www");
        this.filesDir = new File(this.dataDir, "files");
        JsonObject keys = readJson(new File(this.serverDir, "keys.json")).getAsJsonObject();
        crypto = new Crypto(keys.get("server_private_key").getAsString(), keys.get("client_public_key").getAsString());
        JsonObject data = readJson(new File(this.serverDir, "users.json")).getAsJsonObject();
        users = data.getAsJsonArray("users");
        iceServers = data.getAsJsonArray("iceServers");
        notifier = new Notifier(Broker.HOST, Broker.PORT, new File(this.serverDir, "../mqtt/ca.crt"));
    }

    public void start() throws IOException {
        filesDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (Throwable t) {
                    System.err.println(TAG + ex.getRequestURI() + " failed: " + t);
                    send(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        notifier.close();
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/app/init")) {
            init(ex, body);
        } else if (path.equals("/app/push/register")) {
            pushRegister(ex, body);
        } else if (path.equals("/app/login") || path.startsWith("/app/user/")) {
            Session s = session(ex);
            if (s == null) {
                result(ex, null, NOT_LOGGED_IN, null);
            } else if (s.kicked) {
                result(ex, null, KICKED, null);
            } else if (path.equals("/app/login")) {
                login(ex, s, body);
            } else if (s.user == null) {
                result(ex, null, NOT_LOGGED_IN, null);
            } else {
                user(ex, s, path.substring("/app/user/".length()), body);
            }
        } else if (path.startsWith("/files/")) {
            serveFile(ex, filesDir, path.substring("/files/".length()));
        } else if (ex.getRequestMethod().equals("GET")) {
            serveFile(ex, wwwDir, path.substring(1));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- session ----

    private void init(HttpExchange ex, byte[] body) throws IOException {
        String key = null;
        String iv = null;
        try {
            JsonObject o = JsonParser.parseString(Forms.urlEncoded(body).get("init_info")).getAsJsonObject();
            if (o.get("encrypt_type").getAsInt() == 1) {
                key = crypto.openRSABlock(o.get("key").getAsString());
                iv = crypto.openRSABlock(o.get("iv").getAsString());
            }
        } catch (Exception e) {
            key = null;
        }
        if (key == null || iv == null || Crypto.aes(Cipher.ENCRYPT_MODE, key, iv) == null) {
            // not a Result on purpose: the app reports an unparseable init answer as error 1000
            System.out.println(TAG + "init refused");
            send(ex, 403, "text/plain", "init refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = System.currentTimeMillis();
        for (Session old : sessions.values()) {
            if (now - old.seen > SESSION_IDLE_MS) sessions.remove(old.id);
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) id.append(String.format("%02X", x));
        Session s = new Session(id.toString(), key, iv);
        sessions.put(s.id, s);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
        JsonObject r = new JsonObject();
        r.addProperty("sessionId", s.id);
        result(ex, s, OK, r.toString());
    }

    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (!c.startsWith("JSESSIONID=")) continue;
            Session s = sessions.get(c.substring("JSESSIONID=".length()));
            if (s == null) continue;
            long now = System.currentTimeMillis();
            if (now - s.seen > SESSION_IDLE_MS) {
                sessions.remove(s.id);
                continue;
            }
            s.seen = now;
            return s;
        }
        return null;
    }

    private void login(HttpExchange ex, Session s, byte[] body) throws IOException {
        JsonObject info = field(s, Forms.urlEncoded(body).get("logininfo"));
        if (info == null) {
            result(ex, s, BAD_DATA, null);
            return;
        }
        String tel = str(info, "user_tel");
        JsonObject rec = null;
        for (JsonElement e : users) {
            if (e.getAsJsonObject().get("phone").getAsString().equals(tel)) rec = e.getAsJsonObject();
        }
        if (rec == null) {
            System.out.println(TAG + "login " + tel + ": no such user");
            result(ex, s, NO_USER, null);
            return;
        }
        if (!rec.get("password").getAsString().equals(str(info, "user_pwd"))) {
            System.out.println(TAG + "login " + tel + ": wrong password");
            result(ex, s, BAD_PASSWORD, null);
            return;
        }
        long uid = rec.get("id").getAsLong();
        String machine = str(info, "machine_code");
        synchronized (this) {
            boolean kick = false;
            for (Session other : sessions.values()) {
                if (other == s || other.kicked || other.user == null
                        || other.user.get("id").getAsLong() != uid) continue;
                if (machine.length() > 0 && machine.equals(other.machineCode)) {
                    // same device logging in again: its old session just ends
                    sessions.remove(other.id);
                } else {
                    other.kicked = true;
                    kick = true;
                }
            }
            s.user = rec;
            s.machineCode = machine;
            if (kick) {
                JsonObject n = new JsonObject();
                n.addProperty("notify_type", 2);
                n.addProperty("senderUid", 0);
                n.addProperty("kicked_uid", uid);
                notifier.publish(rec.get("topic_tome").getAsString(), n.toString());
            }
        }
        System.out.println(TAG + "login " + tel + " ok, uid " + uid);
        JsonArray list = new JsonArray();
        list.add(userInfo(rec));
        JsonObject r = new JsonObject();
        r.addProperty("sessionid", s.id);
        r.add("user", list);
        result(ex, s, OK, r.toString());
    }

    private JsonObject userInfo(JsonObject rec) {
        long uid = rec.get("id").getAsLong();
        JsonObject u = new JsonObject();
        u.addProperty("id", uid);
        u.addProperty("user_name", rec.get("name").getAsString());
        u.addProperty("user_tel", rec.get("phone").getAsString());
        u.addProperty("user_type", rec.get("type").getAsInt());
        u.addProperty("topic_tome", rec.get("topic_tome").getAsString());
        u.addProperty("mqtt_rsa_server_ip", Broker.HOST);
        u.addProperty("mqtt_rsa_port", Broker.PORT);
        u.addProperty("image_server_ip", "127.0.0.1:" + port);
        u.add("iceServers", iceServers.deepCopy());
        // 2 online, 1 offline, as last reported through refreshstatus
        int online = 1;
        JsonObject p = presence.get(uid);
        try {
            if (p != null && p.has("user_online")) online = p.get("user_online").getAsInt();
        } catch (Exception ignored) {
        }
        u.addProperty("user_online", online);
        return u;
    }

    // ---- /app/user/* ----

    private void user(HttpExchange ex, Session s, String op, byte[] body) throws IOException {
        long uid = s.user.get("id").getAsLong();
        if (op.equals("retrievemqttserver")) {
            JsonObject r = new JsonObject();
            r.addProperty("ip", Broker.HOST);
            r.addProperty("port", Broker.PORT);
            result(ex, s, OK, r.toString());
        } else if (op.equals("retrieveiceserver")) {
            JsonObject r = new JsonObject();
            r.add("iceServers", iceServers.deepCopy());
            result(ex, s, OK, r.toString());
        } else if (op.equals("uploadportrait") || op.equals("uploadfile")) {
            upload(ex, s, body);
        } else if (op.equals("pushmsg")) {
            JsonObject msg = field(s, Forms.urlEncoded(body).get("pushinfo"));
            if (msg == null || !msg.has("receiver_uid")) {
                result(ex, s, BAD_DATA, null);
                return;
            }
            append(new File(dataDir, "messages/" + msg.get("receiver_uid").getAsLong() + ".jsonl"), msg.toString());
            result(ex, s, OK, "");
        } else if (op.equals("exit") || op.equals("refreshstatus")
                || op.equals("reportsignalling") || op.equals("reportperformance")) {
            // the app may send one AES'd form field under any name, or none
            Map<String, String> form = Forms.urlEncoded(body);
            String json = "{}";
            if (!form.isEmpty()) {
                json = Crypto.decrypt(form.values().iterator().next(), s.key, s.iv);
                if (json == null) {
                    result(ex, s, BAD_DATA, null);
                    return;
                }
            }
            if (op.equals("exit")) {
                sessions.remove(s.id);
            } else if (op.equals("refreshstatus")) {
                JsonObject p;
                try {
                    p = JsonParser.parseString(json).getAsJsonObject();
                } catch (Exception e) {
                    p = new JsonObject();
                }
                presence.put(uid, p);
            } else {
                append(new File(dataDir, op + ".log"), now() + " uid=" + uid + " " + json);
            }
            System.out.println(TAG + op + " uid " + uid + ": " + json);
            result(ex, s, OK, "");
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange ex, Session s, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Forms.Part part = type == null ? null : Forms.multipart(type, body, "file");
        if (part == null) {
            result(ex, s, BAD_DATA, null);
            return;
        }
        String ext = "";
        if (part.fileName != null && part.fileName.matches(".*\\.[A-Za-z0-9]{1,8}")) {
            ext = part.fileName.substring(part.fileName.lastIndexOf('.'));
        }
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder name = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).append('_');
        for (byte x : b) name.append(String.format("%02x", x));
        name.append(ext);
        Files.write(new File(filesDir, name.toString()).toPath(), part.data);
        System.out.println(TAG + "upload " + part.data.length + " bytes -> /files/" + name);
        JsonObject r = new JsonObject();
        r.addProperty("url", "/files/" + name);
        result(ex, s, OK, r.toString());
    }

    // ---- push-token registration (plain JSON, no session) ----

    private void pushRegister(HttpExchange ex, byte[] body) throws IOException {
        String json;
        try {
            json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().toString();
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad json".getBytes(StandardCharsets.UTF_8));
            return;
        }
        append(new File(dataDir, "push_register.jsonl"), json);
        System.out.println(TAG + "push register: " + json);
        result(ex, null, OK, null);
    }

    // ---- helpers ----

    /** JSON of an AES'd form field of the session, or null. */
    private static JsonObject field(Session s, String value) {
        if (value == null) return null;
        String plain = Crypto.decrypt(value, s.key, s.iv);
        if (plain == null) return null;
        try {
            return JsonParser.parseString(plain).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Result {retCode, data}; data is AES'd under the session when there is any. */
    private void result(HttpExchange ex, Session s, int code, String data) throws IOException {
        JsonObject r = new JsonObject();
        r.addProperty("retCode", code);
        r.addProperty("data", data == null || data.length() == 0 || s == null ? "" : Crypto.encrypt(data, s.key, s.iv));
        System.out.println(TAG + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
        send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, File root, String rel) throws IOException {
        File f = new File(root, rel).getCanonicalFile();
        if (!f.toPath().startsWith(root.getCanonicalFile().toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        if (f.getName().endsWith(".apk")) type = "application/vnd.android.package-archive";
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static synchronized void append(File f, String line) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f, true);
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static JsonElement readJson(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "target/stub-backend");
        File dir = new File(args.length > 2 ? args[2] : "stubs/server");
        final Backend b = new Backend(port, dir, data);
        b.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                b.stop();
            }
        });
        System.out.println("backend listening on http://127.0.0.1:" + port + " (data " + b.dataDir + ")");
    }
}
