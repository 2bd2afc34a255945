// Stand-in for dualcache-jsonserializer's JsonSerializer (com.vincentbrison.openlibraries.android.
// dualcache): that artifact is not served by Maven Central (dualcache and its CacheSerializer are).
// Serialises objects to JSON with Gson instead of Jackson; org.json values inside them are written
// as the JSON they hold.
package com.vincentbrison.openlibraries.android.dualcache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class JsonSerializer<T> implements CacheSerializer<T> {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(JSONObject.class, new OrgJsonAdapter<JSONObject>() {
                @Override
                JSONObject parse(String json) throws JSONException {
                    return new JSONObject(json);
                }
            })
            .registerTypeAdapter(JSONArray.class, new OrgJsonAdapter<JSONArray>() {
                @Override
                JSONArray parse(String json) throws JSONException {
                    return new JSONArray(json);
                }
            })
            .create();
    private final Class<T> clazz;

    public JsonSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T fromString(String data) {
        // Gson sets the object's fields directly, private ones included, while Jackson, which the
        // library's serializer uses, goes through public fields and setters by default; toString
        // likewise reads fields, not getters.
        return GSON.fromJson(data, clazz);
    }

    @Override
    public String toString(T object) {
        return GSON.toJson(object, clazz);
    }

    private abstract static class OrgJsonAdapter<J> extends TypeAdapter<J> {
        abstract J parse(String json) throws JSONException;

        @Override
        public void write(JsonWriter out, J value) throws IOException {
            if (value == null) out.nullValue();
            else out.jsonValue(value.toString());
        }

        @Override
        public J read(JsonReader in) throws IOException {
            String json = JsonParser.parseReader(in).toString();
            if (json.equals("null")) return null;
            try {
                return parse(json);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
