/*
 * Holds the title and picture views of a library header row, looked up once when the holder is
 * built, and passes the sticky-header flag on to FlexibleViewHolder. The fields are
 * package-visible so LibraryItem can fill them directly.
 */
package ru.calrerel.library.search.results;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import ru.calrerel.allinone.preaching.R;

public class LibraryViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
    TextView titleView;
    ImageView pictureView;

    public LibraryViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        this.titleView = itemView.findViewById(R.id.library_title);
        this.pictureView = itemView.findViewById(R.id.library_picture);
    }
}
