// Stands in for the Facebook SDK entry point (com.facebook.FacebookSdk). No-op.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** FacebookSdk.sdkInitialize(context). */
    public static void sdkInitialize(Context context) {
    }
}
