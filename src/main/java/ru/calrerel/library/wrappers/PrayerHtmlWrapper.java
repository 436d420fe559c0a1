/*
 * Turns a stored prayer's HTML into styled text. It reads the text through FileManager and keeps
 * only what lies between <body> and the last </body>. Html.fromHtml converts that, with the
 * htmltextview tag handler. The whole result is then tinted with textColor and stripped of its
 * StyleSpans. getPlainText does this at once and returns a String, while loadPrayer runs it in a
 * PrayerHtmlLoadTask and puts the result into the HtmlTextView. textColor is read only when the
 * text is styled, so set it before the load finishes.
 */
package ru.calrerel.library.wrappers;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;

import org.sufficientlysecure.htmltextview.HtmlTagHandler;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.events.FileManager;

public class PrayerHtmlWrapper {
    private HtmlTextView textView;
    private int textColor = Color.BLACK;
    /**
     * The load running at present, or null; loadPrayer replaces it.
     */
    private PrayerHtmlLoadTask loadTask;
    private Activity activity;

    /**
     * Same as the two-argument constructor; it returns the wrapper so setters can be chained.
     */
    public static PrayerHtmlWrapper create(Activity activity, HtmlTextView textView) {
        return new PrayerHtmlWrapper(activity, textView);
    }

    public PrayerHtmlWrapper(Activity activity, HtmlTextView textView) {
        this.textView = textView;
        this.activity = activity;
    }

    /**
     * Removes every StyleSpan in the whole range, italic ones as well as bold, from the given
     * object itself, and returns that same object.
     */
    public Spannable removeBoldSpans(Spannable spannable) {
        Log.d("DynamicContentWrapper", "Try to unbold selected text..");
        int length = spannable.length();
        StyleSpan[] spans = spannable.getSpans(0, length, StyleSpan.class);

        for (StyleSpan span : spans) {
            span.getStyle();
            spannable.getSpanStart(span);
            spannable.getSpanEnd(span);
            spannable.removeSpan(span);
        }

        return spannable;
    }

    /**
     * Leaves textView unset, so only getPlainText can be used with this wrapper.
     */
    public PrayerHtmlWrapper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Loads synchronously on the calling thread and returns the text without markup; it returns ""
     * when no text is stored or when any step throws.
     */
    public String getPlainText(Long prayerId) {
        String prayerText = FileManager.loadPrayerText(this.activity, new Prayer(prayerId));
        if (prayerText != null) {
            try {
                // The 6 is the length of "<body>"; for "<html><body>Amen</body></html>" this gives
                // "Amen".
                String res = prayerText.substring(prayerText.indexOf("<body>") + 6, prayerText.lastIndexOf("</body>"));
                Spannable spannable = (Spannable) HtmlTextView.removeHtmlBottomPadding(Html.fromHtml(res, null, new HtmlTagHandler()));
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(this.textColor);
                // The color span covers the whole text.
                spannable.setSpan(colorSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.removeBoldSpans(spannable);
                return spannable.toString();
            } catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    /**
     * Cancelling the earlier task keeps its onPostExecute from running, so an older prayer cannot
     * overwrite the newer one's text.
     */
    public void loadPrayer(Prayer prayer) {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.loadTask = new PrayerHtmlLoadTask(prayer);
        this.loadTask.execute();
    }

    /**
     * Returns this for chaining.
     */
    public PrayerHtmlWrapper setCentered(boolean centered) {
        if (centered) {
            // Passing false does not reset the gravity.
            this.textView.setGravity(Gravity.CENTER);
        }

        return this;
    }

    public PrayerHtmlWrapper setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    /**
     * Parses the HTML off the main thread and updates the view on it; onPostExecute runs only if
     * the task was not cancelled.
     */
    private class PrayerHtmlLoadTask extends AsyncTask<Object, Object, Spanned> {
        private Prayer prayer;

        public PrayerHtmlLoadTask(Prayer prayer) {
            this.prayer = prayer;
        }

        @Override
        protected void onPostExecute(Spanned spanned) {
            // Null means no stored text, or one without <body> and </body>; the view is then left as
            // it is.
            if (spanned != null) {
                // The color span is applied on the main thread, using the color in effect when
                // parsing ends.
                Spannable spannable = (Spannable) spanned;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(PrayerHtmlWrapper.this.textColor);
                spannable.setSpan(colorSpan, 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                PrayerHtmlWrapper.this.removeBoldSpans(spannable);
                PrayerHtmlWrapper.this.textView.setText(spanned);
            }

        }

        @Override
        protected Spanned doInBackground(Object... params) {
            String prayerText = FileManager.loadPrayerText(PrayerHtmlWrapper.this.activity, prayer);
            // Both tags must be present, with </body> no earlier than the end of <body>;
            // "<body></body>" passes and yields empty text.
            if (prayerText != null && prayerText.indexOf("<body>") >= 0 && prayerText.lastIndexOf("</body>") >= prayerText.indexOf("<body>") + 6) {
                String res = prayerText.substring(prayerText.indexOf("<body>") + 6, prayerText.lastIndexOf("</body>"));
                HtmlTagHandler tagHandler = new HtmlTagHandler();
                // Sets the link text that the tag handler uses for tables.
                org.sufficientlysecure.htmltextview.DrawTableLinkSpan tableLink = new org.sufficientlysecure.htmltextview.DrawTableLinkSpan();
                tableLink.setTableLinkText("[tap for table]");
                tagHandler.setDrawTableLinkSpan(tableLink);
                // Images are fetched through the library's HTTP image getter, which is bound to
                // the view that will show the text.
                Html.ImageGetter imageGetter = new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(PrayerHtmlWrapper.this.textView);
                return (Spanned) HtmlTextView.removeHtmlBottomPadding(Html.fromHtml(res, imageGetter, tagHandler));
            }
            return null;
        }
    }
}
