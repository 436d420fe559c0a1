// Stands in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with(context, kits...).
// No-op: nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** Fabric.with(context, kits...): starts nothing. */
    public static void with(Context context, Object... kits) {
    }
}
