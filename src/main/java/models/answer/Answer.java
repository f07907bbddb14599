package models.answer;

@SuppressWarnings("unused")
public class Answer {

    /**
     * Manage answer objects
     *
     * Color: color of one item when an item was selected
     * AnswerId: Id of answer (only that identify with number)
     * StrAnswer: literal answer (text)
     * IsSelected: STATE that indicates if an item was selected or not
     * QuestionId: Id of question (only that identify with number)
     * ShowIcon: what type of icon to show
     */

    private String Color;
    private int AnswerId;
    private String StrAnswer;
    private boolean IsSelected;
    private int QuestionId;
    private int ShowIcon;

    /**
     * Arguments come in the order id, text, color, which differs from the field order. Check each
     * argument by name when calling.
     */
    public Answer(int AnswerId, String StrAnswer, String Color, boolean IsSelected, int QuestionId, int ShowIcon) {
        this.Color = Color;
        this.AnswerId = AnswerId;
        this.StrAnswer = StrAnswer;
        this.IsSelected = IsSelected;
        this.QuestionId = QuestionId;
        this.ShowIcon = ShowIcon;
    }

    /**
     * Color is the only field with a setter. Every other value is fixed by the constructor.
     */
    public String getColor() {
        return Color;
    }

    public void setColor(String color) {
        this.Color = color;
    }

    public int getAnswerId() {
        return AnswerId;
    }

    public String getStrAnswer() {
        return this.StrAnswer;
    }

}
