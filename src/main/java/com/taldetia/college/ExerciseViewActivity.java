/*
 * Runs one exercise session as a pager of question pages followed by a single result page. The
 * question set is fetched from the server by exercise id and language, cached on success, and read
 * back from the cache when the request does not return 200; each question's type picks the
 * fragment that renders it. Pages register a PracticePage evaluator per position; the next button
 * asks the current one to evaluate, handleAnswer gives feedback and, unless the answer was wrong,
 * starts a countdown whose end moves the pager forward. canAnswer gates evaluating, retrying and
 * pausing across these steps, and finish reports grade, id and the next-request flag to the
 * caller.
 */
package com.taldetia.college;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.CountDownTimer2;
import com.taldetia.college.libs.SwipingViewPager;
import com.taldetia.college.exercise.DragMatchFragment;
import com.taldetia.college.exercise.ExerciseResultFragment;
import com.taldetia.college.exercise.FillBlanksFragment;
import com.taldetia.college.exercise.FillBlanksFragment2;
import com.taldetia.college.exercise.ListeningFragment;
import com.taldetia.college.exercise.MatchMakingFragment;
import com.taldetia.college.exercise.MultipleAnswerFragment;
import com.taldetia.college.exercise.MultipleChoiceFragment;
import com.taldetia.college.exercise.ReadingFragment;
import com.taldetia.college.exercise.SpeakingExerciseFragment;
import com.taldetia.college.exercise.UnscrambleFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseViewActivity extends BaseActivity {

    public LinearLayout tryAgainButton2;
    public LinearLayout nextButton;

    private Context context;

    public SwipingViewPager viewPager;
    private CircleIndicator pageIndicator;
    private ContentLoadingProgressBar timerProgressBar;
    /**
     * Countdown between an accepted answer and the move to the next page; each startTimer call
     * replaces it, and the next button pauses or resumes it while canAnswer is false.
     */
    private CountDownTimer2 answerTimer;
    /**
     * Overlay whose no-op click listener swallows touches on the page beneath it; hidden on
     * try-again and whenever a new page is selected.
     */
    private View lockPanel;
    public TextView indicatorText;
    public AppCompatImageView nextButtonIcon;
    public AppCompatImageView speakingTypeIcon;

    private FirebaseAnalytics analytics;

    /**
     * Used as the outer circle color of every tutorial target.
     */
    public int accentColor;

    private Toolbar toolbar2;

    /**
     * Result codes from PracticePage.evaluate; any other value gets the wrong-answer sound and
     * delay but, unlike wrongResult, can still advance the pager.
     */
    private final int correctResult = 1;
    private final int wrongResult = 2;

    /**
     * Evaluators keyed by pager position, filled through setPageCallback; a position with no entry
     * cannot be evaluated or retried.
     */
    private Map<Integer, PracticePage> pageCallbacks = new HashMap<>();
    /**
     * Answer state per exercise id; parseQuestions puts -1 for every loaded question.
     */
    public Map<Long, Integer> answerStates = new HashMap<>();

    private int nextAction = 1;
    /**
     * Loaded questions in pager order; the pager holds one page more than this list, the result
     * page at index questions.size().
     */
    private List<Exercise> questions = new ArrayList<>();

    /**
     * Reset to zero by parseQuestions each time a question set is loaded.
     */
    public int wrongCount;
    public int answeredCount;
    public int totalScore;
    public int resultCode = 0;
    public int grade = 0;
    /**
     * False while the practice tutorial chain is on screen, true once it ends or when both of its
     * tutorials were already seen.
     */
    public boolean tutorialIdle = true;
    /**
     * Set only when the user accepts the end dialog; returned to the caller as the next extra.
     */
    public boolean nextRequested = false;
    public boolean micEnabled = true;


    /**
     * True on fill-blanks, speaking and result pages; recomputed on each page change just before
     * the options menu is rebuilt.
     */
    private boolean hasNextButton = false;
    /**
     * True while the current page may be evaluated or retried; false from an accepted answer until
     * the next page is selected, and in that span the next button pauses and resumes the countdown
     * instead.
     */
    private boolean canAnswer = true;

    public boolean autoPlay;
    /**
     * Read from the intent extras; each keeps its default, 0 or false, when its key is absent.
     */
    public long exerciseId;
    public long sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_exercise_view);
        // context has to be set before setupToolbar and the color lookup below, since both read
        // it.
        context = ExerciseViewActivity.this;

        analytics = FirebaseAnalytics.getInstance(this);

        setupToolbar();

        accentColor = ContextCompat.getColor(context, R.color.colorAccent);

        // The loading panel is bound before loadExercise, which passes it to the request.
        bindLoadingPanel();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(ResponseField.id.name())) {
            exerciseId = extras.getLong(ResponseField.id.name());
        }
        if (extras != null && extras.containsKey(ParamKey.AutoPlay.name())) {
            autoPlay = extras.getBoolean(ParamKey.AutoPlay.name());
        }
        if (extras != null && extras.containsKey(ResponseField.session_id.name())) {
            sessionId = extras.getLong(ResponseField.session_id.name());
        }

        // Views are bound before loadExercise because parsing the response builds the pager and
        // writes the indicator text.
        bindViews();
        loadExercise();

        setupListeners();
    }

    @Override
    protected void setupToolbar() {

        // Uses the layout's toolbar as the action bar, with a close icon in place of the up arrow
        // and no title.
        toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar2 != null) {
            setSupportActionBar(toolbar2);
        }
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Coloring the status bar needs the system bar background drawing added in Lollipop; older
        // versions keep their default bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }

    }


    /**
     * Reads the cached copy up front as a fallback, then requests the exercise. A 200 response
     * with a non-empty questions array is cached and parsed; a missing test object, an empty array
     * or a malformed body shows an error whose retry button reruns this method. Any other status
     * parses the cached copy instead, when there is one.
     */
    private void loadExercise() {
        // The cached value is the test object itself, so the fallback below reads questions from
        // its top level.
        final String json = Cache.getExercise(context, exerciseId);
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        JSONObject jsonTest = json.optJSONObject(ResponseField.test.name());
                        JSONArray jsonQuestions = jsonTest != null ? jsonTest.optJSONArray(ResponseField.questions.name()) : null;
                        if (jsonQuestions != null && jsonQuestions.length() != 0) {
                            // Only the test object is cached, and only after it is known to hold
                            // at least one question.
                            Cache.putExercise(context, exerciseId, jsonTest.toString());
                            parseQuestions(jsonQuestions);
                        } else {
                            showLoadingError(getString(R.string.str_error_no_data), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadExercise();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        showLoadingError(getString(R.string.str_error_no_data), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadExercise();
                            }
                        });
                    }

                    // Runs after every 200 response, including those that ended in the error
                    // panel.
                    showPracticeTutorials();
                } else {

                    // With a cached copy the loading panel is hidden and its questions are shown
                    // without any error; a cached copy that fails to parse is silently ignored.
                    if (!CommonUtils.isNullOrEmpty(json))
                        loadingPanel.setVisibility(View.GONE);

                    if (!CommonUtils.isNullOrEmpty(json)) {
                        try {
                            JSONObject jsonExercise = new JSONObject(json);
                            JSONArray jsonQuestions = jsonExercise.optJSONArray(ResponseField.questions.name());
                            parseQuestions(jsonQuestions);
                        } catch (JSONException e) {

                        }
                    }

                }
            }
        };

        // TEST_DETAIL is formatted with the exercise id first, then the language; the user's key
        // goes in the Authorization header.
        String url = String.format(AppConfig.ApiEndpoints.TEST_DETAIL, exerciseId, language);
        ContentValues headers = new ContentValues();
        headers.put(ParamKey.Authorization.name(), userProfile.getKey());
        ApiClient.sendWithPanel(this, url, headers, callback, loadingPanel);
    }

    /**
     * Resets the score counters, rebuilds the question list in array order and marks each id
     * unanswered with -1, then builds a new pager adapter. Questions that share an id share one
     * answerStates entry.
     */
    private void parseQuestions(JSONArray jsonQuestions) {
        wrongCount = 0;
        answeredCount = 0;
        totalScore = 0;
        questions = new ArrayList<>();
        for (int i = 0; i < jsonQuestions.length(); i++) {
            Exercise question = new Exercise().parseJson(jsonQuestions.optJSONObject(i));
            questions.add(question);
            answerStates.put(question.getId(), -1);
        }
        setupPager();
    }

    private void setupListeners() {

        // Consumes clicks so the page content under the panel cannot be touched while the panel is
        // shown.
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //to prevent answering touching
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // During the countdown the button toggles it: the pause icon shows while it runs
                // and the arrow while it is paused.
                if (!canAnswer) {
                    if (answerTimer.isPaused()) {
                        answerTimer.resume();
                        nextButtonIcon.setImageResource(R.drawable.exo_controls_pause);
                    } else {
                        answerTimer.pause();
                        nextButtonIcon.setImageResource(R.drawable.ic_right_arrow);
                    }
                }

                // canAnswer is cleared before evaluate, so a later press while the countdown runs
                // lands in the pause toggle above; handleAnswer sets it back to true for a wrong
                // result.
                if (pageCallbacks != null && pageCallbacks.containsKey(viewPager.getCurrentItem()) && canAnswer) {

                    canAnswer = false;
                    int result = pageCallbacks.get(viewPager.getCurrentItem()).evaluate();
                    handleAnswer(result, true);

                } else if (viewPager.getCurrentItem() == questions.size()) {
                    resultCode = Activity.RESULT_OK;
                    if (autoPlay) {
                        showEndDialog();
                    } else {
                        finish();
                    }
                }

            }
        });

        tryAgainButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored during the countdown, because canAnswer is false then.
                if (pageCallbacks != null && pageCallbacks.containsKey(viewPager.getCurrentItem()) && canAnswer) {
                    pageCallbacks.get(viewPager.getCurrentItem()).retry();
                    hideLockPanel();
                }
            }
        });

        speakingTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // micEnabled starts true, so the first tap turns it off and shows the plain
                // microphone icon.
                micEnabled = !micEnabled;
                if (micEnabled) {
                    speakingTypeIcon.setImageResource(R.drawable.ic_microphone_mute);
                } else {
                    speakingTypeIcon.setImageResource(R.drawable.ic_microphone);
                }


                // tag under which the pager adapter keeps the current page
                Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
                // Only a speaking page is told to refresh its layout; other page types ignore the
                // toggle.
                if (page != null && page instanceof SpeakingExerciseFragment) {
                    ((SpeakingExerciseFragment) page).updateLayout();
                }

                analytics.logEvent("speaking_type_select", new Bundle());
            }
        });

    }

    @SuppressLint("RestrictedApi")
    private void startTimer(final int page, final int duration) {

        timerProgressBar.setVisibility(View.VISIBLE);
        nextButtonIcon.setImageResource(R.drawable.exo_controls_pause);

        answerTimer = new CountDownTimer2(duration, 1) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is the elapsed share in percent: with duration 1500 and 600 ms left it
                // is 100 - 40 = 60.
                int progress = 100 - (int) ((millisUntilFinished / (double) duration) * 100);
                timerProgressBar.setProgress(progress);
            }

            @Override
            public void onFinish() {

                nextAction = 1;
                // Selecting the next page fires onPageSelected, which sets canAnswer back to true
                // and resets the icon and the lock panel.
                viewPager.setCurrentItem(page + 1);

                if (viewPager.getCurrentItem() == questions.size()) {
                    nextAction = 2; // reached the result page
                }

                timerProgressBar.setVisibility(View.GONE);

            }
        };
        answerTimer.start();
    }

    /**
     * Registers the evaluator for a pager position; a later call for the same position replaces
     * the earlier one.
     */
    public void setPageCallback(int position, PracticePage callback) {
        pageCallbacks.put(position, callback);
    }


    private void setupPager() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (viewPager != null && fragmentManager != null) {

            // Keeps one page on each side of the current one in memory.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
                @Override
                public Fragment getItem(int position) {
                    Bundle args = new Bundle();

                    // The slot after the last question is the result page; with 4 questions that
                    // is position 4.
                    if (position == questions.size()) {
                        //result page
                        return new ExerciseResultFragment();

                    }

                    Exercise exercise = questions.get(position);

                    // Each question page receives its pager position and the question's raw JSON.
                    args.putInt(ParamKey.PagePosition.name(), position);
                    args.putString(ResponseField.questiontext_set.name(), exercise.getRawJson());

                    // The type string picks the fragment; spelling uses FillBlanksFragment2, and a
                    // type matching none of the branches gets a result fragment instead of a
                    // question page.
                    if (exercise.getType().equals(Exercise.ExerciseType.fillblanks.name())) {

                        FillBlanksFragment f = new FillBlanksFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.matchmaking.name())) {

                        MatchMakingFragment f = new MatchMakingFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.multiplechoice.name())) {

                        MultipleChoiceFragment f = new MultipleChoiceFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.unscramble.name())) {

                        UnscrambleFragment f = new UnscrambleFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.dragmatch.name())) {

                        DragMatchFragment f = new DragMatchFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.speaking.name())) {

                        SpeakingExerciseFragment f = new SpeakingExerciseFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.spelling.name())) {

                        FillBlanksFragment2 f = new FillBlanksFragment2();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.reading.name())) {

                        ReadingFragment f = new ReadingFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.listening.name())) {

                        ListeningFragment f = new ListeningFragment();
                        f.setArguments(args);
                        return f;

                    } else if (exercise.getType().equals(Exercise.ExerciseType.multiple_answer.name())) {

                        MultipleAnswerFragment f = new MultipleAnswerFragment();
                        f.setArguments(args);
                        return f;

                    }

                    return new ExerciseResultFragment();
                }

                @Override
                public int getCount() {
                    // One extra page for the result, so 4 questions give 5 pages; an empty list
                    // gives zero pages, so no lone result page appears.
                    return questions == null || questions.size() == 0 ? 0 : questions.size() + 1;
                }
            });


            // onPageSelected does not run for the first page shown, so its next-button flag and
            // the 1/N indicator are set here.
            if (!questions.isEmpty()) {
                Exercise e = questions.get(0);
                if (e.getType().equals(Exercise.ExerciseType.fillblanks.name()) || e.getType().equals(Exercise.ExerciseType.speaking.name())) {
                    hasNextButton = true;
                } else
                    hasNextButton = false;

                invalidateOptionsMenu();
                String indicator = "1/" + questions.size();
                // With the Persian language the counter is shown in Persian digits.
                indicator = language.equals("fa") ? CommonUtils.toPersianDigitsString(indicator) : indicator;
                indicatorText.setText(indicator);
            }

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    if (position < questions.size()) {
                        Exercise e = questions.get(position);
                        if (e.getType().equals(Exercise.ExerciseType.fillblanks.name()) || e.getType().equals(Exercise.ExerciseType.speaking.name())) {
                            hasNextButton = true;
                        } else
                            hasNextButton = false;

                        if (e.getType().equals(Exercise.ExerciseType.speaking.name())) {
                            speakingTypeIcon.setVisibility(View.VISIBLE);

                            // Called after the icon is made visible, since showSpeakingTutorial
                            // does nothing while the icon is hidden.
                            showSpeakingTutorial();

                        } else {
                            speakingTypeIcon.setVisibility(View.GONE);
                        }

                    } else {
                        // The result page always counts as having a next button and never shows
                        // the mic toggle.
                        hasNextButton = true;
                        speakingTypeIcon.setVisibility(View.GONE);

                    }

                    invalidateOptionsMenu();

                    // Each new page starts unlocked and answerable, with the arrow icon and
                    // without a keyboard left open from the previous page.
                    hideLockPanel();

                    // Clamped so the result page repeats the last count: with 4 questions,
                    // position 4 shows 4/4 rather than 5/4.
                    String indicator = Math.min(position + 1, questions.size()) + "/" + questions.size();
                    indicator = language.equals("fa") ? CommonUtils.toPersianDigitsString(indicator) : indicator;
                    indicatorText.setText(indicator);

                    canAnswer = true;
                    nextButtonIcon.setImageResource(R.drawable.ic_right_arrow);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

        }
    }

    private void bindViews() {
        viewPager = (SwipingViewPager) findViewById(R.id.viewPager);
        pageIndicator = (CircleIndicator) findViewById(R.id.pageIndicator);
        // The dot indicator is hidden and swiping is off, so pages change only through
        // setCurrentItem, which this class calls only when the answer countdown finishes.
        pageIndicator.setVisibility(View.GONE);
        viewPager.setPagingEnabled(false);

        tryAgainButton2 = (LinearLayout) findViewById(R.id.btnTryAgain);
        nextButton = (LinearLayout) findViewById(R.id.btnNext);
        lockPanel = findViewById(R.id.panelLockPage);

        indicatorText = (TextView) findViewById(R.id.tvIndicator);
        indicatorText.setTypeface(behdadFont);
        nextButtonIcon = (AppCompatImageView) findViewById(R.id.ivBtnNext);
        speakingTypeIcon = (AppCompatImageView) findViewById(R.id.ivSpeakingChangeType);
        timerProgressBar = (ContentLoadingProgressBar) findViewById(R.id.pbTimer);

    }


    /**
     * Gives feedback for an evaluation result and decides whether to advance. Only correctResult
     * counts as correct: it plays the correct sound and takes the short delay; every other value
     * plays the error sound, vibrates for 60 ms and takes the long delay. Sounds play only when
     * the voice preference is on, which defaults to true.
     */
    public void handleAnswer(int result, boolean force) {

        int delay;

        if (result == correctResult) {
            delay = AppConfig.shortDelayMs;
            if (PreferenceHelper.getBoolean(context, getString(R.string.preference_play_voice_key), true)) {
                //play sound effect
                final MediaPlayer mp1 = MediaPlayer.create(context, R.raw.correct);
                mp1.start();
                // Each player releases itself once playback completes.
                mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp1) {
                        mp1.release();
                    }
                });
            }
        } else {
            if (PreferenceHelper.getBoolean(context, getString(R.string.preference_play_voice_key), true)) {
                //play sound effect
                final MediaPlayer mp1 = MediaPlayer.create(context, R.raw.error);
                mp1.start();
                mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp1) {
                        mp1.release();
                    }
                });
            }
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(60);
            delay = AppConfig.longDelayMs;
        }

        // A wrong answer reopens answering and stays on the page so the user can retry.
        if (result == wrongResult) {
            canAnswer = true;
        }

        // Reads as (result == 0 && !force) || result == wrongResult: an unforced 0 returns without
        // touching canAnswer, while a forced 0 or any other code falls through and advances after
        // the long delay.
        if (result == 0 && !force || result == wrongResult) {
            return;
        }

        // Answering stays locked until the countdown moves the pager and onPageSelected unlocks
        // it.
        canAnswer = false;
        startTimer(viewPager.getCurrentItem(), delay);

    }

    /**
     * Registered per pager position through setPageCallback. evaluate returns the code
     * handleAnswer reads (1 correct, 2 wrong, anything else neither); retry is called by the
     * try-again button only while canAnswer is true.
     */
    public interface PracticePage {
        int evaluate();

        void retry();
    }

    /**
     * Removes the touch-blocking overlay; run on try-again and on every page change.
     */
    public void hideLockPanel() {
        lockPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Pauses any running countdown, whose callbacks touch the pager and progress bar, before
        // the activity is torn down.
        if (answerTimer != null && !answerTimer.isPaused()) {
            answerTimer.pause();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void finish() {
        // Only a RESULT_OK exit carries data: grade, exercise id and whether the next part was
        // requested. resultCode starts at 0, which is RESULT_CANCELED, so closing before the
        // result page returns no extras.
        if (resultCode == Activity.RESULT_OK) {
            Intent result = new Intent();
            result.putExtra(ResponseField.grade.name(), grade);
            result.putExtra(ResponseField.id.name(), exerciseId);
            result.putExtra(ResponseField.next.name(), nextRequested);
            setResult(resultCode, result);
        } else {
            setResult(resultCode);
        }
        super.finish();
    }

    /**
     * Both buttons finish with the RESULT_OK the next button already set; only yes sets
     * nextRequested, so the caller then sees next as true.
     */
    private void showEndDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(R.string.str_msg_end_part)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .typeface(behdadFont, behdadFont)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        nextRequested = true;
                        finish();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                });

        // Persian layout swaps title and items gravity for right-to-left reading.
        if (language.equals("fa")) {
            builder.itemsGravity(GravityEnum.START);
            builder.titleGravity(GravityEnum.END);
        }

        builder.show();

    }

    private void showSpeakingTutorial() {
        // The flag is stored before the tutorial is shown, so it appears only once even if it is
        // dismissed at once.
        if (speakingTypeIcon.getVisibility() == View.VISIBLE && !PreferenceHelper.getBoolean(context, "speakingMuteTutorial", false)) {
            PreferenceHelper.setBoolean(context, "speakingMuteTutorial", true);
            TapTargetView.showFor(ExerciseViewActivity.this,
                    TapTarget.forView(speakingTypeIcon, getString(R.string.speaking_mute_tutorial))
                            .outerCircleColorInt(accentColor)
                            .drawShadow(true)
                            .tintTarget(true)
                            .cancelable(true)
                            .textTypeface(behdadFont)
                            .titleTextSize(14)
                            .transparentTarget(true)
                            .targetRadius(60)
            );
        }
    }

    /**
     * Shows the first-run tutorials one after another. Dismissing the try-again tutorial calls
     * this method again, and because its flag is now stored the call moves on to the next-button
     * tutorial; dismissing that one marks the chain idle and asks the current page for its own
     * tutorial. When both flags are already stored it only marks the chain idle.
     */
    private void showPracticeTutorials() {

        tutorialIdle = false;

        if (!PreferenceHelper.getBoolean(context, "practiseTrayAgainTutorial", false)) {
            PreferenceHelper.setBoolean(context, "practiseTrayAgainTutorial", true);
            TapTargetView.showFor(ExerciseViewActivity.this,
                    TapTarget.forView(findViewById(R.id.ivRefresh), getString(R.string.msg_tutorial_try_again))
                            .outerCircleColorInt(accentColor)
                            .drawShadow(true)
                            .tintTarget(true)
                            .cancelable(true)
                            .textTypeface(behdadFont)
                            .titleTextSize(14)
                            .transparentTarget(true)
                            .targetRadius(60),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(TapTargetView tapTarget, boolean longClick) {
                            super.onTargetDismissed(tapTarget, longClick);
                            showPracticeTutorials();
                        }
                    });

            return;
        }

        if (!PreferenceHelper.getBoolean(context, "practiseNextTutorial", false)) {
            PreferenceHelper.setBoolean(context, "practiseNextTutorial", true);
            TapTargetView.showFor(ExerciseViewActivity.this,
                    TapTarget.forView(findViewById(R.id.ivBtnNext), getString(R.string.msg_next_practice))
                            .outerCircleColorInt(accentColor)
                            .drawShadow(true)
                            .tintTarget(true)
                            .cancelable(true)
                            .textTypeface(behdadFont)
                            .titleTextSize(14)
                            .transparentTarget(true)
                            .targetRadius(60),
                    new TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(TapTargetView tapTarget, boolean longClick) {
                            super.onTargetDismissed(tapTarget, longClick);

                            tutorialIdle = true;

                            // Fill-blanks, matchmaking and drag-match pages each have their own
                            // tutorial; speaking pages and other types get none.
                            Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + viewPager.getCurrentItem());
                            if (page instanceof FillBlanksFragment) {
                                FillBlanksFragment fillBlanksFragment = (FillBlanksFragment) page;
                                fillBlanksFragment.showTutorial();
                            } else if (page instanceof SpeakingExerciseFragment) {

                            } else if (page instanceof MatchMakingFragment) {
                                MatchMakingFragment matchMakingFragment = (MatchMakingFragment) page;
                                matchMakingFragment.showTutorial();
                            } else if (page instanceof DragMatchFragment) {
                                DragMatchFragment dragMatchFragment = (DragMatchFragment) page;
                                dragMatchFragment.showTutorialHand();
                            }
                        }
                    });

        } else
            tutorialIdle = true;

    }

}
