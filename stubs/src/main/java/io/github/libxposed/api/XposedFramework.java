/*
 * Stand-in for the Xposed framework, which can't be had here. load does what the framework does
 * for a process: it reads the module's META-INF/xposed/java_init.list, builds each entry class
 * with its no-arg constructor, calls onModuleLoaded, and then onPackageReady when the package is
 * in the module's META-INF/xposed/scope.list. It keeps the hooks the module installs and the log
 * lines it writes. There is no bytecode hooking: a hooked method of the stand-in launcher calls
 * through call, which runs the installed hookers in order and, at the end of the chain, the
 * original body, so a hook really runs on the launcher's own call.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedFramework {
    private static final Map<Method, List<XposedInterface.Hooker>> HOOKS = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();

    /** The original body of a hooked method, run with the chain's arguments. */
    public interface Original {
        Object run(Object[] args) throws Throwable;
    }

    private XposedFramework() {
    }

    /**
     * Starts a process afresh: earlier hooks and log lines are dropped. Returns the loaded
     * modules.
     */
    public static List<XposedModule> load(ClassLoader moduleLoader, String processName,
            String packageName, ApplicationInfo info, ClassLoader packageLoader)
            throws ReflectiveOperationException, IOException {
        HOOKS.clear();
        LOG.clear();
        List<XposedModule> modules = new ArrayList<>();
        boolean scoped = lines(moduleLoader, "META-INF/xposed/scope.list").contains(packageName);
        for (String entry : lines(moduleLoader, "META-INF/xposed/java_init.list")) {
            XposedModule module = (XposedModule) Class.forName(entry, true, moduleLoader)
                    .getDeclaredConstructor().newInstance();
            modules.add(module);
            module.onModuleLoaded(() -> processName);
            if (scoped) module.onPackageReady(packageReady(packageName, info, packageLoader));
        }
        return modules;
    }

    public static XposedModuleInterface.PackageReadyParam packageReady(String packageName,
            ApplicationInfo info, ClassLoader loader) {
        return new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() {
                return packageName;
            }

            @Override public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    /** The log lines written since the last load, each as "tag: message". */
    public static List<String> log() {
        return Collections.unmodifiableList(LOG);
    }

    /** How many hookers are installed now, over all methods. */
    public static int hookCount() {
        int count = 0;
        for (List<XposedInterface.Hooker> list : HOOKS.values()) count += list.size();
        return count;
    }

    static void log(int priority, String tag, String msg) {
        LOG.add(tag + ": " + msg);
        Log.println(priority, tag, msg);
    }

    static XposedInterface.HookHandle install(Method origin, XposedInterface.Hooker hooker) {
        if (origin == null || hooker == null) throw new IllegalArgumentException("hook");
        HOOKS.computeIfAbsent(origin, key -> new ArrayList<>()).add(hooker);
        return () -> {
            List<XposedInterface.Hooker> list = HOOKS.get(origin);
            if (list != null) list.remove(hooker);
        };
    }

    /**
     * Runs a call of owner's declared method through its hooks. Without hooks the original runs
     * alone.
     */
    public static Object call(Object self, Class<?> owner, String name, Class<?>[] types,
            Object[] args, Original original) {
        Method method;
        try {
            method = owner.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException missing) {
            throw new IllegalArgumentException(missing);
        }
        List<XposedInterface.Hooker> list = HOOKS.get(method);
        List<XposedInterface.Hooker> hookers =
                list == null ? Collections.emptyList() : new ArrayList<>(list);
        try {
            return new Link(self, args, hookers, 0, original).proceed();
        } catch (RuntimeException | Error unchecked) {
            throw unchecked;
        } catch (Throwable checked) {
            throw new RuntimeException(checked);
        }
    }

    private static List<String> lines(ClassLoader loader, String name) throws IOException {
        List<String> result = new ArrayList<>();
        InputStream in = loader.getResourceAsStream(name);
        if (in == null) return result;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) result.add(line);
            }
        }
        return result;
    }

    /** One place in the chain: hookers from index on, then the original. */
    private static final class Link implements XposedInterface.Chain {
        private final Object self;
        private final Object[] args;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;
        private final Original original;

        Link(Object self, Object[] args, List<XposedInterface.Hooker> hookers, int index,
                Original original) {
            this.self = self;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
            this.original = original;
        }

        @Override public Object proceed() throws Throwable {
            if (index == hookers.size()) return original.run(args);
            return hookers.get(index).intercept(
                    new Link(self, args, hookers, index + 1, original));
        }

        @Override public Object getThisObject() {
            return self;
        }

        @Override public Object getArg(int i) {
            return args[i];
        }

        @Override public List<Object> getArgs() {
            return Arrays.asList(args);
        }
    }
}
