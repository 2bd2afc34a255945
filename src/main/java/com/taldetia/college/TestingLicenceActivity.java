/*
 * Hosts a timed certificate test on one screen that switches between a question pager and a single
 * result frame. The integer state drives updateViews: the value 1 shows the pager, the navigation
 * buttons, the timer and the exit link, and any other value hides them and shows the frame.
 * onCreate picks the first screen from intent extras, and the show methods swap the fragment held
 * in the frame. showQuestions rebuilds the pager from the public questions list and starts a
 * countdown of endTime minus startTime, which ends the test by calling showResult.
 */
package com.taldetia.college;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.certificate.CertificateFragment2;
import com.taldetia.college.certificate.EvaluationFragment;
import com.taldetia.college.certificate.FinishCertificateTestFragment;
import com.taldetia.college.certificate.ListeningLicenceTestFragment;
import com.taldetia.college.certificate.MultipleLicenceExerciseFragment;
import com.taldetia.college.certificate.ReadingLicenceFragment;
import com.taldetia.college.certificate.StartingDegreeTestFragment;
import com.taldetia.college.certificate.StartingDegreeTestFragment2;
import com.taldetia.college.libs.SwipingViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TestingLicenceActivity extends BaseActivity {

    /**
     * The code sets 0 in showStep, 1 in setupPager, 2 in showResult, 3 in showCertificate and 4 in
     * showEvaluation; updateViews and onBackPressed only test for 1.
     */
    public int state = 0;/* 1 means questions, 2 means result frame, 3 means certificate */
    public List<PassageSet> questions = new ArrayList<>();
    /**
     * Shown in the header by updateViews; it is not derived from questions here.
     */
    public int questionCount = 0;
    /**
     * startTime and endTime are only used through their difference, as the countdown length in
     * milliseconds in startTimer.
     */
    public long startTime;
    public long endTime;
    /**
     * -1 means no step; showResult only forwards a step to the result fragment when this differs
     * from -1.
     */
    public int step = -1;
    private TestingLicenceActivity activity;
    private TextView timerText;
    private TextView questionCountText;
    private TextView exitText;
    private SwipingViewPager viewPager;
    private View resultFrame;
    private View nextButton;
    private View backButton;
    /**
     * Kept so showResult and onDestroy can cancel it; each startTimer call replaces it with a new
     * timer.
     */
    private CountDownTimer countDownTimer;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set before findViews, which uses it as the Context for colour lookups, and used by the
        // anonymous listeners where this is the listener.
        activity = this;
        setContentView(R.layout.activity_testing_degree);
        // Read before any screen is chosen so that showResult, reached from the certificate branch
        // below, can forward the step.
        if (getIntent() != null && getIntent().hasExtra(ParamKey.step.name())) {

            step = getIntent().getIntExtra(ParamKey.step.name(), -1);
        }
        bindLoadingPanel();
        findViews();
        setupToolbar();
        setupClickListeners();
        // The order decides the first screen: a true certificate flag shows the result with grade
        // and test id, else a step extra opens the step screen, else a test id alone opens the
        // certificate; with none of these extras no fragment is placed.
        if (getIntent() != null && getIntent().hasExtra(ParamKey.certificate.name())
                && getIntent().getBooleanExtra(ParamKey.certificate.name(), false)) {

            showResult(getIntent().getStringExtra(ResponseField.grade.name()),
                    getIntent().getLongExtra(ResponseField.certificate_test_id.name(), 0));
        } else if (getIntent() != null && getIntent().hasExtra(ParamKey.step.name())) {

            showStep(getIntent().getIntExtra(ParamKey.step.name(), 0));
        } else if (getIntent() != null && getIntent().hasExtra(ResponseField.certificate_test_id.name())) {

            showCertificate(getIntent().getLongExtra(ResponseField.certificate_test_id.name(), 0));
        }
    }

    @Override
    protected void setupToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // We check which build version we are using.

            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        }
    }

    private void setupClickListeners() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pager has questions.size() + 1 pages, so the last index equals
                // questions.size(); with 3 questions, from page 2 the test 3 <= 3 passes and moves
                // to page 3, and from page 3 the test 4 <= 3 stops.
                if ((viewPager.getCurrentItem() + 1) <= questions.size()) {

                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops at page 0.
                if ((viewPager.getCurrentItem() - 1) >= 0) {

                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });
        exitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving the test always goes through this confirm dialog; only the positive
                // button closes the activity.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                        .content(R.string.exitCertificateTestWarning)
                        .positiveText(R.string.commons_accept)
                        .negativeText(R.string.commons_cancel)
                        .btnSelector(R.drawable.bg_normal_btn, DialogAction.NEGATIVE)
                        .negativeColor(ContextCompat.getColor(activity, R.color.white))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                finish();
                            }
                        });
                builder.typeface(behdadFont, behdadFont);
                builder.show();

            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each button gets the default tint at the end it cannot move past: back on page
                // 0, next on the closing page at index questions.size().
                if (position == 0) {

                    backButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.colorDefaultButton), PorterDuff.Mode.SRC_ATOP);
                } else {

                    backButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.answer_speak), PorterDuff.Mode.SRC_ATOP);
                }
                if (position == questions.size()) {

                    nextButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.colorDefaultButton), PorterDuff.Mode.SRC_ATOP);
                } else {

                    nextButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.evaluationColor), PorterDuff.Mode.SRC_ATOP);
                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void findViews() {

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // text
        timerText = (TextView) findViewById(R.id.tvTimer);
        questionCountText = (TextView) findViewById(R.id.tvNumberOfQuestions);
        exitText = (TextView) findViewById(R.id.tvExit);
        // other
        viewPager = (SwipingViewPager) findViewById(R.id.viewPager);
        nextButton = findViewById(R.id.btnNext);
        backButton = findViewById(R.id.btnBack);
        resultFrame = findViewById(R.id.frameResult);
        // The starting tints match page 0, with back inactive and next active, because the pager
        // reports no selection for its first page.
        backButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.colorDefaultButton), PorterDuff.Mode.SRC_ATOP);
        nextButton.getBackground().setColorFilter(ContextCompat.getColor(activity, R.color.evaluationColor), PorterDuff.Mode.SRC_ATOP);

    }

    private void updateViews() {

        // 1 is the only question state; every other value shows the result frame and restores the
        // up arrow, so the toolbar offers no way out while answering.
        if (state == 1) {

            nextButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            timerText.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            viewPager.setVisibility(View.VISIBLE);
            resultFrame.setVisibility(View.GONE);
            exitText.setVisibility(View.VISIBLE);
            questionCountText.setVisibility(View.VISIBLE);
            // The numberOfQuestions string must hold a %s placeholder, since the count is passed
            // as a String.
            questionCountText.setText(String.format(getString(R.string.numberOfQuestions), String.valueOf(questionCount)));
        } else {

            nextButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            timerText.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            resultFrame.setVisibility(View.VISIBLE);
            exitText.setVisibility(View.GONE);
            questionCountText.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Puts the step screen for pos in the result frame and keeps pos in step so a later showResult
     * can pass it on; state 0 makes updateViews show the frame.
     */
    public void showStep(int pos) {

        step = pos;
        state = 0;
        nextButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        StartingDegreeTestFragment2 stepFragment = new StartingDegreeTestFragment2();
        Bundle bundle = new Bundle();
        bundle.putInt(ParamKey.step.name(), pos);
        stepFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameResult, stepFragment, stepFragment.getClass().getName())
                .commit();
        updateViews();
    }

    /**
     * Ends the question phase by cancelling the countdown, showing the frame and placing the
     * finish fragment. A non-empty grade sends grade and test id, otherwise a set step is sent,
     * and with neither the fragment gets no arguments. commitAllowingStateLoss is used because the
     * timer can call this after the activity has saved its state, where commit would throw.
     */
    public void showResult(String grade, long certTestId) {

        state = 2;
        if (countDownTimer != null) {

            countDownTimer.cancel();
        }
        updateViews();
        Fragment resultFragment = new FinishCertificateTestFragment();
        if (!CommonUtils.isNullOrEmpty(grade)) {

            Bundle bundle = new Bundle();
            bundle.putString(ResponseField.grade.name(), grade);
            bundle.putLong(ResponseField.certificate_test_id.name(), certTestId);
            resultFragment.setArguments(bundle);
        } else if (step != -1) {

            Bundle bundle = new Bundle();
            bundle.putInt(ParamKey.step.name(), step);
            resultFragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameResult, resultFragment, resultFragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    public void showEvaluation() {

        // 4 is not 1, so updateViews shows the frame holding the evaluation fragment, which gets
        // no arguments.
        state = 4;
        nextButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        EvaluationFragment evaluationFragment = new EvaluationFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameResult, evaluationFragment, evaluationFragment.getClass().getName())
                .commit();
        updateViews();
    }

    public void showCertificate(long certTestId) {

        // Shows the frame and places the certificate fragment with the given test id as its only
        // argument.
        state = 3;
        updateViews();
        Fragment certificateFragment = new CertificateFragment2();
        Bundle bundle = new Bundle();
        bundle.putLong(ResponseField.certificate_test_id.name(), certTestId);
        certificateFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameResult, certificateFragment, certificateFragment.getClass().getName())
                .commit();
    }

    /**
     * Entry into the question phase; questions, questionCount, startTime and endTime must already
     * hold the test, since setupPager reads them at once.
     */
    public void showQuestions() {

        resultFrame.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        setupPager();
    }

    private void setupPager() {

        // The state and views are set and a new countdown is started first. The old pager content
        // is then dropped: the current adapter is notified, child views are removed and the
        // adapter is cleared before a new one is set, so no page from an earlier question set is
        // reused.
        state = 1;
        updateViews();
        startTimer();
        if (viewPager.getAdapter() != null) {

            viewPager.getAdapter().notifyDataSetChanged();
        }
        viewPager.removeAllViews();
        viewPager.setAdapter(null);
        viewPager.setPagingEnabled(true);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {

                // One page per passage set plus a closing page at index questions.size().
                return questions.size() + 1;
            }

            @Override
            public Fragment getItem(int position) {

                if (position == questions.size()) {

                    return new StartingDegreeTestFragment();
                }
                PassageSet passageSet = questions.get(position);
                // The page class is chosen by comparing the passage set's type string with the
                // exercise type names, and each question page gets only its index as the Position
                // argument; an unknown type gets an empty Fragment so the page count still holds.
                if (passageSet.getType().equals(Exercise.ExerciseType.multiplechoice.name())) {

                    MultipleLicenceExerciseFragment fragment = new MultipleLicenceExerciseFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ParamKey.Position.name(), position);
                    fragment.setArguments(bundle);
                    return fragment;
                } else if (passageSet.getType().equals(Exercise.ExerciseType.reading.name())) {

                    ReadingLicenceFragment fragment = new ReadingLicenceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ParamKey.Position.name(), position);
                    fragment.setArguments(bundle);
                    return fragment;
                } else if (passageSet.getType().equals(Exercise.ExerciseType.listening.name())) {

                    ListeningLicenceTestFragment fragment = new ListeningLicenceTestFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt(ParamKey.Position.name(), position);
                    fragment.setArguments(bundle);
                    return fragment;
                } else {

                    return new Fragment();
                }
            }

            @Override
            public int getItemPosition(Object object) {

                // position none: pages are always recreated
                return -2;
            }
        });

    }

    @Override
    protected void onDestroy() {

        // Cancelled first so a pending tick or onFinish cannot touch views or commit a fragment
        // after the activity is gone.
        if (countDownTimer != null) {

            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void startTimer() {

        // Ticks once per second over endTime - startTime milliseconds.
        countDownTimer = new CountDownTimer(endTime - startTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Example: 3725000 ms left gives 3725 s, that is 1 hour, 2 minutes and 5 seconds,
                // shown as 01:02:05; Locale.US keeps Latin digits before the optional Persian
                // conversion.
                long seconds = millisUntilFinished / 1000;
                int hours = (int) (seconds / 3600), mins = (int) (seconds % 3600 / 60), secs =
                        (int) (seconds % 60);
                String txt = String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
                // For the fa language the digits are converted, and the result is then put into
                // the remainTime string.
                if (language.equals("fa")) {

                    txt = CommonUtils.toPersianDigitsString(txt);
                }
                txt = String.format(getString(R.string.remainTime), txt);
                timerText.setText(txt);
            }

            @Override
            public void onFinish() {

                // An empty grade makes showResult fall back to the step, if one is set.
                showResult("", 0);
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onBackPressed() {

        // During questions the back key opens the same exit dialog as the exit link instead of
        // closing the screen.
        if (state == 1) {

            exitText.performClick();
        } else {

            super.onBackPressed();
        }
    }
}
