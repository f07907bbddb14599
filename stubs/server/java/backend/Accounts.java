// Stands in for the app's backend REST server: tokens, login and user profiles.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class Accounts {

    public static void register() {
        Backend.route("token", Accounts::token);
        Backend.route("api/UsersAPI/Login", Accounts::login);
        Backend.route("api/UsersAPI/GetUser", Accounts::getUser);
    }

    /** POST token, form grant_type=password, username, password (as models.auth.Token reads it). */
    static Object token(Call c) throws Backend.Status {
        Map<String, String> f = c.form();
        if (!"password".equals(f.get("grant_type"))) throw new Backend.Status(400, error("unsupported_grant_type"));
        int user = owner(f.get("username"), f.get("password"));
        if (user < 0) throw new Backend.Status(400, error("invalid_grant"));

        String token = Data.issueToken(user);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", Data.TOKEN_SECONDS);
        o.addProperty("userName", f.get("username"));
        o.addProperty(".issued", format.format(new Date()));
        o.addProperty(".expires", format.format(new Date(Data.tokenExpiry(token))));
        return o;
    }

    /** The user a token credential pair belongs to: the app account (0), a guid/dni or a login/password pair; -1 if none. */
    static int owner(String username, String password) {
        if (username == null || password == null) return -1;
        JsonObject app = Data.app();
        if (username.equals(app.get("Login").getAsString()) && password.equals(app.get("Password").getAsString())) return 0;
        for (JsonElement e : Data.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (username.equals(u.get("Guid").getAsString()) && password.equals(u.get("Dni").getAsString())
                    || username.equalsIgnoreCase(u.get("Login").getAsString()) && password.equals(u.get("Password").getAsString()))
                return u.get("UserId").getAsInt();
        }
        return -1;
    }

    /** POST api/UsersAPI/Login, body models.auth.Auth: {"userName","password",...} -> {"Result","User"}. */
    static Object login(Call c) {
        String login = c.str("userName"), password = c.str("password");
        JsonObject reply = new JsonObject();
        for (JsonElement e : Data.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("Login").getAsString().equalsIgnoreCase(login) && u.get("Password").getAsString().equals(password)) {
                // The picture stays a path under /WebAPI/ here: LoginActivity downloads it.
                JsonObject user = profile(u);
                user.add("Guid", u.get("Guid"));
                user.add("Dni", u.get("Dni"));
                reply.addProperty("Result", true);
                reply.add("User", user);
                return reply;
            }
        }
        reply.addProperty("Result", false);
        reply.add("User", null);
        return reply;
    }

    /**
     * POST api/UsersAPI/GetUser (and GetUser/), body {"UserId", "Width"} as strings (Volley) or
     * numbers (Retrofit UserInfo). With a "UserIdVisited" id, that user is described as UserId
     * sees it; otherwise UserId is described as the token's user sees it. Picture is Base64.
     */
    static Object getUser(Call c) {
        int id = c.num("UserId", -1), visited = c.num("UserIdVisited", -1);
        int viewer = visited > 0 ? id : c.user(), target = visited > 0 ? visited : id;
        JsonObject u = Data.user(target);
        if (u == null) {
            return Backend.result(false);
        }
        JsonObject o = profile(u);
        o.addProperty("Picture", Data.picture64(u));
        o.addProperty("IsFollow", !Data.where("Follows", "UserId", viewer, "UserFollowId", target).isEmpty());
        o.addProperty("IsVoted", !Data.where("Votes", "UserId", viewer, "UserIdVote", target).isEmpty());
        o.addProperty("CountVotes", Data.where("Votes", "UserIdVote", target).size());
        o.addProperty("CountFollowers", Data.where("Follows", "UserFollowId", target).size());
        o.addProperty("CountFollowed", Data.where("Follows", "UserId", target).size());
        return o;
    }

    /** A user as models.auth.User reads it, with company and city names; without credentials. */
    static JsonObject profile(JsonObject u) {
        JsonObject o = Backend.result(true);
        for (String key : new String[]{"UserId", "Name", "Email", "Picture", "Summary", "CompanyId", "CityId", "Points", "role", "domainId"})
            o.add(key, u.get(key));
        o.addProperty("Company", Data.name("Companies", u.get("CompanyId").getAsInt()));
        o.addProperty("City", Data.name("Cities", u.get("CityId").getAsInt()));
        return o;
    }

    static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }
}
