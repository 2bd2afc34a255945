/*
 * Question and answer pair read from one JSON object by fromJson, which also records the id and a
 * published flag. Missing keys give empty strings, 0 or false.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ResponseField;

import org.json.JSONObject;

public class QuestionAnswer {

    private String question;
    private String answer;
    private long questionId;
    private boolean published;


    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public QuestionAnswer fromJson(JSONObject object) {
        question = object.optString(ResponseField.question.name());
        answer = object.optString(ResponseField.answer.name());
        questionId = object.optLong(ResponseField.id.name());
        published = object.optBoolean(ResponseField.pubpublished.name());
        return this;
    }
}
