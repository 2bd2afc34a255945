/*
 * Turns one chapter's JSON object into a Chapter, copying its scalar fields and building a Session
 * for each element of its sessions array. parseJson fills every field from the object and returns
 * the same instance, so the call can be chained after the constructor. The session list is rebuilt
 * on each call, and each Session gets the current time as both its creation and load time.
 */
package com.taldetia.college.Data;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chapter extends BaseItem {
    private long id;
    private String name;
    private String title;
    private String color;
    private boolean locked;
    private String image;
    private String tutorialVideo;
    private boolean done;
    private String sessionPassed;
    private int order;
    /**
     * Starts empty so getSessions does not return null before parseJson runs.
     */
    private List<Session> sessions = new ArrayList<>();
    private int level;
    private String sessionsJson;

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

    public String getTitle() {
        return title;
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

    public String getImage() {
        return image;
    }

    public boolean isDone() {
        return done;
    }

    public int getOrder() {
        return order;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public String getTutorialVideo() {
        return tutorialVideo;
    }

    public Chapter parseJson(JSONObject object) {
        id = object.optLong(ResponseField.id.name());
        order = object.optInt(ResponseField.order.name());
        name = object.optString(ResponseField.name.name());
        image = object.optString(ResponseField.image.name());
        color = object.optString(ResponseField.color.name());
        locked = object.optBoolean(ResponseField.locked.name());
        title = object.optString(ResponseField.title.name());
        sessionPassed =
                object.optString(ResponseField.session_passed.name());
        level = object.optInt(ResponseField.level.name());
        done = object.optBoolean(ResponseField.done.name());
        sessionsJson = object.optString(ResponseField.sessions.name());
        tutorialVideo =
                object.optString(ResponseField.tutorial_video.name());
        // An absent or empty color falls back to one fixed hex color, so callers get a non-empty
        // color string.
        if (color == null || color.isEmpty()) {
            color = "#eb6e48";
        }
        // The list is replaced rather than cleared, so parsing again does not append to sessions
        // from an earlier call.
        sessions = new ArrayList<>();
        // The string form only decides whether to look further. The array is read again with
        // optJSONArray, which yields null when the value is not an array, and the loop condition
        // then stops at once.
        if (!CommonUtils.isNullOrEmpty(sessionsJson)) {
            JSONArray sessionArray =
                    object.optJSONArray(ResponseField.sessions.name());
            for (int j = 0; sessionArray != null && j < sessionArray.length(); j++) {
                // currentTimeMillis is called once for each argument, so the two times can differ
                // slightly.
                Session session =
                        new Session().parseJson(sessionArray.optJSONObject(j),
                                System.currentTimeMillis(),
                                System.currentTimeMillis());
                sessions.add(session);
            }
        }
        return this;
    }
}
