/*
 * Request body that records a user's action on a content item, with type, report and description
 * sent under the Gson keys shown.
 */
package models.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Manage objects: user activity report
 */

public class UserContent {

    @SerializedName("ContentId")
    public int content;

    @SerializedName("UserId")
    public int user;

    @SerializedName("UserShareId")
    public int shared;

    @SerializedName("UserContentTypeId")
    public int type;

    @SerializedName("ReportTypeId")
    public int report;

    @SerializedName("ReportDescription")
    public String description;

    @SerializedName("Viewed")
    public boolean viewed;

    /**
     * Leaves shared and report at 0 and viewed false; callers needing them assign the public
     * fields afterwards.
     */
    public UserContent(int user, int content, int type, String description) {
        this.user = user;
        this.content = content;
        this.type = type;
        this.description = description;
        this.viewed = false;
    }

}
