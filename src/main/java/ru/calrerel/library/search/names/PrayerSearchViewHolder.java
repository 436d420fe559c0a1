/*
 * Row holder for prayer search results: the row and the status icon each have their own click
 * action. Tapping the row reloads the prayer, clears its highlighted flag, saves it, and posts a
 * MessageEvent with code 30. Tapping the icon stops the prayer if it is already playing and plays
 * it otherwise, and waits for the audio service to connect if it has not yet.
 */
package ru.calrerel.library.search.names;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.events.MessageEvent;

public class PrayerSearchViewHolder extends FlexibleViewHolder {

    TextView titleView;
    ImageButton statusIcon;
    ProgressBar progressBar;
    Prayer prayer;
    TextView libraryTitleView;

    public PrayerSearchViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter, true);
        titleView = view.findViewById(R.id.title);
        statusIcon = view.findViewById(R.id.status_icon);
        // Field initializers run before the constructor body, so playClickListener is already
        // assigned here.
        statusIcon.setOnClickListener(playClickListener );
        progressBar = view.findViewById(R.id.indeterminator);
        libraryTitleView = view.findViewById(R.id.library_title);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The prayer is reloaded before the flag changes, so update saves the latest stored values
        // with only the highlight cleared.
        prayer.refresh();
        prayer.setIsHighlighted(false);
        prayer.update();
        EventBus.getDefault().post(new MessageEvent(30, prayer));
    }

    /**
     * Reads prayer when it runs, so it acts on whatever prayer the holder was last bound to.
     */
    public View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            AudioService service = AudioConnector.getService();
            if (service == null) {
                // Before the audio service connects, the tap is answered once it does.
                AudioConnector.runWhenConnected(() -> onClick(v));
                return;
            }
            // A second tap on the prayer that is playing stops it; a tap on any other prayer, or
            // on a paused one, plays it.
            if (service.getCurrentPrayer().equals(prayer) && service.isPlaying()) {
                service.stopPlayback();
            } else {
                service.play(prayer);
            }
        }
    };
}
