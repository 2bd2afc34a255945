/*
 * Collects a verification code typed by the user (or filled in by a callback), posts it with the
 * user's key to a language-specific verify endpoint, and on HTTP 200 records a purchase with
 * Crashlytics Answers, Branch and Firebase Analytics, saves the returned profile and closes the
 * host activity with RESULT_OK. onAttach keeps the host activity, then onCreateView binds the
 * views and parses the user JSON from the arguments. Only when that user has a non-empty key does
 * setListeners wire the buttons and the callback and start a two-minute countdown. The retry
 * button stays hidden until the countdown ends, and a successful resend starts the countdown
 * again.
 */
package com.taldetia.college.auth;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.PurchaseEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.User;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ValidateCodeFragment2 extends Fragment {

    /**
     * Host activity kept from onAttach; it is the Context for analytics, the keyboard service and
     * API calls, and it is finished on success.
     */
    private AuthenticationActivity authActivity;
    /**
     * User parsed from the arguments; its key is the Authorization parameter of both requests and
     * its phone number labels phoneButton.
     */
    private User userProfile;
    private FirebaseAnalytics analytics;
    private View rootView;
    private EditText codeInput;
    private Button okButton;
    private Button tryAgainButton;
    private Button phoneButton;
    private TextView helpMessage;
    private TextView timerView;
    /**
     * The countdown currently running, replaced by each startCountdown call and cancelled in
     * onDestroyView.
     */
    private CountDownTimer countdownTimer;

    public ValidateCodeFragment2() {
    }

    @Override
    public void onAttach(Context context) {
        // A host that is not an AuthenticationActivity makes this cast throw ClassCastException.
        authActivity = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_validate_code, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The analytics instance is used only in the success branch of submitCode.
        analytics = FirebaseAnalytics.getInstance(authActivity);
        // Views must be bound before loadUserInfo, because loadUserInfo writes the phone number
        // into phoneButton.
        bindViews();

        loadUserInfo();

        // With an empty key the screen is returned without listeners, so OK, retry, the callback
        // and the countdown are never set up.
        if (userProfile.getKey().isEmpty()) {
            return rootView;
        }

        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onTick from writing to timerView once the view hierarchy is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroyView();
    }

    private void loadUserInfo() {
        Bundle arguments = getArguments();
        // The user is parsed only when the arguments carry the UserInfo entry.
        if (arguments.containsKey(ParamKey.UserInfo.name())) {
            String userInfoStr = arguments.getString(ParamKey.UserInfo.name());
            try {
                userProfile = new User();
                userProfile.parseJson(new JSONObject(userInfoStr));
            } catch (JSONException e) {
                // A JSON error is only printed; the User created above stays in the field and is
                // still used for the phone label and the key check.
                e.printStackTrace();
            }
            phoneButton.setText(userProfile.getPhoneNumber());
        }
    }

    private void bindViews() {
        codeInput = (EditText) rootView.findViewById(R.id.txtCode);
        codeInput.setTypeface(BaseActivity.behdadFont);
        okButton = (Button) rootView.findViewById(R.id.btnOk);
        okButton.setTypeface(BaseActivity.behdadFont);
        tryAgainButton = (Button) rootView.findViewById(R.id.btnTryAgain);
        tryAgainButton.setTypeface(BaseActivity.behdadFont);
        phoneButton = (Button) rootView.findViewById(R.id.btnPhone);
        phoneButton.setTypeface(BaseActivity.behdadFont);
        helpMessage = (TextView) rootView.findViewById(R.id.tvHelpMessage);
        helpMessage.setTypeface(BaseActivity.behdadFont);
        timerView = (TextView) rootView.findViewById(R.id.tvTimer);
        timerView.setTypeface(BaseActivity.behdadFont);
    }

    /**
     * Called only after the key check in onCreateView; registers every listener and then starts
     * the first countdown.
     */
    public void setListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code gives the pass-code error toast and no network gives the network
                // toast; only a non-empty code with a network is submitted.
                if (!codeInput.getText().toString().isEmpty()) {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        submitCode(codeInput.getText().toString());
                    } else {
                        Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.msg_error_in_pass_code), Toast.LENGTH_LONG).show();
                }
            }
        });

        codeInput.requestFocus();

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        // Data passed to this "Message" callback is copied into the code field but not submitted;
        // the user still has to press OK.
        AuthenticationActivity.callbacks.put("Message", new AuthenticationActivity.ResultCallback() {
            @Override
            public void onResult(String data) {
                if (codeInput != null && okButton != null) {
                    codeInput.setText(data);
                }
            }
        });

        startCountdown();
    }

    /**
     * Shows the timer and hides retry, then counts down 120000 ms in 1000 ms ticks, which is two
     * minutes.
     */
    private void startCountdown() {
        timerView.setVisibility(TextView.VISIBLE);
        tryAgainButton.setVisibility(Button.GONE);

        countdownTimer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Example: 95000 ms left gives 95 s, so second = 35 and min = 1, formatted as
                // "01:35"; the % 3600 never matters under two minutes.
                long second = (millisUntilFinished / 1000) % 3600 % 60;
                int min = (int) (millisUntilFinished / 1000 % 3600 / 60);
                String timeInterval = String.format("%02d:%02d", min, second);

                // For the "fa" language the digits are converted to Persian digits before display.
                if (BaseActivity.language.equals("fa"))
                    timerView.setText(CommonUtils.toPersianDigitsString(timeInterval));
                else
                    timerView.setText(timeInterval);
            }

            // Retry only becomes visible here, so a resend cannot be requested while the timer
            // runs.
            public void onFinish() {
                timerView.setVisibility(TextView.GONE);
                tryAgainButton.setVisibility(Button.VISIBLE);
            }

        }.start();
    }

    private void submitCode(String code) {
        // The endpoint template takes the current language as its only format argument.
        String url = String.format(AppConfig.ApiEndpoints.VERIFY_MCI_PIN, BaseActivity.language);

        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        params.put(ResponseField.pass_code.name(), code);

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                try {

                    // Only HTTP 200 counts as success; any other status gives the send-error toast
                    // and leaves the screen open.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

                        //--- Crashlytics Purchase
                        com.crashlytics.android.answers.Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemType(BaseActivity.userProfile.getPaymentGateway())
                                .putSuccess(true));

                        //--- Branch
                        io.branch.referral.Branch.getInstance(authActivity).userCompletedAction("PurchaseEvent");

                        //--- Firebase Analytics E-Commerce
                        Bundle params = new Bundle();
                        // The purchase is logged with a fixed price of 0, item name "MCI" and item
                        // id "0".
                        params.putLong("price", 0);
                        params.putString("item_name", "MCI");
                        params.putString("item_id", String.valueOf(0));
                        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);

                        //--- Hiding code keyboard
                        InputMethodManager imm = (InputMethodManager) authActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the activity is finished.
                        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

                        // The body is parsed into a local User that shadows the field, and the raw
                        // body is stored under the "userProfile" preference key.
                        JSONObject object = new JSONObject(response.getBody());
                        User userProfile = new User();
                        userProfile.parseJson(object);
                        PreferenceHelper.setString(authActivity, "userProfile", response.getBody());

                        Toast.makeText(getContext(), getString(R.string.msg_activation_is_ok), Toast.LENGTH_LONG).show();


                        // The new profile becomes the app-wide BaseActivity.userProfile before the
                        // activity returns RESULT_OK and closes.
                        BaseActivity.userProfile = userProfile;
                        authActivity.setResult(Activity.RESULT_OK);
                        authActivity.finish();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Any exception, including an unparsable body, is logged and shown as a
                    // network error; analytics events logged before the failure stay logged.
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }

        };

        ApiClient.sendWithDialog(authActivity, url, params, callback, true);
    }

    /**
     * Requests a new code with the user's key and language; success restarts the countdown, which
     * hides retry again, and failure shows a toast.
     */
    private void resendCode() {

        String url = String.format(AppConfig.ApiEndpoints.REQUEST_MCI_PIN, BaseActivity.language);

        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        params.put(ParamKey.lang.name(), BaseActivity.language);

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                try {

                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        startCountdown();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }

        };

        ApiClient.sendWithDialog(authActivity, url, params, callback, true);
    }
}
