// Stands in for the app's backend REST server: notifications kept for users and points per account type.
package backend;

import com.google.gson.JsonObject;

import java.util.List;

public class Notifications {

    public static void register() {
        Backend.route("api/NotificationAPI/SaveUserNotification", Notifications::save);
        Backend.route("api/NotificationAPI/SetNotificationIsViewed", Notifications::viewed);
        Backend.route("api/AccountAPI/AccountSetLogPoint", Notifications::logPoint);
    }

    /**
     * POST {"UserNotificated", "UserNotificater", "Message", "IsViewed", "NotificationTypeId", "ContentId"}
     * (all strings, Singleton.SendNotification) -> {"Result", "NotificationId"}.
     */
    static Object save(Call c) {
        int to = c.num("UserNotificated", -1), from = c.num("UserNotificater", -1);
        JsonObject reply = new JsonObject();
        if (Data.user(to) == null || Data.user(from) == null) {
            reply.addProperty("Result", false);
            return reply;
        }
        JsonObject n = new JsonObject();
        n.addProperty("NotificationId", Data.nextId("Notifications", "NotificationId"));
        n.addProperty("UserNotificated", to);
        n.addProperty("UserNotificater", from);
        n.addProperty("Message", c.str("Message"));
        n.addProperty("IsViewed", Boolean.parseBoolean(c.str("IsViewed")));
        n.addProperty("NotificationTypeId", c.num("NotificationTypeId", 0));
        n.addProperty("ContentId", c.num("ContentId", 0));
        Data.add("Notifications", n);
        reply.addProperty("Result", true);
        reply.add("NotificationId", n.get("NotificationId"));
        return reply;
    }

    /** POST {"UserNotificated", "NotificationId", "IsViewed"} (strings, NotificationAdapter.SetViewed) -> {"Result"}. */
    static Object viewed(Call c) {
        List<JsonObject> found = Data.where("Notifications", "UserNotificated", c.num("UserNotificated", -1),
                "NotificationId", c.str("NotificationId"));
        for (JsonObject n : found) n.addProperty("IsViewed", Boolean.parseBoolean(c.str("IsViewed")));
        return Backend.result(!found.isEmpty());
    }

    /**
     * POST {"UserId", "AccountTypeCode"} (strings, Singleton.SaveUserPoints): the user gets the points of
     * that account type (code 5: of the challenge just finished) and the entry is logged -> {"Result"}
     * (false for an unknown user or code).
     */
    static Object logPoint(Call c) {
        JsonObject user = Data.user(c.num("UserId", -1));
        JsonObject type = Data.find("AccountTypes", "AccountTypeCode", c.num("AccountTypeCode", -1));
        JsonObject reply = Backend.result(user != null && type != null);
        if (user == null || type == null) return reply;
        int points = type.get("AccountTypeCode").getAsInt() == 5 ? Challenges.points(user.get("UserId").getAsInt()) : type.get("Points").getAsInt();
        user.addProperty("Points", user.get("Points").getAsInt() + points);
        JsonObject log = new JsonObject();
        log.add("UserId", user.get("UserId"));
        log.add("AccountTypeCode", type.get("AccountTypeCode"));
        log.addProperty("Points", points);
        Data.add("PointLogs", log);
        return reply;
    }
}
