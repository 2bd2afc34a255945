/*
 * Runs a placement test: on creation it logs an analytics event and fetches a random question set
 * for the current language. It then shows one multiple-choice page per question, followed by a
 * single result page, in a pager whose swiping is turned off. Navigation goes only through
 * nextQuestion, which checks correctCount at the end of each block of seven questions and either
 * raises level or jumps straight to the result page. The progress bar follows the selected page
 * and is hidden on the result page.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.Data.QuizQuestion;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.fragments.MultipleChoiceFragment;
import com.taldetia.college.fragments.PlacementResultFragment;
import com.taldetia.college.libs.SwipingViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementActivity extends BaseActivity {

    private Context context;

    private SwipingViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * Replaced by a fresh list on each successful load; the pager adapter, the page listener and
     * nextQuestion all use its size to locate the result page.
     */
    List<QuizQuestion> questions = new ArrayList<>();
    /**
     * Only read in the page listener; nothing in this class assigns it.
     */
    public int furthestPosition;
    public int level = 1;
    /**
     * Compared with 6 at each block boundary and reset to 0 when a level is passed; nothing in
     * this class increments it.
     */
    public int correctCount;
    private FirebaseAnalytics analytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placement);
        context = this;

        analytics = FirebaseAnalytics.getInstance(context);
        Bundle params= new Bundle();
        analytics.logEvent("placement_open", params);



        setupToolbar();
        bindLoadingPanel();
        bindViews();
        // Questions are requested last because a successful response calls setupPager, which needs
        // the viewPager and progressBar that bindViews looks up.
        loadQuestions();
    }

    private void loadQuestions() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only status 200 is handled inside this callback; any other status leaves the
                // screen unchanged here.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(response.getBody());
                        JSONArray data = json.optJSONArray(ResponseField.question_set.name());
                        // A missing or empty question_set and a body that fails to parse both show
                        // the same error, with a retry button that repeats the whole request.
                        if (data == null || data.length() == 0) {
                            showLoadingError(getString(R.string.str_error_no_data), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadQuestions();
                                }
                            });
                            return;
                        }
                        questions = new ArrayList<>();
                        QuizQuestion question;
                        for (int i = 0; i < data.length(); i++) {
                            question = new QuizQuestion().fromJson(data.optJSONObject(i));
                            questions.add(question);
                        }
                        if (!questions.isEmpty()) {
                            setupPager();
                        }
                    } catch (JSONException e) {
                        showLoadingError(getString(R.string.str_error_no_data), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadQuestions();
                            }
                        });
                    }
                }
            }
        };

        ContentValues values = new ContentValues();
        ApiClient.sendWithPanel(this, String.format(AppConfig.ApiEndpoints.PLACEMENT_RANDOM, language), values, callback, loadingPanel);
    }


    private void setupPager() {
        // The max starts as the question count, so with 20 questions, page 5 shows progress 5 of
        // 20.
        progressBar.setMax(questions.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position < questions.size()) {
                    MultipleChoiceFragment fragment = new MultipleChoiceFragment();
                    Bundle args = new Bundle();
                    args.putString(ParamKey.PlacementQuestion.name(), questions.get(position).getRawJson());
                    args.putInt(ParamKey.Position.name(), position);
                    fragment.setArguments(args);
                    return fragment;
                } else {
                    return new PlacementResultFragment();
                }

            }

            @Override
            public int getCount() {
                // one extra page for the result
                return questions.size() + 1;
            }

        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Index questions.size() is the result page, the extra page the adapter adds.
                if (position == questions.size()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(position);
                }
                // When the selected page is more than one past furthestPosition, the max switches
                // to seven per level, e.g. level 2 gives 14.
                if (furthestPosition < position - 1) {
                    progressBar.setMax(level * 7);
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private void bindViews() {
        viewPager = (SwipingViewPager) findViewById(R.id.viewPager);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Paging is disabled so the user cannot swipe ahead; pages change only through
        // setCurrentItem in nextQuestion.
        viewPager.setPagingEnabled(false);
    }

    public void nextQuestion() {
        int currentItem = viewPager.getCurrentItem();
        // after every 7 questions, fewer than 6 correct answers ends the test
        if (currentItem > 0 && (currentItem + 1) % 7 == 0) {
            if (correctCount < 6) {
                // Failing a block skips every remaining question: with 21 questions, failing at
                // item 6 jumps straight to index 21, the result page.
                viewPager.setCurrentItem(questions.size());
            } else {
                level++;
                correctCount = 0;
                viewPager.setCurrentItem(currentItem + 1);
            }
        } else {
            // Away from block boundaries the pager just advances; after the last question this
            // lands on the result page, e.g. item 9 of 10 questions moves to index 10.
            viewPager.setCurrentItem(currentItem + 1);
        }
    }

}
