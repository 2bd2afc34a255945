// Stand-in for Fabric (io.fabric.sdk.android): not served by Maven Central (the service is gone).
// A kit that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected void onStart(Context context) {
    }
}
