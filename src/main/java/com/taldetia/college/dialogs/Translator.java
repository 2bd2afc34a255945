/*
 * Looks up key in translation JSON stored in preferences under "translator" plus the language,
 * falling back to the given string resource when the lookup fails.
 */
package com.taldetia.college.dialogs;

import android.content.Context;

import com.taldetia.college.common.PreferenceHelper;

import org.json.JSONObject;

public class Translator {
    public static String translate(Context context, String key, String language, int defaultValue) {
        // The fallback is resolved first, so any failure below still returns it.
        String translated = context.getString(defaultValue);

        String translations = PreferenceHelper.getString(context, "translator" + language);

        try {
            // Missing or malformed stored JSON throws, and the empty catch keeps the fallback.
            JSONObject translationData = new JSONObject(translations);

            // A present key wins even when its value is empty, and optString turns non-string
            // values into text.
            if (translationData.has(key))
                translated = translationData.optString(key);
        } catch (Exception e) {
        }

        return translated;
    }
}
