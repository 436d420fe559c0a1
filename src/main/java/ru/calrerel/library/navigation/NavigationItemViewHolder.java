/*
 * A view holder for NavigationItem rows. It extends the plain RecyclerView.ViewHolder rather than
 * FlexibleViewHolder and handles taps itself by routing them to the listener of the item at the
 * tapped position.
 */
package ru.calrerel.library.navigation;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import ru.calrerel.allinone.preaching.R;

public class NavigationItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView title;

    ImageView icon;

    private NavigationAdapter adapter;

    public NavigationItemViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        // The cast means this holder works only inside a NavigationAdapter.
        this.adapter = (NavigationAdapter) adapter;
        title = view.findViewById(R.id.title);
        icon = view.findViewById(R.id.image);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The item is resolved by adapter position at click time, because a recycled holder may
        // now show a different item than when it was created.
        int position = getAdapterPosition();
        NavigationItem.OnItemClickListener listener = ((NavigationItem)adapter.getItem(position)).listener;
        if (listener != null) {
            listener.onItemClick((NavigationItem) adapter.getItem(getAdapterPosition()));
        }
    }
}
