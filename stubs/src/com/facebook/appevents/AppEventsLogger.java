// Stands in for Facebook app events (com.facebook.appevents.AppEventsLogger). No-op.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    /** AppEventsLogger.activateApp(application). */
    public static void activateApp(Application application) {
    }
}
