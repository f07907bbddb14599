/*
 * Holds one notification: its id, message, sender name, picture, viewed flag, type, content id,
 * time, and the ids of the sending and receiving users. toMap turns it into a string-keyed map
 * whose keys match the field names. Each constructor fills the fields it doesn't take with
 * defaults, and both start with UserFrom equal to UserNotificaterId.
 */
package models;

import java.util.HashMap;
import java.util.Map;

public class Notification {

    private String NotificationId;
    private String Message;
    private String UserName;
    private Boolean IsViewed;
    private int NotificationTypeId;
    private int ContentId;
    private long Time;
    private int UserFrom;
    private int UserTo;
    private String Picture;
    private int UserNotificaterId;
    /**
     * Takes time and recipient; Picture starts empty and UserNotificaterId copies userFrom. The
     * sender's name comes after userFrom in the parameter list.
     */
    public Notification(String notificationId, String message, Boolean isViewed, int notificationTypeId, int contentId, long time, int userFrom, String userNotificaterName, int userTo) {
        NotificationId = notificationId;
        UserName = userNotificaterName;
        Message = message;
        IsViewed = isViewed;
        NotificationTypeId = notificationTypeId;
        ContentId = contentId;
        Time = time;
        UserFrom =userFrom;
        UserTo = userTo;
        Picture="";
        UserNotificaterId =userFrom;
    }
    /**
     * Takes a picture but no time or recipient, so Time and UserTo start at 0 and UserFrom copies
     * userNotificaterId.
     */
    public Notification(String notificationId, String message, int userNotificaterId, String userNotificaterName, String picture, Boolean isViewed, int contentId, int notificationTypeId) {
        NotificationId =notificationId;
        Message = message;
        UserNotificaterId = userNotificaterId;
        UserName= userNotificaterName;
        Picture = picture;
        IsViewed = isViewed;
        ContentId = contentId;
        NotificationTypeId = notificationTypeId;
        Time=0;
        UserTo=0;
        UserFrom=UserNotificaterId;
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

    public void setUserName(String userNotificaterName) {
        UserName = userNotificaterName;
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
        return Time;
    }

    public void setTime(long time) {
        Time = time;
    }

    public int getUserFrom() {
        return UserFrom;
    }

    /**
     * Each setter changes only its own field, so after setUserFrom or setUserNotificaterId the two
     * sender ids can differ.
     */
    public void setUserFrom(int userFrom) {
        UserFrom = userFrom;
    }

    public int getUserTo() {
        return UserTo;
    }

    public void setUserTo(int userTo) {
        UserTo = userTo;
    }

    /**
     * Builds a new map on each call; ints and the long are boxed, and IsViewed goes in as given,
     * null included.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("NotificationId", NotificationId);
        result.put("UserName", UserName);
        result.put("Message", Message);
        result.put("IsViewed", IsViewed);
        result.put("NotificationTypeId", NotificationTypeId);
        result.put("ContentId", ContentId);
        result.put("Time", Time);
        result.put("UserFrom", UserFrom);
        result.put("UserTo", UserTo);
        result.put("Picture", Picture);
        result.put("UserNotificaterId", UserNotificaterId);
        return result;
    }

    /**
     * Leaves out Picture and puts ContentId in quotes even though it is an int.
     */
    @Override
    public String toString() {
        return "Notification{" +
                "NotificationId='" + NotificationId + '\'' +
                ", UserName='" + UserName + '\'' +
                ", Message='" + Message + '\'' +
                ", IsViewed=" + IsViewed +
                ", NotificationTypeId=" + NotificationTypeId +
                ", ContentId='" + ContentId + '\'' +
                ", Time=" + Time +
                ", UserFrom=" + UserFrom +
                ", UserTo=" + UserTo +
                ", UserNotificaterId=" + UserNotificaterId +
                '}';
    }
}
