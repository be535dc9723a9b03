/*
 * Records how the launcher's own large folder configures its glass views and replays those calls
 * on the App Library tile. It also traces what the tile itself receives while it draws. prepare()
 * picks the View setters to intercept, and each intercepted call reaches read(). read() updates
 * the GlassState of the tile drawn between begin() and finish(), and for views inside the real
 * folder it stores deep-copied arguments per theme. replay() later invokes the best stored set on
 * a tile, and info() turns the last finished trace into a Russian or English status text. All
 * state is static and held without locking.
 */
package io.github.torratia.applibrary;

import android.content.res.Configuration;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Copies graphics parameters from the normally styled 2x2 launcher folder
 * to the same App Library entry point. A snapshot is always tied to the
 * folder's Light/Dark theme and is never reused in the other theme.
 */
final class FolderRenderTrace {
    /**
     * Setter names matched by prepare() against View methods; read() also turns some of them into
     * GlassState fields.
     */
    private static final String[] NAMES = {
        "setMiBackgroundBlurMode", "setMiBackgroundBlurRadius", "setMiViewBlurMode",
        "setMiBackgroundBlurType", "setMiBackgroundBlurEnhanceFlag",
        "setMiBackgroundLightBlendMode", "setMiBackgroundBlendColors",
        "setMiBackgroundBlurScaleRatio", "setMixEffectEnabled", "setMiBloomStroke",
    };
    /**
     * Per-view recipe being built from a folder view; weak keys let a discarded folder view be
     * collected along with its recipe.
     */
    private static final WeakHashMap<View, Recipe> stock = new WeakHashMap<>();
    /**
     * Best recipe for each night-mode value from theme(), used by replay() and info(); it may be
     * the same object that is still being filled in stock.
     */
    private static final LinkedHashMap<Integer, Recipe> samples = new LinkedHashMap<>();
    private static Class<?> realFolder;
    /**
     * The tile whose draw is being traced, set by begin() and cleared by finish(), so calls on
     * other views leave current untouched.
     */
    private static View target;
    private static GlassState current;
    private static GlassState last;
    private static int hooks;
    private static int applied;
    private static boolean bloom;
    private static boolean fill;
    /**
     * Holds one of three labels set by selected(); info() maps them to glass, standard or unknown
     * for the English text.
     */
    private static String style = "не прочитан";

    private FolderRenderTrace() {}

    /**
     * Loads the folder class without initializing it. Keeps the public View methods named in NAMES
     * that take one to three parameters, each a primitive, float[], int[] or ArrayList, which are
     * exactly the kinds copy() can duplicate. A method with any other parameter type is dropped.
     */
    static Method[] prepare(ClassLoader loader) throws ClassNotFoundException {
        realFolder = Class.forName(
                "com.miui.home.folder.FolderIcon2x2", false, loader);
        List<Method> selected = new ArrayList<>();
        for (Method method : View.class.getMethods()) {
            boolean known = false;
            for (String name : NAMES) known |= name.equals(method.getName());
            if (!known || method.getParameterCount() == 0
                    || method.getParameterCount() > 3) continue;
            boolean copyable = true;
            for (Class<?> type : method.getParameterTypes())
                copyable &= type.isPrimitive() || type == float[].class
                        || type == int[].class || type == ArrayList.class;
            if (copyable) selected.add(method);
        }
        return selected.toArray(new Method[0]);
    }

    static void installed() { hooks++; }

    /**
     * Starts a trace with a fresh GlassState, so values from an earlier draw never leak into this
     * one; must be paired with finish().
     */
    static void begin(View host) { target = host; current = new GlassState(); }

    static void viewMode(Object receiver, int value) {
        if (receiver == target && current != null) current.viewMode = value;
    }

    static void blend(Object receiver, boolean value) {
        if (receiver == target && current != null) current.blend = value;
    }

    static boolean visibleGlass() { return current != null && current.ready(); }

    /** Drops the tile's fill once native glass is confirmed for the current draw. */
    static int fillAlpha(int authored) {
        return current == null ? authored : current.fillAlpha(authored);
    }

    static void recordFill(int original) {
        if (current != null) current.fillAlpha = original;
    }

    /**
     * Publishes the finished trace for info(): the whole state in last, plus the call count, the
     * edge highlight and whether a background blur mode above zero was set. With no begin() since
     * the last finish(), current is null and the earlier summary stays.
     */
    static void finish() {
        if (current != null) {
            last = current;
            applied = current.calls;
            bloom = current.stroke;
            fill = current.backgroundMode > 0;
        }
        target = null;
        current = null;
    }

    /**
     * Receives every intercepted setter call with its arguments. Calls on the traced tile update
     * current from the first argument. Other calls may be kept as folder samples below. Calls with
     * no arguments never change current. Returns true when a folder sample was promoted, so the
     * caller knows a new launcher glass is known.
     */
    static boolean read(View receiver, Method method, List<Object> args) {
        if (receiver == target && current != null && !args.isEmpty()) {
            current.calls++;
            Object value = args.get(0);
            switch (method.getName()) {
            case "setMiViewBlurMode":
                if (value instanceof Integer) current.viewMode = (Integer) value;
                break;
            case "setMiBackgroundBlurMode":
                if (value instanceof Integer) current.backgroundMode = (Integer) value;
                break;
            case "setMiBloomStroke":
                // An edge highlight counts only for a float[] with at least two values; any other
                // value clears it.
                current.stroke = value instanceof float[] && ((float[]) value).length > 1;
                break;
            case "setMiBackgroundBlendColors":
                if (value instanceof List) current.blend = !((List<?>) value).isEmpty();
                break;
            case "setMixEffectEnabled":
                if (value instanceof Boolean) current.mix = (Boolean) value;
                break;
            default:
                break;
            }
        }
        // Only views with this id are sampled, and nothing is sampled before prepare() has found
        // the folder class.
        if (realFolder == null || receiver.getId() != 2131362350) return false;
        boolean source = false;
        // Walks the parents outward: if a LibraryPage comes first, the view is the library's own
        // and is skipped; if the folder class comes first, the view is a source.
        for (ViewParent node = receiver.getParent(); node != null;
                node = node.getParent()) {
            if (node instanceof LibraryPage) return false;
            if (realFolder.isInstance(node)) { source = true; break; }
        }
        if (!source) return false;
        // Arguments are copied so that later changes to the caller's arrays or lists don't alter
        // the stored recipe.
        Object[] copy = new Object[args.size()];
        for (int index = 0; index < copy.length; index++) copy[index] = copy(args.get(index));
        int theme = theme(receiver);
        Recipe recipe = stock.get(receiver);
        // A recipe is started over when the view's theme has changed, so Light and Dark values
        // never mix in one recipe.
        if (recipe == null || recipe.theme != theme) {
            recipe = new Recipe(theme);
            stock.put(receiver, recipe);
        }
        // Removing first moves the method to the end of the insertion order, where put alone would
        // keep its old slot, so replay() repeats calls in the order of their latest use.
        recipe.values.remove(method);
        recipe.values.put(method, copy);
        Recipe ready = samples.get(theme);
        // Promotes this recipe when the theme has none, when it holds at least as many methods as
        // the stored one, or when it has an edge highlight the stored one lacks. Example: a stored
        // recipe with 6 methods and no bloom loses to a new one with 4 methods and bloom.
        if (ready == null || recipe.values.size() >= ready.values.size()
                || liveBloom(recipe) && !liveBloom(ready)) {
            samples.put(theme, recipe);
            return true;
        }
        return false;
    }

    private static boolean liveBloom(Recipe recipe) {
        for (Map.Entry<Method, Object[]> call : recipe.values.entrySet())
            if (call.getKey().getName().equals("setMiBloomStroke")
                    && call.getValue().length == 1
                    && call.getValue()[0] instanceof float[]
                    && ((float[]) call.getValue()[0]).length > 1) return true;
        return false;
    }

    /**
     * Uses only the recipe for the tile's current theme, and does nothing if that theme has none,
     * so a recipe is never applied in the other theme.
     */
    static void replay(View tile) {
        Recipe recipe = samples.get(theme(tile));
        if (recipe == null) return;
        // Iterates a snapshot of the entries, so a change to recipe.values during an invoke
        // doesn't disturb the loop.
        for (Map.Entry<Method, Object[]> call :
                new ArrayList<>(recipe.values.entrySet())) {
            Method method = call.getKey();
            Object[] args = call.getValue().clone();
            // Each invoke gets fresh copies, so the tile never holds the recipe's own arrays or
            // lists.
            for (int index = 0; index < args.length; index++) args[index] = copy(args[index]);
            // A failing call is skipped and the remaining methods are still applied.
            try {
                method.invoke(tile, args);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
    }

    static void selected(Object mode) {
        style = mode == null ? "не прочитан"
                : Boolean.TRUE.equals(mode) ? "стеклянный" : "обычный";
    }

    /**
     * Writes Russian when the first configured locale is Russian, otherwise English. The parameter
     * count comes from the recipe for the tile's theme, and the other lines from the last finished
     * trace; a fill alpha below zero means none was recorded.
     */
    static String info(View tile) {
        Recipe recipe = samples.get(theme(tile));
        LocaleList locales = tile.getResources().getConfiguration().getLocales();
        boolean ru = "ru".equals(locales.get(0).getLanguage());
        String shown = "стеклянный".equals(style) ? "glass"
                : "обычный".equals(style) ? "standard" : "unknown";
        return ru
                ? ("App Library 1.0\nСтиль лаунчера: " + style
                        + "\nДоступных методов: " + hooks
                        + "\nПараметров взято из большой папки: "
                        + (recipe == null ? 0 : recipe.values.size())
                        + "\nПрименено к плитке: " + applied
                        + "\nСтеклянный режим: " + (last != null && last.ready() ? "да" : "нет")
                        + " · кромка: " + (bloom ? "да" : "нет")
                        + "\nРежим слоя: " + (last == null ? "—" : last.viewMode)
                        + " · смешивание: " + (last != null && last.blend ? "да" : "нет")
                        + "\nОтдельное фоновое размытие: " + (fill ? "да" : "нет")
                        + "\nЗаливка поверх стекла: " + (last == null || last.fillAlpha < 0
                                ? "—" : last.fillAlpha == 0 ? "снята" : "осталась"))
                : ("App Library 1.0\nLauncher style: " + shown
                        + "\nAvailable methods: " + hooks
                        + "\nParameters copied from large folder: "
                        + (recipe == null ? 0 : recipe.values.size())
                        + "\nApplied to tile: " + applied
                        + "\nGlass mode: " + (last != null && last.ready() ? "yes" : "no")
                        + " · edge highlight: " + (bloom ? "yes" : "no")
                        + "\nLayer mode: " + (last == null ? "—" : last.viewMode)
                        + " · blending: " + (last != null && last.blend ? "yes" : "no")
                        + "\nSeparate backdrop blur: " + (fill ? "yes" : "no")
                        + "\nTop fill: " + (last == null || last.fillAlpha < 0
                                ? "—" : last.fillAlpha == 0 ? "removed" : "present"));
    }

    /**
     * Keeps only the night bits of uiMode, so the theme key is UI_MODE_NIGHT_NO, UI_MODE_NIGHT_YES
     * or UI_MODE_NIGHT_UNDEFINED.
     */
    private static int theme(View view) {
        return view.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * Duplicates the three mutable argument kinds that prepare() admits; boxed primitives are
     * returned as they are. The ArrayList copy is shallow, so its elements are shared.
     */
    private static Object copy(Object value) {
        if (value instanceof float[]) return ((float[]) value).clone();
        if (value instanceof int[]) return ((int[]) value).clone();
        if (value instanceof ArrayList) return new ArrayList<>((ArrayList<?>) value);
        return value;
    }

    /**
     * Calls captured from one folder view in one theme: each method with its copied arguments, in
     * the order replay() will invoke them.
     */
    private static final class Recipe {
        final int theme;
        final LinkedHashMap<Method, Object[]> values = new LinkedHashMap<>();

        Recipe(int theme) { this.theme = theme; }
    }
}
