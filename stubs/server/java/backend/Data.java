// Stands in for the app's backend REST server: its state, in memory, seeded from seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every area of seed.json is a JSON array of objects whose keys are the JSON keys the app reads, so
 * endpoints can hand items out as they are. All methods lock Data.class; Backend also holds that
 * lock while an endpoint runs, so an endpoint may read and change items directly.
 */
public class Data {

    /** Tokens live for one day. */
    public static final long TOKEN_SECONDS = 86400;

    private static JsonObject db;
    private static final Map<String, byte[]> uploads = new HashMap<>();
    /** token -> {user id, expiry in ms}. Kept across reset(): a token is only a credential. */
    private static final Map<String, long[]> tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static {
        reset();
    }

    /** Reloads the seed and forgets uploaded files. */
    public static synchronized void reset() {
        try (Reader r = new InputStreamReader(Data.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uploads.clear();
    }

    /** The live array of an area, e.g. "Users", "Contents", "Follows". */
    public static synchronized JsonArray list(String area) {
        return db.getAsJsonArray(area);
    }

    /**
     * The items of an area matching every key/value pair, values compared as text, e.g.
     * where("Follows", "UserId", 1, "UserFollowId", 2).
     */
    public static synchronized List<JsonObject> where(String area, Object... keyValues) {
        List<JsonObject> found = new ArrayList<>();
        next:
        for (JsonElement e : list(area)) {
            JsonObject o = e.getAsJsonObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                JsonElement v = o.get((String) keyValues[i]);
                if (v == null || v.isJsonNull() || !v.getAsString().equals(String.valueOf(keyValues[i + 1]))) continue next;
            }
            found.add(o);
        }
        return found;
    }

    /** The first item of an area whose key holds id, or null. */
    public static synchronized JsonObject find(String area, String key, int id) {
        List<JsonObject> found = where(area, key, id);
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized JsonObject user(int id) {
        return find("Users", "UserId", id);
    }

    /** The "Name" of the item with that "Id" in an area (Companies, Cities), or "" when unknown. */
    public static synchronized String name(String area, int id) {
        JsonObject o = find(area, "Id", id);
        return o == null ? "" : o.get("Name").getAsString();
    }

    /** One more than the largest value of key in the area. */
    public static synchronized int nextId(String area, String key) {
        int max = 0;
        for (JsonElement e : list(area)) max = Math.max(max, e.getAsJsonObject().get(key).getAsInt());
        return max + 1;
    }

    public static synchronized JsonObject add(String area, JsonObject item) {
        list(area).add(item);
        return item;
    }

    /** The app's own token account: {"Login", "Password"}. */
    public static synchronized JsonObject app() {
        return db.getAsJsonObject("App");
    }

    /** Issues a random token for a user id (0 = the app's own account); returns it. */
    public static synchronized String issueToken(int user) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, new long[]{user, System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        return token;
    }

    /** The user id a token belongs to, or -1 when it is unknown or expired. */
    public static synchronized int tokenUser(String token) {
        long[] t = tokens.get(token);
        return t == null || t[1] < System.currentTimeMillis() ? -1 : (int) t[0];
    }

    /** Expiry time of a token in ms. */
    public static synchronized long tokenExpiry(String token) {
        return tokens.get(token)[1];
    }

    /** A file under /WebAPI/: an uploaded one, else a seeded one from files/, else null. */
    public static synchronized byte[] file(String path) {
        byte[] b = uploads.get(path);
        if (b != null) return b;
        try (InputStream in = Data.class.getResourceAsStream("files/" + path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** Keeps an uploaded file, served at /WebAPI/ + path. */
    public static synchronized void putFile(String path, byte[] bytes) {
        uploads.put(path, bytes);
    }

    /** A user's picture file as Base64 (how most replies carry pictures), or "" when there is none. */
    public static synchronized String picture64(JsonObject user) {
        byte[] b = file(user.get("Picture").getAsString());
        return b == null ? "" : Base64.getEncoder().encodeToString(b);
    }
}
