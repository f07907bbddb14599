/*
 * Plain notification record with getters, setters, a key-value view and a readable string. It can
 * be built empty and filled through setters, or filled at once by the full constructor. toMap
 * copies every field into a new map under fixed string keys, so the keys do not depend on the
 * accessor names.
 */
package models.firebase;

import java.util.HashMap;
import java.util.Map;

public class NotificationGroup {

    private String NotificationId;
    private String UserName;
    private String Message;
    /**
     * toMap writes this under the key IsViewed, while its accessor pair is named getViewed and
     * setViewed.
     */
    private Boolean IsViewed;
    private int NotificationTypeId;
    private int ContentId;
    private long time;
    private int userFrom;
    private int userTo;
    private String Picture;
    /**
     * The full constructor sets this to userFrom; setUserNotificaterId can change it later.
     */
    private int UserNotificaterId;


    public NotificationGroup() {
    }

    /**
     * The parameter order differs from the field order: userName comes after userFrom, so callers
     * must match this signature exactly. Picture starts as an empty string rather than null, so
     * toMap and toString emit "" for it.
     */
    public NotificationGroup(String notificationId, String message, Boolean isViewed, int NotificationTypeId,
                             int contentId, long time, int userFrom, String userName, int userTo) {
        NotificationId = notificationId;
        UserName = userName;
        Message = message;
        IsViewed = isViewed;
        this.NotificationTypeId = NotificationTypeId;
        ContentId = contentId;
        this.time = time;
        this.userFrom = userFrom;
        this.userTo = userTo;
        Picture = "";
        UserNotificaterId = userFrom;
    }

    public String getNotificationId() {
        return NotificationId;
    }

    public void setNotificationId(String notificationId) {
        NotificationId = notificationId;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public int getUserNotificaterId() {
        return UserNotificaterId;
    }

    public void setUserNotificaterId(int userNotificaterId) {
        UserNotificaterId = userNotificaterId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getPicture() {
        return Picture;
    }

    public void setPicture(String picture) {
        Picture = picture;
    }

    public Boolean getViewed() {
        return IsViewed;
    }

    public void setViewed(Boolean viewed) {
        IsViewed = viewed;
    }

    public int getContentId() {
        return ContentId;
    }

    public void setContentId(int contentId) {
        ContentId = contentId;
    }

    public int getNotificationTypeId() {
        return NotificationTypeId;
    }

    public void setNotificationTypeId(int notificationTypeId) {
        NotificationTypeId = notificationTypeId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(int userFrom) {
        this.userFrom = userFrom;
    }

    public int getUserTo() {
        return userTo;
    }

    public void setUserTo(int userTo) {
        this.userTo = userTo;
    }

    /**
     * Builds a fresh HashMap on each call with all eleven fields. Primitive fields are boxed, for
     * example time as a Long. Fields left null by the empty constructor are stored as null values,
     * which HashMap permits.
     */
    public Map<String, Object> toMap() {

        HashMap<String, Object> result = new HashMap<>();
        result.put("NotificationId", NotificationId);
        result.put("UserName", UserName);
        result.put("Message", Message);
        result.put("IsViewed", IsViewed);
        result.put("NotificationTypeId", NotificationTypeId);
        result.put("ContentId", ContentId);
        result.put("time", time);
        result.put("userFrom", userFrom);
        result.put("userTo", userTo);
        result.put("Picture", Picture);
        result.put("UserNotificaterId", UserNotificaterId);

        return result;
    }

    /**
     * The label reads Notification. ContentId is wrapped in quotes even though it is an int, while
     * Picture is printed without quotes.
     */
    @Override
    public String toString() {

        return
                "Notification{" +
                        "NotificationId='" + NotificationId + '\'' +
                        ", UserName='" + UserName + '\'' +
                        ", Message='" + Message + '\'' +
                        ", IsViewed=" + IsViewed +
                        ", NotificationTypeId=" + NotificationTypeId +
                        ", ContentId='" + ContentId + '\'' +
                        ", time=" + time +
                        ", userFrom=" + userFrom +
                        ", userTo=" + userTo +
                        ", Picture=" + Picture +
                        ", UserNotificaterId=" + UserNotificaterId +
                        '}';

    }

}
