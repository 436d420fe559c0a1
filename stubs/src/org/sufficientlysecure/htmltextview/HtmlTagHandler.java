// Stand-in for org.sufficientlysecure.htmltextview.HtmlTagHandler (html-textview 3.x, which no
// registry serves): handles for android.text.Html the tags it leaves alone. Tables become rows of
// tab-separated cells, or, with a DrawTableLinkSpan set, its link text; center centres its block;
// code and pre use a monospace font.
package org.sufficientlysecure.htmltextview;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.TypefaceSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

public class HtmlTagHandler implements Html.TagHandler {

    private DrawTableLinkSpan drawTableLinkSpan;
    private final Deque<Integer> starts = new ArrayDeque<>();

    public void setDrawTableLinkSpan(DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    /**
     * Only td, th, tr, table, center, code and pre are handled and every other tag is ignored,
     * unlike html-textview's own handler, which also renders lists and struck-through text.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        tag = tag.toLowerCase();
        if (tag.equals("center") && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
        if (opening) {
            if (tag.equals("table") || tag.equals("center") || tag.equals("code") || tag.equals("pre")) {
                starts.push(output.length());
            }
            return;
        }
        int end = output.length();
        if (tag.equals("td") || tag.equals("th")) {
            output.append('\t');
        } else if (tag.equals("tr")) {
            if (end > 0 && output.charAt(end - 1) == '\t') {
                output.replace(end - 1, end, "\n");
            } else {
                output.append('\n');
            }
        } else if (tag.equals("table") && !starts.isEmpty()) {
            int start = starts.pop();
            if (drawTableLinkSpan != null) {
                String cells = output.subSequence(start, output.length()).toString();
                String link = drawTableLinkSpan.getTableLinkText();
                output.replace(start, output.length(), link + "\n");
                output.setSpan(drawTableLinkSpan.newInstance(cells), start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if ((tag.equals("center") || tag.equals("code") || tag.equals("pre")) && !starts.isEmpty()) {
            int start = starts.pop();
            Object span = tag.equals("center") ? new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER) : new TypefaceSpan("monospace");
            output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
