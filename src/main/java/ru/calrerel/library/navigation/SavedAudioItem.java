/*
 * A navigation row with a switch for the "show only saved audio" setting. The checked state is
 * read from AppPreferences on every bind, and user taps are reported through the item's
 * OnCheckedChangeListener; the item itself does not write the preference.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.wrappers.AppPreferences;

public class SavedAudioItem extends AbstractFlexibleItem<SavedAudioViewHolder>{

    /**
     * Handed to the holder only when the holder is created, so setListener must be called before
     * that; a later call does not reach a holder that already exists.
     */
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Identity equality: unlike the other navigation items, two SavedAudioItem instances are never
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.only_saved_audio_item;
    }

    @Override
    public SavedAudioViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new SavedAudioViewHolder(
                view, adapter, this.listener);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SavedAudioViewHolder holder, int position, List payloads) {
        // Reading the preference on each bind keeps a recycled or rebound switch in line with the
        // stored value.
        holder.switcher.setChecked(AppPreferences.isShowOnlySavedAudio());
    }
}
