/*
 * Shows a listening exercise: audio from the question set streamed through a MediaPlayer with a
 * play/pause button and seek bar, an optional image, the passage text and a list of
 * multiple-choice questions parsed from the set's answers JSON. onViewCreated binds views, reads
 * arguments, then setupPlayer registers the page callback and player controls, and
 * populateQuestions inflates one ReadingQuestion per parsed question. Once every question has a
 * selection the page grades itself and reports to ExerciseViewActivity, while evaluate grades with
 * the correct answers shown. Grading raises an overlay that blocks input until retry resets the
 * questions. The player is prepared on first play, paused in onPause and released in onDestroy.
 */
package com.taldetia.college.exercise;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.taldetia.college.common.CommonUtils.isNullOrEmpty;

/**
 * A fragment showing a listening exercise with its questions.
 */
public class ListeningFragment extends Fragment {


    private LinearLayout questionsPanel;
    private AppCompatSeekBar seekBar;
    private FABProgressCircle progressButton;
    private ExerciseViewActivity activity;

    private int pagePosition;
    private long duration;
    /**
     * Question index to 1; its size counts distinct answered questions, so choosing again on the
     * same question does not grow it.
     */
    private Map<Integer, Integer> answeredQuestions;
    private Exercise questionSet;
    private MediaPlayer player;
    /**
     * Turned off for 100 ms after a seek so the polling loop does not overwrite the seek bar
     * position the user just set.
     */
    private boolean updateProgress = true;
    /**
     * Becomes true in onPrepared; until then a tap on play prepares the audio instead of toggling
     * playback.
     */
    private boolean prepared;
    private boolean scoreCounted;
    private ImageView playPauseButton;
    private List<Question> questions;
    private TextView passageView;
    private View imagePanel;
    private ImageView imageView;
    private View overlayView;


    @Override
    public void onAttach(Context context) {
        // The host must be an ExerciseViewActivity, otherwise the cast throws.
        activity = (ExerciseViewActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_listening_exercise, container, false);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing on leaving the screen resets the icon, so the next tap resumes from the same
        // position.
        if (player != null && player.isPlaying()) {
            player.pause();
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public void onDestroy() {
        // Setting the field to null also ends the seek bar polling loop, which stops when player
        // is null.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        readArguments();
        // Without a parsed question set, the player and questions are never set up.
        if (questionSet == null) return;
        setupPlayer();
        populateQuestions();
    }

    private void bindViews(View view) {
        questionsPanel = (LinearLayout) view.findViewById(R.id.panelQuestions);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.seekBar);
        progressButton = (FABProgressCircle) view.findViewById(R.id.fabProgressCircle);
        playPauseButton = (ImageView) view.findViewById(R.id.btnPlayPause);
        passageView = (TextView) view.findViewById(R.id.tvPassage);
        imagePanel = view.findViewById(R.id.panelImage);
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        overlayView = view.findViewById(R.id.vTemp);
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ParamKey.PagePosition.name()))
                pagePosition = args.getInt(ParamKey.PagePosition.name());
            // read the question set from arguments
            if (args.containsKey(ResponseField.questiontext_set.name())) {
                String jsonRaw = args.getString(ResponseField.questiontext_set.name());
                try {
                    JSONObject questionJson = new JSONObject(jsonRaw);
                    questionSet = new Exercise().parseJson(questionJson);
                } catch (JSONException e) {
                }
            }
        }
    }


    private void setupPlayer() {
        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            @Override
            public int evaluate() {
                return gradeQuestions(true);
            }

            @Override
            public void retry() {
                // Clearing the map restarts the all-answered check, and each ReadingQuestion is
                // reset for a new attempt.
                answeredQuestions = new HashMap<>();
                overlayView.setVisibility(View.GONE);
                LinearLayout questionPanel;
                for (int i = 0; i < questionsPanel.getChildCount(); i++) {
                    questionPanel = (LinearLayout) questionsPanel.getChildAt(i);
                    ReadingQuestion questionView = (ReadingQuestion) questionPanel
                            .findViewById(R.id.multipleChoice);
                    questionView.reset();
                }
            }
        });
        // An empty click listener makes the overlay consume taps, so answered questions cannot be
        // changed after grading.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        player = new MediaPlayer();
        // The seek bar works in percent, 0 to 99, matching the percentage computed in
        // updateSeekBar.
        seekBar.setMax(99);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play button
                if (!prepared) {
                    try {
                        player.setDataSource(activity, Uri.parse(questionSet.getAudio()));
                        player.prepareAsync();
                        progressButton.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    duration = player.getDuration();
                    if (!player.isPlaying()) {
                        player.start();
                        playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                        updateSeekBar();
                    } else {
                        player.pause();
                        playPauseButton.setImageResource(R.drawable.ic_play);
                    }
                }
                // Registered on every tap, after prepareAsync was requested; onPrepared marks the
                // player ready, starts playback and starts seek bar polling.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        duration = mp.getDuration();
                        mp.start();
                        playPauseButton.setImageResource(R.drawable.exo_controls_pause);
                        progressButton.hide();
                        updateSeekBar();
                    }
                });
            }
        });
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Seeking only happens while audio is playing, and returning false lets the seek
                // bar handle the touch itself.
                if (player.isPlaying()) {
                    // pause progress updates briefly while seeking
                    updateProgress = false;
                    SeekBar sb = (SeekBar) v;
                    // Example: duration 200000 ms and progress 25 give (200000 / 100) × 25 = 50000
                    // ms.
                    int playPositionInMillisecconds = (player.getDuration() / 100) * sb.getProgress();
                    player.seekTo(playPositionInMillisecconds);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress = true;
                        }
                    }, 100);
                }
                return false;
            }
        });
        // prepared stays true after completion, so the next tap restarts playback without
        // preparing again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.ic_play);
                seekBar.setProgress(0);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // The buffered percentage, 0 to 100, is shown as the seek bar's secondary
                // progress.
                seekBar.setSecondaryProgress(percent);
            }
        });
    }

    /**
     * Refreshes the bar once per second while playing and stops when playback stops; the play
     * paths start it again.
     */
    private void updateSeekBar() {
        if (player == null) return;
        if (updateProgress)
            seekBar.setProgress((int) (((float) player.getCurrentPosition() / player.getDuration()) * 100));
        if (player.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    updateSeekBar();
                }
            };
            new Handler().postDelayed(notification, 1000);
        }
    }

    /**
     * Clears the panel, shows the passage and, if present, the image, then adds each parsed
     * question; each question adds one point to the total score, only the first time.
     */
    private void populateQuestions() {
        answeredQuestions = new HashMap<>();
        questionsPanel.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        passageView.setText(questionSet.getText());
        if (!isNullOrEmpty(questionSet.getImage())) {

            imagePanel.setVisibility(View.VISIBLE);
            Picasso.with(activity).load(questionSet.getImage()).into(imageView);
        }

        questions = parseQuestions();
        int i = 0;
        for (Question question : questions) {
            addQuestion(question.options, inflater, question.text, question.correctIndex, i);
            if (!scoreCounted) activity.totalScore += 1;
            i++;
        }
        scoreCounted = true;
    }

    /**
     * Inflates one question row into the panel. Its listener marks the question answered and, when
     * all are answered, grades without revealing answers; if all are correct, answeredCount grows
     * by the number of questions.
     */
    private ReadingQuestion addQuestion(List<String> options, LayoutInflater inflater, String text, int correctIndex, final int index) {
        View questionView = inflater.inflate(R.layout.lst_item_reading_question, questionsPanel, false);
        final ReadingQuestion questionLayout = (ReadingQuestion) questionView.findViewById(R.id.multipleChoice);
        questionLayout.setText(text);
        questionLayout.setOptions(options, correctIndex);
        questionLayout.setAnswerListener(new ReadingQuestion.AnswerListener() {
            @Override
            public void onAnswerSelected(String answer, int answerIndex) {
                answeredQuestions.put(index, 1);
                if (questions.size() == answeredQuestions.size()) {
                    int grade = gradeQuestions(false);
                    if (grade == 1) activity.answeredCount += questions.size();
                    activity.handleAnswer(grade, false);
                }
            }
        });
        questionsPanel.addView(questionView);
        return questionLayout;
    }

    // returns 1 when all answers are correct, 0 when one is wrong, -1 when one is unanswered
    private int gradeQuestions(boolean isFinal) {
        // Showing the overlay first locks the answers as soon as grading starts.
        overlayView.setVisibility(View.VISIBLE);
        LinearLayout questionPanel;
        int totalGrade = 1;

        for (int i = 0; i < questionsPanel.getChildCount(); i++) {
            questionPanel = (LinearLayout) questionsPanel.getChildAt(i);
            ReadingQuestion questionView = (ReadingQuestion) questionPanel
                    .findViewById(R.id.multipleChoice);
            // A final grading reveals correct answers and counts correct and wrong selections;
            // unanswered questions are counted in neither. Otherwise only the user's choices are
            // marked.
            if (isFinal) {
                questionView.setShowingCorrectAnswer(true);
                if (questionView.isCorrect()) {
                    activity.answeredCount += 1;
                } else {
                    if (questionView.getSelectedIndex() != -1)
                        activity.wrongCount += 1;
                }
            } else {
                questionView.setShowingAnswer(true);
            }
            // A wrong selection fixes the grade at 0; an unanswered question lowers it to -1 only
            // if it is not already 0. Example: one wrong and one unanswered give 0 in either
            // order.
            if (!questionView.isCorrect()) {
                if (questionView.getSelectedIndex() == -1 && (totalGrade == -1 || totalGrade == 1))
                    totalGrade = -1;
                else totalGrade = 0;
            }
        }

        // The grade is stored per question id on the activity.
        activity.answerStates.put(questionSet.getId(), totalGrade);
        return totalGrade;
    }

    /**
     * Each array entry gives the question text and its options; correctIndex is the last option
     * flagged is_correct and stays 0 if none is flagged. If the answers string is not a JSON
     * array, an empty list is returned.
     */
    private List<Question> parseQuestions() {
        List<Question> questions = new ArrayList<>();
        try {
            JSONArray jsonQuestions = new JSONArray(questionSet.getAnswers());
            for (int i = 0; i < jsonQuestions.length(); i++) {
                Question question = new Question();
                JSONObject jsonQuestion = jsonQuestions.optJSONObject(i);
                question.text = jsonQuestion.optString(ResponseField.text.name());
                JSONArray options = jsonQuestion.optJSONArray(ResponseField.options.name());
                for (int j = 0; j < options.length(); j++) {
                    JSONObject jsonOption = options.optJSONObject(j);
                    question.options.add(jsonOption.optString(ResponseField.text.name()));
                    if (jsonOption.optBoolean(ResponseField.is_correct.name()))
                        question.correctIndex = j;
                }
                questions.add(question);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return questions;
    }

    /**
     * Holds one parsed question: its text, its option texts in order and the index of the correct
     * option.
     */
    class Question {
        String text;
        List<String> options = new ArrayList<>();
        int correctIndex;
    }

}
