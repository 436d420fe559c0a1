/*
 * A ClickableSpan whose underline is fixed by the constructor flag; its onClick does nothing, so
 * callers override it, as buildLinkedText does.
 */
package ru.calrerel.library.items;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class UnderlineToggleSpan extends ClickableSpan {
    private boolean underline = true;

    public UnderlineToggleSpan(boolean underline) {
        this.underline = underline;
    }

    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(underline);
    }
}
