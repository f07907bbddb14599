package models;

/**
 * Report reason row. Built by hand from the "Id" and "Description" keys; seleted (sic) marks the
 * chosen row.
 */
public class Report {

    private int id;
    private String text;
    private boolean seleted;

    public Report(int id, String text, boolean seleted) {
        this.id = id;
        this.text = text;
        this.seleted = seleted;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean getSeleted() {
        return seleted;
    }

    public void setSeleted(boolean seleted) {
        this.seleted = seleted;
    }

}
