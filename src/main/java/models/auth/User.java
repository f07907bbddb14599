/*
 * Holds the logged-in user's profile as Gson fills it from the capitalised JSON keys, plus a
 * bitmap and an award list that nothing here assigns. role and domainId have no SerializedName and
 * carry @Expose with serialize and deserialize false. Under a Gson that honours @Expose they are
 * never read from or written to JSON, so only the constructors set them. The longer constructor
 * chains to the shorter one and then adds summary. Neither constructor sets points, result, dni or
 * guid.
 */
package models.auth;

import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.award.Award;

/**
 * Manage: principal fields of user LoggedIn
 */

public class User {

    @SerializedName("UserId")
    public int id;

    @SerializedName("Name")
    public String name;

    /**
     * Set only through the constructors; the Expose flags keep it out of JSON only when Gson is
     * configured to honour Expose.
     */
    @Expose(serialize = false, deserialize = false)
    private String role;

    @SerializedName("Company")
    public String company;

    @SerializedName("City")
    public String cityName;

    @SerializedName("Email")
    public String email;

    @SerializedName("Picture")
    public String picture;

    @SerializedName("Summary")
    public String summary;

    @SerializedName("CompanyId")
    public int companyId;

    @SerializedName("CityId")
    public int cityId;

    /**
     * Same handling as role: constructor-only, reachable through getDomainId.
     */
    @Expose(serialize = false, deserialize = false)
    private int domainId;

    @SerializedName("Points")
    public int points;

    @SerializedName("Result")
    public boolean result;

    @SerializedName("Dni")
    public String dni;

    @SerializedName("Guid")
    public String guid;

    /**
     * Kept next to the picture string; no code here assigns it, and toString leaves it out.
     */
    public Bitmap bitmap;

    /**
     * Has no SerializedName, so under Gson's default naming it maps to the key awards.
     */
    public List<Award> awards;


    /**
     * Copies the ten arguments in order; note that city goes into cityName.
     */
    public User(int userId, String name, String role, String company, String city, String email, int companyId, int cityId, int domainId, String picture) {
        this.id = userId;
        this.name = name;
        this.role = role;
        this.company = company;
        this.cityName = city;
        this.email = email;
        this.companyId = companyId;
        this.cityId = cityId;
        this.domainId = domainId;
        this.picture = picture;
    }

    /**
     * Delegates every shared argument first, so summary is the only field this form adds.
     */
    public User(int userId, String name, String role, String company, String city, String email, int companyId, int cityId, int domainId, String picture, String summary) {
        this(userId, name, role, company, city, email, companyId, cityId, domainId, picture);
        this.summary = summary;
    }

    @Override
    public String toString() {
        // Shows every profile field except points, result, dni, guid, bitmap and awards; string
        // values are quoted, so a null prints as 'null'.
        return "User{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", role='" + role + '\'' +
                ", company='" + company + '\'' +
                ", city='" + cityName + '\'' +
                ", email='" + email + '\'' +
                ", picture='" + picture + '\'' +
                ", summary='" + summary + '\'' +
                ", companyId=" + companyId +
                ", cityId=" + cityId +
                ", domainId=" + domainId +
                '}';
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Reads cityName, which JSON calls City and toString labels city.
     */
    public String getCity() {
        return cityName;
    }

    public String getEmail() {
        return email;
    }

    public String getPicture() {
        return picture;
    }

    public int getCityId() {
        return cityId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public int getDomainId() {
        return domainId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
