/*
 * Sends HTTP requests with OkHttp on a new thread and hands the result to a RequestResponse
 * callback as an HttpResponse. The public entry points differ only in UI: a loading view with a
 * retry panel, a modal progress dialog, or nothing; sendFileRequest uploads a multipart form. All
 * but the file upload go through getDataFromUrl, which picks JSON POST, DELETE, form POST or GET
 * from the ContentValues keys. Each private helper builds its own client and sends device and app
 * headers, plus an Authorization header when a token is present. Exceptions are turned into status
 * 500 with an empty result instead of reaching the caller.
 */
package com.taldetia.college.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taldetia.college.R;
import com.taldetia.college.libs.ServiceTools;
import com.taldetia.college.util.Markets;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest {
    /**
     * onReady is called once per request; the Activity variants call it on the UI thread, the
     * Context variant on the worker thread.
     */
    public interface RequestResponse {
        void onReady(HttpResponse httpResponse);
    }

    /**
     * Content type for the raw body sent by postJson.
     */
    public static final MediaType JSON = MediaType
            .parse("application/json; charset=utf-8");



    /**
     * Shows the loading view with its spinner and hides the retry panel before the request starts.
     * Any status other than 200, including the 500 made from exceptions, switches the view to the
     * error panel, whose retry button reruns this same call.
     */
    public static void sendRequest(final Activity context, final String url, final ContentValues values, final RequestResponse response, final View loadingView) {
        View panelTryAgain = null;

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            panelTryAgain = loadingView.findViewById(R.id.panelTryAgain);
            loadingView.findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);
            // The empty listener makes the overlay clickable, so taps stop at it and never reach
            // the views underneath while loading.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Null when loadingView is null or has no retry panel; then there is nothing to hide.
        if (panelTryAgain != null)
            panelTryAgain.setVisibility(View.GONE);

        new Thread() {
            public void run() {
                final HttpResponse httpResponse = getDataFromUrl(url, values);

                // Views may only be changed on the main thread, so the result is posted back
                // through the Activity.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (httpResponse.getStatus() != 200) {
                            showErrorView(context, loadingView, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Each retry starts a fresh thread with the same url, values
                                    // and callback, and shows the spinner again.
                                    sendRequest(context, url, values, response, loadingView);
                                }
                            });

                        } else if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }

                        // Runs after both success and failure, so callers still see error
                        // responses and must check the status themselves.
                        response.onReady(httpResponse);
                    }
                });
                // Logged from the worker thread, so it may appear before the UI runnable has run.
                Log.e("@HttpRequest", "Response: " + httpResponse.getStatus());
            }
        }.start();
    }

    public static void showErrorView(Activity context, View loadingView, View.OnClickListener onClickListener) {
        // Uses the app's standard network-error message string.
        showErrorView(context, loadingView, context.getString(R.string.str_error_in_network), onClickListener);
    }


    /**
     * Does nothing when loadingView is null. When ServiceTools.isOnline is true, both connection
     * buttons are hidden. Otherwise the Wi-Fi button shows only while Wi-Fi is not connected, and
     * the mobile data button is shown with its listener.
     */
    public static void showErrorView(final Activity context, View loadingView, String message, View.OnClickListener onClickListener) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // Swaps the spinner for the retry panel inside the same overlay.
            loadingView.findViewById(R.id.progressLoading).setVisibility(View.GONE);
            loadingView.findViewById(R.id.panelTryAgain).setVisibility(View.VISIBLE);

            TextView tvTitle = (TextView) loadingView.findViewById(R.id.tvTitle);
            tvTitle.setText(message);

            // Replaces any earlier retry listener, so only the latest failed request is retried.
            loadingView.findViewById(R.id.btnTryAgain).setOnClickListener(onClickListener);

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Can be null when the device reports no Wi-Fi network; then the Wi-Fi button stays
            // hidden.
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            View btnWireless = loadingView.findViewById(R.id.btnWirelessConnection);
            if (ServiceTools.isOnline(context)) {
                btnWireless.setVisibility(View.GONE);
                loadingView.findViewById(R.id.btnMobileDataConnection).setVisibility(View.GONE);
            } else {
                if (mWifi != null && !mWifi.isConnected()) {
                    btnWireless.setVisibility(View.VISIBLE);
                    btnWireless.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the system screen for choosing a Wi-Fi network.
                            context.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                        }
                    });
                } else
                    btnWireless.setVisibility(View.GONE);

                loadingView.findViewById(R.id.btnMobileDataConnection).setVisibility(View.VISIBLE);


                loadingView.findViewById(R.id.btnMobileDataConnection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // Opens the data roaming settings screen in a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        context.startActivity(intent);
                    }
                });
            }

        }
    }


    /**
     * When loading is true, shows a modal, indeterminate dialog that the user cannot cancel. There
     * is no retry; every status is passed straight to onReady.
     */
    public static void sendRequest(final Activity context, final String url, final ContentValues values, final RequestResponse response, final boolean loading) {
        final ProgressDialog finalDialog = loading ? ProgressDialog.show(context, "", context.getString(R.string.please_wait), true, false) : null;

        new Thread() {
            public void run() {
                final HttpResponse httpResponse = getDataFromUrl(url, values);

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalDialog != null)
                            try {
                                // A failing dismiss, for example when the window is already gone,
                                // is swallowed so onReady still runs.
                                finalDialog.dismiss();
                            } catch (Exception ex) {
                            }
                        response.onReady(httpResponse);
                    }
                });
                Log.e("@HttpRequest", "Response: " + httpResponse.getStatus());
            }
        }.start();
    }

    public static void sendFileRequest(final Activity context, final String url, final ContentValues values, final String fileField, final File file, final RequestResponse response, final boolean loading) {
        final ProgressDialog finalDialog = loading ? ProgressDialog.show(context, "", context.getString(R.string.please_wait), true, false) : null;

        new Thread() {
            public void run() {
                MultipartBody.Builder putBody = new MultipartBody.Builder()
                        .setType(MediaType.parse("multipart/form-data"));
                String authorizationToken = "";

                // The file part is added before the other fields, so it comes first in the
                // multipart body.
                putBody.addFormDataPart(fileField, file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
                for (String key : values.keySet()) {
                    if (key.equals(Keys.Authorization.name())) {
                        authorizationToken = values.get(key).toString();

                    } else {
                        putBody.addFormDataPart(key, values.get(key).toString());
                    }

                }
                // Made before the try so the catch can fill it when postFile throws.
                HttpResponse httpResponse = new HttpResponse();
                try {
                    httpResponse = postFile(url, putBody, authorizationToken);

                } catch (Exception ex) {
                    httpResponse.setResult("");
                    httpResponse.setStatus(500);

                }
                // Copied to a final local so the UI runnable can read it.
                final HttpResponse finalHttpResponse = httpResponse;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalDialog != null)
                            try {
                                finalDialog.dismiss();
                            } catch (Exception ex) {
                            }
                        response.onReady(finalHttpResponse);
                    }
                });
                Log.e("@HttpRequest", "Response: " + httpResponse.getStatus());
            }
        }.start();
    }

    /**
     * No UI of any kind: onReady runs on the worker thread, so a callback that touches views must
     * post to the main thread itself.
     */
    public static void sendRequest(final Context context, final String url, final ContentValues values, final RequestResponse response) {
        new Thread() {
            public void run() {
                final HttpResponse httpResponse = getDataFromUrl(url, values);

                response.onReady(httpResponse);
                Log.e("@HttpRequest", "Response: " + httpResponse.getStatus());
            }
        }.start();
    }


    /**
     * Picks the request kind from the keys. {Authorization:"abc", json:"{...}"} is a JSON POST
     * with token abc; {Delete:1, id:5} is a DELETE with form body id=5; {page:2} is a form POST;
     * null values, or only Authorization, give a GET. json wins over Delete and form fields, and
     * only the presence of Delete matters, not its value.
     */
    private static HttpResponse getDataFromUrl(final String Url, ContentValues values) {
        HttpResponse httpResponse = new HttpResponse();
        String authorizationToken ="";
        String json = "";
        Boolean postMethod = false;
        boolean jsonType = false;
        boolean deleteType = false;
        try {
            okhttp3.FormBody.Builder fb = new okhttp3.FormBody.Builder();
            if (values != null) {
                // Authorization, json and Delete entries select the request kind; the rest are form fields
                for (Map.Entry<String, Object> item : values.valueSet()) {
                    String key = item.getKey();
                    // toString on a null value throws; the catch below turns that into status 500.
                    String val = item.getValue().toString();
                    if (key.equals(Keys.Authorization.name())) {
                        authorizationToken = val;

                    } else {
                        if (key.equals(Keys.json.name())) {
                            jsonType = true;
                            json = val;
                        } else if(key.equals(Keys.Delete.name())) {
                            deleteType = true;

                        }
                        else {
                            fb.add(key, val);
                            postMethod = true;
                        }
                    }

                }
            }
            if (jsonType) {
                httpResponse = postJson(Url,json,authorizationToken);
            }
            else if (deleteType)
            {
                // postMethod is true only if at least one plain form field was added; otherwise
                // the DELETE has no body.
                if(postMethod)
                    httpResponse = delete(Url, fb, authorizationToken);
                else
                    httpResponse = delete(Url,authorizationToken);
            }
            else {
                if (postMethod)
                    httpResponse = run(Url, fb, authorizationToken);
                else
                    httpResponse = run(Url, authorizationToken);
            }


        } catch (
                Exception e
                ) {
            e.printStackTrace();

            // Any exception, including network errors from execute, is reported as status 500 with
            // an empty result, so callers never receive an exception.
            Log.e("Failed_Connection", "Error in http connection " + e.toString());
            httpResponse.setResult("");
            httpResponse.setStatus(500);
        }

        return httpResponse;
    }

    /**
     * Form POST. The token is sent as "Token <token>" and the header is left out when the token is
     * empty. User-Agent joins the device brand, model and SDK level; App-Version joins a fixed
     * string with the market name.
     */
    private static HttpResponse run(String url, okhttp3.FormBody.Builder fb, String token) throws IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

        okhttp3.RequestBody body = fb.build();
        Request request;

        // The token is never null here, because getDataFromUrl starts it as "".
        if (token.equals("")) {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .addHeader("Authorization", "Token " + token)
                    .url(url)
                    .post(body)
                    .build();
        }

        okhttp3.Response response;
        // execute blocks the calling worker thread until the response arrives; an IOException goes
        // up to getDataFromUrl.
        response = client.newCall(request).execute();


        HttpResponse httpResponse = new HttpResponse();
        // Reads the whole body into memory. Non-2xx codes are returned as they are, not thrown.
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }
    /**
     * Same as the form POST but sent as a DELETE carrying the form body.
     */
    private static HttpResponse delete(String url, okhttp3.FormBody.Builder fb, String token) throws IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

        okhttp3.RequestBody body = fb.build();
        Request request;

        if (token.equals("")) {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url)
                    .delete(body)
                    .build();
        } else {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .addHeader("Authorization", "Token " + token)
                    .url(url)
                    .delete(body)
                    .build();
        }

        okhttp3.Response response;
        response = client.newCall(request).execute();


        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }

    /**
     * A builder with no method set sends a GET with no body.
     */
    private static HttpResponse run(String url, String token) throws IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();


        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url).build();
        } else {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .addHeader("Authorization", "Token " + token)
                    .url(url).build();
        }
        okhttp3.Response response;


        response = client.newCall(request).execute();



        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }

    /**
     * DELETE with no body, used when values held no plain form fields.
     */
    private static HttpResponse delete(String url,  String token) throws IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();


        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url).delete().build();
        } else {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("Authorization", "Token " + token)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url).delete().build();
        }
        okhttp3.Response response;


        response = client.newCall(request).execute();



        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }

    /**
     * Sends the json string as the body, not checked or parsed, and logs it at debug level first.
     */
    private static HttpResponse postJson(String url, String json, String token) throws IOException {

        Log.d("@Http_Request",json);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

        // The body is typed application/json with UTF-8.
        okhttp3.RequestBody body = okhttp3.RequestBody.create(JSON, json);

        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new okhttp3.Request.Builder()
                    .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .addHeader("Authorization", "Token " + token)
                    .addHeader("App-Version", "1.1.2;" + getAppModeString())
                    .url(url)
                    .post(body)
                    .build();
        }

        okhttp3.Response response;
        response = client.newCall(request).execute();


        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }



    /**
     * Unlike the other helpers, it adds the Authorization header without checking the token; with
     * an empty token the header value is just "Token ".
     */
    private static HttpResponse postFile(String url, MultipartBody.Builder body, String token) throws Exception {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();



        Request request;


        request = new okhttp3.Request.Builder()
                .addHeader("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                .addHeader("App-Version", "1.1.2;" + getAppModeString())
                .addHeader("Authorization", "Token " + token)
                .url(url)
                .post(body.build())
                .build();


        okhttp3.Response response;
        response = client.newCall(request).execute();


        HttpResponse httpResponse = new HttpResponse();
        httpResponse.setResult(response.body().string());
        httpResponse.setStatus(response.code());

        return httpResponse;
    }

    /**
     * Suffix of the App-Version header: the name of the default Markets entry.
     */
    private static String getAppModeString() {
        return Markets.getDefault().getName();
    }
}
