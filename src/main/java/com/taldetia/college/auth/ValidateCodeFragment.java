/*
 * Takes the SMS activation code for a phone number, logs the user in with it, and ends the
 * authentication activity with RESULT_OK. The number arrives in the arguments and is shown on a
 * button that leads back to the phone screen. A two-minute countdown hides the retry button until
 * it ends, and retry asks the server for a new code and restarts the countdown. A code delivered
 * through AuthenticationActivity's static callbacks map under "Message" is typed in and submitted
 * as if the user pressed verify. On login the user profile and capability flags are stored in
 * preferences before the broadcast and finish.
 */
package com.taldetia.college.auth;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.User;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;
import com.taldetia.college.dialogs.Translator;
import io.branch.referral.Branch;

import org.json.JSONObject;

/***
 * Handles sign in
 */
public class ValidateCodeFragment extends android.support.v4.app.Fragment {
    /**
     * Cleared in onDestroy; the "Message" callback checks it before acting.
     */
    private AuthenticationActivity activity;
    private View rootView;
    private Button verifyButton;
    private Button retryButton;
    private Button phoneButton;
    private TextView helpText;
    private EditText codeInput;
    private ImageView logoImage;
    private TextView timerText;
    /**
     * Static, so it is shared across instances. It is used by verify, retry and the phone button.
     */
    public static String phoneNumber = "";
    private FirebaseAnalytics analytics;
    /**
     * Holds the running countdown so that startCountdown and onDestroyView can cancel it.
     */
    private CountDownTimer countdownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_validate_code, container, false);
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        analytics.logEvent("confirm_code_open", bundle);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initViews();
        Bundle args = getArguments();
        // The arguments bundle is read without a null check, so this screen must be opened with
        // arguments.
        if (args.containsKey(ResponseField.phone_number.name())) {
            phoneNumber = args.getString(ResponseField.phone_number.name());
            // For "fa" the number is shown with Persian digits; otherwise it is shown as given.
            if (BaseActivity.language.equals("fa"))
                phoneButton.setText(CommonUtils.toPersianDigitsString(phoneNumber));
            else
                phoneButton.setText(phoneNumber);
        }
        bindListeners();
        return rootView;
    }

    private void initViews() {
        codeInput = (EditText) rootView.findViewById(R.id.txtCode);
        codeInput.setTypeface(BaseActivity.behdadFont);

        verifyButton = (Button) rootView.findViewById(R.id.btnOk);
        verifyButton.setTypeface(BaseActivity.behdadFont);
        retryButton = (Button) rootView.findViewById(R.id.btnTryAgain);
        retryButton.setTypeface(BaseActivity.behdadFont);
        phoneButton = (Button) rootView.findViewById(R.id.btnPhone);
        phoneButton.setTypeface(BaseActivity.behdadFont);
        helpText = (TextView) rootView.findViewById(R.id.tvHelpMessage);
        helpText.setTypeface(BaseActivity.behdadFont);
        timerText = (TextView) rootView.findViewById(R.id.tvTimer);
        timerText.setTypeface(BaseActivity.behdadFont);
        logoImage = (ImageView) rootView.findViewById(R.id.ivLogo);
    }

    public void bindListeners() {
        helpText.setText(Translator.translate(activity, "activation_help_text", BaseActivity.language, R.string.activation_help_text));
        logoImage.setImageResource(R.mipmap.ic_launcher);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least four characters are needed. The length is checked before the network,
                // so a short code gets its own toast even when offline.
                if (codeInput.getText().length() >= 4) {
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        verifyCode(phoneNumber, codeInput.getText().toString());
                        analytics.logEvent("send_confirm_code_select", new Bundle());
                    } else {
                        Toast.makeText(activity, getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.msg_error_in_pass_code), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Focus is put on the code field so the user can type at once.
        codeInput.requestFocus();

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the phone screen and pre-fills the current number there.
                activity.showRegisterPhone(phoneNumber);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-sends the code for the number this screen was opened with.
                resendCode(phoneNumber);
            }
        });

        // Fills in and submits a code that the activity delivers under "Message"
        AuthenticationActivity.callbacks.put("Message", new AuthenticationActivity.ResultCallback() {
            @Override
            public void onResult(String value) {
                // A result delivered after onDestroy has cleared activity is ignored. codeInput and
                // verifyButton are never cleared, so activity is the check that matters.
                if (codeInput != null && verifyButton != null && activity != null){
                    codeInput.setText(value);
                    verifyButton.performClick();
                }
            }
        });

        codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on ACTION_DOWN presses verify, but false is always returned, so the key
                // event is never marked consumed.
                if (event != null)
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            verifyButton.performClick();
                        }
                return false;
            }
        });


        // The first countdown starts when the listeners are bound, once per created view.
        startCountdown();

    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled here because onTick and onFinish write to views that are being
        // destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // activity is cleared and the "Message" entry removed, so the static callbacks map no
        // longer reaches this fragment after onDestroy.
        this.activity = null;
        AuthenticationActivity.callbacks.remove("Message");
        super.onDestroy();
    }

    private void startCountdown() {
        // The timer is shown and retry hidden until onFinish swaps them back.
        timerText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // 2 * 60 * 1000 = 120000 ms in all, with one tick per 1000 ms. Each call cancels the
        // previous timer and builds a new one.
        if (countdownTimer != null)
            countdownTimer.cancel();
        countdownTimer = new CountDownTimer(2 * 60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Whole seconds are taken mod 3600, then split into minutes and seconds. For
                // example, 95000 ms gives 95, so minutes 1 and seconds 35, shown as "01:35".
                long hours = millisUntilFinished / 1000 % 3600;
                int minutes = (int) (hours / 60);
                long seconds = hours % 60;
                String time = String.format("%02d:%02d", minutes, seconds);
                if (BaseActivity.language.equals("fa"))
                    timerText.setText(CommonUtils.toPersianDigitsString(time));
                else
                    timerText.setText(time);
            }

            @Override
            public void onFinish() {
                // When time runs out the timer is hidden and the retry button appears.
                timerText.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException unless the host is an AuthenticationActivity.
        this.activity = (AuthenticationActivity) context;
        super.onAttach(context);
    }


    private void verifyCode(String phone_number, String password) {
        // The login endpoint template takes the current language as its only format argument.
        String url = String.format(ApiEndpoints.LOGIN, BaseActivity.language);

        ContentValues params = new ContentValues();

        params.put(ResponseField.phone_number.name(), phone_number);
        // The typed code is sent as pass_code next to the phone number.
        params.put(ResponseField.pass_code.name(), password);


        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    if (response.getStatusCode() == 200) {
                        // The keyboard is hidden before the activity finishes, using the code
                        // field's window token.
                        InputMethodManager keyboard = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

                        JSONObject resJson = new JSONObject(response.getBody());
                        User user = new User();
                        user.parseJson(resJson);
                        // The parsed user becomes the static BaseActivity.userProfile, and its raw
                        // JSON is saved under "userProfile".
                        BaseActivity.userProfile = user;
                        PreferenceHelper.setString(activity, "userProfile", user.getRawJson());
                        // The flags are written only when capabilities is present, so otherwise
                        // earlier stored values are kept. google_accepted defaults to true and
                        // demographic to false when the key is absent.
                        if (resJson.has(ResponseField.capabilities.name())) {
                            JSONObject capJson = resJson.optJSONObject(ResponseField.capabilities.name());
                            boolean googleAccepted = capJson.optBoolean(ResponseField.google_accepted.name(), true);
                            PreferenceHelper.setBoolean(activity, "googleAccepted", googleAccepted);
                            boolean demographic = capJson.optBoolean(ResponseField.demographic.name(), false);
                            PreferenceHelper.setBoolean(activity, "demographic", demographic);
                        }
                        // RESULT_OK is set before finish so the caller receives it. The
                        // "com.taldetia.college.payment" broadcast also goes out before finish.
                        activity.setResult(Activity.RESULT_OK);
                        Toast.makeText(getContext(), getString(R.string.msg_activation_is_ok), Toast.LENGTH_LONG).show();

                        Intent throwIntent = new Intent("com.taldetia.college.payment");
                        activity.sendBroadcast(throwIntent);
                        activity.finish();

                        // The login events are logged after finish has been requested;
                        // payment_type comes from the parsed user's payment gateway.
                        Answers.getInstance().logLogin(new LoginEvent());
                        Branch.getInstance(activity).userCompletedAction("LoginEvent");
                        Bundle bundle = new Bundle();
                        bundle.putString("payment_type", user.getPaymentGateway());
                        bundle.putString("app_mode", "Default");
                        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                    } else {
                        // Any status other than 200, such as a wrong code, shows the send-error
                        // toast and keeps the screen open.
                        Toast.makeText(activity, getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // An exception in parsing or later steps is logged and reported with the
                    // network-error toast.
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(activity, getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        ApiClient.sendWithDialog(activity, url, params, callback, true);
    }

    /***
     * send phone number and request for sending activation code
     *
     * @param phoneNumber
     */

    private void resendCode(String phoneNumber) {

        // Same request as PhoneRegisterFragment.requestActivationCode, but the reply's short codes
        // are not stored here.
        String url = String.format(ApiEndpoints.REQUEST_SMS, BaseActivity.language);

        ContentValues params = new ContentValues();

        params.put(ResponseField.phone_number.name(), phoneNumber);
        params.put(ResponseField.preferred_gateway.name(), "ipg");
        if (AuthenticationActivity.userProfile != null)
            params.put(ParamKey.Authorization.name(), AuthenticationActivity.userProfile.getKey());
        // The campaign value is read from a string resource, so it is fixed per build.
        params.put(ParamKey.campaign.name(), activity.getString(R.string.campaign));


        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    if (response.getStatusCode() == 200) {
                        // A 200 reply restarts the two-minute countdown, hiding retry again.
                        startCountdown();
                    } else {
                        // On failure the countdown is not restarted, so the retry button stays
                        // visible.
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        ApiClient.sendWithDialog(activity, url, params, callback, true);
    }
}
