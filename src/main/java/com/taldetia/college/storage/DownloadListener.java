/*
 * Callbacks for per-video download progress and download failure.
 */
package com.taldetia.college.storage;

import com.taldetia.college.Data.DownloadedVideo;

public interface DownloadListener {

    void onProgress(DownloadedVideo video, double percent);

    void onError(DownloadedVideo currentVideo, Exception exception);
}
