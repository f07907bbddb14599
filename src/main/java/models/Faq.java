package models;

/**
 * FAQ row. Built by hand from the "Id", "Question" and "Answer" keys; seleted (sic) marks the
 * expanded row.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class Faq {

    private String icon;
    private int id;
    private String question;
    private String answer;
    private boolean seleted;

    public Faq(String icon, int id, String question, String answer, boolean seleted) {
        this.icon = icon;
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.seleted = seleted;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean getSeleted() {
        return seleted;
    }

    public void setSeleted(boolean seleted) {
        this.seleted = seleted;
    }

}
