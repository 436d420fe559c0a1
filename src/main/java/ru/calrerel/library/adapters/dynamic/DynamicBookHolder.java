/*
 * Shows a fixed rich-text description in a flexible-list row. The holder loads it once, in its
 * constructor, choosing one of two stored prayers by the result of the unlock check. The text is
 * centered and uses the theme's title color.
 */
package ru.calrerel.library.adapters.dynamic;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import eu.davidea.viewholders.FlexibleViewHolder;

import org.sufficientlysecure.htmltextview.HtmlTextView;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.utils.ThemeUtils;
import ru.calrerel.library.wrappers.PrayerHtmlWrapper;

public class DynamicBookHolder extends FlexibleViewHolder
{
  public DynamicBookHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter)
  {
    super(view, adapter);

    FragmentActivity activity = ((FragmentAdapter)adapter).getFragment().getActivity();
    // isUnlocked is called here with a null library, unlike the per-library calls elsewhere.
    // Prayer 3283 is loaded when it returns true, 3282 otherwise.
    long prayerId = PayManager.getInstance().isUnlocked((Library)null) ? 3283 : 3282;
    PrayerHtmlWrapper wrapper = PrayerHtmlWrapper.create(activity, (HtmlTextView)view.findViewById(R.id.description));
    wrapper.setCentered(true);
    wrapper.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.rubricTitleColor));
    // The text is loaded only on construction, so a later change in unlock state shows only in a
    // newly created holder.
    wrapper.loadPrayer(new Prayer(prayerId));
  }
}
