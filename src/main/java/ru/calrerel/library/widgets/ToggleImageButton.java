/*
 * An ImageButton that flips a checked flag on each tap and shows one of two drawables, the on and
 * off images read from XML. A tap is a down followed by an up that moves no more than 5 pixels on
 * each axis. The flip happens before the event reaches ImageButton's own handling, so click
 * listeners see the new state.
 */
package ru.calrerel.library.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import ru.calrerel.library.R;

public class ToggleImageButton extends ImageButton {

    /**
     * Resource ids from the imageOn and imageOff attributes. They are 0 when an attribute is
     * absent or a constructor without attributes is used.
     */
    private int checkedImageRes, uncheckedImageRes;
    /**
     * Unchecked until the XML constructor or setChecked sets it.
     */
    private Boolean checked = false;

    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    /**
     * Shows the drawable that matches checked; call it again after changing the state.
     */
    public void updateImage() {
        if (checked) {
            setImageResource(checkedImageRes);
        } else {
            setImageResource(uncheckedImageRes);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public ToggleImageButton(Context context) {
        super(context);
    }

    /**
     * Position of the last ACTION_DOWN, compared against the matching ACTION_UP.
     */
    private float downX, downY;

    /**
     * Example: down at (10, 10) and up at (14, 16) give deltas of 4 and 6; 6 exceeds 5, so this is
     * not a tap. A delta of exactly 5 on both axes still counts.
     */
    private boolean isTapWithinSlop(float downX, float upX, float downY, float upY) {
        float deltaX = Math.abs(downX - upX), deltaY = Math.abs(downY - upY);
        if (deltaX > 5 || deltaY > 5) {
            return false;
        } return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // getAction is not masked, so only single-pointer down and up match; every other action,
        // cancel included, goes straight to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP :

                float upX = event.getX();
                float upY = event.getY();

                if (isTapWithinSlop(downX, upX, downY, upY)) {
                    setChecked(!checked);
                }
                break;
        }
        // Always delegates, so the pressed state and click handling still work.
        return super.onTouchEvent(event);
    }

    public void setChecked(boolean isChecked) {
        checked = isChecked;
        updateImage();
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        GestureDetector gestureDetector = new GestureDetector(context, new SingleTapListener());

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleImageButton, 0, 0);

        try {
            uncheckedImageRes = typedArray.getResourceId(R.styleable.ToggleImageButton_imageOff, 0);
            checkedImageRes = typedArray.getResourceId(R.styleable.ToggleImageButton_imageOn, 0);
            checked = typedArray.getBoolean(R.styleable.ToggleImageButton_checked, false);
        } finally {
            typedArray.recycle();
        }



        // Shows the initial image for the checked value read from XML.
        updateImage();

    }

    public ToggleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
