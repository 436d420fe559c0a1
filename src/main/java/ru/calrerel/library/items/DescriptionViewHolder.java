/*
 * Turns a library description into a shortened text with a clickable link that expands or
 * collapses it. ellipsizeDescription saves the full text in the view's tag, waits for one layout
 * pass so line positions are known, and then cuts the text and adds the link. buildLinkedText
 * attaches the click span, and a click sets the full text back from the tag. Each result is stored
 * in the LibraryDescriptionItem through setExpandedDescription, so a later bind can reuse the
 * expanded or shortened state.
 */
package ru.calrerel.library.items;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.calrerel.allinone.preaching.R;

public class DescriptionViewHolder extends RecyclerView.ViewHolder {
    public TextView signatureView;
    public TextView descriptionView;

    public DescriptionViewHolder(View itemView) {
        super(itemView);
        signatureView = itemView.findViewById(R.id.library_signature);
        descriptionView = itemView.findViewById(R.id.library_description);
    }

    public void ellipsizeDescription(final TextView textView, final int maxLines, final String linkText, final boolean expandable, final LibraryDescriptionItem item) {
        // The tag is written only when empty, so collapsing again after an expand still cuts from
        // the untouched full text rather than from the shortened copy.
        if (textView.getTag() == null)
            textView.setTag(textView.getText());
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = textView.getViewTreeObserver();
                // The listener removes itself, so each call handles exactly one layout pass; line
                // counts and getLayout are only valid once layout has run.
                obs.removeGlobalOnLayoutListener(this);

                SpannableStringBuilder buildSpan = null;
                // Zero keeps only the first line and adds the link after a plain space. For a
                // first line ending at 40 and a 3-character link, 40 - 3 + 1 = 38 characters are
                // kept.
                if (maxLines == 0) {
                    final int lineEndIndex = textView.getLayout().getLineEnd(0);
                    final String text = new StringBuilder().append(textView.getText().subSequence(0, lineEndIndex - linkText.length() + 1)).append(" ").append(linkText).toString();
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    buildSpan = buildLinkedText(Html.fromHtml(textView.getText().toString()), textView, maxLines, linkText, expandable, item);
                    textView.setText(buildSpan, TextView.BufferType.SPANNABLE);
                } else if (maxLines > 0 && textView.getLineCount() > maxLines) {
                    final int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                    final String text = new StringBuilder().append(textView.getText().subSequence(0, lineEndIndex - linkText.length() + 1)).append("... <b><font color=\"#ff3b30\">").append(linkText).append("</font></b>").toString();
                    // The cut text is first set as a string containing markup; Html.fromHtml then
                    // turns the bold and colour tags into spans before the click span is added.
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    buildSpan = buildLinkedText(Html.fromHtml(textView.getText().toString()), textView, maxLines, linkText, expandable, item);
                    textView.setText(buildSpan, TextView.BufferType.SPANNABLE);
                } else if (textView.getLineCount() > maxLines) {
                    final int lineEndIndex = textView.getLayout().getLineEnd(textView.getLayout().getLineCount() - 1);
                    final String text = new StringBuilder().append(textView.getText().subSequence(0, lineEndIndex)).append(" <b><font color=\"#ff3b30\">").append(linkText).append("</font></b>").toString();
                    textView.setText(text);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    buildSpan = buildLinkedText(Html.fromHtml(textView.getText().toString()), textView, lineEndIndex, linkText, expandable, item);
                    textView.setText(buildSpan, TextView.BufferType.SPANNABLE);
                }
                // buildSpan is still null when the text fit, and the item then re-ellipsizes on
                // its next bind instead of reusing a cached text.
                item.setExpandedDescription(buildSpan);

            }
        });
    }

    /**
     * Makes the last occurrence of linkText, the appended link, clickable. With viewMore, a click shows
     * the full text from the tag and caches it. Otherwise a click restores the text and ellipsizes
     * it again to 3 lines. If linkText is absent, the text comes back without a span.
     */
    public SpannableStringBuilder buildLinkedText(Spanned text, final TextView tv, final int lineEndIndex, final String linkText, final boolean viewMore, final LibraryDescriptionItem item) {
        final String newText = text.toString();
        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (newText.contains(linkText)) {
            ssb.setSpan(new UnderlineToggleSpan(false) {
                @Override
                public void onClick(final View widget) {
                    if (viewMore) {
                        // Setting the same layout params again requests a new layout, so the
                        // view's height follows the new text length.
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        // The full text is cached as plain text, so a rebind shows the description
                        // expanded without the link.
                        item.setExpandedDescription(new SpannableStringBuilder(tv.getTag().toString()));
                    } else {
                        tv.setLayoutParams(tv.getLayoutParams());
                        tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                        tv.invalidate();
                        // The tag still holds the full text, so this cuts the description back to
                        // three lines and adds a fresh expand link.
                        ellipsizeDescription(tv, 3, "ещё", true, item);
                    }
                }
            }, newText.lastIndexOf(linkText), newText.lastIndexOf(linkText) + linkText.length(), 0);

        }
        return ssb;
    }
}
