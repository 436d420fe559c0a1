/*
 * Renders a fixed prayer into the header's description view once, at creation time, through
 * PrayerHtmlWrapper, centered and tinted with the theme's rubricTitleColor. Rebinding leaves this
 * text unchanged.
 */
package ru.calrerel.library.favorites;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.utils.ThemeUtils;
import ru.calrerel.library.wrappers.PrayerHtmlWrapper;

public class NecessaryDynamicHeaderViewHolder extends FlexibleViewHolder {

    public NecessaryDynamicHeaderViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);

        // The adapter must be a FragmentAdapter, or this cast throws ClassCastException. The
        // fragment's activity supplies the themed context that the wrapper and the color lookup
        // need.
        FragmentAdapter fragmentAdapter = (FragmentAdapter) adapter;
        FragmentActivity context = fragmentAdapter.getFragment().getActivity();
        HtmlTextView descriptionView = view.findViewById(R.id.description);

        PrayerHtmlWrapper htmlWrapper = PrayerHtmlWrapper.create(context, descriptionView);
        htmlWrapper.setCentered(true);
        htmlWrapper.setTextColor(ThemeUtils.getThemeColor(context, R.attr.rubricTitleColor));
        // The prayer id is fixed, so every instance of this header shows the same text.
        htmlWrapper.loadPrayer(new Prayer(1819L));
    }
}
