// Stand-in for Firebase Instance ID (com.google.firebase.iid): that API is gone from the firebase
// artifacts Maven Central serves. Calls onTokenRefresh when FirebaseInstanceId has made a token,
// which it hands to the app's service as the system would start it (the host starts no service).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.TOKEN_REFRESH.equals(intent.getAction())) onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs the app's service declared for the intent: created, started with it, then destroyed. */
    static void deliver(Context context, Intent intent) {
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                FirebaseInstanceIdService service = (FirebaseInstanceIdService) context.getClassLoader().loadClass(info.serviceInfo.name).newInstance();
                service.attachBaseContext(context);
                service.onCreate();
                service.onStartCommand(intent, 0, 1);
                service.onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
