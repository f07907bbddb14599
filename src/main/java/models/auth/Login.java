/*
 * Gson shape of a login reply: a Result flag and the User object.
 */
package models.auth;

import com.google.gson.annotations.SerializedName;

public class Login {

    @SerializedName("Result")
    public boolean result;

    @SerializedName("User")
    public User user;

}
