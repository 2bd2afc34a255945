/*
 * Backend stand-in: the media endpoints. A session's content (from lessons.json) with the video
 * grades each user reported (PROGRESS_VIDEO), video streams and authorised downloads by range,
 * the cafe's categories and content stream, a unit's extra media and the cafe's answered
 * questions (from media.json), the questions users ask and plain web pages.
 */
package com.taldetia.college.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MediaApi {

    static final int CATEGORY_PAGE = 2;
    static final int STREAM_PAGE = 3;
    static final String[] VIDEO_FIELDS = {"learning_video", "learning_video_2", "conversation_video", "native_video", "native_video_2"};

    /** Video grades by user key, then "sessionId/videoId". */
    static final Map<String, JSONObject> videoGrades = new ConcurrentHashMap<>();
    /** Questions sent to the FAQ, oldest first. */
    static final JSONArray questions = new JSONArray();

    static void install(Backend backend) {
        // SESSIONS: the session with the user's video grades
        backend.on("GET", "/v1/lesson/sessions/(\\d+)", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONObject session = findSession(Backend.data("lessons.json"), Long.parseLong(call.groups[1]));
            if (session == null) {
                return Backend.Reply.error(404, "no such session");
            }
            JSONObject grades = videoGrades.computeIfAbsent(call.user.getString("key"), k -> new JSONObject());
            for (String field : VIDEO_FIELDS) {
                JSONObject video = session.optJSONObject(field);
                if (video == null) {
                    continue;
                }
                resolveVideo(backend, video);
                String grade = session.optLong("id") + "/" + video.optLong("id");
                if (!field.startsWith("native") && grades.has(grade)) {
                    session.put(field + "_grade", grades.getInt(grade));
                }
            }
            JSONArray exercises = session.optJSONArray("exercise");
            JSONObject testGrades = call.user.optJSONObject("test_grades");
            for (int i = 0; exercises != null && i < exercises.length(); i++) {
                JSONObject exercise = exercises.getJSONObject(i);
                exercise.put("grade", testGrades == null ? 0 : testGrades.optInt(String.valueOf(exercise.getLong("id"))));
            }
            resolveMedia(backend, session.optJSONArray("flashcard_set"));
            resolveMedia(backend, session.optJSONArray("grammarflashcard_set"));
            return Backend.Reply.ok(new JSONObject().put("session", session));
        });
        // PROGRESS_VIDEO {session_id, video_grade, video_id}: the best grade of each video is kept
        backend.on("POST", "/v1/lesson/progress/video", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            String session = call.param("session_id"), video = call.param("video_id"), grade = call.param("video_grade");
            if (session == null || video == null || grade == null) {
                return Backend.Reply.error(400, "session_id, video_id and video_grade are required");
            }
            JSONObject grades = videoGrades.computeIfAbsent(call.user.getString("key"), k -> new JSONObject());
            int value = Math.max(0, Math.min(100, Integer.parseInt(grade)));
            grades.put(session + "/" + video, Math.max(value, grades.optInt(session + "/" + video)));
            return Backend.Reply.ok(new JSONObject().put("status", "ok"));
        });
        // a video's stream: the placeholder file, or a playlist of its 1 s MPEG-TS segment
        backend.on("GET", "/video/stream/(\\d+)/video\\.mp4", call -> new Backend.Reply(200, media("lesson_video.mp4"), "video/mp4"));
        backend.on("GET", "/video/stream/(\\d+)/master\\.m3u8", call -> new Backend.Reply(200,
                ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n" + backend.media("video_segment.ts")
                        + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl"));
        // a video's download for a signed-in user; "Range: bytes=N-" resumes from byte N
        backend.on("GET", "/v1/video/(\\d+)/(\\w+)", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            byte[] file = media("lesson_video.mp4");
            String range = call.headers.getFirst("Range");
            Matcher from = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
            if (!from.find()) {
                return new Backend.Reply(200, file, "video/mp4");
            }
            int start = Integer.parseInt(from.group(1));
            if (start > file.length) {
                return Backend.Reply.error(416, "range not satisfiable");
            }
            return new Backend.Reply(206, Arrays.copyOfRange(file, start, file.length), "video/mp4");
        });
        // CONTENT_CATEGORIES: paged, each page naming the next
        backend.on("GET", "/v2/content_stream/categories", call -> {
            JSONArray all = ((JSONObject) Backend.data("media.json")).getJSONArray("categories");
            int page = call.query.containsKey("page") ? Integer.parseInt(call.query.get("page")) : 1;
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * CATEGORY_PAGE; i < Math.min(all.length(), page * CATEGORY_PAGE); i++) {
                results.put(all.get(i));
            }
            Object next = page * CATEGORY_PAGE < all.length()
                    ? backend.baseUrl() + "/v2/content_stream/categories?page=" + (page + 1) : JSONObject.NULL;
            return Backend.Reply.ok(new JSONObject().put("next", next).put("results", results));
        });
        // CONTENT_STREAM page N, newest first, of one category (?category=id) or of all
        backend.on("GET", "/v2/content_stream/(\\d+)", call -> {
            long category = call.query.containsKey("category") ? Long.parseLong(call.query.get("category")) : 0;
            JSONArray items = new JSONArray();
            JSONArray stream = ((JSONObject) Backend.data("media.json")).getJSONArray("stream");
            for (int i = 0; i < stream.length(); i++) {
                if (category == 0 || stream.getJSONObject(i).getLong("category") == category) {
                    items.put(mediaItem(backend, stream.getJSONObject(i)));
                }
            }
            int page = Integer.parseInt(call.groups[1]);
            JSONArray result = new JSONArray();
            for (int i = (page - 1) * STREAM_PAGE; i < Math.min(items.length(), page * STREAM_PAGE); i++) {
                result.put(items.get(i));
            }
            Object next = page * STREAM_PAGE < items.length() ? backend.baseUrl() + "/v2/content_stream/" + (page + 1) : JSONObject.NULL;
            return Backend.Reply.ok(new JSONObject().put("next", next).put("result", result));
        });
        // UNIT_MEDIA: the stream items of a unit
        backend.on("GET", "/v1/lesson/units/(\\d+)/media", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            JSONArray media = new JSONArray();
            JSONArray stream = ((JSONObject) Backend.data("media.json")).getJSONArray("stream");
            for (int i = 0; i < stream.length(); i++) {
                if (stream.getJSONObject(i).optLong("unit") == Long.parseLong(call.groups[1])) {
                    media.put(mediaItem(backend, stream.getJSONObject(i)));
                }
            }
            return Backend.Reply.ok(new JSONObject().put("unit", new JSONObject().put("id", Long.parseLong(call.groups[1])).put("media", media)));
        });
        // FAQ_LIST: the answered questions and the user's own; FAQ_NEW {question}: stores it
        backend.on("GET", "/v1/faq/list", call -> {
            JSONArray results = ((JSONObject) Backend.data("media.json")).getJSONArray("faq");
            synchronized (questions) {
                for (int i = 0; i < questions.length(); i++) {
                    JSONObject question = questions.getJSONObject(i);
                    if (call.user != null && question.getString("user").equals(call.user.getString("key"))) {
                        results.put(new JSONObject(question, new String[]{"id", "question", "answer", "published"}));
                    }
                }
            }
            return Backend.Reply.ok(new JSONObject().put("results", results));
        });
        backend.on("POST", "/v1/faq/new", call -> {
            if (call.user == null) {
                return Backend.Reply.error(401, "not signed in");
            }
            String question = call.param("question");
            if (question == null || question.trim().isEmpty()) {
                return Backend.Reply.error(400, "question is required");
            }
            JSONObject item;
            int answered = ((JSONObject) Backend.data("media.json")).getJSONArray("faq").length();
            synchronized (questions) {
                item = new JSONObject().put("id", answered + questions.length() + 1).put("question", question.trim())
                        .put("answer", "").put("published", false).put("user", call.user.getString("key"));
                questions.put(item);
            }
            return Backend.Reply.ok(new JSONObject(item, new String[]{"id", "question", "answer", "published"}));
        });
        // a plain page for the web view
        backend.on("GET", "/pages/(\\w+)", call -> new Backend.Reply(200, ("<html><head><title>" + call.groups[1]
                + "</title></head><body><h1>" + call.groups[1] + "</h1></body></html>").getBytes(StandardCharsets.UTF_8),
                "text/html; charset=utf-8"));
    }

    /** A session of lessons.json by id, as a copy, wherever the file lists sessions. */
    static JSONObject findSession(Object node, long id) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            JSONArray sessions = object.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                if (session != null && session.optLong("id") == id) {
                    return new JSONObject(session.toString());
                }
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = findSession(object.get(keys.next()), id);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = findSession(((JSONArray) node).get(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A video's file names become URLs: its stream, thumbnail, and authorised downloads with their sizes. */
    static void resolveVideo(Backend backend, JSONObject video) throws JSONException {
        long id = video.optLong("id");
        if (!video.optString("video_url").startsWith("http")) {
            video.put("video_url", backend.baseUrl() + "/video/stream/" + id + "/video.mp4");
        }
        resolve(backend, video, "image_url");
        JSONArray downloads = video.optJSONArray("download_urls");
        for (int i = 0; downloads != null && i < downloads.length(); i++) {
            JSONObject download = downloads.getJSONObject(i);
            if (!download.has("url")) {
                download.put("url", backend.baseUrl() + "/v1/video/" + id + "/" + download.getString("quality"));
                download.put("size", media("lesson_video.mp4").length);
            }
        }
    }

    static void resolveMedia(Backend backend, JSONArray items) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            resolve(backend, items.getJSONObject(i), "image");
        }
    }

    static void resolve(Backend backend, JSONObject object, String key) throws JSONException {
        String value = object.optString(key);
        if (!value.isEmpty() && !value.startsWith("http")) {
            object.put(key, backend.media(value));
        }
    }

    /** A stream item as Data.MediaItem reads it. */
    static JSONObject mediaItem(Backend backend, JSONObject item) throws JSONException {
        JSONObject category = null;
        JSONArray categories = ((JSONObject) Backend.data("media.json")).getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getLong("id") == item.getLong("category")) {
                category = categories.getJSONObject(i);
            }
        }
        return new JSONObject()
                .put("id", item.getLong("id"))
                .put("type", item.getString("type"))
                .put("url", item.has("file") ? backend.media(item.getString("file")) : "")
                .put("thumbnail", item.has("thumbnail") ? backend.media(item.getString("thumbnail")) : "")
                .put("name", item.getString("name"))
                .put("description", item.getString("description"))
                .put("time", item.getLong("time"))
                .put("share_url", backend.baseUrl() + "/pages/item" + item.getLong("id"))
                .put("category", category);
    }

    static byte[] media(String name) {
        try (java.io.InputStream in = MediaApi.class.getResourceAsStream("/backend/media/" + name)) {
            return in.readAllBytes();
        } catch (java.io.IOException | NullPointerException e) {
            throw new IllegalStateException("no media file " + name, e);
        }
    }
}
