/*
 * Shows the end-of-exercise summary and reports each question's outcome to the server. The host
 * ExerciseViewActivity holds the shared counters (totalScore, answeredCount, wrongCount), the
 * answerStates map and the grade, which the question pages fill in. This page reads them each time
 * it becomes visible, fills the four count views and calls submitResult. submitResult turns
 * answerStates into a JSON body and sends it; a 200 reply raises the activity's grade and may show
 * the server's message in a dialog. Any other status, while the page is still added, opens a
 * dialog that either resubmits or hands the prepared request values to UrlCache.
 */
package com.taldetia.college.exercise;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.UrlCache;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseResultFragment extends Fragment {

    /**
     * Host activity, captured in onAttach; the cast means this page can only be attached to an
     * ExerciseViewActivity.
     */
    private ExerciseViewActivity activity;
    private TextView trueQuestionsView, wrongQuestionsView, nullQuestionsView, allQuestionsView, titleView1, titleView2,
            titleView3, titleView4;
    private CardView firstCard, secondCard, thirdCard, fourthCard;
    private FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // setUserVisibleHint can arrive before onAttach or before onCreateView has found the
        // views, so both null checks skip the work until the views exist, and onCreateView then
        // repeats the call. After that, every time the page becomes visible a fresh submission is
        // sent.
        if (isVisibleToUser && activity != null && allQuestionsView != null) {
            // The percent of correct answers is computed in float before the int cast, so 7 of 10
            // gives 0.7 * 100 = 70; with a totalScore of 0 the division yields NaN or Infinity
            // instead of throwing.
            submitResult((int) (((float) activity.answeredCount / activity.totalScore) * 100));
            allQuestionsView.setText(activity.totalScore + "");
            trueQuestionsView.setText(activity.answeredCount + "");
            wrongQuestionsView.setText(activity.wrongCount + "");
            // The unanswered count is whatever is neither correct nor wrong: 10 total, 6 correct
            // and 3 wrong leaves 1.
            nullQuestionsView.setText((activity.totalScore - activity.answeredCount - activity.wrongCount) + "");
            if (activity != null && activity.indicatorText != null) {
                activity.indicatorText.setVisibility(View.GONE);
                activity.tryAgainButton2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_exercise, container, false);
        // An open event is logged each time the view is created.
        analytics = FirebaseAnalytics.getInstance(activity);
        analytics.logEvent("exercise_result_open", new Bundle());
        titleView1 = (TextView) view.findViewById(R.id.tvTitle1);
        titleView1.setTypeface(BaseActivity.behdadFont);
        titleView2 = (TextView) view.findViewById(R.id.tvTitle2);
        titleView2.setTypeface(BaseActivity.behdadFont);
        titleView3 = (TextView) view.findViewById(R.id.tvTitle3);
        titleView3.setTypeface(BaseActivity.behdadFont);
        titleView4 = (TextView) view.findViewById(R.id.tvTitle4);
        titleView4.setTypeface(BaseActivity.behdadFont);
        firstCard = (CardView) view.findViewById(R.id.cardView1);
        secondCard = (CardView) view.findViewById(R.id.cardView2);
        thirdCard = (CardView) view.findViewById(R.id.cardView3);
        fourthCard = (CardView) view.findViewById(R.id.cardView4);
        allQuestionsView = (TextView) view.findViewById(R.id.tvAllQuestion);
        trueQuestionsView = (TextView) view.findViewById(R.id.tvTrueQuestion);
        wrongQuestionsView = (TextView) view.findViewById(R.id.tvWrongQuestion);
        nullQuestionsView = (TextView) view.findViewById(R.id.tvNullQuestion);
        // The counts are also written here, so the view shows them even before the page is
        // reported visible.
        allQuestionsView.setText(activity.totalScore + "");
        allQuestionsView.setTypeface(BaseActivity.robotoLightFont);
        trueQuestionsView.setText(activity.answeredCount + "");
        trueQuestionsView.setTypeface(BaseActivity.robotoLightFont);
        wrongQuestionsView.setText(activity.wrongCount + "");
        wrongQuestionsView.setTypeface(BaseActivity.robotoLightFont);
        nullQuestionsView.setText((activity.totalScore - activity.answeredCount - activity.wrongCount) + "");
        nullQuestionsView.setTypeface(BaseActivity.robotoLightFont);
        // If the page is already visible when its view is created, the earlier setUserVisibleHint
        // call found allQuestionsView null and did nothing, so it is replayed now to submit and
        // refresh.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    /**
     * Builds the grade request from activity.answerStates and sends it. percent is not put into
     * the request; it is only carried so that a retry can call this method again with the same
     * value. Because the body is rebuilt from answerStates on each call, a retry sends the current
     * states.
     */
    public void submitResult(final int percent){
        String url = AppConfig.ApiEndpoints.TEST_GRADE;
        // The endpoint is a format string, filled here with the exercise id and the current
        // language.
        url = String.format(url, activity.exerciseId + "", BaseActivity.language);
        final ContentValues values = new ContentValues();
        // The user's key is sent as the Authorization parameter.
        values.put(ParamKey.Authorization.name(), BaseActivity.userProfile.getKey());
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        JSONArray jsonArray = new JSONArray();
        try {
            for (Map.Entry<Long, Integer> answerState : activity.answerStates.entrySet()) {
                JSONObject innerObject = new JSONObject();
                innerObject.put(ResponseField.question_id.name(), answerState.getKey());
                Integer state = answerState.getValue();
                // 1 = correct, 0 = wrong, anything else = passed
                if (state == 1)
                    innerObject.put(ResponseField.grade.name(), ResponseField.correct.name());
                else if (state == 0)
                    innerObject.put(ResponseField.grade.name(), ResponseField.wrong.name());
                else
                    innerObject.put(ResponseField.grade.name(), ResponseField.passed.name());
                // The indexes run 0, 1, 2, and so on, so each entry lands at the end of the array
                // in the map's iteration order.
                jsonArray.put(i++, innerObject);
            }
            jsonObject.put(ResponseField.answers.name(), jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(ParamKey.json.name(), jsonObject.toString());
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only status 200 counts as success; any other status goes to the retry branch.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        // optDouble returns NaN when the field is missing, and NaN > grade is
                        // false, so a missing grade leaves activity.grade untouched.
                        double grade = jsonObject.optDouble(ResponseField.grade.name());
                        String msg = jsonObject.optString(ResponseField.msg.name());
                        String senderImg = jsonObject.optString(ResponseField.msg_sender_img.name());
                        // The stored grade only ever rises, and the cast drops the fraction, so
                        // 87.6 becomes 87.
                        if (grade > activity.grade) {
                            activity.grade = (int) grade;
                        }
                        activity.resultCode = -1;
                        // The dialog appears only when the server sends a non-empty message; the
                        // sender image is optional.
                        if (!CommonUtils.isNullOrEmpty(msg)) {
                            View view = activity.getLayoutInflater().inflate(R.layout.dialog_daily_rate, null, false);
                            ImageView badgeImage = (ImageView) view.findViewById(R.id.ivBadge);
                            TextView description = (TextView) view.findViewById(R.id.tvDescription);
                            if (!CommonUtils.isNullOrEmpty(senderImg)) {
                                Picasso.with(activity).load(senderImg).into(badgeImage);
                            }
                            description.setText(msg);
                            new MaterialDialog.Builder(activity)
                                    .backgroundColor(ContextCompat.getColor(activity, R.color.formBackground))
                                    .customView(view, true)
                                    .positiveText(R.string.commons_accept)
                                    .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (isAdded()) {
                    // The server response is handled inside the callback passed below; the request
                    // itself is sent at the end of the method. A page already detached from its
                    // screen offers no retry.
                    showRetryDialog(percent, values);
                }
            }
        };
        ApiClient.sendWithDialog(activity, url, values, responseCallback, true);

    }
    /**
     * Offers a retry after a failed submission. The positive button calls submitResult again with
     * the same percent, and the negative button passes the request values already built to
     * UrlCache under the exercise id. getString needs the fragment to be attached, which the
     * isAdded check before this call provides.
     */
    private void showRetryDialog(final int percent, final ContentValues values) {
        String tryAgainString = getString(R.string.str_tryAgain);
        String cancelString = getString(R.string.commons_cancel);
        String message = getString(R.string.msg_error_exercise_grade);
        new MaterialStyledDialog.Builder(activity)
                .setDescription(message)
                .setPositiveText(tryAgainString)
                .setNegativeText(cancelString)
                .setHeaderColorInt(activity.accentColor)
                .setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_warnning))
                .withDialogAnimation(false)
                .withIconAnimation(true)
                .withDarkerOverlay(true)
                .setStyle(Style.HEADER_WITH_ICON)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        submitResult(percent);
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        UrlCache.cacheUrlWithId(activity, values, activity.exerciseId);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
