// Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView (html-textview 3.x, which no
// registry serves): the TextView the layouts declare, plus the helper that trims the line breaks
// Html.fromHtml leaves after the last block.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This stub has no setHtml, unlike the library's HtmlTextView.
 */
public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The text without its trailing line breaks; the spans of a Spanned text are kept. */
    public static CharSequence removeHtmlBottomPadding(CharSequence text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        return text.subSequence(0, end);
    }
}
