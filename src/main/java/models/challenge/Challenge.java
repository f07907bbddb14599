/*
 * Gson shape of one challenge: its id, title, points and list of questions.
 */
package models.challenge;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.Question;

/**
 * Manage: details of challenge
 */
public class Challenge {

    @SerializedName("ChallengeId")
    public Integer id;

    /**
     * Gson matches this key exactly as spelled, ChallegeTitle, so it must equal the key in the
     * JSON.
     */
    @SerializedName("ChallegeTitle")
    public String title;

    @SerializedName("Points")
    public Integer points;

    @SerializedName("ArrayQuestion")
    public List<Question> questions;

}
