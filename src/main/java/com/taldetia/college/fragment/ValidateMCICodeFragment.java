/*
 * Runs the screen where a user enters the pass code sent to their phone and submits it to the
 * server. The host activity is captured in onAttach. onCreateView then finds the views, reads a
 * UserInfo JSON argument and, only when its key is non-empty, wires the buttons and the SMS
 * callback and starts a two-minute countdown. A successful verification logs a purchase to the
 * analytics libraries and saves the returned profile JSON in preferences. It then replaces
 * BaseActivity.userInfo and finishes the activity with RESULT_OK. When the countdown ends, "try
 * again" asks the server to send a new pin and restarts the countdown.
 */
package com.taldetia.college.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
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

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.ServiceTools;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ValidateMCICodeFragment extends Fragment {

    private EditText txtCode;
    private Button btnOk;
    private Button btnTryAgain;
    private Button btnPhone;
    private TextView tvHelpMessage;
    private TextView tvTimer;
    /**
     * Set in onAttach. It is used as the Context for analytics, requests and preferences, and is
     * the activity finished on success.
     */
    private AuthenticationActivity mContext;
    private View view;
    private FirebaseAnalytics mFirebaseAnalytics;
    private UserInfo userInfo;
    /**
     * Holds the most recent countdown so onDestroyView can stop it.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onAttach(Context context) {
        // The cast means the fragment can only be hosted by an AuthenticationActivity; any other
        // host throws ClassCastException here.
        mContext = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        view = inflater.inflate(R.layout.fragment_validate_code, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // init must run before initArgument, because initArgument writes the phone number into
        // btnPhone, which init looks up.
        init();
        initArgument();
        // With an empty key the view is returned with no click listeners, no SMS callback and no
        // timer, so the buttons do nothing.
        if (userInfo.getKey().isEmpty()) {
            return view;
        }
        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onTick and onFinish from updating tvTimer and btnTryAgain after the
        // view is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    private void initArgument() {
        Bundle bundle = getArguments();
        if (bundle.containsKey(Keys.UserInfo.name())) {
            String user = bundle.getString(Keys.UserInfo.name());
            try {
                userInfo = new UserInfo();
                // The argument string is parsed into a fresh UserInfo. Its key later authorizes
                // both requests, and its phone number labels btnPhone.
                userInfo.setFromJson(new JSONObject(user));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            btnPhone.setText(userInfo.getPhoneNumber());
        }
    }

    private void init() {
        txtCode = (EditText) view.findViewById(R.id.txtCode);
        txtCode.setTypeface(BaseActivity.DEFAULT_FONT);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setTypeface(BaseActivity.DEFAULT_FONT);
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setTypeface(BaseActivity.DEFAULT_FONT);
        btnPhone = (Button) view.findViewById(R.id.btnPhone);
        btnPhone.setTypeface(BaseActivity.DEFAULT_FONT);
        tvHelpMessage = (TextView) view.findViewById(R.id.tvHelpMessage);
        tvHelpMessage.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTimer = (TextView) view.findViewById(R.id.tvTimer);
        tvTimer.setTypeface(BaseActivity.DEFAULT_FONT);
    }

    public void initView() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field shows the pass-code error. Being offline shows the network error.
                // In both cases no request is sent.
                if (!txtCode.getText().toString().isEmpty()) {
                    if (ServiceTools.isOnline(getContext()))
                        sendValidCode(txtCode.getText().toString());
                    else
                        Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.msg_error_in_pass_code), Toast.LENGTH_LONG).show();
                }
            }
        });
        txtCode.requestFocus();
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequestMCIPin();
            }
        });

        // The callback is stored under the fixed key "Message", so a later registration under that
        // key replaces this one. It only fills the field; the user still has to press OK to
        // submit.
        AuthenticationActivity.smsMessageReceiverMap.put("Message", new AuthenticationActivity.SmsMessageReceiver() {
            @Override
            public void onMessageReceive(String message) {
                if (txtCode != null && btnOk != null) {
                    txtCode.setText(message);
                }
            }
        });

        startTimer();
    }

    private void startTimer() {
        tvTimer.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.GONE);
        // Runs for 120000 ms and ticks every 1000 ms. The retry button stays hidden until onFinish
        // shows it again.
        countDownTimer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                // For example, 95000 ms left gives seconds 95, then minutes 95 % 3600 / 60 = 1 and
                // seconds 95 % 60 = 35, so the text is "01:35".
                long seconds = millisUntilFinished / 1000;
                int minutes = (int) (seconds % 3600 / 60);
                seconds = seconds % 60;
                String finalDate = String.format("%02d:%02d", minutes, seconds);
                // For the "fa" language the formatted text goes through Utils.formatNumber before
                // it is shown.
                if (BaseActivity.selectedLanguage.equals("fa")) {
                    tvTimer.setText(Utils.formatNumber(finalDate));
                } else {
                    tvTimer.setText(finalDate);
                }
            }

            public void onFinish() {
                tvTimer.setVisibility(View.GONE);
                btnTryAgain.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Posts the user's key as Authorization together with the entered code, to the verify URL
     * filled with the current language.
     */
    private void sendValidCode(String passCode) {
        String url = ProjectInfo.Urls.verifyMCIPin;
        url = String.format(url, BaseActivity.selectedLanguage);
        ContentValues contentValues = new ContentValues();
        contentValues.put(Keys.Authorization.name(), userInfo.getKey());
        contentValues.put(ServerKeys.pass_code.name(), passCode);
        PostRequest.RequestResponse responce = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {
                try {
                    // Only status 200 counts as success. Any other status shows the send-pass-code
                    // error and leaves the screen open.
                    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                        .putItemType(BaseActivity.userInfo.getPaymentGateway())
                                        .putSuccess(true)
                        );
                        Branch.getInstance(mContext).userCompletedAction("PurchaseEvent");

                        Bundle bundle = new Bundle();
                        // The event is logged with price 0, item name "MCI" and item id "0".
                        bundle.putLong(FirebaseAnalytics.Param.PRICE, 0);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MCI");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(0));
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

                        // Hides the keyboard before the activity is finished.
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtCode.getWindowToken(), 0);

                        JSONObject userInfoJson = new JSONObject(response.getResult());
                        UserInfo _ui = new UserInfo();
                        _ui.setFromJson(userInfoJson);

                        // The raw response string is stored under "userProfile", and a parsed copy
                        // of it becomes the global BaseActivity.userInfo.
                        SharedPreferencesHelper.putString(mContext, "userProfile", response.getResult());

                        Toast.makeText(getContext(), getString(R.string.msg_activation_is_ok), Toast.LENGTH_LONG).show();
                        BaseActivity.userInfo = _ui;
                        // RESULT_OK tells the activity that started AuthenticationActivity that
                        // activation succeeded.
                        mContext.setResult(Activity.RESULT_OK);
                        mContext.finish();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e("@LOGIN", String.valueOf(ex.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        PostRequest.sendRequest(mContext, url, contentValues, responce, true);
    }

    /**
     * Asks the server to send a new pin, passing the key and the language. The retry button is
     * only visible once the previous countdown has finished.
     */
    private void sendRequestMCIPin() {
        String url = ProjectInfo.Urls.requestMciPin;
        url = String.format(url, BaseActivity.selectedLanguage);
        ContentValues contentValues = new ContentValues();
        contentValues.put(Keys.Authorization.name(), userInfo.getKey());
        contentValues.put(Keys.lang.name(), BaseActivity.selectedLanguage);
        PostRequest.RequestResponse responce = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {
                try {
                    if (response.getStatus() == HttpURLConnection.HTTP_OK) {
                        // A 200 response restarts the countdown and hides the retry button again.
                        startTimer();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Log.e("@LOGIN", String.valueOf(ex.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        PostRequest.sendRequest(mContext, url, contentValues, responce, true);
    }

}
