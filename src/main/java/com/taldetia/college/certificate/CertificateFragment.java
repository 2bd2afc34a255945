/*
 * Drives a multi-step certificate screen (payment, test, result choice, step check, then
 * information, publishing and posting) from one status object fetched from the server.
 * onViewCreated reads the token and level, binds views, fetches the status and installs listeners;
 * each successful fetch replaces the shared certificate field and calls renderCertificate, which
 * restyles every panel from that one object. Payment goes out to a browser: requestPaymentUrl
 * stores the URL and purchase id and sets paymentPending, and onResume then calls verifyPayment,
 * which refetches on success. Returning OK from the testing activity (request 1007) also triggers
 * a refetch with the current discount code.
 */
package com.taldetia.college.certificate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.TestStatus;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.libs.DateFormatter;
import com.taldetia.college.libs.EditText;
import com.taldetia.college.dialogs.Translator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields hold both the bound views and the purchase state that survives between the
 * payment request, the browser visit and the verification on resume.
 */
public class CertificateFragment extends Fragment {
    private Activity activity;
    private Context context;
    /**
     * Authorization value sent with every request; it comes only from the fragment arguments.
     */
    private String token;
    /**
     * Id of the pending purchase, or -1 when none; -1 makes the payment button ask the server for
     * a new payment URL.
     */
    private long purchaseId = -1;
    private String paymentUrl;
    /**
     * Set to 1 after the payment page is opened and back to 0 only by a successful verification;
     * onResume verifies while it is 1.
     */
    private int paymentPending;
    /**
     * Last parsed server status; renderCertificate and every click listener read it, so it must be
     * set before any click can arrive.
     */
    private TestStatus certificate;
    private int level;
    /**
     * Id of the chosen passed attempt, or -1 when none is chosen; the result request button does
     * nothing while it is -1.
     */
    private long selectedResultId = -1;
    /**
     * Radio buttons of the result list, rebuilt on each render so the click listeners can uncheck
     * every other button.
     */
    private List<RadioButton> radioButtons;
    /**
     * Discount code added to certificate fetches and purchase requests; an empty value sends no
     * code.
     */
    private String discountCode = "";
    private EditText discountCodeInput;
    private TextView discountMessageView;
    private Button actionButton;

    private TextView paymentBadgeNumberView;
    private View paymentBadgeView;
    private View paymentPanel;
    private Button paymentButton;
    private ImageView paymentAcceptIcon;
    private TextView paymentDescriptionView;

    private TextView testBadgeNumberView;
    private TextView testStartTextView;
    private View testBadgeView;
    private TextView testDescriptionView;
    private View testStartButton;
    private View testPanel;
    private ProgressBar testProgress;
    private ImageView testAcceptIcon;

    private TextView resultBadgeTextView;
    private TextView resultDescriptionView;
    private View resultBadgeView;
    private View resultPanel;
    private Button resultRequestButton;
    private Button retryTestButton;
    private RadioGroup resultsGroup;
    private ImageView resultAcceptIcon;

    private TextView stepCheckBadgeNumberView;
    private TextView stepCheckDescriptionView;
    private View stepCheckBadgeView;
    private View stepCheckPanel;
    private ImageView stepCheckAcceptIcon;

    private TextView completeInformationView;
    private View completeInformationPanel;
    private AppCompatImageView completeInformationIcon;

    private TextView publishView;
    private View publishPanel;
    private AppCompatImageView publishIcon;


    private TextView postView;
    private View postPanel;
    private AppCompatImageView postCheckIcon;
    private TextView descriptionView;
    private NestedScrollView scrollView;
    private View loadingPanel;
    private View hideToolBarView;

    private FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context) {
        // Stored before super so the context is ready for later view setup; the cast requires the
        // host to be an Activity.
        this.context = context;
        this.activity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1007:
                    // Keeps the discount code already applied, so the refreshed prices match what
                    // the user entered.
                    fetchCertificate(discountCode);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_certificate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        bindViews(view);
        analytics = FirebaseAnalytics.getInstance(context);
        // With an empty token the layout stays bound but no request is sent and no click listeners
        // are installed, so every button stays inert.
        if (token.isEmpty()) {
            return;
        }
        fetchCertificate(discountCode);
        setupListeners();
        adjustHideToolBarHeight();
    }

    private void adjustHideToolBarHeight() {
        // Posting the change waits until the view has been measured; the status bar height is then
        // added to its measured height, which only applies on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideToolBarView.post(new Runnable() {
                @Override
                public void run() {
                    hideToolBarView.getLayoutParams().height = hideToolBarView.getHeight() + CommonUtils.getStatusBarHeight(context);
                }
            });
        }
    }

    /**
     * Missing keys leave the fields at their defaults, so level stays 0 when no level argument is
     * given.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ParamKey.Authorization.name()))
                token = bundle.getString(ParamKey.Authorization.name());
            if (bundle.containsKey(ResponseField.level.name()))
                level = bundle.getInt(ResponseField.level.name());
        }
    }

    /**
     * Sends the status request with the given discount code; success replaces the certificate and
     * redraws, while any other status shows a toast and closes the host activity.
     */
    private void fetchCertificate(final String code) {
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    // The code is committed only once the server has accepted a request made with
                    // it.
                    discountCode = code;
                    // A new status may carry a different package or price, so any earlier payment
                    // URL is dropped and the next payment click requests a fresh one.
                    purchaseId = -1;
                    certificate = new TestStatus().parse(response.getBody());
                    renderCertificate();
                } else {
                    // Status 1600 shows the network error text; any other non-200 status shows the
                    // service error text.
                    if (response.getStatusCode() == 1600)
                        Toast.makeText(context, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    else Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        };
        String url = ApiEndpoints.CERTIFICATE_START;
        // The endpoint pattern takes the level and the app language; the discount code is then
        // appended with '&', after the query string the pattern already carries.
        url = String.format(url, level, BaseActivity.language);
        if (!CommonUtils.isNullOrEmpty(code)) {
            url += "&code=" + code;
        }
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), token);
        ApiClient.sendWithPanel(activity, url, params, responseCallback, loadingPanel);
    }

    /**
     * Asks the server for a payment page for the given package id and level, including the
     * discount code when one is set, then opens that page outside the app.
     */
    private void requestPaymentUrl(long subscriptionId) {
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.getBody());
                        // URL and purchase id are kept so a later payment click can reopen the
                        // same page without a new request.
                        paymentUrl = object.optString(ResponseField.url.name());
                        purchaseId = object.optLong(ResponseField.purchase_id.name());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(paymentUrl));
                        startActivity(intent);
                        // Set after the browser intent starts, so the next onResume of this
                        // fragment checks the purchase state.
                        paymentPending = 1;
                    } catch (JSONException e) {
                        // A malformed body leaves paymentPending unchanged and only shows the
                        // network error toast.
                        e.printStackTrace();
                        Toast.makeText(context, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (response.getStatusCode() == 1600)
                        Toast.makeText(context, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    else Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };
        String url = ApiEndpoints.LICENCE_PURCHASE_PACKAGE;
        // The package id is passed as a string and the level as a number into the endpoint
        // pattern.
        url = String.format(url, String.valueOf(subscriptionId), level);
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), token);
        params.put("test", "");
        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            params.put(ResponseField.discount_code.name(), discountCode);
        }
        ApiClient.sendWithDialog(activity, url, params, responseCallback, true);
    }


    /**
     * Looks up every view once; it must run before renderCertificate or setupListeners, which use
     * these fields without null checks.
     */
    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.svScroll);
        loadingPanel = view.findViewById(R.id.panelLoadingView);
        hideToolBarView = view.findViewById(R.id.vHideToolBar);

        paymentPanel = view.findViewById(R.id.panelPayment);
        paymentBadgeView = view.findViewById(R.id.vPaymentBadge);
        paymentButton = view.findViewById(R.id.btnPayment);

        paymentAcceptIcon = view.findViewById(R.id.ivPaymentBadgeAccept);
        paymentBadgeNumberView = view.findViewById(R.id.tvPaymentBadgeNumber);
        paymentDescriptionView = view.findViewById(R.id.tvPaymentDescription);

        testPanel = view.findViewById(R.id.panelTest);
        testBadgeView = view.findViewById(R.id.vTestBadge);
        testStartButton = view.findViewById(R.id.btnTestStart);
        testProgress = view.findViewById(R.id.pbTest);

        testBadgeNumberView = view.findViewById(R.id.tvTestBadgeNumber);
        testDescriptionView = view.findViewById(R.id.tvTestDescription);
        testStartTextView = view.findViewById(R.id.tvBtnTestStart);
        testAcceptIcon = view.findViewById(R.id.ivTestBadgeAccept);


        resultPanel = view.findViewById(R.id.panelResult);
        resultBadgeView = view.findViewById(R.id.vResultBadge);
        resultRequestButton = view.findViewById(R.id.btnResultRequest);
        retryTestButton = view.findViewById(R.id.btnRetryTest);
        resultsGroup = view.findViewById(R.id.rgResults);

        resultAcceptIcon = view.findViewById(R.id.ivResultBadgeAccept);
        resultBadgeTextView = view.findViewById(R.id.tvResultBadge);
        resultDescriptionView = view.findViewById(R.id.tvResultDescription);

        stepCheckPanel = view.findViewById(R.id.panelStepCheck);
        stepCheckBadgeView = view.findViewById(R.id.vStepCheckBadge);
        stepCheckAcceptIcon = view.findViewById(R.id.ivStepCheckBadgeAccept);

        stepCheckBadgeNumberView = view.findViewById(R.id.tvStepCheckBadgeNumber);
        stepCheckDescriptionView = view.findViewById(R.id.tvStepCheckDescription);


        completeInformationPanel = view.findViewById(R.id.panelCompleteInformation);
        completeInformationView = view.findViewById(R.id.tvCompleteInformation);
        completeInformationIcon = view.findViewById(R.id.ivCompleteInformationAccept);
        publishPanel = view.findViewById(R.id.panelCertificatePublish);
        publishView = view.findViewById(R.id.tvCertificatePublish);
        publishIcon = view.findViewById(R.id.ivCertificatePublishAccept);

        postPanel = view.findViewById(R.id.panelCertificatePost);
        postView = view.findViewById(R.id.tvCertificatePost);
        postCheckIcon = view.findViewById(R.id.ivCertificatePostCheck);

        descriptionView = view.findViewById(R.id.tvDescription);

        discountCodeInput = view.findViewById(R.id.txtDiscountCode);
        actionButton = view.findViewById(R.id.btnAction);
        discountMessageView = view.findViewById(R.id.tvDiscountMessage);
    }

    /**
     * Restyles all panels from the current certificate in a fixed order; later blocks override
     * earlier ones, so the completion block wins over the test and payment styling when the
     * certificate is done.
     */
    private void renderCertificate() {
        if (certificate == null) {
            return;
        }

        // Colors are read on each render; the accent marks an active step and the light text marks
        // a disabled one.
        int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
        int lightText = ContextCompat.getColor(context, R.color.lightGrayText);
        int fadeDarkLight = Color.parseColor("#dddddd");
        int lightBg = ContextCompat.getColor(context, R.color.light_gray_bg);

        paymentDescriptionView.setText(Translator.translate(context, "certificatePaymentDescription", BaseActivity.language, R.string.certificatePaymentDescription));
        testDescriptionView.setText(Translator.translate(context, "certificateTestDescription", BaseActivity.language, R.string.certificateTestDescription));
        resultDescriptionView.setText(Translator.translate(context, "certificateResultDescription", BaseActivity.language, R.string.certificateResultDescription));
        stepCheckDescriptionView.setText(Translator.translate(context, "certificateStepCheckDescription", BaseActivity.language, R.string.certificateStepCheckDescription));

        // A server message, such as a response to the discount code, is shown when present and
        // hidden otherwise.
        if (CommonUtils.isNullOrEmpty(certificate.getMessage())) {
            discountMessageView.setVisibility(View.GONE);
        } else {
            discountMessageView.setVisibility(View.VISIBLE);
            discountMessageView.setText(certificate.getMessage());
        }

        // No test in progress: payment is the active step unless there are already passed tests.
        if (certificate.getCurrentTest() == null){
            paymentButton.setBackgroundResource(R.drawable.selector_rounded_line_button);
            paymentButton.setTextColor(colorAccent);

            paymentBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            testPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
            testProgress.setVisibility(View.GONE);
            testStartButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
            testStartTextView.setTextColor(lightText);


            paymentButton.setEnabled(true);
            // With passed tests the payment and test steps are shown as done, the result step
            // becomes active, and the view scrolls down to it.
            if (certificate.getPassedTests() != null && !certificate.getPassedTests().isEmpty()) {
                paymentPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
                paymentAcceptIcon.setVisibility(View.VISIBLE);
                paymentBadgeNumberView.setVisibility(View.GONE);
                resultPanel.setBackgroundResource(R.drawable.bg_line_card);
                resultBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                resultAcceptIcon.setVisibility(View.GONE);
                resultBadgeTextView.setVisibility(View.VISIBLE);
                resultBadgeTextView.setTextColor(Color.WHITE);
                testBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
                testBadgeNumberView.setVisibility(View.GONE);
                testAcceptIcon.setVisibility(View.VISIBLE);

//            Scroll To Result Section
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0,(int) resultPanel.getY());
                    }
                });
            }else{
                // No passed tests: the payment step is active and the test badge is faded.
                paymentPanel.setBackgroundResource(R.drawable.bg_line_card);
                paymentAcceptIcon.setVisibility(View.GONE);
                paymentBadgeNumberView.setVisibility(View.VISIBLE);
                paymentBadgeNumberView.setTextColor(lightText);
                paymentBadgeNumberView.setTextColor(Color.WHITE);
                testBadgeView.getBackground().setColorFilter(fadeDarkLight, PorterDuff.Mode.SRC_ATOP);
                testBadgeNumberView.setTextColor(lightText);
            }
        }else{
            // A test in progress means payment is done, so the payment button is disabled and the
            // test step becomes the active one.
            testProgress.setProgress(0);
            testStartButton.setBackgroundResource(R.drawable.selector_rounded_line_button);

            paymentPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
            testPanel.setBackgroundResource(R.drawable.bg_line_card);
//        Scroll To Test Section
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0,(int) testPanel.getY());
                }
            });

            testBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            paymentBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);

            testBadgeNumberView.setTextColor(Color.WHITE);

            paymentBadgeNumberView.setVisibility(View.GONE);
            paymentAcceptIcon.setVisibility(View.VISIBLE);

            paymentButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
            paymentButton.setEnabled(false);

            testStartTextView.setTextColor(colorAccent);
            paymentButton.setTextColor(lightText);


            // Passing the first step shows the bar at 50 and labels the button for step two;
            // otherwise the bar is hidden and the label asks for step one.
            if (certificate.getCurrentTest().isFirstStepPassed()) {
                testProgress.setProgress(50);
                testProgress.setVisibility(View.VISIBLE);
                testStartTextView.setText(R.string.enterToStepTwoTest);

            } else {
                testProgress.setVisibility(View.GONE);
                testStartTextView.setText(R.string.enterToStepOneTest);
            }

            retryTestButton.setVisibility(View.GONE);
        }

        // Only a package of type "licence" shows the licence price label; any other package shows
        // the retest price, and the discount input and apply button are disabled.
        if(certificate.getSubscriptionPackage() != null && certificate.getSubscriptionPackage().getType().equals("licence") ){
            String paymentPrice = String.format(context.getString(R.string.certificatePaymentPrice),CommonUtils.formatNumberWithCommas(certificate.getSubscriptionPackage().getPrice()));
            paymentButton.setText(paymentPrice);
        }else {
            if (certificate.getSubscriptionPackage() != null) {
                String paymentPrice = String.format(getString(R.string.certificateReTestPrice),CommonUtils.formatNumberWithCommas(certificate.getSubscriptionPackage().getPrice()));
                paymentButton.setText(paymentPrice);
            }
            actionButton.setEnabled(false);
            discountCodeInput.setEnabled(false);
        }



        // Passed attempts enable the result step; the retry button shows only when no test is in
        // progress.
        if (certificate.getPassedTests() != null && !certificate.getPassedTests().isEmpty()) {
            if (certificate.getCurrentTest() == null) {
                retryTestButton.setVisibility(View.VISIBLE);
            }
            actionButton.setEnabled(false);
            discountCodeInput.setEnabled(false);
            resultRequestButton.setBackgroundResource(R.drawable.selector_rounded_line_button);
            resultRequestButton.setTextColor(colorAccent);
            // Best grade seen so far; only attempts with this grade stay selectable
            String grade = "F";
            // The list is cleared and rebuilt because render runs again after every fetch; without
            // this, attempts would be duplicated.
            resultsGroup.removeAllViews();
            radioButtons = new ArrayList<>();

            paymentButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
            paymentButton.setTextColor(lightText);

            // Each attempt gets an inflated row showing its formatted date, its grade letter in
            // the italic font and a radio button.
            for (TestStatus.TestAttempt testAttempt : certificate.getPassedTests()) {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.item_group_certificate_result, resultsGroup, false);
                TextView date = view.findViewById(R.id.tvDate);
                TextView point = view.findViewById(R.id.tvGrade);
                point.setTypeface(BaseActivity.georgiaItalicFont);

                RadioButton radioButton = view.findViewById(R.id.rbAccept);

//                Setup Item
                date.setText(DateFormatter.format(testAttempt.getUsedTime()).toString());
                point.setText(testAttempt.getGrade());

                // Known grades A through F get their own colors; any other grade keeps the
                // layout's default text color.
                if (testAttempt.getGrade().equals("A")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeA));
                } else if (testAttempt.getGrade().equals("B")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeB));
                } else if (testAttempt.getGrade().equals("C")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeC));
                } else if (testAttempt.getGrade().equals("D")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeD));
                } else if (testAttempt.getGrade().equals("E")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeE));
                } else if (testAttempt.getGrade().equals("F")) {
                    point.setTextColor(ContextCompat.getColor(context, R.color.GradeF));
                }

                // Letters compare alphabetically, so a smaller letter is a better grade. With
                // attempts A then B: A sorts before F, so A is checked and becomes the grade; B
                // does not sort before A, so it stays unchecked.
                if (testAttempt.getGrade().compareTo(grade) < 0) {
                    radioButton.setChecked(true);
                    selectedResultId = testAttempt.getId();
//                    Uncheck Every RadioButton
                    if (radioButtons != null) {
                        for (RadioButton rdbtn : radioButtons) {
                            rdbtn.setChecked(false);
                        }
                    }
                    grade = testAttempt.getGrade();
                }

                // In the A then B example, the B row differs from the best grade A, so its button
                // is disabled.
                if (!grade.equals(testAttempt.getGrade())) {
                    radioButton.setEnabled(false);
                }
                // The grade is captured as it stands when this row is built, so each row's
                // listener compares its attempt with the best grade seen up to that row.
                radioButton.setOnClickListener(createResultClickListener(radioButton, testAttempt, grade));
                view.setOnClickListener(createResultClickListener(radioButton, testAttempt, grade));
                radioButtons.add(radioButton);
                resultsGroup.addView(view);
            }

        }else{
            retryTestButton.setVisibility(View.GONE);
            resultRequestButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
        }

        // Any of the three completion flags marks the first four steps as done, disables every
        // step button and the discount input, and activates the step check panel.
        if (certificate.isUserInfoCompleted() || certificate.isIssuingDone() || certificate.isPostingDone()) {
            actionButton.setEnabled(false);
            discountCodeInput.setEnabled(false);

            retryTestButton.setVisibility(View.GONE);

            paymentPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
            testPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
            resultPanel.setBackgroundResource(R.drawable.bg_disable_line_card);
            stepCheckPanel.setBackgroundResource(R.drawable.bg_line_card);
//        Scroll past the Step Check Section
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls 500 pixels past the step check panel's top so the completion rows
                    // below it come into view.
                    scrollView.smoothScrollTo(0,(int) (stepCheckPanel.getY() + 500));
                }
            });

            paymentBadgeNumberView.setVisibility(View.GONE);
            testBadgeNumberView.setVisibility(View.GONE);
            resultBadgeTextView.setVisibility(View.GONE);
            paymentAcceptIcon.setVisibility(View.VISIBLE);
            testAcceptIcon.setVisibility(View.VISIBLE);
            resultAcceptIcon.setVisibility(View.VISIBLE);

            stepCheckBadgeNumberView.setTextColor(Color.WHITE);

            paymentBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            testBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            resultBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
            stepCheckBadgeView.getBackground().setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);


            paymentButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
            resultRequestButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);
            testStartButton.setBackgroundResource(R.drawable.selector_disable_rounded_line_button);

            paymentButton.setTextColor(lightText);
            resultRequestButton.setTextColor(lightText);
            testStartTextView.setTextColor(lightText);


            completeInformationPanel.setBackgroundResource(R.drawable.selector_rounded_line);
            completeInformationView.setTextColor(colorAccent);
            completeInformationIcon.setColorFilter(colorAccent);
        }else{
            completeInformationPanel.setBackgroundResource(R.drawable.selector_disable_rounded_line);
            completeInformationView.setTextColor(lightText);
            completeInformationIcon.setColorFilter(lightBg);
        }


        // Issuing or posting marks publishing as done; posting alone marks the posted row.
        if(certificate.isIssuingDone() || certificate.isPostingDone()){
            publishPanel.setBackgroundResource(R.drawable.selector_rounded_line);
            publishView.setTextColor(colorAccent);
            publishIcon.setColorFilter(colorAccent);
        }else{
            publishPanel.setBackgroundResource(R.drawable.selector_disable_rounded_line);
            publishView.setTextColor(lightText);
            publishIcon.setColorFilter(lightBg);
        }

        if(certificate.isPostingDone()){
            postPanel.setBackgroundResource(R.drawable.selector_rounded_line);
            postView.setTextColor(colorAccent);
            postCheckIcon.setColorFilter(colorAccent);
            if(!CommonUtils.isNullOrEmpty(certificate.getLicenceMessage())){
                descriptionView.setVisibility(View.VISIBLE);
                // The licence message is HTML; it is rendered and trailing whitespace is removed
                // before display.
                descriptionView.setText(CommonUtils.trimTrailingWhitespace(Html.fromHtml(certificate.getLicenceMessage())));
            }else{
                descriptionView.setVisibility(View.GONE);
            }
        }else{
            postPanel.setBackgroundResource(R.drawable.selector_disable_rounded_line);
            postView.setTextColor(lightText);
            postCheckIcon.setColorFilter(lightBg);
        }


    }

    /**
     * Builds the click action for one result row; the row and its radio button share the same
     * logic, so tapping either selects the attempt.
     */
    private View.OnClickListener createResultClickListener(final RadioButton radioButton, final TestStatus.TestAttempt testAttempt, final String grade) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An attempt whose grade differs from the captured grade can never be selected; a
                // tap keeps it unchecked and disabled.
                if (!testAttempt.getGrade().equals(grade)) {
                    radioButton.setChecked(false);
                    radioButton.setEnabled(false);

                } else {
                    radioButton.setChecked(true);
                    // Records the attempt for the result request, then unchecks every other button
                    // by hand, since each button sits in its own inflated row.
                    selectedResultId = testAttempt.getId();

                    for (RadioButton rdbtn : radioButtons) {
                        if (!radioButton.equals(rdbtn)) {
                            rdbtn.setChecked(false);
                        }
                    }
                }
            }
        };
    }

    /**
     * Installs the click handlers once; each reads certificate at click time, so later fetches
     * change their behaviour without rebinding.
     */
    private void setupListeners() {
        int colorAccent = ContextCompat.getColor(context, R.color.colorAccent);
        int lightText = ContextCompat.getColor(context, R.color.lightGrayText);
        int fadeDarkLight = Color.parseColor("#dddddd");

        int lightBg = ContextCompat.getColor(context, R.color.light_gray_bg);

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment is refused while a test is in progress.
                if (certificate.getCurrentTest() != null) {
                    return;
                }
                // The accent text color marks the payment button as active
                if (paymentButton.getCurrentTextColor() != ContextCompat.getColor(context, R.color.colorAccent)) {
                    return;
                }
                // A purchase id of -1 means no page is open yet, so a new payment URL is
                // requested; otherwise the stored URL is reopened.
                if (purchaseId == -1) {
                    // Uses the package id from the latest status; the discount code is read from
                    // the field when the request is built.
                    requestPaymentUrl(certificate.getSubscriptionPackage().getId());
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(paymentUrl));
                    startActivity(intent);
                }
            }
        });

        // Launches the testing activity only while a test is in progress, passing step 2 if the
        // first step is passed and step 1 otherwise.
        testStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (certificate.getCurrentTest() != null) {
                    Intent intent = new Intent(context, TestingLicenceActivity.class);
                    if (certificate.getCurrentTest().isFirstStepPassed()) {
                        intent.putExtra(ParamKey.step.name(), 2);
                    } else {
                        intent.putExtra(ParamKey.step.name(), 1);
                    }
                    // Request code 1007 makes onActivityResult refetch the status when the test
                    // returns OK.
                    startActivityForResult(intent, 1007);
                }
            }
        });

        // Only restyles the screen back to the payment step, with no server call; setting the
        // accent text color is what lets the payment click handler proceed again.
        retryTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentButton.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                paymentButton.setBackgroundResource(R.drawable.selector_rounded_line_button);
                paymentAcceptIcon.setVisibility(View.GONE);
                testAcceptIcon.setVisibility(View.GONE);
                testBadgeView.getBackground().setColorFilter(fadeDarkLight, PorterDuff.Mode.SRC_ATOP);
                resultBadgeView.getBackground().setColorFilter(fadeDarkLight, PorterDuff.Mode.SRC_ATOP);
                resultBadgeTextView.setTextColor(lightText);
                testBadgeNumberView.setTextColor(lightText);

                paymentBadgeNumberView.setTextColor(Color.WHITE);

                paymentPanel.setBackgroundResource(R.drawable.bg_line_card);
                resultPanel.setBackgroundResource(R.drawable.bg_disable_line_card);

                testBadgeNumberView.setVisibility(View.VISIBLE);
                paymentBadgeNumberView.setVisibility(View.VISIBLE);

                scrollView.smoothScrollTo(0, 0);
            }
        });

        resultRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a chosen attempt and an empty licence state; otherwise the tap is ignored.
                if (selectedResultId == -1) {
                    return;
                }
                if (!CommonUtils.isNullOrEmpty(certificate.getLicenceState())) {
                    return;
                }

                Intent intent = new Intent(context, TestingLicenceActivity.class);
                // Sends the chosen attempt id to the testing activity; an OK return refetches the
                // status.
                intent.putExtra(ResponseField.certificate_test_id.name(), selectedResultId);
                startActivityForResult(intent, 1007);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed input is stored as the discount code before any request, so an empty
                // input also clears the code used by later purchase requests.
                final String code = discountCodeInput.getText().toString().trim();
                discountCode = code;
                // An empty code only shows a warning; a non-empty code is sent in a new status
                // fetch, whose response replaces the message view.
                if (CommonUtils.isNullOrEmpty(code)) {
                    discountMessageView.setText(R.string.discountCodeWarning);
                    discountMessageView.setVisibility(View.VISIBLE);
                } else {
                    discountMessageView.setVisibility(View.GONE);
                    fetchCertificate(code);
                }

                // The keyboard is hidden on every tap, whether or not a request was sent.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(discountCodeInput.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from the payment page: check the purchase state
        if (paymentPending == 1) {
            verifyPayment();
        }
    }

    /**
     * Asks the server for the state of the stored purchase id and reacts to the states
     * "successful" and three failure states; any other state leaves purchaseId and paymentPending
     * as they are, so the next resume checks again.
     */
    public void verifyPayment() {
        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.getBody());
                        String state = object.optString(ResponseField.state.name());
                        // Success clears the purchase state, logs the purchase to both analytics
                        // services, marks the host activity's result as OK and refetches with no
                        // discount code.
                        if(state.equals("successful")){
                            purchaseId = -1;
                            paymentPending = 0;
                            Toast.makeText(context, R.string.str_msg_successful_payment_certificate, Toast.LENGTH_SHORT).show();

                            // getJSONObject throws when "package" is missing; the purchase state
                            // and toast are then already done, but the logging, the activity
                            // result and the refresh are skipped.
                            JSONObject subObj = object.getJSONObject("package");
                            int price = subObj.optInt(ResponseField.price.name());
                            long id = subObj.optLong(ResponseField.id.name());
                            String name = subObj.optString(ResponseField.name.name());

                            // The integer price becomes a BigDecimal for the purchase event and a
                            // long for the analytics bundle.
                            Answers.getInstance().logPurchase(new PurchaseEvent()
                                    .putItemPrice(BigDecimal.valueOf(price))
                                    .putItemName(name)
                                    .putItemId(String.valueOf(id))
                                    .putSuccess(true));
                            Bundle params = new Bundle();
                            params.putLong(FirebaseAnalytics.Param.PRICE, price);
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(id));
                            analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
                            activity.setResult(Activity.RESULT_OK);
//                            Refresh Page
                            fetchCertificate("");
                        }else if(state.equals("failed_ipg") || state.equals("failed_verify_other") || state.equals("failed_verify_price")){
                            purchaseId = -1;
                            Toast.makeText(context, R.string.str_msg_unsuccessful_payment, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any non-200 status shows the failure toast and leaves the purchase fields
                    // unchanged.
                    Toast.makeText(context, R.string.str_msg_unsuccessful_payment, Toast.LENGTH_SHORT).show();
                }
            }
        };
        String url = ApiEndpoints.LICENCE_PURCHASE;
        // The stored purchase id fills the endpoint pattern, so this depends on requestPaymentUrl
        // having set it.
        url = String.format(url, String.valueOf(purchaseId));
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), token);
        ApiClient.sendWithDialog(activity, url, params, responseCallback, true);
    }


}
