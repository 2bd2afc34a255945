// Stand-in for Fabric (io.fabric.sdk.android): not served by Maven Central (the service is gone).
// with() starts each kit once and keeps it for the kits' getInstance().
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Kit> kits = new LinkedHashMap<>();

    public static synchronized Fabric with(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            if (!kits.containsKey(kit.getClass())) {
                kits.put(kit.getClass(), kit);
                kit.onStart(context.getApplicationContext());
                Log.i("Fabric", "Initialised " + kit.getClass().getSimpleName());
            }
        }
        return new Fabric();
    }

    /** The started kit of that class; as in Fabric, there is none before with(). */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        Kit kit = kits.get(type);
        if (kit == null) throw new IllegalStateException("Must Initialize Fabric before using singleton()");
        return type.cast(kit);
    }
}
