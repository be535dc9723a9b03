/*
 * Overlay that animates folder icons between their mini positions and their full positions in the
 * open folder. gather records start and end rectangles relative to the folder and hides the real
 * views. begin starts or reverses a run from wherever each icon currently is, render stores the
 * progress, and onDraw paints each target drawable between its rectangles. When NativeFolderMotion
 * is available, each icon gets a 1x1 child view whose translationX divided by 1024 carries that
 * icon's progress. releaseTargets restores alpha and clears everything.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

final class FolderMotion extends FrameLayout {
    private static final class Icon {
        final ImageView target;
        final RectF start;
        final RectF end;
        final int index;
        ImageView source;
        View node;
        /**
         * active means nativeMotion is driving node, so progress is read from node's translationX
         * instead of the curve.
         */
        boolean active;

        Icon(ImageView target, RectF start, RectF end, int index) {
            this.target = target;
            this.start = start;
            this.end = end;
            this.index = index;
        }
    }

    private final ArrayList<Icon> moving = new ArrayList<>();
    private final NativeFolderMotion nativeMotion;
    private final Rect visible = new Rect();
    private final int[] location = new int[2];
    /**
     * Progress and eased movement at the last direction change; the curve eases from fromMovement
     * toward the current end, starting at fromTime.
     */
    private float fromTime;
    private float fromMovement;
    private float time;
    private boolean opening = true;

    FolderMotion(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        setClickable(true);
        nativeMotion = NativeFolderMotion.create(context);
    }

    void gather(View folder, ImageView[] mini, List<ImageView> destination) {
        releaseTargets();
        int[] origin = new int[2];
        folder.getLocationOnScreen(origin);
        // Pairs mini and destination by index, up to the shorter of the two.
        for (int i = 0; i < Math.min(mini.length, destination.size()); i++) {
            ImageView start = mini[i];
            ImageView end = destination.get(i);
            RectF from = bounds(start, origin);
            RectF to = bounds(end, origin);
            // Icons that are not fully visible, or that lack a drawable, are skipped and keep
            // their alpha.
            if (from == null || to == null || end.getDrawable() == null) continue;
            Icon icon = new Icon(end, from, to, i);
            icon.source = start;
            if (nativeMotion != null) {
                icon.node = new View(getContext());
                icon.node.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                addView(icon.node, new LayoutParams(1, 1));
            }
            moving.add(icon);
            start.setAlpha(0f);
            end.setAlpha(0f);
        }
    }

    private RectF bounds(ImageView view, int[] origin) {
        // A view counts only if at least 96% of its width and its height is visible on screen;
        // otherwise null is returned.
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0
                || !view.getGlobalVisibleRect(visible)
                || visible.width() < view.getWidth() * 0.96f
                || visible.height() < view.getHeight() * 0.96f) return null;
        view.getLocationOnScreen(location);
        float x = location[0] - origin[0];
        float y = location[1] - origin[1];
        return new RectF(x, y, x + view.getWidth(), y + view.getHeight());
    }

    void begin(boolean next, float progress) {
        // Capture the rendered progress before switching direction.
        float movement = movement(progress, opening);
        for (Icon icon : moving) {
            // Active icons resume from their own node value and the rest from the shared curve, so
            // reversing mid-flight does not jump.
            float value = icon.active
                    ? icon.node.getTranslationX() / NativeFolderMotion.UNIT : movement;
            if (icon.node != null) {
                if (icon.active) nativeMotion.clean(icon.node);
                // Seeds the node with the current progress times 1024 before animate takes over;
                // if animate returns false, the icon falls back to the curve.
                icon.node.setTranslationX(value * NativeFolderMotion.UNIT);
                icon.active = nativeMotion.animate(icon.node, icon.index, next);
            }
        }
        fromTime = progress;
        fromMovement = movement;
        opening = next;
    }

    private float movement(float value, boolean toward) {
        float end = toward ? 1f : 0f;
        // Eases from fromMovement toward end over the remaining span. With fromTime 0.2,
        // fromMovement 0.3, opening, and value 0.6, local is 0.5, fallback(0.5) is about 0.91, and
        // the result is about 0.94. A zero span returns the stored movement instead of dividing by
        // zero.
        if (value == end) return end;
        if (fromTime == end) return fromMovement;
        float local = (value - fromTime) / (end - fromTime);
        return FolderMotionMath.mix(fromMovement, end, FolderMotionMath.fallback(local));
    }

    void render(float progress) {
        time = progress;
        // Only stores progress; the drawing happens in onDraw on the next animation frame.
        postInvalidateOnAnimation();
    }

    void releaseTargets() {
        for (Icon icon : moving) {
            icon.target.setAlpha(1f);
            icon.source.setAlpha(1f);
            if (icon.node != null) {
                nativeMotion.clean(icon.node);
                removeView(icon.node);
            }
        }
        moving.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Icon icon : moving) {
            RectF a = icon.start;
            RectF b = icon.end;
            float progress = FolderMotionMath.unit(icon.active
                    ? icon.node.getTranslationX() / NativeFolderMotion.UNIT
                    : movement(time, opening));
            int state = canvas.save();
            canvas.translate(FolderMotionMath.mix(a.left, b.left, progress),
                    FolderMotionMath.mix(a.top, b.top, progress));
            // Scales relative to the end size, because the target's image matrix, applied next,
            // already fits the drawable to that size.
            canvas.scale(FolderMotionMath.mix(a.width(), b.width(), progress) / b.width(),
                    FolderMotionMath.mix(a.height(), b.height(), progress) / b.height());
            canvas.concat(icon.target.getImageMatrix());
            icon.target.getDrawable().draw(canvas);
            canvas.restoreToCount(state);
        }
    }
}
