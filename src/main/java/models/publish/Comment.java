package models.publish;

import com.google.gson.annotations.SerializedName;

/**
 * Manage objects (gson): one comment of a publication (element of Publish "ListComment").
 * picture is the author's Base64 photo, or "" for the default one.
 */
public class Comment {

    @SerializedName("Picture")
    private String picture;

    @SerializedName("FullName")
    private String user;

    @SerializedName("StrComment")
    private String comment;

    public Comment(String picture, String fullName, String strComment) {
        this.picture = picture;
        this.user = fullName;
        this.comment = strComment;
    }

    public String getPicture() {
        return picture;
    }

    public String getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

}
