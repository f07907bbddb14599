/*
 * Paged social query body. Each constructor calls the next shorter one, so any field not passed
 * keeps its Java default: 0 for size, height and width, and null for query.
 */
package models.social;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class SocialRequest {

    @SerializedName("UserId")
    public int user;

    @SerializedName("PageIndex")
    public int index;

    @SerializedName("PageSize")
    public int size;

    @SerializedName("SearchQuery")
    public String query;

    @SerializedName("Height")
    public int height;

    @SerializedName("Width")
    public int width;

    public SocialRequest(int user, int index) {
        this.user = user;
        this.index = index;
    }

    public SocialRequest(int user, int index, int size) {
        this(user, index);
        this.size = size;
    }

    /**
     * A null query is left out of the JSON, since Gson skips null fields unless it is told to
     * serialize them.
     */
    public SocialRequest(int user, int index, int size, String query) {
        this(user, index, size);
        this.query = query;
    }

    /**
     * For example, (3, 0, 20, "ab", 150, 150) sends page 0 with 20 entries for user 3, searching
     * "ab" at 150 by 150.
     */
    public SocialRequest(int user, int index, int size, String query, int height, int width) {
        this(user, index, size, query);
        this.height = height;
        this.width = width;
    }
}
