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

    /** Lines logged since from, less the sign receiver's own thread of an earlier install. */
    static List<String> logSince(int from) {
        List<String> all = new ArrayList<>(XposedModule.LOG);
        List<String> out = new ArrayList<>(all.subList(from, all.size()));
        out.removeIf(line -> line.contains("sign receiver"));
        return out;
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
        assertEquals(List.of(), logSince(start));
    }

    @Test public void installedHostVersionPicksItsProfile() {
        ModuleStart.installHostPackage();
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

    /** Installs with the given switches on and the rest off, from a fresh feature store. */
    static void installOnly(String... on) {
        installWith(List.of(on)::contains);
    }

    /** A fresh install into the host stand-ins: no hooks, no feature store, switches as enabled says. */
    static void installWith(java.util.function.Predicate<String> enabled) {
        io.github.libxposed.api.XposedInterface.HOOKS.clear();
        ((java.util.Map<?, ?>) FeatureStore.store.first).clear();
        io.github.libxposed.service.XposedService.clearRemotePreferences();
        android.content.SharedPreferences.Editor config =
                io.github.libxposed.service.XposedService.remotePreferences("config").edit();
        for (HookSpec spec : FeatureCatalog.features) config.putBoolean(spec.prefKey, enabled.test(spec.prefKey));
        config.commit();
        TiebaQuietModule.resetInstallGuardForTest();
        TiebaQuietModule module = new TiebaQuietModule();
        load(module, TiebaQuietModule.TARGET_PACKAGE);
        ready(module, TiebaQuietModule.TARGET_PACKAGE);
    }

    static util.CacheEntry entry(String key) {
        return FeatureStore.store.findEntry(key);
    }

    /** Runs body with anchors.json replaced by text (or removed when text is null), then puts it back. */
    static void withAnchors(String text, Runnable body) throws Exception {
        java.nio.file.Path file = java.nio.file.Paths.get(
                app.anchor.AnchorResolver.class.getClassLoader().getResource("anchors.json").toURI());
        byte[] original = java.nio.file.Files.readAllBytes(file);
        try {
            if (text == null) java.nio.file.Files.delete(file);
            else java.nio.file.Files.write(file, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            body.run();
        } finally {
            java.nio.file.Files.write(file, original);
        }
    }

    /** The bundled anchors.json without the given anchors, in its entries and in the profile's mounts. */
    static String anchorsWithout(String... keys) throws Exception {
        org.json.JSONObject anchors = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get(app.anchor.AnchorResolver.class.getClassLoader().getResource("anchors.json").toURI())),
                java.nio.charset.StandardCharsets.UTF_8));
        org.json.JSONArray mounts = anchors.getJSONArray("profiles").getJSONObject(0).getJSONArray("mounts");
        for (String key : keys) {
            anchors.getJSONObject("anchors").remove(key);
            for (int i = mounts.length() - 1; i >= 0; i--) if (key.equals(mounts.getString(i))) mounts.remove(i);
        }
        return anchors.toString();
    }

    @Test public void enabledFeaturesInstalledAndDisabledGetNoStatus() {
        installOnly("splash_no_ad", "yun_dialog");
        assertEquals("installing", entry("splash_no_ad").status);
        assertEquals(java.util.Set.of("splash_forbid_b"), FeatureStore.store.registeredAnchors("splash_no_ad"));
        assertEquals(java.util.Set.of("yun_dialog_can_show"), FeatureStore.store.registeredAnchors("yun_dialog"));
        assertEquals(null, entry("force_night"));
    }

    @Test public void missingOrOtherSchemaAnchorsFailEveryEnabledFeature() throws Exception {
        String reason = "anchors.json \u7f3a\u5931\u6216 schemaVersion \u4e0d\u517c\u5bb9";
        for (String text : new String[] {null, "{\"schemaVersion\":2}"}) {
            withAnchors(text, () -> installOnly("splash_no_ad", "force_night"));
            assertEquals("failed", entry("splash_no_ad").status);
            assertTrue(entry("force_night").recentSkips.toString().contains(reason));
            assertEquals(null, entry("yun_dialog"));
        }
    }

    /** Sends the module's report to the app as the host does; returns the failed count the app shows. */
    static int reportAndCountFailed() {
        ReportChannelTest.callAsHost();
        crash.report.CrashReporter.sendReport(true);
        SettingsScreenTest.bindService();
        return StatusProvider.failedFeatureCount(org.robolectric.RuntimeEnvironment.getApplication(), null);
    }

    @Test public void cleanInstallReportsNoFailedFeatureAndAnErrorCounts() {
        installOnly("splash_no_ad", "yun_dialog", "float_ad");
        assertEquals(0, reportAndCountFailed());
        entry("yun_dialog").errors.incrementAndGet();
        assertEquals(1, reportAndCountFailed());
    }

    @Test public void signInWithResolvedAnchorsIsInstalledAndWithoutThemSkipped() throws Exception {
        int start = XposedModule.LOG.size();
        installOnly("one_key_sign");
        assertTrue(logSince(start).contains("TiebaQuiet: feature EN-08 installed"));
        assertEquals(List.of(), entry("one_key_sign").recentSkips);
        withAnchors(anchorsWithout("sign_all_load"), () -> installOnly("one_key_sign"));
        assertEquals("failed", entry("one_key_sign").status);
    }

    @Test public void missingAnchorFailsItsFeatureOnlyAndReadsAsWritten() throws Exception {
        String missing = "\u951a\u70b9\u7f3a\u5931 ";
        withAnchors(anchorsWithout("splash_forbid_b", "pb_ad_float"), () -> installOnly("splash_no_ad", "yun_dialog", "float_ad"));
        assertEquals("failed", entry("splash_no_ad").status);
        assertEquals(List.of(missing + "splash_forbid_b", "\u65e0\u53ef\u7528\u951a\u70b9"), entry("splash_no_ad").recentSkips);
        assertEquals("installing", entry("yun_dialog").status);
        reportAndCountFailed();
        assertEquals(missing + "pb_ad_float", StatusProvider.reportString(
                org.robolectric.RuntimeEnvironment.getApplication(), StatusProvider.PREFIX_SKIP, "float_ad"));
    }

    @Test public void throwingInstallerIsRecordedAndTheLoopGoesOn() throws Exception {
        HookSpec splash = FeatureCatalog.findById("splash_no_ad");
        java.lang.reflect.Field installer = HookSpec.class.getDeclaredField("installer");
        installer.setAccessible(true);
        Object original = installer.get(splash);
        installer.set(splash, (FeatureInstaller) ctx -> { throw new IllegalStateException("boom"); });
        try {
            installOnly("splash_no_ad", "yun_dialog");
        } finally {
            installer.set(splash, original);
        }
        assertEquals("failed", entry("splash_no_ad").status);
        assertTrue(entry("splash_no_ad").recentSkips.toString().contains("\u5b89\u88c5\u5f02\u5e38 IllegalStateException"));
        assertEquals("installing", entry("yun_dialog").status);
    }
}
