/*
 * Gson shape holding only the PointsObtained value from a reply.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

public class ChallengePoints {

    @SerializedName("PointsObtained")
    public int points;

}
