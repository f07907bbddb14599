// Stands in for the app's backend REST server: challenges ("retos"), trivia answers and photo/video submissions.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Challenges {

    public static void register() {
        Backend.route("api/ChallengeAPI/GetAllChallenges", Challenges::all);
        Backend.route("api/ChallengeAPI/GetChallengerByContentId", Challenges::byContent);
        Backend.route("api/ChallengeAPI/GetAnswerById/*", Challenges::answer);
        Backend.route("api/ChallengeAPI/SaveChallengeQueryByUser", Challenges::saveAnswer);
        Backend.route("api/MultimediaAPI/PostChallengeUploadFile", Challenges::upload);
        Backend.route("api/ChallengeAPI/SaveChallengeUploadFileByUser", Challenges::saveUpload);
    }

    /** POST {"UserId","TopComment","PageIndex","PageSize"} -> {"Result","arrayContent":[wall rows of challenge posts, newest first]}. */
    static Object all(Call c) {
        int user = c.num("UserId", c.user()), top = c.num("TopComment", 2);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : Data.list("Contents")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("ChallengeId").getAsInt() > 0 && o.get("ContentParentId").getAsInt() == 0) posts.add(0, o);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject post : c.page(posts, 5)) rows.add(Contents.item(post, user, top));
        JsonObject reply = Backend.result(true);
        reply.add("arrayContent", rows);
        return reply;
    }

    static boolean participated(int user, int challenge) {
        return !Data.where("Participations", "UserId", user, "ChallengeId", challenge).isEmpty();
    }

    /**
     * POST {"UserId","ContentId"} -> {"Result","ArrayChallenger":[challenge]}: what ChallengeQuestionActivity
     * reads (ChallengeId, ChallegeTitle, Points, ArrayQuestion with answers, without which one is right)
     * and what FinishChallengeActivity reads (MinimumQueryResponse, ChallengeLimitDate, ContentTypeId,
     * StrContent, FilePath).
     */
    static Object byContent(Call c) {
        JsonObject reply = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject challenge = Data.find("Challenges", "ContentId", c.num("ContentId", -1));
        if (challenge != null) {
            JsonObject content = Data.find("Contents", "ContentId", challenge.get("ContentId").getAsInt());
            JsonObject o = challenge.deepCopy();
            o.addProperty("MinimumQueryResponse", challenge.get("MinimumQueryResponse").getAsString());
            o.addProperty("ContentTypeId", content.get("ContentTypeId").getAsString());
            o.add("StrContent", content.get("strContent"));
            o.add("FilePath", content.get("FilePath"));
            for (JsonElement q : o.getAsJsonArray("ArrayQuestion"))
                for (JsonElement a : q.getAsJsonObject().getAsJsonArray("ArrayAnswer")) {
                    JsonObject answer = a.getAsJsonObject();
                    answer.remove("IsCorrect");
                    answer.addProperty("Color", "#056499");
                    answer.addProperty("IsSelected", false);
                    answer.addProperty("ShowIcon", 0);
                }
            list.add(o);
        }
        reply.addProperty("Result", challenge != null);
        reply.add("ArrayChallenger", list);
        return reply;
    }

    /** An answer of a trivia question with the ids of its challenge, or null. */
    static JsonObject findAnswer(int answerId) {
        for (JsonElement ch : Data.list("Challenges"))
            for (JsonElement q : ch.getAsJsonObject().getAsJsonArray("ArrayQuestion"))
                for (JsonElement a : q.getAsJsonObject().getAsJsonArray("ArrayAnswer"))
                    if (a.getAsJsonObject().get("AnswerId").getAsInt() == answerId) {
                        JsonObject o = a.getAsJsonObject().deepCopy();
                        o.add("ChallengeId", ch.getAsJsonObject().get("ChallengeId"));
                        return o;
                    }
        return null;
    }

    /** GET GetAnswerById/{id} -> {"Result","Message","IsCorrect"}. */
    static Object answer(Call c) {
        JsonObject answer;
        try {
            answer = findAnswer(Integer.parseInt(c.rest));
        } catch (NumberFormatException e) {
            answer = null;
        }
        JsonObject reply = Backend.result(answer != null);
        reply.addProperty("Message", answer != null ? "" : "Respuesta no encontrada");
        reply.addProperty("IsCorrect", answer != null && answer.get("IsCorrect").getAsBoolean());
        return reply;
    }

    /**
     * POST {"UserId","ChallengeId","AnswerId","isLastQuestion"}: keeps the user's first answer to each
     * question and marks the user as participating. -> {"Result","PointsObtained"}: on the last question,
     * the challenge's points when the right answers reach MinimumQueryResponse, else 0, which the
     * participation keeps for account code 5.
     */
    static Object saveAnswer(Call c) {
        int user = c.num("UserId", c.user()), challengeId = c.num("ChallengeId", -1);
        JsonObject answer = findAnswer(c.num("AnswerId", -1));
        JsonObject reply = new JsonObject();
        if (answer == null || answer.get("ChallengeId").getAsInt() != challengeId) {
            reply.addProperty("Result", false);
            reply.addProperty("PointsObtained", 0);
            return reply;
        }
        if (Data.where("ChallengeAnswers", "UserId", user, "QuestionId", answer.get("QuestionId").getAsInt()).isEmpty()) {
            JsonObject row = new JsonObject();
            row.addProperty("UserId", user);
            row.addProperty("ChallengeId", challengeId);
            row.add("QuestionId", answer.get("QuestionId"));
            row.add("AnswerId", answer.get("AnswerId"));
            row.add("IsCorrect", answer.get("IsCorrect"));
            Data.add("ChallengeAnswers", row);
        }
        if (!participated(user, challengeId)) {
            JsonObject p = new JsonObject();
            p.addProperty("UserId", user);
            p.addProperty("ChallengeId", challengeId);
            p.addProperty("FilePath", "");
            Data.add("Participations", p);
        }
        JsonObject challenge = Data.find("Challenges", "ChallengeId", challengeId);
        int right = Data.where("ChallengeAnswers", "UserId", user, "ChallengeId", challengeId, "IsCorrect", true).size();
        boolean last = "true".equals(c.str("isLastQuestion"));
        int points = last && right >= challenge.get("MinimumQueryResponse").getAsInt() ? challenge.get("Points").getAsInt() : 0;
        if (last) Data.where("Participations", "UserId", user, "ChallengeId", challengeId).get(0).addProperty("Points", points);
        reply.addProperty("Result", true);
        reply.addProperty("PointsObtained", points);
        return reply;
    }

    private static int uploads;

    /** Multipart part "file": kept and served under WebAPI/. -> {"Result","Message": its URL}. */
    static Object upload(Call c) {
        Call.Part part = c.parts().get("file");
        JsonObject reply = new JsonObject();
        if (part == null || part.bytes.length == 0) {
            reply.addProperty("Result", false);
            reply.addProperty("Message", "No se recibió ningún archivo");
            return reply;
        }
        String name = part.filename == null ? "" : part.filename;
        String path = "SocialContent/Challenges/Uploads/" + c.user() + "_" + (++uploads) + name.substring(Math.max(0, name.lastIndexOf('.')));
        Data.putFile(path, part.bytes);
        reply.addProperty("Result", true);
        reply.addProperty("Message", "https://backend.example/WebAPI/" + path);
        return reply;
    }

    /**
     * POST {"ChallengeId","UserId","FileDescription","FilePath"}: a photo/video challenge's submission,
     * which keeps the challenge's points for account code 5 -> {"Result"}.
     */
    static Object saveUpload(Call c) {
        int user = c.num("UserId", c.user()), challengeId = c.num("ChallengeId", -1);
        JsonObject challenge = Data.find("Challenges", "ChallengeId", challengeId);
        String url = c.str("FilePath");
        int at = url == null ? -1 : url.indexOf("/WebAPI/");
        boolean ok = challenge != null && challenge.get("ChallengeTypeId").getAsInt() != 3 && at >= 0 && Data.file(url.substring(at + 8)) != null;
        if (ok) {
            JsonObject p = new JsonObject();
            p.addProperty("UserId", user);
            p.addProperty("ChallengeId", challengeId);
            p.addProperty("FilePath", url);
            p.addProperty("FileDescription", c.str("FileDescription"));
            p.add("Points", challenge.get("Points"));
            Data.add("Participations", p);
        }
        return Backend.result(ok);
    }

    /** Account code 5: the points of the user's latest participation, taken once (0 when already taken). */
    static int points(int user) {
        List<JsonObject> mine = Data.where("Participations", "UserId", user);
        JsonElement points = mine.isEmpty() ? null : mine.get(mine.size() - 1).remove("Points");
        return points == null ? 0 : points.getAsInt();
    }
}
