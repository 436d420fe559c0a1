// Stands in for the OneSignal SDK 3.x open result (com.onesignal.OSNotificationOpenResult): the
// notification the user tapped.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
