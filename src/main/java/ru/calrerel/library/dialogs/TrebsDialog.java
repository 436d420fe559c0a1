/*
 * Shows an HTML message from a string resource, with its links drawn without underlines. Tapping
 * the text runs the optional listener set through setContentClickListener and then dismisses the
 * dialog. The OK button and taps on the root view also dismiss it.
 */
package ru.calrerel.library.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.calrerel.allinone.preaching.R;

public class TrebsDialog extends DialogFragment {

    private View.OnClickListener contentClickListener;

    public void setContentClickListener(View.OnClickListener contentClickListener) {
        this.contentClickListener = contentClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window setup is skipped when the fragment has no dialog or the dialog has no window.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (getDialog().getWindow() != null)
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        View view = inflater.inflate(R.layout.trebs_dialog, null);

        final TextView content = view.findViewById(R.id.content);
        // The cast to Spannable lets new spans be added on top of the parsed text, and the
        // URLSpans are then collected across its full length.
        Spannable span = (Spannable) Html.fromHtml(getString(R.string.message_feature_trebs_content));
        URLSpan[] spans = span.getSpans(0, span.length(), URLSpan.class);

        for (URLSpan s : spans) {
            // Each link gets an extra UnderlineSpan over the same range whose drawing turns
            // underlining off. The link keeps its URLSpan but renders with no underline.
            span.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, span.getSpanStart(s), span.getSpanEnd(s), 0);
        }

        content.setText(span);
        // The dialog is dismissed after a tap on the text whether or not a listener has been set.
        content.setOnClickListener(v -> {
            if (contentClickListener != null) {
                contentClickListener.onClick(content);
            }
            dismiss();
        });

        Button btnOk = view.findViewById(R.id.btnOK);
        btnOk.setOnClickListener((View v) -> dismiss());

        // Taps on the layout's root, outside the text and button, also close the dialog.
        view.setOnClickListener((View v) -> dismiss());

        return view;
    }
}
