/*
 * Request body for saving content, with JSON keys fixed by SerializedName. The constructors chain,
 * so every instance starts active with an empty file string, not null. The user id and then the
 * text, type and parent are layered on top of that.
 */
package models.content;

import com.google.gson.annotations.SerializedName;

public class Content {

    @SerializedName("UserId")
    public int user;

    @SerializedName("Content")
    public String content;

    @SerializedName("File")
    public String file;

    @SerializedName("ContentTypeId")
    public int type;

    @SerializedName("IsActive")
    public boolean active;

    @SerializedName("ContentParent")
    public int parent;

    public Content() {
        active = true;
        file = "";
    }

    public Content(int user) {
        this();
        this.user = user;
    }

    public Content(int user, String content, int type, int parent) {
        this(user);
        this.content = content;
        this.type = type;
        this.parent = parent;
    }

    public void setUser(int user) {
        this.user = user;
    }
}
