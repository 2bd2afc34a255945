/*
 * Shows one web page whose address comes from the Url extra. It uses a WebView with JavaScript and
 * DOM storage on, file access off, and an app cache in the application's cache directory. When
 * opened from a notification, it also reports the notification id with the push token to the
 * server. Opening is logged to Firebase Analytics with the URL. The WebView is destroyed either on
 * back, before finishing, or in onDestroy; onDestroy checks for null because back may already have
 * released it.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    /**
     * Replaced by the Url extra whenever extras exist. Bundle.getString returns null for a missing
     * key, and that value is what loadPage passes on.
     */
    private String pageUrl = "";

    private FirebaseAnalytics analytics;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pageUrl = extras.getString(ParamKey.Url.name());
            if(extras.containsKey(ResponseField.notificationId.name())){
                registerPushToken(extras);
            }
        }




        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString("Url", pageUrl);
        analytics.logEvent("web_view_open", bundle);

        setupToolbar();

        bindWebView();
        configureWebView();
        loadPage();
    }

    /**
     * Skips the report when no push token is available, and the server response is ignored.
     */
    private void registerPushToken(Bundle extras) {

        //send token to server
        if(FirebaseInstanceId.getInstance() == null || FirebaseInstanceId.getInstance().getToken() == null)
            return;

        ApiClient.ResponseCallback onReceive = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse result) {
            }
        };
        ContentValues params = new ContentValues();
        params.put(ResponseField.token.name(),FirebaseInstanceId.getInstance().getToken());
        params.put(ResponseField.push_message.name(),extras.getInt(ResponseField.notificationId.name()));
        ApiClient.sendInBackground(context,AppConfig.ApiEndpoints.PUSH_OPENED,params,onReceive);
    }


    private void bindWebView(){
        webView = (WebView) findViewById(R.id.wvContent);
    }

    private void configureWebView(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        String cacheDirectory = getApplicationContext()
                .getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cacheDirectory);
        // File access is turned off at all three levels: general file access, access from file
        // URLs, and universal access from file URLs.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAppCacheEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());
    }

    private void loadPage(){
        webView.loadUrl(pageUrl);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button closes the page.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Stops and blanks the page before destroying the WebView and finishing. Setting the field
        // to null makes onDestroy skip a second destroy.
        webView.stopLoading();
        webView.loadUrl("");
        webView.reload();
        webView.destroy();
        webView = null;
        finish();
        super.onBackPressed();
    }
}
