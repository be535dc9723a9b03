/*
 * Stand-in for the Xposed API's XposedInterface (io.github.libxposed:api is not served here):
 * only the members the module calls. The hooks it hands out are kept and run by XposedFramework.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    /** One call of a hooked method, as a hooker sees it. */
    interface Chain {
        /** Runs the next hooker, and last the original method, with the same arguments. */
        Object proceed() throws Throwable;

        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Method origin);

    void log(int priority, String tag, String msg);
}
