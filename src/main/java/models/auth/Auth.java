/*
 * Holds the credentials, client IP, user type and program that are sent as JSON under the given
 * keys. With a Gson built to honour @Expose, deserialize = false makes every field outbound only.
 * The three-argument constructor sets type and program to 1.
 */
package models.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Manage objects (gson): authentication
 */

public class Auth {

    @SerializedName("userName")
    @Expose(deserialize = false)
    public String user;

    @SerializedName("password")
    @Expose(deserialize = false)
    public String password;

    @SerializedName("ipAddress")
    @Expose(deserialize = false)
    public String ip;

    @SerializedName("userTypeId")
    @Expose(deserialize = false)
    public int type;

    @SerializedName("programId")
    @Expose(deserialize = false)
    public int program;

    public Auth(String user, String password, String ip, int type, int program) {
        // Chains to the three-argument form, then overwrites its default of 1 for type and
        // program.
        this(user, password, ip);
        this.type = type;
        this.program = program;
    }

    public Auth(String user, String password, String ip) {
        this.user = user;
        this.password = password;
        this.ip = ip;
        this.type = 1;
        this.program = 1;
    }

}
