/*
 * Gson target for the publish reply: the Result flag and the arrayContent list as Publish items.
 */
package models.publish;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class PublishResponse {

    @SerializedName("Result")
    public boolean results;

    @SerializedName("arrayContent")
    public List<Publish> publishs;
}
