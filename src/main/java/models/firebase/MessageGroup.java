/*
 * Plain bean for the Firebase Realtime Database. The no-argument constructor and getter/setter
 * pairs let the database fill it when reading. The full constructor builds an outgoing message
 * whose toMap is what gets written.
 */
package models.firebase;

import java.util.HashMap;
import java.util.Map;

/**
 * One chat message as stored under messages/{chatId}/{pushKey}. toMap uses the field names as
 * keys, so getValue(MessageGroup.class) reads back what toMap wrote; "time" (seconds) is the
 * ordering key.
 */
public class MessageGroup {

    private long time;
    private String date;
    private int from;
    private String message;
    /**
     * Following the chat bubble's rule, 0 means plain text, and any other value is a shared
     * publication previewed by contentText.
     */
    private int contentId;
    private String contentText;

    /**
     * The Firebase data mapper needs a no-argument constructor to build the object in getValue.
     */
    public MessageGroup() {
    }

    public MessageGroup(long time, String date, int from, String message, int contentId, String contentText) {
        this.time = time;
        this.date = date;
        this.from = from;
        this.message = message;
        this.contentId = contentId;
        this.contentText = contentText;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Builds a new map on each call, with numbers boxed; null strings go in as null values under
     * their keys.
     */
    public Map<String, Object> toMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("time", time);
        result.put("date", date);
        result.put("from", from);
        result.put("message", message);
        result.put("contentId", contentId);
        result.put("contentText", contentText);

        return result;
    }

}
