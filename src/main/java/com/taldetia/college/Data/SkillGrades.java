/*
 * Holds four skill grades (speaking, writing, reading and listening), read from a JSON object by
 * parseJson, which returns the same instance so the call can be chained.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ResponseField;

import org.json.JSONObject;

public class SkillGrades {
    int speaking;
    int writing;
    int reading;
    int listening;

    public int getSpeaking() {
        return speaking;
    }

    public int getWriting() {
        return writing;
    }

    public int getReading() {
        return reading;
    }

    public int getListening() {
        return listening;
    }

    /**
     * A missing or non-numeric key gives 0 for that skill. A fresh instance also reports 0 for
     * every skill.
     */
    public SkillGrades parseJson(JSONObject object) {
        speaking =
                object.optInt(ResponseField.speaking.name());
        writing =
                object.optInt(ResponseField.writing.name());
        listening =
                object.optInt(ResponseField.listening.name());
        reading =
                object.optInt(ResponseField.reading.name());
        return this;
    }
}
