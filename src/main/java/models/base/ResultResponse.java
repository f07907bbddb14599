/*
 * Base reply shape: a Result flag and a Message text, extended by AnswerResponse.
 */
package models.base;

import com.google.gson.annotations.SerializedName;

public class ResultResponse {

    @SerializedName("Result")
    public boolean results;

    @SerializedName("Message")
    public String message;

}
