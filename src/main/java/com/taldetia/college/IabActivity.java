/*
 * Lets the user pick a paid package, buy it through a market's in-app billing service and have the
 * backend verify the purchase. onCreate logs the screen open and binds the billing service if the
 * market app is installed. It then fetches the package list, filtered by a discount code from the
 * intent or the code field, and that response also carries a banner, a message and a code verdict
 * that applyPromotion handles. Tapping a package stores its price, name and sku and starts a
 * PurchaseTask, which hands already-owned purchases to completePurchase or else opens the market's
 * buy flow, whose result returns through onActivityResult. completePurchase posts the token, sku
 * and discount code for verification, replaces and saves userProfile, consumes the purchase and
 * broadcasts a payment event.
 */
package com.taldetia.college;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.taldetia.college.Data.SubscriptionPackage;
import com.taldetia.college.Data.User;
import com.taldetia.college.Data.VerificationResult;
import com.taldetia.college.billing.IabHelper;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.DialogUtils;
import com.taldetia.college.libs.EditText;
import com.taldetia.college.libs.NetworkUtils;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabActivity extends BaseActivity {

    private Context context;
    private RecyclerView packageList;
    private IabActivity.PackageAdapter adapter;
    private ArrayList<SubscriptionPackage> packages = new ArrayList<SubscriptionPackage>();
    private Button skipButton;
    private Button retrieveButton;
    private ImageView bannerImage;
    private TextView messageText;
    private Button confirmButton;
    private EditText codeInput;
    private FirebaseAnalytics analytics;

    /**
     * Set asynchronously by billingConnection once bindService connects and cleared on disconnect;
     * while it is null, PurchaseTask's billing calls throw and end in the connection error dialog.
     */
    IInAppBillingService billingService;
    boolean billingBound = false;
    /**
     * price, itemName and itemId are captured in onPackageSelected and reported with the purchase
     * analytics event. itemId is also the sku that is re-queried after returning from
     * SupportPaymentActivity.
     */
    private long price = 0; // price in rial
    private String itemName = "";
    private String itemId = "";
    /**
     * Starts as the intent extra and is replaced in applyPromotion only when the server verifies a
     * non-gift code. PurchaseTask overwrites it from each owned purchase's developerPayload. It is
     * sent as the developer payload when buying and as discount_code when verifying.
     */
    private String discountCode = "";

    /**
     * Routes the buy-intent result to the purchase branch of onActivityResult, apart from 1002 and
     * 1005, which the other launched screens use.
     */
    int purchaseRequestCode = 9009;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // From API 19 the layout extends under the status bar, so the toolbar panel is padded down
        // by the status bar height to stay below it. From API 21 the bar also gets a fixed color.
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility
                    ( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    );
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(Color.parseColor("#20000000"));
            }

            toolbarPanel.setPadding(0, CommonUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab);

        context = this;
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("payment_open", new Bundle());

        setupToolbar();

        bindViews();

        // Must run before setupClickListeners, which prefills the code field, and before
        // loadPackages, which sends the code with the package request.
        readDiscountCode();

        // Binding is asynchronous: billingService stays null until billingConnection's
        // onServiceConnected runs, so purchases can only go ahead after that.
        bindBillingService();

        setupClickListeners();

        // The adapter has to exist before loadPackages, whose response refreshes it; fetchPackages
        // skips the refresh when adapter is null.
        setupList();

        loadPackages();
    }

    private void readDiscountCode() {
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra(ParamKey.discountCode.name()))
            discountCode = intent.getStringExtra(ParamKey.discountCode.name());
    }

    private void bindViews(){
        packageList = (RecyclerView)findViewById(R.id.rvPackages);
        skipButton = (Button)findViewById(R.id.btnSkip);
        skipButton.setTypeface(behdadFont);
        retrieveButton = (Button)findViewById(R.id.btnRetrievePurchase);
        retrieveButton.setTypeface(behdadFont);
        bannerImage = (ImageView)findViewById(R.id.ivBanner);
        messageText = (TextView)findViewById(R.id.tvMessage);
        confirmButton = (Button)findViewById(R.id.btnCodeConfirm);
        codeInput = (EditText)findViewById(R.id.txtCode);
    }

    private void setupClickListeners() {
        if(!CommonUtils.isNullOrEmpty(discountCode))
            codeInput.setText(discountCode);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        retrieveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SupportPaymentActivity.class);
                // A RESULT_OK from this screen makes onActivityResult re-check owned purchases for
                // itemId without launching a new purchase.
                startActivityForResult(intent, 1002);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entered text is used as a discount code. Empty input shows the warning;
                // otherwise the package list is fetched again with it, which may apply a discount
                // or charge a gift card.
                String phoneNumber = codeInput.getText().toString().trim();
                if(CommonUtils.isNullOrEmpty(phoneNumber)) {
                    messageText.setText(R.string.discountCodeWarning);
                    messageText.setVisibility(View.VISIBLE);
                } else {
                    messageText.setVisibility(View.GONE);
                    fetchPackages(phoneNumber);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
            }
        });
    }

    private void setupList() {
        packageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new IabActivity.PackageAdapter(context, packages);
        packageList.setAdapter(adapter);
    }

    private void bindBillingService() {
        // Check Cafe-Bazaar is installed.
        if(!CommonUtils.isPackageInstalled(IabHelper.getInstance().getMarketPackage(), this)) return;

        // create Billing Service
        try{
            Intent serviceIntent = new Intent(IabHelper.getInstance().getBillingServiceAction());
            serviceIntent.setPackage(IabHelper.getInstance().getMarketPackage());
            // BIND_AUTO_CREATE starts the service if needed; any exception thrown while binding
            // shows the connection error dialog.
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }catch (Exception ex){
            showConnectionError();
        }
    }

    private void showConnectionError() {
        // The market's display name fills both placeholders of the message.
        new MaterialDialog.Builder(context)
                .content(String.format(getString(R.string.str_msg_iab_connection_error),
                        getString(IabHelper.getInstance().getMarketNameRes()),
                        getString(IabHelper.getInstance().getMarketNameRes())))
                .typeface(behdadFont,behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept)
                .show();
    }

    private void showNoInternet() {
        new MaterialDialog.Builder(context)
                .content(String.format(getString(R.string.msg_no_internet)))
                .typeface(behdadFont,behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept)
                .show();
    }

    private void loadPackages() {
        // The first load uses the intent's code, and with an empty code the request carries no
        // code parameter.
        fetchPackages(discountCode);
    }

    private void fetchPackages(final String discountCode) {
        // Replacing the list means the response fills a new list instead of appending to the
        // earlier results.
        packages = new ArrayList<>();

        // fetch packages from api.
        String url = AppConfig.ApiEndpoints.PACKAGE_LIST;

        // With code ABC the URL becomes the endpoint template plus "?code=ABC", and the format
        // call then fills the market id into the template.
        if(!CommonUtils.isNullOrEmpty(discountCode))
            url += "?code=" + discountCode;

        url = String.format(url, IabHelper.getInstance().getMarketId());
        final ContentValues params = new ContentValues();

        // The user's key goes in the Authorization parameter of each of the three requests this
        // screen sends.
        params.put(ParamKey.Authorization.name(), userProfile.getKey());

        ApiClient.sendWithDialog(this, url, params, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // fill packages list.
                try {
                    // The body carries the package array under list together with the promotion
                    // fields that VerificationResult parses from the same body.
                    JSONObject json = new JSONObject(response.getBody());
                    JSONArray array = json.getJSONArray(ResponseField.list.name());
                    for (int i = 0; i < array.length(); i++) {
                        SubscriptionPackage poj = new SubscriptionPackage().fromJson(array.optJSONObject(i));
                        packages.add(poj);
                    }

                    VerificationResult verificationResult = new VerificationResult().parse(response.getBody());
                    // Passing the code used for this request lets applyPromotion keep it only if
                    // the server verified it.
                    applyPromotion(verificationResult, discountCode);

                    // refresh the adapter with the new list.
                    if(adapter != null) {
                        adapter.setPackages(packages);
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    // A body that is not JSON or has no list array leaves the adapter showing its
                    // previous rows and shows a network error toast.
                    e.printStackTrace();
                    Toast.makeText(context,
                            R.string.str_error_in_network,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }, true);
    }

    private void applyPromotion(VerificationResult verificationResult, final String discountCode) {
        // set banner.
        Picasso
                .with(context)
                .load(verificationResult.getBanner())
                .into(bannerImage);

        // set message.
        if(!CommonUtils.isNullOrEmpty(verificationResult.getMessage())) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(verificationResult.getMessage());
        } else {
            messageText.setVisibility(View.GONE);
        }

        // charge if it's gift card.
        if(!CommonUtils.isNullOrEmpty(verificationResult.getCodeType())) {
            if(verificationResult.getCodeType().equals("gift") && verificationResult.isCodeVerified()) {
                chargeGift(verificationResult.getMessage());
            } else if(verificationResult.isCodeVerified()) {
                this.discountCode = discountCode;
            }
        }
    }

    private void chargeGift(final String message) {

        // The gift charge is confirmed by reading the profile again. On 200 the returned user
        // replaces userProfile, is saved and broadcast, then the server's gift message is shown,
        // and closing it finishes the screen.
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {

                    User user = new User();
                    user.parseJson(response.getBody());
                    userProfile = user;

                    // save user data in preference.
                    PreferenceHelper.setString(context, "userProfile", user.getRawJson());
                    Intent intent = new Intent("com.taldetia.college.payment");
                    context.sendBroadcast(intent);
                    analytics.logEvent("successful_account_charge", new Bundle());

                    new DialogUtils().showConfirmDialog(context, R.drawable.ic_color_gift, message, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    });
                }
                else if (response.getStatusCode() == 1600) {
                    Toast.makeText(IabActivity.this, R.string.str_error_in_network,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                }

            }
        };

        String url = AppConfig.ApiEndpoints.MY_PROFILE;
        // The profile endpoint takes the UI language as its format argument.
        url = String.format(url, language);

        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());

        ApiClient.sendWithDialog(this, url, params, callback, true);
    }

    /**
     * Called from onActivityResult after a new purchase and from PurchaseTask for each owned
     * purchase. The current discountCode is attached, so a code verified earlier or read from the
     * developer payload travels with the token.
     */
    private void completePurchase(final String token, final String sku) {
        // verify purchase.
        String url = AppConfig.ApiEndpoints.VERIFY;
        url = String.format(url, IabHelper.getInstance().getMarketId());

        final ContentValues params = new ContentValues();
        params.put(ResponseField.purchase_token.name(), token);
        params.put(ResponseField.sku.name(), sku);
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        if(!CommonUtils.isNullOrEmpty(discountCode))
            params.put(ResponseField.discount_code.name(), discountCode);

        ApiClient.sendWithDialog(this, url, params, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

                try {
                    if(response.getStatusCode() == 200) {
                        JSONObject json = new JSONObject(response.getBody());

                        User user = new User();
                        user.parseJson(json);
                        userProfile = user;

                        // save user data in preference.
                        PreferenceHelper.setString(context, "userProfile", user.getRawJson());

                        // RESULT_OK tells the opening screen that the account changed. The
                        // purchase is consumed only after the server accepted the token, so a
                        // failed verification leaves it owned and PurchaseTask finds and resends
                        // it on the next attempt.
                        setResult(RESULT_OK);

                        // mark purchase as consumed.
                        billingService.consumePurchase(3, getPackageName(), token);

                        // show alert message.
                        Toast.makeText(IabActivity.this, getString(R.string.msg_purchase_was_successful),
                                Toast.LENGTH_LONG).show();

                        // log commerce event.
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemName(sku)
                                .putSuccess(true));

                        Branch.getInstance(context).userCompletedAction("PurchaseEvent");

                        // notify analyze
                        Bundle bundle = new Bundle();
                        // These fields hold the values set by the most recently tapped package, or
                        // their defaults if no package was tapped in this screen.
                        bundle.putLong(FirebaseAnalytics.Param.PRICE, price);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

                        // The broadcast tells other components listening for this action that the
                        // account was charged.
                        Intent intent = new Intent("com.taldetia.college.payment");
                        context.sendBroadcast(intent);
                        analytics.logEvent("successful_account_charge", new Bundle());

                        // Confirmed users go to PurchaseUserInfoDialogActivity when the
                        // demographic preference is on and no city is stored, and otherwise the
                        // screen finishes. Unconfirmed users are sent to AuthenticationActivity
                        // and this screen stays open.
                        if(user.isConfirmed()){
                            if(PreferenceHelper.getBoolean(context, "demographic", false)
                                    && (CommonUtils.isNullOrEmpty(userProfile.getCity()))) {
                                Intent intent2 = new Intent(context, PurchaseUserInfoDialogActivity.class);
                                startActivityForResult(intent2, 1005);
                            } else {
                                finish();
                            }

                        } else {
                            // if user not confirmed redirect to account page.
                            Intent intent2 = new Intent(context, AuthenticationActivity.class);
                            startActivity(intent2);
                        }

                    }else
                        showChargeError();

                } catch (Exception e) {
                    // Any exception, from JSON parsing or from the consume call, shows the same
                    // charging-problem dialog, and by then the profile may already have been
                    // saved.
                    showChargeError();
                }
            }
        }, true);
    }

    private void showChargeError() {
        new MaterialDialog.Builder(context)
                .content(R.string.str_msg_account_charging_problem)
                .typeface(behdadFont,behdadFont)
                .titleGravity(GravityEnum.START)
                .itemsGravity(GravityEnum.END)
                .positiveText(R.string.commons_accept)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes arrive here: purchaseRequestCode from the market buy flow, 1002 from
        // SupportPaymentActivity and 1005 from PurchaseUserInfoDialogActivity.
        if (requestCode == purchaseRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                // retrieve response code.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Only a zero response code counts as a completed purchase; the productId and
                // purchaseToken fields of the purchase data become the sku and token sent for
                // verification.
                if (responseCode == 0) {
                    String ownedSku = "";
                    String purchaseToken = "";

                    try {
                        JSONObject json = new JSONObject(purchaseData);
                        ownedSku = json.optString("productId");
                        purchaseToken = json.optString("purchaseToken");
                    } catch (JSONException e) {
                        // malformed purchase data; continue with empty values.
                    }

                    completePurchase(purchaseToken, ownedSku);

                    analytics.logEvent("successful_purchase", new Bundle());
                }
            }
        } else if(resultCode == RESULT_OK) {
            if(requestCode == 1002) {
                // After the user returns from the retrieve screen, owned purchases are re-checked
                // with launchPurchase false, so no buy flow opens if none are found.
                if(NetworkUtils.isNetworkAvailable(context))
                    new PurchaseTask(itemId, false).execute(new String[0]);
                else
                    showNoInternet();
            } else if(requestCode == 1005) {
                finish();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs billing queries off the UI thread. It first lists the user's owned in-app items, and if
     * any exist, each is handed to completePurchase on the UI thread and the buy flow is skipped.
     * Only when none are owned and launchPurchase is true does it request a buy intent for sku and
     * start it. A false result, from any exception including an unbound service, shows the
     * connection error.
     */
    public class PurchaseTask extends AsyncTask {

        String sku;
        Boolean launchPurchase;

        public PurchaseTask(String sku, Boolean launchPurchase) {
            this.sku = sku;
            this.launchPurchase = launchPurchase;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Both callers execute the task with a String[], so casting the varargs array
            // succeeds; its elements are not used.
            return queryOrBuy((String[])params);
        }

        protected Boolean queryOrBuy(String... params ) {
            Boolean success = false;

            try {
                // check user purchases.
                Bundle purchaseBundle = billingService.getPurchases(3, getPackageName(), "inapp", null);

                int respond = purchaseBundle.getInt("RESPONSE_CODE");
                if (respond == 0) {
                    ArrayList<String> ownedSkus =
                            purchaseBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    ArrayList<String> purchaseDataList =
                            purchaseBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    // The item list and the data list are read together by index, so the i-th sku
                    // pairs with the i-th purchase JSON.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        final String ownedSku = ownedSkus.get(i);
                        JSONObject json = new JSONObject(purchaseDataList.get(i));
                        final String purchaseToken = json.optString("purchaseToken");
                        // The payload given at buy time comes back as the discount code, so it is
                        // sent again when this purchase is verified.
                        discountCode = json.optString("developerPayload");
                        success = true;

                        // hand each owned purchase to server verification on the UI thread.
                        Thread thread = new Thread(){
                            @Override
                            public void run() {

                                // completePurchase shows dialogs and toasts, so it has to run on
                                // the UI thread; the extra thread only posts it there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        completePurchase(purchaseToken, ownedSku);
                                    }
                                });
                            }
                        };

                        thread.start();
                    }
                }

                // success is true here only if owned purchases were found, which keeps a new
                // purchase from starting while an earlier one still waits for verification and
                // consumption.
                if(!success && launchPurchase) {
                    // launch purchase page.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                            sku, "inapp", discountCode);

                    PendingIntent pendingIntent =
                            buyIntentBundle.getParcelable("BUY_INTENT");

                    // The buy flow's result returns to onActivityResult under purchaseRequestCode;
                    // the three zero arguments leave the intent flags unchanged.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), purchaseRequestCode,
                            new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                }

                // Reaching this line without an exception counts as success, even when nothing was
                // owned and no buy flow was launched.
                success = true;
            } catch (Exception e) {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean)result);
        }

        protected void handleResult(Boolean success) {
            if(!success)
                showConnectionError();
        }
    }

    /**
     * Shows each package's title, subtitle, struck-through original price, discounted price and
     * colored flag, and starts the purchase flow on tap. It shares the activity's list until
     * setPackages replaces it.
     */
    public class PackageAdapter extends RecyclerView.Adapter {

        ArrayList<SubscriptionPackage> packages = new ArrayList<SubscriptionPackage>();
        Context context;

        public PackageAdapter(Context context, ArrayList<SubscriptionPackage> packages) {
            this.context = context;
            this.packages = packages;
        }

        public void setPackages(ArrayList<SubscriptionPackage> packages) {
            this.packages = packages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.lst_item_payment_package, parent, false);
            PackageViewHolder vh = new PackageViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PackageViewHolder packageViewHolder = (PackageViewHolder) holder;
            bindPackage(packageViewHolder);

        }

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type gives every row its own type, so a row's holder
            // is never reused for another position.
            return position;
        }

        @Override
        public int getItemCount() {
            return packages.size();
        }

        private void bindPackage(IabActivity.PackageAdapter.PackageViewHolder holder) {
            if(holder == null) return;

            // The holder's adapter position picks the package and is captured for the click
            // handler.
            final int position = holder.getAdapterPosition();
            SubscriptionPackage poj = packages.get(position);

            // bind data to views.
            holder.titleText.setText(CommonUtils.toPersianDigitsString(poj.getTitle()));
            holder.subtitleText.setText(CommonUtils.toPersianDigitsString(poj.getSubtitle()));
            // Both prices go through CommonUtils' comma formatting and Persian-digit conversion,
            // then the rial string is appended.
            holder.priceText.setText(CommonUtils.toPersianDigitsString(
                    CommonUtils.formatNumberWithCommas(poj.getPrice()))
                        + this.context.getString(R.string.rial));
            holder.priceText.setPaintFlags(holder.priceText.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
            holder.discountPriceText.setText(CommonUtils.toPersianDigitsString(
                    CommonUtils.formatNumberWithCommas(poj.getNewPrice()))
                        + this.context.getString(R.string.rial));
            // The package's color string tints the flag's background; Color.parseColor throws
            // IllegalArgumentException for a value it cannot parse.
            holder.flagView.getBackground().setColorFilter(Color.parseColor(poj.getColor()), PorterDuff.Mode.SRC_ATOP);

            // bind click listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPackageSelected(position);
                }
            });
        }

        /**
         * If the market app is missing, a dialog offers its download page and the miss is logged.
         * If it is installed, the package's price, name and sku are stored, and a PurchaseTask
         * with launchPurchase true checks owned items before opening the buy flow.
         */
        private void onPackageSelected(int position) {
            // Check Cafe-Bazaar is installed.
            if(!CommonUtils.isPackageInstalled(IabHelper.getInstance().getMarketPackage(), context)) {
                String message = context.getString(R.string.str_msg_error_no_cafebazaar);
                // Locale.US keeps the formatting independent of the device locale while the market
                // name fills the placeholder.
                message = String.format(Locale.US, message, context.getString(IabHelper.getInstance().getMarketNameRes()));
                // show alert to obtain ca-fe-bazaar.
                new MaterialDialog.Builder(context)
                        .content(message)
                        .positiveText(R.string.commons_accept)
                        .typeface(behdadFont, behdadFont)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // launch Cafe-Bazaar download page.
                                String url = IabHelper.getInstance().getMarketUrl();
                                Intent i = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(i);
                            }
                        })
                        .show();

                analytics.logEvent("not_found_market_error", new Bundle());
            } else {
                price = packages.get(position).getPrice();
                itemName = packages.get(position).getName();
                itemId = packages.get(position).getSku();

                // fetch user current purchase if exist.
                if(NetworkUtils.isNetworkAvailable(context)) {
                    new PurchaseTask(itemId, true).execute(new String[0]);
                    analytics.logEvent("package_select", new Bundle());
                } else {
                    showNoInternet();
                }
            }
        }

        public class PackageViewHolder extends RecyclerView.ViewHolder{

            TextView titleText;
            TextView subtitleText;
            TextView priceText;
            TextView discountPriceText;
            View flagView;


            public PackageViewHolder(View v) {
                super(v);
                this.titleText = (TextView)itemView.findViewById(R.id.tvTitle);
                this.subtitleText = (TextView)itemView.findViewById(R.id.tvSubTitle);
                this.priceText = (TextView)itemView.findViewById(R.id.tvPrice);
                this.discountPriceText = (TextView)itemView.findViewById(R.id.tvDiscountPrice);
                this.flagView = itemView.findViewById(R.id.vFlag);
            }
        }
    }

    // region [ Service ]

    ServiceConnection billingConnection = new ServiceConnection() {
        // Clearing the reference sends later billing calls into PurchaseTask's catch, which shows
        // the connection error.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // asInterface wraps the binder in the billing interface, after which PurchaseTask and
            // completePurchase can call the service.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding happens only while billingService is non-null, that is, after a connection was
        // made and not lost.
        if (billingConnection != null && billingService != null) {
            unbindService(billingConnection);
        }
    }

    // endregion
}
