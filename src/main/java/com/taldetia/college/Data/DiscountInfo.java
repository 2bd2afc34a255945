/*
 * Holds discount-code details read from a JSON response string by parse. parse sets the outer
 * used_time and state values, then the fields of a nested discount_code object, and returns the
 * same instance.
 */
package com.taldetia.college.Data;

import org.json.JSONException;
import org.json.JSONObject;

import com.taldetia.college.common.ResponseField;

public class DiscountInfo {

    private long expireDate;
    private long usedTime;
    private String state;
    private String title;
    private String code;
    private String type;
    private long discountAmount;
    private boolean forLicence;

    public long getExpireDate() {
        return expireDate;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getState() {
        return state;
    }

    public long getUsedTime() {
        return usedTime;
    }

    public String getType() {
        return type;
    }

    public long getDiscountAmount() {
        return discountAmount;
    }

    public boolean isForLicence() {
        return forLicence;
    }

    /**
     * Missing keys fall back to 0, empty strings or false. Without a discount_code object, the
     * code fields keep their prior values (null, 0 or false on a fresh instance). Malformed JSON
     * is printed and changes no field.
     */
    public DiscountInfo parse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            usedTime = object.optLong(ResponseField.used_time.name());
            state = object.optString(ResponseField.state.name());
            JSONObject discount = object.optJSONObject(ResponseField.discount_code.name());
            if (discount != null) {
                code = discount.optString(ResponseField.code.name());
                title = discount.optString(ResponseField.title.name());
                expireDate = discount.optLong(ResponseField.expire_date.name());
                type = discount.optString(ResponseField.type.name());
                forLicence = discount.optBoolean(ResponseField.for_licence.name());
                // isNull is true both for an explicit JSON null and for a missing key. Both cases
                // store -1, which keeps them apart from a real amount of 0.
                if (discount.isNull(ResponseField.discount_amount.name())) {
                    discountAmount = -1;
                } else {
                    discountAmount = discount.optLong(ResponseField.discount_amount.name());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

}
