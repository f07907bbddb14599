package models.chat;

/**
 * The open conversation: Firebase chat key (null or empty until the first message), signed-in
 * user (from), other user (to) and the other user's name.
 */
public class ChatSettings {

    private String id;
    private int from;
    private int to;
    private String name;

    public ChatSettings(String id, int from, int to, String name) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public String getName() {
        return name;
    }

}
