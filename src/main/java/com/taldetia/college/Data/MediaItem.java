/*
 * Media entry built from one JSON object by fromJson. fromJson copies the scalar fields, keeps the
 * whole object's text in rawJson and optionally reads a nested category.
 */
package com.taldetia.college.Data;

import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class MediaItem {
    private long time;
    private String type;
    private String url;
    private String description;
    private String rawJson;
    private String thumbnail;
    private String name;
    private String shareUrl;
    private long categoryId;
    private String categoryName;

    public String getCategoryName() {
        return categoryName;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Missing keys become 0 or empty strings. The category is read only when its key exists and
     * holds an object. An explicit JSON null or a non-object value leaves categoryId and
     * categoryName unchanged. Returns this for chaining.
     */
    public MediaItem fromJson(JSONObject object) {
        time = object.optLong(ResponseField.time.name());
        type = object.optString(ResponseField.type.name());
        url = object.optString(ResponseField.url.name());
        // Taken from the full input object, so it also includes keys this class does not map.
        rawJson = object.toString();
        description = object.optString(ResponseField.description.name());
        thumbnail = object.optString(ResponseField.thumbnail.name());
        name = object.optString(ResponseField.name.name());
        shareUrl = object.optString(ResponseField.share_url.name());
        if(object.has(ResponseField.category.name())) {
            JSONObject category = object.optJSONObject(ResponseField.category.name());
            if (category != null) {
                categoryId = category.optLong(ResponseField.id.name());
                categoryName = category.optString(ResponseField.name.name());
            }
        }
        return this;
    }
}
