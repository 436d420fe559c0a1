/*
 * List adapter for a library's screen that also receives playback and download callbacks and
 * forwards each one to the matching visible row. Lookups scan only the positions between the
 * layout manager's first and last visible item, so events for off-screen rows are dropped. Those
 * rows rebuild their state from stored data when they are bound again. Prayer events go to the
 * PrayerItem whose prayer equals the event's prayer, library events to the LibraryControlItem with
 * the same library id, and playback status to both.
 */
package ru.calrerel.library.adapters.prayerlist;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.HashMap;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.download.PrayerDownloader;

public class PrayerListAdapter extends FragmentAdapter<AbstractFlexibleItem> implements
    AudioService.PlaybackListener, PrayerDownloader.PrayerListener, PrayerDownloader.LibraryListener
{
  private HashMap<String, Boolean> previewState = new HashMap<>();
  /**
   * Supplies the visible range for every lookup, so it must be the manager of the RecyclerView
   * this adapter feeds.
   */
  private LinearLayoutManager layoutManager;

  public PrayerListAdapter(Fragment fragment, Library library, LinearLayoutManager layoutManager )
  {
    super(fragment, new ArrayList<>());
    this.layoutManager = layoutManager;
  }

  private LibraryControlItem findControlItem(Prayer prayer)
  {
    // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is shown,
    // which ends the search with null.
    int firstItem = layoutManager.findFirstVisibleItemPosition();
    int lastItem = layoutManager.findLastVisibleItemPosition();
    if (firstItem < 0)
      return null;

    // The prayer argument is not consulted: the first visible LibraryControlItem is returned,
    // whatever its library.
    for (int i = firstItem; i <= lastItem; i++)
    {
      AbstractFlexibleItem item = getItem(i);
      if (item instanceof LibraryControlItem)
        return (LibraryControlItem)item;
    }
    return null;
  }

  // для PrayerItem
  private PrayerItem findPrayerItem(Prayer prayer)
  {
    int firstItem = layoutManager.findFirstVisibleItemPosition();
    int lastItem = layoutManager.findLastVisibleItemPosition();
    if (firstItem < 0)
      return null;

    for (int i = firstItem; i <= lastItem; i++)
    {
      AbstractFlexibleItem item = getItem(i);
      if (item instanceof PrayerItem)
      {
        PrayerItem prayerItem = (PrayerItem)item;
        // Matching uses Prayer.equals on the item's prayer and the event's prayer.
        if (prayerItem != null && prayerItem.getPrayer().equals(prayer))
          return prayerItem;
      }
    }
    return null;
  }

  @Override
  public void onStatusChanged(Prayer prayer, TaggedValue taggedValue)
  {
    // One status change can update both a prayer row and the header; the header then acts by tag.
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onStatusChanged(prayer, taggedValue);

    LibraryControlItem controlItem = findControlItem(prayer);
    if (controlItem != null)
      controlItem.onStatusChanged(prayer, taggedValue);
  }

  @Override
  public void onPrayerDownloaded(Prayer prayer)
  {
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onPrayerDownloaded(prayer);
  }

  @Override
  public void onPrayerUpdated(Prayer prayer)
  {
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onPrayerUpdated(prayer);
  }

  @Override
  public void onLibraryDownloaded(Library library)
  {
    // Java picks the Library overload of findControlItem here from the argument's static type, so
    // the header is matched by id.
    LibraryControlItem item = findControlItem(library);
    if (item != null)
      item.onLibraryDownloaded(library);
  }

  @Override
  public void onLibraryUpdated(Library library)
  {
    LibraryControlItem item = findControlItem(library);
    if (item != null)
      item.onLibraryUpdated(library);
  }

  private LibraryControlItem findControlItem(Library library)
  {
    int firstItem = layoutManager.findFirstVisibleItemPosition();
    int lastItem = layoutManager.findLastVisibleItemPosition();
    if (firstItem < 0)
      return null;

    for (int i = firstItem; i <= lastItem; i++)
    {
      AbstractFlexibleItem item = getItem(i);
      if (item instanceof LibraryControlItem)
      {
        LibraryControlItem controlItem = (LibraryControlItem)item;
        // Library ids are compared with equals, so two different Library objects with the same id
        // match.
        if (controlItem != null && library.getId().equals(controlItem.getLibrary().getId()))
          return controlItem;
      }
    }
    return null;
  }

  @Override
  public void onPrayerStarted(Prayer prayer)
  {
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onPrayerStarted(prayer);
  }

  @Override
  public void onPrayerFailed(Prayer prayer, int statusCode, String statusText)
  {
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onPrayerFailed(prayer, statusCode, statusText);
  }

  @Override
  public void onPrayerProgress(Prayer prayer, long totalSize, long downloadedSize, int percent)
  {
    PrayerItem item = findPrayerItem(prayer);
    if (item != null)
      item.onPrayerProgress(prayer, totalSize, downloadedSize, percent);
  }

  @Override
  public void onLibraryStarted(Library library)
  {
    LibraryControlItem item = findControlItem(library);
    if (item != null)
      item.onLibraryStarted(library);
  }

  @Override
  public void onLibraryFailed(Library library, int statusCode, String statusText)
  {
    LibraryControlItem item = findControlItem(library);
    if (item != null)
      item.onLibraryFailed(library, statusCode, statusText);
  }

  @Override
  public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percent)
  {
    // Progress ticks reach the header only while it is visible. A header scrolled back into view
    // gets its state from updateState on bind.
    LibraryControlItem item = findControlItem(library);
    if (item != null)
      item.onLibraryProgress(library, totalSize, downloadedSize, percent);
  }
}
