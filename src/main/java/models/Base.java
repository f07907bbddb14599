/*
 * Gson-mapped ProgramId and ParameterId values, each starting at 1.
 */
package models;

import com.google.gson.annotations.SerializedName;

public class Base {

    @SerializedName("ProgramId")
    public int program = 1;

    @SerializedName("ParameterId")
    public int type = 1;
}
