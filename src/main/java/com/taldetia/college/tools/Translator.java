package com.taldetia.college.tools;

import android.content.Context;

import com.taldetia.college.common.SharedPreferencesHelper;

import org.json.JSONObject;

public class Translator {

    public static String getTranslate(Context mContext, String resName, String language, int resNameId){
		/*
		 * It's the main method return translated String
		 * @resName as key we need to search in JSON
		 * @language selects which stored translation JSON is used
		 * @resNameId is the ResourceId of the default string value if not found in JSON 
		 */
        String translate=mContext.getString(resNameId);
        // Translations are stored per language, e.g. language "fa" reads the preference key
        // "translatorfa".
        String data = SharedPreferencesHelper.getString(mContext, "translator"+ language);
        try {
            JSONObject jObj = new JSONObject(data);
            if (jObj.has(resName)){
                translate=jObj.optString(resName);
            }
        } catch (Exception ignored) {
        }

        return translate;
    }

}
