/*
 * Sends HTTP requests to the backend through OkHttp and hands the result to a ResponseCallback as
 * a ServerResponse. Each public sender starts a new background thread for its request. The public
 * senders differ in what the user sees while waiting: an in-layout loading and retry panel, a
 * modal progress dialog, nothing, or a dialog around a multipart image upload. All but the upload
 * go through executeRequest, which reads special parameter keys to pick the HTTP method and body,
 * then calls one of the execute helpers. Those helpers block on the network, so they must run off
 * the main thread.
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
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.taldetia.college.R;
import com.taldetia.college.libs.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {
    /**
     * Media type given to the body built in executeJsonPost, declaring UTF-8 JSON.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Runs the request on a worker thread while main, a container holding progressLoading,
     * panelTryAgain and related views, shows a spinner. Back on the UI thread it hides main on
     * status 200, or turns it into an error panel whose retry button calls this method again with
     * the same arguments. The callback runs on the UI thread in both cases, after the panel is
     * updated, so callers receive failures as well as successes. With main null, only the request
     * and the callback happen.
     */
    public static void sendWithPanel(final Activity activity, final String url, final ContentValues params, final ResponseCallback callback, final View main) {
        final View panel;
        if (main != null) {
            main.setVisibility(View.VISIBLE);
            panel = main.findViewById(R.id.panelTryAgain);
            main.findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);// show progress bar
            // An empty listener still makes main clickable, so taps on the overlay are consumed
            // instead of reaching the views beneath it while loading.
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            panel = null;
        }
        // Hides the retry panel left from an earlier failed attempt, so only the spinner shows
        // during a retry.
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
        new Thread() {
            @Override
            public void run() {
                final ServerResponse response = executeRequest(url, params);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any status other than exactly 200 counts as a failure, including other
                        // 2xx codes and the 1600 set when sending throws.
                        if (response.getStatusCode() != 200) {
                            showErrorPanel(activity, response.getStatusCode(), main, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retrying re-enters from the top, which resets the panel to
                                    // its loading state and starts a new thread.
                                    sendWithPanel(activity, url, params, callback, main);
                                }
                            });
                        } else {
                            if (main != null) {
                                main.setVisibility(View.GONE);
                            }
                        }
                        callback.onResponse(response);
                    }
                });
                // Logged from the worker thread, so this line may appear before or after the
                // callback has run on the UI thread.
                Log.e("@HttpRequest", "Response: " + response.getStatusCode());
            }
        }.start();
    }

    /**
     * Picks the message from the status code: the network-error string for 1600, the
     * service-unavailable string for every other code. It then passes the same retry listener on
     * to showErrorMessage.
     */
    public static void showErrorPanel(Activity activity, int response, View main, View.OnClickListener callback) {
        switch (response) {
            // 1600 marks a request that failed before any server response
            case 1600:
                showErrorMessage(activity, main, activity.getString(R.string.str_error_in_network), callback);
                break;
            default:
                showErrorMessage(activity, main, activity.getString(R.string.unableService), callback);
                break;
        }
    }

    /**
     * Switches main from loading to the error state, sets the title text and wires the retry
     * button. When NetworkUtils reports no network, it also offers shortcut buttons into system
     * settings; with a network present, both shortcuts are hidden. Does nothing if main is null.
     * main must contain every view id looked up here, or findViewById returns null and the
     * following calls throw.
     */
    public static void showErrorMessage(final Activity activity, View main, String message, View.OnClickListener callback) {
        if (main != null) {
            main.setVisibility(View.VISIBLE);
            main.findViewById(R.id.progressLoading).setVisibility(View.GONE);
            main.findViewById(R.id.panelTryAgain).setVisibility(View.VISIBLE);
            ((TextView) main.findViewById(R.id.tvTitle)).setText(message);
            View btnTryAgain = main.findViewById(R.id.btnTryAgain);
            btnTryAgain.setOnClickListener(callback);
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Queried up front but only consulted when no network is available.
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            View btnWirelessConnection = main.findViewById(R.id.btnWirelessConnection);
            if (NetworkUtils.isNetworkAvailable(activity)) {
                btnWirelessConnection.setVisibility(View.GONE);
                main.findViewById(R.id.btnMobileDataConnection).setVisibility(View.GONE);
            } else {
                // The Wi-Fi shortcut appears only when the device reports a Wi-Fi interface that
                // is not connected. If getNetworkInfo returns null for Wi-Fi, the button stays
                // hidden.
                if (networkInfo != null && !networkInfo.isConnected()) {
                    btnWirelessConnection.setVisibility(View.VISIBLE);
                    btnWirelessConnection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    btnWirelessConnection.setVisibility(View.GONE);
                }
                // With no network, the mobile-data shortcut is shown whatever the Wi-Fi state is.
                main.findViewById(R.id.btnMobileDataConnection).setVisibility(View.VISIBLE);
                main.findViewById(R.id.btnMobileDataConnection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Same worker-thread request as sendWithPanel, but the feedback is an indeterminate,
     * non-cancelable ProgressDialog. It is shown only when showProgress is true and activity is
     * non-null. The result is posted through the main Looper rather than the activity, so the
     * callback still runs on the UI thread when activity is null.
     */
    public static void sendWithDialog(final Activity activity, final String url, final ContentValues params, final ResponseCallback callback, boolean showProgress) {
        final ProgressDialog dialog;
        if (showProgress && activity != null) {
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), true, false);
        } else {
            dialog = null;
        }
        new Thread() {
            @Override
            public void run() {
                final ServerResponse response = executeRequest(url, params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // dismiss is guarded because it can throw once the activity's window is
                        // gone; swallowing that keeps the callback from being skipped.
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                        callback.onResponse(response);
                    }
                });
                Log.e("@HttpRequest", "Response: " + response.getStatusCode());
            }
        }.start();
    }

    public static void uploadImage(final Activity activity, final String url, final ContentValues params,
                                   final String fileKey, final File file,
                                   final ResponseCallback callback, boolean showProgress) {
        final ProgressDialog dialog;
        if (showProgress) {
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait), true, false);
        } else {
            dialog = null;
        }
        new Thread() {
            @Override
            public void run() {
                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"));
                multipartBuilder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
                String token = "";
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    // The Authorization entry becomes the token and is left out of the form parts.
                    if (key.equals(ParamKey.Authorization.name())) {
                        token = params.get(key).toString();
                    } else {
                        multipartBuilder.addFormDataPart(key, params.get(key).toString());
                    }
                }

                ServerResponse result = new ServerResponse();
                // Only the network call is guarded; a failure here yields an empty body with
                // status 1600, the same shape executeRequest produces.
                try {
                    result = executeMultipartPost(url, multipartBuilder, token);
                } catch (Exception e) {
                    result.setBody("");
                    result.setStatusCode(1600);
                }
                final ServerResponse finalResult = result;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                        callback.onResponse(finalResult);
                    }
                });
                Log.e("@HttpRequest", "Response: " + result.getStatusCode());
            }
        }.start();
    }

    /**
     * Variant with no UI feedback: the callback is invoked directly on the worker thread, so any
     * view updates inside it must be posted to the main thread by the caller.
     */
    public static void sendInBackground(final Context context, final String url, final ContentValues params, final ResponseCallback callback) {
        new Thread() {
            @Override
            public void run() {
                final ServerResponse response = executeRequest(url, params);
                callback.onResponse(response);
                Log.e("@HttpRequest", "Response: " + response.getStatusCode());
            }
        }.start();
    }

    // The Authorization, json and Delete keys select the token, a JSON body and the DELETE method;
    // all other keys are sent as form fields.
    private static ServerResponse executeRequest(String url, ContentValues params) {
        // Created before the try so the catch block has an object to fill with the empty body and
        // the 1600 status.
        ServerResponse result = new ServerResponse();
        String token = "";
        String body = "";
        boolean json = false;
        boolean isDeleteMethod = false;
        boolean isPostMethod = false;
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            // A null params map skips the loop, so the request becomes a plain GET with no
            // Authorization header.
            if (params != null) {
                // Each entry is classified by its key; any key other than the three special ones
                // adds a form field and marks the request as carrying form data. A null value
                // makes toString throw, which lands in the catch below.
                for (Map.Entry<String, Object> item : params.valueSet()) {
                    String key = item.getKey();
                    String value = item.getValue().toString();
                    if (key.equals(ParamKey.Authorization.name())) {
                        token = value;
                    } else if (key.equals(ParamKey.json.name())) {
                        json = true;
                        body = value;
                    } else if (key.equals(ParamKey.Delete.name())) {
                        isDeleteMethod = true;
                    } else {
                        formBuilder.add(key, value);
                        isPostMethod = true;
                    }
                }
            }
            // Precedence: a json entry wins over everything, sending a POST with that body and
            // dropping any form fields and the Delete flag. Otherwise Delete gives DELETE, with a
            // form body only if form fields exist. Otherwise form fields give a form POST, and no
            // fields give a GET. Example: {Authorization: abc, Delete: 1, id: 7} becomes a DELETE
            // with form body id=7 and the header Authorization: Token abc.
            if (json) {
                result = executeJsonPost(url, body, token);
            } else if (isDeleteMethod) {
                if (isPostMethod) {
                    result = executeFormDelete(url, formBuilder, token);
                } else {
                    result = executeDelete(url, token);
                }
            } else {
                if (isPostMethod) {
                    result = executeFormPost(url, formBuilder, token);
                } else {
                    result = executeGet(url, token);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Failed_Connection", "Error in http connection " + e.toString());
            result.setBody("");
            result.setStatusCode(1600);
        }
        return result;
    }

    /**
     * Sends the built form as a POST and copies the HTTP code and full body text into a new
     * ServerResponse. OkHttp returns non-2xx responses normally, so only transport failures throw
     * IOException, which propagates to the caller's catch. A new OkHttpClient is created on every
     * call.
     */
    private static ServerResponse executeFormPost(String url, FormBody.Builder formBuilder, String token) throws IOException {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = formBuilder.build();

        Request request;
        // Adds the Authorization header, as "Token " followed by the value, only when the token is
        // non-empty. The same choice is repeated in each helper except executeMultipartPost.
        if (token.equals("")) {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .post(formBody)
                    .build();
        } else {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .header("Authorization", "Token " + token)
                    .url(url)
                    .post(formBody)
                    .build();
        }

        Response response = client.newCall(request).execute();

        ServerResponse result = new ServerResponse();
        // string() reads the whole body into memory and closes it, which also releases the
        // connection.
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }

    /**
     * Same as executeFormPost, except the form travels as the body of a DELETE request.
     */
    private static ServerResponse executeFormDelete(String url, FormBody.Builder formBuilder, String token) throws IOException {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = formBuilder.build();

        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .delete(formBody)
                    .build();
        } else {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .header("Authorization", "Token " + token)
                    .url(url)
                    .delete(formBody)
                    .build();
        }

        Response response = client.newCall(request).execute();

        ServerResponse result = new ServerResponse();
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }

    /**
     * Sends a GET with no body; any query parameters must already be in url, since form entries
     * never reach this path.
     */
    private static ServerResponse executeGet(String url, String token) throws IOException {
        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .build();
        } else {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .header("Authorization", "Token " + token)
                    .url(url)
                    .build();
        }

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        ServerResponse result = new ServerResponse();
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }

    /**
     * DELETE with no body, chosen when the Delete key is present without any form fields.
     */
    private static ServerResponse executeDelete(String url, String token) throws IOException {
        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .delete()
                    .build();
        } else {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("Authorization", "Token " + token)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .delete()
                    .build();
        }

        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        ServerResponse result = new ServerResponse();
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }
    /**
     * POSTs the json string unchanged as UTF-8 JSON, without parsing or validating it here. The
     * body is written to the debug log before sending.
     */
    private static ServerResponse executeJsonPost(String url, String json, String token) throws IOException {
        Log.d("@Http_Request", json);
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request;
        if (token.equals("")) {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .post(body)
                    .build();
        } else {
            request = new Request.Builder()
                    .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                    .header("Authorization", "Token " + token)
                    .header("App-Version", "1.3.3;" + getAppCode())
                    .url(url)
                    .post(body)
                    .build();
        }

        Response response = client.newCall(request).execute();
        ServerResponse result = new ServerResponse();
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }

    /**
     * Sends the multipart body built by uploadImage as a POST. Unlike the other helpers, it
     * attaches the Authorization header whatever the token holds.
     */
    private static ServerResponse executeMultipartPost(String url, MultipartBody.Builder multipartBuilder, String token) throws IOException {
        OkHttpClient client = new OkHttpClient();
        RequestBody formBody = multipartBuilder.build();

        Request request = new Request.Builder()
                .header("User-Agent", Build.BRAND + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT)
                .header("App-Version", "1.3.3;" + getAppCode())
                .header("Authorization", "Token " + token)
                .url(url)
                .post(formBody)
                .build();

        Response response = client.newCall(request).execute();

        ServerResponse result = new ServerResponse();
        result.setBody(response.body().string());
        result.setStatusCode(response.code());
        return result;
    }

    /**
     * Fixed suffix appended after the semicolon in every App-Version header.
     */
    private static String getAppCode() {
        return "ipg";
    }

    /**
     * Receives exactly one ServerResponse per request. It runs on the UI thread for the panel,
     * dialog and upload senders, and on the worker thread for sendInBackground.
     */
    public interface ResponseCallback {
        void onResponse(ServerResponse serverResponse);
    }
}
