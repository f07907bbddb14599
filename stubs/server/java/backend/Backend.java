// Stands in for the app's backend REST server (hosts *.example, paths /WebAPI/token, /WebAPI/api/...
// and files under /WebAPI/): HTTPS on 127.0.0.1:443, state in memory (Data).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** Thrown by an endpoint to answer with an error status (and an optional JSON body). */
    public static class Status extends Exception {
        public final int code;
        public final Object body;

        public Status(int code) {
            this(code, null);
        }

        public Status(int code, Object body) {
            super("HTTP " + code);
            this.code = code;
            this.body = body;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, Endpoint> exact = new HashMap<>();
    private static final Map<String, Endpoint> prefixes = new HashMap<>();
    private static boolean started;

    /** Starts HTTPS on 127.0.0.1:443 once per process; returns if another instance holds the port. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Accounts.register();
        Legends.register();
        Notifications.register();
        ChatFaq.register();
        Challenges.register();
        Contents.register();
        Profiles.register();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Backend.class.getResourceAsStream("server.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", Backend::serve);
            server.start();
        } catch (BindException e) {
            // Another instance already serves the port.
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the app's host names point (the JVM's hosts file setting); 127.0.0.1 without one. */
    private static InetAddress address() {
        try {
            return InetAddress.getByName("backend.example");
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /** A reply whose Result is ok; endpoints add their own fields. */
    static JsonObject result(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", ok);
        return o;
    }

    public static void main(String[] a) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /**
     * Registers a handler for the path after "/WebAPI/" (case-insensitive, no trailing slash), or
     * for every path under a prefix when the path ends with "*" (the remainder is then Call.rest).
     */
    public static synchronized void route(String path, Endpoint e) {
        String p = path.toLowerCase();
        if (p.endsWith("*")) prefixes.put(p.substring(0, p.length() - 1), e);
        else exact.put(p, e);
    }

    private static void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (!path.regionMatches(true, 0, "/WebAPI/", 0, 8)) throw new Status(404);
            path = path.substring(8).replaceAll("/+$", "");
            String lower = path.toLowerCase();

            if (!lower.startsWith("api/") && !lower.equals("token")) {
                byte[] file = x.getRequestMethod().equals("GET") ? Data.file(path) : null;
                if (file == null) throw new Status(404);
                reply(x, 200, file, path);
                return;
            }

            Endpoint e;
            String rest = "";
            synchronized (Backend.class) {
                e = exact.get(lower);
                String best = null;
                if (e == null)
                    for (String p : prefixes.keySet())
                        if (lower.startsWith(p) && (best == null || p.length() > best.length())) best = p;
                if (best != null) {
                    e = prefixes.get(best);
                    rest = path.substring(best.length());
                }
            }
            if (e == null) throw new Status(404);

            Call call = new Call(x, path, rest);
            if (lower.startsWith("api/") && call.user() < 0) {
                JsonObject denied = new JsonObject();
                denied.addProperty("Message", "Authorization has been denied for this request.");
                throw new Status(401, denied);
            }
            Object out;
            synchronized (Data.class) {
                out = e.handle(call);
            }
            reply(x, out == null ? 204 : 200, out, path);
        } catch (Status s) {
            reply(x, s.code, s.body, "");
        } catch (Exception ex) {
            ex.printStackTrace();
            reply(x, 500, null, "");
        }
    }

    private static void reply(HttpExchange x, int code, Object out, String path) throws IOException {
        byte[] bytes;
        String type;
        if (out == null) {
            bytes = new byte[0];
            type = null;
        } else if (out instanceof byte[]) {
            bytes = (byte[]) out;
            type = fileType(path);
        } else if (out instanceof String && ((String) out).startsWith("<")) {
            bytes = ((String) out).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            bytes = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = x.getResponseBody()) {
                os.write(bytes);
            }
        }
        x.close();
    }

    private static String fileType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }
}
