/*
 * Request body for one challenge answer: the user, challenge and answer ids, plus an
 * isLastQuestion flag.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

public class ChallengeUser {

    @SerializedName("UserId")
    public int user;

    @SerializedName("ChallengeId")
    public int challenge;

    @SerializedName("AnswerId")
    public int answer;

    @SerializedName("isLastQuestion")
    public boolean isLast;

}
