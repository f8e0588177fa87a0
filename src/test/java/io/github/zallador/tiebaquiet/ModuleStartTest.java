package io.github.zallador.tiebaquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    static void load(TiebaQuietModule module, String process) {
        module.onModuleLoaded(() -> process);
    }

    static void ready(TiebaQuietModule module, String pkg) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return pkg; }
            @Override public ClassLoader getClassLoader() { return ModuleStartTest.class.getClassLoader(); }
        });
    }

    static List<String> logSince(int from) {
        return new ArrayList<>(XposedModule.LOG.subList(from, XposedModule.LOG.size()));
    }

    @Test public void skipsOtherPackageAndSubProcessAndInstallsOnce() {
        TiebaQuietModule.resetInstallGuardForTest();
        TiebaQuietModule module = new TiebaQuietModule();
        load(module, TiebaQuietModule.TARGET_PACKAGE + ":push");
        int start = XposedModule.LOG.size();
        ready(module, "com.example.other");
        assertEquals(List.of(), logSince(start));
        ready(module, TiebaQuietModule.TARGET_PACKAGE);
        assertEquals(List.of("TiebaQuiet: skip non-main process: com.baidu.tieba:push"), logSince(start));

        load(module, TiebaQuietModule.TARGET_PACKAGE);
        start = XposedModule.LOG.size();
        ready(module, TiebaQuietModule.TARGET_PACKAGE);
        List<String> first = logSince(start);
        assertTrue(first.stream().anyMatch(line -> line.contains("ready: ")));
        start = XposedModule.LOG.size();
        ready(module, TiebaQuietModule.TARGET_PACKAGE);
        // Only the sign receiver's thread from the first install may still log.
        assertTrue(logSince(start).stream().noneMatch(line -> line.contains("installed") || line.contains("ready: ")));
    }

    @Test public void installedHostVersionPicksItsProfile() {
        android.content.pm.PackageInfo host = new android.content.pm.PackageInfo();
        host.packageName = TiebaQuietModule.TARGET_PACKAGE;
        host.versionName = "22.15.5.0";
        host.setLongVersionCode(370083072L);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(host);
        TiebaQuietModule.resetInstallGuardForTest();
        TiebaQuietModule module = new TiebaQuietModule();
        load(module, TiebaQuietModule.TARGET_PACKAGE);
        int start = XposedModule.LOG.size();
        ready(module, TiebaQuietModule.TARGET_PACKAGE);
        List<String> log = logSince(start);
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.startsWith(
                "TiebaQuiet: host version 22.15.5.0 (370083072): profile=22.15.5.0(370083072)")));
        assertTrue(log.stream().noneMatch(line -> line.contains("!= supported")));
    }
}
