/*
 * Vocabulary entry with a word, its translation and an image reference, read from one JSON object
 * by fromJson.
 */
package com.taldetia.college.Data;

import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class VocabularyWord {

    private String word;
    private String translation;
    private String image;
    private String rawJson;

    public String getWord() {
        return word;
    }

    public String getTranslation() {
        return translation;
    }

    public String getImage() {
        return image;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * Missing keys give empty strings. rawJson keeps the full object text, including unmapped
     * keys. Returns this.
     */
    public VocabularyWord fromJson(JSONObject object) {
        word = object.optString(ResponseField.word.name());
        translation = object.optString(ResponseField.translation.name());
        image = object.optString(ResponseField.image.name());
        rawJson = object.toString();
        return this;
    }
}
