/*
 * Shows the outcome of a certificate test step inside TestingLicenceActivity. When the arguments
 * carry a grade, it is displayed directly. Otherwise buildAnswersJson serializes the answers held
 * in the activity's shared questions list, submitAnswers posts them, and the average the server
 * returns goes to showGrade. showGrade picks the message, colours and highlighted letter from the
 * grade, or hides the grade panels entirely in step one. The buttons read step and licenceTestId
 * only when clicked, so they use values set later by a server response.
 */
package com.taldetia.college.certificate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.Translator;
import com.taldetia.college.libs.Button;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishCertificateTestFragment extends Fragment {

    /**
     * Host activity, captured in onAttach; the cast throws a ClassCastException if this fragment
     * is attached to any other kind of activity.
     */
    private TestingLicenceActivity activity;
    private Context context;

    private TextView messageView;
    private TextView gradeView;
    private TextView gradeAView;
    private TextView gradeBView;
    private TextView gradeCView;
    private TextView gradeDView;
    private TextView gradeEView;
    private TextView gradeFView;
    private Button getLicenceButton;
    private Button cancelButton;
    private View gradePanel;
    private View gradesPanel;

    /**
     * Starts empty so that, without a grade argument, onViewCreated takes the submit path.
     */
    private String grade = "";
    /**
     * Comes from the certificate_test_id argument or from licence_test_id in the submit response;
     * stays 0 if neither supplies it, and is what showCertificate receives in step two.
     */
    private long licenceTestId;
    /**
     * Test step from the arguments, 0 when absent: step 1 hides the grade, step 2 makes the main
     * button open the certificate, and any other value sends that button to step two.
     */
    private int step;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finish_certificate_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);


        // show description at first
        showDescription();

        // with a grade given, show it.
        // otherwise submit the answers to get the grade.

        Bundle bundle = getArguments();
        // The test id is read only together with a grade; an id argument without a grade key is
        // ignored and the answers are submitted instead.
        if (bundle != null && bundle.containsKey(ResponseField.grade.name())) {
            grade = bundle.getString(ResponseField.grade.name());
            licenceTestId = bundle.getLong(ResponseField.certificate_test_id.name());
        }

        if (bundle != null && bundle.containsKey(ParamKey.step.name())) {
            step = bundle.getInt(ParamKey.step.name());
        }


        if (CommonUtils.isNullOrEmpty(grade))
            submitAnswers();
        else
            showGrade(grade);

        // Listeners are attached after the first display, but they read step and licenceTestId at
        // click time, so an id that arrives later from submitAnswers is still used.
        setupButtons();

    }

    /**
     * Outside step 1, A and B share one message key and C, D and E share another. Every other
     * value, including lowercase letters or an empty string, falls into the last branch with the F
     * colour and message. The matching letter in the row of grades gets the large text size and
     * big padding so it stands out. Only the exact string "F" hides the licence button, so an
     * empty average gets F styling but keeps the licence button visible.
     */
    private void showGrade(String grade) {
        // step one has no grade to show
        if (step == 1) {
            messageView.setText(Translator.translate(context, "certificateStepOneTestFinish",
                    BaseActivity.language, R.string.certificateStepOneTestFinish));

            gradePanel.setVisibility(View.GONE);
            gradesPanel.setVisibility(View.GONE);

            getLicenceButton.setText(R.string.enterToStepTwoTest);

        } else {

            // In this branch the F and A letters of the row are always tinted with their grade
            // colours; SRC_ATOP tints the background drawable while keeping its shape.
            gradeFView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeF), PorterDuff.Mode.SRC_ATOP);
            gradeAView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeA), PorterDuff.Mode.SRC_ATOP);

            // getDimension already returns pixels, matching the COMPLEX_UNIT_PX unit used with
            // setTextSize below, so the size is not scaled a second time.
            float gradeSize = context.getResources().getDimension(R.dimen.sml_ui_text_large);
            int gradePadding = context.getResources().getDimensionPixelSize(R.dimen.sml_ui_big_size);

            gradeView.setText(grade);

            // show description
            if (grade.equals("A")) {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeA), PorterDuff.Mode.SRC_ATOP);

                // The fallback resource is the same generic description for every grade; only the
                // translation key differs between grade groups.
                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeA_B",
                        BaseActivity.language, R.string.finishCertificateExamDescription));

                gradeAView.setGravity(Gravity.CENTER);
                gradeAView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeAView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);

            } else if (grade.equals("B")) {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeB), PorterDuff.Mode.SRC_ATOP);

                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeA_B",
                        BaseActivity.language, R.string.finishCertificateExamDescription));

                gradeBView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeBView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);
                gradeBView.setGravity(Gravity.CENTER);


            } else if (grade.equals("C")) {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeC), PorterDuff.Mode.SRC_ATOP);
                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeC_D",
                        BaseActivity.language, R.string.finishCertificateExamDescription));

                gradeCView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeCView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);
                gradeCView.setGravity(Gravity.CENTER);


            } else if (grade.equals("D")) {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeD), PorterDuff.Mode.SRC_ATOP);

                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeC_D",
                        BaseActivity.language, R.string.finishCertificateExamDescription));
                gradeDView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeDView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);
                gradeDView.setGravity(Gravity.CENTER);

            } else if (grade.equals("E")) {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeE), PorterDuff.Mode.SRC_ATOP);
                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeC_D",
                        BaseActivity.language, R.string.finishCertificateExamDescription));

                gradeEView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeEView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);
                gradeEView.setGravity(Gravity.CENTER);

            } else {
                // show grade color
                gradeView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.GradeF), PorterDuff.Mode.SRC_ATOP);
                messageView.setText(Translator.translate(context, "finishCertificateExamDescriptionGradeF",
                        BaseActivity.language, R.string.finishCertificateExamDescription));

                gradeFView.setTextSize(TypedValue.COMPLEX_UNIT_PX, gradeSize);
                gradeFView.setPadding(gradePadding, gradePadding, gradePadding, gradePadding);
                gradeFView.setGravity(Gravity.CENTER);

            }

            // with grade F only the back button is shown
            if (grade.equals("F")) {
                // A failing grade offers no way forward, so the cancel button becomes a back
                // button, which finishes the activity.
                getLicenceButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setText(R.string.back);
            } else {
                getLicenceButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupButtons() {
        getLicenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // in step 2, show the certificate
                // otherwise go to step 2
                if (step == 2)
                    activity.showCertificate(licenceTestId);
                else
                    activity.showStep(2);
            }
        });
        // Closes the whole TestingLicenceActivity, not only this fragment; the grade F back button
        // uses this same action.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * All seven grade views use the bold typeface stored statically in BaseActivity.
     */
    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.tvMessage);
        gradeView = (TextView) view.findViewById(R.id.tvGrade);
        gradeAView = (TextView) view.findViewById(R.id.tvGradeA);
        gradeBView = (TextView) view.findViewById(R.id.tvGradeB);
        gradeCView = (TextView) view.findViewById(R.id.tvGradeC);
        gradeDView = (TextView) view.findViewById(R.id.tvGradeD);
        gradeEView = (TextView) view.findViewById(R.id.tvGradeE);
        gradeFView = (TextView) view.findViewById(R.id.tvGradeF);

        getLicenceButton = (Button) view.findViewById(R.id.btnGetLicence);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        gradePanel = view.findViewById(R.id.panelGrade);
        gradesPanel = view.findViewById(R.id.panelGrades);

        gradeAView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeBView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeCView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeDView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeEView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeFView.setTypeface(BaseActivity.georgiaBoldFont);
        gradeView.setTypeface(BaseActivity.georgiaBoldFont);
    }

    /**
     * Message shown while a submit runs; showGrade replaces it once a grade is known.
     */
    private void showDescription() {
        messageView.setText(Translator
                .translate(context, "finishCertificateExamDescription", BaseActivity.language, R.string.finishCertificateExamDescription));
    }

    /**
     * Sends the answers with the user's key as the Authorization parameter, showing the activity's
     * loading panel during the request. Only a 200 response is handled: licence_test_id replaces
     * licenceTestId, showGrade displays the average, and the activity result becomes RESULT_OK.
     * Any other status, or a body that is not a JSON object, leaves the description on screen and
     * the result unchanged.
     */
    private void submitAnswers() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        String average = jsonObject.optString(ResponseField.average.name());
                        // optLong gives 0 for a missing id, and optString gives an empty string
                        // for a missing average.
                        licenceTestId = jsonObject.optLong(ResponseField.licence_test_id.name());

                        showGrade(average);

                        activity.setResult(Activity.RESULT_OK);

                    } catch (JSONException ignored) {

                    }
                }
            }
        };

        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), TestingLicenceActivity.userProfile.getKey());
        values.put(ParamKey.json.name(), buildAnswersJson());

        ApiClient.sendWithPanel(activity, AppConfig.ApiEndpoints.CERTIFICATE_SUBMIT,
                values, callback, activity.loadingPanel);
    }

    /**
     * Builds an object with answers and question_count from every question in activity.questions,
     * the same objects whose answer ids the exercise fragments update. Unanswered questions
     * (answer id -1) are counted but not sent: three sets of two questions with four answered give
     * question_count 6 and four answer entries. An exception leaves the object as built so far, so
     * the string may lack one or both fields.
     */
    private String buildAnswersJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray answers = new JSONArray();
            int questionCount = 0;

            for (PassageSet questionSubSet : activity.questions) {
                for (PassageSet.PassageQuestion question : questionSubSet.getQuestions()) {
                    questionCount++;
                    if (question.getAnswerId() != -1) {
                        JSONObject answerObj = new JSONObject();
                        answerObj.put(ResponseField.question_id.name(), question.getId());
                        answerObj.put(ResponseField.answer_id.name(), question.getAnswerId());

                        // Putting at index length() appends to the end of the array.
                        answers.put(answers.length(), answerObj);
                    }
                }
            }

            jsonObject.put(ResponseField.answers.name(), answers);
            jsonObject.put(ResponseField.question_count.name(), questionCount);
        } catch (Exception ignored) {
        }

        return jsonObject.toString();
    }
}
