/*
 * Draws a filled pie-style progress indicator: a full background disc with a wedge in the progress
 * color over it, whose angle follows the drawable level. onBoundsChange caches the rectangle that
 * draw uses, and onLevelChange turns the level into the sweep angle, so draw relies on bounds
 * having been set first.
 */
package ru.calrerel.library.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CircleProgressDrawable extends Drawable {

    Paint paint;
    /**
     * Float copy of the drawable bounds, shrunk by half the stroke width; null until the first
     * onBoundsChange.
     */
    RectF bounds;
    float sweepLevel;
    int progressColor;
    int backgroundColor = Color.rgb(190,190,190);

    public CircleProgressDrawable() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Rotates by -90 so arcs start at twelve o'clock instead of three o'clock, and back after.
        int saveCount = canvas.save();
        canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // Passing useCenter as true closes each arc through the center, so both calls paint solid
        // wedges rather than outlines.
        canvas.drawArc(bounds, 0, 360, true, paint);
        paint.setColor(progressColor);
        canvas.drawArc(bounds, 0, sweepLevel, true, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        this.bounds = new RectF(bounds);
        // With the paint's default stroke width of 0 this is (int) 0.5 = 0, so no inset; a width
        // of 5 would give (int) 3.0 = 3 pixels on every side.
        int inset = (int) (paint.getStrokeWidth() / 2f + 0.5f);
        this.bounds.inset(inset, inset);
    }

    @Override
    protected boolean onLevelChange(int level) {
        float oldLevel = sweepLevel;
        // The level is read as a percentage of a full turn, e.g. level 25 gives 360 * 25 / 100 =
        // 90 degrees; returning true only on a change tells the framework a redraw is needed.
        sweepLevel = 0 + 360f * level / 100f;
        return (sweepLevel != oldLevel);
    }
}
