// Stand-in for Firebase Instance ID (com.google.firebase.iid): that API is gone from the firebase
// artifacts Maven Central serves. The token is made at the app's start-up (FirebaseInitProvider)
// on the first start of an install and kept in the app's preferences; when it is made, the app's
// FirebaseInstanceIdService is told (INSTANCE_ID_EVENT) once the start-up is done, as Firebase
// does. Only the members the app calls.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class FirebaseInstanceId {
    static final String TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId instance;
    private final String token;

    private FirebaseInstanceId(String token) {
        this.token = token;
    }

    /** At start-up: the install's token, made on the first start and then handed to the app's service. */
    static synchronized void start(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            new Handler(Looper.getMainLooper()).post(() ->
                    FirebaseInstanceIdService.deliver(context, new Intent(TOKEN_REFRESH).setPackage(context.getPackageName())));
        }
        instance = new FirebaseInstanceId(token);
    }

    /** As in Firebase, null until the app has started. */
    public static synchronized FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
