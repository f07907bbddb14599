/*
 * Follow request body. It has no SerializedName annotations, so Gson writes the JSON keys as user,
 * id and follow.
 */
package models.social;

@SuppressWarnings("SameParameterValue")
public class FollowRequest {

    public FollowRequest(int user, int id, boolean follow) {
        this.user = user;
        this.id = id;
        this.follow = follow;
    }

    public int user;

    public int id;

    public boolean follow;

}
