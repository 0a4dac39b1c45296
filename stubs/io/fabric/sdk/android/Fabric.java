// Stand-in for Fabric: the first call to with() starts the kits; later calls return the same
// instance and ignore their kits, as the library does.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context applicationContext = context.getApplicationContext();
            Fabric fabric = new Fabric();
            for (Kit kit : kits) {
                kit.context = applicationContext != null ? applicationContext : context;
                if (kit.onPreExecute()) {
                    fabric.kits.add(kit);
                    Log.d(TAG, "Initialized " + kit.getClass().getName());
                }
            }
            singleton = fabric;
        }
        return singleton;
    }
}
