/*
 * Callback that ThinButton invokes with itself on each drawable state change.
 */
package ru.calrerel.library.widgets;

import android.view.View;

public interface DrawableStateListener {
    void onDrawableStateChanged(View view);
}
