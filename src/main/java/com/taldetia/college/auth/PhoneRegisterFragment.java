/*
 * Collects a mobile number, checks its format and asks the server to send an activation code by
 * SMS. onCreateView logs an open event, fills the input from a phone_number argument if one is
 * given, and binds the listeners. Pressing submit, or Enter in the input, checks the network, then
 * emptiness, then the pattern before calling requestActivationCode. On a 200 reply, the server's
 * short_codes are stored under "smsNumbers" and the host switches to the code-entry screen with
 * the same number. The static phoneNumber keeps the last submitted or pre-filled number across
 * instances.
 */
package com.taldetia.college.auth;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AboutUsActivity;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;
import com.taldetia.college.dialogs.Translator;

import org.json.JSONObject;

/***
 * Handles login
 */
public class PhoneRegisterFragment extends android.support.v4.app.Fragment {
    /**
     * Set in onAttach. The cast there requires the host to be an AuthenticationActivity.
     */
    private AuthenticationActivity activity;

    private View rootView;
    private Button submitButton;
    private EditText phoneInput;
    private TextView helpText;
    private TextView descriptionText;
    private TextView priceText;
    private ImageView logoImage;
    private TextView titleText;
    /**
     * Static, so it is shared by every instance. It is overwritten by the argument in onCreateView
     * and by each valid submit.
     */
    public static String phoneNumber = "";
    private FirebaseAnalytics analytics;
    /**
     * Hidden at the start of each submit and shown only when the number fails the pattern.
     */
    private TextView validationError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_register_phone, container, false);
        // Relies on onAttach having already assigned activity.
        analytics = FirebaseAnalytics.getInstance(activity);
        // The open event is logged with an empty parameter bundle.
        Bundle bundle = new Bundle();
        analytics.logEvent("phone_register_open", bundle);
        initViews();
        Bundle args = getArguments();
        // Unlike the other fragments, a missing arguments bundle is tolerated here and simply
        // leaves the input empty.
        if (args != null && args.containsKey(ResponseField.phone_number.name())) {
            phoneNumber = args.getString(ResponseField.phone_number.name());
            phoneInput.setText(phoneNumber);
        }
        bindListeners();
        return rootView;
    }

    private void initViews() {
        phoneInput = (EditText) rootView.findViewById(R.id.txtPhone);
        phoneInput.setTypeface(BaseActivity.behdadFont);
        submitButton = (Button) rootView.findViewById(R.id.btnOk);
        submitButton.setTypeface(BaseActivity.behdadFont);
        descriptionText = (TextView) rootView.findViewById(R.id.tvDescription);
        descriptionText.setTypeface(BaseActivity.behdadFont);
        logoImage = (ImageView) rootView.findViewById(R.id.ivLogo);
        validationError = (TextView) rootView.findViewById(R.id.validationLabel);
        validationError.setTypeface(BaseActivity.behdadFont);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        titleText.setTypeface(BaseActivity.behdadFont);
        helpText = (TextView) rootView.findViewById(R.id.tvHelp);
        helpText.setTypeface(BaseActivity.behdadFont);
        priceText = (TextView) rootView.findViewById(R.id.tvPrice);
    }

    public void bindListeners() {
        // The title comes from Translator for the current language, with the bundled string
        // resource given as the fallback.
        titleText.setText(Translator.translate(activity, "input_your_phone_number", BaseActivity.language, R.string.input_your_phone_number));
        logoImage.setImageResource(R.mipmap.ic_launcher);


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the old error first means a network or empty-input failure never leaves
                // a stale pattern error on screen.
                validationError.setVisibility(View.GONE);
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    // The checks run in order: network, then non-empty, then pattern, and each
                    // failure gives its own feedback.
                    if (!phoneInput.getText().toString().equals("")) {
                        // 11-digit mobile number starting with 090-093 or 099
                        if (phoneInput.getText().toString().matches("09(0(\\d)|1(\\d)|2(\\d)|3(\\d)|(9(\\d)))\\d{7}$")) {
                            // For example, "09121234567" passes: "09", then "1" and a digit, then
                            // seven more digits. "0912123456" has one digit too few and fails.
                            phoneNumber = phoneInput.getText().toString();
                            requestActivationCode(phoneNumber);
                            validationError.setVisibility(View.GONE);
                            analytics.logEvent("send_phone_number_select", new Bundle());
                        } else {
                            Log.e("College", "Phone number is wrong");
                            validationError.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.str_input_phone), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        phoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ENTER on ACTION_DOWN submits, and that event is consumed by returning true.
                // The matching ACTION_UP and all other keys fall through as unhandled.
                if (event != null)
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            submitButton.performClick();
                            return true;
                        }
                return false;
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help text opens AboutUsActivity on top of the authentication flow.
                Intent intent = new Intent(activity, AboutUsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void requestActivationCode(final String phoneNumber) {
        // The endpoint template takes the current language as its only format argument.
        String url = String.format(ApiEndpoints.REQUEST_SMS, BaseActivity.language);

        ContentValues params = new ContentValues();

        params.put(ResponseField.phone_number.name(), phoneNumber);
        // The preferred gateway is always "ipg"; ValidateCodeFragment.resendCode sends the same
        // parameters.
        params.put(ResponseField.preferred_gateway.name(), "ipg");
        // Authorization is added only when a static user profile already exists, so a first-time
        // user sends just the phone number, gateway and campaign.
        if (AuthenticationActivity.userProfile != null)
            params.put(ParamKey.Authorization.name(), AuthenticationActivity.userProfile.getKey());
        // The campaign value is read from a string resource, so it is fixed per build.
        params.put(ParamKey.campaign.name(), activity.getString(R.string.campaign));


        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    if (response.getStatusCode() == 200) {
                        JSONObject resJson = new JSONObject(response.getBody());
                        // The short_codes array is stored as JSON text. If the reply has no
                        // short_codes, optJSONArray gives null, toString throws, and the catch
                        // below shows the network toast instead of moving on.
                        PreferenceHelper.setString(activity, "smsNumbers", resJson.optJSONArray("short_codes").toString());
                        // Runs only after the preference write succeeds, passing the number
                        // captured for this request.
                        activity.showValidateCode(phoneNumber);
                    } else {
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

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException unless the host is an AuthenticationActivity.
        this.activity = (AuthenticationActivity) context;
        super.onAttach(context);
    }
}
