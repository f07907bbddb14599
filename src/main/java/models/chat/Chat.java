package models.chat;

/**
 * One bubble of a chat: type 1 is a message of the signed-in user, 0 of the other user. A
 * contentId other than 0 marks a shared publication with contentText as its preview.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class Chat {

    private String chatId;
    private int type;
    private int from_user;
    private String photoUser;
    private String name;
    private String textMessage;
    private int contentId;
    private String contentText;

    public Chat(String chatId, int type, int fromUser, String photoUser, String name, String textMessage, int contentId, String contentText) {
        this.chatId = chatId;
        this.type = type;
        this.from_user = fromUser;
        this.photoUser = photoUser;
        this.name = name;
        this.textMessage = textMessage;
        this.contentId = contentId;
        this.contentText = contentText;
    }

    public int getType() {
        return type;
    }

    public int getFrom_user() {
        return from_user;
    }

    public String getPhotoUser() {
        return photoUser;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public int getContentId() {
        return contentId;
    }

    public String getContentText() {
        return contentText;
    }

}
