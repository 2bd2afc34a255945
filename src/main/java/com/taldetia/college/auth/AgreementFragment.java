/*
 * Shows the agreement screen before the premium upgrade, for a user whose JSON arrives in the
 * fragment arguments. onCreateView parses that JSON into userData and wires the buttons only when
 * userData exists. OK sends the agreement request through ApiClient, and Cancel closes the host
 * activity. A 200 reply hands the user's raw JSON and phone number back to
 * AuthenticationActivity.showValidateMci. Any other status, or an exception in the callback, shows
 * a toast and leaves the screen as it is.
 */
package com.taldetia.college.auth;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.User;
import com.taldetia.college.R;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;
import com.taldetia.college.dialogs.Translator;
import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementFragment extends android.support.v4.app.Fragment  {
    /**
     * Host activity, assigned in onAttach; the network callbacks use it for toasts, strings and
     * navigation.
     */
    AuthenticationActivity activity;
    private View rootView;
    /**
     * Static, so the last parsed user JSON is shared by every instance and outlives this fragment.
     */
    public static String userInfoJson = "";
    private User userData;

    private Button okButton;
    private Button cancelButton;
    private TextView helpText;
    private FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context){
        // The cast throws ClassCastException unless the host is an AuthenticationActivity.
        this.activity = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
        initViews();
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = getArguments();
        // userData is created only when the UserInfo key is present; without it userData stays
        // null.
        if(bundle.containsKey(ParamKey.UserInfo.name())){
            userInfoJson = bundle.getString(ParamKey.UserInfo.name());
            userData = new User();
            // A JSONException is swallowed here, so userData stays non-null but holds whatever
            // parseJson set before failing.
            try {
                userData.parseJson(new JSONObject(userInfoJson));
            } catch (JSONException e) {}
        }
        // When no user was supplied, neither button gets a listener and the help text is left
        // unset.
        if(userData != null){
            bindListeners();
            bindHelpText();
        }
        return rootView;
    }

    private void bindHelpText() {
        helpText.setText(Translator.translate(activity, "agreement_help_text", BaseActivity.language, R.string.agreement_help_text));
    }

    private void initViews() {
        okButton = (Button) rootView.findViewById(R.id.btnOk);
        okButton.setTypeface(BaseActivity.behdadFont);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        cancelButton.setTypeface(BaseActivity.behdadFont);
        helpText = (TextView) rootView.findViewById(R.id.tvHelpMessage);
        helpText.setTypeface(BaseActivity.behdadFont);
    }

    public void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the request is skipped and only a toast is shown.
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    sendAgreement();

                    // The three checkout events are logged as soon as the request is sent, before
                    // any server reply, so they fire on failed upgrades too.
                    Answers.getInstance().logStartCheckout(new StartCheckoutEvent());
                    Branch.getInstance(activity).userCompletedAction("StartCheckoutEvent");
                    Bundle bundle = new Bundle();
                    analytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);

                } else {
                    Toast.makeText(getContext(), getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private void sendAgreement() {
        // The endpoint template takes the current language, for example "fa", as its single format
        // argument.
        String url = String.format(ApiEndpoints.MAKE_PREMIUM, BaseActivity.language);

        ContentValues params = new ContentValues();

        // The user's key is sent as the Authorization parameter; the following MCI step receives
        // the same user.
        params.put(ParamKey.Authorization.name(), userData.getKey());
        params.put(ParamKey.lang.name(), BaseActivity.language);

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    // Only status 200 moves on; every other status shows the send-error toast.
                    if (response.getStatusCode() == 200) {
                        activity.showValidateMci(userData.getRawJson(), userData.getPhoneNumber());


                    } else {
                        Toast.makeText(activity, activity.getString(R.string.msg_error_in_send_pass_code), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // String.valueOf keeps the log call from failing when the exception message is
                    // null.
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(activity, activity.getString(R.string.str_error_in_network), Toast.LENGTH_LONG).show();
                }
            }
        };
        ApiClient.sendWithDialog(activity, url, params, callback, true);
    }
}
