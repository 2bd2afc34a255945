/*
 * Stacks a thumbnail, a play button and a fragment that owns the ExoPlayer inside one FrameLayout,
 * finding the fragment by a tag made from this view's id. The view keeps the source settings (URL
 * or file path, protocol, IV) and builds a MediaSource only when play is called. The fragment then
 * releases any old player, builds and prepares a new one, and attaches it to its PlayerView and
 * MyPlayBackControlView. Player state changes flow back through host.onStateChanged, which brings
 * the thumbnail back on end or idle and forwards the code. The addView override keeps the
 * fragment's view beneath the thumbnail.
 */
package com.taldetia.college.libs.videoPlayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.squareup.picasso.Picasso;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.storage.AESDataSource;
import com.taldetia.college.storage.ProcessingDataSource;
import com.taldetia.college.storage.VideoCipher;

import java.io.File;

import javax.crypto.Cipher;

/**
 * Video player view: a thumbnail with a play button; a tap plays the video in an ExoPlayer owned
 * by a fragment of the host activity, so the player follows the activity's life. Protocols: "HLS"
 * streams the URL, "LOCAL" reads a downloaded file encrypted with the IV (VideoCipher), "LOCAL_V1"
 * reads a downloaded file whose bytes are inverted (ProcessingDataSource).
 */
public class SharifPlayerView extends FrameLayout {

    /**
     * A web URL for streaming, or a file path for the two LOCAL protocols.
     */
    private String videoUrl;
    private String protocol = "HLS";
    /**
     * Used only by the LOCAL protocol to build the cipher, so it must be set before play.
     */
    private String iv;
    private boolean canLargeView = true;
    private boolean largeView;
    /**
     * The layout height saved when entering large view and restored on leaving it.
     */
    private int normalHeight;
    private PlayerEvents.PlayerStateListener stateListener;
    private final ImageView thumbnailView;
    private final ImageView playButton;
    private final SharifPlayerFragment fragment;

    public SharifPlayerView(Context context) {
        this(context, null);
    }

    public SharifPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A real id is needed both as the fragment's container and inside its tag, so each player
        // view gets its own fragment.
        if (getId() == View.NO_ID)
            setId(View.generateViewId());
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playButton = new ImageView(context);
        int size = CommonUtils.dpToPx(context, 64);
        addView(playButton, new LayoutParams(size, size, Gravity.CENTER));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        // The context must be a FragmentActivity; the cast throws otherwise.
        FragmentActivity activity = (FragmentActivity) context;
        String tag = "player_" + getId();
        // A fragment already found under the tag is reused and only given this view as host; a new
        // one is added only when nothing exists under the tag.
        Fragment existing = activity.getSupportFragmentManager().findFragmentByTag(tag);
        fragment = existing instanceof SharifPlayerFragment ? (SharifPlayerFragment) existing : new SharifPlayerFragment();
        fragment.host = this;
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state.
        if (existing == null)
            activity.getSupportFragmentManager().beginTransaction().add(getId(), fragment, tag).commitAllowingStateLoss();
    }

    /** A new video stops the current one and waits for a tap on play. */
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        // Releasing drops the old player, so position and duration read 0 until play is called
        // again.
        fragment.releasePlayer();
        thumbnailView.setVisibility(VISIBLE);
        playButton.setVisibility(VISIBLE);
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setIV(String iv) {
        this.iv = iv;
    }

    public void setThumbnailImage(String url) {
        if (!CommonUtils.isNullOrEmpty(url))
            Picasso.with(getContext()).load(url).into(thumbnailView);
    }

    public void setBtnPlayBackgroundImage(int drawable) {
        playButton.setBackgroundResource(drawable);
    }

    /**
     * When false the player keeps the size it is laid out with: a tap on the video does not open
     * it full screen.
     */
    public void setCanLargeView(boolean canLargeView) {
        this.canLargeView = canLargeView;
    }

    public void setPlayerStateChangeListener(PlayerEvents.PlayerStateListener listener) {
        this.stateListener = listener;
    }

    public SharifPlayerFragment getFragment() {
        return fragment;
    }

    public long getCurrentPosition() {
        return fragment.player == null ? 0 : fragment.player.getCurrentPosition();
    }

    public long getDuration() {
        return fragment.player == null ? 0 : fragment.player.getDuration();
    }

    /** Starts the set video from its beginning. */
    public void play() {
        // Each call builds a fresh source and a fresh player, so playback starts from the
        // beginning even for the same URL.
        fragment.play(createMediaSource());
        thumbnailView.setVisibility(GONE);
        playButton.setVisibility(GONE);
    }

    private MediaSource createMediaSource() {
        final Context context = getContext();
        // For both LOCAL protocols, videoUrl is a file path turned into a file URI and read
        // through a progressive source. Every other protocol value, HLS included, goes to
        // DefaultMediaSourceFactory with the URL as given.
        if ("LOCAL_V1".equals(protocol) || "LOCAL".equals(protocol)) {
            final boolean inverted = "LOCAL_V1".equals(protocol);
            // Each createDataSource call builds a new data source, and for LOCAL a new cipher from
            // the current iv.
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    if (inverted)
                        return new ProcessingDataSource(null, new FileDataSource(), 0);
                    return new AESDataSource(VideoCipher.createCipher(context, Cipher.DECRYPT_MODE, iv));
                }
            };
            return new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(videoUrl))));
        }
        return new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context)).createMediaSource(MediaItem.fromUri(videoUrl));
    }

    /** The fragment's player view goes under the thumbnail and the play button. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children other than the thumbnail and play button, such as the fragment's root added by
        // the fragment manager, go to index 0. They are drawn first and stay covered until play
        // hides the overlay. The constructor's own adds arrive with index -1 and so stack on top
        // in order.
        super.addView(child, child == thumbnailView || child == playButton ? index : 0, params);
    }

    /** Switches between the laid-out height and the whole screen without system bars. */
    private void toggleLargeView() {
        // Example: a 600 px tall player saves 600, grows to MATCH_PARENT and hides the status and
        // navigation bars; the next toggle sets 600 back and clears the flags. Only the fragment's
        // player-view tap calls this, and only when canLargeView is true.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!largeView) {
            normalHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setSystemUiVisibility(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            params.height = normalHeight;
            setSystemUiVisibility(0);
        }
        largeView = !largeView;
        setLayoutParams(params);
    }

    private void onStateChanged(int state) {
        // Ended or idle playback brings back the thumbnail and play button so the video can be
        // started again; every state is still forwarded.
        if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
            thumbnailView.setVisibility(VISIBLE);
            playButton.setVisibility(VISIBLE);
        }
        if (stateListener != null)
            stateListener.onStateChanged(state);
    }

    /**
     * Holds the ExoPlayer and its view; pauses with the activity and releases the player when it
     * is destroyed.
     */
    public static class SharifPlayerFragment extends Fragment {
        /**
         * Set by the owning view in its constructor, so a reused fragment calls back into the
         * current view.
         */
        SharifPlayerView host;
        SimpleExoPlayer player;
        private PlayerView playerView;
        /**
         * The PlayerView's own controller is switched off, so this bar at the bottom carries the
         * playback controls.
         */
        private MyPlayBackControlView controlView;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(inflater.getContext());
            playerView = new PlayerView(inflater.getContext());
            playerView.setUseController(false);
            root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            controlView = new MyPlayBackControlView(inflater.getContext());
            root.addView(controlView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            // A tap resizes the player when allowed and in every case shows the control bar.
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (host != null && host.canLargeView)
                        host.toggleLargeView();
                    controlView.show();
                }
            });
            // A player that already exists when the view is rebuilt is attached to the new views
            // here.
            if (player != null)
                attach();
            return root;
        }

        /**
         * Needs host to be set, since its context builds the player. The old player is released
         * first, so a fragment holds one player at a time.
         */
        void play(MediaSource source) {
            releasePlayer();
            player = new SimpleExoPlayer.Builder(host.getContext()).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (host != null)
                        host.onStateChanged(state);
                }
            });
            player.setMediaSource(source);
            player.prepare();
            player.setPlayWhenReady(true);
            attach();
        }

        /**
         * Without a view yet, the player runs unattached and onCreateView attaches it later.
         */
        private void attach() {
            if (playerView != null) {
                playerView.setPlayer(player);
                controlView.setPlayer(player);
            }
        }

        public PlayerView getPlayerView() {
            return playerView;
        }

        @Override
        public void onPause() {
            // Pauses but keeps the player and its position.
            if (player != null)
                player.setPlayWhenReady(false);
            super.onPause();
        }

        @Override
        public void onDestroy() {
            releasePlayer();
            super.onDestroy();
        }

        /**
         * Views are detached before release so they never hold a released player. Nulling the
         * field makes getCurrentPosition and getDuration return 0 and turns a second release into
         * a no-op.
         */
        public void releasePlayer() {
            if (player != null) {
                if (playerView != null) {
                    playerView.setPlayer(null);
                    controlView.setPlayer(null);
                }
                player.release();
                player = null;
            }
        }
    }
}
