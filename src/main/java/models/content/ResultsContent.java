/*
 * Reply to saving content: a ResultResponse that also carries the saved content's id.
 */
package models.content;

import com.google.gson.annotations.SerializedName;

import models.base.ResultResponse;

public class ResultsContent extends ResultResponse {

    @SerializedName("ContentId")
    public int id;
}
