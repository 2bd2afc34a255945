/*
 * Id and name pair, set directly or read from JSON.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ResponseField;

import org.json.JSONObject;

public class NamedItem {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * An absent id gives 0 and an absent name gives an empty string. Returns this for chaining.
     */
    public NamedItem fromJson(JSONObject object) {
        id = object.optLong(ResponseField.id.name());
        name = object.optString(ResponseField.name.name());
        return this;
    }
}
