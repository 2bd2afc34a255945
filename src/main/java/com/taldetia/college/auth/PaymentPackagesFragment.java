/*
 * Shows the subscription packages the server offers, lets the user apply a discount or gift code,
 * and takes payment either through a web gateway or through the store's in-app billing service.
 * onCreateView reads the arguments, binds the views, attaches the adapter, loads the packages and
 * wires the buttons, in that order. Picking a package runs requestPurchase, which opens the
 * payment URL in a browser and sets paymentState; onResume then calls verifyPayment, which on
 * success refreshes the profile and closes the host activity or asks for extra user data. The
 * store path (purchasePackage, BillingQueryTask, sendPurchaseToken) looks for owned items and
 * sends their tokens to the server. Pending-purchase fields (purchaseId, paymentUrl,
 * selectedPackageId) and discountCode are shared by both paths.
 */
package com.taldetia.college.auth;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.VerificationResult;
import com.taldetia.college.Data.SubscriptionPackage;
import com.taldetia.college.Data.User;
import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;
import com.taldetia.college.SupportPaymentActivity;
import com.taldetia.college.billing.IabHelper;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.UrlCache;
import com.taldetia.college.dialogs.DialogUtils;
import com.taldetia.college.libs.EditText;
import com.taldetia.college.libs.NetworkUtils;

import io.branch.referral.Branch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to an AuthenticationActivity; onAttach casts the context, and the profile and
 * registration steps call that activity's methods directly.
 */
public class PaymentPackagesFragment extends Fragment {

    /**
     * Set in onAttach. Every toast, dialog, service call and finish() in this class goes through
     * this reference.
     */
    private AuthenticationActivity activity;
    /**
     * Passed to startIntentSenderForResult on the activity, so the store's buy result goes to the
     * activity rather than to this fragment's onActivityResult.
     */
    private int purchaseRequestCode = 9001;
    private FirebaseAnalytics analytics;
    /**
     * Replaced with a new list on every loadPackages call. The adapter reads this field on each
     * bind, so it always shows the latest list.
     */
    private List<SubscriptionPackage> packages = new ArrayList<>();
    /**
     * Stays empty when the Authorization argument is missing. onCreateView then returns before the
     * adapter and the button listeners are set up.
     */
    private String authToken = "";
    /**
     * -1 means no web purchase is pending. requestPurchase sets it from the server, and
     * verifyPayment puts it back to -1 once the state is successful or one of the failed states.
     */
    private long purchaseId = -1;
    /**
     * 0 until a payment page has been opened; 1 afterwards, which makes onResume run
     * verifyPayment.
     */
    private int paymentState = 0;
    /**
     * Id of the package behind the current purchaseId. onPackageSelected compares against it to
     * decide whether the stored paymentUrl can be reused.
     */
    private long selectedPackageId;
    /**
     * Gateway page returned by the buy request, reopened when the same package is picked again.
     */
    private String paymentUrl;

    // Billing
    private String discountCode = "";
    /**
     * Store billing service used by BillingQueryTask and by consumePurchase. onDestroy unbinds
     * only when both this and the connection are non-null.
     */
    private IInAppBillingService billingService;
    /**
     * Package used on the store path. purchasePackage falls back to the first loaded package when
     * this is null, and sendPurchaseToken reads it only for analytics.
     */
    private SubscriptionPackage selectedPackage;
    private ServiceConnection billingServiceConnection;
    /**
     * Four colours indexed by position % 4 in onBindViewHolder. They are filled in setupButtons,
     * so they must exist before any row is bound.
     */
    private int[] packageColors;
    /**
     * Four icons matching packageColors index for index. For example, position 5 uses index 1, the
     * blue prize icon.
     */
    private int[] packageIcons;

    // Views
    private RecyclerView packagesList;
    private ImageView bannerImage;
    private TextView messageText;
    private Button confirmCodeButton;
    private Button retrievePurchaseButton;
    private Button loginButton;
    /**
     * Code entry field whose trimmed text is sent by the confirm button.
     */
    private com.taldetia.college.libs.EditText codeInput;

    /**
     * The cast happens before super.onAttach; a host of another type throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Context context) {
        this.activity = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    /**
     * Unregistered in onDestroy when it is non-null.
     */
    private BroadcastReceiver paymentReceiver;

    /**
     * Releases the billing binding and the receiver after super.onDestroy. The activity reference
     * set in onAttach is still used here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingServiceConnection != null && billingService != null) {
            activity.unbindService(billingServiceConnection);
        }
        if (paymentReceiver != null) {
            activity.unregisterReceiver(paymentReceiver);
        }
    }

    /**
     * Order matters: the arguments must be read before the token check, and the views must be
     * bound before setupRecycler and setupButtons touch them. With no token, the view is returned
     * with an empty RecyclerView that has no adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_packages, container, false);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(activity);
        // The payment_open event is logged on every view creation, including when the token check
        // below stops early.
        Bundle b = new Bundle();
        analytics.logEvent("payment_open", b);

        // Get arguments
        readArguments();

        // Bind views and set properties
        bindViews(view);

        // Check auth
        if (authToken.isEmpty()) return view;

        // Build packages list
        setupRecycler();

        // Load packages
        loadPackages(discountCode);

        // Setup buttons
        setupButtons();

        return view;
    }

    /**
     * Copies the token and the optional discount code from the arguments, leaving the defaults
     * when a key is absent.
     */
    private void readArguments() {
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey(ParamKey.Authorization.name())) {
                authToken = b.getString(ParamKey.Authorization.name());
            }
            if(b.containsKey(ParamKey.discountCode.name())){
                discountCode = b.getString(ParamKey.discountCode.name());
            }
        }
    }

    /// Server
    private void loadPackages(final String codeText) {
        // Resetting the list here means a code check replaces the rows instead of appending to
        // them. The adapter keeps showing the old rows until notifyDataSetChanged runs in the
        // callback.
        packages = new ArrayList<>();
        ApiClient.ResponseCallback packagesCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only 200 is parsed. Status 1600 gets the same network-error toast as a parse
                // failure, and any other status shows the service-unavailable message.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response.getBody());
                        JSONArray tempPackages = jsonResponse.getJSONArray(ResponseField.list.name());
                        for (int i = 0; i < tempPackages.length(); i++) {
                            // Uses optJSONObject, so a non-object entry reaches
                            // SubscriptionPackage.fromJson as null rather than throwing here.
                            SubscriptionPackage item = new SubscriptionPackage().fromJson(tempPackages.optJSONObject(i));
                            packages.add(item);
                        }
                        // The same body also carries the banner, message and code-verification
                        // fields, so it is parsed a second time into a VerificationResult.
                        VerificationResult verificationResult = new VerificationResult().parse(response.getBody());
                        applyPaymentInfo(verificationResult, codeText);
                        // Runs only after both the list and the payment info have been applied; a
                        // JSONException skips it and leaves the list empty.
                        packagesList.getAdapter().notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    }
                } else if (response.getStatusCode() == 1600) {
                    Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The code is appended with "&code=", so the formatted endpoint has to already contain a
        // query string. For example, code ABC adds "&code=ABC".
        String url = String.format(AppConfig.ApiEndpoints.PACKAGES, BaseActivity.language);
        if(!CommonUtils.isNullOrEmpty(codeText)){
            url = url + "&code="+codeText;
        }
        ContentValues values = new ContentValues();
        // This request authorises with the stored profile key, while the buy and verify calls send
        // authToken.
        values.put(ParamKey.Authorization.name(), BaseActivity.userProfile.getKey());
        ApiClient.sendWithDialog(activity, url, values, packagesCallback, true);
    }

    /**
     * Loads the banner, shows or hides the server message, and handles the verified code. A gift
     * code opens a dialog whose confirmation refreshes the profile. Any other verified type
     * becomes discountCode, so later buy requests and token sends include it.
     */
    private void applyPaymentInfo(VerificationResult verificationResult, String code) {
        Picasso.with(activity).load(verificationResult.getBanner()).into(bannerImage);

        if(!CommonUtils.isNullOrEmpty(verificationResult.getMessage())){
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(verificationResult.getMessage());
        }else{
            messageText.setVisibility(View.GONE);
        }

        if(!CommonUtils.isNullOrEmpty(verificationResult.getCodeType())){
            // For example, a verified "gift" code leaves discountCode unchanged, while a verified
            // code of any other type replaces it with the text the user entered.
            if(verificationResult.getCodeType().equals("gift")){
                if(verificationResult.isCodeVerified()){
                    // Show message of gift/point and refresh the profile on confirm
                    DialogUtils dialogUtils = new DialogUtils();
                    dialogUtils.showConfirmDialog(activity, R.drawable.ic_color_gift, verificationResult.getMessage(), new MaterialDialog.SingleButtonCallback(){
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            refreshUserProfile();
                        }
                    });
                }
            }else{
                if(verificationResult.isCodeVerified()) {
                    discountCode = code;
                }
            }
        }
    }

    /**
     * Attached before the packages arrive, so the first layout shows an empty list.
     */
    private void setupRecycler() {
        packagesList.setLayoutManager(new LinearLayoutManager(activity));
        packagesList.setAdapter(createAdapter());
    }

    /**
     * Asks the server to open a purchase for the package and then opens the returned gateway URL.
     * The discount code is included when one is set.
     */
    private void requestPurchase(long packageId) {
        ApiClient.ResponseCallback purchaseRequestCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jObject = new JSONObject(response.getBody());
                        paymentUrl = jObject.optString(ResponseField.url.name());
                        // optLong returns 0 when the field is absent. Any value other than -1
                        // makes a later pick of the same package reuse paymentUrl.
                        purchaseId = jObject.optLong(ResponseField.purchase_id.name());

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(paymentUrl));
                        // Request code 177 only produces log lines in onActivityResult. The
                        // payment result is detected through onResume instead.
                        startActivityForResult(intent, 177);

                        // Set after the browser starts, so returning to this fragment triggers
                        // verifyPayment. A JSONException above leaves the previous state in place.
                        paymentState = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    }
                } else if (response.getStatusCode() == 1600) {
                    Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };
        String url = String.format(AppConfig.ApiEndpoints.BUY_PACKAGE, String.valueOf(packageId), BaseActivity.language);
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), authToken);
        // Always sends purchase_id 0 for a new purchase.
        values.put(ResponseField.purchase_id.name(), 0);
        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            values.put(ResponseField.discount_code.name(), discountCode);
        }
        ApiClient.sendWithDialog(activity, url, values, purchaseRequestCallback, true);
    }

    /**
     * Binds each SubscriptionPackage to a row and sends taps to onPackageSelected. The row count
     * follows the packages field.
     */
    private RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view =
                        activity.getLayoutInflater().inflate(R.layout.lst_item_payment_package, parent, false);

                return new PackageViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
                PackageViewHolder holder = (PackageViewHolder) rawHolder;
                // Declared final so the click listener below keeps the package of this bind, even
                // if the holder is reused later.
                final SubscriptionPackage pkg = packages.get(position);
                holder.titleView.setText(CommonUtils.toPersianDigitsString(pkg.getTitle()));
                holder.subtitleView.setText(CommonUtils.toPersianDigitsString(pkg.getSubtitle()));
                holder.priceView.setText(
                        CommonUtils.toPersianDigitsString(CommonUtils.formatNumberWithCommas(pkg.getPrice()))
                                + activity.getString(R.string.rial));
                // The original price is struck through and the new price is shown beside it. The
                // flag is OR-ed in, so recycled rows keep it.
                holder.priceView.setPaintFlags(holder.priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountPriceView.setText(
                        CommonUtils.toPersianDigitsString(CommonUtils.formatNumberWithCommas(pkg.getNewPrice()))
                                + activity.getString(R.string.rial));
                // Color.parseColor throws IllegalArgumentException when the package colour string
                // is malformed.
                holder.colorFlag.getBackground().setColorFilter(
                        Color.parseColor(pkg.getColor()),
                        PorterDuff.Mode.SRC_ATOP);
                holder.imageView.setImageResource(packageIcons[position % 4]);
                holder.flagImage.getDrawable().setColorFilter(packageColors[position % 4], PorterDuff.Mode.SRC_ATOP);

                // Both branches set the visibility because recycled holders keep whatever the
                // previous row left.
                if (pkg.isMostUsed()) {
                    holder.specialPanel.setVisibility(View.VISIBLE);
                } else {
                    holder.specialPanel.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPackageSelected(pkg);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Guards against a null list, although loadPackages always assigns a new one.
                return packages == null ? 0 : packages.size();
            }

            // Caches the row's child views so each bind skips the findViewById lookups.
            class PackageViewHolder extends RecyclerView.ViewHolder {

                TextView titleView;
                TextView subtitleView;
                TextView priceView;
                TextView discountPriceView;
                ImageView imageView;
                ImageView flagImage;
                View specialPanel;
                View colorFlag;

                public PackageViewHolder(View itemView) {
                    super(itemView);
                    titleView = (TextView) itemView.findViewById(R.id.tvTitle);
                    subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);
                    priceView = (TextView) itemView.findViewById(R.id.tvPrice);
                    discountPriceView = (TextView) itemView.findViewById(R.id.tvDiscountPrice);
                    imageView = (ImageView) itemView.findViewById(R.id.ivImage);
                    flagImage = (ImageView) itemView.findViewById(R.id.ivFlag);
                    specialPanel = itemView.findViewById(R.id.panelSpecialPacket);
                    colorFlag = itemView.findViewById(R.id.vFlag);
                }
            }
        };
    }

    /**
     * The googleAccepted flag defaults to true; when it is false, only a warning dialog is shown.
     * A new purchase is requested when none is pending or another package is chosen. For example,
     * picking package 7 calls the server; picking 7 again while purchaseId is set reopens the same
     * URL; picking 9 calls the server again.
     */
    private void onPackageSelected(final SubscriptionPackage pkg) {
        if (PreferenceHelper.getBoolean(activity, "googleAccepted", true)) {
            if (purchaseId == -1 || selectedPackageId != pkg.getId()) {
                selectedPackageId = pkg.getId();
                requestPurchase(pkg.getId());
            } else {
                // Re-entering the same gateway page needs the flag too, so that onResume verifies
                // afterwards.
                paymentState = 1;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(paymentUrl));
                startActivityForResult(intent, 177);
            }

            // Analytics
            Bundle b = new Bundle();
            // The package_select event is logged for both the new-request path and the reuse path.
            analytics.logEvent("package_select", b);
        } else {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .content(R.string.disablePackageWarning)
                    .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                    .positiveText(R.string.commons_accept);
            builder.show();
        }
    }

    /**
     * Looks up the views; every later method assumes these fields are non-null.
     */
    private void bindViews(View view) {
        packagesList = (RecyclerView) view.findViewById(R.id.rvPackages);
        bannerImage = (ImageView) view.findViewById(R.id.ivBanner);
        messageText = (TextView) view.findViewById(R.id.tvMessage);
        confirmCodeButton = (Button) view.findViewById(R.id.btnCodeConfirm);

        codeInput = (com.taldetia.college.libs.EditText) view.findViewById(R.id.txtCode);
        retrievePurchaseButton = (Button) view.findViewById(R.id.btnRetrievePurchase);
        loginButton = (Button) view.findViewById(R.id.btnLogin);
    }

    /**
     * Fills the colour and icon tables, pre-fills any code passed in, and sets the listeners. The
     * retrieve button starts hidden, and the login button shows only when the profile is not
     * confirmed.
     */
    private void setupButtons() {
        packageColors = new int[]{
                android.support.v4.content.ContextCompat.getColor(activity, R.color.packetPaymentRed),
                android.support.v4.content.ContextCompat.getColor(activity, R.color.packetPaymentBlue),
                android.support.v4.content.ContextCompat.getColor(activity, R.color.packetPaymentGreen),
                android.support.v4.content.ContextCompat.getColor(activity, R.color.packetPaymentYellow),
        };
        packageIcons = new int[]{
                R.drawable.ic_prize_red,
                R.drawable.ic_prize_blue,
                R.drawable.ic_prize_green,
                R.drawable.ic_prize_yellow,
        };

        // Code panel
        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            // Pre-fills the field with the code from the arguments, so a confirm tap re-sends that
            // code.
            codeInput.setText(discountCode);
        }
        confirmCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code shows a warning and makes no request. Otherwise loadPackages
                // reloads the list with the code, and the response may set discountCode or open
                // the gift dialog.
                String code = codeInput.getText().toString().trim();
                if(CommonUtils.isNullOrEmpty(code)) {
                    // Show a message to user
                    messageText.setText(R.string.discountCodeWarning);
                    messageText.setVisibility(View.VISIBLE);
                }else{
                    messageText.setVisibility(View.GONE);
                    loadPackages(code);
                }
                // The keyboard is hidden in both branches.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
            }
        });

        // Retrieve panel
        retrievePurchaseButton.setVisibility(View.GONE);
        // Only unconfirmed profiles see the login button; it opens phone registration with an
        // empty argument.
        if (BaseActivity.userProfile.isConfirmed()) {
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
        }

        // Login panel
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showRegisterPhone("");
            }
        });
        retrievePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent retrievePaymentIntent = new Intent(activity, SupportPaymentActivity.class);
                // Request code 1006 with RESULT_OK makes onActivityResult run purchasePackage.
                startActivityForResult(retrievePaymentIntent, 1006);
            }
        });
    }

    /**
     * Coming back from the browser lands here. Once paymentState is 1, resuming calls
     * verifyPayment with the current purchaseId.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("@WebView", "OnResume");
        if (paymentState == 1) {
            verifyPayment();
        }
    }

    /**
     * Only RESULT_OK results act. 1005 (the extra user-info screen) closes the host activity, and
     * 1006 (the support screen) starts the store check. For 177 the result is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 177) {
            if (data != null)
                Log.d("@WebView", data.toString());
            Log.d("@WebView", resultCode + "");
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1005) {
                // User profile set. Close payment page.
                activity.finish();
            } else if (requestCode == 1006) {
                // Check the store for owned purchases.
                purchasePackage();
            }
        }
    }

    /**
     * Asks the server for the state of purchaseId. Success clears the pending purchase and either
     * refreshes the profile or starts phone registration, then logs analytics. The three failed
     * states clear it with a toast. Any other state leaves purchaseId in place for another check.
     */
    public void verifyPayment() {
        ApiClient.ResponseCallback verifyCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jObject = new JSONObject(response.getBody());
                        String stringState = jObject.optString(ResponseField.state.name());
                        if (stringState.equals("successful")) {
                            purchaseId = -1;
                            Toast.makeText(activity, R.string.str_msg_successful_payment,
                                    Toast.LENGTH_SHORT).show();
                            // Refreshing the profile can close the host activity, so the analytics
                            // below still run inside the same callback.
                            if (BaseActivity.userProfile.isConfirmed()) {
                                // User profile is set
                                refreshUserProfile();
                            } else {
                                // User did not set profile info
                                activity.showRegisterPhone("");
                            }

                            // getJSONObject throws when "package" is missing. The catch then skips
                            // the analytics, but the toast and the profile step have already run.
                            JSONObject packageObject = jObject.getJSONObject("package");
                            // The price is taken as an int for both Answers and Firebase;
                            // BigDecimal.valueOf wraps it exactly.
                            int price = (int) packageObject.optInt(ResponseField.price.name());
                            long id = packageObject.optLong(ResponseField.id.name());
                            String name = packageObject.optString(ResponseField.name.name());

                            // Answer
                            Answers.getInstance().logPurchase(new PurchaseEvent()
                                    .putItemPrice(BigDecimal.valueOf(price))
                                    .putItemName(name)
                                    .putItemId(String.valueOf(id))
                                    .putSuccess(true));

                            // Analytics
                            Bundle b = new Bundle();
                            b.putLong("price", price);
                            b.putString("item_name", name);
                            b.putString("item_id", String.valueOf(id));
                            analytics.logEvent("ecommerce_purchase", b);
                            b = new Bundle();
                            analytics.logEvent("successful_purchase", b);
                            b = new Bundle();
                            analytics.logEvent("successful_account_charge", b);
                        } else if (stringState.equals("failed_ipg") ||
                                stringState.equals("failed_verify_other") ||
                                stringState.equals("failed_verify_price")) {
                            // These three states end the attempt, so the next pick of a package
                            // requests a new purchase.
                            purchaseId = -1;
                            Toast.makeText(activity, R.string.str_msg_unsuccessful_payment,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any non-200 answer counts as an unsuccessful payment without clearing
                    // purchaseId.
                    Toast.makeText(activity, R.string.str_msg_unsuccessful_payment,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Formats the purchase id into the endpoint; while nothing is pending this is -1.
        String url = String.format(AppConfig.ApiEndpoints.PURCHASE, String.valueOf(purchaseId));
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), authToken);
        ApiClient.sendWithDialog(activity, url, values, verifyCallback, true);
    }

    /**
     * Fetches the profile, stores it, and updates googleAccepted and demographic from the
     * capabilities. It sets RESULT_OK and broadcasts com.taldetia.college.payment. It then opens
     * PurchaseUserInfoDialogActivity when demographic data is wanted and the city is empty, and
     * otherwise closes the host activity.
     */
    private void refreshUserProfile() {
        String url = String.format(AppConfig.ApiEndpoints.MY_PROFILE, AuthenticationActivity.language);
        ApiClient.ResponseCallback userInfoCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    UrlCache.sendFirstCachedUrl(activity);
                    JSONObject resultJson;
                    try {
                        resultJson = new JSONObject(response.getBody());
                        User newUser = new User();
                        newUser.parseJson(resultJson);

                        // An empty key leaves the cached profile untouched. The city check below
                        // still reads the newly parsed user.
                        if (!newUser.getKey().isEmpty()) {
                            BaseActivity.userProfile = newUser;
                            PreferenceHelper.setString(activity, "userProfile", newUser.getRawJson());
                            // Get capabilities
                            if (resultJson.has(ResponseField.capabilities.name())) {
                                JSONObject capabilitiesObject =
                                        resultJson.optJSONObject(ResponseField.capabilities.name());
                                // When absent, googleAccepted defaults to true and demographic to
                                // false, matching the defaults used when these preferences are
                                // read.
                                boolean googleAccepted =
                                        capabilitiesObject.optBoolean(
                                                ResponseField.google_accepted.name(), true);
                                PreferenceHelper.setBoolean(activity, "googleAccepted",
                                        googleAccepted);
                                boolean demographicAccepted =
                                        capabilitiesObject.optBoolean(
                                                ResponseField.demographic.name(), false);
                                PreferenceHelper.setBoolean(activity, "demographic", demographicAccepted);
                            }
                        }

                        // The result and the broadcast are sent whether or not the profile was
                        // replaced.
                        activity.setResult(Activity.RESULT_OK);
                        Intent newIntent = new Intent("com.taldetia.college.payment");
                        activity.sendBroadcast(newIntent);

                        if (PreferenceHelper.getBoolean(activity, "demographic", false) &&
                                CommonUtils.isNullOrEmpty(newUser.getCity())) {
                            // Show purchase extra data
                            Intent intent = new Intent(activity, PurchaseUserInfoDialogActivity.class);
                            // The user-info screen returns under 1005, and onActivityResult then
                            // finishes the activity.
                            startActivityForResult(intent, 1005);
                        } else {
                            activity.finish();
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        };

        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), authToken);
        ApiClient.sendWithDialog(activity, url, values, userInfoCallback, true);
    }

    /* Billing methods */
    public class BillingQueryTask extends AsyncTask {
        /**
         * Package SKU for the buy intent only; the loop in runBilling uses its own local sku for
         * each owned item.
         */
        String sku;
        /**
         * purchasePackage passes false, so from this class the task only looks for owned items and
         * never opens the store purchase screen.
         */
        Boolean launchPurchaseFlow;

        public BillingQueryTask(String sku, Boolean launchPurchaseFlow) {
            this.sku = sku;
            this.launchPurchaseFlow = launchPurchaseFlow;
        }

        /**
         * Runs on the background thread; runBilling does not read the parameters.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runBilling((String[]) params);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the main thread, where showing the error dialog is allowed.
         */
        @Override
        protected void onPostExecute(Object result) {
            onBillingResult((Boolean) result);
        }

        /**
         * Asks the billing service (API version 3, type inapp, no continuation token) for owned
         * items. Response code 0 means success. Each owned item's token is sent to the server, and
         * its developer payload becomes discountCode. Any exception, including a missing list,
         * returns false, which shows the store error dialog.
         */
        protected Boolean runBilling(String... params) {
            Boolean result = false;
            try {
                boolean ownsPackage = false;
                Bundle ownedItems = billingService.getPurchases(3, activity.getPackageName(), "inapp", (String) null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        final String sku = ownedSkus.get(i);
                        JSONObject json = new JSONObject(purchaseData);
                        final String token = json.optString("purchaseToken");
                        // getBuyIntent below passes discountCode as the developer payload, so this
                        // recovers the code that was used at purchase time.
                        discountCode = json.optString("developerPayload");
                        ownsPackage = true;
                        // The loop runs off the UI thread, so each token send is posted back to it
                        // through runOnUiThread.
                        Thread thread =
                                new Thread() {
                                    @Override
                                    public void run() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendPurchaseToken(token, sku);
                                            }
                                        });
                                    }
                                };
                        thread.start();
                    }
                }
                // The buy flow starts only when nothing is owned and the caller asked for it.
                if (!ownsPackage && launchPurchaseFlow) {
                    Bundle buyIntentBundle =
                            billingService.getBuyIntent(3, activity.getPackageName(), this.sku,
                                    "inapp", discountCode);
                    PendingIntent pendingIntent =
                            (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            purchaseRequestCode, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }
                // Also true when the response code is non-zero, so no error dialog is shown in
                // that case.
                result = true;
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        protected void onBillingResult(Boolean result) {
            if (!result) {
                showIabError();
            }
        }
    }

    /**
     * The store's name is filled into the message twice.
     */
    private void showIabError() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(String.format(getString(R.string.str_msg_iab_connection_error),
                        getString(IabHelper.getInstance().getMarketNameRes()),
                        getString(IabHelper.getInstance().getMarketNameRes())))
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept);
        builder.show();
    }

    private void showNoInternetError() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(String.format(getString(R.string.msg_no_internet)))
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept);
        builder.show();
    }

    /**
     * Used when the server rejects a purchase token or its response cannot be handled.
     */
    private void showChargingError() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .content(R.string.str_msg_account_charging_problem)
                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept);
        builder.show();
    }

    /*
    * Checks the store for owned purchases of the selected package
    */
    public void purchasePackage() {
        // With no explicit choice the first loaded package is used. With an empty list it stays
        // null, and the no-internet dialog below is shown.
        if (selectedPackage == null){
            if(packages != null && !packages.isEmpty()) {
                selectedPackage = packages.get(0);
            }
        }

        if (NetworkUtils.isNetworkAvailable(activity) && selectedPackage != null) {
            // The argument array is ignored by runBilling; false means the task only checks for
            // owned items.
            new BillingQueryTask(selectedPackage.getSku(), false).execute(new String[0]);
        } else {
            showNoInternetError();
        }
    }

    /**
     * Posts the token, SKU, profile key and any discount code to the VERIFY endpoint for the
     * current market. On 200 it stores the returned profile and consumes the purchase. It then
     * logs analytics and either finishes, opens the user-info screen or starts phone registration.
     */
    public void sendPurchaseToken(final String purchaseToken, final String sku) {
        String url = String.format(AppConfig.ApiEndpoints.VERIFY, IabHelper.getInstance().getMarketId());

        ContentValues values = new ContentValues();
        values.put(ResponseField.purchase_token.name(), purchaseToken);
        values.put(ResponseField.sku.name(), sku);
        values.put(ParamKey.Authorization.name(), BaseActivity.userProfile.getKey());
        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            values.put(ResponseField.discount_code.name(), discountCode);
        }

        ApiClient.ResponseCallback listener = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                try {
                    if (response.getStatusCode() == 200) {
                        JSONObject resultJson = new JSONObject(response.getBody());
                        User newUser = new User();
                        newUser.parseJson(resultJson);
                        // Unlike refreshUserProfile, the parsed user replaces the profile with no
                        // check on its key.
                        BaseActivity.userProfile = newUser;
                        PreferenceHelper.setString(activity, "userProfile", newUser.getRawJson());

                        activity.setResult(Activity.RESULT_OK);

                        // Inform the store that the purchase was processed and the user should
                        // be given their item
                        billingService.consumePurchase(3, activity.getPackageName(), purchaseToken);

                        Toast.makeText(activity,
                                getString(R.string.msg_purchase_was_successful), Toast.LENGTH_LONG)
                                .show();

                        // Answer and branch
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemName(sku)
                                .putSuccess(true));
                        Branch.getInstance(activity).userCompletedAction("PurchaseEvent");

                        // Analytics.
                        Bundle b = new Bundle();
                        // With no selected package the ecommerce event is logged with an empty
                        // bundle.
                        if (selectedPackage != null) {
                            b.putLong("price", selectedPackage.getPrice());
                            b.putString("item_name", selectedPackage.getName());
                            b.putString("item_id", selectedPackage.getSku());
                        }
                        analytics.logEvent("ecommerce_purchase", b);

                        Intent newIntent = new Intent("com.taldetia.college.payment");
                        activity.sendBroadcast(newIntent);
                        b = new Bundle();
                        analytics.logEvent("successful_account_charge", b);

                        // Confirmed users either see the user-info screen or the activity closes;
                        // unconfirmed users are sent to phone registration.
                        if (newUser.isConfirmed()) {
                            if (PreferenceHelper.getBoolean(activity, "demographic", false) &&
                                    CommonUtils.isNullOrEmpty(BaseActivity.userProfile.getCity())) {
                                // Show purchase extra data
                                Intent intent = new Intent(activity,
                                        PurchaseUserInfoDialogActivity.class);
                                startActivityForResult(intent, 1005);
                            } else {
                                activity.finish();
                            }
                        } else {
                            activity.showRegisterPhone("");
                        }
                    } else {
                        showChargingError();
                    }
                } catch (Exception e) {
                    showChargingError();
                }
            }
        };

        ApiClient.sendWithDialog(activity, url, values, listener, true);
    }

}
