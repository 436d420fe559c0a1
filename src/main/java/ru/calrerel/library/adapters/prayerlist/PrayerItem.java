/*
 * One row per prayer in a library's list, showing its title, highlight mark, playback status icon
 * and download state. bindViewHolder caches the holder and activity, reloads the prayer, and
 * paints the static parts. It then asks the audio service for the prayer's status and runs
 * updateViews. updateViews shows a spinner while the prayer downloads, or otherwise reuses
 * onPrayerDownloaded to show the storage indicator. Callbacks that touch the views return early
 * when the item was never bound.
 */
package ru.calrerel.library.adapters.prayerlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.utils.ThemeUtils;

public class PrayerItem extends AbstractFlexibleItem<PrayerViewHolder> implements PrayerDownloader.PrayerListener, AudioService.PlaybackListener
{
  private Prayer prayer;

  private PrayerViewHolder holder;
  private FragmentAdapter fragmentAdapter;
  private Context activity;

  @Override
  public boolean isSwipeable()
  {
    return true;
  }

  @Override
  public int getLayoutRes()
  {
    // Evaluated each time the layout is requested, so the same item can use the tablet landscape
    // layout or the regular one depending on whether the prayer fragment is visible.
    if (AppActivity.getInstance().isPrayerFragmentVisible())
      return R.layout.prayer_tablet_land_item;
    return R.layout.prayer_item;
  }

  public PrayerItem(Prayer prayer)
  {
    this.prayer = prayer;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;

    if (o instanceof PrayerItem)
    {
      PrayerItem item = (PrayerItem)o;
      // Equality covers id, downloaded flag, title and the library's paid flag, so a change in any
      // of them makes the adapter see a different item. All four values and the library must be
      // non-null.
      return prayer.getId().equals(item.getPrayer().getId()) &&
          prayer.getIsDownloaded().equals(item.getPrayer().getIsDownloaded()) &&
          prayer.getTitle().equals(item.getPrayer().getTitle()) &&
          prayer.getLibrary().getIsPaid().equals(item.getPrayer().getLibrary().getIsPaid());
    }
    return false;
  }

  public Prayer getPrayer()
  {
    return prayer;
  }

  @Override
  public PrayerViewHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new PrayerViewHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, PrayerViewHolder holder, int position, List payloads)
  {
    this.holder = holder;
    fragmentAdapter = (FragmentAdapter)adapter;
    activity = fragmentAdapter.getFragment().getActivity();

    // Reloads the prayer so the title, size and flags are current before painting.
    prayer.refresh();

    holder.prayer = prayer;
    holder.titleView.setText(prayer.getTitle());
    // A text size of 0 gives the title prayerNoHaveTextColor; any other size gives
    // rubricTitleColor.
    if (prayer.getTextSize() == 0)
      holder.titleView.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.prayerNoHaveTextColor));
    else
      holder.titleView.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.rubricTitleColor));

    // Boolean.TRUE.equals treats a null highlight flag as false. INVISIBLE hides the icon but
    // keeps its space in the layout.
    if (Boolean.TRUE.equals(prayer.getIsHighlighted()))
      holder.highlightedIcon.setVisibility(View.VISIBLE);
    else
      holder.highlightedIcon.setVisibility(View.INVISIBLE);

    TaggedValue result = AudioConnector.getService().getPlaybackStatus(prayer);
    updatePlaybackIcon(result);

    updateViews();
  }

  private void updateViews()
  {
    // Both views are hidden first. A running download then shows only the spinner; otherwise
    // onPrayerDownloaded decides whether the indicator appears.
    holder.downloadProgress.setVisibility(View.GONE);
    holder.downloadedIndicator.setVisibility(View.GONE);
    if (PrayerDownloader.getInstance().isPrayerDownloading(prayer))
      holder.downloadProgress.setVisibility(View.VISIBLE);
    else
      onPrayerDownloaded(prayer);
  }

  public void updatePlaybackIcon(TaggedValue result)
  {
    if (holder == null)
      return;

    // The default is icon shown and spinner hidden; only tag 8 swaps them.
    holder.statusIcon.setVisibility(View.VISIBLE);
    holder.progressBar.setVisibility(View.GONE);

    // Tags 0 and 1 show prayerNoAudioIcon, 2 and 9 show prayerPlayIcon, 3 shows prayerPauseIcon,
    // and 8 shows the spinner. Tag 11 leaves the icon image as is and reloads the download views.
    // Any other tag keeps the previous image.
    switch (result.getTag())
    {
      case 0:
      case 1:
        holder.statusIcon.setImageDrawable(ThemeUtils.getThemeDrawable(activity, R.attr.prayerNoAudioIcon));
        break;
      case 2:
      case 9:
        holder.statusIcon.setImageDrawable(ThemeUtils.getThemeDrawable(activity, R.attr.prayerPlayIcon));
        break;
      case 3:
        holder.statusIcon.setImageDrawable(ThemeUtils.getThemeDrawable(activity, R.attr.prayerPauseIcon));
        break;
      case 8:
        holder.statusIcon.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        break;
      case 11:
        prayer.refresh();
        updateViews();
        break;
    }
  }

  @Override
  public void onPrayerUpdated(Prayer prayer)
  {
  }

  @Override
  public void onPrayerStarted(Prayer prayer)
  {
    if (holder == null)
      return;

    // The start of a download swaps the indicator for the progress view.
    holder.downloadProgress.setVisibility(View.VISIBLE);
    holder.downloadedIndicator.setVisibility(View.GONE);
  }

  @Override
  public void onPrayerFailed(Prayer prayer, int errorCode, String messageError)
  {
    if (holder == null)
      return;
  }

  @Override
  public void onPrayerProgress(Prayer prayer, long totalSize, long downloadedSize, int percent)
  {
    if (holder != null)
    {
      // Same pattern as the library header: the level comes from percent, then the view redraws.
      holder.progressDrawable.setLevel(percent);
      holder.downloadProgress.invalidate();
    }
  }

  @Override
  public void onPrayerDownloaded(Prayer prayer)
  {
    if (holder == null)
      return;

    this.prayer.refresh();
    holder.downloadProgress.setVisibility(View.GONE);

    // The indicator shows only for a downloaded prayer with a positive download type. 1 uses
    // internalIcon and 2 uses sdIcon; other positive types keep the previous image.
    if (this.prayer.getIsDownloaded() && this.prayer.getDownloadType() > 0)
    {
      switch (this.prayer.getDownloadType())
      {
        case 1:
          Drawable icon = ThemeUtils.getThemeDrawable(activity, R.attr.internalIcon);
          holder.downloadedIndicator.setImageDrawable(icon);
          break;
        case 2:
          icon = ThemeUtils.getThemeDrawable(activity, R.attr.sdIcon);
          holder.downloadedIndicator.setImageDrawable(icon);
          break;
      }
      holder.downloadedIndicator.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStatusChanged(Prayer prayer, TaggedValue tag)
  {
    // PrayerListAdapter routes status changes here only while this row is on screen.
    updatePlaybackIcon(tag);
  }
}
