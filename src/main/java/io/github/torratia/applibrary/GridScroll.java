/*
 * ScrollView that blurs and fades a band at its bottom edge. It keeps that edge in step with size,
 * attachment and the bottom overlap: updateEdge() builds the two-pass shader effect once per band,
 * width and height. While a drag or page move is active, the built-in fading edge stands in until
 * both end. If the shader can't be built, the fading edge is used from then on.
 */
package io.github.torratia.applibrary;

import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.os.Build;
import android.widget.ScrollView;

/**
 * Vertical scroller that blurs and fades its bottom band.
 * Two AGSL passes (vertical, then horizontal) build the blur; without them a plain fading edge is used.
 */
final class GridScroll extends ScrollView {
    /**
     * t runs from 0 at the top of the band to 1 at the bottom, and the blur grows with t; below
     * sigma 0.44 the pixel is only faded. Gaussian weights exp(-i²/2σ²) are built by
     * multiplication: weight goes ratio, ratio⁴, ratio⁹ as delta grows by ratio². Sampling clamps
     * to half a pixel inside bounds, so taps past the edge repeat the border pixel.
     */
    private static final String SHADER =
        "uniform shader content; uniform float2 bounds; uniform float band; "
            + "uniform float radius;uniform float2 direction; uniform float fadePass;"
            + "half4 sample(float2 p){return content.eval(clamp(p,float2(.5),bounds-float2(.5)));}"
            + "half4 main(float2 p){"
            + "float t=clamp((p.y-(bounds.y-band))/max(band,1.0),0.0,1.0);"
            + "if(t<=0.0)return content.eval(p);"
            + "float sigma=radius*smoothstep(0.0,.90,t);"
            + "if(sigma<.44)return content.eval(p)*half(1.0-fadePass*smoothstep(.18,.99,t));"
            + "float ratio=exp(-.5/(sigma*sigma)); float ratioStep=ratio*ratio;"
            + "float weight=ratio; float delta=ratio*ratioStep; float norm=1.0;"
            + "half4 c=sample(p);"
            + "for(int i=1;i<=15;i++){"
            + "float2 d=direction*float(i);"
            + "c+=(sample(p+d)+sample(p-d))*half(weight); norm+=2.0*weight;"
            + "weight*=delta; delta*=ratioStep;}"
            + "return c*half((1.0-fadePass*smoothstep(.18,.99,t))/norm);}";

    /**
     * Bottom overlap passed to BottomEdgeSpec to size the band.
     */
    private int overlap;
    /**
     * Band and view size of the last built effect; -1 makes the next updateEdge() rebuild.
     */
    private int lastBand = -1;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private boolean effectInstalled;
    /**
     * Set once the shader has failed, so it is never tried again.
     */
    private boolean unavailable;
    private boolean dragActive;
    private boolean pageMoving;

    GridScroll(Context context) {
        super(context);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(true);
        // Starts with a 12 dp fade until updateEdge() sets the real band length.
        setFadingEdgeLength(Math.round(getResources().getDisplayMetrics().density * 12f));
    }

    /** Pauses the edge blur while a drag is in progress. */
    void setDragActive(boolean active) {
        if (dragActive != active) {
            dragActive = active;
            refreshEdgeMode();
        }
    }

    void setPageMoving(boolean moving) {
        if (pageMoving != moving) {
            pageMoving = moving;
            refreshEdgeMode();
        }
    }


    private void refreshEdgeMode() {
        // Forces the effect to be rebuilt on the next update.
        lastBand = -1;
        // While dragging or paging, the shader is removed and the built-in fade of the same band
        // length stands in for it.
        if (dragActive || pageMoving) {
            if (effectInstalled) setRenderEffect(null);
            effectInstalled = false;
            setFadingEdgeLength(blurBand());
        } else updateEdge();
    }

    void updateBottom(int newOverlap) {
        if (overlap != newOverlap) {
            overlap = newOverlap;
            updateEdge();
        }
    }

    int blurBand() {
        return BottomEdgeSpec.fadeDistance(
            getResources().getDisplayMetrics().density, overlap, getHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateEdge();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateEdge();
    }

    private void updateEdge() {
        int width = getWidth();
        int height = getHeight();
        int band = blurBand();
        // Nothing is built when the view is under 2 px on either side, the band is zero, the view
        // is detached or something is moving. The cache check then skips rebuilding an identical
        // effect.
        if (width < 2 || height < 2 || band == 0 || !isAttachedToWindow()
                || dragActive || pageMoving) return;
        if (lastBand == band && lastWidth == width && lastHeight == height) return;
        lastBand = band;
        lastWidth = width;
        lastHeight = height;
        // RuntimeShader needs API 33 and a hardware-accelerated view; otherwise only the fading
        // edge below applies.
        if (Build.VERSION.SDK_INT >= 33 && isHardwareAccelerated() && !unavailable) {
            try {
                RenderEffect first = pass(width, height, band, true);
                RenderEffect second = pass(width, height, band, false);
                setRenderEffect(RenderEffect.createChainEffect(first, second));
                effectInstalled = true;
            } catch (RuntimeException | LinkageError rejected) {
                // AGSL can be rejected at runtime; fall back to the plain fading edge.
                unavailable = true;
                effectInstalled = false;
                setRenderEffect(null);
            }
        }
        if (!effectInstalled) setFadingEdgeLength(band);
    }

    private RenderEffect pass(int width, int height, int band, boolean vertical) {
        RuntimeShader shader = new RuntimeShader(SHADER);
        shader.setFloatUniform("bounds", width, height);
        shader.setFloatUniform("band", band);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 2.4 density pixels capped at 5.2; at density 3 that gives 7.2, so 5.2 is
        // used.
        shader.setFloatUniform("radius", Math.min(5.2f, density * 2.4f));
        // The first pass blurs along y and applies the fade; the second blurs along x with
        // fadePass 0, so the fade is applied only once.
        shader.setFloatUniform("direction", vertical ? 0f : 1f, vertical ? 1f : 0f);
        shader.setFloatUniform("fadePass", vertical ? 1f : 0f);
        return RenderEffect.createRuntimeShaderEffect(shader, "content");
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        // With the shader active, the built-in bottom fade is turned off so the edge isn't faded
        // twice.
        return effectInstalled ? 0f : super.getBottomFadingEdgeStrength();
    }
}
