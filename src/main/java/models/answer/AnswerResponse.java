package models.answer;

import com.google.gson.annotations.SerializedName;

import models.base.ResultResponse;

/**
 * Manage objects (gson): validate if an answer is correct
 */

public class AnswerResponse extends ResultResponse {

    /**
     * The server sends "IsCorrect". Result and Message come from ResultResponse.
     */
    @SerializedName("IsCorrect")
    public boolean correct;

}
