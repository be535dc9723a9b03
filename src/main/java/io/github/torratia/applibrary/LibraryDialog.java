/*
 * Shows a full-screen translucent dialog over the host Activity that lists the device's launchable
 * apps and starts the one tapped. onCreate builds the view tree once, reads the apps into a sorted
 * list and calls render. render rebuilds the scroll content for whichever of three modes the
 * fields select: an open folder (category set), search results (non-empty query) or the folder
 * overview. expand and leaveCategory switch between the overview and a folder by setting category
 * and catApps and re-rendering, with spring-scaled animations. navigateBack is shared by the back
 * key, the API 33 back callback, the header button and swipes; it unwinds the folder first, then
 * the search, then the dialog. While the dialog is started, the host's content view is made
 * invisible, and it is restored on stop.
 */
package io.github.torratia.applibrary;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LibraryDialog extends Dialog {

    /* Damped spring curve used when a folder opens or closes. */
    private static final TimeInterpolator FOLDER_SPRING =
            ratio -> {
                // Inputs outside 0..1 are clamped, and exactly 1 maps to 1, so every animation
                // ends on its target even though the spring formula only approaches it.
                if (ratio <= 0f) {
                    return 0f;
                }
                if (ratio >= 1f) {
                    return 1f;
                }
                // This is the underdamped step response 1 − e^(−ζωt)(cos ωd·t + ζω/ωd·sin ωd·t)
                // with ζ = .95 and ω ≈ 19.63 rad/s, so ωd ≈ 6.13 rad/s. Animation progress covers
                // t from 0 to .38 s; there e^(−7.09) ≈ .0008, putting the curve at about .999
                // before the clamp. The first peak would only come at π/ωd ≈ .51 s, so within this
                // range it rises without overshoot.
                double zeta = .95;
                double omega = 2 * Math.PI * 3.125;
                double wd = omega * Math.sqrt(1 - zeta * zeta);
                double t = ratio * .38;
                double decay = Math.exp(-zeta * omega * t);
                return (float) (1.
                        - decay * (Math.cos(wd * t)
                                   + zeta * omega / wd * Math.sin(wd * t)));
            };

    /**
     * One launchable activity: its label, package, activity class name and icon, the
     * ApplicationInfo.category value that group reads, and the first-install time in milliseconds,
     * which is 0 when unknown.
     */
    private static final class App {
        final String name;
        final String pkg;
        final String cls;
        final Drawable icon;
        final int type;
        final long installed;

        App(String name, String pkg, String cls,
            Drawable icon, int type, long installed) {
            this.name = name;
            this.pkg = pkg;
            this.cls = cls;
            this.icon = icon;
            this.type = type;
            this.installed = installed;
        }
    }

    private final Activity host;
    /**
     * Used both for the Collator order and for lower-casing in search, so names are compared and
     * case-folded by Russian rules.
     */
    private final Locale rus = new Locale("ru");
    /**
     * Filled only by readApps, in collator order. The same list backs the "Все приложения" folder.
     */
    private final ArrayList<App> apps = new ArrayList<>();
    private FrameLayout root;
    private LinearLayout items;
    private TextView heading;
    private EditText search;
    private ScrollView scroller;
    /**
     * Read once in onCreate; when false, every transition is skipped and view changes happen
     * instantly.
     */
    private boolean animate;
    /**
     * Set by the first closePanel call and never cleared, so a second close request dismisses at
     * once instead of starting another slide.
     */
    private boolean closing;
    /**
     * Non-null only while registered on API 33 or later, which tells release whether to
     * unregister.
     */
    private OnBackInvokedCallback backCb;
    /**
     * Host content view made transparent in onStart, plus its earlier alpha; release puts the
     * alpha back.
     */
    private View hiddenHome;
    private float priorAlpha;
    private View categoryOrigin;
    /**
     * Title of the open folder, and catApps holds the list it shows; null means overview or search
     * mode.
     */
    private String category;
    private ArrayList<App> catApps;
    /**
     * Overview scroll offset, saved by expand and restored by leaveCategory.
     */
    private int libraryScroll;
    private SystemFolderSkin skin;
    /**
     * Position of the last ACTION_DOWN, measured against at ACTION_UP to detect a swipe.
     */
    private float startX;
    private float startY;

    LibraryDialog(Activity host) {
        super(host, android.R.style.Theme_Material_NoActionBar);
        this.host = host;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window w = getWindow();
        // The window is transparent, shows the wallpaper without dimming and draws edge to edge
        // under transparent bars; the insets listener below pads the content away from those bars.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        w.setDecorFitsSystemWindows(false);
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);
        // The window resizes for the keyboard but keeps it hidden when the dialog appears.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                           | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Blur is added only when the system reports cross-window blur as enabled. For example,
        // 30dp at density 2.75 is 82.5, which rounds to an 83px radius.
        if (w.getWindowManager().isCrossWindowBlurEnabled()) {
            w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.setBlurBehindRadius(dp(30));
            w.setAttributes(lp);
        }

        root = new FrameLayout(host);
        root.setBackgroundColor(0x66171b22);
        skin = new SystemFolderSkin(host);
        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(12), dp(20), dp(8));
        // Replaces the padding set just above whenever insets arrive. Side and top bars and
        // cutouts are added to 20dp and 9dp. The bottom gets the larger of the navigation bar and
        // the keyboard, so the list ends above the keyboard. The insets are returned unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                                            | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            panel.setPadding(dp(20) + bars.left, dp(9) + bars.top,
                             dp(20) + bars.right,
                             dp(7) + Math.max(bars.bottom, ime.bottom));
            return insets;
        });
        root.addView(panel, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The focusable panel takes the initial focus, so the search field is not focused when the
        // dialog opens.
        panel.setFocusableInTouchMode(true);
        panel.requestFocus();

        LinearLayout top = new LinearLayout(host);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = text("‹", 35);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("Назад");
        back.setBackground(glass(dp(22), 0x22ffffff));
        // Runs the same path as the back key, so it steps out of a folder or a search before
        // closing.
        back.setOnClickListener(v -> navigateBack());
        top.addView(back, new LinearLayout.LayoutParams(dp(46), dp(46)));
        heading = text("Библиотека приложений", 21);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp =
                new LinearLayout.LayoutParams(0, WRAP, 1);
        tp.leftMargin = dp(12);
        top.addView(heading, tp);
        TextView done = text("×", 26);
        done.setGravity(Gravity.CENTER);
        done.setContentDescription("На рабочий стол");
        done.setBackground(glass(dp(22), 0x22ffffff));
        // Closes the whole dialog whatever the folder or search state.
        done.setOnClickListener(v -> closePanel());
        top.addView(done, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout.LayoutParams tlp =
                new LinearLayout.LayoutParams(MATCH, dp(48));
        tlp.bottomMargin = dp(10);
        panel.addView(top, tlp);

        search = new EditText(host);
        search.setSingleLine(true);
        search.setHint("Поиск приложений");
        search.setHintTextColor(0xdff4eeff);
        search.setTextColor(Color.WHITE);
        search.setTextSize(16);
        search.setPadding(dp(15), 0, dp(15), 0);
        search.setGravity(Gravity.CENTER);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setBackground(glass(dp(17), 0x38ffffff));
        panel.addView(search, new LinearLayout.LayoutParams(MATCH, dp(43)));

        scroller = new ScrollView(host);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        scroller.setPadding(0, dp(14), 0, dp(13));
        // Zero height with weight 1 lets the scroller take all the height left under the header
        // and search field.
        panel.addView(scroller, new LinearLayout.LayoutParams(MATCH, 0, 1));
        items = new LinearLayout(host);
        items.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(items, new FrameLayout.LayoutParams(MATCH, WRAP));

        // Each text change rebuilds the list. Clearing the text in navigateBack also arrives here
        // and brings back the overview.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before,
                                      int count) {
                render();
            }

            public void afterTextChanged(Editable value) {
            }
        });
        // Any editor action, including the search key, only hides the keyboard, since results are
        // already live from the watcher.
        search.setOnEditorActionListener((view, action, event) -> {
            hideKeyboard();
            return true;
        });

        setContentView(root);
        // Match-parent in both directions so the dialog covers the screen; onStart sets this
        // again.
        w.setLayout(MATCH, MATCH);
        root.requestApplyInsets();
        animate = animatorsEnabled();
        // The slide-in starts one screen width to the right and is posted so it runs after the
        // first layout, moving to 0 over 310 ms.
        if (animate) {
            root.setTranslationX(host.getResources()
                                 .getDisplayMetrics().widthPixels);
            root.post(() -> root.animate()
                      .translationX(0f)
                      .setDuration(310)
                      .setInterpolator(new DecelerateInterpolator(1.45f))
                      .start());
        }
        // Apps are read only after the views exist, because render needs items, heading and
        // search.
        readApps();
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().setLayout(MATCH, MATCH);
        View home = host.findViewById(android.R.id.content);
        if (home != null) {
            hiddenHome = home;
            priorAlpha = home.getAlpha();
            home.setAlpha(0f);
        }
        // The back callback API exists only from API 33; older versions reach navigateBack through
        // onBackPressed. A registration failure leaves backCb null, so release skips
        // unregistering.
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        try {
            backCb = this::navigateBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCb);
        } catch (RuntimeException | LinkageError ignored) {
            backCb = null;
        }
    }

    @Override
    protected void onStop() {
        release();
        super.onStop();
    }

    /**
     * Undoes onStart. Both fields are nulled after use, so a repeated call does nothing.
     */
    void release() {
        if (hiddenHome != null) {
            View home = hiddenHome;
            hiddenHome = null;
            // Alpha is restored only if it is still 0, so a value that other code set in the
            // meantime is kept.
            if (home.getAlpha() == 0f) {
                home.setAlpha(priorAlpha);
            }
        }
        if (Build.VERSION.SDK_INT < 33 || backCb == null) {
            return;
        }
        try {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCb);
        } catch (RuntimeException | LinkageError ignored) {
        }
        backCb = null;
    }

    /* An edge swipe or a long swipe to the left acts as "back". */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motion) {
        // Only the down position is recorded; moves pass through untouched so the list still
        // scrolls normally.
        if (motion.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = motion.getX();
            startY = motion.getY();
        }
        if (motion.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = motion.getX() - startX;
            float dy = Math.abs(motion.getY() - startY);
            // An edge swipe starts within 38dp of the left edge and moves right by more than 46dp,
            // or starts near the right edge and moves left as far. Any leftward move beyond 84dp
            // also counts. It must also be mostly horizontal: starting at 20dp with dx 60dp passes
            // when dy is 30dp (60 > 48) but not when dy is 40dp (60 < 64).
            boolean edge = startX < dp(38) && dx > dp(46)
                    || startX > root.getWidth() - dp(38) && dx < -dp(46);
            boolean full = dx < -dp(84);
            if ((edge || full) && Math.abs(dx) > dy * 1.6f) {
                // A copy of the UP event turned into CANCEL goes to the children first, so the
                // tile or row under the finger neither clicks nor stays pressed. The copy is
                // recycled even if dispatch throws.
                MotionEvent cancel = MotionEvent.obtain(motion);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                try {
                    super.dispatchTouchEvent(cancel);
                } finally {
                    cancel.recycle();
                }
                navigateBack();
                return true;
            }
        }
        return super.dispatchTouchEvent(motion);
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Unwinds one level per call: an open folder first, then a non-empty search, and only then the
     * dialog.
     */
    private void navigateBack() {
        if (category != null) {
            leaveCategory();
        } else if (search.length() > 0) {
            search.setText("");
            hideKeyboard();
            search.clearFocus();
        } else {
            closePanel();
        }
    }

    private void closePanel() {
        if (closing) {
            dismiss();
            return;
        }
        closing = true;
        hideKeyboard();
        // Without animation, or before the root is attached, there is nothing to slide, so the
        // dialog dismisses at once.
        if (!animate || !root.isAttachedToWindow()) {
            dismiss();
            return;
        }
        // Cancels a running slide-in so the slide-out starts from the current position.
        root.animate().cancel();
        root.animate().translationX(root.getWidth()).setDuration(190)
                .withEndAction(this::dismiss).start();
        // Fallback dismiss after 320 ms in case the end action never runs, for example when the
        // animation is cancelled. The closing and isShowing checks skip a dialog that is already
        // gone.
        root.postDelayed(() -> {
            if (closing && isShowing()) {
                dismiss();
            }
        }, 320);
    }

    /**
     * False when animator durations are scaled to zero system-wide.
     */
    private boolean animatorsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Uses the search field's window token, which covers whichever view has focus, because they
     * all share the dialog window.
     */
    private void hideKeyboard() {
        ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Converts dp to pixels with rounding; for example, 46dp at density 2.75 is 126.5, which
     * becomes 127.
     */
    private int dp(float dp) {
        return Math.round(dp * host.getResources().getDisplayMetrics().density);
    }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Rounded translucent fill with a 1dp light outline, used behind the buttons, the search
     * field, the rows and the all-apps entry.
     */
    private GradientDrawable glass(int radius, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        shape.setStroke(dp(1), 0x37ffffff);
        return shape;
    }

    private void readApps() {
        PackageManager pm = host.getPackageManager();
        Intent ask = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> used = new HashSet<>();
        // Walks every activity answering MAIN with LAUNCHER. used.add returns false for a package
        // already seen, so only the first activity of each package is kept.
        for (ResolveInfo found : pm.queryIntentActivities(ask, 0)) {
            if (found.activityInfo == null) {
                continue;
            }
            String pkg = found.activityInfo.packageName;
            /* Skip duplicates, this app itself and the MIUI launcher. */
            if (!used.add(pkg) || "io.github.torratia.applibrary".equals(pkg)
                    || "ru.torratia.applibrary".equals(pkg) || "com.miui.home".equals(pkg)) {
                continue;
            }
            // A RuntimeException while loading one app's label or icon drops just that app.
            try {
                CharSequence raw = found.loadLabel(pm);
                String label = raw != null ? raw.toString() : pkg;
                long stamp = 0L;
                try {
                    // An unknown package leaves the stamp at 0, so the app sorts as the oldest
                    // among recently added ones.
                    stamp = pm.getPackageInfo(pkg, 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                apps.add(new App(label, pkg, found.activityInfo.name,
                        found.loadIcon(pm), found.activityInfo.applicationInfo.category,
                        stamp));
            } catch (RuntimeException ignored) {
            }
        }
        // A Collator orders names by locale rules instead of by raw UTF-16 code order.
        Collator order = Collator.getInstance(rus);
        apps.sort((a, b) -> order.compare(a.name, b.name));
    }

    /**
     * Picks a folder title from lower-cased package-name substrings checked in a fixed order, and
     * the first match wins. For example, "com.example.bankbrowser" lands in "Браузеры" although
     * "bank" also matches. Only when no substring matches does the declared category decide, and
     * an undefined or unlisted value gives "Другие".
     */
    private static String group(App app) {
        String code = app.pkg.toLowerCase(Locale.ROOT);
        if (code.equals("com.android.chrome") || code.contains("browser")
                || code.contains("firefox") || code.contains("opera")) {
            return "Браузеры";
        }
        if (code.contains("telegram") || code.contains("whatsapp")
                || code.contains("messaging") || code.contains("dialer")
                || code.contains("viber")) {
            return "Общение";
        }
        if (code.contains("camera") || code.contains("gallery")
                || code.contains("photos")) {
            return "Фото и видео";
        }
        if (code.contains("music") || code.contains("spotify")) {
            return "Музыка";
        }
        if (code.contains("bank") || code.contains("wallet")
                || code.contains("tinkoff") || code.contains("sber")) {
            return "Финансы";
        }
        // Audio, social and image or video categories map to the same titles as the package rules,
        // so both routes fill one folder.
        switch (app.type) {
            case ApplicationInfo.CATEGORY_GAME:
                return "Игры";
            case ApplicationInfo.CATEGORY_AUDIO:
                return "Музыка";
            case ApplicationInfo.CATEGORY_VIDEO:
            case ApplicationInfo.CATEGORY_IMAGE:
                return "Фото и видео";
            case ApplicationInfo.CATEGORY_SOCIAL:
                return "Общение";
            case ApplicationInfo.CATEGORY_NEWS:
                return "Информация";
            case ApplicationInfo.CATEGORY_MAPS:
                return "Путешествия";
            case ApplicationInfo.CATEGORY_PRODUCTIVITY:
                return "Работа";
            case ApplicationInfo.CATEGORY_ACCESSIBILITY:
                return "Утилиты";
            default:
                return "Другие";
        }
    }

    /**
     * Always clears and rebuilds the content from scratch. The null check covers calls made before
     * onCreate has built the views.
     */
    private void render() {
        if (items == null) {
            return;
        }
        items.removeAllViews();
        heading.setText(category == null ? "Библиотека приложений" : category);
        search.setVisibility(category == null ? View.VISIBLE : View.GONE);
        if (category != null) {
            categoryGrid(catApps);
            return;
        }
        // The query is trimmed and lower-cased, then matched as a substring of each lower-cased
        // name, keeping collator order. For example, "  Ка " becomes "ка" and matches both
        // "Камера" and "Карты".
        String query = search.getText().toString().trim().toLowerCase(rus);
        if (!query.isEmpty()) {
            ArrayList<App> found = new ArrayList<>();
            for (App app : apps) {
                if (app.name.toLowerCase(rus).contains(query)) {
                    found.add(app);
                }
            }
            rows(found);
            return;
        }
        if (apps.isEmpty()) {
            items.addView(text("Нет доступных приложений", 16));
            return;
        }

        LinkedHashMap<String, ArrayList<App>> groups = new LinkedHashMap<>();
        // A copy sorted newest first gives at most seven recently added apps. Those apps still go
        // into their own groups, so an app can appear in two folders.
        ArrayList<App> recent = new ArrayList<>(apps);
        recent.sort((a, b) -> Long.compare(b.installed, a.installed));
        groups.put("Недавно добавленные",
                new ArrayList<>(recent.subList(0, Math.min(7, recent.size()))));
        // The LinkedHashMap keeps first-seen order: recent first, then groups in the order their
        // first app appears alphabetically.
        for (App app : apps) {
            groups.computeIfAbsent(group(app), ignored -> new ArrayList<>()).add(app);
        }
        /* Recently added first, then the biggest groups. */
        ArrayList<Map.Entry<String, ArrayList<App>>> sorted = new ArrayList<>(groups.entrySet());
        // List.sort is stable, so groups of equal size keep that first-seen order behind the
        // recent group.
        sorted.sort((a, b) -> {
            if (a.getKey().equals(b.getKey())) {
                return 0;
            }
            if (a.getKey().equals("Недавно добавленные")) {
                return -1;
            }
            if (b.getKey().equals("Недавно добавленные")) {
                return 1;
            }
            return Integer.compare(b.getValue().size(), a.getValue().size());
        });

        // Folder side length is the screen width capped at 650dp, minus 58dp, halved. At 1080px
        // and density 2.75 that is min(1080, 1788) − 160 = 920, so 460px per folder; two folders
        // plus the 16dp (44px) gap take 964px.
        int width = (Math.min(host.getResources().getDisplayMetrics().widthPixels,
                dp(650)) - dp(58)) / 2;
        // Two folders per row; with an odd count the last row holds one folder, centred by the row
        // gravity.
        for (int index = 0; index < sorted.size(); index += 2) {
            LinearLayout line = new LinearLayout(host);
            line.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams rowLp =
                    new LinearLayout.LayoutParams(MATCH, WRAP);
            rowLp.bottomMargin = dp(15);
            items.addView(line, rowLp);
            for (int column = index; column < Math.min(index + 2, sorted.size()); column++) {
                Map.Entry<String, ArrayList<App>> entry = sorted.get(column);
                LinearLayout folder = folder(entry.getKey(), entry.getValue(), width);
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(width, WRAP);
                if (column > index) {
                    fp.leftMargin = dp(16);
                }
                line.addView(folder, fp);
            }
        }
        TextView all = text("Все приложения  ›", 15);
        all.setPadding(dp(15), dp(11), dp(12), dp(11));
        all.setBackground(glass(dp(14), 0x27ffffff));
        items.addView(all);
        // The button itself is the origin that the expand animation grows from.
        all.setOnClickListener(v -> expand("Все приложения", apps, all));
        // The overview always opens at the top; leaveCategory restores the earlier offset
        // afterwards with a posted scroll.
        scroller.scrollTo(0, 0);
    }

    /**
     * Builds one folder card: a square cover of side size with the skin drawn behind a 2×2
     * preview, and a caption below. Tapping a preview tile launches that app directly; tapping the
     * caption or the mini grid opens the whole folder, animated from the cover.
     */
    private LinearLayout folder(String name, ArrayList<App> list, int size) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        FrameLayout cover = new FrameLayout(host);
        card.addView(cover, new LinearLayout.LayoutParams(size, size));
        ImageView back = new ImageView(host);
        cover.addView(back, new FrameLayout.LayoutParams(MATCH, MATCH));
        skin.apply(back);
        LinearLayout preview = new LinearLayout(host);
        preview.setOrientation(LinearLayout.VERTICAL);
        preview.setPadding(dp(15), dp(15), dp(15), dp(15));
        cover.addView(preview, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Cells are added even when empty, so the weights keep every quadrant the same size in
        // folders with fewer than four apps.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(host);
            LinearLayout.LayoutParams rowLp =
                    new LinearLayout.LayoutParams(MATCH, 0, 1);
            if (row == 1) {
                rowLp.topMargin = dp(9);
            }
            preview.addView(line, rowLp);
            for (int column = 0; column < 2; column++) {
                int slot = row * 2 + column;
                FrameLayout cell = new FrameLayout(host);
                LinearLayout.LayoutParams cellLp =
                        new LinearLayout.LayoutParams(0, MATCH, 1);
                if (column == 1) {
                    cellLp.leftMargin = dp(9);
                }
                line.addView(cell, cellLp);
                if (slot >= list.size()) {
                    continue;
                }
                /* The last slot shows a mini grid when there are more than four apps. */
                if (slot == 3 && list.size() > 4) {
                    // The mini grid shows apps 3 to 6, since miniRow*2 + 3 + miniColumn gives 3
                    // and 4 on top and 5 and 6 below. With five apps, places 5 and 6 get blank
                    // Views; with exactly four apps, slot 3 stays an ordinary tile.
                    LinearLayout more = new LinearLayout(host);
                    more.setOrientation(LinearLayout.VERTICAL);
                    more.setPadding(dp(3), dp(3), dp(3), dp(3));
                    cell.addView(more, new FrameLayout.LayoutParams(MATCH, MATCH));
                    for (int miniRow = 0; miniRow < 2; miniRow++) {
                        LinearLayout miniLine = new LinearLayout(host);
                        more.addView(miniLine, new LinearLayout.LayoutParams(MATCH, 0, 1));
                        for (int miniColumn = 0; miniColumn < 2; miniColumn++) {
                            int miniSlot = miniRow * 2 + 3 + miniColumn;
                            View miniIcon = miniSlot < list.size()
                                    ? icon(list.get(miniSlot)) : new View(host);
                            LinearLayout.LayoutParams miniLp =
                                    new LinearLayout.LayoutParams(0, MATCH, 1);
                            miniLp.setMargins(dp(1), dp(1), dp(1), dp(1));
                            miniLine.addView(miniIcon, miniLp);
                        }
                    }
                    more.setContentDescription("Открыть папку: " + name);
                    more.setOnClickListener(v -> expand(name, list, cover));
                } else {
                    App app = list.get(slot);
                    ImageView tile = icon(app);
                    cell.addView(tile, new FrameLayout.LayoutParams(MATCH, MATCH));
                    tile.setContentDescription(app.name);
                    tile.setOnClickListener(v -> launch(app));
                }
            }
        }
        TextView caption = text(name, 13);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(2);
        caption.setPadding(0, dp(5), 0, 0);
        card.addView(caption, new LinearLayout.LayoutParams(MATCH, WRAP));
        caption.setOnClickListener(v -> expand(name, list, cover));
        return card;
    }

    private void expand(String name, ArrayList<App> list, View from) {
        // The tapped view's centre is taken while it is still laid out, because render discards
        // it.
        int[] place = new int[2];
        from.getLocationOnScreen(place);
        int centreX = place[0] + from.getWidth() / 2;
        int centreY = place[1] + from.getHeight() / 2;
        // Saved before render, because rendering the folder resets the scroll.
        libraryScroll = scroller.getScrollY();
        categoryOrigin = from;
        category = name;
        catApps = list;
        hideKeyboard();
        search.clearFocus();
        render();
        scroller.scrollTo(0, 0);
        if (!animate) {
            return;
        }
        // The first child is the sheet from categoryGrid, or the "Пустая папка" text for an empty
        // list.
        View sheet = items.getChildAt(0);
        if (sheet == null) {
            return;
        }
        sheet.setAlpha(0f);
        /* Grow the opened folder out of the tapped folder's centre. */
        sheet.post(() -> {
            // Posted so the sheet has a size and screen position. The check bails out if the
            // folder was left or the sheet removed in the meantime.
            if (category == null || !sheet.isAttachedToWindow()) {
                return;
            }
            int[] at = new int[2];
            sheet.getLocationOnScreen(at);
            // The pivot is the tapped centre in sheet coordinates, clamped to the sheet, so
            // scaling up from .46 grows the sheet out of that point. For example, a centre 300px
            // right of a 900px-wide sheet's left edge gives pivotX 300, and a centre left of the
            // sheet gives 0.
            sheet.setPivotX(Math.max(0, Math.min(sheet.getWidth(), centreX - at[0])));
            sheet.setPivotY(Math.max(0, Math.min(sheet.getHeight(), centreY - at[1])));
            sheet.setScaleX(.46f);
            sheet.setScaleY(.46f);
            sheet.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(380).setInterpolator(FOLDER_SPRING)
                    .start();
        });
    }

    private void leaveCategory() {
        View sheet = items.getChildAt(0);
        // Clears the folder state and re-renders. The scroll restore is posted because render has
        // just rebuilt the content and scrolled to the top, so the saved offset must wait for
        // layout.
        Runnable done = () -> {
            category = null;
            catApps = null;
            categoryOrigin = null;
            render();
            scroller.post(() -> scroller.scrollTo(0, libraryScroll));
        };
        if (!animate || sheet == null) {
            done.run();
            return;
        }
        // Stops any running grow so the shrink to .82 and fade over 165 ms start from the current
        // values.
        sheet.animate().cancel();
        sheet.animate().scaleX(.82f).scaleY(.82f).alpha(0f)
                .setInterpolator(FOLDER_SPRING).setDuration(165)
                .withEndAction(done).start();
    }

    /**
     * Lays out the open folder in four columns with 88dp rows. For example, 10 apps give rows
     * starting at 0, 4 and 8, and the last row has two apps plus two empty cells that keep the
     * columns equal. A tap anywhere in a filled cell launches its app.
     */
    private void categoryGrid(ArrayList<App> list) {
        if (list == null || list.isEmpty()) {
            items.addView(text("Пустая папка", 15));
            return;
        }
        FrameLayout sheet = new FrameLayout(host);
        items.addView(sheet, new LinearLayout.LayoutParams(MATCH, WRAP));
        ImageView back = new ImageView(host);
        sheet.addView(back, new FrameLayout.LayoutParams(MATCH, MATCH));
        skin.apply(back);
        LinearLayout grid = new LinearLayout(host);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(12), dp(15), dp(12), dp(10));
        sheet.addView(grid, new FrameLayout.LayoutParams(MATCH, WRAP));
        int columns = 4;
        for (int first = 0; first < list.size(); first += columns) {
            LinearLayout line = new LinearLayout(host);
            grid.addView(line, new LinearLayout.LayoutParams(MATCH, dp(88)));
            for (int column = 0; column < columns; column++) {
                LinearLayout cell = new LinearLayout(host);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                line.addView(cell, new LinearLayout.LayoutParams(0, MATCH, 1));
                int slot = first + column;
                if (slot >= list.size()) {
                    continue;
                }
                App app = list.get(slot);
                cell.addView(icon(app), new LinearLayout.LayoutParams(dp(44), dp(44)));
                TextView label = text(app.name, 11);
                label.setGravity(Gravity.CENTER);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setPadding(dp(2), dp(5), dp(2), 0);
                cell.addView(label, new LinearLayout.LayoutParams(MATCH, WRAP));
                cell.setOnClickListener(v -> launch(app));
                cell.setContentDescription(app.name);
            }
        }
    }

    /**
     * Search results, one 48dp row per app with icon and label, each launching its app.
     */
    private void rows(ArrayList<App> list) {
        if (list == null || list.isEmpty()) {
            items.addView(text("Ничего не найдено", 16));
            return;
        }
        for (App app : list) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(5), dp(9), dp(5));
            row.setBackground(glass(dp(14), 0x24ffffff));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(MATCH, dp(48));
            lp.bottomMargin = dp(6);
            items.addView(row, lp);
            row.addView(icon(app), new LinearLayout.LayoutParams(dp(35), dp(35)));
            TextView label = text(app.name, 15);
            label.setPadding(dp(11), 0, 0, 0);
            row.addView(label);
            row.setOnClickListener(v -> launch(app));
        }
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(host);
        view.setText(value);
        // Size is in scaled pixels, the TextView default unit.
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Each ImageView gets its own mutated Drawable from the icon's ConstantState. The same App can
     * be shown in several places at once, such as the recent folder and its group, and one
     * Drawable holds only one set of bounds. Icons without a constant state fall back to the
     * shared drawable.
     */
    private ImageView icon(App app) {
        ImageView view = new ImageView(host);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable.ConstantState state = app.icon.getConstantState();
        view.setImageDrawable(state == null ? app.icon
                : state.newDrawable(host.getResources()).mutate());
        return view;
    }

    /**
     * Starts the exact activity found by readApps, in its own task.
     */
    private void launch(App app) {
        Intent open = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app.pkg, app.cls))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                          | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            hideKeyboard();
            host.startActivity(open);
            // Dismisses only after startActivity returns. A RuntimeException such as a missing
            // activity shows a toast and leaves the dialog open.
            dismiss();
        } catch (RuntimeException error) {
            Toast.makeText(host, "Не удалось открыть «" + app.name + "»",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
