/*
 * Plays the certificate tutorial video and leads the user toward registration or an upgrade.
 * onCreate logs an analytics open event, points the player at an HLS stream and a thumbnail under
 * the base URL, and sets the button text from the profile's confirmed state. The button opens the
 * authentication screen at page position 1. onBackPressed can show a payment dialog once before it
 * lets the user leave, and onDestroy releases the player.
 */
package com.taldetia.college;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.videoPlayer.SharifPlayerView;

public class CertificateTutorialVideoActivity extends BaseActivity {

    private Context context;

    private SharifPlayerView playerView;
    private FirebaseAnalytics analytics;
    /**
     * Set on the first intercepted back press, so the next press leaves the screen normally
     * instead of showing the dialog again.
     */
    private boolean purchasing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_tutorial_video);

        context = this;
        analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        analytics.logEvent("video_certificate_tutorial_open", bundle);

        setupToolbar();
        playerView = (SharifPlayerView) findViewById(R.id.player_view);
        playerView.setVideoUrl(AppConfig.BASE_URL + "/video/stream/4043/master.m3u8");
        playerView.setProtocol("HLS");
        playerView.setThumbnailImage(AppConfig.BASE_URL + "/media/video-images/cert_thumbnail.jpg");
        playerView.setBtnPlayBackgroundImage(R.drawable.bg_btn_play);

        Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
        if (userProfile.isConfirmed()) {
            btnPurchase.setText(R.string.upgradeProfile);
        } else {
            btnPurchase.setText(R.string.register);
        }
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, AuthenticationActivity.class)
                        .putExtra(ParamKey.PagePosition.name(), 1));
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (playerView != null) {
            // Frees the player before the activity goes away; the null check covers a destroy that
            // happens before the view was bound.
            playerView.getFragment().releasePlayer();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only a signed-in user (id above zero) who is not premium is stopped here. Playback is
        // halted so the video does not keep running behind the payment dialog.
        if (userProfile.getUserId() > 0 && !userProfile.isPremium() && !purchasing) {
            purchasing = true;
            try {
                playerView.getFragment().getPlayerView().getPlayer().stop();
            } catch (Exception ex) { /* ignore */ }
            showPaymentDialog(true);
        } else {
            super.onBackPressed();
        }
    }
}
