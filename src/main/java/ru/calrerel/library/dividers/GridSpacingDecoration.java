/*
 * Gives grid cells even gaps: the column, taken as layout position modulo spanCount, sets each
 * cell's share of spacing on the left and right, so that inner and outer gaps are all spacing
 * pixels wide, with spacing above the first row and below every row.
 */
package ru.calrerel.library.dividers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;

    public GridSpacingDecoration(Context context, int spanCount, int spacingId) {
        this.spanCount = spanCount;
        spacing = context.getResources().getDimensionPixelSize(spacingId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        int column = position % spanCount;
        // With spanCount 3 and spacing 30, the three columns get left/right of 30/10, 20/20 and
        // 10/30, so each inner gap is 10+20 or 20+10 = 30.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
