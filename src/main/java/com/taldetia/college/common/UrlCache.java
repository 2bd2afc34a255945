/*
 * Keeps a queue of pending API requests in preferences as one JSON array string under "urlsCache".
 * Each cache method turns ContentValues into a JSON object, adds the endpoint under "urlData", and
 * appends it at the end. sendFirstCachedUrl sends the head entry in the background. When the
 * response code is not 1600, the head is removed and the next entry is sent, so the queue drains
 * one request at a time in insertion order.
 */
package com.taldetia.college.common;

import android.content.ContentValues;
import android.content.Context;

import com.taldetia.college.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlCache {
    public static void cacheUrl(Context context, ContentValues cv) {
        JSONObject json = CommonUtils.contentValuesToJson(cv);
        if (json == null) {
            return;
        }

        try {
            // The endpoint format takes the current language; putting "urlData" replaces any value
            // the ContentValues already had under that key.
            json.put("urlData", String.format(AppConfig.ApiEndpoints.PROGRESS_VIDEO, BaseActivity.language));
            appendUrlCache(context, json);
        } catch (JSONException e) {}
    }

    public static void cacheUrlWithId(Context context, ContentValues cv, long id) {
        JSONObject json = CommonUtils.contentValuesToJson(cv);
        if (json == null) {
            return;
        }

        try {
            json.put("urlData", String.format(AppConfig.ApiEndpoints.TEST_GRADE, id+"", BaseActivity.language));
            appendUrlCache(context, json);
        } catch (JSONException e) {}
    }

    public static void cacheDefaultUrl(Context context, ContentValues cv) {
        JSONObject json = CommonUtils.contentValuesToJson(cv);
        if (json == null) {
            return;
        }

        try {
            json.put("urlData", AppConfig.ApiEndpoints.SET_USER_CONFIG);
            appendUrlCache(context, json);
        } catch (JSONException e) {}
    }

    /**
     * Reads the stored array, adds the entry at index length (the end) and writes the whole array
     * back; a missing or unreadable stored value starts a new one-entry array.
     */
    public static void appendUrlCache(Context context, JSONObject urlObj) {
        JSONArray jsonArray = getUrlsCache(context);
        try {
            jsonArray.put(jsonArray.length(), urlObj);
            PreferenceHelper.setString(context, "urlsCache", jsonArray.toString());
        } catch (JSONException e) {}
    }

    /**
     * Always returns an array, empty when nothing is stored or the text fails to parse.
     */
    public static JSONArray getUrlsCache(Context context) {
        JSONArray urlsCache = new JSONArray();
        String jsonString = PreferenceHelper.getString(context, "urlsCache");

        if (!CommonUtils.isNullOrEmpty(jsonString)) {
            try {
                urlsCache = new JSONArray(jsonString);
            } catch (JSONException e) {}
        }

        return urlsCache;
    }

    public static void sendFirstCachedUrl(Context context) {
        JSONArray urlsCache = getUrlsCache(context);

        if (urlsCache.length() > 0) {
            // optJSONObject gives null for a head entry that is not an object; sendUrlRequest then
            // returns without sending or removing it.
            sendUrlRequest(context, urlsCache.optJSONObject(0));
        }
    }

    private static void sendUrlRequest(final Context context, JSONObject urlObj) {
        if (urlObj == null || !urlObj.has("urlData")) {
            return;
        }

        // The request carries every key of the entry as a string, "urlData" among them.
        final ContentValues cv = CommonUtils.jsonToContentValues(urlObj);

        ApiClient.sendInBackground(context, urlObj.optString("urlData"), cv, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // On status 1600 the entry stays cached; otherwise drop it and send the next one
                if (response.getStatusCode() != 1600) {
                    removeFirstUrl(context);
                    sendFirstCachedUrl(context);
                }
            }
        });
    }

    /**
     * Re-reads the stored queue when the response arrives instead of reusing the array that was
     * sent, so entries appended while the request was in flight stay behind the new head.
     */
    private static void removeFirstUrl(Context context) {
        JSONArray urlsCache = getUrlsCache(context);
        JSONArray newUrlsCache = new JSONArray();

        for (int i=1; i<urlsCache.length(); i++)
            try {
                newUrlsCache.put(newUrlsCache.length(), urlsCache.optJSONObject(i));
            } catch (JSONException e) {}

        PreferenceHelper.setString(context, "urlsCache", newUrlsCache.toString());
    }
}
