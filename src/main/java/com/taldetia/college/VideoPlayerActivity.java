/*
 * Plays one video either from a downloaded local file or by streaming it, and manages downloading
 * and deleting that video. onCreate reads the video and its session context from intent extras.
 * checkDownloadState then looks the video up in the video cache, which decides whether the
 * download or delete button shows and which source setupPlayer hands to the player view. Download
 * progress and errors arrive through the DownloadListener callbacks from VideoDownloaderService;
 * these switch the buttons and, on completion, rebuild the player for local playback. Watch
 * progress is sampled on pause and on finish, and finish reports it to the caller together with
 * the video id and whether the viewer chose to move on.
 */
package com.taldetia.college;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.Data.MediaItem;
import com.taldetia.college.Data.VideoItem;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.DateFormatter;
import com.taldetia.college.libs.videoPlayer.PlayerEvents;
import com.taldetia.college.libs.videoPlayer.SharifPlayerView;
import com.taldetia.college.storage.DownloadListener;
import com.taldetia.college.storage.VideoDownloaderService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Main Player activity
 * player is @SharifPlayerView
 */
public class VideoPlayerActivity extends BaseActivity implements DownloadListener {
    /**
     * Video being shown, set by readIntentExtras. It stays null when no usable extra is found, and
     * in that case onCreate returns before anything reads it.
     */
    private VideoItem videoData;
    private Context context;
    /**
     * Raw JSON string the video was parsed from. Along with unitTitle, position and sessionId it
     * is copied onto download entries so a download can be tied back to its session.
     */
    private String sessionJson;
    private String unitTitle;
    private int position;
    private long sessionId;
    private boolean autoPlay;
    /**
     * Result that finish sends when neither watch progress nor the deletion marker applies.
     * Nothing here changes it, so that path reports RESULT_CANCELED.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * Highest percentage watched so far. It starts from the caller's grade extra, so it only rises
     * above what the caller already knew, and the delete flow writes -10 into it.
     */
    private int watchedPercent = 0;


    private TextView titleView;
    private TextView durationView;
    private TextView descriptionView;
    private SharifPlayerView playerView;

    private AppCompatButton deleteButton;
    private AppCompatButton downloadButton;
    private AppCompatButton statusButton;
    private ImageView thumbnailView;
    private FirebaseAnalytics analytics;

    private View sharePanel;
    private TextView dateView;
    private TextView categoryView;
    private View shareView;

    /**
     * Cached download entry when one exists, otherwise the 480p candidate built from the session.
     * setupPlayer treats a non-null value as a request for local playback and falls back to
     * streaming if the file is missing.
     */
    private DownloadedVideo downloadedVideo;

    /**
     * Set once the player reports STATE_READY. It gates saveWatchProgress and blocks deleting the
     * file while it may be playing.
     */
    boolean playbackStarted = false;
    private boolean isLocalPlayback = false;
    private int legacyCounter = 0;
    /**
     * False when the video came from the serialized object extra; the download and delete buttons
     * then stay hidden.
     */
    private boolean showDownloadButton = true;

    /**
     * True only when the end-of-part dialog is answered yes; finish returns it as the next extra.
     */
    private boolean partFinished = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only code 101, the write-storage request from setupDownloadButton, is handled. A denial
        // leaves the download button with no click listener, and the 104 read request from
        // checkReadPermission gets no follow-up here.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    attachDownloadClick();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        context = this;

        analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent("video_player_open", new Bundle());


        bindViews();
        setupToolbar();

        // Must run after bindViews, because the object-extra branch hides buttons and the
        // thumbnail.
        readIntentExtras();


        // readIntentExtras leaves videoData null when extras are missing or the JSON fails to
        // parse; in the parse-failure case finish has already been called.
        if (videoData == null)
            return;

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName(videoData.getTitle())
                .putContentId(String.valueOf(videoData.getId()))
                .putContentType("Video"));

        // The status button is shown again only by onProgress while a download runs.
        statusButton.setVisibility(View.GONE);
        showVideoInfo();

        // checkDownloadState also configures the player, so the video source is chosen here;
        // updateDownloadButton then sets the download label for the entry it leaves behind.
        checkDownloadState();
        updateDownloadButton();

    }

    /**
     * Fills the share panel only when the video carries an extra JSON; with no extra, or extra
     * that fails to parse, the panel keeps its layout state. Sharing sends the item name as the
     * subject and its share URL as the text.
     */
    private void showVideoInfo() {
        final MediaItem mediaItem;
        if (!CommonUtils.isNullOrEmpty(videoData.getExtra())) {
            try {
                mediaItem = new MediaItem().fromJson(new JSONObject(videoData.getExtra()));
                sharePanel.setVisibility(View.VISIBLE);
                categoryView.setText(mediaItem.getCategoryName());

                String date = DateFormatter.format(
                        mediaItem
                                .getTime())
                        .toString();

                // For the fa language the formatted date is converted to Persian digits.
                if (language.equals("fa"))
                    date = CommonUtils.toPersianDigitsString(date);

                dateView.setText(date);

                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mediaItem.getName());
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, mediaItem.getShareUrl());
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareVia)));
                        analytics.logEvent("video_share_select", new Bundle());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {


        // Samples the latest position first, so the returned grade reflects where playback
        // stopped.
        saveWatchProgress();
        // Example: a video watched to 73% returns RESULT_OK with grade 73, the video id and next
        // equal to partFinished. The deletion marker -10 fails the greater-than-zero test and
        // falls to the next branch.
        if (watchedPercent > 0 && videoData != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(ResponseField.grade.name(), watchedPercent);
            returnIntent.putExtra(ResponseField.video_id.name(), videoData.getId());
            returnIntent.putExtra(ResponseField.next.name(), partFinished);

            setResult(Activity.RESULT_OK, returnIntent);
        } else if (watchedPercent == -10) {
            // -10 marks that the downloaded file was deleted
            setResult(Activity.RESULT_OK);
        } else {
            setResult(resultCode);
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again each time the activity returns to the foreground; onDestroy clears it.
        VideoDownloaderService.setListener(this);
    }

    @Override
    protected void onPause() {
        // Captures progress before the activity leaves the foreground, since finish may never run
        // if the process is killed.
        saveWatchProgress();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoDownloaderService.setListener(null);
        super.onDestroy();
    }


    /**
     * Labels the button "continue" when a file already exists at the entry's path and "download"
     * otherwise. It does nothing without an entry.
     */
    private void updateDownloadButton() {
        if (downloadedVideo == null)
            return;
        File vidFile = new File(downloadedVideo.getDownloadPath());
        if (vidFile.exists()) {
            downloadButton.setText(R.string.contineuDownload);
        } else {
            downloadButton.setText(R.string.download_video);
        }
    }

    /**
     * A cache entry counts as downloaded only if its file still exists. A stale entry is removed
     * from the cache and replaced by the 480p candidate from the session data, so download
     * callbacks can still match its id. Both branches end by registering the listener and
     * rebuilding the player, and the delete flow calls this again to return to the streaming
     * state.
     */
    private void checkDownloadState() {
        downloadedVideo = (DownloadedVideo) Cache.getVideoCache().getItem(videoData.getId());
        if (downloadedVideo != null && new File(downloadedVideo.getDownloadPath()).exists()) {
            Log.e("VideoPlayerActivity", "video already downloaded");
            if (showDownloadButton) {
                downloadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                setupDeleteButton();
            }
            // The local file is read for playback, so read permission is requested here;
            // setupPlayer runs without waiting for the answer.
            checkReadPermission();
        } else {
            Log.e("VideoPlayerActivity", "video not downloaded");
            if (downloadedVideo != null)
                Cache.getVideoCache().removeItem(context, downloadedVideo);
            downloadedVideo = videoData.findVideo480p(sessionId, sessionJson, unitTitle, position);
            if (showDownloadButton) {
                deleteButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
            }
            setupDownloadButton();
            isLocalPlayback = false;
        }
        VideoDownloaderService.setListener(this);
        setupPlayer();
    }

    /**
     * Accepts two input shapes. One is a video_url extra holding the video JSON plus session
     * context: autoplay, session id, prior grade, unit title and position. The other is an object
     * extra holding a Gson-serialized VideoItem, which turns off the download UI. A notificationId
     * extra additionally reports the push open to the server.
     */
    private void readIntentExtras() {

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey(ResponseField.video_url.name())) {
                String videoUrl = extras.getString(ResponseField.video_url.name());

                if (extras.containsKey(ParamKey.AutoPlay.name()))
                    autoPlay = extras.getBoolean(ParamKey.AutoPlay.name());

                if (extras.containsKey(ResponseField.session_id.name())) {
                    sessionId = extras.getLong(ResponseField.session_id.name());
                }

                if (extras.containsKey(ResponseField.grade.name())) {
                    watchedPercent = extras.getInt(ResponseField.grade.name());
                }

                try {
                    // On parse failure finish is called and videoData stays null, which makes
                    // onCreate return early.
                    videoData = new VideoItem().fromJson(new JSONObject(videoUrl));

                    sessionJson = videoUrl;

                    unitTitle = extras.getString(ResponseField.unit_title.name());
                    position = extras.getInt(ResponseField.session_position.name());


                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                }
            } else if (extras.containsKey(ResponseField.object.name())) {
                String videoObject = extras.getString(ResponseField.object.name());
                videoData = new com.google.gson.Gson().fromJson(videoObject, VideoItem.class);

                showDownloadButton = false;

                downloadButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                thumbnailView.setVisibility(View.GONE);
            }

            if (extras.containsKey(ResponseField.notificationId.name())) {
                //send token to server
                if (FirebaseInstanceId.getInstance() == null || FirebaseInstanceId.getInstance().getToken() == null)
                    return;

                // The server response is ignored.
                ApiClient.ResponseCallback onReceive = new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(ServerResponse result) {
                    }
                };
                ContentValues params = new ContentValues();
                params.put(ResponseField.token.name(), FirebaseInstanceId.getInstance().getToken());
                params.put(ResponseField.push_message.name(), extras.getInt(ResponseField.notificationId.name()));
                ApiClient.sendInBackground(context, AppConfig.ApiEndpoints.PUSH_OPENED, params, onReceive);

            }
        }
    }

    /**
     * Chooses the source. A download entry whose file is on disk plays locally, with protocol
     * LOCAL_V1 for version-1 downloads and LOCAL otherwise, and the entry's IV is passed to the
     * player. Anything else streams over HLS. Both paths install the same listener: STATE_READY
     * sets playbackStarted and STATE_ENDED opens the end dialog.
     */
    private void setupPlayer() {

        String downloadPath = "";
        File downloadedVideoFile = null;
        if (downloadedVideo != null) {
            downloadPath = downloadedVideo.getDownloadPath();
            downloadedVideoFile = new File(downloadPath);
            isLocalPlayback = true;
        } else
            isLocalPlayback = false;

        // downloadedVideoFile is non-null whenever isLocalPlayback is true here, so the
        // short-circuit protects the exists call.
        if (isLocalPlayback && downloadedVideoFile.exists()) {
            playerView.setVideoUrl(downloadPath);
            if (downloadedVideo.getVersion() == 1) {
                playerView.setProtocol("LOCAL_V1");
            } else
                playerView.setProtocol("LOCAL");
            playerView.setThumbnailImage(downloadedVideo.getImageUrl());
            playerView.setIV(downloadedVideo.getIV());
            playerView.setPlayerStateChangeListener(new PlayerEvents.PlayerStateListener() {
                @Override
                public void onStateChanged(int stateCode) {
                    if (stateCode == Player.STATE_ENDED) {
                        showEndDialog();
                    } else if (stateCode == Player.STATE_READY) {
                        playbackStarted = true;
                    }
                }
            });
        } else {
            // An entry whose file is missing is removed from the video cache before falling back
            // to the stream.
            if (isLocalPlayback) {
                Cache.getVideoCache().removeItem(context, downloadedVideo);
                isLocalPlayback = false;
            }
            playerView.setVideoUrl(videoData.getVideoUrl());
            playerView.setProtocol("HLS");
            playerView.setThumbnailImage(videoData.getImageUrl());
            playerView.setPlayerStateChangeListener(new PlayerEvents.PlayerStateListener() {
                @Override
                public void onStateChanged(int stateCode) {
                    if (stateCode == Player.STATE_ENDED) {
                        showEndDialog();
                    } else if (stateCode == Player.STATE_READY) {
                        playbackStarted = true;
                    }
                }
            });
        }

        playerView.setBtnPlayBackgroundImage(R.drawable.bg_btn_play);
        titleView.setText(videoData.getTitle());
        descriptionView.setText(videoData.getDescription());

        String duration = videoData.getVideoDuration();

        if (language.equals("fa") && duration != null && !duration.isEmpty())
            duration = CommonUtils.toPersianDigitsString(duration);

        // A null duration leaves the layout's own text in place.
        if(duration != null)
            durationView.setText(duration);
        analytics.logEvent("video_play_select", new Bundle());
    }

    /**
     * Runs first in onCreate; readIntentExtras and the setup methods use these fields directly.
     */
    private void bindViews() {
        playerView = (SharifPlayerView) findViewById(R.id.jc_video);

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setTypeface(behdadFont);

        descriptionView = (TextView) findViewById(R.id.tvDescription);
        descriptionView.setTypeface(behdadFont);

        durationView = (TextView) findViewById(R.id.tvDuration);
        durationView.setTypeface(behdadFont);

        deleteButton = (AppCompatButton) findViewById(R.id.btnDelete);
        downloadButton = (AppCompatButton) findViewById(R.id.btnDownload);

        statusButton = (AppCompatButton) findViewById(R.id.btnStatus);
        statusButton.setTypeface(behdadFont);

        thumbnailView = (ImageView) findViewById(R.id.imgDuration);

        sharePanel = findViewById(R.id.panelCafe);

        dateView = (TextView) findViewById(R.id.tvDate);

        categoryView = (TextView) findViewById(R.id.tvCategory);
        shareView = findViewById(R.id.ivShare);
    }

    @Override
    public void onProgress(DownloadedVideo download, double progress) {
        // Ignores callbacks for other videos by comparing ids with the current entry.
        if (downloadedVideo == null || downloadedVideo.getId() != download.getId())
            return;
        // The first progress call swaps the download or delete button for the status button.
        if (statusButton.getVisibility() != View.VISIBLE) {
            statusButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }
        // 1000 signals completion; values above 100 belong to the save phase
        if ((int) progress == 1000) {
            statusButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            setupDeleteButton();

            // After 300 ms the cache is read again. If the video is now cached, the player is
            // rebuilt on the local file; otherwise it keeps its current source.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Cache.getVideoCache().getItem(videoData.getId()) != null) {
                        downloadedVideo = (DownloadedVideo) Cache.getVideoCache().getItem(videoData.getId());
                        isLocalPlayback = true;
                        setupPlayer();
                    }
                }
            }, 300);

        } else {
            String message = getString(R.string.str_video_download_progress);
            // Example: progress 135.5 shows the save-progress message with 35.5, while 42.0 shows
            // the download message with 42.0.
            if (progress > 100.0) {
                message = getString(R.string.str_video_save_progress);
                progress -= 100.0;
            }
            statusButton.setText(String.format(message, progress));
        }
    }

    @Override
    public void onError(DownloadedVideo download, Exception e) {
        // Uses the same id filter as onProgress, plus a null check on the reported download. It
        // restores the download button, and updateDownloadButton relabels it so a partial file
        // shows "continue".
        if (download == null || downloadedVideo == null || downloadedVideo.getId() != download.getId())
            return;
        if (statusButton != null) {
            statusButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }

        updateDownloadButton();
    }

    /**
     * Builds one label per downloadable rendition: a quality word chosen by whether the quality
     * string contains 480, 360 or 270 (empty otherwise), followed by the size in megabytes. Each
     * rendition is stamped with the session context. Picking an item stores its URL and starts the
     * download service with that rendition.
     */
    private void showQualityDialog() {
        String[] items = new String[videoData.getDownloadedVideos().size()];
        int cnt = 0;
        for (DownloadedVideo video : videoData.getDownloadedVideos()) {
            String quality = "";
            if (video.getQuality().contains("480")) {
                quality = getString(R.string.high_quality);
            } else if (video.getQuality().contains("360")) {
                quality = getString(R.string.medium_quality);
            } else if (video.getQuality().contains("270")) {
                quality = getString(R.string.low_quality);
            }
            double sizeByte = (double) video.getSize();
            // Example: 52428800 bytes / 1048576 = 50.0, formatted with #.## as "50"; 1572864 bytes
            // gives "1.5".
            double sizeMb = sizeByte / 1048576.0;

            // Locale.US keeps a dot as the decimal separator and Latin digits regardless of the
            // device locale.
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
            format.applyPattern("#.##");
            items[cnt] = quality + " " + format.format(sizeMb) + getString(R.string.str_MB);

            video.setSessionId(sessionId);
            video.setSessionJson(sessionJson);
            video.setUnitName(unitTitle);
            video.setPosition(position);

            cnt++;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.msg_selected_download_quality)
                .items(items)
                .contentGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .buttonsGravity(com.afollestad.materialdialogs.GravityEnum.END)
                .typeface(behdadFont, behdadFont)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                        Bundle bundle = new Bundle();
                        analytics.logEvent("video_download_select", bundle);

                        DownloadedVideo selectedVideo = videoData.getDownloadedVideos().get(i);
                        // Stored under "videoUrl" plus the video id; attachDownloadClick reads it
                        // back to resume the same rendition when a partial file exists.
                        PreferenceHelper.setString(context, "videoUrl" + videoData.getId(), selectedVideo.getDownloadURL());

                        Toast.makeText(context, R.string.str_msg_insert_into_list_download, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(VideoPlayerActivity.this, VideoDownloaderService.class);
                        intent.putExtra(VideoDownloaderService.EXTRA_DOWNLOADED_VIDEO, selectedVideo);
                        startService(intent);

                        return true;
                    }
                })
                .negativeText(R.string.commons_cancel);

        // English aligns the content to the start; other languages keep END.
        if (language.equals("en"))
            builder.contentGravity(com.afollestad.materialdialogs.GravityEnum.START);

        builder.show();
    }

    private void setupDownloadButton() {
        downloadButton.setTypeface(behdadFont);
        // Before Android 6.0 permissions are granted at install, so the click is attached
        // directly. On newer versions it is attached only once write permission is granted, either
        // now or through onRequestPermissionsResult with code 101.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachDownloadClick();
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            attachDownloadClick();
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
    }

    private void attachDownloadClick() {
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an entry the click does nothing.
                if (downloadedVideo != null) {
                    File outputFile = new File(downloadedVideo.getDownloadPath());
                    // A file already at the entry's path is treated as a partial download. The
                    // rendition whose URL matches the stored preference is queued again and the
                    // click ends; if none matches, the file is deleted and the normal flow
                    // continues.
                    if (outputFile.exists()) {

                        String videoUrl = PreferenceHelper.getString(context, "videoUrl" + videoData.getId());
                        for (DownloadedVideo item : videoData.getDownloadedVideos()) {
                            if (item.getDownloadURL().equals(videoUrl)) {

                                Toast.makeText(context, R.string.str_msg_insert_into_list_download, Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent(VideoPlayerActivity.this, VideoDownloaderService.class);
                                intent.putExtra(VideoDownloaderService.EXTRA_DOWNLOADED_VIDEO, item);
                                startService(intent);

                                return;
                            }
                        }
                        outputFile.delete();
                    }

                    // The warning shows only when the cached count equals 15, and accepting it
                    // still opens the quality dialog. Any other count goes straight to the quality
                    // dialog.
                    if (Cache.getVideoCache().getNumCachedItems(context) == 15) {
                        String msg = String.format(getString(R.string.limitedDownloadAlarm), String.valueOf(15));

                        if (language.equals("fa"))
                            msg = CommonUtils.toPersianDigitsString(msg);

                        new MaterialDialog.Builder(context)
                                .content(msg)
                                .positiveText(R.string.commons_accept)
                                .negativeText(R.string.commons_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                                        showQualityDialog();
                                    }
                                })
                                .typeface(behdadFont, behdadFont)
                                .show();
                    } else
                        showQualityDialog();
                }
            }
        });
    }

    /**
     * Once playback has started, deletion is refused with a toast. On confirmation the file and
     * its cache entry are removed, watchedPercent gets the deletion marker, and checkDownloadState
     * rebuilds the buttons and the player for streaming.
     */
    private void setupDeleteButton() {
        deleteButton.setTypeface(behdadFont);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!playbackStarted) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(context).content(R.string.msg_remove_video)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                                    materialDialog.dismiss();
                                    new File(downloadedVideo.getDownloadPath()).delete();
                                    Cache.getVideoCache().removeItem(context, downloadedVideo);

                                    watchedPercent = -10;
                                    checkDownloadState();

                                }
                            })
                            .typeface(behdadFont, behdadFont);
                    if (language.equals("en"))
                        dialog.itemsGravity(com.afollestad.materialdialogs.GravityEnum.START);

                    dialog.show();
                } else {
                    Toast.makeText(context, getString(R.string.str_msg_you_can_not_delete_video), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Returns true when reading external storage is allowed; otherwise it requests the permission
     * with code 104 and returns false. The only caller ignores the return value.
     */
    private boolean checkReadPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(VideoPlayerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 104);
            return false;
        }
        return true;
    }

    /**
     * Turns the player position into a percentage and keeps only increases. Example: position
     * 90000 of duration 120000 gives 75.0, so a stored 60 becomes 75 while a stored 80 stays. It
     * does nothing until the player has reached READY.
     */
    private void saveWatchProgress() {

        if (!playbackStarted)
            return;
        double percentProgress = ((double) playerView.getCurrentPosition() / (double) playerView.getDuration()) * 100.0;

        if (percentProgress > watchedPercent) {
            watchedPercent = (int) percentProgress;
        }


    }

    private void showEndDialog() {

        // The end-of-part prompt appears only in autoplay mode.
        if (!autoPlay)
            return;

        // Yes sets partFinished so finish returns next as true; no finishes with it false. Both
        // answers close the activity.
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(context)
                .content(R.string.str_msg_end_part)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .typeface(behdadFont, behdadFont)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                        partFinished = true;
                        finish();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, com.afollestad.materialdialogs.DialogAction dialogAction) {
                        finish();
                    }
                });
        // For fa, items are aligned to the start and the title to the end.
        if (language.equals("fa")) {
            dialog.itemsGravity(com.afollestad.materialdialogs.GravityEnum.START);
            dialog.titleGravity(com.afollestad.materialdialogs.GravityEnum.END);
        }
        dialog.show();

    }

}
