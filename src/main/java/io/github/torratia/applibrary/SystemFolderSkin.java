/*
 * Builds folder-tile image views whose backgrounds come from launcher classes found by reflection
 * when running inside the matching host package, and from a plain rounded GradientDrawable
 * otherwise. The constructor resolves constructors and methods once into final fields, leaving
 * each null if lookup fails, and every later reflective call checks for null and swallows
 * failures. apply registers a tile, gives it an outline, a first drawable and a layout listener;
 * applyMeasured redoes the material once the tile has a real size, and setViewportVisible and
 * refreshVisible re-run it for tiles that become visible. Every drawable is wrapped in
 * SafeDrawable, so a failing system drawable degrades to the fallback at draw time.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;

final class SystemFolderSkin {
    private final Context host;
    private final Constructor<?> constructor;
    private final Constructor<?> nativeImage;
    private final Method folderFillPaint;
    private final Method selectedGlassy;
    private final Method folderSupported;
    private final Method folderBlur;
    private final Method folderColors;
    private final Method clearNative;
    private final int radius;
    /**
     * Keys are held weakly, so tiles dropped elsewhere leave refreshVisible's set without explicit
     * removal; the Boolean value is never read.
     */
    private final WeakHashMap<ImageView, Boolean> tiles = new WeakHashMap<>();
    /**
     * Set by the first log in applyMeasured, so success or failure is logged once per instance.
     */
    private boolean reported;

    SystemFolderSkin(Context host) {
        this.host = host;
        // Reflection is attempted only inside this host package; elsewhere every handle stays null
        // and all tiles draw fallback().
        boolean nativeHome = "com.miui.home".equals(host.getPackageName());
        Constructor<?> image = null;
        Constructor<?> drawable = null;
        Method paint = null;
        Method glassy = null;
        Method supported = null;
        Method blur = null;
        Method colors = null;
        Method clear = null;
        if (nativeHome) {
            ClassLoader loader = host.getClassLoader();
            try {
                // Classes are loaded through the host's class loader without initialization; each
                // try block is independent, so a missing image class does not block the drawable
                // lookups.
                image = Class.forName(
                        "com.miui.home.folder.LauncherFolder2x2IconImageView",
                        false, loader).getConstructor(Context.class, AttributeSet.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {}
            try {
                Class<?> material = Class.forName(
                        "com.miui.home.folder.FolderIcon4x4NormalBackgroundDrawable",
                        false, loader);
                // If the constructor resolves but getPaint does not, drawable is kept with paint
                // null, and applyMeasured then takes its early plain path.
                drawable = material.getConstructor(Context.class);
                paint = material.getMethod("getPaint");
            } catch (ReflectiveOperationException | LinkageError ignored) {}
            // Each lookup depends on the previous one; whatever resolved before a failure is kept.
            try {
                Class<?> blurUtilities = Class.forName(
                        "com.miui.home.common.utils.BlurUtilities", false, loader);
                supported = blurUtilities.getMethod("isFolderBlurSupported", boolean.class);
                clear = blurUtilities.getMethod("clearAllBlur", View.class);
                Class<?> folderBlur = Class.forName(
                        "com.miui.home.common.utils.FolderBlurUtilities", false, loader);
                blur = folderBlur.getMethod("setFolderIconBlur",
                        ImageView.class, boolean.class, int.class);
                colors = folderBlur.getMethod("setBlurColorList", View.class);
                Class<?> settings = Class.forName(
                        "com.mods.center.LauncherSettingsHelper", false, loader);
                glassy = settings.getMethod("isUseGlassyBlur");
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
        selectedGlassy = glassy;
        nativeImage = image;
        this.constructor = drawable;
        folderFillPaint = paint;
        folderSupported = supported;
        folderBlur = blur;
        folderColors = colors;
        clearNative = clear;
        // The corner radius comes from the host's own dimen when it exists; getIdentifier returns
        // 0 otherwise, giving 23 dp, e.g. 69 px at density 3.0.
        Resources resources = host.getResources();
        int resource = resources.getIdentifier(
                "folder_2x2_placeholder_radius", "dimen", host.getPackageName());
        int fallback = Math.round(23f * resources.getDisplayMetrics().density);
        this.radius = resource != 0 ? resources.getDimensionPixelSize(resource) : fallback;
    }

    /**
     * Prefers the launcher's image view class, built with a null AttributeSet; any failure in that
     * constructor yields a plain ImageView, so callers always get a non-null view.
     */
    ImageView image() {
        if (nativeImage != null) {
            try {
                return (ImageView) nativeImage.newInstance(host, null);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        return new ImageView(host);
    }

    /**
     * Returns early when visibility already matches, so repeated calls neither clear nor reapply.
     * Hiding asks the launcher to clear blur before the view goes INVISIBLE; showing re-runs
     * applyMeasured only when attached with nonzero width.
     */
    void setViewportVisible(ImageView view, boolean visible) {
        int requested = visible ? View.VISIBLE : View.INVISIBLE;
        if (view.getVisibility() == requested) return;
        if (!visible && clearNative != null) {
            try { clearNative.invoke(null, view); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        view.setVisibility(requested);
        if (visible && view.isAttachedToWindow() && view.getWidth() > 0) applyMeasured(view);
    }

    void refreshVisible() {
        // Iterates a snapshot of the keys so the weak map can change without disturbing the loop;
        // isShown also requires every ancestor to be visible.
        ArrayList<ImageView> current = new ArrayList<>(tiles.keySet());
        for (ImageView view : current) {
            if (view != null && view.isAttachedToWindow() && view.getWidth() > 0 && view.isShown()) {
                applyMeasured(view);
            }
        }
    }

    /**
     * Registers the tile for refreshVisible and installs a wrapped drawable right away, so it
     * draws something before its first measured layout.
     */
    void apply(ImageView view) {
        tiles.put(view, Boolean.TRUE);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View value, Outline outline) {
                // A zero-size view gets no outline; the radius matches fallback()'s corner radius.
                if (value.getWidth() <= 0 || value.getHeight() <= 0) return;
                outline.setRoundRect(0, 0, value.getWidth(), value.getHeight(), radius);
            }
        });
        // FIT_XY stretches the drawable to the whole view, so its bounds follow the tile size.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageDrawable(new SafeDrawable(newNative(), fallback()));
        view.addOnLayoutChangeListener((value, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // Only real size changes trigger work: a relayout from 0x0 to 200x200 runs
            // applyMeasured, a later pass at 200x200 or a move without resizing does not.
            if (width <= 0 || height <= 0 ||
                    (width == oldRight - oldLeft && height == oldBottom - oldTop)) return;
            // Detached or hidden tiles are left for setViewportVisible or refreshVisible to
            // update.
            if (!view.isAttachedToWindow() || !view.isShown()) return;
            applyMeasured(view);
        });
    }

    /**
     * Builds a fresh launcher drawable and passes the view through the launcher's blur calls. A
     * missing handle, a non-TRUE support result or a getPaint value that is not a Paint leaves the
     * tile with a plain wrapped drawable.
     */
    private void applyMeasured(ImageView view) {
        Drawable nativeDrawable = newNative();
        if (nativeDrawable == null || folderSupported == null
                || folderBlur == null || folderFillPaint == null) {
            view.setImageDrawable(new SafeDrawable(nativeDrawable, fallback()));
            return;
        }
        // begin and finish bracket every path, early returns included, because finish sits in the
        // finally block.
        FolderRenderTrace.begin(view);
        try {
            // Only Boolean TRUE counts; null or any other return is treated as unsupported.
            boolean usable = Boolean.TRUE.equals(folderSupported.invoke(null, false));
            if (!usable) {
                view.setImageDrawable(new SafeDrawable(nativeDrawable, fallback()));
                return;
            }
            Object fillValue = folderFillPaint.invoke(nativeDrawable);
            if (!(fillValue instanceof Paint)) {
                view.setImageDrawable(new SafeDrawable(nativeDrawable, fallback()));
                return;
            }
            Paint fillPaint = (Paint) fillValue;
            // Read before the blur calls so fillAlpha receives the paint's starting alpha.
            int originalAlpha = fillPaint.getAlpha();
            // Installed before the blur calls, so they act on a view already showing this
            // drawable.
            view.setImageDrawable(new SafeDrawable(nativeDrawable, fallback()));

            // A failure here only leaves useGlassy null, which counts as not glassy; the material
            // still proceeds.
            Object useGlassy = null;
            try {
                if (selectedGlassy != null) {
                    useGlassy = selectedGlassy.invoke(null);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            FolderRenderTrace.selected(useGlassy);

            // Caught on its own so a failure here still lets the alpha step below run.
            try { folderBlur.invoke(null, view, false, 1); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
            // Each step runs only while visibleGlass() is still false, so the first one that
            // yields a visible glass layer ends the chain: colour list, then
            // LauncherGlassBridge.repaint, then FolderRenderTrace.replay.
            if (Boolean.TRUE.equals(useGlassy) && !FolderRenderTrace.visibleGlass()) {
                try {
                    if (folderColors != null) folderColors.invoke(null, view);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
                if (!FolderRenderTrace.visibleGlass()) {
                    LauncherGlassBridge.repaint(view);
                }
                if (!FolderRenderTrace.visibleGlass()) {
                    FolderRenderTrace.replay(view);
                }
            }
            fillPaint.setAlpha(FolderRenderTrace.fillAlpha(originalAlpha));
            // Records the alpha read back from the paint after setting it; both invalidations make
            // the change show without waiting for another redraw.
            FolderRenderTrace.recordFill(fillPaint.getAlpha());
            nativeDrawable.invalidateSelf();
            view.invalidate();
            if (!reported) {
                reported = true;
                Log.i("HyperOSAppLibrary", "Native folder image material applied; glassy="
                        + useGlassy + ", glassLayer=" + FolderRenderTrace.visibleGlass());
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Any failure replaces the possibly partly configured drawable with a freshly
            // constructed one wrapped with the fallback.
            view.setImageDrawable(new SafeDrawable(newNative(), fallback()));
            if (!reported) {
                reported = true;
                Log.i("HyperOSAppLibrary", "Native folder material unavailable: "
                        + failure.getClass().getSimpleName());
            }
        } finally { FolderRenderTrace.finish(); }
    }

    /**
     * Constructs a new instance per call; returns null when no constructor resolved or
     * construction throws, which SafeDrawable treats as draw the fallback.
     */
    private Drawable newNative() {
        if (constructor == null) return null;
        try { return (Drawable) constructor.newInstance(host); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * The instance initializer sets colour by night mode and a stroke of at least 1 px. The radius
     * is 12% of the shorter side, e.g. 24 px for a 200x300 rect, and is set before
     * super.onBoundsChange so the new radius is in place when the superclass handles the bounds.
     */
    Drawable clippedBackground() {
        boolean dark = (host.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        float density = host.getResources().getDisplayMetrics().density;
        return new GradientDrawable() {{
            setColor(dark ? 0x350E1014 : 0x25FFFFFF);
            setStroke(Math.max(1, Math.round(density)), 0x38FFFFFF);
        }
            @Override protected void onBoundsChange(Rect bounds) {
                setCornerRadius(Math.min(bounds.width(), bounds.height()) * 0.12f);
                super.onBoundsChange(bounds);
            }
        };
    }

    /**
     * Night mode selects the darker fill; stroke width is one dp rounded, floored at 1 px, e.g.
     * density 2.75 gives 3 px.
     */
    private Drawable fallback() {
        GradientDrawable drawable = new GradientDrawable();
        boolean dark = (host.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        drawable.setColor(dark ? 0x3B242424 : 0x36FFFFFF);
        drawable.setCornerRadius(radius);
        drawable.setStroke(Math.max(1, Math.round(host.getResources().getDisplayMetrics().density)),
                0x42FFFFFF);
        return drawable;
    }

    /**
     * The first RuntimeException or LinkageError from the system drawable nulls it for good in
     * this wrapper, after which only the fallback draws. The fallback always receives bounds,
     * alpha and filter, so it is ready to take over.
     */
    private static final class SafeDrawable extends Drawable {
        private Drawable system;
        private final Drawable fallback;

        SafeDrawable(Drawable system, Drawable fallback) {
            this.system = system;
            this.fallback = fallback;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            fallback.setBounds(bounds);
            if (system != null) {
                try { system.setBounds(bounds); }
                catch (RuntimeException | LinkageError ignored) { system = null; }
            }
        }

        @Override public void draw(Canvas canvas) {
            if (system != null) {
                // restoreToCount in finally undoes any canvas state the system drawable left,
                // whether it returned or threw, before the fallback draws on the same canvas.
                int save = canvas.save();
                try { system.draw(canvas); return; }
                catch (RuntimeException | LinkageError ignored) {
                    system = null;
                } finally { canvas.restoreToCount(save); }
            }
            fallback.draw(canvas);
        }

        @Override public void setAlpha(int alpha) {
            fallback.setAlpha(alpha);
            if (system != null) {
                try { system.setAlpha(alpha); }
                catch (RuntimeException | LinkageError ignored) { system = null; }
            }
        }

        @Override public void setColorFilter(ColorFilter filter) {
            fallback.setColorFilter(filter);
            if (system != null) {
                try { system.setColorFilter(filter); }
                catch (RuntimeException | LinkageError ignored) { system = null; }
            }
        }

        /**
         * Reported as translucent whichever layer is drawing.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
