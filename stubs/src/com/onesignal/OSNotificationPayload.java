// Stands in for the OneSignal SDK 3.x notification payload (com.onesignal.OSNotificationPayload):
// the fields the app reads.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
    public String launchURL;
}
