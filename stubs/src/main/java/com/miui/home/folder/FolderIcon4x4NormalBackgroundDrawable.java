/*
 * Stand-in for the launcher's large folder background: a rounded rectangle filled with its paint,
 * lighter by day and darker at night.
 */
package com.miui.home.folder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class FolderIcon4x4NormalBackgroundDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    public FolderIcon4x4NormalBackgroundDrawable(Context context) {
        boolean night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        mPaint.setColor(night ? 0x66303338 : 0x66ffffff);
        mRadius = 23 * context.getResources().getDisplayMetrics().density;
    }

    public Paint getPaint() {
        return mPaint;
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(getBounds()), mRadius, mRadius, mPaint);
    }

    @Override public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override public void setColorFilter(ColorFilter filter) {
        mPaint.setColorFilter(filter);
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
