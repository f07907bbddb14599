// Stands in for the app's backend REST server: the wall (posts, comments, likes, saves, reports,
// shares, events) and the files users upload for their posts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Contents {

    static final String[] TYPES = {"", "Texto", "Video", "Imagen", "Evento", "Comentario"};

    public static void register() {
        Backend.route("api/ContentAPI/GetWallByUser", c -> page(c, 0));
        Backend.route("api/ContentAPI/GetAllEvents", c -> page(c, 4));
        Backend.route("api/ContentAPI/GetPublishByContentId", Contents::publish);
        Backend.route("api/ContentAPI/SaveContent", Contents::save);
        Backend.route("api/ContentAPI/SaveUserContent", Contents::userContent);
        Backend.route("api/ContentAPI/SharePublish", Contents::share);
        Backend.route("api/ContentReportTypeAPI", Contents::reportTypes);
        Backend.route("api/MultimediaAPI/PostUserImage", Contents::upload);
    }

    /**
     * POST {"UserId", "TopComment", "PageIndex" (0-based), "PageSize"}: the active posts (no comments),
     * newest first, or only the events (type 4) -> {"Result", "arrayContent"}.
     */
    static Object page(Call c, int type) {
        int viewer = c.num("UserId", -1);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : Data.list("Contents")) {
            JsonObject o = e.getAsJsonObject();
            int t = o.get("ContentTypeId").getAsInt();
            if (o.get("IsActive").getAsBoolean() && t != 5 && (type == 0 || t == type)) posts.add(0, o);
        }
        JsonArray out = new JsonArray();
        for (JsonObject post : c.page(posts, 5)) out.add(item(post, viewer, c.num("TopComment", 2)));
        JsonObject reply = Backend.result(true);
        reply.add("arrayContent", out);
        return reply;
    }

    /** POST {"UserId", "ContentId", "Top"} (Volley strings or Retrofit numbers) -> {"Result", "arrayContent": [item]}. */
    static Object publish(Call c) {
        JsonObject content = Data.find("Contents", "ContentId", c.num("ContentId", -1));
        JsonArray out = new JsonArray();
        if (content != null) out.add(item(content, c.num("UserId", -1), c.num("Top", 2)));
        JsonObject reply = Backend.result(content != null);
        reply.add("arrayContent", out);
        return reply;
    }

    /**
     * A post as the wall rows read it (models.challenge.Wall, Publish): author name and Base64 picture,
     * like state of the viewer, counts, the last top comments, and the fields of its challenge (its own
     * or its parent's).
     */
    static JsonObject item(JsonObject content, int viewer, int top) {
        int id = content.get("ContentId").getAsInt();
        JsonObject author = Data.user(content.get("UserId").getAsInt());
        JsonObject o = new JsonObject();
        for (String key : new String[]{"ContentId", "UserId", "ContentTypeId", "ContentType", "strContent", "ContentDescription",
                "FilePath", "IsActive", "Event_Type", "ContentParentId"})
            o.add(key, content.get(key));
        o.addProperty("Name", author.get("Name").getAsString());
        o.addProperty("Picture", Data.picture64(author));
        o.addProperty("IsLike", !Data.where("UserContents", "UserId", viewer, "ContentId", id, "UserContentTypeId", 1).isEmpty());
        o.addProperty("CountLike", Data.where("UserContents", "ContentId", id, "UserContentTypeId", 1).size());
        List<JsonObject> comments = Data.where("Contents", "ContentParentId", id, "ContentTypeId", 5);
        o.addProperty("CountComment", comments.size());
        JsonArray list = new JsonArray();
        for (JsonObject comment : comments.subList(Math.max(0, comments.size() - top), comments.size())) {
            JsonObject by = Data.user(comment.get("UserId").getAsInt());
            JsonObject l = new JsonObject();
            l.addProperty("Picture", Data.picture64(by));
            l.addProperty("FullName", by.get("Name").getAsString());
            l.add("StrComment", comment.get("strContent"));
            list.add(l);
        }
        o.add("ListComment", list);

        JsonObject parent = Data.find("Contents", "ContentId", content.get("ContentParentId").getAsInt());
        int challengeId = content.get("ChallengeId").getAsInt();
        if (challengeId == 0 && parent != null) challengeId = parent.get("ChallengeId").getAsInt();
        JsonObject ch = challengeId == 0 ? null : Data.find("Challenges", "ChallengeId", challengeId);
        o.addProperty("IsChallenge", ch != null);
        o.addProperty("ChallengeId", ch == null ? 0 : challengeId);
        o.addProperty("ChallengeTypeId", ch == null ? 0 : ch.get("ChallengeTypeId").getAsInt());
        o.addProperty("ChallengeTitle", ch == null ? "" : ch.get("ChallegeTitle").getAsString());
        o.addProperty("ChallengeDescription", ch == null ? "" : ch.get("ChallengeDescription").getAsString());
        o.addProperty("ChallengePoint", ch == null ? 0 : ch.get("Points").getAsInt());
        o.addProperty("LimitDateChallenge", ch == null ? "" : ch.get("LimitDateChallenge").getAsString());
        o.addProperty("IsParticipated", ch != null && !Data.where("Participations", "UserId", viewer, "ChallengeId", challengeId).isEmpty());
        return o;
    }

    /**
     * POST {"UserId", "Content", "File", "ContentTypeId", "IsActive", "ContentParent", "ContentDescription"}
     * (Volley strings or Retrofit models.content.Content): a new post, comment (type 5) or share
     * (ContentParent = the shared post) -> {"Result", "Message", "ContentId"}.
     */
    static Object save(Call c) {
        int user = c.num("UserId", -1), type = c.num("ContentTypeId", -1), parent = c.num("ContentParent", 0);
        JsonObject reply = new JsonObject();
        if (Data.user(user) == null || type < 1 || type > 5 || parent > 0 && Data.find("Contents", "ContentId", parent) == null) {
            reply.addProperty("Result", false);
            reply.addProperty("Message", "Datos inválidos");
            reply.addProperty("ContentId", 0);
            return reply;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ContentId", Data.nextId("Contents", "ContentId"));
        o.addProperty("UserId", user);
        o.addProperty("ContentTypeId", type);
        o.addProperty("ContentType", TYPES[type]);
        o.addProperty("strContent", c.str("Content") == null ? "" : c.str("Content"));
        o.addProperty("ContentDescription", c.str("ContentDescription") == null ? "" : c.str("ContentDescription"));
        o.addProperty("FilePath", c.str("File") == null ? "" : c.str("File"));
        o.addProperty("IsActive", !"false".equals(c.str("IsActive")));
        o.addProperty("Event_Type", 0);
        o.addProperty("ContentParentId", parent);
        o.addProperty("ChallengeId", 0);
        Data.add("Contents", o);
        reply.addProperty("Result", true);
        reply.addProperty("Message", "");
        reply.add("ContentId", o.get("ContentId"));
        return reply;
    }

    /**
     * POST {"UserId", "ContentId", "UserContentTypeId", "ReportTypeId", "ReportDescription", ...}:
     * type 1 toggles the user's like, 2 saves the post, 3 reports it (a known reason; reason 12 needs
     * a text) -> {"Result", "Message"}.
     */
    static Object userContent(Call c) {
        int user = c.num("UserId", -1), content = c.num("ContentId", -1), type = c.num("UserContentTypeId", -1);
        int reason = c.num("ReportTypeId", 0);
        String text = c.str("ReportDescription") == null ? "" : c.str("ReportDescription").trim();
        List<JsonObject> mine = Data.where("UserContents", "UserId", user, "ContentId", content, "UserContentTypeId", type);
        boolean ok = Data.user(user) != null && Data.find("Contents", "ContentId", content) != null
                && (type == 1 || type == 2 || type == 3 && Data.find("ContentReportTypes", "Id", reason) != null && (reason != 12 || !text.isEmpty()));
        if (ok && type == 1 && !mine.isEmpty()) {
            Data.list("UserContents").remove(mine.get(0));
        } else if (ok && (type != 2 || mine.isEmpty())) {
            JsonObject o = new JsonObject();
            o.addProperty("UserId", user);
            o.addProperty("ContentId", content);
            o.addProperty("UserContentTypeId", type);
            o.addProperty("ReportTypeId", type == 3 ? reason : 0);
            o.addProperty("ReportDescription", type == 3 ? text : "");
            Data.add("UserContents", o);
        }
        JsonObject reply = Backend.result(ok);
        reply.addProperty("Message", ok ? "" : "No se pudo guardar");
        return reply;
    }

    /**
     * POST {"UserId", "ContentId" (the new share), "UserShareId", "UserContentTypeId"}: records the share
     * -> {"Result"} plus "ContentId" when the content is a wall post (not a comment).
     */
    static Object share(Call c) {
        int user = c.num("UserId", -1);
        JsonObject content = Data.find("Contents", "ContentId", c.num("ContentId", -1));
        JsonObject reply = Backend.result(content != null && Data.user(user) != null);
        if (content == null || Data.user(user) == null) return reply;
        JsonObject o = new JsonObject();
        o.addProperty("UserId", user);
        o.add("ContentId", content.get("ContentId"));
        Data.add("Shares", o);
        if (content.get("ContentTypeId").getAsInt() != 5) reply.add("ContentId", content.get("ContentId"));
        return reply;
    }

    /** GET -> {"Result", "arrayContentReportType": [{"Id", "Description"}]}. */
    static Object reportTypes(Call c) {
        JsonObject reply = Backend.result(true);
        reply.add("arrayContentReportType", Data.list("ContentReportTypes"));
        return reply;
    }

    /**
     * Multipart, one part "file" with its file name: kept and served under /WebAPI/ ->
     * {"Result", "Message": the file's URL} (models.base.ResultResponse).
     */
    static Object upload(Call c) {
        Call.Part part = c.parts().get("file");
        JsonObject reply = Backend.result(part != null);
        reply.addProperty("Message", "");
        if (part == null) return reply;
        String name = part.filename == null ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "SocialContent/Wall/" + System.currentTimeMillis() + "_" + name;
        Data.putFile(path, part.bytes);
        reply.addProperty("Message", "https://wall.example/WebAPI/" + path);
        return reply;
    }
}
