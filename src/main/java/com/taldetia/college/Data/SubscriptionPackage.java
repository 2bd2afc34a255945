/*
 * Subscription package read from one JSON object by fromJson: identity, pricing, duration, display
 * texts and colour, flags, a deadline value and a list of feature strings. The object's text is
 * also kept in rawJson. OrderInfo and TestStatus build their nested package through this class.
 */
package com.taldetia.college.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class SubscriptionPackage {
    private long id;
    private String name;
    private String sku;
    private long price;
    private long newPrice;
    private int durationDays;
    private String image;
    private String color;
    private String type;
    private String title;
    private String subtitle;
    private String subtitle2;
    private String countDown;
    private String featurePlus;
    private String rawJson;
    /**
     * Never null: it starts empty and is rebuilt on each fromJson call.
     */
    private List<String> features = new ArrayList<>();
    private boolean mostUsed;
    private long generalDiscountDeadline;

    public long getId() {
        return id;
    }

    public long getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public long getNewPrice() {
        return newPrice;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isMostUsed() {
        return mostUsed;
    }

    /**
     * Every scalar key falls back to 0, an empty string or false when absent. For example, a
     * package without new_price reports newPrice 0 rather than reusing price.
     */
    public SubscriptionPackage fromJson(JSONObject object) {
        id = object.optLong(ResponseField.id.name());
        name = object.optString(ResponseField.name.name());
        sku = object.optString(ResponseField.sku.name());
        price = object.optLong(ResponseField.price.name());
        newPrice = object.optLong(ResponseField.new_price.name());
        durationDays = object.optInt(ResponseField.duration_days.name());
        image = object.optString(ResponseField.image.name());
        color = object.optString(ResponseField.color.name());
        type = object.optString(ResponseField.type.name());
        title = object.optString(ResponseField.title.name());
        subtitle = object.optString(ResponseField.subtitle.name());
        subtitle2 = object.optString(ResponseField.subtitle_2.name());
        countDown = object.optString(ResponseField.count_down.name());
        featurePlus = object.optString(ResponseField.feature_plus.name());
        mostUsed = object.optBoolean(ResponseField.most_used.name());
        generalDiscountDeadline = object.optLong(ResponseField.general_discount_deadline.name());
        JSONArray featuresArray = object.optJSONArray(ResponseField.features.name());
        // Replaced before the array check, so a second call without features clears the earlier
        // list instead of appending to it.
        features = new ArrayList<>();
        if (featuresArray != null) {
            for (int i = 0; i < featuresArray.length(); i++) {
                // Each entry is read with optString, one per array index, so the list length
                // equals the array length.
                features.add(featuresArray.optString(i));
            }
        }
        rawJson = object.toString();
        return this;
    }


}
