/*
 * Order record parsed from a JSON response string: id, creation date, type, price, and a nested
 * package converted by SubscriptionPackage.fromJson.
 */
package com.taldetia.college.Data;

import org.json.JSONException;
import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class OrderInfo {

    private long id;
    private long createDate;
    private String type;
    private long price;
    private SubscriptionPackage subscriptionPackage;

    public long getPrice() {
        return price;
    }

    public long getCreateDate() {
        return createDate;
    }


    public SubscriptionPackage getSubscriptionPackage() {
        return this.subscriptionPackage;
    }

    /**
     * Malformed JSON is printed and leaves every field as it was, so subscriptionPackage stays
     * null on a fresh instance. Returns this either way.
     */
    public OrderInfo parse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            id = object.optLong(ResponseField.id.name());
            createDate = object.optLong(ResponseField.create_date.name());
            type = object.optString(ResponseField.type.name());
            price = object.optLong(ResponseField.price.name());
            subscriptionPackage = new SubscriptionPackage().fromJson(object.optJSONObject("package"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
