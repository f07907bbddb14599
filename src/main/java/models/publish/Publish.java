/*
 * One published item in the publish reply, filled by Gson from the server's keys. It mixes comment
 * and like counts with challenge title, description and points.
 */
package models.publish;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class Publish {

    @SerializedName("CountComment")
    public int count;

    @SerializedName("strContent")
    public String content;

    @SerializedName("CountLike")
    public int likes;

    @SerializedName("IsParticipated")
    public boolean participated;

    /**
     * liked is a boxed Boolean, so a missing IsLike key leaves it null, unlike participated, which
     * defaults to false.
     */
    @SerializedName("IsLike")
    public Boolean liked;

    @SerializedName("Event_Type")
    public int type;

    @SerializedName("ChallengePoint")
    public int points;

    @SerializedName("ContentTypeId")
    public int contentType;

    @SerializedName("ChallengeTitle")
    public String title;

    @SerializedName("ChallengeDescription")
    public String description;

    @SerializedName("ListComment")
    public List<Comment> comments;

    @SerializedName("FilePath")
    public String url;

    @SerializedName("Picture")
    public String picture;

    /**
     * A zero value, including an absent ChallengePoint, reports 3. For example, 5 returns 5 and 0
     * returns 3. Negative values pass through unchanged.
     */
    public int getPoints() {
        return points != 0 ? points : 3;
    }
}
