/*
 * Shows the user's certificate test attempts as a list that loads page by page from the
 * certificate-history endpoint. onCreate forces the "fa" locale, attaches the adapter to the
 * shared items list and requests the first page. The scroll listener then requests each later page
 * from the next URL stored by the previous response. The loading flag and nextUrl allow one page
 * request at a time and stop paging when no next link comes back.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taldetia.college.Data.TestStatus.TestAttempt;
import com.taldetia.college.adapter.HistoryCertificateAdapter;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateHistoryActivity extends BaseActivity {

    private Context context;

    private RecyclerView recyclerView;
    private HistoryCertificateAdapter adapter;
    private ArrayList<TestAttempt> items = new ArrayList<>();
    private View progressView;
    /**
     * Set when a request is sent and cleared when its response arrives, so reaching the bottom in
     * the meantime does not request the same page twice.
     */
    private boolean loading = false;
    /**
     * Next-page link from the last successful response. An empty value ends paging, and a failed
     * response leaves it unchanged, so the next scroll to the bottom retries that page.
     */
    private String nextUrl = "";
    private View noDataPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated with the forced locale's resources.
        applyLanguage();

        setContentView(R.layout.activity_certificate_history);
        context = this;

        setupToolbar();
        bindLoadingPanel();
        bindViews();
        initBeforeList();
        setupRecycler();
        initAfterList();
        String url = ApiEndpoints.CERTIFICATE_HISTORY;
        loadPage(url, true);

    }

    @Override
    protected void applyLanguage() {
        Resources res = getResources();
        // Changes both the process default locale and the resource configuration, so later lookups
        // anywhere in the app use "fa", not just this screen.
        Locale locale = new Locale("fa");
        Locale.setDefault(locale);
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rvDegree);
        progressView = findViewById(R.id.progressLoading);
        noDataPanel = findViewById(R.id.panelNoData);
    }

    private void setupRecycler() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new HistoryCertificateAdapter(context, items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // fetch the next page once the list can't scroll further down
                if (!recyclerView.canScrollVertically(1) && !loading && !CommonUtils.isNullOrEmpty(nextUrl)) {
                    // canScrollVertically(1) is false only when the list sits at its bottom edge,
                    // so this fires when scrolling stops there.
                    loadPage(nextUrl, false);
                }
            }

        });
    }

    /**
     * The first page uses the full-screen loading panel. Later pages show the small progressView
     * and use the dialog variant, so the list stays visible while more rows load.
     */
    private void loadPage(String url, boolean withPanel) {
        loading = true;
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                loading = false;
                progressView.setVisibility(View.GONE);
                if (response.getStatusCode() == 200) { // SUCCESS
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        nextUrl = jsonObject.optString(ResponseField.next.name());
                        JSONArray results = jsonObject.optJSONArray(ResponseField.results.name());
                        for (int i = 0; i < results.length(); i++) {
                            TestAttempt attempt = TestAttempt.newInstance();
                            attempt.parse(results.optJSONObject(i).toString());
                            items.add(attempt);
                        }
                        adapter.setItems(items);
                        // The no-data panel is only ever hidden here; with zero results it keeps
                        // the visibility the layout gives it.
                        if (!items.isEmpty()) {
                            noDataPanel.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ContentValues param = new ContentValues();
        param.put(ParamKey.Authorization.name(), userProfile.getKey());
        if (withPanel) {
            ApiClient.sendWithPanel(this, url, param, callback, loadingPanel);
        }else{
            progressView.setVisibility(View.VISIBLE);
            ApiClient.sendWithDialog(this, url, param, callback, false);
        }

    }

    private void initBeforeList() {
    }

    private void initAfterList() {
    }

}
