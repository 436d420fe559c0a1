/*
 * An AppCompatButton that switches its text between a default color and a pressed color on each
 * drawable state change, reporting the change to an optional DrawableStateListener first. The
 * colors come from XML attributes or from color resource ids passed to the setters.
 */
package ru.calrerel.library.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import ru.calrerel.library.R;

public class ThinButton extends AppCompatButton {

    /**
     * Set by the XML constructor or the setters; otherwise both are 0, which is fully transparent.
     */
    private int pressedTextColor, defaultTextColor;

    private void updateTextColor(boolean isPressed) {
        if (isPressed) {
            setTextColor(pressedTextColor);
        } else {
            setTextColor(defaultTextColor);
        }
    }

    private DrawableStateListener drawableStateListener;

    public ThinButton(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {

        if (drawableStateListener != null) {
            drawableStateListener.onDrawableStateChanged(this);
        }

        updateTextColor(isPressed());

        super.drawableStateChanged();
    }

    public void setOnChangeDrawableState(DrawableStateListener listener) {
        drawableStateListener = listener;
    }

    /**
     * Takes a color resource id, not a color value, and resolves it now. The text keeps its old
     * color until the next state change.
     */
    public void setTextDefaultColor(int textDefaultColor) {
        this.defaultTextColor = ContextCompat.getColor(getContext(), textDefaultColor);
    }

    public void setTextPressedColor(int textPressedColor) {
        this.pressedTextColor = ContextCompat.getColor(getContext(), textPressedColor);
    }

    public ThinButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reuses the SubscribeClickableLayout styleable, so this button takes the same
        // normalTextColor and pressedTextColor attributes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SubscribeClickableLayout, 0, 0);

        try {
            defaultTextColor = typedArray.getColor(R.styleable.SubscribeClickableLayout_normalTextColor, 0);
            pressedTextColor = typedArray.getColor(R.styleable.SubscribeClickableLayout_pressedTextColor, 0);



        }
        finally {
            typedArray.recycle();
        }


    }

    public ThinButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
