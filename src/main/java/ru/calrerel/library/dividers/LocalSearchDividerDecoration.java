/*
 * Puts a one-dp line in the local_search_divider color between consecutive local search rows,
 * running from the left padding to the right padding edge. getItemOffsets adds one dp above every
 * view except adapter position 0, and onDraw paints a line under each attached child except the
 * last one, so no line trails the final visible row.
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

public class LocalSearchDividerDecoration extends RecyclerView.ItemDecoration {

    private int dividerColor;
    private Context context;

    public LocalSearchDividerDecoration(Context context) {
        this.context = context;
        dividerColor = this.context.getResources().getColor(
                R.color.local_search_divider);
    }

    private int dpToPx(Context context, float dp) {
        DisplayMetrics r = context.getResources().getDisplayMetrics();
        return (int) (dp * r.density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        // Applied to every view type, unlike the library decoration.
        outRect.top = dpToPx(context, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stopping at childCount - 1 skips the last attached child; with zero or one child nothing
        // is drawn.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            int top = child.getBottom() + params.bottomMargin;

            Paint paint = new Paint();
            paint.setColor(dividerColor);
            // Unlike the library decorations, the stroke here is one dp converted to pixels, so it
            // widens with screen density.
            paint.setStrokeWidth(dpToPx(context, 1));
            c.drawLine(left, top, right, top, paint);
        }
    }

}
