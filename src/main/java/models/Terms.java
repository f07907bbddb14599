/*
 * Holds one name and value pair, which Gson fills from the JSON fields Name and Value.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class Terms {

    @SerializedName("Name")
    public String name;
    @SerializedName("Value")
    public String value;

}
