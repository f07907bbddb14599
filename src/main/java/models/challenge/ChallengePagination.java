/*
 * Request body asking for one page of challenges for a user; every int sent defaults to 0 unless
 * set.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

/**
 * Manage: request pagination for challenges
 */

public class ChallengePagination {

    @SerializedName("UserId")
    public int user;

    @SerializedName("TopComment")
    public int top;

    @SerializedName("PageIndex")
    public int index;

    @SerializedName("PageSize")
    public int size;

}
