package models;

/**
 * One slide of the legends carousel. Built by hand from the legends JSON; followed holds the
 * "IsFollow" flag of the signed-in user towards this legend.
 */
public class SliderLegend {

    private String userId;
    private String photoUser;
    private String nameUser;
    private String date;
    private String email;
    private String city;
    private boolean followed;

    public SliderLegend(String userId, String photoUser, String nameUser, String date, String email, String city, boolean followed) {
        this.userId = userId;
        this.photoUser = photoUser;
        this.nameUser = nameUser;
        this.date = date;
        this.email = email;
        this.city = city;
        this.followed = followed;
    }

    public String getUserId() {
        return userId;
    }

    public String getPhotoUser() {
        return photoUser;
    }

    public String getNameUser() {
        return nameUser;
    }

    public String getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

}
