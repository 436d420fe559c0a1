/*
 * A RelativeLayout that switches its direct TextView children between two colors read from XML as
 * its pressed state changes. Each drawable state change is first reported to an optional
 * ViewStateListener.
 */
package ru.calrerel.library.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.calrerel.library.R;

public class SubscribeClickableLayout extends RelativeLayout {

    /**
     * Read from the normalTextColor and pressedTextColor attributes. They are 0, which is fully
     * transparent, when an attribute is absent or a constructor without attributes is used.
     */
    private int pressedTextColor, unpressedTextColor;

    private ViewStateListener drawableStateListener;

    public interface ViewStateListener {
        void onViewStateChanged(View view);
    }

    public SubscribeClickableLayout(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {

        if (drawableStateListener != null) {
            drawableStateListener.onViewStateChanged(this);
        }

        // Only direct children are recolored; TextViews nested inside child groups keep their
        // color.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) {
                if (isPressed()) {
                    ((TextView) child).setTextColor(pressedTextColor);
                } else {
                    ((TextView) child).setTextColor(unpressedTextColor);
                }
            }
        }
        super.drawableStateChanged();
    }

    public void setOnChangeDrawableState(ViewStateListener listener) {
        drawableStateListener = listener;
    }

    public SubscribeClickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SubscribeClickableLayout, 0, 0);

        try {
             unpressedTextColor = typedArray.getColor(R.styleable.SubscribeClickableLayout_normalTextColor, 0);
             pressedTextColor = typedArray.getColor(R.styleable.SubscribeClickableLayout_pressedTextColor, 0);
        }
        finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            typedArray.recycle();
        }


    }

    public SubscribeClickableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
