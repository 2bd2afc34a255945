/*
 * Plays one listening passage and shows its multiple-choice questions; the Position argument picks
 * the passage from the host activity's shared questions list. The play/pause button loads the
 * audio URL into a single MediaPlayer, prepares it asynchronously and starts playback once
 * preparation ends. While audio plays, updateProgress polls the position once a second into the
 * progress bar. Selected answers are written straight back into the shared PassageQuestion
 * objects, which the finish fragment later serializes. Playback pauses when the page is hidden or
 * paused, and the player is released in onDestroy.
 */
package com.taldetia.college.certificate;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.List;

public class ListeningLicenceTestFragment extends Fragment {

    private TestingLicenceActivity activity;
    private Context context;

    /**
     * Created in setupPlayer only when a position was given, so each lifecycle callback checks it
     * for null; onDestroy sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    private ProgressBar seekBar;
    private ImageView imageView;
    private ImageView playPauseButton;
    private FABProgressCircle progressCircle;
    private LinearLayout questionsPanel;
    private View imagePanel;
    private View tempView;

    /**
     * Index into activity.questions; -1 means no Position argument, and then no player or
     * questions are set up.
     */
    private int position = -1;
    private PassageSet question;
    private long duration;
    /**
     * Set in onPrepared; until then a tap neither starts nor pauses the player directly.
     */
    private boolean prepared = false;
    private boolean trackingProgress = true;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = (TestingLicenceActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When the fragment is marked as not visible to the user, for example when its page is moved
     * off screen, playing audio is paused and the icon reset.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser)
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listening_licence_test, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mediaPlayer != null)
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
    }

    /**
     * Stops and releases the native player; nulling the field also ends the one-second polling,
     * because updateProgress returns early on null.
     */
    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        readPosition();

        // Without a position the inflated layout stays as it is, with no passage, player or
        // listeners.
        if (position == -1)
            return;

        question = activity.questions.get(position);

        setupPlayer();

        showQuestion();
    }

    private void bindViews(View view) {
        questionsPanel = (LinearLayout) view.findViewById(R.id.panelQuestions);
        seekBar = (ProgressBar) view.findViewById(R.id.seekBar);
        progressCircle = (FABProgressCircle) view.findViewById(R.id.fabProgressCircle);
        playPauseButton = (ImageView) view.findViewById(R.id.btnPlayPause);
        imageView =  (ImageView) view.findViewById(R.id.ivImage);
        imagePanel = view.findViewById(R.id.panelImage);
        tempView = view.findViewById(R.id.vTemp);
    }

    private void readPosition() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ParamKey.Position.name()))
            position = bundle.getInt(ParamKey.Position.name());
    }

    private void setupPlayer() {
        // Giving this overlay a click listener makes it consume taps, so they do not reach the
        // views beneath it.
        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // don't do anything
            }
        });

        mediaPlayer = new MediaPlayer();
        // Progress is set as a percentage; a finished track computes 100, and the bar clamps that
        // to its maximum of 99.
        seekBar.setMax(99);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isNullOrEmpty(question.getAudio()))
                    return;


                try {
                    // Each tap hands the audio URL to the player and starts asynchronous
                    // preparation, showing the circular indicator until onPrepared hides it;
                    // exceptions from these calls are only printed.
                    mediaPlayer.setDataSource(context, Uri.parse(question.getAudio()));
                    mediaPlayer.prepareAsync();
                    progressCircle.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                duration = mediaPlayer.getDuration();

                // Start or pause applies only after preparation has finished; on the first tap
                // neither branch runs, and playback starts from onPrepared instead.
                if (!mediaPlayer.isPlaying() && prepared) {
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                    updateProgress();
                } else if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                }

                // Each tap raises the music stream to its maximum, with flags 0 so no volume UI is
                // shown.
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

                mediaPlayer.setVolume((float) maxVolume, (float) maxVolume);
                // Registered after prepareAsync within the same click, but the prepared callback
                // arrives later through the main thread's looper, so it still reaches this
                // listener.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        progressCircle.hide();

                        mediaPlayer.setVolume((float) maxVolume, (float) maxVolume);
                        mp.start();
                        playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                        updateProgress();
                    }
                });
            }
        });

        // Only the icon resets on completion; the bar keeps its last polled value.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });


    }

    /**
     * Sets the bar to the current position as a percent of the duration, so 30000 ms of 120000 ms
     * gives 25. While playing, it posts itself again after 1000 ms. The chain ends at the first
     * call that finds the player paused, finished or released, so each start of playback calls
     * this again.
     */
    private void updateProgress() {
        if (mediaPlayer == null) return;
        if (trackingProgress) {
            seekBar.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration()) * 100));
        }

        // poll again every second while playing
        if (mediaPlayer.isPlaying()) {
            final Runnable updater = new Runnable() {

                @Override
                public void run() {
                    updateProgress();
                }
            };
            final Handler handler = new Handler();
            handler.postDelayed(updater, 1000);
        }
    }

    /**
     * Shows the image only for a non-empty URL, otherwise leaving the panel as the layout defines
     * it. The question rows are then cleared and rebuilt, so repeated calls do not duplicate them.
     */
    private void showQuestion() {

        if (!CommonUtils.isNullOrEmpty(question.getImage())) {
            imagePanel.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(context).load(question.getImage()).into(imageView);
        }

        questionsPanel.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (PassageSet.PassageQuestion passageQuestion : question.getQuestions()) {
            addQuestionView(passageQuestion, inflater);
        }
    }

    /**
     * Builds one question row. The stored answer id is mapped to an option index: option ids 11,
     * 12, 13 with answer 12 give index 1, which is then selected, and with no match the row starts
     * unselected. Picking an option writes that option's id back into the shared PassageQuestion.
     */
    private ReadingQuestion addQuestionView(final PassageSet.PassageQuestion passageQuestion, LayoutInflater
            inflater) {

        List<String> options = new ArrayList<>();
        int index = 0;
        int selectedIndex = -1;
        for (PassageSet.OptionChoice optionChoice : passageQuestion.getOptions()) {
            options.add(optionChoice.getText());
            if (passageQuestion.getAnswerId() == optionChoice.getId()) {
                selectedIndex = index;
            }
            index++;
        }

        View lstItem = inflater.inflate(R.layout.lst_item_reading_question, questionsPanel, false);
        final ReadingQuestion question = ((ReadingQuestion) lstItem.findViewById(R.id.multipleChoice));
        question.setText(passageQuestion.getQuestionText());
        question.setOptions(options, -1);
        if (selectedIndex != -1) {
            question.setSelectedIndex(selectedIndex);
        }
        question.setAnswerListener(new ReadingQuestion.AnswerListener() {
            @Override
            public void onAnswerSelected(String answer, int index) {
                passageQuestion.setAnswerId(passageQuestion.getOptions().get(index).getId());
            }
        });
        questionsPanel.addView(lstItem);

        return question;
    }
}
