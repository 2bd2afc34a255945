/*
 * Holds one video's metadata parsed from a JSON object, together with its list of downloadable
 * quality variants. fromJson fills every field from the object, keeps the whole object as text in
 * rawJson and rebuilds the variant list. findVideo480p later parses that text again to build a
 * DownloadedVideo that carries session details. toJson writes back only the scalar fields, so its
 * output is not the input fromJson took. fromJson must run before findVideo480p, which returns
 * null while rawJson is unset.
 */
package com.taldetia.college.Data;

import java.util.ArrayList;
import java.util.List;

import com.taldetia.college.common.ResponseField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem {
    private long id;
    private String title;
    private String description;
    private String videoDuration;
    private String imageUrl;
    private String videoUrl;
    /**
     * Starts empty so getDownloadedVideos never returns null on a fresh instance; fromJson
     * replaces it with a new list rather than appending to it.
     */
    private List<DownloadedVideo> downloadedVideos = new ArrayList<>();
    /**
     * Text form of the object last passed to fromJson; only findVideo480p reads it.
     */
    private String rawJson;
    private String extra;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setImageUrl(String img) {
        this.imageUrl = img;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Returns the field itself, so a caller's changes show up here until the next fromJson
     * replaces the list.
     */
    public List<DownloadedVideo> getDownloadedVideos() {
        return downloadedVideos;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Scans the stored raw JSON for the first download_urls entry whose quality is exactly "480p".
     * The sessionJson argument is passed to the new DownloadedVideo unchanged and plays no part in
     * the match. Returns null if fromJson was never called, no entry matches, or parsing fails.
     */
    public DownloadedVideo findVideo480p(long sessionId, String sessionJson, String unitName, int position) {
        try {
            if (rawJson == null)
                return null;
            // getJSONArray throws JSONException when download_urls is missing or not an array; the
            // catch below turns that into a null result.
            JSONArray videos = new JSONObject(rawJson).getJSONArray("download_urls");
            if (videos != null) {
                for (int i = 0; i < videos.length(); i++) {
                    // The match is exact and case-sensitive, so "480P" is skipped; an entry
                    // without quality throws and ends the whole scan with null.
                    if (videos.getJSONObject(i).getString("quality").equals("480p"))
                        return new DownloadedVideo(this,
                                "480p",
                                videos.getJSONObject(i).getString("url"),
                                videos.getJSONObject(i).getLong("size"),
                                sessionId,
                                sessionJson,
                                unitName,
                                position);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites every field through opt getters, so a missing key gives 0 for id and an empty
     * string for the text fields instead of an exception; returns this for chaining, as in new
     * VideoItem().fromJson(obj).
     */
    public VideoItem fromJson(JSONObject object) {
        this.id = object.optLong(ResponseField.id.name());
        this.title = object.optString(ResponseField.title.name());
        this.description = object.optString(ResponseField.description.name());
        this.videoDuration = object.optString(ResponseField.video_duration.name());
        this.imageUrl = object.optString(ResponseField.image_url.name());
        this.videoUrl = object.optString(ResponseField.video_url.name());
        this.rawJson = object.toString();
        // A fresh list on each call keeps repeated parses from piling up duplicate variants.
        this.downloadedVideos = new ArrayList<>();
        JSONArray urls = object.optJSONArray(ResponseField.download_urls.name());
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                JSONObject urlObj = urls.optJSONObject(i);
                // Variants built here use the four-argument constructor with no session data;
                // findVideo480p supplies session data later.
                DownloadedVideo downloadedVideo = new DownloadedVideo(this,
                        urlObj.optString(ResponseField.quality.name()),
                        urlObj.optString(ResponseField.url.name()),
                        urlObj.optLong(ResponseField.size.name()));
                this.downloadedVideos.add(downloadedVideo);
            }
        }
        return this;
    }

    /**
     * Writes id, title, description, duration and both URLs; JSONObject.put drops a key whose
     * value is null, and if a JSONException is printed the object built so far is still returned.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(ResponseField.id.name(), id);
            obj.put(ResponseField.title.name(), title);
            obj.put(ResponseField.description.name(), description);
            obj.put(ResponseField.video_duration.name(), videoDuration);
            obj.put(ResponseField.image_url.name(), imageUrl);
            obj.put(ResponseField.video_url.name(), videoUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
