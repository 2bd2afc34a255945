/*
 * Describes a downloaded video: metadata copied from a VideoItem, the chosen quality, download URL
 * and size, plus an IV string generated at construction. It can travel between Android components
 * as a Parcelable, so writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order. File paths and names are derived from the id, or from the IV for the
 * decrypted file name. equals and hashCode use the same ten fields.
 */
package com.taldetia.college.Data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.storage.VideoCipher;

public class DownloadedVideo extends BaseItem implements Parcelable {

    private static final String DEBUG_TAG = "DownloadedVideo";

    private long id;
    private String title;
    private String description;
    private String duration;
    private String imageUrl;
    private String streamURL;
    private String downloadURL;
    private String quality;
    private long size;
    /**
     * Set by generateIV in both VideoItem constructors and restored from a parcel. If it is null,
     * getDecryptedFileName yields "null.mp4".
     */
    private String IV;
    private long sessionId;
    private String sessionJson;
    private String unitName;
    private int position;
    /**
     * No VideoItem constructor sets version, so it stays 0 unless setVersion is called or a parcel
     * supplies it.
     */
    private int version;

    /**
     * Empty instance for callers that fill fields through setters. No IV is generated here, so IV
     * stays null until setIV is called.
     */
    public DownloadedVideo() {
    }

    /**
     * Copies the VideoItem metadata and generates a fresh IV. Session id, session JSON, unit name
     * and position keep their defaults of 0 or null.
     */
    public DownloadedVideo(VideoItem videoItem, String quality, String url, long size) {
        setId(videoItem.getId());
        setTitle(videoItem.getTitle());
        setDescription(videoItem.getDescription());
        setDuration(videoItem.getVideoDuration());
        setImageUrl(videoItem.getImageUrl());
        setStreamURL(videoItem.getVideoUrl());
        setDownloadURL(url);
        setQuality(quality);
        setSize(size);
        generateIV();
    }

    /**
     * Does the same work as the four-argument constructor, then also records the session id, its
     * JSON text, the unit name and the position.
     */
    public DownloadedVideo(VideoItem videoItem, String quality, String url, long size, long sessionId, String json, String unitName, int position) {
        setId(videoItem.getId());
        setTitle(videoItem.getTitle());
        setDescription(videoItem.getDescription());
        setDuration(videoItem.getVideoDuration());
        setImageUrl(videoItem.getImageUrl());
        setStreamURL(videoItem.getVideoUrl());
        setDownloadURL(url);
        setQuality(quality);
        setSize(size);
        generateIV();
        setSessionId(sessionId);
        setSessionJson(json);
        setUnitName(unitName);
        setPosition(position);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * shift every later value into the wrong field.
     */
    private DownloadedVideo(Parcel in) {
        setId(in.readLong());
        setTitle(in.readString());
        setDescription(in.readString());
        setDuration(in.readString());
        setImageUrl(in.readString());
        setStreamURL(in.readString());
        setDownloadURL(in.readString());
        setQuality(in.readString());
        setSize(in.readLong());
        setIV(in.readString());
        setSessionId(in.readLong());
        setSessionJson(in.readString());
        setUnitName(in.readString());
        setPosition(in.readInt());
        setVersion(in.readInt());
    }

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

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    /**
     * Example: id 42 gives <app cache dir>/video/video-42.mp4.
     */
    public String getDownloadPath() {
        return CommonUtils.getAppCacheDir() + "/video/video-" + getId() + ".mp4";
    }
    /**
     * Lives in the app's private files directory. With id 42 it is <filesDir>/video-42.code.
     */
    public String getCacheVideoFile(Context context) {
        return context.getFilesDir().getPath() + "/video-" + getId() + ".code";
    }

    /**
     * A fixed prefix followed by the id and .mp4, so each id maps to exactly one name.
     */
    public String getFileName() {
        return "Sharif_Lang_" + getId() + ".mp4";
    }

    /**
     * Built from the IV rather than the id, so two downloads with the same id but different IVs
     * get different names.
     */
    public String getDecryptedFileName() {
        return getIV() + ".mp4";
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getIV() {
        return IV;
    }

    public void setIV(String IV) {
        this.IV = IV;
    }

    /**
     * Stores the seed returned by VideoCipher.generateSeed(8) as this video's IV.
     */
    private void generateIV() {
        this.setIV(VideoCipher.generateSeed(8));
    }

    public String getSessionJson() {
        return sessionJson;
    }

    public void setSessionJson(String sessionJson) {
        this.sessionJson = sessionJson;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object object) {

        // Compares the id, the seven text fields, size and sessionId. Text fields go through
        // TextUtils.equals, so two nulls count as equal. IV, sessionJson, unitName, position and
        // version are ignored.
        if (object instanceof DownloadedVideo) {
            boolean same = false;
            DownloadedVideo item = (DownloadedVideo) object;
            same = getId() == item.getId()
                    && TextUtils.equals(getTitle(), item.getTitle())
                    && TextUtils.equals(getDescription(), item.getDescription())
                    && TextUtils.equals(getDuration(), item.getDuration())
                    && TextUtils.equals(getImageUrl(), item.getImageUrl())
                    && TextUtils.equals(getStreamURL(), item.getStreamURL())
                    && TextUtils.equals(getDownloadURL(), item.getDownloadURL())
                    && TextUtils.equals(getQuality(), item.getQuality())
                    && getSize() == item.getSize()
                    && getSessionId() == item.getSessionId();

            return same;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hash codes. A
        // field added to one method must be added to the other.
        return Arrays.hashCode(new Object[]{getId(), getTitle(), getDescription(), getDuration(),
                getImageUrl(), getStreamURL(), getDownloadURL(), getQuality(), getSize(),
                getSessionId()});
    }

    // Writes every field to the log and returns an empty string.
    @Override
    public String toString() {
        Log.e(DEBUG_TAG, "id:" + getId());
        Log.e(DEBUG_TAG, "title:" + getTitle());
        Log.e(DEBUG_TAG, "description:" + getDescription());
        Log.e(DEBUG_TAG, "duration:" + getDuration());
        Log.e(DEBUG_TAG, "imageURL:" + getImageUrl());
        Log.e(DEBUG_TAG, "streamURL:" + getStreamURL());
        Log.e(DEBUG_TAG, "downloadURL:" + getDownloadURL());
        Log.e(DEBUG_TAG, "quality:" + getQuality());
        Log.e(DEBUG_TAG, "size:" + getSize());
        Log.e(DEBUG_TAG, "IV:" + getIV());
        Log.e(DEBUG_TAG, "sessionID:" + getSessionId());
        Log.e(DEBUG_TAG, "sessionJson:" + getSessionJson());
        Log.e(DEBUG_TAG, "unitName:" + getUnitName());
        Log.e(DEBUG_TAG, "position:" + getPosition());
        return "";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the parcel format that the Parcel constructor reads back.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(duration);
        dest.writeString(imageUrl);
        dest.writeString(streamURL);
        dest.writeString(downloadURL);
        dest.writeString(quality);
        dest.writeLong(size);
        dest.writeString(IV);
        dest.writeLong(sessionId);
        dest.writeString(sessionJson);
        dest.writeString(unitName);
        dest.writeInt(position);
        dest.writeInt(version);
    }

    /**
     * Raw Creator: createFromParcel and newArray are declared to return Object but delegate to
     * typed helpers. Callers therefore receive DownloadedVideo instances and DownloadedVideo
     * arrays.
     */
    public static final Creator<DownloadedVideo> CREATOR = new Creator() {

        @Override
        public Object createFromParcel(Parcel source) {
            return parseVideo(source);
        }

        public DownloadedVideo parseVideo(Parcel in) {
            return new DownloadedVideo(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newVideoArray(size);
        }

        public DownloadedVideo[] newVideoArray(int size) {
            return new DownloadedVideo[size];
        }
    };
}
