/*
 * Holds one rubric row's views. On a tap, it looks up the item at its current adapter position and
 * posts a code 6 MessageEvent with that item's rubric.
 */
package ru.calrerel.library.adapters.rubrics;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.greenrobot.eventbus.EventBus;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.events.MessageEvent;

public class RubricViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    // view.findViewById (elements)
    TextView titleView;
    TextView countView;
    ImageView coverView;
    LinearLayout holderBackground;
    RubricAdapter adapter;

    public RubricViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        super(view);
        // The adapter must be a RubricAdapter or this cast throws.
        adapter = (RubricAdapter) flexibleAdapter;

        //view's
        titleView = view.findViewById(R.id.tvTitle);
        countView = view.findViewById(R.id.tvCount);
        coverView = view.findViewById(R.id.ivImage);
        holderBackground = view.findViewById(R.id.holder_background);

        // mutate gives this row its own drawable state, so RubricItem can set a per-rubric colour
        // without affecting rows that share the resource.
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), R.drawable.holder_corners_white).mutate();
        holderBackground.setBackgroundDrawable(drawable);

        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The position is read at tap time, so the item matches the row's current place after
        // moves.
        RubricItem rubricItem = (RubricItem) adapter.getItem(this.getAdapterPosition());
        EventBus.getDefault().post(new MessageEvent(6, rubricItem.getRubric()));
    }
}
