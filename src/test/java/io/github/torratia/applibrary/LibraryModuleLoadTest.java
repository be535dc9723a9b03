/*
 * The framework loads the module; it says it is loaded only in the launcher's process, and the
 * checksum gate refuses a launcher whose dex files differ, installing nothing, on every try.
 */
package io.github.torratia.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedFramework;
import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric gives the test working ApplicationInfo objects and a class loader, so the module's
 * load path runs on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryModuleLoadTest {
    /**
     * Exact text of the log line written when the launcher build is refused; the log is compared
     * as whole lists, so any change in wording fails the first test.
     */
    private static final String REFUSED = "HyperOSAppLibrary: Different launcher build. No hooks installed";
    /**
     * TemporaryFolder gives a new empty directory to each test; newFile fails if the name already
     * exists, so apk() can be called only once per test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void loadsInLauncherAndRefusesOtherBuildOnEveryTry() throws Exception {
        ApplicationInfo launcher = new ApplicationInfo();
        launcher.packageName = "com.miui.home";
        // Each dex entry gets the same made-up four-byte body, so the launcher's dex checksums
        // cannot match and the test expects a refusal.
        launcher.sourceDir = apk("classes.dex", "classes2.dex", "classes3.dex");
        ClassLoader loader = getClass().getClassLoader();

        // Both name arguments are the launcher's package, which is the one case in which the
        // module logs that it is loaded.
        List<XposedModule> modules = XposedFramework.load(loader, "com.miui.home",
                "com.miui.home", launcher, loader);

        // Exactly one module comes back, so the onPackageReady calls below reach the module that
        // load created.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof LibraryModule);
        // Order matters: the loaded line is logged before the gate runs and refuses.
        assertEquals(List.of("HyperOSAppLibrary: 1.9.2 loaded", REFUSED), XposedFramework.log());
        // Zero hooks shows the refusal installs nothing, not even a partial set.
        assertEquals(0, XposedFramework.hookCount());
        // A later ready event for the launcher is checked again; another package is ignored.
        modules.get(0).onPackageReady(XposedFramework.packageReady("com.miui.home", launcher,
                loader));
        // This event is for another package, so the expected log below grows by one REFUSED only,
        // from the launcher event.
        modules.get(0).onPackageReady(XposedFramework.packageReady("com.android.settings",
                launcher, loader));
        assertEquals(List.of("HyperOSAppLibrary: 1.9.2 loaded", REFUSED, REFUSED),
                XposedFramework.log());
        assertEquals(0, XposedFramework.hookCount());
    }

    @Test public void staysQuietInOtherProcesses() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Neither name argument is the launcher's, so load must log nothing at all, not even the
        // loaded line.
        XposedFramework.load(loader, "com.android.settings", "com.android.settings",
                new ApplicationInfo(), loader);
        assertEquals(List.of(), XposedFramework.log());
    }

    /**
     * Builds a zip holding one entry per name and returns its path for use as sourceDir.
     */
    private String apk(String... dexNames) throws Exception {
        File file = folder.newFile("launcher.apk");
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the path is handed out.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : dexNames) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[]{'d', 'e', 'x', '\n'});
                zip.closeEntry();
            }
        }
        return file.getPath();
    }
}
