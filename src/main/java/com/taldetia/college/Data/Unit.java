/*
 * Models a course unit that can be read from JSON and written back in two shapes. setByJson and
 * toJson cover the basic fields, while setByJsonExtended and toJsonExtended also carry the unit's
 * sessions array, kept internally as JSON text, and only toJsonExtended writes the done flag. Both
 * readers fill in a fixed default color when none is sent, and both return the same instance for
 * chaining. getId implements the Cacheable requirement.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.ServerKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit extends Cacheable {

    //region  JSONKeys
    private long id;
    private String name;
    private String title;
    /**
     * Never empty after either reader runs, since both substitute a fixed default.
     */
    private String color;
    private boolean locked;
    private boolean done;
    private int order;
    private int level;
    private String image;
    /**
     * Read from the session_passed key as text; optString gives an empty string when the key is
     * absent.
     */
    private String passSession;
    /**
     * Only setByJsonExtended assigns this, so setByJson leaves any earlier value in place. It is
     * null when the sessions key is missing or is not an array.
     */
    private String sessionsJSON;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public String getPassSession() {
        return passSession;
    }

    public void setPassSession(String passSession) {
        this.passSession = passSession;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    //endregion

    public Unit setByJson(JSONObject jsonObject){
        this.id = jsonObject.optLong( ServerKeys.id.name() );
        this.order= jsonObject.optInt( ServerKeys.order.name() );
        this.name= jsonObject.optString( ServerKeys.name.name() );
        this.image= jsonObject.optString(ServerKeys.image.name());
        this.color = jsonObject.optString(ServerKeys.color.name());
        this.locked=jsonObject.optBoolean( ServerKeys.locked.name() );
        this.title = jsonObject.optString( ServerKeys.title.name() );
        this.passSession= jsonObject.optString( ServerKeys.session_passed.name() );
        this.level=jsonObject.optInt( ServerKeys.level.name() );
        this.done=jsonObject.optBoolean( ServerKeys.done.name() );
        // A missing color key yields an empty string from optString, so the empty check is what
        // applies the fixed default.
        if(color == null || color.isEmpty())
            color="#eb6e48";
        return this;
    }

    public Unit setByJsonExtended(JSONObject jsonObject){
        this.id = jsonObject.optLong( ServerKeys.id.name() );
        this.order= jsonObject.optInt( ServerKeys.order.name() );
        this.name= jsonObject.optString( ServerKeys.name.name() );
        this.image= jsonObject.optString(ServerKeys.image.name());
        this.color = jsonObject.optString(ServerKeys.color.name());
        this.locked=jsonObject.optBoolean( ServerKeys.locked.name() );
        this.title = jsonObject.optString( ServerKeys.title.name() );
        this.passSession= jsonObject.optString( ServerKeys.session_passed.name() );
        this.level=jsonObject.optInt( ServerKeys.level.name() );
        this.done=jsonObject.optBoolean( ServerKeys.done.name() );
        JSONArray sessions = jsonObject.optJSONArray(ServerKeys.sessions.name());
        // Stored as text, so toJsonExtended builds a new JSONArray from it on every call instead
        // of sharing one instance.
        this.sessionsJSON = sessions == null ? null : sessions.toString();
        if(color == null || color.isEmpty())
            color="#eb6e48";
        return this;
    }

    /**
     * Writes the basic fields but not done or sessions, so toJson followed by setByJson turns a
     * finished unit into done = false.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ServerKeys.id.name(), this.id);
            jsonObject.put(ServerKeys.name.name(), this.name);
            jsonObject.put(ServerKeys.title.name(), this.title);
            jsonObject.put(ServerKeys.color.name(),this.color);
            jsonObject.put(ServerKeys.order.name(),this.order);
            jsonObject.put(ServerKeys.image.name(), this.image);
            jsonObject.put(ServerKeys.locked.name(),this.locked);
            jsonObject.put(ServerKeys.session_passed.name(),this.passSession);
            jsonObject.put(ServerKeys.level.name(),this.level);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Writes the same keys as toJson plus done and sessions, so a round trip through
     * setByJsonExtended restores every field, except that an empty color comes back as the
     * default.
     */
    public JSONObject toJsonExtended(){
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ServerKeys.id.name(), this.id);
            jsonObject.put(ServerKeys.name.name(), this.name);
            jsonObject.put(ServerKeys.title.name(), this.title);
            jsonObject.put(ServerKeys.color.name(),this.color);
            jsonObject.put(ServerKeys.order.name(),this.order);
            jsonObject.put(ServerKeys.image.name(), this.image);
            jsonObject.put(ServerKeys.locked.name(),this.locked);
            jsonObject.put(ServerKeys.session_passed.name(),this.passSession);
            jsonObject.put(ServerKeys.level.name(),this.level);
            jsonObject.put(ServerKeys.done.name(),this.done);
            // A null sessionsJSON puts null, which org.json treats as removing the key, so
            // setByJsonExtended reads sessions back as null. Text that does not parse as an array
            // throws a JSONException, which the catch below handles.
            jsonObject.put(ServerKeys.sessions.name(),this.sessionsJSON == null ? null : new JSONArray(this.sessionsJSON));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
