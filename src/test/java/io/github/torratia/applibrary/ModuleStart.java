/*
 * The module's start, as its host does it (not part of the test run; README's start command runs
 * it): the stand-in framework loads the module into the com.miui.home process, calls
 * onModuleLoaded, then onPackageReady with the launcher's ApplicationInfo and class loader, and
 * the module's log lines are printed. The checksum gate refuses this launcher, as it must. Then
 * the module's own app starts as the phone's launcher starts it, through the launch intent for
 * its package, and the texts its activity shows are printed.
 */
package io.github.torratia.applibrary;

import android.content.Intent;
import android.widget.TextView;

import com.miui.home.launcher.Launcher;

import io.github.libxposed.api.XposedFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    @Test public void start() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).create().get();
        XposedFramework.load(ModuleStart.class.getClassLoader(), launcher.getPackageName(),
                launcher.getPackageName(), launcher.getApplicationInfo(),
                Launcher.class.getClassLoader());
        for (String line : XposedFramework.log()) System.out.println(line);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.github.torratia.applibrary");
        MainActivity app = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        InLauncher.find(app.findViewById(android.R.id.content), view -> {
            if (view instanceof TextView && view.isShown()
                    && ((TextView) view).getText().length() > 0) {
                System.out.println("MainActivity: " + ((TextView) view).getText());
            }
            return false;
        });
    }
}
