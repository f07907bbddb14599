package models;

/**
 * One conversation of the message list: the chat key, the other user's id, name and photo
 * (Base64 or a "SocialContent/ImageProfile..." path) and the last message text.
 */
public class Message {

    private String key;
    private int id;
    private String nameUser;
    private String photoUser;
    private String message;

    public Message(String key, int id, String nameUser, String photoUser, String message) {
        this.key = key;
        this.id = id;
        this.nameUser = nameUser;
        this.photoUser = photoUser;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public String getNameUser() {
        return nameUser;
    }

    public String getPhotoUser() {
        return photoUser;
    }

    public String getMessage() {
        return message;
    }

}
