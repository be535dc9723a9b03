/*
 * Builds two link panels in code and appends them to the caller's LinearLayout: a one-time
 * dismissible prompt pointing to an updates channel, and a row of three link buttons. first and
 * add share the row, slot, chip and panel helpers for layout and styling. Every button ends in
 * open, which fires an ACTION_VIEW intent and shows a toast when no activity can take it. Texts
 * pick Russian or English from the first configured locale, and sizes are converted from dp using
 * the activity's display density.
 */
package io.github.torratia.applibrary;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CommunityLinks {
    private static final String CHANNEL = "https://updates.example/channel";
    private static final String CHAT = "https://updates.example/chat";
    private static final String PREFS = "hyperos_lab_community";
    /**
     * Boolean key in the private PREFS file; once it is true, first never builds the prompt again.
     */
    private static final String PROMPT_SHOWN = "update_channel_prompt_v1";
    /**
     * Full ARGB color for the icon's circle; draw overrides its alpha separately.
     */
    private static final int TELEGRAM = 0xff229ed9;
    private static final int LIGHT_ACCENT = 0xff004c78;
    private static final int DARK_ACCENT = 0xffa4ddff;

    private CommunityLinks() {
    }

    /**
     * True only when the night bits of uiMode equal UI_MODE_NIGHT_YES; both NO and UNDEFINED count
     * as light.
     */
    static boolean systemDark(Activity activity) {
        return (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // Shows the one-time prompt inviting the user to the updates channel.
    static void first(Activity activity, LinearLayout root, boolean dark) {
        // The flag is checked before any view is built, so calls after the first showing return at
        // once.
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (preferences.getBoolean(PROMPT_SHOWN, false)) {
            return;
        }

        LinearLayout prompt = new LinearLayout(activity);
        prompt.setOrientation(LinearLayout.VERTICAL);
        prompt.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 8));
        prompt.setBackground(panel(activity,
                dark ? 0xff142b43 : 0xffe7f4ff,
                dark ? 0xff28587a : 0xffb3d8f5,
                16));

        TextView title = new TextView(activity);
        title.setText(tr(activity, "Обновления в Telegram", "Get updates on Telegram"));
        title.setTextSize(15f);
        title.setTextColor(dark ? 0xffedf8ff : 0xff182b41);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setAccessibilityHeading(true);
        prompt.addView(title);

        LinearLayout controls = row(activity);
        Button open = chip(activity,
                tr(activity, "Открыть канал", "Open channel"),
                tr(activity,
                        "Открыть канал HyperOS Lab в Telegram",
                        "Open the HyperOS Lab Telegram channel"),
                true,
                dark);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both handlers remove the same prompt view that is added to root below, captured
                // by these listeners.
                root.removeView(prompt);
                open(activity, CHANNEL);
            }
        });
        // A 0 dp start margin for the first chip and 6 dp for the second; both slots split the row
        // width equally.
        controls.addView(open, slot(activity, 0));

        Button dismiss = chip(activity,
                tr(activity, "Не сейчас", "Not now"),
                null,
                false,
                dark);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                root.removeView(prompt);
            }
        });
        controls.addView(dismiss, slot(activity, 6));
        prompt.addView(controls);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(activity, 10);
        root.addView(prompt, layout);
        // The flag is written as soon as the prompt is attached, not on a click. The prompt
        // therefore shows at most once, even if the user presses neither button. apply saves in
        // the background.
        preferences.edit().putBoolean(PROMPT_SHOWN, true).apply();
    }

    /**
     * Unlike first, this keeps no flag, so every call appends another row. githubUrl goes
     * unchanged to open, as the two fixed links do.
     */
    static void add(Activity activity, LinearLayout root, String githubUrl, boolean dark) {
        LinearLayout links = row(activity);
        Button github = chip(activity,
                "GitHub",
                tr(activity, "Репозиторий GitHub", "GitHub repository"),
                false,
                dark);
        github.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(activity, githubUrl);
            }
        });
        links.addView(github, slot(activity, 0));

        Button channel = chip(activity,
                tr(activity, "Канал", "Channel"),
                tr(activity,
                        "Канал обновлений HyperOS Lab в Telegram",
                        "HyperOS Lab updates channel on Telegram"),
                true,
                dark);
        channel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(activity, CHANNEL);
            }
        });
        links.addView(channel, slot(activity, 6));

        Button chat = chip(activity,
                tr(activity, "Чат", "Chat"),
                tr(activity, "Чат HyperOS Lab в Telegram", "HyperOS Lab discussion chat on Telegram"),
                true,
                dark);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(activity, CHAT);
            }
        });
        links.addView(chat, slot(activity, 6));

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(activity, 9);
        root.addView(links, layout);
    }

    private static LinearLayout row(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Zero width with weight 1 lets LinearLayout share the free width evenly, whatever the label
     * lengths. leftDp becomes a start margin, so it moves to the other side in right-to-left
     * layouts.
     */
    private static LinearLayout.LayoutParams slot(Activity activity, int leftDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);
        layout.setMarginStart(dp(activity, leftDp));
        return layout;
    }

    /**
     * telegram selects the accent text color and adds the plane icon. A non-null description
     * replaces the label as the text that accessibility services read.
     */
    private static Button chip(Activity activity,
                               String label,
                               String description,
                               boolean telegram,
                               boolean dark) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        if (description != null) {
            button.setContentDescription(description);
        }
        button.setTextSize(13f);
        button.setTextColor(telegram
                ? (dark ? DARK_ACCENT : LIGHT_ACCENT)
                : (dark ? 0xffecf4ff : 0xff182b41));
        button.setLetterSpacing(0f);
        button.setGravity(Gravity.CENTER);
        // Both the TextView and the View minimum widths are reset, so a narrow equal-weight slot
        // is not widened by the button's default minimum.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // 48 dp keeps every chip at least the common minimum touch-target height.
        int height = dp(activity, 48);
        button.setMinHeight(height);
        button.setMinimumHeight(height);
        int horizontal = dp(activity, 5);
        int vertical = dp(activity, 3);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        // With no state list animator, the default pressed elevation change is gone and the ripple
        // is the only press feedback.
        button.setStateListAnimator(null);

        GradientDrawable content = panel(activity,
                dark ? 0xff1a314a : 0xfff4f9fe,
                dark ? 0xff305579 : 0xffbfd6eb,
                12);
        // With a null mask, the ripple is clipped to the content drawable's rounded shape.
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x3394cfff : 0x33229ed9),
                content,
                null));
        if (telegram) {
            Drawable icon = new Plane(dp(activity, 18));
            button.setCompoundDrawablePadding(dp(activity, 3));
            // The relative start slot places the icon before the label in both left-to-right and
            // right-to-left layouts.
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
        return button;
    }

    private static void open(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(activity,
                    tr(activity,
                            "Не удалось открыть ссылку",
                            "Couldn't open the link"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static GradientDrawable panel(Activity activity,
                                          int background,
                                          int stroke,
                                          int cornerDp) {
        // A new drawable on each call, so chips never share a mutable background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background);
        drawable.setCornerRadius(dp(activity, cornerDp));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }

    /**
     * Only the first locale is checked: with English first and Russian second, the English text is
     * returned.
     */
    private static String tr(Activity activity, String russian, String english) {
        return ReleaseUi.text(activity, russian, english);
    }

    private static int dp(Activity activity, int value) {
        // Rounds instead of truncating; e.g. density 2.75 times 18 is 49.5, which becomes 50 px.
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    // Telegram-style paper plane icon drawn on a 24x24 grid.
    private static final class Plane extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        private final int size;
        /**
         * Kept apart from paint because setColor replaces the paint's alpha with the color's own.
         * draw reapplies this value after each color change.
         */
        private int alpha = 255;

        Plane(int size) {
            this.size = size;
            // Coordinates are in the 24-unit space that draw scales to the real bounds.
            shape.moveTo(5.1f, 11.6f);
            shape.lineTo(17.5f, 6.7f);
            shape.quadTo(18.4f, 6.4f, 18.2f, 7.5f);
            shape.lineTo(16.2f, 17.1f);
            shape.quadTo(16f, 18f, 15.3f, 17.5f);
            shape.lineTo(12.2f, 15.3f);
            shape.lineTo(10.7f, 16.8f);
            shape.lineTo(10.8f, 13.9f);
            shape.lineTo(16f, 9.2f);
            shape.lineTo(9.4f, 13.2f);
            shape.lineTo(5.3f, 12.1f);
            shape.quadTo(4.6f, 11.9f, 5.1f, 11.6f);
            shape.close();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void draw(Canvas canvas) {
            // Empty bounds would give a zero scale, so nothing is drawn.
            if (getBounds().isEmpty()) {
                return;
            }

            // restoreToCount undoes the translate and scale, so the caller's canvas state is
            // unchanged afterwards.
            int checkpoint = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // E.g. an 18 dp icon at density 3 has 54 px bounds, so both factors are 54/24 = 2.25
            // and the radius-11 circle draws at 24.75 px.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(TELEGRAM);
            paint.setAlpha(alpha);
            canvas.drawCircle(12f, 12f, 11f, paint);
            paint.setColor(0xffffffff);
            paint.setAlpha(alpha);
            canvas.drawPath(shape, paint);
            canvas.restoreToCount(checkpoint);
        }

        @Override
        public void setAlpha(int value) {
            // Only stored here; the new alpha takes effect on the next draw.
            alpha = value;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Pixels outside the circle stay transparent, so the drawable can never be opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
