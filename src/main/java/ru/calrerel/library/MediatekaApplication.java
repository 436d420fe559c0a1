/*
 * Sets up the process-wide application object. Multidex is installed before anything else loads;
 * onCreate then starts crash reporting, analytics and preferences, and opens the database only in
 * the main process. It also registers OneSignal push handlers. When a notification is opened, its
 * "url" payload is rebuilt into an in-app deep link of the form ?type=..., with path segments
 * mapped to query parameters, and handed to AppActivity. A URL on another host opens the
 * notification's launch URL instead, and any failure falls back to opening AppActivity with only
 * the title and message.
 */
package ru.calrerel.library;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.onesignal.OneSignal;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.repository.DatabaseHolder;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.wrappers.AppPreferences;

public class MediatekaApplication extends Application {

    public static final Boolean DEBUG = false;
    /**
     * Set in the constructor, so getInstance returns null only before the platform has created the
     * Application object.
     */
    private static MediatekaApplication instance;

    public MediatekaApplication() {
        instance = this;
    }

    public static MediatekaApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded when the SDKs below initialise.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new CrashlyticsCore(), new Crashlytics());
        AppConfig.setAppContext(this);
        YandexMetricaConfig config =
                YandexMetricaConfig.newConfigBuilder(this.getString(R.string.yandex_metrica_api_key))
                        .build();
        YandexMetrica.activate(this.getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        AppEventsLogger.activateApp(this);
        AppPreferences.init(this);
        // Application.onCreate runs once in every process of the app; comparing the process name
        // with the package name opens the database only in the main process. If no running process
        // matches, getCurrentProcessName returns an empty string and the database is not opened.
        if (getCurrentProcessName(this.getApplicationContext()).equals(this.getPackageName())) {
            DatabaseHolder.init(this);
        }

        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.setNotificationReceivedHandler(notification -> {
            Log.d("MediatekaApplication", "Notification received");
        });
        // Runs when the user taps a notification; every outcome either starts one activity or does
        // nothing.
        builder.setNotificationOpenedHandler(result -> {
            boolean errorToken = false;
            // Allowed deep-link types; the match below lower-cases both the list entry and the
            // incoming type.
            List<String> supportTypes = new ArrayList<>();
            supportTypes.add("content");
            supportTypes.add("about");
            supportTypes.add("subscribe");
            supportTypes.add("unsubscribe");
            supportTypes.add("favorites");
            supportTypes.add("recomendations");
            supportTypes.add("search");
            supportTypes.add("searchname");
            supportTypes.add("settings");
            supportTypes.add("vk");
            supportTypes.add("facebook");
            supportTypes.add("elitsy");
            //parsing deeplink
            String intentUrl = null;
            try {
                // JSONObject.getString throws when there is no "url" key, and a null
                // additionalData throws too; both land in the generic catch and take the fallback
                // launch.
                intentUrl = result.notification.payload.additionalData.getString("url");
                URL url = new URL(intentUrl);
                if (url.getHost().equals("www.media-library.example") || url.getHost().equals(
                        "media-library.example")) {
                    String path = url.getPath();
                    // split keeps an empty string for a leading or doubled slash, so the loop
                    // strips empties; for example "/inapp/content/3/" becomes inapp, content, 3.
                    List<String> urlElements = new ArrayList<>(Arrays.asList(path.split("/")));
                    for (int i = 0; i < urlElements.size(); i++) {
                        if (urlElements.get(i).isEmpty()) {
                            urlElements.remove(i);
                            // Step back because remove shifts the following element into index i.
                            i--;
                        }
                    }
                    // With fewer than two segments nothing is opened and errorToken stays false,
                    // so the fallback does not run either.
                    if (urlElements.size() > 1) {
                        if (!urlElements.get(0).equals("inapp")) {
                            return;
                        }
                        boolean inArray = false;
                        String type = urlElements.get(1).toLowerCase();
                        for (int i = 0; i < supportTypes.size(); i++) {
                            if (supportTypes.get(i).toLowerCase().equals(type)) {
                                inArray = true;
                                break;
                            }
                        }
                        if (!inArray) {
                            return;
                        }
                        // The link is rebuilt on the site root with the type as a query parameter,
                        // whatever path the push carried.
                        String deepLinkString = "https://media-library.example/?type=";
                        deepLinkString += type;
                        if ("content".equals(type)) {
                            // Only content links carry positional ids: segments 2 to 5 become
                            // categoryId, collectionId, elementId and wordNum, and anything past
                            // the sixth segment is dropped. Example: /inapp/content/7/12 gives
                            // ?type=content&categoryId=7&collectionId=12.
                            for (int i = 2; i < (urlElements.size() < 6 ? urlElements.size() : 6);
                                 i++) {
                                switch (i) {
                                    case 2:
                                        deepLinkString += "&" + "categoryId=" + urlElements.get(i);
                                        break;
                                    case 3:
                                        deepLinkString += "&" + "collectionId=" + urlElements.get(i);
                                        break;
                                    case 4:
                                        deepLinkString += "&" + "elementId=" + urlElements.get(i);
                                        break;
                                    case 5:
                                        deepLinkString += "&" + "wordNum=" + urlElements.get(i);
                                        break;
                                }
                            }
                        }
                        // The push URL's own query is appended unchanged, so ?a=b on it adds &a=b
                        // to the deep link.
                        if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                            deepLinkString += "&" + url.getQuery();
                        }
                        Uri uri = Uri.parse(deepLinkString);
                        Intent i = new Intent(this.getApplicationContext(), AppActivity.class);
                        // NEW_TASK is required to start an activity from the Application context;
                        // SINGLE_TOP reuses an AppActivity already on top instead of stacking
                        // another one.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.setData(uri);
                        i.putExtra("TITLE", result.notification.payload.title);
                        i.putExtra("MESSAGE", result.notification.payload.body);
                        this.startActivity(i);
                    }
                } else if (result.notification.payload.launchURL != null
                        && !result.notification.payload.launchURL.isEmpty()) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(result.notification.payload.launchURL));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            } catch (MalformedURLException e) {
                // Thrown by new URL for a url string it cannot parse.
                Log.e("MediatekaApplication", "Can't parse url");
                errorToken = true;
            } catch (Exception e) {
                Log.e("MediatekaApplication", "Unknown error");
                errorToken = true;
            }
            // Fallback after any exception: open AppActivity with no data, carrying only the
            // notification's title and body.
            if (errorToken) {
                Intent i = new Intent(this.getApplicationContext(), AppActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("TITLE", result.notification.payload.title);
                i.putExtra("MESSAGE", result.notification.payload.body);
                this.startActivity(i);
            }
        });
        builder.init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Releases the database holder that onCreate initialises in the main process.
        DatabaseHolder.close();
    }

    /**
     * Get current process name
     *
     * @return process name or empty string
     */
    private String getCurrentProcessName(Context context) {

        // Finds this process's name by matching its pid among the app's running processes; the
        // empty default is returned when none matches.
        int pid = android.os.Process.myPid();
        String processName = "";

        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {

            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }

        }

        return processName;
    }
}
