/*
 * Shows a compact player that streams one video over HLS from the video JSON in the video_url
 * extra. Once the JSON parses, the player view gets the stream URL, thumbnail and play-button
 * image, and its large view is turned off. onDestroy forwards destruction to the player's
 * fragment.
 */
package com.taldetia.college;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.taldetia.college.Data.VideoItem;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.videoPlayer.SharifPlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerDialogActivity extends BaseActivity {

    private VideoItem videoData;
    private SharifPlayerView playerView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_video_player);

        // Clearing FLAG_DIM_BEHIND keeps the content behind this window undimmed.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        context = this;

        // Requires a parsable video_url extra; without one the dialog closes.
        if (getIntent() != null && getIntent().hasExtra(ResponseField.video_url.name())) {
            try {
                videoData = new VideoItem().fromJson(new JSONObject(getIntent().getStringExtra(ResponseField.video_url.name())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (videoData == null) {
            finish();
            return;
        }


        playerView = (SharifPlayerView) findViewById(R.id.player_view);
        playerView.setVideoUrl(videoData.getVideoUrl());
        playerView.setProtocol("HLS");
        playerView.setThumbnailImage(videoData.getImageUrl());
        playerView.setBtnPlayBackgroundImage(R.drawable.bg_btn_play);
        playerView.setCanLargeView(false);
    }

    @Override
    protected void onDestroy() {
        // playerView is still null when onCreate returned early, hence the check.
        if (playerView != null)
            playerView.getFragment().onDestroy();
        super.onDestroy();
    }
}
