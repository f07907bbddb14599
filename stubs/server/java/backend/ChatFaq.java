// Stands in for the app's backend REST server: FAQ list and questions.
package backend;

import com.google.gson.JsonObject;


public class ChatFaq {

    public static void register() {
        Backend.route("api/FaqAPI/GetFAQS/1", ChatFaq::getFaqs);
        Backend.route("api/FaqAPI/SendMailFaq", ChatFaq::sendMailFaq);
    }

    /** GET api/FaqAPI/GetFAQS/1 -> {"Result", "ArrayFAQ": [{"Id", "Question", "Answer"}]}. */
    static Object getFaqs(Call c) {
        JsonObject o = Backend.result(true);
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
        JsonObject o = Backend.result(ok);
        return o;
    }
}
