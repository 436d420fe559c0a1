/*
 * Finds the views of one library row and wires their clicks. Which optional views exist depends on
 * the layout, so each one is checked for null. The row, the download indicator and the more button
 * each post a MessageEvent with their own code and the bound library to the default EventBus. The
 * play/pause button works the audio service directly. The library field must be set by
 * LibraryItem.bindViewHolder before any click or icon update.
 */
package ru.calrerel.library.items;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;
import org.greenrobot.eventbus.EventBus;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.drawable.CircleProgressDrawable;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.repository.LibraryRepository;
import ru.calrerel.library.utils.ThemeUtils;

public class LibraryViewHolder extends FlexibleViewHolder implements View.OnClickListener {
    TextView titleView;
    TextView countView;
    ImageView coverView;

    ImageView progressView;
    CircleProgressDrawable progressDrawable;

    ImageView moreButton;
    ImageView downloadIndicator;

    ImageButton playPauseButton;
    ImageView highlightedView;

    /**
     * Null until LibraryItem.bindViewHolder assigns it; every click handler reads it.
     */
    ru.brarevel.library.database.Library library;

    public LibraryViewHolder(final View itemView, FlexibleAdapter adapter) {
        super(itemView, adapter);

        // Used only to resolve the theme colour for the progress background.
        FragmentActivity activity = ((FragmentAdapter)adapter).getFragment().getActivity();

        titleView = itemView.findViewById(R.id.tvTitle);
        countView = itemView.findViewById(R.id.tvCount);
        coverView = itemView.findViewById(R.id.ivImage);

        progressView = itemView.findViewById(R.id.download_progress);

        // The progress ring and the more button are both wired here, so this code expects a more
        // button in any layout that has a download progress view.
        if (progressView != null) {
            progressDrawable = new CircleProgressDrawable();
            // A red ring drawn over the theme's downloader background colour.
            progressDrawable.setProgressColor(Color.rgb(255, 0, 0));
            progressDrawable.setBackgroundColor(ThemeUtils.getThemeColor(activity, R.attr.downloaderBackgroundColor));
            progressView.setImageDrawable(progressDrawable);

            moreButton = itemView.findViewById(R.id.more);

            moreButton.setOnClickListener(moreClickListener);
        }

        RelativeLayout downloadInidicatorLayout = itemView.findViewById(R.id.llDownload);
        downloadIndicator = itemView.findViewById(R.id.indicator_downloaded);

        if (downloadIndicator != null) {
            // downloadClickListener is a field initializer, and those run before the constructor
            // body, so it is already set here.
            downloadIndicator.setOnClickListener(downloadClickListener);
        }

        playPauseButton = itemView.findViewById(R.id.play_pause_library);
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops playback if this library is playing. Otherwise it resumes the
                    // service's current prayer when that prayer belongs to this library, or else
                    // starts the library's first prayer. A null or empty prayer list does nothing.
                    if (AudioConnector.getService().isLibraryPlaying(library)) {
                        AudioConnector.getService().stopPlayback();
                    } else {
                        Prayer prayer = AudioConnector.getService().getCurrentPrayer();
                        if ((prayer != null) && (prayer.getLibraryId().equals(library.getId()))) {
                            AudioConnector.getService().play(prayer);
                        } else {
                            List<Prayer> prayers = LibraryRepository.getInstance().getPrayersByLibrary(library);
                            if ((prayers != null) && (prayers.size() > 0)) {
                                AudioConnector.getService().play(prayers.get(0));
                            }
                        }

                    }
                }
            });
        }

        highlightedView = itemView.findViewById(R.id.ivHighlighted);

        itemView.setOnClickListener(this);
    }

    /**
     * Reflects the service state at the moment of the call. LibraryItem calls it again for status
     * tags 8 and 9, and only when playPauseButton exists.
     */
    public void updatePlayPauseIcon() {
        if (AudioConnector.getService().isLibraryPlaying(library)) {
            playPauseButton.setImageResource(R.mipmap.library_pause);
        } else {
            playPauseButton.setImageResource(R.mipmap.library_play);
        }
    }

    @Override
    public void onClick(View view) {
        // Posts code 0 with this row's library; subscribers decide what follows.
        EventBus.getDefault().post(new MessageEvent(
                0,
                library
        ));
    }

    public View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same as a row click, but with code 1.
            EventBus.getDefault().post(new MessageEvent(
                    1,
                    library
            ));
        }
    };

    public View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Code 2 also sends the clicked view along with the library.
            EventBus.getDefault().post(new MessageEvent(
                    2,
                    library,
                    view
            ));
        }
    };
}
