/*
 * Shows one course session as a screen of learning videos, exercises, review decks and break-time
 * videos, each with a grade badge, and opens the matching player or exercise screen when an item
 * is tapped. onCreate reads the session JSON from the launching intent and binds the views.
 * fetchSession then draws any cached copy at once and later replaces it with the server copy, both
 * through renderSession. Grades returned by child screens in onActivityResult update the Session
 * object, its cache and the badges, and learning-video grades are also posted to the server. When
 * both exercises newly reach 50, the session's next open date is stored and the activity may
 * finish with a result asking the caller to show the next session.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.taldetia.college.Data.Session;
import com.taldetia.college.Data.SkillGrades;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.UrlCache;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionViewActivity extends BaseActivity {

    /**
     * The session being shown. It is replaced wholesale whenever cached or server JSON is parsed.
     * Its counts map holds exercise grades keyed by exercise id, and the tap handlers and
     * onActivityResult read that map.
     */
    private Session session;

    private TextView reviewTitle;
    private TextView subtitle;
    private TextView toolbarTitle;

    private View learningPanel;
    private View reviewPanel;
    private View exercisePanel;

    /**
     * Two exercise slots, three learning slots and three review slots; renderSession binds each
     * one or hides it, directly or through its panel.
     */
    private View exerciseItem1;
    private View exerciseItem2;

    private View learningItem1;
    private View learningItem2;
    private View learningItem3;

    private View reviewItem1;
    private View reviewItem2;
    private View reviewItem3;
    
    private View skillsPanel;
    private CircularProgressBar listeningProgress;
    private CircularProgressBar readingProgress;
    private CircularProgressBar writingProgress;
    private CircularProgressBar speakingProgress;

    /**
     * Clickable break-time containers; their visible labels are the breakTimeText views below.
     */
    private View breakTimePanel1;
    private View breakTimePanel2;
    private TextView breakTimeText1;
    
    private TextView breakTimeText2;
    private TextView writingTitle;

    private TextView listeningTitle;
    private TextView readingTitle;
    private TextView speakingTitle;

    private ProgressBar learningPercent;
    private ProgressBar exercisePercent;

    Context context;

    /**
     * Passed to both review screens; nothing in this class sets it to anything but false.
     */
    private boolean autoPlay = false;
    /**
     * Unit title from the launching intent, shown in the toolbar and used as the prefix of every
     * video's unit_title extra.
     */
    private String title;
    /**
     * Fallback subtitles indexed by sessionPosition, used when the session JSON has no title of
     * its own.
     */
    private String[] sessionTitles;

    /**
     * Stays -1 only when the intent lacks a session extra, and in that case onCreate stops before
     * anything reads it.
     */
    private int sessionPosition = -1;
    /**
     * Handed to setResult in finish; it becomes RESULT_OK once both exercises pass.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * Set only by the pass dialog's positive button, to carry ShowNextSession back to the caller.
     */
    Intent resultIntent = null;

    /**
     * When true the pass dialog is skipped, but the open date and RESULT_OK are still recorded.
     */
    private boolean endSession = false;

    @Override
    public void finish() {

        // Whenever the activity finishes, the stored resultCode reaches the caller, together with
        // resultIntent if the pass dialog built one.
        if (resultIntent == null)
            setResult(resultCode);
        else
            setResult(resultCode, resultIntent);
        super.finish();
    }

    /**
     * Each item tap logs one parameterless event: learning_select, exercise_select, review_select
     * or break_time_select.
     */
    private FirebaseAnalytics analytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_view);

        // Must be assigned before setupToolbar, which passes it to ContextCompat.getColor for the
        // status bar.
        context = this;
        analytics = FirebaseAnalytics.getInstance(context);

        // Order matters here. bindViews looks inside the toolbar, so setupToolbar must run first.
        // loadTitle needs title from readExtras and fills sessionTitles, which fetchSession then
        // reads.
        setupToolbar();
        bindLoadingPanel();
        readExtras();
        // A missing or unparsable session extra leaves session null. Returning here skips view
        // binding and the fetch, so no later step dereferences it.
        if (session == null)
            return;

        bindViews();
        loadTitle();
        fetchSession();
        // Sets the DayDiscountInSession preference to true whenever a valid session reached this
        // point.
        PreferenceHelper.setBoolean(context, "DayDiscountInSession", true);
    }

    @Override
    protected void setupToolbar() {
        // Installs this layout's toolbar and hides its built-in title, because bindViews writes
        // into the toolbar's own tvTitle and tvSubTitle views.
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null)
            setSupportActionBar(this.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On API 21 and above, the translucent-status flag is cleared and the status bar is
        // painted colorPrimaryDark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

    private void readExtras() {

        // The session arrives as a JSON string under the session key. A parse error is only
        // printed and leaves session null for onCreate to check.
        Bundle extras = getIntent().getExtras();
        // Without a session extra nothing else is read, so sessionPosition keeps its -1.
        if (extras == null || !extras.containsKey(ResponseField.session.name()))
            return;
        try {
            JSONObject jsonObject = new JSONObject(extras.getString(ResponseField.session.name()));

            session = new Session().parseJson(jsonObject, 0, 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read even when parsing failed. Bundle.getInt gives 0 for a missing position, and a
        // missing title comes back null.
        sessionPosition = extras.getInt(ParamKey.Position.name());
        title = extras.getString(ParamKey.Title.name());

        // EndSession is optional and stays false when absent.
        if (extras.containsKey(ParamKey.EndSession.name()))
            endSession = extras.getBoolean(ParamKey.EndSession.name());
    }

    private void bindViews() {

        // Every text view gets the behdadFont typeface. The title and subtitle live inside the
        // toolbar rather than the content layout.
        toolbarTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        toolbarTitle.setTypeface(behdadFont);

        subtitle = (TextView) toolbar.findViewById(R.id.tvSubTitle);
        subtitle.setTypeface(behdadFont);

        reviewTitle = (TextView) findViewById(R.id.tvReview);
        reviewTitle.setTypeface(behdadFont);

        learningPanel = findViewById(R.id.panelLearning);
        reviewPanel = findViewById(R.id.panelReview);
        exercisePanel = findViewById(R.id.panelExercise);

        exerciseItem1 = findViewById(R.id.panelItemExercise1);
        exerciseItem2 = findViewById(R.id.panelItemExercise2);

        learningItem1 = findViewById(R.id.panelItemLearning1);
        learningItem2 = findViewById(R.id.panelItemLearning2);
        learningItem3 = findViewById(R.id.panelItemLearning3);

        reviewItem1 = findViewById(R.id.panelItemReview1);
        reviewItem2 = findViewById(R.id.panelItemReview2);
        reviewItem3 = findViewById(R.id.panelItemReview3);

        skillsPanel = findViewById(R.id.panelSkills);
        listeningProgress = (CircularProgressBar) findViewById(R.id.progressListening);
        readingProgress = (CircularProgressBar) findViewById(R.id.progressReading);
        writingProgress = (CircularProgressBar) findViewById(R.id.progressWriting);
        speakingProgress = (CircularProgressBar) findViewById(R.id.progressSpeaking);

        breakTimePanel1 = findViewById(R.id.panelBreakTime);
        breakTimePanel2 = findViewById(R.id.panelBreakTime2);

        breakTimeText1 = (TextView)findViewById(R.id.tvBreakTime);
        breakTimeText1.setTypeface(behdadFont);
        breakTimeText2 = (TextView)findViewById(R.id.tvBreakTime2);
        breakTimeText2.setTypeface(behdadFont);

        writingTitle = (TextView)findViewById(R.id.tvWritingTitle);
        writingTitle.setTypeface(behdadFont);

        listeningTitle = (TextView)findViewById(R.id.tvListeningTitle);
        listeningTitle.setTypeface(behdadFont);

        readingTitle = (TextView)findViewById(R.id.tvReadingTitle);
        readingTitle.setTypeface(behdadFont);
        speakingTitle = (TextView)findViewById(R.id.tvSpeakingTitle);
        speakingTitle.setTypeface(behdadFont);

        learningPercent = (ProgressBar) findViewById(R.id.pbLearningPercent);
        exercisePercent = (ProgressBar) findViewById(R.id.pbExercisePercent);
    }

    private void renderSession() {

        // Only type "normal" gets the learning-video section; any other type, such as "review",
        // shows the four skill rings instead.
        if (session.getType().equals("normal")) {

            int color = ContextCompat.getColor(context, R.color.session_learning_color);

            int percent = 0;
            int cnt = 0;
            int grade = 0;
            String labelTeacher = getString(R.string.str_teach_teacher);

            // A second teacher video takes learningItem2, and the first item is then relabeled
            // "teacher 1". cnt adds one to the divisor for the average below.
            if (!session.getLearningVideo2().isEmpty()) {
                cnt++;

                grade = session.getLearningVideo2Grade();
                percent += grade;

                // learningItem2 is bound before learningItem1 because whether it exists decides
                // the first item's label.
                bindItem(learningItem2, color, grade, labelTeacher + " 2", R.drawable.ic_session_learning, ParamKey.Learning.name());
                labelTeacher += " 1";
            }
            else
                learningItem2.setVisibility(View.GONE);

            grade = session.getLearningVideoGrade();
            bindItem(learningItem1, color, grade, labelTeacher, R.drawable.ic_session_learning, ParamKey.Learning.name());
            percent += grade;

            grade = session.getConversationVideoGrade();
            bindItem(learningItem3, color, grade, getString(R.string.str_conversation), R.drawable.ic_session_learning_conversation, ParamKey.Learning.name());

            percent += grade;

            // Integer average over two or three videos. Example: video 1 at 80, video 2 at 60 and
            // conversation at 40 give 180 / 3 = 60; with no second video, 80 and 40 give 120 / 2 =
            // 60.
            percent = percent / (2 + cnt);
            learningPercent.setProgress(percent);

            learningItem1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLearningVideo1();
                    Bundle params = new Bundle();
                    analytics.logEvent("learning_select", params);
                }
            });

            learningItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLearningVideo2();
                    Bundle params = new Bundle();
                    analytics.logEvent("learning_select", params);
                }
            });

            learningItem3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConversationVideo();
                    Bundle params = new Bundle();
                    analytics.logEvent("learning_select", params);
                }
            });

        }
        else {

            // Non-normal sessions hide the learning panel and show ring charts filled from the
            // test's listening, reading, speaking and writing grades.
            learningPanel.setVisibility(View.GONE);
            skillsPanel.setVisibility(View.VISIBLE);

            SkillGrades grades = session.getTestSkillGrades();

            listeningProgress.setProgress(grades.getListening());
            readingProgress.setProgress(grades.getReading());
            speakingProgress.setProgress(grades.getSpeaking());
            writingProgress.setProgress(grades.getWriting());

        }

        // A fresh counter for review slots; the learning cnt above was scoped to its own branch.
        int cnt = 0;
        // Only the first two exercises are shown. With a null array or fewer than two entries the
        // whole exercise panel is hidden and counts is not rebuilt.
        if (session.getExercises() == null || session.getExercises().length() <= 1) {

            exercisePanel.setVisibility(View.GONE);
        }
        else {

            // Rebuilt on every render, so a server copy overwrites grades that came from the
            // cached copy.
            session.counts = new java.util.HashMap<Long, Integer>();

            int color = ContextCompat.getColor(context, R.color.session_exercise_color);

            int percent = 0;

            JSONObject jsonObject;

            // Slots follow array order: entry 0 fills exerciseItem1 and entry 1 fills
            // exerciseItem2.
            jsonObject = session.getExercises().optJSONObject(0);
            session.counts.put(jsonObject.optLong(ResponseField.id.name()), jsonObject.optInt(ResponseField.grade.name()));
            percent += session.counts.get(jsonObject.optLong(ResponseField.id.name()));

            bindItem(exerciseItem1, color, jsonObject.optInt(ResponseField.grade.name()), getString(R.string.str_test_review1)
                    , R.drawable.ic_session_exercise, ParamKey.Test.name());

            jsonObject = session.getExercises().optJSONObject(1);
            session.counts.put(jsonObject.optLong(ResponseField.id.name()), jsonObject.optInt(ResponseField.grade.name()));
            percent += session.counts.get(jsonObject.optLong(ResponseField.id.name()));

            bindItem(exerciseItem2, color, jsonObject.optInt(ResponseField.grade.name()), getString(R.string.str_test_review2)
                    , R.drawable.ic_session_exercise, ParamKey.Test.name());

            // Plain integer average of the two grades; for example, 70 and 45 give 115 / 2 = 57.
            percent = percent / 2;
            exercisePercent.setProgress(percent);

            exerciseItem1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openExercise(session.getExerciseId(0));
                    Bundle params = new Bundle();
                    analytics.logEvent("exercise_select", params);
                }
            });

            exerciseItem2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExercise(session.getExerciseId(1));
                    Bundle params = new Bundle();
                    analytics.logEvent("exercise_select", params);
                }
            });
        }

        // Review entries fill slots in order. Flashcards take reviewItem1 when present, grammar
        // takes the next free slot, and cnt counts the slots used.
        View item = reviewItem1;
        int color = ContextCompat.getColor(context, R.color.session_review_color);
        if (session.hasFlashcards()) {

            // -2 makes bindItem draw an empty gray circle instead of a grade.
            bindItem(item, color, -2
                    , getString(R.string.str_flashcard_review), R.drawable.ic_session_review, ParamKey.Review.name());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFlashcardReview();
                    Bundle params = new Bundle();
                    analytics.logEvent("review_select", params);
                }
            });

            item = reviewItem2;
            cnt++;
        }

        // With no word flashcards, item is still reviewItem1, so grammar review moves up into the
        // first slot.
        if (session.hasGrammarFlashcards()) {

            bindItem(item, color, -2
                    , getString(R.string.str_grammar_review), R.drawable.ic_session_review, ParamKey.Review.name());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGrammarReview();
                    Bundle params = new Bundle();
                    analytics.logEvent("review_select", params);
                }
            });

            if (cnt > 0)
                item = reviewItem3;
            cnt++;
        }

        // Each break-time panel is shown only when its native video URL is non-null and non-empty.
        if (session.getNativeVideo() == null || CommonUtils.isNullOrEmpty(session.getNativeVideo()))
            breakTimePanel1.setVisibility(View.GONE);
        else {
            breakTimePanel1.setVisibility(View.VISIBLE);

            breakTimePanel1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    openBreakTime1();
                    Bundle params = new Bundle();
                    analytics.logEvent("break_time_select", params);
                }
            });
        }

        if (session.getNativeVideo2() == null || CommonUtils.isNullOrEmpty(session.getNativeVideo2()))
            breakTimePanel2.setVisibility(View.GONE);
        else {
            breakTimePanel2.setVisibility(View.VISIBLE);

            breakTimePanel2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    openBreakTime2();
                    Bundle params = new Bundle();
                    analytics.logEvent("break_time_select", params);
                }
            });

            // Both break-time labels are written only here, when a second break video exists. With
            // only the first video, breakTimeText1 keeps its layout text.
            String breakTime = getString(R.string.str_break_time);

            String no = "1";
            // For the Persian locale the number is shown in Persian digits.
            if (language.equals("fa")) {
                no = CommonUtils.toPersianDigitsString(no);
            }
            breakTimeText1.setText(breakTime + " " + no);

            no = "2";
            if (language.equals("fa")) {
                no = CommonUtils.toPersianDigitsString(no);
            }
            breakTimeText2.setText(breakTime + " " + no);
        }

        // With one review item, slot 2 becomes INVISIBLE rather than GONE so it still takes up
        // space, and slot 3 is removed. With no items the whole review panel goes.
        if (cnt == 1) {

            reviewItem2.setVisibility(View.INVISIBLE);
            reviewItem3.setVisibility(View.GONE);
        }
        else if (cnt == 2)
            reviewItem3.setVisibility(View.GONE);
        else if (cnt == 0)
            reviewPanel.setVisibility(View.GONE);
    }

    /**
     * Fills a session item's icon, title and status badge from grade. 1 to 49 shows a progress
     * ring at that value with a gray badge. 50 and above hides the ring and shows the pass icon
     * tinted with the section color. -1 shows a gray badge, and -2 a padded gray circle used for
     * review items. 0 or any other value hides the ring and shows a gray badge.
     */
    private void bindItem(View itemView, int color, int grade, String text, int icon, String compareKey) {

        // Title digits are converted so labels such as "teacher 2" match a Persian locale.
        if (language.equals("fa")) {
            text = CommonUtils.toPersianDigitsString(text);
        }

        AppCompatImageView itemIcon = (AppCompatImageView) itemView.findViewById(R.id.ivIcon);
        AppCompatImageView status = (AppCompatImageView) itemView.findViewById(R.id.ivStatus);
        TextView titleText = (TextView) itemView.findViewById(R.id.tvTitle);
        titleText.setTypeface(behdadFont);

        CircularProgressBar progress = (CircularProgressBar) itemView.findViewById(R.id.progress);
        View lineView = itemView.findViewById(R.id.line);
        View panel = itemView.findViewById(R.id.panelItemSession);

        // 2dp converted to pixels, used only as the padding of the -2 circle badge.
        int padding = CommonUtils.dpToPx(context, 2);
        if (grade > 0 && grade < 50) {

            progress.setVisibility(View.VISIBLE);
            progress.setProgress(grade);
            status.setVisibility(View.VISIBLE);
            status.setColorFilter(ContextCompat.getColor(context, R.color.light_gray_bg), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else if(grade >= 50) {

            progress.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setImageResource(R.drawable.ic_session_pass);
            status.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else if (grade == -1 ) {

            status.setVisibility(View.VISIBLE);

            status.setColorFilter(ContextCompat.getColor(context, R.color.light_gray_bg), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else if (grade == -2) {

            status.setVisibility(View.VISIBLE);
            status.setImageResource(R.drawable.bg_circle);
            status.setPadding(padding, padding, padding, padding);
            status.setColorFilter(ContextCompat.getColor(context, R.color.light_gray_bg), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
        else {
            progress.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            status.setColorFilter(ContextCompat.getColor(context, R.color.light_gray_bg), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        titleText.setTextColor(color);
        itemIcon.setImageResource(icon);

        titleText.setText(text);
        // setSelected(true) is what lets a TextView with marquee ellipsizing scroll its text.
        titleText.setSelected(true);
    }
    
    private void loadTitle() {
        
        // Loads the fallback subtitles that fetchSession indexes by sessionPosition. This must
        // happen before fetchSession runs.
        sessionTitles = getResources().getStringArray(R.array.session_list_title);

        if (language.equals("fa")) {
            title = CommonUtils.toPersianDigitsString(title);
        }

        toolbarTitle.setText(title);
    }

    /**
     * Get Session Data from server
     */
    private void fetchSession() {

        // Cached JSON is rendered right away so the screen fills before the network answers. A
        // corrupt cache entry is skipped silently and only the server copy is drawn.
        String cached = Cache.getSession(context, session.getId());

        if (!CommonUtils.isNullOrEmpty(cached)) {

            try {
                session = new Session().parseJson(new JSONObject(cached), 0, 0);

                String sessionTitle = session.getTitle();
                // The subtitle falls back to the array entry for this position when the JSON title
                // is null or empty and the position is below the array length.
                if ((sessionTitle == null || sessionTitle.isEmpty()) && sessionPosition < sessionTitles.length)
                    sessionTitle = sessionTitles[sessionPosition];
                subtitle.setText(sessionTitle);

                renderSession();

            } catch (JSONException e) {
            }
        }

        // Only a 200 response whose session object carries an id replaces the session. Its raw
        // JSON is cached under the session id before the screen is re-rendered.
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    if (response.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(response.getBody());

                        JSONObject session_json = json.optJSONObject(ResponseField.session.name());

                        if (session_json != null && session_json.has(ResponseField.id.name())) {
                            session = new Session().parseJson(session_json, 0, 0);

                            String sessionTitle = session.getTitle();
                            if ((sessionTitle == null || sessionTitle.isEmpty()) && sessionPosition < sessionTitles.length)
                                sessionTitle = sessionTitles[sessionPosition];

                            subtitle.setText(sessionTitle);

                            Cache.putSession(context, session.getId(), session_json.toString());
                            renderSession();
                        }
                    }
                    else if (!CommonUtils.isNullOrEmpty(cached))
                        loadingPanel.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The URL template is filled with the session id and the UI language.
        String finalUrl = String.format(AppConfig.ApiEndpoints.SESSIONS, session.getId(), language);

        ContentValues params = new ContentValues();

        params.put(ParamKey.Authorization.name(), userProfile.getKey());

        // The loading panel is handed to sendWithPanel. On a non-200 reply the callback hides it
        // itself when cached data was already drawn.
        ApiClient.sendWithPanel(this, finalUrl, params, callback, loadingPanel);
    }

    private void openFlashcardReview(){
        // Request code 100 is shared by both review screens, and onActivityResult has no branch
        // for it.
        Intent intent = new Intent(context, ReviewViewActivity.class);
        intent.putExtra(ParamKey.AutoPlay.name(), autoPlay);

        intent.putExtra(ResponseField.flashcard_set.name(), session.getFlashcardSet());

        startActivityForResult(intent, 100);
    }

    private void openGrammarReview(){

        Intent intent = new Intent(context, GrammarFlashCardActivity.class);
        intent.putExtra(ParamKey.AutoPlay.name(), autoPlay);

        intent.putExtra(ResponseField.grammarflashcard_set.name(), session.getGrammarFlashcardSet());

        startActivityForResult(intent , 100);
    }

    private void openExercise(long exerciseId) {

        // Autoplay is on only when opening the first exercise while the second one's recorded
        // grade is below 50. Any other case, or a missing grade, opens without autoplay. Results
        // come back under request code 101.
        Intent intent = new Intent(context, ExerciseViewActivity.class);
        Integer secondGrade = session.counts.get(session.getExerciseId(1));
        if (exerciseId == session.getExerciseId(0) && secondGrade != null && secondGrade < 50)
            intent.putExtra(ParamKey.AutoPlay.name(), true);
        else
            intent.putExtra(ParamKey.AutoPlay.name(), false);
        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.id.name(), exerciseId);

        startActivityForResult(intent, 101);
    }

    private void openLearningVideo1() {

        // Autoplay is on while a later learning step is below 50: the second teacher video if
        // there is one, or the conversation video. For example, video 2 at 80 with conversation at
        // 40 still autoplays. Results return under 102.
        Intent intent = new Intent(context, VideoPlayerActivity.class);

        boolean hasLearningVideo2 = !session.getLearningVideo2().isEmpty();

        if ((hasLearningVideo2 && session.getLearningVideo2Grade() < 50) || session.getConversationVideoGrade() < 50)
            intent.putExtra(ParamKey.AutoPlay.name(), true);
        else
            intent.putExtra(ParamKey.AutoPlay.name(), false);

        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.grade.name(), session.getLearningVideoGrade());
        intent.putExtra(ResponseField.video_url.name(), session.getLearningVideo());
        intent.putExtra(ResponseField.session_json.name(), session.getRawJson());
        intent.putExtra(ResponseField.session_position.name(), sessionPosition);

        // unit_title is built as "<unit title>: <session title>-<teacher label>".
        intent.putExtra(ResponseField.unit_title.name(), title + ": " + session.getTitle() + "-" + getString(R.string.str_teach_teacher));

        startActivityForResult(intent, 102);
    }

    private void openLearningVideo2() {

        Intent intent = new Intent(context, VideoPlayerActivity.class);

        // Autoplay depends only on the conversation grade being below 50. Results return under
        // 122, so onActivityResult can tell them apart from the first teacher video.
        if (session.getConversationVideoGrade() < 50)
            intent.putExtra(ParamKey.AutoPlay.name(), true);
        else
            intent.putExtra(ParamKey.AutoPlay.name(), false);

        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.grade.name(), session.getLearningVideo2Grade());
        intent.putExtra(ResponseField.video_url.name(), session.getLearningVideo2());
        intent.putExtra(ResponseField.session_json.name(), session.getRawJson());
        intent.putExtra(ResponseField.session_position.name(), sessionPosition);

       intent.putExtra(ResponseField.unit_title.name(), title + ": " + session.getTitle() + "-" + getString(R.string.str_teach_teacher) + " 2");

        startActivityForResult(intent, 122);
    }

    private void openConversationVideo() {

        Intent intent = new Intent(context, VideoPlayerActivity.class);

        // Autoplay follows the first exercise's grade in counts, and a missing entry means no
        // autoplay. Results return under 103.
        Integer firstGrade = session.counts.get(session.getExerciseId(0));
        if (firstGrade != null && firstGrade < 50)
            intent.putExtra(ParamKey.AutoPlay.name(), true);
        else
            intent.putExtra(ParamKey.AutoPlay.name(), false);

        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.video_url.name(), session.getConversationVideo());
        intent.putExtra(ResponseField.grade.name(), session.getConversationVideoGrade());
        intent.putExtra(ResponseField.session_json.name(), session.getRawJson());
        intent.putExtra(ResponseField.session_position.name(), sessionPosition);

        intent.putExtra(ResponseField.unit_title.name(), title + ": " + session.getTitle() + "-" + getString(R.string.str_conversation));

        startActivityForResult(intent, 103);
    }

    private void openBreakTime1() {

        // Break-time videos never autoplay and pass no grade. Both use request code 104, which
        // onActivityResult does not handle.
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(ResponseField.video_url.name(), session.getNativeVideo());
        intent.putExtra(ParamKey.AutoPlay.name(), false);
        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.session_json.name(), session.getRawJson());
        intent.putExtra(ResponseField.session_position.name(), sessionPosition);

        intent.putExtra(ResponseField.unit_title.name(), title + ": " + session.getTitle() + "-" + getString(R.string.college_plus));

        startActivityForResult(intent, 104);
    }

    private void openBreakTime2() {

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(ResponseField.video_url.name(), session.getNativeVideo2());
        intent.putExtra(ParamKey.AutoPlay.name(), false);
        intent.putExtra(ResponseField.session_id.name(), session.getId());
        intent.putExtra(ResponseField.session_json.name(), session.getRawJson());
        intent.putExtra(ResponseField.session_position.name(), sessionPosition);

        intent.putExtra(ResponseField.unit_title.name(), title + ": " + session.getTitle() + "-" + getString(R.string.college_plus));

        startActivityForResult(intent, 104);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code: 101 exercise, 102 first teacher video, 122 second teacher
        // video, 103 conversation video. Each branch needs RESULT_OK, a non-null intent and a
        // grade extra.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101 && resultCode == RESULT_OK && data != null && data.hasExtra(ResponseField.grade.name())) {

            int grade = data.getIntExtra(ResponseField.grade.name(), 0);
            long gradeId = data.getLongExtra(ResponseField.id.name(), 0);
            boolean isNext = data.getBooleanExtra(ResponseField.next.name(), false);

            // Review-type sessions are fetched again after every exercise result, which also
            // re-renders from cache first.
            if (session.getType().equals("review"))
                fetchSession();

            // Only a higher grade for an exercise already present in counts is recorded. Equal or
            // lower grades, id 0 and unknown ids leave counts, cache and badges unchanged.
            if (gradeId > 0
                    && session.counts.containsKey(gradeId)
                    && session.counts.get(gradeId) < grade) {

                int previousGrade = session.counts.get(gradeId);
                session.counts.put(gradeId, grade);

                // The updated session is written back through the session cache right after counts
                // changes.
                Cache.getSessionCache().cacheItem(context, session);

                JSONObject jsonObject;

                int color = ContextCompat.getColor(context, R.color.session_exercise_color);

                // The improved exercise counts as newly passed only if its grade before this
                // attempt was below 50. If it had already passed before this attempt, pass is
                // cleared, so the pass dialog and next-day open date are only triggered the first
                // time both exercises reach 50.
                boolean pass = true;

                jsonObject = session.getExercises().optJSONObject(0);
                if (jsonObject.optInt(ResponseField.id.name()) == gradeId) {
                    bindItem(exerciseItem1, color, grade, getString(R.string.str_test_review1)
                            , R.drawable.ic_session_exercise, ParamKey.Test.name());
                    // already passed before this attempt
                    if (previousGrade >= 50 && session.counts.get(gradeId) >= 50)
                        pass = false;
                }
                // This line also requires the first exercise's current grade to be at least 50.
                pass = pass && session.counts.get(jsonObject.optLong(ResponseField.id.name())) >= 50;

                jsonObject = session.getExercises().optJSONObject(1);
                if (jsonObject.optInt(ResponseField.id.name()) == gradeId) {
                    bindItem(exerciseItem2, color, grade, getString(R.string.str_test_review2)
                            , R.drawable.ic_session_exercise, ParamKey.Test.name());
                    if (previousGrade >= 50 && session.counts.get(gradeId) >= 50)
                        pass = false;
                }

                // Both exercises must now be at 50 or more. Example: with the first at 70, raising
                // the second from 30 to 60 passes. Raising it from 55 to 80 does not, because it
                // had passed already.
                pass = pass && (session.counts.get(jsonObject.optLong(ResponseField.id.name())) >= 50);

                if (pass) {

                    this.resultCode = RESULT_OK;
                    // The open date is midnight at the start of tomorrow on the device clock,
                    // stored per session id.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    Session.setSessionOpenDate(context, session.getId(), calendar.getTimeInMillis());

                    if (!endSession) {

                        // The positive button is relabeled "next session" by the later
                        // positiveText call. It sets ShowNextSession and finishes with RESULT_OK.
                        // The "continue this session" negative button has no callback attached.
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                .content(R.string.str_msg_pass_session)
                                .positiveText(R.string.commons_accept)
                                .typeface(behdadFont, behdadFont)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction action) {
                                        resultIntent = new Intent();
                                        resultIntent.putExtra(ParamKey.ShowNextSession.name(), true);
                                        SessionViewActivity.this.resultCode = RESULT_OK;
                                        finish();
                                    }
                                });

                        builder.negativeText(R.string.str_continue_this_session);
                        builder.positiveText(R.string.str_next_session);
                        // For Persian the title is aligned to START.
                        if (language.equals("fa"))
                            builder.titleGravity(GravityEnum.START);

                        builder.show();
                    }
                }
            }

            // The next flag opens the second exercise whichever exercise produced this result.
            if (isNext) {
                openExercise(session.getExerciseId(1));
            }

            // The exercise bar is recomputed from counts on every exercise result, improved or
            // not, as the integer mean of all stored grades.
            int percent = 0;

            Iterator<HashMap.Entry<Long, Integer>> it = session.counts.entrySet().iterator();

            while (it.hasNext()) {
                HashMap.Entry<Long, Integer> pair = it.next();

                percent += pair.getValue();
            }

            percent = percent / session.counts.size();
            exercisePercent.setProgress(percent);
        }

        if (requestCode == 102 && resultCode == RESULT_OK && data != null && data.hasExtra(ResponseField.grade.name())) {

            applyLanguage();

            int grade = data.getIntExtra(ResponseField.grade.name(), 0);
            long gradeId = data.getLongExtra(ResponseField.video_id.name(), 0);
            boolean isNext = data.getBooleanExtra(ResponseField.next.name(), false);

            // Video grades are stored as returned, even when lower than before, unlike exercise
            // grades.
            session.setLearningVideoGrade(grade);

            Cache.getSessionCache().cacheItem(context, session);

            int color = ContextCompat.getColor(context, R.color.session_learning_color);

            // The label gets " 1" only when a second teacher video exists, matching renderSession.
            bindItem(learningItem1, color, session.getLearningVideoGrade(), getString(R.string.str_teach_teacher)
                    + (session.getLearningVideo2().isEmpty() ? "" : " 1"), R.drawable.ic_session_learning, ParamKey.Learning.name());
            // The new grade is also sent to the server together with the video id the player
            // returned.
            postVideoGrade(grade, gradeId, "LearningVideo");

            // next chains to the second teacher video if there is one, otherwise to the
            // conversation video.
            if (isNext) {
                if (!session.getLearningVideo2().isEmpty())
                    openLearningVideo2();
                else
                    openConversationVideo();
            }

            updateLearningProgress();
        }

        if (requestCode == 122 && resultCode == RESULT_OK && data != null && data.hasExtra(ResponseField.grade.name())) {

            applyLanguage();

            int grade = data.getIntExtra(ResponseField.grade.name(), 0);
            long gradeId = data.getLongExtra(ResponseField.video_id.name(), 0);
            boolean isNext = data.getBooleanExtra(ResponseField.next.name(), false);

            session.setLearningVideo2Grade(grade);

            Cache.getSessionCache().cacheItem(context, session);

            int color = ContextCompat.getColor(context, R.color.session_learning_color);

            bindItem(learningItem2, color, session.getLearningVideo2Grade(), getString(R.string.str_teach_teacher) + " 2"
                    , R.drawable.ic_session_learning, ParamKey.Learning.name());
            postVideoGrade(grade, gradeId, "LearningVideo");

            // next chains from the second teacher video to the conversation video.
            if (isNext) {
                openConversationVideo();
            }

            updateLearningProgress();
        }

        if (requestCode == 103 && resultCode == RESULT_OK && data != null && data.hasExtra(ResponseField.grade.name())) {

            applyLanguage();

            int grade = data.getIntExtra(ResponseField.grade.name(), 0);
            long gradeId = data.getLongExtra(ResponseField.video_id.name(), 0);
            boolean isNext = data.getBooleanExtra(ResponseField.next.name(), false);

            session.setConversationVideoGrade(grade);

            Cache.getSessionCache().cacheItem(context, session);

            int color = ContextCompat.getColor(context, R.color.session_learning_color);

            bindItem(learningItem3, color, session.getConversationVideoGrade(), getString(R.string.str_conversation)
                    , R.drawable.ic_session_learning_conversation, ParamKey.Learning.name());
            postVideoGrade(grade, gradeId, "ConversationVideo");

            // next chains from the conversation video to the first exercise.
            if (isNext) {
               openExercise(session.getExerciseId(0));
            }

            updateLearningProgress();
        }
    }

    /**
     * Recomputes the learning bar with the same formula as renderSession: divide by 3 when a
     * second teacher video exists, otherwise by 2. Example: 90 and 50 with no second video give
     * 140 / 2 = 70.
     */
    private void updateLearningProgress() {

        int percent = session.getLearningVideoGrade();
        int cnt = 2;
        if (!session.getLearningVideo2().isEmpty()) {
            percent += session.getLearningVideo2Grade();
            cnt = 3;
        }

        int grade = session.getConversationVideoGrade();

        percent += grade;
        percent = percent / cnt;
        learningPercent.setProgress(percent);
    }

    /**
     * Sends the grade of a watched video of this session to the server
     */
    private void postVideoGrade(final int grade , final long id1, final String videoType) {

        // The endpoint is formatted with the language only; the session id, grade and video id go
        // in the values.
        String finalUrl = String.format(AppConfig.ApiEndpoints.PROGRESS_VIDEO, language);

        final ContentValues values = new ContentValues();

        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        values.put(ResponseField.session_id.name(), Long.valueOf(session.getId()));
        values.put(ResponseField.video_grade.name(), Integer.valueOf(grade));
        values.put(ResponseField.video_id.name(), id1);

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                // On any non-200 reply the same values are handed to UrlCache.cacheUrl; a 200
                // needs no further action.
                if (response.getStatusCode() != 200)
                    UrlCache.cacheUrl(context, values);
            }
        };
        // Unlike fetchSession, no loading panel is passed for this request.
        ApiClient.sendInBackground(context, finalUrl, values, callback);
    }
}
