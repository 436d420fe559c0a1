/*
 * Routes download and playback events to the rows of a favorites list that are on screen now. A
 * library event is matched by library id against the visible LibraryItem rows and goes to the
 * first match. A prayer event is matched by prayer id against the visible FavoritePrayerItem rows
 * and goes to every match through a small callback. Rows scrolled out of view get no event, so
 * they depend on their next bind to show current state. The layout manager passed to the
 * constructor supplies the visible positions, so it has to be the one attached to this list.
 */
package ru.calrerel.library.adapters.favorites;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.items.LibraryItem;

public class FavoriteAdapter extends FragmentAdapter<AbstractFlexibleItem> implements
		PrayerDownloader.PrayerListener,
		PrayerDownloader.LibraryListener,
		AudioService.PlaybackListener {

	/**
	 * Lets each prayer event supply the one call to make on a matching row, so the visible-row
	 * search in notifyPrayerItem is written only once.
	 */
	public interface PrayerItemCallback {
		void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem);
	}

	/**
	 * Source of the visible position range. Both row searches depend on it belonging to the same
	 * RecyclerView as this adapter.
	 */
	private LinearLayoutManager layoutManager;

	@Override
	public void onLibraryUpdated(Library library) {
		LibraryItem item = findLibraryItem(library);

		if (item != null) {
			item.onLibraryUpdated(library);
		}
	}

	/**
	 * Logs the new swipe or drag state and does nothing else.
	 */
	@Override
	public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		Log.d("FavoriteAdapter", "onActionStateChanged: " + actionState);
	}

	/**
	 * Like onItemMove below, this only logs the positions and returns the base adapter's decision,
	 * so drag behaviour is the library default.
	 */
	@Override
	public boolean shouldMove(int fromPosition, int toPosition) {
		Log.d("FavoriteAdapter", "Should move from: " + fromPosition + "; to: " + toPosition);
		return super.shouldMove(fromPosition, toPosition);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		Log.d("FavoriteAdapter", "onItemMove from: " + fromPosition + "; to: " + toPosition);
		return super.onItemMove(fromPosition, toPosition);
	}

	/**
	 * Scans only the visible positions, inclusive at both ends, and returns the first LibraryItem
	 * whose library id equals the given one, or null if none does. findFirstVisibleItemPosition
	 * returns a negative value when nothing is laid out, for example on an empty list, so the scan
	 * is skipped then. The row's library id must be non-null for the equals call.
	 */
	private LibraryItem findLibraryItem(Library library) {
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		int lastPosition = layoutManager.findLastVisibleItemPosition();

		if (firstPosition < 0) {
			return null;
		}

		for (int position = firstPosition; position <= lastPosition; position++) {
			AbstractFlexibleItem item = this.getItem(position);

			if (item instanceof LibraryItem) {
				LibraryItem libraryItem = (LibraryItem)item;

				if (libraryItem.getLibrary().getId().equals(library.getId())) {
					return libraryItem;
				}
			}
		}

		return null;
	}

	@Override
	public void onLibraryDownloaded(Library library) {
		LibraryItem item = findLibraryItem(library);

		if (item != null) {
			item.onLibraryDownloaded(library);
		}
	}

	@Override
	public void onLibraryStarted(Library library) {
		LibraryItem item = findLibraryItem(library);

		if (item != null) {
			item.onLibraryStarted(library);
		}
	}

	@Override
	public void onLibraryFailed(Library library, int code, String error) {
		LibraryItem item = findLibraryItem(library);

		if (item != null) {
			item.onLibraryFailed(library, code, error);
		}
	}

	@Override
	public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int percent) {
		LibraryItem item = findLibraryItem(library);

		if (item != null) {
			item.onLibraryProgress(library, totalSize, downloadedSize, percent);
		}
	}

	/**
	 * The list goes to the base adapter, and layoutManager is kept for the visible-range lookups.
	 */
	public FavoriteAdapter(View container, Fragment fragment, LinearLayoutManager layoutManager, List<AbstractFlexibleItem> list) {
		super(fragment, list);
		this.layoutManager = layoutManager;
	}

	/**
	 * Uses the same visible-range scan as findLibraryItem, but it does not stop at the first hit.
	 * Every visible FavoritePrayerItem whose track's prayer id matches is passed to the callback,
	 * so one prayer can update several rows. With first=3 and last=7, positions 3 through 7 are
	 * checked.
	 */
	private void notifyPrayerItem(Prayer prayer, PrayerItemCallback callback) {
		int firstPosition = layoutManager.findFirstVisibleItemPosition();
		int lastPosition = layoutManager.findLastVisibleItemPosition();

		if  (firstPosition < 0) {
			return ;
		}

		for (int position = firstPosition; position <= lastPosition; position++) {
			AbstractFlexibleItem item = this.getItem(position);

			if (item instanceof FavoritePrayerItem) {
				FavoritePrayerItem favoritePrayerItem = (FavoritePrayerItem)item;

				if (favoritePrayerItem.getTrack().getPrayer().getId().equals(prayer.getId())) {
					callback.handlePrayerItem(prayer, favoritePrayerItem);
				}
			}

		}
	}

	@Override
	public void onPrayerStarted(final Prayer prayer) {
		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onPrayerStarted(prayer);
				}
			}
		});
	}

	@Override
	public void onPrayerProgress(final Prayer prayer, final long size, final long downloaded, final int percent) {
		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onPrayerProgress(prayer, size, downloaded, percent);
				}
			}
		});
	}

	@Override
	public void onPrayerFailed(final Prayer prayer, final int code, final String error) {
		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onPrayerFailed(prayer, code, error);
				}
			}
		});
	}

	@Override
	public void onPrayerUpdated(final Prayer prayer) {
		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onPrayerUpdated(prayer);
				}
			}
		});
	}

	@Override
	public void onPrayerDownloaded(final Prayer prayer) {
		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onPrayerDownloaded(prayer);
				}
			}
		});
	}


	@Override
	public void onStatusChanged(final Prayer prayer,  final TaggedValue event) {
		// Playback events can arrive without a prayer. These are dropped before the scan, because
		// matching needs the prayer id.
		if (prayer == null)
			return;

		notifyPrayerItem(prayer, new PrayerItemCallback() {
			@Override
			public void handlePrayerItem(Prayer prayer, FavoritePrayerItem favoritePrayerItem) {
				if (favoritePrayerItem != null) {
					favoritePrayerItem.onStatusChanged(prayer, event);
				}
			}
		});
	}
}
