package models;

/**
 * One bar of the votes-per-company chart: company name, vote count and "#RRGGBB" color.
 */
public class VotersCompany {

    private String company;
    private int value;
    private String color;

    public VotersCompany(String company, int value, String color) {
        this.company = company;
        this.value = value;
        this.color = color;
    }

    public String getCompany() {
        return company;
    }

    public int getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

}
