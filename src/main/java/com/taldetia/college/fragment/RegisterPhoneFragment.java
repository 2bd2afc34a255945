/*
 * Collects a phone number, checks it, and asks the server to send a verification SMS. A tap on OK
 * checks, in order: the device is online, the field is not empty, and the text matches the phone
 * pattern. Each failure shows its own toast or label. A valid number is posted with the default
 * market's gateway name and, if the activity holds a user, that user's key. On HTTP 200 the
 * returned short_codes array is saved to shared preferences as "smsNumbers", and the host is asked
 * to show the code-validation screen.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.libs.ServiceTools;
import com.taldetia.college.tools.Translator;
import com.taldetia.college.util.Markets;

import org.json.JSONObject;

public class RegisterPhoneFragment extends Fragment{
    /**
     * Cast in onAttach, which throws ClassCastException if the host is not an
     * AuthenticationActivity.
     */
    private AuthenticationActivity mContext;
    private View view;
    private Button btnOk;
    private EditText txtPhone;
    private TextView tvDescription,validationLabel;
    private ImageView ivLogo;
    private TextView tvTitle;

    /**
     * Static, holding the last prefilled or accepted number across instances.
     */
    public static String phoneNumber="";

    @Override
    public void onAttach(Context context) {
        mContext = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    public RegisterPhoneFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        init();
        Bundle bundle=getArguments();
        // Arguments are optional here. When the number is present, it prefills the field and the
        // static phoneNumber.
        if(bundle!=null&&bundle.containsKey(ServerKeys.phone_number.name())){
            phoneNumber=bundle.getString(ServerKeys.phone_number.name());
            txtPhone.setText(phoneNumber);
        }
        initView();
        return view;
    }

    private void setDescription(int res){
        tvDescription.setText(getString(res));
    }

    private void init(){
        txtPhone=(EditText)view.findViewById(R.id.txtPhone);
        txtPhone.setTypeface(BaseActivity.DEFAULT_FONT);
        btnOk=(Button)view.findViewById(R.id.btnOk);
        btnOk.setTypeface(BaseActivity.DEFAULT_FONT);
        tvDescription=(TextView)view.findViewById(R.id.tvDescription);
        tvDescription.setTypeface(BaseActivity.DEFAULT_FONT);
        ivLogo=(ImageView)view.findViewById(R.id.ivLogo);
        validationLabel = (TextView)view.findViewById(R.id.validationLabel);
        validationLabel.setTypeface(BaseActivity.DEFAULT_FONT);
        tvTitle=(TextView)view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
    }

    public void initView(){
        tvTitle.setText(Translator.getTranslate(mContext,"input_your_phone_number", BaseActivity.selectedLanguage,R.string.input_your_phone_number));
        ivLogo.setImageResource(R.mipmap.ic_launcher);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any earlier validation error at the start of each tap.
                validationLabel.setVisibility(View.GONE);
                if(ServiceTools.isOnline(getContext())) {
                    // The empty check comes before the pattern, so an empty field shows a toast
                    // rather than the validation label.
                    if(!txtPhone.getText().toString().equals("") ){
                        String phone = txtPhone.getText().toString();
                        // Requires "09", then one of 0, 1, 2, 3 or 9, then any digit, then seven
                        // digits. Because matches() tests the whole string, exactly 11 digits
                        // pass. "09123456789" splits as 09, 1, 2, 3456789 and passes;
                        // "09412345678" fails on the 4.
                        String regex ="09(0(\\d)|1(\\d)|2(\\d)|3(\\d)|(9(\\d)))\\d{7}$";

                            if (phone.matches(regex)) {
                                // Re-reads the field, which gives the same text as phone and
                                // stores it in the static field.
                                phoneNumber = txtPhone.getText().toString();
                                sendPhoneNumber(phoneNumber);
                                validationLabel.setVisibility(View.GONE);
                            } else {
                                Log.e("College", "Phone number is wrong");
                                validationLabel.setVisibility(View.VISIBLE);
                            }

                    }else{
                        Toast.makeText(getContext(), getString(R.string.str_input_phone), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getContext(), getString(R.string.msg_no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void sendPhoneNumber(final String phoneNumber) {

        String url = ProjectInfo.Urls.requestSms;
        url=String.format(url, BaseActivity.selectedLanguage);
        ContentValues params = new ContentValues();
        params.put(ServerKeys.phone_number.name(),phoneNumber);
        // The gateway name comes from the default Markets entry, not from user input.
        params.put(ServerKeys.preferred_gateway.name(), Markets.getDefault().getName());
        // AuthenticationActivity.userInfo is static; the key is added only when it is set.
        if(AuthenticationActivity.userInfo!=null)
            params.put(Keys.Authorization.name(),AuthenticationActivity.userInfo.getKey());
        PostRequest.RequestResponse response = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse response) {

                try {
                    if(response.getStatus()==200){

                        JSONObject jData=new JSONObject(response.getResult());
                        // If short_codes is absent, optJSONArray returns null and toString throws.
                        // That lands in the catch below, so a network error is shown and the next
                        // screen never opens.
                        SharedPreferencesHelper.putString(mContext,"smsNumbers",jData.optJSONArray("short_codes").toString());

                        // Uses the final parameter, so the next screen gets exactly the number
                        // that was sent.
                        mContext.showValidCodeFragment(phoneNumber);

                    }else{
                        Toast.makeText(getContext(),getString(R.string.msg_error_in_send_pass_code),Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Bad JSON in the response body also ends here and is reported as a network
                    // error.
                    Log.e("@LOGIN", String.valueOf(e.getMessage()));
                    Toast.makeText(getContext(),getString(R.string.str_error_in_network),Toast.LENGTH_LONG).show();
                }
            }
        };

        PostRequest.sendRequest(mContext,url,params,response,true);

    }




}
