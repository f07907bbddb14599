package models;

import com.google.gson.annotations.SerializedName;

/**
 * Spinner item for companies; Gson element of ListCompanies "arrayCompanies". The id is boxed:
 * the "all companies" row has a null id, the prompt row -1.
 */
public class Company {

    @SerializedName("Id")
    private Integer id;

    @SerializedName("Name")
    private String name;

    public Company(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
