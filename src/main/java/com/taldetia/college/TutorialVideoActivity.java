/*
 * Plays a tutorial video in a player view and logs an analytics event when the screen opens.
 * onCreate configures the player with an HLS stream and a thumbnail, both built from the app's
 * base URL. The player held by the view's fragment is released when the activity is destroyed.
 */
package com.taldetia.college;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.libs.videoPlayer.SharifPlayerView;

public class TutorialVideoActivity extends BaseActivity {

    private Context context;
    private FirebaseAnalytics analytics;
    private SharifPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video);
        context = this;
        analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        analytics.logEvent("video_tutorial_open", bundle);
        setupToolbar();
        playerView = (SharifPlayerView) findViewById(R.id.player_view);
        playerView.setVideoUrl(AppConfig.BASE_URL + "/video/stream/2400/master.m3u8");
        playerView.setProtocol("HLS");
        playerView.setThumbnailImage(AppConfig.BASE_URL + "/media/video-images/tutor_final.jpg");
        playerView.setBtnPlayBackgroundImage(R.drawable.bg_btn_play);
        // The player is kept at its normal size on this screen.
        playerView.setCanLargeView(false);
    }

    @Override
    protected void onDestroy() {

        // Releases the player before the base teardown so playback stops together with the screen.
        playerView.getFragment().releasePlayer();
        super.onDestroy();
    }
}
