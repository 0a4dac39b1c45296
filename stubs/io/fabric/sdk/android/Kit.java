// Stand-in for Fabric's Kit: a part that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    Context context;

    public Context getContext() {
        return context;
    }

    /**
     * Runs when Fabric starts the kit; false stops the kit from starting.
     */
    protected boolean onPreExecute() {
        return true;
    }
}
