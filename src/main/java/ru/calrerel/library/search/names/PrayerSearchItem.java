/*
 * A prayer row in the name search results, placed under a NamesSearchHeader section. Binding keeps
 * the holder and links it to this prayer, colours the title by the prayer's text size, highlights
 * the query, shows the library title and asks the audio service for the current status.
 * updatePlaybackState turns a status tag into the icon or spinner, and can be called again later
 * to refresh a row that is still on screen.
 */
package ru.calrerel.library.search.names;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.TaggedValue;

public class PrayerSearchItem extends AbstractFlexibleItem<PrayerSearchViewHolder> implements ISectionable<PrayerSearchViewHolder, NamesSearchHeader> {

    private String query;
    private NamesSearchHeader header;
    private Prayer prayer;
    private FragmentAdapter parentAdapter;
    private Context context;
    /**
     * The last holder this item was bound to; holders are recycled, so it can show another prayer
     * by now.
     */
    private PrayerSearchViewHolder holder;

    public PrayerSearchItem(Prayer prayer, NamesSearchHeader header, String query) {
        super();
        this.header = header;
        this.prayer = prayer;
        this.query = query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof PrayerSearchItem) {
            PrayerSearchItem inItem = (PrayerSearchItem) o;
            // Two items for the same prayer differ if the download flag or the title has changed,
            // not only the id.
            return !(!prayer.getId().equals(inItem.getPrayer().getId())
                    || !prayer.getIsDownloaded().equals(inItem.getPrayer().getIsDownloaded())
                    || !prayer.getTitle().equals(inItem.getPrayer().getTitle()));
        }
        return false;
    }

    public Prayer getPrayer() {
        return prayer;
    }

    @Override
    public NamesSearchHeader getHeader() {
        return header;
    }

    @Override
    public PrayerSearchViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PrayerSearchViewHolder(view, adapter);
    }

    /**
     * Runs at the end of each bind and can be called later with a new status for the same prayer.
     */
    public void updatePlaybackState(TaggedValue data) {

        // Before the first bind there is no holder, and a holder rebound to another prayer is no
        // longer this row, so updates are dropped.
        if (holder == null || holder.prayer != prayer) {
            return;
        }

        // By default the icon shows and the spinner hides; case 8 swaps them, and a tag not listed
        // keeps the icon visible with its last image.
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        // Status codes reported by the audio service
        switch (data.getTag()) {
            // Tag 3 shows pause, 0 and 1 show no-audio, 2 and 9 show play, and 8 shows the
            // spinner.
            case 3:
                holder.statusIcon.setImageResource(R.mipmap.prayer_pause_dark);
                break;
            case 0:
                holder.statusIcon.setImageResource(R.mipmap.prayer_no_audio_dark);
                break;
            case 1:
                holder.statusIcon.setImageResource(R.mipmap.prayer_no_audio_dark);
                break;
            case 2:
                holder.statusIcon.setImageResource(R.mipmap.prayer_play_dark);
                break;
            case 9:
                holder.statusIcon.setImageResource(R.mipmap.prayer_play_dark);
                break;
            case 8:
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PrayerSearchViewHolder holder, int position, List payloads) {
        // The holder is stored first so that updatePlaybackState at the end of this method finds
        // it.
        this.holder = holder;
        parentAdapter = (FragmentAdapter) adapter;
        context = parentAdapter.getFragment().getActivity();
        // This link makes the identity check in updatePlaybackState pass, and tells the click
        // handlers which prayer to act on.
        holder.prayer = prayer;

        // A text size of 0 gives a dark grey title; any other value gives white.
        if (prayer.getTextSize() == 0) {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
        } else
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.white));


        Spannable s = Spannable.Factory.getInstance().newSpannable(prayer.getTitle());
        String query = this.query.trim().toLowerCase();
        // Get the start index of the match
        int pos = prayer.getTitle().trim().toLowerCase().indexOf(query);
        // If there is a match
        if (pos > -1) {
            // Change the text color of the matching string
            s.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Change the background color of the matching string
            s.setSpan(new BackgroundColorSpan(Color.rgb(255, 227, 56)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.titleView.setText(s);
        holder.libraryTitleView.setText(prayer.getLibrary().getTitle());
        // The status comes from AudioConnector.getService(), so the icon is set again on every
        // bind.
        updatePlaybackState(AudioConnector.getService().getPlaybackStatus(prayer));

    }


    @Override
    public void setHeader(NamesSearchHeader header) {
        this.header = header;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.names_search_prayer_item;
    }

}
