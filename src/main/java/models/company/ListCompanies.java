/*
 * Gson maps the company-list reply onto this class: a success flag plus the array of companies.
 */
package models.company;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.Company;

public class ListCompanies {

    @SerializedName("Result")
    public boolean result;

    @SerializedName("arrayCompanies")
    public List<Company> companies;
}
