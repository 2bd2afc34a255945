/*
 * Forwards each refreshed push token to the server's push-token endpoint, along with the device's
 * Android ID. When BaseActivity has a loaded user profile, its key is sent as Authorization.
 * onTokenRefresh reads the new token and hands it to sendTokenToServer, which posts in the
 * background and ignores the reply.
 */
package com.taldetia.college;

import android.content.ContentValues;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.NetworkUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String token) {
        String androidId = NetworkUtils.getAndroidId(getApplicationContext());
        ContentValues contentValues = new ContentValues();
        contentValues.put("android_id", androidId);
        contentValues.put("token", token);
        // Without a loaded profile, the token is still sent, just without the Authorization entry.
        if (BaseActivity.userProfile != null) {
            contentValues.put(ParamKey.Authorization.name(), BaseActivity.userProfile.getKey());
        }
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
            }
        };
        ApiClient.sendInBackground(getBaseContext(), AppConfig.ApiEndpoints.PUSH_TOKEN, contentValues, callback);
    }
}
