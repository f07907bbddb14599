package models;

/**
 * Spinner item for cities. Built by hand from the "Id" and "Name" keys; id -1 is the prompt row.
 */
public class City {

    private int id;
    private String name;

    public City(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
