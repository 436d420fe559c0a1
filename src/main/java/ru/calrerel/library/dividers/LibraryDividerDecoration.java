/*
 * Separates library rows with thin lines: getItemOffsets leaves one dp of room above each
 * LibraryViewHolder row except the one at adapter position 0, and onDraw paints a one-pixel line
 * in the dividerLibrary color under every attached LibraryViewHolder row, inset 19dp from the left
 * padding. Views of other holder types get neither the offset nor the line.
 */
package ru.calrerel.library.dividers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.items.LibraryViewHolder;

public class LibraryDividerDecoration extends RecyclerView.ItemDecoration {

    private int dividerColor;
    private Context context;

    public LibraryDividerDecoration(Context context) {
        this.context = context;
        dividerColor = this.context.getResources().getColor(
                R.color.dividerLibrary);
    }

    /**
     * Truncates instead of rounding, so 1dp at density 1.5 gives 1 pixel and at density 0.75 gives
     * 0.
     */
    private int dpToPx(Context context, float dp) {
        DisplayMetrics r = context.getResources().getDisplayMetrics();
        return (int) (dp * r.density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // The base call resets outRect to zero, so every path below starts from no offset.
        super.getItemOffsets(outRect, view, parent, state);
        // No offset above the first item
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        RecyclerView.ViewHolder holder = parent
                .getChildViewHolder(view);
        if (holder instanceof LibraryViewHolder ) {
            outRect.top = dpToPx(context, 1);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line starts 19dp in from the left padding and runs to the right padding edge.
        left += dpToPx(context, 19);
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            RecyclerView.ViewHolder holder = parent
                    .getChildViewHolder(child);
            if (holder instanceof LibraryViewHolder ) {
                // The line sits just below the child's bottom margin, inside the room the next
                // row's top offset reserves.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top;
                Paint paint = new Paint();
                paint.setColor(dividerColor);
                // Width 1 is in pixels, not dp, so the line stays one pixel thick at any density.
                paint.setStrokeWidth(1);
                c.drawLine(left, top, right, bottom, paint);
            }
        }
    }

}
