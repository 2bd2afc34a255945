/*
 * Drives the sign-up and purchase screens by swapping one fragment at a time into
 * R.id.fragment_holder. The screens are phone entry, code validation, a second validation step,
 * payment packages and level selection. onCreate picks the first screen from the PagePosition
 * extra and the shared userProfile, and the public show* methods move between screens afterwards.
 * Each show* method also restyles the toolbar, status bar and logo, and records the step in stage
 * and currentStep, which onBackPressed reads. Purchase results arriving in onActivityResult are
 * rebroadcast as sku and token extras and logged to Firebase Analytics.
 */
package com.taldetia.college;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.auth.AgreementFragment;
import com.taldetia.college.auth.PaymentPackagesFragment;
import com.taldetia.college.auth.PhoneRegisterFragment;
import com.taldetia.college.auth.ValidateCodeFragment;
import com.taldetia.college.auth.ValidateCodeFragment2;
import com.taldetia.college.certificate.CertificateFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends BaseActivity {

    /**
     * Request code that onActivityResult compares against to recognise a returning purchase flow;
     * whatever starts that flow has to use the same value for its result to be handled.
     */
    private int purchaseRequestCode = 9001;

    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * Holds -1 until onCreate gets past the purchase-link check. Afterwards the matching show*
     * methods set it to 0 for phone entry, 1 for code validation and 3 for the second validation;
     * the payment and level screens leave it unchanged.
     */
    private int stage = -1;

    private Class<?> fragmentClasses[] = new Class<?>[]{
            PhoneRegisterFragment.class,
            ValidateCodeFragment.class,
            AgreementFragment.class
    };

    private String phoneNumber = "";

    /**
     * Screen marker kept apart from stage: 0 for phone entry, 1 for payment packages, 3 for code
     * validation or level selection. onBackPressed offers the discount only while it is 1, and
     * showValidateMci leaves it as it was.
     */
    private int currentStep;
    private Context appContext;
    private RecyclerView recyclerView;
    private View logoView;

    /**
     * Read from the PagePosition extra in onCreate: 3 opens level selection, 1 opens payment
     * packages, and any other value falls through to the profile-based choice.
     */
    public int pagePosition = 0;
    private FirebaseAnalytics analytics2;

    /**
     * Static, so its entries are shared by every instance of this activity and outlive any one of
     * them.
     */
    public static HashMap<String, AuthenticationActivity.ResultCallback> callbacks = new HashMap<String, AuthenticationActivity.ResultCallback>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Enabled before super.onCreate and setContentView so the layout inflated below can use
        // vector drawables through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        appContext = this;

        analytics2 = FirebaseAnalytics.getInstance(appContext);
        Bundle bundle = new Bundle();
        analytics2.logEvent("authentication_open", bundle);

        Bundle extras = getIntent().getExtras();
        // Without the extra, pagePosition keeps 0, which selects the profile-based branch below.
        if (extras != null && extras.containsKey(ParamKey.PagePosition.name())) {
            pagePosition = extras.getInt(ParamKey.PagePosition.name(), 0);
        }

        // opened through a purchase link
        Intent intent = getIntent();
        // stage has not been assigned yet and still holds -1, so a data string containing
        // "purchase" finishes the activity. In every case the return skips setupToolbar and
        // bindViews.
        if(intent != null && intent.getDataString() != null && intent.getDataString().contains("purchase")) {
            if(stage == -1)
                finish();
            return;
        }

        stage = 0;
        setupToolbar();
        bindViews();

        // Example: pagePosition 0 with a confirmed but non-premium profile passes both outer tests
        // and the inner pagePosition check, then opens payment packages. An unconfirmed profile
        // gets phone entry whatever its premium state. userProfile.getKey() is the authorization
        // value handed on.
        if (pagePosition == 3) {
            showLevelSelection(userProfile.getKey());
        } else if (pagePosition == 1) {
            showPaymentPackages(userProfile.getKey());
        } else {
            if (pagePosition == 1) {
                showPaymentPackages(userProfile.getKey());
            } else if (!userProfile.isConfirmed())
                showRegisterPhone("");
            else if (!userProfile.isPremium()) {
                showPaymentPackages(userProfile.getKey());
            } else {
                showRegisterPhone("");
            }
        }

    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // On API 19 and up the layout extends under the status bar, so the toolbar panel is padded
        // down by the status bar height to sit below it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setStatusBarColor2(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));

            toolbarPanel.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    /**
     * Window.setStatusBarColor exists only from API 21, so on older devices this call does nothing
     * and the default status bar colour stays.
     */
    private void setStatusBarColor2(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }


    /**
     * The number is passed under the phone_number key only when it is non-empty, so null or ""
     * leaves the fragment without arguments. Any exception, including one from the list refresh,
     * is printed and swallowed, and the toolbar and logo changes made before it stay in place.
     */
    public void showRegisterPhone(String phone_number) {

        int color = ContextCompat.getColor(appContext, R.color.colorAccent);
        toolbar.setBackgroundColor(color);

        logoView.setVisibility(View.VISIBLE);
        currentStep = 0;
        setStatusBarColor2(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));

        try {
            Fragment fragment = new PhoneRegisterFragment();

            if (phone_number != null && !phone_number.isEmpty()) {
                Bundle args = new Bundle();
                args.putString(ResponseField.phone_number.name(), phone_number);
                fragment.setArguments(args);
            }

            // replace removes whatever fragment currently sits in fragment_holder; the tag allows
            // a later lookup by findFragmentByTag.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, "RegisterPhoneFragment")
                    .commit();
            stage = 0;

            // The list is rebound after stage changes on the phone, code and second validation
            // screens; the payment and level screens hide it instead.
            recyclerView.getAdapter().notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has to run before any show* method, since they all dereference recyclerView or logoView;
     * onCreate calls it right after setupToolbar.
     */
    private void bindViews() {

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        logoView = findViewById(R.id.ivLogo);

    }

    /**
     * Keeps the number in the phoneNumber field as well as passing it to ValidateCodeFragment, and
     * marks stage 1 and currentStep 3.
     */
    public void showValidateCode(String phoneNumber) {

        int color = ContextCompat.getColor(appContext, R.color.colorAccent);
        toolbar.setBackgroundColor(color);
        setStatusBarColor2(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));

        logoView.setVisibility(View.VISIBLE);
        currentStep = 3;
        this.phoneNumber = phoneNumber;
        try {
            Fragment fragment = new ValidateCodeFragment();
            Bundle args = new Bundle();
            args.putString(ResponseField.phone_number.name(), phoneNumber);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, "ValidateCodeFragment")
                    .commit();
            stage = 1;

            recyclerView.getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Payment screen: toolbar background 0, which is fully transparent, a translucent status bar,
     * and a hidden logo and list. Setting currentStep to 1 arms the one-time discount offer in
     * onBackPressed.
     */
    public void showPaymentPackages(String authorization) {

        toolbar.setBackgroundColor(0);
        // The string is ARGB: alpha 0x20 out of 0xFF over black, about 12.5% opaque.
        setStatusBarColor2(Color.parseColor("#20000000"));
        logoView.setVisibility(View.GONE);
        currentStep = 1;
        try {
            Fragment fragment = new PaymentPackagesFragment();
            Bundle args = new Bundle();
            args.putString(ParamKey.Authorization.name(), authorization);

            // A discountCode extra on the launching intent is forwarded unchanged to the fragment;
            // without it only the authorization is passed.
            if (getIntent() != null && getIntent().hasExtra(ParamKey.discountCode.name())) {
                args.putString(ParamKey.discountCode.name(), getIntent().getStringExtra(ParamKey.discountCode.name()));
            }

            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, "ShowPaymentPackagesFragment")
                    .commit();
            recyclerView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showLevelSelection(String authorization) {

        try {

            int color = ContextCompat.getColor(appContext, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setStatusBarColor2(ContextCompat.getColor(appContext, R.color.colorPrimaryDark));

            logoView.setVisibility(View.VISIBLE);
            currentStep = 3;
            CertificateFragment fragment = new CertificateFragment();
            Bundle args = new Bundle();
            args.putString(ParamKey.Authorization.name(), authorization);
            // Level read from preferences under "level"; getIntOrMinusOne supplies the value used
            // when none is saved.
            args.putInt(ResponseField.level.name(), PreferenceHelper.getIntOrMinusOne(appContext, "level"));
            fragment.setArguments(args);

            // Tagged with the fragment's class name rather than a fixed string like the other
            // screens.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, fragment.getClass().getName())
                    .commit();

            recyclerView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the national code under the UserInfo key and the phone under phone_number, then sets
     * stage 3. Toolbar, logo and currentStep stay as the previous screen left them.
     */
    public void showValidateMci(String nationalCode, String phone) {
        try {

            ValidateCodeFragment2 fragment = new ValidateCodeFragment2();

            Bundle args = new Bundle();
            args.putString(ParamKey.UserInfo.name(), nationalCode);
            args.putString(ResponseField.phone_number.name(), phone);
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, "ValidateMCICodeFragment")
                    .commit();
            stage = 3;

            recyclerView.getAdapter().notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Called first so BaseActivity still runs its text-to-speech data check for its own
        // request code.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == purchaseRequestCode && resultCode == RESULT_OK && data != null) {

            // A missing RESPONSE_CODE defaults to 0, so it is handled the same as a reported 0 and
            // takes the success path.
            int responeCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            String sku = "";
            String token = "";

            // If purchaseData is not valid JSON, sku and token are reset to empty, but the
            // broadcast and the successful_purchase event still go out.
            if (responeCode == 0) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    sku = jo.optString("productId");
                    token = jo.optString("purchaseToken");
                } catch (JSONException e) {
                    sku = "";
                    token = "";
                }
                // Any receiver registered for this action gets the result as the sku and
                // purchase_token extras.
                Intent intent = new Intent("com.taldetia.college.IAb.payment");
                intent.putExtra(ResponseField.sku.name(), sku);
                intent.putExtra(ResponseField.purchase_token.name(), token);
                sendBroadcast(intent);

                analytics2.logEvent("successful_purchase", new Bundle());
            }
        }
    }

    /**
     * Set by the first back press that shows the discount dialog, so the next press goes to
     * super.onBackPressed.
     */
    private boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // offer the discount once when leaving the payment step without a payment
        if (!exitPending && userProfile.hasPayment() == false
                && userProfile.getGeneralDiscountDeadline() > 0 && currentStep == 1) {
            // CanFinish is passed as true. This press is consumed, so the activity stays open
            // until back is pressed again.
            showPaymentDialog(true);
            exitPending = true;
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Single-method callback taking a string result; the static callbacks map stores instances
     * under string keys.
     */
    public interface ResultCallback {
        public void onResult(String result);
    }

}
