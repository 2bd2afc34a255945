/*
 * Shows the final tally of an exercise from counters kept on the host ExerciseViewActivity and
 * submits per-question grades to the server. setUserVisibleHint does the work each time the page
 * becomes visible, provided the fragment is attached and its views exist. onCreateView fills in
 * the same numbers and repeats that call when the page is already visible, since the hint can
 * arrive before the views are created. A 200 reply may raise the activity's grade and sets
 * backResult; any other status opens a dialog that either resends the request or passes its values
 * to UrlCache.
 */
package com.taldetia.college.exerciseFragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.UrlCache;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFragment extends Fragment {
    private TextView tvTitle1, tvTitle2, tvTitle3, tvTitle4, tvAllQuestions, tvCorrect, tvWrong, tvNull;
    private ExerciseViewActivity mContext;
    private CardView cardView1, cardView2, cardView3, cardView4;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both checks are needed: a hint that arrives before onAttach or onCreateView is skipped
        // here and replayed from onCreateView. The request is sent again on every switch to
        // visible.
        if (isVisibleToUser && mContext != null && tvAllQuestions != null) {
            // A percentage truncated toward zero: 7 correct of 9 gives 77.77 and then 77. With
            // zero questions the float division gives NaN, which casts to 0, or Infinity, which
            // casts to Integer.MAX_VALUE.
            int result = (int) ((float) mContext.trueAnswers / mContext.allQuestions * 100);
            sendResultToServer(result);

            tvAllQuestions.setText(mContext.allQuestions + "");
            tvCorrect.setText(mContext.trueAnswers + "");
            tvWrong.setText(mContext.falseAnswers + "");
            // Unanswered questions are those counted neither right nor wrong: 10 total with 6
            // right and 3 wrong leaves 1.
            tvNull.setText((mContext.allQuestions - mContext.trueAnswers - mContext.falseAnswers) + "");
            // Hides the activity's indicator and try-again button while the result page is shown.
            if (mContext != null && mContext.tvIndicator != null) {
                mContext.tvIndicator.setVisibility(View.GONE);
                mContext.btnTryAgain.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_result_exercise, container, false);
        tvTitle1 = (TextView) root.findViewById(R.id.tvTitle1);
        tvTitle1.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTitle2 = (TextView) root.findViewById(R.id.tvTitle2);
        tvTitle2.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTitle3 = (TextView) root.findViewById(R.id.tvTitle3);
        tvTitle3.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTitle4 = (TextView) root.findViewById(R.id.tvTitle4);
        tvTitle4.setTypeface(BaseActivity.DEFAULT_FONT);

        cardView1 = (CardView) root.findViewById(R.id.cardView1);
        cardView2 = (CardView) root.findViewById(R.id.cardView2);
        cardView3 = (CardView) root.findViewById(R.id.cardView3);
        cardView4 = (CardView) root.findViewById(R.id.cardView4);

        tvAllQuestions = (TextView) root.findViewById(R.id.tvAllQuestion);
        tvCorrect = (TextView) root.findViewById(R.id.tvTrueQuestion);
        tvWrong = (TextView) root.findViewById(R.id.tvWrongQuestion);
        tvNull = (TextView) root.findViewById(R.id.tvNullQuestion);

        tvAllQuestions.setText(mContext.allQuestions + "");
        tvAllQuestions.setTypeface(BaseActivity.Roboto_Light);
        tvCorrect.setText(mContext.trueAnswers + "");
        tvCorrect.setTypeface(BaseActivity.Roboto_Light);
        tvWrong.setText(mContext.falseAnswers + "");
        tvWrong.setTypeface(BaseActivity.Roboto_Light);
        tvNull.setText((mContext.allQuestions - mContext.trueAnswers - mContext.falseAnswers) + "");
        tvNull.setTypeface(BaseActivity.Roboto_Light);
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }

        return root;
    }

    /**
     * Scales the first two cards from 1.5 to 1.0 about their centers for one second each. The
     * start offsets of 300 and 1300 ms play them one after the other; fillBefore keeps each card
     * enlarged until it starts, and fillAfter keeps its final size.
     */
    public void runAnimation() {
        int ANIMATION_TIME = 1000;

        ScaleAnimation anim1 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setDuration(ANIMATION_TIME);
        anim1.setFillAfter(true);
        anim1.setFillBefore(true);
        anim1.setStartOffset(300);
        cardView1.startAnimation(anim1);

        ScaleAnimation anim2 = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim2.setDuration(ANIMATION_TIME);
        anim2.setFillAfter(true);
        anim2.setFillBefore(true);
        anim2.setStartOffset(1300);
        cardView2.startAnimation(anim2);
    }

    /**
     * The body lists each entry of the activity's answerSet. result is not written into it and is
     * only passed on, so a retry can call this method with the same value.
     */
    public void sendResultToServer(final int result) {
        String url = ProjectInfo.Urls.scoreTest;
        url = String.format(url, mContext.id + "", BaseActivity.selectedLanguage);

        final ContentValues value = new ContentValues();
        // The user's key goes into the same values as the JSON body, under the Authorization name.
        value.put(Keys.Authorization.name(), BaseActivity.userInfo.getKey());

        JSONObject json = new JSONObject();
        JSONArray answers = new JSONArray();
        int index = 0;
        try {
            Set<Map.Entry<Long, Integer>> answersForSend = mContext.answerSet.entrySet();
            for (Map.Entry<Long, Integer> item : answersForSend) {
                JSONObject q = new JSONObject();
                q.put(ServerKeys.question_id.name(), item.getKey());

                int answer = item.getValue();
                // Maps the 1, 0 and -1 codes stored by the question pages to correct, wrong and
                // passed; any other value is also sent as passed.
                if (answer == 1) {
                    q.put(ServerKeys.grade.name(), ServerKeys.correct.name());
                } else if (answer == 0) {
                    q.put(ServerKeys.grade.name(), ServerKeys.wrong.name());
                } else {
                    q.put(ServerKeys.grade.name(), ServerKeys.passed.name());
                }

                // index rises with each entry, so this appends entries in map iteration order.
                answers.put(index++, q);
            }
            json.put(ServerKeys.answers.name(), answers);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        value.put(Keys.json.name(), json.toString());


        PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse res) {
                if (res.getStatus() == 200) {
                    try {
                        JSONObject json = new JSONObject(res.getResult());
                        double grade = json.optDouble(ServerKeys.grade.name());
                        // Keeps the higher of the stored and returned grade, truncated to int:
                        // stored 80 and returned 85.6 gives 85, while returned 70 leaves 80. A
                        // reply that is not JSON leaves both grade and backResult unchanged.
                        if (grade > mContext.grade) {
                            mContext.grade = (int) grade;
                        }

                        mContext.backResult = Activity.RESULT_OK;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (isAdded()) {
                    // Any status other than 200 offers a retry, unless the page is already
                    // detached from its screen.
                    showDialogTryAgain(result, value);
                }
            }
        };

        PostRequest.sendRequest(mContext, url, value, response, true);
    }

    /**
     * Offers a retry or a cancel after a failed submit. Retry calls sendResultToServer again,
     * which rebuilds the body from the current answerSet. Cancel hands the values prepared for the
     * failed request to UrlCache.saveTestScoreUrl with the activity id.
     */
    private void showDialogTryAgain(final int result, final ContentValues value) {
        String tryAgain = getString(R.string.str_tryAgain);
        String cancel = getString(R.string.commons_cancel);
        String message = getString(R.string.msg_error_exercise_grade);
        new MaterialStyledDialog.Builder(mContext)
                .setDescription(message)
                .setPositiveText(tryAgain)
                .setNegativeText(cancel)
                .setHeaderColorInt(mContext.color)
                .setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_warnning))
                .withDialogAnimation(false)
                .withIconAnimation(true)
                .withDarkerOverlay(true)
                .setStyle(Style.HEADER_WITH_ICON)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        sendResultToServer(result);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        UrlCache.saveTestScoreUrl(mContext, value, mContext.id);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
