// Stands in for the app's backend REST server: awards and redemptions, legends, companies and their
// vote chart, the colleague list, follows and votes.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Legends {

    /** Votes a user may cast. */
    static final int MAX_VOTES = 3;

    public static void register() {
        Backend.route("api/AwardAPI/GetAllAwards", Legends::awards);
        Backend.route("api/RedemptionAPI/SaveRedemption", Legends::redeem);
        Backend.route("api/ContentAPI/GetLegendsOfTheService/*", Legends::legends);
        Backend.route("api/CompanyAPI/GetCompanies", Legends::companies);
        Backend.route("api/CompanyAPI/GetCompanyGraphicVotes", Legends::graphic);
        Backend.route("api/UsersAPI/GetAllSocialUser", Legends::socialUsers);
        Backend.route("api/UsersAPI/SaveUserFollow", Legends::follow);
        Backend.route("api/UsersAPI/GetAvailableUserVote/*", Legends::available);
        Backend.route("api/UsersAPI/SaveUserVote", Legends::vote);
        Backend.route("api/UsersAPI/GetUserVotersByUserId", Legends::voters);
    }

    /** GET: {Result, ArrayAwards}, each award with the caller's name, company, points and picture (Base64). */
    static Object awards(Call c) {
        JsonObject me = Data.user(c.user());
        JsonArray list = new JsonArray();
        for (JsonElement e : Data.list("Awards")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (me != null) {
                a.addProperty("Company", Data.name("Companies", me.get("CompanyId").getAsInt()));
                a.add("NameUser", me.get("Name"));
                a.add("PointUser", me.get("Points"));
                a.addProperty("PictureUser", Data.picture64(me));
            }
            list.add(a);
        }
        JsonObject o = Backend.result(me != null);
        o.add("ArrayAwards", list);
        return o;
    }

    /** POST {AwardId, UserId, Quantity, Address, ...}: takes Points x Quantity from the user when they suffice. */
    static Object redeem(Call c) {
        JsonObject user = Data.user(c.num("UserId", -1)), award = Data.find("Awards", "AwardId", c.num("AwardId", -1));
        int quantity = c.num("Quantity", 0);
        if (user == null || award == null || quantity <= 0) return Backend.result(false);
        int cost = award.get("Points").getAsInt() * quantity, points = user.get("Points").getAsInt();
        if (cost > points) return Backend.result(false);
        user.addProperty("Points", points - cost);
        JsonObject r = new JsonObject();
        r.addProperty("RedemptionId", Data.nextId("Redemptions", "RedemptionId"));
        r.add("AwardId", award.get("AwardId"));
        r.add("UserId", user.get("UserId"));
        r.addProperty("Quantity", quantity);
        r.addProperty("Points", cost);
        r.addProperty("Address", c.str("Address"));
        Data.add("Redemptions", r);
        return Backend.result(true);
    }

    /** GET .../{id}: {Result, ArrayLegends} as the user id sees them (IsFollow). */
    static Object legends(Call c) {
        int viewer = Integer.parseInt(c.rest.replace("/", ""));
        JsonArray list = new JsonArray();
        for (JsonElement e : Data.list("Legends")) {
            JsonObject l = e.getAsJsonObject(), u = Data.user(l.get("UserId").getAsInt());
            JsonObject o = new JsonObject();
            o.addProperty("UserId", u.get("UserId").getAsString());
            o.addProperty("Picture", Data.picture64(u));
            o.add("Name", u.get("Name"));
            o.add("Trimester", l.get("Trimester"));
            o.add("Year", l.get("Year"));
            o.add("Mail", u.get("Email"));
            o.addProperty("Company", Data.name("Companies", u.get("CompanyId").getAsInt()));
            o.addProperty("City", Data.name("Cities", u.get("CityId").getAsInt()));
            o.addProperty("IsFollow", follows(viewer, u.get("UserId").getAsInt()));
            list.add(o);
        }
        JsonObject o = Backend.result(true);
        o.add("ArrayLegends", list);
        return o;
    }

    /** GET: {Result, arrayCompanies: [{Id, Name}]}. */
    static Object companies(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Data.list("Companies")) {
            JsonObject o = new JsonObject();
            o.add("Id", e.getAsJsonObject().get("Id"));
            o.add("Name", e.getAsJsonObject().get("Name"));
            list.add(o);
        }
        JsonObject o = Backend.result(true);
        o.add("arrayCompanies", list);
        return o;
    }

    /** GET: {Result, arrayCompaniesGraphisc: [{Name, CountVotes, HexColor}]}, votes counted by the voted user's company. */
    static Object graphic(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : Data.list("Companies")) {
            JsonObject company = e.getAsJsonObject();
            int count = 0;
            for (JsonElement v : Data.list("Votes")) {
                JsonObject voted = Data.user(v.getAsJsonObject().get("UserIdVote").getAsInt());
                if (voted != null && voted.get("CompanyId").getAsInt() == company.get("Id").getAsInt()) count++;
            }
            JsonObject o = new JsonObject();
            o.add("Name", company.get("Name"));
            o.addProperty("CountVotes", count);
            o.add("HexColor", company.get("HexColor"));
            list.add(o);
        }
        JsonObject o = Backend.result(true);
        o.add("arrayCompaniesGraphisc", list);
        return o;
    }

    /**
     * POST {UserId, CompanyId (""/absent = all), SearchQuery, PageIndex, PageSize}: the other users
     * as UserId sees them. A page past the end answers Result false.
     */
    static Object socialUsers(Call c) {
        int me = c.num("UserId", c.user()), company = c.num("CompanyId", -1);
        String query = c.str("SearchQuery") == null ? "" : c.str("SearchQuery").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : Data.list("Users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("UserId").getAsInt() == me || company > 0 && u.get("CompanyId").getAsInt() != company) continue;
            if (u.get("Name").getAsString().toLowerCase().contains(query) || u.get("Email").getAsString().toLowerCase().contains(query))
                found.add(u);
        }
        JsonArray page = new JsonArray();
        for (JsonObject u : c.page(found, 10)) {
            int id = u.get("UserId").getAsInt();
            JsonObject o = person(u);
            o.addProperty("IsFollow", follows(me, id));
            o.addProperty("IsVoted", !Data.where("Votes", "UserId", me, "UserIdVote", id).isEmpty());
            o.addProperty("CountVotes", Data.where("Votes", "UserIdVote", id).size());
            page.add(o);
        }
        JsonObject o = Backend.result(page.size() > 0 || c.num("PageIndex", 0) == 0);
        o.addProperty("Message", "");
        o.add("UserArray", page);
        return o;
    }

    /** POST {UserId, UserFollowId, IsFollow} (Volley, strings) or {user, id, follow} (Retrofit FollowRequest). */
    static Object follow(Call c) {
        int me = c.num("UserId", c.num("user", -1)), other = c.num("UserFollowId", c.num("id", -1));
        String flag = c.str("IsFollow") != null ? c.str("IsFollow") : c.str("follow");
        if (Data.user(me) == null || Data.user(other) == null || me == other || flag == null) return Backend.result(false);
        List<JsonObject> old = Data.where("Follows", "UserId", me, "UserFollowId", other);
        if (Boolean.parseBoolean(flag) && old.isEmpty()) {
            JsonObject f = new JsonObject();
            f.addProperty("UserId", me);
            f.addProperty("UserFollowId", other);
            Data.add("Follows", f);
        } else if (!Boolean.parseBoolean(flag)) {
            for (JsonObject f : old) Data.list("Follows").remove(f);
        }
        JsonObject o = Backend.result(true);
        o.addProperty("Message", "");
        return o;
    }

    /** GET .../{id}: {Result: a vote is left, QuantityVotes: votes cast}. */
    static Object available(Call c) {
        int cast = Data.where("Votes", "UserId", Integer.parseInt(c.rest.replace("/", ""))).size();
        JsonObject o = Backend.result(cast < MAX_VOTES);
        o.addProperty("QuantityVotes", cast);
        return o;
    }

    /** POST {UserId, UserIdVote, Description, IsActive}: "true" casts a vote (one per user voted, at most 3), "false" withdraws it. */
    static Object vote(Call c) {
        int me = c.num("UserId", -1), other = c.num("UserIdVote", -1);
        List<JsonObject> old = Data.where("Votes", "UserId", me, "UserIdVote", other);
        if (!Boolean.parseBoolean(c.str("IsActive"))) {
            for (JsonObject v : old) Data.list("Votes").remove(v);
            return Backend.result(!old.isEmpty());
        }
        String description = c.str("Description");
        if (Data.user(me) == null || Data.user(other) == null || !old.isEmpty() || description == null || description.trim().isEmpty()
                || Data.where("Votes", "UserId", me).size() >= MAX_VOTES)
            return Backend.result(false);
        JsonObject v = new JsonObject();
        v.addProperty("UserId", me);
        v.addProperty("UserIdVote", other);
        v.addProperty("Description", description);
        Data.add("Votes", v);
        return Backend.result(true);
    }

    /** POST {UserId, PageIndex, PageSize}: {Result, ArrayUserVoters} of who voted for UserId. */
    static Object voters(Call c) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject v : Data.where("Votes", "UserIdVote", c.num("UserId", -1))) {
            JsonObject u = Data.user(v.get("UserId").getAsInt());
            if (u != null) found.add(u);
        }
        JsonArray page = new JsonArray();
        for (JsonObject u : c.page(found, 7)) page.add(person(u));
        JsonObject o = Backend.result(page.size() > 0 || c.num("PageIndex", 0) == 0);
        o.add("ArrayUserVoters", page);
        return o;
    }

    static JsonObject person(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("UserId", u.get("UserId"));
        o.addProperty("Picture", Data.picture64(u));
        o.add("Email", u.get("Email"));
        o.add("Name", u.get("Name"));
        return o;
    }

    static boolean follows(int user, int other) {
        return !Data.where("Follows", "UserId", user, "UserFollowId", other).isEmpty();
    }
}
