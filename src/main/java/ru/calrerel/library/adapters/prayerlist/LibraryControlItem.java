/*
 * Header row of a library's prayer list: it shows either the pay panel or the playback controls,
 * plus the library's download state. bindViewHolder stores the holder and context, switches panels
 * by the unlock check, then calls updateState. updateState shows the spinner for a running
 * download, or else falls through to onLibraryUpdated, which picks the downloaded indicator or the
 * download button. Download callbacks and playback status changes, forwarded by the list adapter,
 * reuse the cached holder, so most of them expect a prior bind.
 */
package ru.calrerel.library.adapters.prayerlist;

import android.content.Context;
import android.util.Log;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.ThemeUtils;

public class LibraryControlItem extends AbstractFlexibleItem<LibraryViewHolder> implements AudioService.PlaybackListener, PrayerDownloader.LibraryListener
{
  private Library library;
  /**
   * Unlock state is captured once, at construction. equals compares only this value, so items for
   * different libraries with the same state compare equal.
   */
  private Boolean purchased;
  /**
   * Set by bindViewHolder and null until the first bind.
   */
  private LibraryViewHolder holder;
  private Context context;

  @Override
  public int getLayoutRes()
  {
    return R.layout.prayer_list_control_part;
  }

  public LibraryControlItem(Library library)
  {
    this.library = library;
    this.purchased = PayManager.getInstance().isUnlocked(library);
  }

  private void updateState()
  {
    // A running download takes priority and shows only the progress view. Otherwise
    // onLibraryUpdated recomputes the views from the repository.
    if (PrayerDownloader.getInstance().isLibraryDownloading(library))
    {
      holder.downloadButton.setVisibility(View.GONE);
      holder.downloadedIndicator.setVisibility(View.GONE);
      holder.downloadProgress.setVisibility(View.VISIBLE);
    }
    else
      onLibraryUpdated(library);
  }

  @Override
  public void onLibraryUpdated(Library library)
  {
    // All three views are hidden first, so at most one of the indicator and the download button
    // ends up visible.
    holder.downloadProgress.setVisibility(View.GONE);
    holder.downloadButton.setVisibility(View.GONE);
    holder.downloadedIndicator.setVisibility(View.GONE);

    // Reads this.library, not the argument. A value of -1 or less shows the download button. 1
    // uses the internalIcon drawable and 2 the sdIcon drawable. Any other non-negative value shows
    // the indicator with the image it already had.
    int downloadType = LibraryRepository.getInstance().getDownloadType(this.library);
    if (downloadType > -1)
    {
      holder.downloadedIndicator.setVisibility(View.VISIBLE);
      switch (downloadType)
      {
        case 1:
          holder.downloadedIndicator.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.internalIcon));
          break;
        case 2:
          holder.downloadedIndicator.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.sdIcon));
          break;
      }
    }
    else
      holder.downloadButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onLibraryStarted(Library library)
  {
    holder.downloadButton.setVisibility(View.GONE);
    holder.downloadedIndicator.setVisibility(View.GONE);
    holder.downloadProgress.setVisibility(View.VISIBLE);
  }

  @Override
  public void onLibraryFailed(Library library, int code, String statusText)
  {
  }

  @Override
  public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percents)
  {
    if (holder != null)
    {
      // percents goes straight into the drawable level; invalidate makes the progress view redraw
      // with it.
      holder.progressDrawable.setLevel(percents);
      holder.downloadProgress.invalidate();
    }
  }

  @Override
  public void onLibraryDownloaded(Library library)
  {
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof LibraryControlItem)
    {
      LibraryControlItem other = (LibraryControlItem)o;
      return other.purchased.equals(this.purchased);
    }
    return false;
  }

  public Library getLibrary()
  {
    return library;
  }

  @Override
  public LibraryViewHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new LibraryViewHolder(view, adapter, library);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, LibraryViewHolder holder, int position, List payloads)
  {
    // Holder and context are cached here because the listener callbacks arrive without them.
    this.holder = holder;
    this.context = ((FragmentAdapter)adapter).getFragment().getActivity();

    // The same unlock switch as in the holder constructor. It runs again on every bind, so a
    // re-bound row shows the current unlock state.
    if (PayManager.getInstance().isUnlocked(this.library))
    {
      this.holder.payContainer.setVisibility(View.GONE);
      this.holder.controlPanel.setVisibility(View.VISIBLE);
      this.holder.continuousPlaybackButton.setVisibility(View.VISIBLE);
    }
    else
    {
      this.holder.payContainer.setVisibility(View.VISIBLE);
      this.holder.controlPanel.setVisibility(View.GONE);
      this.holder.continuousPlaybackButton.setVisibility(View.GONE);
    }

    updateState();
    holder.updatePlayPauseIcon();
  }

  @Override
  public void onStatusChanged(Prayer prayer, TaggedValue taggedValue)
  {
    // Playback events can arrive before any bind, so a missing holder is logged and the event is
    // ignored.
    if (holder == null)
    {
      Log.e("PrayerControlItem", "Holder equals nullable value.");
      return;
    }
    // Tags 8 and 9 only refresh the play/pause icon. Tag 11 reloads the library and recomputes the
    // download views. Other tags are ignored.
    switch (taggedValue.getTag())
    {
      case 8:
      case 9:
        holder.updatePlayPauseIcon();
        break;
      case 11:
        library.refresh();
        updateState();
        break;
    }
  }
}
