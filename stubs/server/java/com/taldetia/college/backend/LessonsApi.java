/*
 * Backend stand-in: the lesson endpoints of the home screen and the level choice. Levels, units,
 * sessions, the placement questions and the latest version come from lessons.json (sessions there
 * carry their videos, cards and test ids; MediaApi serves SESSIONS from the same file). What each
 * user may open and has passed is computed per request: a session is open when it is free or the
 * user is premium (billing never makes a user premium), and passed when its first test has a
 * grade of 50 or more in the user's "test_grades" ({test id: grade}). Each user's visit days are
 * kept in "visit_days", the settings sent in "config".
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LessonsApi {

    static final int PLACEMENT_BLOCK = 7;
    static final String[] VIDEO_FIELDS = {"learning_video", "conversation_video"};
    /** The version the store offers (version_code, version_name, file); tests may change it. */
    public static JSONObject latestVersion = ((JSONObject) Backend.data("lessons.json")).optJSONObject("latest_version");

    static void install(Backend backend) {
        // LEVELS: [{id, enabled}]
        backend.on("GET", "/v1/lesson/level", call -> {
            JSONArray all = lessons().getJSONArray("levels"), levels = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                levels.put(new JSONObject().put("id", all.getJSONObject(i).getInt("id"))
                        .put("enabled", all.getJSONObject(i).getBoolean("enabled")));
            }
            return Backend.Reply.ok(levels);
        });
        // UNITS_V2 ?level=N: the teacher, the licence flag and the units of the level for this user
        backend.on("GET", "/v2/lesson/units", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject level = level(call.query.get("level"));
            if (level == null) {
                return Backend.Reply.error(404, "no such level");
            }
            JSONObject support = lessons().getJSONObject("support");
            MediaApi.resolve(backend, support, "profile_picture");
            JSONArray units = new JSONArray();
            JSONArray source = level.getJSONArray("units");
            for (int i = 0; i < source.length(); i++) {
                units.put(unit(backend, call.user, source.getJSONObject(i), i + 1, level.getInt("id")));
            }
            return Backend.Reply.ok(new JSONObject().put("support", support)
                    .put("can_get_licence_v2", call.user.optBoolean("is_premium")).put("units", units));
        });
        // PLACEMENT_RANDOM: the questions in blocks of rising difficulty, shuffled within each block
        backend.on("GET", "/v1/placement/random", call -> {
            JSONArray all = lessons().getJSONArray("placement");
            JSONArray questions = new JSONArray();
            Random random = new Random();
            for (int start = 0; start < all.length(); start += PLACEMENT_BLOCK) {
                List<Object> block = new ArrayList<>();
                for (int i = start; i < Math.min(all.length(), start + PLACEMENT_BLOCK); i++) {
                    block.add(all.get(i));
                }
                Collections.shuffle(block, random);
                block.forEach(questions::put);
            }
            return Backend.Reply.ok(new JSONObject().put("question_set", questions));
        });
        // LATEST_VERSION: the version the store offers and where its APK is
        backend.on("GET", "/store/lang/latest_version", call -> Backend.Reply.ok(new JSONObject()
                .put("version_code", latestVersion.getInt("version_code"))
                .put("version_name", latestVersion.getString("version_name"))
                .put("url", backend.media(latestVersion.getString("file")))));
        // DAILY_VISIT: records today as a day the user opened the app
        backend.on("*", "/v1/lesson/progress/daily_visit", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            String today = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new Date());
            synchronized (call.user) {
                JSONArray days = call.user.optJSONArray("visit_days");
                if (days == null) {
                    call.user.put("visit_days", days = new JSONArray());
                }
                boolean first = !days.toString().contains("\"" + today + "\"");
                if (first) {
                    days.put(today);
                }
                return Backend.Reply.ok(new JSONObject().put("todays_first_visit", first).put("visit_days", days.length()));
            }
        });
        // SET_USER_CONFIG {device_id, daily_notification}: the user's settings
        backend.on("POST", "/v1/members/set_user_config", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject config = call.user.optJSONObject("config");
            if (config == null) {
                call.user.put("config", config = new JSONObject());
            }
            for (Map.Entry<String, String> field : call.form.entrySet()) {
                config.put(field.getKey(), field.getValue());
            }
            return Backend.Reply.ok(new JSONObject().put("status", "ok"));
        });
    }

    static JSONObject lessons() throws Exception {
        return (JSONObject) Backend.data("lessons.json");
    }

    static JSONObject level(String id) throws Exception {
        JSONArray levels = lessons().getJSONArray("levels");
        for (int i = 0; i < levels.length(); i++) {
            if (String.valueOf(levels.getJSONObject(i).getInt("id")).equals(id)) {
                return levels.getJSONObject(i);
            }
        }
        return null;
    }

    /** A unit as Data.Chapter reads it, its sessions open and passed for this user. */
    static JSONObject unit(Backend backend, JSONObject user, JSONObject unit, int order, int level) throws Exception {
        boolean premium = user.optBoolean("is_premium");
        JSONObject grades = user.optJSONObject("test_grades");
        JSONObject videoGrades = MediaApi.videoGrades.get(user.getString("key"));
        JSONArray sessions = unit.getJSONArray("sessions");
        int passed = 0;
        boolean anyOpen = false;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            long id = session.getLong("id");
            for (String field : VIDEO_FIELDS) {
                JSONObject video = session.optJSONObject(field);
                if (video != null) {
                    MediaApi.resolveVideo(backend, video);
                    String key = id + "/" + video.getLong("id");
                    session.put(field + "_grade", videoGrades != null ? videoGrades.optInt(key) : 0);
                }
            }
            MediaApi.resolveMedia(backend, session.optJSONArray("flashcard_set"));
            MediaApi.resolveMedia(backend, session.optJSONArray("grammarflashcard_set"));
            long test = session.getJSONArray("exercise").getJSONObject(0).getLong("id");
            int grade = grades != null ? grades.optInt(String.valueOf(test)) : 0;
            boolean open = session.getBoolean("is_free_session") || premium;
            session.put("unit", unit.getLong("id")).put("test_grade", grade)
                    .put("is_passed", grade >= 50).put("is_open", open);
            passed += grade >= 50 ? 1 : 0;
            anyOpen |= open;
        }
        JSONObject tutorial = unit.optJSONObject("tutorial_video");
        if (tutorial != null) {
            MediaApi.resolveVideo(backend, tutorial);
        }
        MediaApi.resolve(backend, unit, "image");
        return unit.put("order", order).put("level", level).put("locked", !anyOpen)
                .put("done", passed == sessions.length()).put("session_passed", String.valueOf(passed));
    }
}
