/*
 * Paged body for listing social users. CompanyId is a boxed Integer, so unless it is set it stays
 * null and Gson omits it.
 */
package models.social;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class SocialUser {

    @SerializedName("PageIndex")
    public int index;

    @SerializedName("UserId")
    public int user;

    @SerializedName("CompanyId")
    public Integer company;

    @SerializedName("SearchQuery")
    public String query;

    @SerializedName("Height")
    public int height;

    @SerializedName("Width")
    public int width;

    @SerializedName("PageSize")
    public int size;

    // The defaults are a 150 by 150 size and pages of 10 entries; index and user start at 0.
    public SocialUser() {
        height = 150;
        width = 150;
        this.size = 10;
    }
}
