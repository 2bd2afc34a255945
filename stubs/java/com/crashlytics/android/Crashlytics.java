// Stand-in for Crashlytics (com.crashlytics.android): not served by Maven Central (the service is
// gone). Started by Fabric.with, it logs uncaught exceptions before the default handler runs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("Crashlytics", "Crash in " + thread.getName(), error);
                if (next != null) next.uncaughtException(thread, error);
            }
        });
    }
}
