package ru.calrerel.library.adapters.dynamic;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.b_2;
import eu.davidea.flexibleadapter.f.a_2;

import java.util.List;

import ru.calrerel.allinone.preaching.R;

/**
 * Single dynamic row whose holder loads its own content; binding does nothing, so all setup
 * happens once when the holder is created.
 */
public class DynamicBooksAdapter extends a_2<DynamicBookHolder>
{
  private LayoutInflater layoutInflater;

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;

    // Any two instances compare equal, so the adapter treats a replacement instance as the same
    // item.
    return o instanceof DynamicBooksAdapter;
  }

  @Override
  public int d()
  {
    return R.layout.my_books_dynamic_content;
  }

  @Override
  public DynamicBookHolder a(b_2 adapter, LayoutInflater inflater, ViewGroup parent)
  {
    // The inflater is cached from the first parent's context; the passed inflater is not used.
    if (layoutInflater == null)
      layoutInflater = LayoutInflater.from(parent.getContext());
    return new DynamicBookHolder(layoutInflater.inflate(d(), parent, false), adapter);
  }

  @Override
  public void a(b_2 adapter, DynamicBookHolder holder, int position, List payloads)
  {
  }
}
