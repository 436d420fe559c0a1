/*
 * Flexible-list item for the single dynamic description row. Its holder sets all content when it
 * is created, so binding does nothing.
 */
package ru.calrerel.library.adapters.dynamic;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

public class DynamicBooksItem extends AbstractFlexibleItem<DynamicBookHolder>
{
  @Override
  public boolean equals(Object o)
  {
    // Any two instances compare equal, so the adapter treats every DynamicBooksItem as the same
    // row.
    if (this == o) return true;

    return o instanceof DynamicBooksItem;
  }

  @Override
  public int getLayoutRes()
  {
    return R.layout.my_books_dynamic_content;
  }

  @Override
  public DynamicBookHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new DynamicBookHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, DynamicBookHolder holder, int position, List payloads)
  {
  }
}
