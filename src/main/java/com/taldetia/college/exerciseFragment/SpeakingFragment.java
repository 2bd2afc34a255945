/*
 * Runs one speaking exercise page inside the paged exercise activity. With no stored answers the
 * learner repeats the shown text; with answers the learner gives any of them in reply. Holding the
 * orb starts the platform speech recognizer. Each result is scored word by word against the
 * expected text, shown with unmatched words in red, and animated onto a slider whose pass mark is
 * 65. A pass records a correct answer in the activity after a delay. The evaluation callback
 * registered per page records failures or unanswered pages, shows the solution and locks the page
 * through disablePage.
 */
package com.taldetia.college.exerciseFragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.florent37.androidslidr.Slidr;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.UnitTest;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.StringSimilarity;
import com.taldetia.college.libs.TextToSpeak;
import com.squareup.picasso.Picasso;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakingFragment extends Fragment {
    private ExerciseViewActivity mContext;
    private TextView tvText, tvAnswer, tvTitle;
    private ImageView btnSpeech, ivImage;
    private SpeechRecognizer recognizer;

    private String TAG = "lang_bot";
    private View panelAnswer, panelText, panelImage;
    private Slidr slider;
    private UnitTest unitTest;
    /**
     * Decides the mode: empty means repeat the text, non-empty means answer the question. Filled
     * by initAnswers before initData reads it.
     */
    List<UnitTest.Answer> answers = new ArrayList<>();
    /**
     * Stays -1 until an attempt or the solution display, so evaluation() can tell an unanswered
     * page from a failed one.
     */
    private int finalRate = -1;
    /**
     * Keeps the activity's question total from growing again when onCreateView runs a second time
     * on the same fragment instance.
     */
    private boolean questionCounted;
    /**
     * Set by evaluation() and cleared by tryAgain(); while true the orb ignores touches.
     */
    boolean disablePage = false;


    /**
     * startTouching and counterTouch count presses shorter than one second; the counter cycles
     * between 0 and 1.
     */
    private long startTouching;
    private int counterTouch;
    /**
     * True from a press until the recognizer ends or is torn down, so one press starts only one
     * recognizer.
     */
    private boolean isTouched = false;
    /**
     * Cleared when recognition is unavailable or fails to start; evaluation() then records the
     * page as correct.
     */
    private boolean canRecognitionSpeech = true;
    private TextToSpeak textToSpeak;
    /**
     * Page index from the arguments, used as the key when registering the evaluation callback.
     */
    private int position;
    private NestedScrollView scrollView;
    private AppCompatImageView speechTooltip;

    private SimpleTooltip answerTooltip, repeatTooltip;

    @Override
    public void onAttach(Context context) {
        // The host must be an ExerciseViewActivity, since this cast throws otherwise; its counters
        // and answerSet are shared with every page.
        mContext = (ExerciseViewActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows the tooltip that fits the mode when the page becomes visible, and hides both when
        // it is paged away.
        if (isVisibleToUser) {
            if (answers != null) {
                if (answers.isEmpty()) {
                    // Same 300 ms delay as initTooltips, so on a first visit the tooltips may not
                    // exist yet and the null check just skips showing them.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (answerTooltip == null || repeatTooltip == null)
                                return;
                            if (answerTooltip.isShowing())
                                answerTooltip.dismiss();
                            repeatTooltip.show();
                        }
                    }, 300);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (answerTooltip == null || repeatTooltip == null)
                                return;
                            if (repeatTooltip.isShowing())
                                repeatTooltip.dismiss();
                            answerTooltip.show();
                        }
                    }, 300);
                }
            }
        } else {
            if (repeatTooltip != null) {
                if (repeatTooltip.isShowing())
                    repeatTooltip.dismiss();
            }
            if (answerTooltip != null) {
                if (answerTooltip.isShowing())
                    answerTooltip.dismiss();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speaking_exercise, container, false);

        textToSpeak = new TextToSpeak(mContext);

        // Must run first: if the JSON argument is missing or fails to parse, unitTest stays null
        // and the bare layout is returned with no listeners or callback.
        initArguments();
        if (unitTest != null) {
            if (!questionCounted)
                mContext.allQuestions++;
            questionCounted = true;
            // Answers are loaded before initData because initData picks the title and icon from
            // whether the list is empty.
            initAnswers();
            initView(view);
            initData();
            initClickListener(view);
            initTooltips();
            mContext.setEvaluationEvent(position, new ExerciseViewActivity.EvaluationExercise() {
                @Override
                public int evaluation() {
                    // Returns 1 when the page counts as correct and 0 otherwise, so the activity
                    // can add up pages.
                    int id = 0;
                    disablePage = true;
                    // finalRate is -1 until an attempt or the solution display below, and again
                    // after tryAgain. At -1 the page is stored as unanswered (-1).
                    if (finalRate < 65) {
                        if (finalRate != -1) {
                            mContext.falseAnswers++;
                            mContext.answerSet.put(unitTest.getId(), 0);
                        } else {
                            mContext.answerSet.put(unitTest.getId(), -1);
                        }
                        // Shows the expected answer as the solution with confidence 1, which
                        // becomes a confidence rate of 100 and overwrites finalRate.
                        calculateAnswer(getCorrectAnswer(), 1, true);
                        // Without working recognition the learner could not answer, so the page is
                        // stored as correct and counted among true answers.
                        if (!canRecognitionSpeech) {
                            mContext.answerSet.put(unitTest.getId(), 1);
                            mContext.trueAnswers++;
                            id++;
                        }
                    } else {
                        mContext.answerSet.put(unitTest.getId(), 1);
                        mContext.trueAnswers++;
                        id++;
                    }
                    return id;
                }

                @Override
                public void tryAgain() {
                    panelAnswer.setVisibility(View.GONE);
                    slider.setVisibility(View.GONE);
                    // Resets to -1, so evaluating again without a new attempt counts the page as
                    // unanswered.
                    finalRate = -1;
                    disablePage = false;
                }
            });
        }
        return view;
    }

    private void initTooltips() {
        // Builds both tooltips 300 ms later, anchored above the orb; each closes only when touched
        // inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                repeatTooltip = new SimpleTooltip.Builder(mContext)
                        .anchorView(btnSpeech)
                        .text(getString(R.string.str_repeat))
                        .backgroundColor(mContext.getResources().getColor(R.color.repeat_speak))
                        .arrowColor(mContext.getResources().getColor(R.color.repeat_speak))
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .transparentOverlay(true)
                        .textColor(Color.WHITE)
                        .dismissOnInsideTouch(true)
                        .dismissOnOutsideTouch(false)
                        .build();

                answerTooltip = new SimpleTooltip.Builder(mContext)
                        .anchorView(btnSpeech)
                        .text(getString(R.string.str_answer))
                        .gravity(Gravity.TOP)
                        .animated(true)
                        .backgroundColor(mContext.getResources().getColor(R.color.answer_speak))
                        .arrowColor(mContext.getResources().getColor(R.color.answer_speak))
                        .textColor(Color.WHITE)
                        .dismissOnInsideTouch(true)
                        .dismissOnOutsideTouch(false)
                        .transparentOverlay(true)
                        .build();
            }
        }, 300);
    }


    private void initArguments() {
        // A missing bundle or missing keys leave position at 0 and unitTest null.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(Keys.PagePosition.name()))
                position = args.getInt(Keys.PagePosition.name());
            if (args.containsKey(ServerKeys.questiontext_set.name())) {
                String questionJson = args.getString(ServerKeys.questiontext_set.name());
                try {
                    JSONObject obj = new JSONObject(questionJson);
                    unitTest = new UnitTest().getByJson(obj);
                } catch (JSONException e) {
                }
            }
        }
    }

    private String getCorrectAnswer() {
        // The first stored answer when answers exist, otherwise the text to repeat.
        return answers.isEmpty() ? unitTest.getText() : (answers.get(0).text);
    }

    private void initData() {
        // The 0 to 100 scale with a step at 65 matches the pass threshold used in calculateAnswer
        // and evaluation().
        slider.setMax(100);
        slider.addStep(new Slidr.Step("", 65, ContextCompat.getColor(mContext, R.color.evaluationColor), ContextCompat.getColor(mContext, R.color.trueAnswerPictureMultiple)));
        slider.setTextFormatter(new Slidr.TextFormatter() {
            @Override
            public String format(float value) {
                return (int) value + "";
            }
        });
        // Consumes every touch so the slider only shows a score and cannot be dragged.
        slider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Hides both the image and its panel when the question has no image URL.
        if (Utils.isEmpty(unitTest.getImage())) {
            ivImage.setVisibility(View.GONE);
            panelImage.setVisibility(View.GONE);
        } else {
            ivImage.setVisibility(View.VISIBLE);
            panelImage.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(unitTest.getImage()).into(ivImage);
        }
        // Parentheses are dropped from the shown text; calculateAnswer(list, array, String) still
        // finds the parenthesised part in the raw text.
        tvText.setText(unitTest.getText().trim().replaceAll("\\(", "").replaceAll("\\)", ""));

        slider.setVisibility(View.GONE);
        panelAnswer.setVisibility(View.GONE);
        showSpeakBoxAnim(panelText, false);
        if (answers.isEmpty()) {
            tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.speakingRepeat.name())));
            speechTooltip.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_repetition));
        } else {
            tvTitle.setText(getString(ProjectInfo.exerciseTitles.get(UnitTest.TypeKeys.speakingAnswer.name())));
            speechTooltip.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_conversation));
        }

        // Only records unavailability here; speech() checks again on every press and offers the
        // install dialog.
        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            canRecognitionSpeech = false;
        }
    }

    private void showSpeakBoxAnim(View view, boolean showAtRight) {
        // Pivot x is 0 for the left edge, or the screen width for the right edge when the answer
        // box appears.
        int pivotX = 0;
        if (showAtRight) {
            pivotX = Utils.getWidth(mContext);

        }
        // Grows the view from zero to full size around the pivot, with y fixed at 100 px, over 500
        // ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0F, 1F, 0F, 1F,
                Animation.ABSOLUTE, pivotX,
                Animation.ABSOLUTE, 100);
        scaleAnimation.setDuration(500);

        view.startAnimation(scaleAnimation);
    }


    private void initClickListener(View view) {
        // Press and hold: down starts recognition, up or cancel stops it. Down and up return true
        // so the orb keeps receiving the gesture.
        btnSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!disablePage) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        startTouching = System.currentTimeMillis();
                        if (!isTouched) {
                            // With permission still missing, this press only requests it and
                            // starts nothing; the orb still turns active until release.
                            if (checkPermission())
                                speech();

                            isTouched = true;
                            btnSpeech.setImageResource(R.drawable.speech_orb_view_background_active);
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        stopListening();
                        checkTouchTime();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        stopListening();
                        checkTouchTime();
                    }
                }
                return false;
            }

            private void checkTouchTime() {
                if (System.currentTimeMillis() - startTouching < 1000)
                    counterTouch++;
                if (counterTouch > 1) {
                    counterTouch = 0;
                }
            }
        });

        // Tapping the text reads it aloud with text-to-speech.
        view.findViewById(R.id.panelText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textToSpeak.speak(tvText.getText().toString());
            }
        });

        // Opens the image full screen, passing its URL as an extra.
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra(ServerKeys.image_url.name(), unitTest.getImage());
                startActivity(intent);
            }
        });
    }

    private void stopListening() {
        // With no recognizer, no listening was started, so only the orb is reset at once.
        if (recognizer == null) {
            isTouched = false;
            btnSpeech.setImageResource(R.drawable.speech_orb_view_background);
            btnSpeech.animate().scaleX(1.0f).scaleY(1.0f).setDuration(1).start();
        } else {
            recognizer.stopListening();
            // Kept in a local because the next press replaces the field, and this delayed destroy
            // must hit only the recognizer stopped here.
            final SpeechRecognizer stoppedRecognizer = recognizer;
            // Destroys one second after stopping, giving the recognizer time to deliver onResults
            // first; the orb is reset whether destroy succeeds or throws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        stoppedRecognizer.destroy();
                        isTouched = false;
                        btnSpeech.setImageResource(R.drawable.speech_orb_view_background);
                        btnSpeech.animate().scaleX(1.0f).scaleY(1.0f).setDuration(1).start();
                        Log.e(TAG, "destroyed******");
                    } catch (Exception e) {
                        isTouched = false;
                        btnSpeech.setImageResource(R.drawable.speech_orb_view_background);
                        btnSpeech.animate().scaleX(1.0f).scaleY(1.0f).setDuration(1).start();
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returns true on API levels below M or when RECORD_AUDIO is already granted; otherwise it
     * requests it with code 104 and returns false.
     */
    private boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mContext,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        104);
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Each element of the answers JSON array string becomes an Answer. If the array fails to
     * parse, nothing is added and the page runs in repeat mode.
     */
    private void initAnswers() {
        try {
            JSONArray jsonArray = new JSONArray(unitTest.getAnswers());
            for (int i = 0; i < jsonArray.length(); i++) {
                answers.add(unitTest.getAnswerJson(jsonArray.optString(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void initView(View view) {
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvText = (TextView) view.findViewById(R.id.tvText);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvAnswer = (TextView) view.findViewById(R.id.tvAnswer);
        btnSpeech = (ImageView) view.findViewById(R.id.btnSpeech);
        panelAnswer = view.findViewById(R.id.panelAnswer);
        panelText = view.findViewById(R.id.panelText);
        panelImage = view.findViewById(R.id.panelImage);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvText.setTypeface(BaseActivity.DEFAULT_FONT);
        tvAnswer.setTypeface(BaseActivity.DEFAULT_FONT);
        slider = (Slidr) view.findViewById(R.id.slider);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        speechTooltip = (AppCompatImageView) view.findViewById(R.id.speechTooltip);

    }

    public void initWaveView(View v) {
    }

    private void speech() {
        // Resets the slider so progressBarAnim climbs from 0 on every attempt.
        slider.setCurrentValue(0);
        Intent intent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra("calling_package", mContext.getPackageName());

        // Recognition is fixed to US English with the web search language model.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        if (SpeechRecognizer.isRecognitionAvailable(mContext)) {
            canRecognitionSpeech = true;
            // A new recognizer is made on each press; stopListening destroys each one.
            recognizer = SpeechRecognizer.createSpeechRecognizer(
                    mContext.getApplicationContext());

            RecognitionListener listener = new RecognitionListener() {
                @Override
                public void onResults(Bundle results) {
                    if (repeatTooltip != null) {
                        if (repeatTooltip.isShowing())
                            repeatTooltip.dismiss();
                    }
                    if (answerTooltip != null) {
                        if (answerTooltip.isShowing())
                            answerTooltip.dismiss();
                    }
                    ArrayList<String> voiceResults = results
                            .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    float[] confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                    // Both the hypotheses and their confidence scores are needed, because scoring
                    // pairs them by index.
                    if (voiceResults == null || confidence == null) {
                        Log.e(TAG, "No voice results");
                    } else {
                        calculateAnswer(voiceResults, confidence);
                        Log.d(TAG, voiceResults.toString());
                    }
                }

                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onError(int error) {
                    Log.d(TAG, "Error listening for speech: " + error);
                }

                @Override
                public void onBeginningOfSpeech() {
                    Log.d(TAG, "Speech starting");
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                    Log.d(TAG, "Buffer:" + buffer.length);
                }

                @Override
                public void onEndOfSpeech() {
                    // Resets the orb and isTouched when the user stops speaking, without waiting
                    // for release.
                    Log.d(TAG, "Stop starting");
                    btnSpeech.setImageResource(R.drawable.speech_orb_view_background);
                    btnSpeech.animate().scaleX(1.0f).scaleY(1.0f).setDuration(1).start();
                    isTouched = false;
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                    Log.d(TAG, "Error listening for speech: " + eventType);
                }

                @Override
                public void onPartialResults(Bundle results) {
                    Log.d(TAG, "results: " + results.toString());
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    // Maps the level to extra scale: 10 dB gives (10+2)/12/2 = 0.5, so scale 1.5;
                    // -2 dB gives 0, so scale 1.0.
                    float rms = (rmsdB + 2f) / 12f;
                    rms = rms / 2f;
                    btnSpeech.animate().scaleX(1.0f + rms).scaleY(1.0f + rms).setDuration(1).start();
                }
            };
            recognizer.setRecognitionListener(listener);
            // If listening cannot start, recognition is treated as unavailable and the recognizer
            // is torn down.
            try {
                recognizer.startListening(intent);
            } catch (Exception e) {
                canRecognitionSpeech = false;
                stopListening();
            }
        } else {
            // Offers to open the store page of a recognition app; the web address is used when no
            // app handles the market scheme.
            canRecognitionSpeech = false;
            new MaterialDialog.Builder(mContext).content(R.string.str_msg_recognition_speech).positiveText(R.string.str_install).negativeText(R.string.commons_cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                    } catch (ActivityNotFoundException anfe) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                    }
                }
            }).show();
        }
    }

    /**
     * Scores a single string against the expected text or answers. evaluation() uses it to show
     * the solution.
     */
    private void calculateAnswer(String result, float confidence, boolean tryAgain) {
        tvAnswer.setText(result);
        // Math.round runs before the multiplication, so a confidence of 1 gives 100 and 0.4 gives
        // 0.
        final int confidenceRate = (int) (Math.round(confidence) * 100);

        double rate = getSimilarity(result);
        // Confidence counts only on an exact match: rate 100 with confidence 100 gives 100, while
        // rate 80 stays 80.
        if (rate == 100) {
            finalRate = (int) ((confidenceRate + rate) / 2);
        } else {
            finalRate = (int) rate;
        }
        // Scores from 95 up are shown as a full 100.
        if (finalRate >= 95) {
            finalRate = 100;
        }
        slider.setVisibility(View.GONE);
        panelAnswer.setVisibility(View.VISIBLE);
        showSpeakBoxAnim(panelAnswer, true);
        if (repeatTooltip != null) {
            if (repeatTooltip.isShowing())
                repeatTooltip.dismiss();
        }
        if (answerTooltip != null) {
            if (answerTooltip.isShowing())
                answerTooltip.dismiss();
        }
    }

    /**
     * Scores a recognition result. Rate is the text similarity, confidence is the average
     * recognizer confidence of matched words, and result is the heard text.
     */
    private void calculateAnswer(ArrayList<String> voiceResults, float[] confidence) {
        Object[] obj = getSimilarityAndConfidence(voiceResults, confidence);
        int rate = (int) obj[0];
        int confidenceRate = (int) obj[1];
        String result = obj[2].toString();

        // local rate; a failed attempt is also kept in the field for evaluation(), and a pass
        // records itself below
        int finalRate;
        // Weights text 3 to 2 over confidence, for example rate 80 and confidence 90 give (240 +
        // 180) / 5 = 84. With no matched word, confidence is 0 and rate is used alone.
        if (confidenceRate != 0)
            finalRate = (int) ((rate * 3 + confidenceRate * 2) / 5);
        else
            finalRate = rate;

        // From rate 85 up, a plain average replaces the weighting: rate 90 and confidence 70 give
        // 80.
        if (rate >= 85 && confidenceRate != 0) {
            finalRate = (int) ((rate + confidenceRate) / 2);
            progressBarAnim(finalRate);
        } else {
            progressBarAnim(finalRate);
        }
        if (finalRate < 65)
            this.finalRate = finalRate;

        // Chooses which words to show: the shown text for an imperfect repeat, the best matching
        // answer for a passing reply, or the heard text for a failed reply. Otherwise the heard
        // text is shown plain.
        String[] split = null;
        if (rate < 100 && answers.isEmpty())
            split = tvText.getText().toString().replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
        else if (!answers.isEmpty()) {
            // obj[3] exists only in the answer mode, where getSimilarityAndConfidence builds a
            // four-slot array.
            if (finalRate >= 65)
                split = obj[3].toString().replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
            else
                split = result.replaceAll("\\.", "").replaceAll("\\?", "").toLowerCase().split(" ");
        }

        if (split != null) {
            String text = "";

            // A word is marked red when it does not occur as a substring of the heard text, so
            // "cat" counts as present inside "cats".
            for (String sp : split) {
                String append = sp;
                if (!result.contains(sp))
                    append = "<font color='#EE0000'>" + sp + "</font>";
                text += append + " ";
            }
            tvAnswer.setText(Html.fromHtml(text));
        } else {
            tvAnswer.setText(result);
        }

        panelAnswer.setVisibility(View.VISIBLE);
        showSpeakBoxAnim(panelAnswer, true);
        if (repeatTooltip != null) {
            if (repeatTooltip.isShowing())
                repeatTooltip.dismiss();
        }
        if (answerTooltip != null) {
            if (answerTooltip.isShowing())
                answerTooltip.dismiss();
        }
        slider.setVisibility(View.VISIBLE);
        // Scrolling is posted so it runs after the answer panel and slider are laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
            }
        });
        // After 1.5 s a pass is stored as correct and the activity is told to evaluate;
        // disablePage is not set here.
        if (finalRate >= 65) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContext.answerSet.put(unitTest.getId(), 1);
                    mContext.trueAnswers++;
                    mContext.evaluationAnswers(1, false);
                }
            }, 1500);
        }
    }

    /**
     * Returns the best similarity over all answers, or the similarity to the text in repeat mode.
     */
    private double getSimilarity(String result) {
        double maxR = -1;
        if (answers.isEmpty()) {
            maxR = StringSimilarity.getStringSimilarity(unitTest.getText(), result);
        } else {
            for (UnitTest.Answer answer : answers) {
                double r = StringSimilarity.getStringSimilarity(answer.text, result);
                if (r > maxR)
                    maxR = r;

            }
        }
        return maxR;
    }

    /**
     * Shows the orb tutorial once per install, 600 ms later, and only when the activity allows it;
     * the flag is saved before showing.
     */
    public void showTutorial() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContext != null && btnSpeech != null) {
                    if (mContext.canShowTutorial) {
                        if (!SharedPreferencesHelper.getBoolean(mContext, "speechTutorial", false)) {
                            SharedPreferencesHelper.putBoolean(mContext, "speechTutorial", true);
                            TapTargetView.showFor(mContext,
                                    TapTarget.forView(btnSpeech, getString(R.string.msg_tutorial_speaking))
                                            .outerCircleColorInt(mContext.color)
                                            .drawShadow(true)
                                            .tintTarget(true)
                                            .cancelable(true)
                                            .textTypeface(BaseActivity.DEFAULT_FONT)
                                            .titleTextSize(14)
                                            .transparentTarget(true)
                                            .targetRadius(60));
                        }
                    }
                }
            }
        }, 600);
    }

    @Override
    public void onDestroy() {
        // Stops any speech still playing when the fragment is destroyed.
        if (textToSpeak != null) textToSpeak.stop();
        super.onDestroy();
    }

    /**
     * Returns the first parenthesised part including its parentheses, for example "(12 34)" from
     * "Call (12 34) now", or an empty string.
     */
    private String getPhoneNumber(String input) {
        Pattern pattern = Pattern.compile("\\(.*?\\)");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Returns {similarity of the kept words to the question, average confidence as a percentage,
     * kept words}. The confidence array must have an entry for each hypothesis.
     */
    private Object[] calculateAnswer(ArrayList<String> voiceResults,
                                     float[] confidence, String question) {
        // "Call (12 34) now" keeps "(12 34)" in number2 and becomes "Call 1234 now", so a spoken
        // number can match as one word.
        String number = getPhoneNumber(question);
        String number2 = number;
        if (!number.isEmpty()) {
            number = number.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "");
            question = question.replaceAll("\\(.*?\\)", "%s");
            question = String.format(question, number);
            Log.d(TAG + "-samp", question + " , " + number);
        }
        // Periods, question marks and commas are removed and the text is lower-cased before any
        // comparison.
        question = question.replaceAll("\\.", "").replaceAll("\\?", "").replaceAll(",", "").toLowerCase();

        Object[] obj = new Object[3];


        double[] similarityRatio = new double[voiceResults.size()];
        // Highest similarity first, so question words are matched against the best hypothesis
        // before the weaker ones.
        PriorityQueue<Object[]> queue = new PriorityQueue<>(voiceResults.size(), new Comparator<Object[]>() {
            @Override
            public int compare(Object[] objects, Object[] t1) {
                double s1 = (double) objects[1];
                double s2 = (double) t1[1];
                return (int) Double.compare(s2, s1);
            }
        });


        for (int i = 0; i < voiceResults.size(); i++) {
            String data = voiceResults.get(i);
            similarityRatio[i] = (float) Utils.getStringSimilarity(data, question);
            // Hypotheses with similarity 10 or below take no part in matching or confidence.
            if (similarityRatio[i] > 10) {
                Object[] pack = new Object[]{data, similarityRatio[i], confidence[i]};
                queue.add(pack);
            }
        }

        String[] splitSample = question.split(" ");
        List<String> list = new ArrayList<>();
        for (String s : splitSample) {
            list.add(s);
        }

        String speakAnswer = question;
        float total = 0;
        int count = 0;
        // Each question word is removed at its first match above 0.80 with a word of a hypothesis,
        // and that hypothesis's confidence is added once per matched word.
        while (!queue.isEmpty()) {
            Object[] o = queue.poll();
            String data = o[0].toString();
            String[] split = data.split(" ");
            for (int i = 0; i < list.size(); ) {
                boolean remove = false;
                for (String st : split) {
                    if (StringSimilarity.similarity(st, list.get(i)) > 0.80) {
                        list.remove(i);
                        total += (float) o[2];
                        count++;
                        remove = true;
                        break;
                    }
                }
                // after a removal the next word has moved into index i
                if (!remove)
                    i++;
            }
        }
        // Every question word that was never matched is removed from the displayed answer.
        // Only whole words are removed, never parts of other words.
        for (String s : list) {
            speakAnswer = speakAnswer.replaceFirst("(?<!\\S)" + Pattern.quote(s) + "(?!\\S)", "");
        }

        // With no match at all, count stays 0 and the confidence rate is 0, which makes the caller
        // use the rate alone.
        float tt = 0;
        if (count != 0)
            tt = total / (float) count;

        obj[1] = (int) (tt * 100);
        // Comparing the question with its kept words gives the rate: all words matched gives the
        // question itself.
        obj[0] = (int) StringSimilarity.getStringSimilarity(question, speakAnswer);
        // Puts the original parenthesised number back in place of its joined digits for display.
        obj[2] = speakAnswer.replaceAll(number, number2);

        return obj;
    }

    /**
     * In answer mode, keeps the answer with the highest similarity; a tie keeps the earlier answer
     * because the comparison is strict.
     */
    public Object[] getSimilarityAndConfidence(ArrayList<String> voiceResults, float[] confidence) {
        Object[] obj;
        if (answers.isEmpty()) {
            obj = calculateAnswer(voiceResults, confidence, unitTest.getText());

        } else {
            obj = new Object[4];
            // Starts below any similarity so the first answer always fills the slots.
            obj[0] = -1;
            for (UnitTest.Answer answer : answers) {
                Object[] tempObject = calculateAnswer(voiceResults, confidence, answer.text);
                if ((int) tempObject[0] > (int) obj[0]) {
                    obj[0] = tempObject[0];
                    obj[1] = tempObject[1];
                    obj[2] = tempObject[2];
                    obj[3] = answer.text;
                }
            }
        }
        return obj;
    }

    /**
     * Raises the slider by 1 per step until it reaches progress; a score of 72 takes 72 steps. A
     * slider already at or above progress is left alone.
     */
    private void progressBarAnim(final int progress) {
        final Handler h = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (slider.getCurrentValue() < progress) {
                    slider.setCurrentValue(slider.getCurrentValue() + 1);
                    // A zero delay still waits for the next turn of the message loop, so the climb
                    // is visible.
                    h.postDelayed(this, 0);
                }
            }
        };
        h.postDelayed(myRunnable, 1);
    }

}
