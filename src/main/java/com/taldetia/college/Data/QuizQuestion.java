/*
 * Quiz question read from one JSON object: its text, the answer index, the option array, and the
 * object's full text in rawJson.
 */
package com.taldetia.college.Data;

import org.json.JSONArray;
import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class QuizQuestion {


    private String questionText = "";
    private JSONArray options;
    /**
     * The -1 default holds only before fromJson runs. optInt turns a missing answer into 0.
     */
    private int answer = -1;
    private int rank = -1;
    private String rawJson;
    private long timeLimit = -1;
    private long questionId;

    public String getQuestionText() {
        return questionText;
    }

    public int getAnswer() {
        return answer;
    }

    public JSONArray getOptions() {
        return options;
    }

    public String getRawJson() {
        return rawJson;
    }

    public QuizQuestion fromJson(JSONObject object) {
        questionId = object.optLong(ResponseField.id.name());
        questionText = object.optString(ResponseField.question_text.name());
        answer = object.optInt(ResponseField.answer.name());
        options = object.optJSONArray(ResponseField.options.name());
        // When certificateoption_set is present it replaces options. If its value is not an array,
        // options becomes null.
        if (object.has(ResponseField.certificateoption_set.name())) {
            options = object.optJSONArray(ResponseField.certificateoption_set.name());
        }
        rawJson = object.toString();
        return this;
    }
}
