/*
 * Supplies fonts from a new FontRegistry to a drop-down list. The closed view shows only the font
 * name. Each drop-down row draws the name in that font's own typeface, loaded through
 * Font.loadTypeface with the stored context. Both views reuse a recycled row when one is passed in
 * and inflate their own layout otherwise.
 */
package ru.calrerel.library.search.font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.utils.FontRegistry;
import ru.calrerel.library.utils.FontRegistry.Font;

public class FontAdapter extends ArrayAdapter<Font> {
    private Context context;
    private LayoutInflater inflater;

    public FontAdapter(Context context, int viewResId) {
        // The font list comes from a FontRegistry built for this adapter. viewResId goes only to
        // the superclass, because both overrides inflate their own layouts.
        super(context, viewResId, new FontRegistry().getFonts());
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false lets the row take the parent's layout
            // params without adding it to the parent; the adapter's container does that.
            convertView = inflater.inflate(R.layout.font_down_item, parent, false);
        }
        Font font = getItem(position);
        TextView fontName = convertView.findViewById(R.id.font_name);
        // The typeface is loaded again each time a drop-down row is bound, including when a
        // recycled row is reused.
        Typeface typeface = font.loadTypeface(context);
        fontName.setTypeface(typeface);
        fontName.setText(font.getName());

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.font_item, parent, false);
        }
        Font font = getItem(position);
        TextView fontName = convertView.findViewById(R.id.font_name);
        fontName.setText(font.getName());

        // Each bind replaces the row's layout params with full width and content height, whatever
        // the inflated layout declared.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        convertView.setLayoutParams(params);
        convertView.invalidate();

        return convertView;
    }
}
