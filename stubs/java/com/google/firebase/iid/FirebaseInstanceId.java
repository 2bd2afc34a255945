// Stand-in for Firebase Instance ID (com.google.firebase.iid): that API is gone from the firebase
// artifacts Maven Central serves. The token is made once per install and kept in the app's
// preferences; when it is made, the app's FirebaseInstanceIdService is told (onTokenRefresh), as
// Firebase does. Only the members the app calls.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    static final String TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** As in Firebase, null until the application is up (Firebase finds it at start-up). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) instance = new FirebaseInstanceId(app);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            context.startService(new Intent(TOKEN_REFRESH).setPackage(context.getPackageName()));
        }
        return token;
    }
}
