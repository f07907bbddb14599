package models.award;

import com.google.gson.annotations.SerializedName;

/**
 * Manage objects (gson): one award (element of AwardList "ArrayAwards" and of User "awards").
 * NameUser, PointUser, PictureUser (Base64) and Company describe the signed-in user who redeems.
 * Image is a URL loaded with Glide.
 */
public class Award {

    @SerializedName("AwardId")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String description;

    @SerializedName("Points")
    private int point;

    @SerializedName("Image")
    private String image;

    @SerializedName("Company")
    private String company;

    @SerializedName("NameUser")
    private String nameUser;

    @SerializedName("PointUser")
    private int pointUser;

    @SerializedName("PictureUser")
    private String pictureUser;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPoint() {
        return point;
    }

    public String getImage() {
        return image;
    }

    public String getCompany() {
        return company;
    }

    public String getNameUser() {
        return nameUser;
    }

    public int getPointUser() {
        return pointUser;
    }

    public String getPictureUser() {
        return pictureUser;
    }

}
