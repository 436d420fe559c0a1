/*
 * Connects the saved-audio switch to the listener given at creation, while SavedAudioItem sets the
 * switch's checked state when it binds.
 */
package ru.calrerel.library.navigation;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import ru.calrerel.allinone.preaching.R;

public class SavedAudioViewHolder extends FlexibleViewHolder {

    SwitchCompat switcher;

    public SavedAudioViewHolder(View view, FlexibleAdapter adapter, SavedAudioItem.OnCheckedChangeListener listener) {
        super(view, adapter);
        switcher = view.findViewById(R.id.switcher_saved_audio);
        // A click listener rather than a checked-change listener, so only user taps are reported,
        // not setChecked calls made during binding. CompoundButton toggles before it dispatches
        // the click, so isChecked already holds the new state here.
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCheckedChanged(switcher.isChecked());
                }
            }
        });
    }
}
