/*
 * Lists the user's past orders in a RecyclerView. onCreate binds the views and gives the adapter
 * an empty list. It then requests the history with the profile key as Authorization. On a 200
 * reply, the JSON array becomes OrderInfo objects that go to the adapter, and the no-data panel is
 * hidden if any arrived. Any other status, or a body that fails to parse, leaves the empty list
 * and the panel showing.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taldetia.college.Data.OrderInfo;
import com.taldetia.college.adapter.HistoryPaymentAdapter;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ServerResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryActivity extends BaseActivity {
    private RecyclerView packageList;
    Context context;
    private ArrayList<OrderInfo> payments;
    private HistoryPaymentAdapter historyAdapter;
    private View noDataPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);
        context = this;

        setupToolbar();
        bindLoadingPanel();
        bindViews();
        initSecondary();
        // Must run before loadPaymentHistory, because the response callback hands its list to
        // historyAdapter.
        setupRecycler();
        initTertiary();
        loadPaymentHistory();
    }


    private void loadPaymentHistory() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    try {
                        // A fresh list replaces the one given to the adapter in setupRecycler;
                        // setPayments passes it on.
                        payments = new ArrayList<>();
                        JSONArray paymentsArray = new JSONArray(response.getBody());
                        for (int i = 0; i < paymentsArray.length(); i++) {
                            JSONObject obj = paymentsArray.optJSONObject(i);
                            // Each element is turned back into a string and parsed again by
                            // OrderInfo.
                            OrderInfo orderInfo = new OrderInfo().parse(obj.toString());
                            payments.add(orderInfo);
                        }
                        historyAdapter.setPayments(payments);

                        if (!payments.isEmpty())
                            noDataPanel.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ContentValues contentValues = new ContentValues();
        // Reads the key directly, so userProfile must already be loaded when this screen opens.
        contentValues.put(ParamKey.Authorization.name(), userProfile.getKey());
        ApiClient.sendWithPanel(this, AppConfig.ApiEndpoints.PAYMENT_HISTORY, contentValues, callback, loadingPanel);
    }

    private void bindViews() {
        packageList = (RecyclerView) findViewById(R.id.rvPackages);
        noDataPanel = findViewById(R.id.panelNoData);
    }

    private void setupRecycler() {
        packageList.setLayoutManager(new LinearLayoutManager(context));
        payments = new ArrayList<>();
        historyAdapter = new HistoryPaymentAdapter(context, payments);
        packageList.setAdapter(historyAdapter);
    }

    private void initSecondary() {
    }

    private void initTertiary() {
    }
}
