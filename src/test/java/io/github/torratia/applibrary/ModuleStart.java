/*
 * The module's start, as its host does it (not part of the test run; README's start command runs
 * it): the stand-in framework loads the module into the com.miui.home process, calls
 * onModuleLoaded, then onPackageReady with the launcher's ApplicationInfo and class loader, and
 * the module's log lines are printed. The checksum gate refuses this launcher, as it must.
 */
package io.github.torratia.applibrary;

import android.app.Application;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test public void start() throws Exception {
        Application launcher = RuntimeEnvironment.getApplication();
        XposedFramework.load(ModuleStart.class.getClassLoader(), "com.miui.home",
                "com.miui.home", launcher.getApplicationInfo(), launcher.getClassLoader());
        for (String line : XposedFramework.log()) System.out.println(line);
    }
}
