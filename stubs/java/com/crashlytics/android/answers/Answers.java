// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): not served by Maven Central
// (the service is gone). Logs each event with its attributes.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    private void log(String type, PredefinedEvent<?> event) {
        Log.i("Answers", type + " " + event.attributes);
    }

    public void logPurchase(PurchaseEvent event) {
        log("purchase", event);
    }

    public void logLogin(LoginEvent event) {
        log("login", event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log("startCheckout", event);
    }

    public void logContentView(ContentViewEvent event) {
        log("contentView", event);
    }
}
