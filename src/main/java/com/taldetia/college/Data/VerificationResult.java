/*
 * Parses a JSON response string into a banner, a message, a code type and a code-verified flag.
 */
package com.taldetia.college.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationResult {

    private String banner;
    private String message;
    private String codeType;
    private boolean codeVerified;

    public String getBanner() {
        return banner;
    }

    public String getMessage() {
        return message;
    }

    public String getCodeType() {
        return codeType;
    }

    public boolean isCodeVerified() {
        return codeVerified;
    }

    /**
     * Keys are literal strings rather than ResponseField names. Missing keys give empty strings or
     * false. A malformed response leaves every field null or false on a fresh instance.
     */
    public VerificationResult parse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            banner = jsonObject.optString("banner");
            message = jsonObject.optString("message");
            codeType = jsonObject.optString("code_type");
            codeVerified = jsonObject.optBoolean("code_verified");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }
}
