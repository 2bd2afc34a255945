/*
 * Plays one media item's audio from its URL and shows its name, text and picture. onCreate parses
 * the item from the intent. Without a URL it hides the player panel and stops, so no MediaPlayer
 * is made. Otherwise preparePlayer prepares asynchronously, and the prepared, resumed and
 * startPending flags start playback when preparation ends or at the next onResume, whichever comes
 * last. A Handler reposts progressUpdater every 500 ms while playing, and onDestroy stops it and
 * releases the player.
 */
package com.taldetia.college;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taldetia.college.Data.MediaItem;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the audio of a cafe or unit media item (extra media: the MediaItem JSON) with its name,
 * picture and text, a play/pause button and a seek bar.
 */
public class AudioPlayerActivity extends BaseActivity {

    private MediaItem media;
    private MediaPlayer player;
    /**
     * Set once preparation finishes. togglePlay and showProgress do nothing before that, because
     * the player cannot start or report its position until then.
     */
    private boolean prepared;
    private boolean resumed;
    /**
     * True when preparation ended while the activity was not resumed, so that onResume starts
     * playback instead.
     */
    private boolean startPending;
    private AppCompatImageView playButton;
    private SeekBar seekBar;
    private TextView timeView;
    private final Handler handler = new Handler();
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // The runnable reposts itself only while playing, so a pause or completion ends the
            // updates until togglePlay posts it again.
            if (player != null && player.isPlaying())
                handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        setupToolbar();

        try {
            // JSON that fails to parse closes the screen before any view is filled.
            media = new MediaItem().fromJson(new JSONObject(getIntent().getStringExtra(ResponseField.media.name())));
        } catch (JSONException e) {
            finish();
            return;
        }

        TextView nameView = (TextView) findViewById(R.id.tvName);
        nameView.setTypeface(behdadFont);
        nameView.setText(media.getName());
        TextView descriptionView = (TextView) findViewById(R.id.tvDescription);
        descriptionView.setTypeface(behdadFont);
        descriptionView.setText(media.getDescription());
        ImageView imageView = (ImageView) findViewById(R.id.ivImage);
        if (!CommonUtils.isNullOrEmpty(media.getThumbnail()))
            Picasso.with(this).load(media.getThumbnail()).into(imageView);

        playButton = (AppCompatImageView) findViewById(R.id.btnPlay);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        timeView = (TextView) findViewById(R.id.tvTime);
        if (CommonUtils.isNullOrEmpty(media.getUrl())) {
            findViewById(R.id.panelPlayer).setVisibility(View.GONE);
            return;
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek the player. showProgress also sets the progress, and
                // without the fromUser check each update would seek the player to where it already
                // is.
                if (fromUser && prepared)
                    player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        preparePlayer();
    }

    private void preparePlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The seek bar runs in milliseconds, so its progress goes to seekTo unchanged and
                // getCurrentPosition sets it unchanged.
                seekBar.setMax(mp.getDuration());
                if (resumed)
                    togglePlay();
                else
                    startPending = true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ic_play);
                showProgress();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                showProgress();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(AudioPlayerActivity.this, R.string.unableService, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(media.getUrl());
            // prepareAsync returns at once, and the prepared listener above finishes the setup.
            player.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, R.string.unableService, Toast.LENGTH_SHORT).show();
        }
    }

    private void togglePlay() {
        if (!prepared)
            return;
        if (player.isPlaying()) {
            player.pause();
            playButton.setImageResource(R.drawable.ic_play);
        } else {
            player.start();
            playButton.setImageResource(R.drawable.ic_pause);
            // Starts the progress loop, which stops by itself once the player is no longer
            // playing.
            handler.post(progressUpdater);
        }
    }

    private void showProgress() {
        if (!prepared)
            return;
        seekBar.setProgress(player.getCurrentPosition());
        String time = formatTime(player.getCurrentPosition()) + " / " + formatTime(player.getDuration());
        // When the language is fa, the digits are shown as Persian digits.
        timeView.setText(language.equals("fa") ? CommonUtils.toPersianDigitsString(time) : time);
    }

    private static String formatTime(int millis) {
        // Minutes are not wrapped at 60. For example, 125000 ms gives 2 and 125 % 60 = 5, shown as
        // 2:05, and 3900000 ms shows as 65:00.
        return String.format(Locale.US, "%d:%02d", millis / 60000, (millis / 1000) % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (startPending) {
            startPending = false;
            togglePlay();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Pauses through togglePlay so the button shows play again. The prepared check comes first
        // because the player is null when the item has no URL.
        if (prepared && player.isPlaying())
            togglePlay();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before release, so the runnable never asks a released player for
        // its position.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
