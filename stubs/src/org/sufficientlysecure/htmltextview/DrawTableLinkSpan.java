// Stand-in for org.sufficientlysecure.htmltextview.DrawTableLinkSpan (html-textview 3.x, which no
// registry serves): the link text that HtmlTagHandler puts in place of a table; clicking it shows
// the table's cells as text.
package org.sufficientlysecure.htmltextview;

import android.app.AlertDialog;
import android.text.style.ClickableSpan;
import android.view.View;

public class DrawTableLinkSpan extends ClickableSpan {

    private String tableLinkText = "";
    private String tableText = "";

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    public String getTableLinkText() {
        return tableLinkText;
    }

    /** A span for one table: the same link text, with that table's cells. */
    public DrawTableLinkSpan newInstance(String tableText) {
        DrawTableLinkSpan span = new DrawTableLinkSpan();
        span.tableLinkText = tableLinkText;
        span.tableText = tableText;
        return span;
    }

    @Override
    public void onClick(View widget) {
        new AlertDialog.Builder(widget.getContext()).setMessage(tableText).show();
    }
}
