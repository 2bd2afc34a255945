/*
 * Stores and reads one JSON object per course in preferences under "unitsListCache" plus the
 * course id, so course 12 uses "unitsListCache12". Reading returns null when nothing is stored,
 * the stored text is "null", or it fails to parse, and saving overwrites the previous object.
 */
package com.taldetia.college.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitsCache {
    public static JSONObject getUnitsListCache(Context context, int courseId) {
        JSONObject unitsListCache;
        String jsonString = PreferenceHelper.getString(context, "unitsListCache"+courseId);

        if (CommonUtils.isNullOrEmpty(jsonString)) {
            return null;
        } else {
            Log.d("@Cache", jsonString);
            try {
                unitsListCache = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return unitsListCache;
    }

    public static void saveUnitsListCache(Context context, int courseId, JSONObject jsonObject) {
        PreferenceHelper.setString(context, "unitsListCache"+courseId, jsonObject.toString());
    }
}
