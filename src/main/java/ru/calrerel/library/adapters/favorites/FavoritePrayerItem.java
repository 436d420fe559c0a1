/*
 * One favorites row for a saved track. It shows the prayer title, its library title and the saved
 * audio position, and sets its icon by whether this track is the audio service's current track.
 * Binding stores the view holder and the owning FragmentAdapter on the item, so later playback
 * events can redraw the row without a new bind. Of the events FavoriteAdapter forwards here, only
 * a status tag of 13 redraws the row.
 */
package ru.calrerel.library.adapters.favorites;

import android.app.Activity;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Track;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.audio.TaggedValue;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.events.Formatters;

public class FavoritePrayerItem extends AbstractFlexibleItem<FavoritePrayerViewHolder> implements
        PrayerDownloader.PrayerListener, AudioService.PlaybackListener {

    private Track track;
    private FragmentAdapter adapter;
    private FavoritePrayerViewHolder viewHolder;

    public FavoritePrayerItem(Track track) {
        this.track = track;
    }

    /**
     * Two rows are equal only when both the track id and the saved audio position match, so the
     * same track saved at two positions gives two distinct rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof FavoritePrayerItem) {
            FavoritePrayerItem favoritePrayerItem = (FavoritePrayerItem)o;

            return track.getId().equals(favoritePrayerItem.track.getId()) &&
                    track.getAudioPosition().equals(favoritePrayerItem.track.getAudioPosition());

        }

        return false;
    }

    public Track  getTrack() {
        return track;
    }


    /**
     * Waits until the audio service is connected, then compares the service's current track id
     * with this row's track id. A match gives the track_on icon; anything else, including no
     * current track, gives track_off. It draws into the view holder stored by the last bind, so it
     * must not run before bindViewHolder.
     */
    public void updateTrackIcon() {

        AudioConnector.runWhenConnected(new AudioConnector.PendingAction() {
            @Override
            public void run() {
                AudioService service = AudioConnector.getService();

                Track currentTrack = service.getCurrentTrack();

                if (currentTrack != null && currentTrack.getId().equals(track.getId())) {
                    viewHolder.iconView.setImageResource(R.mipmap.track_on);
                }
                else {
                    viewHolder.iconView.setImageResource(R.mipmap.track_off);
                }
            }
        });
    }


    @Override
    public int getLayoutRes() {
        return R.layout.favorite_prayer_item;
    }

    @Override
    public void onPrayerStarted(Prayer prayer) {
        if (viewHolder == null) {
            return ;
        }


    }

    @Override
    public void onPrayerFailed(Prayer prayer, int code, String error) {

    }

    @Override
    public void onPrayerProgress(Prayer prayer, long size, long downloaded, int percent) {

    }

    @Override
    public void onPrayerUpdated(Prayer prayer) {

    }

    @Override
    public void onPrayerDownloaded(Prayer prayer) {

    }

    @Override
    public FavoritePrayerViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new FavoritePrayerViewHolder(view, adapter);
    }

    /**
     * Each bind overwrites the stored holder and adapter. After recycling, later icon updates
     * therefore go to whichever holder this item last bound. The adapter must be a FragmentAdapter
     * or the cast fails.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, FavoritePrayerViewHolder holder, int position, List payloads) {

        this.viewHolder = holder;
        this.adapter = (FragmentAdapter)adapter;

        Activity act = this.adapter.getFragment().getActivity();

        holder.track = track;
        holder.titleView.setText(track.getPrayer().getTitle());
        holder.libraryTitleView.setText(track.getPrayer().getLibrary().getTitle());

        // The saved audio position is a Double and is cut to whole seconds before formatting, so
        // 125.9 becomes 125.
        viewHolder.trackTimeView.setText(Formatters.formatHoursMinutesSeconds((int) track.getAudioPosition().doubleValue()));


        refreshState();
        updateTrackIcon();
    }

    /**
     * Reacts only to tag 13 by repainting the icon; every other tag is ignored.
     */
    @Override
    public void onStatusChanged(Prayer prayer, TaggedValue event) {
        switch (event.getTag())
        {
            case 13:
                updateTrackIcon();
                break;
        }

    }

    private void refreshState() {

    }

}
