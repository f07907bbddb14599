// Stands in for the app's backend REST server: profile editing, cities, mail domains, follow lists,
// "get social" suggestions and one's liked or saved content.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class Profiles {

    /** The official account: the app pins it at the top of its lists itself. */
    static final int LEGENDS = 10;

    public static void register() {
        Backend.route("api/UsersAPI/UpdateUser", Profiles::updateUser);
        Backend.route("api/CityAPI", c -> reply("arrayCities", Data.list("Cities")));
        Backend.route("api/DomainAPI/*", c -> reply("arrayDomains", Data.list("Domains")));
        Backend.route("api/UsersAPI/GetUserFollow", c -> users(c, "UserId", "UserFollowId"));
        Backend.route("api/UsersAPI/GetUserFollowers", c -> users(c, "UserFollowId", "UserId"));
        Backend.route("api/UsersAPI/GetSocialByUser", Profiles::social);
        Backend.route("api/ContentAPI/GetMyPublish", Profiles::myPublish);
    }

    /**
     * POST UsersAPI/UpdateUser, body strings {"UserId","CityId","CompanyId","Email","Picture"}: the
     * picture (Base64, may be empty to keep the current one) is kept and served under WebAPI/.
     */
    static Object updateUser(Call c) throws Backend.Status {
        JsonObject u = Data.user(c.num("UserId", -1));
        if (u == null) throw new Backend.Status(400, Backend.result(false));
        u.addProperty("CityId", c.num("CityId", u.get("CityId").getAsInt()));
        u.addProperty("CompanyId", c.num("CompanyId", u.get("CompanyId").getAsInt()));
        String email = c.str("Email");
        if (email != null && email.contains("@")) {
            u.addProperty("Email", email);
            for (JsonObject d : Data.where("Domains", "DomainName", email.substring(email.indexOf('@'))))
                u.add("domainId", d.get("Id"));
        }
        String picture = c.str("Picture");
        if (picture != null && !picture.isEmpty()) {
            String path = "SocialContent/ImageProfile/" + u.get("UserId").getAsInt() + ".jpg";
            Data.putFile(path, Base64.getMimeDecoder().decode(picture));
            u.addProperty("Picture", path);
        }
        return Backend.result(true);
    }

    /**
     * GetUserFollow (who the user follows) and GetUserFollowers (who follows the user). The user is
     * "UserIdVisited" when it is a number, else "UserId"; IsFollow tells whether UserId follows the
     * row. Paged by PageIndex and PageSize.
     */
    static Object users(Call c, String ofKey, String listKey) {
        int caller = c.num("UserId", -1), target = c.num("UserIdVisited", caller);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject f : Data.where("Follows", ofKey, target)) {
            int id = f.get(listKey).getAsInt();
            if (id != LEGENDS && Data.user(id) != null) rows.add(row(Data.user(id), caller));
        }
        return page("UserArray", c.page(rows, 15));
    }

    /** GetSocialByUser {"UserId","PageIndex","PageSize"}: the colleagues to follow (PageSize 0 means 10). */
    static Object social(Call c) {
        int caller = c.num("UserId", -1);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : Data.list("Users")) {
            int id = e.getAsJsonObject().get("UserId").getAsInt();
            if (id != caller && id != LEGENDS) rows.add(row(e.getAsJsonObject(), caller));
        }
        return page("UserArray", c.page(rows, 10));
    }

    /** A user as the social lists read it (models.social.Followed keys). */
    static JsonObject row(JsonObject u, int viewer) {
        JsonObject o = Legends.person(u);
        o.addProperty("IsFollow", Legends.follows(viewer, u.get("UserId").getAsInt()));
        return o;
    }

    /**
     * GetMyPublish {"UserId","TopComment","UserContentTypeId" (1 liked, 2 saved),"PageIndex","PageSize"}:
     * the posts the user marked so, the latest mark first, as wall items.
     */
    static Object myPublish(Call c) {
        int user = c.num("UserId", -1), top = c.num("TopComment", 2);
        List<JsonObject> marks = Data.where("UserContents", "UserId", user, "UserContentTypeId", c.num("UserContentTypeId", 1));
        Collections.reverse(marks);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : marks) {
            JsonObject content = Data.find("Contents", "ContentId", m.get("ContentId").getAsInt());
            if (content != null && content.get("IsActive").getAsBoolean()) rows.add(Contents.item(content, user, top));
        }
        return page("arrayContent", c.page(rows, 5));
    }

    static JsonObject page(String key, List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) array.add(row);
        JsonObject o = Backend.result(true);
        o.add(key, array);
        return o;
    }

    static JsonObject reply(String key, JsonArray items) {
        JsonObject o = Backend.result(true);
        o.add(key, items.deepCopy());
        return o;
    }
}
