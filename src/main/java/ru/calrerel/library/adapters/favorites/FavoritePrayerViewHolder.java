/*
 * View holder for a favorite prayer row; it turns taps into bus events instead of handling them
 * itself. A click posts a MessageEvent with code 49 and the bound track. A long click posts code
 * 50 with the track and the pressed view. Both are posted to the default EventBus after the base
 * handling runs. FavoritePrayerItem sets the track field on each bind, so each event carries the
 * track of the row currently shown.
 */
package ru.calrerel.library.adapters.favorites;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

import org.greenrobot.eventbus.EventBus;

import ru.brarevel.library.database.Track;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class FavoritePrayerViewHolder extends FlexibleViewHolder {

    Track track;
    TextView titleView;
    TextView libraryTitleView;
    TextView trackTimeView;
    ImageView iconView;

    public FavoritePrayerViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter, true);

        titleView = view.findViewById(R.id.title);
        libraryTitleView = view.findViewById(R.id.library_title);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        trackTimeView = view.findViewById(R.id.track_time);
        iconView = view.findViewById(R.id.ivTrackIcon);
    }


    @Override
    public void onActionStateChanged(int actionState, int isActive) {
        super.onActionStateChanged(actionState, isActive);

        Log.d("FavoritePrayerItem", "onActionStateChanged: " + actionState + "; State: " + isActive);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        EventBus.getDefault().post(new MessageEvent(49, track));
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d("FavoritePrayerItem", "OnClick");

        super.onLongClick(v);
        EventBus.getDefault().post(new MessageEvent(50, track, v));
        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }
}
