/*
 * Shows the user's discount codes in a list loaded from the server, and reloads them whenever a
 * payment broadcast arrives. onCreate binds the views and builds the adapter before the first
 * request, because the response callback writes into the adapter and the no-data panel. Each
 * successful response parses a new list, stores it in discountCodes and gives it to the adapter,
 * so clicks look up the same list that is on screen. Tapping a code whose state is "not_used" and
 * that is not for a licence opens AuthenticationActivity with that code.
 */
package com.taldetia.college;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taldetia.college.Data.DiscountInfo;
import com.taldetia.college.adapter.DiscountCodeAdapter;
import com.taldetia.college.adapter.SessionAdapter;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCodesActivity extends BaseActivity {

    Context context;

    private RecyclerView recyclerView;
    private ArrayList<DiscountInfo> discountCodes;
    private DiscountCodeAdapter adapter;
    private View noDataPanel;
    private BroadcastReceiver paymentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_codes);

        context = this;

        setupToolbar();

        bindLoadingPanel();

        findViews();

        // The receiver is registered here and unregistered in onDestroy, so it lives exactly as
        // long as this activity.
        registerPaymentReceiver();

        initState();

        setupRecyclerView();

        initData();

        loadDiscountCodes(AppConfig.ApiEndpoints.DISCOUNT_CODES);
    }

    @Override
    protected void onDestroy() {
        // The null check skips unregistering when onCreate did not reach registerPaymentReceiver.
        if (paymentReceiver != null)
            unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    private void registerPaymentReceiver() {
        IntentFilter actionFilter = new IntentFilter(
                "com.taldetia.college.payment");
        paymentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // A payment can change which codes are used, so the whole list is fetched again
                // from the same endpoint.
                loadDiscountCodes(AppConfig.ApiEndpoints.DISCOUNT_CODES);
            }
        };
        context.registerReceiver(paymentReceiver, actionFilter);
    }

    private void initState() {
    }

    private void loadDiscountCodes(String endPoint) {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only status 200 is parsed; any other status leaves the current list and panels
                // unchanged.
                if (response.getStatusCode() == 200) {
                    try {
                        ArrayList<DiscountInfo> loadedCodes = new ArrayList<DiscountInfo>();
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        JSONArray array = jsonObject.optJSONArray(ResponseField.results.name());
                        for (int i = 0; i < array.length(); i++) {
                            // Each array element is turned back into a JSON string because
                            // DiscountInfo.parse takes a string.
                            DiscountInfo discountInfo = new DiscountInfo().parse(array.optJSONObject(i).toString());
                            loadedCodes.add(discountInfo);
                        }

                        // The field is replaced rather than edited in place, so the click listener
                        // indexes the list the adapter now holds.
                        discountCodes = loadedCodes;
                        adapter.setItems(discountCodes);
                        if (!discountCodes.isEmpty())
                            noDataPanel.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ContentValues keyValues = new ContentValues();
        // The user's key is sent under the Authorization parameter name.
        keyValues.put(ParamKey.Authorization.name(), userProfile.getKey());

        // The loading panel bound in onCreate is passed along with the request.
        ApiClient.sendWithPanel(this, endPoint, keyValues, callback, loadingPanel);
    }

    private void initData() {

    }

    private void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvCodes);
        noDataPanel = findViewById(R.id.panelNoData);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The list starts empty so the adapter and click listener have a list before the first
        // response arrives.
        discountCodes = new ArrayList<DiscountInfo>();
        adapter = new DiscountCodeAdapter(context, discountCodes);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new SessionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DiscountInfo discountInfo = discountCodes.get(position);
                // Codes in any other state, for example "used", do nothing when tapped.
                if (!discountInfo.getState().equals("not_used"))
                    return;

                if (discountInfo.isForLicence())
                    return;

                Intent intent = new Intent(context, AuthenticationActivity.class);
                // The target screen gets page position 1 and the tapped code under the
                // discountCode key.
                intent.putExtra(ParamKey.PagePosition.name(), 1);
                intent.putExtra(ParamKey.discountCode.name(), discountInfo.getCode());
                startActivity(intent);
            }

        });
    }
}
