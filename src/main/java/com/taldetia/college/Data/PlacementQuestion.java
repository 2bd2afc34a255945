/*
 * Holds one placement question's id, text, answer, options array and source JSON text. getByJson
 * fills every field from a parsed object and returns the same instance, so a caller can write new
 * PlacementQuestion().getByJson(obj) in one expression.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ServerKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementQuestion {

    //region  JSONKeys
    private long id;
    private String questionText = "";
    /**
     * Stays -1 only until getByJson runs; a missing answer key then yields 0, because optInt
     * defaults to zero.
     */
    private int answer = -1;
    /**
     * Null when the key is missing or its value is not an array, since optJSONArray returns null
     * in both cases.
     */
    private JSONArray options;
    private String  jsonString;
    //endregion

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }

    public PlacementQuestion getByJson(JSONObject jsonObject) {
        this.id = jsonObject.optLong(ServerKeys.id.name());
        this.questionText = jsonObject.optString(ServerKeys.question_text.name());
        this.answer = jsonObject.optInt(ServerKeys.answer.name());
        this.options = jsonObject.optJSONArray(ServerKeys.options.name());
        // Keeps the whole source object as text, including keys that no field maps.
        this.jsonString = jsonObject.toString();
        return this;
    }
}
