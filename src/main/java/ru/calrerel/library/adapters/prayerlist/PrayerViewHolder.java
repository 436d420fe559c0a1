/*
 * Binds one prayer row's views and turns its taps into actions. A row tap clears the prayer's
 * highlighted flag in storage and posts an event. The status icon starts or stops audio through
 * the AudioService. The action button and the downloaded indicator post MessageEvents carrying the
 * current prayer. Every listener reads the prayer field, so it must be set on the holder before
 * any tap is handled. The context is the activity of the fragment held by the adapter, so the
 * adapter passed in must be a FragmentAdapter.
 */
package ru.calrerel.library.adapters.prayerlist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import eu.davidea.viewholders.FlexibleViewHolder;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.drawable.CircleProgressDrawable;
import ru.calrerel.library.events.MessageEvent;
import ru.calrerel.library.utils.ThemeUtils;

// provides the viewholder for the list items
public class PrayerViewHolder extends FlexibleViewHolder {

    // view.findViewById (elements)
    TextView titleView;
    ImageButton statusIcon;
    ProgressBar progressBar;
    ImageView actionButton;

    ImageView downloadProgress;
    CircleProgressDrawable progressDrawable;
    ImageView downloadedIndicator;
    ImageView highlightedIcon;

    Context context;
    Prayer prayer;


    public PrayerViewHolder(View itemView, FlexibleAdapter adapter) {
        super(itemView, adapter, false);
        // Row taps go to this holder's own onClick override below.
        itemView.setOnClickListener(this);

        // The cast throws ClassCastException if the adapter is not a FragmentAdapter; the activity
        // is needed to resolve the theme colour further down.
        context = ((FragmentAdapter) adapter).getFragment().getActivity();

        //view's
        titleView = itemView.findViewById(R.id.title);

        // StatusIcon
        statusIcon = itemView.findViewById(R.id.status_icon);
        // Field initializers run before the constructor body, so playClickListener is already
        // assigned when it is attached here.
        statusIcon.setOnClickListener(playClickListener);

        // ProgressBar
        progressBar = itemView.findViewById(R.id.indeterminator);

        // actionButton
        actionButton = itemView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Event code 5 carries the prayer and the tapped view. The prayer is read from the
                // field at tap time, not at construction, so a recycled holder sends the prayer it
                // currently shows.
                EventBus.getDefault().post(new MessageEvent(5, prayer, v));
            }
        });

        // download image
        downloadProgress = itemView.findViewById(R.id.download_progress);
        progressDrawable = new CircleProgressDrawable();
        // Progress is drawn in red over a background colour taken from the theme attribute
        // downloaderBackgroundColor.
        progressDrawable.setProgressColor(Color.rgb(255, 0, 0));
        progressDrawable.setBackgroundColor(
                ThemeUtils.getThemeColor(context, R.attr.downloaderBackgroundColor)
        );
        downloadProgress.setImageDrawable(progressDrawable);

        // downloaded indicator
        downloadedIndicator = itemView.findViewById(R.id.indicator_downloaded);
        downloadedIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This code 4 event carries only the prayer, without the view.
                EventBus.getDefault().post(new MessageEvent(4, prayer));
            }
        });

        highlightedIcon = itemView.findViewById(R.id.ivHighlighted);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The steps run in order: refresh the prayer, clear its highlighted flag, write it back.
        // The icon is then hidden to match, and a code 3 event follows.
        prayer.refresh();
        prayer.setIsHighlighted(false);
        prayer.update();

        highlightedIcon.setVisibility(View.INVISIBLE);
        EventBus.getDefault().post(new MessageEvent(3, prayer));
    }

    // play the current prayer
    public View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AudioService service = AudioConnector.getService();
            if (service == null) {
                // Before the audio service connects, the tap is answered once it does.
                AudioConnector.runWhenConnected(() -> onClick(v));
                return;
            }
            // stop if same prayer is already being played
            if (service.getCurrentPrayer().equals(prayer) && service.isPlaying())
                service.stopPlayback();
            else {
                // Any other case starts playback of this row's prayer, including a different
                // prayer or the same prayer while it is not playing.
                service.play(prayer);
            }
        }
    };
}
