// Stands in for the OneSignal SDK 3.x notification (com.onesignal.OSNotification): its payload.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
