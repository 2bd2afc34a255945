/*
 * Requests a certificate test from the server and hands the result to the host
 * TestingLicenceActivity. Once the view exists, it reads step from the arguments, binds the start
 * button and message, sets the translated description and calls startTest at once. The button
 * repeats the same request. On status 200 the response JSON fills the activity's questions, start
 * and end times and total question count, then activity.showQuestions() is called. For other
 * status codes the callback does nothing.
 */
package com.taldetia.college.certificate;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.ApiClient.ResponseCallback;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.Translator;
import com.taldetia.college.libs.Button;
import com.taldetia.college.libs.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartingDegreeTestFragment2 extends Fragment {
    private TestingLicenceActivity activity;
    private Context context;

    private int step;

    private Button startButton;
    private TextView messageView;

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
        View view = inflater.inflate(R.layout.fragment_starting_degree_test, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Without a step argument, step stays 0 and is sent as such.
        if (bundle != null && bundle.containsKey(ParamKey.step.name()))
            step = bundle.getInt(ParamKey.step.name());

        bindViews(view);

        setupButtons();

        // The request goes out as soon as the view is ready, without waiting for a click.
        startTest();
    }

    private void setupButtons() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTest();
            }
        });

        messageView.setText(Translator.translate(context, "startCertificateTestDescription", BaseActivity.language, R.string.startCertificateTestDescription));
    }

    private void startTest() {
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        // The list is replaced before parsing. If a JSONException occurs,
                        // activity.questions holds only the passages parsed before the error, and
                        // showQuestions is not called.
                        activity.questions = new ArrayList<>();
                        JSONObject responseData = new JSONObject(response.getBody());

                        // optLong yields 0 when the field is missing, so absent times show up as 0
                        // rather than as an error.
                        activity.startTime = responseData.optLong(ResponseField.server_time.name());
                        activity.endTime = responseData.optLong(ResponseField.end_time.name());

                        // getJSONArray throws JSONException when questions is missing or not an
                        // array; the catch below handles it.
                        JSONArray responseQuestions = responseData.getJSONArray(ResponseField.questions.name());
                        activity.questionCount = 0;

                        for (int i = 0; i < responseQuestions.length(); i++) {
                            PassageSet passageSet = new PassageSet().parse(responseQuestions.optJSONObject(i).toString());
                            // questionCount totals individual questions across passages. Passages
                            // with 3 and 4 questions give a count of 7, while questions.size() is
                            // 2.
                            activity.questionCount += passageSet.getQuestions().size();
                            activity.questions.add(passageSet);
                        }

                        activity.showQuestions();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Fills the endpoint template with the stored level, turned into a string, and the step
        // number.
        String url = String.format(AppConfig.ApiEndpoints.CERTIFICATE_TEST, String.valueOf(PreferenceHelper.getIntOrMinusOne(context, "level")), step);
        ContentValues data = new ContentValues();

        // The user's key travels in the request data under the Authorization name.
        data.put(ParamKey.Authorization.name(), TestingLicenceActivity.userProfile.getKey());

        // The request is sent with the activity's loading panel; the callback above receives the
        // response.
        ApiClient.sendWithPanel(activity, url, data, callback, activity.loadingPanel);
    }

    private void bindViews(View view) {
        startButton = (Button) view.findViewById(R.id.btnStart);
        messageView = (TextView) view.findViewById(R.id.tvMessage);
    }
}
