/*
 * Represents one rubric as a list item. It counts the rubric's libraries once, at construction. On
 * bind it fills a RubricViewHolder with the title, a pluralised count, the rubric's colours and a
 * cover image loaded with Glide. Equality is by rubric id, so two items wrapping different Rubric
 * objects with the same id compare equal. The adapter given to bindViewHolder must be a
 * FragmentAdapter, whose fragment supplies both the context and the Glide lifecycle.
 */
package ru.calrerel.library.adapters.rubrics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.util.List;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.Rubric;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.adapters.FragmentAdapter;
import ru.calrerel.library.events.IntegerKey;
import ru.calrerel.library.repository.DaoUtils;
import ru.calrerel.library.utils.AppConfig;

// Display RecyclerView item views (Rubrics)
public class RubricItem extends AbstractFlexibleItem<RubricViewHolder>{

    private Rubric rubric;
    private long libraryCount;

    public RubricItem(Rubric model) {
        this.rubric = model;
        // The count is fixed here, so libraries added later show only once a new item is made. The
        // rubric id must be non-null, since toString is called on it.
        this.libraryCount = DaoUtils.countRaw(Library.class, "WHERE rubric_id = ?", model.getId().toString());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RubricItem)) return false;
        // Compares rubric ids with equals, so the other item's id must be non-null.
        return ((RubricItem) o).getRubric().getId().equals(getRubric().getId());
    }

    public long getLibraryCount() {
        return libraryCount;
    }

    public Rubric getRubric() {
        return rubric;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.rubric_item;
    }

    @Override
    public RubricViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new RubricViewHolder(view, adapter);
    }

    private int dpToPx(Context context, float dp) {
        // The cast truncates toward zero: 5 dp at density 2.625 gives 13.125, so 13 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Bind item views here
     * @param adapter
     * @param holder
     * @param position
     * @param payloads
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RubricViewHolder holder, int position, List payloads) {
        // Give me my fragment and context
        FragmentAdapter fragmentAdapter = (FragmentAdapter) adapter;
        Context context = fragmentAdapter.getFragment().getActivity();

        // Set title, libraries count
        holder.titleView.setText(getRubric().getTitle());
        // Choose the plural form by the last digit: 1, 21 take form 1; 2–4, 22 take form 2; 0, 5–9
        // and 11–14 take form 3.
        long remainder = getLibraryCount() % 100 / 10 == 1 ? 0 : getLibraryCount() % 10;
        // res starts at form 3 and is replaced only for remainders 1 to 4. For 112, 112 % 100 / 10
        // is 1, so the remainder is 0 and form 3 applies. For 23, the tens digit is 2 and the
        // remainder 3, so form 2 applies.
        int res = R.string.rubric_libraries_count3;
        if (remainder == 1)
            res = R.string.rubric_libraries_count1;
        else if (remainder > 1 && remainder < 5)
            res = R.string.rubric_libraries_count2;

        // The chosen string is a format pattern whose slot receives the count as a long.
        holder.countView.setText(String.format(context.getString(res), getLibraryCount()));

        // Set colors of holderBackground and texts
        GradientDrawable gradientDrawable = (GradientDrawable) holder.holderBackground.getBackground();
        // The background is the mutated drawable set up in RubricViewHolder, so recolouring one
        // row does not tint other rows.
        gradientDrawable.setColor(getRubric().getBackgroundColor());
        holder.titleView.setTextColor(getRubric().getTextColor());
        holder.countView.setTextColor(getRubric().getSubTextColor());

        // Set cover picture for holder
        String url = AppConfig.serverUrl(String.format("https://pictures.example/api/v2/picture.php?level=1&id=%s", getRubric().getId()));
        Fragment fragment = fragmentAdapter.getFragment();
        RequestBuilder<Drawable> imgRequest = Glide.with(fragment).load(url);
        // Rounds only the top corners, by 5 dp, with a margin of 0.
        imgRequest.transform(new RoundedCornersTransformation(
                dpToPx(fragment.getActivity(), 5),
                0, 
                RoundedCornersTransformation.CornerType.TOP
        ));
        // The cover version is the cache signature, so a new version makes Glide reload the same
        // URL instead of reusing the cached image.
        imgRequest.signature(new IntegerKey(getRubric().getCoverVersion()));
        // A colour resource is shown until the image arrives.
        imgRequest.placeholder(R.color.colorHolder);
        imgRequest.into(holder.coverView);
    }

}
