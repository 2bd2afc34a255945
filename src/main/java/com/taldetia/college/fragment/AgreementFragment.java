/*
 * Shows an agreement screen for a user whose profile arrives as a JSON string in the fragment
 * arguments. When the device is online, tapping OK posts that user's key and the selected language
 * to a URL. It also reports a checkout start to three analytics services. On HTTP 200 the hosting
 * AuthenticationActivity is asked to show the next code-entry screen, with the user's JSON and
 * phone number. Cancel closes the host activity. The raw profile string is kept in a static field
 * shared by all instances.
 */
package com.taldetia.college.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.libs.ServiceTools;
import com.taldetia.college.tools.Translator;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementFragment extends Fragment {
    /**
     * Set in onAttach. The cast throws ClassCastException if the host is not an
     * AuthenticationActivity. It is used for translation, analytics, closing the screen and moving
     * to the next one.
     */
    AuthenticationActivity mContext;
    private View view;
    /**
     * Static, so the last profile string parsed here is shared across instances and outlives this
     * fragment.
     */
    public  static String profile="";
    private UserInfo userInfo;
    private Button btnOk;
    private Button btnCancel;
    private TextView tvHelpMessage;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onAttach(Context context) {
        mContext = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    public AgreementFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        view = inflater.inflate(R.layout.fragment_agreement, container, false);
        // Must run first, because initView and initData use the views it finds.
        init();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        Bundle bundle=getArguments();
        if(bundle.containsKey(Keys.UserInfo.name())){
            profile=bundle.getString(Keys.UserInfo.name());
            // Created before parsing, so a JSON failure leaves a non-null, unfilled UserInfo
            // rather than null.
            userInfo=new UserInfo();
            try {
                userInfo.setFromJson(new JSONObject(profile));
            } catch (JSONException e) {
            }
        }
        // Null only when the arguments lack the UserInfo key; the view is then returned without
        // button listeners or help text.
        if(userInfo==null){
            return view;
        }
        initView();
        initData();
        return view;

    }

    private void initData() {
        // Looks the help text up by key for the selected language, passing the matching string
        // resource as well.
        tvHelpMessage.setText(Translator.getTranslate(mContext,"agreement_help_text", BaseActivity.selectedLanguage,R.string.agreement_help_text));
    }


    private void init() {
        btnOk=(Button)view.findViewById(R.id.btnOk);
        btnOk.setTypeface(BaseActivity.DEFAULT_FONT);
        btnCancel=(Button)view.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(BaseActivity.DEFAULT_FONT);
        tvHelpMessage=(TextView)view.findViewById(R.id.tvHelpMessage);
        tvHelpMessage.setTypeface(BaseActivity.DEFAULT_FONT);

    }

    public void initView(){
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics events are logged only when a request is actually sent, not when
                // offline.
                if(ServiceTools.isOnline(getContext())) {
                    makePremium();

                    // Report the start of checkout to the analytics services
                    Answers.getInstance().logStartCheckout(new StartCheckoutEvent());
                    Branch.getInstance(mContext).userCompletedAction("StartCheckoutEvent");

                    Bundle bundle=new Bundle();
                    // The event is logged with an empty bundle, so it carries no parameters.
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT,bundle);

                }else{
                    Toast.makeText(getContext(),getString(R.string.str_error_in_network),Toast.LENGTH_LONG).show();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole host activity, not just this fragment.
                mContext.finish();
            }
        });
    }

    private void makePremium() {

        String url = ProjectInfo.Urls.requestMciPin;
        // The URL constant is a format template; the selected language is substituted into it.
        url=String.format(url,BaseActivity.selectedLanguage);
        ContentValues params = new ContentValues();
        // The user's key is sent under the Authorization parameter name.
        params.put(Keys.Authorization.name(),userInfo.getKey());
        params.put(Keys.lang.name(), BaseActivity.selectedLanguage);
        PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {

                try {
                    // Only status 200 counts as success; any other status shows the send-pass-code
                    // error.
                    if(response.getStatus()==200){

                        mContext.showMCIValidCodeFragment(userInfo.getStringJson(),userInfo.getPhoneNumber());

                    }else{
                        Toast.makeText(mContext,mContext.getString(R.string.msg_error_in_send_pass_code),Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(mContext,mContext.getString(R.string.str_error_in_network),Toast.LENGTH_LONG).show();
                }
            }
        };
        PostRequest.sendRequest(mContext,url,params,response,true);
    }
}
