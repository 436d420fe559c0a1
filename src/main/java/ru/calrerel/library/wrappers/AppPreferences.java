/*
 * Static wrapper over the default SharedPreferences that keeps app settings under fixed keys, with
 * a default for each getter. init must run before any getter or setter, because prefs stays null
 * until then. Every setter goes through putPreference, which picks the typed put from the value's
 * runtime type and commits synchronously. Only setShowOnlySavedAudio also notifies the registered
 * listeners, passing them the new boolean.
 */
package ru.calrerel.library.wrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import ru.calrerel.library.events.PreferenceListener;

public class AppPreferences {

    private static SharedPreferences prefs;
    /**
     * Public and mutable; addListener keeps it free of duplicates by equals, and notifyListeners
     * calls the entries in insertion order.
     */
    public static List<PreferenceListener> listeners = new ArrayList<>();

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void removeListener(PreferenceListener listener) {
        listeners.remove(listener);
    }

    public static int getPrayerFontType() {
        // An unset font type reads as 3.
        return prefs.getInt("prayer_font_type", 3);
    }

    public static void setPrayerFontType(int prayerFontType) {
        putPreference("prayer_font_type", prayerFontType);
    }

    public static int getAppTheme() {
        return prefs.getInt("app_theme", 0);
    }

    public static void setAppTheme(int theme) {
        putPreference("app_theme", theme);
    }

    public static boolean isDatabaseFilled() {
        return prefs.getBoolean("is_database_filled", false);
    }

    public static void setDatabaseFilled(boolean fill) {
        putPreference("is_database_filled", fill);
    }

    public static boolean isAppNightMode() {
        // Night mode counts as on until it is set otherwise.
        return prefs.getBoolean("app_night_mode", true);
    }

    /**
     * A null Boolean matches none of the instanceof checks in putPreference, so nothing is
     * written, though the commit still runs.
     */
    public static void setAppNightMode(Boolean nightMode) {
        putPreference("app_night_mode", nightMode);
    }

    public static boolean isPrayerTextHighlighting() {
        return prefs.getBoolean("prayer_text_highlighting", true);
    }

    public static void setPrayerTextHighlighting(boolean fill) {
        putPreference("prayer_text_highlighting", fill);
    }

    public static boolean isShowOnlySavedAudio() {
        return prefs.getBoolean("show_only_saved_audio", false);
    }

    public static void setShowOnlySavedAudio(boolean fill) {
        putPreference("show_only_saved_audio", fill);
        // The listeners are called only after the commit, so a listener that reads the preference
        // sees the new value.
        notifyListeners(fill);
    }

    public static boolean isShowTrebsTooltip() {
        return prefs.getBoolean("show_trebs_tooltip", true);
    }

    public static void setShowTrebsTooltip(boolean value) {
        putPreference("show_trebs_tooltip", value);
    }

    public static int getPrayerTextFontSize() {
        // The font size defaults to 30 when unset.
        return prefs.getInt("prayer_text_font_size", 30);
    }

    public static void setPrayerTextFontSize(int prayerTextFontSize) {
        putPreference("prayer_text_font_size", prayerTextFontSize);
    }

    public static void setPlayCount(int playCount) {
        putPreference("PLAY_COUNT", playCount);
    }

    public static boolean isAppAlreadyLiked() {
        return prefs.getBoolean("IS_APP_ALREADY_LIKES", false);
    }

    public static void setCurrentPrayerId(Long id) {
        // Stored with putLong, matching the getLong read in getCurrentPrayerId; a null id writes
        // nothing.
        putPreference("PLAYER_CURRENT_IN_PLAYER_ID", id);
    }

    public static void setAppAlreadyLiked(boolean isAppAlreadyLiked) {
        putPreference("IS_APP_ALREADY_LIKES", isAppAlreadyLiked);
    }

    public static int getPlayCount() {
        return prefs.getInt("PLAY_COUNT", 0);
    }

    /**
     * Returns -1 when no current prayer id has been stored.
     */
    public static long getCurrentPrayerId() {
        return prefs.getLong("PLAYER_CURRENT_IN_PLAYER_ID", -1);
    }

    public static int getDefaultDownloadMode() {
        return prefs.getInt("default_download_mode", 0);
    }

    public static void setDefaultDownloadMode(int value) {
        putPreference("default_download_mode", value);
    }

    public static void addListener(PreferenceListener listener) {
        // indexOf compares with equals, so a second registration of an equal listener is ignored.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    /**
     * The value must be one of the five boxed types; anything else is skipped. A key has to be
     * read back with the getter of the type it was stored as, or SharedPreferences throws
     * ClassCastException.
     */
    private static void putPreference(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        }
        // commit writes to disk on the calling thread before returning, unlike apply.
        editor.commit();
    }

    private static void notifyListeners(Boolean value) {
        // Each listener runs on the calling thread during the setter call.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onValueChanged(value);
        }
    }

}
