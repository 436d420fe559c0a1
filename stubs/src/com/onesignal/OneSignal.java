// Stands in for the OneSignal SDK 3.x entry point (com.onesignal.OneSignal):
// startInit(context) gives a builder that keeps the display option and the notification-received
// and notification-opened handlers; init() makes them current. No network: pushes reach the app
// only through the test hooks simulateReceived / simulateOpened, which call the current handler on
// the calling thread.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static class Builder {
        private OSInFocusDisplayOption display;
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            // Stored but never read here; OneSignal uses it to choose how a push shows while the
            // app is in focus.
            display = option;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        /** The handlers given become the current ones. */
        public void init() {
            receivedHandler = received;
            openedHandler = opened;
        }
    }

    /**
     * context is ignored here; OneSignal uses it to start the SDK.
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** Test hook: a push arrives. Returns false when no received handler is set. */
    public static boolean simulateReceived(String title, String body, JSONObject data, String launchUrl) {
        NotificationReceivedHandler handler = receivedHandler;
        if (handler == null) return false;
        handler.notificationReceived(notification(title, body, data, launchUrl));
        return true;
    }

    /** Test hook: the user taps a push. Returns false when no opened handler is set. */
    public static boolean simulateOpened(String title, String body, JSONObject data, String launchUrl) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler == null) return false;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification(title, body, data, launchUrl);
        handler.notificationOpened(result);
        return true;
    }

    private static OSNotification notification(String title, String body, JSONObject data, String launchUrl) {
        OSNotification notification = new OSNotification();
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.additionalData = data;
        notification.payload.launchURL = launchUrl;
        return notification;
    }
}
