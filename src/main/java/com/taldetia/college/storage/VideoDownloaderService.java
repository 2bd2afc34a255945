/*
 * Downloads videos one intent at a time on the IntentService worker thread. Each download appends
 * to a local file so an interrupted download can continue, and each block passes through
 * CommonUtils.invertBytes before it is written. A static map shared with UI callers tracks each
 * active video's progress under its own lock. setListener replays that map, and notifyProgress
 * posts updates to the main thread. onHandleIntent skips a video when offline, already active or
 * already cached. Otherwise it loads the user, opens the HTTP stream, saves the file and adds the
 * video to the cache. Any exception ends in a toast, a listener error and an error notification.
 */
package com.taldetia.college.storage;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.Data.User;
import com.taldetia.college.R;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.libs.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDownloaderService extends IntentService {

    /**
     * Video of the intent being handled; each new intent replaces it.
     */
    private DownloadedVideo currentVideo;

    /**
     * Parsed from the stored profile by loadUserInfo. openDownloadStream uses its key for the
     * Authorization header.
     */
    private User user;

    /**
     * Intent extra name under which callers put the DownloadedVideo parcelable.
     */
    public static String EXTRA_DOWNLOADED_VIDEO = "DOWNLOADED_VIDEO";

    /**
     * Static, so any screen can listen to the running service; may be null.
     */
    private static DownloadListener currentListener;

    /**
     * Maps each video to its last reported progress. The map is static, shared with setListener on
     * the UI side, and guarded by synchronizing on the map itself.
     */
    private static HashMap<DownloadedVideo, Double> activeDownloads = new HashMap<>();

    /**
     * Replays every active download's progress to a new listener at once, so a screen opened
     * mid-download shows it. Passing null only clears the listener.
     */
    public static void setListener(DownloadListener listener) {
        currentListener = listener;

        if (listener != null)
            synchronized (activeDownloads) {
                for (DownloadedVideo key : activeDownloads.keySet()) {
                    listener.onProgress(key, activeDownloads.get(key));
                }
            }
    }

    /**
     * Matches by id rather than by map key, so another instance of the same video also counts as
     * active.
     */
    private boolean isDownloading() {
        for (DownloadedVideo v : activeDownloads.keySet()) {
            if (v.getId() == currentVideo.getId())
                return true;
        }
        return false;
    }

    /**
     * Names the worker thread; intents queue up and run one after another on it.
     */
    public VideoDownloaderService() {
        super("VideoDownloaderService_Thread");
    }


    /**
     * Not bindable; the service is used only through started intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * The intent must carry the video extra. The early returns leave activeDownloads and the
     * notifications untouched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        currentVideo = intent.getParcelableExtra(EXTRA_DOWNLOADED_VIDEO);
        currentVideo.toString();

        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        if (isDownloading()) {
            return;
        }

        // A video already in the cache is not downloaded again.
        if (Cache.getVideoCache().getItem(currentVideo.getId()) != null) {
            return;
        }

        try {

            // Registered at 0 before any network work, so setListener and isDownloading see it for
            // the whole download.
            synchronized (activeDownloads) {
                activeDownloads.put(currentVideo, 0D);
            }
            loadUserInfo();
            // openDownloadStream throws on a non-success reply, so saveVideo runs only with a
            // successful response.
            saveVideo(openDownloadStream(currentVideo), currentVideo);
            synchronized (activeDownloads) {
                activeDownloads.remove(currentVideo);
            }
            // The video is cached only after the file is fully written and its active entry is
            // removed.
            Cache.getVideoCache().cacheItem(this, currentVideo);


        } catch (Exception e) {
            // Every failure ends here, from JSON parsing to HTTP and disk errors. The entry is
            // removed so the video can be tried again.
            e.printStackTrace();
            synchronized (activeDownloads) {
                activeDownloads.remove(currentVideo);
            }
            final DownloadedVideo failedVideo = currentVideo;
            // Toast, listener and notification run on the main thread, 500 ms later. failedVideo
            // fixes which video is reported, because currentVideo is a field that a later intent
            // may overwrite before the post runs.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoDownloaderService.this, R.string.problem_in_download_update, Toast.LENGTH_SHORT).show();
                    if (currentListener != null)
                        currentListener.onError(failedVideo, e);

                    NotificationManager mNotifyManager = (NotificationManager) getSystemService(VideoDownloaderService.this.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VideoDownloaderService.this);
                    mBuilder.setSmallIcon(R.mipmap.ic_file_download_white_48dp);
                    mBuilder.setContentText(VideoDownloaderService.this.getString(R.string.videoDownloadError));
                    mBuilder.setProgress(0, 0, false);

                    // Uses the video id, cast to int, as the notification id, separate from id 1
                    // used for progress.
                    mNotifyManager.notify((int) failedVideo.getId(), mBuilder.build());
                }
            }, 500);
        }
    }


    /**
     * With no stored profile, user is not assigned here and keeps any earlier value.
     */
    private void loadUserInfo() throws JSONException {
        Log.e("VideoDownloader", "loadUserInfo");
        String userCache = PreferenceHelper.getStringOrDefault(this, "userProfile", "");
        if (!CommonUtils.isNullOrEmpty(userCache)) {
            JSONObject jsonUserCache = new JSONObject(userCache);
            user = new User();
            user.parseJson(jsonUserCache);
        }
    }

    private Response openDownloadStream(DownloadedVideo video) throws IOException {

        Log.e("VideoDownloader", "downloading video ... " + video.getDownloadURL());
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();

        // The range start is the length of the file at the video's download path; its parent
        // folders are created first.
        File f = new File(video.getDownloadPath());
        f.getParentFile().mkdirs();
        // E.g. 5,000,000 bytes on disk sends "bytes=5000000-".
        if (f.exists()) {
            // Resume from the bytes already on disk.
            requestBuilder.header("range", "bytes=" + f.length() + "-");
        }
        requestBuilder.header("User-Agent",
                android.os.Build.BRAND + " / " + android.os.Build.MODEL + " / " + android.os.Build.VERSION.SDK_INT)
                .header("Authorization", "Token " + user.getKey())
                .url(video.getDownloadURL());

        Request request = requestBuilder.build();
        Log.e("VideoDownloader", "URL:" + request.url());
        Response response = client.newCall(request).execute();
        // The response is closed before throwing, so its connection is released.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("download failed: HTTP " + response.code());
        }
        return response;
    }

    private void saveVideo(Response response, DownloadedVideo video) throws IOException {
        video.setVersion(1);

        final File cachedVideo = getVideoFile(video);

        // Mode "rw" creates the file if needed, so it exists from here on and the write position
        // moves to its end.
        RandomAccessFile streamfile = new RandomAccessFile(cachedVideo, "rw");
        try {
        cachedVideo.getParentFile().mkdirs();

        long savedBytes = 0;
        // savedBytes starts at the length already on disk, so progress counts the earlier part
        // too.
        if (cachedVideo.exists()) {
            streamfile.seek(cachedVideo.length());
            savedBytes = cachedVideo.length();
        }

        // Compares free space with the whole video size, not only the remaining part. A shortfall
        // throws, which leads to onHandleIntent's error path.
        if (CommonUtils.getAvailableStorageBytes() < video.getSize()) {
            Toast.makeText(this, R.string.notEnoughSpaceWarning, Toast.LENGTH_SHORT).show();
            throw new IOException("not enough space");
        }

        // All progress notifications share id 1, so each update replaces the previous one.
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(video.getUnitName()).setContentText(getString(R.string.str_msg_downloading)).setSmallIcon(R.mipmap.ic_file_download_white_48dp);
        mBuilder.setProgress(100, 0, false); // Displays the progress bar for the first time.
        mNotifyManager.notify(1, mBuilder.build());

        InputStream is = response.body().byteStream();
        // Reads go through a 128-byte buffer, and a read may return fewer bytes.
        byte[] data = new byte[128];
        int blockCount = 0; // progress is reported every 1000 blocks

        int count;
        while ((count = is.read(data)) != -1) {
            savedBytes += count;
            blockCount++;

            // For example, 1000 full reads add 128,000 bytes. With 64,000,000 of 128,000,000 bytes
            // saved, progress is 50.0.
            if (blockCount % 1000 == 0) {
                double newProgress = (savedBytes * 100.0) / (video.getSize());
                Log.e("VideoDownloader", savedBytes  + "/" + (video.getSize()) + " bytes");

                mBuilder.setProgress(100, (int) ((savedBytes * 100.0) / (video.getSize())), false);
                mNotifyManager.notify(1, mBuilder.build());

                notifyProgress(video, newProgress);
            }

            // Scramble the block before writing it to disk.
            CommonUtils.invertBytes(data);

            // Writes the first count bytes at the current end of the file.
            streamfile.write(data, 0, count);
        }

        // Flushes the file to storage before it is closed and reported complete.
        streamfile.getFD().sync();
        streamfile.close();
        is.close();

        // Sends 1000 as the last progress value once the file is synced.
        notifyProgress(video, 1000);

        // When the loop is finished, updates the notification
        mBuilder.setContentText(getString(R.string.msg_complete_download))
                // Removes the progress bar
                .setProgress(0, 0, false);
        mNotifyManager.notify(1, mBuilder.build());
        } finally {
            // Runs on both paths. Closing the file again after a normal close has no effect, and
            // closing the response frees its connection.
            streamfile.close();
            response.close();
        }

    }


    /**
     * The path is <app cache>/video/video-<id>.mp4, and the folder is created if missing.
     */
    private File getVideoFile(DownloadedVideo video) {
        final String appCache = CommonUtils.getAppCacheDir();
        final String videosCache = appCache + "/video";
        new File(videosCache).mkdirs();

        final String filePath = videosCache + "/video-" + video.getId() + ".mp4";
        final File cachedVideo = new File(filePath);
        return cachedVideo;
    }

    /**
     * Updates the map only while the video is still registered, so a late call never re-adds a
     * finished download, then posts to the main thread.
     */
    private void notifyProgress(final DownloadedVideo video, final double progress) {
        synchronized (activeDownloads) {
            if (activeDownloads.containsKey(video))
                activeDownloads.put(video, progress);
        }

        if (currentListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because the listener may be cleared
                    // between the post and its run.
                    if (currentListener != null) {
                        try {
                            currentListener.onProgress(video, progress);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

}
