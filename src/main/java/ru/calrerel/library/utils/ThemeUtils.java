/*
 * Reads values from the current Context theme through obtainAttributes, which resolves a single
 * attribute into a TypedArray that the getters read at index 0 and then recycle. isDarkTheme
 * compares the themeLightType string with "dark". applyToolbarPattern sets up the tiled pattern
 * layer of a toolbar's LayerDrawable background, with an optional white tint and an alpha derived
 * from the theme's percentage opacity.
 */
package ru.calrerel.library.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;

import ru.calrerel.allinone.preaching.R;

public class ThemeUtils {
    
    public static boolean isDarkTheme(Context context) {
        TypedValue themeType = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.themeLightType, themeType, true);
        // A missing attribute or non-string value leaves string null, which equals() treats as not
        // dark.
        return "dark".equals(themeType.string);
    }

    public static int getThemeDimension(Context context, int attributeDimen) {
        TypedArray a = obtainAttributes(context, attributeDimen);
        // Returns 0 when the theme does not define the attribute; recycle then hands the
        // TypedArray back for reuse, so it must not be read afterwards.
        int dimen = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return dimen;
    }

    public static Drawable getThemeDrawable(Context context, int attributeDrawable) {
        TypedArray a = obtainAttributes(context, attributeDrawable);
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    private static TypedArray obtainAttributes(Context context,
                                               int attribute) {
        // Only one attribute is requested, so the value is always at index 0 of the result.
        int[] attrs = new int[] { attribute };
        return context.getTheme().obtainStyledAttributes(attrs);
    }

    public static int getThemeColor(Context context, int attributeColor) {
        TypedArray a = obtainAttributes(context, attributeColor);
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static void applyToolbarPattern(Context context, Toolbar toolbar,
                                           boolean forOpenPlayerBar) {
        // The cast requires a LayerDrawable background; any other drawable type throws
        // ClassCastException, and a null background skips everything.
        LayerDrawable tlb = (LayerDrawable) toolbar.getBackground();
        if (tlb != null) {
            BitmapDrawable pattern = (BitmapDrawable) tlb
                    .findDrawableByLayerId(R.id.ic_toolbar_pattern);
            if (pattern != null) {
                pattern.setTileModeX(Shader.TileMode.REPEAT);
                // Tiles horizontally only; null leaves the vertical axis untiled.
                pattern.setTileModeY(null);
                if (forOpenPlayerBar) {
                    // SRC_IN repaints the pattern's opaque pixels pure white while keeping their
                    // alpha, for the open player bar.
                    pattern.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.SRC_IN);
                } else {
                    pattern.setColorFilter(null);
                }
                // set current opacity
                TypedArray a = obtainAttributes(context,
                        R.attr.toolbarPatternOpacity);
                int opacity = a.getInteger(0, 0);
                a.recycle();
                // Turns a 0–100 percentage into a 0–255 alpha: 40 gives round(10200 / 100f) = 102,
                // and 50 gives round(127.5) = 128.
                pattern.setAlpha(Math.round(opacity * 255 / 100f));
            }
            // mutate gives this background its own state, so the tint and alpha are not shared
            // with other views that load the same drawable, and invalidateSelf then redraws it
            // with the new settings.
            tlb.mutate();
            tlb.setDrawableByLayerId(R.id.ic_toolbar_pattern, pattern);
            tlb.invalidateSelf();
        }
    }
}
