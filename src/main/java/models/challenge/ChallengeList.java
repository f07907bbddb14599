/*
 * Reply listing challenges; each arrayContent entry is read as a Wall post.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Manage: list of available challenges
 */
public class ChallengeList {

    @SerializedName("Result")
    public boolean results;

    @SerializedName("arrayContent")
    public List<Wall> challenges;

}
