/*
 * Request body naming a user, with Width defaulting to 150.
 */
package models.auth;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

    @SerializedName("UserId")
    public int user;

    @SerializedName("Width")
    public int width = 150;

    public UserInfo() {

    }

    /**
     * Width keeps its initial value of 150, since only user is overwritten.
     */
    public UserInfo(int user) {
        this();
        this.user = user;
    }

}
