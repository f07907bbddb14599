package models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import models.answer.Answer;

/**
 * Manage objects (gson): one question of a challenge (element of Challenge "ArrayQuestion").
 * selected is client state: true once the user answered it.
 */
@SuppressWarnings("unused")
public class Question {

    @SerializedName("QuestionId")
    private int id;

    @SerializedName("StrQuestion")
    private String question;

    @SerializedName("ArrayAnswer")
    private List<Answer> answers;

    private transient boolean selected;

    public String getQuestion() {
        return question;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
