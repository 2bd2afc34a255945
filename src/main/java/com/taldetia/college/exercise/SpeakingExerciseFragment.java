/*
 * Runs one speaking exercise page inside ExerciseViewActivity: the learner either repeats the
 * shown sentence or, when the exercise carries a list of answers, answers it. The learner holds
 * the speech button or, with the microphone off, types. onCreateView reads the exercise JSON from
 * the arguments, fills alternatives, binds views and wires touch, tooltip, text and page
 * callbacks, in that order. Spoken results flow from the recognizer's onResults through
 * scoreRecognition and scoreAnswer into showRecognitionResult, which animates the slider, colours
 * missed words and records a pass at 65 or more; typed input is graded by a debounced TextWatcher.
 * State is shared with the activity through its counters, answerStates map, micEnabled flag and
 * the PracticePage callback.
 */
package com.taldetia.college.exercise;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.florent37.androidslidr.Slidr;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.EditText;
import com.taldetia.college.libs.SpeechPlayer;
import com.taldetia.college.libs.StringSimilarity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakingExerciseFragment extends Fragment {

    private ImageView imageView;
    private ExerciseViewActivity activity;
    private Exercise exercise;
    private SpeechRecognizer speechRecognizer;
    private TextView questionText, titleText;
    private TextView answerText;
    private ImageView speechButton;
    private SpeechPlayer ttsHelper;
    private View playButton;
    /**
     * Time of the last ACTION_DOWN on the speech button, read by countTap to tell a quick tap
     * (under one second) from a hold.
     */
    private long touchStartTime;
    /**
     * Cycles between 0 and 1: a quick tap raises it, and a second quick tap pushes it past 1,
     * which resets it to 0.
     */
    private int tapCount;
    private SimpleTooltip repeatTooltip, answerTooltip;
    /**
     * Percentage result of the last graded attempt; -1 means no attempt was graded yet, and
     * evaluate() treats 65 as the pass mark.
     */
    private int score = -1;
    /**
     * Guards the one-time increment of activity.totalScore, so rebuilding this fragment's view
     * does not count the exercise twice.
     */
    private boolean scoreCounted;
    /**
     * Set by evaluate() and cleared by retry(); while true the speech button ignores touches.
     */
    boolean answered = false;
    /**
     * speechAvailable turns false when the recognition service is missing or fails to start, and
     * evaluate() then counts the page as answered instead of wrong.
     */
    private boolean listening = false, speechAvailable = true;
    private String logTag = "lang_bot";
    /**
     * Input text as of the last change; a delayed check grades only if the text still equals this
     * value, which debounces typing.
     */
    private String lastInput = "";
    private View answerPanel, lockPanel, textPanel, speakPanel, imagePanel;
    private Slidr slider;
    private TextWatcher answerWatcher;
    private EditText answerInput;
    /**
     * Accepted answers parsed from the exercise; empty means repeat mode (compare with the
     * question text), non-empty means answer mode.
     */
    List<Exercise.Answer> alternatives = new ArrayList<>();
    private FirebaseAnalytics analytics;
    private int pagePosition;
    private NestedScrollView scrollView;
    private AppCompatImageView speechTooltip;

    @Override
    public void onAttach(Context context) {
        // Casts the host straight to ExerciseViewActivity, so this fragment can only be attached
        // to that activity; every later step reads its shared counters and flags.
        activity = (ExerciseViewActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (alternatives != null) {
                // Repeat mode hides the answer tooltip and shows the repeat one; answer mode does
                // the reverse. Either tooltip is shown only while the microphone is enabled.
                if (alternatives.isEmpty()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (answerTooltip != null) {
                                if (answerTooltip.isShowing())
                                    answerTooltip.dismiss();
                            }
                            if (repeatTooltip != null && activity.micEnabled) {
                                repeatTooltip.show();
                            }
                        }
                    }, 300);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (repeatTooltip != null) {
                                if (repeatTooltip.isShowing())
                                    repeatTooltip.dismiss();
                            }
                            if (answerTooltip != null && activity.micEnabled) {
                                answerTooltip.show();
                            }
                        }
                    }, 300);
                }
            }
            // The first page is told it is visible before its view is built.
            if (answerInput != null)
                updateLayout();
        } else {
            if (repeatTooltip != null && repeatTooltip.isShowing()) {
                repeatTooltip.dismiss();
            }
            if (answerTooltip != null && answerTooltip.isShowing())
                answerTooltip.dismiss();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speaking_exercise, container, false);
        analytics = FirebaseAnalytics.getInstance(activity);
        ttsHelper = new SpeechPlayer(activity);

        readArguments();

        if (exercise == null)
            return view;

        // Everything below depends on a parsed exercise; the call order matters because
        // initQuestion reads alternatives and the views that bindViews looks up.
        if (!scoreCounted)
            activity.totalScore++;
        scoreCounted = true;
        parseAlternatives();
        bindViews(view);
        initQuestion();
        setupClickListeners(view);
        setupTooltips();
        setupTextWatcher();
        bindListeners(view);
        return view;
    }

    /**
     * Wires the lock overlay, the activity's page callback, keyboard scrolling and the play
     * button. It must run after bindViews, since it reads lockPanel, slider, answerInput,
     * scrollView and playButton.
     */
    private void bindListeners(final View root) {
        // An empty handler makes the lock panel clickable, so while it is shown it takes the taps
        // made on it.
        lockPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        activity.setPageCallback(pagePosition, new ExerciseViewActivity.PracticePage() {
            @Override
            public int evaluate() {
                answered = true;
                if (score < 65) {
                    if (score != -1) {
                        activity.wrongCount++;
                        activity.answerStates.put(exercise.getId(), 0);
                    } else {
                        activity.answerStates.put(exercise.getId(), -1);
                    }

                    // showAnswer overwrites this.score, so the state must be recorded above before
                    // this call.
                    showAnswer(getExpectedText(), 1, true);

                    if (!speechAvailable) {
                        activity.answerStates.put(exercise.getId(), 1);
                        activity.answeredCount++;
                        return 1;
                    }
                    return 0;
                } else {
                    activity.answerStates.put(exercise.getId(), 1);
                    activity.answeredCount++;
                    lockPanel.setVisibility(View.VISIBLE);
                    return 1;
                }
            }

            @Override
            public void retry() {
                lockPanel.setVisibility(View.GONE);
                answerPanel.setVisibility(View.GONE);
                slider.setVisibility(View.GONE);
                answerInput.setTextColor(ContextCompat.getColor(activity, R.color.darkGrayText));
                answerInput.setEnabled(true);
                answerInput.setText("");
                score = -1;
                answered = false;

            }
        });
        // Runs after every layout pass. After 150 ms, and only if this page is still the visible
        // one and the keyboard is open, it scrolls to the bottom and focuses the input 100 ms
        // later, keeping the typed answer in view.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!getUserVisibleHint())
                            return;

                        if (CommonUtils.isKeyboardVisible(activity)) {
                            scrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                                    answerInput.requestFocus();
                                }
                            },100);

                        }

                    }
                }, 150);


            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ttsHelper is also made in onCreateView; this recreates it only if it is null.
                if (ttsHelper == null)
                    ttsHelper = new SpeechPlayer(activity);

                ttsHelper.speak(questionText.getText().toString());
                analytics.logEvent("speaking_tts_select", new Bundle());
            }
        });

    }

    /**
     * Builds both tooltips anchored above the speech button after 300 ms. Neither is dismissed by
     * an outside touch, only by a touch on the tooltip itself. setUserVisibleHint and updateLayout
     * must null-check them until this has run.
     */
    private void setupTooltips() {
        final String repeatText = activity.getString(R.string.str_repeat);
        final String answerLabel = activity.getString(R.string.str_answer);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                repeatTooltip = new SimpleTooltip.Builder(activity)
                        .anchorView(speechButton)
                        .text(repeatText)
                        .backgroundColor(activity.getResources().getColor(R.color.repeat_speak))
                        .arrowColor(activity.getResources().getColor(R.color.repeat_speak))
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .transparentOverlay(true)
                        .textColor(Color.WHITE)
                        .dismissOnInsideTouch(true)
                        .dismissOnOutsideTouch(false)
                        .build();

                answerTooltip = new SimpleTooltip.Builder(activity)
                        .anchorView(speechButton)
                        .text(answerLabel)
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .backgroundColor(activity.getResources().getColor(R.color.answer_speak))
                        .arrowColor(activity.getResources().getColor(R.color.answer_speak))
                        .textColor(Color.WHITE)
                        .dismissOnInsideTouch(true)
                        .dismissOnOutsideTouch(false)
                        .transparentOverlay(true)
                        .build();
            }
        }, 300);

    }

    /**
     * Reads the page position and the exercise JSON from the arguments. A missing key or malformed
     * JSON leaves exercise null, and onCreateView then returns the bare view.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey(ParamKey.PagePosition.name()))
                pagePosition = args.getInt(ParamKey.PagePosition.name());

            if (args.containsKey(ResponseField.questiontext_set.name())) {
                String object = args.getString(ResponseField.questiontext_set.name());
                try {
                    JSONObject questionObj = new JSONObject(object);
                    exercise = (new Exercise()).parseJson(questionObj);
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * The model answer shown by evaluate(): the question text in repeat mode, otherwise the first
     * listed alternative.
     */
    private String getExpectedText() {
        if (alternatives.isEmpty()) {
            return exercise.getText();
        } else {
            return alternatives.get(0).text;
        }
    }

    /**
     * Sets up the 0 to 100 score slider with a step at 65, the same pass mark used elsewhere. It
     * loads the optional image, shows the question and picks title and icon by mode.
     */
    private void initQuestion() {
        slider.setMax(100);
        slider.addStep(new Slidr.Step("", 65, ContextCompat.getColor(activity, R.color.evaluationColor), ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple)));
        slider.setTextFormatter(new Slidr.TextFormatter() {
            @Override
            public String format(float value) {
                return String.valueOf((int) value);
            }
        });

        // Returning true consumes every touch, so the learner cannot drag the slider; only
        // animateSliderTo moves it.
        slider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        if (CommonUtils.isNullOrEmpty(exercise.getImage())) {
            imageView.setVisibility(View.GONE);
            imagePanel.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imagePanel.setVisibility(View.VISIBLE);
            Picasso.with(activity)
                    .load(exercise.getImage())
                    .into(imageView);
        }


        questionText.setText(exercise.getText().trim()
                .replaceAll("\\(", "").replaceAll("\\)", ""));

        slider.setVisibility(View.GONE);
        answerPanel.setVisibility(View.GONE);
        animateIn(textPanel, false);

        if (alternatives.isEmpty()) {
            titleText.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.speakingRepeat.name())));
            speechTooltip.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_repetition));
        } else {
            titleText.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.speakingAnswer.name())));
            speechTooltip.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_conversation));
        }

        // Only records unavailability; startListening checks again on each press and can set the
        // flag back to true.
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            speechAvailable = false;
        }
    }

    /**
     * Scales the view from 0 to full size in both axes over 500 ms. With scale true the pivot x is
     * the screen width, so it grows from the right edge; otherwise it grows from the left edge.
     * The pivot y is 100 pixels in both cases.
     */
    private void animateIn(View view, boolean scale) {
        float centerX = scale ? CommonUtils.getScreenWidth(activity) : 0;
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, centerX, 100);
        anim.setDuration(500);
        view.startAnimation(anim);
    }

    private void setupClickListeners(View root) {
        speechButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once evaluate() has marked the page answered, touches pass through untouched.
                if (answered)
                    return false;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchStartTime = System.currentTimeMillis();
                    // A second ACTION_DOWN while still listening is consumed without starting
                    // another recognizer.
                    if (listening) {
                        return true;
                    }
                    // When permission is missing, this only requests it, yet the button still
                    // enters the listening look. The following ACTION_UP then calls stopListening,
                    // which resets it.
                    if (checkMicPermission()) {
                        startListening();
                    }
                    listening = true;
                    speechButton.setImageResource(R.drawable.speech_orb_view_background_active);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing the button ends recognition, so the learner speaks only while
                    // holding it.
                    stopListening();
                    countTap();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopListening();
                    countTap();
                    return false;
                }
                return false;
            }


            // A press under one second counts as a tap. Two quick taps in a row push the counter
            // past 1, and it resets to 0.
            private void countTap() {
                if (System.currentTimeMillis() - touchStartTime < 1000)
                    tapCount++;
                if (tapCount > 1)
                    tapCount = 0;
            }
        });

        root.findViewById(R.id.panelText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ttsHelper.speak(questionText.getText().toString());
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra(ResponseField.image_url.name(), exercise.getImage());
                startActivity(intent);
            }
        });

    }


    /**
     * With no recognizer it resets the button at once. Otherwise it stops the recognizer and
     * destroys it one second later, then restores the idle image and size. The idle image and size
     * are restored even if destroy throws.
     */
    private void stopListening() {
        if (speechRecognizer == null) {
            listening = false;
            speechButton.setImageResource(R.drawable.speech_orb_view_background);
            speechButton.animate().scaleX(1).scaleY(1).setDuration(1).start();
        } else {
            speechRecognizer.stopListening();
            // Captures the current recognizer so the delayed destroy targets this one, even if a
            // new press has replaced the field by then.
            final SpeechRecognizer recognizer = speechRecognizer;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recognizer.destroy();
                        listening = false;
                        speechButton.setImageResource(R.drawable.speech_orb_view_background);
                        speechButton.animate().scaleX(1).scaleY(1).setDuration(1).start();
                        Log.e(logTag, "destroyed******");
                    } catch (Exception e) {
                        listening = false;
                        speechButton.setImageResource(R.drawable.speech_orb_view_background);
                        speechButton.animate().scaleX(1).scaleY(1).setDuration(1).start();
                        e.printStackTrace();
                    }

                }
            }, 1000);

        }

    }

    private boolean checkMicPermission() {
        // Below Android M, permissions are granted at install time, so the check is treated as
        // passed.
        int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) : PackageManager.PERMISSION_GRANTED;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; returning false means this press does not start
            // recognition, and the learner must press again after granting.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 104);
            return false;
        }
        return true;
    }


    /**
     * exercise.getAnswers() is a JSON array string, and each element goes through
     * exercise.parseAnswer. If the array itself fails to parse, alternatives stays empty and the
     * page falls back to repeat mode.
     */
    private void parseAlternatives() {
        try {
            JSONArray ans = new JSONArray(exercise.getAnswers());
            for (int i = 0; i < ans.length(); i++) {
                alternatives.add(exercise.parseAnswer(ans.optString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view the other setup methods use and applies the app font to the three text
     * views, so it must run before initQuestion and the listener setup.
     */
    private void bindViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        questionText = (TextView) view.findViewById(R.id.tvText);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        answerText = (TextView) view.findViewById(R.id.tvAnswer);
        speechButton = (ImageView) view.findViewById(R.id.btnSpeech);
        answerPanel = view.findViewById(R.id.panelAnswer);
        textPanel = view.findViewById(R.id.panelText);
        speakPanel = view.findViewById(R.id.panelSpeak);
        imagePanel = view.findViewById(R.id.panelImage);

        titleText.setTypeface(BaseActivity.behdadFont);
        questionText.setTypeface(BaseActivity.behdadFont);
        answerText.setTypeface(BaseActivity.behdadFont);

        slider = (Slidr) view.findViewById(R.id.slider);
        answerInput = (EditText) view.findViewById(R.id.txtAnswer);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        speechTooltip = (AppCompatImageView) view.findViewById(R.id.speechTooltip);
        playButton = view.findViewById(R.id.btnPlay);
        lockPanel = view.findViewById(R.id.panelLock);
    }

    /**
     * Starts one recognition session for a button press. If the recognition package is not
     * installed, or the platform reports no recognizer, it shows the install dialog and marks
     * speech unavailable. Otherwise it binds a recognizer to that package's recognition service
     * and listens for US English.
     */
    private void startListening() {

        if (!CommonUtils.isPackageInstalled("com.google.android.googlequicksearchbox", activity)) {
            speechAvailable = false;
            showInstallDialog();
            return;
        }

        // The slider restarts from zero because animateSliderTo only counts upward from the
        // current value.
        slider.setCurrentValue(0);

        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                activity.getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "en-US");

        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");

        // speechAvailable can turn true again here after an earlier failure, so evaluate() grades
        // normally once recognition works.
        if (SpeechRecognizer.isRecognitionAvailable(activity)) {
            speechAvailable = true;
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity,
                    ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            RecognitionListener listener = new RecognitionListener() {

                @Override
                public void onResults(Bundle results) {
                    if (repeatTooltip != null && repeatTooltip.isShowing()) {
                        repeatTooltip.dismiss();
                    }
                    if (answerTooltip != null && answerTooltip.isShowing()) {
                        answerTooltip.dismiss();
                    }
                    ArrayList<String> voiceResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                    if (voiceResults == null || scores == null) {
                        Log.e(logTag, "No voice results");
                    } else {
                        showRecognitionResult(voiceResults, scores);
                        Log.d(logTag, voiceResults.toString());
                        analytics.logEvent("successful_speech_recognizer", new Bundle());
                    }
                }

                @Override
                public void onError(int error) {
                    Log.d(logTag, "Error listening for speech: " + error);
                    analytics.logEvent("failed_speech_recognizer", new Bundle());
                }

                @Override
                public void onBeginningOfSpeech() {
                    Log.d(logTag, "Speech starting");
                }

                @Override
                public void onEndOfSpeech() {
                    Log.d(logTag, "Stop starting");
                    // Restores the idle look as soon as speech ends, without waiting for the
                    // release that triggers stopListening.
                    speechButton.setImageResource(R.drawable.speech_orb_view_background);
                    speechButton.animate().scaleX(1).scaleY(1).setDuration(1).start();
                    listening = false;
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                    Log.d(logTag, "Buffer:" + buffer.length);
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    ViewPropertyAnimator animator = speechButton.animate();
                    // Maps loudness to button size: rmsdB of -2 gives scale 1, and rmsdB of 10
                    // gives 1 + 12/12/2 = 1.5.
                    float scale = 1 + ((rmsdB + 2) / 12 / 2);
                    animator.scaleX(scale).scaleY(scale).setDuration(1).start();

                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                    Log.d(logTag, "Error listening for speech: " + eventType);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    Log.d(logTag, "results: " + partialResults.toString());
                }

                @Override
                public void onReadyForSpeech(Bundle params) {

                }
            };
            speechRecognizer.setRecognitionListener(listener);
            try {
                speechRecognizer.startListening(speechIntent);
            } catch (Exception e) {
                speechAvailable = false;
                stopListening();
                analytics.logEvent("without_speech_plugin", new Bundle());
            }
        } else {
            speechAvailable = false;
            showInstallDialog();
            analytics.logEvent("without_speech_plugin", new Bundle());
        }
    }

    private void showInstallDialog() {
        // The install button first tries the store app's URI and falls back to the web store page
        // when no activity can handle it.
        new MaterialDialog.Builder(activity)
                .content(R.string.str_msg_recognition_speech)
                .positiveText(R.string.str_install)
                .negativeText(R.string.commons_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                        }
                    }
                }).show();
    }


    /**
     * Shows ans as the answer and derives this.score. evaluate() passes the expected text itself
     * with score 1, so scorePercent is 100, and a full match gives (100 + 100) / 2 = 100. A match
     * below 100 uses the match alone, and 95 or more is rounded up to 100.
     */
    private void showAnswer(String ans, float score, boolean manual) {
        answerText.setText(ans);

        int scorePercent = Math.round(score) * 100;

        double matchPercent = matchScore(ans);
        if (matchPercent == 100)
            this.score = (int) ((matchPercent + scorePercent) / 2);
        else
            this.score = (int) matchPercent;

        if (this.score >= 95)
            this.score = 100;


        slider.setVisibility(View.GONE);
        answerPanel.setVisibility(View.VISIBLE);
        animateIn(answerPanel, true);
        if (repeatTooltip != null && repeatTooltip.isShowing()) {
            repeatTooltip.dismiss();
        }
        if (answerTooltip != null && answerTooltip.isShowing()) {
            answerTooltip.dismiss();
        }
        // With the microphone off, the watcher is detached before filling in the answer, so the
        // revealed text is not graded as typed input.
        if (!activity.micEnabled) {
            if (answerWatcher != null)
                answerInput.removeTextChangedListener(answerWatcher);
            answerInput.setText(ans);
        }

    }


    /**
     * Scores input against the question text in repeat mode, or the best similarity over all
     * alternatives in answer mode; max starts at -1 so the first alternative always sets it.
     */
    private double matchScore(String input) {
        if (alternatives.isEmpty()) {
            return StringSimilarity.getStringSimilarity(exercise.getText(), input);
        } else {
            double max = -1;
            for (Exercise.Answer ans : alternatives) {
                double m = StringSimilarity.getStringSimilarity(ans.text, input);
                if (m > max)
                    max = m;
            }
            return max;
        }
    }


    @Override
    public void onDestroy() {
        if (ttsHelper != null) {
            ttsHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Returns the first bracketed group, brackets included, matched non-greedily, so "I (to be)
     * here (x)" gives "(to be)"; returns the empty string when there is none.
     */
    private String extractBracketed(String str) {
        Pattern pattern = Pattern.compile("\\(.*?\\)");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }


    /**
     * Grades recognizer candidates against one expected sentence and returns {meaningScore,
     * confidence, matchedString}. A bracket group is first joined into one word: "I (to be)
     * happy." becomes "i tobe happy" after punctuation is stripped and the text is lowercased. The
     * joined form is turned back into the bracketed form in the returned string.
     */
    private Object[] scoreAnswer(ArrayList<String> results, float[] scores, String question) {
        String replacedString = question;
        String bracketedString = extractBracketed(question);
        String bracketContent;

        if (!bracketedString.isEmpty()) {
            bracketContent = bracketedString.replaceAll(" ", "").replaceAll("\\(", "")
                    .replaceAll("\\)", "");
            replacedString = question.replaceAll("\\(.*?\\)", "%s");
            replacedString = String.format(replacedString, bracketContent);
            Log.d(logTag + "-samp", replacedString + " , " + bracketContent);
        } else {
            bracketContent = bracketedString;
        }

        replacedString = replacedString.replaceAll("\\.", "").replaceAll("\\?", "")
                .replaceAll(",", "").toLowerCase();

        // Only candidates whose word match with the question exceeds 10 are queued, each with its
        // match and recognizer confidence. The queue polls the highest match first.
        double[] percents = new double[results.size()];
        PriorityQueue<Object[]> queue = new PriorityQueue<>(results.size(), new Comparator<Object[]>() {
            @Override
            public int compare(Object[] lhs, Object[] rhs) {
                double d1 = (double) lhs[1];
                double d2 = (double) rhs[1];
                return Double.compare(d2, d1);
            }
        });

        for (int i = 0; i < results.size(); i++) {
            percents[i] = (float) CommonUtils.wordMatchPercent(results.get(i).toLowerCase().trim(), replacedString);
            if (percents[i] > 10) {
                queue.add(new Object[]{results.get(i), percents[i], scores[i]});
            }

        }

        String[] questionParts = replacedString.split(" ");
        List<String> questionList = new ArrayList<String>();

        for (String p : questionParts) {
            questionList.add(p);
        }

        // Each question word is credited once, to the first polled candidate with a word over 0.80
        // similar. counter counts credited words, and sum adds that candidate's confidence for
        // each one.
        int counter = 0;
        float sum = 0;
        String part;
        while (!queue.isEmpty()) {
            Object[] current = queue.poll();
            String[] resultWords = current[0].toString().split(" ");

            // a matched word is removed, so the index only advances when nothing matched
            for (int j = 0; j < questionList.size(); ) {
                part = questionList.get(j);
                boolean found = false;
                for (String str : resultWords) {
                    if (StringSimilarity.similarity(str, part) > 0.80) {
                        questionList.remove(j);
                        counter++;
                        sum += (float) current[2];
                        found = true;
                        break;

                    }
                }
                if (!found) {
                    j++;
                }
            }

        }

        // Removes each unmatched word once as a whole word, so the string keeps only the words the
        // learner said. With "i tobe happy" and "tobe" unmatched, it becomes "i  happy".
        String matchedString = replacedString;
        for (String p : questionList) {
            matchedString = matchedString.replaceFirst("(?<=^| )" + Pattern.quote(p) + "(?= |$)", "");
        }

        // Average confidence of credited words as a percentage: two words credited at 0.9 each
        // give 1.8 / 2 * 100 = 90; no credited words give 0.
        int confidence = counter != 0 ? (int) (sum / (float) counter * 100) : 0;
        // How close the matched-words string is to the full expected sentence; this is the main
        // score used by the callers.
        int meaningScore = (int) StringSimilarity.getStringSimilarity(replacedString, matchedString);
        return new Object[]{meaningScore, confidence, matchedString.replaceAll(bracketContent, bracketedString)};
    }

    /**
     * In repeat mode returns scoreAnswer's three values for the question text. In answer mode it
     * keeps the alternative with the highest meaningScore, with earlier ones winning ties. Index 3
     * holds that alternative's text, which showRecognitionResult reads only in answer mode.
     */
    public Object[] scoreRecognition(ArrayList<String> results, float[] scores) {
        if (alternatives.isEmpty()) {
            return scoreAnswer(results, scores, exercise.getText());
        } else {
            Object[] max = new Object[4];
            max[0] = -1;
            for (Exercise.Answer ans : alternatives) {
                Object[] answerScore = scoreAnswer(results, scores, ans.text);
                if ((int) answerScore[0] > (int) max[0]) {
                    max[0] = answerScore[0];
                    max[1] = answerScore[1];
                    max[2] = answerScore[2];
                    max[3] = ans.text;
                }
            }
            return max;
        }
    }

    /**
     * Turns the recognition score into the slider value, a coloured answer and, on a pass, a
     * recorded answer.
     */
    private void showRecognitionResult(ArrayList<String> results, float[] scores) {
        Object[] recognitionScore = scoreRecognition(results, scores);
        int score = (int) recognitionScore[0];
        int confidence = (int) recognitionScore[1];
        String selectedBy = recognitionScore[2].toString();

        // weighted average: 3 parts score, 2 parts confidence
        int avg = confidence != 0 ? (3 * score + 2 * confidence) / (3 + 2) : score;

        // A high score of 85 or more with some confidence uses the plain mean instead. Score 90
        // and confidence 80 give 85, while score 70 and confidence 60 give (210 + 120) / 5 = 66.
        if (score < 85 || confidence == 0) {
            animateSliderTo(avg);
        } else {
            avg = (confidence + score) / 2;
            animateSliderTo(avg);
        }
        // A failed attempt is kept in the field, so evaluate() counts it wrong; a pass records
        // itself below.
        if (avg < 65)
            this.score = avg;

        String[] partsA = null, partsQ = null;

        // Picks the words to display. In repeat mode the question is used, unless it scored a full
        // 100. In answer mode, on a pass it uses the chosen alternative, otherwise the matched
        // words. partsA keeps the display form and partsQ the lowercase form without dots or
        // question marks.
        if (score < 100 && alternatives.isEmpty()) {
            partsA = questionText.getText().toString().split(" ");
            partsQ = questionText.getText().toString().replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
        } else if (!alternatives.isEmpty()) {
            if (avg >= 65) {
                partsA = recognitionScore[3].toString().split(" ");
                partsQ = recognitionScore[3].toString().replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
            } else {
                partsA = selectedBy.split(" ");
                partsQ = selectedBy.replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
            }
        }

        if (partsQ != null) {
            String msg = "";

            // Each normalized word not found in the matched string is wrapped in a font tag, so
            // the words the learner missed stand out.
            for (int i = 0; i < partsQ.length; i++) {
                String part = partsA[i];
                if (!selectedBy.contains(partsQ[i])) {
                    part = "<font color='#EE0000'>" + partsA[i] + "</font>";
                }
                msg = msg + part + " ";

            }

            answerText.setText(Html.fromHtml(msg));
        } else {
            answerText.setText(questionText.getText());
        }


        answerPanel.setVisibility(View.VISIBLE);
        animateIn(answerPanel, true);
        if (repeatTooltip != null && repeatTooltip.isShowing()) {
            repeatTooltip.dismiss();
        }
        if (answerTooltip != null && answerTooltip.isShowing()) {
            answerTooltip.dismiss();
        }

        slider.setVisibility(View.VISIBLE);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        // A pass locks the page and reports it to the activity after 1.5 s, giving the slider
        // animation and answer panel time to show first.
        if (avg >= 65) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lockPanel.setVisibility(View.VISIBLE);
                    activity.answerStates.put(exercise.getId(), 1);
                    activity.answeredCount++;
                    activity.handleAnswer(1, false);
                }
            }, 1500);
        }

    }


    /**
     * Raises the slider by 1 per posted step until it reaches score; a target at or below the
     * current value leaves it unchanged. From 0, a target of 66 takes 66 steps.
     */
    private void animateSliderTo(final int score) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slider.getCurrentValue() < (float) score) {
                    slider.setCurrentValue(slider.getCurrentValue() + 1);
                    handler.postDelayed(this, 0);
                }
            }
        }, 1);
    }

    /**
     * Grades typed answers, used when the microphone is off. Each change schedules a check 500 ms
     * later that runs only if the text has not changed since, so it fires once typing pauses.
     */
    private void setupTextWatcher() {
        answerWatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                final String typed = s.toString();
                answerInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compares the text without regard to case, after dropping one trailing
                        // full stop, question mark or exclamation mark. For the question "Good
                        // morning.", typing "good morning" passes. Once the input is as long as
                        // the displayed question, punctuation included, any other text is marked
                        // wrong and the input is disabled.
                        if (typed.equals(lastInput)) {
                            if (alternatives.isEmpty()) {
                                String expectedAnswer = questionText.getText().toString().replaceAll("\\.$|\\?$|\\!$", "");
                                if (expectedAnswer.equals(lastInput) || expectedAnswer.toLowerCase().equals(lastInput.toLowerCase())) {
                                    activity.answerStates.put(exercise.getId(), 1);
                                    activity.answeredCount++;
                                    activity.handleAnswer(1, false);
                                    answerInput.setTextColor(ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple));
                                    answerInput.removeTextChangedListener(answerWatcher);
                                    lockPanel.setVisibility(View.VISIBLE);
                                } else if (lastInput.length() >= questionText.getText().toString().length()) {
                                    activity.handleAnswer(0, false);
                                    answerInput.setTextColor(ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple));
                                    answerInput.setEnabled(false);
                                }
                            } else {
                                int maxLength = 0;
                                for (Exercise.Answer ans : alternatives) {
                                    // In answer mode, double spaces in each alternative are
                                    // collapsed and its final punctuation dropped before
                                    // comparing. maxLength tracks the longest cleaned alternative,
                                    // so a wrong verdict waits until the input is that long.
                                    String expectedAnswer = ans.text.replaceAll("  ", " ").replaceAll("\\.$|\\?$|\\!$", "");
                                    if (maxLength < expectedAnswer.length())
                                        maxLength = expectedAnswer.length();
                                    if (expectedAnswer.equals(lastInput) || expectedAnswer.toLowerCase().equals(lastInput.toLowerCase())) {
                                        activity.answerStates.put(exercise.getId(), 1);
                                        activity.answeredCount++;
                                        activity.handleAnswer(1, false);
                                        answerInput.setTextColor(ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple));
                                        answerInput.setEnabled(false);
                                        lockPanel.setVisibility(View.VISIBLE);
                                        answerInput.removeTextChangedListener(answerWatcher);
                                        return;

                                    }
                                }
                                if (lastInput.length() >= maxLength) {
                                    activity.handleAnswer(0, false);
                                    answerInput.setTextColor(ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple));
                                    answerInput.setEnabled(false);
                                }
                            }
                        }
                    }
                }, 500);
                // Updated right after scheduling, before the delayed check runs, so that check
                // sees the newest text and skips stale snapshots.
                lastInput = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };

        answerInput.addTextChangedListener(answerWatcher);
    }

    /**
     * Switches between the speaking layout and the typing layout based on the activity's
     * micEnabled flag. In typing repeat mode the sentence itself is hidden and only the play
     * button, which speaks it, remains. It always hides the soft keyboard afterwards.
     */
    public void updateLayout() {
        if (activity.micEnabled) {
            answerInput.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            speakPanel.setVisibility(View.VISIBLE);
            textPanel.setVisibility(View.VISIBLE);
        } else {
            if (answerTooltip != null)
                answerTooltip.dismiss();
            if (repeatTooltip != null)
                repeatTooltip.dismiss();
            answerInput.setVisibility(View.VISIBLE);
            speakPanel.setVisibility(View.GONE);
            if (alternatives.isEmpty()) {
                textPanel.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
        }
    }

}
