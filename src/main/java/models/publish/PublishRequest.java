/*
 * Request body asking for the publishes of one content id for a user, with Top capping how many
 * come back.
 */
package models.publish;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class PublishRequest {

    @SerializedName("UserId")
    public int user;

    @SerializedName("ContentId")
    public int content;

    @SerializedName("Top")
    public int limit;

    public PublishRequest(int user, int content, int limit) {
        this.user = user;
        this.content = content;
        this.limit = limit;
    }

    // Fixes Top at 100. For example, (7, 42) sends UserId 7, ContentId 42 and Top 100.
    public PublishRequest(int user, int content) {
        this(user, content, 100);
    }

    public int getUser() {
        return user;
    }

    public int getContent() {
        return content;
    }

}
