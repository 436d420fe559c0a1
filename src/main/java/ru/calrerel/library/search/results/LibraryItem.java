/*
 * Section header for one library's search results. Binding sets the library title and loads a
 * picture with Glide, using a URL built from the library id and passed through
 * AppConfig.serverUrl, with a colorPrimary placeholder shown until it arrives. The remaining count
 * is only carried here; MoreResultsItem reads it to label its row.
 */
package ru.calrerel.library.search.results;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.utils.AppConfig;

/**
 * Section header for one library's results; two headers are equal when their Library objects are
 * equal, whatever the remaining count.
 */
public class LibraryItem extends AbstractHeaderItem<LibraryViewHolder> {
    private Library library;
    /**
     * Number of this library's results not yet shown; MoreResultsItem unboxes it when binding.
     */
    private Integer remainingCount;

    public LibraryItem(Library library, Integer remainingCount) {
        this.library = library;
        this.remainingCount = remainingCount;
    }

    @Override
    public boolean equals(Object inObject) {
        if (this == inObject) {
            return true;
        } else if (inObject instanceof LibraryItem) {
            LibraryItem inItem = (LibraryItem) inObject;
            return library.equals(inItem.getLibrary());
        }

        return false;
    }

    public Library getLibrary() {
        return library;
    }

    public Integer getRemainingCount() {
        return remainingCount;
    }

    @Override
    public LibraryViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The true flag marks the holder as a sticky header for FlexibleAdapter, so the header can
        // stay pinned while its section scrolls.
        return new LibraryViewHolder(view, adapter, true);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, LibraryViewHolder holder, int position, List payloads) {
        // The cast requires the adapter to be a FragmentAdapter. The fragment gives Glide its
        // lifecycle and the activity gives the placeholder colour.
        FragmentAdapter fragmentAdapter = (FragmentAdapter) adapter;
        FragmentActivity activity = fragmentAdapter.getFragment().getActivity();

        holder.titleView.setText(library.getTitle());
        // The library id is put in place of %s before the URL goes through AppConfig.serverUrl;
        // for id 7 the query ends in "level=2&id=7".
        String pictureUrl = AppConfig.serverUrl(String.format("https://pictures.example/api/v2/picture.php?level=2&id=%s", library.getId()));
        RequestBuilder<Drawable> request = Glide.with(fragmentAdapter.getFragment()).load(pictureUrl);

        // Crop and placeholder options are set before into, which starts the load into the picture
        // view.
        request.centerCrop();
        request.placeholder(new ColorDrawable(ContextCompat.getColor(activity, R.color.colorPrimary)));

        request.into(holder.pictureView);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.global_search_section_header;
    }
}
