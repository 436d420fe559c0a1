/*
 * Builds the CSS used for prayer text by filling a fixed template with values taken from the
 * current preferences and theme. The font comes from the stored prayer font id through a fresh
 * FontRegistry, the text colour comes from the theme, and the body size comes from the stored
 * font-size setting. Each call reads these values again, so a call made after a preference changes
 * picks up the new value.
 */
package ru.calrerel.library.utils;

import android.content.Context;

import java.util.Locale;

import ru.calrerel.library.wrappers.AppPreferences;

public class HtmlStyleBuilder {
    /**
     * CSS template with positional arguments: %1$s font asset path under android_asset, %2$s text
     * colour, %3$s colour of found or selected text, %4$s body font size in em, read from the
     * preference on each build; a setting of 30 gives 0.7 + 0.3 = 1.0em.
     */
    private static final String styleTemplate = "html { font-size: 22px; }\n" +
            "@font-face {\n" +
            "    font-family: PrayerFont;\n" +
            "    src: url(\"file:///android_asset/%1$s\")\n" +
            "}\n" +
            "h1 { font-family: PrayerFont; margin: 0.5em 0 0.5em 0; font-size: 1.5em; font-weight: bold; text-align: center; " +
            "letter-spacing: -0.02em; color: %2$s; }\n" +
            "h1 i { font-family: PrayerFont; display: inline; }\n" +
            "h2 { font-family: PrayerFont;  margin: 1.5em 0 1em 0; font-size: 0.9em; font-style: italic; font-weight: bold; text-align: center; color: %2$s; }\n" +
            "p, div { font-family: PrayerFont; margin: 0 0 1em 0; font-size: 1em; text-indent: 1em; line-height: 1.6em; color: %2$s; }\n" +
            "div { font-family: PrayerFont; color: #666666; }\n" +
            "span { font-family: PrayerFont; color: #666666; }\n" +
            "p i, div i { font-family: PrayerFont; display: inline; margin: 0; font-size: 0.9em; }\n" +
            "i { font-family: PrayerFont; display: block; margin: 0 0 1em 0; font-size: 0.8em; color: #666666; }\n" +
            "sup, sub { font-family: PrayerFont; line-height: 1em; font-size: 0.6em; color: %2$s;}\n" +
            "sup a { font-family: PrayerFont; color: red; }\n" +
            "div p, div p i { font-family: PrayerFont; color: #666666; }\n" +
            "a { font-family: PrayerFont; color: %2$s; text-decoration: none; cursor: pointer; }\n" +
            "a.select { font-family: PrayerFont;  }\n" +
            "a.select.find { font-family: PrayerFont; color: %3$s; background: #FFE338; }\n" +
            "a.select.current { font-family: PrayerFont; color: %3$s; background: #FFE338; }\n" +
            "\n" +
            "selection { font-family: PrayerFont; color: %3$s; background: #FFE338; }\n" +
            "\n" +
            "::-moz-selection { /* Code for Firefox */\n" +
            "  font-family: PrayerFont; color: %3$s; background: yellow;\n" +
            "}\n" +
            "\n" +
            "::selection {\n" +
            "    font-family: PrayerFont; color: %3$s; background: yellow;\n" +
            "}\n" +
            "body {\n" +
            "    font-family: PrayerFont;\n" +
            "    font-size: %4$sem;\n" +
            "    margin-bottom: 19px;\n" +
            "    margin-top: 19px;\n" +
            "    margin-left: 19px;\n" +
            "    margin-right: 19px;\n" +
            "}\n";

    /**
     * Fills the four positional arguments in template order: font path, text colour, selected-text
     * colour and body size.
     */
    public static String buildStyleSheet(Context context) {
        // A new registry is built on every call; an id with no registered font gives an empty
        // path, so the src URL points at the android_asset folder itself.
        FontRegistry.Font font = (new FontRegistry()).findFontById(AppPreferences.getPrayerFontType());

        // The dark theme gets white text and the light theme gets black text.
        String textColor = ThemeUtils.isDarkTheme(context) ? "#FFFFFF" : "#000000";
        // Whichever branch runs, the selected-text colour stays black, shown on the yellow
        // backgrounds the template gives found, current and selected text.
        String selectedTextColor = "#000000";
        if (ThemeUtils.isDarkTheme(context))
            selectedTextColor = "#000000";
        else
            selectedTextColor = "#000000";

        // The cast to float keeps the division from truncating, since integer 30 / 100 would give
        // 0. The %s conversion prints the Float through its toString, so the decimal point stays a
        // dot whatever the default locale.
        return String.format(Locale.getDefault(), styleTemplate, (font != null) ? font.getPath() : "", textColor, selectedTextColor, 0.7f + ((float) AppPreferences.getPrayerTextFontSize() / 100));
    }
}
