/*
 * Shows a sample of the system folder icon skin that the user can move between the library's
 * content layer and the launcher scene layer. open lays a control bar over content, starts
 * listening for size changes and places the sample in content. The toggle button moves the sample
 * to the other layer, and any size change re-places it in the current one. If the target layer is
 * detached, hidden or too small, or throws, the finish callback runs. close detaches everything
 * once and turns later moves into no-ops.
 */
package io.github.torratia.applibrary;

import android.app.Activity;
import android.graphics.Insets;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class FolderLayerCheck {
    private final Activity host;
    private final FrameLayout content;
    private final FrameLayout scene;
    private final Runnable finish;
    private final FrameLayout controls;
    private final SystemFolderSkin skin;
    private final ImageView sample;
    private final Button toggle;
    private final View.OnLayoutChangeListener resize;
    private boolean inScene;
    private boolean closed;

    FolderLayerCheck(Activity host, FrameLayout content, FrameLayout scene, Runnable finish) {
        this.host = host;
        this.content = content;
        this.scene = scene;
        this.finish = finish;
        controls = new FrameLayout(host);
        // Clickable so that taps on the full-size overlay are consumed rather than reaching the
        // views beneath it.
        controls.setClickable(true);
        skin = new SystemFolderSkin(host);
        sample = skin.image();
        skin.apply(sample);
        sample.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        toggle = new Button(host);
        toggle.setAllCaps(false);
        toggle.setOnClickListener(view -> move(!inScene));
        Button close = new Button(host);
        close.setAllCaps(false);
        close.setText(ReleaseUi.text(host, "Закрыть", "Close"));
        close.setOnClickListener(view -> this.finish.run());
        LinearLayout panel = new LinearLayout(host);
        panel.setGravity(Gravity.CENTER);
        panel.addView(toggle);
        panel.addView(close);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        controls.addView(panel, params);
        // Keeps the button row below the status bar and cutout, with a top margin of at least 32
        // dp.
        controls.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets real = insets.getInsets(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.displayCutout());
            params.topMargin = Math.max(dp(32), real.top);
            panel.setLayoutParams(params);
            return insets;
        });
        resize = (view, sl, st, sr, sb, ol, ot, oright, ob) -> {
            // Only real size changes re-place the sample. The move is posted so it runs after the
            // current layout pass, and it is skipped if close ran in the meantime.
            if ((sr - sl) == (oright - ol) && (sb - st) == (ob - ot)) return;
            controls.post(() -> {
                if (!closed) move(inScene);
            });
        };
    }

    void open() {
        content.addView(controls,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        content.addOnLayoutChangeListener(resize);
        controls.requestApplyInsets();
        move(false);
    }

    private void move(boolean launcher) {
        if (closed) return;
        try {
            FrameLayout target = launcher ? scene : content;
            // A detached or hidden target cannot show the sample, so the check ends.
            if (!target.isAttachedToWindow() || !target.isShown()) {
                finish.run();
                return;
            }
            // The sample is removed from its current parent first, because a view may have only
            // one parent.
            if (sample.getParent() instanceof ViewGroup) {
                ((ViewGroup) sample.getParent()).removeView(sample);
            }
            // The side is capped at 142 dp and at half the content width or a quarter of its
            // height. For example, 1080x2000 at density 3 gives min(426, 540, 500) = 426.
            int side = Math.min(dp(142), Math.min(content.getWidth() / 2, content.getHeight() / 4));
            if (side <= 0) {
                finish.run();
                return;
            }
            int[] from = new int[2];
            int[] to = new int[2];
            content.getLocationInWindow(from);
            target.getLocationInWindow(to);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.LEFT);
            // Margins are worked out in content coordinates and shifted by the offset between the
            // two layers' window positions. The sample therefore lands at the same screen spot in
            // either layer: centered horizontally, with its center at 70% of the content height.
            params.leftMargin = from[0] - to[0] + (content.getWidth() - side) / 2;
            params.topMargin =
                    from[1] - to[1] + Math.round(content.getHeight() * 0.7f) - side / 2;
            if (target == content) {
                // Inserted just below controls so the button bar stays on top.
                target.addView(sample, content.indexOfChild(controls), params);
            } else {
                target.addView(sample, params);
            }
            inScene = launcher;
            toggle.setText(ReleaseUi.text(host,
                    launcher ? "Слой лаунчера ↔" : "Слой библиотеки ↔",
                    launcher ? "Launcher layer ↔" : "Library layer ↔"));
            // Runs after the post, once the sample has been laid out, and only if it is still in
            // the same layer and the check is still open.
            Runnable applyMotion = () -> {
                if (!closed && sample.getParent() == target) skin.refreshVisible();
            };
            sample.post(applyMotion);
        } catch (RuntimeException | LinkageError e) {
            finish.run();
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        // Removing the listener first stops new size-triggered moves from being posted, and any
        // move already posted sees closed and stops.
        content.removeOnLayoutChangeListener(resize);
        if (sample.getParent() instanceof ViewGroup) {
            ((ViewGroup) sample.getParent()).removeView(sample);
        }
        if (controls.getParent() == content) content.removeView(controls);
    }

    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }
}
