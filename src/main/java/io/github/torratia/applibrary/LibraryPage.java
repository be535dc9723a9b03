/*
 * Builds a full-screen app library: a scrolling two-column grid of category folder tiles with
 * glass material, a search mode with a sectioned result list and a letter rail, an expanded folder
 * overlay, and drag reordering for whole folders and for icons inside an open folder. The app
 * inventory is read on one shared background thread into a static cache by prepareApps, and init
 * copies that cache before render builds the grid. dispatchTouchEvent routes every gesture in a
 * fixed priority: an icon hold in an open folder, then dismissal of the launcher menu, then an
 * active folder drag, then edge and swipe back gestures. Folder order, per-folder icon order,
 * icon-to-folder overrides and hidden icons are stored as JSON strings and a string set in one
 * SharedPreferences file, and re-read on each render. Fields such as searching, category,
 * folderDrag, landingDrag, iconHold and closing decide which mode may start, so most entry points
 * check them first.
 */
package io.github.torratia.applibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root view of the page. It holds root, which carries the home grid and the search layers, and it
 * adds its own overlays above root: the folder backdrop, drag ghosts, the expanded folder overlay
 * and the menu focus icon. Each later overlay is added after root, so it draws above root.
 */
final class LibraryPage extends FrameLayout {
    /**
     * Preference keys inside FOLDER_PREFS: FOLDER_ICON_ORDER holds a JSON object from folder name
     * to a package array, FOLDER_ORDER a JSON array of folder names, ICON_GROUPS a JSON object
     * from package to folder name, and HIDDEN_ICONS a string set of packages.
     */
    private static final String FOLDER_ICON_ORDER = "category_icon_order_v1";
    private static final String FOLDER_ORDER = "category_order_v1";
    private static final String FOLDER_PREFS = "hyperos_app_library_layout";
    private static final String HIDDEN_ICONS = "hidden_icons_v1";
    private static final String ICON_GROUPS = "icon_groups_v1";
    /**
     * Ease-out curve shared by tile slides, the ghost lift, icon shift previews and icon landings;
     * settleGhost also falls back to it when native tile motion offers no interpolator.
     */
    private static final TimeInterpolator TILE_EASE =
            new PathInterpolator(0.2f, 0.8f, 0.22f, 1f);
    /**
     * Activity used for every view, resource, dialog and preference access; the page never
     * outlives it.
     */
    private final Activity host;
    /**
     * Animated exit, run at most once through closePanel because pendingExit guards it.
     */
    private final Runnable leave;
    /**
     * Exit without animation, run by exitNow right after an app launches.
     */
    private final Runnable leaveImmediately;
    /**
     * Optional; when null, the glass diagnostics dialog has no compare button.
     */
    private final Runnable compareLayers;
    /**
     * Optional launcher menu bridge; when null, showIconMenu only shows a toast and every active()
     * check falls through.
     */
    private final NativeIconMenu nativeIconMenu;
    private final Locale rus = new Locale("ru");
    /**
     * Filled only in init from the static cache, so a page built before the first load finishes
     * shows the empty message; later changes come only from re-rendering this same list.
     */
    private final ArrayList<App> apps = new ArrayList<>();
    /**
     * Kept in grid order: index i sits in row i / 2, column i % 2. commitFolderMove, setDragTarget
     * and render all depend on this match between list order and row children.
     */
    private final ArrayList<ScrollTile> scrollTiles = new ArrayList<>();
    /**
     * Package name to folder name, only for apps moved away from their default folder; persisted
     * under ICON_GROUPS.
     */
    private final Map<String, String> iconOverrides = new HashMap<>();
    /**
     * Packages left out of the grid and out of search; persisted under HIDDEN_ICONS.
     */
    private final Set<String> hiddenIcons = new HashSet<>();
    /**
     * Every default and overridden folder name seen in the last render, hidden apps included, so
     * chooseIconFolder can offer folders that are currently empty of visible apps.
     */
    private final LinkedHashSet<String> availableGroups = new LinkedHashSet<>();
    /**
     * Reposted on each animation frame while a folder drag is tracking the finger, to scroll near
     * the viewport edges.
     */
    private final Runnable dragScroll = this::stepDragScroll;
    private ViewTreeObserver clipObserver;
    private GridScroll scroller;
    private int navInset;
    private FrameLayout searchPane;
    private View searchTint;
    private TextView emptySearch;
    private FrameLayout searchBar;
    private EditText search;
    private ListView searchResults;
    private SearchAdapter results;
    private LetterRail rail;
    /**
     * Name of the open folder, or null. While set, render returns at once and folder drags are
     * refused, because the overlay holds references to the current entries and previews.
     */
    private String category;
    private LinearLayout items;
    /**
     * Drag that is following the finger now; dispatchTouchEvent hands all events to it while
     * non-null.
     */
    private FolderDrag folderDrag;
    /**
     * Drag whose ghost is still landing or whose reorder is settling; new drags, searches and
     * folder opens call finishLanding on it first.
     */
    private FolderDrag landingDrag;
    private FrameLayout categories;
    private SystemFolderSkin skin;
    private OnBackInvokedDispatcher searchBackDispatcher;
    /**
     * Native tile motion is looked up once, on the first folder drag; a null result leaves
     * slideTile on ViewPropertyAnimator.
     */
    private boolean tileMotionResolved;
    private NativeTileMotion nativeTileMotion;
    private TimeInterpolator tileLandingEase;
    /**
     * Scratch arrays reused by clipFolderGlass every frame to avoid allocations.
     */
    private final int[] clipPosition = new int[2];
    private final int[] tilePosition = new int[2];
    /**
     * Registered in onAttachedToWindow and removed on detach, so it runs before every frame while
     * the page is shown.
     */
    private final ViewTreeObserver.OnPreDrawListener glassClip = this::onLibraryPreDraw;
    /**
     * Runs before each frame. If the launcher menu has hidden itself and the blur is neither gone
     * nor already fading, it starts the closing fade; then it re-sorts folder tiles into glass
     * modes. Returning true lets the frame draw.
     */
    private boolean onLibraryPreDraw() {
        // Меню лаунчера скрылось само: размытие под ним тоже убираем.
        if (nativeIconMenu != null && nativeIconMenu.settleIfHidden()
                && menuBlurTarget != null && !menuVisualClosing) {
            animateMenuVisual(false);
        }
        clipFolderGlass();
        return true;
    }
    /**
     * Registered only while searching, and only on API 33 or later, by registerSearchBack.
     */
    private final OnBackInvokedCallback searchBack = this::backInSearch;
    /**
     * Decides whether a back step hides the keyboard or ends the search, based on IME visibility
     * and a pending show request.
     */
    private final SearchBackSteps searchSteps = new SearchBackSteps();
    /**
     * Posted 600 ms after each keyboard request; showKeyboard removes the previous post first, so
     * only the latest request counts.
     */
    private final Runnable clearPendingIme = () -> searchSteps.cancelPendingShow();
    private boolean searching;
    // Ключ запроса, результаты которого уже показаны.
    private String shownQuery;
    private FrameLayout root;
    private LinearLayout searchHeader;
    private View folderBackdrop;
    private FrameLayout folderOverlay;
    private LinearLayout folderContent;
    private ExpandedFolderBlur folderBlur;
    private FolderMotion folderMotion;
    /**
     * Folder open or close animator; null when none is running, which folderIconsReady requires
     * before icon drags.
     */
    private ValueAnimator folderTimer;
    private ImageView[] folderPreviews;
    private List<ImageView> folderTargets;
    private View folderTitle;
    private View folderGrid;
    private LinearLayout folderIconGrid;
    private ArrayList<App> folderEntries;
    /**
     * One slot per icon cell of the open folder; slot index equals the position of its app in
     * folderEntries, and finishIconHold rebinds slots after a move to keep that true.
     */
    private final ArrayList<IconSlot> folderSlots = new ArrayList<>();
    /**
     * Touch that went down on an icon of an open folder; it becomes armed after the long-press
     * timeout and dragging after movement past touch slop.
     */
    private IconHold iconHold;
    /**
     * Icon hold whose ghost is flying into its new cell; finishIconLanding ends it.
     */
    private IconHold iconLanding;
    /**
     * Read once in init from the system animator setting; when false, folder and tile changes jump
     * straight to their end state.
     */
    private boolean animate;
    /**
     * True once FolderMotion has gathered views for the current overlay; leaveCategory clears the
     * overlay at once without it.
     */
    private boolean folderPrepared;
    /**
     * Ensures leave runs only once, even if closePanel is reached again.
     */
    private boolean pendingExit;
    /**
     * Open fraction of the folder, 0 closed to 1 open; icon drags wait for at least 0.99.
     */
    private float folderProgress;
    private float blurProgress;
    /**
     * Progress and blur captured when closing starts, so the closing blur scales from where the
     * opening left it rather than from full.
     */
    private float closeStartProgress;
    private float closeStartBlur;
    /**
     * Index into menuBlurSteps applied to menuBlurTarget; 0 means no effect.
     */
    private int menuBlurStep;
    /**
     * Built once per page: entry 0 stays null and entries 1 to 20 are growing blur radii.
     */
    private RenderEffect[] menuBlurSteps;
    /**
     * View that carries the menu blur: the open folder content, or root on the home grid.
     */
    private View menuBlurTarget;
    private ImageView menuFocusIcon;
    private ValueAnimator menuMotion;
    private float menuProgress;
    /**
     * True while the menu blur is fading out; touches are swallowed and back does nothing until
     * clearMenuVisual resets it.
     */
    private boolean menuVisualClosing;
    /**
     * True while the menu blur hides the glass of the search bar and tiles; clipFolderGlass does
     * nothing meanwhile.
     */
    private boolean menuHomeChromeSuppressed;
    private ImageView searchMaterial;
    private TextView cancelSearch;
    private TextView searchPrompt;
    /**
     * True from the moment a folder starts closing until clearCategory; blocks a second close and
     * a late opening animation.
     */
    private boolean folderReturning;
    /**
     * Set once by closePanel and never reset here, so after the first close request folder drags
     * and launcher menus are refused.
     */
    private boolean closing;
    /**
     * True between a finger going down and lifting, being cancelled or meeting a second finger; a
     * long click only starts a folder drag while it is true.
     */
    private boolean folderPointerDown;
    private int folderPointerId;
    private long folderDownTime;
    private float folderPointerX;
    private float folderPointerY;
    /**
     * Down position of the current gesture, used at lift to detect a back swipe.
     */
    private float startX;
    private float startY;
    /**
     * Insets in root's coordinates, recomputed by updateViewport from window bounds and root's
     * screen position.
     */
    private int safeTop;
    private int safeLeft;
    private int safeRight;
    private int safeBottom;
    private int windowBottom;
    /**
     * Screen Y of root's top edge, needed to turn root-relative bottoms into screen values for
     * overlap checks.
     */
    private int rootScreenTop;
    /**
     * Reused clip rectangle for the search pane, so applySearchViewport only sets a new clip when
     * a size changed.
     */
    private final Rect searchClip = new Rect();
    private final int[] iconGridLocation = new int[2];
    private final int[] iconViewportLocation = new int[2];
    private final int[] iconPageLocation = new int[2];
    /**
     * Reposted on each animation frame during an icon drag to scroll the open folder near its
     * edges.
     */
    private final Runnable folderIconEdgeScroll = this::scrollFolderIconDrag;
    /**
     * Last settled keyboard and system bar insets from the insets listener; NONE until the first
     * dispatch.
     */
    private Insets imeInsets = Insets.NONE;
    private Insets barInsets = Insets.NONE;
    /**
     * Keyboard animations currently running; while non-empty, animatedImeBottom replaces imeInsets
     * for the search layout.
     */
    private final Set<WindowInsetsAnimation> imeAnimations = new HashSet<>();
    /**
     * Keyboard height at the current animation frame, seeded with the settled height when the
     * first animation begins.
     */
    private int animatedImeBottom;

    LibraryPage(Activity activity, Runnable leave, Runnable leaveImmediately) {
        this(activity, leave, leaveImmediately, null);
    }

    LibraryPage(Activity activity, Runnable leave, Runnable leaveImmediately,
                Runnable compareLayers) {
        this(activity, leave, leaveImmediately, compareLayers, null);
    }

    /**
     * init runs inside the constructor, so the page is fully built and rendered from whatever
     * inventory is cached before it is attached.
     */
    LibraryPage(Activity activity, Runnable leave, Runnable leaveImmediately,
                Runnable compareLayers, NativeIconMenu nativeIconMenu) {
        super(activity);
        host = activity;
        this.leave = leave;
        this.leaveImmediately = leaveImmediately;
        this.compareLayers = compareLayers;
        this.nativeIconMenu = nativeIconMenu;
        init();
    }

    /**
     * Picks between the Russian and English text through ReleaseUi.text.
     */
    private String tr(String ru, String en) {
        return ReleaseUi.text(host, ru, en);
    }

    private String libraryTitle() {
        return tr("Библиотека приложений", "App Library");
    }

    /**
     * Folder names are kept and compared in Russian throughout the class, including the recently
     * added key; this maps the known ones to display text. Unknown names, such as custom folders,
     * pass through unchanged, and null becomes an empty string.
     */
    private String displayGroup(String ruGroup) {
        if (ruGroup == null) {
            return "";
        }
        switch (ruGroup) {
            case "Браузеры": return tr(ruGroup, "Browsers");
            case "Общение": return tr(ruGroup, "Communication");
            case "Соцсети": return tr(ruGroup, "Social");
            case "Покупки": return tr(ruGroup, "Shopping");
            case "Еда": return tr(ruGroup, "Food");
            case "Фото и видео": return tr(ruGroup, "Photo & Video");
            case "Музыка": return tr(ruGroup, "Music");
            case "Финансы": return tr(ruGroup, "Finance");
            case "Игры": return tr(ruGroup, "Games");
            case "Информация": return tr(ruGroup, "Information");
            case "Путешествия": return tr(ruGroup, "Travel");
            case "Работа": return tr(ruGroup, "Productivity");
            case "Утилиты": return tr(ruGroup, "Utilities");
            case "Другие": return tr(ruGroup, "Other");
            case "Недавно добавленные": return tr(ruGroup, "Recently Added");
            default: return ruGroup;
        }
    }

    // Инвентарь общий для всех экземпляров страницы.
    private static volatile List<App> cachedApps;
    /**
     * Uptime of the last finished load, compared against the 45 second freshness window.
     */
    private static volatile long loadedAt;
    /**
     * Guarded by the waiting lock; true while a load is queued or running, so only one load is
     * ever in flight.
     */
    private static boolean fetching;
    /**
     * Callbacks waiting for the first load; guarded by its own monitor and emptied after each
     * load.
     */
    private static final ArrayList<Runnable> waiting = new ArrayList<>();
    /**
     * One thread, so loads run one after another and never overlap.
     */
    private static final ExecutorService INVENTORY = Executors.newSingleThreadExecutor();

    /**
     * Gives the caller the cached inventory or loads it. With a cache under 45 s old, onReady runs
     * at once on the caller's thread and nothing else happens. With an older cache, onReady still
     * runs at once with the old list and a refresh starts, but onReady is not queued again, so the
     * caller is not told when the refresh lands. With no cache, onReady is queued and posted to
     * the main thread after the load. A caller arriving during a load only queues.
     */
    static void prepareApps(Context context, Runnable onReady) {
        synchronized (waiting) {
            // Готовый кэш отдаём сразу; устаревший перечитываем в фоне.
            if (cachedApps != null) {
                if (onReady != null) {
                    onReady.run();
                }
                if (SystemClock.uptimeMillis() - loadedAt < 45_000L) {
                    return;
                }
            } else if (onReady != null) {
                // Queued only when there is no cache; a caller that ran onReady above is not
                // queued a second time.
                waiting.add(onReady);
            }
            if (fetching) {
                return;
            }
            fetching = true;
        }
        // The application context keeps the background task from holding the activity; the given
        // context is used only if it has none.
        Context app = context.getApplicationContext();
        // A read that completes stores the list and wakes every waiter in one locked block, so a
        // caller cannot enqueue between the store and the drain and be missed.
        INVENTORY.execute(() -> {
            List<App> loaded;
            try {
                loaded = readApps(app != null ? app : context);
            } catch (RuntimeException | LinkageError problem) {
                // A failed read caches an empty list, which still counts as loaded; the next
                // attempt happens when a call arrives after the 45 s window.
                loaded = Collections.emptyList();
            }
            synchronized (waiting) {
                cachedApps = loaded;
                loadedAt = SystemClock.uptimeMillis();
                fetching = false;
                // Waiters are posted to the main looper, so they always run on the main thread
                // after this lock is released.
                Handler main = new Handler(Looper.getMainLooper());
                for (Runnable ready : waiting) {
                    main.post(ready);
                }
                waiting.clear();
            }
        });
    }

    /**
     * Builds the tree in drawing order: inside root come categories with the scroller and items,
     * then the search tint, the search pane and the header; the page itself then gets root and the
     * folder backdrop. Later children draw on top, so this order decides which layer covers which.
     */
    private void init() {
        root = new FrameLayout(host);
        root.setBackgroundColor(Color.TRANSPARENT);
        skin = new SystemFolderSkin(host);

        categories = new FrameLayout(host);
        root.addView(categories, new FrameLayout.LayoutParams(MATCH, MATCH));

        scroller = new GridScroll(host);
        categories.addView(scroller, new FrameLayout.LayoutParams(MATCH, MATCH));

        items = new LinearLayout(host);
        items.setOrientation(LinearLayout.VERTICAL);
        items.setClipChildren(false);
        // Placeholder padding; updateViewport replaces it with the real top and bottom padding on
        // the first insets pass.
        items.setPadding(0, dp(14), 0, dp(4));
        scroller.addView(items, new FrameLayout.LayoutParams(MATCH, WRAP));

        // Dimming layer shown only while searching, between the hidden grid and the results.
        searchTint = new View(host);
        searchTint.setBackgroundColor(0x5010131b);
        searchTint.setVisibility(GONE);
        searchTint.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(searchTint, new FrameLayout.LayoutParams(MATCH, MATCH));

        // INVISIBLE rather than GONE, so the pane keeps its size and applySearchViewport can
        // measure it right when search begins.
        searchPane = new FrameLayout(host);
        searchPane.setVisibility(INVISIBLE);
        root.addView(searchPane, new FrameLayout.LayoutParams(MATCH, MATCH));
        buildSearchResults();

        searchHeader = new LinearLayout(host);
        searchHeader.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(searchHeader,
                new FrameLayout.LayoutParams(MATCH, dp(46)));
        // Records bar plus cutout insets and keyboard insets, then lays out again. During search
        // it also tells searchSteps whether the keyboard is up, so the next back press knows which
        // step to take. Insets are returned unchanged for other listeners.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            barInsets = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            imeInsets = insets.getInsets(WindowInsets.Type.ime());
            updateViewport();
            if (searching) {
                searchSteps.onInsets(insets.isVisible(WindowInsets.Type.ime()));
            }
            return insets;
        });
        // Пока клавиатура едет, область поиска следует за её текущей высотой.
        root.setWindowInsetsAnimationCallback(
                new WindowInsetsAnimation.Callback(
                        WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                // Only keyboard animations are tracked; other inset animations leave the search
                // layout alone.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) {
                    return;
                }
                // The first of overlapping keyboard animations seeds the animated height with the
                // settled one, so the layout does not jump on the first frame.
                if (imeAnimations.isEmpty()) {
                    animatedImeBottom = imeInsets.bottom;
                }
                imeAnimations.add(animation);
                applySearchViewport();
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets,
                                           List<WindowInsetsAnimation> all) {
                // Outside a tracked keyboard animation the insets pass through untouched.
                if (imeAnimations.isEmpty()) {
                    return insets;
                }
                int bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
                // The layout is redone only when the keyboard height actually changed since the
                // last frame.
                if (animatedImeBottom != bottom) {
                    animatedImeBottom = bottom;
                    applySearchViewport();
                }
                return insets;
            }

            @Override
            public void onEnd(WindowInsetsAnimation animation) {
                // Only when the last tracked animation ends is the final layout applied, which
                // also restores the list's bottom padding.
                if (imeAnimations.remove(animation) && imeAnimations.isEmpty()) {
                    applySearchViewport();
                }
            }
        });
        // Root's screen position feeds safeTop and the bottom overlaps, so any bounds change
        // recomputes the viewport.
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop
                    || right != oldRight || bottom != oldBottom) {
                updateViewport();
            }
        });
        // The search clip depends on the pane's own height, so any pane layout redoes it.
        searchPane.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) ->
                applySearchViewport());

        searchBar = new FrameLayout(host);
        // Glass material behind the prompt; updateMenuHomeChrome hides it while the menu blur is
        // shown.
        searchMaterial = addFolderMaterial(searchBar);
        searchPrompt = text(libraryTitle(), 16);
        searchPrompt.setGravity(Gravity.CENTER);
        searchPrompt.setSingleLine(true);
        searchPrompt.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1,
                TypedValue.COMPLEX_UNIT_SP);
        searchPrompt.setPadding(dp(12), 0, dp(12), 0);
        // The first character is only a placeholder; the ImageSpan over index 0 to 1 replaces it
        // with the magnifier drawn below.
        SpannableString prompt = new SpannableString("•  " + libraryTitle());
        prompt.setSpan(new ImageSpan(magnifier(), DynamicDrawableSpan.ALIGN_CENTER), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchPrompt.setText(prompt);
        searchPrompt.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams hintMetrics =
                new FrameLayout.LayoutParams(MATCH, MATCH, Gravity.CENTER);
        searchBar.addView(searchPrompt, hintMetrics);
        searchBar.setOnClickListener(view -> beginSearch());
        searchBar.setContentDescription(libraryTitle() + tr(", поиск", ", search"));
        // Long press opens a small settings list, except during search. The hidden-apps entry
        // appears only when something is hidden, so its index shifts: index 0 is always placement,
        // the hidden entry is matched by its label, and anything else is diagnostics.
        searchBar.setOnLongClickListener(view -> {
            if (searching) {
                return false;
            }
            ArrayList<String> labels = new ArrayList<>();
            labels.add(tr("Расположение значков", "Icon placement"));
            if (!hiddenIcons.isEmpty()) {
                labels.add(tr("Показать скрытое приложение",
                        "Show a hidden app"));
            }
            labels.add(tr("Диагностика стекла", "Glass diagnostics"));
            new AlertDialog.Builder(host)
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                        String selected = labels.get(which);
                        if (which == 0) {
                            manageIconPlacement();
                        } else if (selected.equals(
                                tr("Показать скрытое приложение",
                                        "Show a hidden app"))) {
                            showHiddenIcons();
                        } else {
                            showGlassDiagnostics(view);
                        }
                    }).show();
            return true;
        });

        // The back key is intercepted before the keyboard sees it during search, so back always
        // goes through backInSearch. Both down and up are consumed, but only an up that was not
        // cancelled acts.
        search = new EditText(host) {
            @Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                if (searching && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled()) {
                        backInSearch();
                    }
                    return true;
                }
                return super.onKeyPreIme(keyCode, event);
            }
        };
        search.setSingleLine(true);
        search.setHint(libraryTitle());
        search.setHintTextColor(0xe6ffffff);
        search.setTextColor(Color.WHITE);
        search.setContentDescription(libraryTitle());
        search.setTextSize(14);
        search.setPadding(dp(12), 0, dp(9), 0);
        search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The extract flag keeps the keyboard from opening its full-screen editor, so the results
        // stay visible.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setBackground(null);
        search.setCompoundDrawablesRelative(magnifier(), null, null, null);
        search.setCompoundDrawablePadding(dp(8));
        // The field stays GONE until beginSearch, leaving the centered prompt as the bar's
        // content.
        search.setVisibility(GONE);
        searchBar.addView(search, new FrameLayout.LayoutParams(MATCH, MATCH));
        searchHeader.addView(searchBar, new LinearLayout.LayoutParams(0, MATCH, 1));

        cancelSearch = text(tr("Отменить", "Cancel"), 16);
        cancelSearch.setGravity(Gravity.CENTER);
        cancelSearch.setPadding(dp(13), 0, 0, 0);
        cancelSearch.setVisibility(GONE);
        cancelSearch.setOnClickListener(view -> endSearch());
        searchHeader.addView(cancelSearch, new LinearLayout.LayoutParams(WRAP, MATCH));
        // Results follow the text only while searching; endSearch clears searching before
        // setText(""), so clearing the field does not rebuild the list in the same frame.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (searching) {
                    updateResults();
                }
            }
            @Override public void afterTextChanged(Editable text) {}
        });
        // Any editor action, such as the keyboard's search key, drops a pending show and hides the
        // keyboard; returning true stops further IME handling.
        search.setOnEditorActionListener((view, action, event) -> {
            searchSteps.cancelPendingShow();
            hideKeyboard();
            return true;
        });
        // Tapping the field while searching brings the keyboard back if a back step hid it.
        search.setOnClickListener(view -> {
            if (searching && !imeVisible()) {
                showKeyboard();
            }
        });

        // Added before the backdrop, so the backdrop and every later overlay draw over the grid.
        addView(root, new LayoutParams(MATCH, MATCH));
        folderBackdrop = new View(host);
        folderBackdrop.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        folderBackdrop.setVisibility(INVISIBLE);
        addView(folderBackdrop, new LayoutParams(MATCH, MATCH));
        // Clickable so touches end here instead of falling through to views behind the page;
        // focusable so focus can leave the search field when search ends.
        setClickable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // Read once; a change to the system animator setting is not picked up by this page,
        // although some paths call animatorsEnabled again.
        animate = animatorsEnabled();
        // Overrides and hidden icons must be loaded before render, which groups and filters by
        // them.
        readIconPlacement();
        // A null cache leaves apps empty and render shows the no-apps text; nothing in this class
        // re-renders when a later load completes.
        List<App> loaded = cachedApps;
        if (loaded != null) {
            apps.addAll(loaded);
        }
        render();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        root.requestApplyInsets();
        clipObserver = getViewTreeObserver();
        clipObserver.addOnPreDrawListener(glassClip);
    }

    @Override
    protected void onDetachedFromWindow() {
        finishIconHold(false);
        finishIconLanding();
        if (clipObserver != null && clipObserver.isAlive()) {
            clipObserver.removeOnPreDrawListener(glassClip);
        }
        dismissNativeIconMenu();
        clipObserver = null;
        imeAnimations.clear();
        unregisterSearchBack();
        if (folderDrag != null) {
            discardFolderDrag();
        }
        if (landingDrag != null) {
            finishLanding(landingDrag);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sorts each visible, non-moving tile into a glass mode. A tile wholly inside the scroller
     * keeps live glass only if its bottom is above the blur band; otherwise it gets the clipped
     * background. Example: viewport from 200 to 1200 with a 120 px band gives blurTop 1080, so a
     * tile spanning 900 to 1100 is wholly inside but drops to mode 1.
     */
    private void clipFolderGlass() {
        // Skipped while the menu blur has the glass hidden, during search, with no tiles, or
        // before the scroller has a height.
        if (menuHomeChromeSuppressed || searching || scrollTiles.isEmpty()
                || scroller.getHeight() == 0) {
            return;
        }
        scroller.getLocationInWindow(clipPosition);
        int viewportTop = clipPosition[1];
        int viewportBottom = viewportTop + scroller.getHeight();
        int blurTop = viewportBottom - scroller.blurBand();
        for (ScrollTile tile : scrollTiles) {
            if (tile.wrap.getVisibility() != View.VISIBLE) continue;
            // Tiles being slid by slideTile already show the clipped background, and finishLanding
            // resets them later.
            if (tile.movingMaterial) continue;
            tile.card.getLocationInWindow(tilePosition);
            int mode = TileClip.classify(tilePosition[1],
                    tilePosition[1] + tile.card.getHeight(),
                    viewportTop, viewportBottom);
            // 0 -- плитка вне окна, 2 -- стекло целиком, 1 -- обрезанный фон.
            if (mode != TileClip.OUTSIDE) {
                mode = mode == TileClip.FULL && tilePosition[1] + tile.card.getHeight() <= blurTop
                        ? TileClip.FULL : TileClip.PARTIAL;
            }
            // Backgrounds are touched only when a tile's mode changes, since this runs every
            // frame.
            if (mode == tile.mode) continue;
            tile.mode = mode;
            skin.setViewportVisible(tile.material, mode == TileClip.FULL);
            tile.card.setBackground(mode == TileClip.PARTIAL ? tile.clippedBackground : null);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Each new gesture starts unswallowed, so one dismissing touch never blocks the next.
        if (action == MotionEvent.ACTION_DOWN) {
            swallowMenuTouch = false;
        }
        // A true result means an armed icon hold owns this event.
        if (handleFolderIconTouch(event)) {
            return true;
        }
        // Касание, закрывшее меню, не доходит до страницы до самого отпускания.
        if (swallowMenuTouch) {
            // The swallowed gesture ends with its lift or cancel; events until then never reach
            // children.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swallowMenuTouch = false;
            }
            return true;
        }
        // The touch that closes the menu is never delivered as a tap on what lies under it.
        if (menuVisualClosing
                || (nativeIconMenu != null && nativeIconMenu.active())) {
            if (action == MotionEvent.ACTION_DOWN) {
                swallowMenuTouch = true;
                closeIconMenuAnimated();
            }
            return true;
        }
        // Once a folder drag starts, no child sees further events of this gesture.
        if (folderDrag != null) {
            return handleFolderDrag(event);
        }
        // Pointer state for startFolderDrag: a long click counts only while this finger is down,
        // and the drag follows this pointer id.
        if (action == MotionEvent.ACTION_DOWN) {
            folderPointerDown = true;
            folderPointerId = event.getPointerId(0);
            folderDownTime = event.getDownTime();
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            folderPointerDown = false;
        }
        // The latest position is kept for every event, because the long click that starts a folder
        // drag carries no position.
        folderPointerX = event.getX();
        folderPointerY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        // A back gesture is judged only at lift, so children get the whole gesture first and a
        // plain scroll is never mistaken for back.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - startX;
            float dy = Math.abs(event.getY() - startY);
            // Edge back: starting within 38dp of the left edge and moving more than 46dp right, or
            // the mirror on the right edge. Example at density 1: start x 20, dx 50, dy 25 passes
            // the edge test, and 50 > 25 × 1.6 = 40 passes the direction test.
            boolean edgeBack = (startX < dp(38) && dx > dp(46)) || (startX > root.getWidth() - dp(38) && dx < -dp(46));
            // Outside search any rightward swipe longer than 84dp also counts as back.
            boolean swipeBack = !searching && dx > dp(84);
            if ((edgeBack || swipeBack) && Math.abs(dx) > dy * 1.6f) {
                // Жест назад отменяет уже начатое касание у дочерних видов.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                try {
                    super.dispatchTouchEvent(cancel);
                } finally {
                    cancel.recycle();
                }
                // The lift itself never reaches children once back is taken.
                navigateBack();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Set by the touch that closes the launcher menu and cleared at the end of that gesture or at
     * the next down.
     */
    private boolean swallowMenuTouch;

    /**
     * Forwards whether the page is being moved as a whole to the grid scroller.
     */
    void setPageMoving(boolean moving) {
        if (scroller != null) {
            scroller.setPageMoving(moving);
        }
    }

    void back() {
        navigateBack();
    }

    void refreshGlass() {
        if (skin != null) {
            skin.refreshVisible();
        }
    }

    /**
     * Back undoes the innermost state first: an active folder drag, then an icon drag, then
     * nothing while the menu fades, then an open menu, then an open folder, then search, and only
     * then the whole page.
     */
    private void navigateBack() {
        if (folderDrag != null) {
            folderPointerDown = false;
            discardFolderDrag();
        } else if (iconHold != null && iconHold.dragging) {
            finishIconHold(false);
        } else if (menuVisualClosing) {
            // Меню уже закрывается.
        } else if (nativeIconMenu != null && nativeIconMenu.active()) {
            closeIconMenuAnimated();
        } else if (category != null) leaveCategory();
        else if (searching) backInSearch();
        else closePanel();
    }

    /**
     * Runs once per page; closing stays set, and pendingExit keeps leave from running twice.
     */
    private void closePanel() {
        if (closing) {
            return;
        }
        closing = true;
        hideKeyboard();
        if (!pendingExit) {
            pendingExit = true;
            leave.run();
        }
    }

    /**
     * Used after a launch so the page leaves without its animation.
     */
    void exitNow() {
        leaveImmediately.run();
    }

    private boolean animatorsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * When root has no insets, such as before attach, the last recorded keyboard height stands in
     * for visibility.
     */
    private boolean imeVisible() {
        WindowInsets insets = root.getRootWindowInsets();
        return insets == null ? imeInsets.bottom > 0
                : insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Asks both the insets controller and InputMethodManager to hide the keyboard; either may be
     * unavailable, the manager when the field has no window token.
     */
    private void hideKeyboard() {
        WindowInsetsController insets = search.getWindowInsetsController();
        if (insets != null) {
            insets.hide(WindowInsets.Type.ime());
        }
        InputMethodManager input = host.getSystemService(InputMethodManager.class);
        if (input != null && search.getWindowToken() != null) {
            input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    /**
     * During search a back press first closes the menu if one is open or fading. Otherwise
     * searchSteps decides: step 1 only hides the keyboard, any other step ends the search.
     */
    private void backInSearch() {
        if (menuVisualClosing) {
            return;
        }
        if (nativeIconMenu != null && nativeIconMenu.active()) {
            closeIconMenuAnimated();
            return;
        }
        if (!searching) return;
        // Первый шаг назад прячет клавиатуру, следующий закрывает поиск.
        if (searchSteps.back(imeVisible()) == SearchBackSteps.HIDE_KEYBOARD) {
            hideKeyboard();
        } else {
            endSearch();
        }
    }

    /**
     * Records the request at once, then shows the keyboard on the next animation frame, after
     * focus has settled.
     */
    private void showKeyboard() {
        searchSteps.requestShow();
        // The frame may arrive after search ended, focus moved or searchSteps withdrew the
        // request, so all are checked again.
        search.postOnAnimation(() -> {
            if (!searching || !search.hasFocus() || !search.isShown()
                    || !searchSteps.canShow()) {
                return;
            }
            InputMethodManager input =
                    host.getSystemService(InputMethodManager.class);
            // showSoftInput returns false when it did not take the request; the insets controller
            // is then tried.
            if (input == null || !input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)) {
                WindowInsetsController insets = search.getWindowInsetsController();
                if (insets != null) {
                    insets.show(WindowInsets.Type.ime());
                }
            }
            // Only the latest request keeps a pending-show mark, which is cleared 600 ms later.
            search.removeCallbacks(clearPendingIme);
            search.postDelayed(clearPendingIme, 600L);
        });
    }

    /**
     * Computes insets in root's coordinates and places the header, grid and search pane inside
     * them. safeTop is the bar's screen edge minus root's screen top, clamped at 0: with window
     * top 0 and a 80 px bar, root at 0 gives 80 and root at 100 gives 0. The bottom overlap of the
     * bars with root becomes navInset.
     */
    private void updateViewport() {
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        Rect bounds = host.getWindowManager().getCurrentWindowMetrics().getBounds();
        safeTop = Math.max(0, bounds.top + barInsets.top - location[1]);
        safeLeft = barInsets.left;
        safeRight = barInsets.right;
        windowBottom = bounds.bottom;
        rootScreenTop = location[1];
        navInset = ViewportMath.bottomOverlap(windowBottom,
                rootScreenTop + root.getHeight(), barInsets.bottom);
        safeBottom = navInset;
        // Header sits 13dp below safeTop; the grid starts 3dp below the 46dp header and the search
        // pane 8dp below it.
        int top = safeTop + dp(13);
        place(searchHeader, safeLeft + dp(20), top, safeRight + dp(20), 0, dp(46));
        // The grid has no bottom margin, so it scrolls under the bars; the items' bottom padding
        // keeps the last row reachable instead.
        place(scroller, safeLeft + dp(20), top + dp(46) + dp(3),
                safeRight + dp(20), 0, MATCH);
        scroller.updateBottom(navInset);
        // Bottom padding is 64dp plus navInset plus 6dp, so the last row can scroll above the
        // navigation area.
        int bottomPadding = Math.max(dp(9), dp(64) + navInset + dp(6));
        // Padding is set only on change, since this runs from layout listeners.
        if (items.getPaddingTop() != dp(11) || items.getPaddingBottom() != bottomPadding) {
            items.setPadding(0, dp(11), 0, bottomPadding);
        }
        // The search pane ends at navInset; keyboard overlap is handled separately by clipping.
        place(searchPane, safeLeft, top + dp(46) + dp(8), safeRight, navInset, MATCH);
        applySearchViewport();
        if (folderContent != null) {
            updateFolderInsets(folderContent);
        }
    }

    /**
     * Clips the search pane to the part above the keyboard and passes that height to the letter
     * rail. Example: a 1600 px pane with 900 px visible gets a 900 px clip and, once the keyboard
     * settles, 700 px of bottom padding so the last result can scroll into view.
     */
    private void applySearchViewport() {
        if (!searching || searchPane.getHeight() == 0) {
            return;
        }
        // During a keyboard animation the per-frame height is used instead of the settled inset.
        boolean animating = !imeAnimations.isEmpty();
        int paneHeight = searchPane.getHeight();
        int paneWidth = searchPane.getWidth();
        int imeBottom = animating ? animatedImeBottom : imeInsets.bottom;
        // Overlap is reckoned in screen terms: the pane's bottom is root's screen top plus its
        // bottom edge inside root.
        int overlap = ViewportMath.bottomOverlap(windowBottom,
                rootScreenTop + searchPane.getBottom(), imeBottom);
        int visible = ViewportMath.visibleHeight(paneHeight, overlap);
        // With no overlap the clip is removed, and only if one was set, to avoid extra
        // invalidation.
        if (overlap == 0) {
            if (searchPane.getClipBounds() != null) {
                searchPane.setClipBounds(null);
            }
        } else if (searchClip.right != paneWidth || searchClip.bottom != visible
                || searchPane.getClipBounds() == null) {
            searchClip.set(0, 0, paneWidth, visible);
            searchPane.setClipBounds(searchClip);
        }
        // The rail spreads its letters only over the visible part, so none sit under the keyboard.
        rail.updateHeight(visible);
        // Во время анимации клавиатуры отступ списка не трогаем.
        int padding = animating ? 0 : paneHeight - visible;
        if (searchResults.getPaddingBottom() != padding) {
            searchResults.setPadding(0, 0, 0, padding);
        }
    }
    /**
     * Sets margins and height only when one of them differs. Callers run from layout change
     * listeners, and setting layout params always requests another layout, so skipping equal
     * values prevents a layout loop.
     */
    private void place(View view, int left, int top, int right, int bottom, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
        if (params.leftMargin == left && params.topMargin == top
                && params.rightMargin == right && params.bottomMargin == bottom
                && params.height == height) {
            return;
        }
        params.setMargins(left, top, right, bottom);
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Registers the search back callback once, on API 33 or later. The view's own dispatcher is
     * preferred and the activity's is the fallback; overlay priority lets it run before default
     * back handling. A failure leaves searchBackDispatcher null, so a later search tries again.
     */
    private void registerSearchBack() {
        if (Build.VERSION.SDK_INT < 33 || searchBackDispatcher != null) return;
        OnBackInvokedDispatcher dispatcher = findOnBackInvokedDispatcher();
        if (dispatcher == null) dispatcher = host.getOnBackInvokedDispatcher();
        try {
            dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY, searchBack);
            searchBackDispatcher = dispatcher;
        } catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Failures while removing are ignored, and the dispatcher is forgotten either way.
     */
    private void unregisterSearchBack() {
        if (searchBackDispatcher == null) return;
        try {
            searchBackDispatcher.unregisterOnBackInvokedCallback(searchBack);
        } catch (RuntimeException | LinkageError ignored) {
        }
        searchBackDispatcher = null;
    }

    /**
     * Switches to search mode. Refused during a folder drag; a landing drag is finished first so
     * no ghost stays on top.
     */
    private void beginSearch() {
        if (searching || folderDrag != null) return;
        if (landingDrag != null) finishLanding(landingDrag);
        searching = true;
        searchSteps.cancelPendingShow();
        registerSearchBack();
        // The grid is only hidden, not removed, so its scroll position survives the search.
        categories.setVisibility(INVISIBLE);
        searchTint.setVisibility(VISIBLE);
        searchPane.setVisibility(VISIBLE);
        applySearchViewport();
        // The bar stops being a button for accessibility while the field inside it takes input.
        searchBar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        searchBar.setContentDescription(null);
        searchBar.setClickable(false);
        cancelSearch.setVisibility(VISIBLE);
        searchPrompt.setVisibility(GONE);
        search.setVisibility(VISIBLE);
        // Shows all results before the keyboard opens.
        updateResults();
        // The keyboard is requested only when the field actually took focus.
        if (search.requestFocus()) {
            showKeyboard();
        }
    }

    /**
     * Shows glass info for the anchor view from FolderRenderTrace. The compare button hides the
     * keyboard and posts compareLayers to the decor view, so it runs after the dialog's click
     * handling returns.
     */
    private void showGlassDiagnostics(View anchor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle(tr("Диагностика стекла", "Glass diagnostics"))
                .setMessage(FolderRenderTrace.info(anchor))
                .setPositiveButton(tr("Закрыть", "Close"), null);
        if (compareLayers != null) {
            builder.setNeutralButton(
                    tr("Сравнить слои", "Compare layers"),
                    (dialog, which) -> {
                        hideKeyboard();
                        host.getWindow().getDecorView().post(compareLayers);
                    });
        }
        builder.show();
    }

    /**
     * Leaves search mode. The flag is cleared first so the text watcher ignores the cleared field,
     * and the back callback and pending keyboard request are dropped before the keyboard is
     * hidden.
     */
    private void endSearch() {
        if (!searching) return;
        searching = false;
        searchSteps.cancelPendingShow();
        search.removeCallbacks(clearPendingIme);
        unregisterSearchBack();
        // Focus moves back to the page so the field cannot reopen the keyboard.
        hideKeyboard();
        search.clearFocus();
        requestFocus();
        search.setText("");
        searchPane.setVisibility(INVISIBLE);
        searchTint.setVisibility(GONE);
        categories.setVisibility(VISIBLE);
        cancelSearch.setVisibility(GONE);
        search.setVisibility(GONE);
        searchPrompt.setVisibility(VISIBLE);
        searchBar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        searchBar.setContentDescription(libraryTitle() + tr(", поиск", ", search"));
        searchBar.setClickable(true);
        // Полный список восстанавливаем на следующем кадре.
        postOnAnimation(() -> {
            // The reset is skipped if the page detached or search started again before the next
            // frame.
            if (isAttachedToWindow() && !searching) {
                updateResults("");
            }
        });
    }

    /**
     * The material image is added before any other child of the folder, so everything added later
     * draws on top of it.
     */
    private ImageView addFolderMaterial(FrameLayout folder) {
        ImageView material = skin.image();
        material.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        folder.addView(material, new FrameLayout.LayoutParams(MATCH, MATCH));
        skin.apply(material);
        return material;
    }

    /**
     * Magnifier glyph drawn in a 24 by 24 design box scaled to its bounds; alpha and color filter
     * calls are ignored, so it always draws in its fixed color.
     */
    private Drawable magnifier() {
        Drawable drawable = new Drawable() {
            private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                int save = canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                // Scaling lets the same coordinates serve any bounds; the save count restores the
                // canvas afterwards.
                canvas.scale(getBounds().width() / 24f,
                        getBounds().height() / 24f);
                ink.setColor(0xf5ffffff);
                ink.setStrokeWidth(2f);
                ink.setStrokeCap(Paint.Cap.ROUND);
                ink.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(10.3f, 10.3f, 5.9f, ink);
                canvas.drawLine(14.5f, 14.5f, 20.2f, 20.2f, ink);
                canvas.restoreToCount(save);
            }
            @Override public void setAlpha(int value) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
        // 19dp square, used both inside the prompt span and as the field's start drawable.
        drawable.setBounds(0, 0, dp(19), dp(19));
        return drawable;
    }

    /**
     * Rounds to the nearest pixel; for example 58dp at density 2.75 is 159.5 px, which rounds to
     * 160.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Reads every launcher activity on the background thread. Only the first activity of each
     * package is kept, and this app's own packages and one more listed package are skipped. A
     * missing label falls back to the package name, an unknown install time becomes 0, and an app
     * that throws while being read is skipped.
     */
    private static List<App> readApps(Context context) {
        ArrayList<App> result = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Same intent shape that launch later uses, so each kept entry can be started by its
        // package and class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(launch, 0)) {
            if (info.activityInfo == null) continue;
            String name = info.activityInfo.packageName;
            // packages.add returns false for a repeat, so the first activity of a package wins.
            if (!packages.add(name)
                    || "io.github.torratia.applibrary".equals(name)
                    || "ru.torratia.applibrary".equals(name)
                    || "com.miui.home".equals(name)) continue;
            try {
                CharSequence label = info.loadLabel(packageManager);
                if (label == null) label = name;
                long installed;
                try {
                    // Install time orders the recently added folder; 0 places an app last there.
                    installed = packageManager.getPackageInfo(name, 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException ignored) {
                    installed = 0L;
                }
                result.add(new App(label.toString(), name, info.activityInfo.name,
                        info.loadIcon(packageManager),
                        info.activityInfo.applicationInfo.category, installed));
            } catch (RuntimeException ignored) {
                // Приложение, которое не удалось прочитать, пропускаем.
            }
        }
        // Sorted once by name with a Russian collator through SearchOrder; search sections and
        // folder contents keep this order.
        Collator collator = Collator.getInstance(new Locale("ru"));
        result.sort((a, b) -> SearchOrder.compare(a.name, b.name, collator));
        // Unmodifiable because the same list is shared across pages and threads.
        return Collections.unmodifiableList(result);
    }

    /**
     * Default folder from the package name and the manifest category, before any user override.
     */
    private static String group(App app) {
        return AppCategories.category(app.pkg, app.type);
    }

    /**
     * Rebuilds the whole grid. It collects folder names, keeps visible apps, builds the recently
     * added folder from the 7 newest installs, files each visible app under its override or
     * default folder in name order, applies saved icon orders, and sorts folders: recently added
     * first, then larger folders first. Example: folders of 5, 9 and 2 apps come out as recently
     * added, 9, 5, 2, before any saved folder order is applied.
     */
    private void render() {
        // Nothing is rebuilt while a folder is open, because the overlay still refers to the
        // current views.
        if (items == null || category != null) return;
        scrollTiles.clear();
        items.removeAllViews();
        // An empty list means the cache was empty when the page was built.
        if (apps.isEmpty()) {
            items.addView(text(tr("Нет доступных приложений", "No apps available"), 16));
            return;
        }
        // Insertion order is kept, so folders with equal sizes keep the order their first app
        // appeared in.
        LinkedHashMap<String, ArrayList<App>> folderMap = new LinkedHashMap<>();
        availableGroups.clear();
        ArrayList<App> visibleApps = new ArrayList<>();
        // Hidden apps still add their folder names, so those folders stay offered as move
        // destinations.
        for (App entry : apps) {
            String group = group(entry);
            availableGroups.add(group);
            availableGroups.add(IconPlacement.category(entry.pkg, group, iconOverrides));
            // The newest installs are taken from visible apps only, so a hidden app never appears
            // among them.
            if (IconPlacement.visible(entry.pkg, hiddenIcons)) {
                visibleApps.add(entry);
            }
        }
        if (visibleApps.isEmpty()) {
            items.addView(text(tr("Пока здесь нет приложений", "No apps here yet"), 16));
            return;
        }
        // Newest first, by install time.
        visibleApps.sort((a, b) -> Long.compare(b.installed, a.installed));
        // An app can appear both here and in its own folder.
        folderMap.put("Недавно добавленные", new ArrayList<>(visibleApps.subList(0, Math.min(7, visibleApps.size()))));
        // Apps are walked in name order, so each folder starts sorted by name before its saved
        // order is applied.
        for (App entry : apps) {
            if (IconPlacement.visible(entry.pkg, hiddenIcons)) {
                String folder = IconPlacement.category(entry.pkg, group(entry), iconOverrides);
                folderMap.computeIfAbsent(folder, key -> new ArrayList<>()).add(entry);
            }
        }
        // Recently added keeps install order; every other folder gets its saved icon order.
        for (Map.Entry<String, ArrayList<App>> entry : folderMap.entrySet()) {
            if (!"Недавно добавленные".equals(entry.getKey())) {
                sortFolderIcons(entry.getKey(), entry.getValue());
            }
        }
        ArrayList<Map.Entry<String, ArrayList<App>>> groups = new ArrayList<>(folderMap.entrySet());
        // List.sort is stable, so folders of equal size keep their insertion order.
        groups.sort((first, second) -> {
            if (first.getKey().equals(second.getKey())) return 0;
            if (first.getKey().equals("Недавно добавленные")) return -1;
            if (second.getKey().equals("Недавно добавленные")) return 1;
            return Integer.compare(second.getValue().size(), first.getValue().size());
        });
        ArrayList<String> groupNames = new ArrayList<>();
        for (Map.Entry<String, ArrayList<App>> entry : groups) {
            groupNames.add(entry.getKey());
        }
        // A saved folder order, when present, takes over from the size ordering through
        // FolderOrder.apply.
        List<String> folderNames = FolderOrder.apply(groupNames, readFolderOrder());

        // Two tiles per row within at most 650dp. Example: a 1080 px screen at density 2.75 caps
        // at 1788, keeps 1080, subtracts 160 px and gives tiles of 460 px.
        int panelWidth = Math.min(host.getResources().getDisplayMetrics().widthPixels, dp(650));
        int tileSize = (panelWidth - dp(58)) / 2;
        // Two folders per row; an odd count leaves the last row with one tile. Row children follow
        // scrollTiles order, which drag code relies on.
        for (int i = 0; i < folderNames.size(); i += 2) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            row.setClipChildren(false);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH, WRAP);
            rowParams.bottomMargin = dp(15);
            items.addView(row, rowParams);
            // The second tile of a row gets a 16dp gap.
            for (int j = i; j < Math.min(i + 2, folderNames.size()); j++) {
                String group = folderNames.get(j);
                LinearLayout folder = folder(group, folderMap.get(group), tileSize);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tileSize, WRAP);
                if (j > i) {
                    params.leftMargin = dp(16);
                }
                row.addView(folder, params);
            }
        }
        // A rebuilt grid starts at the top; refreshPlacement puts the old position back
        // afterwards.
        scroller.scrollTo(0, 0);
    }

    /**
     * Builds one folder tile: a square card with glass material and a 2 by 2 grid of icons, plus a
     * label. Each icon launches its app and a long press opens the launcher menu; the label and
     * the mini grid open the folder; a long press on the tile, card, label or mini grid starts a
     * folder drag. previews holds the shown views indexed by entry position, for the open and
     * close animation.
     */
    private LinearLayout folder(String category, ArrayList<App> entries, int size) {
        LinearLayout folder = new LinearLayout(host);
        folder.setOrientation(LinearLayout.VERTICAL);
        FrameLayout card = new FrameLayout(host);
        folder.addView(card, new LinearLayout.LayoutParams(size, size));
        ImageView material = addFolderMaterial(card);
        // At most 7 previews: three full cells plus up to four in the mini grid.
        ImageView[] previews = new ImageView[Math.min(entries.size(), 7)];
        LinearLayout grid = new LinearLayout(host);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(dp(15), dp(15), dp(15), dp(15));
        card.addView(grid, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The tile records its views and a clipped background, so glass mode and drag code can
        // switch between live material and the static background.
        ScrollTile tile = new ScrollTile(category, folder, card, material,
                skin.clippedBackground());
        scrollTiles.add(tile);
        // A tile built while the menu blur hides home glass starts without glass too.
        if (menuHomeChromeSuppressed) {
            suppressMenuTileMaterial(tile);
        }

        // Долгое нажатие на плитке и на подписи начинает перенос папки.
        View.OnLongClickListener drag = held -> startFolderDrag(tile);
        folder.setOnLongClickListener(drag);
        card.setOnLongClickListener(drag);
        // ry and rx walk the two rows and two columns of the card grid.
        for (int ry = 0; ry < 2; ry++) {
            LinearLayout line = new LinearLayout(host);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, 0, 1);
            if (ry == 1) params.topMargin = dp(9);
            grid.addView(line, params);
            for (int rx = 0; rx < 2; rx++) {
                int index = ry * 2 + rx;
                FrameLayout cell = new FrameLayout(host);
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, MATCH, 1);
                if (rx == 1) cellParams.leftMargin = dp(9);
                line.addView(cell, cellParams);
                // Empty cells still take their share of space, so a folder of 1 to 3 apps keeps
                // the same layout.
                if (index >= entries.size()) continue;
                // Четвёртая клетка переполненной папки -- мини-сетка из остальных значков.
                if (index == 3 && entries.size() > 4) {
                    // With more than four entries, cell 3 shows entries 3 to 6. Example: 6 entries
                    // put entries 3, 4 and 5 in the mini grid plus one empty spacer, and previews
                    // gets length 6.
                    LinearLayout more = new LinearLayout(host);
                    more.setOrientation(LinearLayout.VERTICAL);
                    more.setPadding(dp(3), dp(3), dp(3), dp(3));
                    cell.addView(more, new FrameLayout.LayoutParams(MATCH, MATCH));
                    for (int my = 0; my < 2; my++) {
                        LinearLayout sub = new LinearLayout(host);
                        more.addView(sub, new LinearLayout.LayoutParams(MATCH, 0, 1));
                        for (int mx = 0; mx < 2; mx++) {
                            // Mini slot positions 0 to 3 map to entries 3 to 6.
                            int sourceIndex = my * 2 + mx + 3;
                            View slot;
                            if (sourceIndex < entries.size()) {
                                ImageView mini = icon(entries.get(sourceIndex));
                                previews[sourceIndex] = mini;
                                slot = mini;
                            } else {
                                // A spacer keeps the mini grid's quarters even.
                                slot = new View(host);
                            }
                            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(0, MATCH, 1);
                            subParams.setMargins(dp(1), dp(1), dp(1), dp(1));
                            sub.addView(slot, subParams);
                        }
                    }
                    // The mini grid acts as the folder's button, so its icons have no launch
                    // action.
                    more.setContentDescription(
                            tr("Открыть папку: ", "Open folder: ") + displayGroup(category));
                    more.setOnClickListener(view -> expand(category, entries, previews));
                    more.setOnLongClickListener(drag);
                } else {
                    // With exactly four entries, cell 3 holds a normal icon.
                    App target = entries.get(index);
                    ImageView image = icon(target);
                    previews[index] = image;
                    cell.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
                    image.setContentDescription(target.name);
                    image.setOnClickListener(view -> launch(target));
                    // The icon's long press opens the launcher menu instead of dragging the
                    // folder.
                    image.setOnLongClickListener(view -> showIconMenu(image, target));
                }
            }
        }
        // Label under the card; clicking it opens the folder, and a long press drags it.
        TextView label = text(displayGroup(category), 13);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setPadding(0, dp(5), 0, 0);
        folder.addView(label, new LinearLayout.LayoutParams(MATCH, WRAP));
        label.setOnClickListener(view -> expand(category, entries, previews));
        label.setOnLongClickListener(drag);
        return folder;
    }

    /**
     * Reads the saved folder order; a missing value parses as an empty array, null entries are
     * skipped, and a malformed value stops reading and keeps what was read so far.
     */
    private List<String> readFolderOrder() {
        ArrayList<String> saved = new ArrayList<>();
        String raw = host.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE)
                .getString(FOLDER_ORDER, "[]");
        try {
            JSONArray data = new JSONArray(raw);
            for (int i = 0; i < data.length(); i++) {
                // Non-string entries are converted by JSONArray.getString.
                if (!data.isNull(i)) saved.add(data.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return saved;
    }

    /**
     * Saves a folder move and rebuilds only the affected rows, then animates tiles from where they
     * were to their new places.
     */
    private void commitFolderMove(FolderDrag drag) {
        ArrayList<String> before = new ArrayList<>();
        HashMap<String, ScrollTile> byName = new HashMap<>();
        for (ScrollTile tile : scrollTiles) {
            before.add(tile.name);
            byName.put(tile.name, tile);
        }
        // Only the dragged folder moves; FolderOrder.move decides where the others end up.
        List<String> after = FolderOrder.move(before, drag.source.name, drag.target.name);
        // A drop that keeps the same order just returns the ghost to its tile.
        if (after.equals(before)) {
            settleGhost(drag);
            return;
        }
        // Merging with the saved order keeps folders that are not shown now in the saved list.
        List<String> stored = FolderOrder.mergeForSave(after, readFolderOrder());
        host.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(FOLDER_ORDER, new JSONArray(stored).toString())
                .apply();

        // Each tile's current visible position includes any preview slide still in flight, so the
        // animation starts from where the tile is seen.
        HashMap<ScrollTile, PointF> origins = new HashMap<>();
        int colWidth = drag.source.wrap.getWidth();
        // stopTile also clears each tile's motion target, so the slide to 0 below always runs.
        for (ScrollTile tile : scrollTiles) {
            origins.put(tile, new PointF(gridX(tile) + tile.wrap.getTranslationX(),
                    gridY(tile) + tile.wrap.getTranslationY()));
            stopTile(tile);
        }
        // Перестраиваем только ряды между старым и новым местом папки.
        int firstRow = Math.min(before.indexOf(drag.source.name),
                after.indexOf(drag.source.name)) / 2;
        // Only rows between the old and new place change. Example: moving from index 1 to index 4
        // rebuilds rows 0 through 2 and leaves later rows in place.
        int lastRow = Math.max(before.indexOf(drag.source.name),
                after.indexOf(drag.source.name)) / 2;
        // Rows outside that range keep their children, which are already in the right order.
        for (int row = firstRow; row <= lastRow; row++) {
            ((LinearLayout)items.getChildAt(row)).removeAllViews();
        }
        // scrollTiles is reordered in full so its order keeps matching the grid.
        scrollTiles.clear();
        for (int i = 0; i < after.size(); i++) {
            ScrollTile tile = byName.get(after.get(i));
            scrollTiles.add(tile);
            int row = i / 2;
            // Tiles in untouched rows are already in their row.
            if (row < firstRow || row > lastRow) continue;
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    colWidth, WRAP);
            if (i % 2 != 0) p.leftMargin = dp(16);
            ((LinearLayout)items.getChildAt(row)).addView(tile.wrap, p);
        }
        // New positions exist only after the next layout, so offsets are computed just before the
        // next draw.
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot listener: it removes itself on its first run.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                // If another drag has taken over, its own code owns the tiles.
                if (landingDrag != drag) return true;
                for (ScrollTile tile : scrollTiles) {
                    PointF origin = origins.get(tile);
                    // Each moved tile starts at its old visible spot and slides home; the source
                    // starts at 0 because the ghost lands on it.
                    if (tile != drag.source && landingDrag == drag
                            && origin != null) {
                        tile.wrap.setTranslationX(
                                origin.x - gridX(tile));
                        tile.wrap.setTranslationY(
                                origin.y - gridY(tile));
                    } else {
                        tile.wrap.setTranslationX(0f);
                        tile.wrap.setTranslationY(0f);
                    }
                    // slideTile animates only when the gap is at least 1 px, otherwise it places
                    // the tile directly.
                    slideTile(tile, 0f, 0f);
                }
                if (landingDrag == drag) {
                    settleGhost(drag);
                }
                announceForAccessibility(String.format(
                        tr("Папка «%s» перемещена", "Moved folder “%s”"),
                        displayGroup(drag.source.name)));
                return true;
            }
        });
    }

    /**
     * Position inside items, adding the row's offset to the tile's offset within its row.
     */
    private int gridX(ScrollTile tile) {
        return ((View)tile.wrap.getParent()).getLeft() + tile.wrap.getLeft();
    }

    /**
     * Same as gridX but vertical; unaffected by scrolling, unlike visibleY.
     */
    private int gridY(ScrollTile tile) {
        return ((View)tile.wrap.getParent()).getTop() + tile.wrap.getTop();
    }

    /**
     * Position in root's coordinates: categories, scroller, items and the grid offset added up.
     */
    private int visibleX(ScrollTile tile) {
        return categories.getLeft() + scroller.getLeft() + items.getLeft() + gridX(tile);
    }

    /**
     * As visibleX, minus the scroller's scroll offset, so it is where the tile is seen.
     */
    private int visibleY(ScrollTile tile) {
        return categories.getTop() + scroller.getTop() + items.getTop()
                - scroller.getScrollY() + gridY(tile);
    }

    /**
     * Looks up native tile motion once per page, together with its landing curve.
     */
    private void resolveTileMotion() {
        if (!tileMotionResolved) {
            tileMotionResolved = true;
            nativeTileMotion = NativeTileMotion.create(host);
            tileLandingEase = nativeTileMotion == null ? null : nativeTileMotion.interpolator();
        }
    }

    /**
     * Cancels both animation paths and sets the motion target to NaN; NaN never equals a number,
     * so the next slideTile always acts.
     */
    private void stopTile(ScrollTile tile) {
        tile.wrap.animate().cancel();
        if (nativeTileMotion != null) {
            nativeTileMotion.stop(tile.wrap);
        }
        // Float.NaN also marks a tile with no motion target.
        tile.motionX = Float.NaN;
        tile.motionY = Float.NaN;
    }

    /**
     * Moves a tile's translation to x, y. A repeat of the current target does nothing. With
     * animations off, or a distance under 1 px, the tile is placed directly. Otherwise the tile
     * switches to its clipped background before it moves, and native motion is tried before the
     * 215 ms fallback animation.
     */
    private void slideTile(ScrollTile tile, float x, float y) {
        View wrap = tile.wrap;
        // A repeated target would restart the animation each frame of a drag, so it is skipped.
        if (x == tile.motionX && y == tile.motionY) return;
        tile.motionX = x;
        tile.motionY = y;
        // The distance is summed over both axes: a move of 0.4 px and 0.5 px totals 0.9 and is
        // placed directly.
        if (!animate || Math.abs(x - wrap.getTranslationX())
                + Math.abs(y - wrap.getTranslationY()) < 1f) {
            wrap.animate().cancel();
            if (nativeTileMotion != null) {
                nativeTileMotion.stop(wrap);
            }
            wrap.setTranslationX(x);
            wrap.setTranslationY(y);
            return;
        }
        // A moving tile leaves live glass until finishLanding; clipFolderGlass skips it meanwhile.
        if (!tile.movingMaterial) {
            tile.movingMaterial = true;
            skin.setViewportVisible(tile.material, false);
            tile.card.setBackground(tile.clippedBackground);
        }
        // shift returns false when native motion did not take the move, and the fallback animator
        // is used.
        if (nativeTileMotion != null && nativeTileMotion.shift(wrap, x, y)) {
            return;
        }
        // Cancel first, so a slide already running toward an old target does not overshoot.
        wrap.animate().cancel();
        wrap.animate().translationX(x).translationY(y)
                .setInterpolator(TILE_EASE).setDuration(215).start();
    }

    /**
     * Long-click handler that starts a folder drag. It needs a finger down, no other drag, no
     * search, no open folder, no close request and at least two tiles. A bitmap of the tile
     * becomes a ghost that follows the finger while the real tile is hidden. Returning true
     * consumes the long click.
     */
    private boolean startFolderDrag(ScrollTile tile) {
        if (!folderPointerDown || folderDrag != null || searching
                || closing || category != null || scrollTiles.size() < 2) {
            return false;
        }
        // A previous landing is finished so only one ghost exists.
        if (landingDrag != null) finishLanding(landingDrag);
        resolveTileMotion();
        // A null snapshot cancels the drag, and the long click falls through.
        Bitmap capture = snapshotTile(tile, skin.clippedBackground());
        if (capture == null) return false;
        FolderDrag drag = new FolderDrag(tile);
        folderDrag = drag;
        drag.ghost = new ImageView(host);
        drag.ghost.setImageBitmap(capture);
        drag.ghost.setScaleType(ImageView.ScaleType.FIT_XY);
        drag.ghost.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The finger's offset inside the tile, clamped to the bitmap, stays under the finger as
        // the ghost moves.
        drag.anchorX = Math.max(0f, Math.min(
                capture.getWidth(), folderPointerX - visibleX(tile)));
        drag.anchorY = Math.max(0f, Math.min(
                capture.getHeight(), folderPointerY - visibleY(tile)));
        // Elevation lifts the ghost above the grid and any tile.
        drag.ghost.setElevation(dp(18));
        addView(drag.ghost, new FrameLayout.LayoutParams(
                capture.getWidth(), capture.getHeight(),
                Gravity.TOP | Gravity.LEFT));
        // Coordinates relative to categories, as handleFolderDrag later uses.
        moveGhost(drag, folderPointerX - categories.getLeft(),
                folderPointerY - categories.getTop());
        // Lift grows the ghost by 5.5% in 130 ms; settleGhost scales it back to 1.
        if (animate) {
            drag.ghost.animate().scaleX(1.055f).scaleY(1.055f)
                    .setInterpolator(TILE_EASE).setDuration(130).start();
        }
        scroller.setDragActive(true);
        // The hidden tile's glass is turned off and mode -1 forces clipFolderGlass to choose it
        // again after the drop.
        skin.setViewportVisible(tile.material, false);
        tile.mode = -1;
        // INVISIBLE keeps the tile's slot in the row so the grid does not collapse.
        tile.wrap.setVisibility(INVISIBLE);
        return true;
    }

    // Снимок плитки рисуется на обрезанном фоне вместо живого стекла.
    private void drawDragTile(ScrollTile tile, Drawable clipped, Canvas canvas) {
        // The clipped background is placed only over the card's bounds within the tile, so the
        // label area stays clear.
        clipped.setBounds(tile.card.getLeft(), tile.card.getTop(),
                tile.card.getRight(), tile.card.getBottom());
        clipped.draw(canvas);
        tile.wrap.draw(canvas);
    }

    /**
     * Draws the tile into a new bitmap of its current size. Sizes of 0 or above 1500 px on either
     * side return null, as does a drawing failure, after recycling a partly drawn bitmap.
     */
    private Bitmap snapshotTile(ScrollTile tile, Drawable clipped) {
        int width = tile.wrap.getWidth();
        int height = tile.wrap.getHeight();
        // Example: a 460 by 520 px tile is captured; a 1600 px wide one is refused.
        if (width <= 0 || height <= 0 || width > 1_500 || height > 1_500) {
            return null;
        }
        Bitmap capture = null;
        try {
            // ARGB_8888 keeps the rounded corners and translucency of the background.
            capture = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            drawDragTile(tile, clipped, new Canvas(capture));
            return capture;
        } catch (RuntimeException ignored) {
            if (capture != null) {
                capture.recycle();
            }
            return null;
        }
    }

    /**
     * x and y are relative to categories; adding its offset and removing the anchor keeps the
     * grabbed point under the finger.
     */
    private void moveGhost(FolderDrag drag, float x, float y) {
        if (drag.ghost == null) return;
        drag.ghost.setTranslationX(categories.getLeft() + x - drag.anchorX);
        drag.ghost.setTranslationY(categories.getTop() + y - drag.anchorY);
    }

    /**
     * Flies the ghost back to its tile's visible spot and ends the landing. Without animation, or
     * when detached, it finishes at once. If the slot has scrolled out of the scroller, the ghost
     * flies just past the edge and fades out. Example: scroller top 300, tile height 600 and slot
     * y -900 clamp y to max(100, -900) = 100.
     */
    private void settleGhost(FolderDrag drag) {
        if (drag.ghost == null || !isAttachedToWindow()) {
            finishLanding(drag);
            return;
        }
        // Read after commitFolderMove's new layout, so the ghost lands on the tile's new place.
        int targetX = visibleX(drag.source);
        int targetY = visibleY(drag.source);
        // Out of view means wholly above the scroller's top or at or below its bottom.
        boolean outside = targetY + drag.source.wrap.getHeight() <= scroller.getTop()
                || targetY >= scroller.getBottom();
        if (outside) {
            targetY = Math.max(scroller.getTop() - drag.source.wrap.getHeight() / 3,
                    Math.min(targetY, scroller.getBottom()));
        }
        // Cancels the lift, so the landing starts from the ghost's current scale.
        drag.ghost.animate().cancel();
        if (!animate) {
            finishLanding(drag);
            return;
        }
        // The end action checks identity, so a drag that was already finished or replaced is not
        // finished again.
        drag.ghost.animate().translationX(targetX).translationY(targetY)
                .scaleX(1f).scaleY(1f).alpha(outside ? 0f : 1f)
                .setInterpolator(tileLandingEase == null ? TILE_EASE : tileLandingEase)
                .setDuration(320).withEndAction(() -> {
                    if (landingDrag == drag) finishLanding(drag);
                }).start();
    }

    /**
     * Removes the ghost and restores the grid. All tiles lose their translation and motion target,
     * moved tiles return to mode -1 so glass is chosen again, and the scroller leaves drag mode.
     * The ghost's pending end action is cleared first so it cannot call back.
     */
    private void finishLanding(FolderDrag drag) {
        // Only the drag being finished clears landingDrag; a newer landing is left alone.
        if (landingDrag == drag) landingDrag = null;
        if (drag.ghost != null) {
            // Removing the end action before cancelling keeps it from running.
            drag.ghost.animate().withEndAction(null).cancel();
            removeView(drag.ghost);
            drag.ghost.setImageDrawable(null);
            drag.ghost = null;
        }
        // The source tile reappears at its possibly new slot.
        drag.source.wrap.setVisibility(VISIBLE);
        // Every tile is reset because any of them may have been slid in the preview.
        for (ScrollTile tile : scrollTiles) {
            stopTile(tile);
            tile.wrap.setTranslationX(0f);
            tile.wrap.setTranslationY(0f);
            if (tile.movingMaterial) {
                tile.movingMaterial = false;
                tile.mode = -1;
            }
        }
        // The source gets mode -1 even if it never moved, since its glass was turned off at drag
        // start.
        drag.source.mode = -1;
        scroller.setDragActive(false);
        // Glass is chosen at once rather than on the next pre-draw.
        clipFolderGlass();
    }

    /**
     * Handles every event while a folder drag is active and always returns true. The first event
     * sends one cancel to children with the original down time, so views under the long press drop
     * pressed state. A cancel, a second finger or a lost pointer abandons the drag; moves follow
     * the finger; the lift decides the drop.
     */
    private boolean handleFolderDrag(MotionEvent event) {
        if (folderDrag == null) return false;
        int action = event.getActionMasked();
        // The cancel is sent only once per drag.
        if (!folderDrag.childCancelled) {
            folderDrag.childCancelled = true;
            MotionEvent cancel = MotionEvent.obtain(
                    folderDownTime, event.getEventTime(), MotionEvent.ACTION_CANCEL,
                    event.getX(), event.getY(), 0);
            try {
                super.dispatchTouchEvent(cancel);
            } finally {
                cancel.recycle();
            }
        }
        // Losing the tracked pointer abandons the drag, and the ghost flies home.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.findPointerIndex(folderPointerId) < 0) {
            folderPointerDown = false;
            finishFolderDrag(false);
            return true;
        }
        // The lift also updates position and target, so the drop uses the final spot.
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int pointer = event.findPointerIndex(folderPointerId);
            folderDrag.x = event.getX(pointer) - categories.getLeft();
            folderDrag.y = event.getY(pointer) - categories.getTop();
            moveGhost(folderDrag, folderDrag.x, folderDrag.y);
            updateDragTarget(folderDrag);
            // Edge scrolling runs only while the finger is moving; the lift stops it.
            folderDrag.tracking = action == MotionEvent.ACTION_MOVE;
            removeCallbacks(dragScroll);
            if (folderDrag.tracking) {
                postOnAnimation(dragScroll);
            } else {
                // A drop on no tile or on the source itself returns the ghost.
                folderPointerDown = false;
                folderDrag.dropped = folderDrag.target != null
                        && folderDrag.target != folderDrag.source;
                finishFolderDrag(folderDrag.dropped);
            }
        }
        return true;
    }

    /**
     * Chooses the tile nearest the finger. Outside the scroller vertically, or more than 8dp
     * beyond its sides, there is no target and tiles slide home.
     */
    private void updateDragTarget(FolderDrag drag) {
        int viewportTop = scroller.getTop();
        int viewportBottom = scroller.getBottom();
        // drag.x and drag.y are relative to categories, as are the scroller bounds.
        if (drag.y < viewportTop || drag.y >= viewportBottom
                || drag.x < scroller.getLeft() - dp(8)
                || drag.x >= scroller.getRight() + dp(8)) {
            setDragTarget(drag, null);
            return;
        }
        // The source is a candidate too; choosing it means nothing moves.
        ScrollTile best = null;
        float bestDistance = Float.POSITIVE_INFINITY;
        float currentDistance = Float.POSITIVE_INFINITY;
        for (ScrollTile tile : scrollTiles) {
            float left = visibleX(tile) - categories.getLeft() + tile.card.getLeft();
            float top = visibleY(tile) - categories.getTop() + tile.card.getTop();
            float visibleTop = Math.max(viewportTop, top);
            float visibleBottom = Math.min(viewportBottom, top + tile.card.getHeight());
            // Tiles with less than 4dp visible are skipped, so scrolled-off tiles cannot be
            // chosen.
            if (visibleBottom - visibleTop < dp(4)) continue;
            // Distance is measured to the visible part of each card only.
            float distance = DragPlacement.distance(drag.x, drag.y, left, visibleTop,
                    left + tile.card.getWidth(), visibleBottom);
            // The current target's distance is kept so a slightly closer tile does not steal it.
            if (tile == drag.target) currentDistance = distance;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = tile;
            }
        }
        // DragPlacement.keepTarget with a 12dp margin keeps the current target, so the preview
        // does not flicker between neighbours.
        if (best != null && DragPlacement.keepTarget(
                currentDistance, bestDistance, dp(12))) {
            best = drag.target;
        }
        setDragTarget(drag, best);
    }

    /**
     * Applies a new target and slides other tiles into the order they would have after the drop.
     */
    private void setDragTarget(FolderDrag drag, ScrollTile target) {
        if (drag.target == target) return;
        drag.target = target;
        // A null target sets the target index to the source, so every tile's preview slot is its
        // own and they slide home.
        int source = scrollTiles.indexOf(drag.source);
        int targetIndex = target == null ? source : scrollTiles.indexOf(target);
        for (int i = 0; i < scrollTiles.size(); i++) {
            ScrollTile tile = scrollTiles.get(i);
            if (tile == drag.source) continue;
            // previewSlot gives the slot tile i would take; the tile slides by the grid gap
            // between that slot's tile and itself.
            int logicalIndex = DragPlacement.previewSlot(i, source, targetIndex);
            ScrollTile reference = scrollTiles.get(logicalIndex);
            slideTile(tile, gridX(reference) - gridX(tile), gridY(reference) - gridY(tile));
        }
    }

    /**
     * One frame of edge scrolling for a folder drag. It stops when the finger is more than 24dp
     * above or below the scroller or 8dp beyond its sides, when DragPlacement.autoScroll returns 0
     * with its 56dp zone and dp(13) arguments, or when the scroller cannot scroll further that
     * way.
     */
    private void stepDragScroll() {
        FolderDrag drag = folderDrag;
        if (drag == null || !drag.tracking) return;
        int viewportTop = scroller.getTop();
        int viewportBottom = scroller.getBottom();
        if (drag.y < viewportTop - dp(24) || drag.y > viewportBottom + dp(24)
                || drag.x < scroller.getLeft() - dp(8)
                || drag.x >= scroller.getRight() + dp(8)) {
            return;
        }
        int velocity = DragPlacement.autoScroll(drag.y, viewportTop, viewportBottom, dp(56), dp(13));
        // A stop ends the loop; the next move reposts it.
        if (velocity == 0 || !scroller.canScrollVertically(Integer.signum(velocity))) return;
        scroller.scrollBy(0, velocity);
        updateDragTarget(drag);
        // After each scroll the target is recomputed, since tiles moved under the finger.
        postOnAnimation(dragScroll);
    }

    /**
     * Ends a drag at once: no animation, no save, ghost removed and grid restored.
     */
    private void discardFolderDrag() {
        FolderDrag drag = folderDrag;
        if (drag == null) return;
        folderDrag = null;
        removeCallbacks(dragScroll);
        finishLanding(drag);
    }

    /**
     * Hands the active drag to the landing stage. A real drop onto another tile saves the move;
     * anything else slides tiles home and flies the ghost back.
     */
    private void finishFolderDrag(boolean canDrop) {
        FolderDrag drag = folderDrag;
        if (drag == null) return;
        folderDrag = null;
        removeCallbacks(dragScroll);
        // From here on only landingDrag refers to this drag.
        landingDrag = drag;
        // canDrop and drag.dropped are both required, so an abandoned drag never reorders.
        if (canDrop && drag.dropped && drag.target != null && drag.target != drag.source) {
            commitFolderMove(drag);
            return;
        }
        for (ScrollTile tile : scrollTiles) slideTile(tile, 0f, 0f);
        settleGhost(drag);
    }

    /**
     * Content padding inside the expanded folder follows the current insets; updateViewport calls
     * this again when they change.
     */
    private void updateFolderInsets(LinearLayout folder) {
        folder.setPadding(dp(18) + safeLeft, dp(12) + safeTop,
                dp(18) + safeRight, dp(64) + safeBottom);
    }

    /**
     * Opens a folder as an overlay: title plus a scrolling three-column icon grid, five rows tall.
     * Refused while open or dragging. A tap anywhere on the overlay closes it. With animation,
     * FolderMotion gathers the tile previews and the new icons on the first frame and the opening
     * runs from there.
     */
    private void expand(String category, ArrayList<App> entries, ImageView[] previews) {
        if (folderOverlay != null || folderDrag != null) {
            return;
        }
        // A landing ghost would stay above the overlay, so it is finished first.
        if (landingDrag != null) finishLanding(landingDrag);
        hideKeyboard();
        requestFocus();
        // Set before building, which blocks render and folder drags while open.
        this.category = category;
        FrameLayout overlay = new FrameLayout(host);
        folderOverlay = overlay;
        overlay.setClickable(true);
        // Taps that no child handles close the folder.
        overlay.setOnClickListener(view -> leaveCategory());
        LinearLayout folder = new LinearLayout(host);
        folderContent = folder;
        folder.setOrientation(LinearLayout.VERTICAL);
        folder.setGravity(Gravity.CENTER_VERTICAL);
        updateFolderInsets(folder);
        // Title size, icon size, width, row gap and label visibility come from FolderLayoutSpec.
        FolderLayoutSpec spec = FolderLayoutSpec.read(host);
        TextView title = text(displayGroup(category), 32);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, spec.titlePx);
        title.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH, WRAP);
        titleParams.bottomMargin = dp(22);
        folder.addView(title, titleParams);
        int contentWidth = getWidth() - folder.getPaddingLeft() - folder.getPaddingRight();
        // Три колонки значков; видимая часть сетки -- пять рядов.
        int iconBox = Math.max(1, Math.min(spec.icon,
                Math.min(spec.width, Math.max(FolderLayoutSpec.COLUMNS, contentWidth))
                        / FolderLayoutSpec.COLUMNS - dp(4)));
        // The icon box above is the spec icon size, capped at a third of the narrower of spec
        // width and content width minus 4dp, and at least 1. Example: icon 180, width 900, content
        // 1000 and 4dp = 11 px gives min(180, 289) = 180; a row is that plus rowGap.
        int cellHeight = iconBox + spec.rowGap;
        // Five rows are visible at once; longer folders scroll.
        ScrollView iconScroll = new FolderViewport(host, spec.width,
                cellHeight * FolderLayoutSpec.MAX_VISIBLE_ROWS);
        LinearLayout iconGrid = new LinearLayout(host);
        iconGrid.setOrientation(LinearLayout.VERTICAL);
        iconGrid.setClipChildren(false);
        folderIconGrid = iconGrid;
        folderEntries = entries;
        folderSlots.clear();
        ArrayList<ImageView> targets = new ArrayList<>();
        // Also fills folderSlots and targets in entry order.
        categoryGrid(iconGrid, entries, targets,
                spec.hideLabels, iconBox, cellHeight);
        iconScroll.addView(iconGrid, new FrameLayout.LayoutParams(MATCH, WRAP));
        LinearLayout.LayoutParams iconScrollParams =
                new LinearLayout.LayoutParams(WRAP, WRAP);
        iconScrollParams.gravity = Gravity.CENTER_HORIZONTAL;
        folder.addView(iconScroll, iconScrollParams);
        overlay.addView(folder, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Root's content is hidden from accessibility while the folder covers it.
        root.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The blur reads root and draws into the backdrop behind the overlay.
        folderBlur = new ExpandedFolderBlur(folderBackdrop, root);
        folderPreviews = previews;
        folderTargets = targets;
        folderTitle = title;
        folderGrid = iconScroll;
        folderProgress = 0f;
        blurProgress = 0f;
        // Title and grid start transparent; the FolderMotion layer draws the flying icons above
        // them.
        if (animate) {
            title.setAlpha(0f);
            iconScroll.setAlpha(0f);
            folderMotion = new FolderMotion(host);
            overlay.addView(folderMotion, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        // The first pre-draw has layout done, so views can be gathered at their real places.
        overlay.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                overlay.getViewTreeObserver().removeOnPreDrawListener(this);
                // A folder closed before its first frame is ignored.
                if (folderOverlay != overlay) return true;
                // Without animation the blur is applied at full strength and the folder counts as
                // fully open.
                folderBlur.apply(animate ? 0f : 1f);
                if (!animate) {
                    folderProgress = 1f;
                    return true;
                }
                folderMotion.gather(overlay, previews, targets);
                folderPrepared = true;
                updateFolderMotion(0f, true);
                // Motion starts on the next frame, unless a close began in between.
                overlay.postOnAnimation(() -> {
                    if (folderOverlay == overlay && !folderReturning) {
                        runFolderMotion(true);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Draws the folder at one progress value: the flying icons, title alpha, row by row alpha of
     * the real icons, and blur.
     */
    private void updateFolderMotion(float value, boolean opening) {
        folderProgress = value;
        folderMotion.render(value);
        // Title alpha follows FolderMotionMath.labels; the grid itself stays opaque and rows fade
        // on their own.
        float decor = FolderMotionMath.labels(value);
        folderTitle.setAlpha(decor);
        folderGrid.setAlpha(1f);
        // Each icon's cell is faded by its row, i / 3, so rows can appear one after another.
        for (int i = 0; i < folderTargets.size(); i++) {
            ((View)folderTargets.get(i).getParent()).setAlpha(
                    FolderMotionMath.rowAlpha(value, i / FolderLayoutSpec.COLUMNS, opening));
        }
        // Closing blur scales from the blur captured at close start. Example: closing from
        // progress 0.6 with blur 0.8, at value 0.3 the ratio is 0.5 and blur is 0.8 ×
        // closingBlur(0.5). A start at 0 uses 0.
        blurProgress = opening ? FolderMotionMath.blur(value)
                : closeStartBlur
                        * FolderMotionMath.closingBlur(
                                closeStartProgress <= 0f ? 0f
                                        : value / closeStartProgress);
        folderBlur.progress(blurProgress, opening);
    }

    /**
     * Runs the folder from its current progress toward open or closed. Duration scales with
     * remaining distance: 440 ms for a full open, 390 ms for a full close, at least 60 ms.
     * Example: closing from 0.5 takes 195 ms. The interpolator is linear because the curves come
     * from FolderMotionMath.
     */
    private void runFolderMotion(boolean opening) {
        // Listeners are removed before cancel, so the old timer's end does not finish or close the
        // folder.
        if (folderTimer != null) {
            folderTimer.removeAllListeners();
            folderTimer.cancel();
        }
        FrameLayout overlay = folderOverlay;
        float target = opening ? 1f : 0f;
        // Start values are captured before the animator starts, for the scaled closing blur.
        if (!opening) {
            closeStartProgress = folderProgress;
            closeStartBlur = blurProgress;
        }
        // FolderMotion starts from the current progress, so a reversed animation does not jump.
        folderMotion.begin(opening, folderProgress);
        ValueAnimator motion = ValueAnimator.ofFloat(folderProgress, target);
        folderTimer = motion;
        motion.setInterpolator(new LinearInterpolator());
        long totalDuration = opening ? 440 : 390;
        motion.setDuration(Math.max(60,
                Math.round(totalDuration * Math.abs(target - folderProgress))));
        motion.addUpdateListener(valueAnimator -> {
            // Stale updates from a replaced overlay are ignored.
            if (folderOverlay == overlay) {
                updateFolderMotion((Float)valueAnimator.getAnimatedValue(), opening);
            }
        });
        motion.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Both checks ignore ends from an older overlay or a replaced timer.
                if (folderOverlay != overlay || folderTimer != motion) return;
                folderTimer = null;
                // A finished close tears the overlay down.
                if (!opening) {
                    finishCategory(overlay);
                    return;
                }
                // A finished open releases the gathered views and hides the motion layer, so the
                // real grid shows.
                folderMotion.releaseTargets();
                folderMotion.setVisibility(INVISIBLE);
            }
        });
        motion.start();
    }

    /**
     * Starts closing the open folder. Icon holds, landings and the launcher menu are cleared
     * first. If animation is off, the folder was never prepared or progress is 0, it closes at
     * once.
     */
    private void leaveCategory() {
        if (folderOverlay == null || folderReturning) return;
        // Holds and landings keep ghosts and posted callbacks that refer to the overlay, so they
        // go before it closes.
        finishIconHold(false);
        finishIconLanding();
        dismissNativeIconMenu();
        // Set before any return, which blocks repeat closes and a late opening start.
        folderReturning = true;
        if (!animate || !folderPrepared || folderProgress <= 0f) {
            clearCategory();
            return;
        }
        // After the opening ended the motion layer was hidden and released; it gathers views again
        // and draws the open state before the close runs next frame.
        if (folderMotion.getVisibility() != VISIBLE) {
            final FrameLayout overlay = folderOverlay;
            folderMotion.gather(overlay, folderPreviews, folderTargets);
            folderMotion.setVisibility(VISIBLE);
            folderMotion.render(1f);
            overlay.postOnAnimation(() -> {
                if (folderOverlay == overlay) runFolderMotion(false);
            });
            return;
        }
        // A close during the opening reverses the motion from its current progress.
        runFolderMotion(false);
    }

    /**
     * Called when the close animation ends; previews get full alpha back before teardown.
     */
    private void finishCategory(FrameLayout overlay) {
        if (folderOverlay != overlay) return;
        for (ImageView preview : folderPreviews) {
            if (preview != null) preview.setAlpha(1f);
        }
        folderMotion.setVisibility(INVISIBLE);
        clearCategory();
    }

    /**
     * Removes the folder overlay and resets every folder field. Safe to call with no folder open,
     * and it ends holds, landings and the menu first, since they refer to the overlay's views.
     */
    void clearCategory() {
        if (folderOverlay == null) return;
        finishIconHold(false);
        finishIconLanding();
        dismissNativeIconMenu();
        FrameLayout overlay = folderOverlay;
        // The overlay field is cleared first, so delayed callbacks that compare against it stop at
        // once.
        folderOverlay = null;
        folderContent = null;
        category = null;
        folderReturning = false;
        folderPrepared = false;
        if (folderTimer != null) {
            folderTimer.removeAllListeners();
            folderTimer.cancel();
            folderTimer = null;
        }
        if (folderMotion != null) {
            folderMotion.releaseTargets();
            folderMotion = null;
        }
        if (folderPreviews != null) {
            for (ImageView preview : folderPreviews) {
                if (preview != null) preview.setAlpha(1f);
            }
        }
        folderPreviews = null;
        folderTargets = null;
        folderTitle = null;
        folderGrid = null;
        folderIconGrid = null;
        folderEntries = null;
        folderSlots.clear();
        if (folderBlur != null) {
            folderBlur.reset();
            folderBlur = null;
        }
        // Removing the overlay also drops the motion layer inside it.
        removeView(overlay);
        // Root's content becomes visible to accessibility again.
        root.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Builds the folder grid three icons per line, each with an optional two-line label. Every
     * icon becomes an IconSlot and a motion target in entry order. An empty or null list shows the
     * empty-folder text and makes no slots, so icon drags stay off.
     */
    private void categoryGrid(LinearLayout parent, ArrayList<App> entries, List<ImageView> targets,
                              boolean hideLabels, int iconSide, int cellHeight) {
        if (entries == null || entries.isEmpty()) {
            parent.addView(text(tr("Пустая папка", "Empty folder"), 15));
            return;
        }
        // i steps by three, one line per three entries.
        for (int i = 0; i < entries.size(); i += FolderLayoutSpec.COLUMNS) {
            LinearLayout line = new LinearLayout(host);
            line.setClipChildren(false);
            parent.addView(line, new LinearLayout.LayoutParams(MATCH, cellHeight));
            for (int column = 0; column < FolderLayoutSpec.COLUMNS; column++) {
                LinearLayout cell = new LinearLayout(host);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                // Empty cells keep their share of width, so a short last line keeps its columns
                // aligned.
                line.addView(cell, new LinearLayout.LayoutParams(0, MATCH, 1));
                int index = i + column;
                if (index >= entries.size()) continue;
                App target = entries.get(index);
                ImageView icon = icon(target);
                targets.add(icon);
                cell.addView(icon, new LinearLayout.LayoutParams(iconSide, iconSide));
                TextView label = null;
                if (!hideLabels) {
                    label = text(target.name, 11);
                    label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    label.setLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setPadding(dp(3), dp(4), dp(3), 0);
                    cell.addView(label, new LinearLayout.LayoutParams(MATCH, WRAP));
                }
                // The slot binds data separately from its views, so a move can rebind apps without
                // rebuilding cells.
                IconSlot slot = new IconSlot(cell, icon, label);
                folderSlots.add(slot);
                slot.bind(target);
                // slot.app is read at click time, so clicks follow the app after a reorder rebinds
                // the slot.
                cell.setOnClickListener(view -> launch(slot.app));
                // While an icon hold exists the long click is consumed without opening a second
                // menu; the hold opens it itself.
                cell.setOnLongClickListener(view ->
                        iconHold != null || showIconMenu(icon, slot.app));
            }
        }
    }

    /**
     * Returns the saved package order for one folder. Missing data or a bad shape gives an empty
     * list, and empty strings are skipped.
     */
    private List<String> savedFolderIcons(String folder) {
        SharedPreferences prefs = host.getSharedPreferences(
                FOLDER_PREFS, Context.MODE_PRIVATE);
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONObject layouts = new JSONObject(
                    prefs.getString(FOLDER_ICON_ORDER, "{}"));
            // optJSONArray returns null when the folder has no entry or it is not an array.
            JSONArray packages = layouts.optJSONArray(folder);
            if (packages != null) {
                for (int i = 0; i < packages.length(); i++) {
                    String packageName = packages.optString(i);
                    if (!packageName.isEmpty()) result.add(packageName);
                }
            }
        } catch (JSONException | ClassCastException ignored) {
        }
        return result;
    }

    /**
     * Reorders a folder's apps by its saved order through FolderOrder.apply; with no saved order
     * the name order stays.
     */
    private void sortFolderIcons(String folder, ArrayList<App> entries) {
        List<String> order = savedFolderIcons(folder);
        if (order.isEmpty()) return;
        // Keyed by package, in the current order, so FolderOrder.apply works on package names.
        LinkedHashMap<String, App> byPackage = new LinkedHashMap<>();
        for (App entry : entries) {
            byPackage.put(entry.pkg, entry);
        }
        List<String> sorted = FolderOrder.apply(new ArrayList<>(byPackage.keySet()), order);
        entries.clear();
        for (String packageName : sorted) {
            entries.add(byPackage.get(packageName));
        }
    }

    /**
     * Saves the open folder's icon order. The recently added folder is never saved, since its
     * order comes from install time. The current packages are merged with the saved list, so apps
     * not shown now keep their saved places.
     */
    private void storeFolderIcons() {
        if (category == null || "Недавно добавленные".equals(category)
                || folderEntries == null) {
            return;
        }
        ArrayList<String> visible = new ArrayList<>();
        for (App entry : folderEntries) {
            visible.add(entry.pkg);
        }
        // Unreadable stored data falls back to an empty object, so saving one folder still works.
        List<String> order = FolderOrder.mergeForSave(visible, savedFolderIcons(category));
        SharedPreferences prefs = host.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE);
        JSONObject layouts;
        try {
            layouts = new JSONObject(prefs.getString(FOLDER_ICON_ORDER, "{}"));
        } catch (JSONException | ClassCastException ignored) {
            layouts = new JSONObject();
        }
        try {
            layouts.put(category, new JSONArray(order));
            prefs.edit().putString(FOLDER_ICON_ORDER, layouts.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Icon drags need an open folder with at least two slots, no running animation, progress at
     * least 0.99, no close in progress, and any folder except recently added.
     */
    private boolean folderIconsReady() {
        return folderOverlay != null && folderIconGrid != null && folderEntries != null
                && folderSlots.size() > 1 && !folderReturning && folderTimer == null
                && folderProgress >= 0.99f
                && !"Недавно добавленные".equals(category);
    }

    /**
     * Returns the slot index under a screen point, or -1. Points above or below the visible grid
     * viewport never hit, so rows scrolled out cannot be chosen. The grid math is done by
     * FolderIconDragSpec.slot with the first slot's height as row height and three columns.
     */
    private int folderSlotAt(float rawX, float rawY, boolean dropTarget) {
        if (folderIconGrid == null || folderGrid == null || folderSlots.isEmpty()) {
            return -1;
        }
        // Screen coordinates, since the hold tracks raw positions.
        folderGrid.getLocationOnScreen(iconViewportLocation);
        if (rawY < iconViewportLocation[1]
                || rawY >= iconViewportLocation[1] + folderGrid.getHeight()) {
            return -1;
        }
        // The grid's own screen position includes its scroll offset.
        folderIconGrid.getLocationOnScreen(iconGridLocation);
        return FolderIconDragSpec.slot(rawX - iconGridLocation[0],
                rawY - iconGridLocation[1], folderIconGrid.getWidth(),
                folderIconGrid.getHeight(), folderSlots.get(0).view.getHeight(),
                FolderLayoutSpec.COLUMNS, folderSlots.size(), dropTarget);
    }

    // Удержание значка в открытой папке: после долгого нажатия открывается
    // меню, а сдвиг пальца начинает перенос значка.
    private boolean handleFolderIconTouch(MotionEvent event) {
        // Watches touches on open-folder icons alongside normal dispatch. A down near an icon
        // starts a hold that arms after the long-press timeout; before that, moving past touch
        // slop cancels it and children keep the touch. Once armed, the hold consumes events,
        // movement starts a drag, and a lift without movement opens the menu.
        int action = event.getActionMasked();
        // A new down ends any earlier hold or landing.
        if (action == MotionEvent.ACTION_DOWN) {
            finishIconHold(false);
            finishIconLanding();
            // Holds are not started while the menu is open or fading.
            if (!folderIconsReady() || menuVisualClosing
                    || (nativeIconMenu != null && nativeIconMenu.active())) {
                return false;
            }
            int slot = folderSlotAt(event.getRawX(), event.getRawY(), false);
            if (slot < 0) {
                return false;
            }
            IconSlot view = folderSlots.get(slot);
            view.image.getLocationOnScreen(iconGridLocation);
            // Only touches on the icon count: within 8dp left or right of it and no more than 5dp
            // above it; below it is allowed.
            if (event.getRawX() < iconGridLocation[0] - dp(8)
                    || event.getRawX() > iconGridLocation[0] + view.image.getWidth()
                    + dp(8) || event.getRawY() < iconGridLocation[1] - dp(5)) {
                return false;
            }
            // The hold reads the down event's times and positions here.
            iconHold = new IconHold(slot, event);
            postDelayed(iconHold.arm, ViewConfiguration.getLongPressTimeout());
            // Down is still passed to children, so the cell can show pressed state and handle a
            // quick tap.
            return false;
        }
        // Events with no hold pass straight to normal handling.
        IconHold hold = iconHold;
        if (hold == null) {
            return false;
        }
        // A cancel or second finger ends the hold; an armed hold still consumes the event.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            finishIconHold(false);
            // hold is a local copy, so armed is still readable after finishIconHold cleared
            // iconHold.
            return hold.armed;
        }
        // Moves update the raw position and compare it to the down point with touch slop.
        if (action == MotionEvent.ACTION_MOVE) {
            hold.x = event.getRawX();
            hold.y = event.getRawY();
            boolean crossed = FolderIconDragSpec.moved(hold.x,
                    hold.y, hold.downX, hold.downY,
                    ViewConfiguration.get(host).getScaledTouchSlop());
            // Before arming, a move past slop is a scroll or swipe; the hold ends and children
            // keep the gesture.
            if (!hold.armed) {
                if (crossed) {
                    finishIconHold(false);
                }
                return false;
            }
            // An armed hold turns into a drag on the first move past slop.
            if (!hold.dragging && crossed) {
                startIconDrag(hold);
            }
            // During a drag the ghost follows, the target is tracked and edge scrolling is
            // reposted.
            if (hold.dragging) {
                positionFolderIcon(hold);
                trackFolderIconTarget(hold);
                removeCallbacks(folderIconEdgeScroll);
                postOnAnimation(folderIconEdgeScroll);
            }
            return true;
        }
        // Other actions, such as a second finger lifting, are consumed only if armed.
        if (action != MotionEvent.ACTION_UP) {
            return hold.armed;
        }
        // A lift before arming is a normal tap, left to the cell's click.
        if (!hold.armed) {
            finishIconHold(false);
            return false;
        }
        // Read before finishIconHold clears the hold.
        IconSlot slot = folderSlots.get(hold.source);
        if (hold.dragging) {
            hold.x = event.getRawX();
            hold.y = event.getRawY();
            finishIconHold(true);
        } else {
            finishIconHold(false);
            // The menu may already be open from the 140 ms timer, so it is not opened twice.
            if (nativeIconMenu == null || !nativeIconMenu.active()) {
                showIconMenu(slot.image, slot.app);
            }
        }
        return true;
    }

    /**
     * Runs after the long-press timeout. A hold that is no longer current is ignored, and one
     * whose folder stopped being ready is ended. Otherwise it arms the hold, sends a cancel to
     * children so the cell's own click and long click do not fire, and schedules the menu 140 ms
     * later unless a drag starts first.
     */
    private void armIconHold(IconHold hold) {
        if (iconHold != hold || !folderIconsReady()) {
            if (iconHold == hold) {
                finishIconHold(false);
            }
            return;
        }
        hold.armed = true;
        // Built from the hold's own down time and local position, so it matches the gesture
        // children saw.
        MotionEvent cancel = MotionEvent.obtain(
                hold.downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_CANCEL, hold.localX, hold.localY, 0);
        try {
            super.dispatchTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
        // The short delay lets a drag start before the menu opens.
        postDelayed(hold.menu, 140L);
    }

    /**
     * Turns an armed hold into an icon drag: the pending menu is cancelled, an open menu
     * dismissed, a ghost copy of the icon added to the page at 1.08 scale, and the source cell
     * hidden.
     */
    private void startIconDrag(IconHold hold) {
        // The menu timer must not fire once dragging.
        removeCallbacks(hold.menu);
        if (nativeIconMenu != null && nativeIconMenu.active()) {
            dismissNativeIconMenu();
        }
        hold.dragging = true;
        IconSlot slot = folderSlots.get(hold.source);
        slot.image.getLocationOnScreen(iconGridLocation);
        hold.anchorX = hold.downX - iconGridLocation[0];
        hold.anchorY = hold.downY - iconGridLocation[1];
        // The ghost has the icon's size; the anchor keeps the grabbed point under the finger.
        hold.ghost = icon(slot.app);
        hold.ghost.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        hold.ghost.setElevation(dp(15));
        addView(hold.ghost, new FrameLayout.LayoutParams(
                slot.image.getWidth(), slot.image.getHeight()));
        hold.ghost.setScaleX(1.08f);
        hold.ghost.setScaleY(1.08f);
        // The cell is hidden but keeps its place until the drop.
        slot.view.setAlpha(0f);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Moves the ghost to the finger, converting screen coordinates to page coordinates.
     */
    private void positionFolderIcon(IconHold hold) {
        getLocationOnScreen(iconPageLocation);
        hold.ghost.setTranslationX(hold.x - iconPageLocation[0] - hold.anchorX);
        hold.ghost.setTranslationY(hold.y - iconPageLocation[1] - hold.anchorY);
    }

    /**
     * Tracks the slot under the finger. A new slot must be held for 300 ms before others slide;
     * changing slot restarts the wait, and returning to the previewed slot cancels it.
     */
    private void trackFolderIconTarget(IconHold hold) {
        int target = folderSlotAt(hold.x, hold.y, true);
        if (target == hold.pending) {
            return;
        }
        hold.pending = target;
        removeCallbacks(hold.shift);
        // No target, or the already previewed slot, needs no new preview.
        if (target >= 0 && target != hold.preview) {
            postDelayed(hold.shift, FolderIconDragSpec.REORDER_DELAY_MS);
        }
    }

    /**
     * Slides every other cell into the place it would take if the dragged icon landed on the
     * previewed slot. Cells move by the offset between their line and column and the target
     * slot's; with animations off they jump.
     */
    private void previewIconShift(IconHold hold) {
        if (iconHold != hold || !hold.dragging || hold.pending < 0) {
            return;
        }
        hold.preview = hold.pending;
        for (int i = 0; i < folderSlots.size(); i++) {
            if (i == hold.source) {
                continue;
            }
            View view = folderSlots.get(i).view;
            // Same slot mapping as folder drags, so both drags preview the same way.
            int target = DragPlacement.previewSlot(
                    i, hold.source, hold.preview);
            View destination = folderSlots.get(target).view;
            // Cells sit in lines, so the horizontal offset is within a line and the vertical one
            // is between line tops.
            float x = destination.getLeft() - view.getLeft();
            float y = ((View)destination.getParent()).getTop()
                    - ((View)view.getParent()).getTop();
            view.animate().cancel();
            // Animator state is read again here, unlike the cached animate field.
            if (animatorsEnabled()) {
                view.animate().translationX(x).translationY(y)
                        .setDuration(205)
                        .setInterpolator(TILE_EASE).start();
            } else {
                view.setTranslationX(x);
                view.setTranslationY(y);
            }
        }
    }

    /**
     * One frame of edge scrolling in the open folder. It stops when the finger is more than 20dp
     * above or below the grid or outside its sides, or when DragPlacement.autoScroll with a 42dp
     * zone and dp(9) returns 0, or when the grid cannot scroll further.
     */
    private void scrollFolderIconDrag() {
        IconHold hold = iconHold;
        if (hold == null || !hold.dragging || !(folderGrid instanceof ScrollView)) {
            return;
        }
        folderGrid.getLocationOnScreen(iconViewportLocation);
        int top = iconViewportLocation[1];
        int bottom = top + folderGrid.getHeight();
        // Sideways the grid's own bounds are used with no extra margin.
        if (hold.y < top - dp(20) || hold.y > bottom + dp(20) || hold.x < iconViewportLocation[0]
                || hold.x >= iconViewportLocation[0] + folderGrid.getWidth()) {
            return;
        }
        // Each frame reposts itself while scrolling and tracks the target again, since cells moved
        // under the finger.
        int velocity = DragPlacement.autoScroll(hold.y, top, bottom, dp(42), dp(9));
        if (velocity == 0 || !folderGrid.canScrollVertically(Integer.signum(velocity))) {
            return;
        }
        folderGrid.scrollBy(0, velocity);
        trackFolderIconTarget(hold);
        postOnAnimation(folderIconEdgeScroll);
    }

    /**
     * Ends the current icon hold. All its callbacks are removed; a hold that never dragged ends
     * there. A drop on another slot moves the app in folderEntries, saves the order, rebinds every
     * slot and refreshes the tile's previews. Then cells slide from their old screen spots and the
     * ghost flies into its new cell, or is removed if animation is off or the cell is out of view.
     */
    private void finishIconHold(boolean drop) {
        IconHold hold = iconHold;
        if (hold == null) {
            return;
        }
        iconHold = null;
        // The arm, menu and shift runnables belong to this hold, so removing them cannot touch
        // another hold.
        removeCallbacks(hold.arm);
        removeCallbacks(hold.menu);
        removeCallbacks(hold.shift);
        removeCallbacks(folderIconEdgeScroll);
        if (!hold.dragging) {
            return;
        }
        // A drop uses the slot under the last finger position; no drop means -1.
        int target = drop ? folderSlotAt(hold.x, hold.y, true) : -1;
        // Old screen spots keyed by package, since each app moves to a new slot.
        HashMap<String, PointF> before = new HashMap<>();
        for (IconSlot slot : folderSlots) {
            slot.view.animate().cancel();
            // Spots are recorded only when the slide-in will be animated.
            if (drop && animatorsEnabled()) {
                slot.view.getLocationOnScreen(iconGridLocation);
                before.put(slot.app.pkg, new PointF(iconGridLocation[0],
                        iconGridLocation[1]));
            }
            slot.view.setTranslationX(0f);
            slot.view.setTranslationY(0f);
            slot.view.setAlpha(1f);
        }

        // Example: entries A, B, C, D with the source at 0 and the target at 2 become B, C, A, D.
        if (target >= 0 && target != hold.source && folderEntries != null) {
            folderEntries.add(target, folderEntries.remove(hold.source));
            storeFolderIcons();
            // Slot views stay in place; only their bound apps change.
            for (int i = 0; i < folderSlots.size(); i++) {
                folderSlots.get(i).bind(folderEntries.get(i));
            }
            // Previews on the folder tile show the first entries, so they are redrawn in the new
            // order.
            if (folderPreviews != null) {
                for (int i = 0; i < folderPreviews.length
                        && i < folderEntries.size(); i++) {
                    ImageView preview = folderPreviews[i];
                    if (preview == null) {
                        continue;
                    }
                    App entry = folderEntries.get(i);
                    preview.setImageDrawable(appDrawable(entry));
                    // Only direct icons get new click actions: the first three, or all when there
                    // are at most four entries. With more entries, indexes 3 and up sit in the
                    // mini grid, whose click opens the folder. Example: 6 entries rebind 0 to 2
                    // and only redraw 3 to 5.
                    if (i < 3 || folderEntries.size() <= 4) {
                        preview.setContentDescription(entry.name);
                        preview.setOnClickListener(view -> launch(entry));
                        preview.setOnLongClickListener(view ->
                                showIconMenu(view, entry));
                    }
                }
            }
            announceForAccessibility(String.format(tr("«%s» перемещено", "Moved “%s”"),
                    folderEntries.get(target).name));
        }

        // With no valid target the ghost flies back to its source.
        if (target < 0) {
            target = hold.source;
        }
        // The target check guards against a slot index from a changed grid.
        if (!drop || !animatorsEnabled() || hold.ghost == null
                || target >= folderSlots.size()) {
            if (hold.ghost != null) {
                removeView(hold.ghost);
            }
            return;
        }

        // Each cell except the target starts at its old screen spot and slides home in 185 ms.
        for (int i = 0; i < folderSlots.size(); i++) {
            if (i == target) {
                continue;
            }
            IconSlot slot = folderSlots.get(i);
            PointF location = before.get(slot.app.pkg);
            if (location == null) {
                continue;
            }
            slot.view.getLocationOnScreen(iconGridLocation);
            // The offset is the old screen spot minus the new one after rebinding.
            slot.view.setTranslationX(location.x - iconGridLocation[0]);
            slot.view.setTranslationY(location.y - iconGridLocation[1]);
            slot.view.animate().translationX(0f).translationY(0f)
                    .setDuration(185).setInterpolator(TILE_EASE).start();
        }
        // The landing cell stays transparent until the ghost reaches it.
        hold.landing = folderSlots.get(target).view;
        folderSlots.get(target).image.getLocationOnScreen(iconGridLocation);
        folderGrid.getLocationOnScreen(iconViewportLocation);
        // Место посадки вне видимой части сетки: значок просто убираем.
        if (iconGridLocation[1] < iconViewportLocation[1]
                || iconGridLocation[1] >= iconViewportLocation[1] + folderGrid.getHeight()) {
            // An off-screen target gets no flight; the cell shows at once since its alpha was
            // reset to 1 above.
            removeView(hold.ghost);
            return;
        }
        // Ghost translation is in page coordinates, so the page's screen position is subtracted.
        getLocationOnScreen(iconPageLocation);
        // finishIconLanding runs from the ghost's end action, or earlier when a new touch or
        // teardown calls it.
        iconLanding = hold;
        hold.landing.setAlpha(0f);
        hold.ghost.animate()
                .translationX(iconGridLocation[0] - iconPageLocation[0])
                .translationY(iconGridLocation[1] - iconPageLocation[1])
                .scaleX(1f).scaleY(1f).setDuration(185)
                .setInterpolator(TILE_EASE)
                .withEndAction(this::finishIconLanding).start();
    }

    /**
     * Ends a landing early or at its end: the end action is cleared before cancel so it does not
     * re-enter, the ghost is removed and the landing cell shown.
     */
    private void finishIconLanding() {
        IconHold hold = iconLanding;
        if (hold == null) {
            return;
        }
        iconLanding = null;
        if (hold.ghost != null) {
            hold.ghost.animate().withEndAction(null).cancel();
            removeView(hold.ghost);
        }
        if (hold.landing != null) {
            hold.landing.setAlpha(1f);
        }
    }

    /**
     * Builds the search layer: the result list, an empty-results text and the letter rail on the
     * right. A tap launches an app row and a long press opens the launcher menu anchored on the
     * row's icon.
     */
    private void buildSearchResults() {
        searchResults = new SearchResultsList(host);
        searchResults.setDivider(null);
        searchResults.setOverScrollMode(OVER_SCROLL_NEVER);
        searchResults.setVerticalScrollBarEnabled(false);
        searchResults.setItemsCanFocus(false);
        searchResults.setPadding(0, 0, 0, 0);
        searchResults.setClipToPadding(true);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(MATCH, MATCH);
        // The list's right margin matches the 29dp rail, so rows never sit under the letters.
        listParams.leftMargin = dp(20);
        listParams.rightMargin = dp(29);
        searchPane.addView(searchResults, listParams);
        results = new SearchAdapter();
        searchResults.setAdapter(results);
        // Section headers are disabled in the adapter, so taps only reach app rows.
        searchResults.setOnItemClickListener((list, row, position, id) -> {
            App target = results.entries.get(position).app;
            if (target != null) {
                launch(target);
            }
        });
        // Long presses are bounds-checked because the list can change under an older press.
        searchResults.setOnItemLongClickListener((list, row, position, id) -> {
            if (position >= results.entries.size()) {
                return false;
            }
            App target = results.entries.get(position).app;
            // An app row is a FrameLayout whose first child is the icon, which anchors the menu.
            return target != null && showIconMenu(
                    row instanceof FrameLayout ? ((FrameLayout)row).getChildAt(0) : row, target);
        });
        emptySearch = text(tr("Ничего не найдено", "No results"), 16);
        emptySearch.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        emptySearch.setPadding(0, dp(20), 0, 0);
        searchPane.addView(emptySearch, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP));
        // The rail reads results.sections, so it must be built after results.
        rail = new LetterRail();
        FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(dp(29), MATCH, Gravity.RIGHT);
        searchPane.addView(rail, railParams);
    }

    /**
     * Updates results from the field's current text.
     */
    private void updateResults() {
        updateResults(search.getText().toString());
    }

    /**
     * Rebuilds the results for a query, skipped when its normalized key matches what is shown.
     * Visible apps whose search key contains the key are kept in name order, and a header row goes
     * in whenever the section letter changes. Example: apps Alpha, Apex and Bravo in sections A
     * and B give rows A, Alpha, Apex, B, Bravo with sections A at 0 and B at 3.
     */
    private void updateResults(String query) {
        // The same normalization as App.searchKey, so both sides match the same way.
        String key = SearchOrder.queryKey(query);
        // refreshPlacement sets shownQuery to null to force a rebuild.
        if (key.equals(shownQuery)) {
            return;
        }
        shownQuery = key;
        results.entries.clear();
        results.sections.clear();
        ArrayList<App> found = new ArrayList<>();
        for (App entry : apps) {
            // Hidden apps never appear in results.
            if (IconPlacement.visible(entry.pkg, hiddenIcons) && entry.searchKey.contains(key)) {
                found.add(entry);
            }
        }
        // '\0' is never a section, so the first app always gets a header.
        char current = '\0';
        for (App entry : found) {
            char section = SearchOrder.section(entry.name);
            if (section != current) {
                results.sections.put(section, results.entries.size());
                results.entries.add(new SearchRow(null, section));
                current = section;
            }
            results.entries.add(new SearchRow(entry, section));
        }
        // The empty text and rail follow the new rows, and the list returns to the top.
        results.notifyDataSetChanged();
        emptySearch.setVisibility(found.isEmpty() ? VISIBLE : GONE);
        rail.setVisibility(!results.sections.isEmpty() ? VISIBLE : GONE);
        rail.rebuild();
        searchResults.setSelection(0);
    }

    /**
     * Every text on the page is white with a soft shadow; callers change size, gravity and
     * padding.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(dp(1.6f), 0f, dp(1), 0x99091221);
        return view;
    }

    /**
     * Gives each view its own copy of the app icon from its constant state, mutated so alpha or
     * bounds changes on one view do not reach others that share the state. Without a constant
     * state the shared drawable itself is returned, or null if the app has no icon.
     */
    private Drawable appDrawable(App target) {
        Drawable.ConstantState state = target.icon == null ? null : target.icon.getConstantState();
        return state == null ? target.icon : state.newDrawable(host.getResources()).mutate();
    }

    /**
     * Scaled to fit, keeping the icon's proportions inside any cell size.
     */
    private ImageView icon(App target) {
        ImageView view = new ImageView(host);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(appDrawable(target));
        return view;
    }

    /**
     * Loads icon overrides and hidden packages before the first render. Malformed JSON or a stored
     * value of another type is ignored, and empty folder names are dropped.
     */
    private void readIconPlacement() {
        SharedPreferences prefs = host.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject groups = new JSONObject(prefs.getString(ICON_GROUPS, "{}"));
            Iterator<String> keys = groups.keys();
            while (keys.hasNext()) {
                String packageName = keys.next();
                // optString returns an empty string for a missing or empty value, which is
                // skipped.
                String folder = groups.optString(packageName);
                if (!folder.isEmpty()) {
                    iconOverrides.put(packageName, folder);
                }
            }
        } catch (JSONException | ClassCastException ignored) {
        }
        try {
            // Only the set's contents are copied, never the stored set itself.
            Set<String> hidden = prefs.getStringSet(HIDDEN_ICONS, null);
            if (hidden != null) {
                hiddenIcons.addAll(hidden);
            }
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Writes overrides and hidden icons together; a copy of the hidden set is handed to the editor
     * so later changes to hiddenIcons do not touch it.
     */
    private void saveIconPlacement() {
        host.getSharedPreferences(FOLDER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(ICON_GROUPS, new JSONObject(iconOverrides).toString())
                .putStringSet(HIDDEN_ICONS, new HashSet<>(hiddenIcons))
                .apply();
    }

    /**
     * Re-renders after a placement change. An open folder is closed first, since render does
     * nothing while one is open, and a landing drag is finished. During search the results are
     * forced to rebuild; otherwise the scroll position is restored after the next layout, since
     * render scrolls to the top.
     */
    private void refreshPlacement() {
        int scrollY = scroller.getScrollY();
        if (category != null) {
            clearCategory();
        }
        if (landingDrag != null) {
            finishLanding(landingDrag);
        }
        render();
        // The next search, now or later, rebuilds its rows from the new placement.
        shownQuery = null;
        if (searching) {
            updateResults();
        } else {
            // Posted to the scroller, so the restore runs after the new rows are laid out.
            scroller.post(() -> {
                if (isAttachedToWindow()) {
                    scroller.scrollTo(0, scrollY);
                }
            });
        }
    }

    /**
     * Offers the other known folders for one app through IconPlacement.destinations. Choosing the
     * app's default folder removes its override, so saved data only holds real overrides; any
     * other folder is saved as an override.
     */
    private void chooseIconFolder(App target) {
        List<String> destinations = IconPlacement.destinations(availableGroups,
                IconPlacement.category(target.pkg, group(target), iconOverrides));
        // Only one known folder means there is nowhere to move.
        if (destinations.isEmpty()) {
            Toast.makeText(host, tr("Нет другой папки", "No other folders"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[destinations.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = displayGroup(destinations.get(i));
        }
        new AlertDialog.Builder(host)
                .setTitle(String.format(tr("Переместить «%s»", "Move “%s”"), target.name))
                .setItems(labels, (dialog, which) -> {
                    String folder = destinations.get(which);
                    // The default comes from group, the same lookup render uses.
                    if (folder.equals(group(target))) {
                        iconOverrides.remove(target.pkg);
                    } else {
                        iconOverrides.put(target.pkg, folder);
                    }
                    // Saved before refresh, so a later page reads the same placement.
                    saveIconPlacement();
                    refreshPlacement();
                    Toast.makeText(host, String.format(tr("Перемещено в «%s»", "Moved to “%s”"),
                            displayGroup(folder)), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(tr("Отмена", "Cancel"), null)
                .show();
    }

    /**
     * Lists hidden apps in name order and unhides the one chosen; nothing happens when none are
     * hidden.
     */
    private void showHiddenIcons() {
        ArrayList<App> hidden = new ArrayList<>();
        for (App entry : apps) {
            if (hiddenIcons.contains(entry.pkg)) {
                hidden.add(entry);
            }
        }
        if (hidden.isEmpty()) {
            return;
        }
        String[] labels = new String[hidden.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = hidden.get(i).name;
        }
        new AlertDialog.Builder(host)
                .setTitle(tr("Вернуть в библиотеку", "Restore to App Library"))
                .setItems(labels, (dialog, which) -> {
                    // Index which matches hidden, since labels were built from it in the same
                    // order.
                    hiddenIcons.remove(hidden.get(which).pkg);
                    saveIconPlacement();
                    refreshPlacement();
                })
                .setNegativeButton(tr("Отмена", "Cancel"), null)
                .show();
    }

    /**
     * Lists visible apps, then offers to move one to another folder or hide it. Hiding saves and
     * re-renders at once; moving goes through chooseIconFolder.
     */
    private void manageIconPlacement() {
        ArrayList<App> visible = new ArrayList<>();
        for (App entry : apps) {
            if (IconPlacement.visible(entry.pkg, hiddenIcons)) {
                visible.add(entry);
            }
        }
        if (visible.isEmpty()) {
            return;
        }
        String[] labels = new String[visible.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = visible.get(i).name;
        }
        new AlertDialog.Builder(host)
                .setTitle(tr("Расположение значков", "Icon placement"))
                .setItems(labels, (dialog, which) -> {
                    App target = visible.get(which);
                    new AlertDialog.Builder(host)
                            .setTitle(target.name)
                            .setItems(new String[]{
                                    tr("Переместить в папку", "Move to folder"),
                                    tr("Скрыть из библиотеки", "Hide from App Library")},
                                    (actions, action) -> {
                                        if (action == 0) {
                                            chooseIconFolder(target);
                                        } else {
                                            // A hidden app leaves the grid and search until
                                            // restored.
                                            hiddenIcons.add(target.pkg);
                                            saveIconPlacement();
                                            refreshPlacement();
                                        }
                                    })
                            .setNegativeButton(tr("Отмена", "Cancel"), null)
                            .show();
                })
                .setNegativeButton(tr("Отмена", "Cancel"), null)
                .show();
    }

    /**
     * Opens the launcher menu for an app. Refused during a folder drag, after a close request,
     * while a folder closes or the menu fades, or when the anchor is detached. Without a menu
     * bridge a toast is shown and true is returned so the long click is still consumed. On success
     * the focus callback blurs the page; on failure a toast is shown if the page is still up.
     */
    private boolean showIconMenu(View anchor, App target) {
        if (folderDrag != null || closing || folderReturning || menuVisualClosing
                || anchor == null || !anchor.isAttachedToWindow()) {
            return false;
        }
        // True keeps the long click consumed even when nothing opens.
        if (nativeIconMenu == null) {
            Toast.makeText(host, tr("Штатное меню здесь недоступно",
                    "The launcher menu is unavailable here"), Toast.LENGTH_SHORT).show();
            return true;
        }
        // The menu targets the exact launcher activity read at load time.
        return nativeIconMenu.open(anchor, new ComponentName(target.pkg, target.cls),
                () -> focusNativeIcon(anchor, target),
                () -> {
                    if (!closing && isAttachedToWindow()) {
                        Toast.makeText(host, tr("Не удалось открыть меню лаунчера",
                                "Could not open the launcher menu"), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets up the menu blur and a focused copy of the icon over the anchor, then animates them in
     * once the menu is shown. The blur goes on the open folder's content if there is one, else on
     * root.
     */
    private void focusNativeIcon(View anchor, App target) {
        if (!isAttachedToWindow()) {
            return;
        }
        // Any older blur or focus icon is removed first.
        clearMenuVisual();
        if (searching) {
            hideKeyboard();
        }
        // With a folder open only its content blurs; on the home grid the whole of root does.
        menuBlurTarget = folderContent != null ? folderContent : root;
        if (menuBlurSteps == null) {
            // Радиус размытия берём у лаунчера, если он его объявляет.
            float radius = dp(19);
            // The radius comes from the launcher package's resources when it declares one, else
            // 19dp.
            int id = host.getResources().getIdentifier("shortcut_menu_blur_radius", "dimen", "com.miui.home");
            if (id != 0) {
                radius = Math.max(1, host.getResources().getDimensionPixelSize(id));
            }
            // Step i has radius i × radius / 20; with 40 px, step 10 is 20 px and step 20 is 40
            // px. Entry 0 stays null, which means no blur.
            RenderEffect[] steps = new RenderEffect[MenuMotion.STEPS + 1];
            for (int i = 1; i <= MenuMotion.STEPS; i++) {
                float step = i * radius / MenuMotion.STEPS;
                try {
                    steps[i] = RenderEffect.createBlurEffect(step, step, Shader.TileMode.CLAMP);
                } catch (RuntimeException | LinkageError ignored) {
                    // If creating an effect fails, later entries stay null and render as no blur.
                    break;
                }
            }
            menuBlurSteps = steps;
        }
        // The focus icon is placed over the anchor in page coordinates, so it covers the real icon
        // exactly.
        int[] anchorLocation = new int[2];
        int[] pageLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(pageLocation);
        menuFocusIcon = icon(target);
        menuFocusIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // It starts transparent and fades in with the blur.
        menuFocusIcon.setAlpha(0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(anchor.getWidth(), anchor.getHeight());
        params.leftMargin = anchorLocation[0] - pageLocation[0];
        params.topMargin = anchorLocation[1] - pageLocation[1];
        addView(menuFocusIcon, params);
        ImageView focus = menuFocusIcon;
        // With animations off the full state is drawn at once.
        if (!animatorsEnabled()) {
            renderMenuVisual(1f);
            return;
        }
        // The fade starts next frame, only if this focus icon is still current, no close began and
        // the menu is still visible.
        postOnAnimation(() -> {
            if (menuFocusIcon == focus && !menuVisualClosing && nativeIconMenu.visible()) {
                animateMenuVisual(true);
            }
        });
    }

    /**
     * Draws the menu state at one progress value: home glass suppression and prompt alpha on the
     * home grid, blur step, and the focus icon's alpha and scale.
     */
    private void renderMenuVisual(float progress) {
        menuProgress = progress;
        // Home chrome is changed only when root is blurred outside search.
        if (menuBlurTarget == root && !searching) {
            updateMenuHomeChrome(MenuMotion.suppressHomeChrome(progress));
            searchPrompt.setAlpha(MenuMotion.searchHintAlpha(progress));
        }
        // Blur is applied in 20 steps and set only when the step changes, since creating effects
        // is costly.
        int step = MenuMotion.step(progress);
        if (menuBlurStep != step) {
            menuBlurStep = step;
            if (menuBlurTarget != null) {
                menuBlurTarget.setRenderEffect(menuBlurSteps[step]);
            }
        }
        if (menuFocusIcon != null) {
            menuFocusIcon.setAlpha(MenuMotion.iconAlpha(progress));
            // Scale grows from 1 at progress 0 to 1.055 at progress 1.
            float scale = progress * 0.055f + 1f;
            menuFocusIcon.setScaleX(scale);
            menuFocusIcon.setScaleY(scale);
        }
    }

    /**
     * Hides a tile's glass and background; mode -1 makes clipFolderGlass choose again once
     * suppression ends.
     */
    private void suppressMenuTileMaterial(ScrollTile tile) {
        skin.setViewportVisible(tile.material, false);
        if (tile.card.getBackground() != null) {
            tile.card.setBackground(null);
        }
        tile.mode = -1;
    }

    /**
     * Turns home glass off or on, only on change. Turning it off hides the search bar and tile
     * materials; turning it on re-sorts the tiles at once.
     */
    private void updateMenuHomeChrome(boolean suppressed) {
        if (menuHomeChromeSuppressed == suppressed) {
            return;
        }
        menuHomeChromeSuppressed = suppressed;
        skin.setViewportVisible(searchMaterial, !suppressed);
        if (suppressed) {
            for (ScrollTile tile : scrollTiles) {
                suppressMenuTileMaterial(tile);
            }
        } else {
            clipFolderGlass();
        }
    }

    /**
     * Animates the menu blur toward open or closed from the current progress. A close in progress
     * is never restarted. Animations off, or a gap under 0.02, jump straight to the end, where a
     * close clears everything.
     */
    private void animateMenuVisual(boolean open) {
        if (menuBlurTarget == null) {
            return;
        }
        // Repeated close requests, such as one per frame from the pre-draw listener, do nothing
        // while one runs.
        if (!open && menuVisualClosing) {
            return;
        }
        // Set before the animator starts, so touches are swallowed for the whole close.
        menuVisualClosing = !open;
        ValueAnimator previous = menuMotion;
        menuMotion = null;
        if (previous != null) {
            previous.cancel();
        }
        float target = open ? 1f : 0f;
        // Example: opening from 0.99 jumps to 1 without an animator.
        if (!animatorsEnabled() || Math.abs(menuProgress - target) < 0.02f) {
            if (open) {
                renderMenuVisual(1f);
            } else {
                clearMenuVisual();
            }
            return;
        }
        // Starting from menuProgress lets a reversed animation continue smoothly.
        ValueAnimator next = ValueAnimator.ofFloat(menuProgress, target);
        menuMotion = next;
        next.setDuration(MenuMotion.duration(open));
        // Open eases in along a curve; close is linear, with MenuMotion shaping the values.
        next.setInterpolator(open ? new PathInterpolator(0.28f, 0.07f, 0.28f, 1f)
                : new LinearInterpolator());
        // Updates from a replaced animator are ignored.
        next.addUpdateListener(valueAnimator -> {
            if (menuMotion == next) {
                renderMenuVisual((Float)valueAnimator.getAnimatedValue());
            }
        });
        next.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // Only the current animator may end the close.
                if (menuMotion != next) return;
                menuMotion = null;
                if (!open) {
                    clearMenuVisual();
                }
            }
        });
        next.start();
    }

    /**
     * Closes the menu with its animation and fades the blur out.
     */
    private void closeIconMenuAnimated() {
        if (nativeIconMenu != null) {
            nativeIconMenu.dismissAnimated();
        }
        animateMenuVisual(false);
    }

    /**
     * Removes every trace of the menu visual at once: animator, blur effect, focus icon,
     * suppressed glass and prompt alpha. Touches reach the page again once menuVisualClosing is
     * cleared.
     */
    private void clearMenuVisual() {
        ValueAnimator previous = menuMotion;
        menuMotion = null;
        if (previous != null) {
            previous.cancel();
        }
        // The prompt alpha is restored only where renderMenuVisual changed it.
        if (menuBlurTarget == root && !searching) {
            searchPrompt.setAlpha(1f);
        }
        // Turning glass back on also re-sorts the tiles.
        updateMenuHomeChrome(false);
        if (menuBlurTarget != null) {
            menuBlurTarget.setRenderEffect(null);
            menuBlurTarget = null;
        }
        if (menuFocusIcon != null) {
            removeView(menuFocusIcon);
            menuFocusIcon = null;
        }
        // Progress and step go back to 0 so the next open starts clean.
        menuProgress = 0f;
        menuBlurStep = 0;
        menuVisualClosing = false;
    }

    /**
     * Closes the menu without animation and clears the blur; used when folders close and on
     * detach.
     */
    void dismissNativeIconMenu() {
        if (nativeIconMenu != null) {
            nativeIconMenu.dismiss();
        }
        clearMenuVisual();
    }

    /**
     * Starts the app's launcher activity in its own task, bringing an existing task to the front
     * as a launcher does, then leaves the page without animation. A start that throws shows a
     * toast and keeps the page.
     */
    private void launch(App target) {
        // The same launcher intent that readApps queried, aimed at the stored activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(target.pkg, target.cls))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            hideKeyboard();
            host.startActivity(intent);
            // Runs only after startActivity returned without throwing.
            exitNow();
        } catch (RuntimeException ignored) {
            Toast.makeText(host, String.format(tr("Не удалось открыть «%s»", "Could not open “%s”"),
                    target.name), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One icon cell in the open folder: the views stay fixed, and bind swaps in another app after
     * a move.
     */
    private final class IconSlot {
        final View view;
        final ImageView image;
        final TextView title;
        /**
         * Reassigned by bind; click and menu handlers read it when they run.
         */
        App app;

        IconSlot(View view, ImageView image, TextView title) {
            this.view = view;
            this.image = image;
            this.title = title;
        }

        /**
         * Updates icon, description and label together, so all three always name the same app.
         */
        void bind(App target) {
            app = target;
            image.setImageDrawable(appDrawable(target));
            view.setContentDescription(target.name);
            if (title != null) {
                title.setText(target.name);
            }
        }
    }

    /**
     * State of one touch on an open folder icon, from down through arming, dragging and landing.
     */
    private final class IconHold {
        final int source;
        final long downTime;
        final float downX;
        final float downY;
        final float localX;
        final float localY;
        /**
         * Runnables are fields so removeCallbacks can remove exactly this hold's posts.
         */
        final Runnable arm = () -> armIconHold(this);
        final Runnable menu = this::showMenu;
        final Runnable shift = () -> previewIconShift(this);
        /**
         * Slot waiting out the 300 ms hover; -1 for none.
         */
        int pending = -1;
        /**
         * Slot the others currently slide around; starts at the source, meaning no shift.
         */
        int preview;
        /**
         * Armed after the long-press timeout; dragging after moving past slop once armed.
         */
        boolean armed;
        boolean dragging;
        float x;
        float y;
        float anchorX;
        float anchorY;
        ImageView ghost;
        View landing;

        IconHold(int source, MotionEvent event) {
            this.source = source;
            preview = source;
            downTime = event.getDownTime();
            downX = event.getRawX();
            x = downX;
            downY = event.getRawY();
            y = downY;
            localX = event.getX();
            localY = event.getY();
        }

        /**
         * Runs 140 ms after arming; a hold that was replaced, disarmed or turned into a drag opens
         * no menu.
         */
        private void showMenu() {
            if (iconHold != this || !armed || dragging) {
                return;
            }
            IconSlot slot = folderSlots.get(source);
            showIconMenu(slot.image, slot.app);
        }
    }

    /**
     * One launcher activity as read at load time; shared across pages through the static cache.
     */
    private static final class App {
        final String name;
        final String pkg;
        final String cls;
        /**
         * Computed once from the name with SearchOrder.queryKey, so each search only does a
         * contains test.
         */
        final String searchKey;
        final Drawable icon;
        /**
         * Manifest category, which AppCategories uses for the default folder.
         */
        final int type;
        /**
         * First install time, or 0 when unknown; orders the recently added folder.
         */
        final long installed;

        App(String name, String pkg, String cls,
            Drawable icon, int type, long installed) {
            this.name = name;
            this.pkg = pkg;
            this.cls = cls;
            this.searchKey = SearchOrder.queryKey(name);
            this.icon = icon;
            this.type = type;
            this.installed = installed;
        }
    }

    /**
     * State of one folder drag, from start through landing.
     */
    private static final class FolderDrag {
        final ScrollTile source;
        /**
         * Finger position relative to categories.
         */
        float x;
        float y;
        float anchorX;
        float anchorY;
        ScrollTile target;
        ImageView ghost;
        /**
         * tracking is true while the finger moves; dropped records whether the lift landed on
         * another tile.
         */
        boolean tracking;
        boolean dropped;
        /**
         * Set after children have been sent their one cancel.
         */
        boolean childCancelled;
        FolderDrag(ScrollTile source) {
            this.source = source;
        }
    }

    // Плитка папки в прокрутке и её текущее состояние стекла и сдвига.
    private static final class ScrollTile {
        /**
         * Folder name as stored, used as key in saved orders and for drag lookups.
         */
        final String name;
        final LinearLayout wrap;
        final FrameLayout card;
        final ImageView material;
        final Drawable clippedBackground;
        /**
         * Glass mode from clipFolderGlass; starts at 2, matching the glass applied at creation. -1
         * forces the next pass to set it again.
         */
        int mode = TileClip.FULL;
        /**
         * Last target given to slideTile; NaN means none, so any target counts as new.
         */
        float motionX = Float.NaN;
        float motionY = Float.NaN;
        /**
         * True while the tile shows its clipped background because it moves; clipFolderGlass skips
         * it until finishLanding.
         */
        boolean movingMaterial;

        ScrollTile(String name, LinearLayout wrap, FrameLayout card,
                   ImageView material, Drawable clippedBackground) {
            this.name = name;
            this.wrap = wrap;
            this.card = card;
            this.material = material;
            this.clippedBackground = clippedBackground;
        }
    }

    /**
     * A result row; a null app marks a section header.
     */
    private static final class SearchRow {
        final App app;
        final char section;

        SearchRow(App app, char section) {
            this.app = app;
            this.section = section;
        }
    }

    /**
     * Serves the result rows. Headers and app rows are separate view types, so recycled views are
     * always the right kind, and headers are disabled so they cannot be tapped.
     */
    private final class SearchAdapter extends BaseAdapter {
        final ArrayList<SearchRow> entries = new ArrayList<>();
        /**
         * Section letter to the row index of its header, in list order; the rail reads it in that
         * order.
         */
        final LinkedHashMap<Character, Integer> sections = new LinkedHashMap<>();

        @Override public int getCount() { return entries.size(); }
        @Override public Object getItem(int position) { return entries.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public int getViewTypeCount() { return 2; }
        @Override public boolean areAllItemsEnabled() { return false; }
        /**
         * Headers are disabled, which also stops list clicks on them.
         */
        @Override public boolean isEnabled(int position) {
            return entries.get(position).app != null;
        }
        @Override public int getItemViewType(int position) {
            return entries.get(position).app == null ? 0 : 1;
        }

        /**
         * Builds or reuses a row. A header is a bold 32dp text; an app row is a 64dp frame with
         * icon, label and separator added once in that child order, then filled on each reuse.
         */
        @Override public View getView(int position, View old, ViewGroup parent) {
            SearchRow row = entries.get(position);
            // Reused header views are the TextView built here, as the view type guarantees.
            if (row.app == null) {
                TextView header = old == null ? text("", 15) : (TextView)old;
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(dp(12), 0, 0, 0);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setLayoutParams(new AbsListView.LayoutParams(MATCH, dp(32)));
                header.setAccessibilityHeading(true);
                header.setText(String.valueOf(row.section));
                return header;
            }
            FrameLayout item = old == null
                    ? new FrameLayout(host) : (FrameLayout)old;
            // Children are built only once per row view; later calls just fill them, relying on
            // the order icon, label, line.
            if (old == null) {
                item.setLayoutParams(new AbsListView.LayoutParams(MATCH, dp(64)));
                ImageView icon = new ImageView(host);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(43), dp(43), Gravity.CENTER_VERTICAL | Gravity.LEFT);
                iconParams.leftMargin = dp(12);
                item.addView(icon, iconParams);
                TextView label = text("", 16);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setGravity(Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(MATCH, MATCH);
                labelParams.leftMargin = dp(70);
                labelParams.rightMargin = dp(10);
                item.addView(label, labelParams);
                View line = new View(host);
                line.setBackgroundColor(0x2bffffff);
                FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(MATCH, dp(1), Gravity.BOTTOM);
                lineParams.leftMargin = dp(70);
                lineParams.rightMargin = dp(10);
                item.addView(line, lineParams);
            }
            ((ImageView)item.getChildAt(0)).setImageDrawable(appDrawable(row.app));
            ((TextView)item.getChildAt(1)).setText(row.app.name);
            // The separator is hidden on the last row and above a header, so lines only divide
            // apps inside a section.
            item.getChildAt(2).setVisibility(position + 1 >= entries.size()
                    || entries.get(position + 1).app == null ? View.INVISIBLE : View.VISIBLE);
            return item;
        }
    }

    /**
     * Letter index beside the results. Letters are laid out across the whole pane but shifted by
     * translation so they spread over the part above the keyboard. Touching or dragging along it
     * jumps the list to the section under the finger.
     */
    private final class LetterRail extends LinearLayout {
        private int active = -1;
        private int visibleHeight = -1;

        /**
         * Padding of 6dp at both ends keeps the first and last letter off the edges.
         */
        LetterRail() {
            super(host);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(0, dp(6), 0, dp(6));
        }

        /**
         * Recreates one mark per section; ViewportMath.railMark chooses what each shows from its
         * letter, index and count, and a click jumps to that section's header.
         */
        void rebuild() {
            removeAllViews();
            int total = results.sections.size();
            int index = 0;
            for (Map.Entry<Character, Integer> section : results.sections.entrySet()) {
                // The visible mark may differ from the letter; the description always names the
                // letter itself.
                TextView mark = text(String.valueOf(
                        ViewportMath.railMark(section.getKey(), index, total)), 11);
                mark.setGravity(Gravity.CENTER);
                mark.setIncludeFontPadding(false);
                mark.setTextColor(0xf0ffffff);
                mark.setTypeface(Typeface.DEFAULT_BOLD);
                mark.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
                mark.setContentDescription(tr("Буква ", "Letter ") + section.getKey());
                // Each mark jumps to its own header row, so a tap needs no hit testing.
                mark.setOnClickListener(view -> jump(section.getValue()));
                addView(mark,
                        new LinearLayout.LayoutParams(MATCH, 0, 1));
                index++;
            }
        }

        /**
         * Stores the height left visible above the keyboard and re-spreads the letters when it
         * changes.
         */
        void updateHeight(int height) {
            if (visibleHeight == height) {
                return;
            }
            visibleHeight = height;
            positionLetters();
        }

        /**
         * Layout resets children to their weighted places, so translations are recomputed
         * afterwards.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top,
                                int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            positionLetters();
        }

        /**
         * Spreads letters evenly over the visible height. Example: visible 800 px, 16 px padding
         * each end and 4 letters gives 768 px of track, so centers fall at 112, 304, 496 and 688.
         */
        private void positionLetters() {
            // Буквы распределяются по видимой над клавиатурой высоте.
            int count = getChildCount();
            if (count == 0 || getHeight() == 0) {
                return;
            }
            // A negative visible height means none was set yet, and the full height is used.
            int viewport = visibleHeight < 0
                    ? getHeight()
                    : Math.min(visibleHeight, getHeight());
            int track = getPaddingTop();
            int available = Math.max(0, viewport - track - getPaddingBottom());
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Each child is moved from its laid-out place so its center lands on the computed
                // center.
                float center = track + ((i + 0.5f) * available / count);
                child.setTranslationY(center - child.getTop() - child.getHeight() * 0.5f);
            }
        }

        /**
         * Puts the header row at the top of the list.
         */
        private void jump(int row) {
            searchResults.setSelectionFromTop(row, 0);
        }

        /**
         * Intercepting everything lets the rail follow a drag across letters instead of each
         * letter taking its own touch.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }

        /**
         * Down and move jump to the section under the finger; lift and cancel reset the active
         * index, and every event is consumed.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (getChildCount() == 0) {
                        return true;
                    }
                    // The same visible height as positionLetters, so hits match where letters are
                    // drawn.
                    int viewport = visibleHeight < 0
                            ? getHeight()
                            : Math.min(visibleHeight, getHeight());
                    if (event.getY() > viewport) {
                        // Касание ниже видимой части полосы игнорируем.
                        return true;
                    }
                    // ViewportMath.indexAt maps the touch over the same padded track used for
                    // placing letters.
                    int sectionIndex = ViewportMath.indexAt(event.getY(), getPaddingTop(),
                            viewport - getPaddingTop() - getPaddingBottom(), getChildCount());
                    // A jump happens only when the finger reaches a new section, not on every
                    // move.
                    if (sectionIndex != active) {
                        active = sectionIndex;
                        int sectionPosition = 0;
                        // Map values come in the same order as the marks, so the n-th value is the
                        // n-th section's header row.
                        for (int position : results.sections.values()) {
                            if (sectionPosition++ == sectionIndex) {
                                jump(position);
                                break;
                            }
                        }
                    }
                    return true;
                // Clearing active lets the next touch on the same letter jump again.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    active = -1;
                    return true;
                default:
                    return true;
            }
        }
    }
}
