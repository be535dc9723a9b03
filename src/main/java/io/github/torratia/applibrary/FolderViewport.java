/*
 * Scroll container that caps its size at the width and height given at construction and shows a
 * thin rounded overlay scrollbar. Once the content has scrolled, it draws hairline dividers at the
 * visible top and bottom edges.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ScrollView;

final class FolderViewport extends ScrollView {
    private final Paint divider = new Paint();
    private final int widthLimit;
    private final int heightLimit;

    FolderViewport(Context context, int width, int height) {
        super(context);
        widthLimit = width;
        heightLimit = height;
        setVerticalScrollBarEnabled(true);
        setScrollbarFadingEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        // Scrolling shows no edge glow.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // One scrollbar unit is a density pixel, at least 1 px: the bar is two units wide, the
        // thumb radius is one unit and the divider is half a unit.
        float density = getResources().getDisplayMetrics().density;
        int scrollbar = Math.max(1, Math.round(density));
        setScrollBarSize(scrollbar * 2);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setColor(0x36FFFFFF);
        thumb.setCornerRadius(scrollbar);
        setVerticalScrollbarThumbDrawable(thumb);
        divider.setColor(0x28FFFFFF);
        divider.setStrokeWidth(scrollbar * 0.5f);
    }

    /**
     * Width is always forced to the capped size, while height is only limited to the cap, so short
     * content can make the view smaller. Example: an AT_MOST 1080 width with a 900 cap measures
     * exactly 900.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = limit(widthSpec, widthLimit);
        int height = limit(heightSpec, heightLimit);
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    private static int limit(int spec, int max) {
        // An unspecified spec gives no usable size, so the cap itself is used.
        if (View.MeasureSpec.getMode(spec) == View.MeasureSpec.UNSPECIFIED) return max;
        return Math.min(View.MeasureSpec.getSize(spec), max);
    }

    /**
     * Draws after the children so the lines sit on top. The canvas uses scrolled coordinates,
     * hence the scroll offset. The top line appears only when scrolled, the bottom one only while
     * more content lies below.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int scroll = getScrollY();
        if (scroll <= 0) return;
        float line = scroll + 0.5f;
        canvas.drawLine(0f, line, getWidth(), line, divider);
        if (canScrollVertically(1)) {
            float lower = scroll + getHeight() - 0.5f;
            canvas.drawLine(0f, lower, getWidth(), lower, divider);
        }
    }
}
