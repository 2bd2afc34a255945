/*
 * Verifies the SMS pass code sent to a phone number and logs the user in. onCreateView binds the
 * views, copies the phone number from the arguments into the static phoneNumber, and initView
 * wires the buttons, registers an SMS receiver and starts a two-minute countdown. When the
 * countdown ends, the retry button appears; retry calls sendPhoneNumber, which restarts the
 * countdown on success. OK, or an incoming SMS, sends the six-character code through
 * sendValidCode. On status 200 it saves the profile, sets RESULT_OK and finishes the host
 * activity, opening IabActivity first for non-premium users.
 */
package com.taldetia.college.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.IabActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.Utils;
import com.taldetia.college.libs.ServiceTools;
import com.taldetia.college.tools.Translator;

import io.branch.referral.Branch;

import org.json.JSONObject;

/**
 * SendValidCode for Authenticate user
 */
public class ValidateCodeFragment extends Fragment {

    //Context
    private AuthenticationActivity mContext;
    /**
     * Created in onCreateView and used by the login callback to log the LOGIN event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    //Views
    private Button btnOk;
    private Button btnTryAgain;
    private Button btnPhone;
    private TextView tvHelpMessage;
    private TextView tvTimer;
    private View view;
    private EditText txtCode;
    private ImageView ivLogo;
    /**
     * Holds the running countdown. startTimer replaces it and onDestroyView cancels it.
     */
    private CountDownTimer countDownTimer;

    //Data
    public static String phoneNumber = "";

    @Override
    public void onAttach(Context context) {
        // The cast limits the host to AuthenticationActivity, whose showRegisterPhoneFragment and
        // smsMessageReceiverMap this fragment uses.
        mContext = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Turns on AppCompat's support for vector drawables loaded from resources before the
        // layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        view = inflater.inflate(R.layout.fragment_validate_code, container, false);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        //Init Views
        init();

        //set arguments
        final Bundle bundle = getArguments();
        //Get Phone Number For Auth
        if (bundle.containsKey(ServerKeys.phone_number.name())) {
            // Stored in a static field, so the value outlives this fragment instance and is shared
            // by every instance.
            phoneNumber = bundle.getString(ServerKeys.phone_number.name());
            // For the "fa" language the number is shown through Utils.formatNumber, the same
            // treatment the timer text gets.
            if (BaseActivity.selectedLanguage.equals("fa")) {
                btnPhone.setText(Utils.formatNumber(phoneNumber));
            } else {
                btnPhone.setText(phoneNumber);
            }
        }

        //Init View for user event and show
        initView();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onTick from writing to tvTimer after the view has been destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Reads the field view, so it must run after the layout has been inflated in onCreateView.
     */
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
        ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
    }

    /**
     * Init View for user event and show
     */
    public void initView() {
        //Multi Language Text
        tvHelpMessage.setText(Translator.getTranslate(mContext, "activation_help_text", BaseActivity.selectedLanguage, R.string.activation_help_text));

        ivLogo.setImageResource(R.mipmap.ic_launcher);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exactly six characters are required. A shorter or longer code shows the pass
                // code error, and an offline device shows the network error without sending
                // anything.
                if (txtCode.getText().length() == 6) {
                    if (ServiceTools.isOnline(mContext)) {
                        sendValidCode(phoneNumber, txtCode.getText().toString());
                    } else {
                        Toast.makeText(mContext, getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.msg_error_in_pass_code), Toast.LENGTH_LONG).show();
                }

            }
        });

        txtCode.requestFocus();
        //Call the choose phone fragment for get the phone number again
        btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to phone entry with the current number handed back to the activity.
                mContext.showRegisterPhoneFragment(phoneNumber);
            }
        });

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a new SMS for the same number. The timer restarts only if the server
                // answers 200.
                sendPhoneNumber(phoneNumber);
            }
        });

        // The receiver writes the incoming message into the code field and clicks OK, so the
        // message passes through the same six-character and online checks as typed input.
        AuthenticationActivity.smsMessageReceiverMap.put("Message", new AuthenticationActivity.SmsMessageReceiver() {
            @Override
            public void onMessageReceive(String message) {
                // Guards against the fields being null when a message arrives.
                if (txtCode != null && btnOk != null) {
                    txtCode.setText(message);
                    btnOk.performClick();
                }
            }
        });

        startTimer();
    }

    private void startTimer() {
        // While the countdown runs the timer is shown and retry is hidden, so the user cannot
        // request another code before it ends.
        tvTimer.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.GONE);

        // Runs for 120000 ms and ticks every 1000 ms.
        countDownTimer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {

                // Converts the remaining time to mm:ss. For example, 95000 ms gives 95 s, then 95
                // % 3600 / 60 = 1 minute and 95 % 60 = 35 seconds, shown as "01:35".
                long seconds = millisUntilFinished / 1000;

                int minutes = (int) (seconds % 3600 / 60);
                seconds = seconds % 60;

                String timer = String.format("%02d:%02d", minutes, seconds);
                if (BaseActivity.selectedLanguage.equals("fa")) {
                    tvTimer.setText(Utils.formatNumber(timer));
                } else {
                    tvTimer.setText(timer);
                }

            }

            // After two minutes the timer is hidden and the retry button takes its place.
            public void onFinish() {
                tvTimer.setVisibility(View.GONE);
                btnTryAgain.setVisibility(View.VISIBLE);
            }

        }.start();
    }

    /**
     * Send Auth information and received the user profile and active or deactive the user that is depended to server
     **/
    private void sendValidCode(String phoneNumber, String passCode) {

        String url = ProjectInfo.Urls.login;
        url = String.format(url, BaseActivity.selectedLanguage);

        // The login request carries only the phone number and the typed pass code.
        final ContentValues contentValues = new ContentValues();
        contentValues.put(ServerKeys.phone_number.name(), phoneNumber);
        contentValues.put(ServerKeys.pass_code.name(), passCode);

        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                try {
                    // Reported to Firebase. It stays "Default" for premium users and becomes "IAB"
                    // when IabActivity is opened.
                    String app_mode = "Default";
                    //if user profile is exist
                    if (result.getStatus() == 200) {
                        /*close keyboard*/
                        InputMethodManager inputManager = (InputMethodManager)
                                mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard from the code field before the screen closes.
                        inputManager.hideSoftInputFromWindow(txtCode.getWindowToken(), 0);

                        JSONObject jUserInfo = new JSONObject(result.getResult());

                        UserInfo userInfo = new UserInfo();
                        // Unlike the payment flow's profile refresh, the profile is stored whether
                        // or not its key is empty.
                        userInfo.setFromJson(jUserInfo);
                        //Save User Profile
                        BaseActivity.userInfo = userInfo;

                        //Save Profile to Shared Preferences
                        SharedPreferencesHelper.putString(mContext, "userProfile", userInfo.getStringJson());

                        // Set before either branch finishes the activity, so the caller receives
                        // RESULT_OK in both cases.
                        mContext.setResult(Activity.RESULT_OK);

                        // Premium users get a confirmation toast and return to the caller. Other
                        // users are sent to IabActivity before this activity finishes.
                        if (userInfo.isPremium()) {

                            Toast.makeText(getContext(), getString(R.string.msg_activation_is_ok), Toast.LENGTH_LONG).show();

                            mContext.finish();
                        } else {
                            Intent iabActivity = new Intent(mContext, IabActivity.class);
                            startActivity(iabActivity);
                            mContext.finish();
                            app_mode = "IAB";
                        }

                        // Still runs after finish() is called, because finish() does not stop the
                        // rest of this callback.
                        Answers.getInstance().logLogin(new LoginEvent());

                        Branch branch = Branch.getInstance(mContext);
                        branch.userCompletedAction("LoginEvent");

                        //Firebase Analytic
                        Bundle bundle = new Bundle();
                        // The user's payment gateway and the app mode are attached to the Firebase
                        // LOGIN event.
                        bundle.putString("payment_type", userInfo.getPaymentGateway());
                        bundle.putString("app_mode", app_mode);

                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);


                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into "null" instead of passing
                    // null to Log.e.
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();

                }
            }
        };
        PostRequest.sendRequest(mContext, url, contentValues, requestResponse, true);
    }

    /**
     * Send the phone number to the server to request a new pass code
     *
     * @param phoneNumber phone number
     */
    private void sendPhoneNumber(String phoneNumber) {

        String url = ProjectInfo.Urls.requestSms;
        url = String.format(url, BaseActivity.selectedLanguage);

        final ContentValues contentValues = new ContentValues();
        contentValues.put(ServerKeys.phone_number.name(), phoneNumber);

        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                try {
                    //if phone number is correct
                    if (result.getStatus() == 200) {
                        // Restarting the timer hides the retry button again and starts a new
                        // two-minute countdown.
                        startTimer();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        PostRequest.sendRequest(mContext, url, contentValues, requestResponse, true);
    }


}
