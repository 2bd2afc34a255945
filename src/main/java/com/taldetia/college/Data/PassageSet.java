/*
 * Passage with its text, type, image and audio references and a list of multiple-choice questions,
 * built by parse from a JSON response string. parse builds a PassageQuestion from each entry of
 * certificatequestion_set. For each question it builds OptionChoice objects from that entry's
 * certificateoption_set. Both helper types are inner classes created inside parse, so each one
 * belongs to the PassageSet that parsed it.
 */
package com.taldetia.college.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class PassageSet {

    private String type;
    private String passage;
    private String image;
    private String audio;
    /**
     * Starts empty, so getQuestions never returns null. parse replaces it only when the question
     * array exists.
     */
    private List<PassageQuestion> questions = new ArrayList<>();
    private long passageId;

    public String getType() {
        return type;
    }

    public String getPassage() {
        return passage;
    }

    public String getImage() {
        return image;
    }

    public String getAudio() {
        return audio;
    }

    public List<PassageQuestion> getQuestions() {
        return questions;
    }


    public PassageSet parse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            passageId = object.optLong(ResponseField.id.name());
            passage = object.optString(ResponseField.passage.name());
            type = object.optString(ResponseField.type.name());
            image = object.optString(ResponseField.image.name());
            audio = object.optString(ResponseField.audio.name());
            JSONArray questionsArray = object.optJSONArray(ResponseField.certificatequestion_set.name());
            if (questionsArray != null) {
                // A new list is assigned rather than cleared, so a list already returned by
                // getQuestions keeps its old contents after a second parse.
                questions = new ArrayList<>();
                for (int i = 0; i < questionsArray.length(); i++) {
                    JSONObject questionObject = questionsArray.optJSONObject(i);
                    PassageQuestion passageQuestion = new PassageQuestion();
                    passageQuestion.setId(questionObject.optLong(ResponseField.id.name()));
                    passageQuestion.setQuestionText(questionObject.optString(ResponseField.question_text.name()));
                    JSONArray optionsArray = questionObject.optJSONArray(ResponseField.certificateoption_set.name());
                    // Without an options array, the question keeps its own initially empty options
                    // list.
                    if (optionsArray != null) {
                        List<OptionChoice> choices = new ArrayList<>();
                        for (int j = 0; j < optionsArray.length(); j++) {
                            JSONObject optionObject = optionsArray.optJSONObject(j);
                            OptionChoice choice = new OptionChoice();
                            choice.fromJson(optionObject);
                            choices.add(choice);
                        }
                        passageQuestion.setOptions(choices);
                    }
                    questions.add(passageQuestion);
                }
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor throws here, so a malformed response leaves every
            // field unchanged.
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Inner class, so each instance needs an enclosing PassageSet. answerId is not read from JSON
     * and stays -1 (unanswered) unless setAnswerId is called.
     */
    public class PassageQuestion {
        private long id;
        private String questionText;
        private List<OptionChoice> options = new ArrayList<>();
        private long answerId = -1;

        public long getId() {
            return id;
        }

        /**
         * Stores the caller's list reference as given.
         */
        public void setOptions(List<OptionChoice> options) {
            this.options = options;
        }

        public void setQuestionText(String questionText) {
            this.questionText = questionText;
        }

        public void setId(long id) {
            this.id = id;
        }

        public List<OptionChoice> getOptions() {
            return options;
        }

        public void setAnswerId(long answerId) {
            this.answerId = answerId;
        }

        public String getQuestionText() {
            return questionText;
        }

        public long getAnswerId() {
            return answerId;
        }
    }

    /**
     * One option of a passage question. fromJson fills the id and text from one JSON object, using
     * 0 and an empty string for missing keys, and returns this.
     */
    public class OptionChoice {
        private long optionId;
        private String text;

        /**
         * Returns optionId. It is exposed as getId and setId to match the JSON id key it is read
         * from.
         */
        public long getId() {
            return optionId;
        }

        public void setId(long id) {
            optionId = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public OptionChoice fromJson(JSONObject object) {
            setId(object.optLong(ResponseField.id.name()));
            setText(object.optString(ResponseField.text.name()));
            return this;
        }
    }
}
