package models.award;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Manage objects (gson): list of users awards
 */

public class AwardList {

    /**
     * Gson leaves this null when "ArrayAwards" is absent.
     */
    @SerializedName("ArrayAwards")
    public List<Award> awards;

    @SerializedName("Result")
    public boolean result;

}
