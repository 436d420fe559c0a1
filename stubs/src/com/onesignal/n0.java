// Stands in for the OneSignal SDK 3.x entry point (com.onesignal.OneSignal, ProGuard name n0):
// startInit(context) gives a builder that keeps the display option and the notification-received
// and notification-opened handlers; init() makes them current. No network: pushes reach the app
// only through the test hooks simulateReceived / simulateOpened, which call the current handler on
// the calling thread.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class n0 {

    private static w receivedHandler;
    private static v openedHandler;

    /** OSInFocusDisplayOption. */
    public enum x { Notification }

    /** NotificationReceivedHandler. */
    public interface w {
        void a(OSNotification notification);
    }

    /** NotificationOpenedHandler. */
    public interface v {
        void a(OSNotificationOpenResult result);
    }

    /** OSNotificationPayload: d = title, e = body, f = additional data, g = launch URL. */
    public static class OSNotificationPayload {
        public String d;
        public String e;
        public JSONObject f;
        public String g;
    }

    /** OSNotification: a = payload. */
    public static class OSNotification {
        public OSNotificationPayload a = new OSNotificationPayload();
    }

    /** OSNotificationOpenResult: a = the notification. */
    public static class OSNotificationOpenResult {
        public OSNotification a;
    }

    /** OneSignal.Builder. */
    public static class m_2 {
        private x display;
        private w received;
        private v opened;

        /** inFocusDisplaying(option). */
        public m_2 a(x option) {
            display = option;
            return this;
        }

        /** setNotificationReceivedHandler(handler). */
        public m_2 a(w handler) {
            received = handler;
            return this;
        }

        /** setNotificationOpenedHandler(handler). */
        public m_2 a(v handler) {
            opened = handler;
            return this;
        }

        /** init(): the handlers given become the current ones. */
        public void a() {
            receivedHandler = received;
            openedHandler = opened;
        }
    }

    /** OneSignal.startInit(context). */
    public static m_2 n(Context context) {
        return new m_2();
    }

    /** Test hook: a push arrives. Returns false when no received handler is set. */
    public static boolean simulateReceived(String title, String body, JSONObject data, String launchUrl) {
        w handler = receivedHandler;
        if (handler == null) return false;
        handler.a(notification(title, body, data, launchUrl));
        return true;
    }

    /** Test hook: the user taps a push. Returns false when no opened handler is set. */
    public static boolean simulateOpened(String title, String body, JSONObject data, String launchUrl) {
        v handler = openedHandler;
        if (handler == null) return false;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.a = notification(title, body, data, launchUrl);
        handler.a(result);
        return true;
    }

    private static OSNotification notification(String title, String body, JSONObject data, String launchUrl) {
        OSNotification notification = new OSNotification();
        notification.a.d = title;
        notification.a.e = body;
        notification.a.f = data;
        notification.a.g = launchUrl;
        return notification;
    }
}
