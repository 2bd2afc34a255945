/*
 * Lists payment packages fetched from the server and runs a browser-based purchase for the one the
 * user taps. onCreateView reads the Authorization token from the arguments and binds the views;
 * only when a token is present does it attach the adapter and request the package list. A tap
 * calls getPurchaseId, which stores the returned bank URL and purchase id, opens the URL and sets
 * startBrowser. onResume then calls checkBuyPacker to ask the server for the purchase state. On
 * success, getProfileUserFromServer saves the refreshed profile and finishes the host activity
 * with RESULT_OK.
 */
package com.taldetia.college.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.PaymentPackage;
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.R;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.UrlCache;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Payment Packages
 */

public class ShowPaymentPackagesFragment extends Fragment {
    //Context
    private AuthenticationActivity mContext;
    //Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    //Views
    private RecyclerView recyclerView;
    //Data
    private List<PaymentPackage> paymentPackages = new ArrayList<>();
    /**
     * Stays empty unless the arguments carry an Authorization entry; while empty, onCreateView
     * neither attaches an adapter nor loads packages.
     */
    private String token = "";
    private View panelLoadingView;
    /**
     * Set from the purchase response and reopened without a new request when the same package is
     * tapped again while a purchase is still pending.
     */
    private String bankUrl;
    /**
     * Id of the package last passed to getPurchaseId; the click handler compares it with the
     * tapped package to decide whether the stored bankUrl can be reused.
     */
    private long lastPacketId;
    /**
     * -1 means no purchase is pending. It takes the server's id after a purchase request and
     * returns to -1 when the state check reports success or one of the three failure states.
     */
    private long purchaseId = -1;
    /**
     * Becomes 1 once the browser has been launched and is not set back to 0 in this class, so
     * every later onResume runs a purchase-state check.
     */
    private int startBrowser = 0;
    /**
     * Matched in onActivityResult to recognise the return from the bank page.
     */
    public static final int REQUEST_CODE_BROWSER = 177;

    @Override
    public void onAttach(Context context) {
        // The cast limits the host to AuthenticationActivity; any other host throws
        // ClassCastException on attach.
        mContext = (AuthenticationActivity) context;
        super.onAttach(context);
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_packages, container, false);
        //Get Arguments
        initArguments();
        //Init Views
        init(view);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);

        // The adapter must be attached before the package request, because that request's callback
        // calls recyclerView.getAdapter().notifyDataSetChanged().
        if (!token.isEmpty()) {
            //Init RecyclerView
            initRecyclerView();

            //Get Payment Packages
            initPaymentPackagesFromServer();
        }

        return view;
    }

    private void initArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // The token is replaced only when the key exists; otherwise it keeps its empty
            // default.
            if (args.containsKey(Keys.Authorization.name())) token = args.getString(Keys.Authorization.name());
        }
    }

    private void initPaymentPackagesFromServer() {
        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                // Only status 200 is parsed; any other status, or JSON that fails to parse, shows
                // the generic network error toast.
                if (result.getStatus() == 200) {
                    try {
                        JSONArray jPaymentPackages = new JSONArray(result.getResult());

                        // Each parsed package is appended to the shared list that the adapter
                        // reads, so notifying the adapter afterwards is enough to show them.
                        for (int i = 0; i < jPaymentPackages.length(); i++) {

                            JSONObject jPaymentPackage = jPaymentPackages.optJSONObject(i);
                            PaymentPackage paymentPackage = new PaymentPackage().getByJson(jPaymentPackage);
                            paymentPackages.add(paymentPackage);
                        }

                        //Notify Data Changes
                        recyclerView.getAdapter().notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    }

                } else
                    Toast.makeText(mContext, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
            }
        };

        //Get Payment Packages
        String url = ProjectInfo.Urls.paymentPackages;
        // The selected language is substituted into the package URL template.
        url = String.format(url, BaseActivity.selectedLanguage);
        // An empty ContentValues is sent, so this request carries no Authorization token. The
        // loading panel view is passed along with it.
        PostRequest.sendRequest(mContext, url, new ContentValues(), requestResponse, panelLoadingView);
    }

    /**
     * Init RecyclerView
     */
    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter reads paymentPackages directly instead of a copy, so later additions to that
        // list appear after a notify call.
        recyclerView.setAdapter(getAdapterPackages());
    }


    /**
     * Send Buy Request For Purchase Id
     *
     * @param packageId PacketId
     */
    private void getPurchaseId(long packageId) {
        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                if (result.getStatus() == 200) {
                    try {
                        JSONObject jResult = new JSONObject(result.getResult());
                        // With org.json's opt methods, a missing url yields an empty string and a
                        // missing purchase_id yields 0, rather than throwing.
                        bankUrl = jResult.optString(ServerKeys.url.name());
                        purchaseId = jResult.optLong(ServerKeys.purchase_id.name());

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(bankUrl));
                        // Calling the fragment's own startActivityForResult sends the result to
                        // this fragment's onActivityResult.
                        startActivityForResult(i, REQUEST_CODE_BROWSER);
                        // Set only after a successful response and browser launch, so a failed
                        // purchase request never triggers a state check on resume.
                        startBrowser = 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                    }

                } else
                    Toast.makeText(mContext, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
            }
        };

        //Get Buy Request Url
        String url = ProjectInfo.Urls.purchaseUrl;
        // The package id and the language fill the purchase URL template, in that order.
        url = String.format(url, String.valueOf(packageId), BaseActivity.selectedLanguage);
        ContentValues contentValues = new ContentValues();
        contentValues.put(Keys.Authorization.name(), token);
        // purchase_id is sent as 0 together with the token.
        contentValues.put(ServerKeys.purchase_id.name(), 0);
        PostRequest.sendRequest(mContext, url, contentValues, requestResponse, true);
    }

    @NonNull
    private RecyclerView.Adapter getAdapterPackages() {
        return new RecyclerView.Adapter() {


            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = mContext.getLayoutInflater().inflate(R.layout.lst_item_payment_package, parent, false);
                return new MyHolder(v);
            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final MyHolder myHolder = (MyHolder) holder;
                final PaymentPackage paymentPackage = paymentPackages.get(position);
                // Color.parseColor throws IllegalArgumentException when the package colour string
                // cannot be parsed.
                myHolder.llItem.setBackgroundColor(Color.parseColor(paymentPackage.getColor()));
                // Picasso loads the banner image asynchronously into the recycled holder's
                // ImageView.
                Picasso.with(mContext).load(paymentPackage.getImageUrl()).into(myHolder.imgBanner);

                myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reuses a pending purchase. For example, tapping package 5 stores
                        // purchaseId 12 and its bankUrl; tapping 5 again reopens that URL, while
                        // tapping 7 requests a new purchase for 7.
                        if (purchaseId != -1 && lastPacketId == paymentPackage.getId()) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(bankUrl));
                            startActivityForResult(i, REQUEST_CODE_BROWSER);

                        } else {
                            // Recorded before the request is answered. If the request fails,
                            // purchaseId keeps its earlier value alongside the new package id.
                            lastPacketId = paymentPackage.getId();
                            getPurchaseId(paymentPackage.getId());
                        }

                    }
                });
            }



            @Override
            public int getItemCount() {
                // Returns 0 for a null list, so the adapter never reads a null list.
                return paymentPackages == null ? 0 : paymentPackages.size();
            }


            class MyHolder extends RecyclerView.ViewHolder {

                LinearLayout llItem;
                ImageView imgBanner;

                public MyHolder(View itemView) {
                    super(itemView);
                    // The holder looks up its views once, so binding only sets the colour, the
                    // image and the click listener.
                    llItem = (LinearLayout) itemView.findViewById(R.id.llItem);
                    imgBanner = (ImageView) itemView.findViewById(R.id.imgBanner);

                }
            }

        };
    }

    private void init(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        // Handed to the package-list request as its loading indicator.
        panelLoadingView = view.findViewById(R.id.panelLoadingView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("@WebView", "OnResume");
        // The first resume is skipped. After the browser is opened, returning to this screen
        // triggers the server-side state check.
        if (startBrowser == 1) {
            checkBuyPacker();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The browser result is only logged. The purchase outcome comes from checkBuyPacker, which
        // runs on resume.
        if (requestCode == REQUEST_CODE_BROWSER) {
            if (data != null)
                Log.d("@WebView", data.toString());
            Log.d("@WebView", resultCode + "");
        }
    }

    /**
     * Asks the server for the state of the current purchaseId and acts on the returned state
     * string.
     */
    public void checkBuyPacker() {

        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                if (result.getStatus() == 200) {
                    try {
                        JSONObject jResult = new JSONObject(result.getResult());
                        String statePayment = jResult.optString(ServerKeys.state.name());
                        // "successful" completes the purchase. The three failure strings end it.
                        // Any other state leaves purchaseId set, so the next resume checks again
                        // and a tap on the same package reopens bankUrl.
                        if (statePayment.equals("successful")) {
                            // Clearing the id makes the next tap request a fresh purchase instead
                            // of reopening the old bank URL.
                            purchaseId = -1;

                            Toast.makeText(mContext, R.string.str_msg_successful_payment, Toast.LENGTH_SHORT).show();

                            //get Profile User
                            getProfileUserFromServer();

                            //Answer
                            JSONObject jPackage = jResult.getJSONObject("package");
                            int price = jPackage.optInt(ServerKeys.price.name());
                            long packageId = jPackage.optLong(ServerKeys.id.name());
                            String packageName = jPackage.optString(ServerKeys.name.name());

                            Answers.getInstance().logPurchase(new PurchaseEvent()
                                    .putItemPrice(BigDecimal.valueOf(price))
                                    .putItemName(packageName)
                                    .putItemId(String.valueOf(packageId))
                                    .putSuccess(true));

                            //Firebase Analytic
                            Bundle bundle = new Bundle();
                            // The integer price from the response is logged to Firebase as a long
                            // and to Answers as a BigDecimal.
                            bundle.putLong(FirebaseAnalytics.Param.PRICE, price);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, packageName);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(packageId));

                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);


                        } else if (statePayment.equals("failed_ipg") || statePayment.equals("failed_verify_other") || statePayment.equals("failed_verify_price")) {
                            purchaseId = -1;
                            Toast.makeText(mContext, R.string.str_msg_unsuccessful_payment, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors here are only printed, with no toast, and purchaseId is
                        // unchanged.
                        e.printStackTrace();
                    }

                } else {
                    // A non-200 status reports the payment as unsuccessful but keeps purchaseId,
                    // so a later resume checks again.
                    Toast.makeText(mContext, R.string.str_msg_unsuccessful_payment, Toast.LENGTH_SHORT).show();
                }
            }
        };

        //Get Purchase State Url
        String url = ProjectInfo.Urls.purchaseState;
        // The pending purchase id is substituted into the state URL template.
        url = String.format(url, String.valueOf(purchaseId));
        ContentValues contentValues = new ContentValues();
        contentValues.put(Keys.Authorization.name(), token);
        PostRequest.sendRequest(mContext, url, contentValues, requestResponse, true);

    }

    /**
     * Send Request for Get User Profile From Server and update Cache
     */
    private void getProfileUserFromServer() {
        String url = ProjectInfo.Urls.profile;
        url = String.format(url, AuthenticationActivity.selectedLanguage);
        //Add Response Event
        PostRequest.RequestResponse requestResponse = new PostRequest.RequestResponse() {
            @Override
            public void onReady(HttpResponse result) {
                if (result.getStatus() == 200) {
                    //Send cache url to server
                    UrlCache.sendAllUrls(mContext);

                    try {
                        JSONObject jUserInfo = new JSONObject(result.getResult());

                        UserInfo userInfo = new UserInfo();
                        userInfo.setFromJson(jUserInfo);

                        // The profile is kept in BaseActivity and SharedPreferences only when its
                        // key is non-empty. Either way, the activity finishes once the JSON
                        // parses.
                        if (!userInfo.getKey().isEmpty()) {

                            //Save Profile to Shared Preferences
                            BaseActivity.userInfo = userInfo;
                            SharedPreferencesHelper.putString(mContext, "userProfile", userInfo.getStringJson());
                        }

                        // RESULT_OK tells the caller of the host activity that the purchase flow
                        // completed.
                        mContext.setResult(Activity.RESULT_OK);
                        mContext.finish();
                    } catch (JSONException ignore) {
                    }
                }
            }
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put(Keys.Authorization.name(), token);
        PostRequest.sendRequest(mContext, url, contentValues, requestResponse, true);
    }


}
