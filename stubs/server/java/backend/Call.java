// Stands in for the app's backend REST server: one request as the endpoints see it.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Call {

    /** One part of a multipart/form-data body. */
    public static class Part {
        public final String name, filename;
        public final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** method: "GET", "POST"...; path: after "/WebAPI/" without trailing slashes; rest: after a "*" route's prefix. */
    public final String method, path, rest;
    public final Map<String, String> query;
    public final Headers headers;
    public final byte[] raw;
    private final int user;

    Call(HttpExchange x, String path, String rest) throws IOException {
        this.method = x.getRequestMethod();
        this.path = path;
        this.rest = rest;
        this.headers = x.getRequestHeaders();
        this.query = decode(x.getRequestURI().getRawQuery());
        try (InputStream in = x.getRequestBody()) {
            this.raw = in.readAllBytes();
        }
        String auth = headers.getFirst("Authorization");
        String[] parts = auth == null ? new String[0] : auth.trim().split("\\s+", 2);
        this.user = parts.length == 2 && parts[0].equalsIgnoreCase("bearer") ? Data.tokenUser(parts[1].trim()) : -1;
    }

    /** The user id the bearer token belongs to (0 for the app's own account), or -1 without a valid token. */
    public int user() {
        return user;
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    /** The body parsed as JSON; JsonNull when there is no body. */
    public JsonElement body() {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** The body as a JSON object; empty when there is no body. */
    public JsonObject json() {
        JsonElement b = body();
        return b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
    }

    /** A JSON body field as text (the app sends numbers as strings or numbers); null when absent or JSON null. */
    public String str(String key) {
        JsonElement e = json().get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A JSON body field as a number; def when absent, empty, "null" or not a number. */
    public int num(String key, int def) {
        try {
            return Integer.parseInt(str(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The body as application/x-www-form-urlencoded fields. */
    public Map<String, String> form() {
        return decode(new String(raw, StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body, by part name. */
    public Map<String, Part> parts() {
        Map<String, Part> map = new HashMap<>();
        String type = header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return map;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps bytes to chars one to one, so binary parts survive the round trip.
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String chunk : body.split(Pattern.quote(boundary))) {
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = chunk.substring(0, h);
            String data = chunk.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher n = NAME.matcher(head), f = FILENAME.matcher(head);
            if (!n.find()) continue;
            map.put(n.group(1), new Part(n.group(1), f.find() ? f.group(1) : null, data.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return map;
    }

    private static Map<String, String> decode(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The page of a list that PageIndex (0-based) and PageSize ask for; size when PageSize is missing or below 1. */
    public <T> List<T> page(List<T> all, int size) {
        int length = num("PageSize", size);
        if (length < 1) length = size;
        int from = Math.max(0, num("PageIndex", 0)) * length;
        return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + length));
    }
}
