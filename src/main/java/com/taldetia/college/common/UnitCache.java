/*
 * Stores and reads one units-list JSON per level in shared preferences, keyed by the units-list
 * cache key followed by the level. getUnitsList returns null when nothing is stored or the text
 * does not parse. saveUnitListCache overwrites any earlier value for that level.
 */
package com.taldetia.college.common;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitCache {
    public static JSONObject getUnitsList(Context context,int level){
        String lists=SharedPreferencesHelper.getString(context,ProjectInfo.KeySharePreferences.unitListCache+level);
        JSONObject unitListObject=null;
        if(!Utils.isEmpty(lists)){
            Log.d("@Cache",lists);
            try {
                unitListObject=new JSONObject(lists);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return unitListObject;
    }
    public static void saveUnitListCache(final Context context,int level,JSONObject unitListObject){
        // unitListObject must not be null, since toString is called on it.
        SharedPreferencesHelper.putString(context,ProjectInfo.KeySharePreferences.unitListCache+level,unitListObject.toString());
    }
}
