/*
 * Shows one library row: the title, a prayer count with the right plural form, the cover, a
 * highlight marker, download progress or a storage icon, and a play/pause button. The prayer count
 * is read from the database once, when the item is built. bindViewHolder keeps the holder and
 * context in fields, and the download and playback callbacks then write into them. Any callback
 * that arrives before the first bind returns early. The download state is shown in one of two
 * ways: a progress ring while a download runs, or else a storage icon from LibraryRepository.
 */
package ru.calrerel.library.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.AppActivity;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.IntegerKey;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.utils.ThemeUtils;

public class LibraryItem extends AbstractFlexibleItem<LibraryViewHolder> implements PrayerDownloader.LibraryListener, AudioService.PlaybackListener {
    private Library library;
    /**
     * Counted once in the constructor, so prayers added later do not change the count until a new
     * item is built.
     */
    private long prayersCount;
    private int layoutRes = R.layout.library_item;
    private Context context;
    /**
     * The last bound holder. Callbacks and the posted margin runnable update whichever row this
     * item was last bound to.
     */
    private LibraryViewHolder viewHolder;

    public LibraryItem(Library library) {
        this.library = library;
        // Counts the Prayer rows whose LIBRARY_ID matches this library's id, passed as a string
        // argument.
        this.prayersCount = DaoUtils.countRaw(Prayer.class, "WHERE LIBRARY_ID = ?",
                library.getId().toString());
    }

    /**
     * The layout chosen here decides which optional views exist, which is why the progress,
     * download, highlight and play views are each checked for null.
     */
    public LibraryItem(Library library, int layoutRes) {
        this.layoutRes = layoutRes;
        this.library = library;
        this.prayersCount = DaoUtils.countRaw(Prayer.class, "WHERE LIBRARY_ID = ?",
                library.getId().toString());
    }

    public long getPrayersCount() {
        return prayersCount;
    }

    public Library getLibrary() {
        return library;
    }

    @Override
    public int getLayoutRes() {
        return layoutRes;
    }

    @Override
    public LibraryViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new LibraryViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter rawAdapter, final LibraryViewHolder holder, int position, List payloads) {
        viewHolder = holder;
        FragmentAdapter adapter = (FragmentAdapter)rawAdapter;
        context = adapter.getFragment().getActivity();

        getLibrary().refresh();
        holder.titleView.setText(getLibrary().getTitle());

        int titleCountId;
        long count = getPrayersCount();
        // Picks the plural form from the last digit: 1 and 21 use count1, 2 to 4 use count2, and 0
        // or 5 to 9 use count3; 11 to 14 (and 111 and so on) use count3 too.
        long remainder = count % 100 / 10 == 1 ? 0 : count % 10;
        // For 23, 23 % 100 / 10 is 2, so the remainder is 3 and count2 is used. For 112, 12 / 10
        // is 1, so the remainder is forced to 0 and count3 is used.
        if (remainder == 1) {
            titleCountId = R.string.library_prayers_count1;
        } else if (remainder > 1 && remainder < 5) {
            titleCountId = R.string.library_prayers_count2;
        } else {
            titleCountId = R.string.library_prayers_count3;
        }

        if (!AppActivity.isTablet()) {
            // Posted so that it runs after layout, when getLineCount returns the real number of
            // title lines.
            holder.titleView.post(new Runnable() {
                @Override
                public void run() {
                    //Remove obsolete margins
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewHolder.countView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);

                    LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)viewHolder.titleView.getLayoutParams();

                    if (viewHolder.titleView.getLineCount() == 1) {//Only if single line
                        // A one-line title moves the count up by 5dp and the title up by 2dp. A
                        // wrapped title moves the title up by 4dp and pushes the count down by
                        // 4dp.
                        params.setMargins(0, (int)Utils.dp2px(context.getResources(), -5f), 0, 0);
                        titleParams.setMargins(0, (int)Utils.dp2px(context.getResources(), -2f), 0, 0);
                    } else {
                        titleParams.setMargins(0, (int)Utils.dp2px(context.getResources(), -4f), 0, 0);
                        params.setMargins(0, (int)Utils.dp2px(context.getResources(), 4f), 0, 0);
                    }

                    // Changed margins take effect only when the params are set back on the views.
                    viewHolder.titleView.setLayoutParams(titleParams);
                    viewHolder.countView.setLayoutParams(params);
                }
            });
        }

        String countString = String.format(context.getString(titleCountId), count);
        holder.countView.setText(countString);
        holder.countView.invalidate();
        // Must be set before updatePlayPauseIcon and before any click, because the holder's
        // listeners and the icon check both read this library.
        holder.library = this.library;

        // Runs after viewHolder and context are assigned, because it and onLibraryUpdated use both
        // fields.
        refreshDownloadIndicator();

        if (holder.highlightedView != null) {
            // Boolean.TRUE.equals treats a null flag as not highlighted; INVISIBLE keeps the
            // marker's space in the layout.
            if (Boolean.TRUE.equals(library.getIsHighlighted())) {
                holder.highlightedView.setVisibility(View.VISIBLE);
            } else {
                holder.highlightedView.setVisibility(View.INVISIBLE);
            }
        }

        // The cover address is built from the library id and passed through AppConfig.serverUrl.
        String url = AppConfig.serverUrl(String.format("https://covers.example/api/v2/picture.php?level=2&id=%s", getLibrary().getId()));
        RequestBuilder<Drawable> coverRequestBuilder = Glide.with(adapter.getFragment()).load(url);
        // The cover version is part of Glide's cache key, so raising it forces a fresh download
        // instead of a cached image.
        coverRequestBuilder.signature(new IntegerKey(library.getCoverVersion()));

        coverRequestBuilder.centerCrop();

        // The theme's primary colour is shown while the cover loads.
        coverRequestBuilder.placeholder(ThemeUtils.getThemeDrawable(context, R.attr.colorPrimary));
        coverRequestBuilder.into(holder.coverView);

        if (holder.playPauseButton != null) {
            holder.updatePlayPauseIcon();
        }
    }

    /**
     * Hides both indicators and then shows either the progress ring, if PrayerDownloader reports a
     * running download, or the storage icon through onLibraryUpdated. Layouts without a progress
     * view are left as they are.
     */
    private void refreshDownloadIndicator() {
        if (viewHolder.progressView == null) {
            return;
        }

        viewHolder.progressView.setVisibility(View.GONE);
        viewHolder.downloadIndicator.setVisibility(View.GONE);

        boolean downloading = PrayerDownloader.getInstance().isLibraryDownloading(library);
        if (downloading) {
            viewHolder.progressView.setVisibility(View.VISIBLE);
        } else {
            onLibraryUpdated(library);
        }
    }

    @Override
    public void onLibraryStarted(Library library) {
        if (viewHolder == null) {
            return;
        }

        viewHolder.downloadIndicator.setVisibility(View.GONE);
        // The ring replaces the storage icon for the whole download; onLibraryUpdated swaps them
        // back.
        viewHolder.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLibraryDownloaded(Library library) {

    }

    @Override
    public void onLibraryUpdated(Library library) {
        if (viewHolder == null) {
            return;
        }

        viewHolder.progressView.setVisibility(View.GONE);

        // Uses this item's own library rather than the argument, which the adapter has already
        // matched. A value of -1 or less leaves the indicator as it was.
        int downloadType = LibraryRepository.getInstance().getDownloadType(this.library);
        if (downloadType > -1) {
            viewHolder.downloadIndicator.setVisibility(View.VISIBLE);
            // 2 shows the SD card icon, 1 the internal storage icon
            switch (downloadType) {
                case 2:
                    viewHolder.downloadIndicator.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.sdIcon));
                    break;

                case 1:
                    viewHolder.downloadIndicator.setImageDrawable(ThemeUtils.getThemeDrawable(context, R.attr.internalIcon));
                    break;
            }
        }
    }

    @Override
    public void onLibraryFailed(Library library, int reason, String message) {

    }

    @Override
    public void onLibraryProgress(Library library, long totalSize, long downloadedSize, int progressPercent) {
        if (viewHolder == null) {
            return;
        }

        // The percentage is passed straight to the drawable level, and the view is invalidated so
        // the ring redraws.
        viewHolder.progressDrawable.setLevel(progressPercent);
        viewHolder.progressView.invalidate();
    }

    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue currentStatus) {
        // Layouts without a play button return here for every tag, including 11.
        if (viewHolder == null || viewHolder.playPauseButton == null) {
            return;
        }

        // 8 and 9 refresh the play/pause icon, 11 refreshes the download indicator
        switch (currentStatus.getTag()) {
            case 8:
            case 9:
                viewHolder.updatePlayPauseIcon();
                break;

            case 11:
                refreshDownloadIndicator();
                break;
        }
    }

    /**
     * Matches by library id, so a row rebuilt from a fresh Library object still counts as the same
     * item.
     */
    @Override
    public boolean equals(Object inObject) {
        if (this == inObject) {
            return true;
        }
        if (inObject instanceof LibraryItem) {
            LibraryItem inItem = (LibraryItem) inObject;
            return this.library.getId().equals(inItem.getLibrary().getId());
        }
        return false;
    }
}
