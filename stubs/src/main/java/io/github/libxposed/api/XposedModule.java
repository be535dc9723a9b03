/*
 * Stand-in for the Xposed API's XposedModule: a module's base class. Hooks and log lines go to
 * the stand-in XposedFramework that loaded the module.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    public XposedModule() {
    }

    @Override public final HookBuilder hook(Method origin) {
        return hooker -> XposedFramework.install(origin, hooker);
    }

    @Override public final void log(int priority, String tag, String msg) {
        XposedFramework.log(priority, tag, msg);
    }
}
