/*
 * A library row in the name search results, placed under a NamesSearchHeader section. Its prayer
 * count is read from the database once, when the item is built, and binding uses that stored
 * number to pick the plural form of the count label. Binding also highlights the query in the
 * title, gives the holder the library for clicks, and loads the cover through Glide into the row's
 * image. Equality depends only on the library id.
 */
package ru.calrerel.library.search.names;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Prayer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.events.IntegerKey;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.utils.AppConfig;
import ru.calrerel.library.utils.ThemeUtils;

public class LibrarySearchItem extends AbstractFlexibleItem<LibrarySearchViewHolder> implements ISectionable<LibrarySearchViewHolder, NamesSearchHeader> {

    private String query;
    private Library library;
    /**
     * This is a snapshot taken when the item is built; rebinding does not count again.
     */
    private long prayerCount;
    private Context context;
    private NamesSearchHeader header;

    public LibrarySearchItem(Library library, NamesSearchHeader header, String query) {
        super();
        this.library = library;
        // Counts the prayers whose LIBRARY_ID equals this library's id, so building the item runs
        // a database query and needs a library with a non-null id.
        prayerCount = DaoUtils.countRaw(Prayer.class, "WHERE LIBRARY_ID = ?", library.getId().toString());
        this.header = header;
        this.query = query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two rows are equal when they show the same library.
        if (o instanceof LibrarySearchItem) {
            LibrarySearchItem inItem = (LibrarySearchItem) o;
            return library.getId().equals(inItem.getLibrary().getId());
        }
        return false;
    }

    public long getPrayerCount() {
        return prayerCount;
    }

    public Library getLibrary() {
        return library;
    }

    @Override
    public NamesSearchHeader getHeader() {
        return header;
    }

    @Override
    public LibrarySearchViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new LibrarySearchViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, LibrarySearchViewHolder holder, int position, List payloads) {

        FragmentAdapter fragmentAdapter = (FragmentAdapter) adapter;
        // The adapter must be a FragmentAdapter; the activity found here supplies the string and
        // the theme drawable further down.
        context = fragmentAdapter.getFragment().getActivity();

        library.refresh();

        // This plain title is replaced by the highlighted one further down.
        holder.titleView.setText(getLibrary().getTitle());

        long prayerCount = getPrayerCount();
        // The last digit is checked: 21 picks form 1 and 3 picks form 2, while 11 to 14 and 0 or 5
        // to 9 pick form 3.
        long last = prayerCount % 100 / 10 == 1 ? 0 : prayerCount % 10;
        // Plural form of the count label is chosen by the last digit
        int countLabelId;
        if (last == 1) countLabelId = R.string.library_prayers_count1;
        else if (last > 1 && last < 5) countLabelId = R.string.library_prayers_count2;
        else countLabelId = R.string.library_prayers_count3;
        Spannable s = Spannable.Factory.getInstance().newSpannable(library.getTitle());
        String query = this.query.trim().toLowerCase();
        // Get the start index of the match
        int pos = library.getTitle().trim().toLowerCase().indexOf(query);
        // If there is a match
        if (pos > -1) {
            // Change the text color of the matching string
            s.setSpan(new ForegroundColorSpan(Color.BLACK), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Change the background color of the matching string
            s.setSpan(new BackgroundColorSpan(Color.rgb(255, 227, 56)), pos, pos + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.titleView.setText(s);
        // The label resource acts as the format pattern and gets the count as its only argument.
        holder.countView.setText(String.format(context.getString(countLabelId), prayerCount));
        holder.countView.invalidate();
        // The holder's click listener posts this library.
        holder.library = library;

        // The library id goes into the address template, and AppConfig.serverUrl builds the final
        // address from the result.
        String coverUrl = AppConfig.serverUrl(String.format("https://covers.example/api/v2/picture.php?level=2&id=%s", getLibrary().getId()));

        RequestBuilder<Drawable> coverRequest = Glide
                .with(fragmentAdapter.getFragment())
                .load(coverUrl);
        // A Glide signature forms part of the cache key, so a new cover version loads a fresh
        // image and does not reuse the cached one.
        coverRequest.signature(new IntegerKey(library.getCoverVersion()));
        coverRequest.centerCrop();
        // While the cover loads, the image shows the theme's colorPrimary drawable.
        coverRequest.placeholder(ThemeUtils.getThemeDrawable(context, R.attr.colorPrimary));
        coverRequest.into(holder.coverView);

    }

    @Override
    public void setHeader(NamesSearchHeader header) {
        // Lets the adapter move the item to a different section.
        this.header = header;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.names_search_library_item;
    }
}
