// Stands in for the app's backend REST server: FAQ list and questions, and the followed users the
// new-message screen lists.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class ChatFaq {

    public static void register() {
        Backend.route("api/FaqAPI/GetFAQS/1", ChatFaq::getFaqs);
        Backend.route("api/FaqAPI/SendMailFaq", ChatFaq::sendMailFaq);
        Backend.route("api/UsersAPI/GetUserFollow", ChatFaq::getUserFollow);
    }

    /** GET api/FaqAPI/GetFAQS/1 -> {"Result", "ArrayFAQ": [{"Id", "Question", "Answer"}]}. */
    static Object getFaqs(Call c) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", true);
        o.add("ArrayFAQ", Data.list("Faqs"));
        return o;
    }

    /** POST api/FaqAPI/SendMailFaq, body {"UserId", "Question"}: keeps the question -> {"Result"}. */
    static Object sendMailFaq(Call c) {
        int user = c.num("UserId", -1);
        String question = c.str("Question");
        boolean ok = Data.user(user) != null && question != null && !question.trim().isEmpty();
        if (ok) {
            JsonObject q = new JsonObject();
            q.addProperty("Id", Data.nextId("FaqQuestions", "Id"));
            q.addProperty("UserId", user);
            q.addProperty("Question", question);
            Data.add("FaqQuestions", q);
        }
        JsonObject o = new JsonObject();
        o.addProperty("Result", ok);
        return o;
    }

    /**
     * Minimal version for the new-message screen (issue 8; drop it at merge if issue 7's fuller one
     * is there). POST api/UsersAPI/GetUserFollow, body {"UserId", "PageIndex", "PageSize", ...}:
     * the users UserId follows -> {"Result", "UserArray": [{"UserId", "Picture" (Base64), "Email",
     * "Name", "IsFollow"}]}.
     */
    static Object getUserFollow(Call c) {
        int user = c.num("UserId", -1), page = c.num("PageIndex", 0), size = c.num("PageSize", 10);
        List<JsonObject> follows = Data.where("Follows", "UserId", user);
        JsonArray array = new JsonArray();
        for (int i = page * size; i < Math.min(follows.size(), (page + 1) * size); i++) {
            JsonObject u = Data.user(follows.get(i).get("UserFollowId").getAsInt());
            JsonObject row = new JsonObject();
            row.add("UserId", u.get("UserId"));
            row.addProperty("Picture", Data.picture64(u));
            row.add("Email", u.get("Email"));
            row.add("Name", u.get("Name"));
            row.addProperty("IsFollow", true);
            array.add(row);
        }
        JsonObject o = new JsonObject();
        o.addProperty("Result", true);
        o.add("UserArray", array);
        return o;
    }
}
