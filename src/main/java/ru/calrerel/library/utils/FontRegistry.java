/*
 * Keeps an ordered list of bundled fonts, each with a numeric id, a display name and an asset path
 * under fonts/, and looks one up by id so callers can load it as a Typeface. The constructor
 * registers three fonts. It picks .ttf files on KitKat and later and .otf files before it.
 */
package ru.calrerel.library.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class FontRegistry {

    public class Font {
        private Integer id;
        private String name;
        private String path;

        public Font(Integer id, String name, String path) {
            this.id = id;
            this.name = name;
            // The path is stored relative to the assets root, so loadTypeface and an android_asset
            // URL can use it as is; for example, OpenSans_Regular.ttf becomes
            // fonts/OpenSans_Regular.ttf.
            this.path = "fonts/" + path;
        }

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            Font font = (Font) o;
            return (font.id == this.id);
        }

        public String getPath() {
            return path;
        }

        public Typeface loadTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), path);
        }
    }

    private List<Font> fonts = new ArrayList<>();

    public FontRegistry() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            addFont(1, "Open Sans", "OpenSans_Regular.ttf");
            addFont(2, "Roboto", "Roboto_Regular.ttf");
            addFont(3, "Tinos", "Tinos_Regular.ttf");
        } else {
            addFont(1, "Open Sans", "OpenSans_Regular.otf");
            addFont(2, "Roboto", "Roboto_Regular.otf");
            addFont(3, "Tinos", "Tinos_Regular.otf");
        }
    }

    public void addFont(Integer id, String name, String path) {
        fonts.add(new Font(id, name, path));
    }

    /**
     * Scans in registration order and returns the first font with a matching id, or null when none
     * matches, such as for id 4.
     */
    public Font findFontById(int id) {
        for(int i = 0; i < fonts.size(); i++) {
            // The int argument is boxed and compared by value through Integer.equals.
            if (fonts.get(i).id.equals(id)) {
                return fonts.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the backing list itself, so changes made through it affect later lookups.
     */
    public List<Font> getFonts() {
        return fonts;
    }
}
