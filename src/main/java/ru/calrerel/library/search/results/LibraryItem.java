package ru.calrerel.library.search.results;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import ru.brarevel.library.database.Library;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;

/**
 * Section header for one library's results; two headers are equal when their Library objects are
 * equal, whatever the section id.
 */
public class LibraryItem extends AbstractHeaderItem<LibraryViewHolder> {
    private Library library;
    private Integer sectionId;
    private LayoutInflater inflater;

    public LibraryItem(Library library, Integer sectionId) {
        this.library = library;
        this.sectionId = sectionId;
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

    public Integer getSectionId() {
        return sectionId;
    }

    @Override
    public LibraryViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The inflater is created once from the first parent's context and reused for later
        // holders.
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(parent.getContext());
        }
        return new LibraryViewHolder(this.inflater.inflate(getLayoutRes(), parent, false), adapter, true);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, LibraryViewHolder holder, int position, List payloads) {
        // The adapter must be a FragmentAdapter, or the cast throws.
        FragmentAdapter fragmentAdapter = (FragmentAdapter) adapter;
        FragmentActivity activity = fragmentAdapter.getFragment().getActivity();

        holder.titleView.setText(library.getTitle());
        // The picture URL is built from the library id, so each library shows its own image.
        String pictureUrl = String.format("https://pictures.example/api/v2/picture.php?level=2&id=%s", library.getId());
        d.a.a.d_2 request = d.a.a.h_2.a(fragmentAdapter.getFragment()).a(pictureUrl);

        request.e();
        request.a_9(ContextCompat.getColor(activity, R.color.colorPrimary));

        // The request targets the holder's image view, so a recycled header gets its picture
        // replaced.
        request.a(holder.pictureView);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.global_search_section_header;
    }
}
